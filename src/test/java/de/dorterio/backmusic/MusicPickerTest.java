/*
 * Tests MusicPicker's folder browser on a storage root named by the EXTERNAL_STORAGE variable,
 * which is created before and deleted after each test. Entries are clicked by name through the
 * list adapter. The tests check browsing up and back, the toasts and follow-up screens for adding
 * folders, the exit question on first start, and the dialogs for conversion errors.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import de.dorterio.data.MP3db;
import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

	/**
	 * EXTERNAL_STORAGE must be set, or new File(null) throws NullPointerException.
	 */
	private final File root = new File(System.getenv("EXTERNAL_STORAGE"));

	@Before
	public void setUp() {
		Fixtures.reset();
		root.mkdirs();
	}

	@After
	public void tearDown() {
		delete(root);
	}

	/**
	 * Children are deleted first, because File.delete fails on a directory that is not empty.
	 */
	private static void delete(File f) {
		File[] c = f.listFiles();
		if (c != null)
			for (File x : c)
				delete(x);
		f.delete();
	}

	private File folder(String name, int mp3s) throws Exception {
		File dir = new File(root, name);
		dir.mkdirs();
		for (int i = 0; i < mp3s; i++)
			Fixtures.mp3(new File(dir, name + i + ".mp3"), 8000);
		return dir;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** Clicks the list entry with this name. */
	private static void click(Activity a, String name) {
		ListView lv = list(a);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).equals(name)) {
				lv.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	private static String first(Activity a) {
		return (String) list(a).getAdapter().getItem(0);
	}

	private static MusicPicker open(boolean firstStart) {
		return Robolectric.buildActivity(MusicPicker.class,
				new Intent().putExtra("first_start", firstStart)).setup().get();
	}

	@Test
	public void addingAFolderOfFourStartsTheConversion() throws Exception {
		folder("music", 4);
		MusicPicker a = open(false);
		// At the start only the root folder is listed.
		assertEquals(1, list(a).getAdapter().getCount());
		click(a, root.getName());
		click(a, "music");
		a.findViewById(R.id.button1).performClick();
		// Adding four MP3s shows a toast, stores them, and starts WaitingForConversion with
		// request code 1.
		assertEquals("4 MP3s added", ShadowToast.getTextOfLatestToast());
		assertEquals(4, MP3db.getNumberofMP3s());
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WaitingForConversion.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.requestCode);
	}

	@Test
	public void browsingUpAndBack() throws Exception {
		folder("music", 1);
		MusicPicker a = open(false);
		click(a, root.getName());
		// The add button stays disabled at the root and is enabled once inside "music".
		assertFalse(a.findViewById(R.id.button1).isEnabled());
		click(a, "music");
		assertTrue(a.findViewById(R.id.button1).isEnabled());
		click(a, "music0.mp3");
		assertEquals(a.getString(R.string.toast_no_directory), ShadowToast.getTextOfLatestToast());
		// ".." goes up to the root's listing; each back press also goes up one level without
		// closing the picker.
		click(a, "..");
		assertEquals("music", first(a));
		click(a, "music");
		a.onBackPressed();
		assertEquals("music", first(a));
		a.onBackPressed();
		assertEquals(root.getName(), first(a));
		assertFalse(a.isFinishing());
	}

	@Test
	public void tooFewOrNoNewMp3sReopenThePicker() throws Exception {
		folder("few", 2);
		folder("empty", 0);
		// Two MP3s give the requirements warning and an empty folder gives the no-new-MP3s toast;
		// both reopen the picker and finish the current one.
		for (String name : new String[] { "few", "empty" }) {
			MusicPicker a = open(false);
			click(a, root.getName());
			click(a, name);
			a.findViewById(R.id.button1).performClick();
			assertEquals(a.getString(name.equals("few") ? R.string.toast_warning_requirements
					: R.string.toast_no_new_mp3s), ShadowToast.getTextOfLatestToast());
			assertEquals(MusicPicker.class.getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertTrue(a.isFinishing());
		}
		// The two MP3s from "few" stay stored despite the warning.
		assertEquals(2, MP3db.getNumberofMP3s());
	}

	@Test
	public void firstStartAsksBeforeLeaving() {
		// On first start, back shows the exit question instead of finishing.
		MusicPicker a = open(true);
		a.onBackPressed();
		assertEquals(a.getString(R.string.question_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void conversionErrorsShowDialogs() {
		MusicPicker a = open(false);
		// Up from the conversion screen returns no data
		a.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(a.isFinishing());
		// error_code 1 shows a dialog mentioning "corrupt"; error_code 2 shows one mentioning
		// "Storage".
		a.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("error_code", 1));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("corrupt"));
		a.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("error_code", 2));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("Storage"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the looper runs the positive button's work, which switches to SMALL mode and
		// restarts the conversion screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Options.CONVERSION_MODE_SMALL, Options.getOptionValue(Options.CONVERSION_MODE));
		assertEquals(WaitingForConversion.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
