package game;

import m.Main;

/** Plays the running game as a player would: key presses, taps and waiting for frames. */
public final class Play {
    /**
     * One frame is taken as 80 ms. The long literal keeps count * 80 from overflowing int.
     */
    public static void frames(int count) throws InterruptedException {
        Thread.sleep(count * 80L);
    }

    /**
     * The key is held for one frame so the game sees it down before it goes up.
     */
    public static void press(int keyCode) throws InterruptedException {
        Main.canvas.keyPressed(keyCode);
        frames(1);
        Main.canvas.keyReleased(keyCode);
        frames(2);
    }

    /**
     * There is no pause between press and release, so a tap lands within a single frame.
     */
    public static void tap(int x, int y) throws InterruptedException {
        Main.canvas.pointerPressed(x, y);
        Main.canvas.pointerReleased(x, y);
        frames(2);
    }

    /** Waits up to ten seconds for the current screen to be of the given class. */
    public static ScreenStack waitScreen(Class screenClass) throws InterruptedException {
        // 125 × 80 ms = 10 s. After a timeout the screen is returned whatever its class, and the
        // caller's cast then fails.
        for (int i = 0; i < 125 && !screenClass.isInstance(Main.canvas.currentScreen); i++) {
            frames(1);
        }
        return Main.canvas.currentScreen;
    }

    /** Waits until the start-up splash has gone on to the menu (it replaces any screen set before). */
    public static void afterSplash() throws InterruptedException {
        for (int i = 0; i < 125 && (Main.canvas.currentScreen == null || Main.canvas.currentScreen instanceof SplashScreen); i++) {
            frames(1);
        }
    }

    /** The dialog that gets input (index 0 of the current screen's stack), or null. */
    public static Dialog topDialog() throws Exception {
        // The dialog stack is a private field, read through reflection.
        java.lang.reflect.Field field = ScreenStack.class.getDeclaredField("dialogs");
        field.setAccessible(true);
        java.util.Vector screens = (java.util.Vector) field.get(Main.canvas.currentScreen);
        return screens == null || screens.isEmpty() ? null : (Dialog) screens.elementAt(0);
    }

    /** A battle just started, past its loading, its CG banner (fire) and its opening messages. */
    public static BattleScreen opened(BattleScreen game) throws InterruptedException {
        // Waits while the battle is in state 2, the hero is not yet set, or the battle is not yet
        // the current screen.
        for (int i = 0; i < 125 && (game.state == 2 || BattleScreen.hero == null || Main.canvas.currentScreen != game); i++) {
            frames(1);
        }
        return inGame();
    }

    /**
     * A game in play (state 1) with no dialog open: the running one, or a new game when none runs
     * or its hero is dead. Open dialogs are removed, a CG banner closed with fire and opening
     * messages with the left soft key.
     */
    public static BattleScreen inGame() throws InterruptedException {
        ScreenStack screen = Main.canvas.currentScreen;
        // Action id 4 is taken as a dead hero. The instanceof test comes first, so hero is never
        // read while another screen is current.
        if (!(screen instanceof BattleScreen) || BattleScreen.hero.getActionId() == 4) {
            // As the game does, a new battle starts from the menu, never over a running one.
            Main.canvas.setScreen(new MenuScene(true));
            waitScreen(MenuScene.class);
            BattleScreen game = new BattleScreen();
            game.startGame(true);
            Main.canvas.setScreen(game);
            screen = waitScreen(BattleScreen.class);
        }
        BattleScreen game = (BattleScreen) screen;
        while (game.getDialogCount() > 0) {
            game.removeDialog(game.getOldestDialog()); // the last removal resumes the map
        }
        // Needs 12 frames in a row in state 1, with at most 200 frames in all. State 3 is answered
        // with fire ('5'), and states 4 and 5 with the left soft key (-6).
        for (int i = 0, calm = 0; i < 200 && calm < 12; i++) {
            calm = game.state == 1 ? calm + 1 : 0;
            if (game.state >= 3 && game.state <= 5) {
                press(game.state == 3 ? '5' : -6);
            } else {
                frames(1);
            }
        }
        return game;
    }
}
