/*
 * Holds a text and a repeat count, defaulting to empty and 1.
 */
package game;

public final class StepInfo {
    public String text = "";
    public int repeatCount = 1;
}
