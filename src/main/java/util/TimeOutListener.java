package util;

/**
 * Called on the UI thread on every tick once the timeout is reached.
 */
public interface TimeOutListener {
	/**
	 * Is invoked when time runs out.
	 */
	void onTimeOut();
}
