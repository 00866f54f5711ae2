/*
 * Queues MP3 files and converts them one after another, each as a NativeMP3Converter task. convert
 * appends an entry to the parallel lists and starts a task only when none is running. Each task's
 * callback then starts the entry at conversionCount, so the next conversion begins only after the
 * previous one reports. getSkipPercentage reads the conversionmode option once per task. All state
 * is static and shared, and stop() empties the queue so the next convert starts at index zero.
 */
package de.dorterio.converter;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import de.dorterio.data.MusicManager;
import de.dorterio.data.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs one conversion at a time from a queue held in five parallel lists, all indexed by
 * conversionCount.
 */
public class ConversionManager {


	/**
	 * Kept from the latest convert call so checkOptions can initialize Options when a task starts.
	 */
	private static Context appContext;
	/**
	 * The five lists always grow and shrink together, so entry i of each belongs to the same file.
	 */
	private static ArrayList<String> dests = new ArrayList<String>();
	private static ArrayList<File> conList = new ArrayList<File>();
	private static ArrayList<MusicManager> musicM = new ArrayList<MusicManager>();
	private static ArrayList<ProgressBar> pbars = new ArrayList<ProgressBar>();
	private static ArrayList<OnConversionUpdate> con_updates = new ArrayList<OnConversionUpdate>();
	/**
	 * Index of the next entry to run; startConversion advances it after each launch.
	 */
	private static int conversionCount = 0;
	private static boolean converting = false;

	/**
	 * Auto-mode calls counted toward the next lowering of the WFCs option.
	 */
	private static int conversions_without_wfcs = 0;
	private static int last_n_waiting = -1;

	/**
	 * Set by stop() and cleared by both convert overloads; while set, startConversion launches no
	 * task.
	 */
	private static boolean stop = false;

	/**
	 * Tasks still run one at a time despite two threads, because a new one starts only from a
	 * finished task's callback.
	 */
	private static Executor executor = Executors.newScheduledThreadPool(2);

	
	private ConversionManager() {
	}

	/**
	 * Stores a null listener so con_updates stays aligned with the other lists. When idle, it
	 * starts this entry at once; otherwise the entry waits until a callback reaches its index.
	 */
	public synchronized static void convert(final String destination,
			final File mp3File, final ProgressBar pbar,
			final MusicManager mManager, final Context applicationContext) {
		stop = false;
		dests.add(destination);
		conList.add(mp3File);
		musicM.add(mManager);
		pbars.add(pbar);
		con_updates.add(null);
		appContext = applicationContext;
		if (!converting) {
			startConversion(destination, pbar, mManager,null);
		}
	}

	public static boolean isConverting() {
		return converting;
	}

	/**
	 * Returns the share of the track that NativeMP3Converter leaves out, half at each end: 0.6 for
	 * normal, 0.9 for small, 0.2 for large, 0.5 for unknown modes, and 0.5 to 0.8 for auto.
	 */
	private static double getSkipPercentage() {
		checkOptions();
		switch (Options.getOptionValue("conversionmode")) {
		case "normal":
			Log.d("ConversionManager", "ConversionMode: normal");
			return 0.6;
		case "small":
			Log.d("ConversionManager", "ConversionMode: small");
			return 0.9;
		case "large":
			Log.d("ConversionManager", "ConversionMode: large");
			return 0.2;
		case "auto":
			Log.d("ConversionManager", "ConversionMode: auto");
			// After 15 counted calls while WFCs is above -2, auto mode lowers the stored option by
			// one and restarts the count.
			int n_waiting = Integer.parseInt(Options.getOptionValue("WFCs"));

			if (last_n_waiting == -1){
				last_n_waiting = n_waiting;
			}
			
			boolean aboveMinimum = (n_waiting > -2);
			boolean enoughConversions = conversions_without_wfcs>=15;
			if(aboveMinimum& enoughConversions){
				Options.setOptionValue("WFCs", ""+(n_waiting-1));
				Log.d("Waiting","Decreased NUMBER_WAITING");
				conversions_without_wfcs = 0;
				last_n_waiting = --n_waiting;
			}

			// Example: WFCs 1 gives 0.8, -1 gives 0.6 and -2 gives 0.5, with anything beyond
			// clamped to those bounds.
			double skip = (0.7 + (n_waiting / 10.0));
			if(skip>0.8){ 
				skip = 0.8;
			}
			if(skip<0.5){
				skip = 0.5;
			}
			// The count grows only while skip exceeds 0.55 and WFCs is unchanged, so lowering
			// stops at -2, where skip is 0.5.
			if(	(skip>0.55)&(n_waiting == last_n_waiting) ){
				conversions_without_wfcs++;
				
			}else{
				last_n_waiting = 0;
			}
			last_n_waiting = n_waiting;
			Log.d("ConversionManager", "auto: skip:"+skip);
			return skip;
		default:
			break;
		}
		Log.d("ConversionManager", "ConversionMode: normal");
		return 0.5;
	}

