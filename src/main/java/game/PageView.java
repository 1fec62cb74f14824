/*
 * Level-select and story-intro dialog with two modes picked by showPage. In page mode, set by the
 * constructor, it shows the level name between two arrows, the level's title image, its goal and a
 * description that scrolls up in a loop; the arrows step through levels 1 to 10 and confirm starts
 * the level if it is unlocked. initPage switches to intro mode, which fades in, shows two story
 * pages whose text scrolls the same way, slides a panel in on the second page and leads to a new
 * battle screen. Layout that needs font metrics is computed lazily on the first draw, and a popup
 * message swallows the next key or touch.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

// 等级切换
public final class PageView extends Dialog {
    // Title image
    public Image titleImage;
    // Sliding panel image
    public Image panelImage;
    // Bottom image
    public Image bottomImage;
    // Arrow image
    public Image arrowImage;

    // Title width and height
    public int titleWidth, titleHeight;
    // Panel width and height
    public int panelWidth, panelHeight;
    // Bottom image width and height
    public int bottomWidth, bottomHeight;
    // Arrow width and height
    public int arrowWidth, arrowHeight;

    // Current X of the sliding panel
    public int panelX;
    // Centered horizontal coordinate
    public int panelCenterX;
    // Vertical coordinate for image
    public int imageY;

    // Right arrow X coordinate
    public int rightArrowX;
    // Left arrow X coordinate
    public int leftArrowX;
    // Text area width
    public int textAreaWidth;

    /**
     * fadeDone becomes true once the intro fade finishes; showPage is true in level-select mode
     * and false after initPage.
     */
    public boolean fadeDone, showPage;

    // Current page index
    public int pageIndex;

    // Current scroll Y for story text
    public int pageScrollY;
    // Top Y coordinate for text area
    public int textAreaTop;
    // Font height
    public int fontHeight;
    // Text area height
    public int textAreaHeight;
    // Y where scrolling text restarts
    public int scrollBaseY;
    // Current scroll Y for page text
    public int textScrollY;

    // Text content to be displayed
    public StringBuffer textBuffer;
    // Popup message, cleared by the next input
    public String message;

    // Title Y, soft key label X and wrapped line count
    public int topMargin, actionButtonX, lineCount;

    // Target X of the sliding panel
    public int slideTargetX;
    // Flag passed to the level when it starts
    public boolean fromSave;
    // Level data
    public SaveData level;
    // Font used for this dialog
    public Font textFont;

    // Constructor
    public PageView(SaveData saveLevel) {
        // Construction starts in page mode and loads the arrow, the level's title image and the
        // bottom image at once.
        super(GameConfig.panelWidth, GameConfig.panelHeight);
        fromSave = true;
        setButtons(0, 1);

        showPage = true;
        this.level = saveLevel;
        arrowImage = Assets.loadImage("ui_arrow", false);
        arrowWidth = arrowImage.getWidth();
        arrowHeight = arrowImage.getHeight();
        if (showPage) {
            titleImage = Assets.loadImage(saveLevel.title);
            titleWidth = titleImage.getWidth();
            titleHeight = titleImage.getHeight();
        }
        bottomImage = Assets.loadImage("ui_m10");
        bottomWidth = bottomImage.getWidth();
        bottomHeight = bottomImage.getHeight();

        topMargin = 4;
        imageY = 33;
        // Description text restarts 4 pixels above the panel bottom and begins there.
        scrollBaseY = GameConfig.panelY + GameConfig.panelHeight - 4;
        textScrollY = scrollBaseY;
        listY = 1;
    }

    public final void draw(Graphics g) {
        // Measured on the first draw because the font comes from the Graphics; with imageY 33,
        // font height 12 and a 100-pixel title image, textAreaTop is 157, and on a 320-pixel
        // screen textAreaHeight is 320 - 157 - 28 = 135.
        if (textFont == null) {
            textFont = g.getFont();
            fontHeight = textFont.getHeight();
            textFont.stringWidth("\u5bbd");
            textAreaWidth = GameConfig.screenWidth - 21;
            textAreaTop = imageY + fontHeight * 2 + titleImage.getHeight();
            textAreaHeight = GameConfig.screenHeight - textAreaTop - 28;
        }
        if (showPage) {
            drawPage(g);
        } else {
            drawIntro(g);
        }
    }

    public final void drawPage(Graphics g) {
        // Arrows sit 3 pixels either side of the centred level name; with a 240-pixel screen, a
        // 60-pixel name and 10-pixel arrows, the left arrow is at 77 and the right at 153, and
        // onPointerPressed tests touches against these positions.
        leftArrowX = GameConfig.screenWidth / 2 -
                textFont.stringWidth(level.levelName) / 2 - 3 - arrowWidth;
        rightArrowX = GameConfig.screenWidth / 2 +
                textFont.stringWidth(level.levelName) / 2 + 3;
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0x00ffffff);
        int stringX = GameConfig.screenWidth / 2
                - textFont.stringWidth(level.levelName) / 2;
        g.drawString(level.levelName, stringX, topMargin, Graphics.TOP
                | Graphics.LEFT);
        // Transform 3 is the Sprite 180-degree rotation, so one image serves as both arrows.
        g.drawRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 3, leftArrowX, topMargin,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowImage, rightArrowX, topMargin, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, GameConfig.screenWidth / 2 - titleImage.getWidth()
                / 2, imageY, Graphics.TOP | Graphics.LEFT);
        String goal = "\u76EE\u6807:" + level.goalText;
        stringX = GameConfig.screenWidth / 2 - textFont.stringWidth(goal) / 2;
        g.drawString(goal, stringX, imageY + titleImage.getHeight() + 4,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, textAreaTop, GameConfig.screenWidth, textAreaHeight);
        // The description text is rebuilt and rewrapped on every frame.
        textBuffer = new StringBuffer("ds:" + level.description + "|");
        lineCount = RichText.drawWrappedText(g, textBuffer.toString(),
                GameConfig.screenWidth / 2 - titleWidth / 2, textScrollY, titleWidth);
        // The text rises one pixel per frame and restarts from scrollBaseY once its last line
        // reaches textAreaTop; with textAreaTop 157, five lines and font height 12 it restarts at
        // 109 or below.
        if (textScrollY <= textAreaTop - (lineCount - 1) * fontHeight) {
            textScrollY = scrollBaseY;
        } else {
            textScrollY--;
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // The popup is drawn after the clip is reset, so it is not cut to the text area.
        if (message != null) {
            UiUtil.drawMessageBox(g, message);
        }
        g.setColor(0xe5de1b);
        // 'OK'
        if (!GameCanvasBase.softKeysSwapped) {
            g.drawString("\u786E\u5B9A", 7,
                    GameConfig.screenHeight - fontHeight, Graphics.TOP
                            | Graphics.LEFT);
            // 'Return'
            if (Main.canvas.currentScreen instanceof MenuScene) {
                g.drawString("\u8FD4\u56DE", GameConfig.screenWidth - 7
                        - textFont.stringWidth("\u8FD4\u56DE"), GameConfig.screenHeight
                        - fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // 'OK'
            g.drawString("\u786E\u5B9A", GameConfig.screenWidth - 7
                    - textFont.stringWidth("\u786E\u5B9A"), GameConfig.screenHeight
                    - fontHeight, Graphics.TOP | Graphics.LEFT);
            // 'Return'
            if (Main.canvas.currentScreen instanceof MenuScene) {
                g.drawString("\u8FD4\u56DE", 7,
                        GameConfig.screenHeight - fontHeight, Graphics.TOP
                                | Graphics.LEFT);
            }
        }
        g.setColor(0);
    }

    public final void drawIntro(Graphics g) {
        // initPage sets scrollBaseY to 0, so the intro layout is computed here on its first frame,
        // when the font height is known.
        if (scrollBaseY == 0) {
            scrollBaseY = GameConfig.screenHeight - fontHeight * 2;
            pageScrollY = scrollBaseY;
            textAreaHeight = GameConfig.screenHeight - titleHeight - fontHeight;
            slideTargetX = GameConfig.screenWidth / 2 - panelWidth / 2;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setColor(0x00ffffff);

        g.setClip(panelCenterX, imageY, panelWidth, panelHeight);
        g.drawImage(titleImage, GameConfig.screenWidth / 2 - titleWidth / 2,
                imageY, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(bottomImage, GameConfig.screenWidth / 2 - bottomWidth / 2,
                imageY + panelHeight - bottomHeight, Graphics.TOP | Graphics.LEFT);

        // Until the fade reports completion, only the title and bottom images are drawn and the
        // frame ends early.
        if (!fadeDone) {
            if (Transition.fade(g, 2)) {
                fadeDone = true;
            }
            return;
        }
        // On the second page the panel moves 4 pixels left per frame from the right edge and stops
        // at slideTargetX; with a 240-pixel screen and a 200-pixel panel it starts at 240 and
        // reaches 20 after 55 frames.
        if (pageIndex == 1) {
            // Slide the panel in from the right
            g.drawImage(panelImage, panelX, imageY, Graphics.TOP | Graphics.LEFT);
            if (panelX > slideTargetX) {
                panelX -= 4;
                if (panelX < slideTargetX) {
                    panelX = slideTargetX;
                }
            }
        }
        // Clip text area
        g.setClip(0, titleHeight, GameConfig.screenWidth, textAreaHeight);
        textBuffer = new StringBuffer(GameConfig.storyTexts[pageIndex]);
        lineCount = RichText.drawWrappedText(g, textBuffer.toString(),
                GameConfig.screenWidth / 2 - titleWidth / 2, pageScrollY, titleWidth);
        // Story text restarts from scrollBaseY once all its lines have risen above titleHeight.
        pageScrollY--;
        if (pageScrollY < titleHeight - lineCount * fontHeight) {
            pageScrollY = scrollBaseY;
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Draw buttons
        g.setColor(0xe5de1b);
        if (pageIndex == 0) {
            // 'Next Page'
            String text = "\u4E0B\u4E00\u9875";
            // The label position is computed once and reused on later pages.
            if (actionButtonX == 0) {
                actionButtonX = GameConfig.screenWidth - 7 - textFont.stringWidth(text);
                if (GameCanvasBase.softKeysSwapped) {
                    actionButtonX = 7;
                }
            }
            g.drawString(text, actionButtonX, GameConfig.screenHeight
                    - fontHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            // 'Skip'
            if (actionButtonX == 0) {
                actionButtonX = GameConfig.screenWidth - 7 - textFont.stringWidth("\u8df3\u8fc7");
                if (GameCanvasBase.softKeysSwapped) {
                    actionButtonX = 7;
                }
            }
            g.drawString("\u8df3\u8fc7", actionButtonX, GameConfig.screenHeight
                    - fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Switches to intro mode: clears the buttons, resets the fade, loads the intro images and
     * places the panel just off the right edge.
     */
    public final void initPage() {
        // Initializes first page of story
        showPage = false;
        setButtons(-1, -1);
        Transition.reset(false);

        titleImage = Assets.loadImage("ui_m14");
        titleWidth = titleImage.getWidth();
        titleHeight = titleImage.getHeight();
        panelImage = Assets.loadImage("ui_m11");
        panelWidth = panelImage.getWidth();
        panelHeight = panelImage.getHeight();
        panelCenterX = (GameConfig.screenWidth - panelWidth) / 2;
        panelX = GameConfig.screenWidth;
        imageY = 4;
        textAreaTop = imageY + fontHeight * 2 + titleImage.getHeight();
        scrollBaseY = 0; // Recalculated when drawing
    }

    public final void onKeyPressed(int keyCode, int actionType) {
        // A shown popup only gets dismissed; the input is not acted on.
        if (message != null) {
            message = null;
            return;
        }

        if (actionType == 99) { // Confirm
            // The level is not unlocked yet
            if (level.level > SaveData.readSavedLevel()) {
                message = "\u6B64\u5173\u5361\u8FD8\u672A\u5F00\u542F";
                return;
            }
            if (showPage) {
                hide();
                // The load slot is set before startLevel, with fromSave passed on.
                BattleScreen.loadSlot = level.level;
                level.startLevel(fromSave);
            }
        } else if (actionType == 98) { // Next page | Skip | Return
            if (!showPage) {
                // 98 moves from the first story page to the second and restarts its scroll; on the
                // second page it closes the dialog, plays the background sound and starts a new
                // battle screen.
                if (pageIndex == 0) {
                    pageIndex = 1;
                    pageScrollY = scrollBaseY;
                } else {
                    // Skip story
                    hide();
                    SoundPlayer.play("w_bg", -1);
                    BattleScreen battle = new BattleScreen();
                    battle.startGame(true);
                    Main.canvas.setScreen(battle);
                }
            } else if (!(Main.canvas.currentScreen instanceof BattleScreen)) {
                // Return to the menu
                openMenu();
            }
        } else if (actionType == 2) {
            // Actions 2 and 5 step to the previous or next level within 1 to 10, reloading the
            // title image and restarting the description scroll; they do nothing in intro mode.
            if (showPage && level.level > 1) {
                level.loadLevelConfig(level.prevLevel);
                titleImage = Assets.loadImage(level.title, false);
                textScrollY = scrollBaseY;
            }
        } else if (actionType == 5) {
            if (showPage && level.level < 10) {
                level.loadLevelConfig(level.nextLevel);
                titleImage = Assets.loadImage(level.title, false);
                textScrollY = scrollBaseY;
            }
        }
    }

    // Opens the menu screen
    public final void openMenu() {
        ScreenStack menuScene = new MenuScene(true);
        Main.canvas.setScreen(menuScene);
    }

    /**
     * Touches follow the same popup rule as keys; the soft-key areas are 42 by 24 pixels with
     * their top one font height above the screen bottom, and the arrow areas use the positions
     * from the last drawPage.
     */
    public final void onPointerPressed(int x, int y) {
        if (message != null) {
            message = null;
            return;
        }

        // Left soft key
        if (UiUtil.pointInRect(x, y, 7,
                GameConfig.screenHeight - fontHeight, 42, 24)) {
            if (!GameCanvasBase.softKeysSwapped) {
                onKeyPressed(-1, 99);
            } else {
                onKeyPressed(-1, 98);
            }
        } else if (UiUtil.pointInRect(x, y, GameConfig.screenWidth - 7 - 42,
                GameConfig.screenHeight - fontHeight, 42, 24)) {
            if (!GameCanvasBase.softKeysSwapped) {
                onKeyPressed(-1, 98);
            } else {
                onKeyPressed(-1, 99);
            }
        } else if (UiUtil.pointInRect(x, y, leftArrowX, topMargin, arrowWidth, arrowHeight)) {
            onKeyPressed(-1, 2);
        } else if (UiUtil.pointInRect(x, y, rightArrowX, topMargin, arrowWidth, arrowHeight)) {
            onKeyPressed(-1, 5);
        }
    }

    public final void update() {
        // Drops the images, the text buffer and any popup message.
        super.update();
        message = null;
        titleImage = null;
        arrowImage = null;
        textBuffer = null;
        panelImage = null;
        arrowImage = null;
    }
}
