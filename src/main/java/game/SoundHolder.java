package game;

/**
 * Wraps a script runner so it can be counted as a shared resource.
 */
public final class SoundHolder extends ReferenceCounted {
    public GameScript soundRef;
}