	/**
	 * Launches the file at conversionCount and then advances the index, even when stop suppresses
	 * the launch.
	 */
	private synchronized static void startConversion(final String destination,
			final ProgressBar pbar, final MusicManager mManager, final OnConversionUpdate c_finish) {
		converting = true;
		// Each callback clears converting. Finished and not-possible results start the entry at
		// conversionCount, or clear the drained queue; a failure drops the whole queue.
		final NativeMP3Converter mp3con = new NativeMP3Converter(destination,pbar, getSkipPercentage(),new OnConversionUpdate() {
			
			@Override
			public void conversionNotPossible(File f) {
				converting = false;
				if (c_finish!=null){
					c_finish.conversionNotPossible(f);
				}
				
				if(conversionCount < conList.size()){
					
					startConversion(dests.get(conversionCount),
							pbars.get(conversionCount),
							musicM.get(conversionCount), con_updates.get(conversionCount));
					
				} else {
					// The queue is done, so it lets go of its bars and managers.
					stop();
				}
			}
			
			@Override
			public void conversionFinished(long t) {
				converting = false;
				// The finished entry's own manager, as stop() may have cleared the lists meanwhile.
				mManager.searchForConvertedFiles();

				if (c_finish!=null){
					c_finish.conversionFinished(t);
				}
				if(conversionCount < conList.size()){
					
					startConversion(dests.get(conversionCount),
							pbars.get(conversionCount),
							musicM.get(conversionCount), con_updates.get(conversionCount));
					
				} else {
					// The queue is done, so it lets go of its bars and managers.
					stop();
				}
				
			}
			
			@Override
			public void conversionFailed() {
				converting = false;
				if (c_finish!=null){
					c_finish.conversionFailed();
				}
				dests.clear();
				conList.clear();
				musicM.clear();
				pbars.clear();
				con_updates.clear();
				conversionCount = 0;
			}
		});
			
			if(!stop){
			mp3con.executeOnExecutor(executor, conList.get(conversionCount));
			}
		conversionCount++;
	}

	/**
	 * Same as the other overload, but c_finish is kept with the entry and receives each result
	 * after the manager's own handling.
	 */
	public synchronized static void convert(final String destination,
			final File mp3File, final ProgressBar pbar,
			final MusicManager mManager, final Context applicationContext,
			final OnConversionUpdate c_finish) {
		stop = false;
		dests.add(destination);
		conList.add(mp3File);
		musicM.add(mManager);
		pbars.add(pbar);
		con_updates.add(c_finish);
		appContext = applicationContext;
		if (!converting) {
			startConversion(destination, pbar, mManager,c_finish);
		}
	}

	/**
	 * A running task is not cancelled, so its callbacks still arrive; they then find no entries.
	 */
	public static void stop() {
		stop = true;
		dests.clear();
		conList.clear();
		musicM.clear();
		pbars.clear();
		con_updates.clear();
		conversionCount = 0;
		converting = false;
	}

	private static void checkOptions() {
		if (!Options.isInitzialized()) {
			Options.initizialize(appContext);
		}

	}

}
