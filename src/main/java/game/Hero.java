/*
 * Drives the player character: key and pointer input become MIDP game actions and state changes,
 * incoming hits and skill damage lower hp, and anger, charm and armor skills are fired from here.
 * Equipment lives in `items`, and consumables and stackable goods live in the `slots` bag. Stat
 * totals are rebuilt from base fields plus the equipped armor by `recalcStats`, which runs after
 * level-ups, potions, armor upgrades and loading. Level and armor upgrades read rows from config
 * tables, where row 0 holds column names and row 1 holds values. `save` and `load` write and read
 * one record in a fixed field order that must stay identical on both sides. Most actions reach the
 * shared `BattleScreen.instance` for its map scene, tips and effects.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player-controlled map object, registered with `EventBus` on construction so that `handle`
 * receives events.
 */
public final class Hero extends MapObject {
	/**
	 * Highest `streak` ever reached; saved and scored by `getStreakScore`.
	 */
	public int maxStreak;
	/**
	 * Accumulated play time in milliseconds, grown by `updatePlayTime`.
	 */
	public long playTime;
	/**
	 * -1 means the timer has not started, so the first `updatePlayTime` only records the start
	 * time.
	 */
	public long startTime = -1L;
	public int damageTaken;
	public int wins;
	public int charmCount;
	public int rewardCount;
	public Sprite popup;
	/**
	 * Counts draws of the achievement popup; `drawAt` unloads the popup once this reaches 30.
	 */
	public int popupFrames;
	public int comboCount;
	/**
	 * Milliseconds subtracted from the charm cool time; achievement 8 sets it to 10000.
	 */
	public int cooldownOffset;
	/**
	 * Owned equipment, at most one per id; growing to exactly 4 unlocks achievement 5.
	 */
	public Vector items = new Vector(4);
	/**
	 * One entry per achievement id 0..8; 1 means unlocked.
	 */
	public int[] achievements = new int[9];
	/**
	 * Bag of `ItemSlot` entries with counts, managed by `addToBag`.
	 */
	public Vector slots = new Vector();
	public Random random = new Random();
	public Equipment equippedArmor;
	public ActionRecord charmSkill;
	public static Vector drops = new Vector();
	/**
	 * Four bytes written to and read back from the save record as they stand.
	 */
	private byte[] savedFlags = { 1, 0, 0, 0 };
	public boolean bonusReady;
	/**
	 * Lets the armor skill fire even when `anger` is below 100.
	 */
	public boolean angry;
	/**
	 * Makes the charm skill ready regardless of its cooldown.
	 */
	public boolean instantReady;
	/**
	 * Experience span of the current level, equal to `totalExpNeeded` minus `prevLevelExp`.
	 */
	public int expPerLevel;
	public int prevLevelExp;
	/**
	 * Cumulative experience needed to finish the current level.
	 */
	public int totalExpNeeded;
	/**
	 * Bit set of held directions filled by `keyDown`: 0x2 up, 0x4 down, 0x8 left, 0x10 right.
	 */
	public int pressedKeys;
	public int releasedKeys;
	/**
	 * Direction action treated as the primary held key, or -1 when none is held.
	 */
	public int lastDir = -1;
	/**
	 * Most recent direction press, or 8 (FIRE) while auto-attack is running.
	 */
	public int pendingDir = -1;
	/**
	 * Time of the last auto-attack repeat, used for the 200 ms throttle in `autoRepeat`.
	 */
	public long lastRepeatTime;
	public boolean autoAttacking;
	/**
	 * Frame id lists per state, as used by `prepare`: row 0 for idle and rest, row 1 for walk, row
	 * 3 for cast, row 4 for hurt and row 6 for death.
	 */
	public static final short[][] stateFrames = { { 1, 2, 3, 4 },
			{ 11, 12, 13, 14 }, { 21, 22, 23, 24 }, { 31, 32, 33, 34 },
			{ 141, 141, 141, 141 }, { 51, 52, 53, 54 }, { 61, 62, 63, 64 },
			{ 81, 82, 83, 84 } };
	/**
	 * Rage meter capped at 100 by `addAnger`; reset to 0 when the armor skill fires.
	 */
	public int anger;
	public long lastHitTime = 0L;
	/**
	 * Hits landed with no gap of 3 seconds or more; `updateStreak` clears it.
	 */
	public int streak = 0;
	public Image killDigitsImage;
	/**
	 * Set the first time `anger` hits the cap, so `notifyAnger` runs only while it is still unset.
	 */
	public boolean angerFull;
	/**
	 * Set once the money threshold in `collectMoney` has run its script event.
	 */
	public boolean eventTriggered;
	/**
	 * Action code produced by the last touch, or -1 when none; it is repeated on drag and released
	 * on key release.
	 */
	public int pointerAction = -1;
	public int money;
	public int slotCount;
	public String title;
	public int statPoints;
	public int baseSpeed;
	/**
	 * When set, `keyDown` ignores all input.
	 */
	public boolean locked;

   /**
    * Also sets flag 8192, the same value that `handle` treats as its tick event type, and marks
    * the object type as 1.
    */
   public Hero(){
	  EventBus.addListener(this);
	  this.setFlag(8192);
      objType = 1;
   }
   
   /**
    * Calls `autoRepeat` after the base reset, so each reset gives auto-attack a chance to fire
    * again.
    */
   public final void reset() {
		super.reset();
		autoRepeat();
	}
	
	/**
	 * The event bubble is moved onto the hero and drawn twice: once before the shadow and once
	 * after the body and attachments, with the fourth flag true and then false.
	 */
	public final void drawAt(Graphics g, int cx, int cy) {
		if (eventBubble != null) {
			eventBubble.animator.posX = getX();
			eventBubble.animator.posY = getY();
			eventBubble.animator.drawClipped(g, cx, cy, true, true, eventBubble.animator.posY - cy);
		}

		paintShadow(g, cx, cy);
		 
		animator.draw(g, cx, cy);
		paintAttachments(g, cx, cy);
		
		if (eventBubble != null) {
			eventBubble.animator.drawClipped(g, cx, cy, true, false, eventBubble.animator.posY - cy);
		}
		// The popup is drawn at screen offset 0,0. `unlockAchievement` sets the count to 0, so the
		// popup is drawn 31 times, and the last draw unloads it.
		if (this.popup != null) {
			this.popup.drawAt(g, 0, 0);

			if (this.popupFrames < 30) {
				this.popupFrames += 1;
			} else {
				this.popup.unload();
				this.popup = null;
			}
		}
	}
   
   /**
    * `resetFlags` stops auto-attack and clears all key bits. `releaseKey` may then resume another
    * direction that is still held.
    */
   public final void keyUp(int keyCode, int action) {
		resetFlags();
		releaseKey(action);
	}
	
	/**
	 * Input is only interpreted in states 0, 1 and 17 (idle, walk and rest as registered in
	 * `prepare`). In any other state the action goes to the current state's `onMessage`. Actions
	 * use MIDP `Canvas` game codes: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8.
	 */
	public final void keyDown(int action, int keyCode) {
		if ((!enabled) || (locked))
			return;
		int actionId = getActionId();
		pressDirection(action);
		if ((actionId == 0) || (actionId == 1) || (actionId == 17)) {
		
			if (action == 1)
				pressedKeys |= 0x2;
			else if (action == 6)
				pressedKeys |= 0x4;
			else if (action == 2)
				pressedKeys |= 0x8;
			else if (action == 5) {
				pressedKeys |= 0x10;
			}

		
			// Up and down keep the low four bits of the current direction and set the high nibble
			// to 0 or 1 (16). Left and right use the fixed codes 34 and 51. All four switch to
			// state 1.
			if (action == 1) {
				setStateAndDirection(1, 0 | getDirection() & 0xF);

				return;
			}if (action == 6) {
				setStateAndDirection(1, 16 | getDirection() & 0xF);

				return;
			}if (action == 2) {
				setStateAndDirection(1, 34);

				return;
			}if (action == 5) {
				setStateAndDirection(1, 51);

				return;
			}
			
			// Number keys are checked only when the action was not a direction; `autoRepeat`
			// passes keyCode -1 so that none of these match.
			if (keyCode == Canvas.KEY_NUM1) {
				castCharm();
				return;
			}if (keyCode == Canvas.KEY_NUM3) {
				castArmorSkill();
				return;
			}if (keyCode == Canvas.KEY_NUM0) {
				openShop();
				return;
			}if (action == 8) {
				interact();
			}
			return;
		}
		getCurrentAction().onMessage(action);
	}
	
