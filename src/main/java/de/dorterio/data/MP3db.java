/*
 * Keeps an in-memory list of .mp3 files found under chosen folders, and stores those folders one
 * per row in a CSVFile in the app's private DB directory. initialize must run first: it sets up
 * the database and the Music folder path, and scans every stored folder when the database already
 * exists. addnewPath and removeMP3Path change both the stored rows and the list, and
 * scanAllGivenPaths rebuilds the list from the rows. The tag getters read title and artist with
 * MediaMetadataRetriever, and send a .wav under the Music folder to the .mp3 recorded for it
 * during scanning.
 */
package de.dorterio.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MP3db {
	
	private static List<File> mp3List;
	private static CSVFile db;
	private static boolean initialized;
	private static String musicDataPath;
	private static Context appContext;
	/**
	 * Maps the expected .wav under musicDataPath to the .mp3 with the same base name; scanPath
	 * fills it and the tag getters use it.
	 */
	private static HashMap<File, File> wav_mp3;
	
	
	
	static{
		mp3List = new ArrayList<>();
		initialized = false;
		wav_mp3 = new HashMap<>();
	}
	
	public static void initialize(Context applicationContext){
		
		appContext = applicationContext;
		
				String appDirectorypath = appContext.getExternalFilesDir(null).getPath();
				Environment.getExternalStorageDirectory().getPath();
				musicDataPath = appDirectorypath + "/Music";
				
				File privatedir = applicationContext.getDir("DB", Context.MODE_PRIVATE);
				File csvPathsdb = new File (privatedir.getPath() + "/Paths.db");
				db = new CSVFile(csvPathsdb);
				
				 // A new database gets the single header Path, and an IOException while writing it
				 // is ignored. An existing database is read, and every stored folder is scanned
				 // into mp3List.
				 if (!csvPathsdb.exists())
				{
							try {
								db.initialize(new String[]{"Path"});
							} catch (IOException e) {}
				}else{
					addDBPathstoList();
				}
				
				initialized = true;
	}
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	private static int addDBPathstoList(){
		String[][] paths = null;
		try {
			paths = db.get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int foundItems = 0;
		for(int i=0; i<paths.length; i++){
			foundItems = foundItems + scanPath(paths[i][0]);
		}
		return foundItems;
	}
	
	
	private static int scanPath(String filepath)
	{
		
		File f = new File(filepath);
		return scanPath(f);
	}
	
	private static int scanPath(File file)
	{
		// A path that no longer exists is dropped from the database and its files from the list;
		// listFiles then gives null, so the scan returns 0.
		if(!file.exists()){
			removeMP3Path(file);
		}
		
		int foundItems = 0;
		
		File[] content = file.listFiles();
		// missing path or not a directory
		if(content == null) return foundItems;
		for(int i=0; i<content.length; i++){
			String filename = content[i].getName();
			if(filename.endsWith(".mp3") && !mp3List.contains(content[i])){
				
					mp3List.add(content[i]);
					// For /sd/Songs/a.mp3 the key is musicDataPath/a.wav.
					wav_mp3.put(new File(musicDataPath + "/" + content[i].getName().replace(".mp3", ".wav")), content[i]);
				foundItems++;
			}
			
			
			// Subfolders are searched recursively, and their finds are added to the total.
			if(content[i].isDirectory()) foundItems += scanPath(content[i]);
		}
		
			return foundItems;
	
	}
	
	public synchronized static int addnewPath(File path) throws FileNotFoundException
	{
		return addnewPath(path.getPath());
	}
	
	/**
	 * Throws when the path does not exist. Returns 0 without scanning when the path is a stored
	 * path or lies below one, so with /a/Music stored, adding /a/Music/Rock returns 0 while
	 * /a/MusicLive is added.
	 */
	public synchronized static int addnewPath(String path) throws FileNotFoundException
	{
		int i = 0;
		Log.d("BackMusic", "Path: " + path);
		File f = new File(path);
		if(!f.exists()) throw new FileNotFoundException("The File: " + f.getPath() + " wasn't found");
		try {
			String[][] paths = db.get();
			for(int x=0; x<paths.length; x++){
				if(path.equals(paths[x][0]) || path.startsWith(paths[x][0] + File.separator)) return i;
			}
			db.add(new String[]{path});
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException from the database is printed and the folder is still scanned. The result
		// is the number of newly listed files.
		i = scanPath(path);
		return i;
	}
	
	public synchronized static ArrayList<File> getMP3List()
	{
		return new ArrayList<>(mp3List);
	}

	public static String getID_TAG_TITLE(File musicFile){
		// A .wav with no recorded .mp3 maps to null; the NullPointerException inside the try is
		// caught, and null is returned.
		if(musicFile.getName().endsWith(".wav")) musicFile = wav_mp3.get(musicFile);
		String title = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
        {
                mmr.setDataSource(musicFile.getPath());
                title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        catch(Exception e)   {    }
		try { mmr.release(); } catch (Exception e) { }
		if(!(title == null)) title = title.trim();
		return title;
	}
	
	public static String getID_TAG_ARTIST(File musicFile){
		if(musicFile.getName().endsWith(".wav")) musicFile = wav_mp3.get(musicFile);
		String artist = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
        {
                mmr.setDataSource(musicFile.getPath());
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }
        catch(Exception e)   {    }
		try { mmr.release(); } catch (Exception e) { }
		if(!(artist == null)) artist = artist.trim();
		return artist;
	}
	
	
	public static String getMP3Text(File musicFile){
		String title = MP3db.getID_TAG_TITLE(musicFile);
		String artist = MP3db.getID_TAG_ARTIST(musicFile);
		String text = musicFile.getName().replace(".wav", "").replace(".mp3", "");
		// Both tags are needed; with either one missing, the file name without .wav or .mp3 is
		// used.
		if(title != null & artist != null)text = artist + " - " + title;
		return text.trim();
	}
	
	public synchronized static boolean removeMP3Path(File path)
	{
		return removeMP3Path(path.getPath());
	}
	
	/**
	 * False when no db row matched. Otherwise it drops the files below path, as scanPath found
	 * them. j-- keeps the index on the element that shifted down.
	 */
	public synchronized static boolean removeMP3Path(String path)
	{
		boolean result = false;
		
		int removedRows = -1;
		try {
			removedRows = db.remove(0, path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException leaves removedRows at -1, so the list is still pruned and true is
		// returned.
		if(removedRows == 0) return result;
		for(int j=0; j<mp3List.size(); j++){
			File f = mp3List.get(j);
			if(f.getPath().startsWith(path + File.separator)){
				mp3List.remove(f);
				j--;
			}
		}
		return true;
	}
	
	public synchronized static String[] getMP3Paths(){
		String[][] p = null;
		try {
			p = db.get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// null only when reading the database failed.
		if(p != null){
			String[] paths = new String[p.length];
			for(int i=0; i<p.length; i++){
				paths[i] = p[i][0];
			}
			return paths;
		}
		
		return null;
	}
	
	public static void scanAllGivenPaths(){
		// The list and the .wav map are cleared first, so files under folders no longer stored do
		// not survive the rescan.
		mp3List.clear();
		wav_mp3.clear();
		String[] paths = getMP3Paths();
		for(int i=0; i<paths.length; i++){
			scanPath(paths[i]);
		}
	}
	
	public synchronized static int getNumberofMP3s(){
		return mp3List.size();
	}
	
	
	
}
