/*
 * Builds the answer options for one quiz round about a played audio file. The right answer comes
 * from the file name or, with tags enabled, from the file's artist and title, and it is stored as
 * the first option. addAlternative adds further options until numberofChoosables is reached and
 * refuses duplicates. getChoosables may run only once the set is full, and returns every option in
 * random order.
 */
package de.dorterio.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class Choosables implements Serializable {

    private static final long serialVersionUID = -6350294370622222498L;
    private int numberofChoosables;
    private int count = 0;
    private ArrayList<String> alter;
    private ArrayList<Integer> randomNumbers = new ArrayList<>();
    private String rightAnswer;
    private boolean useID_TAGS = false;
    private File playedFile;

    /**
     * The answer is upper-cased with Locale.US, so it compares like the names from
     * addAlternative(File).
     */
    public Choosables(int numberofChoosables, File playedFile, boolean useID_TAGS) {
        this.playedFile = playedFile;
        this.numberofChoosables = numberofChoosables;
        this.alter = new ArrayList<>();
        rightAnswer = removeFileEnding(playedFile.getName());
        if (useID_TAGS) {
            String title = MP3db.getID_TAG_TITLE(playedFile);
            String artist = MP3db.getID_TAG_ARTIST(playedFile);
            if (!(title == null) & !(artist == null)) rightAnswer = artist + " - " + title;
        }
        rightAnswer = rightAnswer.toUpperCase(Locale.US);
        this.useID_TAGS = useID_TAGS;
        addAlternative(rightAnswer);

    }

    /**
     * Strips the file ending but does not upper-case, so a value that differs from a stored option
     * only in case is accepted. Returns false when the set is full or the value is already
     * present.
     */
    public boolean addAlternative(String alternative) {
        boolean result = false;
        String alternativewithoutEnding = removeFileEnding(alternative);
        boolean contains = alter.contains(alternativewithoutEnding);
        if (alter.size() + 1 > numberofChoosables | contains) return result;
        alter.add(alternativewithoutEnding);
        count++;
        result = true;
        return result;
    }

    /**
     * Only .mp3 is stripped here. Tag text replaces the name only when both artist and title are
     * non-empty after trimming. Example: with numberofChoosables 4 the right answer fills one
     * slot, three files are accepted and a fourth returns false.
     */
    public boolean addAlternative(File alternative) {
        boolean result = false;
        String name = alternative.getName().replace(".mp3", "");
        if (useID_TAGS) {
            String title = MP3db.getID_TAG_TITLE(alternative);
            if (!(title == null)) title = title.trim();
            String artist = MP3db.getID_TAG_ARTIST(alternative);
            if (!(artist == null)) artist = artist.trim();
            if (!(title == null || artist == null || title.equals("") || artist.equals("")))
                name = artist + " - " + title;
        }
        name = name.toUpperCase(Locale.US);
        boolean contains = alter.contains(name);
        if (alter.size() + 1 > numberofChoosables | contains) return result;
        alter.add(name);
        count++;
        result = true;
        return result;
    }

    /**
     * Draws distinct indexes by retrying nextInt until an unused one appears, so each option
     * appears exactly once. randomNumbers is cleared before returning, so the next call starts
     * over.
     */
    public String[] getChoosables() throws IllegalStateException {
        if (count < numberofChoosables)
            throw new IllegalStateException("The number of Choosables doesn't match the expected: " + numberofChoosables);
        String[] choosablesString = new String[numberofChoosables];
        Random r = new Random();
        int ran = r.nextInt(numberofChoosables);
        for (int i = 0; i < choosablesString.length; i++) {
            while (randomNumbers.contains(ran)) {
                ran = r.nextInt(numberofChoosables);
            }
            choosablesString[i] = alter.get(ran);
            randomNumbers.add(ran);
        }
        randomNumbers.clear();
        return choosablesString;
    }


    public File getPlayedFile() {
        return playedFile;
    }

    public String getRightAnswer() {
        return this.rightAnswer;
    }

    private String removeFileEnding(String filename) {
        return filename.toString().replace(".wav", "").replace(".mp3", "");
    }

    public int getNumberOfChoosables() {
        return this.numberofChoosables;
    }

}
