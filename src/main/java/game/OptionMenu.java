/*
 * Popup menu, centered on screen, that shows Label items as a grid of image buttons or as one text
 * column and reports choices to an ItemActionListener. draw sizes the box, paintBox draws frame,
 * title and soft keys, and paintItems lays out cells and stores their origin for hit tests. Key
 * and pointer input move selectedIndex and pass the result to notifySelected; in one column, left
 * and right instead step quantity within 1..99 and call the ShopScreen back. hide returns to the
 * parent dialog.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends Dialog {
	public Vector items = new Vector();
	public ItemActionListener listener;
	public int boxX;
	public int boxY;
	public int boxWidth = 0;
	public int boxHeight;
	public int itemWidth;
	public int rowHeight = 0;
	public int gap = 4;
	public Font textFont;
	public int itemCount;
	public int selectedIndex;
	public int columns;
	public int itemsX = 0;
	public int itemsY = 0;
	public int rows;
	public int topPadding = 10;
	public Image buttonImage;
	public int buttonWidth;
	public int buttonHeight;
	public int fontHeight;
	public String leftSoftText;
	public String rightSoftText;


	public int wideCharWidth;
	public int softKeyWidth;
	public int softKeyHeight;
	public int fiveKeyEnabled;
	public int quantity = 1;
	public ShopScreen quantityListener;
	public int arrowY;
	public int arrowTipY;
	public int leftArrowX;
	public int rightArrowX;
	public Image borderImage;

	public OptionMenu(){
	}

	public final void setSoftTexts(String left, String right) {
		leftSoftText = left;
		rightSoftText = right;
	}

	/**
	 * Null or empty labels leave the menu empty with columns unset; draw and taps then do nothing.
	 */
	public OptionMenu(Dialog parent, String[] labels, int columnCount) {
		this.parentDialog = parent;
		if(labels == null || labels.length == 0) return;
		addItems(labels);
		itemCount = labels.length;
        this.setColumns(columnCount);
	}

	/**
	 * Any count but 1 fixes three rows and a 28-pixel top padding; one column gives a row per
	 * item, so itemCount must already be set, as the constructor does.
	 */
	public final void setColumns(int count) {
		this.resetButtons();
		this.parentDialog = parentDialog;
		this.columns = count;
		if(count != 1){
			rows = 3;
			topPadding = 28;
		} else {
			rows = itemCount / count;
		}
	}

	public final void addItems(String[] labels) {
		if(items == null || labels.length == 0) return;
		Label label = null;
		for(int i = 0; i < labels.length; i++){
			label = new Label(labels[i]);
			items.addElement(label);
		}
	}

	/**
	 * With one column the row count follows the new size; grid menus keep three rows.
	 */
	public final void setItems(String[] labels) {
		items.removeAllElements();
		addItems(labels);
		itemCount = items.size();
		if(columns == 1) rows = itemCount;
	}

	public final void draw(Graphics g) {
		// A nonzero RewardDispatch.payResult closes the menu, though this frame still draws.
		if(RewardDispatch.payResult != 0) hide();
		if(items == null || items.size() == 0) return;
		
		// Font metrics come from the first Graphics drawn on; wideCharWidth is twice the width of
		// one sample character.
		if(textFont == null) {
       	 	textFont = g.getFont();
        	fontHeight = textFont.getHeight();
        	wideCharWidth = textFont.stringWidth("\u5bbd") * 2;
    	}
		rowHeight = buttonHeight;
		if(this.columns == 1){
			this.gap = 0;
			this.topPadding = 4;
			this.rowHeight = fontHeight;
			this.boxHeight = rows * this.rowHeight + 2 * fontHeight;
			this.itemWidth = wideCharWidth * 3 + 40;
		} else {
			this.itemWidth = buttonWidth;
			// Example: 3 rows of 30-pixel buttons, gap 4 and padding 28 give 90 + 8 + 56 + 30 =
			// 184, one extra button height at the bottom.
			this.boxHeight = rows * this.rowHeight + (rows - 1) * gap + 2 * topPadding + buttonHeight;
		}
		this.boxY = GameConfig.screenHeight / 2 - boxHeight / 2;
		// Adds 20 pixels of margin per side: 3 columns of 60 with gap 4 give 180 + 8 + 40 = 228.
		this.boxWidth = itemWidth * columns + (columns - 1) * gap + 20 + 20;
		this.boxX = GameConfig.screenWidth / 2 - boxWidth / 2;
		this.paintBox(g);
	}

	public final void paintBox(Graphics g) {
		if(this.columns == 1){
			UiUtil.drawNinePatch(g, this.borderImage, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0xbfeae5);
		} else {
	        UiUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight);
		}
        this.paintItems(g);

		// With an icon, a title strip sits centered on the top edge and drawFrame draws the soft
		// keys; otherwise soft texts sit 7 pixels in from each side, 4 above the bottom.
		if(super.iconIndex != -1){
			if(super.titleImage == null){
				super.titleImage = Assets.loadImage("ui_title", true);
				super.titleBorderImage = Assets.loadImage("ui_titleborder", true);
				super.borderWidth = super.titleBorderImage.getWidth();
				super.borderHeight = super.titleBorderImage.getHeight();
				super.titleWidth = super.titleImage.getWidth();
				super.titleFrameHeight = super.titleImage.getHeight() / 12;
			}
			// Example: titleWidth 100 and borderWidth 40 give a 120-pixel strip starting 60 left
			// of the box center; the icon is frame iconIndex of the title image's 12 stacked
			// frames.
			int borderArea = titleWidth + borderWidth / 2;
			int dialogCenter = this.boxX + this.boxWidth / 2;
			int x = dialogCenter - borderArea / 2;
			int y = this.boxY - borderHeight / 2;
			UiUtil.drawHorizontalRepeat(g, x, y, borderArea, super.titleBorderImage, 0x0e5175);
			int iconX = x + borderArea / 2 - titleWidth / 2;
			int iconY = y + borderHeight / 2 - super.titleFrameHeight / 2;
			Assets.drawClippedFrame(g, titleImage, iconX, iconY, 1, 12, 0, iconIndex);
			
			drawFrame(g, this.boxX + 7, this.boxY + this.boxHeight - 4 - this.softKeyHeight, this.boxWidth - 14);
		} else {
			g.setColor(0);
			if(leftSoftText != null){
				g.drawString(leftSoftText, this.boxX + 7, this.boxY + this.boxHeight - 4 - fontHeight, 20);
			}
			if(rightSoftText != null){
				g.drawString(rightSoftText, this.boxX + this.boxWidth - 7 - this.textFont.stringWidth(rightSoftText), this.boxY + this.boxHeight - 4 - fontHeight, 20);
			}
		}
	}

	public final void onKeyPressed(int key, int action) {
		// Actions 98 and 99 still fall through to the key handling and notification below.
		if(action == 99){
			if(columns == 1) {}
		} else if(action == 98){
			hide();
		}
		
		// Number keys pick grid cells in keypad order: 1 to 9 as indices 0 to 8, star 9, 0 as 10,
		// pound 11. In one column, 2 and 8 move up and down with wraparound and 4 and 6 change
		// quantity.
		switch (key) {
		case Canvas.KEY_NUM0:
			selectedIndex = 10;
			break;
		case Canvas.KEY_NUM1:
			selectedIndex = 0;
			break;
		case Canvas.KEY_NUM2:
			if (this.columns == 1) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
				}
			} else {
				selectedIndex = 1;
			}
			break;
		case Canvas.KEY_NUM3:
			selectedIndex = 2;
			break;
		case Canvas.KEY_NUM4:
			if (this.columns == 1) {
				if (this.quantity > 1) {
					this.quantity--;
					if (this.quantityListener != null) this.quantityListener.showBuyDialog();
				}
			} else {
				selectedIndex = 3;
			}
			break;
		case Canvas.KEY_NUM5:
			if(fiveKeyEnabled == 1) selectedIndex = 4;
			break;
		case Canvas.KEY_NUM6:
			if (this.columns == 1) {
				if (this.quantity < 99) {
					this.quantity++;
					if (this.quantityListener != null) this.quantityListener.showBuyDialog();
				}
			} else {
				selectedIndex = 5;
			}
			break;
		case Canvas.KEY_NUM7:
			selectedIndex = 6;
			break;
		case Canvas.KEY_NUM8:
			if (this.columns == 1) {
				selectedIndex++;
				if (selectedIndex > itemCount - 1) {
					selectedIndex = 0;
				}
			} else {
				selectedIndex = 7;
			}
			break;
		case Canvas.KEY_NUM9:
			selectedIndex = 8;
			break;
		case Canvas.KEY_STAR:
			selectedIndex = 9;
			break;
		case Canvas.KEY_POUND:
			selectedIndex = 11;
			break;
		default:
			// no number key: navigate by game action
			if(action == 2){
				if (this.columns == 1) {
					if (this.quantity > 1) {
						this.quantity--;
						if (this.quantityListener != null) this.quantityListener.showBuyDialog();
					}
				} else {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = itemCount - 1;
					}
				}
			}
			if(action == 5){
				if (this.columns == 1) {
					if (this.quantity < 99) {
						this.quantity++;
						if (this.quantityListener != null) this.quantityListener.showBuyDialog();
					}
				} else {
					selectedIndex++;
					if (selectedIndex > itemCount - 1) {
						selectedIndex = 0;
					}
				}
			}
			// Up from index 1 or 2 goes to 9 or 10, keypad style; with 3 columns, 4 goes to 1,
			// then to 9.
			if(action == 1){
				if (this.columns == 1) {
					selectedIndex -= columns;
				} else {
					if(selectedIndex == 1){
						selectedIndex = 9;
					} else if(selectedIndex == 2){
						selectedIndex = 10;
					} else {
						selectedIndex -= columns;
					}
				}
				if(selectedIndex < 0) selectedIndex = itemCount - 1;
			}
			if(action == 6){
				if (this.columns == 1) {
					selectedIndex += columns;
				} else {
					if(selectedIndex == 9){
						selectedIndex = 1;
					} else if(selectedIndex == 10){
						selectedIndex = 2;
					} else {
						selectedIndex += columns;
					}
				}
				if(selectedIndex > itemCount - 1) selectedIndex = 0;
			}
			break;
		}

		// Indices past the item count, such as 9 to 11 in a smaller grid, clamp to the last item,
		// and the result is reported even when unchanged.
		if(selectedIndex > itemCount - 1) selectedIndex = itemCount - 1;
		notifySelected(selectedIndex, key, action);
	}

	public final void onPointerPressed(int x, int y) {
		if(items == null || items.size() == 0) return;
		int itemHeight = rowHeight;
		if(UiUtil.pointInRect(x, y, boxX, boxY, boxWidth, boxHeight) == true){
			// Only grid menus hit-test cells; one-column taps reach only soft keys and quantity
			// arrows.
			if(this.columns != 1 && UiUtil.pointInRect(x, y, itemsX, itemsY, this.itemWidth * this.columns + (this.columns - 1) * this.gap, this.rowHeight * this.rows + (this.rows - 1) * gap)){
				int dx = x - itemsX;
				int dy = y - itemsY;
				// Each cell owns its trailing gap: itemWidth 60 and gap 4 map an x offset of 130
				// to column 130 / 64 = 2.
				int cx = dx / (itemWidth + gap);
				int cy = dy / (itemHeight + gap);
				// Cells are laid out row by row, columns per row, as paintItems draws them.
				int i = cx + cy * columns;
				if(this.columns == 1){
					i = cy;
				} else if(i < items.size()){
					selectedIndex = i;
				} else {
					return;
				}
				listener.onItemAction((Label) items.elementAt(i), -1, 8);
				return;
			}
			// Soft key hit areas sit at the bottom corners; swapped soft keys exchange actions 98
			// and 99.
			if((this.leftButton != -1 || this.leftSoftText != null) && UiUtil.pointInRect(x, y, boxX, boxY + boxHeight - 4 - this.softKeyHeight, this.softKeyWidth, this.softKeyHeight)){
				if(GameCanvasBase.softKeysSwapped){
					onKeyPressed(-1, 98);
				} else {
					onKeyPressed(-1, 99);
				}
				return;
			}
			if((this.rightButton != -1 || this.rightSoftText != null) && UiUtil.pointInRect(x, y, boxX + boxWidth - 7 - this.softKeyWidth, boxY + boxHeight - 4 - this.softKeyHeight, this.softKeyWidth, this.softKeyHeight)){
				if(GameCanvasBase.softKeysSwapped){
					onKeyPressed(-1, 99);
				} else {
					onKeyPressed(-1, 98);
				}
				return;
			}
			// These 12-pixel boxes match the arrows paintItems draws beside row 1 and act as
			// actions 2 and 5; their coordinates stay zero until the arrows are drawn.
			if(UiUtil.pointInRect(x, y, this.leftArrowX - 12, this.arrowY, 12, 12)){
				onKeyPressed(-1, 2);
				return;
			}
			if(UiUtil.pointInRect(x, y, this.rightArrowX, this.arrowY, 12, 12)){
				onKeyPressed(-1, 5);
				return;
			}
		} else {
			this.hide();
		}
	}


	public final void onPointerDragged(int x, int y) {
	}

	public final void paintItems(Graphics g) {
		if(items == null || items.size() == 0) return;
		if(buttonImage == null){
			borderImage = Assets.loadImage("ui_border1", true);
			buttonImage = Assets.loadImage("ui_menubutton", true);
			buttonWidth = buttonImage.getWidth();
			buttonHeight = buttonImage.getHeight();
			Assets.loadImage("ui_button", true);
			// the soft key hit area takes the menu button's size
			softKeyWidth = buttonImage.getWidth();
			softKeyHeight = buttonImage.getHeight();
		}
		// Stored for onPointerPressed, so hit tests use the layout of the last paint.
		itemsX = boxX + 20;
		itemsY = boxY + topPadding;
		g.setColor(0);
		if(this.columns > 1){
			itemsY += 8;
			g.setColor(0xffffff);
		}
		int lx = 0;
		int ly = 0;
		Label label = null;
		String str = null;
		int baseY = rowHeight / 2 - fontHeight / 2;
		for (int i = 0; i < itemCount; i++) {
			// Items fill rows left to right: with 3 columns, item 4 sits at column 1 of row 1.
			lx = itemsX + (i % columns) * (itemWidth + gap);
			ly = itemsY + (i / columns) * (rowHeight + gap);
			if(this.columns != 1){
				g.drawImage(buttonImage, lx, ly, 20);
				// Grid cells draw the selected label red and the rest white; one-column labels
				// stay black.
				if (selectedIndex == i) {
					g.setColor(0xEB0A44);
				} else {
					g.setColor(0xffffff);
				}
			}
			label = (Label) items.elementAt(i);
			str = label.text;
			g.drawString(str, lx + (itemWidth / 2 - textFont.stringWidth(str) / 2), ly + baseY, 20);
			// With a ShopScreen attached, the second row of a one-column menu gets 12-pixel arrows
			// 7 pixels inside each box edge, pointing outward.
			if(this.columns == 1 && this.quantityListener != null && i == 1){
				this.arrowY = ly + rowHeight / 2 - 6;
				this.arrowTipY = this.arrowY + 6;
				g.setColor(0);
				this.leftArrowX = this.boxX + 7 + 12;
				this.rightArrowX = this.boxX + this.boxWidth - 7 - 12;
				g.fillTriangle(this.leftArrowX, arrowY, this.leftArrowX, arrowY + 12, this.leftArrowX - 12, this.arrowTipY);
				g.fillTriangle(this.rightArrowX, arrowY, this.rightArrowX, arrowY + 12, this.rightArrowX + 12, this.arrowTipY);
			}
		}
		g.setColor(0x00, 0x00, 0x00);
	}

	/**
	 * Does nothing for an index past the last item or when no listener is set.
	 */
	public final void notifySelected(int index, int key, int action) {
		if (index > itemCount - 1) {
			return;
		}
		if (listener != null) {
			listener.onItemAction((Label) items.elementAt(index), key, action);
		}
	}

	/**
	 * Re-shows the parent marked repaintable, drops the ShopScreen link and removes this dialog
	 * from the current scene.
	 */
	public final void hide(){
		if(parentDialog != null){
			parentDialog.repaintable = true;
			parentDialog.show();
		}
		quantityListener = null;
		this.currentScene().removeDialog(this);
	}

	/**
	 * Soft texts last only until the next update.
	 */
	public final void update() {
		super.update();
		this.leftSoftText = null;
		this.rightSoftText = null;
	}
}
