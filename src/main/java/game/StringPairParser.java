package game;

import java.util.Vector;

public final class StringPairParser {

    public String name;
    public String data;
    public static char separator = '|';
    public final static String[] typeCodes
            = {"c", "di", "ds", "pc"};

    public StringPairParser() {
    }

    /**
     * Parses separator-terminated records into entries. A null or empty input yields an empty
     * vector.
     */
    public static final Vector parseEntries(String k) {
        Vector buffer = new Vector();
        if (k == null || k.length() == 0) {
            return buffer;
        }
        StringPairParser entry = null;

        int index;
        String taskKey;
        taskKey = k.toString();
        String substring;
        while (k.length() > 0) {
            entry = new StringPairParser();

            // Records starting with "c" first carry a name: two characters are skipped, then the
            // name runs to the next separator.
            if (taskKey.startsWith(typeCodes[0])) {
                substring = k.substring(2);
                int j = (substring).indexOf(separator);
                entry.name = (substring).substring(0, j);
                if (j + 1 < (substring).length() - 1) {
                    k = substring.substring(j + 1);
                } else {
                    k = "";
                }
            }

            // The data field follows a three-character prefix and ends at the separator.
            substring = k.substring(3);
            index = substring.indexOf(separator);
            entry.data = substring.substring(0, index);
            buffer.addElement(entry);
            // The remainder is kept only if at least two characters follow the separator.
            // Otherwise parsing ends.
            if (index + 1 < substring.length() - 1) {
                k = substring.substring(index + 1);
            } else {
                k = "";
            }

            taskKey = k;
        }

        return buffer;
    }
}
