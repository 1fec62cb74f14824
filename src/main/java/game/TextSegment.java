/*
 * Splits a packed string into TextSegment records, each a text with an optional color, and returns
 * them in order in a Vector; a null or empty input gives an empty Vector.
 */
package game;

import java.util.Vector;

public final class TextSegment {

    public String color;
    public String text;
    public static char separator = '|';
    public final static String[] typeCodes
            = {"c", "di", "ds", "pc"};

    public TextSegment() {
    }

    public static final Vector parseEntries(String input) {
        Vector entries = new Vector();
        if (input == null || input.length() == 0) {
            return entries;
        }
        TextSegment entry = null;

        int index;
        String current;
        current = input;
        String substring;
        // Each pass takes one record off the front of input; when fewer than two characters follow
        // a separator, input is set empty and the loop ends, so a one-character tail is dropped.
        while (input.length() > 0) {
            entry = new TextSegment();

            // Records starting with "c" first carry a color: two characters are skipped, then the
            // color runs to the next separator.
            if (current.startsWith(typeCodes[0])) {
                substring = input.substring(2);
                int j = substring.indexOf(separator);
                entry.color = substring.substring(0, j);
                if (j + 1 < substring.length() - 1) {
                    input = substring.substring(j + 1);
                } else {
                    input = "";
                }
            }

            // The text follows a three-character prefix and ends at the separator.
            substring = input.substring(3);
            index = substring.indexOf(separator);
            entry.text = substring.substring(0, index);
            entries.addElement(entry);
            if (index + 1 < substring.length() - 1) {
                input = substring.substring(index + 1);
            } else {
                input = "";
            }

            // current follows input so that the next pass tests the color prefix on the remaining
            // text.
            current = input;
        }

        return entries;
    }
}
