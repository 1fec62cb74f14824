/*
 * Checks the map scene by driving a shared battle through keys and frames: walking and pausing,
 * exits, NPC talk, script prompt boxes, stories and CG, map events, the hostage, stage results and
 * the ending. onMap revives a dead hero and moves to the wanted map, and settle answers any open
 * boxes until the battle stays in play. The tests then read the game's fields, two of them private
 * and reached through reflection, to check the outcome of each step.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;
import m.Main;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The map scene: walking, exits, talk, script boxes, story and CG, hazards, escort, result, ending. */
@RunWith(MidletRunner.class)
public class MapJobsTest {
    /**
     * Canvas key codes: -6 and -7 are the soft keys, '5' is fire, -1 is up.
     */
    static final int LEFT = -6, RIGHT = -7, FIRE = '5', UP = -1;

    /** A game in play on the given map, its opening boxes answered as a player would. */
    private static BattleScreen onMap(int mapId) throws Exception {
        // A hero in action 4 is dead; it is revived and the dialogs cleared so that the battle can
        // go on.
        if (Main.canvas.currentScreen instanceof BattleScreen && BattleScreen.hero.getActionId() == 4) {
            BattleScreen.hero.revive();
            ((BattleScreen) Main.canvas.currentScreen).clearDialogs();
            Play.frames(3);
        }
        BattleScreen game = Play.inGame();
        if (game.mapScene.mapId != mapId) {
            game.enterMap(mapId, 120, 280, 51, 0);
        }
        settle(game, mapId);
        return game;
    }

    private static void settle(BattleScreen game, int mapId) throws Exception {
        java.lang.reflect.Field story = BattleScreen.class.getDeclaredField("dialogOpen");
        story.setAccessible(true);
        // Runs until 15 frames in a row are calm (state 1, the wanted map, no story dialog), at
        // most 400 steps. Each box state gets the key the tests show it takes: fire for the CG of
        // state 3, the left soft key to page the talk of state 4, the right soft key for the
        // prompt of state 5.
        for (int i = 0, calm = 0; i < 400 && calm < 15; i++) {
            // Any unsettled frame resets the count to 0.
            calm = game.state == 1 && game.mapScene.mapId == mapId && !story.getBoolean(game) ? calm + 1 : 0;
            if (game.state == 3) {
                Play.press(FIRE);
            } else if (game.state == 4) {
                Play.press(LEFT);
            } else if (game.state == 5) {
                Play.press(RIGHT);
            } else {
                Play.frames(1);
            }
        }
        BattleScreen.hero.hp = BattleScreen.hero.maxHp;
        game.heroFirst = true; // the hostage takes no stray hits
    }

    private static void hold(int key, int frames) throws Exception {
        // The key stays down for the given frames so that the movement keeps going, then it is
        // released and 2 more frames pass.
        Main.canvas.keyPressed(key);
        Play.frames(frames);
        Main.canvas.keyReleased(key);
        Play.frames(2);
    }

    private static void waitState(BattleScreen game, int state, int frames) throws Exception {
        for (int i = 0; i < frames && game.state != state; i++) {
            Play.frames(1);
        }
        // Fails the test if the state was not reached within the frame limit.
        assertEquals(state, game.state);
    }

    @Test
    public void walkingMovesTheHeroUnderTheHudButNotWhilePaused() throws Exception {
        BattleScreen game = onMap(1);
        // The soft key labels are looked up through the menuLabels table by the game's label
        // indexes.
        assertEquals("\u83dc\u5355", ConfigTables.menuLabels[game.leftLabelIndex]);
        assertEquals("\u5546\u57ce", ConfigTables.menuLabels[game.rightLabelIndex]);
        assertTrue(game.showHud && BattleScreen.hero.maxHp > 0);
        BattleScreen.hero.setX(120);
        BattleScreen.hero.setY(200);
        int y = BattleScreen.hero.getY();
        // With up held for 5 frames, y has to fall.
        hold(UP, 5);
        assertTrue(BattleScreen.hero.getY() < y);
        game.paused = true; // mistake: keys while paused
        Play.frames(5);
        y = BattleScreen.hero.getY();
        Play.press(UP);
        game.paused = false;
        // While paused, y may differ by at most 6 px.
        assertEquals(y, BattleScreen.hero.getY(), 6);
    }

