/*
 * Drives the developer test screen and the players, checking their output with RulesTest's
 * AudioTrack recorder. click finds buttons by their text, and started reads the next activity
 * launched. The Extractor shadow replaces Robolectric's MediaExtractor so that MP3 decoding moves
 * forward and reports times much as on a device. testMode walks through the screen's buttons,
 * playersStopAndSwitchFiles covers stopping an MP3 that cannot be decoded and switching a Player's
 * file, and noWavAtCreate starts with no WAV.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestActivityTest.Extractor.class)
public class TestActivityTest {

	/**
	 * Closer to a device than the stock shadow: advance() moves on even when the sample was not
	 * read, and the sample time follows the position (fixture MP3s hold 64 KB for 8 s).
	 */
	@Implements(MediaExtractor.class)
	public static class Extractor extends ShadowMediaExtractor {
		/**
		 * pos counts the bytes consumed so far; last holds the size read for the current sample, 0
		 * until it is read.
		 */
		private int pos, last;

		@Override
		@Implementation
		protected int readSampleData(ByteBuffer buffer, int offset) {
			// Remembers the size so that advance knows the sample was read.
			return last = super.readSampleData(buffer, offset);
		}

		@Override
		@Implementation
		protected boolean advance() {
			// If nothing was read yet, reads the sample into a throwaway buffer so its bytes still
			// count toward pos.
			if (last == 0)
				last = super.readSampleData(ByteBuffer.allocate(4096), 0);
			// A negative read, where there is no sample, adds nothing.
			pos += Math.max(last, 0);
			last = 0;
			return super.advance();
		}

		@Implementation
		protected long getSampleTime() {
			// 8 s per 65536 bytes: pos 32768 gives 4000000 µs, that is 4 s.
			return pos * 8000000L / 65536;
		}
	}

	@Before
	public void setUp() {
		Fixtures.reset();
		RulesTest.listen();
	}

	/**
	 * findViewsWithText matches views whose text contains the string, ignoring case; the first
	 * match is clicked, and no match throws.
	 */
	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static List<File> wavs() {
		List<File> l = new ArrayList<>();
		for (File f : Fixtures.musicDir().listFiles())
			if (f.getName().endsWith(".wav"))
				l.add(f);
		return l;
	}

	@Test
	public void testMode() throws Exception {
		Fixtures.fourMp3s(2);
		ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity a = c.get();
		// The two fixture WAVs are the playable files.
		assertEquals("Playable Files: 2", ((TextView) a.findViewById(R.id.textViewpf)).getText().toString());

		byte[] wav = Files.readAllBytes(a.f.toPath());
		click(a, "forward");
		// Forward play writes the whole WAV file byte for byte, header included, into one track
		// and ends stopped.
		assertTrue(Fixtures.await(() -> RulesTest.played.size() == 1 && RulesTest.played(0).length == wav.length
				&& a.p.getPlayer_State() == Player.PLAYER_STATE_STOPPED, 20));
		assertArrayEquals(wav, RulesTest.played(0));

		// A write that waits for the device ends once stop is pressed.
		RulesTest.holdAt = wav.length + 1;
		click(a, "forward");
		// The second run writes into the same track, so the recorded length grows past one file
		// and stalls there.
		assertTrue(Fixtures.await(() -> RulesTest.played(0).length > wav.length, 20));
		click(a, "stop");
		assertEquals(Player.PLAYER_STATE_STOPPED, a.p.getPlayer_State());
		// Stop ends the stalled write before a second full copy arrives.
		assertTrue(RulesTest.played(0).length < 2 * wav.length);
		RulesTest.holdAt = Integer.MAX_VALUE;

		Player old = a.p;
		File oldFile = a.f;
		// newMusic picks another file and builds a new Player.
		click(a, "newMusic");
		assertNotSame(old, a.p);
		assertFalse(oldFile.equals(a.f));

		click(a, "reverse");
		assertTrue(Fixtures.await(() -> RulesTest.played.size() == 2 && RulesTest.played(1).length >= 4096, 20));
		byte[] rev = RulesTest.played(1);
		// Checks the start of the reversed data: within a frame each byte is 31 above the one
		// before, and each next frame starts 4 × 31 lower, so frames come out last to first.
		for (int i = 0; i + 4 < 4096; i += 4) {
			assertEquals((byte) (rev[i] + 31), rev[i + 1]);
			assertEquals((byte) (rev[i] - 4 * 31), rev[i + 4]);
		}
		AudioTrack reverse = new ArrayList<>(RulesTest.played.keySet()).get(1);
		// The reverse track ends paused, not stopped.
		assertTrue(Fixtures.await(() -> reverse.getPlayState() == AudioTrack.PLAYSTATE_PAUSED, 20));
		// With 4 MP3s, the 5th press starts the draw over.
		for (int i = 0; i < 4; i++)
			click(a, "reverse");
		// Each press writes a new track, six in all.
		assertTrue(Fixtures.await(() -> RulesTest.played.size() == 6, 20));

		click(a, "convert");
		// convert adds one WAV, three in all; clean then removes the .tmp file.
		assertTrue(Fixtures.await(() -> wavs().size() == 3, 20));
		File tmp = new File(Fixtures.musicDir(), "x.tmp");
		tmp.createNewFile();
		click(a, "clean");
		assertFalse(tmp.exists());

		click(a, "quizGame");
		assertEquals(QuizGame.class.getName(), started(a));
		click(a, "bluetooth");
		assertEquals(BluetoothMultiplayer.class.getName(), started(a));
		a.findViewById(R.id.button10).performClick();
		assertEquals(GlobalStatistics.class.getName(), started(a));

		// The HTC bug run plays a WAV, converts a new one and removes the played one, until the screen stops.
		List<File> before = wavs();
		int tracks = RulesTest.played.size();
		// The loop must have written at least one new track before the screen is stopped.
		a.findViewById(R.id.button8).performClick();
		assertTrue(Fixtures.await(() -> RulesTest.played.size() > tracks, 20));
		c.pause().stop();
		// After stop, the loop finishes its round: one original WAV is gone and a new one took its
		// place, keeping three.
		assertTrue(Fixtures.await(() -> !wavs().containsAll(before) && wavs().size() == 3, 40));
		assertEquals(2, before.stream().filter(wavs()::contains).count());
		int n = RulesTest.played.size();
		// Nothing more plays and no WAV is removed during the wait, so the loop has ended.
		assertFalse(Fixtures.await(() -> RulesTest.played.size() > n || wavs().size() < 3, 3));
	}

	@Test
	public void playersStopAndSwitchFiles() throws Exception {
		// An MP3 that cannot be decoded: stop, past the two-second head start, returns.
		File bad = new File(Fixtures.musicDir(), "bad.mp3");
		bad.createNewFile();
		// Registers the empty file with Robolectric's media player as 8000 ms long with no
		// preparation delay, so MP3Player can open it although nothing in it decodes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
		MP3Player m = new MP3Player(bad);
		m.playreverse();
		assertTrue(Fixtures.await(() -> m.getPlayer_State() == MP3Player.PLAYER_STATE_PLAYING_REVERSE, 10));
		// Stop runs on its own thread with a 10 s join, so a hang fails the state check instead of
		// blocking the test.
		Thread.sleep(3000);
		Thread stop = new Thread(m::stop_music);
		stop.start();
		stop.join(10000);
		assertEquals(MP3Player.PLAYER_STATE_STOPPED, m.getPlayer_State());

		// A reverse run stopped before the middle, then a switch: the new file plays from its start.
		File b = Fixtures.wav("b", 100 * 1024);
		Player p = new Player(Fixtures.wav("a", 200 * 1024));
		// Stalls the reverse run after 40000 bytes, before the middle of the 200 KB file.
		RulesTest.holdAt = 40000;
		p.playreverse();
		assertTrue(Fixtures.await(() -> RulesTest.played.size() == 1 && RulesTest.played(0).length == 40000, 10));
		p.setTrack(b);
		RulesTest.holdAt = Integer.MAX_VALUE;
		p.playforward(Integer.MAX_VALUE);
		assertTrue(Fixtures.await(() -> RulesTest.played.size() == 2 && p.getPlayer_State() == Player.PLAYER_STATE_STOPPED, 10));
		// After setTrack, forward play starts at b's first byte, not at the resume position left
		// by file a.
		assertArrayEquals(Files.readAllBytes(b.toPath()), RulesTest.played(1));
	}

	@Test
	public void noWavAtCreate() throws Exception {
		File[] mp3s = Fixtures.fourMp3s(0);
		ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity a = c.get();
		click(a, "convert");
		// With no WAV at start, convert makes the first one.
		assertTrue(Fixtures.await(() -> wavs().size() == 1, 20));
		File first = wavs().get(0);
		a.findViewById(R.id.button8).performClick();
		assertTrue(Fixtures.await(() -> !RulesTest.played.isEmpty(), 20));
		c.pause().stop();
		// Once the screen stops, the loop removes the WAV it played.
		assertTrue(Fixtures.await(() -> !first.exists(), 40));

		// Reverse with the MP3s gone plays nothing.
		for (File f : mp3s)
			f.delete();
		int n = RulesTest.played.size();
		click(a, "reverse");
		assertEquals(n, RulesTest.played.size());
	}
}
