package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import m.Main;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Splash, main menu and its screens, level select, leave/continue with the save, pause. */
@RunWith(MidletRunner.class)
public class MenuJobsTest {
    /**
     * Here up and down are the keypad digits '2' and '8', not the direction code -1.
     */
    static final int LEFT = -6, RIGHT = -7, FIRE = '5', UP = '2', DOWN = '8', KEY6 = '6';

    /** The main menu as the game returns to it (no sound prompt), with the item index selected. */
    private static MenuScene menu(int item) throws Exception {
        Play.afterSplash();
        MenuScene menu = new MenuScene(true);
        Main.canvas.setScreen(menu);
        // setScreen can take frames to take effect; waits up to 50, then 2 more so the menu
        // settles.
        for (int i = 0; i < 50 && Main.canvas.currentScreen != menu; i++) {
            Play.frames(1);
        }
        Play.frames(2);
        // Each down press moves one item from the first, so item n needs n presses.
        for (int i = 0; i < item; i++) {
            Play.press(DOWN);
        }
        return menu;
    }

    /** A new game from the menu: the two intro pages, then the map. */
    private static BattleScreen newGame() throws Exception {
        menu(0);
        Play.press(FIRE);
        PageView intro = (PageView) Play.topDialog();
        // The first intro page opens with showPage false. Each right press advances, and the
        // second starts the game.
        assertFalse(intro.showPage);
        Play.press(RIGHT);
        assertEquals(1, intro.pageIndex);
        Play.press(RIGHT);
        assertTrue(Play.waitScreen(BattleScreen.class) instanceof BattleScreen);
        return Play.inGame();
    }

