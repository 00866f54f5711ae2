/*
 * Tests the player, answer choices, statistics, saving, transitions and timer, sharing one
 * recorder of AudioTrack output. listen installs a Robolectric audio listener that appends each
 * track's bytes to played, keyed by track in the order of first writes, so tests can compare what
 * a Player wrote with a file's bytes. holdAt lets a test stall the writer at a byte count until
 * Fixtures.get reads Player's "stop" as true. Tests that change holdAt set it back to
 * Integer.MAX_VALUE.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.dorterio.data.Choosables;
import de.dorterio.data.StatisticSaver;
import de.dorterio.data.Stats;
import util.Timer;
import util.Transition;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** The bytes each AudioTrack received, in the order the tracks first wrote. */
	static final Map<AudioTrack, ByteArrayOutputStream> played = Collections.synchronizedMap(new LinkedHashMap<>());
	/** A track that has received this many bytes holds its writer, as a full device buffer would, until the player stops. */
	static volatile int holdAt;

	static void listen() {
		played.clear();
		holdAt = Integer.MAX_VALUE;
		// The listener runs on the writing thread, so sleeping here blocks that write; the loop
		// gives up after 10000 one-millisecond sleeps, so a stall never lasts much beyond 10 s.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ByteArrayOutputStream out = played.computeIfAbsent(track, t -> new ByteArrayOutputStream());
			out.write(data, 0, data.length);
			for (int i = 0; out.size() >= holdAt && !(Boolean) Fixtures.get(Player.class, "stop") && i < 10000; i++)
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
		});
	}

	static byte[] played(int track) {
		// The map keeps insertion order, so index 0 is the first track that wrote.
		return new ArrayList<>(played.values()).get(track).toByteArray();
	}

	@Before
	public void setUp() {
		Fixtures.reset();
		listen();
	}

	@Test
	public void playerReversesFirstHalfStopsAndResumesForward() throws Exception {
		File wav = Fixtures.wav("a", 200 * 1024);
		byte[] file = Files.readAllBytes(wav.toPath());
		// The midpoint in bytes; frames are 4 bytes, as the reverse loop below steps by 4.
		int half = file.length / 2;
		Player p = new Player(wav);
		p.playreverse();
		assertTrue(Fixtures.await(() -> played.size() == 1 && p.getPlayer_State() == Player.PLAYER_STATE_STOPPED, 10));
		// The first pass plays the still empty buffers, then the frames before the middle come last to first.
		byte[] reverse = played(0);
		// Builds the expected output: 16000 zero bytes, then 4-byte frames from just below the
		// middle down to the start, cut to the recorded length.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(new byte[16000]);
		for (int pos = half - 4; pos >= 0 && expected.size() < reverse.length; pos -= 4)
			expected.write(file, pos, 4);
		assertArrayEquals(expected.toByteArray(), reverse);
		// All but at most 32000 bytes of the first half must have come out, so the reverse run did
		// not stop early.
		assertTrue(reverse.length - 16000 > half - 32000);

		Player q = new Player(wav);
		// Stalls the second player after 40000 bytes, so stop_music comes mid-reverse; it runs on
		// its own thread with a 10 s join because it waits for the stalled writer.
		holdAt = 40000;
		q.playreverse();
		assertTrue(Fixtures.await(() -> played.size() == 2 && played(1).length == 40000, 10));
		assertEquals(Player.PLAYER_STATE_PLAYING_REVERSE, q.getPlayer_State());
		Thread stop = new Thread(q::stop_music);
		stop.start();
		stop.join(10000);
		assertEquals(Player.PLAYER_STATE_STOPPED, q.getPlayer_State());
		assertEquals(40000, played(1).length);
		holdAt = Integer.MAX_VALUE;
		// Forward play resumes 40000 bytes below the middle, the full count the reverse track
		// received, zero bytes included, and runs to the end of the file.
		q.playforward(Integer.MAX_VALUE);
		assertTrue(Fixtures.await(() -> played.size() == 3 && q.getPlayer_State() == Player.PLAYER_STATE_STOPPED, 10));
		assertArrayEquals(Arrays.copyOfRange(file, half - 40000, file.length), played(2));
	}

	@Test
	public void choosables() {
		// Alternatives are compared by name without extension or case, so song0.mp3 and SONG1.wav
		// are rejected as repeats, and song4 is rejected once four names are held.
		Choosables c = new Choosables(4, new File("song0.wav"), false);
		assertFalse(c.addAlternative(new File("song0.mp3")));
		assertTrue(c.addAlternative(new File("song1.mp3")));
		assertFalse(c.addAlternative("SONG1.wav"));
		// Asking for the choices before four are held throws IllegalStateException.
		try {
			c.getChoosables();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertTrue(c.addAlternative(new File("song2.mp3")));
		assertTrue(c.addAlternative("SONG3"));
		assertFalse(c.addAlternative(new File("song4.mp3")));
		// Repeated 20 times, and only the set of upper-cased names is compared, so the order may
		// vary between calls.
		for (int i = 0; i < 20; i++)
			assertEquals(new HashSet<>(Arrays.asList("SONG0", "SONG1", "SONG2", "SONG3")),
					new HashSet<>(Arrays.asList(c.getChoosables())));
	}

	@Test
	public void stats() {
		// Fastest is song3 at 500 ms, with two right answers and one give-up; only one wrong
		// answer is counted, although round 1 had two wrong guesses.
		Stats s = StatisticsActivityTest.stats(new long[] { 1999, 3000, -1, 500 }, new int[] { 0, 2, 0, 0 });
		assertEquals("song3", s.getfastestAnswer());
		assertEquals(500, s.getfastestAnswerTime());
		assertEquals(2, s.getNumberofRightAnswers());
		assertEquals(1, s.getNumberofWrongAnswers());
		assertEquals(1, s.getNumberofGiveUps());
		assertEquals(1.0, s.getAverageAnswerTime(), 0);
	}

	@Test
	public void savedStatsComeBackAndUnreadableOnesAreSkipped() throws Exception {
		Context ctx = Fixtures.context();
		StatisticSaver saver = new StatisticSaver(ctx);
		saver.saveStats(StatisticsActivityTest.stats(new long[] { 2000 }, new int[] { 0 }));
		saver.saveStats(StatisticsActivityTest.stats(new long[] { 2000, 1000 }, new int[] { 0, 0 }));
		List<Stats> all = new StatisticSaver(ctx).getAllStats();
		assertEquals(2, all.size());
		assertEquals("song1", all.get(1).getfastestAnswer());
		// Writing garbage into the file named date leaves only the two-round stats readable, so
		// the unreadable entry is skipped rather than failing the read; deleting stats.db then
		// makes getAllStats return nothing.
		try (FileOutputStream out = new FileOutputStream(new File(ctx.getDir("Stats", Context.MODE_PRIVATE), "date"))) {
			out.write("garbage".getBytes());
		}
		all = saver.getAllStats();
		assertEquals(1, all.size());
		assertEquals(2, all.get(0).getStatistics().length);
		new File(ctx.getDir("Stats", Context.MODE_PRIVATE), "stats.db").delete();
		assertEquals(0, saver.getAllStats().size());
	}

	@Test
	public void transitionRunsOneTaskAndEndsItsThread() throws Exception {
		// Threads alive before the transition are remembered, so only threads it starts are
		// checked for ending.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Transition t = new Transition(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(0x80FF0000) });
		t.startTransition(10, 500);
		// A second start must not leave an extra thread running after stop.
		t.startTransition(10, 500);
		Thread.sleep(100);
		// Runs the work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		t.stop();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PixelFormat.TRANSPARENT, t.getOpacity());
		// Executor threads are named pool-N-thread-M.
		assertTrue(Fixtures.await(() -> Thread.getAllStackTraces().keySet().stream()
				.allMatch(x -> before.contains(x) || !x.getName().startsWith("pool-")), 5));
	}

	@Test
	public void timerTimesOut() throws Exception {
		// A one-element array lets the lambda record the first firing time; later firings are
		// ignored.
		final long[] firedAfter = { -1 };
		final long start = System.currentTimeMillis();
		Timer t = new Timer();
		t.setTimeOut(1, () -> {
			if (firedAfter[0] < 0)
				firedAfter[0] = System.currentTimeMillis() - start;
		});
		t.start();
		assertTrue(Fixtures.await(() -> firedAfter[0] >= 0, 10));
		t.stop();
		// A timeout of 1 fires no earlier than 1000 ms after start.
		assertTrue(firedAfter[0] >= 1000);
	}
}
