/*
 * Shows a dialog over the hero's item list in one of two modes: mode 3 steps through the items and
 * equips one, and mode 4 lets the player pay to roll an extra attribute into one of up to five
 * slots of the chosen weapon. setup opens on the hero's equipped item and then runs the mode's own
 * setup. Each draw repaints the mode page and stores arrow and row positions. onPointerPressed
 * hit-tests those positions and turns taps into the action codes onKeyPressed handles. In bless
 * mode, onKeyPressed opens a confirmation MessageBox, and paintBless resolves its outcome on a
 * later paint, using pendingAction to tell which question was asked.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeaponBlessScreen extends Dialog {
	/**
	 * Snapshot of the list size taken in setup; selectNextWeapon stops at weaponCount - 1.
	 */
	public int weaponCount;                 // 武器数量
	public Equipment currentWeapon;        // 当前武器
	/**
	 * Index of currentWeapon in weapons; only setup and the two select methods change it.
	 */
	public int weaponIndex;                 // 当前选中的武器
	/**
	 * Ranges over slots 0 to 4; in bless mode, cost is reloaded as the ShopItem with id
	 * selectedIndex + 1 whenever this changes.
	 */
	public int selectedIndex;               // 当前选中福缘属性的索引
	/**
	 * Reloaded from getUnlockedFy whenever the weapon changes.
	 */
	public int maxLevel;
	public String hintText;                 // 提示信息
	public Hero player;
	public Vector weapons;                  // 武器列表
	public Image heroImage;
	public Image arrowImage;
	public int arrowWidth;
	public int arrowHeight;
	public int heroWidth;
	public int heroX;
	/**
	 * While non-null it is drawn on top, and the next key or tap only clears it.
	 */
	public String notice;                   // 提示
	/**
	 * Supplies price and successPercent to tryBless and the cost line.
	 */
	public ShopItem cost;                   // 消耗
	public StringBuffer attrText;          //福缘属性文本
	public int labelWidth;
	public int rightArrowX;
	public int leftArrowX;
	public int mode;                        //模式,3装备,4祈福
	public Image iconImage;
	public int iconFrameWidth;
	public int iconHeight;
	public int iconFrameCount;
	public int listTop;
	public int listX;
	public int hintStartX;
	public String weaponLabel;
	public MessageBox dialog; //描述框
	public int hintX;
	/**
	 * Copy of currentWeapon rolled during a reroll; it replaces currentWeapon only if the player
	 * accepts the second box.
	 */
	public Equipment candidateWeapon;
	public String dialogText;
	/**
	 * 0 none, 1 reroll question open, 2 overwrite question open, 3 money-short box open; the plain
	 * cost confirmation leaves it unchanged.
	 */
	public int pendingAction;//待触发的动作
	/**
	 * Running Y while painting; each row adds textHeight.
	 */
	public int cursorY;
	public int iconStep;

    /**
     * mode must be set before setup, which branches on it.
     */
    public WeaponBlessScreen(Dialog parent, int mode) {
		super(GameConfig.panelWidth, GameConfig.panelHeight);
        this.weaponLabel = "武器:";
        this.iconFrameCount = 4;
        this.iconStep = 1;
        this.parentDialog = parent;
        this.mode = mode;
        setup();
    }

    /**
     * Leaves mode at 0, so setup takes the bless branch.
     */
    public WeaponBlessScreen() {
        this.weaponLabel = "武器:";
        this.iconFrameCount = 4;
        this.iconStep = 1;
        setup();
    }

    /**
     * The loop stops at the first item whose id equals the hero's equipped one, so the screen
     * opens on that item.
     */
    public final void setup() {
        this.player = BattleScreen.hero;
        // Same Vector object as player.items, so changes made through the hero's list are seen
        // here.
        this.weapons = this.player.items;
        this.weaponCount = this.weapons.size();
        Equipment currentItem = null;
        for (int i = 0; i < this.weapons.size(); ++i) {
            currentItem = (Equipment) this.weapons.elementAt(i);
            if (BattleScreen.hero.equippedArmor.id.equals(currentItem.id)) {
                this.weaponIndex = i;
                this.currentWeapon = currentItem;
                break;
            }
        }
        // Loaded once; later setup calls reuse the image.
        if (this.arrowImage == null) {
            this.arrowImage = Assets.loadImage("ui_arrow", false);
            this.arrowWidth = this.arrowImage.getWidth();
            this.arrowHeight = this.arrowImage.getHeight();
        }
        if (this.mode == 3) {
            this.setupEquipMode();
        } else {
            this.setupBlessMode();
        }
        // hintStartX equals the scroll clip's right edge. The clip starts at panelX + 49 and is
        // panelWidth - 98 wide, so it ends at panelX + panelWidth - 49, and the hint enters from
        // there.
        this.hintStartX = GameConfig.panelX + GameConfig.panelWidth - 7 - 42;
        this.hintX = this.hintStartX;
    }

    public final void setupEquipMode() {
        this.iconIndex = 2;
        this.setButtons(6, 1);
        this.hintText = "4/6键更换武器";
        this.heroX = GameConfig.panelX + 7;
        if (this.heroImage == null) {
            this.heroImage = Assets.loadImage("ui_hero", false);
            this.heroWidth = this.heroImage.getWidth();
            this.heroImage.getHeight();
        }
        if (this.iconImage == null) {
            this.iconImage = Assets.loadImage("ui_icon");
            // The strip is cut into four equal-width frames, matching iconFrameCount.
            this.iconFrameWidth = this.iconImage.getWidth() / 4;
            this.iconHeight = this.iconImage.getHeight();
        }
    }

    public final void setupBlessMode() {
        this.iconIndex = 6;
        this.setButtons(4, 1);
        this.hintText = "4/6键更换武器,2/8键选择福缘";
        // Starts on slot 0, whose cost row has id 1.
        this.cost = ShopItem.findById(1);
        // getUnlockedFy() caps which slots may be blessed: slot i needs maxLevel of at least i + 1.
        this.maxLevel = this.currentWeapon.getUnlockedFy();
        this.listX = GameConfig.panelX + 21;
    }

    public final void draw(Graphics g) {
        super.draw(g);
        g.setColor(0);
        // Any mode other than 3 or 4 paints only the dialog frame.
        switch (this.mode) {
            case 3: {
                this.paintEquip(g);
                break;
            }
            case 4: {
                this.paintBless(g);
                break;
            }
        }
        // Drawn after the mode page so the notice sits on top.
        if (this.notice != null) {
            UiUtil.drawMessageBox(g, this.notice);
        }
    }

    public final void paintEquip(Graphics g) {
        // Positions are recomputed each paint because the name width changes with the selected
        // item.
        this.labelWidth = this.font.stringWidth(this.weaponLabel);
        // leftArrowX is where the left arrow sits; the name box starts arrowWidth further right.
        // onPointerPressed hit-tests these stored values, so the hit boxes follow whatever this paint
        // last wrote.
        this.leftArrowX = this.heroX + this.heroWidth + this.labelWidth + 3;
        // The right arrow follows the left arrow and the name box, which is the name width plus 6
        // px, 3 px on each side of the name.
        this.rightArrowX = this.leftArrowX + this.arrowWidth + this.font.stringWidth(this.currentWeapon.itemName) + 6;
        this.cursorY = GameConfig.listTopY;
        g.drawImage(this.heroImage, this.heroX, this.cursorY, 20);
        g.drawString(this.weaponLabel, this.heroX + this.heroWidth, this.cursorY, 20);
        g.drawString(this.weaponLabel, this.heroX + this.heroWidth, this.cursorY, 20);
        UiUtil.drawPlainBox(g, this.leftArrowX + this.arrowWidth, this.cursorY, this.font.stringWidth(this.currentWeapon.itemName) + 6, this.textHeight);
        g.drawString(this.currentWeapon.itemName, this.leftArrowX + this.arrowWidth + 3, this.cursorY, 20);
        g.drawRegion(this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, 2, this.leftArrowX, this.cursorY, 20);
        g.drawImage(this.arrowImage, this.rightArrowX, this.cursorY, 20);
        this.cursorY += this.textHeight;
        g.drawString("\u6b66\u5668\u7ea7\u522b:" + this.currentWeapon.armLv + "/" + this.currentWeapon.maxLv, this.heroX + this.heroWidth, this.cursorY, 20);
        this.cursorY += this.textHeight;
        g.drawString("\u798f\u7f18\u603b\u6570:" + this.currentWeapon.maxFy, this.heroX + this.heroWidth, this.cursorY, 20);
        this.cursorY += this.textHeight;
        // Centers each icon on its text row: textHeight 20 and iconHeight 12 give an offset of 4.
        int iconY = this.textHeight / 2 - this.iconHeight / 2;
        Assets.drawClippedFrame(g, this.iconImage, this.heroX + this.heroWidth - this.iconFrameWidth, this.cursorY + iconY, this.iconFrameCount, this.iconStep, 3, 0);
        Assets.drawClippedFrame(g, this.iconImage, this.heroX + this.heroWidth - this.iconFrameWidth, this.cursorY + this.textHeight + iconY, this.iconFrameCount, this.iconStep, 0, 0);
        Assets.drawClippedFrame(g, this.iconImage, this.heroX + this.heroWidth - this.iconFrameWidth, this.cursorY + 2 * this.textHeight + iconY, this.iconFrameCount, this.iconStep, 1, 0);
        Assets.drawClippedFrame(g, this.iconImage, this.heroX + this.heroWidth - this.iconFrameWidth, this.cursorY + 3 * this.textHeight + iconY, this.iconFrameCount, this.iconStep, 2, 0);
        // drawWrappedText reads the "br" prefixes as line breaks, so money, HP, attack and defence
        // land on four lines starting at cursorY.
        StringBuffer sb = new StringBuffer("ds:");
        sb.append("\u94f6 \u4e24:" + this.player.money + "|");
        sb.append("ds:br\u751f\u547d\u503c:" + this.player.hp + "/" + this.player.maxHp + "|");
        sb.append("ds:br\u653b\u51fb\u529b:" + this.player.damage + "|");
        sb.append("ds:br\u9632\u5fa1\u529b:" + this.player.defence + "|");
        RichText.drawWrappedText(g, sb.toString(), this.heroX + this.heroWidth, this.cursorY, GameConfig.contentWidth);
        g.setColor(15730953);
        // Skips past the four stat rows just drawn.
        this.cursorY += 4 * this.textHeight;
        int cx = GameConfig.panelX + 7 + 42;
        int cy = GameConfig.panelY + GameConfig.panelHeight - 5 - this.textHeight;
        int cw = GameConfig.panelWidth - 14 - 84;
        // One text row tall, inset 7 + 42 px from each side and 5 px above the panel's bottom
        // edge.
        g.setClip(cx, cy, cw, this.textHeight);
        // Scrolls the hint 2 px left per paint inside the clip. Once its right end passes the
        // clip's left edge, it jumps back to hintStartX.
        if (this.hintX > cx - this.font.stringWidth(this.hintText)) {
            this.hintX -= 2;
        } else {
            this.hintX = this.hintStartX;
        }
        g.drawString(this.hintText, this.hintX, cy, 20);
        // Restores the full-screen clip so later drawing is not cut.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public final void paintBless(Graphics g) {
        this.labelWidth = this.font.stringWidth(this.weaponLabel);
        this.cursorY = GameConfig.listTopY;
        this.leftArrowX = this.listX + this.labelWidth + 3;
        // Same layout as the equip page, but based on listX. The tap areas in onPointerPressed add one
        // textHeight because this row is one line lower here.
        this.rightArrowX = this.leftArrowX + this.font.stringWidth(this.currentWeapon.itemName) + this.arrowWidth + 6;
        g.drawString("\u73b0\u6709\u94f6\u4e24:" + this.player.money, this.listX, this.cursorY, 20);
        this.cursorY += this.textHeight;
        g.drawString(this.weaponLabel, this.listX, this.cursorY, 20);
        UiUtil.drawPlainBox(g, this.leftArrowX + this.arrowWidth, this.cursorY, this.font.stringWidth(this.currentWeapon.itemName) + 6, this.textHeight);
        g.drawString(this.currentWeapon.itemName, this.leftArrowX + this.arrowWidth + 3, this.cursorY, 20);
        g.drawRegion(this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, 2, this.leftArrowX, this.cursorY, 20);
        g.drawImage(this.arrowImage, this.rightArrowX, this.cursorY, 20);
        this.cursorY += this.textHeight;
        g.drawString("\u7948\u798f\u94f6\u4e24:" + this.cost.price, this.listX, this.cursorY, 20);
        this.cursorY += this.textHeight;
        // Cursor arrow sits left of the selected slot's row.
        g.drawImage(this.arrowImage, this.listX - this.arrowWidth, this.cursorY + this.selectedIndex * this.textHeight, 20);
        // Kept so onPointerPressed can map taps to slot rows.
        this.listTop = this.cursorY;
        // Five slot rows follow, one textHeight each.
        this.paintBlessList(g, this.cursorY);
        this.cursorY += 5 * this.textHeight;
        g.setColor(15730953);
        int cx = GameConfig.panelX + 7 + 42;
        int cy = GameConfig.panelY + GameConfig.panelHeight - 5 - this.textHeight;
        int cw = GameConfig.panelWidth - 14 - 84;
        g.setClip(cx, cy, cw, this.textHeight);
        if (this.hintX > cx - this.font.stringWidth(this.hintText)) {
            this.hintX -= 2;
        } else {
            this.hintX = this.hintStartX;
        }
        g.drawString(this.hintText, this.hintX, cy, 20);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        //处理确认框的结果
        if (this.dialog != null) {
            if (this.dialog.closing) {
                // Money-short box: when UiUtil.canMakeAmount(2) returns true, the hero gets 10000
                // and the box is cleared.
                if (this.pendingAction == 3) {
                    if (UiUtil.canMakeAmount(2)) {
                        BattleScreen.hero.addMoney(10000);
                        this.notice = "\u6210\u529f\u8d2d\u4e70\u4e00\u4e07\u94f6\u4e24";
                        this.dialog = null;
                        this.pendingAction = 0;
                        return;
                    }
                } else if (!this.currentWeapon.hasExtraAttr(this.selectedIndex)) {
                    this.tryBless(this.currentWeapon);
                    this.replaceWeapon();
                    this.dialog = null;
                    return;
                } else if (this.pendingAction == 1) {
                    // The roll is made on a copy with the slot emptied, so the current attribute
                    // survives until the player accepts the new one.
                    this.candidateWeapon = this.currentWeapon.copy();
                    this.candidateWeapon.removeExtraAttr(this.selectedIndex);
                    // A failed roll keeps the old attribute and ends the reroll, paid once.
                    if (this.tryBless(this.candidateWeapon)) {
                        // The second box lists buildBlessText for the current and the rolled
                        // weapon; pendingAction 2 routes its answer.
                        this.dialogText = "c:0xf00909|ds:\u5f53\u524d\u5c5e\u6027:|ds:br" + this.buildBlessText(this.currentWeapon, this.selectedIndex) + "|c:0xf00909|ds:br\u65b0\u5c5e\u6027:|ds:br" + this.buildBlessText(this.candidateWeapon, this.selectedIndex) + "|ds:br\u662f\u5426\u8986\u76d6?|";
                        this.dialog = new MessageBox(this, 3, "", this.dialogText);
                        this.dialog.iconIndex = 11;
                        this.dialog.setButtons(0, 1);
                        this.dialog.show();
                        this.pendingAction = 2;
                        return;
                    }
                    this.dialog = null;
                } else if (this.pendingAction == 2) {
                    // Accepting swaps the rolled copy in. Declining goes through the else below,
                    // and the price already paid in tryBless is not given back.
                    this.currentWeapon = this.candidateWeapon;
                    this.replaceWeapon();
                    this.notice = "\u7948\u798f\u6210\u529f";
                    this.dialog = null;
                    return;
                }
            } else {
                this.notice = null;
                this.dialog = null;
                // Backed out: its pending action is dropped too, or the next confirm would run it.
                this.pendingAction = 0;
            }
        }
    }

	/**
	 * Key 4 or action 2 selects the previous weapon, key 6 or action 5 the next; otherwise 99
	 * confirms, 98 closes, and in bless mode 1 and 6 move the slot up and down.
	 */
	public final void onKeyPressed(int key, int type) {
        // A visible notice swallows one key.
        if (this.notice != null) {
            this.notice = null;
            return;
        }
        if (key != Canvas.KEY_NUM4 && type != 2) {
            if (key != Canvas.KEY_NUM6 && type != 5) {
                if (type == 99) {
                    if (this.mode == 3) {
                        this.player.equip(this.currentWeapon);
                        this.player.recalcStats();
                        this.notice = "\u88c5\u5907\u6210\u529f";
                    } else {
                        // Checks run in order: locked slot, then money, then whether the slot is
                        // already blessed. For example, selectedIndex 2 with maxLevel 2 is locked,
                        // since 3 > 2.
                        if (this.selectedIndex + 1 > this.maxLevel) {
                            this.notice = "\u6b66\u5668\u7ea7\u522b\u4e0d\u8db3";
                            return;
                        }
                        if (this.cost.price > this.player.money) {
                            // Lets paintBless treat this box's confirm as the money purchase.
                            this.pendingAction = 3;
                            this.dialogText = "ds:\u94f6\u4e24\u4e0d\u8db3|";
                            this.dialog = new MessageBox(this, 3, "", this.dialogText);
                            this.dialog.iconIndex = 11;
                            this.dialog.setButtons(-1, 1);
                            this.dialog.show();
                            return;
                        }
                        if (this.currentWeapon.hasExtraAttr(this.selectedIndex)) {
                            this.dialogText = "ds:\u8be5\u798f\u7f18\u5df2\u7ecf\u7948\u798f\u6210\u529f,\u662f\u5426\u91cd\u65b0\u7948\u798f?|";
                            this.dialog = new MessageBox(this, 3, "", this.dialogText);
                            this.dialog.iconIndex = 11;
                            this.dialog.setButtons(0, 1);
                            this.dialog.show();
                            this.pendingAction = 1;
                            return;
                        }
                        // Plain cost confirmation; pendingAction is not set because paintBless
                        // picks this case by the slot being empty.
                        this.dialogText = "ds:\u672c\u6b21\u7948\u798f\u9700\u8981\u6d88\u8017" + this.cost.price + "\u94f6\u4e24,\u662f\u5426\u64cd\u4f5c?|";
                        this.dialog = new MessageBox(this, 3, "", this.dialogText);
                        this.dialog.iconIndex = 11;
                        this.dialog.setButtons(0, 1);
                        this.dialog.show();
                    }
                } else if (type == 98) {
                    this.hide();
                } else if (this.mode == 4 && type == 1) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        this.cost = ShopItem.findById(this.selectedIndex + 1);
                    }
                } else if (this.mode != 4 || type != 6) {
                } else {
                    // Down stops at the weapon's last slot and at slot 4: with maxFy 3 the index
                    // goes no further than 2.
                    if (this.selectedIndex + 1 < this.currentWeapon.maxFy && this.selectedIndex < 4) {
						++this.selectedIndex;
                        this.cost = ShopItem.findById(this.selectedIndex + 1);
                    }
                }
            } else {
                this.selectNextWeapon();
            }
        } else {
            this.selectPrevWeapon();
        }
    }

	/**
	 * Taps are mapped onto onKeyPressed actions, so touch and keys share one path.
	 */
	public final void onPointerPressed(int x, int y) {
        if (this.notice != null) {
            this.notice = null;
            return;
        }
        super.onPointerPressed(x, y);
        // result 1 is the confirm button and is sent through onKeyPressed as action 99.
        if (this.result == 1) {
            this.onKeyPressed(-1, 99);
        } else if (this.result == 2) {
            this.hide();
            return;
        }
        if (this.mode == 3) {
            // Equip-page arrows are on the first row, at listTopY.
            if (UiUtil.pointInRect(x, y, this.leftArrowX, GameConfig.listTopY, this.arrowWidth, this.arrowHeight)) {
                this.onKeyPressed(-1, 2);
                return;
            }
            if (UiUtil.pointInRect(x, y, this.rightArrowX, GameConfig.listTopY, this.arrowWidth, this.arrowHeight)) {
                this.onKeyPressed(-1, 5);
                return;
            }
        } else if (this.mode == 4) {
            if (UiUtil.pointInRect(x, y, this.leftArrowX, GameConfig.listTopY + this.textHeight, this.arrowWidth, this.arrowHeight)) {
                this.onKeyPressed(-1, 2);
            } else if (UiUtil.pointInRect(x, y, this.rightArrowX, GameConfig.listTopY + this.textHeight, this.arrowWidth, this.arrowHeight)) {
                this.onKeyPressed(-1, 5);
            }
            // A tap on the already selected row confirms it; a tap on another row only selects it
            // and, as the up and down keys do, loads that slot's cost row.
            for (int i = 0; i < this.currentWeapon.maxFy; ++i) {
                // Rows span the panel width less 7 px margins and stop at maxFy, so taps on rows
                // of missing slots are ignored.
                if (UiUtil.pointInRect(x, y, GameConfig.panelX + 7, this.listTop + i * this.textHeight, GameConfig.panelWidth - 14, this.textHeight)) {
                    if (this.selectedIndex == i) {
                        this.onKeyPressed(-1, 99);
                        continue;
                    }
                    this.selectedIndex = i;
                    this.cost = ShopItem.findById(i + 1);
                }
            }
        }
    }

	/**
	 * Changing weapon resets the slot to 0 and reloads maxLevel and the cost row of slot 0.
	 */
	public final void selectPrevWeapon() {
        // Stops at index 0; there is no wrap-around.
        if (this.weaponIndex > 0) {
            --this.weaponIndex;
            this.selectedIndex = 0;
            this.currentWeapon = (Equipment) this.weapons.elementAt(this.weaponIndex);
            this.maxLevel = this.currentWeapon.getUnlockedFy();
            this.cost = ShopItem.findById(1);
        }
    }

	public final void selectNextWeapon() {
        // Stops at the last item, with the same resets as selectPrevWeapon.
        if (this.weaponIndex < this.weaponCount - 1) {
            ++this.weaponIndex;
            this.selectedIndex = 0;
            this.currentWeapon = (Equipment) this.weapons.elementAt(this.weaponIndex);
            this.maxLevel = this.currentWeapon.getUnlockedFy();
            this.cost = ShopItem.findById(1);
        }
    }

	/**
	 * Returns true only when the money covers the price, UiUtil.chance passes for successPercent,
	 * and RandomEvent.rollRandomEvent returns true for this slot; the price is taken before the
	 * rolls.
	 */
	public final boolean tryBless(Equipment weapon) {
        // With too little money, nothing is charged and no notice is set, but the slot is still
        // cleared below.
        if (this.cost.price <= this.player.money) {
            this.player.addMoney(-this.cost.price);
            if (UiUtil.chance(this.cost.successPercent)) {
                if (RandomEvent.rollRandomEvent(weapon, this.selectedIndex)) {
                    this.notice = "\u606d\u559c,\u7948\u798f\u6210\u529f";
                    return true;
                }
                this.notice = "\u7948\u798f\u5931\u8d25";
            } else {
                this.notice = "\u7948\u798f\u5931\u8d25";
            }
        }
        // Every failure path clears slot selectedIndex of the given weapon, which for a reroll is
        // only the copy.
        weapon.removeExtraAttr(this.selectedIndex);
        return false;
    }

	/**
	 * Re-equips only when the saved weapon has the equipped id, then replaces it in the hero's
	 * list and recomputes stats, in that order.
	 */
	public final void replaceWeapon() {
        if (this.player.equippedArmor.id.equals(this.currentWeapon.id)) {
            this.player.equip(this.currentWeapon);
        }
        this.player.replaceItem(this.currentWeapon);
        this.player.recalcStats();
    }

	/**
	 * Draws five slot rows from y down. A slot the weapon lacks (index >= maxFy) is drawn in a
	 * second fixed color with fixed text instead of buildBlessText.
	 */
	public final void paintBlessList(Graphics g, int y) {
        int textColor = 0;
        g.setColor(textColor);
        // Overwritten on each row; only the last filled row's text stays in the field.
        this.attrText = this.buildBlessText(this.currentWeapon, 0);
        g.drawString("\u7948\u798f\u4e00:" + this.attrText.toString(), this.listX, y, 20);
        y += this.textHeight;
        if (this.currentWeapon.maxFy > 1) {
            g.setColor(textColor);
            this.attrText = this.buildBlessText(this.currentWeapon, 1);
            g.drawString("\u7948\u798f\u4e8c:" + this.attrText.toString(), this.listX, y, 20);
        } else {
            g.setColor(16316401);
            g.drawString("\u7948\u798f\u4e8c:\u65e0", this.listX, y, 20);
        }
        y += this.textHeight;
        if (this.currentWeapon.maxFy > 2) {
            g.setColor(textColor);
            this.attrText = this.buildBlessText(this.currentWeapon, 2);
            g.drawString("\u7948\u798f\u4e09:" + this.attrText.toString(), this.listX, y, 20);
        } else {
            g.setColor(16316401);
            g.drawString("\u7948\u798f\u4e09:\u65e0", this.listX, y, 20);
        }
        y += this.textHeight;
        if (this.currentWeapon.maxFy > 3) {
            g.setColor(textColor);
            this.attrText = this.buildBlessText(this.currentWeapon, 3);
            g.drawString("\u7948\u798f\u56db:" + this.attrText.toString(), this.listX, y, 20);
        } else {
            g.setColor(16316401);
            g.drawString("\u7948\u798f\u56db:\u65e0", this.listX, y, 20);
        }
        y += this.textHeight;
        if (this.currentWeapon.maxFy > 4) {
            g.setColor(textColor);
            this.attrText = this.buildBlessText(this.currentWeapon, 4);
            g.drawString("\u7948\u798f\u4e94:" + this.attrText.toString(), this.listX, y, 20);
        } else {
            g.setColor(16316401);
            g.drawString("\u7948\u798f\u4e94:\u65e0", this.listX, y, 20);
        }
    }

	/**
	 * Adds the locked prefix when index + 1 > maxLevel, then the attribute if present. With
	 * maxLevel 2 and index 2 the prefix is added; a slot holding {"addAp", "15"} then also gets
	 * the attack label and 15.
	 */
	public final StringBuffer buildBlessText(Equipment weapon, int index) {
        StringBuffer attrText = new StringBuffer();
        if (index + 1 > this.maxLevel) {
            attrText.append("\u6b66\u5668\u7ea7\u522b\u4e0d\u8db3");
        }
        // An empty slot returns just the prefix, or an empty buffer.
        if (!weapon.hasExtraAttr(index)) {
            return attrText;
        }
        // extraAttrs[index] holds the key at 0 and the value at 1; an unrecognised key adds
        // nothing.
        String attrName = weapon.extraAttrs[index][0];
        if ("stolenHp".equals(attrName)) {
            attrText.append("\u5077\u53d6\u751f\u547d+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("addAp".equals(attrName)) {
            attrText.append("\u653b\u51fb\u529b+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("addDp".equals(attrName)) {
            attrText.append("\u9632\u5fa1\u529b+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("hpSpeed".equals(attrName)) {
            attrText.append("\u751f\u547d\u6062\u590d+");
            attrText.append(weapon.extraAttrs[index][1]);
            // Only hpSpeed gets a per-second suffix.
            attrText.append("/s");
        } else if ("hpMaxAdd".equals(attrName)) {
            attrText.append("\u751f\u547d\u4e0a\u9650+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("ignoreDp".equals(attrName)) {
            attrText.append("\u65e0\u89c6\u9632\u5fa1\u7387+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("igonreAp".equals(attrName)) {
            attrText.append("\u5ffd\u7565\u653b\u51fb\u7387+");
            attrText.append(weapon.extraAttrs[index][1]);
        } else if ("addCoin".equals(attrName)) {
            attrText.append("\u91d1\u94b1\u9644\u52a0");
            attrText.append(weapon.extraAttrs[index][1]);
        }
        return attrText;
    }

	public final void update() {
		super.update();
		// Clears these references after the superclass update; weaponLabel is set only in the
		// constructors.
		this.notice = null;
		this.hintText = null;
		this.attrText = null;
		this.weapons = null;
		this.heroImage = null;
		this.arrowImage = null;
		this.cost = null;
		this.iconImage = null;
		this.weaponLabel = null;
	}
}
