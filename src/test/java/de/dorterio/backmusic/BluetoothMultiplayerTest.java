/*
 * Runs BluetoothMultiplayer under Robolectric in three adapter states, each opening a fresh
 * activity: enabled with two bonded devices, disabled, and not supported. Fixtures.reset runs
 * before the test.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMultiplayerTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	private static BluetoothMultiplayer open() {
		// setup() drives the activity through onCreate and onResume, so the list is already filled
		// when it returns.
		return Robolectric.buildActivity(BluetoothMultiplayer.class).setup().get();
	}

	private static ListAdapter list(BluetoothMultiplayer a) {
		return ((ListView) a.findViewById(R.id.listView1)).getAdapter();
	}

	/** Paired devices are listed; Bluetooth off asks to turn it on; no adapter leaves the list empty. */
	@Test
	public void listsPairedDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice d1 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		BluetoothDevice d2 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(d1).setName("Phone");
		shadowOf(d2).setName("Tablet");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(d1, d2)));
		shadowOf(adapter).setEnabled(true);

		BluetoothMultiplayer a = open();
		// An enabled adapter must not trigger the enable request.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		ListAdapter rows = list(a);
		assertEquals(2, rows.getCount());
		// Compared as sets, because the bonded devices come from a HashSet with no fixed order.
		assertEquals(new HashSet<>(Arrays.asList("Phone", "Tablet")),
				new HashSet<>(Arrays.asList(rows.getItem(0), rows.getItem(1))));

		shadowOf(adapter).setEnabled(false);
		// A new activity is needed because isEnabled is checked only in onCreate.
		a = open();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		// With Bluetooth unsupported, the list must end up empty, the same as when the adapter is
		// null.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(0, list(open()).getCount());
	}
}
