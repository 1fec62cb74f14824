/*
 * Carries one public text string, set by the second constructor and left null by the first.
 */
package game;

import java.util.Vector;

public final class Label {
    public String text;
    
    public Label() {
        new Vector();
    }
    
    public Label(final String text) {
        new Vector();
        this.text = text;
    }
}