    @Test
    public void exitChangesTheMapAndDropsTheTargetOnlyForTheHero() throws Exception {
        BattleScreen game = onMap(1);
        Actor monster = null;
        // Scans layer 3 for the first Actor with objType 2; the loop has no bound, so the map has
        // to hold one.
        for (int i = 0; monster == null; i++) {
            Object o = game.mapScene.getAllObjects(3).elementAt(i);
            monster = o instanceof Actor && ((Actor) o).objType == 2 ? (Actor) o : null;
        }
        monster.setX(120); // mistake: a monster in the exit does not change the map
        monster.setY(20);
        Play.frames(10);
        // A monster standing in the exit leaves the map unchanged.
        assertEquals(1, game.mapScene.mapId);
        game.setTarget(monster);
        BattleScreen.hero.setX(120);
        BattleScreen.hero.setY(80);
        // Up is pressed on each frame, at most 60, until the map becomes 2.
        for (int i = 0; i < 60 && game.mapScene.mapId != 2; i++) {
            Main.canvas.keyPressed(UP);
            Play.frames(1);
        }
        Main.canvas.keyReleased(UP);
        assertEquals(2, game.mapScene.mapId);
        assertNull(game.targetMonster);
        settle(game, 2);
        // On the new map the hero stands within 40 px of y 280.
        assertEquals(280, BattleScreen.hero.getY(), 40);
    }

    @Test
    public void npcTalkShowsTheSpeakerAndPagesLongText() throws Exception {
        BattleScreen game = onMap(1);
        BattleScreen.hero.setX(60);
        BattleScreen.hero.setY(240);
        Play.frames(2);
        Play.press(FIRE);
        waitState(game, 4, 40);
        assertEquals("\u8001\u8005", game.headName);
        assertNotNull(game.headImage);
        settle(game, 1);
        // Forty characters, more than one page of the message box.
        game.showMessage(-1, 0, "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341");
        Play.frames(3);
        assertTrue(game.messageMaxScroll > 1);
        Play.press(UP); // mistake: a direction key does not page
        assertEquals(0, game.messageScroll);
        Play.press(LEFT);
        assertEquals(1, game.messageScroll);
        for (int i = 0; i < 10 && game.state == 4; i++) {
            Play.press(LEFT);
        }
        assertEquals(1, game.state);
    }

    @Test
    public void scriptStoryAndPromptBoxRunOnEnteringTheEscortMap() throws Exception {
        BattleScreen game = onMap(1);
        game.enterMap(2, 120, 280, 51, 0);
        // Up to 250 frames for the verse to scroll out before the prompt box shows.
        waitState(game, 5, 250); // the verse has scrolled out, the script's prompt box waits
        MessageBox box = (MessageBox) Play.topDialog();
        assertEquals(7, box.kind);
        assertEquals("\u62a4\u9001", game.talkName);
        Play.press(LEFT); // mistake: the prompt has no confirm button
        assertEquals(5, game.state);
        Play.press(RIGHT);
        waitState(game, 1, 20);
        // showStory with two lines separated by '|'.
        game.showStory(1, "a|b");
        Play.press(FIRE);
        waitState(game, 1, 5);
    }

    @Test
    public void cgBannerWaitsForFireThenTheBossSpeaks() throws Exception {
        BattleScreen game = onMap(1);
        game.enterMap(41, 120, 280, 51, 0);
        waitState(game, 3, 150);
        Play.press(UP); // mistake: only fire ends the CG
        assertEquals(3, game.state);
        Play.press(FIRE);
        waitState(game, 4, 40);
        assertEquals("\u5c71\u5927\u738b", game.headName);
        settle(game, 41);
    }

    @Test
    public void mapPanelMarksTheCurrentMapOfTheLevel() throws Exception {
        BattleScreen game = onMap(2);
        Play.press(LEFT);
        Play.press('7');
        // If the panel is missing, the message shows the top dialog, the state, the hero's action
        // and the pause flag.
        assertTrue(Play.topDialog() + " " + game.state + BattleScreen.hero.getActionId() + game.paused, Play.topDialog() instanceof BossRoomPanel);
        BossRoomPanel panel = (BossRoomPanel) Play.topDialog();
        assertEquals(BattleScreen.gameProgress.mapCount, panel.cellCount);
        // currentCell counts from the level's first map: in a level whose first map is 1, map 2 is
        // cell 1.
        assertEquals(game.currentMapId - BattleScreen.gameProgress.firstMapId, panel.currentCell);
        Play.press(LEFT); // mistake: the panel has only a close button
        assertSame(panel, Play.topDialog());
        Play.press(RIGHT);
        assertTrue(Play.topDialog() instanceof OptionMenu);
        game.clearDialogs();
    }

