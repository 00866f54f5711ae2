/*
 * Robolectric tests for the data layer. They cover the CSVFile store, Options persistence, MP3db
 * folder tracking, and how MusicManager picks WAVs and MP3s. setUp runs Fixtures.reset before each
 * test, so static state from one test does not carry into the next.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import de.dorterio.data.CSVFile;
import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void csvFileKeepsQuotedFieldsAndWorksByColumn() throws Exception {
		CSVFile f = new CSVFile(new File(Fixtures.context().getFilesDir(), "t.db"));
		String[] header = { "name", "value" };
		// The second initialize call uses another header, and the assertion below shows the first
		// header is kept.
		f.initialize(header);
		f.initialize(new String[] { "other" });
		assertArrayEquals(header, f.getHeader());
		// Fields holding a comma and quotes must survive a round trip unchanged.
		String[] odd = { "a, \"b\"", "say \"hi\"" };
		String[][] rows = { odd, { "x", "1" }, { "x", "2" }, { "y", "3" }, { "x", "4" } };
		for (String[] row : rows)
			f.add(row);
		assertEquals(5, f.count());
		assertArrayEquals(odd, f.get(0));
		// Rows 1, 2 and 4 have "x" in column 0, so the count is 3; the third match is { "x", "4"
		// }, which gives "4".
		assertEquals(3, f.count(0, "x"));
		assertEquals("4", f.get(0, "x")[2][1]);
		// remove returns how many rows it dropped, and the survivors keep the order they were
		// added in.
		assertEquals(3, f.remove(0, "x"));
		String[][] left = f.get();
		assertEquals(2, left.length);
		assertArrayEquals(odd, left[0]);
		assertArrayEquals(rows[3], left[1]);
		// An empty last field comes back; a blank line is passed over when removing by column.
		f.add(new String[] { "e", "" });
		assertEquals("", f.get(0, "e")[0][1]);
		// Writes raw text to the end of the file, bypassing CSVFile, so the file may now contain
		// an empty line and then "x,5".
		try (FileWriter w = new FileWriter(new File(Fixtures.context().getFilesDir(), "t.db"), true)) {
			w.write("\nx,5\n");
		}
		// inTime turns a remove that never returns into a failed assertion instead of a hung test;
		// the rows left are odd, y and e.
		assertEquals(Integer.valueOf(1), inTime(() -> f.remove(0, "x")));
		assertEquals(3, f.count());
	}

	/** Runs call on its own thread and gives its result, or null when it takes over 5 s. */
	static <T> T inTime(Callable<T> call) throws Exception {
		// FutureTask captures the result or exception, and the daemon thread keeps a stuck call
		// from blocking JVM exit.
		FutureTask<T> task = new FutureTask<>(call);
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		t.join(5000);
		// If the call did not finish within 5000 ms the result is null; task.get rethrows a
		// failure inside an ExecutionException.
		return task.isDone() ? task.get() : null;
	}

	@Test
	public void optionsKeepDefaultsValuesCountersAndAchievements() {
		// A fresh Options has the AUTO conversion mode, the three flags set to TRUE and a waiting
		// count of "0".
		Options.initizialize(Fixtures.context());
		assertEquals(Options.CONVERSION_MODE_AUTO, Options.getOptionValue(Options.CONVERSION_MODE));
		for (String on : new String[] { Options.ID_TAGS, Options.ANALYTICS, Options.ANIMATIONS })
			assertEquals(Options.TRUE, Options.getOptionValue(on));
		assertEquals("0", Options.getOptionValue(Options.NUMBER_WAITING));
		// The last value set wins, two increments give "2", and adding the same achievement twice
		// stores it once; all three must still hold after initizialize runs again.
		Options.setOptionValue(Options.CONVERSION_MODE, Options.CONVERSION_MODE_LARGE);
		Options.setOptionValue(Options.CONVERSION_MODE, Options.CONVERSION_MODE_SMALL);
		Options.incrementStatisticValue("games");
		Options.incrementStatisticValue("games");
		Options.addAchievement("first");
		Options.addAchievement("first");
		Options.initizialize(Fixtures.context());
		assertEquals(Options.CONVERSION_MODE_SMALL, Options.getOptionValue(Options.CONVERSION_MODE));
		assertEquals("2", Options.getStatisticValue("games"));
		assertEquals(1, Options.getAchievements().length);
	}

	@Test
	public void mp3dbAddsAndForgetsFolders() throws Exception {
		File dir = Fixtures.mp3Folder("music", "song", 2);
		File sub = new File(dir, "sub");
		sub.mkdir();
		Fixtures.mp3(new File(sub, "inner.mp3"), 8000);
		MP3db.initialize(Fixtures.context());
		// song0, song1 and sub/inner.mp3 count, so subfolders are scanned and 3 is returned.
		assertEquals(3, MP3db.addnewPath(dir));
		// A subfolder of a stored folder, or the same folder again, adds nothing and stores no
		// second path.
		assertEquals(0, MP3db.addnewPath(sub));
		assertEquals(0, MP3db.addnewPath(dir));
		assertEquals(1, MP3db.getMP3Paths().length);
		// A sibling whose name begins with the stored folder's is a new folder.
		File sibling = Fixtures.mp3Folder("musicLive", "live", 2);
		assertEquals(2, MP3db.addnewPath(sibling));
		// A folder that does not exist must throw FileNotFoundException.
		try {
			MP3db.addnewPath(new File(dir, "missing"));
			fail();
		} catch (FileNotFoundException e) {
		}
		// Removing dir drops its three MP3s and leaves the two from musicLive; a second remove
		// returns false.
		assertTrue(MP3db.removeMP3Path(dir));
		assertEquals(2, MP3db.getNumberofMP3s());
		assertEquals(1, MP3db.getMP3Paths().length);
		assertFalse(MP3db.removeMP3Path(dir));
	}

	@Test
	public void musicManagerPicksWithoutRepeatsAndCleans() throws Exception {
		// song0 and song1 get WAVs; song2 and song3 stay unconverted.
		Fixtures.fourMp3s(2);
		MusicManager m = new MusicManager(Fixtures.context());
		Set<File> wavs = new HashSet<>();
		// The first two draws differ; once both WAVs were played, a third draw may repeat one of
		// them.
		wavs.add(m.getWavwithoutRepetition());
		wavs.add(m.getWavwithoutRepetition());
		assertEquals(2, wavs.size());
		assertTrue(wavs.contains(m.getWavwithoutRepetition()));

		Set<String> unconverted = Set.of("song2.mp3", "song3.mp3");
		// Picking is random, so 30 fresh managers check that two calls always give both
		// unconverted MP3s, never the same one twice.
		for (int i = 0; i < 30; i++) {
			MusicManager u = new MusicManager(Fixtures.context());
			Set<String> picked = new HashSet<>();
			picked.add(u.getUnconvertedMp3().getName());
			picked.add(u.getUnconvertedMp3().getName());
			assertEquals(unconverted, picked);
		}

		File tmp = new File(Fixtures.musicDir(), "song3.tmp");
		tmp.createNewFile();
		// clean deletes the .tmp leftover, returns 1 and leaves the two WAVs in place.
		assertEquals(1, m.clean());
		assertFalse(tmp.exists());
		assertEquals(2, m.getNumberofWAVs());

		// A played WAV stays undrawn while an unplayed one is on disk, even once played ones were removed.
		Fixtures.wav("song2", 1024);
		// With three WAVs, one is drawn and removed, then another is drawn, and the next draw must
		// not repeat it; the removed WAV is rewritten so every round starts from three.
		for (int i = 0; i < 20; i++) {
			MusicManager g = new MusicManager(Fixtures.context());
			File gone = g.getWavwithoutRepetition();
			g.removeConvertedWav(gone, false);
			File kept = g.getWavwithoutRepetition();
			assertNotEquals(kept, g.getWavwithoutRepetition());
			Fixtures.wav(gone.getName().replace(".wav", ""), 1024);
		}
		// Once every MP3 has its WAV there is nothing left to convert.
		Fixtures.wav("song3", 1024);
		// String.valueOf turns a null result into "null", which keeps it apart from the plain null
		// that inTime gives on timeout.
		assertEquals("null", inTime(() -> String.valueOf(m.getUnconvertedMp3())));
	}
}
