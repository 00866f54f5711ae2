package de.dorterio.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import de.dorterio.converter.ConversionManager;
import de.dorterio.converter.MP3Converter;
import de.dorterio.converter.OnConversionUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Klasse, die die MP3s und die daraus konvertierten Wavs verwaltet
 * 
 */
public class MusicManager {

	/**
	 * Holds the MP3 files from MP3db. Most methods reload it before drawing from it.
	 */
	private ArrayList<File> mp3List = new ArrayList<File>();

	private List<File> wavList = new ArrayList<File>();

	/**
	 * Trimmed MP3 file names that already have a WAV in the cache or were handed out by
	 * getUnconvertedMp3. Only the resets in getUnconvertedMp3 clear it.
	 */
	private List<String> convertedFiles = new ArrayList<String>();

	/**
	 * Positions in mp3List already returned by getMp3withoutRepetition. They stay meaningful only
	 * while the list keeps its order.
	 */
	private List<Integer> mp3index = new ArrayList<Integer>();

	/**
	 * Positions in wavList already returned by getWavwithoutRepetition. This is cleared whenever
	 * wavList is rebuilt around a removed file, and once every position was taken.
	 */
	private List<Integer> wavindex = new ArrayList<Integer>();
	/**
	 * WAV files already returned by getWavwithoutRepetition.
	 */
	private List<File> playedFiles = new ArrayList<File>();
	/**
	 * Positions in mp3List already tried by getUnconvertedMp3.
	 */
	private ArrayList<Integer> mp3indexunc = new ArrayList<Integer>();

	private Context appContext;
	/**
	 * This is static, so the path set by the most recent constructor is shared by all instances
	 * and by getFreeSpace.
	 */
	private static String musicDataPath;
	/**
	 * 
	 * @param context
	 *            Application Context
	 */
	public MusicManager(Context context) {
		this.appContext = context;
		// MP3db must be initialized before its list is read.
		this.checkMP3db();
		mp3List = MP3db.getMP3List();
		String appDirectorypath = context.getExternalFilesDir(null).getPath();
		Environment.getExternalStorageDirectory().getPath();
		musicDataPath = appDirectorypath + "/Music";
		// This scan lists musicDataPath, so it must run after the path is set.
		this.searchForConvertedFiles();
	}

	/**
	 * Löscht alle Files im Cache
	 * 
	 * @return Anzahl an gelöschten Files
	 */
	public int deleteAllConvertedFiles() {
		File[] all = new File(musicDataPath).listFiles();
		if (all != null) {
			for (int i = 0; i < all.length; i++) {
				all[i].delete();
			}
			// Every listed entry is counted, including ones whose delete failed. A missing
			// directory gives 0.
			return all.length;
		}
		return 0;
	}

	/**
	 * @return ein zufälliger Wav-Pfad
	 */
	public File getWav() {
		Random r = new Random();
		// Throws IllegalArgumentException when wavList is empty. The list is not rescanned here.
		int i = r.nextInt(this.wavList.size());
		return this.wavList.get(i);
	}


	/**
	 * @return Ein zufälliger unbenutzter Wav Pfad. (sofern noch vorhanden!)
	 */
	public File getWavwithoutRepetition() {
		this.searchForConvertedFiles();
		// Both histories start over only once every WAV on disk was returned.
		if (this.playedFiles.containsAll(this.wavList)) {
			Log.d("MusicManager", "WARNING: Returned all WAVs => RESET");
			this.wavindex.clear();
			this.playedFiles.clear();
		}
		Random r = new Random();
		Log.d("MusicManager", "WAVList: " + this.wavList.size());
		int i = r.nextInt(this.wavList.size());
		File f = this.wavList.get(i);
		// Draws until it finds a WAV not yet returned. The inner loop skips positions already
		// recorded.
		while (this.playedFiles.contains(f)) {
			while (this.wavindex.contains(i)) {
				i = r.nextInt(this.wavList.size());
				// Positions go stale as WAVs come and go, so they alone start over once all are
				// taken while an unplayed WAV is left.
				if (this.wavindex.size() >= this.wavList.size()) {
					this.wavindex.clear();
				}
			}
			if(!this.wavindex.contains(i))this.wavindex.add(i);
			f = this.wavList.get(i);
		}
		if(!this.wavindex.contains(i))this.wavindex.add(i);
		if(!this.playedFiles.contains(f))this.playedFiles.add(f);
		return f;
	}

