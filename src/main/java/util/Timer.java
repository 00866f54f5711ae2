/*
 * Measures elapsed time from start() and, if given a TextView, shows it in whole seconds. A
 * background task publishes the clock once a second. The UI-thread update redraws the text and
 * calls the listeners once the timeout is reached. stop() and pause() need a prior start().
 */
package util;

import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Timer {

	private long time;
	private long append = 0;
	private AsyncTask<Void, Long, Void> time_thread;
	private TextView time_text;
	private int time_out = -1;
	private List<TimeOutListener> listeners = new ArrayList<TimeOutListener>();
	
	public Timer() {
		
	}
	
	public Timer(TextView time_text) {
		this.time_text = time_text;
	}
	
	public void start() {
		time = System.currentTimeMillis();
		
		if(time_thread!=null) {
			time_thread.cancel(true);
		}
		
		time_thread = new AsyncTask<Void, Long, Void>() {
			@Override
			protected void onProgressUpdate(Long... values) {
				// elapsed seconds, counted the same way as the displayed text
				if((time_out!=-1) & ((values[0]/1000)-(time/1000)+(append/1000)>=time_out)) {
					for(TimeOutListener tl: listeners) {
						tl.onTimeOut();
					}
				}
				if(time_text!=null) {
					time_text.setText((values[0]/1000)-(time/1000)+(append/1000)+"s");
				}
				super.onProgressUpdate(values);
			}
			@Override
			protected Void doInBackground(Void... params) {
				while(!isCancelled()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {};
					publishProgress(System.currentTimeMillis());
				}
				return null;
			}
		};
		
		ExecutorService ex = Executors.newSingleThreadExecutor();
		time_thread.executeOnExecutor(ex);
		// The worker thread ends once the task does.
		ex.shutdown();
	}
	
	public void increaseTime(long milliseconds) {
		append+=milliseconds;
		if(time_text!=null) {
			time_text.setText((((System.currentTimeMillis()/1000)-(time/1000))+(append/1000))+"s");
		}
	}
	
	public long getTime() {
		return (System.currentTimeMillis()-time+append);
	}
	public void stop() {
		time_thread.cancel(true);
	}
	public void pause() {
		// The elapsed time is folded into append, and the next start() resets time, so the count
		// resumes from where it paused.
		append = System.currentTimeMillis()-time+append;
		time_thread.cancel(true);
	}
	
	/**
	 * All listeners share one timeout, and a later call replaces the seconds.
	 */
	public void setTimeOut(int seconds, TimeOutListener listener) {
		this.time_out = seconds;
		this.listeners.add(listener);
	}
}