    private static void writeLevel(int level) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The level is stored as a 4-byte big-endian int.
        new DataOutputStream(baos).writeInt(level);
        SaveStore.openStore();
        // Updates an existing record and saves a new one only when none exists.
        if (!SaveStore.updateRecord(ConfigTables.levelTabKey, baos.toByteArray())) {
            SaveStore.saveRecord(ConfigTables.levelTabKey, baos.toByteArray());
        }
        SaveStore.closeStore();
    }

    @Test
    public void splashSkipEndsInTheMenuWithTheSoundPromptAskedOnce() throws Exception {
        Play.afterSplash();
        GameConfig.askSound = true;
        SplashScreen splash = new SplashScreen();
        Main.canvas.setScreen(splash);
        // The logos come first (unless an earlier splash showed them), then the animation
        for (int i = 0; i < 3 || (i < 80 && GameConfig.showingLogos); i++) {
            Play.frames(1);
        }
        assertSame(splash, Main.canvas.currentScreen);
        Main.canvas.keyPressed(RIGHT);
        // 跳过 ends the one-second animation at once (the menu may take longer to come up)
        java.lang.reflect.Field done = SplashScreen.class.getDeclaredField("done");
        done.setAccessible(true);
        assertTrue(done.getBoolean(splash));
        assertTrue(Play.waitScreen(MenuScene.class) instanceof MenuScene);
        assertTrue(Play.topDialog() instanceof ExitDialog);
        Play.press(LEFT);
        assertNull(Play.topDialog());
        // Answering the prompt clears askSound, so no later menu asks again.
        assertFalse(GameConfig.askSound);
        assertTrue(GameState.soundChosen);
        // Asked once: a later menu opens without the prompt
        menu(0);
        assertNull(Play.topDialog());
    }

    @Test
    public void menuOpensVolumeHelpAboutAndExitPromptAndComesBack() throws Exception {
        menu(3);
        Play.press(FIRE);
        assertTrue(Play.topDialog() instanceof VolumeScreen);
        SoundPlayer.setVolume(80);
        // Each '6' press adds 20 up to a cap of 100, and '4' takes 20 off.
        Play.press(KEY6);
        assertEquals(100, SoundPlayer.volume);
        Play.press(KEY6);
        assertEquals("the volume stops at 100", 100, SoundPlayer.volume);
        Play.press('4');
        assertEquals(80, SoundPlayer.volume);
        Play.press(RIGHT);
        assertNull(Play.topDialog());
        // Menu items 4 to 6 each open an ExitDialog, which right closes.
        for (int item = 4; item <= 6; item++) {
            Play.press(DOWN);
            Play.press(FIRE);
            assertTrue(Play.topDialog() instanceof ExitDialog);
            Play.press(RIGHT);
            assertNull("help, about and the exit prompt close on 返回/否", Play.topDialog());
        }
        assertTrue(Main.canvas.currentScreen instanceof MenuScene);
    }

    @Test
    public void newGameShowsTheTwoIntroPagesAndReachesTheFirstMap() throws Exception {
        BattleScreen game = newGame();
        assertEquals(1, game.state);
        assertEquals(1, game.mapScene.mapId);
        assertEquals(120, BattleScreen.hero.getX());
        assertEquals(280, BattleScreen.hero.getY());
    }

    /** Leaves the game with 菜单, 8离开 and its confirm, and continues it from the menu. */
    private static BattleScreen leaveAndContinue() throws Exception {
        Play.press(LEFT);
        Play.press('8');
        Play.press(LEFT);
        assertTrue(Play.waitScreen(MenuScene.class) instanceof MenuScene);
        Play.frames(2);
        Play.press(DOWN);
        Play.press(FIRE);
        return Play.opened((BattleScreen) Play.waitScreen(BattleScreen.class));
    }

    @Test
    public void leaveSavesAndContinueLoadsTheSavedLevelHeroAndMapRecords() throws Exception {
        // Saved on level 2, the game restarted: continue plays level 2's map, its boss as it was.
        writeLevel(2);
        menu(2);
        Play.press(FIRE);
        Play.press(LEFT);
        BattleScreen game = Play.opened((BattleScreen) Play.waitScreen(BattleScreen.class));
        assertEquals(41, game.mapScene.mapId);
        ((MapObject) game.mapScene.findObject(3)).hp = 123;
        BattleScreen.loadSlot = 1; // as at every start
        game = leaveAndContinue();
        assertEquals(41, game.mapScene.mapId);
        assertEquals(123, ((MapObject) game.mapScene.findObject(3)).hp);
        // Saved out of the view, the boss comes back as it was too.
        MapObject boss = (MapObject) game.mapScene.findObject(3);
        boss.hp = 77;
        // Four screen widths to the right puts the boss outside the view.
        boss.setX(4 * GameConfig.screenWidth);
        for (int i = 0; i < game.mapScene.objectLayers.size(); i++) {
            SpriteManager layer = (SpriteManager) game.mapScene.objectLayers.elementAt(i);
            layer.viewRect.x = layer.mode == 3 ? -1000 : layer.viewRect.x; // the view box is set again, as on a map's first frame
        }
        Play.frames(2);
        // Out of view, the boss leaves the monster list but is still saved.
        assertFalse(game.mapScene.getMonsters().contains(boss));
        game = leaveAndContinue();
        assertEquals(77, ((MapObject) game.mapScene.findObject(3)).hp);
        // Level 1 from the level page, the save still on level 2: m1's chest stands in its place.
        menu(2);
        Play.press(FIRE);
        // '4' moves the selection back from level 2 to level 1.
        Play.press('4');
        Play.press(LEFT);
        game = Play.opened((BattleScreen) Play.waitScreen(BattleScreen.class));
        assertEquals(1, game.mapScene.mapId);
        assertEquals(190, game.mapScene.findObject(5).getX());

        // Saved on level 1: continue plays level 1's map.
        game = newGame();
        BattleScreen.hero.money = 4321;
        ((BoxTrigger) game.mapScene.findObject(5)).isOpen = true;
        Play.press(LEFT);
        Play.press('8');
        // Right on the leave confirm cancels it.
        Play.press(RIGHT);
        assertSame("返回 keeps the game", game, Main.canvas.currentScreen);
        game.clearDialogs();
        game = leaveAndContinue();
        assertEquals(1, game.mapScene.mapId);
        assertEquals(4321, BattleScreen.hero.money);
        assertTrue(((BoxTrigger) game.mapScene.findObject(5)).isOpen);
        // The hero comes back where Hero.load puts him, inside the map and free to walk
        assertEquals(368, BattleScreen.hero.getY());
        Play.press(UP);
        assertTrue(BattleScreen.hero.getY() < 368);
    }

    @Test
    public void clearedLevelUnlocksTheNextThroughTheSaveStore() throws Exception {
        // The saved level is restored in finally, so later tests see the save they began with.
        int saved = SaveData.readSavedLevel();
        try {
            writeLevel(1);
            menu(2);
            Play.press(FIRE);
            PageView page = (PageView) Play.topDialog();
            assertEquals(1, page.level.level);
            Play.press(KEY6);
            assertEquals(2, page.level.level);
            Play.press(LEFT);
            // Level 2 is locked while the save holds 1. The page stays open with a message, and
            // the next left press clears it.
            assertEquals("此关卡还未开启", page.message);
            assertSame(page, Play.topDialog());
            Play.press(LEFT);
            assertNull(page.message);

            SaveData cleared = new SaveData();
            cleared.loadLevelConfig(1);
            // Passing level 1 writes 2 to the save store.
            cleared.onLevelPassed();
            assertEquals(2, SaveData.readSavedLevel());
            menu(2);
            Play.press(FIRE);
            page = (PageView) Play.topDialog();
            assertEquals("the select opens on the unlocked level", 2, page.level.level);
            Play.press(LEFT);
            assertNull(page.message);
            assertTrue(Play.waitScreen(BattleScreen.class) instanceof BattleScreen);
        } finally {
            writeLevel(saved);
        }
    }

    @Test
    public void pauseHidesTheMapAndResumeAsksForAKey() throws Exception {
        Play.afterSplash();
        BattleScreen game = Play.inGame();
        // Hiding suspends the game and disables the hero. Showing resumes it, but the hero stays
        // disabled until the resume box is answered.
        Main.canvas.hideNotify();
        assertTrue(game.suspended);
        assertFalse(BattleScreen.hero.enabled);
        Main.canvas.showNotify();
        assertFalse(game.suspended);
        assertTrue(Play.topDialog() instanceof MessageBox);
        Play.press(LEFT);
        Play.frames(8);
        assertNull(Play.topDialog());
        assertTrue(BattleScreen.hero.enabled);
    }

    @Test
    public void messageBoxArrowTapsStopAtTheFirstAndLastPage() throws Exception {
        menu(0);
        // The "ds:" prefix and trailing '|' are the RichText markup also used below. Thirty
        // repeats make the text run past one page.
        StringBuffer text = new StringBuffer("ds:");
        for (int i = 0; i < 30; i++) {
            text.append("\u6e38\u620f\u5904\u4e8e\u6682\u505c\u72b6\u6001");
        }
        MessageBox box = new MessageBox(null, 3, "", text.append('|').toString());
        box.setButtons(0, 1);
        box.show();
        Play.frames(3);
        Scrollbar bar = box.scrollBar;
        int first = box.textY;
        assertTrue(bar.pageCount > 1);
        // One tap more than there are pages, on the down arrow and then on the up arrow
        for (int i = 0; i <= bar.pageCount; i++) {
            // Just inside the down arrow, at the bottom of the track.
            Play.tap(bar.left + 1, bar.top + bar.trackHeight - bar.arrowHeight + 1);
        }
        assertEquals("the text stops at its last page", first - bar.pageCount * bar.pageSize, box.textY);
        for (int i = 0; i <= bar.pageCount; i++) {
            Play.tap(bar.left + 1, bar.top + 1);
        }
        assertEquals(first, box.textY);
        Play.press(LEFT);
        assertNull(Play.topDialog());
    }

    @Test
    public void richTextDrawsASixDigitColorAsWritten() throws Exception {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(40, 20).getGraphics();
        // "c:" takes a six-digit hex colour as written, so F00909 gives 0xF00909.
        RichText.drawWrappedText(g, "c:F00909|ds:\u7ea2|", 0, 0, 40);
        assertEquals(0xF00909, g.getColor());
    }
}