	/**
	 * Erlaubt das Wiederholen aller Wavs
	 */
	public void resetWavRepetition() {
		this.wavindex.clear();
	}
	
	/**
	 * Entfernen einer Converted Wav aus der Liste
	 * 
	 * @param convertedWavFile
	 *            Converted Wave File
	 * @param removeFromConvertedList
	 *            Update the Converted List?
	 * @return true= FIle found / false File not found
	 */
	public boolean removeConvertedWav(File convertedWavFile, boolean removeFromConvertedList) {
		boolean delete = false;
		this.searchForConvertedFiles();
		if (convertedWavFile == null) {
			Log.d("BackMusic", "remove Converted Wav: File was NULL");
		} else if (convertedWavFile.exists()) {
			File[] tempwavlist = this.wavList.toArray(new File[0]);
			// Positions shift when an entry is dropped, so the index history is cleared along with
			// the rebuild.
			this.wavList.clear();
			this.wavindex.clear();
			for (int i = 0; i < tempwavlist.length; i++) {
				if (tempwavlist[i].equals(convertedWavFile)) {
					delete = true;
				} else {
					if (delete) {
						this.wavList.add(tempwavlist[i]);
					} else {
						this.wavList.add(tempwavlist[i]);
					}
				}
			}
			convertedWavFile.delete();
			// Returns true whenever the file existed, even if it was not in wavList. A null or
			// missing file gives false.
			return true;
		}
		return delete;
	}

	/** 
	 * @param useID_TAGS
	 * 	Setzt fest ob mp3-ID Tag repräsentation genutzt wird.
	 * @return Choosables für das Quiz
	 * @throws IllegalStateException
	 *             falls es weniger als 4 Mp3s gibt
	 */
	public Choosables getQuizChoosables(boolean useID_TAGS) throws IllegalStateException {
		this.checkMP3db();
		this.mp3List = MP3db.getMP3List();
		// One right answer plus three alternatives needs at least four MP3s.
		if (getNumberofMP3s() < 4) {
			throw new IllegalStateException();
		}
		File rightanswer = this.getWavwithoutRepetition();
		Choosables c = new Choosables(4, rightanswer, useID_TAGS);
		// Fülle alle Antworten auf. Dabei Redundanz vermeiden mit
		// mp3indexQuiz
		ArrayList<Integer> mp3indexQuiz = new ArrayList<Integer>();
		Random r = new Random();
		int j = r.nextInt(this.mp3List.size());
		for (int i = 0; i < 3; i++) {
			// Repeat while Mp3 was choosen before
			while (mp3indexQuiz.contains(j)) {
				j = r.nextInt(this.mp3List.size());
			}
			if(!mp3indexQuiz.contains(j)){
				mp3indexQuiz.add(j);
			}
			File f = mp3List.get(j);
			// A rejected alternative repeats the slot. Its index stays in mp3indexQuiz, so the
			// same MP3 is not drawn again.
			if (!c.addAlternative(f)) {
				i--;
			}
		}
		mp3indexQuiz.clear();
		return c;
	}

	/**
	 * @return Ein zufälliges MP3 File (unabhängig davon ob es schon konvertiert
	 *         ist)
	 */
	public File getMp3() {
		this.checkMP3db();
		this.mp3List = MP3db.getMP3List();
		Random r = new Random();
		int i = r.nextInt(this.mp3List.size());
		return this.mp3List.get(i);
	}