	public final void clearFlags(int keys) {
		// `keys ^ 0xFFFFFFFF` equals `~keys`, so only the given bits are cleared from both masks;
		// `clearFlags(-1)` clears everything.
		pressedKeys &= (keys ^ 0xFFFFFFFF);
		releasedKeys &= (keys ^ 0xFFFFFFFF);
	}
	public final void resetFlags() {
		autoAttacking = false;
		clearFlags(-1);
	}
	
	/**
	 * Ready when `instantReady` is set, or when the time since the last cast reaches `coolTime`
	 * minus `cooldownOffset`. For example, a cool time of 15000 with an offset of 10000 is ready
	 * 5000 ms after the previous cast.
	 */
	public final boolean isCharmReady() {
		if (charmSkill == null)
			return false;
		if (instantReady)
			return true;
		if (System.currentTimeMillis() - charmSkill.timeStamp < charmSkill.coolTime
				- cooldownOffset)
			return false;
		return true;
	}
	
	/**
	 * Does nothing while the map scene is disabled. When the skill is still cooling down, a tip is
	 * queued and nothing else happens.
	 */
	public final void castCharm() {
		if (!BattleScreen.instance.mapScene.enabled) {
			return;
		}
	
		if (!isCharmReady()) {
			BattleScreen.instance.tipQueue.addElement("魅惑还在准备");
			return;
		}
		// The tenth successful cast unlocks achievement 7.
		charmCount += 1;
		if (charmCount == 10) {
			unlockAchievement(7);
		}
		// The timestamp is set before dispatch, so the cooldown counts from the moment of the
		// cast.
		charmSkill.timeStamp = System.currentTimeMillis();
		// A skill with `linkId >= 0` goes through `showIcon`; one without goes straight to
		// `handleEvent`.
		if (charmSkill != null)
			if (charmSkill.linkId >= 0)
				showIcon(charmSkill);
			else {
				handleEvent(charmSkill);
			}
	}
	

	
	/**
	 * True once `anger` has reached 100, or while `angry` is set.
	 */
	public final boolean hasEnoughAnger() {
		if ((this.anger < 100) && (!this.angry))
			return false;
		return true;
	}
	
	/**
	 * Skill data is loaded on first use. If no armor is equipped, or its skill cannot be loaded,
	 * the method returns with `anger` untouched.
	 */
	public final void castArmorSkill() {
		if (!BattleScreen.instance.mapScene.enabled) {
			return;
		}
	
		if (!hasEnoughAnger()) {
			BattleScreen.instance.tipQueue.addElement("怒气不足");
			return;
		}
		if (this.equippedArmor == null) {
			return;
		}
		
		if (this.equippedArmor.skillData == null) {
			this.equippedArmor.loadSkill();
		}
		if (this.equippedArmor.skillData == null) {
			return;
		}
		// The flash and the monster stop both use the skill's `fillFrameNum`, and the hero is the
		// one object exempt from the stop.
		BattleScreen.instance.mapScene.startFlash(this.equippedArmor.skillData.fillFrameNum,
				this.equippedArmor.skillData.fillColor,
				this.equippedArmor.skillData.fillColor, true);
		BattleScreen.instance.mapScene.stopMonstersExcept(this.equippedArmor.skillData.fillFrameNum,
				this);

		if (this.equippedArmor.skillData.linkId >= 0)
			showIcon(this.equippedArmor.skillData);
		else {
			handleEvent(this.equippedArmor.skillData);
		}

		// Anger is cleared only after the skill has been dispatched.
		this.anger = 0;
	}
	
	public final void openShop() {
		new ShopScreen(null, 1).show();
	}
	
	/**
	 * Tries targets in order: first an openable box in reach, then an enabled NPC in reach whose
	 * `triggerClick` returns true. With neither, and the scene enabled, it starts an attack.
	 */
	public final void interact() {
		Vector monsters = BattleScreen.instance.mapScene.getVisibleObjects(2);
		for (int i = 0; (monsters != null) && (i < monsters.size()); ++i) {
			Widget actor = (Widget) monsters.elementAt(i);
			if (actor.type == 3) {
				BoxTrigger box = (BoxTrigger) actor;
				if ((box.canOpen()) && (inReach(actor.getX(), actor.getY()))) {
					box.openBox();
					return;
				}
			}
		}
	
		monsters = BattleScreen.instance.mapScene.getMonsters();
	
		for (int i = 0; (monsters != null) && (i < monsters.size()); ++i) {
			Widget actor = (Widget) monsters.elementAt(i);
			if (actor.type != 2)
				continue;
			NpcObject npc = (NpcObject) actor;
			if ((npc.enabled) && (inReach(actor.getX(), actor.getY()))
					&& (npc.triggerClick())) {
				return;
			}
		}
	
		if (!BattleScreen.instance.mapScene.enabled) {
			return;
		}
		// Auto-attack is started, and attack state 7 is rewound to step 0 with its first frame
		// table before it is entered, so each call begins the attack from the start.
		startAutoAttack();
		HeroAttackState attack = (HeroAttackState) getAction(7);
		attack.nextStep = -1;
		attack.stepIndex = 0;
		attack.blocked = false;
		attack.frames = attack.frameTable[0];
		setState(7);
	}
	
	// A point within 50 pixels of the hero.
	public final boolean inReach(int x, int y) {
		// Comparing squared distances avoids a square root; an offset of (30, 40) gives exactly
		// 2500 and still counts as in reach.
		return UiUtil.distanceSquared(getX(), getY(), x, y) <= 50 * 50;
	}
	
	// Picks the usable potion with the smallest restore value of the given kind.
	private final Consumable findBestItem(int type) {
		Consumable bestItem = null;
		Vector temp = this.slots;
		for (int i = 0; i < temp.size(); ++i) {
			ItemSlot slot = (ItemSlot) temp.elementAt(i);
			Item item = slot.item;
			// Only item type 5 (consumables) with `canUse` set are candidates.
			if (item.itemType != 5)
				continue;
			Consumable curItem = (Consumable) item;
			if (!curItem.canUse) {
				continue;
			}
			// With kind 0, only potions with a nonzero `hpPlus` qualify. On equal `hpPlus` the
			// earlier slot is kept.
			if ((type == 0) && (curItem.hpPlus != 0)) {
				if (bestItem == null) {
					bestItem = (Consumable) item;
				} else {
					curItem = (Consumable) item;
					if (curItem.hpPlus >= bestItem.hpPlus)
						continue;
					bestItem = curItem;
				}
			} else if ((type == 1) && (curItem.spBonus != 0)) {
				if (bestItem == null) {
					bestItem = (Consumable) item;
				} else {
					curItem = (Consumable) item;
					if (curItem.hpPlus >= bestItem.hpPlus)
						continue;
					bestItem = curItem;
				}
			}
		}
	
		return bestItem;
	}
	
