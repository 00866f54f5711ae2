package de.dorterio.converter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.Obuffer;

/**
 * Decodes an MP3 with JLayer's Converter into appDataPath as .tmp, then renames it to .wav.
 * Returns the elapsed milliseconds, or null when the file cannot be decoded.
 */
public class MP3Converter extends AsyncTask<File, Integer, Long> {
	private String appDataPath = "";
	private ProgressBar pbar;
	private OnConversionUpdate conUp;
	private File source;

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// Indeterminate bars are only shown and hidden. Determinate ones are reset to 0.
		if (pbar != null) {
			if (pbar.isIndeterminate()) {
				pbar.setVisibility(View.INVISIBLE);
			} else {
				pbar.setProgress(0);
			}
		}

		if (conUp != null) {
			if (result != null) {
				conUp.conversionFinished(result);
			} else {
				conUp.conversionNotPossible(source);
			}
		}
	}

	public MP3Converter(String appDataPath, ProgressBar pbar,
			OnConversionUpdate conUp) {
		this.appDataPath = appDataPath;
		this.pbar = pbar;
		this.conUp = conUp;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (pbar != null) {
			if (pbar.isIndeterminate()) {
				pbar.setVisibility(View.VISIBLE);
			} else {
				pbar.setProgress(values[0]);
			}
		}

	}

	@Override
	protected Long doInBackground(File... params) {
		Converter converter = new Converter();
		long timeinmil = System.currentTimeMillis();

		final ProgressBar pbar = this.pbar;
		File filesource = params[0];
		source = filesource;

		// Returns 0 without touching the progress bar or writing any output.
		if (filesource == null) {

			return (long) 0;
		}

		// With 100 the whole file is scanned, and the result is half the number of frames counted.
		final double numberOfFrames = getNumberofFrames(filesource, 100);

		Converter.ProgressListener progressListener = new Converter.ProgressListener() {

			int i = 0;

			@Override
			public void readFrame(int frameNo, Header header) {
			}

			@Override
			public void parsedFrame(int frameNo, Header header) {
			}

			@Override
			public void decodedFrame(int current, Header header, Obuffer obuffer) {
				if (pbar != null && pbar.isIndeterminate()) {
					publishProgress(0);
				} else {
					// publish only every eleventh decoded frame
					if (i >= 10) {
						// For example, with 1000 frames counted, numberOfFrames is 500, so frame
						// 100 reports 100/500*100/2 = 10.
						double percent = ((current / numberOfFrames) * 100.0) / 2.0;
						i = 0;
						publishProgress((int) percent);
					} else {
						i++;
					}

				}
			}

			@Override
			public void converterUpdate(int updateID, int param1, int param2) {

			}

			@Override
			public boolean converterException(Throwable t) {
				return false;
			}
		};

		File filedest = new File(appDataPath + "/"
				+ filesource.getName().replace(".mp3", ".tmp"));

		Log.d("BackMusic", "Started Converting: " + filesource.getName());

		try {
			converter.convert(filesource.getPath(), filedest.getPath(),
					progressListener);
		} catch (JavaLayerException e) {
			Log.d("BackMusic", "ERROR: JavaLayerException while converting");
			filedest.delete();
			return null;
		}
		Log.d("BackMusic", filesource.getName() + " Converted in :"
				+ ((System.currentTimeMillis() - timeinmil) / 1000) + " s");

		File wavDest = new File(appDataPath + "/" + filedest.getName().replace(".tmp", ".wav"));
		File tempToWAV = new File(filedest.getPath());
		// A file without MP3 frames leaves no .tmp to rename.
		if (!tempToWAV.renameTo(wavDest)) {
			return null;
		}

		return (System.currentTimeMillis() - timeinmil);

	}

	/**
	 * Estimates the number of frames by reading frame headers from the file.
	 * 
	 * @param filesource
	 *            file to read
	 * @param procent
	 *            percentage of the file to read
	 * @return half of the counted frames, or 0 when the file cannot be opened
	 */
	private static double getNumberofFrames(File filesource, int procent) {
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(filesource);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		double skipframes = 0.0;
		try {
			// Reads only the middle procent of the file. For 10000 bytes at 60, it skips 2000
			// bytes at the start and stops once 2000 remain.
			skipframes = (fin.available() * (((100 - procent) / 100.0)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		int skipframes_int = (int) (skipframes / 2.0);
		try {
			fin.skip(skipframes_int);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitstream bitstream = new Bitstream(fin);
		// Starts at 1 to count the header read before the loop.
		int frameno = 1;
		Header h = null;
		try {
			h = bitstream.readFrame();
		} catch (BitstreamException e) {
			e.printStackTrace();
		}
		try {
			while ((h != null) & (fin.available() > skipframes_int)) {

				frameno++;
				try {
					h = bitstream.readFrame();
					bitstream.closeFrame();
				} catch (BitstreamException e) {

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			fin.close();
		} catch (IOException e) {
		}

		return (frameno / 2.);
	}

}
