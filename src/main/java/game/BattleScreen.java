/*
 * Runs the in-game play screen. It loads a map on a background thread while painting a progress
 * bar, then each frame paints the map, effects, HUD, rising tips and whichever dialog the numeric
 * state selects, and it routes key and pointer input by that same state. The state field is
 * written only by changeState and setState, and both post a type-1 event on EventBus with the old
 * and new values: 1 is play, 2 loading, 3 a banner, 4 a message box, 5 a choice, 6 the ending and
 * 9 the stage result. The static fields instance, hero, camera and dropHolders are shared with
 * other classes, and the loader threads report completion through loadProgress under this screen's
 * lock. Callers such as showMessage, showChoice, showStory, placeMonster and scatterMonsters set
 * fields or map objects that paintBackground then draws.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

/**
 * The constructor publishes the screen in the static instance field and dispose sets it back to
 * null. The screen also receives the in-game menu's item actions through onItemAction, because
 * showMenu registers it as the listener.
 */
public final class BattleScreen extends ScreenStack implements ItemActionListener {
    /**
     * Static handle to the live screen. placeMonster, scatterMonsters, spawnFireball, spawnArrows
     * and updateMonsterStates reach mapScene through it, so it must be set by the constructor
     * before they run and must not be used after dispose.
     */
    public static BattleScreen instance;
    /**
     * Indexes into ConfigTables.menuLabels for the captions of the left and right soft-key
     * buttons. They default to 2 and 7 and are exchanged when GameCanvasBase.softKeysSwapped is
     * set, which matches the way onPointerPressed exchanges the actions of the two buttons.
     */
    public int leftLabelIndex;
    public int rightLabelIndex;
    /**
     * Set by setSuspended. While true, checkMapEvent fires no map events.
     */
    public boolean suspended;
    /**
     * System.currentTimeMillis() of the last map event. triggerMapEvent compares it with the
     * current time to allow at most one event every 3000 ms, and it starts at 0, so the first
     * event is never held back.
     */
    public long lastMapEventTime;
    /**
     * Read by handleResultKey and drawResultScreen. A true value selects the win tallies and the
     * stage-cleared path, and handleResultKey clears it once a non-final pass has been
     * acknowledged.
     */
    public boolean stagePassed;
    /**
     * Animation frame for the rage fill in drawHud. It cycles 1, 2, 3, 1… once per painted HUD
     * frame, and the initial 0 becomes 1 on the first frame.
     */
    public int rageFrame;
    /**
     * Lazily created by getSprite. It holds one initialised sprite per file name for the life of
     * the screen, and nothing removes entries from it.
     */
    public Vector cachedSprites;
    public Image titleCenterImage;
    public Image titleDropImage;
    public Image titleScrollImage;
    public int titleWidth;
    public int titleHeight;
    public int titleScrollWidth;
    public int titleScrollHeight;
    /**
     * Positions for the ending animation. drawEnding moves titleDropX toward the centre,
     * titleScrollX toward the right edge and titleY upward.
     */
    public int titleDropX;
    public int titleScrollX;
    public int titleY;
    /**
     * Stays -1 until the ending text reaches its resting place. handleEndingKey ignores keys while
     * it is -1, and drawEnding swaps to the closing message 3000 ms after it is stamped.
     */
    public long exitTime = -1L;
    public Fireball fireball;
    public Monster monster;
    public Image abcTitleImage;
    public Image labelImage;
    public Image digitImage;
    public int abcFrameWidth;
    public int labelImageWidth;
    public int lineStep;
    public int digitWidth;
    public Sprite evalSprite;
    public Sprite specialAttackSprite;
    public int abcFrame;
    /**
     * Values shown on the win tallies, which drawResult counts up toward the hero's real figures
     * each frame.
     */
    public long shownScore = 0L;
    public int shownHits = 0;
    public int shownStreak = 0;
    public int shownTime;
    /**
     * Frame budget for the counting animation. After 35 frames drawResult sets all three shown
     * values straight to their targets, whatever they had reached.
     */
    public int showTimeMax = 35;
    public int loadingWidth = 0;
    public int loadingHeight = 0;
    /**
     * Horizontal insets used both to place the buttons, keys and skill sprites and to test pointer
     * hits on them. Drawing and hit testing must use the same values, or taps would miss the drawn
     * controls.
     */
    public int margin;
    public int rightMargin;
    public Image fillBloodImage;
    public int fillBloodWidth;
    public int messageTextWidth;
    public int state;
    public Sprite stageResultPanel;
    public Sprite redSkillSprite;
    public Sprite blueSkillSprite;
    public Sprite tipSprite;
    public int tipWidthOffset;
    public Image nameBgImage;
    public int nameBgHalfWidth;
    public int nameBgHeight;
    public Image bloodBarImage;
    public int bloodBarHeight;
    // 目标怪物
    public MapObject targetMonster;
    // 某个角色的头像ID
    public int headId;
    public Hostage hostage;
    /**
     * Page index of the passive choice text. handleChoiceKey advances it and resets it to 0 when
     * the box closes.
     */
    public int choiceScroll = 0;
    /**
     * Mode 1 is a passive text box that drawChoiceBox draws and fire pages through. Any other mode
     * opens a MessageBox through showChoiceBox, whose close code ends the choice.
     */
    public int choiceMode;
    /**
     * Result of the choice. Values 1 or 2 give the MessageBox its two buttons, and every close
     * path in this screen sets it to -1.
     */
    public int choiceResult;
    public Image buttonImage;
    public Image hdBarImage;
    public Image closeImage;
    public Image headImage;
    public Image targetIconImage;
    public int headWidth;
    public int headHeight;
    public Image heroImage;
    public Image flowerImage;
    public int flowerWidth;
    public int flowerHeight;
    public Image keyImage;
    public Image keyFontImage;
    public int keyHalfWidth;
    public int keyHeight;
    public int keyFontHalfWidth;
    public int keyFontHeight;
    public int buttonWidth;
    public int buttonHeight;
    public int hdBarWidth;
    public int hdBarHeight;
    public int closeImageHeight;
    /**
     * Created on the first kill streak together with hero.killDigitsImage, and made again whenever
     * that image is found null.
     */
    public static Sprite killSprite;
    public Random random = new Random();
    public MessageBox errorBox;
    public MessageBox leaveBox;
    public MessageBox choiceBox;
    public MessageBox deathBox;
    /**
     * Parallel to Hero.drops: element i of each belongs to the same drop. addDrop, drawDrops and
     * loadMapThread change both of them together.
     */
    public static Vector dropHolders = new Vector<>();
    public Image overlayImage;
    /**
     * The last Graphics passed to paintBackground. showChoiceBox measures text with it, so at
     * least one frame must have been painted before a non-passive choice opens.
     */
    public Graphics graphics;
    /**
     * Two text lines plus 8 px of padding above and below. drawMessageBox, onPointerPressed and
     * drawChoiceBox all place things by this height.
     */
    public int messageBoxHeight;
    public Image loadBarImage;
    public OptionMenu menuDialog;
    /**
     * Index into ConfigTables.tipTexts for the hint drawn under the loading bar. It starts at 0
     * and is picked at random each time a load completes, so the next load shows the new one.
     */
    public int tipIndex;
    /**
     * Message text in RichText's "ds:" … "|" form, built by showMessage and drawn by
     * drawMessageBox.
     */
    public StringBuffer messageBuffer;
    public Font font;
    public int fontHeight;
    /**
     * Current page of the message box. handleMessageKey advances it and closeMessage resets it to
     * 0.
     */
    public int messageScroll = 0;
    /**
     * Gates the page step in handleMessageKey. showMessage sets it, so the first press already
     * turns a page, and closeMessage clears it.
     */
    public boolean messageWaiting = false;
    // 消息框最大滚动次数
    public int messageMaxScroll;
    // 当前NPC名称
    public String headName;
    public String headPicName;
    /**
     * Strings shown one at a time above the hero. Each one rises for ten frames and is then
     * removed, so later entries wait their turn.
     */
    public Vector tipQueue = new Vector<>();
    // 飘字绘制的屏幕坐标X
    public int tipX;
    // 基准Y坐标
    public int tipBaseY;
    // 上升偏移量
    public int tipOffset;
    // 击杀数量数字的起始X坐标
    public int killCountX = 0;
    public String talkName;
    public String talkText;
    public int talkPosition;
    /**
     * Started by newGameThread and loadGameThread as soon as they launch their loader, and stopped
     * in dispose by setting running to false.
     */
    public Heartbeat heartbeat = Heartbeat.getInstance();
    public static Hero hero;
    public MapScene mapScene = new MapScene();
    public Task task = new Task();
    public EventBus eventBus = new EventBus();
    public static Camera camera;
    public boolean mapVisible = true;
    // Script variable "isHeroFirst": while set, the hostage takes no damage.
    public boolean heroFirst;
    // Script variable "firstLevel".
    public static int firstLevel;
    /**
     * Save slot passed to gameProgress.load by both the new-game and the load-game loaders.
     */
    public static int loadSlot = 1;
    public static SaveData gameProgress = new SaveData();
    // The game's help text, also shown by the main menu.
    public static final String HELP_TEXT = "<\u6e38\u620f\u73a9\u6cd5>\n\u73a9\u5bb6\u6bcf\u6210\u529f\u5b8c\u6210\u4e00\u4e2a\u5173\u5361\u5c31\u4f1a\u81ea\u52a8\u5f00\u542f\u4e0b\u4e00\u4e2a,\u73a9\u5bb6\u53ef\u4ee5\u81ea\u7531\u9009\u62e9\u5df2\u89e3\u9501\u7684\u5173\u5361\u8fdb\u884c\u6e38\u620f.\u901a\u8fc7\u5173\u5361\u4e2d\u654c\u4eba\u6389\u843d\u7684\u7269\u54c1\u6765\u63d0\u5347\u4e3b\u89d2\u80fd\u529b\u7b49,\u52aa\u529b\u63d0\u5347\u6b66\u5668\u719f\u7ec3\u5ea6,\u53ca\u65f6\u7948\u798f\u589e\u52a0\u6b66\u5668\u5c5e\u6027,\u8ba9\u6218\u6597\u66f4\u723d\u5feb\n"
            + "<\u5c4f\u5e55\u76f8\u5173>\n\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u7ad6\u5c4f\u8f6c\u6362,\u672c\u673a\u578b\u4e3a\u7ad6\u5c4f\n"
            + "<\u64cd\u4f5c\u65b9\u6cd5>\n\u952e\u76d82/4/8/6\u53ca\u5bfc\u822a\u952e\u4e3a\u65b9\u5411\u952e\uff0c1\u952e\u91ca\u653e\u9b45\u60d1\u6280\u80fd(\u4e0d\u7528\u6d88\u8017\u7269\u54c1,\u51b7\u5374\u65f6\u95f430\u79d2),\u6012\u6c14\u6ee1\u540e3\u952e\u91ca\u653e\u5fc5\u6740\n"
            + "<\u8865\u8840\u7cfb\u7edf>:\n\u6e38\u620f\u8865\u8840\u9700\u8981\u62fe\u53d6\u654c\u4eba\u6389\u843d\u7269\u54c1\u5373\u53ef\u8865\u8840,\u91cd\u65b0\u5f00\u542f\u5173\u5361\u6ee1\u72b6\u6001\n"
            + "<\u7948\u798f\u7cfb\u7edf>\n\u4e3a\u6b66\u5668\u7948\u798f\u9700\u8981\u82b1\u6389\u4e00\u5b9a\u6570\u91cf\u7684\u94f6\u4e24\uff0c\u6210\u529f\u5219\u4e3a\u6b66\u5668\u52a0\u4e0a\u968f\u673a\u5c5e\u6027\uff0c\u5931\u8d25\u540e\u94f6\u4e24\u4e0d\u8fd4\u8fd8\u5176\u4ed6\u5c5e\u6027\u6d88\u5931\uff0c\u5c5e\u6027\u6570\u91cf\u4e0d\u8d85\u8fc7\u6b66\u5668\u81ea\u8eab\u798f\u7f18\u6570\n"
            + "<\u5fc5\u6740\u6280\u80fd>\n\u4e0d\u540c\u7684\u6b66\u5668\u643a\u5e26\u4e0d\u540c\u7684\u5fc5\u6740\u6280";
    /**
     * Id of the map in play. enterMap sets it before loading and loadGameThread takes it from the
     * saved progress.
     */
    public int currentMapId = 1;
    private int dialogType;
    private String dialogText;
    private boolean dialogOpen;
    /**
     * Screen y of the first line of a type-1 story. It starts at the top of the lower 40 px band
     * and drops by scrollSpeed each frame until drawStory resets it.
     */
    private int scrollY;
    // 对话框正文总高度
    private int textBlockHeight = 0;
    /**
     * Pixels the type-1 story rises per frame. Each key repeat adds 1, and drawStory puts it back
     * to 3 when a scroll ends.
     */
    private int scrollSpeed = 3;
    private int textStartX = 0;
    private int textStartY = 0;
    // 当前已显示的字符索引
    private int dialogCharIndex = 0;
    // 文本的行数与列数
    private int[] textGrid;
    private Image bannerImage;
    /**
     * Animation mode for the state-3 banner. Only mode 0 makes drawScrollingImage draw anything.
     */
    private int bannerMode;
    /**
     * Right-hand tile position of the sliding banner. It grows by 8 px per frame and wraps back to
     * the screen width after passing twice the screen width.
     */
    private int bgScrollOffset;
    // 背景滚动动画是否已初始化
    private boolean bgScrollInit = false;
    /**
     * Bar value from 0 to 100. The value 100 is the signal from a loader thread that loading is
     * done, and paintBackground resets the field to 0 when it acts on that signal.
     */
    public int loadProgress = 0;
    public static Image dropShadowImage;
    public static int dropShadowWidth;
    public Vector effects;
    public int messageTextX;
    public int messageBoxY;
    /**
     * A full-screen fill color drawn over the map and the first effect pass. Any negative value,
     * such as the default -1, turns the fill off.
     */
    public int flashColor = -1;
    public int mapTintColor = -1;
    /**
     * When false, paintBackground skips drawHud, which also hides the target and hostage panels.
     */
    public boolean showHud = true;
    public TimedTask digitEffect;
    public TimedTask hitEffect;
    public TimedTask stunEffect;
    public TimedTask levelUpEffect;
    public TimedTask dieEffect;
    /**
     * While true, key presses in play are ignored, the HUD is not drawn and checkMapEvent fires
     * nothing.
     */
    public boolean paused = false;
    /**
     * Destination set by enterMap and read by loadMapThread's worker. The worker moves the hero to
     * x and y with this facing before the map loads.
     */
    public int pendingMapId;
    public int pendingMapX;
    public int pendingMapY;
    public int pendingMapFacing;
    /**
     * Ensures the loader thread starts only once per stay in state 2. enterMap and loadSavedGame
     * clear it, and paintBackground sets it right after starting a loader.
     */
    public boolean mapLoadStarted = false;
    /**
     * Selects the loader paintBackground starts: 0 is a new game, 1 restores a save and 2 changes
     * map.
     */
    public int loadMode = 0;