	/**
	 * Returns false when no healing potion is in the bag. Otherwise it heals by `hpPlus` up to
	 * `maxHp`, removes one from the bag and shows the number.
	 */
	public final boolean healWithItem() {
		Consumable item = findBestItem(0);
		if (item == null) {
			return false;
		}
		hp += item.hpPlus;
		if (hp > maxHp) {
			hp = maxHp;
		}
	
		addToBag(item, -1);
		showFloatingNumber(getX(), getY(),
				getFootHeight() + getHeight() + 10, item.hpPlus, 2);
		
		return true;
	}
	  
	/**
	 * Ignored during state 4 (death), while the battle is paused, or while a dialog is open. An
	 * attacker of type 4 or 5 becomes the current target.
	 */
	public final void onAttack(MapObject attacker) {
		if ((getActionId() == 4) || (BattleScreen.instance.paused) || (BattleScreen.instance.getDialogCount() > 0)) {
			return;
		}
		if ((attacker.type == 5) || (attacker.type == 4)) {
			BattleScreen.instance.setTarget((Actor) attacker);
		}
		// Anger grows by 2 before the dodge and parry rolls, so even avoided hits charge it.
		addAnger(2);
		if (UiUtil.chance(this.dodge)) {
			return;
		}
		if (UiUtil.chance(this.parry))
			return;
		// A lifesteal roll heals the attacker by `lifestealHp` up to its `maxHp`, whether or not
		// the hero's defense applies.
		if (UiUtil.chance(attacker.lifestealRate)) {
			attacker.hp += attacker.lifestealHp;
			if (attacker.hp > attacker.maxHp) {
				attacker.hp = attacker.maxHp;
			}
		}
		// Defense is skipped when the attacker's ignore-defense roll succeeds. The hit is at least
		// 1 and doubled on a crit. For example, damage 100 against defence 10 gives 90, or 180 on
		// a crit.
		int defense = 0;
		if (!UiUtil.chance(attacker.ignoreDefenceRate)) {
			defense = this.defence;
		}
		int val = attacker.damage - defense;
		if (val <= 0) {
			val = 1;
		}
		if (isCriticalHit(attacker)) {
			val *= 2;
		}

		// The value is turned negative and made larger by a further `randomRange(0, 5)`;
		// `damageTaken` adds its magnitude.
		val = -val - UiUtil.randomRange(0, 5);
		this.damageTaken += Math.abs(val);

		this.hp += val;
		if (this.hp <= 0) {
			this.hp = 0;
			die();
		} else {
			ActorState hurtState = getAction(3);
			if (hurtState != null) {
				// Before entering hurt state 3, the hero faces 51 when the attacker's low
				// direction bits are 2, and 34 otherwise.
				int dir = attacker.getDirection() & 0xF;
				if (dir == 2)
					setDirection(51);
				else {
					setDirection(34);
				}
				setState(3);
			}
		}
		// A copy of the battle screen's hit effect is placed at the hero and added to layer 2.
		// This happens on every damaging hit, including the fatal one.
		TimedTask effect = new TimedTask();
		BattleScreen.instance.hitEffect.copyTo(effect);
		effect.setX(getX());
		effect.setY(getY());
		
		effect.animator.setFrameIndex(0);
		BattleScreen.instance.mapScene.addObjectToLayer(2, effect);
	}
	
	/**
	 * Skill damage has no anger gain and no random extra, but still rolls dodge, parry and crit
	 * against the attacker.
	 */
	public final void attackWithEvent(MapObject attacker, ActionRecord task) {

		if (getActionId() == 4) {

			return;
		}
		if (UiUtil.chance(this.dodge)) {

			return;
		}
		if (UiUtil.chance(this.parry))
			return;
		int defense = this.defence;
		// Skill damage is hurtFinal plus hurtRate percent of the current target monster's baseDamage;
		// e.g. 50 + 120 * 100 / 100 = 170.
		int val = task.hurtFinal + task.hurtRate * BattleScreen.instance.targetMonster.baseDamage / 100;
		int hurt = val - defense;
		if (hurt <= 0)
			hurt = 1;
		val = -hurt;
		if (isCriticalHit(attacker))
			val *= 2;
		// If the hit would leave hp below 30% of `maxHp` and a healing potion exists, the potion
		// is used and the hit is skipped. For example, with `maxHp` 300, hp 150 and a hit of 80,
		// the result 70 is under 90, so a potion is used and no damage lands.
		if ((this.hp + val < this.maxHp * 30 / 100) && (healWithItem()))
			return;
		this.damageTaken += Math.abs(val);
		this.hp += val;

		if (this.hp <= 0) {

			die();
			return;
		}
		ActorState hurtState = getAction(3);

		if (hurtState != null) {
			setState(3);
		}
	}
	
	/**
	 * State 4 is the `HoldState` registered in `prepare`.
	 */
	public final void die() {
		setState(4);
	}
	
	/**
	 * Refills hp and sp, clears `MessageBox.returnToMenu` and returns to idle state 0.
	 */
	public final void revive() {
		BattleScreen.instance.tipQueue.addElement("成功复活!");
		MessageBox.returnToMenu = false;
		restoreFull();
		setState(0);
	}
	
	/**
	 * State 12 falls back to 11, state 11 is kept, and every other state goes to idle. Key flags
	 * and auto-attack are always cleared.
	 */
	public final void resetState() {
		if (getActionId() == 12) {
			setState(11);
		} else if (getActionId() != 11) {
			setState(0);
		}
		resetFlags();
	}