    @Test
    public void aKillOnAMapWithoutSpawnRowsSpawnsNothing() throws Exception {
        BattleScreen game = onMap(1);
        byte[] data = ResourceLoader.get().readBytes(5, "m1");
        data[6] = 3; // m1 as map 3: its script, and no rows in the spawn table
        MapScene map = new MapScene();
        map.load(data);
        Params kill = new Params();
        // Type 4096 is sent as the kill of objectId 6, straight to the new map.
        kill.type = 4096;
        kill.setParam("objectId", "6");
        EventBus.sendTo(kill, map);
        // Only the NPC stays in layer 3; no monster was spawned.
        assertEquals(1, map.getAllObjects(3).size()); // its NPC, no monster sent
        game.enterMap(1, 120, 280, 51, 0); // the running map's shared tiles and buffer again
        settle(game, 1);
    }

    @Test
    public void theMapIsDrawnAfterItsBufferIsRebuilt() throws Exception {
        BattleScreen game = onMap(1);
        TileMapRenderer bg = null;
        for (int i = 0; i < game.mapScene.layers.size(); i++) {
            // The layer whose toString is "bg" is the tiled background.
            bg = "bg".equals(game.mapScene.layers.elementAt(i).toString()) ? (TileMapRenderer) game.mapScene.layers.elementAt(i) : bg;
        }
        bg.rebuildBuffer(); // as when the covered rows change
        Play.frames(3);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        // Painted at the camera position; the screen centre at (120, 160) has to show the tile
        // colour and not an empty buffer.
        bg.paint(screen.getGraphics(), BattleScreen.camera.x, BattleScreen.camera.y, 240, 320);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals("the tile colour", 0x406030, pixel[0] & 0xffffff);
    }

    @Test
    public void eachVerticalStoryIsLaidOutForItsOwnText() throws Exception {
        BattleScreen game = onMap(1);
        java.lang.reflect.Field startX = BattleScreen.class.getDeclaredField("textStartX");
        startX.setAccessible(true);
        game.showStory(0, "\u4e00\u4e8c|\u4e09\u56db");
        Play.frames(3);
        // textStartX is read after three frames of layout.
        int twoColumns = startX.getInt(game);
        Play.press(FIRE);
        game.showStory(0, "\u4e00\u4e8c|\u4e09\u56db|\u4e94\u516d");
        Play.frames(3);
        assertTrue("a wider block starts further right", startX.getInt(game) > twoColumns);
        Play.press(FIRE);
        waitState(game, 1, 5);
    }

    private static int hazards(BattleScreen game) {
        int n = 0;
        for (int i = 0; i < game.mapScene.getAllObjects(3).size(); i++) {
            // Type 11 widgets are the hazards that map events throw.
            n += ((Widget) game.mapScene.getAllObjects(3).elementAt(i)).type == 11 ? 1 : 0;
        }
        return n;
    }

    /** The map's hazard, thrown again until one that reaches the hero gets through its dodge and parry. */
    private static void hazardHitsTheHero(BattleScreen game, int code) throws Exception {
        Hero hero = BattleScreen.hero;
        hero.hp = hero.maxHp;
        for (int i = 0; i < 8 && hero.hp == hero.maxHp; i++) {
            // Cleared before each throw, as the other map event checks do.
            game.lastMapEventTime = 0;
            game.triggerMapEvent(code);
            // The newest object in layer 3 is taken as the hazard just thrown, and the hero is put
            // on it.
            Widget hazard = (Widget) game.mapScene.getAllObjects(3).lastElement();
            hero.setX(hazard.getX());
            hero.setY(hazard.getY());
            // Up to 8 throws, since dodge or parry can turn one away.
            Play.frames(4);
        }
        assertTrue(hero.hp < hero.maxHp);
    }

    @Test
    public void mapEventsShootArrowsAndFireballsButNotWhilePaused() throws Exception {
        BattleScreen game = onMap(2);
        assertEquals(12, game.mapScene.dropFlyType);
        game.paused = true; // mistake: a paused map throws nothing
        game.lastMapEventTime = 0;
        Play.frames(5);
        // While paused no event fires, so the time stays 0.
        assertEquals(0, game.lastMapEventTime);
        game.paused = false;
        Play.frames(5);
        assertTrue(game.lastMapEventTime > 0);
        game.lastMapEventTime = 0;
        int before = hazards(game);
        game.triggerMapEvent(12);
        // Code 12 on map 2 adds two hazards per trigger; code 11 on map 41, below, adds one.
        assertEquals(before + 2, hazards(game));
        hazardHitsTheHero(game, 12);
        game = onMap(41);
        assertEquals(11, game.mapScene.dropFlyType);
        game.lastMapEventTime = 0;
        before = hazards(game);
        game.triggerMapEvent(11);
        assertEquals(before + 1, hazards(game));
        hazardHitsTheHero(game, 11);
    }

