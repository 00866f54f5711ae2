/*
 * Plays a sound file forward or backward through two streaming AudioTrack instances, track_f for
 * forward and track_r for reverse, each fed from an AsyncTask on the thread pool. Forward play
 * streams the file's bytes from stream_pos straight into track_f. Reverse play starts a Decoder
 * thread that decodes from the file's middle sample back toward its start, and the task writes
 * each decoded chunk's 4-byte frames in reverse order into track_r. The volatile fields
 * player_state, stop and the slow_state flags are shared between the caller, the tasks and the
 * ramp threads: the tasks set player_state back to STOPPED when they end, and stop_music sets stop
 * and waits for that. Fades and speed ramps run by stepping a track's volume or playback rate with
 * short sleeps, and close releases both tracks.
 */
package de.dorterio.backmusic;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class MP3Player {
	// Parameter fürs rückwärts abspielen:
	private int stream_pos = 0;
	/**
	 * Defaults that initialize assigns again with the same values; minBufferSize is the platform
	 * minimum for 44.1 kHz 16-bit stereo and is the floor below which createTrack will not halve a
	 * buffer.
	 */
	private int streamtype = AudioManager.STREAM_MUSIC;
	private int sampleRate = 44100;
	private int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
			channelConfig, audioFormat);
	private int trackmode = AudioTrack.MODE_STREAM;
	/**
	 * Holds a PLAYER_STATE_* value read across threads: the starter sets STARTING before handing a
	 * task to the executor, the task sets PLAYING_* once it runs and STOPPED when it ends.
	 */
	private volatile int player_state = PLAYER_STATE_STOPPED;

	private volatile int slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
	private volatile int slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
	/**
	 * Set only after slow_stopstart has run both of its ramps; isskippable reports it.
	 */
	private boolean playingfullspeedforward = false;
	/**
	 * Checked by the rate-ramp loops on every step, so stop_withoutClose and close can make a
	 * running ramp end early.
	 */
	private volatile boolean slowReverseStop = false;
	private volatile boolean slowForwardStop = false;
	private ProgressBar bar = null;
	public static final int PLAYER_STATE_PLAYING_FORWARD = 1;
	public static final int PLAYER_STATE_PLAYING_REVERSE = 2;
	public static final int PLAYER_STATE_STOPPED = 3;
	public static final int PLAYER_STATE_STARTING = 5;
	private static final int SLOW_STATE_FORWARD_STOPPED = 10;
	private static final int SLOW_STATE_REVERSE_STOPPED = 11;
	private static final int SLOW_STATE_FORWARD_WORKING = 12;
	private static final int SLOW_STATE_REVERSE_WORKING = 13;
	/**
	 * min_f and min_r are the requested buffer sizes for the two tracks; buf_f and buf_r are
	 * one-element arrays through which createTrack returns the size it actually used.
	 */
	private int min_f = 0;
	private int buf_f[] = new int[1];
	private int min_r = 0;
	private int buf_r[] = new int[1];
	private volatile float volume_r = 1;
	private volatile float volume_f = 1;
	/**
	 * Playback head of track_r in frames, captured by stop_music just before that track is
	 * stopped; -1 means nothing was captured and playreverse reads the live head instead.
	 */
	private int head_pos = -1;

	public MP3Player(File mp3File) throws FileNotFoundException {
		soundfile = mp3File;
		if (!mp3File.exists()) {
			throw new FileNotFoundException();
		}
		initialize();
	}

	/**
	 * Same as the one-argument constructor, but the bar is assigned after initialize, and both
	 * tasks then report progress to it as a percentage.
	 */
	public MP3Player(File file, ProgressBar pbar) throws FileNotFoundException {
		soundfile = file;
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		initialize();
		bar = pbar;
	}

	/**
	 * Static, so setting it in any instance is seen by the tasks of every MP3Player; each task
	 * clears it when it starts.
	 */
	private static volatile boolean stop = false;
	/**
	 * Holds one read of the file in playforward and is sized to half of track_f's actual buffer.
	 */
	private byte[] audioBuffer;
	private AudioTrack track_f, track_r;
	private File soundfile;

	private void initialize() {
		// Initialisieren der Variablen
		streamtype = AudioManager.STREAM_MUSIC;
		sampleRate = 44100;
		channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				audioFormat);
		// The reverse track asks for four times the forward buffer: 32 versus 8 times the platform
		// minimum.
		min_r = minBufferSize * 32;
		min_f = minBufferSize * 8;
		trackmode = AudioTrack.MODE_STREAM;
		player_state = PLAYER_STATE_STOPPED;
		track_r = createTrack(track_r, min_r, buf_r);
		track_f = createTrack(track_f, min_f, buf_f);
		// For example, if track_f was created with 8 × minBufferSize bytes, each forward read is 4
		// × minBufferSize bytes.
		audioBuffer = new byte[buf_f[0] / 2];

	}

	/**
	 * Switches to another file while keeping both AudioTracks: playback and ramps are stopped
	 * first, then the positions and flags are reset so the next play starts at the file's
	 * beginning.
	 */
	public void setTrack(File musicFile) {
		this.stop_withoutClose();
		stop = false;
		audioBuffer = new byte[buf_f[0] / 2];
		player_state = PLAYER_STATE_STOPPED;
		slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
		slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
		slowReverseStop = false;
		slowForwardStop = false;
		playingfullspeedforward = false;
		stream_pos = 0;
		soundfile = musicFile;
	}

	/**
	 * Builds a streaming track with the requested buffer, then polls its state every 10 ms; each
	 * time it reports uninitialized it is released and rebuilt with half the size, not going below
	 * minBufferSize. Example: a request of 8 × minimum tries 8×, then 4×, 2×, 1×, and then keeps
	 * retrying at 1×. The size finally used is written to actualBufferSize[0], since Java passes
	 * the int by value, and the new track is returned.
	 */
	private AudioTrack createTrack(AudioTrack t, int minBufSize,
			int[] actualBufferSize) {
		t = new AudioTrack(streamtype, sampleRate, channelConfig, audioFormat,
				minBufSize, trackmode);
		// Wenn der Track nicht initialisiert werden konnte, wird der
		// mindestens Puffer halbiert
		if (t.getState() == AudioTrack.STATE_UNINITIALIZED) {
			t.release();
			minBufSize = minBufSize / 2;
			t = new AudioTrack(streamtype, sampleRate, channelConfig,
					audioFormat, minBufSize, trackmode);
			Log.d("Player", "couldn't initialize AudioTrack(" + t.toString()
					+ ") - minBufSize: " + minBufSize);
		}
		// Erstellen des Tracks
		while (t.getState() != AudioTrack.STATE_INITIALIZED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (t.getState() == AudioTrack.STATE_UNINITIALIZED) {
				t.release();
				minBufSize = minBufSize / 2;
				if (minBufSize < minBufferSize) {
					minBufSize = minBufferSize;
					Log.d("Player", "Buf= minBufferSize");
				}
				t = new AudioTrack(streamtype, sampleRate, channelConfig,
						audioFormat, minBufSize, trackmode);
				Log.d("Player", "couldn't initialize AudioTrack(" + t.toString()
						+ ") - minBufSize: " + minBufSize);
			}
		}
		actualBufferSize[0] = minBufSize;
		return t;
	}

	public int getPlayer_State() {
		return player_state;
	}

	/**
	 * Opens soundfile and takes available() as its size; returns -1 if opening or reading fails.
	 */
	private int getFileSize(File f) {
		int fileSize = -1;
		try {
			FileInputStream input = new FileInputStream(soundfile);
			fileSize = input.available();
			input.close();
		} catch (java.lang.Exception e) {
			Log.e("Player", "IOExeption: getFileSize(File f)");
		}
		return fileSize;
	}

	// Setzt das spielen in reverse fort
	public void playreverse() {
		// Reverse play runs in this task: it starts a Decoder, then pulls the chunks it produces
		// and writes them to track_r until stop is set or the decoder has nothing more.
		AsyncTask<Void, Integer, Void> reverseTask = new AsyncTask<Void, Integer, Void>() {

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (bar != null) {
					bar.setProgress(values[0]);
				}
			};

			@Override
			protected Void doInBackground(Void... arg0) {
				Decoder dec = new Decoder();
				Log.d("MP3Player", (getTrackDuration(soundfile) / 2) + "");
				// The decoder starts at the middle entry of the file's sample list and walks back
				// to the first, so reverse play covers the first half of the file and ends at its
				// beginning.
				dec.decode(soundfile, getTrackDuration(soundfile) / 2, true);
				try {
					if (track_r == null) {
						track_r = createTrack(track_r, min_r, buf_r);
					}
					track_r.flush();
					stop = false;
					int fileSize = getFileSize(soundfile);
					double availablebytes = fileSize;
					// stream_pos is set to half the file's byte count, and the progress value
					// reduces to (fileSize/2 − head × 4) / fileSize × 100, as each stereo 16-bit
					// frame is 4 bytes: with fileSize 4,000,000 and a head of 100,000 frames that
					// is (2,000,000 − 400,000) / 4,000,000 × 100 = 40.
					stream_pos = fileSize / 2;
					publishProgress((int) ((stream_pos + (fileSize / 2
							- stream_pos - track_r.getPlaybackHeadPosition() * 4)) / availablebytes * 100));
					player_state = PLAYER_STATE_PLAYING_REVERSE;
					track_r.play();
					// Full volume on the reverse track and silence on the forward one, so only one
					// track is heard.
					setVolume_r(100);
					setVolume_f(0);
					// Gives the decoder thread two seconds to add chunks before the loop starts
					// taking them.
					Thread.sleep(2000);
					while (!stop) {
						// Positions Bar aktualisieren
						publishProgress((int) ((stream_pos + (fileSize / 2
								- stream_pos - track_r.getPlaybackHeadPosition() * 4)) / availablebytes * 100));

						byte[] musicData = null;
						// Spins until the decoder thread has produced the next chunk or stop is set.
						// Once it has finished and every chunk was played, reversing ends.
						boolean decoded;
						do {
							decoded = dec.finished;
							musicData = dec.getMusicChunk();
						} while (musicData == null & !decoded & !stop);
						// A null here means the decoder finished, or stop was set, with nothing
						// left to play.
						if (musicData == null) break;
						// The chunk is split into 4-byte frames in order; writing them from last
						// to first plays the chunk backward while keeping each frame's two
						// channels and byte order intact.
						byte[][] music = reverseMusicData(musicData);
						for (int i = music.length - 1; i >= 0; i--) {
							track_r.write(music[i], 0, music[i].length);
						}
					}
					// Stores the byte position reached, fileSize/2 − head × 4, so a following
					// playforward skips to there; head_pos is used when stop_music caught the head
					// before stopping the track.
					if (head_pos == -1) {
						stream_pos = stream_pos
								+ ((fileSize / 2 - stream_pos))
								- track_r.getPlaybackHeadPosition() * 4;
					} else {
						stream_pos = stream_pos + ((fileSize / 2 - stream_pos))
								- head_pos * 4;
					}
					track_r.pause();
					track_r.flush();
					player_state = PLAYER_STATE_STOPPED;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BackMusic", "Exeption in Player: playreverse()");
				} finally {
					// The state returns to STOPPED even after an exception, which stop_music's
					// wait loop depends on.
					player_state = PLAYER_STATE_STOPPED;
				}
				player_state = PLAYER_STATE_STOPPED;
				return null;
			}
		};
		// Set before the task starts so callers see a non-stopped state at once.
		player_state = PLAYER_STATE_STARTING;
		reverseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns musicData cut into consecutive 4-byte blocks in their original order, leaving the
	 * reversal to the caller; the length is expected to be a multiple of 4, so a 4096-byte chunk
	 * yields 1024 blocks.
	 */
	public byte[][] reverseMusicData(byte[] musicData) {
		int bytes_per_sample = 4;
		byte[][] blocks = new byte[musicData.length / bytes_per_sample][bytes_per_sample];
		int written_pos = 0;
		for (int i = 0; i < musicData.length; i += blocks[0].length) {
			byte[] block = new byte[blocks[0].length];
			for (int j = 0; j < block.length; j++) {
				block[j] = musicData[i + j];
			}
			blocks[written_pos] = block;
			written_pos++;
		}
		return blocks;
	}

	// Setzt das spielen in forward fort für eine bestimmte Zeitdauer in
	// Sekunden (Integer.MAX_VALUE spielt bis zum Ende)
	public void playforward(final int time) {
		// Forward play runs in this task: it reads the file's bytes from stream_pos and writes
		// them unchanged into track_f as 16-bit stereo PCM, for time seconds or to the end.
		AsyncTask<Void, Integer, Integer> forwardTask = new AsyncTask<Void, Integer, Integer>() {

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (bar != null) {
					bar.setProgress(values[0]);
				}
			};

			@Override
			protected Integer doInBackground(Void... arg0) {
				int written = 0;
				BufferedInputStream finput = null;
				try {
					// The stream's buffer holds four reads of audioBuffer.
					finput = new BufferedInputStream(new FileInputStream(
							soundfile), audioBuffer.length * 4);
					if (track_f == null) {
						track_f = createTrack(track_f, min_f, buf_f);
					}
					player_state = PLAYER_STATE_PLAYING_FORWARD;
					stop = false;
					// Wenn die stream_pos negativ ist wird sie auf 0 gesetzt
					if (stream_pos < 0) {
						// Reverse play stores fileSize/2 − head × 4, which is negative once its
						// head passes fileSize/8 frames; reading then starts at the file's
						// beginning.
						stream_pos = 0;
					}
					if (time > Integer.MAX_VALUE) {
						finput.close();
						throw new IllegalArgumentException("");
					}
					long startzeit = System.currentTimeMillis();
					// The total is taken before skipping; progress is 100 − remaining/total × 100,
					// so with 1,000,000 bytes and 750,000 left it shows 25.
					double filesize = finput.available();
					finput.skip(stream_pos);
					// Positions Bar aktualisieren
					publishProgress((int) (100 - (((double) finput.available() / filesize) * 100)));
					boolean whole = false;

					// Integer.MAX_VALUE means play to the end: the loop then keeps going while
					// reads succeed, whatever the elapsed-time test says.
					if (time == Integer.MAX_VALUE)
						whole = true;

					written = 0;
					track_f.play();
					// Lautstärke setzen
					setVolume_f(100);
					setVolume_r(0);
					// Runs while the time limit holds or, in whole mode, until end of file; stop
					// ends it in either case. Example: time 10 keeps writing for 10,000 ms after
					// startzeit.
					while ((((System.currentTimeMillis() - startzeit) < (time * 1000))
							| (written != -1 & whole))
							&& !stop) {
						written = finput.read(audioBuffer, 0,
								audioBuffer.length);
						if (written != -1) {
							track_f.write(audioBuffer, 0, written);

							// Positions Bar aktualisieren
							publishProgress((int) (100 - (((double) finput
									.available() / filesize) * 100)));
						} else {
							// At end of file the track is paused and flushed, dropping any data it
							// has not played yet.
							track_f.pause();
							track_f.flush();
							break;
						}
					}
					finput.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("BackMusic", "Exeption in Player: playforward()");
				} finally {
					if (finput != null)
						try {
							finput.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					player_state = PLAYER_STATE_STOPPED;
				}
				// Pausing and flushing again after the loop leaves track_f empty whether the loop
				// ended by time, stop or exception.
				try {
					track_f.pause();
					track_f.flush();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				player_state = PLAYER_STATE_STOPPED;
				return null;
			}
		};
		player_state = PLAYER_STATE_STARTING;
		forwardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fades the given track in over about one second on a new thread: 100 steps of 0.01 with 10 ms
	 * sleeps, then a final set of 100. Which volume field changes is chosen by comparing the track
	 * with track_r and track_f.
	 */
	private void slowVolume_start(final AudioTrack track) {
		Runnable vol_up = new Runnable() {

			@Override
			public void run() {
				if (track != null) {
					for (float i = 0; i < 1; i = i + 0.01f) {
						if (track.equals(track_r))
							setVolume_r(i);
						if (track.equals(track_f))
							setVolume_f(i);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (track.equals(track_r))
						setVolume_r(100);
					if (track.equals(track_f))
						setVolume_f(100);
				}
			}
		};
		Thread vol_up_thread = new Thread(vol_up);
		vol_up_thread.start();
	}

	/**
	 * Mirror of slowVolume_start: steps from 1 down by 0.01 every 10 ms while above zero, then
	 * sets 0.
	 */
	private void slowVolume_down(final AudioTrack track) {
		Runnable vol_down = new Runnable() {

			@Override
			public void run() {
				if (track != null) {
					for (float i = 1; i > -0; i = i - 0.01f) {
						if (track.equals(track_r))
							setVolume_r(i);
						if (track.equals(track_f))
							setVolume_f(i);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (track.equals(track_r))
						setVolume_r(0);
					if (track.equals(track_f))
						setVolume_f(0);
				}
			}
		};
		Thread vol_down_thread = new Thread(vol_down);
		vol_down_thread.start();

	}

	public void slow_Volume_start_reverse() {
		playreverse();
		slowVolume_start(track_r);
	}

	public void slow_Volume_down_reverse() {
		slowVolume_down(track_r);
	}

	public void slow_Volume_start_forward() {
		playforward(Integer.MAX_VALUE);
		slowVolume_start(track_f);
	}

	public void slow_Volume_down_forward() {
		slowVolume_down(track_f);
	}

	/**
	 * On a new thread, fades the reverse track out, waits until its volume is at most 0.02, stops
	 * playback, then starts forward play to the end with a fade-in; does nothing unless both
	 * tracks exist.
	 */
	public void slow_Volume_stop_start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (track_r != null & track_f != null) {
					slow_Volume_down_reverse();
					while (Float.compare(volume_r, 0.02f) > 0) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					setVolume_r(0);
					stop_music();
					setVolume_f(0);
					slow_Volume_start_forward();
				}

			}
		});
		t.start();
	}

	/**
	 * Starts forward play for duration seconds and ramps track_f's playback rate up from 1 Hz
	 * toward sampleRate in steps of speed with 1 ms sleeps; speed 50 gives about 882 steps. A
	 * speed above sampleRate skips the ramp. The ramp ends early when slowForwardStop is set, then
	 * the rate is reset to sampleRate. The calling thread is blocked for the whole ramp.
	 */
	public void slow_start_forward(final int speed, final int duration) {
		if (!slowForwardStop) {
			this.stop_music();
			if (track_f == null) {
				track_f = createTrack(track_f, min_f, buf_f);
			}
			// Stays WORKING until the ramp ends, so stop_withoutClose and close wait for it.
			slow_state_forward = SLOW_STATE_FORWARD_WORKING;
			if (player_state == PLAYER_STATE_PLAYING_FORWARD) {
				playforward(duration);
			}
			if (speed < 0) {
				throw new IllegalArgumentException();
			}
			if (speed > sampleRate) {
				playforward(duration);
			} else {
				playforward(duration);
				int max = sampleRate;
				for (int i = 1; i <= sampleRate & !slowForwardStop; i = i
						+ speed) {
					if (i > max)
						i = max;
					if (track_f.setPlaybackRate(i) != 0) {
						Log.d("Player", "Change in samplingRate: " + i
								+ " was unsucessful");
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				track_f.setPlaybackRate(sampleRate);
			}
			slow_state_forward = SLOW_STATE_FORWARD_STOPPED;
		}
	}

	public void slow_start_forward() {
		slow_start_forward(50, 10);
	}

	/**
	 * Reverse counterpart of slow_start_forward, run by slow_start_reversed on its own thread; it
	 * leaves slow_state_reverse unchanged.
	 */
	private void slow_start_r(final int speed) {
		if (!slowReverseStop) {
			this.stop_music();
			if (track_r == null)
				track_r = createTrack(track_r, min_r, buf_r);
			if (speed < 0) {
				throw new IllegalArgumentException();
			}
			if (speed > sampleRate) {
				playreverse();
			} else {
				int max = sampleRate;
				playreverse();
				for (int i = 1; i <= sampleRate & !slowReverseStop; i = i
						+ speed) {
					if (i > max)
						i = max;
					if (track_r.setPlaybackRate(i) != 0) {
						Log.d("Player", "Change in samplingRate: " + i
								+ " was unsucessful");
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				track_r.setPlaybackRate(sampleRate);
			}
		}
	}

	public void slow_start_reversed(final int speed) {
		Runnable slow_start_reversed_Runnable = new Runnable() {
			@Override
			public void run() {
				slow_start_r(speed);
			}
		};
		Thread slow_start_reversed_Thread = new Thread(
				slow_start_reversed_Runnable);
		slow_start_reversed_Thread.start();
	}

	/**
	 * Slows track_r from 44,100 Hz in steps of slowness every 1 ms while the rate stays above
	 * zero, then stops playback; slowness 50 gives 882 steps. stop or slowReverseStop cut the ramp
	 * short. slow_state_reverse is WORKING during the ramp so close and stop_withoutClose can wait
	 * for it.
	 */
	public void slow_stop_reverse(final int slowness) {
		if (track_r != null) {
			slow_state_reverse = SLOW_STATE_REVERSE_WORKING;
			int min = 1;
			for (int i = 44100; i > 0 & !stop & !slowReverseStop; i = i
					- slowness) {
				if (i < min)
					i = min;
				if (track_r.setPlaybackRate(i) != 0) {
					Log.d("Player", "Change in samplingRate: " + i
							+ " was unsucessful");
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
			stop_music();
		}
		slow_state_reverse = SLOW_STATE_REVERSE_STOPPED;
	}

	public void slow_stop() {
		slow_stop_reverse(50);
	}

	public void slow_stopstart() {
		slow_stopstart(50, 50, 10);
	}

	public void slow_stopstart(final int speed, final int duration) {
		slow_stopstart(speed, speed, duration);
	}

	/**
	 * On a new thread, slows reverse play to a halt, spins forward play up, then marks the player
	 * as skippable; each ramp is skipped if its stop flag is already set.
	 */
	public void slow_stopstart(final int slowness, final int speed,
			final int duration) {
		Runnable slow_stopstart_Runnable = new Runnable() {

			@Override
			public void run() {
				if (!slowReverseStop) {
					slow_stop_reverse(slowness);
				}
				if (!slowForwardStop) {
					slow_start_forward(speed, duration);
				}
				playingfullspeedforward = true;
			}
		};
		Thread slow_stopstart_Thread = new Thread(slow_stopstart_Runnable);
		slow_stopstart_Thread.start();
	}

	/**
	 * Asks both background tasks to end and waits: reverse's head goes into head_pos before
	 * track_r.stop(), both rates go back to sampleRate, and the loop polls every 1 ms until
	 * player_state is STOPPED. The tracks are then paused and flushed and stop is cleared so the
	 * next play can start. Does nothing when already stopped.
	 */
	public void stop_music() {
		if (player_state != PLAYER_STATE_STOPPED) {
			stop = true;
			if (track_r != null) {
				setVolume_r(0);
				track_r.setPlaybackRate(sampleRate);
				head_pos = track_r.getPlaybackHeadPosition();
				track_r.stop();
			}
			if (track_f != null) {
				setVolume_f(0);
				track_f.setPlaybackRate(sampleRate);
				track_f.stop();
			}
			// stop is set again on every pass because a task that is just starting clears it at
			// its own start.
			do {
				stop = true;
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			} while (player_state != PLAYER_STATE_STOPPED);
			track_r.pause();
			track_f.pause();
			track_r.flush();
			track_f.flush();
			head_pos = -1;
			stop = false;
		}
	}

	/**
	 * Sets both slow-stop flags so running ramps exit, waits for their slow_state to return to
	 * stopped while flushing the track every 1 ms, then stops playback and clears the flags so
	 * later ramps can run.
	 */
	public void stop_withoutClose() {
		slowForwardStop = true;
		slowReverseStop = true;
		if (track_r != null) {
			while (this.slow_state_reverse != SLOW_STATE_REVERSE_STOPPED) {
				try {
					track_r.flush();
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (track_f != null) {
			while (this.slow_state_forward != SLOW_STATE_FORWARD_STOPPED) {
				try {
					track_f.flush();
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		this.stop_music();
		slowForwardStop = false;
		slowReverseStop = false;
	}

	public boolean isskippable() {
		return playingfullspeedforward;
	}

	/**
	 * Same sequence as stop_withoutClose, followed by releasing both tracks, which cannot play
	 * again after release.
	 */
	public void close() {
		slowForwardStop = true;
		slowReverseStop = true;
		if (track_r != null) {
			while (this.slow_state_reverse != SLOW_STATE_REVERSE_STOPPED) {
				try {
					track_r.flush();
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (track_f != null) {
			while (this.slow_state_forward != SLOW_STATE_FORWARD_STOPPED) {
				try {
					track_f.flush();
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		this.stop_music();
		slowForwardStop = false;
		slowReverseStop = false;
		if (track_r != null) {
			track_r.release();
		}
		if (track_f != null) {
			track_f.release();
		}
	}

	/**
	 * Stores the clamped volume in volume_r before applying it to both channels; values above 100
	 * become 1 and negative ones 0. Does nothing without track_r.
	 */
	private void setVolume_r(float vol) {
		if (track_r != null) {
			if (vol > 100)
				vol = 1;
			if (vol < 0)
				vol = 0;
			volume_r = vol;
			track_r.setStereoVolume(vol, vol);
		}
	}

	private void setVolume_f(float vol) {
		if (track_f != null) {
			if (vol > 100)
				vol = 1;
			if (vol < 0)
				vol = 0;
			volume_f = vol;
			track_f.setStereoVolume(vol, vol);
		}
	}

	/**
	 * Prepares a MediaPlayer synchronously on the file and reads its duration in milliseconds in
	 * the prepared listener; any failure marks it prepared so the wait ends with 0. The result is
	 * the duration times 10,000: a 180,000 ms track gives 1,800,000,000.
	 */
	private long getTrackDuration(File f) {
		MediaPlayer m = new MediaPlayer();
		final long[] duration = new long[1];
		final boolean[] prepared = new boolean[1];
		m.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					duration[0] = mp.getDuration();
					prepared[0] = true;
				} catch (Exception e) {
					Log.d("NativeConverter", "Exeption in m.getDuration()");
				}

			}
		});

		try {
			m.setDataSource(f.getPath());
			m.prepare();
		}
		// If the application lacks the required permissions.
		catch (SecurityException e) {
			prepared[0] = true;
		}
		// If the object is not in the correct state.
		catch (IllegalStateException e) {
			prepared[0] = true;
		}
		// If the argument passed to setDataSource was null.
		catch (IllegalArgumentException e) {
			prepared[0] = true;
		} catch (IOException e) {
			System.out.println("IOExeption");
			prepared[0] = true;
		}

		// Blocks until the prepared listener has stored the duration; when preparing failed, the
		// duration stays 0.
		while (prepared[0] == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("Duration", duration[0] + "");
		m.release();
		return duration[0] * 10000;
	}

	/**
	 * Decodes the file on its own thread into a synchronized list of PCM chunks that getMusicChunk
	 * hands out in order; finished tells the consumer that no more will come.
	 */
	@SuppressLint("NewApi")
	class Decoder {

		public Decoder() {
		}

		/**
		 * Index of the next chunk getMusicChunk returns; only the consuming thread changes it.
		 */
		private int chunkPos = 0;
		private List<byte[]> musicData = Collections.synchronizedList(new ArrayList<byte[]>());
		private boolean showed = false;
		private volatile boolean finished = false;

		public void decode(final File mp3File, final long time,
				boolean reverse) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					MediaExtractor lExt = null;
					MediaCodec codec = null;
					try {
						// Sample times of every sample, collected by a separate extractor pass.
						ArrayList<Long> sync_pos = getSyncPositions(mp3File);
						lExt = new MediaExtractor();
						lExt.setDataSource(mp3File.getPath());
						lExt.selectTrack(0);
						MediaFormat format = lExt.getTrackFormat(0);
						String mime = format.getString(MediaFormat.KEY_MIME);
						codec = MediaCodec.createDecoderByType(mime);
						codec.configure(format, null, null, 0);
						codec.start();
						codec.flush();
						ByteBuffer[] codecInputBuffers = codec
								.getInputBuffers();
						ByteBuffer[] codecOutputBuffers = codec
								.getOutputBuffers();

						// start decoding
						boolean flushed = false;
						// Each pass with flushed false seeks to the sample time at j, moves j back
						// one and flushes the codec, and its output is discarded; the next pass
						// queues the following sample and keeps its output. Each pair of passes
						// thus yields a chunk from one position earlier than the last, giving
						// chunks in reverse file order. i holds the last sample size read, and
						// decoding ends when j drops below 0 or a read returns a negative size.
						int i = 0;
						int j = sync_pos.size() / 2;
						while (j >= 0 & i >= 0) {
							if (!flushed) {
								lExt.seekTo(sync_pos.get(j),
										MediaExtractor.SEEK_TO_CLOSEST_SYNC);
								j--;
								codec.flush();
								flushed = true;
							} else {
								flushed = false;
							}
							codecInputBuffers = codec.getInputBuffers();
							codecOutputBuffers = codec.getOutputBuffers();
							int inputBufIndex = codec.dequeueInputBuffer(50);
							if (inputBufIndex >= 0) {
								ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
								long presentationTimeUs = lExt.getSampleTime();
								int sampleSize = lExt.readSampleData(dstBuf, 0);
								i = sampleSize;
								codec.queueInputBuffer(inputBufIndex, 0,
										sampleSize, presentationTimeUs, 1);
								lExt.advance();
							}

							MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							info.set(0, 0, 0L, 0);
							ByteBuffer[] outputBuffers = codec
									.getOutputBuffers();
							// Waits up to 20,000 µs for decoded output.
							int res = codec.dequeueOutputBuffer(info, 20000);
							if (res >= 0) {
								int outputBufIndex = res;
								ByteBuffer buf = outputBuffers[outputBufIndex];
								final byte[] chunk = new byte[info.size];
								buf.get(chunk);
								buf.clear();
								boolean notnull = false;
								// Output from the pass that just flushed is dropped, as are chunks
								// whose bytes are all zero.
								if (!flushed & chunk.length > 0) {
									for (byte b : chunk) {
										if (b != 0) {
											notnull = true;
											break;
										}
									}
									if (notnull) {
										musicData.add(chunk);
										// Prints the first kept chunk once.
										if (!showed) {
											System.out.println(Arrays
													.toString(chunk));
											showed = true;
										}
									}
								}
								codec.releaseOutputBuffer(outputBufIndex, false);
							} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								codecOutputBuffers = codec.getOutputBuffers();
							}
						}
						codec.stop();
						codec.release();
						lExt.release();
					} catch (Exception ex) {
						ex.printStackTrace();
						if (codec != null)
							codec.release();
						if (lExt != null)
							lExt.release();
					}
					// Set after success or failure, so the reverse task's wait loop can always
					// end.
					finished = true;
				}

				// Walks a second extractor through every sample of track 0 and records
				// getSampleTime after each advance, including the value read once advance reports
				// no more data.
				private ArrayList<Long> getSyncPositions(final File mp3File) {
					MediaExtractor lExtractor = new MediaExtractor();
					try {
						lExtractor.setDataSource(mp3File.getPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					lExtractor.selectTrack(0);
					MediaFormat format = lExtractor.getTrackFormat(0);
					String mime = format.getString(MediaFormat.KEY_MIME);
					MediaCodec codec = null;
					try {
						codec = MediaCodec.createDecoderByType(mime);
					} catch (IOException e) {
						e.printStackTrace();
					}
					codec.configure(format, null, null, 0);
					codec.start();
					codec.flush();

					boolean data_available = true;
					ArrayList<Long> sync_pos = new ArrayList<Long>();
					sync_pos.add(lExtractor.getSampleTime());
					while (data_available) {
						data_available = lExtractor.advance();
						sync_pos.add(lExtractor.getSampleTime());
						Log.d("Sync_Pos", "Sync_Pos: "
								+ lExtractor.getSampleTime());
					}
					lExtractor.release();
					codec.stop();
					codec.release();
					return sync_pos;
				}
			});
			t.start();
		}

		public void stop() {

		}

		/**
		 * Returns the next unread chunk and advances chunkPos, or null when the decoder has not
		 * produced it yet; chunks stay in the list after being read.
		 */
		public byte[] getMusicChunk() {
			byte[] bs = null;
			if (musicData.size() != 0 && chunkPos < musicData.size()) {
				bs = musicData.get(chunkPos);
				chunkPos++;
			}
			return bs;
		}
	}
}
