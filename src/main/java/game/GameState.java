package game;

/**
 * Session flags of the menu flow.
 */
public final class GameState {
    // Set once the player has answered the first-run sound prompt
    public static boolean soundChosen;

    /**
     * Static holder only; no instances are ever created.
     */
    private GameState() {
    }
}
