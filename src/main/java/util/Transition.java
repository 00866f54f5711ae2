/*
 * A Drawable that steps through its layers by drawing a TransitionDrawable between each
 * neighbouring pair. A background task publishes a step index. The UI-thread progress handler
 * swaps actual_drawable, which draw(), setAlpha(), setColorFilter() and getOpacity() all pass
 * through to. The repeat, reverse and crossfade flags are read while the task runs, so changes
 * apply to later steps.
 */
package util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Transition extends Drawable {
	private AsyncTask<Void, Integer, Void> anim_task;
	private boolean repeat = true;
	private boolean crossfade = false;
	private boolean reverse = false;
	private Drawable[] layers;
	private Drawable actual_drawable;
	
	public Transition(Drawable[] layers) {
		this.layers=layers;
		// The array is dereferenced before this check, so a null array fails before this line, and
		// an empty one is rejected here.
		if(layers.length<1) {
			throw new IllegalArgumentException();
		}
		actual_drawable = layers[0];
		super.invalidateSelf();
	}
	
	public void startTransition(final int duration_between, final int duration_staying) {
		// A transition still running is stopped first, so only one task publishes.
		stop();
		anim_task = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				// negative values mean the reverse direction
				if(values[0]<0) {
					TransitionDrawable t_d = new TransitionDrawable(new Drawable[]{layers[-values[0]], layers[-values[0]-1]});
					actual_drawable = t_d;
					t_d.setCrossFadeEnabled(crossfade);
					t_d.startTransition(duration_between);
					super.onProgressUpdate(values);
				} else {
					TransitionDrawable t_d = new TransitionDrawable(new Drawable[]{layers[values[0]], layers[values[0]+1]});
					actual_drawable = t_d;
					t_d.setCrossFadeEnabled(crossfade);
					t_d.startTransition(duration_between);
					super.onProgressUpdate(values);
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				while(!isCancelled()) {
					// Each step waits for the fade and then the hold time before the next index is
					// published.
					for(int i=0;(i<layers.length-1)&!isCancelled();i++) {
						publishProgress(i);
						try {
							Thread.sleep(duration_between+duration_staying);
						} catch (InterruptedException e) {}
					}
					if(reverse) {
						for(int i=(-layers.length)+1;(i<0)&!isCancelled();i++) {
							publishProgress(i);
							try {
								Thread.sleep(duration_between+duration_staying);
							} catch (InterruptedException e) {}
						}
					}

					if(!repeat) {
						return null;
					}
				}
				return null;
			}
		};
		ExecutorService ex = Executors.newSingleThreadExecutor();
		anim_task.executeOnExecutor(ex);
		// The worker thread ends once the task does.
		ex.shutdown();
	}
	
	public void stop() {
		if(anim_task!=null) {
			anim_task.cancel(true);
		}
		// After a stop, drawing falls back to the first layer.
		actual_drawable=layers[0];
	}
	
	public void repeat(boolean repeat) {
		this.repeat=repeat;
	}
	
	public void reverse(boolean reverse) {
		this.reverse=reverse;
	}

	@Override
	public void draw(Canvas canvas) {
		actual_drawable.setBounds(getBounds());
		actual_drawable.draw(canvas);
		// Asking for another redraw after each draw keeps the running TransitionDrawable's fade
		// moving on screen.
		super.invalidateSelf();
	}

	@Override
	public void setAlpha(int alpha) {
		actual_drawable.setAlpha(alpha);
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		actual_drawable.setColorFilter(cf);
		
	}

	@Override
	public int getOpacity() {
		return actual_drawable.getOpacity();
	}
	
	public void crossfade(boolean fade) {
		crossfade = fade;
	}

}
