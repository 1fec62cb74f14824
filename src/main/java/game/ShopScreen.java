/*
 * Shows a shop panel with a priced item list, a self-scrolling description of the highlighted item
 * and the hero's money, and handles buying. init loads the item rows from the drug table, filtered
 * by kind, into Consumable objects, and draw refreshes selected from the static selectedItem on
 * each frame. Key, pointer and drag handlers move selectedItem and the scrollbar. For kind 2 a
 * confirm opens a quantity menu, whose confirm reaches onItemAction and then buy, which charges
 * the hero and applies the effect chosen by row index.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Dialog implements ItemActionListener {
   /**
    * Current y of the scrolling description text; it is reset to textScrollMax whenever the
    * selection changes, so the new text starts from the bottom.
    */
   public int scrollOffset;
   public int textScrollMax;
   public int descTop;
   public int visibleRows;
   public int kind;
   public String currencyUnit;
   public int panelWidth;
   public int panelX;
   public StringBuffer descBuffer;
   public String priceText;
   public int descHeight;
   /**
    * Static and shared by every ShopScreen; it indexes itemList and also picks the effect in buy.
    */
   public static int selectedItem;
   public int descLineCount;
   /**
    * Set only inside draw, so the handlers act on the item highlighted in the last drawn frame; it
    * is null before the first draw.
    */
   public Consumable selected;
   public Consumable current;
   public Scrollbar scrollbar;
   private int listHeight;
   public Vector itemList;
   public int itemCount;
   public Vector table;
   public String[][] query = null;
   public MessageBox messageBox;
   public String message;
   public static Hero hero;
   public OptionMenu quantityMenu;
   public String[] menuLines;
   public int totalPrice;
   public int buyCount = 1;

   /**
    * Kinds 1 and 2 both show five rows; any other kind leaves visibleRows at 0.
    */
   public ShopScreen(Dialog parent, int kind) {
      super(GameConfig.panelWidth, GameConfig.panelHeight);
      this.parentDialog = parent;
      this.kind = kind;
      if (kind == 1) {
         this.visibleRows = 5;
      } else if (kind == 2) {
         this.visibleRows = 5;
      }

      this.init();
   }

   /**
    * kind stays 0 here, so init takes the non-1 branch and loads the same rows as kind 2.
    */
   public ShopScreen() {
      this.init();
   }

   public final void draw(Graphics g) {
      RewardDispatch.finish();
      super.draw(g);
      // The list height and description-panel geometry depend on textHeight, which is only known
      // after super.draw, so they are computed lazily on the first draw; listHeight doubles as the
      // "already computed" flag.
      if (this.listHeight == 0) {
         // Example: textHeight 20, visibleRows 5, listTopY 72, panelY 40 and panelHeight 240 give
         // listHeight 100, descTop 176, descHeight 72 and textScrollMax 244.
         this.listHeight = this.textHeight * this.visibleRows;
         this.descTop = GameConfig.listTopY + this.listHeight + 4;
         this.descHeight = GameConfig.panelY + GameConfig.panelHeight - this.descTop - 8 - 24;
         this.textScrollMax = this.descTop + this.descHeight - 4;
         this.scrollOffset = this.textScrollMax;
      }

      // Rows are drawn at listY, which the scrollbar moves, so clipping to the visible rows
      // hides the rows scrolled out of view.
      g.setClip(GameConfig.panelX, GameConfig.listTopY, GameConfig.panelWidth, this.visibleRows * this.textHeight);

      for(int i = 0; i < this.itemCount; ++i) {
         this.current = (Consumable)this.itemList.elementAt(i);
         if (i == selectedItem) {
            this.selected = this.current;
            UiUtil.drawPlainBox(g, this.panelX, this.listY + i * this.textHeight, GameConfig.lineWidth, this.textHeight);
         }

         g.setColor(0);
         g.drawString(this.current.itemName, this.panelX, this.listY + i * this.textHeight, 20);
         this.priceText = this.current.buyPrice + this.currencyUnit;
         // Prices are right-aligned so they end 7 pixels left of scrollbarX.
         g.drawString(this.priceText, GameConfig.scrollbarX - this.font.stringWidth(this.priceText) - 7, this.listY + i * this.textHeight, 20);
      }

      // The scrollbar is created only when there are more rows than fit, and only once; its
      // content height is itemCount * textHeight.
      if (this.itemCount > this.visibleRows) {
         if (this.scrollbar == null) {
            this.scrollbar = new Scrollbar(GameConfig.scrollbarX, GameConfig.listTopY, this.itemCount * this.textHeight, this.visibleRows * this.textHeight, this.textHeight, GameConfig.listTopY, this);
         }

         this.scrollbar.draw(g);
      }

      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.setColor(16777215);
      // panelLeft centres this screen's narrower width (GameConfig.panelWidth - 46) on screen; the
      // description clip and text are indented 7 pixels from it.
      int panelLeft = GameConfig.screenWidth / 2 - this.panelWidth / 2;
      UiUtil.drawPlainBox(g, this.panelX, this.descTop, GameConfig.lineWidth, this.descHeight);
      g.setClip(panelLeft + 7, this.descTop + 4, GameConfig.lineWidth - 14, this.descHeight - 8);
      g.setColor(0);
      this.descBuffer = new StringBuffer("ds:" + this.selected.desc + "|");
      this.descLineCount = RichText.measureWrappedLines(g, this.descBuffer.toString(), this.panelWidth);
      // the description scrolls upward one pixel per frame and restarts once it has fully passed
      if (this.scrollOffset > this.descTop - this.descLineCount * this.textHeight) {
         --this.scrollOffset;
      } else {
         // With descTop 176, three wrapped lines and textHeight 20, the offset falls from 244 to
         // 116 over 128 frames and then jumps back to textScrollMax.
         this.scrollOffset = this.textScrollMax;
      }

      RichText.drawWrappedText(g, this.descBuffer.toString(), panelLeft + 7, this.scrollOffset, GameConfig.lineWidth - 14);
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      String gold;
      // A closing message box is dropped after one check; for kind 1 the failure text is set when
      // UiUtil.canMakeAmount rejects the selected price.
      if (this.kind == 1) {
         if (this.messageBox != null && this.messageBox.closing) {
            if (!UiUtil.canMakeAmount(this.selected.buyPrice)) {
               this.message = "购买失败";
            }

            this.messageBox = null;
         }
      } else if (this.messageBox != null && this.messageBox.closing) {
         this.messageBox = null;
      }

      if (this.message != null) {
         UiUtil.drawMessageBox(g, this.message);
      }

      // The money line is centred horizontally, one text line plus 4 pixels above the bottom of
      // the panel.
      gold = "银两:" + hero.money;
      g.drawString(gold, GameConfig.screenWidth / 2 - this.font.stringWidth(gold) / 2, GameConfig.panelY + GameConfig.panelHeight - 4 - this.textHeight, 20);
   }

   public final void init() {
      this.itemList = new Vector();
      hero = BattleScreen.hero;
      // The two kinds differ in icon, currency unit and the takeWay value in the query, which is
      // "1" for kind 1 and "2" otherwise.
      if (this.kind == 1) {
         this.iconIndex = 10;
         this.currencyUnit = "元";
         this.query = new String[][]{{"takeWay", "", "&", "1", "", ""}};
      } else {
         this.iconIndex = 7;
         this.currencyUnit = "两";
         this.query = new String[][]{{"takeWay", "", "&", "2", "", ""}};
      }

      this.table = UiUtil.loadIndexedTable(ConfigTables.drugTablePath, this.query, 1);
      // Row 0 of the loaded table holds the column names, and each following row holds one item.
      String[] header = (String[])this.table.elementAt(0);
      Consumable consumable = null;

      for(int row = 1; row < this.table.size(); ++row) {
         String[] values = (String[])this.table.elementAt(row);
         consumable = new Consumable();

         for(int col = 0; col < values.length; ++col) {
            // a "fieldNameEx" column holds the property name itself; its value is in the next column
            if (header[col].startsWith("fieldNameEx")) {
               String name = values[col];
               // Example: the values "apBase" and "5" under a fieldNameEx column give
               // setAttribute("apBase", "5"); the loop index steps past the value column.
               ++col;
               consumable.setAttribute(name, values[col]);
            } else {
               consumable.setAttribute(header[col], values[col]);
            }
         }

         this.itemList.addElement(consumable);
      }

      this.listY = GameConfig.listTopY;
      // Equals GameConfig.lineWidth and serves as the row and hit-test width.
      this.panelWidth = GameConfig.panelWidth - 46;
      this.itemCount = this.itemList.size();
      // selectedItem is static: a slot left from the other shop's longer list selects nothing here.
      selectedItem = 0;
      // setButtons must run after itemList is filled, because itemCount is read from it.
      this.setButtons(5, 1);
      this.panelX = GameConfig.panelX + 23;
   }

   /**
    * Any key while a message shows only clears it. Type 1 moves up, 6 moves down, 98 closes and 99
    * confirms; each move resets the description scroll.
    */
   public final void onKeyPressed(int key, int type) {
      if (this.message != null) {
         this.message = null;
      } else {
         switch(type) {
         case 1:
            if (selectedItem > 0) {
               // When the highlighted row sits at the top edge of the visible rows, the list
               // scrolls before the selection moves, so the selection stays in view.
               if (this.scrollbar != null && this.listY + selectedItem * this.textHeight == GameConfig.listTopY) {
                  this.scrollbar.scrollDown();
               }

               --selectedItem;
               this.scrollOffset = this.textScrollMax;
            }
            break;
         case 6:
            if (selectedItem < this.itemCount - 1) {
               // This mirrors the up case: the highlighted row's y equals the last visible row's
               // y, which is 152 when listTopY is 72, listHeight is 100 and textHeight is 20.
               if (this.scrollbar != null && selectedItem >= this.visibleRows - 1 && this.listY + selectedItem * this.textHeight == GameConfig.listTopY + this.listHeight - this.textHeight) {
                  this.scrollbar.scrollUp();
               }

               ++selectedItem;
               this.scrollOffset = this.textScrollMax;
            }
            break;
         case 98:
            this.hide();
            break;
         case 99:
            // For kind 1 the ownership checks on rows 1 to 3 only set a message;
            // RewardDispatch.start(2, 2) runs in every kind-1 case.
            if (this.kind == 1) {
               if (selectedItem == 1) {
                  if (hero.hasItem("4")) {
                     this.message = "您已经拥有该武器,无需再购买.";
                  }
               } else if (selectedItem == 2) {
                  if (hero.angry) {
                     this.message = "您已经拥有该物品,无需再购买.";
                  }
               } else if (selectedItem == 3 && hero.instantReady) {
                  this.message = "您已经拥有该物品,无需再购买.";
               }

               RewardDispatch.start(2, 2);
            } else if (this.kind == 2) {
               if (selectedItem == 3) {
                  // Row 3 refills anger in buy, so it is refused before any dialog opens when
                  // anger is already 100 or hero.angry is set.
                  if (hero.anger == 100 || hero.angry) {
                     this.message = "怒气值已满";
                     return;
                  }
               }

               this.showBuyDialog();
            }
         }

      }
   }

   public final void onPointerPressed(int x, int y) {
      if (this.message != null) {
         this.message = null;
      } else {
         super.onPointerPressed(x, y);
         // Result 1 confirms like key type 99 and result 2 closes; after a confirm the tap is
         // still tested against the list rows.
         if (this.result == 1) {
            this.onKeyPressed(-1, 99);
         } else if (this.result == 2) {
            this.hide();
            return;
         }

         if (UiUtil.pointInRect(x, y, this.panelX, GameConfig.listTopY, this.panelWidth, this.listHeight)) {
            for(int i = 0; i < this.itemCount; ++i) {
               if (UiUtil.pointInRect(x, y, this.panelX, this.listY + i * this.textHeight, this.panelWidth, this.textHeight)) {
                  // Tapping the highlighted row confirms it; tapping another row only selects it.
                  if (selectedItem == i) {
                     this.onKeyPressed(-1, 99);
                  } else {
                     selectedItem = i;
                     this.scrollOffset = this.textScrollMax;
                  }
                  return;
               }
            }
         }

         if (this.scrollbar == null) {
            return;
         }

         // hitTest results 1 and 2 are handled as up and down key presses.
         int hit = this.scrollbar.hitTest(x, y);
         if (hit == 1) {
            this.onKeyPressed(-1, 1);
         } else if (hit == 2) {
            this.onKeyPressed(-1, 6);
         }

      }
   }

   public final void onPointerDragged(int x, int y) {
      if (this.scrollbar != null && this.scrollbar.pageCount > 0) {
         // drag returns a row delta that is added to selectedItem and clamped; with 6 items,
         // selection 4 and a delta of 3 become 7, which is clamped to 5.
         int scroll = this.scrollbar.drag(x, y);
         this.listY = this.scrollbar.offset;
         selectedItem += scroll;
         if (selectedItem < 0) {
            selectedItem = 0;
         } else if (selectedItem > this.itemCount - 1) {
            selectedItem = this.itemCount - 1;
         }

         this.scrollOffset = this.textScrollMax;
      }
   }

   /**
    * Without enough money nothing is charged and RewardDispatch.start(3, 2) runs. The effect is
    * chosen by row index, so it depends on the table's row order; stats are recalculated at the
    * end.
    */
   public final void buy() {
      if (hero.money < this.totalPrice) {
         RewardDispatch.start(3, 2);
      } else {
         hero.addMoney(-this.totalPrice);
         switch(selectedItem) {
         case 0:
            // Example: buyCount 3 and apBase 5 add 15 to baseDamage.
            hero.baseDamage += this.buyCount * this.selected.apBase;
            this.message = "永久性增加" + this.buyCount * this.selected.apBase + "点攻击力";
            break;
         case 1:
            hero.baseDefence += this.buyCount * this.selected.dpBase;
            this.message = "永久性增加" + this.buyCount * this.selected.dpBase + "点防御力";
            break;
         case 2:
            hero.baseHp += this.buyCount * this.selected.hpBase;
            this.message = "永久性增加" + this.buyCount * this.selected.hpBase + "点生命";
            break;
         case 3:
            hero.anger = 100;
            this.message = "怒气补满";
            break;
         case 4:
            hero.hp = hero.maxHp;
            this.message = "生命补满";
            break;
         case 5:
            // hpPlus is added and the result is capped at maxHp.
            hero.hp += this.selected.hpPlus;
            if (hero.hp > hero.maxHp) {
               hero.hp = hero.maxHp;
            }

            this.message = "增加200点生命";
         }

         hero.recalcStats();
      }
   }

   public final void showBuyDialog() {
      // An existing menu with quantityListener set is reused and its quantity is read; otherwise a
      // new menu starts at one unit. Example: buyPrice 50 and quantity 3 give totalPrice 150.
      if (this.quantityMenu != null && this.quantityMenu.quantityListener != null) {
         this.buyCount = this.quantityMenu.quantity;
         this.totalPrice = this.selected.buyPrice * this.buyCount;
         this.menuLines = new String[]{this.selected.itemName, "购买数量:" + this.buyCount, "需要银两:" + this.totalPrice};
         this.quantityMenu.setItems(this.menuLines);
      } else {
         this.buyCount = 1;
         this.totalPrice = this.selected.buyPrice * this.buyCount;
         this.menuLines = new String[]{this.selected.itemName, "购买数量:" + this.buyCount, "需要银两:" + this.totalPrice};
         this.quantityMenu = new OptionMenu(null, this.menuLines, 1);
         this.quantityMenu.listener = this;
         this.quantityMenu.quantityListener = this;
      }

      // The confirm ("确定") and back ("返回") labels follow the soft-key order.
      if (GameCanvasBase.softKeysSwapped) {
         this.quantityMenu.setSoftTexts("返回", "确定");
      } else {
         this.quantityMenu.setSoftTexts("确定", "返回");
      }

      this.quantityMenu.show();
   }

   public final void onItemAction(Label item, int keyCode, int action) {
      if (item != null) {
         // Action 8, the 5 key or action 99 confirms: the quantity menu is dismissed first, then
         // buy charges the totalPrice computed by showBuyDialog.
         if (action == 8 || keyCode == Canvas.KEY_NUM5 || action == 99) {
            if (this.quantityMenu != null) {
               Dialog.dismiss(this.quantityMenu);
               this.quantityMenu = null;
            }

            this.buy();
         }
      }
   }

   public final void update() {
      super.update();
      // Clears the screen's references after super.update; draw reads itemList, so init must run
      // before the screen is drawn again.
      this.currencyUnit = null;
      this.priceText = null;
      this.selected = null;
      this.current = null;
      this.scrollbar = null;
      this.itemList = null;
      this.table = null;
      this.query = null;
      this.message = null;
      this.quantityMenu = null;
      this.menuLines = null;
      this.font = null;
   }
}