    /**
     * Creates the shared hero and camera, registers task and mapScene as EventBus listeners and
     * publishes the screen. A second construction replaces the static hero, camera and instance,
     * and it registers another task and mapScene as listeners.
     */
    public BattleScreen() {
        leftLabelIndex = 2;
        rightLabelIndex = 7;
        if (GameCanvasBase.softKeysSwapped) {
            leftLabelIndex = 7;
            rightLabelIndex = 2;
        }
        // Set globally before any music plays, so startGame and enterMap play this same track
        // looped.
        GameConfig.battleMusicId = "w_bg";
        hero = new Hero();
        camera = new Camera();
        instance = this;
        EventBus.addListener(task);
        EventBus.addListener(mapScene);
        // The story window lies between two black 40 px bands, so starting scrollY at the lower
        // band makes the text rise into view from the bottom edge.
        scrollY = GameConfig.screenHeight - 40;
    }

    /**
     * Loads the HUD images and caches their sizes for drawHud and drawMessageBox. paintBackground
     * calls it on the first frame outside loading and the ending, while buttonImage is still null.
     * The three sprites are created only if they are missing, so a repeated call keeps them.
     */
    public final void initRes() {
        fillBloodImage = Assets.loadImage("ui_fillblood");
        fillBloodWidth = fillBloodImage.getWidth();
        dropShadowImage = Assets.loadImage("ui_dropShadow");
        dropShadowWidth = dropShadowImage.getWidth();
        heroImage = Assets.loadImage("ui_hero", true);
        bloodBarImage = Assets.loadImage("ui_blood");
        bloodBarHeight = bloodBarImage.getHeight();
        nameBgImage = Assets.loadImage("ui_namebg");
        nameBgHalfWidth = nameBgImage.getWidth() / 2;
        nameBgHeight = nameBgImage.getHeight();
        buttonImage = Assets.loadImage("ui_button", true);
        hdBarImage = Assets.loadImage("ui_hdbg");
        closeImage = Assets.loadImage("ui_xc");
        buttonWidth = buttonImage.getWidth();
        buttonHeight = buttonImage.getHeight();
        hdBarWidth = hdBarImage.getWidth();
        hdBarHeight = hdBarImage.getHeight();
        closeImageHeight = closeImage.getHeight();
        flowerImage = Assets.loadImage("ui_flwx");
        flowerWidth = flowerImage.getWidth();
        flowerHeight = flowerImage.getHeight();
        keyImage = Assets.loadImage("ui_key");
        keyFontImage = Assets.loadImage("ui_keyfont");
        keyFontHalfWidth = keyFontImage.getWidth() / 2;
        keyFontHeight = keyFontImage.getHeight();
        keyHalfWidth = keyImage.getWidth() / 2;
        keyHeight = keyImage.getHeight();
        if (redSkillSprite == null) {
            redSkillSprite = new Sprite();
            redSkillSprite.setAttribute("afile", "ahongsehuomiao");
            // Each skill sprite is centred horizontally over its soft-key button at the bottom
            // edge: the red one on the right, the blue one on the left.
            redSkillSprite.setX(GameConfig.screenWidth - buttonWidth / 2 - rightMargin);
            redSkillSprite.setY(GameConfig.screenHeight - buttonHeight);
            redSkillSprite.init();
        }
        if (blueSkillSprite == null) {
            blueSkillSprite = new Sprite();
            blueSkillSprite.setAttribute("afile", "lansehuomiao");
            blueSkillSprite.setX(buttonWidth / 2 + margin);
            blueSkillSprite.setY(GameConfig.screenHeight - buttonHeight);
            blueSkillSprite.init();
        }
        if (tipSprite == null) {
            tipSprite = new Sprite();
            tipSprite.setAttribute("afile", "tishi");
            tipSprite.setX(GameConfig.screenWidth - 14);
            tipSprite.setY(GameConfig.screenHeight);
            tipSprite.init();
            // Stored so drawMessageBox can leave room for the tip sprite when it sizes the message
            // text width.
            tipWidthOffset = tipSprite.getWidth();
        }
    }

    /**
     * Writes the new state and posts a type-1 Params event with both states as decimal strings
     * under "old" and "new", for example "2" and "1" when loading ends. The caller supplies the
     * old value here, where setState reads it from state.
     */
    public final void changeState(int newState, int oldState) {
        state = newState;
        Params event;
        (event = new Params()).type = 1;
        event.setParam("old", new StringBuffer().append("").append(oldState).toString());
        event.setParam("new", new StringBuffer().append("").append(newState).toString());
        EventBus.dispatch(event);
    }

    /**
     * Posts the same event as changeState, but reads the old value from state before overwriting
     * it, so listeners always see the real transition.
     */
    public final void setState(int newState) {
        int oldState = state;
        state = newState;
        Params event;
        (event = new Params()).type = 1;
        event.setParam("old", new StringBuffer().append("").append(oldState).toString());
        event.setParam("new", new StringBuffer().append("").append(newState).toString());
        EventBus.dispatch(event);
    }

    /**
     * 屏幕绘制
     */
    public final void paintBackground(Graphics g) {
        // Stores the Graphics so that showChoiceBox, which takes no Graphics parameter, can
        // measure text with the one used by the most recent frame.
        this.graphics = g;
        // 初始化 font, fontHeight和消息框高度
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
            messageBoxHeight = fontHeight * 2 + 16; // 底部对话框高度
            messageTextX = 7; // 左边距
            messageBoxY = GameConfig.screenHeight - messageBoxHeight; // 对话框Y坐标
        }
        // 状态2：加载
        if (state == 2) {
            // Until the entry fade completes, only the fade is drawn and no loader starts. The
            // loader begins on the first frame after Transition.fadeIn turns true.
            if (!Transition.fadeIn) {
                Transition.fade(g, 1);
                return;
            }
            if (!mapLoadStarted) {
                // The target and the escort belong to the map being left.
                clearTarget();
                hostage = null;
                // Only the values 0, 1 and 2 start a loader. With any other value no thread runs,
                // loadProgress never reaches 100, and the screen stays in the loading state.
                if (loadMode == 0) {
                    newGameThread();
                } else if (loadMode == 1) {
                    loadGameThread();
                } else if (loadMode == 2) {
                    loadMapThread();
                }
                mapLoadStarted = true; // 标记加载流程已启动
            }
            // 加载完成
            if (loadProgress == 100) {
                // A full bar is drawn for this one frame. Then the camera takes the loaded map as
                // its viewport and snaps onto the hero before play (state 1) begins, so the first
                // play frame is already centred.
                drawLoading(g, loadProgress);
                camera.setViewport(mapScene);
                camera.snapTo(hero);
                changeState(1, 2);
                // Resets the bar so the next load starts empty. loadBarImage is dropped, and
                // drawLoading loads it again the next time it is needed.
                loadProgress = 0;
                loadBarImage = null;
                // nextInt can be negative, so the absolute value of the remainder keeps the index
                // within 0..length-1. For example, -7 % 5 is -2, which gives index 2.
                tipIndex = Math.abs(random.nextInt() % ConfigTables.tipTexts.length);
                return;
            }
            // While waiting, the bar cycles 0,5,...,95 and wraps back to 0. It never lands on 100
            // by itself, so only the loader thread can end the loading state. The loader writes
            // 100 under the same lock, so this step never overwrites or wraps it.
            synchronized (this) {
                if (loadProgress != 100) {
                    loadProgress += 5;
                    if (loadProgress >= 100) {
                        loadProgress = 0;
                    }
                }
            }
            drawLoading(g, loadProgress);
            return;
        }
        // The ending replaces the whole frame, so the map, HUD and dialogs are not drawn in state
        // 6.
        if (state == 6) {
            drawEnding(g);
            return;
        }
        if (buttonImage == null) {
            initRes();
        }
        // 绘制地图图层
        mapScene.paint(g, GameConfig.screenWidth, GameConfig.screenHeight);
        // effects stays null until the first addEffect, hence the null test in the loop condition.
        // When drawTransition removes the current element, the next one slides into slot i and is
        // skipped for the rest of this pass.
        for (int i = 0; effects != null && i < effects.size(); i++) {
            Transition effect;
            // First pass: every effect except types 3, 4 and 6 is drawn under the HUD and
            // dialogs. Those three types are drawn last, in the pass after the dialogs.
            if ((effect = (Transition) effects.elementAt(i)).type != 3 && effect.type != 4 && effect.type != 6) {
                drawTransition(g, effect);
            }
        }
        // 全屏染色覆盖
        if (flashColor >= 0) {
            g.setColor(flashColor);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        // Drawn before the HUD, so the HUD covers the streak counter wherever the two overlap.
        drawKillCount(g);
        if (showHud) {
            drawHud(g);
        }
        // 主角头顶的飘字
        if (tipQueue.size() > 0) {
            // A tip moves up 2 px before each draw, so it is drawn ten times at offsets 2 to 20.
            // On the next frame, with the offset at 20, it is removed instead of drawn, and the
            // following tip starts again from 0.
            if (tipOffset < 20) {
                tipOffset += 2;
                String tip = (String) tipQueue.elementAt(0);
                int tipWidth = font.stringWidth(tip);
                // Both coordinates are in screen space (map position minus camera). The text is
                // centred on the hero, starts 56 px plus one font height above him and rises by
                // tipOffset.
                tipX = hero.getX() - camera.x - tipWidth / 2;
                tipBaseY = hero.getY() - camera.y - fontHeight - 56 - tipOffset;
                // Two copies in different colors, the first drawn one pixel higher, so the upper
                // copy shows as an edge above the main text. The color is then reset to 0 for
                // later drawing.
                g.setColor(16726329);
                g.drawString(tip, tipX, tipBaseY - 1, 20);
                g.setColor(16775225);
                g.drawString(tip, tipX, tipBaseY, 20);
                g.setColor(0);
            } else {
                tipQueue.removeElementAt(0);
                tipOffset = 0;
            }
        }
        // 绘制对话框
        if (state == 4) {
            drawMessageBox(g);
        } else if (state == 5) {
            drawChoiceBox(g);
        } else if (state == 3) {
            drawScrollingImage(g, bannerImage, -bannerImage.getWidth(),
                    GameConfig.screenHeight / 2 - bannerImage.getHeight() / 2, bannerMode);
        }
        // dialogOpen is kept apart from state, so a story draws over the map and HUD in any state
        // that reaches this point.
        if (dialogOpen) {
            drawStory(g);
        }
        // Second pass: fades (3, 4) and type 6 go on top of everything drawn this frame.
        for (int i = 0; effects != null && i < effects.size(); i++) {
            Transition effect;
            if ((effect = (Transition) effects.elementAt(i)).type == 3 || effect.type == 4 || effect.type == 6) {
                drawTransition(g, effect);
            }
        }
        // Once the box has closed (closeTimer set), only a confirm (5) leaves to the main menu.
        if (leaveBox != null && leaveBox.closeTimer != 0) {
            if (leaveBox.closeTimer == 5) {
                exitToMenu();
            }
            leaveBox = null; // 关闭对话框
        }
        // The hero-death box: confirm pays for the revive. Back leaves to the main menu inside
        // MessageBox, through returnToMenu, which a paid revive clears.
        if (deathBox != null && deathBox.closeTimer != 0) {
            if (deathBox.closeTimer == 5) {
                RewardDispatch.start(1, 0);
            }
            deathBox = null;
        }
        // A pending payment result (revive, shop) is applied once it arrives.
        RewardDispatch.finish();
        // Drawn last, over the HUD and map. showResult has already hidden the map objects.
        if (state == 9) {
            drawResultScreen(g);
        }
    }

    public final void onTick() {
        // Camera and map updates are skipped while loading, because a loader thread may be
        // clearing or filling mapScene at the same time.
        if (state == 2) {
            return;
        }
        // The camera moves first, so the map's visible window for this tick is computed from the
        // updated camera before map events and the death check run.
        camera.update();
        mapScene.updateView(camera.x, camera.y, GameConfig.screenWidth, GameConfig.screenHeight);
        checkMapEvent();
        // The hero's death (state 4) is not reported by its own hit handlers, so it is checked here.
        if (hero.getActionId() == 4) {
            onDefeat();
        }
    }

    /**
     * A positive mapScene.dropFlyType names this map's recurring event code. The code is passed on
     * only while the game is neither paused nor suspended, and triggerMapEvent applies its own
     * 3-second limit.
     */
    public final void checkMapEvent() {
        int code;
        if ((code = mapScene.dropFlyType) > 0 && !paused && !suspended) {
            triggerMapEvent(code);
            return;
        }
    }

