/*
 * Implements an invisible rectangular trigger anchored at a bottom-centre point and configured
 * through string attributes. Something calls reset on it, and SpriteManager does so on its visible
 * objects. reset tests overlap either with the hero or with every monster in the map scene. On
 * overlap it either enters a destination map directly, or queues "onCollide" tasks carrying the
 * entity's objectId and 1 or 0 into a collision script. The collided list records who is currently
 * inside, so each entry and exit is reported once. init loads that script and queues "onInit".
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapEventRect extends Widget {
	public int posX;// 点x
	public int posY;// 点y
	public int width; // 宽
	public int height; // 高（向上）
	/**
	 * When true only the hero is tested; when false only the scene's monsters are, never the hero.
	 */
	public boolean heroOnly = true;
	/**
	 * Holds the entities currently inside, compared by identity. In hero mode it holds at most the
	 * hero, so a non-empty list means the hero is inside.
	 */
	public Vector collided = new Vector();

	/*
	 * 碰撞时执行的脚本，有两个参数传递，id是碰撞的对象实例ID， col是1就是碰上，0就是脱离
	 * 
	 */
	private GameScript collisionScript;

	public final void init() {
		Vector<Integer> initArgs = new Vector<Integer>();
		initArgs.addElement(Integer.valueOf(this.objectId));
		if (script != null) {
			try {
				// The collision script is loaded from the base script name plus "_c"; load
				// failures are only logged, leaving collisionScript null, which disables collision
				// callbacks.
				this.collisionScript = GameScript.loadScript(script + "_c");
				if (this.collisionScript != null) {
					// The script runs once before the onInit task is queued with this area's
					// objectId.
					this.collisionScript.execute();
					this.collisionScript.addTask("onInit", initArgs);

				}
			} catch (Exception e) {
				System.out.println(e.toString());
				System.out.println("MapObject_EventRect执行脚本错误_碰撞");
			}
		}
	}

	public final void unload() {
		this.collisionScript = null;
		this.collided.removeAllElements();
		// After unload the collided list is null, so reset() must not run on this instance again.
		this.collided = null;
	}

	/**
	 * setAttribute
	 */
	public final void setAttribute(String name, String value) {
		if (name.equals("forHero")) {
			/* 是否只对人物有效果 1=有效，0和其他=无效 */
			if (value.equals("1"))
				this.heroOnly = true;
			else
				this.heroOnly = false;
		} else if (name.equals("cFlag")) {
			/* 碰撞时是否直接跳转地图，0=否，1=是 */
			this.enterMapOnCollide = value.equals("1");
		} else if (name.equals("hx")) {
			/* 主角所在X */
			this.heroX = UiUtil.parseIntOr(value, 0);
		} else if (name.equals("hy")) {
			/* 主角所在Y */
			this.heroY = UiUtil.parseIntOr(value, 0);
		} else if (name.equals("hway")) {
			/* 主角方向 */
			this.heroFacing = UiUtil.parseIntOr(value, 0);
		} else if (name.equals("dmapID")) {
			/* 目标地图ID */
			this.destMapId = UiUtil.parseIntOr(value, 0);
		} else if (name.equals("ctype")) {
			/* 碰撞时模拟的碰撞类型 */
			this.collisionType = UiUtil.parseIntOr(value, 0);
		} else {
			super.setAttribute(name, value);
		}
	}

	/**
	 * getProperty
	 */
	public final String getProperty(String name) {
		if (name.equals("forHero")) {
			/* 是否只对人物有效果 1=有效，0和其他=无效 */
			if (this.heroOnly)
				return "1";
			else
				return "0";
		} else if (name.equals("cFlag")) {
			/* 碰撞时是否直接跳转地图，0=否，1=是 */
			if (this.enterMapOnCollide)
				return "1";
			else
				return "0";
		} else if (name.equals("hx")) {
			/* 主角所在X */
			return this.heroX + "";
		} else if (name.equals("hy")) {
			/* 主角所在Y */
			return this.heroY + "";
		} else if (name.equals("hway")) {
			/* 主角方向 */
			return this.heroFacing + "";
		} else if (name.equals("dmapID")) {
			/* 目标地图ID */
			return this.destMapId + "";
		} else if (name.equals("ctype")) {
			/* 碰撞时模拟的碰撞类型 */
			return this.collisionType + "";
		} else
			return super.getProperty(name);
	}

	public int destMapId;
	public int heroX, heroY;
	public int heroFacing;
	public int collisionType;
	public boolean enterMapOnCollide;

	/**
	 * 刷新碰撞
	 */
	public final void reset() {
		Hero hero = BattleScreen.hero;
		if (this.heroOnly) {
			boolean overlapping = UiUtil.boxesOverlap(hero.getBounds(), this.getBounds());
			// A direct map change takes priority and returns before any script tracking. It fires
			// on every reset while the hero overlaps.
			if (overlapping && this.enterMapOnCollide) {
				BattleScreen.instance.enterMap(destMapId, heroX, heroY, heroFacing, collisionType);
				return;
			}
			if (this.collisionScript == null)
				return;
			// The check is edge-triggered: a task is queued only when the inside state flips, not
			// on every frame of contact.
			if (collided.size() > 0 && !overlapping) {
				// 脱离
				setEntityCollided(hero, false);
			} else if (collided.size() <= 0 && overlapping) {
				// 碰撞
				setEntityCollided(hero, true);
			}

		} else {
			if (this.collisionScript == null)
				return;
			// Each monster is checked independently, so several can be inside at once.
			Vector entities = BattleScreen.instance.mapScene.getMonsters();
			MapObject entity = null;
			for (int i = 0; i < entities.size(); i++) {
				entity = (MapObject) entities.elementAt(i);
				boolean overlapping = UiUtil.boxesOverlap(entity.getBounds(),
						this.getBounds());
				if (containsEntity(entity) && !overlapping) {
					// 脱离
					setEntityCollided(entity, false);
				} else if (!containsEntity(entity) && overlapping) {
					// 碰撞
					setEntityCollided(entity, true);
				}
			}
		}
	}

	/**
	 * The box is x, y, width and height. Example: posX 100, posY 80, width 40, height 30 gives
	 * x 80, y 50, w 40, h 30, so the box sits above and centred on the point.
	 */
	public final Bounds getBounds() {
		// Coordinates are cast to short, so values outside the short range wrap.
		Bounds result = new Bounds();
		result.x = (short) (this.posX - this.width / 2);
		result.y = (short) (this.posY - this.height);
		result.width = (short) this.width;
		result.height = (short) this.height;
		return result;
	}

	public final boolean containsEntity(MapObject entity) {
		MapObject temp = null;
		for (int i = 0; i < this.collided.size(); i++) {
			temp = (MapObject) this.collided.elementAt(i);
			if (temp == entity)
				return true;
		}
		return false;
	}

	/**
	 * The list is updated before the task is queued, so containsEntity already reflects the new
	 * state when the script runs. The task parameters are [objectId, 1] on entry and [objectId, 0]
	 * on exit.
	 */
	public final void setEntityCollided(MapObject entity, boolean flag) {
		if (flag) {
			collided.addElement(entity);
		} else {
			collided.removeElement(entity);
		}

		Vector<Integer> params = new Vector<Integer>();
		params.addElement(Integer.valueOf(entity.objectId));
		if (flag)
			params.addElement(Integer.valueOf(1));
		else
			params.addElement(Integer.valueOf(0));

		this.collisionScript.addTask("onCollide", params);
	}

	/**
	 * These accessors return the anchor point, not the box's top-left corner.
	 */
	public final int getX() {
		return this.posX;
	}

	public final int getY() {
		return this.posY;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setX(int value) {
		this.posX = value;
	}

	public final void setY(int value) {
		this.posY = value;
	}

	public final void setWidth(int value) {
		this.width = value;
	}

	public final void setHeight(int value) {
		this.height = value;
	}

	public final void setFootHeight(int value) {
	}

	/**
	 * With a foot height of 0, SpriteManager's fallback visibility rectangle comes out identical
	 * to getBounds.
	 */
	public final int getFootHeight() {
		return 0;
	}

	/**
	 * Nothing is drawn, so the area never appears on screen.
	 */
	public final void paint(Graphics g, int screenX, int screenY) {
	}
}