	/**
	 * @return Ein zufälliger unbenutzer MP3 Pfad. (sofern noch vorhanden!)
	 */
	public File getMp3withoutRepetition() {
		// mp3List is not reloaded here. Once every position has been returned, this gives null
		// until resetMP3Repetition is called.
		if (this.mp3index.size() != this.mp3List.size()) {
			Random r = new Random();
			int i = r.nextInt(this.mp3List.size());
			// Try until Mp3 is not choosen before
			while (mp3index.indexOf(i) != -1) {
				i = r.nextInt(this.mp3List.size());
			}
			this.mp3index.add(i);
			return this.mp3List.get(i);
		} else {
			Log.d("BackMusic", "WARNING: Returned all MP3s");
			return null;
		}
	}

	/**
	 * Erlaubt die Wiederholung aller MP3s bei getMP3withoutRepetition.
	 */
	public void resetMP3Repetition() {
		this.mp3index.clear();
	}

	/**
	 * @return Ein zufälliger noch nicht konvertierter MP3 Pfad, null wenn jede MP3 ihre Wav hat
	 */
	public File getUnconvertedMp3() {
		this.checkMP3db();
		this.mp3List = MP3db.getMP3List();
		this.searchForConvertedFiles();
		// Resets once every position was tried or every MP3 counts as converted. It then rescans,
		// so names that have a WAV are marked again.
		if (this.mp3indexunc.size() == this.mp3List.size() | this.convertedFiles.size() == this.mp3List.size()) {
			this.mp3indexunc.clear();
			this.convertedFiles.clear();
			Log.d("MusicManager", "RESET");
			this.searchForConvertedFiles();
		}
		// Nothing is left to convert once every MP3 has its WAV on disk; wavList was just rebuilt
		// from there.
		boolean left = false;
		for (File mp3 : this.mp3List)
			left |= !this.wavList.contains(new File(musicDataPath, mp3.getName().replace(".mp3", ".wav")));
		if (!left) return null;
		Random r = new Random();
		int i = r.nextInt(this.mp3List.size());
		File f = this.mp3List.get(i);
		
		// The first pick is recorded before it is checked, so a converted MP3 is not drawn again
		// in the loop.
		if(!this.mp3indexunc.contains(i))this.mp3indexunc.add(i);
		while (convertedFiles.contains(f.getName().trim())) {
			if (this.mp3indexunc.size() == this.mp3List.size() | this.convertedFiles.size() == this.mp3List.size()) {
				this.mp3indexunc.clear();
				this.convertedFiles.clear();
				Log.d("MusicManager", "RESET");
				this.searchForConvertedFiles();
			}
			i = r.nextInt(this.mp3List.size());
			// Try until Mp3 is not choosen before
			while (this.mp3indexunc.indexOf(i) != -1) {
				i = r.nextInt(this.mp3List.size());
				if (this.mp3indexunc.size() == this.mp3List.size() | this.convertedFiles.size() == this.mp3List.size()) {
					this.mp3indexunc.clear();
					this.convertedFiles.clear();
					Log.d("MusicManager", "RESET");
					this.searchForConvertedFiles();
				}
			}
			if(!this.mp3indexunc.contains(i)){
				this.mp3indexunc.add(i);
			}
			f = this.mp3List.get(i);
		}
		if(!this.mp3indexunc.contains(i)){
			this.mp3indexunc.add(i);
		}
		// The name is marked now, so the next call skips this MP3 even before its WAV exists.
		this.convertedFiles.add(f.getName().trim());
		return f;
	}

	/**
	 * Durchsucht alle im Cache befindlichen Wav-Files und Updated die Internen
	 * Listen der Klasse
	 * 
	 * @return Anzahl an gültigen Wav Files
	 */
	public int searchForConvertedFiles() {
		int numberofValidWAVs = 0;
		// wavList is rebuilt from disk on each call, while convertedFiles only grows.
		wavList.clear();
		File file = null;
		file = new File(musicDataPath + "/");
		File[] content = file.listFiles();
		if (content != null) {
			for (int i = 0; i < content.length; i++) {
				if (content[i].getName().endsWith(".wav")) {
					if (!wavList.contains(content[i])) {
						wavList.add(content[i]);
						numberofValidWAVs++;
					}
					// A cache entry "song.wav" marks "song.mp3" as converted.
					if (!convertedFiles.contains(content[i].getName()
							.replace(".wav", ".mp3"))) {
						convertedFiles.add(content[i].getName()
								.replace(".wav", ".mp3").trim());
					}
				}
			}
		}
		return numberofValidWAVs;
	}

