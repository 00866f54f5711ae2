/*
 * Callbacks through which converters report success, an unconvertible file, or failure.
 */
package de.dorterio.converter;

import java.io.File;

public interface OnConversionUpdate {


	public void conversionFinished(long timeNeeded);
	
	public void conversionFailed();
	
	public void conversionNotPossible(File f);
	
}
