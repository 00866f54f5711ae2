/*
 * Keeps app settings, unlocked achievements and numeric statistics in three CSV-backed files
 * inside the app's private DB directory, all through static methods on a class that cannot be
 * instantiated. initizialize must run first: it opens the files, fills option defaults and sets
 * the initialized flag, and every getter and setter afterwards works on the static CSVFile handles
 * it opened. Options and statistics are kept as [name, value] rows with the value as text,
 * achievements as single-cell rows.
 */
package de.dorterio.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Klasse zum verwalten der Optionen
 */
public class Options {
	/**
	 * OptionsValues
	 */
	public final static String TRUE = "true";
	public final static String FALSE = "false";

	/**
	 * Konvertierungsmodus
	 */
	public final static String CONVERSION_MODE = "conversionmode";
	public final static String CONVERSION_MODE_NORMAL = "normal";
	public final static String CONVERSION_MODE_LARGE = "large";
	public final static String CONVERSION_MODE_SMALL = "small";
	public final static String CONVERSION_MODE_AUTO = "auto";

	/**
	 * Speicherort
	 */
	public final static String STORAGE_LOCATION = "storagelocation";
	public final static String STORAGE_LOCATION_INTERNAL = "internal";
	public final static String STORAGE_LOCATION_EXTERNAL = "external";

	/**
	 * Speichert die Anzahl an Nutzungen der Wartefunktion oder die Erlaubnis zum
	 * Überspringen
	 */
	public final static String NUMBER_WAITING = "WFCs";

	/**
	 * Speichert ob ID-Tags angezeigt werden müssen oder nicht
	 */
	public final static String ID_TAGS = "ID-Tags";

	/**
	 * Speichert ob es das erste Start ist und die erste Einstellungen eingeholt
	 * werden müssen
	 */
	public final static String FIRST_START = "true";
	public final static String ANALYTICS = "analytics";
	public final static String PLAYGAMES = "google_play_games";
	public final static String ANIMATIONS = "animations";

	/**
	 * Dateihandhabung
	 */
	private static File privatedir = null;
	/**
	 * These handles stay null until initizialize has run.
	 */
	private static CSVFile options_data = null;
	private static CSVFile achievements = null;
	private static CSVFile statistics = null;
	/**
	 * Zeigt an ob die Klasse bereits initialisiert wurde.
	 */
	private static boolean isInitzialized = false;

	/**
	 * Verhindert das erstellen von Objekten
	 */
	private Options() {
	}

