/*
 * Holds the game's global settings and screen layout as static fields that all screens share. The
 * static initializer builds the story texts and the two fonts and turns on the repeat, pointer and
 * touch flags. updateLayout then derives every panel, menu and list coordinate from screenWidth
 * and screenHeight. Those two fields must be set before it runs, and before any screen such as
 * ShopScreen reads the derived values.
 */
package game;

import javax.microedition.lcdui.Font;

public final class GameConfig {
   public static String menuMusicId = "w_start";
   public static String heroName = "木兰";
   public static boolean muted = false;
   public static boolean showingLogos = true;
   // Battle music id ("w_bg"), set by BattleScreen and played on map entry; not SoundPlayer.currMusicId.
   public static String battleMusicId;
   // The first-run sound prompt is still to be asked; ExitDialog's sound prompt clears it.
   public static boolean askSound = true;
   public static int screenWidth;
   public static int screenHeight;
   public static int rightColumnX;
   public static int bottomMargin = 50;
   public static int spawnRange;
   public static int menuX;
   public static int talkBoxWidth;
   public static int menuWidth;
   public static int lineWidth;
   public static int panelWidth;
   public static int panelHeight;
   public static int panelX;
   public static int panelY;
   public static int contentWidth;
   public static int contentX;
   /**
    * The three rectangles are built at class load, while screenWidth and screenHeight are still 0,
    * so headerRect starts as {0, 40, 0, -85}, backRect as {6, -37, 21, 30} and navRect as {-30,
    * -37, 21, 30} until updateLayout overwrites their screen-dependent slots.
    */
   public static int[] headerRect = {0, 40, GameConfig.screenWidth, GameConfig.screenHeight - 30 - 55};
   public static int[] backRect = {6, GameConfig.screenHeight - 30 - 7, 21, 30};
   public static int[] navRect = {GameConfig.screenWidth - 21 - 9, GameConfig.screenHeight - 30 - 7, 21, 30};
   public static final String[] storyTexts;
   public static final Font smallFont;
   public static final Font bigFont;
   public static boolean repeatEvents;
   public static boolean pointerEvents;
   public static boolean touchEnabled;
   public static int listTopY;
   public static int scrollbarX;

   static {
      int[] palette = new int[]{0, 44621, 44783, 7606898, 15426107};
      // Each story text uses the "ds:" prefix and "|" terminator, the same format ShopScreen
      // builds for its RichText calls.
      storyTexts = new String[]{"ds:北魏孝文帝年间,有一位个性爽朗,性情善良的好女孩,名字叫作“花木兰”,身为花家的大女儿,花木兰在父母开明的教悔下,一直很期待自己能为花家带来荣耀.|", "ds:不过就在北方匈奴来犯,国家正大举征兵的时候,木兰年迈的父亲竟也被征召上战场,伤心的花木兰害怕父亲会一去不返,便趁着午夜假扮成男装,偷走父亲的盔甲,代替父亲上战场去.逆黄河而上,翻越黑山,与敌作战驰骋沙场十二年之久,屡建奇功!|"};
      String[] tips = new String[]{"2/4/6/8移动,5键攻击", "秘籍菜单中可以购买终极武器及属性石", "祈福系统可以增加武器属性", "装备不同的武器可以使用不同的必杀技", "魅惑可以让敌人眩晕一些时间", "蓝色的怒气条长满后即可释放必杀", "按照一定的节奏按攻击键,可以打出四连击", "掉落的物品即拾即用", "闯过当前关卡即可自动解锁下一关", "1键释放魅惑,3键释放必杀", "魅惑有30秒的冷却时间", "通过打怪数量可以提高武器熟练度使武器升级", "武器升级可提升攻击力和福缘数量"};
      int[][] mapPoints = new int[][]{{40, 0}, {62, 18}, {60, 39}, {82, 49}, {92, 71}, {45, 125}, {67, 139}, {71, 194}, {125, 102}, {163, 124}, {127, 156}, {157, 180}, {173, 205}, {125, 210}, {120, 236}};
      int[][] mapEntries = new int[][]{{16, 1, 715, 165}, {13, 0, 129, 529}, {10, 0, 273, 858}, {7, 3, 70, 86}, {44, 3, 64, 97}, {30, 0, 103, 870}, {27, 1, 136, 84}, {19, 1, 217, 74}, {43, 1, 192, 72}, {2, 2, 680, 137}, {33, 0, 132, 870}, {40, 0, 234, 552}, {37, 1, 242, 98}, {22, 0, 592, 567}, {24, 1, 232, 88}};
      String[] mapNames = new String[]{"云鹤派-猴山", "云鹤派-后山", "云鹤派-密室", "云鹤派-百花谷", "空中岛屿-修心岛", "炼狱牢房-走廊", "炼狱牢房-牢房", "炼狱牢房-暗道", "桃源村-东", "桃源村-西", "拜月教-前门", "拜月教-密室", "拜月教-五毒洞", "黄沙村-北面", "黄沙村-无名洞"};
      // Font.getFont(0, 0, 8) asks for the system face, plain style and small size; bigFont below
      // asks for the large size, 16.
      smallFont = Font.getFont(0, 0, 8);
      smallFont.getHeight();
      bigFont = Font.getFont(0, 0, 16);
      bigFont.getHeight();
      repeatEvents = true;
      pointerEvents = true;
      touchEnabled = true;
   }

   private GameConfig() {
   }

   /**
    * Recomputes the layout in place; for a 240x320 screen the panel is 192x240 at (24, 40),
    * contentWidth is 155, listTopY is 72, scrollbarX is 201 and lineWidth is 146.
    */
   public static final void updateLayout() {
      panelWidth = screenWidth * 4 / 5;
      panelHeight = screenHeight * 3 / 4;
      panelX = screenWidth / 2 - panelWidth / 2;
      panelY = screenHeight / 2 - panelHeight / 2;
      rightColumnX = screenWidth * 5 / 6;
      rightColumnX = screenWidth * 5 / 6;
      menuWidth = panelWidth;
      menuX = screenWidth / 2 - menuWidth / 2;
      contentWidth = panelWidth - 14 - 23;
      contentX = screenWidth / 2 - contentWidth / 2;
      talkBoxWidth = screenWidth - 50;
      // Only the screen-dependent slots are written, so the array objects stay the same and any
      // code holding them sees the new values.
      headerRect[2] = screenWidth;
      headerRect[3] = screenHeight - 30 - 55;
      spawnRange = screenHeight / 4;
      backRect[1] = screenHeight - 30 - 7;
      navRect[0] = screenWidth - 21 - 9;
      navRect[1] = screenHeight - 30 - 7;
      listTopY = panelY + 28 + 4;
      scrollbarX = panelX + panelWidth - 7 - 8;
      lineWidth = panelWidth - 46;
   }
}