	/**
	 * Only the final level-up plays the effect; a `times` of 0 or less does nothing.
	 */
	public final void levelUpTimes(int times) {
		for (int i = 0; i < times; ++i) {
			if (i == times - 1) {
				levelUp(true);
			} else
				levelUp(false);
		}
	}
	/**
	 * Stops at level 60. The row for `lv + 1` is applied column by column through `setAttribute`;
	 * `lv` is not changed directly here. With no row found, the method returns without changes.
	 */
	public final void levelUp(boolean show) {
		if (lv >= 60) {
			return;
		}
		String[][] filters = { { "lv", "", "=", lv + 1 + "", "", "" } };
		Vector rows = UiUtil.loadIndexedTable(ConfigTables.heroLvTablePath, filters, 1);
		if ((rows == null) || (rows.size() <= 1)) {
			return;
		}
		String[] names = (String[]) rows.elementAt(0);
		String[] values = (String[]) rows.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			setAttribute(names[i], values[i]);
		}
		// Stats are rebuilt before the refill, so the hero is restored to the new maximums.
		recalcStats();
		restoreFull();
		if (show) {
			TimedTask effect = new TimedTask();
			effect.setX(getX());
			effect.setY(getY());
		
			BattleScreen.instance.levelUpEffect.copyTo(effect);
			addEffect(effect);
		}
	}
	
	/**
	 * Caps at 100 but sets no lower bound, so a negative value lowers anger freely.
	 */
	public final void addAnger(int value) {
		this.anger += value;
		if (this.anger < 100)
			return;
		this.anger = 100;
		if (!this.angerFull) {
			notifyAnger();
			this.angerFull = true;
		}
	}
	

	 
	/**
	 * The 3000 check runs before the clamp at 0. Achievement 6 pays out through `addMoney` again,
	 * but it is already marked unlocked by then, so the call does not repeat.
	 */
	public final void addMoney(int value) {
		money += value;
		if ((!hasAchievement(6)) && (money >= 3000)) {
			unlockAchievement(6);
		}
		if (money < 0)
			money = 0;
	}
	
	/**
	 * Loads entity type 3 with id "1", records it in `items`, equips it and rebuilds stats.
	 */
	public final void equipDefault() {
		Equipment item = (Equipment) UiUtil.loadEntity(3, "1");
		addItem(item);
		equip(item);
		recalcStats();
	}
	  
	/**
	 * Stores `item.copy()` as the armor. `upgradeArmor` writes changes back into `items` with
	 * `replaceItem`.
	 */
	public final void equip(Equipment item) {
		this.equippedArmor = item.copy();
	}
	
	/**
	 * Null items and ids already present are ignored.
	 */
	public final void addItem(Item item) {
		if (item == null) {
			return;
		}
		boolean bExist = false;
		for (int i = 0; i < items.size(); ++i) {
			Item temp = (Equipment) items.elementAt(i);
			if (item.id.equals(temp.id)) {
				bExist = true;
				break;
			}
		}
	
		if (bExist) {
			return;
		}
		items.addElement(item);

		if (items.size() == 4) {
			unlockAchievement(5);
		}
	}
	
	public final boolean hasItem(String itemID) {
		for (int i = 0; i < items.size(); ++i) {
			Equipment ei = (Equipment) items.elementAt(i);
			if (ei.id.equals(itemID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Replaces the first entry whose id matches; without a match nothing changes.
	 */
	public final void replaceItem(Equipment item) {
		if (items == null) {
			return;
		}
		Equipment ei = null;
		for (int i = 0; i < items.size(); ++i) {
			ei = (Equipment) items.elementAt(i);
			if (ei.id.equals(item.id)) {
				items.setElementAt(item, i);
				return;
			}
		}
	}

	   /**
	    * `maxHp`, `maxSp`, `defence` and `damage` set here are recomputed by `recalcStats` inside
	    * `equipDefault`, from the base fields and the armor.
	    */
	   public final void initialize(){
		   super.init();
		 
		   this.name = GameConfig.heroName;
		  
		   slotCount = 5;
		   money = 1000;
		   exp = 0;
		   this.headPicName = "ui_hero";
		   baseHit = 5;
		   baseHp = 300;
		   baseDefence = 10;
		  
		   hp = maxHp = 300;
		   maxSp = 100;
		  
		   baseDamage = 100;
		   damage = 0;
		   defence = 0;
		   objectId = 1;
		  
		   baseSpeed = 5000;
		   
		   equipDefault();
		   loadCharmSkill();
		  
		   if (this.padding == null) {
			   padding = new Bounds();
		   }
		   
		   // The box from (-20,-8) to (20,6) around the feet: padding's x/y hold the offset and
		   // width/height the size (see Widget.getBounds).
		   padding.width = 40;
		   padding.height = 14;
		   padding.x = -20;
		   padding.y = -8;
		  
		 setDirection(51);
		   setState(0);
	   
	   // On a fresh hero `startTime` is -1, so this call only starts the timer.
	   this.updatePlayTime();
   }
	   

	/**
	 * `nextLvExp+` and `nextLvExpTotal` come from the experience fields; other names go to the
	 * base class.
	 */
	public final String getProperty(String name) {
		if (name.equals("nextLvExp+")) {
			return this.expPerLevel + "";
		}
		if (name.equals("nextLvExpTotal")) {
			return this.totalExpNeeded + "";
		}
		return super.getProperty(name);
	}
	

	public final void setAttribute(String name, String value) {
		// `nextLvExp+` adds a span: the old total becomes the previous level, `exp` is raised to
		// at least that value, and the total grows. For example, with a total of 100 and the value
		// 50, `prevLevelExp` becomes 100, `exp` becomes at least 100, the total becomes 150, and
		// `expPerLevel` becomes 50.
		if (name.equals("nextLvExp+")) {
			this.expPerLevel = UiUtil.parseIntOr(value, this.expPerLevel);
			this.prevLevelExp = this.totalExpNeeded;
			if (this.exp < this.prevLevelExp) {
				this.exp = this.prevLevelExp;
			}
			this.totalExpNeeded += this.expPerLevel;
			return;
		}if (name.equals("nextLvExp")) {
			this.prevLevelExp = this.totalExpNeeded;
			this.totalExpNeeded = UiUtil.parseIntOr(value, this.totalExpNeeded);
			this.expPerLevel = (this.totalExpNeeded - this.prevLevelExp);
			return;
		}if (name.equals("anger")) {
			addAnger(UiUtil.parseIntOr(value, 0));
			return;
		}
		super.setAttribute(name, value);
	}
	

	 
	/**
	 * The armor's loaded skill is dropped before the base unload.
	 */
	public final void unload() {
		if (this.equippedArmor != null) {
			this.equippedArmor.clearSkill();
		}
		super.unload();
	}
	  
	/**
	 * Writes one record in an order that `load` reads back field by field; adding or reordering a
	 * field here needs the same change there. Any exception is printed, and nothing is stored if
	 * it happens before the record write.
	 */
	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(baos);
		try {
			outStream.writeInt(this.objectId);
			if (this.name == null) {
				this.name = "";
			}
			outStream.writeUTF(this.name);

			outStream.writeInt(getFootHeight());
			outStream.writeInt(this.padding.width);
			outStream.writeInt(this.padding.height);
			outStream.writeInt(this.padding.x);
			outStream.writeInt(this.padding.y);

			outStream.writeUTF(getProperty("ResID"));
			outStream.writeUTF(getProperty("afile"));

			// The action id is stored, but `load` reads and discards it, and restores the idle
			// state instead.
			outStream.writeInt(getActionId());
			outStream.writeInt(getDirection());
	
			outStream.writeInt(this.slotCount);
			outStream.writeInt(this.lv);
			outStream.writeInt(this.money);
			outStream.writeInt(this.baseHp);
			outStream.writeInt(this.maxHp);
			outStream.writeInt(this.hp);
			outStream.writeInt(this.baseSp);
			outStream.writeInt(this.maxSp);
			outStream.writeInt(this.sp);
			outStream.writeInt(this.baseDefence);
			outStream.writeInt(this.defence);
			outStream.writeInt(this.baseDamage);
			outStream.writeInt(this.damage);
			outStream.writeInt(this.baseDodge);
			outStream.writeInt(this.dodge);
			outStream.writeInt(this.baseHit);
			outStream.writeInt(this.hit);
			outStream.writeInt(this.baseSpeed);
			outStream.writeInt(this.speed);
			outStream.writeInt(this.lifestealRate);
			outStream.writeInt(this.lifestealHp);
			outStream.writeInt(this.hpRegen);
			outStream.writeInt(this.spRegen);
			outStream.writeInt(this.ignoreDefenceRate);
			outStream.writeInt(this.parry);
			outStream.writeUTF(this.title == null ? "" : this.title);
			outStream.writeInt(this.exp);

			outStream.writeInt(this.expPerLevel);
			outStream.writeInt(this.prevLevelExp);
			outStream.writeInt(this.totalExpNeeded);

			outStream.writeInt(this.anger);
			outStream.writeInt(this.statPoints);
			outStream.writeBoolean(this.angerFull);
			outStream.writeBoolean(this.eventTriggered);
			writeItem(this.equippedArmor, outStream);

			int size = this.items.size();
			outStream.writeInt(size);
			for (int i = 0; i < size; ++i) {
				Equipment item = (Equipment) this.items.elementAt(i);
				writeItem(item, outStream);
			}

			// A leading 1 or 0 tells `load` whether a charm skill follows.
			if (this.charmSkill != null) {
				outStream.writeInt(1);
				writeItem(this.charmSkill, outStream);
			} else {
				outStream.writeInt(0);
			}

			for (int i = 0; i < this.savedFlags.length; ++i) {
				outStream.writeByte(this.savedFlags[i]);
			}
			outStream.writeBoolean(this.angry);
			outStream.writeBoolean(this.instantReady);
			outStream.writeBoolean(this.bonusReady);

			// Each attachment stores its type, file name, action id and foot height; the count
			// comes first.
			if (this.subDisplayers != null) {
				outStream.writeInt(this.subDisplayers.size());
				for (int i = 0; i < this.subDisplayers.size(); ++i) {
				
					Sprite attachment = (Sprite) this.subDisplayers.elementAt(i);
					
					outStream.writeInt(attachment.type);
					outStream.writeUTF(attachment.fileName);
				
					outStream.writeInt(attachment.actionId);

				
					outStream.writeInt(attachment.getFootHeight());
				}
			} else {
				outStream.writeInt(0);
			}

			outStream.writeInt(this.wins);
			outStream.writeInt(this.charmCount);
			outStream.writeInt(this.rewardCount);
			outStream.writeInt(this.comboCount);

			for (int i = 0; i < this.achievements.length; ++i) {
				outStream.writeInt(this.achievements[i]);
			}
			// The global sound setting is stored with the hero and restored by `load`.
			outStream.writeBoolean(SoundPlayer.enabled);
			outStream.writeInt(this.maxStreak);
			outStream.writeLong(this.playTime);
			outStream.writeInt(this.damageTaken);
			outStream.writeUTF(this.headPicName);

			outStream.writeInt(this.cooldownOffset);

			outStream.flush();
			// Updates the existing record and creates it only when the update reports failure.
			if (!SaveStore.updateRecord(   ConfigTables.heroTabKey,
					baos.toByteArray())) {
				SaveStore.saveRecord(   ConfigTables.heroTabKey,
						baos.toByteArray());
			}
			outStream.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads fields in exactly the order `save` wrote them. The map position is not stored; it is
	 * fixed to (37, 368).
	 */
	public final void load() {
		byte[] data = SaveStore.loadRecord(   ConfigTables.heroTabKey);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream inputStream = new DataInputStream(bais);
		try {
			this.objectId = ((short) inputStream.readInt());
			this.name = inputStream.readUTF();

			setX(37);
			setY(368);
		
			setFootHeight(inputStream.readInt());
			this.padding.width = ((short) inputStream.readInt());
			this.padding.height = ((short) inputStream.readInt());
			this.padding.x = ((short) inputStream.readInt());
			this.padding.y = ((short) inputStream.readInt());

			setAttribute("ResID", inputStream.readUTF());
			setAttribute("afile", inputStream.readUTF());
			// `init` runs after the resource attributes are set, and before the stored direction
			// is applied.
			init();
		
			 setDirection(51);
			 setState(0);

			// The saved action id is skipped.
			inputStream.readInt();
			setDirection(inputStream.readInt());

			slotCount = inputStream.readInt();
			lv = inputStream.readInt();
			money = inputStream.readInt();
			baseHp = inputStream.readInt();
			maxHp = inputStream.readInt();
			hp = inputStream.readInt();
			baseSp = inputStream.readInt();
			maxSp = inputStream.readInt();
			sp = inputStream.readInt();
			baseDefence = inputStream.readInt();
			defence = inputStream.readInt();
			baseDamage = inputStream.readInt();
			damage = inputStream.readInt();
			baseDodge = inputStream.readInt();
			dodge = inputStream.readInt();
			baseHit = inputStream.readInt();
			hit = inputStream.readInt();
			baseSpeed = inputStream.readInt();
			speed = inputStream.readInt();
			lifestealRate = inputStream.readInt();
			lifestealHp = inputStream.readInt();
			hpRegen = inputStream.readInt();
			spRegen = inputStream.readInt();
			ignoreDefenceRate = inputStream.readInt();
			parry = inputStream.readInt();
			title = inputStream.readUTF();
			exp = inputStream.readInt();
			this.expPerLevel = inputStream.readInt();
			this.prevLevelExp = inputStream.readInt();
			this.totalExpNeeded = inputStream.readInt();

			this.anger = inputStream.readInt();
			this.statPoints = inputStream.readInt();
			this.angerFull = inputStream.readBoolean();
			this.eventTriggered = inputStream.readBoolean();
			// Armor and each stored item are read as type 3 (`Equipment`) and appended to `items`.
			this.equippedArmor = ((Equipment) readItem(3, inputStream));
			int size = inputStream.readInt();
			for (int i = 0; i < size; i++) {
				this.items.addElement(readItem(3, inputStream));
			}

			int exist = inputStream.readInt();
			if (exist == 1) {
				this.charmSkill = ((ActionRecord) readItem(9, inputStream));
			}
			for (int i = 0; i < this.savedFlags.length; i++) {
				this.savedFlags[i] = inputStream.readByte();
			}
			this.angry = inputStream.readBoolean();
			this.instantReady = inputStream.readBoolean();
			this.bonusReady = inputStream.readBoolean();
			int attachmentCount = inputStream.readInt();
			// The attachment list is created only when at least one entry follows.
			if ((attachmentCount > 0) && (this.subDisplayers == null)) {
				this.subDisplayers = new Vector();
			}
			for (int i = 0; i < attachmentCount; i++) {
				// the stored type is not needed to rebuild the sprite
				inputStream.readInt();

				Sprite attachment = new Sprite();
			
				attachment.setAttribute("afile", inputStream
						.readUTF());
				attachment.setAttribute("aid", inputStream
						.readInt() + "");
				attachment.init();
				attachment.setFootHeight(inputStream.readInt());
				this.subDisplayers.addElement(attachment);
			}
			this.wins = inputStream.readInt();
			this.charmCount = inputStream.readInt();
			this.rewardCount = inputStream.readInt();
			this.comboCount = inputStream.readInt();
			for (int i = 0; i < this.achievements.length; i++) {
				this.achievements[i] = inputStream.readInt();
			}
			SoundPlayer.setEnabled(inputStream.readBoolean());
			this.maxStreak = inputStream.readInt();
			this.playTime = inputStream.readLong();
			this.damageTaken = inputStream.readInt();
			// Derived stats just read from the record are rebuilt from the base fields and armor
			// here.
			recalcStats();
			headPicName = inputStream.readUTF();
			// Starts the timer if it has not started yet; otherwise it adds the time since
			// `startTime`.
			updatePlayTime();
			this.cooldownOffset = inputStream.readInt();
			inputStream.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Writes nothing for a null item or stream.
	 */
	public final void writeItem(Item item, DataOutputStream outStream)
			throws IOException {
		if ((item == null) || (outStream == null)) {
			return;
		}
		item.save(outStream);
	}
	  
	/**
	 * Type codes: 5 is `Consumable`, 9 is `ActionRecord`, and 3 is `Equipment`; any other code
	 * returns null without reading.
	 */
	public final Item readItem(int type, DataInputStream inputStream)
			throws IOException {
		if (inputStream == null) {
			return null;
		}
		Item item = null;
		switch (type) {
		case 5:
			item = new Consumable();
			break;
		case 9:
			item = new ActionRecord();
			break;
		case 3:
			item = new Equipment();
		}

		if (item == null) {
			return null;
		}
		item.load(inputStream);
		return item;
	}
	  
	/**
	 * Collects monsters plus visible boxes (type 3), sorted by y, and tests each one's sprite box
	 * from the largest y down. The box is centered on x, and its top is at y minus height minus
	 * foot height.
	 */
	public final void onPointerPressed(int x, int y) {
		if (!enabled)
			return;
		Vector monsters = new Vector();
		Vector objects = BattleScreen.instance.mapScene.getMonsters();

		for (int i = 0; (objects != null) && (i < objects.size()); ++i) {
			Widget actor = (Widget) objects.elementAt(i);
			insertSorted(monsters, actor);
		}
	
		objects = BattleScreen.instance.mapScene.getVisibleObjects(2);
		for (int i = 0; (objects != null) && (i < objects.size()); ++i) {
			Widget actor = (Widget) objects.elementAt(i);
			if (actor.type != 3)
				continue;
			insertSorted(monsters, actor);
		}
		// topmost (largest y) first
		for (int i = monsters.size() - 1; i >= 0; --i) {
			Sprite actor = (Sprite) monsters.elementAt(i);
			if (!UiUtil.pointInRect(x, y, actor.getX() - actor.getWidth() / 2, actor
					.getY()
					- actor.getHeight() - actor.getFootHeight(),
					actor.getWidth(), actor.getHeight()))
				continue;
			// An enemy in attack range makes the hero face it and fire. An enemy out of range
			// replaces the tap point with the enemy's position, so the code below walks toward it.
			if ((actor.type == 4) || (actor.type == 5)) {
				boolean bChangeDir = true;
			
				if (inAttackRange(this, actor)) {
					
					bChangeDir = false;
				}
					 
				if (!bChangeDir) {
					setDirection(getHitDirection(actor.getX(), actor.getY()));
					this.pointerAction = 8;
					keyDown(8, 0);
					return;
				}
				x = actor.getX();
				y = actor.getY();
				break;
			}else if ((actor.type == 2) && (((NpcObject) actor).enabled)
					&& (inReach(actor.getX(), actor.getY()))) {
				this.pointerAction = 8;
				keyDown(8, 0);
				return;
			}
			if ((actor.type != 3)
					|| (!((BoxTrigger) actor).canOpen())
					|| (!inReach(actor.getX(), actor
							.getY())))
				continue;
			this.pointerAction = 8;
			keyDown(8, 0);
			return;
		}

		// The dominant axis picks the direction, and ties favor left, then down, then right, then
		// up. For example, dx -30 and dy 10 gives 2 (LEFT). A tap exactly on the hero returns with
		// no action.
		int oldDir = this.pointerAction;
		int dx = x - getX();
		int dy = y - getY();
		if ((dx < 0) && (Math.abs(dx) >= Math.abs(dy))) {
			this.pointerAction = 2;
		} else if ((dy > 0) && (Math.abs(dx) <= Math.abs(dy))) {
			this.pointerAction = 6;
		} else if ((dx > 0) && (Math.abs(dx) >= Math.abs(dy))) {
			this.pointerAction = 5;
		} else if ((dy < 0) && (Math.abs(dx) <= Math.abs(dy))) {
			this.pointerAction = 1;
		} else
			return;
		// While the action id is 2, repeating the same direction sends FIRE instead.
		if ((getActionId() == 2) && (oldDir == this.pointerAction)) {
			this.pointerAction = 8;
		}
		keyDown(this.pointerAction, 0);
	}
	
	public final void onPointerDragged(int x, int y) {
		// The last pointer action is repeated only when the battle screen accepts the drag.
		if (BattleScreen.instance.pointerDragged(x, y))
			keyDown(pointerAction, 0);
	}
	
	public final void onKeyReleased(int keyCode, int gameAction) {
		// Releases the key held by touch through `keyUp` and forgets it.
		if (this.pointerAction >= 0) {
			keyUp(0, this.pointerAction);
			this.pointerAction = -1;
		}
	}
	  
	// Binary insertion keeping the list ordered by y.
	public final void insertSorted(Vector sorted, Widget actor) {
		int start = 0;
		int end = sorted.size() - 1;

		int pos = 0;

		Widget probe = null;
		int y = actor.getY();
		int ty = 0;
		while (start <= end) {
			pos = (start + end) / 2;
			probe = (Widget) sorted.elementAt(pos);
			ty = probe.getY();

			if (y == ty)
				break;
			if (y > ty) {
				start = pos + 1;
			} else {
				end = pos - 1;
			}
		}
		if (probe == null) {
			sorted.insertElementAt(actor, pos);
			return;
		}

		
		if (y <= ty) {
			sorted.insertElementAt(actor, pos);
			return;
		}

		// When the last probe was the final element and the new y is larger, the element is
		// appended.
		if (pos == sorted.size() - 1) {
			sorted.addElement(actor);
			return;
		}
		sorted.insertElementAt(actor, pos + 1);
	}

	/**
	 * Needs an armor below its max level whose mastery has reached the requirement. The row for
	 * the same armor id at the next level is applied to it; with no such row, nothing changes.
	 */
	private final void upgradeArmor() {
	
		if (this.equippedArmor.armLv >= this.equippedArmor.maxLv) {
			return;
		}
	
		if (this.equippedArmor.masteryLevel < this.equippedArmor.masteryNeed) {
			return;
		}
	
		String[][] filters = {
				{ "armid", "", "=", this.equippedArmor.id + "", "", "" },
				{ "armlv", "", "=", this.equippedArmor.armLv + 1 + "", "", "" } };
		Vector rows = UiUtil.loadIndexedTable(ConfigTables.equipLvTablePath, filters, -1);
		if (rows.size() <= 1) {
			return;
		}
		String[] names = (String[]) rows.elementAt(0);
		String[] values = (String[]) rows.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			this.equippedArmor.setAttribute(names[i], values[i]);
		}
		// The level rises, mastery restarts at 0, the armor is written back into `items`, and
		// stats are rebuilt and refilled.
		this.equippedArmor.armLv += 1;
		this.equippedArmor.masteryLevel = 0;
		replaceItem(this.equippedArmor);
		recalcStats();
		restoreFull();
	
		TimedTask eff = new TimedTask();
		eff.setX(getX());
		eff.setY(getY());

		BattleScreen.instance.levelUpEffect.copyTo(eff);
		addEffect(eff);
	}
	

	/**
	 * Each call adds mastery and tries an upgrade once the requirement is met; maxed or missing
	 * armor is skipped.
	 */
	private final void addArmorExp(int value) {
		if (this.equippedArmor == null) {
			return;
		}
		if (this.equippedArmor.armLv >= this.equippedArmor.maxLv) {
			return;
		}
		this.equippedArmor.masteryLevel += value;

		if (this.equippedArmor.masteryLevel < this.equippedArmor.masteryNeed) {
			return;
		}
		upgradeArmor();
	}

	
	/**
	 * Builds the charm skill from skill row id 5. If the row is missing, `charmSkill` keeps its
	 * previous value.
	 */
	public final void loadCharmSkill() {
		String[][] filters = { { "id", "", "=", "5", "", "" } };
		Vector rows = UiUtil.loadIndexedTable(ConfigTables.skillTablePath, filters, 1);
		if ((rows == null) || (rows.size() < 2)) {
			return;
		}
		this.charmSkill = new ActionRecord();
		String[] names = (String[]) rows.elementAt(0);
		String[] values = (String[]) rows.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			this.charmSkill.setAttribute(names[i], values[i]);
		}
	}
	
	/**
	 * Loads the entity and picks the cast by its runtime class; anything that is neither
	 * `Equipment` nor `Consumable` is cast to `ActionRecord`.
	 */
	public final boolean addToBag(int type, String id, int num) {
		Item item = null;
		Entity entity = UiUtil.loadEntity(type, id);
		if ((entity instanceof Equipment))
			item = (Equipment) entity;
		else if ((entity instanceof Consumable))
			item = (Consumable) entity;
		else {
			item = (ActionRecord) entity;
		}
		return addToBag(item, num);
	}
	
	/**
	 * A consumable drop (5) takes effect at once and is not bagged, equipment (3) goes to `items`,
	 * and money (8) adds the count plus the armor's coin bonus.
	 */
	public final void pickUp(ItemSlot drop) {
		if (drop == null) {
			return;
		}
		int type = drop.type;
		Item item = drop.item;
		int num = drop.count;
		switch (type) {
		case 5:
			usePotion((Consumable) item);
			break;
		case 3:
			addItem(drop.item);
			break;
		case 8:
			collectMoney(num);
		}

		// Money tips show the amount, consumables show their description, and other items show
		// their name.
		if (type == 8) {
			BattleScreen.instance.tipQueue.addElement(num + "银两");
			return;
		}
		if (item.itemType == 5)
			BattleScreen.instance.tipQueue.addElement(item.desc);
		else
			BattleScreen.instance.tipQueue.addElement(item.itemName);
	}
	
	/**
	 * A positive `num` adds to a matching slot or opens a new one. A negative `num` takes from a
	 * matching slot, fails if the slot holds fewer, and removes the slot when it reaches exactly
	 * 0. For example, a slot of 3 with -1 leaves 2.
	 */
	public final boolean addToBag(Item item, int num) {
		if (item == null) {
			return false;
		}
		int index = -1;
		ItemSlot slot = null;
		for (int i = 0; i < this.slots.size(); ++i) {
			slot = (ItemSlot) this.slots.elementAt(i);
			Item ei = slot.item;
			if ((ei.itemType != item.itemType) || (!ei.id.equals(item.id)))
				continue;
			// The shortage check runs on each type and id match before equipment is matched by
			// `groupId`.
			if ((num < 0) && (slot.count < Math.abs(num)))
				return false;
			// Kinds 4 and below are equipment, matched per instance by groupId; other kinds stack by
			// id alone.
			if (ei.itemType <= 4) {
				Equipment fei = (Equipment) ei;
				Equipment e = (Equipment) item;
				if (fei.groupId == e.groupId) {
					index = i;
					break;
				}
			} else {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			slot.count += num;
			if (num < 0) {
				if (slot.count == 0)
					this.slots.removeElementAt(index);
				else
					this.slots.setElementAt(slot, index);
			} else {
				this.slots.setElementAt(slot, index);
			}
			return true;
		}

		if ((index >= 0) || (num <= 0)) {
			return false;
		}
		// A new slot is created only for a positive count.
		slot = new ItemSlot();
		slot.count = num;
		slot.type = item.itemType;
		if (item.itemType <= 4) {
			Equipment e = (Equipment) item;
			// A random groupId in 0..99999 distinguishes copies of the same equipment; collisions are
			// not checked.
			e.groupId = Math
					.abs(this.random.nextInt() % 100000);
			slot.item = e;
		} else {
			slot.item = item;
		}
		this.slots.addElement(slot);
		return true;
	}
	
	/**
	 * Each total starts from its base value, and the lifesteal, regen, ignore-defense and parry
	 * values start at 0. The equipped armor then applies its bonuses.
	 */
	public final void recalcStats() {
		this.maxHp = this.baseHp;
		this.maxSp = this.baseSp;
		this.defence = this.baseDefence;
		this.damage = this.baseDamage;
		this.dodge = this.baseDodge;
		this.hit = this.baseHit;
		this.speed = this.baseSpeed;
		
		this.lifestealRate = 0;
		this.lifestealHp = 0;
		this.hpRegen = 0;
		this.spRegen = 0;
		this.ignoreDefenceRate = 0;
		this.parry = 0;
		if (this.equippedArmor != null)
			this.equippedArmor.applyTo(this);
	}
	
	public final void restoreFull() {
		this.hp = this.maxHp;
		this.sp = this.maxSp;
	}
	  
	/**
	 * Registers the state objects that `setState` switches between: idle 0, walk 1 (which releases
	 * to 0), hurt, death 4, attack, rest 17 and cast. `setState` can only enter states registered
	 * here.
	 */
	public final void prepare() {
		HeroIdleState idleState = new HeroIdleState(this);
		idleState.frames = stateFrames[0];
		addAction(idleState);

		HeroWalkState walkState = new HeroWalkState(this);
		walkState.stateCode = 1;
		walkState.releaseState = 0;

		walkState.frames = stateFrames[1];
		addAction(walkState);

		ActorState hurtState = new HurtState(this);

		hurtState.frames = stateFrames[4];
		hurtState.looping = true;
		hurtState.active = false;
		addAction(hurtState);

		// The hero's death (HoldState) holds the hero on the map for the revive offer; the
		// monsters' death state (DeathState) would remove it at its last frame.
		ActorState deathState = new HoldState(this);
		deathState.stateCode = 4;
		deathState.frames = stateFrames[6];
		addAction(deathState);

		HeroAttackState attackState = new HeroAttackState(this);
		attackState.frames = attackState.frameTable[0];
		addAction(attackState);

		ActorState restState = new IdleState(this);
		restState.frames = stateFrames[0];
		restState.stateCode = 17;
		restState.active = false;
		addAction(restState);

		// The cast pose, state 6, that handleEvent enters and EventPoseState holds.
		EventPoseState castState = new EventPoseState(this);
		castState.frames = stateFrames[3];
		addAction(castState);
	}
	  
	public final void handle(Params e) {
		
		// Tick events carry a counter in `num`; a missing or bad value counts as 0 and skips
		// regeneration.
		if (e.type == 8192) {
			int num = UiUtil.parseIntOr(e.getParam("num"), 0);
			// regeneration applies on every fifth tick
			if ((this.hpRegen > 0) && (num % 5 == 1) && (this.hp < this.maxHp)) {
				this.hp += this.hpRegen;
			
				if (this.hp > this.maxHp) {
					this.hp = this.maxHp;
				}
			
				showFloatingNumber(getX(), getY(),
						getFootHeight() + getHeight() + 10,
						this.hpRegen, 2);
			}
		
			if ((this.spRegen > 0) && (num % 5 == 1) && (this.sp < this.maxSp)) {
				this.sp += this.spRegen;
				if (this.sp > this.maxSp) {
					this.sp = this.maxSp;
				}
				showFloatingNumber(getX(), getY(),
						getFootHeight() + getHeight() + 10,
						this.spRegen, 2);
			}
		} else {
			super.handle(e);
		}
	}
	
	/**
	 * Counts one landed hit. The lifetime combo unlocks achievement 2 between 100 and 299, and
	 * achievement 3 at 300 or more. Anger grows by 3, the kill sprite restarts, and the armor
	 * gains 1 mastery.
	 */
	public final void onHitEnemy() {
		this.streak += 1;
		this.comboCount += 1;
		if ((this.comboCount >= 100) && (this.comboCount < 300)) {
			unlockAchievement(2);
		}
		else if (this.comboCount >= 300) {
			unlockAchievement(3);
		}
		if (this.streak > this.maxStreak) {
			this.maxStreak = this.streak;
		}
		this.lastHitTime = System.currentTimeMillis();

		addAnger(3);
	
		if (BattleScreen.killSprite != null) {

			BattleScreen.killSprite.animator.setFrameIndex(0);
			BattleScreen.killSprite.setVisible(true);
		}

		addArmorExp(1);
	}
	
	/**
	 * A gap of 3 seconds since the last hit clears the streak and hides the kill sprite.
	 */
	public final void updateStreak() {
		if (System.currentTimeMillis() - this.lastHitTime < 3000L) {
			return;
		}
		this.streak = 0;
		this.lastHitTime = 0L;

		if (BattleScreen.killSprite != null)
			BattleScreen.killSprite.setVisible(false);
	}
	
	/**
	 * Exactly one effect applies, in this priority order: attack base, defense base, hp base, full
	 * anger, full hp, then `hpPlus` healing. `recalcStats` then lets base raises reach the totals.
	 */
	public final void usePotion(Consumable item) {

		if (item == null) {
			return;
		}
		if (item.apBase != 0) {
			this.baseDamage += item.apBase;
		} else if (item.dpBase != 0) {
			this.baseDefence += item.dpBase;
		} else if (item.hpBase != 0) {
			this.baseHp += item.hpBase;
		} else if (item.anger) {
			addAnger(100);
		} else if (item.hpFull) {
			this.hp = this.maxHp;
		} else if (item.hpPlus != 0) {
			heal(item.hpPlus);
		}
		recalcStats();
	}

	public final void heal(int value) {
		this.hp += value;
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
	}
	  
	/**
	 * Adds the armor's `addCoin` bonus to each pickup. The first time money reaches 200, script
	 * event 2 runs.
	 */
	public final void collectMoney(int amount) {
		addMoney(amount + this.equippedArmor.addCoin);

		if ((!this.eventTriggered) && (this.money >= 200)) {
			onScore();

			this.eventTriggered = true;
		}
	}
	
	/**
	 * Runs the cached "game" script and calls its `gameEvent` function with 2. Any exception is
	 * dropped.
	 */
	private final void onScore() {
		try {
			GameScript runner = GameScript.loadScriptCached("game", true);
			if (runner != null) {
				runner.execute();
				Vector param = new Vector();
				param.addElement(new Integer(2));
				runner.callFunction("gameEvent", param);
			} else {
				System.out.println("事件处理失败");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same as `onScore`, but passes 1, which marks a full anger meter.
	 */
	private final void notifyAnger() {
		try {
			GameScript runner = GameScript.loadScriptCached("game", true);
			if (runner != null) {
				runner.execute();
				Vector param = new Vector();
				param.addElement(new Integer(1));
				runner.callFunction("gameEvent", param);
			} else {
				System.out.println("事件处理失败");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ids above 8 and ids already unlocked are ignored. The entry is marked before the reward, so
	 * reward paths that check it see it as unlocked.
	 */
	public final void unlockAchievement(int id) {
		if (id > 8)
			return;
		if (hasAchievement(id))
			return;
		this.achievements[id] = 1;

		switch (id) {
		case 0:
			addMoney(100);
			break;
		case 1:
			addMoney(200);
			break;
		case 2:
			this.baseDamage += 10;
			break;
		case 3:
			this.baseDamage += 20;
			break;
		case 4:
			this.baseHp += 100;
			break;
		case 5:
			addMoney(1000);
			break;
		case 6:
			addMoney(100);
			break;
		case 7:
			this.baseDefence += 50;
			break;
		case 8:
			this.cooldownOffset = 10000;
		}

		// The popup restarts its 30-draw countdown. It is created only when absent, centered
		// horizontally at y 100.
		this.popupFrames = 0;
		if (this.popup == null) {
			this.popup = new Sprite();
			this.popup.setAttribute("afile", "chengjiudacheng");
			this.popup.setX(GameConfig.screenWidth / 2);
			this.popup.setY(100);
			this.popup.init();
		}
	}
	
	public final boolean hasAchievement(int id) {
		if (id > 8) {
			return false;
		}
		if (this.achievements[id] == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps an achievement id to its progress counter: 0 and 1 use wins, 2 and 3 use combo, 5 uses
	 * the item count, 6 uses money, 7 uses charm casts, and 8 uses rewards; 4 gives 0.
	 */
	public final int getStat(int type) {
		switch (type) {
		case 0:
			return this.wins;
		case 4:
			return 0;
		case 1:
			return this.wins;
		case 2:
			return this.comboCount;
		case 3:
			return this.comboCount;
		case 5:
			return this.items.size();
		case 6:
			return this.money;
		case 7:
			return this.charmCount;
		case 8:
			return this.rewardCount;
		}
		return 0;
	}
	
	public final void resetStats() {
		this.maxStreak = 0;
		this.playTime = 0L;
		this.damageTaken = 0;
	}
	
	/**
	 * Streak bands: 1–50 gives 4, 51–101 gives 8, above 101 gives 10, and no streak gives 0.
	 */
	public final int getStreakScore() {
		if ((this.maxStreak > 0) && (this.maxStreak < 51))
			return 4;
		if ((this.maxStreak >= 51) && (this.maxStreak <= 101))
			return 8;
		if (this.maxStreak > 101) {
			return 10;
		}
		return 0;
	}
	
	/**
	 * Whole seconds of play: 1–60 gives 10, 61–120 gives 8, and longer gives 4. Under one second
	 * gives 0.
	 */
	public final int getTimeScore() {
		long seconds = this.playTime / 1000L;
		if ((seconds > 0L) && (seconds <= 60L))
			return 10;
		if ((seconds > 60L) && (seconds <= 120L))
			return 8;
		if (seconds > 120L) {
			return 4;
		}
		return 0;
	}
	
	/**
	 * Damage taken up to 20 gives 10, 21–51 gives 8, and more gives 4.
	 */
	public final int getDamageScore() {
		if (this.damageTaken <= 20)
			return 10;
		if ((this.damageTaken >= 21) && (this.damageTaken <= 51))
			return 8;
		if (this.damageTaken > 51) {
			return 4;
		}
		return 0;
	}
	
	/**
	 * The three parts sum to at most 30.
	 */
	public final int getTotalScore() {
		return getStreakScore() + getTimeScore() + getDamageScore();
	}
	
	/**
	 * A score of 25 or more ranks 0, 13–24 ranks 1, and lower ranks 2. For example, 10 + 8 + 8 =
	 * 26 ranks 0.
	 */
	public final int getRank() {
		int score = getTotalScore();
		if ((score >= 0) && (score <= 12))
			return 2;
		if ((score >= 13) && (score <= 24))
			return 1;
		if (score >= 25) {
			return 0;
		}
		return 2;
	}
	
	/**
	 * Each call adds the time since `startTime` but leaves `startTime` in place; `resumeTimer` is
	 * what moves it.
	 */
	public final long updatePlayTime() {
		if (this.startTime < 0L)
			this.startTime = System.currentTimeMillis();
		else {
			this.playTime += System.currentTimeMillis()
					- this.startTime;
		}
		return this.playTime;
	}
	
	public final void resumeTimer() {
		this.startTime = System.currentTimeMillis();
	}
	  
	public final void startAutoAttack() {
		if (!this.autoAttacking) {
			this.autoAttacking = true;

		}
		// `pendingDir` 8 makes `releaseKey` re-press the primary direction instead of giving up
		// control of it.
		this.pendingDir = 8;
	}
	
	public final void autoRepeat() {
		// Sends FIRE at most once per 200 ms while auto-attacking. keyCode -1 keeps the number-key
		// branches out.
		if ((this.autoAttacking)
				&& (System.currentTimeMillis() - this.lastRepeatTime > 200L)) {
			keyDown(8, -1);
			this.lastRepeatTime = System.currentTimeMillis();
		}
	}
	  
	public final void pressDirection(int dir) {
		// Only the four direction actions count. The first one pressed while none is primary
		// becomes `lastDir`.
		if ((dir == 2) || (dir == 5) || (dir == 1) || (dir == 6)) {
			this.pendingDir = dir;
			if (this.lastDir == -1)
				this.lastDir = dir;  
		}
	}
	  
	public final void releaseKey(int dir) {
		if ((dir == 2) || (dir == 5) || (dir == 1) || (dir == 6)) {
			// During auto-attack, or when a non-primary key is released, the primary direction is
			// pressed again. For example, holding left, tapping up and releasing up resumes left.
			if ((this.pendingDir == 8) || (dir != this.lastDir)) {
				if (this.lastDir == -1) {
					return;
				}
				keyDown(this.lastDir, -1);
				return;
			}
	
			// Releasing the primary key clears it when it was also the latest press. Otherwise the
			// latest press becomes primary and is resent; for example, holding left, pressing up
			// and releasing left continues up.
			if (this.pendingDir == this.lastDir) {
				this.lastDir = -1;
			} else {
				this.lastDir = this.pendingDir;
				keyDown(this.pendingDir, -1);
			}
		}
	}
	
	/**
	 * Clears auto-attack and drops the primary direction.
	 */
	public final void stopAutoAttack() {
		this.autoAttacking = false;
		this.lastDir = -1;
	}

}
