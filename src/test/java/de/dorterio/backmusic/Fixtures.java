package de.dorterio.backmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import de.dorterio.converter.ConversionManager;
import de.dorterio.data.MP3db;
import de.dorterio.data.Options;

/**
 * Test fixtures: MP3s that Robolectric's media shadows can read, WAVs in the app's music folder,
 * and the app's static state cleared between tests.
 */
public final class Fixtures {

	private Fixtures() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears what the app's static classes keep from an earlier test. */
	public static void reset() {
		set(MP3db.class, "initialized", false);
		set(Options.class, "isInitzialized", false);
		for (String list : new String[] { "dests", "conList", "musicM", "pbars", "con_updates" })
			((Collection<?>) get(ConversionManager.class, list)).clear();
		set(ConversionManager.class, "converting", false);
		set(ConversionManager.class, "stop", false);
		set(ConversionManager.class, "conversionCount", 0);
		set(ConversionManager.class, "conversions_without_wfcs", 0);
		set(ConversionManager.class, "last_n_waiting", -1);
		// a conversion an earlier test left waiting must not hold the converter threads
		set(ConversionManager.class, "executor", Executors.newScheduledThreadPool(2));
		// players an earlier test left running end their loops, as when the app's process ends
		set(Player.class, "stop", true);
		set(MP3Player.class, "stop", true);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		set(Player.class, "stop", false);
		set(MP3Player.class, "stop", false);
		((Collection<?>) get(MP3db.class, "mp3List")).clear();
		((Map<?, ?>) get(MP3db.class, "wav_mp3")).clear();
		ShadowMediaCodec.addDecoder("audio/mpeg",
				new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
	}

	/** A folder under the storage root with n MP3s named prefix0.mp3 ... of 8 s each. */
	public static File mp3Folder(String name, String prefix, int n) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		for (int i = 0; i < n; i++)
			mp3(new File(dir, prefix + i + ".mp3"), 8000);
		return dir;
	}

	/** An MP3 file that the media shadows know: one audio/mpeg track of noise and a duration. */
	public static File mp3(File f, int durationMs) throws IOException {
		byte[] samples = new byte[64 * 1024];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte) (i * 31);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(samples);
		}
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()),
				MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), samples);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return f;
	}

	/** Gives an MP3 its artist and title tags. */
	public static void tags(File mp3, String artist, String title) {
		ShadowMediaMetadataRetriever.addMetadata(mp3.getPath(),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(mp3.getPath(),
				MediaMetadataRetriever.METADATA_KEY_TITLE, title);
	}

	/** The app's music folder, where conversions put their WAVs. */
	public static File musicDir() {
		File dir = new File(context().getExternalFilesDir(null), "Music");
		dir.mkdirs();
		return dir;
	}

	/** A 16-bit stereo 44.1 kHz WAV with the given number of PCM bytes in the music folder. */
	public static File wav(String name, int pcmBytes) throws IOException {
		File f = new File(musicDir(), name + ".wav");
		ByteBuffer b = ByteBuffer.allocate(44 + pcmBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + pcmBytes).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
				.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(pcmBytes);
		for (int i = 0; i < pcmBytes; i++)
			b.put((byte) (i % 251));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	/** Four MP3s known to MP3db, the music folder made as the start does, the first WAVs converted. */
	public static File[] fourMp3s(int wavs) throws Exception {
		File dir = mp3Folder("music", "song", 4);
		musicDir();
		MP3db.initialize(context());
		MP3db.addnewPath(dir);
		for (int i = 0; i < wavs; i++)
			wav("song" + i, 200 * 1024);
		return dir.listFiles();
	}

	/** Idles the main looper until the condition holds or the seconds run out. */
	public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Class<?> c, String name) {
		try {
			return field(c, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> c, String name, Object value) {
		try {
			field(c, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
