/*
 * Persists Stats objects: each is serialized into its own file in the app's private Stats
 * directory, and that file's path is appended as a row to the stats.db CSV index. getAllStats
 * reads the index back and deserializes every listed file, so only files recorded in the index are
 * ever loaded.
 */
package de.dorterio.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class StatisticSaver {

	private String privatePath;
	private CSVFile stats;

	/**
	 * 
	 * @param appContext
	 */
	public StatisticSaver(Context appContext) {
		File privateDir = appContext.getDir("Stats", Context.MODE_PRIVATE);
		this.privatePath = privateDir.getPath();
		File statisticsFile = new File(privateDir.getPath() + "/" + "stats.db");
		this.stats = new CSVFile(statisticsFile);
		// The index gets its header only when first created; open runs either way.
		if (!statisticsFile.exists()) {
			try {
				this.stats.initialize(new String[] { "StatsFile" });
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		this.stats.open(statisticsFile.getPath());
	}

	/**
	 * @param s
	 */
	public void saveStats(Stats s) {
		// Named after the date; on a clash a counter is appended, e.g. if "D" and "D - 1" exist
		// the file becomes "D - 2".
		File f = new File(this.privatePath + "/" + s.getDate());
		int i = 1;
		while (f.exists()) {
			f = new File(this.privatePath + "/" + s.getDate() + " - " + i);
			i++;
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(
					new FileOutputStream(f));
			out.writeObject(s);
			out.flush();
			out.close();
			// The path enters the index only after the object was written and the stream closed,
			// so a failed write adds no index entry.
			this.stats.add(new String[] { f.getPath() });
			Log.d("StatsSaver", "Stats added: " + f.getPath());
		} catch (IOException e) {
			Log.d("StatisticSaver", "Catch");
			e.printStackTrace();
			try { if (out != null) out.close(); } catch (IOException e1) { }
		}
	}

	/**
	 * @return All Stats
	 */
	public ArrayList<Stats> getAllStats() {
		// Starts empty so a failed index read yields an empty list.
		String[][] stats_paths = new String[0][];
		try {
			stats_paths = this.stats.get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ArrayList<Stats> erg = new ArrayList<Stats>();
		for (int i = 0; i < stats_paths.length; i++) {
			File f = new File(stats_paths[i][0]);
			Stats s;
			ObjectInputStream input = null;
			try {

				input = new ObjectInputStream(
						new FileInputStream(f));
				s = (Stats) input.readObject();
				Log.d("StatsSaver", String.valueOf(s.getfastestAnswer()));
				erg.add(s);
				input.close();
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
				try { if (input != null) input.close(); } catch (IOException e1) { }
			}

		}
		return erg;
	}
}