    @Test
    public void deadHostageIsRevivedForSilverOrOnlyOffersReturn() throws Exception {
        BattleScreen game = onMap(2);
        Hostage hostage = game.hostage;
        assertEquals("\u4eba\u8d28", hostage.name);
        Hero hero = BattleScreen.hero;
        // With heroFirst false the hostage can be hit.
        game.heroFirst = false;
        hero.money = 100; // mistake: too little silver leaves only the return button
        hostage.hp = 1;
        hostage.onAttack(hero);
        // With 100 silver no revive is offered: the left button is -1.
        assertEquals(-1, hostage.dialog.leftButton);
        hostage.dialog.hide();
        hostage.dialog = null;
        hero.money = 1000;
        hostage.die();
        Play.press(LEFT);
        Play.frames(3);
        // The revive costs 200 silver: 1000 becomes 800.
        assertEquals(800, hero.money);
        assertEquals(hostage.maxHp, hostage.hp);
    }

    /** The level page that a stage result opens on the menu, the finished battle left. */
    private static PageView levelPage() throws Exception {
        assertTrue(Play.waitScreen(MenuScene.class) instanceof MenuScene);
        return (PageView) Play.topDialog();
    }

    /** The new battle that the level page has started, settled on its first map. */
    private static BattleScreen started(BattleScreen old, int mapId) throws Exception {
        // Waits up to 125 frames for a BattleScreen other than the old one.
        for (int i = 0; i < 125 && (!(Main.canvas.currentScreen instanceof BattleScreen) || Main.canvas.currentScreen == old); i++) {
            Play.frames(1);
        }
        BattleScreen game = (BattleScreen) Main.canvas.currentScreen;
        settle(game, mapId);
        return game;
    }

    @Test
    public void wonStageShowsTheResultThenTheNextLevelWithTheSameHero() throws Exception {
        BattleScreen game = onMap(2);
        int weapons = BattleScreen.hero.items.size();
        BattleScreen.hero.setX(60);
        // (60, 20) lies in map 2's pass rect.
        BattleScreen.hero.setY(20);
        waitState(game, 9, 150);
        assertTrue(game.stagePassed);
        Play.press(FIRE); // mistake: only the soft keys leave the result
        assertEquals(9, game.state);
        Play.press(LEFT);
        // Winning level 1 opens the page of level 2.
        assertEquals(2, levelPage().level.level);
        Play.press(LEFT);
        game = started(game, 41);
        assertEquals(2, BattleScreen.gameProgress.level);
        assertEquals("1人物 lists the weapons as before", weapons, BattleScreen.hero.items.size());
        Play.press(LEFT);
        Play.press('7');
        // Map 41 is the first map of level 2, so its cell is 0.
        assertEquals("the map panel marks m41", 0, ((BossRoomPanel) Play.topDialog()).currentCell);
        game.clearDialogs();
    }

    @Test
    public void lostStageReturnsToTheSameLevelPage() throws Exception {
        BattleScreen game = onMap(2);
        // Level 1's config, so the loss comes back to level 1's page.
        BattleScreen.gameProgress.loadLevelConfig(1);
        Vector lost = new Vector();
        lost.addElement("0");
        GameScript.pass(lost); // the script command pass("0")
        // The right soft key leaves the result of the lost stage.
        Play.press(RIGHT);
        assertEquals(1, levelPage().level.level);
        Play.press(LEFT);
        started(game, 1);
    }

    @Test
    public void winOnTheFinalMapShowsTheEndingThenTheMenu() throws Exception {
        BattleScreen game = onMap(41);
        BattleScreen.hero.setX(120); // into the pass rect
        BattleScreen.hero.setY(20);
        waitState(game, 9, 150);
        Play.press(LEFT);
        // The left soft key on the final result starts the ending, state 6.
        assertEquals(6, game.state);
        Play.press(LEFT); // mistake: keys are ignored while the ending scrolls
        assertEquals(6, game.state);
        // exitTime stays -1 until the ending has run; at most 300 frames.
        for (int i = 0; i < 300 && game.exitTime == -1L; i++) {
            Play.frames(1);
        }
        Play.press(LEFT);
        assertTrue(Play.waitScreen(MenuScene.class) instanceof MenuScene);
    }
}
