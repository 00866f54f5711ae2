/*
 * Runs MP3-to-WAV conversion under Robolectric at three levels. The first is through the
 * WaitingForConversion screen: a normal run, the two error dialogs, and a retry after the user
 * visits the settings. The second is through ConversionManager: the auto-mode wait counter, and
 * how every kind of end reaches the listener. The third is through MP3Converter directly on a real
 * MP3, checking progress, bad inputs and the WAV header. Fixtures supplies the MP3s, the music
 * directory, reflection on private fields and the polling await. Static state is reset before each
 * test.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import de.dorterio.converter.ConversionManager;
import de.dorterio.converter.MP3Converter;
import de.dorterio.converter.OnConversionUpdate;
import de.dorterio.data.MP3db;
import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	@Test
	public void convertsTwoMp3sFromTheScreen() throws Exception {
		Fixtures.fourMp3s(0);
		WaitingForConversion a = Robolectric.buildActivity(WaitingForConversion.class).setup().get();
		// Polls until the screen finishes itself or the limit runs out.
		assertTrue(Fixtures.await(a::isFinishing, 60));
		// The screen counts conversions as done over total; here both of two are done.
		assertEquals("2/2", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String[] names = Fixtures.musicDir().list();
		assertEquals(Arrays.toString(names), 2, names.length);
		// Which two of the four songs get converted is not fixed, hence the pattern rather than
		// exact names.
		for (String n : names)
			assertTrue(n, n.matches("song[0-3]\\.wav") && new File(Fixtures.musicDir(), n).length() > 0);
	}

	@Test
	public void errorsGoBackToTheCaller() throws Exception {
		// a .mp3 with only a video track: "Conversion Impossible", and the queue stops
		File dir = new File(Environment.getExternalStorageDirectory(), "clips");
		dir.mkdirs();
		for (int i = 0; i < 4; i++) {
			File f = new File(dir, "clip" + i + ".mp3");
			Files.write(f.toPath(), new byte[4096]);
			// Each file's extractor then offers only a video track, so no audio can be decoded
			// from it.
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()),
					MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[4096]);
		}
		MP3db.initialize(Fixtures.context());
		MP3db.addnewPath(dir);
		assertEquals(WaitingForConversion.CORRUPT_MP3, error("Conversion Impossible"));

		// a full disk: "Conversion Failed"
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		Fixtures.reset();
		Fixtures.fourMp3s(0);
		for (int i = 0; i < 4; i++)
			Files.createSymbolicLink(new File(Fixtures.musicDir(), "song" + i + ".tmp").toPath(),
					new File("/dev/full").toPath());
		assertEquals(WaitingForConversion.NOT_ENOUGH_STORAGE, error("Conversion Failed"));
		// the failed song's .tmp is deleted
		assertEquals(3, Fixtures.musicDir().list().length);
	}

	@Test
	public void finishesAfterAFailureAndTheSettings() throws Exception {
		Fixtures.fourMp3s(0);
		List<Runnable> tasks = new ArrayList<>();
		// Conversions are queued as Runnables instead of running, so the test decides when each
		// one starts and on which thread.
		Fixtures.set(ConversionManager.class, "executor", (Executor) tasks::add);
		ActivityController<WaitingForConversion> c = Robolectric.buildActivity(WaitingForConversion.class).setup();
		TextView tv = c.get().findViewById(R.id.textView2);
		new Thread(tasks.remove(0)).start();
		assertTrue(Fixtures.await(() -> tv.getText().toString().equals("1/2"), 30));
		// the second one finds the disk full; the user opens the settings and comes back
		for (int i = 0; i < 4; i++)
			if (!new File(Fixtures.musicDir(), "song" + i + ".wav").exists())
				Files.createSymbolicLink(new File(Fixtures.musicDir(), "song" + i + ".tmp").toPath(),
						new File("/dev/full").toPath());
		new Thread(tasks.remove(0)).start();
		assertTrue(Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30));
		// The negative button stands for opening the settings, which leaves the screen waiting
		// rather than finished.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Removing the links before coming back lets the retried conversion write normally.
		for (File f : Fixtures.musicDir().listFiles())
			if (f.getName().endsWith(".tmp"))
				f.delete();
		c.pause().stop().restart().resume();
		// After the restart the screen shows one conversion still to do.
		assertEquals("0/1", tv.getText().toString());
		new Thread(tasks.remove(0)).start();
		assertTrue(Fixtures.await(c.get()::isFinishing, 30));
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
	}

	private int error(String title) throws Exception {
		// Cleared so that getLatestAlertDialog finds only the dialog of this screen.
		ShadowAlertDialog.reset();
		WaitingForConversion a = Robolectric.buildActivity(WaitingForConversion.class).setup().get();
		assertTrue(Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60));
		// the second queued MP3 is not started
		assertFalse(ConversionManager.isConverting());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		// The positive button leaves the screen with RESULT_CANCELED and the error code in its
		// result intent.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Fixtures.await(a::isFinishing, 10));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Returns 0 if the extra is missing, which matches neither error constant.
		return shadowOf(a).getResultIntent().getIntExtra(WaitingForConversion.ERROR_CODE, 0);
	}

	@Test
	public void autoModeLowersWaitCountEvery15Conversions() throws Exception {
		File mp3 = Fixtures.fourMp3s(0)[0];
		Options.initizialize(Fixtures.context());
		Options.setOptionValue(Options.CONVERSION_MODE, Options.CONVERSION_MODE_AUTO);
		// Starting at -1 makes the single drop after 15 conversions visible as "-2".
		Options.setOptionValue(Options.NUMBER_WAITING, "-1");
		MusicManager m = new MusicManager(Fixtures.context());
		final List<String> wfcs = new ArrayList<String>();
		OnConversionUpdate u = new OnConversionUpdate() {
			public void conversionFinished(long t) {
				// Read at each finish, so wfcs.get(i) is the counter as it stood when conversion i
				// ended.
				wfcs.add(Options.getOptionValue(Options.NUMBER_WAITING));
			}

			public void conversionFailed() {
			}

			public void conversionNotPossible(File f) {
			}
		};
		// The same MP3 is queued 31 times: 15 before the drop and 16 after it.
		for (int i = 0; i < 31; i++)
			ConversionManager.convert(Fixtures.musicDir().getPath(), mp3, null, m, Fixtures.context(), u);
		assertTrue(Fixtures.await(() -> wfcs.size() == 31, 120));
		// the 16th conversion starts at -2, and 15 more at -2 do not lower it
		for (int i = 0; i < 31; i++)
			assertEquals("conversion " + i, i < 15 ? "-1" : "-2", wfcs.get(i));
		// the drained queue lets go of its bars and managers
		assertTrue(((List<?>) Fixtures.get(ConversionManager.class, "pbars")).isEmpty());
	}

	@Test
	public void managerReportsEveryEnd() throws Exception {
		final File[] mp3s = Fixtures.fourMp3s(0);
		final MusicManager m = new MusicManager(Fixtures.context());
		final String music = Fixtures.musicDir().getPath();
		// no target folder
		assertEquals("failed", end(u -> ConversionManager.convert(music + "/gone", mp3s[0], null, m, Fixtures.context(), u)));
		// the player cannot read the file, so its length is unknown
		ShadowMediaPlayer.addException(DataSource.toDataSource(mp3s[1].getPath()), new IOException());
		assertEquals("impossible " + mp3s[1].getName(), end(u -> ConversionManager.convert(music, mp3s[1], null, m, Fixtures.context(), u)));
		// stopped while running: the running conversion still reports back
		assertEquals("finished", end(u -> {
			ConversionManager.convert(music, mp3s[2], null, m, Fixtures.context(), u);
			// stop comes right after convert, while that conversion is already running.
			ConversionManager.stop();
		}));
	}

	@Test
	public void mp3ConverterReportsProgressAndBadFiles() throws Exception {
		final File music = Fixtures.musicDir();
		final File tone = new File("src/test/resources/tone.mp3");
		// without a progress bar
		assertEquals("finished", end(u -> new MP3Converter(music.getPath(), null, u).execute(tone)));
		// A real WAV for this tone is well over a 44-byte header, so this rules out an empty
		// output.
		assertTrue(new File(music, "tone.wav").length() > 20000);
		// the bar ends near 100 on a longer file
		File longer = new File(music, "long.mp3");
		byte[] b = Files.readAllBytes(tone.toPath());
		// Appending the tone 20 times gives a file long enough for many progress updates.
		for (int i = 0; i < 20; i++)
			Files.write(longer.toPath(), b, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		final int[] max = { 0 };
		// Records the highest value ever set, since only the final state of the bar is otherwise
		// visible.
		final ProgressBar bar = new ProgressBar(Fixtures.context(), null, android.R.attr.progressBarStyleHorizontal) {
			public synchronized void setProgress(int p) {
				max[0] = Math.max(max[0], p);
				super.setProgress(p);
			}
		};
		assertEquals("finished", end(u -> new MP3Converter(music.getPath(), bar, u).execute(longer)));
		// The maximum must land between 90 and 110, close to a full bar but not far past it.
		assertTrue("" + max[0], max[0] >= 90 && max[0] <= 110);
		// a missing file and one that is no MP3 make no WAV
		File noMp3 = new File(music, "text.mp3");
		Files.write(noMp3.toPath(), "no sound".getBytes());
		for (File f : new File[] { new File(music, "gone.mp3"), noMp3 })
			assertEquals("impossible " + f.getName(), end(u -> new MP3Converter(music.getPath(), null, u).execute(f)));
		// File.list has no fixed order, so the names are sorted. Neither the missing file nor the
		// text file may leave a WAV.
		assertEquals(Arrays.asList("long.mp3", "long.wav", "text.mp3", "tone.wav"), Arrays.asList(sorted(music.list())));
	}

	private static String[] sorted(String[] a) {
		Arrays.sort(a);
		return a;
	}

	/** Starts a conversion with a listener and waits for the end it reports. */
	private static String end(Consumer<OnConversionUpdate> start) throws Exception {
		// A one-element array, because the anonymous listener cannot assign a local variable.
		final String[] end = { null };
		start.accept(new OnConversionUpdate() {
			public void conversionFinished(long t) {
				end[0] = "finished";
			}

			public void conversionFailed() {
				end[0] = "failed";
			}

			public void conversionNotPossible(File f) {
				end[0] = "impossible " + f.getName();
			}
		});
		// Fails the test if no end is reported within the limit.
		assertTrue(Fixtures.await(() -> end[0] != null, 20));
		return end[0];
	}

	@Test
	public void mp3ConverterDecodesARealMp3() throws Exception {
		File music = Fixtures.musicDir();
		// -1 marks "not finished", since a reported time is checked to be 0 or more.
		final long[] time = { -1 };
		ProgressBar bar = new ProgressBar(Fixtures.context(), null, android.R.attr.progressBarStyleHorizontal);
		new MP3Converter(music.getPath(), bar, new OnConversionUpdate() {
			public void conversionFinished(long t) {
				time[0] = t;
			}

			public void conversionFailed() {
			}

			public void conversionNotPossible(File f) {
			}
		}).execute(new File("src/test/resources/tone.mp3"));
		assertTrue(Fixtures.await(() -> time[0] >= 0, 60));
		// Only the WAV remains, with no temporary file beside it.
		assertArrayEquals(new String[] { "tone.wav" }, music.list());
		try (RandomAccessFile wav = new RandomAccessFile(new File(music, "tone.wav"), "r")) {
			byte[] h = new byte[44];
			wav.readFully(h);
			// In a standard 44-byte PCM header, "RIFF" opens the file and "data" starts at byte
			// 36.
			assertEquals("RIFF", new String(h, 0, 4));
			assertEquals("data", new String(h, 36, 4));
			assertTrue(wav.length() > 20000);
		}
	}
}
