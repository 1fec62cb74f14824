/*
 * Holds shared static data read by other code: table keys, resource paths, menu labels, a skill
 * table and hint texts.
 */
package game;

public final class ConfigTables {

  /**
   * These keys and the paths below are static but not final, so any code may reassign them while
   * the program runs.
   */
  public static String heroTabKey = "hero";
  public static String taskTabKey = "task";
  public static String mapTabKey = "map";
  public static String levelTabKey = "level";

  /**
   * Eight menu label strings, looked up by index.
   */
  public static final String[] menuLabels
          = {"确定", "返回", "菜单", "秘籍", "祈福", "购买", "装备", "商城"};

  /**
   * Each path starts with a slash and has a .png name.
   */
  public static String monsterTablePath = "/res/monster.png";
  public static String levelTablePath = "/res/level.png";
  public static String distributeTablePath = "/res/distribute.png";
  public static String attributeExTablePath = "/res/attributeex.png";
  public static String equipTablePath = "/res/equip.png";
  public static String equipLvTablePath = "/res/equiplv.png";
  public static String drugTablePath = "/res/drug.png";
  public static String skillTablePath = "/res/skill.png";
  public static String achievementTablePath = "/res/chengjiu.png";
  public static String fortuneTablePath = "/res/fuyuan.png";
  public static String heroLvTablePath = "/res/herolv.png";
  /**
   * Each of the twelve rows holds six strings: an id from 100 to 111, two name fields that are
   * equal in every row and empty in several, then three numeric fields. Every value is text, so
   * readers must parse the numbers.
   */
  public static final String[][] skillTable
          = {{
    "100",
    "zhongdu",
    "zhongdu",
    "0",
    "0",
    "2"
  }, {
    "101",
    "apenxue",
    "apenxue",
    "0",
    "0",
    "2"
  }, {
    "102",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "103",
    "jiutianshenlei",
    "jiutianshenlei",
    "0",
    "0",
    "5"
  }, {
    "104",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "105",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "106",
    "",
    "",
    "0",
    "0",
    "1"
  }, {
    "107",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "108",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "109",
    "",
    "",
    "0",
    "0",
    "2"
  }, {
    "110",
    "adie",
    "adie",
    "0",
    "0",
    "2"
  }, {
    "111",
    "axiaoniao",
    "axiaoniao",
    "1",
    "0",
    "5"
  },};

  /**
   * Thirteen hint strings in Chinese, looked up by index.
   */
  public static final String[] tipTexts
          = {"2/4/6/8移动,5键攻击",
            "秘籍菜单中可以购买终极武器及属性石",
            "祈福系统可以增加武器属性",
            "装备不同的武器可以使用不同的必杀技",
            "魅惑可以让敌人眩晕一些时间",
            "蓝色的怒气条长满后即可施放必杀",
            "按照一定的节奏按攻击键,可以打出四连击",
            "掉落的物品即拾即用",
            "闯过当前关卡即可自动解锁下一关",
            "1键施放魅惑,3键施放必杀",
            "魅惑有30秒的冷却时间",
            "通过打怪数量可以提高武器熟练度使武器升级",
            "武器升级可提升攻击力和福缘数量",};
}
