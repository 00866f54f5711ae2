/*
 * Removes a music folder through the RemovePath screen and checks the MP3 database and the disk
 * afterwards. The list first shows folders. Clicking one switches the same ListView to that
 * folder's files, and the remove button then drops the folder, after which four MP3s remain, the
 * WAV in the music folder is gone and the folder list returns. Removing the only remaining folder
 * is refused with a toast.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.dorterio.data.MP3db;

@RunWith(RobolectricTestRunner.class)
public class RemovePathTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void removesAFolderButNotTheLast() throws Exception {
		File[] kept = Fixtures.fourMp3s(1);
		File gone = Fixtures.mp3Folder("other", "other", 2);
		MP3db.addnewPath(gone);
		File wav = new File(Fixtures.musicDir(), "song0.wav");
		RemovePath a = Robolectric.buildActivity(RemovePath.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		View remove = a.findViewById(R.id.button1);
		assertEquals(2, lv.getAdapter().getCount());

		// Position 1 is the added "other" folder, which holds two files.
		lv.performItemClick(null, 1, 0);
		ListAdapter files = lv.getAdapter();
		assertEquals(2, files.getCount());
		assertEquals("other", ((String) files.getItem(0)).substring(0, 5));
		remove.performClick();
		assertArrayEquals(new String[] { kept[0].getParent() }, MP3db.getMP3Paths());
		// The four MP3s left all come from the kept folder.
		assertEquals(4, MP3db.getNumberofMP3s());
		assertFalse(wav.exists());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(View.INVISIBLE, remove.getVisibility());

		lv.performItemClick(null, 0, 0);
		remove.performClick();
		assertEquals(a.getString(R.string.toast_delete_last_directory), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MP3db.getMP3Paths().length);
	}
}
