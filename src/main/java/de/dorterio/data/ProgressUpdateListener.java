package de.dorterio.data;

/**
 * Receives a progress value. What the returned int means is left to the implementation.
 */
public interface ProgressUpdateListener {
	
	/**
	 * @param fortschritt
	 *            aktueller Fortschritt
	 */
	public int progressUpdate(int fortschritt);
}
