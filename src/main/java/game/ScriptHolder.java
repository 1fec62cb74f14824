/*
 * Reference-counted wrapper around a single GameScript.
 */
package game;

public final class ScriptHolder extends ReferenceCounted {
    public GameScript script;
}
