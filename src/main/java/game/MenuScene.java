package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu: text labels over a blank placeholder image. The ExitDialog types 2, 3 and 4 draw
 * nothing themselves, so while one is open the menu paints its text: the first-run sound
 * question, the help and the about page.
 */
public final class MenuScene extends ScreenStack {
    /**
     * This order fixes the indexes used by select and paintBackground: 1 is continue (grey without
     * a save), 6 is exit.
     */
    private static final String[] LABELS = {"新游戏", "继续游戏", "选择关卡", "声音设置", "帮助", "关于", "退出"};
    private static final String ABOUT = "wap.gamehub.example";
    private boolean fromGame;
    private boolean hasSave;
    private int selected;
    /**
     * Both are set in paintBackground. Pointer hits use the values from the last paint and are 0
     * before the first one.
     */
    private int itemTop;
    private int itemHeight;
    // Type of the last ExitDialog opened from the menu
    private int shownType;
    private ExitDialog shownDialog;
    private Vector lines;
    private int scrollY;
    private Image background;

    public MenuScene() {
        this(false);
    }

    /**
     * fromGame is true when the game returns here; the first-run sound prompt is then skipped.
     */
    public MenuScene(boolean fromGame) {
        this.fromGame = fromGame;
    }

    /**
     * Runs while the canvas switches to this screen, before it is current, so dialogs are pushed
     * here directly rather than through Dialog.show.
     */
    public final void onEnter() {
        // Rebuilt on every enter and dropped again in dispose.
        this.background = Assets.createSolidImage(GameConfig.screenWidth, GameConfig.screenHeight, 0xff0e5175);
        this.hasSave = UiUtil.hasSavedGame();
        SoundPlayer.play(GameConfig.menuMusicId, -1);
        if (!this.fromGame && GameConfig.askSound) {
            openDialog(ExitDialog.TYPE_SOUND);
        }
    }

    private final void openDialog(int type) {
        this.shownType = type;
        this.shownDialog = new ExitDialog(null, type);
        pushDialog(this.shownDialog);
        if (type == ExitDialog.TYPE_HELP || type == ExitDialog.TYPE_ABOUT) {
            // Wrapped to the screen width less 7 pixels on each side, matching the x of 7 used
            // when drawing.
            this.lines = UiUtil.wrapText(type == ExitDialog.TYPE_HELP ? BattleScreen.HELP_TEXT : ABOUT, GameConfig.screenWidth - 14);
            this.scrollY = 0;
        }
    }

    private final void select(int index) {
        switch (index) {
            case 0:
                // A new game starts at level 1; the intro page takes its title image from the row.
                BattleScreen.loadSlot = 1;
                BattleScreen.gameProgress.load(BattleScreen.loadSlot);
                PageView intro = new PageView(BattleScreen.gameProgress);
                intro.initPage();
                pushDialog(intro);
                return;
            case 1:
                // Without a save this item does nothing.
                if (this.hasSave) {
                    BattleScreen.loadSlot = SaveData.readPlayedLevel();
                    openDialog(ExitDialog.TYPE_START_GAME);
                }
                return;
            case 2:
                BattleScreen.gameProgress.loadLevelConfig(SaveData.readSavedLevel());
                pushDialog(new PageView(BattleScreen.gameProgress));
                return;
            case 3:
                pushDialog(new VolumeScreen(null));
                return;
            default:
                // 4 help and 5 about are types 3 and 4; 6 exit is type 6.
                openDialog(index == 6 ? 6 : index - 1);
        }
    }

    @Override
    public final void paintBackground(Graphics g) {
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        Font font = g.getFont();
        int fh = font.getHeight();
        g.drawImage(this.background, 0, 0, 20);
        g.setColor(0xffffff);
        // The question shows only until GameState records a sound choice.
        if (this.shownType == ExitDialog.TYPE_SOUND && !GameState.soundChosen) {
            String q = "开启声音?";
            g.drawString(q, w / 2 - font.stringWidth(q) / 2, h / 2 - fh / 2, 20);
            g.drawString(this.shownDialog.yesText, 0, h - fh, 20);
            g.drawString(this.shownDialog.noText, w - font.stringWidth(this.shownDialog.noText), h - fh, 20);
            return;
        }
        // The text shows only while the menu's own dialog is the oldest one on the stack.
        if ((this.shownType == ExitDialog.TYPE_HELP || this.shownType == ExitDialog.TYPE_ABOUT) && getOldestDialog() == this.shownDialog) {
            int areaHeight = h - 3 * fh;
            g.setClip(0, fh, w, areaHeight);
            for (int i = 0; i < this.lines.size(); i++) {
                g.drawString((String) this.lines.elementAt(i), 7, fh + this.scrollY + (i * fh), 20);
            }
            g.setClip(0, 0, w, h);
            // Text taller than the area scrolls up a pixel a frame and comes back in from below.
            if (this.lines.size() * fh > areaHeight && --this.scrollY < -this.lines.size() * fh) {
                this.scrollY = areaHeight;
            }
            String back = ConfigTables.menuLabels[1];
            g.drawString(back, w - 7 - font.stringWidth(back), h - fh, 20);
            return;
        }
        this.itemHeight = fh + 8;
        // Centres the list. With h 320, fh 16 and 7 items, itemHeight is 24 and itemTop is 160 -
        // 84 = 76.
        this.itemTop = h / 2 - LABELS.length * this.itemHeight / 2;
        for (int i = 0; i < LABELS.length; i++) {
            if (i == this.selected) {
                g.setColor(0xeb0a44);
            } else if (i == 1 && !this.hasSave) {
                g.setColor(0x808080);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(LABELS[i], w / 2 - font.stringWidth(LABELS[i]) / 2, this.itemTop + i * this.itemHeight + 4, 20);
        }
        // Each soft-key label stays over the key that sends its action.
        String left = ConfigTables.menuLabels[0];
        String right = LABELS[6];
        if (GameCanvasBase.softKeysSwapped) {
            left = LABELS[6];
            right = ConfigTables.menuLabels[0];
        }
        g.setColor(0xe5de1b);
        g.drawString(left, 7, h - fh, 20);
        g.drawString(right, w - 7 - font.stringWidth(right), h - fh, 20);
    }

    /**
     * 2/8 or up/down move, 5/fire or the left soft key selects, the right soft key asks to exit.
     */
    @Override
    public final void onKeyPressed(int keyCode, int action) {
        if (action == 1) {
            // Wraps around: up from 0 goes to 6, and down from 6 goes to 0.
            this.selected = (this.selected + LABELS.length - 1) % LABELS.length;
        } else if (action == 6) {
            this.selected = (this.selected + 1) % LABELS.length;
        } else if (action == 8 || action == 99) {
            select(this.selected);
        } else if (action == 98) {
            openDialog(ExitDialog.TYPE_EXIT);
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        if (UiUtil.pointInRect(x, y, 0, this.itemTop, w, LABELS.length * this.itemHeight)) {
            // The hit test above keeps this within 0 to 6. For example, y at itemTop + 2 *
            // itemHeight selects item 2.
            this.selected = (y - this.itemTop) / this.itemHeight;
            select(this.selected);
        } else if (UiUtil.pointInRect(x, y, 0, h - 24, 42, 24)) {
            onKeyPressed(-1, GameCanvasBase.softKeysSwapped ? 98 : 99);
        } else if (UiUtil.pointInRect(x, y, w - 42, h - 24, 42, 24)) {
            onKeyPressed(-1, GameCanvasBase.softKeysSwapped ? 99 : 98);
        }
    }

    public final void dispose() {
        this.background = null;
        this.lines = null;
    }
}
