package de.dorterio.backmusic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and asks to turn Bluetooth on when it is off.
 */
public class BluetoothMultiplayer extends Activity {

	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_multiplayer);

		// Null on devices without Bluetooth; the list then stays empty.
		adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null && !adapter.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);

	}

	/**
	 * Fills the list here, so that it is filled again when the enable request returns.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		ArrayList<String> names = new ArrayList<String>();
		if (adapter != null)
			for (BluetoothDevice device : adapter.getBondedDevices())
				names.add(device.getName());

		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.listtext, names));

	}
}
