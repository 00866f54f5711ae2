package util;

/**
 * Called on the UI thread on every tick once the timeout is reached.
 */
interface TimeOutListener {
	/**
	 * Is invoked when time runs out.
	 */
	void onTimeOut();
}
