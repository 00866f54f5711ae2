/*
 * Decodes the first track of an MP3 with MediaExtractor and MediaCodec into a .tmp file in
 * appDataPath, which is renamed to .wav on success. doInBackground gets the duration from
 * MediaPlayer, trims timetoskip seconds from each end, and records the outcome in failed and
 * error_code. onProgressUpdate turns sample times into bar progress. onPostExecute maps those
 * flags to the listener: finished, not possible for an unreadable or non-MPEG file, or failed for
 * a write problem.
 */
package de.dorterio.converter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

class NativeMP3Converter extends AsyncTask<File, Long, Long> {

	private String appDataPath;
	private OnConversionUpdate conUp;
	private long time = 0;
	private ProgressBar pBar = null;
	/**
	 * Track length in milliseconds times 10000, so dividing by 10000000 gives whole seconds.
	 */
	private long dur = 0;

	private double skipPercantage = 0.0;
	/**
	 * Seconds cut at the start and at the end; doInBackground replaces this before it publishes
	 * any progress.
	 */
	private int timetoskip = 60;
	private boolean failed = false;

	/**
	 * Reason for a failure; onPostExecute picks the callback from it.
	 */
	private int error_code = 0;

	private final int CONVERSION_FAILED_NOT_ENOUGH_STORAGE = -2;
	private final int CONVERSION_FAILED_NOT_AN_MP3 = -1;
	private File f;

	/**
	 * Temporal MP3Converter using android mediacodec<br>
	 * Only avilable after API 16
	 * 
	 * @param appDataPath
	 *            path to convert to
	 * @param pBar
	 *            progressbar
	 * @param skipPercentage
	 *            skippin percentage (wich procent to skip)
	 * @param conUp
	 *            update listener (can be null)
	 */
	public NativeMP3Converter(String appDataPath, ProgressBar pBar,
			double skipPercentage, OnConversionUpdate conUp) {
		// Fractions above 1.0 are refused, since the value is a share of the track length.
		if (skipPercentage > 1.0) {
			throw new IllegalArgumentException();
		}
		this.appDataPath = appDataPath;
		this.pBar = pBar;
		this.skipPercantage = skipPercentage;
		this.conUp = conUp;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (pBar != null) {
			if (pBar.isIndeterminate()) {
				pBar.setVisibility(View.VISIBLE);
			} else {
				// Sample times are microseconds, so both terms are seconds within the kept middle
				// span. Example: a 200 s track with skip 0.6 has timetoskip 60, and at 100 s the
				// bar shows (100-60)/(200-120)*100 = 50.
				int currentTime = ((int) (values[0] / 1000000L)) - timetoskip;
				int dur_s = ((int) (dur / 10000000L)) - (timetoskip * 2);
				double percent = ((currentTime * 1.0) / ((dur_s) * 1.0)) * 100.0;
				pBar.setProgress((int) ((percent)));
			}
		}

	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.d("Native Converter", "Converted in: "
					+ ((System.currentTimeMillis() - time) / 1000L) + "s");
		}
		if (pBar != null) {
			if (pBar.isIndeterminate()) {
				pBar.setVisibility(View.INVISIBLE);
			} else {
				pBar.setProgress(0);
			}
		}

