/*
 * Stores rows of strings in a text file as comma-separated lines under a header line, and reads,
 * counts, appends and removes those rows. Fields that hold a tab, space, comma or quote are
 * wrapped in quotes with inner quotes doubled, and lineToRecord undoes this. Each method opens the
 * file anew through csvFile. add and the remove methods read all lines into memory and then
 * rewrite the whole file. Record indexes count from the first line after the header.
 */
package de.dorterio.data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CSVFile {

    private File csvFile;

    public CSVFile(File file) {
        csvFile = file;
    }

    private static String[] lineToRecord(String line) {
        // The lookahead accepts a comma only when an even number of quotes follows it to the end
        // of the line, so a comma inside a quoted field does not split: a,"b,c" gives a and "b,c".
        // Limit -1 keeps trailing empty fields, so a,, gives three fields.
        return unescapeRecord(line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1));
    }

    private static String recordToLine(String[] record) {
        return join(escapeRecord(record)) + "\n";
    }

    /**
     * Quotes are doubled before the wrapping test, so a field with a quote is always wrapped: say
     * "hi" becomes "say ""hi""". Other fields, the empty string included, are written unchanged.
     */
    private static String[] escapeRecord(String[] record) {
        String[] result = new String[record.length];

        for (int i = 0; i < record.length; i++) {
            result[i] = record[i];
            if (result[i].contains("\"")) {
                result[i] = result[i].replace("\"", "\"\"");
            }
            if (result[i].contains("\t")
                    || result[i].contains(" ")
                    || result[i].contains(",")
                    || result[i].contains("\"")) {
                result[i] = "\"" + result[i] + "\"";
            }
        }
        return result;
    }

    /**
     * A field starting with a quote loses its first and last character, and then doubled quotes
     * collapse, which reverses escapeRecord. Such a field needs at least two characters, or
     * substring throws.
     */
    private static String[] unescapeRecord(String[] record) {
        String[] result = new String[record.length];

        for (int i = 0; i < record.length; i++) {
            result[i] = record[i];
            if (result[i].startsWith("\"")) {
                result[i] = result[i].substring(1, result[i].length() - 1);
            }
            if (result[i].contains("\"\"")) {
                result[i] = result[i].replace("\"\"", "\"");
            }
        }
        return result;
    }

    private static String join(String[] elements) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            s.append(elements[i]);
            if (i != elements.length - 1) {
                s.append(',');
            }
        }
        return s.toString();
    }

    //
    // Init in CSV-File
    //
    public void open(String path) {
        csvFile = new File(path);
    }

    /**
     * Writes the header only into a missing or empty file. On a file with content nothing changes
     * and the caller is not told, because the result of addHeader is dropped.
     */
    public void initialize(String[] header) throws IOException {
        addHeader(header);
    }

    /**
     * Fields are compared pairwise only up to the shorter array, so a stored first line Path,Name
     * matches the header {Path}. A missing or empty file gives false before any reader opens.
     */
    public boolean initialized(String[] header) throws IOException {
        boolean result = false;

        if (!csvFile.exists() | empty()) {
            return result;
        }
        FileReader reader = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(reader);
        String[] line = lineToRecord(r.readLine());
        r.close();

        for (int i = 0;
             i < header.length
                     & i < line.length;
             i++) {
            if (!line[i].equals(header[i])) {
                return result;
            }
        }
        result = true;
        return result;
    }


    //
    // helpfull methods
    //
    public boolean empty() {
        // A missing file, or one whose first read returns -1, counts as empty. An IOException is
        // swallowed, and the file is then reported as not empty.
        boolean result = true;
        if (!csvFile.exists()) {
            return result;
        }

        try {
            FileReader reader = new FileReader(csvFile);
            if (reader.read() == -1) {
                reader.close();
                return result;
            }
            reader.close();
        } catch (IOException e) {

        }
        result = false;
        return result;
    }

    private boolean addHeader(String[] header) throws IOException {
        boolean result;
        if (!empty()) {
            result = false;
        } else {
            FileWriter f = new FileWriter(csvFile);
            BufferedWriter b = new BufferedWriter(f);
            b.write(recordToLine(header));
            b.flush();
            b.close();
            result = true;
        }
        return result;
    }


    //
    // BasicData
    //
    public String[] getHeader() throws IOException {
        String[] header;
        if (empty()) {
            header = null;
        } else {
            FileReader reader = new FileReader(csvFile);
            BufferedReader r = new BufferedReader(reader);
            header = lineToRecord(r.readLine());
            r.close();
        }
        return header;
    }

    /**
     * Counts the lines after the header, and gives 0 for a missing or empty file. A blank line is
     * replaced by the line after it, which counts if present, so one blank line between records
     * adds nothing.
     */
    public int count() throws IOException {
        if (!empty()) {
            FileReader reader = new FileReader(csvFile);
            BufferedReader r = new BufferedReader(reader);
            r.readLine();
            String line = "";
            int i = 0;
            while (line != null) {
                line = r.readLine();
                if (line != null) {
                    if (line.equals("")) {
                        line = r.readLine();
                    }
                    if (line != null) {
                        i++;
                    }
                }
            }
            r.close();
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Counts records whose field col equals value and skips blank lines. Unlike count(), it opens
     * the file without checking that it exists.
     */
    public int count(int col, String value) throws IOException {
        FileReader fr = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(fr);
        r.readLine();
        String line = "";
        int count = 0;
        while (line != null) {
            line = r.readLine();
            if (line == null) {
                break;
            }
            if (line.equals("")) {
                continue;
            }
            String[] record = lineToRecord(line);
            if (record[col].equals(value)) {
                count++;
            }
        }
        r.close();
        return count;
    }

    //
    // add
    //
    public void add(String[] record) throws IOException {
        FileReader fr = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(fr);
        ArrayList<String> s = new ArrayList<String>();
        String temp = "";
        while (temp != null) {
            temp = r.readLine();

            if (temp != null) {

                if (temp.equals("")) {
                    temp = r.readLine();
                }
                if (temp != null) {
                    s.add(temp + System.getProperty("line.separator"));
                }
            }

        }
        s.add(recordToLine(record));
        FileWriter fw = new FileWriter(csvFile);
        BufferedWriter w = new BufferedWriter(fw);
        for (int i = 0;
             i < s.size();
             i++) {
            w.write(s.get(i));
            w.flush();
        }
        r.close();
        w.close();
    }

    //
    // get	
    //
    public String[][] get() throws IOException {
        // The array is sized by count() and the header width, but each row is then replaced by its
        // parsed record, so a row's length is that record's field count. For header Path and
        // records /a and /b the result is {{/a},{/b}}.
        FileReader reader = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(reader);
        r.readLine();
        String line = "";
        String[] header = getHeader();
        int[] dims = {count(), header == null ? 0 : header.length};
        String[][] result = new String[dims[0]][dims[1]];
        int i = 0;
        while (line != null) {
            line = r.readLine();
            if (line == null) {
                break;
            }
            if (line.equals("")) {
                continue;
            }
            result[i] = lineToRecord(line);
            i++;
        }
        r.close();
        return result;
    }

    public String[] get(int idx) throws IOException {
        return get()[idx];
    }

    /**
     * count(col, value) sizes the result first, and the loop stops once that many matches are
     * stored. The file is read twice, and matches keep file order.
     */
    public String[][] get(int col, String value) throws IOException {
        String[] header = getHeader();
        int[] dims = new int[]{count(col, value), header == null ? 0 : header.length};
        String[][] result = new String[dims[0]][dims[1]];
        FileReader fr = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(fr);
        r.readLine();
        for (int i = 0; i < result.length; ) {
            String line = r.readLine();
            if (line == null || line.equals("")) {
                continue;
            }
            String[] record = lineToRecord(line);
            if (record[col].equals(value)) {
                result[i] = record;
                i++;
            }
        }
        r.close();
        return result;
    }

    //
    // remove
    //
    public boolean delete() {
        // True whenever the file existed before the call; the result of File.delete is not
        // checked.
        boolean result;
        if (csvFile.exists()) {
            csvFile.delete();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void remove() throws IOException {
        String s = recordToLine(getHeader());
        FileWriter fw = new FileWriter(csvFile);
        BufferedWriter w = new BufferedWriter(fw);
        w.write(s);
        w.flush();
        w.close();
    }

    /**
     * Reads all lines with the same single-blank-line skip as add. If ArrayList.remove rejects the
     * index, false is returned before the file is opened for writing, so the file stays unchanged.
     */
    public boolean remove(int row) throws IOException {
        FileReader fr = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(fr);
        ArrayList<String> s = new ArrayList<String>();
        String temp = "";
        while (temp != null) {
            temp = r.readLine();

            if (temp != null) {
                if (temp.equals("")) {
                    temp = r.readLine();
                }

                if (temp != null) {
                    s.add(temp + System.getProperty("line.separator"));
                }
            }
        }
        // index 0 holds the header
        int i = row + 1;
        try {
            s.remove(i);
        } catch (Exception e) {
            r.close();
            return false;
        }
        FileWriter fw = new FileWriter(csvFile);
        BufferedWriter w = new BufferedWriter(fw);
        for (i = 0; i < s.size(); i++) {
            w.write(s.get(i));
        }
        w.flush();
        w.close();
        r.close();
        return true;
    }

    /**
     * Each pass reopens the file and skips the header plus the records kept so far, passing over
     * blank lines. After a match is removed, the same position is read again, because the rest of
     * the file shifted up.
     * Returns how many records were removed.
     */
    public int remove(int col, String value) throws IOException {
        int numberOfdeletedRecords = 0;
        int i = 0;
        FileReader fr = new FileReader(csvFile);
        BufferedReader r = new BufferedReader(fr);
        // Number of records kept so far, which is also the row index handed to remove(int row) on
        // a match. The loop ends through the break when no line is left.
        int numberofLine = 0;
        while (i <= count()) {
            FileReader passReader = new FileReader(csvFile);
            r.close();
            r = new BufferedReader(passReader);
            // skip the header and all records already checked; blank lines are no records
            for (int j = numberofLine; j >= 0; j--) {
                // With numberofLine 2, this loop reads the header and two records.
                if ("".equals(r.readLine())) {
                    j++;
                }
            }
            String line = r.readLine();
            while ("".equals(line)) {
                line = r.readLine();
            }
            if (line == null) {
                break;
            }
            String[] record = lineToRecord(line);
            if (record[col].equals(value)) {
                remove(numberofLine);
                numberOfdeletedRecords++;
            } else {
                numberofLine++;
            }
        }
        r.close();
        return numberOfdeletedRecords;
    }
}
