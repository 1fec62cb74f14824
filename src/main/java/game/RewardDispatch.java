/*
 * Runs a paid-reward request and grants the reward once a result arrives. start records the
 * request type, and for type 2 the shop's selected item, then clears the result and launches a
 * PayThread. finish returns at once while payResult is 0, so it can be called repeatedly until
 * payResult is set elsewhere. On result 1 it hides the wait box, shows a message box and applies
 * the reward for payType. On result 2 with type 1 it opens the menu scene. All state is static,
 * and the static block initializes it.
 */
package game;

import m.Main;

public final class RewardDispatch {
  public static String gameCode;
  public static String channelCode;
  public static String[] feeCodes;
  public static int payType;
  public static int payResult;
  public static String[][] payDescriptions;
  public static int shopIndex;
  public static boolean paying;
  public static MessageBox waitBox;
  public static MessageBox resultBox;

  public static final void start(int type, int extra) {
    paying = true;
    payType = type;
    // Only type 2 remembers the shop selection; every other type resets shopIndex to 0.
    if (payType == 2)
      shopIndex = ShopScreen.selectedItem;
    else
      shopIndex = 0;
    // Clearing the result before the thread starts keeps finish from acting on an earlier
    // request's result.
    payResult = 0;
    new PayThread().start();
  }
  
  public static final void finish() {
    if(payResult == 0) return;
    
    if(waitBox != null) waitBox.hide();
    
    if(payResult == 1) {
      resultBox  = new MessageBox(null, 3, "提示信息", "ds:短信发送成功,请按返回键继续游戏|");
      resultBox.setButtons(-1, 1);
      resultBox.show();
      
      if(payType == 1) BattleScreen.hero.revive();
      else if(payType == 2) {
        // This reads ShopScreen.selectedItem again rather than shopIndex, so the reward follows
        // the selection at finish time; values outside 0 to 3 grant nothing.
        switch(ShopScreen.selectedItem) {
          
        case 0:
          ShopScreen.hero.addMoney(20000);
          break;
        case 1:
          Item item = (Item) UiUtil.loadEntity(3, "4");
          ShopScreen.hero.addItem(item);
          break;
        case 2:
          ShopScreen.hero.angry = true;
          break;
        case 3:
          ShopScreen.hero.instantReady = true;
          break;
        }
      } else if(payType == 3) BattleScreen.hero.addMoney(20000);
      else if(payType == 4) ;
      else if(payType == 5) BattleScreen.hero.bonusReady = true;
    } else if(payResult == 2) {
      // Result 2 changes screen only for type 1; other types just have the result cleared below.
      if(payType == 1) Main.canvas.setScreen(new MenuScene(false));
    }
    // Resetting to 0 makes the next finish call return early, so each result is granted only once.
    payResult = 0;
  }
  
  static {
    gameCode = "213";
    channelCode = "03";
    feeCodes = new String[] {
        "06", "01", "99", "03", "05"
    };
    // Five rows; the second holds four entries, the same count as the shop cases handled in
    // finish.
    payDescriptions = new String[][] {
        {
            "\u6EE1\u72B6\u6001\u539F\u5730\u590D\u6d3B\u3002\u53EA\u97002\u5143\uFF01"
        }, {
            "\u4E24\u4E07\u94F6\u4E24\uFF0C\u7ACB\u5373\u83B7\u5F9720000\u91D1\u94B1\uFF0C\u4E0D\u518D\u4E3A\u91D1\u94B1\u6240\u56F0\uFF0C\u53EA\u97002\u5143\uFF01", "\u7EC8\u6781\u795E\u5668\uFF0C\u83B7\u5F97\u7EC8\u6781\u795E\u5668,\u5929\u6012\u8F6E\u5203\u3002\u53EA\u97002\u5143\uFF01",
            "\u65E0\u9650\u6012\u6C14\uFF0C\u6012\u6C14\u6C38\u8FDC\u6EE1\u69FD\u3002\u53EA\u97002\u5143\uFF01","\u65E0\u9650\u9B45\u60D1\uFF0C\u4F7F\u9B45\u60D1\u51B7\u5374\u65F6\u95F4\u6C38\u4E45\u4E3A\u96F6\u3002\u53EA\u97002\u5143\uFF01"
        }, {
            "\u7ACB\u5373\u83B7\u5F9720000\u91D1\u5E01,\u95EF\u6C5F\u6E56\u5FC5\u4E0D\u53EF\u5C11\u3002\u53EA\u97002\u5143\uFF01"
        }, {""}, {""}
    };
    payResult = 0;
    
    shopIndex = 0;
    paying = false;
  }
}
