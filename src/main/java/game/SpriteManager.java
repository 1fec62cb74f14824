/*
 * Keeps every scene object and a visible subset that lies inside a view box around a point.
 * updateViewRect moves the box only when the point leaves it, and only then rebuilds the visible
 * list. mode picks the rebuild: 1, 4 and 5 add in scan order; 2 inserts sorted by Y; 3 sorts, adds
 * the hero and resets every visible object on each call. Dirty objects found during these passes
 * are removed from both lists and unloaded. paintObjects draws in visible-list order, so in the
 * sorted modes objects with a smaller Y are painted first.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {

	/**
	 * Values 1 to 5 select a path in updateViewRect; any other value only recentres the box.
	 */
	public int mode = 1;

	public Vector objects = new Vector();

	public Vector visible = new Vector();

	/**
	 * Set from the "oppositeSpeed" attribute; an unparsable value gives 0.
	 */
	public int oppositeSpeed = 0;

	public SpriteManager() {
		this.viewRect = new Bounds();
		// The initial box starts at -1000 and spans twice the screen size.
		this.viewRect.x = -1000;
		this.viewRect.y = -1000;
		this.viewRect.width = (short) (GameConfig.screenWidth * 2);
		this.viewRect.height = (short) (GameConfig.screenHeight * 2);
	}

	public Bounds viewRect;

	public final void updateViewRect(int x, int y, int width, int height) {
		boolean recentred = false;

		// The box is recentred when the point is outside width or height of its corner. With x 0
		// and a width of 240, a point at x 250 moves the corner to 130. The box's own size stays
		// as set in the constructor.
		if (x - this.viewRect.x < 0 || x - this.viewRect.x > width
				|| y - this.viewRect.y < 0
				|| y - this.viewRect.y > height) {
			recentred = true;
			this.viewRect.x = (short) (x - width / 2);
			this.viewRect.y = (short) (y - height / 2);
		}

		switch (this.mode) {
		case 1:
		case 4:
		case 5:
			updateVisibleList(recentred);
			break;
		case 2:
			updateVisibleSorted(recentred);
			break;
		case 3:
			updateAiObjects(recentred);
		}
	}

	/**
	 * In mode 1 this only rebuilds the list. Modes 4 and 5 also reset each visible object on every
	 * call.
	 */
	public final void updateVisibleList(boolean changed) {
		if (changed) {
			this.visible.removeAllElements();

			for (int j = 0; j < this.objects.size(); j++) {
				Widget object = (Widget) this.objects.elementAt(j);

				// Dirty objects are removed and unloaded during the rebuild; j-- offsets the
				// shift caused by the removal.
				if (object.dirty) {
					this.objects.removeElement(object);
					object.unload();
					j--;
				} else {
					if (UiUtil.boxesOverlap(object.getBounds(), this.viewRect)) {
						this.visible.addElement(object);
					} else {
						// This is a second chance for an object whose bounds miss the box. The
						// rectangle is centred on getX and raised by the foot height above getY.
						if (UiUtil.rectOverlapsBox(object.getX() - object.getWidth()
										/ 2,
										object.getY() - object.getHeight()
												- object.getFootHeight(),
										object.getWidth(), object.getHeight(),
										this.viewRect)) {
							this.visible.addElement(object);
						}
					}
				}
			}
		}

		// Only modes 2, 4 and 5 run this pass. The case 3 label is reached only by fall-through
		// and does nothing.
		switch (this.mode) {
		case 2:
		case 4:
		case 5:
			for (int j = 0; j < this.visible.size(); j++) {
				Widget object = (Widget) this.visible.elementAt(j);
				if (object.dirty) {
					this.visible.removeElementAt(j);
					this.objects.removeElement(object);
					object.unload();
					j--;
				} else
					object.reset();
			}
		case 3:
		}
	}

	public final void updateVisibleSorted(boolean changed) {
		if (changed) {
			this.visible.removeAllElements();

			for (int j = 0; j < this.objects.size(); j++) {
				Widget object = (Widget) this.objects.elementAt(j);

				if (object.dirty) {
					this.objects.removeElement(object);
					object.unload();
					j--;
				} else {
					if (UiUtil.boxesOverlap(object.getBounds(), this.viewRect)) {
						insertSorted(object);
					} else {
						if (UiUtil.rectOverlapsBox(object.getX() - object.getWidth()
										/ 2,
										object.getY() - object.getHeight()
												- object.getFootHeight(),
										object.getWidth(), object.getHeight(),
										this.viewRect)) {
							insertSorted(object);
						}
					}
				}
			}
		}

		switch (this.mode) {
		case 2:
		case 4:
		case 5:
			for (int j = 0; j < this.visible.size(); j++) {
				Widget object = (Widget) this.visible.elementAt(j);
				if (object.dirty) {
					this.visible.removeElementAt(j);
					this.objects.removeElement(object);
					object.unload();
					j--;
				} else
					object.reset();
			}
		case 3:
		}
	}

	/**
	 * Elements must be MapObjects. A failing element is skipped with its exception swallowed or
	 * printed, so one bad object does not stop the pass.
	 */
	public final void updateAiObjects(boolean changed) {
		if (changed) {
			this.visible.removeAllElements();

			for (int j = 0; j < this.objects.size(); j++) {
				try {
					MapObject object = (MapObject) this.objects.elementAt(j);
					if (object.dirty) {
						this.objects.removeElement(object);
						object.unload();
						j--;
					} else {
						if (UiUtil.boxesOverlap(object.getBounds(), this.viewRect)) {
							insertSorted(object);
						} else {
							if (UiUtil.rectOverlapsBox(object.getX()
											- object.getWidth() / 2,
											object.getY() - object.getHeight()
													- object.getFootHeight(),
											object.getWidth(), object.getHeight(),
											this.viewRect)) {
								insertSorted(object);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The hero is never in objects, so it is inserted on every rebuild to take its
			// Y-sorted place among the scene objects.
			insertSorted(BattleScreen.hero);
		}
		MapObject mapObject = null;
		for (int j = 0; j < this.visible.size(); j++) {
			try {
				mapObject = (MapObject) this.visible.elementAt(j);
				if (mapObject.dirty) {
					this.visible.removeElementAt(j);
					this.objects.removeElement(mapObject);
					mapObject.unload();
					j--;
				} else
					mapObject.reset();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 按Y坐标二分查找位置，有序插入可见列表
	 * 
	 * @param object
	 */
	public final void insertSorted(Widget object) {
		// Binary search on getY over a list kept in ascending Y. On an equal Y it stops and
		// inserts before that element.
		int low = 0, high = this.visible.size() - 1;
		int middle = 0;
		Widget probe = null;
		int searchValue = object.getY();
		int midValue = 0;
		while (low <= high) {
			middle = (low + high) / 2;
			probe = (Widget) this.visible.elementAt(middle);
			midValue = probe.getY();
			if (searchValue == midValue) {
				break;
			}
			if (searchValue > midValue)
				low = middle + 1;
			else
				high = middle - 1;
		}
		// An empty list leaves probe null and middle 0, so the first element is inserted at the
		// front.
		if (probe == null) {
			visible.insertElementAt(object, middle);
		} else {
			// For Ys [10,20,30], inserting 25 ends with middle 2 and a probe at 30, so it goes at
			// index 2. Inserting 40 ends past 30 on the last index and is appended.
			if (searchValue <= midValue) {
				visible.insertElementAt(object, middle);
			} else {
				if (middle == visible.size() - 1)
					visible.addElement(object);
				else
					visible.insertElementAt(object, middle + 1);
			}
		}
	}

	/**
	 * 绘制物体
	 * 
	 * @param g
	 */
	public final void paintObjects(Graphics g, int vx, int vy, int width, int height) {
		for (int j = 0; this.visible != null && j < this.visible.size(); j++) {
			Widget object = (Widget) this.visible.elementAt(j);

			object.paint(g,vx,vy);
		}
	}

	public final String toString() {
		return "ac";
	}

	public final void clear() {
		int j = 0;
		Widget object;
		// Every object is unloaded before the lists are emptied, so none keeps its script or
		// collision state.
		for (; j < this.objects.size(); j++) {
			object = (Widget) this.objects.elementAt(j);
			object.unload();
		}

		this.objects.removeAllElements();
		this.visible.removeAllElements();
	}

	public final void setAttribute(String name, String value) {
		if (name.equals("oppositeSpeed")) {
			this.oppositeSpeed = UiUtil.parseIntOr(value, 0);
		}
	}
}