	/**
	 * Öffnet die Options-, Achievement- und Statistik-Dateien und setzt
	 * fehlende Standardwerte
	 * 
	 * @param applicationContext
	 */
	public static void initizialize(Context applicationContext) {
		Environment.getExternalStorageDirectory().getPath();
		// getDir creates the private DB directory when needed, so the three files below share one
		// folder.
		Options.privatedir = applicationContext.getDir("DB", Context.MODE_PRIVATE);
		File csvPathsdb = new File(Options.privatedir.getPath() + "/"
				+ "Options.db");
		Options.options_data = new CSVFile(csvPathsdb);
		// Defaults are written only for a brand-new Options.db; an existing file keeps its values
		// and is topped up by the null checks further down.
		if (!csvPathsdb.exists()) {
			try {
				Options.options_data.initialize(new String[] { "Option",
						"Value" });
				Options.setOptionValue(Options.CONVERSION_MODE,
						Options.CONVERSION_MODE_AUTO);
				Options.setOptionValue(Options.STORAGE_LOCATION,
						Options.STORAGE_LOCATION_INTERNAL);
				Options.setOptionValue(Options.NUMBER_WAITING, "0");
				Options.setOptionValue(Options.ID_TAGS, "true");
				Options.setOptionValue(Options.ANALYTICS, "true");
				Options.setOptionValue(Options.ANIMATIONS, "true");
				// A new file starts with the first-start option set to true, while the check below
				// gives an existing file that lacks it false.
				Options.setOptionValue(Options.FIRST_START, "true");
				Options.setOptionValue(Options.PLAYGAMES, "false");
			} catch (IOException e) {
			}
		}

		File achievementsDB = new File(Options.privatedir.getPath() + "/"
				+ "Achievements.db");
		Options.achievements = new CSVFile(achievementsDB);
		try {
			// The achievements and statistics files are handed their headers on every start, not
			// only when absent as with Options.db.
			Options.achievements.initialize(new String[] { "achievement" });
		} catch (IOException e) {
			e.printStackTrace();
		}
		File statisticsDB = new File(Options.privatedir.getPath() + "/"
				+ "statistic.db");
		Options.statistics = new CSVFile(statisticsDB);
		try {
			Options.statistics.initialize(new String[] { "name", "value" });
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Keys missing from an existing Options.db get their defaults here, so each of these keys
		// has a value afterwards unless a write fails.
		if (getOptionValue(Options.PLAYGAMES) == null) {
			setOptionValue(Options.PLAYGAMES, "false");
		}
		if (getOptionValue(Options.FIRST_START) == null) {
			setOptionValue(Options.FIRST_START, "false");
		}
		if (getOptionValue(Options.ID_TAGS) == null) {
			setOptionValue(Options.ID_TAGS, "true");
		}
		if (getOptionValue(Options.NUMBER_WAITING) == null) {
			setOptionValue(Options.NUMBER_WAITING, "0");
		}
		if (getOptionValue(Options.CONVERSION_MODE) == null) {
			setOptionValue(Options.CONVERSION_MODE, Options.CONVERSION_MODE_AUTO);
		}
		if (getOptionValue(Options.STORAGE_LOCATION) == null) {
			setOptionValue(Options.STORAGE_LOCATION,
					Options.STORAGE_LOCATION_INTERNAL);
		}
		if (getOptionValue(Options.ANALYTICS) == null) {
			setOptionValue(Options.ANALYTICS, "true");
		}
		if (getOptionValue(Options.ANIMATIONS) == null) {
			setOptionValue(Options.ANIMATIONS, "true");
		}

		// Set last, so isInitzialized reports true only after all three files are open and the
		// defaults are in place.
		Options.isInitzialized = true;
	}

	public static boolean isInitzialized() {
		return isInitzialized;
	}

	/**
	 * @param option
	 * @return Value of Option
	 */
	public static String getOptionValue(String option) {
		String erg[][] = null;
		try {
			// The lookup is by option in column 0; setOptionValue keeps one row per option, so a
			// single hit holds the value in column 1.
			erg = Options.options_data.get(0, option);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Zero matching rows, or more than one, both give null.
		if (erg.length == 1) {
			return erg[0][1];
		} else {
			return null;
		}
	}

	/**
	 * @param option
	 * @param value
	 * @return Erfolgreich
	 */
	public static boolean setOptionValue(String option, String value) {
		boolean erfolg = true;
		try {
			// Removing first keeps one row per option, so a set acts as an update; if the removal
			// throws, nothing is added and false is returned.
			Options.options_data.remove(0, option);
		} catch (IOException e) {
			return false;
		}
		String[] eintrag = new String[2];
		eintrag[0] = option;
		eintrag[1] = value;
		try {
			// If this add fails after the remove succeeded, the option is left without a row and
			// getOptionValue returns null for it.
			Options.options_data.add(eintrag);

		} catch (IOException e) {
			erfolg = false;
		}
		return erfolg;
	}

	/**
	 * Fügt einen NeUnlocked Achievement ein.
	 * 
	 * @param achievementID
	 */
	public static void addAchievement(String achievementID) {
		try {
			// Added only when not yet present, so repeated unlocks of one ID leave a single row.
			if (getAchievement(achievementID).equals("-1")) {
				achievements.add(new String[] { achievementID });
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param achievementID
	 * @return die Achievement-ID oder "-1", falls nicht vorhanden
	 */
	private static String getAchievement(String achievementID) {
		String[][] erg = null;
		try {
			erg = achievements.get(0, achievementID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null follows a failed read and an empty array a missing ID; both map to "-1".
		if (erg == null) {
			return "-1";
		} else if (erg.length == 0) {
			return "-1";
		}
		return erg[0][0];
	}

	/**
	 * @return The unlocked achievemnts
	 */
	public static String[][] getAchievements() {
		String[][] erg = null;
		try {
			// erg stays null when the read throws, so callers can receive null.
			erg = achievements.get();
		} catch (IOException e) {
		}
		return erg;
	}

	/**
	 * @param statistic
	 * @return Value of Statistic
	 */
	public static String getStatisticValue(String statistic) {
		String erg[][] = null;
		try {
			erg = Options.statistics.get(0, statistic);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unlike getOptionValue, a missing statistic yields "-1" rather than null.
		if (erg.length == 1) {
			return erg[0][1];
		} else {
			return "-1";
		}

	}

	/**
	 * @param statistic
	 * @param value
	 * @return Erfolgreich
	 */
	public static boolean setStatisticValue(String statistic, int value) {
		boolean erfolg = true;
		try {
			Options.statistics.remove(0, statistic);
		} catch (IOException e) {
			return false;
		}
		String[] eintrag = new String[2];
		eintrag[0] = statistic;
		// Stored as decimal text, e.g. 7 becomes "7".
		eintrag[1] = value + "";
		try {
			Options.statistics.add(eintrag);

		} catch (IOException e) {
			e.printStackTrace();
			erfolg = false;
		}
		return erfolg;
	}

	/**
	 * @param statistic
	 * @param value
	 * @return Erfolgreich
	 */
	public static boolean setStatisticValue(String statistic, double value) {
		boolean erfolg = true;
		try {
			Options.statistics.remove(0, statistic);
		} catch (IOException e) {
			return false;
		}
		String[] eintrag = new String[2];
		eintrag[0] = statistic;
		// Double text keeps a fraction part, e.g. 2.5 becomes "2.5" and 3 becomes "3.0".
		eintrag[1] = value + "";
		try {
			Options.statistics.add(eintrag);

		} catch (IOException e) {
			e.printStackTrace();
			erfolg = false;
		}
		return erfolg;
	}

	/**
	 * Addiert 1 zum Wert des Statistics
	 * 
	 * @param statistic
	 */
	public static void incrementStatisticValue(String statistic) {
		// A statistic with no row is first created as 0, so a first increment stores 1.
		if (getStatisticValue(statistic) == null | getStatisticValue(statistic).equals("-1")) {
			setStatisticValue(statistic,0);
		}
		// Read back with Integer.parseInt, so the stored text must be a whole number such as the
		// int overload writes.
		int currentValue = Integer.parseInt(getStatisticValue(statistic));
		try {
			Options.statistics.remove(0, statistic);
		} catch (IOException e) {
		}
		String[] eintrag = new String[2];
		eintrag[0] = statistic;
		// The addition happens before the concatenation, e.g. "4" is read and "5" is written.
		eintrag[1] = currentValue+1 + "";
		try {
			Options.statistics.add(eintrag);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return alle Optionen und Achievements als Text
	 */
	public static String getAll() {
		// Each section gets a header line, then one line per row with every cell followed by a
		// space, e.g. an option row gives "conversionmode auto ".
		StringBuilder sb_erg = new StringBuilder();
		try {
			String[][] options = options_data.get();
			String[][] achievements = Options.achievements.get();
			sb_erg.append("Options:");
			for (int i = 0; i < options.length; i++) {
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < options[i].length; j++) {
					sb.append(options[i][j]);
					sb.append(" ");
				}
				sb_erg.append("\n" + sb);
			}
			sb_erg.append("\n\n" + "Achievements:");
			for (int i = 0; i < achievements.length; i++) {
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < achievements[i].length; j++) {
					sb.append(achievements[i][j]);
					sb.append(" ");
				}
				sb_erg.append("\n" + sb);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb_erg.toString();
	}

}