	/**
	 * @return Anzahl der gelöschten Files
	 */
	public int clean() {
		File musicDirectory = new File(musicDataPath);
		int deletedFiles = 0;
		File[] music = musicDirectory.listFiles();
		if (music == null) {
			return deletedFiles;
		}
		for (File f : music) {
			// Delete all aborted/tmp Files
			if (f.getName().endsWith(".tmp")) {
				f.delete();
				deletedFiles++;
			}
		}
		return deletedFiles;
	}

	/**
	 * Konvertiert Mp3s -> Wavs
	 * 
	 * @param bar
	 *            für den Konvertierungs Fortschritt
	 */
	public void convert(ProgressBar bar) {
		this.mp3List = MP3db.getMP3List();
		if (this.mp3List.size() > 0) {
			// From Jelly Bean on, ConversionManager does the work. Older versions run MP3Converter
			// on the thread pool executor instead of the serial default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				File f = this.getUnconvertedMp3();
				if (f != null) {
					ConversionManager.convert(musicDataPath, f, bar, this,
							this.appContext);
				}
			} else {
				MP3Converter mp3c = new MP3Converter(musicDataPath, bar, null);
				mp3c.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new File[] { this.getUnconvertedMp3() });
			}
		} else {
			// An empty MP3 list is a caller error.
			throw new IllegalStateException("There are no Mp3s to convert!");
		}
	}
	/**
	 * Konvertiert Mp3s -> Wavs
	 * 
	 * @param bar
	 *            für den Konvertierungs Fortschritt
	 */
	public void convert(ProgressBar bar, OnConversionUpdate c_finish) {
		this.mp3List = MP3db.getMP3List();
		if (this.mp3List.size() > 0) {
			// Only the Jelly Bean path passes c_finish on. The older path does not hand it to the
			// converter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				File f = this.getUnconvertedMp3();
				if (f != null) {
					ConversionManager.convert(musicDataPath, f, bar, this,
							this.appContext,c_finish);
				}
			} else {
				MP3Converter mp3c = new MP3Converter(musicDataPath, bar, null);
				mp3c.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new File[] { this.getUnconvertedMp3() });
			}
		} else {
			throw new IllegalStateException("There are no Mp3s to convert!");
		}
	}



	/**
	 * @return die Anzahl an konvertierten Wavs
	 */
	public int getNumberofWAVs() {
		this.searchForConvertedFiles();
		return this.wavList.size();
	}

	/**
	 * Returns the number of cached WAVs not yet returned by getWavwithoutRepetition.
	 */
	public int getNumberofPlayableFiles() {
		this.searchForConvertedFiles();
		int i = 0;
		for(File f : wavList){
				if(this.playedFiles.contains(f)){
					i++;
				}
		}
		return wavList.size()-i;
	}

	/**
	 * @return die Anzahl an MP3s
	 */
	public int getNumberofMP3s() {
		this.checkMP3db();
		this.mp3List = MP3db.getMP3List();
		return this.mp3List.size();
	}

	/**
	 * @return Gibt den freien Speicher in MB zurück
	 */
	public static long getFreeSpace() {
		// musicDataPath is only set by a constructor. A null path makes new File throw
		// NullPointerException.
		File f = new File(musicDataPath);
		long bytes = f.getFreeSpace();
		// Converts to whole megabytes by integer division, e.g. 5,000,000 bytes gives 4882 KB,
		// then 4 MB. File.getFreeSpace gives 0 for a path that names no partition.
		long kb = bytes / 1024;
		long mb = kb / 1024;
		return mb;
	}

	/**
	 * Initializes MP3db lazily with the stored context.
	 */
	private void checkMP3db() {
		if (!MP3db.isInitialized()) {
			//Initialize MP3db
			MP3db.initialize(appContext);
		}
	}

}