    // 地图事件每3秒最多触发一次：11放火球，12放箭
    public final void triggerMapEvent(int code) {
        if (System.currentTimeMillis() - lastMapEventTime > 3000L) {
            switch (code) {
                case 11:
                    spawnFireball();
                    break;
                case 12:
                    spawnArrows();
                    break;
                default:
                    break;
            }
            // The clock restarts even for a code with no case. For example, code 13 spawns nothing
            // but still blocks the next event for 3000 ms.
            lastMapEventTime = System.currentTimeMillis();
        }
    }

    /**
     * Only the result screen (9) and play (1) take key presses.
     */
    public final void onKeyPressed(int keyCode, int action) {
        if (state == 9) {
            handleResultKey(keyCode, action);
            return;
        }
        // In play, input is dropped while paused or while the hero's action id is 4, the value
        // onTick treats as dead.
        if (state == 1 && !paused && hero.getActionId() != 4) {
            if (action == 99) {
                showMenu();
                return;
            }
            // Action 99 opens the in-game menu and consumes the key. Action 98 opens a ShopScreen
            // in mode 1 and still passes the key on to the hero.
            if (action == 98) {
                new ShopScreen(null, 1).show();
            }
            hero.keyDown(action, keyCode);
            return;
        }
    }

    /**
     * Either soft key (action 98 or 99) leaves the result screen. The result images are then
     * dropped, so the next showResult loads them again.
     */
    public final void handleResultKey(int keyCode, int action) {
        if (action == 99 || action == 98) {
            if (this.stagePassed) {
                if (isFinalMap()) {
                    // A pass on the final map goes to the ending (6) and skips the return to play
                    // and the image cleanup below.
                    changeState(6, 9);
                    return;
                }
                // Hero stats are reset and the clear is recorded before stagePassed is cleared. A
                // failure only records itself, and both paths then return to play.
                hero.resetStats();
                gameProgress.onStageCleared();
                this.stagePassed = false;
            } else {
                gameProgress.onStageFailed();
            }
            setState(1);
            overlayImage = null;
            abcTitleImage = null;
            labelImage = null;
            digitImage = null;
            if (evalSprite != null) {
                evalSprite.unload();
            }
            if (stageResultPanel != null) {
                stageResultPanel.unload();
            }
        }
    }

    /**
     * Releases are routed in priority order. An open story takes every release first, then the
     * message box (4), banner (3), play (1), choice (5) and ending (6). Other states ignore
     * releases.
     */
    public final void onKeyReleased(int keyCode, int action) {
        if (dialogOpen) {
            handleStoryKey(keyCode, action);
            return;
        }
        if (state == 4) {
            handleMessageKey(keyCode, action);
            return;
        }
        // Fire ends the CG banner; the script's playCg waits for the change from state 3.
        if (state == 3 && action == 8) {
            setState(1);
            return;
        }
        if (state == 1) {
            hero.keyUp(keyCode, action);
            return;
        }
        if (state == 5) {
            handleChoiceKey(keyCode, action);
            return;
        }
        if (state == 6) {
            handleEndingKey(keyCode, action);
        }
    }

    public final void onKeyRepeated(int keyCode, int action) {
        if (dialogOpen) {
            // Each repeat while a story is open speeds the scroll by 1 px per frame. The speed
            // persists until drawStory resets it to 3 at the end of a type-1 scroll.
            scrollSpeed++;
        }
    }

    /**
     * Fire (action 8) closes the story at once and broadcasts event 32, the same code drawStory
     * sends when a scroll ends, so listeners get one close signal either way. The reveal index is
     * reset so the next story starts from its first character.
     */
    public final void handleStoryKey(int keyCode, int action) {
        if (action == 8) {
            dialogOpen = false;
            EventBus.broadcast(32);
            setState(1);
            dialogCharIndex = 0;
        }
    }

    /**
     * Maps touches onto key paths. A tap inside the message box acts as key 35. Any tap on the
     * result or ending screen acts as action 99. In play, the two soft buttons and the two skill
     * keys act as their keys.
     */
    public final void onPointerPressed(int x, int y) {
        if (state == 4) {
            if (UiUtil.pointInRect(x, y, 0, GameConfig.screenHeight - messageBoxHeight, GameConfig.screenWidth, messageBoxHeight)) {
                handleMessageKey(35, -1);
            }
            return;
        }
        if (state == 9) {
            handleResultKey(-1, 99);
            return;
        }
        if (state == 6) {
            handleEndingKey(-1, 99);
            return;
        }
        if (state != 1) {
            return;
        }
        // The left button sends action 99 (menu) normally and 98 when the soft keys are swapped.
        // The right button does the opposite, so each button keeps the action its caption shows.
        if (UiUtil.pointInRect(x, y, margin, GameConfig.screenHeight - buttonHeight, buttonWidth, buttonHeight)) {
            if (GameCanvasBase.softKeysSwapped) {
                onKeyPressed(0, 98);
                return;
            }
            onKeyPressed(0, 99);
            return;
        }
        if (UiUtil.pointInRect(x, y, GameConfig.screenWidth - buttonWidth - rightMargin, GameConfig.screenHeight - buttonHeight, buttonWidth,
                buttonHeight)) {
            if (GameCanvasBase.softKeysSwapped) {
                onKeyPressed(0, 99);
                return;
            }
            onKeyPressed(0, 98);
            return;
        }
        // The skill key areas sit above the buttons and are half the key image wide. The left one
        // sends key code 49 and the right one 51, each with action -1.
        if (UiUtil.pointInRect(x, y, margin, GameConfig.screenHeight - buttonHeight - keyHeight, keyHalfWidth, keyHeight)) {
            hero.keyDown(-1, 49);
            return;
        }
        if (UiUtil.pointInRect(x, y, GameConfig.screenWidth - keyHalfWidth - rightMargin, GameConfig.screenHeight - buttonHeight - keyHeight,
                keyHalfWidth, keyHeight)) {
            hero.keyDown(-1, 51);
            return;
        }
        // Any other tap in play goes to the hero in map coordinates: the screen point plus the
        // camera offset.
        hero.onPointerPressed(x + camera.x, y + camera.y);
    }

    /**
     * In the choice state, a release pages a passive box the way fire does. A MessageBox-backed
     * choice is closed when the box reports close code 5 or 6. The release is then always passed
     * to the hero in screen coordinates.
     */
    public final void onPointerReleased(int x, int y) {
        if (state == 5) {
            if (choiceMode == 1) {
                handleChoiceKey(0, 8);
            } else if (choiceBox.closeTimer != 5 && choiceMode != 1) {
                if (choiceBox.closeTimer == 6) {
                    choiceResult = -1;
                    choiceMode = 0;
                    changeState(1, 5);
                }
            } else {
                choiceResult = -1;
                choiceMode = 0;
                changeState(1, 5);
            }
        }
        hero.onKeyReleased(x, y);
    }

    /**
     * Plays the battle music looped (-1). A new game, or a save whose start reports failure,
     * enters loading with loader 0.
     */
    public final void startGame(boolean newGame) {
        SoundPlayer.play(GameConfig.battleMusicId, -1);
        if (newGame || !loadSavedGame()) {
            loadProgress = 0;
            loadMode = 0;
            setState(2);
        }
    }