		if (conUp != null) {
			// The choice rests on the flags, not on result, because every path of doInBackground
			// returns null.
			if (!failed) {
				conUp.conversionFinished(System.currentTimeMillis() - time);
			} else {
				switch (error_code) {
				case CONVERSION_FAILED_NOT_AN_MP3:
					conUp.conversionNotPossible(f);
					break;
				case CONVERSION_FAILED_NOT_ENOUGH_STORAGE:
					conUp.conversionFailed();
					break;
				default:
					break;

				}
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected Long doInBackground(File... params) {
		failed = false;
		time = System.currentTimeMillis();
		MediaExtractor lExt = new MediaExtractor();

		try {
			lExt.setDataSource(params[0].getPath());
		} catch (IOException e) {
			failed = true;
			f = params[0];
			error_code = CONVERSION_FAILED_NOT_AN_MP3;
			lExt.release();
			return null;
		}

		int index = 0;
		// Only track 0 is examined; its format supplies the MIME type that selects the decoder.
		lExt.selectTrack(index);
		MediaFormat format = lExt.getTrackFormat(index);

		String mime = format.getString(MediaFormat.KEY_MIME);
		Log.d("MIME", mime);
		// The chain ends true only when the MIME type is none of audio/mpeg, audio/MPA or
		// audio/mpa-robust.
		boolean notMpeg = (mime.equals("audio/mpeg") ? false : true);

		boolean notMpegOrMpa = (mime.equals("audio/MPA") ? false : true) & notMpeg;

		boolean notMpegAudio = (mime.equals("audio/mpa-robust") ? false : true) & notMpegOrMpa;

		if (notMpegAudio) {
			failed = true;
			error_code = CONVERSION_FAILED_NOT_AN_MP3;
			f = params[0];
			lExt.release();
			return null;
		}

		MediaCodec codec = null;
		// A negative duration means MediaPlayer could not prepare the file, which is reported as
		// not an MP3.
		dur = getTrackDuration(params[0]);
		if (dur < 0) {
			failed = true;
			error_code = CONVERSION_FAILED_NOT_AN_MP3;
			f = params[0];
			lExt.release();
			return null;
		}
		// The long division truncates to whole seconds before widening. Example: skip 0.6 on 200 s
		// gives 120, so 60 s is cut at each end.
		double secondsToSkip = dur / 10000000L;
		secondsToSkip = (secondsToSkip * (skipPercantage));
		timetoskip = ((int) secondsToSkip) / 2;
		try {
			codec = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			e.printStackTrace();
		}
		codec.configure(format, null, null, 0);
		codec.start();
		codec.flush();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(appDataPath
					+ "/"
					+ params[0].getName().replace(".mp3", ".tmp"));
		} catch (FileNotFoundException e) {
			// A missing or read-only target folder is reported like lack of storage.
			failed = true;
			error_code = CONVERSION_FAILED_NOT_ENOUGH_STORAGE;
			codec.stop();
			codec.release();
			lExt.release();
			return null;
		}
		BufferedOutputStream bout = new BufferedOutputStream(out);

		ByteBuffer[] inputbufs = codec.getInputBuffers();
		ByteBuffer[] outputbufs = codec.getOutputBuffers();

		lExt.seekTo(timetoskip * 1000000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		codec.flush();
		int sizee = 0;
		// Runs until the extractor has no more data or the sample time reaches dur seconds minus
		// timetoskip, which is 140 s in the example above.
		while ((sizee >= 0)&((lExt.getSampleTime() / 1000000L) < (dur / 10000000L - timetoskip))) {

			publishProgress(lExt.getSampleTime());
			// Timeouts are microseconds; when no input buffer is free, the loop still drains
			// output before trying again.
			int inputbufidx = codec.dequeueInputBuffer(50L);
			if (inputbufidx >= 0) {

				ByteBuffer dstBuf = inputbufs[inputbufidx];
				sizee = lExt.readSampleData(dstBuf, 0);
				if (sizee < 0) break;
				long sampleTime = lExt.getSampleTime();
				codec.queueInputBuffer(inputbufidx, 0, sizee, sampleTime, 0);
				lExt.advance();
			}

			MediaCodec.BufferInfo bufferinfo = new MediaCodec.BufferInfo();
			bufferinfo.set(0, 0, 0, 0);

			// Waits up to 20 ms for output. A negative result other than a buffer change is
			// ignored, and the loop continues.
			int res = codec.dequeueOutputBuffer(bufferinfo, 20000L);
			if (res >= 0) {
				int outputbufidx = res;
				ByteBuffer buf = outputbufs[outputbufidx];
				final byte[] chunk = new byte[bufferinfo.size];
				buf.get(chunk);
				buf.clear();
				if (chunk.length > 0) {
					try {
						bout.write(chunk, 0, chunk.length);
					} catch (IOException e) {
						// A write error counts as lack of storage, which makes ConversionManager
						// drop its whole queue.
						failed = true;
						error_code = CONVERSION_FAILED_NOT_ENOUGH_STORAGE;
						break;
					}
				}
				try {
					// Hands the buffer back to the codec without rendering, so the codec can fill
					// it again.
					codec.releaseOutputBuffer(outputbufidx, false);
				} catch (Exception e) {
					Log.e("NativeConverter",
							"Exception while releasing OutputBuffer: "
									+ e.getMessage());
					failed = true;
					error_code = CONVERSION_FAILED_NOT_AN_MP3;
					f = params[0];
					break;
				}
			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// After this signal the old array is stale, so later indices are looked up in the
				// new one.
				outputbufs = codec.getOutputBuffers();
			}
		}
		try {
			bout.close();
			out.close();

		} catch (IOException e) {
		}
		codec.stop();
		codec.release();
		lExt.release();

		// Only a run without failure keeps its output as .wav; otherwise the partial .tmp is
		// removed.
		if (!failed) {

			File tempToWAV = new File(appDataPath + "/"
					+ params[0].getName().replace(".mp3", ".tmp"));

			File wavDest = new File(appDataPath + "/"
					+ params[0].getName().replace(".mp3", ".wav"));

			tempToWAV.renameTo(wavDest);

			Log.d("NativeConverter", "Converted: " + tempToWAV.getName());
		} else {
			File temp = new File(appDataPath + "/"
					+ params[0].getName().replace(".mp3", ".tmp"));
			temp.delete();

		}
		return null;
	}

	/**
	 * Reads the length through a MediaPlayer, whose prepared listener reports it in milliseconds.
	 */
	private long getTrackDuration(File f) {
		final MediaPlayer m = new MediaPlayer();
		// The array gives the anonymous listener a writable slot, since it can capture only final
		// locals. The listener runs on another thread, so the flag is atomic.
		final long[] duration = new long[1];
		final AtomicBoolean prepared = new AtomicBoolean();
		m.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					duration[0] = mp.getDuration();
					prepared.set(true);
				} catch (Exception e) {
					Log.d("NativeConverter", "Exeption in m.getDuration()");
				}
			}
		});
		try {
			m.setDataSource(f.getPath());
			m.prepare();
		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException e) {
			m.release();
			return -1;
		} catch (IOException e) {

			System.out.println("IOExeption");
			m.release();
			return -1;
		}

		// wait until the prepared listener has delivered the duration
		while (!prepared.get()) {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		m.release();
		// Scaled by 10000 so that dividing by 10000000 yields seconds. For example, 200000 ms
		// becomes 2000000000. A file the player cannot prepare gives -1.
		return duration[0] * 10000L;
	}

}