    /**
     * Only queues loader 1, which loadGameThread runs once paintBackground sees the fade finished.
     * It returns false only if setState throws, so startGame normally takes this path for a saved
     * game.
     */
    public final boolean loadSavedGame() {
        try {
            loadProgress = 0;
            loadMode = 1;
            mapLoadStarted = false;
            setState(2);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the hero, map objects and task into one open SaveStore, then closes it and records
     * the save in gameProgress. If any step throws, the rest, including closeStore and
     * onGameSaved, is skipped and the error is only printed.
     */
    public final void saveGame() {
        try {
            SaveStore.openStore();
            hero.save();
            mapScene.saveObjects();
            task.save();
            SaveStore.closeStore();
            gameProgress.onGameSaved();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the bottom bar: the menu button, the portrait panel with the HP and rage bars,
     * filler tiles up to the right button, and the two skill keys above the buttons. Nothing is
     * drawn while paused or on the result screen.
     */
    public final void drawHud(Graphics graphics) {
        if (!paused && state != 9) {
            graphics.setColor(0);
            int barWidth = GameConfig.screenWidth - 2 * buttonWidth - margin - rightMargin;
            int flowerSpace = barWidth - hdBarWidth;
            // Ceiling division, so the filler always reaches the right button. For example, with
            // 100 px of space and 30 px tiles there are 4 tiles; the fourth would end at 120 >
            // 100, so it is drawn flush against the right button.
            int flowerCount = flowerSpace % flowerWidth == 0 ? flowerSpace / flowerWidth
                    : flowerSpace / flowerWidth + 1;
            for (int n = 0; n < flowerCount; n++) {
                if ((n + 1) * flowerWidth > flowerSpace) {
                    graphics.drawImage(flowerImage, GameConfig.screenWidth - buttonWidth - flowerWidth - rightMargin,
                            GameConfig.screenHeight - flowerHeight, 20);
                } else {
                    graphics.drawImage(flowerImage, margin + buttonWidth + hdBarWidth + n * flowerWidth,
                            GameConfig.screenHeight - flowerHeight, 20);
                }
            }
            // The left button is drawn at x 0, while its hit area in onPointerPressed starts at
            // margin.
            graphics.drawImage(buttonImage, 0, GameConfig.screenHeight - buttonHeight, 20);
            graphics.drawImage(buttonImage, GameConfig.screenWidth - buttonWidth - rightMargin, GameConfig.screenHeight - buttonHeight, 20);
            graphics.drawString(ConfigTables.menuLabels[leftLabelIndex],
                    0 + buttonWidth / 2 - font.stringWidth(ConfigTables.menuLabels[leftLabelIndex]) / 2,
                    GameConfig.screenHeight - buttonHeight / 2 - fontHeight / 2, 20);
            graphics.drawString(ConfigTables.menuLabels[rightLabelIndex],
                    GameConfig.screenWidth - buttonWidth / 2 - font.stringWidth(ConfigTables.menuLabels[rightLabelIndex]) / 2 - rightMargin,
                    GameConfig.screenHeight - buttonHeight / 2 - fontHeight / 2, 20);
            int keyFontY = GameConfig.screenHeight - buttonHeight - keyHeight / 2 - keyFontHeight / 2;
            Assets.drawClippedFrame(graphics, keyImage, 0, GameConfig.screenHeight - buttonHeight - keyHeight, 2, 1, 1, 0);
            // Each skill sprite is drawn between the key background and its glyph, and only while
            // the skill is available (charm ready, or enough anger).
            if (hero.isCharmReady() && blueSkillSprite != null) {
                blueSkillSprite.paint(graphics, 0, 0);
            }
            Assets.drawClippedFrame(graphics, keyFontImage, keyHalfWidth / 2 - keyFontHalfWidth / 2 + margin, keyFontY, 2, 1,
                    1, 0);
            Assets.drawClippedFrame(graphics, keyImage, GameConfig.screenWidth - keyHalfWidth - rightMargin,
                    GameConfig.screenHeight - buttonHeight - keyHeight, 2, 1, 0, 0);
            if (hero.hasEnoughAnger() && redSkillSprite != null) {
                redSkillSprite.paint(graphics, 0, 0);
            }
            Assets.drawClippedFrame(graphics, keyFontImage, GameConfig.screenWidth - keyHalfWidth / 2 - keyFontHalfWidth / 2 - rightMargin,
                    keyFontY, 2, 1, 0, 0);
            int panelX = 0 + buttonWidth;
            int panelWidth = GameConfig.screenWidth - 2 * buttonWidth - margin - rightMargin;
            graphics.drawImage(hdBarImage, panelX, GameConfig.screenHeight - hdBarHeight, 20);
            graphics.drawImage(heroImage, panelX, GameConfig.screenHeight - hdBarHeight, 20);
            int barX = panelX + hdBarWidth;
            int frameWidth = panelWidth - hdBarWidth;
            UiUtil.drawHorizontalRepeat(graphics, barX, GameConfig.screenHeight - closeImageHeight - flowerHeight, frameWidth, closeImage, -1);
            // The fill area is the frame width less 8 px of padding on each side, and both bars
            // start 8 px in from the frame.
            int fillWidth = frameWidth - 16;
            // 血条
            int hpX = barX + 8;
            int hpY = GameConfig.screenHeight - flowerHeight - 14;
            // HP is shown by clipping a tiled full-width fill to hp/maxHp of the width. For
            // example, fillWidth 100 with hp 30 of 120 gives a 25 px clip. maxHp must be positive.
            graphics.setClip(hpX, hpY, hero.hp * fillWidth / hero.maxHp, 7);
            // One extra tile covers the remainder of the division, and the clip trims any
            // overhang.
            int tiles = fillWidth / fillBloodWidth + 1;
            for (int n = 0; n < tiles; n++) {
                Assets.drawClippedFrame(graphics, fillBloodImage, hpX + n * fillBloodWidth, hpY, 1, 4, 0, 0);
            }
            // 怒气条
            int rageX = barX + 8;
            int rageY = GameConfig.screenHeight - flowerHeight - 7;
            // Anger is on a 0 to 100 scale, so anger 50 fills half of fillWidth.
            graphics.setClip(rageX, rageY, hero.anger * fillWidth / 100, 7);
            // The rage row passes rageFrame (1 to 3) in the argument where the HP row passes 0, so
            // the rage fill changes frame every painted HUD frame.
            if (rageFrame < 3) {
                rageFrame++;
            } else {
                rageFrame = 1;
            }
            for (int n = 0; n < tiles; n++) {
                Assets.drawClippedFrame(graphics, fillBloodImage, rageX + n * fillBloodWidth, rageY, 1, 4, 0, rageFrame);
            }
            // The clip is restored before the target and hostage panels, which draw outside the
            // bar area.
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            drawTargetInfo(graphics);
            drawHostageInfo(graphics);
            return;
        }
    }

    /**
     * Top-right panel for the current target, shown while the target exists, is not dirty and is
     * not in action 4. The name is drawn right-aligned just left of the panel.
     */
    public final void drawTargetInfo(Graphics graphics) {
        if (targetMonster != null && !targetMonster.dirty && targetMonster.getActionId() != 4) {
            int x = GameConfig.screenWidth - hdBarWidth;
            graphics.drawImage(hdBarImage, x, 0, 20);
            graphics.drawImage(targetIconImage, x + 1, 1, 20);
            graphics.setColor(15730953);
            graphics.drawString(targetMonster.name,
                    x - font.stringWidth(targetMonster.name), fontHeight, 20);
            graphics.setColor(0);
            int barWidth = 60;
            // Targets of type 4 get a 100 px bar instead of 60.
            if (targetMonster.type == 4) {
                barWidth = 100;
            }
            UiUtil.drawHorizontalRepeat(graphics, x - barWidth, 0, barWidth, bloodBarImage, -1);
            graphics.setColor(15730953);
            // The fill is hp × (barWidth − 10) / maxHp wide, inset 5 px. For example, a 60 px bar
            // with hp 45 of 90 fills 25 px.
            graphics.fillRect(x - barWidth + 5, 2, targetMonster.hp * (barWidth - 10) / targetMonster.maxHp,
                    bloodBarHeight - 4);
            graphics.setColor(0);
        }
    }

    /**
     * Label and bar sit one font height above the bottom panel. They are shown only while a
     * hostage exists and is not in action 4.
     */
    public final void drawHostageInfo(Graphics graphics) {
        if (hostage != null && hostage.getActionId() != 4) {
            graphics.setColor(0);
            int labelWidth = font.stringWidth("\u4eba\u8d28:");
            int y = GameConfig.screenHeight - hdBarHeight - fontHeight;
            graphics.drawString("\u4eba\u8d28:", 0, y, 20);
            graphics.setColor(15730953);
            int barY = y + (fontHeight / 2 - bloodBarHeight / 2);
            // The fill scales to at most 50 px inside the 60 px frame, starting 5 px in, so full
            // health leaves 5 px on each side.
            int fill = hostage.hp * 50 / hostage.maxHp;
            UiUtil.drawHorizontalRepeat(graphics, labelWidth, barY, 60, bloodBarImage, -1);
            graphics.setColor(15730953);
            graphics.fillRect(labelWidth + 5, barY + 2, fill, bloodBarHeight - 4);
            graphics.setColor(0);
        }
    }

    /**
     * Builds the nine numbered entries. handleMenuItem matches the chosen label text exactly, so a
     * label changed here must be changed there too. The menu reports back through onItemAction
     * because its listener is this screen.
     */
    public final void showMenu() {
        String[] items = {"1\u4eba\u7269", "2\u7948\u798f", "3\u6210\u5c31", "4\u5546\u5e97", "5\u5546\u57ce",
                "6\u8bbe\u7f6e", "7\u5730\u56fe", "8\u79bb\u5f00", "9\u9000\u51fa"};
        menuDialog = new OptionMenu(null, items, 3);
        menuDialog.fiveKeyEnabled = 1;
        menuDialog.iconIndex = 5;
        menuDialog.setButtons(0, 1);
        menuDialog.listener = this;
        menuDialog.show();
    }

    /**
     * Draws the name tab, the panel, the speaker portrait and one page of wrapped text, paging by
     * whole view heights. Each frame it also recomputes messageMaxScroll, which handleMessageKey
     * uses to choose between turning a page and closing.
     */
    public final void drawMessageBox(Graphics graphics) {
        graphics.setColor(0);
        try {
            // Nothing is drawn once the page index passes the last page. While messageMaxScroll is
            // still 0, before the first measurement, drawing never stops.
            if (messageMaxScroll > 0 && messageScroll > messageMaxScroll - 1) {
                return;
            }
            if (font == null) {
                font = graphics.getFont();
                fontHeight = font.getHeight();
            }
            if (messageTextWidth == 0) {
                // The text width leaves room for the portrait frame, the tip sprite and 21 px of
                // padding. It is computed once and then kept.
                messageTextWidth = GameConfig.screenWidth - 21 - hdBarWidth - tipWidthOffset;
            }
            int lines = RichText.measureWrappedLines(graphics, messageBuffer.toString(), messageTextWidth);
            UiUtil.drawHorizontalRepeat(graphics, 0, messageBoxY - nameBgHeight, 14 + nameBgHalfWidth * 2 + font.stringWidth(headName),
                    nameBgImage, -1);
            graphics.drawString(headName, nameBgHalfWidth + 7, messageBoxY - nameBgHeight / 2 - fontHeight / 2, 20);
            UiUtil.drawPanel(graphics, 0, messageBoxY, GameConfig.screenWidth, messageBoxHeight);
            if (headImage != null) {
                graphics.drawImage(hdBarImage, 7, messageBoxY + 4, 20);
                graphics.drawRegion(headImage, 0, 0, headWidth, headHeight, 2, 7 + hdBarWidth / 2 - headWidth / 2,
                        messageBoxY + 4 + hdBarHeight / 2 - headHeight / 2, 20);
            }
            int viewHeight = messageBoxHeight - 16;
            graphics.setClip(messageTextX, messageBoxY + 8, GameConfig.screenWidth, viewHeight);
            // Each page shifts the text up by exactly one view height. For example, with a 30 px
            // view, page 2 draws from 60 px above the text top.
            int textY = messageBoxY + 8 - messageScroll * viewHeight;
            graphics.setColor(0);
            RichText.drawWrappedText(graphics, messageBuffer.toString(), messageTextX + hdBarWidth + 7, textY,
                    messageTextWidth);
            int textHeight;
            int pages = (textHeight = lines * fontHeight) / viewHeight;
            // Page count is the ceiling of text height over view height. For example, 5 lines of
            // 12 px in a 24 px view gives 60/24, rounded up to 3 pages.
            messageMaxScroll = textHeight % viewHeight == 0 ? pages : pages + 1;
            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            if (tipSprite != null) {
                // The tip sprite is moved into the lower quarter of the message box each frame
                // before it is painted.
                tipSprite.setY(GameConfig.screenHeight - messageBoxHeight / 4);
                tipSprite.paint(graphics, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the MessageBox for a non-passive choice. Its height is 56 px plus the wrapped line
     * count times the font height plus half a line, and the same "ds:" … "|" text is used for
     * measuring and for the box.
     */
    public final void showChoiceBox() {
        int height = 56 + RichText.measureWrappedLines(graphics,
                new StringBuffer().append("ds:").append(talkText).append("|").toString(), GameConfig.talkBoxWidth) * fontHeight
                + fontHeight / 2;
        graphics.setColor(0);
        choiceBox = new MessageBox(null, 7, talkName,
                new StringBuffer().append("ds:").append(talkText).append("|").toString(), GameConfig.screenWidth, height);
        // Choice results 1 and 2 give the box its two buttons; other values leave the box's
        // defaults.
        if (choiceResult == 1 || choiceResult == 2) {
            choiceBox.setButtons(0, 1);
        }
        if (choiceMode == 1) {
            choiceBox.closeOnSelect = true;
        }
        choiceBox.show();
    }

    /**
     * Draws only in passive mode (1). paintBackground calls it for state 5 in every mode, so it
     * returns at once for boxes that showChoiceBox opened.
     */
    public final void drawChoiceBox(Graphics graphics) {
        if (choiceMode != 1) {
            return;
        }
        int lines = RichText.measureWrappedLines(graphics,
                new StringBuffer().append("ds:").append(talkText).append("|").toString(), GameConfig.talkBoxWidth);
        // 4 px of padding above and below the wrapped text.
        int boxHeight = 8 + lines * fontHeight;
        int boxWidth;
        // The width is capped to GameConfig.talkBoxWidth when the text plus its 14 pixels of padding
        // would exceed it.
        if ((boxWidth = font.stringWidth(talkText) + 14) - 14 > GameConfig.talkBoxWidth) {
            boxWidth = GameConfig.talkBoxWidth;
        }
        // The box is centred by default. Position 1 moves it down by one message-box height, and
        // position 2 pins its top one message-box height above the bottom edge.
        int boxX = GameConfig.screenWidth / 2 - boxWidth / 2;
        int boxY = GameConfig.screenHeight / 2 - boxHeight / 2;
        // Like drawMessageBox, this rewrites the shared messageMaxScroll each frame, and
        // handleChoiceKey compares choiceScroll against it.
        if (talkPosition == 1) {
            boxY = messageBoxHeight;
        } else if (talkPosition == 2) {
            boxY = GameConfig.screenHeight - messageBoxHeight;
        }
        graphics.setColor(5188112);
        UiUtil.drawDimmedBox(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(255, 255, 255);
        int viewHeight = boxHeight - 8;
        graphics.setClip(boxX, boxY + 4, boxWidth, viewHeight);
        int textY = boxY + 4 - choiceScroll * viewHeight;
        RichText.drawWrappedText(graphics, new StringBuffer().append("ds:").append(talkText).append("|").toString(),
                boxX + 7, textY, boxWidth);
        int textHeight = lines * fontHeight;
        messageMaxScroll = textHeight % viewHeight == 0 ? textHeight / viewHeight : textHeight / viewHeight + 1;
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Key 35 or action 99 turns a page while pages remain and closes on the last one; action 98
     * closes at once; other keys do nothing. For example, with 3 pages the presses go to page 1,
     * then page 2, then close.
     */
    public final void handleMessageKey(int keyCode, int action) {
        try {
            if (keyCode != 35 && action != 99) {
                if (action == 98) {
                    closeMessage();
                }
            } else if (messageScroll < messageMaxScroll - 1) {
                if (messageWaiting) {
                    messageScroll++;
                }
                messageWaiting = true;
            } else {
                closeMessage();
            }
        } catch (Exception e) {
            // Any exception is reported in a MessageBox titled messageBug showing its message, and
            // the state stays 4.
            errorBox = new MessageBox(null, 3, "messageBug", e.getMessage());
            errorBox.show();
        }
    }

    /**
     * Returns to play with the page reset to 0. The portrait is dropped, and showMessage loads a
     * new one for the next speaker.
     */
    public final void closeMessage() {
        changeState(1, 4);
        messageWaiting = false;
        messageScroll = 0;
        headImage = null;
    }

    /**
     * Keys are ignored until exitTime is stamped. After that either soft key stops the music,
     * saves the game and replaces this screen with the main menu.
     */
    public final void handleEndingKey(int keyCode, int action) {
        if (action == 99 || action == 98) {
            if (exitTime == -1L) {
                return;
            }
            SoundPlayer.stop();
            saveGame();
            Main.canvas.setScreen(new MenuScene(true));
        }
    }

    /**
     * In passive mode (1), fire pages through the text and on the last page returns to play with
     * mode and page reset; other actions are ignored. For example, with messageMaxScroll 2 the
     * first press goes to page 1 and the second closes.
     */
    public final void handleChoiceKey(int keyCode, int action) {
        if (choiceMode == 1) {
            switch (action) {
                case 8:
                    if (choiceScroll < messageMaxScroll - 1) {
                        choiceScroll++;
                        return;
                    }
                    changeState(1, 5);
                    choiceMode = 0;
                    choiceScroll = 0;
                    return;
                default:
                    return;
            }
        }
        // Outside passive mode, the box's own close code decides. Codes 5 and 6 both close with
        // choiceResult -1. Otherwise the box stays open.
        if (choiceBox.closeTimer != 5 && (choiceMode != 1 || action != 8)) {
            if (choiceBox.closeTimer == 6) {
                choiceResult = -1;
                choiceMode = 0;
                changeState(1, 5);
            }
            return;
        }
        choiceResult = -1;
        choiceMode = 0;
        changeState(1, 5);
    }

    /**
     * Prepares the message box and enters state 4. Object id -1 uses a fixed name with the
     * ui_taizi portrait. A found Sprite supplies its name and headPicName portrait. Any other id
     * leaves headName and headImage as they were.
     */
    public final void showMessage(int objectId, int mode, String text) {
        try {
            // Set first, so the first key press in the new box turns a page.
            messageWaiting = true;
            Sprite speaker = (Sprite) mapScene.findObject(objectId);
            // The lookup runs even for -1. If it throws, for example when the object is not a
            // Sprite, the message is abandoned, state stays as it was and talkText is not updated.
            if (objectId == -1) {
                headName = "\u592a\u5b50";
                headImage = Assets.loadImage("ui_taizi");
            } else if (speaker != null) {
                headName = speaker.name;
                headPicName = speaker.getProperty("headPicName");
                headImage = Assets.loadImage(headPicName);
            }
            if (headImage != null) {
                headWidth = headImage.getWidth();
                headHeight = headImage.getHeight();
            }
            messageBuffer = new StringBuffer();
            // Text that already contains a "ds:" marker is kept as given; anything else is wrapped
            // in "ds:" … "|" for RichText.
            if (text.indexOf("ds:") >= 0) {
                messageBuffer.append(text);
            } else {
                messageBuffer.append("ds:");
                messageBuffer.append(text);
                messageBuffer.append("|");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        this.talkText = text;
        setState(4);
    }

    /**
     * Stores the text and placement and enters state 5. For any mode but 1 it opens the MessageBox
     * at once, while mode 1 is drawn each frame by drawChoiceBox.
     */
    public final void showChoice(int position, String talkName, String talkText, int mode) {
        talkPosition = position;
        this.talkName = talkName;
        this.talkText = talkText;
        choiceMode = mode;
        setState(5);
        if (choiceMode != 1) {
            showChoiceBox();
        }
    }

    /**
     * Queues a map change handled by loadMapThread. currentMapId takes the new id before the map
     * has loaded, and the hero's state is reset if a hero exists.
     */
    public final void enterMap(int mapId, int x, int y, int facing, int extra) {
        loadProgress = 0;
        SoundPlayer.play(GameConfig.battleMusicId, -1);
        setState(2);
        // Sets the task's field z to "1" before the load starts.
        task.setField("z", "1");
        this.pendingMapId = mapId;
        currentMapId = this.pendingMapId;
        pendingMapX = x;
        pendingMapY = y;
        pendingMapFacing = facing;
        // Cleared so paintBackground starts loadMapThread once the fade completes.
        mapLoadStarted = false;
        loadMode = 2;
        if (hero != null) {
            hero.resetState();
        }
    }

    // 在新线程中加载地图
    public final void loadMapThread() {
        // Map resources are named "m" plus the id, for example "m12" for map 12, and read as
        // resource kind 5.
        final String mapName = new StringBuffer().append("m").append(pendingMapId).toString();
        new Thread(new Runnable() {
            public final void run() {
                // Drops left from the previous map are cleared from both parallel vectors
                // together.
                if (BattleScreen.dropHolders.size() > 0) {
                    BattleScreen.dropHolders.removeAllElements();
                    Hero.drops.removeAllElements();
                }
                BattleScreen.hero.setX(pendingMapX);
                BattleScreen.hero.setY(pendingMapY);
                BattleScreen.hero.setDirection(pendingMapFacing);
                BattleScreen.hero.resumeTimer();
                mapScene.clear();
                System.gc();
                // A failed parse is only printed. loadProgress still reaches 100, and play resumes
                // on whatever mapScene holds after clear.
                byte[] data = ResourceLoader.get().readBytes(5, mapName);
                try {
                    mapScene.load(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                synchronized (BattleScreen.this) {
                    loadProgress = 100;
                }
            }
        }).start();
    }

    /**
     * Builds a new game off the paint thread. It loads the shared effects, runs the "game" script
     * and its initGame function, initializes the hero, reads progress for loadSlot and loads that
     * map. A missing script is only printed, and any exception skips the remaining steps but still
     * lets loading complete.
     */
    public final void newGameThread() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    loadEffects();
                    GameScript script;
                    if ((script = GameScript.loadScriptCached("game", true)) != null) {
                        script.execute();
                        script.callFunction("initGame", new Vector<>());
                    } else {
                        System.out.println("\u6e38\u620f\u521d\u59cb\u5316\u9519\u8bef");
                    }
                    BattleScreen.hero.initialize();
                    BattleScreen.gameProgress.load(BattleScreen.loadSlot);
                    byte[] data = ResourceLoader.get().readBytes(5,
                            new StringBuffer().append("m").append(BattleScreen.gameProgress.mapId).toString());
                    mapScene.load(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                loadProgress = 99;
                // A new game always starts with the hero facing direction 51.
                BattleScreen.hero.setDirection(51);
                synchronized (BattleScreen.this) {
                    loadProgress = 100;
                }
            }
        }).start();
        // Runs on the calling paint thread immediately after the worker starts, not after loading
        // has finished.
        heartbeat.start();
    }

    /**
     * Restores a save: shared effects, the hero, the task, progress for loadSlot, then the saved
     * map and its saved objects. A hero or task created here replaces a missing one before loading
     * into it.
     */
    public final void loadGameThread() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    loadEffects();
                    if (BattleScreen.hero == null) {
                        BattleScreen.hero = new Hero();
                    }
                    // The store is opened here and closed once the map is loaded.
                    SaveStore.openStore();
                    BattleScreen.hero.load();
                    // The hero is always restored at full health, whatever hp the save held.
                    BattleScreen.hero.hp = BattleScreen.hero.maxHp;
                    if (task == null) {
                        task = new Task();
                    }
                    task.load();
                    BattleScreen.gameProgress.load(BattleScreen.loadSlot);
                    // currentMapId follows the saved progress, so later code sees the restored
                    // map's id.
                    currentMapId = BattleScreen.gameProgress.mapId;
                    byte[] data;
                    // The map is cleared and loaded only when bytes came back. A null or empty
                    // read leaves the previous map in place.
                    if ((data = ResourceLoader.get().readBytes(5,
                            new StringBuffer().append("m").append(BattleScreen.gameProgress.mapId).toString())) != null
                            && data.length > 0) {
                        mapScene.clear();
                        try {
                            mapScene.load(data);
                            mapScene.loadObjects();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // As for a new game, loadProgress reaches 100 even with no map bytes or a failed
                // hero or task load, so the screen leaves the loading state either way.
                SaveStore.closeStore();
                synchronized (BattleScreen.this) {
                    loadProgress = 100;
                }
            }
        }).start();
        heartbeat.start();
    }

    /**
     * Loads the ui1023 banner image again on every call and shows it in state 3 until fire ends
     * it. Only bannerMode 0 makes it slide across.
     */
    public final void showBanner(int mode, String text) {
        bannerImage = Assets.loadImage("ui1023");
        setState(3);
        this.bannerMode = mode;
    }

    /**
     * Type 0 reveals the text one character per frame in vertical columns, and type 1 scrolls it
     * up the screen. drawStory runs every frame while dialogOpen is true.
     */
    public final void showStory(int type, String text) {
        dialogType = type;
        this.dialogText = text;
        // The grid is measured again from this story's text on its first frame.
        textGrid = null;
        dialogOpen = true;
    }

    // 剧情文字：类型0逐字竖排显示，类型1整屏向上滚动
    public final void drawStory(Graphics graphics) {
        int color = graphics.getColor();
        int height = graphics.getFont().getHeight();
        // One more character each frame, so a type-0 reveal takes as many frames as the text has
        // characters. Type 1 always draws the full text.
        if (dialogCharIndex < dialogText.length()) {
            dialogCharIndex++;
        }
        String shown = dialogText.substring(0, dialogCharIndex);
        // The grid is measured once from the full text, so the layout does not shift while
        // characters appear. showStory resets it, so each story is measured from its own text.
        if (textGrid == null) {
            // Measured in mode 0: textGrid[0] is the characters per column and textGrid[1] the
            // number of columns.
            textGrid = measureText(dialogText, 0);
        }
        if (dialogType == 0) {
            drawVerticalText(graphics, shown, 0);
            return;
        }
        if (dialogType == 1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setColor(10048339);
            // The window is filled with a solid background before the bands and text are drawn.
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // The block rises scrollSpeed pixels every frame, whether or not a key is held.
            scrollY -= scrollSpeed;
            graphics.setColor(255, 255, 255);
            Vector lines = RichText.splitToVector(dialogText, '|');
            int lineX = 0;
            if (lines != null) {
                // Lines are split on '|', and the whole block is centred horizontally by its
                // widest line.
                textBlockHeight = height * lines.size();
                int maxWidth = UiUtil.maxStringWidth(graphics, lines);
                lineX = GameConfig.screenWidth / 2 - maxWidth / 2;
            }
            graphics.setColor(0, 0, 0);
            // Black bands 40 px high at the top and bottom, with the text clipped to the space
            // between them.
            graphics.fillRect(0, 0, GameConfig.screenWidth, 40);
            graphics.fillRect(0, GameConfig.screenHeight - 40, GameConfig.screenWidth, 40);
            graphics.setClip(0, 40, GameConfig.screenWidth, GameConfig.screenHeight - 80);
            graphics.setColor(255, 255, 255);
            for (int n = 0; n < lines.size(); n++) {
                int lineY = scrollY + n * height;
                String line = (String) lines.elementAt(n);
                // A line whose top is above the upper band, or less than one line height above the
                // lower band, is drawn in a second color while it crosses a band.
                if (GameConfig.screenHeight - 40 - lineY < height || lineY < 40) {
                    graphics.setColor(14537426);
                }
                graphics.drawString(line, lineX, lineY, 20);
                graphics.setColor(255, 255, 255);
            }
            // The scroll ends once the last line has risen past the top band. For example, 5 lines
            // of 16 px (80 px) end when scrollY drops below −40.
            if (scrollY < 40 - textBlockHeight) {
                scrollY = GameConfig.screenHeight - 40;
                dialogOpen = false;
                EventBus.broadcast(32);
                scrollSpeed = 3;
                dialogCharIndex = 0;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(color);
        }
    }

    // 按'|'分列（模式0，从右到左竖排）或分行（模式1，横排）绘制文字
    public final void drawVerticalText(Graphics graphics, String text, int mode) {
        if (text != null && !text.equals("")) {
            Font textFont;
            int height = (textFont = graphics.getFont()).getHeight();
            int charWidth = textFont.stringWidth("\u5bbd");
            // Block size uses 10 px gaps between cells. For example, 3 columns of 16 px characters
            // give 3·16 + 2·10 = 68 px.
            int blockWidth = textGrid[1] * charWidth + (textGrid[1] - 1) * 10;
            int blockHeight = textGrid[0] * height + (textGrid[0] - 1) * 10;
            if (mode == 0) {
                // Mode 0 starts at the rightmost column: the right edge of the centred block minus
                // one character width. Each '|' then moves one column left.
                textStartX = GameConfig.screenWidth / 2 + blockWidth / 2 - charWidth;
                textStartY = GameConfig.screenHeight / 2 - blockHeight / 2;
            } else if (mode == 1) {
                textStartX = GameConfig.screenWidth / 2 - blockWidth / 2;
                textStartY = GameConfig.screenHeight / 2 - blockHeight / 2;
            }
            int x = textStartX;
            int y = textStartY;
            StringBuffer buffer = new StringBuffer(text);
            if (mode == 0) {
                int count = 0;
                while (buffer.length() > 0) {
                    String rest;
                    // 124 is '|'. In mode 0 it starts a new column at the top, one character width
                    // plus 10 px to the left.
                    if ((rest = buffer.toString()).indexOf(124) == 0) {
                        y = textStartY;
                        x = x - 10 - charWidth;
                        buffer.delete(0, 1);
                        continue;
                    }
                    String ch = rest.substring(0, 1);
                    // The count runs across all columns, so a character stays at its column top
                    // only when the count is a multiple of textGrid[0]. The layout therefore needs
                    // every column to hold textGrid[0] characters.
                    if (count % textGrid[0] != 0) {
                        y = y + 10 + height;
                    }
                    buffer.delete(0, 1);
                    graphics.drawString(ch, x, y, 20);
                    count++;
                }
            } else if (mode == 1) {
                int count = 0;
                while (buffer.length() > 0) {
                    String rest;
                    if ((rest = buffer.toString()).indexOf(124) == 0) {
                        // In mode 1 a '|' starts a new row, one line height plus 10 px lower, at
                        // the block's left edge.
                        y = y + 10 + height;
                        x = textStartX;
                        buffer.delete(0, 1);
                        continue;
                    }
                    String ch = rest.substring(0, 1);
                    // The horizontal counterpart: rows are laid out correctly only when every row
                    // holds textGrid[1] characters.
                    if (count % textGrid[1] != 0) {
                        x = x + 10 + charWidth;
                    }
                    buffer.delete(0, 1);
                    graphics.drawString(ch, x, y, 20);
                    count++;
                }
            }
            return;
        }
        // Null or empty text draws nothing and is only logged.
        DebugLog.log(new StringBuffer().append("\u5b57\u7b26\u4e32\u4e3a\u7a7a:").append(text).toString());
    }

    /**
     * Draws only in mode 0. It tiles the image leftward from bgScrollOffset and moves 8 px right
     * each frame. For example, with a 240 px screen and a 100 px image, the first frame uses 3
     * tiles plus one at offset 140, and the next frame uses 2 tiles plus one at 148.
     */
    public final void drawScrollingImage(Graphics graphics, Image image, int x, int y, int mode) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        if (mode == 0) {
            // The tile count is the ceiling of offset over width, enough to fill from the leading
            // tile back to the left edge.
            int count = bgScrollOffset % width == 0 ? bgScrollOffset / width : bgScrollOffset / width + 1;
            if (!bgScrollInit) {
                count = GameConfig.screenWidth % width == 0 ? GameConfig.screenWidth / width : GameConfig.screenWidth / width + 1;
                bgScrollOffset = GameConfig.screenWidth - width;
            }
            for (int n = 0; n < count; n++) {
                graphics.drawImage(image, bgScrollOffset - (n + 1) * width, y, 20);
            }
            graphics.drawImage(image, bgScrollOffset, y, 20);
            bgScrollOffset += 8;
            if (bgScrollOffset > 2 * GameConfig.screenWidth) {
                bgScrollOffset = GameConfig.screenWidth;
            }
        }
        // Set even in other modes, so later calls take the count from the current offset instead
        // of the first-frame setup.
        bgScrollInit = true;
    }

    // 统计'|'分隔的文本尺寸，返回{行数, 列数}
    public final int[] measureText(String text, int mode) {
        StringBuffer buffer = new StringBuffer(text);
        int[] size = new int[2];
        int rows = 0;
        int cols = 0;
        if (mode == 0) {
            rows = 0;
            cols = 1;
            while (buffer.length() > 0) {
                if (buffer.toString().indexOf(124) == 0) {
                    buffer.delete(0, 1);
                    cols++;
                    rows = 0;
                    continue;
                }
                rows++;
                buffer.delete(0, 1);
            }
        } else if (mode == 1) {
            rows = 1;
            cols = 0;
            while (buffer.length() > 0) {
                if (buffer.toString().indexOf(124) == 0) {
                    rows++;
                    cols = 0;
                    buffer.delete(0, 1);
                    continue;
                }
                cols++;
                buffer.delete(0, 1);
            }
        }
        size[0] = rows;
        size[1] = cols;
        return size;
    }

    /**
     * Types 3 and 4 add fades and set the shared Transition.fadeIn to their starting side. Type 6
     * adds a corner effect. Types 1 and 2 do nothing, -1 is logged, and any other type is ignored.
     */
    public final void showEffect(int type) {
        if (type == -1) {
            DebugLog.log("ShowEffect error");
            return;
        }
        if (type == 1) {
            return;
        }
        if (type == 3) {
            Transition effect = new Transition(3);
            // A type-3 fade starts with finished false. drawTransition marks it done once
            // Transition.fadeIn turns true.
            Transition.fadeIn = false;
            addEffect(effect);
            return;
        }
        if (type == 4) {
            Transition effect = new Transition(4);
            // A type-4 fade starts with finished true. It is done once Transition.fadeIn turns
            // false again.
            Transition.fadeIn = true;
            addEffect(effect);
            return;
        }
        if (type == 2) {
            return;
        }
        if (type == 6) {
            addEffect(new Transition(6));
        }
    }

    /**
     * Type 3 fades with mode 1 until fadeIn turns true, and type 4 fades with mode 2 until it
     * turns false. This method never sets finished for type 6, which draws its corners every
     * frame.
     */
    public final void drawTransition(Graphics graphics, Transition effect) {
        if (effect.type != 1 && effect.type != 2) {
            if (effect.type == 3) {
                if (!effect.finished) {
                    Transition.fade(graphics, 1);
                    if (Transition.fadeIn) {
                        effect.finished = true;
                    }
                }
            } else if (effect.type == 4) {
                if (!effect.finished) {
                    Transition.fade(graphics, 2);
                    if (!Transition.fadeIn) {
                        effect.finished = true;
                    }
                }
            } else if (effect.type == 6) {
                effect.drawCorners(graphics);
            }
        }
        // A finished effect posts a type-4 event with its type under "idx", then removes itself
        // from effects. Removing inside paint's loop shifts later elements down by one.
        if (effect.finished) {
            Params event;
            (event = new Params()).type = 4;
            // The event carries the effect's type as text, for example "3", so listeners can tell
            // which effect has ended.
            event.setParam("idx", new StringBuffer().append(effect.type).append("").toString());
            EventBus.dispatch(event);
            removeEffect(effect);
        }
    }

    /**
     * Creates the list on first use, which is why paintBackground's loops test effects for null.
     */
    public final void addEffect(Transition effect) {
        if (effects == null) {
            effects = new Vector<>();
        }
        effects.addElement(effect);
    }

    public final void removeEffect(Transition effect) {
        effects.removeElement(effect);
    }

    /**
     * Places one map object from string parameters: index, kind, objectId, script, x and y. Both
     * coordinates must be positive. An unparsable kind is logged, and an index that fails to parse
     * becomes -1.
     */
    public final void placeMonster(Vector params) {
        String indexText = UiUtil.getStringAt(params, 0);
        String kindText = UiUtil.getStringAt(params, 1);
        String objectId = UiUtil.getStringAt(params, 2);
        String script = UiUtil.getStringAt(params, 3);
        int objX = UiUtil.parseIntOr(UiUtil.getStringAt(params, 4), -1);
        int objY = UiUtil.parseIntOr(UiUtil.getStringAt(params, 5), -1);
        int index = UiUtil.parseIntOr(indexText, -1);
        int kind;
        if ((kind = UiUtil.parseIntOr(kindText, -1)) == -1) {
            DebugLog.log("monsterDistribute error");
            return;
        }
        // Kinds 4 and 5 build an enemy Actor with rolled drops; kinds 2, 9 and 10 build a plain
        // widget of that kind from the table row; every other kind places nothing.
        if (objX > 0 && objY > 0) {
            if (kind != 2 && kind != 9 && kind != 10) {
                if (kind == 5 || kind == 4) {
                    String[][] objectQuery = {{"objectId", "1", "=", objectId, "", ""}};
                    Vector objectRows = UiUtil.loadIndexedTable(ConfigTables.monsterTablePath, objectQuery, 1);
                    String[][] itemQuery = {{"type", "", "=", "5", "", ""}, {"takeWay", "", "&", "4", "", ""}};
                    Vector itemRows = UiUtil.loadIndexedTable(ConfigTables.drugTablePath, itemQuery, -1);
                    String[][] equipQuery = {{"id", "", ">", "0", "", ""}, {"takeWay", "", "&", "4", "", ""}};
                    Vector equipRows = UiUtil.loadIndexedTable(ConfigTables.equipTablePath, equipQuery, -1);
                    // Both enemy kinds are created as widget type 5, and their own kind is stored
                    // in type afterwards.
                    Actor enemy = (Actor) Widget.createByType(5);
                    int dropType = 2;
                    String[] keys = (String[]) objectRows.elementAt(0);
                    String[] values = (String[]) objectRows.elementAt(1);
                    for (int n = 0; n < values.length; n++) {
                        // Row 0 of each result holds column names and row 1 the values. dropType
                        // is taken out instead of being set on the enemy, and it defaults to 2,
                        // the only value that rolls drops.
                        if (keys[n].equals("dropType")) {
                            dropType = UiUtil.parseIntOr(values[n], 2);
                        } else {
                            enemy.setAttribute(keys[n], values[n]);
                        }
                    }
                    // Row data is applied after the table attributes and before the position is
                    // set.
                    mapScene.applyRowData(enemy);
                    enemy.setX(objX);
                    enemy.setY(objY);
                    // The index is stored as a short and the kind as a byte, so out-of-range
                    // values wrap.
                    enemy.objectId = (short) index;
                    enemy.script = script;
                    enemy.type = (byte) kind;
                    // 掉落：银两、装备、附加属性
                    if (dropType == 2) {
                        // Money (50 to 100) and a potion each get an independent chance(20) roll.
                        // The potion is copied from a random data row of the item query, rows 1 to
                        // size−1.
                        if (UiUtil.chance(20)) {
                            enemy.dropMoney = UiUtil.randomRange(50, 100);
                        }
                        if (UiUtil.chance(20)) {
                            String[] itemKeys = (String[]) itemRows.elementAt(0);
                            String[] itemValues = (String[]) itemRows.elementAt(UiUtil.randomRange(1, itemRows.size() - 1));
                            enemy.dropPotion = new Consumable();
                            for (int n = 0; n < itemValues.length; n++) {
                                // A fieldNameEx column holds an attribute name as its value, and
                                // the next column holds that attribute's value, so n skips ahead
                                // one column.
                                if (itemKeys[n].startsWith("fieldNameEx")) {
                                    Consumable consumable = enemy.dropPotion;
                                    String key = itemValues[n];
                                    n++;
                                    consumable.setAttribute(key, itemValues[n]);
                                } else {
                                    enemy.dropPotion.setAttribute(itemKeys[n], itemValues[n]);
                                }
                            }
                        }
                        if (UiUtil.chance(0)) {
                            String[] equipKeys = (String[]) equipRows.elementAt(0);
                            String[] equipValues = (String[]) equipRows.elementAt(UiUtil.randomRange(1, equipRows.size() - 1));
                            enemy.dropEquipment = new Equipment();
                            for (int n = 0; n < equipValues.length; n++) {
                                enemy.dropEquipment.setAttribute(equipKeys[n], equipValues[n]);
                            }
                        }
                    }
                    // The table rows are emptied once the enemy has its attributes, before init
                    // and placement.
                    if (objectRows != null) {
                        objectRows.removeAllElements();
                    }
                    if (itemRows != null) {
                        itemRows.removeAllElements();
                    }
                    if (equipRows != null) {
                        equipRows.removeAllElements();
                    }
                    System.gc();
                    enemy.init();
                    // Layer 3 holds the live map objects; updateMonsterStates and the spawners use
                    // the same layer.
                    instance.mapScene.addObjectToLayer(3, enemy);
                }
                return;
            }
            // For kinds 2, 9 and 10 every column, dropType included, becomes an attribute, and no
            // drops are rolled.
            String[][] query = {{"objectId", "", "=", objectId, "", ""}};
            Vector rows = UiUtil.loadIndexedTable(ConfigTables.monsterTablePath, query, 1);
            Widget object = Widget.createByType(kind);
            String[] keys = (String[]) rows.elementAt(0);
            String[] values = (String[]) rows.elementAt(1);
            for (int n = 0; values != null && n < values.length; n++) {
                object.setAttribute(keys[n], values[n]);
            }
            object.setX(objX);
            object.setY(objY);
            object.objectId = (short) index;
            object.script = script;
            object.type = (byte) kind;
            object.init();
            instance.mapScene.addObjectToLayer(3, object);
            return;
        }
        DebugLog.log(new StringBuffer().append("monsterDistribute  error objX=").append(objX).append(" objY=").append(objY)
                .toString());
    }

    // 在指定区域内随机分布若干怪物，避开障碍
    public final void scatterMonsters(Vector params) {
        // Parameters are objectId, count and the area's x, y, width and height. The row comes from
        // the map's spawnInfo when present (its header plus the first row whose column 0 equals
        // objectId), otherwise from the monster table.
        String objectId = UiUtil.getStringAt(params, 0);
        int count = UiUtil.parseIntOr(UiUtil.getStringAt(params, 1), -1);
        int areaX = UiUtil.parseIntOr(UiUtil.getStringAt(params, 2), -1);
        int areaY = UiUtil.parseIntOr(UiUtil.getStringAt(params, 3), -1);
        int areaWidth = UiUtil.parseIntOr(UiUtil.getStringAt(params, 4), -1);
        int areaHeight = UiUtil.parseIntOr(UiUtil.getStringAt(params, 5), -1);
        Vector objectRows = new Vector<>();
        if (instance.mapScene.spawnInfo != null) {
            objectRows.addElement(instance.mapScene.spawnInfo.elementAt(0));
            for (int i = 1; i < instance.mapScene.spawnInfo.size(); i++) {
                String[] row;
                if ((row = (String[]) instance.mapScene.spawnInfo.elementAt(i)) != null && row[0].equals(objectId)) {
                    objectRows.addElement(row);
                    break;
                }
            }
        } else {
            String[][] query = {{"objectId", "1", "=", objectId, "", ""}};
            objectRows = UiUtil.loadIndexedTable(ConfigTables.monsterTablePath, query, 1);
        }
        // Fewer than two rows means no data row matched, so nothing is placed.
        if (objectRows.size() < 2) {
            return;
        }
        Vector enemies = new Vector<>();
        // The potion query is cached on the map, so repeated scatters skip it.
        if (instance.mapScene.dropConfigs == null) {
            String[][] query = {{"type", "", "=", "5", "", ""}, {"takeWay", "", "&", "4", "", ""}};
            instance.mapScene.dropConfigs = UiUtil.loadIndexedTable(ConfigTables.drugTablePath, query, -1);
        }
        // Each enemy is built from the same row, so all of them share its attributes and only
        // position and drops differ.
        for (int i = 0; i < count; i++) {
            Actor enemy = (Actor) Widget.createByType(5);
            int dropType = 2;
            String[] keys = (String[]) objectRows.elementAt(0);
            String[] values = (String[]) objectRows.elementAt(1);
            for (int n = 0; n < values.length; n++) {
                if (keys[n].equals("dropType")) {
                    dropType = UiUtil.parseIntOr(values[n], 2);
                } else {
                    enemy.setAttribute(keys[n], values[n]);
                }
            }
            mapScene.applyRowData(enemy);
            Bounds bounds = enemy.getBounds();
            int tries;
            // Tries up to 1000 random top-left corners for the bounds inside the area. The enemy
            // is centred on the first one where checkCollision returns 0.
            for (tries = 0; tries < 1000; tries++) {
                bounds.x = (short) UiUtil.randomRange(areaX, areaX + areaWidth);
                bounds.y = (short) UiUtil.randomRange(areaY, areaY + areaHeight);
                if (MapScene.checkCollision(bounds) == 0) {
                    enemy.setX(bounds.x + bounds.width / 2);
                    enemy.setY(bounds.y + bounds.height / 2);
                    break;
                }
            }
            // If all 1000 tries collide, the enemy is dropped after a printed message, so fewer
            // than count enemies may appear.
            if (tries >= 1000) {
                System.out.println("\u5206\u5e03\u5931\u8d25");
            } else {
                // Same money and potion rolls as placeMonster, but the potion rows come from the
                // map's cached drop configs and there is no equipment roll.
                if (dropType == 2) {
                    if (UiUtil.chance(20)) {
                        enemy.dropMoney = UiUtil.randomRange(50, 100);
                    }
                    if (UiUtil.chance(20)) {
                        String[] itemKeys = (String[]) instance.mapScene.dropConfigs.elementAt(0);
                        int row = UiUtil.randomRange(1, instance.mapScene.dropConfigs.size() - 1);
                        String[] itemValues = (String[]) instance.mapScene.dropConfigs.elementAt(row);
                        enemy.dropPotion = new Consumable();
                        for (int n = 0; n < itemValues.length; n++) {
                            if (itemKeys[n].startsWith("fieldNameEx")) {
                                Consumable consumable = enemy.dropPotion;
                                String key = itemValues[n];
                                n++;
                                consumable.setAttribute(key, itemValues[n]);
                            } else {
                                enemy.dropPotion.setAttribute(itemKeys[n], itemValues[n]);
                            }
                        }
                    }
                }
                enemies.addElement(enemy);
            }
        }
        if (objectRows != null) {
            objectRows.removeAllElements();
        }
        // Enemies are initialised and added to layer 3 only after every position has been chosen.
        for (int i = 0; i < enemies.size(); i++) {
            Widget object;
            (object = (Widget) enemies.elementAt(i)).init();
            instance.mapScene.addObjectToLayer(3, object);
        }
        enemies.removeAllElements();
    }

    /**
     * Items with null or empty text are ignored. Keys 0–9 (48–57), * (42) and # (35) select at
     * once; any other key selects only with action 8 or 99.
     */
    public final void onItemAction(Label item, int keyCode, int action) {
        if (item == null) {
            return;
        }
        String label;
        if ((label = item.text) != null && !label.equals("")) {
            switch (keyCode) {
                case 35:
                case 42:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    handleMenuItem(item);
                    return;
                default:
                    if (action == 8 || keyCode == 53 || action == 99) {
                        handleMenuItem(item);
                    }
                    return;
            }
        }
    }

    /**
     * Dispatches on the exact label text built by showMenu. Entries 1 and 2 open WeaponBlessScreen
     * in modes 3 and 4, 4 and 5 open ShopScreen in modes 2 and 1, 8 asks to confirm leaving and 9
     * pushes an ExitDialog. Each opened dialog has the menu as its parent.
     */
    public final void handleMenuItem(Label item) {
        String label;
        if ((label = item.text).equals("1\u4eba\u7269")) {
            new WeaponBlessScreen(menuDialog, 3).show();
            return;
        }
        if (label.equals("2\u7948\u798f")) {
            new WeaponBlessScreen(menuDialog, 4).show();
            return;
        }
        if (label.equals("3\u6210\u5c31")) {
            Dialog dialog;
            (dialog = new TaskPanel(menuDialog)).setButtons(-1, 1);
            dialog.show();
            return;
        }
        if (label.equals("4\u5546\u5e97")) {
            new ShopScreen(menuDialog, 2).show();
            return;
        }
        if (label.equals("5\u5e2e\u52a9")) {
            Dialog dialog;
            (dialog = new MessageBox(menuDialog, 2, "",
                    HELP_TEXT)).iconIndex = 4;
            dialog.show();
            return;
        }
        if (label.equals("6\u8bbe\u7f6e")) {
            new VolumeScreen(menuDialog).show();
            return;
        }
        if (label.equals("7\u5730\u56fe")) {
            new BossRoomPanel(menuDialog).show();
            return;
        }
        if (label.equals("8\u79bb\u5f00")) {
            // leaveBox is polled by paintBackground, which leaves for the menu only when the box
            // closes with code 5.
            leaveBox = new MessageBox(menuDialog, 3, "", "ds:\u786e\u8ba4\u56de\u4e3b\u83dc\u5355?|");
            leaveBox.iconIndex = 11;
            leaveBox.setButtons(0, 1);
            leaveBox.show();
            return;
        }
        if (label.equals("9\u9000\u51fa")) {
            // Pushed through this class's pushDialog, so the map objects are hidden while the exit
            // dialog is up.
            pushDialog(new ExitDialog(menuDialog, 6));
            return;
        }
        if (label.equals("5\u5546\u57ce")) {
            new ShopScreen(menuDialog, 1).show();
        }
    }

    /**
     * Saves first, so the save reflects the current state before the main menu replaces this
     * screen.
     */
    public final void exitToMenu() {
        saveGame();
        Main.canvas.setScreen(new MenuScene(true));
    }

    /**
     * Releases the screen's resources and stops the heartbeat. loadEffects must have run first,
     * because its effects are unloaded without null checks.
     */
    public final void dispose() {
        // Every effect created in loadEffects is released here.
        digitEffect.unload();
        hitEffect.unload();
        stunEffect.unload();
        levelUpEffect.unload();
        dieEffect.unload();
        specialAttackSprite.unload();
        random = null;
        leaveBox = null;
        // A revive offer left unanswered (unpaid) must not carry over into the next game.
        MessageBox.returnToMenu = false;
        loadBarImage = null;
        menuDialog = null;
        font = null;
        eventBus = null;
        EventBus.clearListeners();
        // The static hero, camera and instance become null, so drawDrops and the other static
        // users must not run after this.
        heartbeat.running = false;
        mapScene.clear();
        mapScene = null;
        task = null;
        hero.unload();
        hero = null;
        camera = null;
        instance = null;
    }

    // 过关结算：分数、连击等数字逐步增长显示
    public final void drawResult(Graphics graphics) {
        // Waits until the panel sprite has an animator. Each frame the shown values step toward
        // their targets: the score by 1000 toward hero.playTime, the hits by 2 toward damageTaken
        // and the streak by 1 toward comboCount.
        if (stageResultPanel.animator == null) {
            return;
        }
        int rowY;
        int top = rowY = 100 + stageResultPanel.getHeight() / 2;
        if (shownTime < showTimeMax) {
            shownTime++;
        }
        int overlayY = 0;
        // The overlay image is stacked in strips one fifth of the screen high, starting at y 0.
        for (int row = 0; row < 6; row++) {
            graphics.drawImage(overlayImage, 0, overlayY, 20);
            overlayY += GameConfig.screenHeight / 5;
        }
        // Each step is capped at the target. For example, a playTime of 2500 is shown as 1000,
        // then 2000, then 2500.
        if (this.shownScore < hero.playTime) {
            this.shownScore += 1000L;
            if (this.shownScore > hero.playTime) {
                this.shownScore = hero.playTime;
            }
        }
        if (shownHits < hero.damageTaken) {
            shownHits += 2;
            if (shownHits > hero.damageTaken) {
                shownHits = hero.damageTaken;
            }
        }
        if (shownStreak < hero.comboCount) {
            shownStreak++;
        }
        int labelX;
        // Labels sit one label width left of the centre, clamped to x 0 on narrow screens.
        if ((labelX = GameConfig.screenWidth / 2 - labelImageWidth) < 0) {
            labelX = 0;
        }
        Assets.drawClippedFrame(graphics, labelImage, labelX, rowY, 1, 3, 0, 0);
        // Numbers are right-aligned 7 px from the right edge, taking digit count × digitWidth of
        // space.
        int scoreDigits = UiUtil.timeDigitCount(this.shownScore);
        UiUtil.drawTime(graphics, digitImage, this.shownScore, GameConfig.screenWidth - 7 - scoreDigits * digitWidth, rowY,
                digitWidth, 11, 1);
        int hitsY = rowY + lineStep;
        Assets.drawClippedFrame(graphics, labelImage, labelX, hitsY, 1, 3, 0, 1);
        // The digit count is the length of the decimal text. For example, 125 gives 3.
        int hitsDigits = new StringBuffer().append(shownHits).append("").toString().length();
        UiUtil.drawNumber(graphics, digitImage, shownHits, GameConfig.screenWidth - 7 - hitsDigits * digitWidth, hitsY, digitWidth, 11, 1);
        int streakY = hitsY + lineStep;
        int streakDigits = new StringBuffer().append(shownStreak).append("").toString().length();
        Assets.drawClippedFrame(graphics, labelImage, labelX, streakY, 1, 3, 0, 2);
        UiUtil.drawNumber(graphics, digitImage, shownStreak, GameConfig.screenWidth - 7 - streakDigits * digitWidth, streakY, digitWidth,
                11, 1);
        if (shownTime == showTimeMax) {
            this.shownScore = hero.playTime;
            shownHits = hero.damageTaken;
            shownStreak = hero.comboCount;
        }
        evalSprite.paint(graphics, 0, 0);
        // The rank letter appears only after the evaluation animation reaches its last frame;
        // until then the method returns after advancing a frame.
        if (evalSprite.getFrame() < evalSprite.getFrameCount() - 1) {
            evalSprite.advanceFrame();
            return;
        }
        // The letter sits three label rows below the top row, using abcFrame, which showResult
        // took from hero.getRank, as its frame.
        Assets.drawClippedFrame(graphics, abcTitleImage, GameConfig.screenWidth / 2 + 47 - abcFrameWidth, top + 3 * lineStep, 3, 1,
                abcFrame, 0);
    }

    /**
     * A passed stage draws the counting tallies under the panel sprite; a failed one shows only
     * the panel and the prompt. Nothing is drawn until showResult has built the panel.
     */
    public final void drawResultScreen(Graphics graphics) {
        if (stageResultPanel != null) {
            if (stagePassed) {
                drawResult(graphics);
            }
            stageResultPanel.paint(graphics, 0, 0);
            graphics.setColor(15730953);
            graphics.drawString("\u70b9\u5de6/\u53f3\u952e\u56de\u5173\u5361\u754c\u9762",
                    GameConfig.screenWidth / 2 - font.stringWidth("\u70b9\u5de6/\u53f3\u952e\u56de\u5173\u5361\u754c\u9762") / 2,
                    GameConfig.screenHeight - 24, 20);
            return;
        }
    }

    /**
     * Shown only while hero.streak is positive, and hero.updateStreak runs every frame in which it
     * is shown. The sprite plays once and then holds its last frame.
     */
    public final void drawKillCount(Graphics graphics) {
        if (hero.streak <= 0) {
            return;
        }
        hero.updateStreak();
        int x = GameConfig.rightColumnX;
        if (hero.killDigitsImage == null) {
            killSprite = new Sprite();
            killSprite.setAttribute("afile", "zhan");
            killSprite.setX(x);
            killSprite.setY(100);
            killSprite.enabled = false;
            killSprite.init();
            hero.killDigitsImage = Assets.loadImage("uikillnum");
        }
        killSprite.paint(graphics, 0, 0);
        if (killSprite.getFrame() < killSprite.getFrameCount() - 1) {
            killSprite.advanceFrame();
        }
        // The digit image holds ten equal glyphs. Drawing starts 30 px plus one glyph width left
        // of GameConfig.rightColumnX, at fixed y 55.
        killCountX = x - hero.killDigitsImage.getWidth() / 10 - 30;
        String digits;
        // 从个位开始向左逐位绘制
        for (int n = (digits = new StringBuffer().append(hero.streak).append("").toString()).length() - 1; n >= 0; n--) {
            char digit = digits.charAt(n);
            // The glyph for digit d starts at d × glyph width. For example, a streak of 27 draws 7
            // first, then 2 one glyph to its left.
            GameCanvasBase.drawImageTransformed(graphics, hero.killDigitsImage,
                    hero.killDigitsImage.getWidth() / 10 * UiUtil.parseIntOr(String.valueOf(digit), 0), 0,
                    hero.killDigitsImage.getWidth() / 10, hero.killDigitsImage.getHeight(), 0, killCountX, 55, 20);
            killCountX -= hero.killDigitsImage.getWidth() / 10;
        }
    }

    /**
     * Ending sequence. One image slides in from the right 6 px a frame to the centre, then another
     * moves right 1 px a frame, while the closing text rises 2 px a frame until it sits below the
     * title. Keys work from the moment exitTime is stamped, and 3000 ms later the screen switches
     * to a final two-line message.
     */
    public final void drawEnding(Graphics graphics) {
        // A null titleCenterImage marks the first ending frame, so the music starts and the images
        // load only once.
        if (titleCenterImage == null) {
            SoundPlayer.play("w_start", 1);
            titleCenterImage = Assets.loadImage("ui_m11");
            titleDropImage = Assets.loadImage("ui_m12");
            titleScrollImage = Assets.loadImage("ui_m13");
            titleWidth = titleCenterImage.getWidth();
            titleHeight = titleDropImage.getHeight();
            titleScrollWidth = titleScrollImage.getWidth();
            titleScrollHeight = titleScrollImage.getHeight();
            titleDropX = GameConfig.screenWidth;
            titleScrollX = 7;
            titleY = GameConfig.screenHeight;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Once the closing message shows, the title and text are no longer drawn.
        if (exitTime > 0L && System.currentTimeMillis() - exitTime > 3000L) {
            graphics.setColor(16777215);
            graphics.drawString("\u5267\u7ec8", GameConfig.screenWidth / 2 - font.stringWidth("\u5267\u7ec8") / 2,
                    GameConfig.screenHeight / 2 - fontHeight, 20);
            graphics.setColor(15064603);
            graphics.drawString("\u70b9\u5de6/\u53f3\u952e\u56de\u5173\u5361\u754c\u9762",
                    GameConfig.screenWidth / 2 - font.stringWidth("\u70b9\u5de6/\u53f3\u952e\u56de\u5173\u5361\u754c\u9762") / 2,
                    GameConfig.screenHeight / 2 + fontHeight, 20);
            return;
        }
        int centerX = GameConfig.screenWidth / 2 - titleWidth / 2;
        graphics.drawImage(titleCenterImage, centerX, 4, 20);
        graphics.drawImage(titleDropImage, titleDropX, 4, 20);
        // The second image begins to move only after the first has reached the centre.
        if (titleDropX > centerX) {
            titleDropX -= 6;
            if (titleDropX < centerX) {
                titleDropX = centerX;
            }
        } else {
            if (titleScrollX < GameConfig.screenWidth - titleScrollWidth) {
                titleScrollX++;
                if (titleScrollX > GameConfig.screenWidth - titleScrollWidth) {
                    titleScrollX = GameConfig.screenWidth - titleScrollWidth;
                }
            }
            graphics.drawImage(titleScrollImage, titleScrollX, 4 + titleHeight - titleScrollHeight, 20);
        }
        // exitTime is stamped on the frame the text reaches its resting y, 4 px plus the title
        // height.
        if (titleY > 4 + titleHeight) {
            titleY -= 2;
            if (titleY <= 4 + titleHeight) {
                titleY = 4 + titleHeight;
                exitTime = System.currentTimeMillis();
            }
        }
        graphics.setColor(16777215);
        RichText.drawWrappedText(graphics,
                "ds:\u67d4\u7136\u4e0e\u5927\u9b4f\u7684\u6218\u4e89\u7ed3\u675f\u4e86,\u56fd\u571f\u4fdd\u4f4f\u4e86,\u53ef\u727a\u7272\u7684\u786e\u662f\u65e0\u8f9c\u767e\u59d3.\u82b1\u6728\u5170\u77e5\u9053\u6218\u4e89\u7684\u91ce\u8349\u662f\u70e7\u4e0d\u5c3d\u7684,\u4e0d\u5fcd\u518d\u6b21\u76ee\u7779\u767e\u59d3\u906d\u96be,\u6bc5\u7136\u51b3\u7136\u9690\u59d3\u57cb\u540d\u4e0d\u95ee\u4e16\u4e8b...|",
                14, titleY, GameConfig.screenWidth - 28);
    }

    /**
     * Black screen, the bar frame centred, a fill inset 10 px, and the chosen tip below. The image
     * is loaded once and kept until loading ends.
     */
    public final void drawLoading(Graphics graphics, int progress) {
        int color = graphics.getColor();
        if (loadBarImage == null) {
            loadBarImage = Assets.loadImage("ui_load");
            Assets.loadImage("ui_bg", true);
            loadingWidth = loadBarImage.getWidth();
            loadingHeight = loadBarImage.getHeight() - 10;
        }
        // The frame is centred by its full height, while the fill uses loadingHeight (height minus
        // 10) centred on the screen middle.
        int x = GameConfig.screenWidth / 2 - loadingWidth / 2;
        int y = GameConfig.screenHeight / 2 - loadBarImage.getHeight() / 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.drawImage(loadBarImage, x, y, 20);
        graphics.setColor(15064603);
        // The fill is (loadingWidth − 20) × progress / 100 wide. For example, a 200 px bar at
        // progress 45 fills 81 px.
        graphics.fillRect(x + 10, GameConfig.screenHeight / 2 - loadingHeight / 2 + 1, (loadingWidth - 20) * progress / 100,
                loadingHeight);
        graphics.setColor(16777215);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("ds:");
        buffer.append(ConfigTables.tipTexts[tipIndex]);
        buffer.append("|");
        RichText.drawWrappedText(graphics, buffer.toString(), GameConfig.screenWidth / 2 - loadingWidth / 2,
                GameConfig.screenHeight / 2 + loadBarImage.getHeight() / 2, loadingWidth);
        graphics.setColor(color);
    }

    /**
     * Creates the shared effect animations and the fireball and monster objects. Both loader
     * threads call it before reading a map, and dispose unloads the five TimedTasks and the
     * special-attack sprite.
     */
    public final void loadEffects() {
        digitEffect = new TimedTask();
        digitEffect.objectId = 0;
        digitEffect.setAttribute("afile", "ahuixue");
        digitEffect.setAttribute("aid", "-1");
        digitEffect.init();
        specialAttackSprite = new Sprite();
        specialAttackSprite.setAttribute("afile", "bishatexiao_");
        specialAttackSprite.setAttribute("aid", "0");
        specialAttackSprite.setX(GameConfig.screenWidth / 2);
        specialAttackSprite.setY(GameConfig.screenHeight * 4 / 5);
        specialAttackSprite.init();
        hitEffect = new TimedTask();
        hitEffect.objectId = 0;
        hitEffect.setAttribute("afile", "dajiguangxiao");
        hitEffect.setAttribute("aid", "0");
        hitEffect.init();
        fireball = new Fireball();
        fireball.type = 11;
        fireball.setAttribute("afile", "huoqiu");
        fireball.setAttribute("aid", "0");
        fireball.init();
        monster = new Monster();
        monster.type = 12;
        monster.setAttribute("afile", "ajianshi");
        monster.setAttribute("aid", "0");
        monster.init();
        stunEffect = new TimedTask();
        stunEffect.objectId = 0;
        stunEffect.setAttribute("afile", "xuanyun");
        stunEffect.setAttribute("aid", "0");
        stunEffect.init();
        levelUpEffect = new TimedTask();
        levelUpEffect.objectId = 0;
        levelUpEffect.setAttribute("afile", "shengjiguangxiao");
        levelUpEffect.setAttribute("aid", "0");
        levelUpEffect.init();
        dieEffect = new TimedTask();
        dieEffect.objectId = 0;
        dieEffect.setAttribute("afile", "adie");
        dieEffect.setAttribute("aid", "0");
        dieEffect.init();
    }

    /**
     * While any dialog is on the stack the map objects are hidden, and removeDialog shows them
     * again once the last one goes.
     */
    public final void pushDialog(Dialog dialog) {
        super.pushDialog(dialog);
        if (getDialogCount() > 0) {
            mapScene.hideAllObjects();
        }
    }

    /**
     * Objects come back only when no dialog remains, so nested dialogs keep the map hidden.
     */
    public final void removeDialog(Dialog dialog) {
        super.removeDialog(dialog);
        if (getDialogCount() <= 0) {
            mapScene.showAllObjects();
        }
    }

    /**
     * Suspending hides the map objects. Resuming with no dialog open shows a pause MessageBox with
     * two buttons, and resuming while dialogs are open leaves the objects hidden until
     * removeDialog shows them.
     */
    public final void setSuspended(boolean pause) {
        super.setSuspended(pause);
        if (pause) {
            mapScene.hideAllObjects();
            suspended = pause;
            return;
        }
        suspended = pause;
        if (getDialogCount() <= 0) {
            Dialog dialog;
            (dialog = new MessageBox(null, 3, "",
                    "ds:\u6e38\u620f\u5904\u4e8e\u6682\u505c\u72b6\u6001\uff0c\u6309\u5de6\u53f3\u952e\u7ee7\u7eed\u6e38\u620f|")).iconIndex = 11;
            dialog.setButtons(0, 1);
            dialog.show();
        }
    }

    public final void addDrop(ItemSlot drop, int x, int y) {
        // The drop goes into Hero.drops in the same order as its holder goes into dropHolders,
        // because drawDrops pairs them by index.
        Hero.drops.addElement(drop);
        // Weapon drops (type 3), consumables (type 5, by the item's carttonName) and money (type
        // 8) copy a cached sprite. Any other type keeps a blank new Sprite.
        Sprite sprite = new Sprite();
        if (drop.type == 3) {
            getSprite("wuqidiaoluo").copyTo(sprite);
        } else if (drop.type == 5) {
            getSprite(((Consumable) drop.item).carttonName).copyTo(sprite);
        } else if (drop.type == 8) {
            getSprite("yinliang").copyTo(sprite);
        }
        sprite.setX(x);
        sprite.setY(y);
        Transition holder;
        (holder = new Transition()).sprite = sprite;
        dropHolders.addElement(holder);
    }

    // 绘制掉落物，主角靠近30像素内自动拾取
    public static final void drawDrops(Graphics graphics) {
        if (dropHolders.size() == 0) {
            return;
        }
        for (int i = 0; i < dropHolders.size(); i++) {
            // The dropHolders and Hero.drops vectors are parallel: entry i of one belongs to
            // entry i of the other. addDrop appends to both, and pickup removes the same index
            // from both, so the two must always be changed together.
            Sprite sprite = ((Transition) dropHolders.elementAt(i)).sprite;
            ItemSlot drop = (ItemSlot) Hero.drops.elementAt(i);
            int x = sprite.getX();
            int y = sprite.getY();
            // The shadow is centred under the drop, one pixel above its y, in screen coordinates.
            graphics.drawImage(dropShadowImage, x - camera.x - dropShadowWidth / 2, y - camera.y - 1, 20);
            sprite.paint(graphics, camera.x, camera.y);
            int dx = Math.abs(hero.getX() - x);
            int dy = Math.abs(hero.getY() - y);
            // Pickup uses a 30 px box on each axis, not a circle. For example, dx 25 and dy 28
            // picks the drop up.
            if (dx <= 30 && dy <= 30) {
                hero.pickUp(drop);
                Hero.drops.removeElementAt(i);
                dropHolders.removeElementAt(i);
                // Stepping back keeps the element that slid into slot i from being skipped.
                i--;
            }
        }
    }

    public final boolean pointerDragged(int x, int y) {
        return false;
    }

    /**
     * A held key keeps feeding hero.keyDown, but only while in play (state 1).
     */
    public final void keyHeld(int keyCode, int action) {
        if (state != 1) {
            return;
        }
        hero.keyDown(action, keyCode);
    }

    /**
     * Enters state 9. On a win it loads the result images once, until handleResultKey clears them,
     * reads play time and rank from the hero, and builds the win panel and the evaluation sprite.
     * A loss builds only the failure panel, and both cases hide the map objects.
     */
    public final void showResult(boolean win) {
        setState(9);
        if (win) {
            if (abcTitleImage == null) {
                overlayImage = Assets.createSolidImage(GameConfig.screenWidth, GameConfig.screenHeight / 5, 1996488704);
                abcTitleImage = Assets.loadImage("ui_abc");
                abcFrameWidth = abcTitleImage.getWidth() / 3;
                labelImage = Assets.loadImage("ui_font");
                labelImageWidth = labelImage.getWidth();
                lineStep = labelImage.getHeight() / 3;
                digitImage = Assets.loadImage("ui_num2");
                // The digit sheet holds 11 equal glyphs, which matches the 11 passed to the draw
                // calls in drawResult.
                digitWidth = digitImage.getWidth() / 11;
            }
            hero.updatePlayTime();
            abcFrame = hero.getRank();
            stageResultPanel = new Sprite();
            stageResultPanel.setAttribute("afile", "shenglguoguan");
            stageResultPanel.setX(GameConfig.screenWidth / 2);
            stageResultPanel.setY(100);
            stageResultPanel.init();
            int top = 100 + stageResultPanel.getHeight() / 2;
            evalSprite = new Sprite();
            evalSprite.enabled = false;
            evalSprite.setAttribute("afile", "pingjia");
            evalSprite.setX(GameConfig.screenWidth / 2);
            // The evaluation sprite sits 75 px below the rank row, which is three label rows under
            // the top row.
            evalSprite.setY(top + 3 * lineStep + 75);
            evalSprite.init();
            mapScene.hideAllObjects();
            return;
        }
        stageResultPanel = new Sprite();
        stageResultPanel.setAttribute("afile", "guoguanshibai");
        stageResultPanel.setX(GameConfig.screenWidth / 2);
        stageResultPanel.setY(100);
        stageResultPanel.init();
        mapScene.hideAllObjects();
    }

    /**
     * A null target is ignored. The icon reloads only when widgetId differs from the cached
     * headId, so repeated hits on targets with the same widgetId reuse it.
     */
    public final void setTarget(Actor target) {
        if (target == null) {
            return;
        }
        this.targetMonster = target;
        if (headId != target.widgetId) {
            headId = target.widgetId;
            headPicName = target.headPicName;
            targetIconImage = Assets.loadImage(headPicName, true);
        }
    }

    /**
     * Resetting headId to 0 makes the next setTarget reload its icon unless that target's widgetId
     * is 0.
     */
    public final void clearTarget() {
        headId = 0;
        targetIconImage = null;
        targetMonster = null;
    }

    /**
     * A hit on a dead object, or the hero found dead by the frame tick. Once the hero is dead, one
     * box offers the revive payment; returnToMenu marks it shown until the revive or the menu.
     */
    public final void onDefeat() {
        // onTick calls this every tick while the hero is in action 4, so the flag check comes
        // first and keeps later ticks from opening a second box.
        if (hero.getActionId() != 4 || MessageBox.returnToMenu) {
            return;
        }
        MessageBox.returnToMenu = true;
        // The box text is the first pay description wrapped in "ds:" … "|"; paintBackground
        // watches deathBox for its close code.
        deathBox = new MessageBox(null, 3, "", new StringBuffer().append("ds:")
                .append(RewardDispatch.payDescriptions[0][0]).append("|").toString());
        deathBox.setButtons(0, 1);
        deathBox.show();
    }

    /**
     * Puts every type-5 object on layer 3 into state 4 and leaves other types untouched.
     */
    public final void updateMonsterStates() {
        Vector objects = instance.mapScene.getAllObjects(3);
        for (int i = 0; i < objects.size(); i++) {
            Widget entity;
            // Only the type field is checked, and every match is cast to MapObject.
            if ((entity = (Widget) objects.elementAt(i)).type == 5) {
                ((MapObject) entity).setState(4);
            }
        }
    }

    /**
     * Linear lookup by file name. A miss creates, initialises and caches a sprite with aid 0. The
     * same instance goes to every caller, so addDrop copies it instead of placing it on the map.
     */
    public final Sprite getSprite(String fileName) {
        if (cachedSprites == null) {
            cachedSprites = new Vector<>();
        }
        for (int i = 0; i < cachedSprites.size(); i++) {
            Sprite cached;
            if ((cached = (Sprite) cachedSprites.elementAt(i)).fileName.equals(fileName)) {
                return cached;
            }
        }
        Sprite sprite;
        (sprite = new Sprite()).setAttribute("afile", fileName);
        sprite.setAttribute("aid", "0");
        sprite.init();
        cachedSprites.addElement(sprite);
        return sprite;
    }

    /**
     * Adds one fireball at a random point inside the current view, in map coordinates through the
     * camera offset.
     */
    public final void spawnFireball() {
        Fireball ball;
        (ball = new Fireball()).type = 11;
        ball.setAttribute("afile", "huoqiu");
        ball.setAttribute("aid", "0");
        ball.init();
        // abs of nextInt % n gives 0..n−1. x spans the view width, and y sits up to spawnRange
        // above the bottom margin.
        int offsetX = Math.abs(new Random().nextInt() % GameConfig.screenWidth);
        int offsetY = GameConfig.screenHeight - GameConfig.bottomMargin - Math.abs(new Random().nextInt() % GameConfig.spawnRange);
        ball.setX(camera.x + offsetX);
        ball.setY(camera.y + offsetY);
        instance.mapScene.addObjectToLayer(3, ball);
    }

    /**
     * Each arrow event adds two Monster objects with type 11 at independent random x positions.
     */
    public final void spawnArrows() {
        for (int i = 0; i < 2; i++) {
            Monster arrow;
            (arrow = new Monster()).type = 11;
            arrow.setAttribute("afile", "ajianshi");
            arrow.setAttribute("aid", "0");
            arrow.init();
            // The horizontal offset is drawn from GameConfig.screenWidth. Each of the two arrows starts at
            // the bottom edge of the view.
            int offsetX = Math.abs(new Random().nextInt() % GameConfig.screenWidth);
            // x is a random offset across the view and y the bottom edge of the view, both in map
            // coordinates.
            arrow.setX(camera.x + offsetX);
            arrow.setY(camera.y + GameConfig.screenHeight);
            instance.mapScene.addObjectToLayer(3, arrow);
        }
    }

    /**
     * Map 41 counts as the last map; handleResultKey sends a pass on it to the ending instead of
     * back to play.
     */
    public final boolean isFinalMap() {
        if (mapScene.mapId == 41) {
            return true;
        }
        return false;
    }
}
