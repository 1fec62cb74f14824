package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Entity {
	public int maxStreak;
	public long playTime;
	public long startTime = -1L;
	public int damageTaken;
	public int wins;
	public int feedCount;
	public int rewardCount;
	public Sprite popup;
	public int popupFrames;
	public int comboCount;
	public int cooldownOffset;
	public Vector items = new Vector(4);
	public int[] achievements = new int[9];
	public Vector slots = new Vector();
	public Random random = new Random();
	public Equipment equippedArmor;
	public Skill nextTask;
	public static Vector sharedList = new Vector();
	private byte[] flags3 = { 1, 0, 0, 0 };
	public boolean bonusReady;
	public boolean angry;
	public boolean instantReady;
	public int expPerLevel;
	public int prevLevelExp;
	public int totalExpNeeded;
	public int pressedKeys;
	public int releasedKeys;
	public int lastDir = -1;
	public int pendingDir = -1;
	public long lastTickTime;
	public boolean timerActive;
	public static final short[][] iconTable = { { 1, 2, 3, 4 },
			{ 11, 12, 13, 14 }, { 21, 22, 23, 24 }, { 31, 32, 33, 34 },
			{ 141, 141, 141, 141 }, { 51, 52, 53, 54 }, { 61, 62, 63, 64 },
			{ 81, 82, 83, 84 } };
	public int anger;
	public long lastHitTime = 0L;
	public int streak = 0;
	public Image image2;
	public boolean angerFull;
	public boolean eventTriggered;
	public int facingDir = -1;

   public Hero(){
	  EventBus.register(this);
	  this.listen(8192);
      group = 1;
   }
   
   public final void update() {
		super.update();
		autoRepeat();
	}
	
	public final void paint(Graphics g, int cx, int cy) {
		if (companion != null) {
			companion.animation.x = getX();
			companion.animation.y = getY();
			companion.animation.draw(g, cx, cy, true, true, companion.animation.y - cy);
		}

		paintBack(g, cx, cy);
		 
		animation.draw(g, cx, cy);
		paintFront(g, cx, cy);
		
		if (companion != null) {
			companion.animation.draw(g, cx, cy, true, false, companion.animation.y - cy);
		}
		if (this.popup != null) {
			this.popup.drawAt(g, 0, 0);

			if (this.popupFrames < 30) {
				this.popupFrames += 1;
			} else {
				this.popup.release();
				this.popup = null;
			}
		}
	}
   
   public final void keyUp(int action, int keys) {
		resetFlags();
		releaseKey(keys);
	}
	
	public final void keyDown(int action, int type) {
		if ((!enabled) || (locked))
			return;
		int layer = getState();
		setDirection(action);
		if ((layer == 0) || (layer == 1) || (layer == 17)) {
			if ((this.talkTarget != null) && (this.talking)
					&& (this.talkTarget.mode == 1)) {
				this.talking = false;
			}
		
			if (action == 1)
				pressedKeys |= 0x2;
			else if (action == 6)
				pressedKeys |= 0x4;
			else if (action == 2)
				pressedKeys |= 0x8;
			else if (action == 5) {
				pressedKeys |= 0x10;
			}

		
			if (action == 1) {
				startMove(1, 0 | getFacing() & 0xF);

				return;
			}if (action == 6) {
				startMove(1, 16 | getFacing() & 0xF);

				return;
			}if (action == 2) {
				startMove(1, 34);

				return;
			}if (action == 5) {
				startMove(1, 51);

				return;
			}
			
			if (type == 49) {
				attackNearest2();
				return;
			}if (type == 51) {
				openMenu();
				return;
			}if (type == 48) {
				castSkill();
				return;
			}if (action == 8) {
				interact();
			}
			return;
		}
		currentAction().onKey(action);
	}
	
	public final void clearFlags(int keys) {
		pressedKeys &= (keys ^ 0xFFFFFFFF);
		releasedKeys &= (keys ^ 0xFFFFFFFF);
	}
	public final void resetFlags() {
		timerActive = false;
		clearFlags(-1);
	}
	
	/**
	 * The skill is ready once cooldown minus cooldownOffset ms have passed since lastUsed; with
	 * cooldownOffset 10000 and cooldown 15000 that is 5000 ms. instantReady skips the check.
	 */
	public final boolean isTaskReady() {
		if (nextTask == null)
			return false;
		if (instantReady)
			return true;
		if (System.currentTimeMillis() - nextTask.lastUsed < nextTask.cooldown
				- cooldownOffset)
			return false;
		return true;
	}
	
	public final void attackNearest2() {
		if (!Game.instance.world.battleEnabled) {
			return;
		}
	
		if (!isTaskReady()) {
			Game.instance.messages.addElement("魅惑还在准备");
			return;
		}
		// The tenth use unlocks achievement 7; the equality test means it fires once on that exact
		// count.
		feedCount += 1;
		if (feedCount == 10) {
			unlockAchievement(7);
		}
		nextTask.lastUsed = System.currentTimeMillis();
		if (nextTask != null)
			if (nextTask.targetType >= 0)
				castAtTarget(nextTask);
			else {
				castOnSelf(nextTask);
			}
	}
	

	
	/**
	 * Either a full bar (100) or the angry flag permits the special attack.
	 */
	public final boolean hasEnoughAnger() {
		if ((this.anger < 100) && (!this.angry))
			return false;
		return true;
	}
	
	public final void openMenu() {
		if (!Game.instance.world.battleEnabled) {
			return;
		}
	
		if (!hasEnoughAnger()) {
			Game.instance.messages.addElement("怒气不足");
			return;
		}
		if (this.equippedArmor == null) {
			return;
		}
		
		if (this.equippedArmor.skill == null) {
			this.equippedArmor.loadSkill();
		}
		if (this.equippedArmor.skill == null) {
			return;
		}
		Game.instance.world.playEffect(this.equippedArmor.skill.effectLayer,
				this.equippedArmor.skill.effectId,
				this.equippedArmor.skill.effectId, true);
		Game.instance.world.addToLayer(this.equippedArmor.skill.effectLayer,
				this);

		if (this.equippedArmor.skill.targetType >= 0)
			castAtTarget(this.equippedArmor.skill);
		else {
			castOnSelf(this.equippedArmor.skill);
		}

		// Anger is emptied only after the armor skill has actually been cast; the early returns
		// leave it intact.
		this.anger = 0;
	}
	
	public final void castSkill() {
		SkillMenu ftask = new SkillMenu();
		ftask.open();
	}
	
	public final void interact() {
		Vector monsters = Game.instance.world.getLayer(2);
		for (int i = 0; (monsters != null) && (i < monsters.size()); ++i) {
			Actor actor = (Actor) monsters.elementAt(i);
			if (actor.type == 3) {
				Npc monster = (Npc) actor;
				if ((monster.isInteractive()) && (inReach(actor.getX(), actor.getY()))) {
					monster.interact();
					return;
				}
			}
		}
	
		monsters = Game.instance.world.getActors();
	
		for (int i = 0; (monsters != null) && (i < monsters.size()); ++i) {
			Actor actor = (Actor) monsters.elementAt(i);
			if (actor.type != 2)
				continue;
			Trigger monster = (Trigger) actor;
			if ((monster.isEnabled()) && (inReach(actor.getX(), actor.getY()))
					&& (monster.fire())) {
				return;
			}
		}
	
		if (!Game.instance.world.battleEnabled) {
			return;
		}
		startAutoAttack();
		AttackAction attack = (AttackAction) getAction(7);
		attack.targetIndex = -1;
		attack.frame = 0;
		attack.hasHit = false;
		attack.frames = attack.frameSets[0];
		setState(7);
	}
	
	// Picks the usable potion with the smallest restore value of the given kind.
	private final Potion findBestItem(int type) {
		Potion bestItem = null;
		Vector temp = this.slots;
		for (int i = 0; i < temp.size(); ++i) {
			Slot slot = (Slot) temp.elementAt(i);
			Item item = slot.item;
			if (item.kind != 5)
				continue;
			Potion curItem = (Potion) item;
			if (!curItem.usable) {
				continue;
			}
			if ((type == 0) && (curItem.hpRestore != 0)) {
				if (bestItem == null) {
					bestItem = (Potion) item;
				} else {
					curItem = (Potion) item;
					if (curItem.hpRestore >= bestItem.hpRestore)
						continue;
					bestItem = curItem;
				}
			} else if ((type == 1) && (curItem.mpRestore != 0)) {
				if (bestItem == null) {
					bestItem = (Potion) item;
				} else {
					curItem = (Potion) item;
					if (curItem.hpRestore >= bestItem.hpRestore)
						continue;
					bestItem = curItem;
				}
			}
		}
	
		return bestItem;
	}
	
	public final boolean healWithItem() {
		Potion item = findBestItem(0);
		if (item == null) {
			return false;
		}
		hp += item.hpRestore;
		if (hp > maxHp) {
			hp = maxHp;
		}
	
		// Consumes one of the potion from the bag by adding a count of -1.
		addToBag(item, -1);
		showNumber(getX(), getY(),
				getZ() + getHeight() + 10, item.hpRestore, 2);
		
		return true;
	}
	  
	public final void onAttacked(Entity lak) {
		// No damage while dead (state 4), paused or in a dialog.
		if ((getState() == 4) || (Game.instance.paused) || (Game.instance.inDialog)) {
			return;
		}
		if ((lak.type == 5) || (lak.type == 4)) {
			Game.instance.showHit((Monster) lak);
		}
		// Anger rises by 2 for every hit taken, even one that is dodged or blocked.
		anger2(2);
		if (Util.chance(this.dodgeRate)) {
			return;
		}
		if (Util.chance(this.blockRate))
			return;
		if (Util.chance(lak.lifestealRate)) {
			lak.hp += lak.lifestealAmount;
			if (lak.hp > lak.maxHp) {
				lak.hp = lak.maxHp;
			}
		}
		int defense = 0;
		// A pierce roll ignores defense entirely.
		if (!Util.chance(lak.pierceRate)) {
			defense = this.defense;
		}
		// Damage is at least 1 before crit doubling; e.g. attack 30 against defense 40 gives 1, a
		// crit gives 2, then 0 to 5 extra is subtracted as negative hp change.
		int val = lak.attack - defense;
		if (val <= 0) {
			val = 1;
		}
		if (isCritical(lak)) {
			val *= 2;
		}

		val = -val - Util.random(0, 5);
		this.damageTaken += Math.abs(val);

		this.hp += val;
		if (this.hp <= 0) {
			this.hp = 0;
			die();
		} else {
			Action hit = getAction(3);
			if (hit != null) {
				// Faces back toward the attacker: an attacker facing 2 turns the hero to 51, any
				// other to 34.
				int type = lak.getFacing() & 0xF;
				if (type == 2)
					setFacing(51);
				else {
					setFacing(34);
				}
				setState(3);
			}
		}
		Effect effect = new Effect();
		Game.instance.hitEffects.add(effect);
		effect.setX(getX());
		effect.setY(getY());
		
		effect.animation.setFrame(0);
		Game.instance.world.addToLayer(2, effect);
	}
	
	public final void onSkillHit(Entity lak, Skill task) {

		if (getState() == 4) {

			return;
		}
		if (Util.chance(this.dodgeRate)) {

			return;
		}
		if (Util.chance(this.blockRate))
			return;
		int defense = 0;
		defense = this.defense;
		// Skill damage is baseDamage plus attackPercent percent of the current enemy's baseAttack;
		// e.g. 50 + 120 * 100 / 100 = 170.
		int val = task.baseDamage + task.attackPercent * ((Entity) Game.currentEnemy).baseAttack / 100;
		int dist = val - defense;
		if (dist <= 0)
			dist = 1;
		val = -dist;
		if (isCritical(lak))
			val *= 2;
		// If the hit would drop hp below 30 percent of maxHp and a healing potion is found, the
		// potion is used instead and the hit is absorbed whole.
		if ((this.hp + val < this.maxHp * 30 / 100) && (healWithItem()))
			return;
		this.damageTaken += Math.abs(val);
		this.hp += val;

		if (this.hp <= 0) {

			die();
			return;
		}
		Action hit = getAction(3);

		if (hit != null) {
			setState(3);
		}
	}
	
	public final void die() {
		setState(4);
	}
	
	public final void revive() {
		Game.instance.messages.addElement("成功复活!");
		DeathScreen.shown = false;
		restoreFull();
		setState(0);
	}
	
	public final void resetState() {
		// State 12 falls back to 11 and state 11 is kept; anything else returns to idle.
		if (getState() == 12) {
			setState(11);
		} else if (getState() != 11) {
			setState(0);
		}
		resetFlags();
	}

	public final void levelUpTimes(int times) {
		for (int i = 0; i < times; ++i) {
			// Only the final level gained shows the level-up effect.
			if (i == times - 1) {
				levelUp(true);
			} else
				levelUp(false);
		}
	}
	public final void levelUp(boolean show) {
		// Level 60 is the cap; the level table is also read for level+1, and a missing row stops
		// silently.
		if (level >= 60) {
			return;
		}
		String lvval = level + 1 + "";
		String[][] s = { { "lv", "", "=", lvval, "", "" } };
		Vector temp = Util.query(Tables.levelTable, s, 1);
		if ((temp == null) || (temp.size() <= 1)) {
			return;
		}
		String[] vars = (String[]) temp.elementAt(0);
		String[] values = (String[]) temp.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			setProperty(vars[i], values[i]);
		}
		recalcStats();
		restoreFull();
		if (show) {
			Effect effect = new Effect();
			effect.setX(getX());
			effect.setY(getY());
		
			Game.instance.skillEffectD.add(effect);
			addEffect(effect);
		}
	}
	
	public final void anger2(int value) {
		this.anger += value;
		if (this.anger < 100)
			return;
		this.anger = 100;
		// The anger-full notification fires once; angerFull is never cleared in this class, so
		// later refills do not re-notify.
		if (!this.angerFull) {
			notifyAnger();
			this.angerFull = true;
		}
	}
	

	 
	public final void resetBuff() {
		for (int i = 0; i < Game.instance.buffs.size(); ++i) {
			Buff skill = (Buff) Game.instance.buffs.elementAt(i);
			if (skill.id != 6)
				continue;
			skill.timer = 0;
			return;
		}
		Game.instance.addBuff(6);
	}
	
	public final void addMoney(int value) {
		money += value;
		// The 3000 check runs before clamping negatives to zero.
		if ((!hasAchievement(6)) && (money >= 3000)) {
			unlockAchievement(6);
		}
		if (money < 0)
			money = 0;
	}
	
	public final void equipDefault() {
		Equipment item = (Equipment) Util.createItem(3, "1");
		addItem(item);
		equip(item);
		recalcStats();
	}
	  
	/**
	 * A copy is equipped, so changes to equippedArmor do not touch the entry in items;
	 * upgradeArmor writes it back through replaceItem.
	 */
	public final void equip(Equipment item) {
		this.equippedArmor = item.copy();
	}
	
	public final void addItem(Item item) {
		if (item == null) {
			return;
		}
		boolean bExist = false;
		// Entries are cast to Equipment, so items must hold only Equipment; duplicates by id are
		// ignored.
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

		// Equality means the achievement triggers only when the fourth distinct item arrives.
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

	   public final void initialize(){
		   super.loadResources();
		 
		   this.name = Config.heroName;
		  
		   slotCount = 5;
		   money = 1000;
		   exp = 0;
		   this.portrait = "ui_hero";
		   baseCritRate = 5;
		   baseMaxHp = 300;
		   baseDefense = 10;
		  
		   hp = maxHp = 300;
		   maxMp = 100;
		  
		   baseAttack = 100;
		   attack = 0;
		   defense = 0;
		   id = 1;
		  
		   baseSpeed = 5000;
		   
		   equipDefault();
		   loadNextTask();
		  
		   if (this.bounds == null) {
			   bounds = new Bounds();
		   }
		   
		   bounds.left = -20;
		   bounds.top = -8;
		   bounds.right = 20;
		   bounds.bottom = 6;
		  
		 setFacing(51);
		   setState(0);
	   
	   this.updatePlayTime();
   }
	   

	public final String getProperty(String name) {
		if (name.equals("nextLvExp+")) {
			return this.expPerLevel + "";
		}
		if (name.equals("nextLvExpTotal")) {
			return this.totalExpNeeded + "";
		}
		return super.getProperty(name);
	}
	

	/**
	 * nextLvExp+ adds a per-level amount: with totalExpNeeded 500 and value 300, prevLevelExp
	 * becomes 500, exp is raised to at least 500, and totalExpNeeded becomes 800.
	 */
	public final void setProperty(String name, String value) {
		if (name.equals("nextLvExp+")) {
			this.expPerLevel = Util.parseInt(value, this.expPerLevel);
			this.prevLevelExp = this.totalExpNeeded;
			if (this.exp < this.prevLevelExp) {
				this.exp = this.prevLevelExp;
			}
			this.totalExpNeeded += this.expPerLevel;
			return;
		}if (name.equals("nextLvExp")) {
			this.prevLevelExp = this.totalExpNeeded;
			this.totalExpNeeded = Util.parseInt(value, this.totalExpNeeded);
			this.expPerLevel = (this.totalExpNeeded - this.prevLevelExp);
			return;
		}if (name.equals("anger")) {
			anger2(Util.parseInt(value, 0));
			return;
		}
		super.setProperty(name, value);
	}
	

	 
	public final void release() {
		if (this.equippedArmor != null) {
			this.equippedArmor.release();
		}
		super.release();
	}
	  
	/**
	 * Writes the whole hero as one record; the field order is the format and load() reads it back
	 * in the same sequence, so any new field must be appended in both methods at the same
	 * position.
	 */
	public final void save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(baos);
		try {
			outStream.writeInt(this.id);
			if (this.name == null) {
				this.name = "";
			}
			outStream.writeUTF(this.name);

			outStream.writeInt(getZ());
			outStream.writeInt(this.bounds.left);
			outStream.writeInt(this.bounds.top);
			outStream.writeInt(this.bounds.right);
			outStream.writeInt(this.bounds.bottom);

			outStream.writeUTF(getProperty("ResID"));
			outStream.writeUTF(getProperty("afile"));

			outStream.writeInt(getState());
			outStream.writeInt(getFacing());
	
			outStream.writeInt(this.slotCount);
			outStream.writeInt(this.level);
			outStream.writeInt(this.money);
			outStream.writeInt(this.baseMaxHp);
			outStream.writeInt(this.maxHp);
			outStream.writeInt(this.hp);
			outStream.writeInt(this.baseMaxMp);
			outStream.writeInt(this.maxMp);
			outStream.writeInt(this.mp);
			outStream.writeInt(this.baseDefense);
			outStream.writeInt(this.defense);
			outStream.writeInt(this.baseAttack);
			outStream.writeInt(this.attack);
			outStream.writeInt(this.baseDodgeRate);
			outStream.writeInt(this.dodgeRate);
			outStream.writeInt(this.baseCritRate);
			outStream.writeInt(this.critRate);
			outStream.writeInt(this.baseSpeed);
			outStream.writeInt(this.speed);
			outStream.writeInt(this.lifestealRate);
			outStream.writeInt(this.lifestealAmount);
			outStream.writeInt(this.hpRegen);
			outStream.writeInt(this.mpRegen);
			outStream.writeInt(this.pierceRate);
			outStream.writeInt(this.blockRate);
			outStream.writeUTF(this.title == null ? "" : this.title);
			outStream.writeInt(this.exp);

			outStream.writeInt(this.expPerLevel);
			outStream.writeInt(this.prevLevelExp);
			outStream.writeInt(this.totalExpNeeded);

			outStream.writeInt(this.anger);
			outStream.writeInt(this.statPoints);
			outStream.writeBoolean(this.angerFull);
			outStream.writeBoolean(this.eventTriggered);
			// Writes nothing when no armor is equipped, yet load() always reads an armor record,
			// so the two are only symmetric while equippedArmor is non-null.
			writeItem(this.equippedArmor, outStream);

			int size = this.items.size();
			outStream.writeInt(size);
			for (int i = 0; i < size; ++i) {
				Equipment item = (Equipment) this.items.elementAt(i);
				writeItem(item, outStream);
			}

			// A 1/0 marker precedes the skill so load() knows whether a skill record follows.
			if (this.nextTask != null) {
				outStream.writeInt(1);
				writeItem(this.nextTask, outStream);
			} else {
				outStream.writeInt(0);
			}

			for (int i = 0; i < this.flags3.length; ++i) {
				outStream.writeByte(this.flags3[i]);
			}
			outStream.writeBoolean(this.angry);
			outStream.writeBoolean(this.instantReady);
			outStream.writeBoolean(this.bonusReady);

			if (this.attachments != null) {
				outStream.writeInt(this.attachments.size());
				for (int i = 0; i < this.attachments.size(); ++i) {
				
					Sprite attack = (Sprite) this.attachments.elementAt(i);
					
					outStream.writeInt(attack.type);
					outStream.writeUTF(attack.animFile);
				
					outStream.writeInt(attack.animId);

				
					outStream.writeInt(attack.getZ());
				}
			} else {
				outStream.writeInt(0);
			}

			outStream.writeInt(this.wins);
			outStream.writeInt(this.feedCount);
			outStream.writeInt(this.rewardCount);
			outStream.writeInt(this.comboCount);

			for (int i = 0; i < this.achievements.length; ++i) {
				outStream.writeInt(this.achievements[i]);
			}
			outStream.writeBoolean(Game.instance.soundEnabled);
			outStream.writeInt(this.maxStreak);
			outStream.writeLong(this.playTime);
			outStream.writeInt(this.damageTaken);
			outStream.writeUTF(this.portrait);

			outStream.writeInt(this.cooldownOffset);

			outStream.flush();
			// Tries to overwrite the existing record first and creates it only when the update
			// reports failure, as on the very first save.
			boolean b = Storage.update(   Tables.saveRecord,
					baos.toByteArray());
			if (!b) {
				Storage.create(   Tables.saveRecord,
						baos.toByteArray());
			}
			outStream.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Field order must match save() exactly; a save written before a field was added or moved will
	 * misread every later value, and any exception here leaves the hero half-loaded since the
	 * catch only logs.
	 */
	public final void load() {
		byte[] data = Storage.read(   Tables.saveRecord);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream inputStream = new DataInputStream(bais);
		try {
			this.id = ((short) inputStream.readInt());
			this.name = inputStream.readUTF();

			setX(37);
			setY(368);
		
			// Position x and y are not stored; the hero always reloads at (37, 368) and only z
			// comes from the save.
			setZ(inputStream.readInt());
			this.bounds.left = ((short) inputStream.readInt());
			this.bounds.top = ((short) inputStream.readInt());
			this.bounds.right = ((short) inputStream.readInt());
			this.bounds.bottom = ((short) inputStream.readInt());

			setProperty("ResID", inputStream.readUTF());
			setProperty("afile", inputStream.readUTF());
			loadResources();
		
			 // Resets state and facing before the saved values; the saved state is read and
			 // discarded, so a loaded hero always starts in state 0.
			 setFacing(51);
			 setState(0);

			inputStream.readInt();
			setFacing(inputStream.readInt());

			slotCount = inputStream.readInt();
			level = inputStream.readInt();
			money = inputStream.readInt();
			baseMaxHp = inputStream.readInt();
			maxHp = inputStream.readInt();
			hp = inputStream.readInt();
			baseMaxMp = inputStream.readInt();
			maxMp = inputStream.readInt();
			mp = inputStream.readInt();
			baseDefense = inputStream.readInt();
			defense = inputStream.readInt();
			baseAttack = inputStream.readInt();
			attack = inputStream.readInt();
			baseDodgeRate = inputStream.readInt();
			dodgeRate = inputStream.readInt();
			baseCritRate = inputStream.readInt();
			critRate = inputStream.readInt();
			baseSpeed = inputStream.readInt();
			speed = inputStream.readInt();
			lifestealRate = inputStream.readInt();
			lifestealAmount = inputStream.readInt();
			hpRegen = inputStream.readInt();
			mpRegen = inputStream.readInt();
			pierceRate = inputStream.readInt();
			blockRate = inputStream.readInt();
			title = inputStream.readUTF();
			exp = inputStream.readInt();
			this.expPerLevel = inputStream.readInt();
			this.prevLevelExp = inputStream.readInt();
			this.totalExpNeeded = inputStream.readInt();

			this.anger = inputStream.readInt();
			this.statPoints = inputStream.readInt();
			this.angerFull = inputStream.readBoolean();
			this.eventTriggered = inputStream.readBoolean();
			this.equippedArmor = ((Equipment) readItem(3, inputStream));
			int size = inputStream.readInt();
			for (int i = 0; i < size; i++) {
				this.items.addElement((Equipment) readItem(3, inputStream));
			}

			int exist = inputStream.readInt();
			if (exist == 1) {
				this.nextTask = ((Skill) readItem(9, inputStream));
			}
			for (int i = 0; i < this.flags3.length; i++) {
				this.flags3[i] = inputStream.readByte();
			}
			this.angry = inputStream.readBoolean();
			this.instantReady = inputStream.readBoolean();
			this.bonusReady = inputStream.readBoolean();
			int attacks = inputStream.readInt();
			// The vector is created only when there is something to add, so zero attachments
			// leaves a null list untouched.
			if ((attacks > 0) && (this.attachments == null)) {
				this.attachments = new Vector();
			}
			for (int i = 0; i < attacks; i++) {
				// the stored type is not needed to rebuild the sprite
				inputStream.readInt();

				Sprite attack = new Sprite();
			
				attack.setProperty("afile", inputStream
						.readUTF());
				attack.setProperty("aid", inputStream
						.readInt() + "");
				attack.loadResources();
				attack.setZ(inputStream.readInt());
				this.attachments.addElement(attack);
			}
			this.wins = inputStream.readInt();
			this.feedCount = inputStream.readInt();
			this.rewardCount = inputStream.readInt();
			this.comboCount = inputStream.readInt();
			for (int i = 0; i < this.achievements.length; i++) {
				this.achievements[i] = inputStream.readInt();
			}
			Game.instance.soundEnabled = inputStream.readBoolean();
			this.maxStreak = inputStream.readInt();
			this.playTime = inputStream.readLong();
			this.damageTaken = inputStream.readInt();
			// Derived stats are rebuilt from base values and armor here, which overwrites the
			// derived values just read from the save.
			recalcStats();
			portrait = inputStream.readUTF();
			// Sets startTime if it was never set, otherwise adds the elapsed time since startTime
			// on top of the loaded playTime.
			updatePlayTime();
			this.cooldownOffset = inputStream.readInt();
			inputStream.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	public final void writeItem(Item item, DataOutputStream outStream)
			throws IOException {
		if ((item == null) || (outStream == null)) {
			return;
		}
		item.write(outStream);
	}
	  
	public final Item readItem(int type, DataInputStream inputStream)
			throws IOException {
		if (inputStream == null) {
			return null;
		}
		Item item = null;
		switch (type) {
		case 5:
			item = new Potion();
			break;
		case 9:
			item = new Skill();
			break;
		case 3:
			item = new Equipment();
		}

		if (item == null) {
			return null;
		}
		item.read(inputStream);
		return item;
	}
	  
	public final void onPointerPressed(int x, int y) {
		if (!enabled)
			return;
		Vector monsters = new Vector();
		Vector temps = Game.instance.world.getActors();

		for (int i = 0; (temps != null) && (i < temps.size()); ++i) {
			Actor actor = (Actor) temps.elementAt(i);
			insertSorted(monsters, actor);
		}
	
		temps = Game.instance.world.getLayer(2);
		for (int i = 0; (temps != null) && (i < temps.size()); ++i) {
			Actor actor = (Actor) temps.elementAt(i);
			if (actor.type != 3)
				continue;
			insertSorted(monsters, actor);
		}
		// topmost (largest y) first
		for (int i = monsters.size() - 1; i >= 0; --i) {
			Sprite actor = (Sprite) monsters.elementAt(i);
			if (!Util.contains(x, y, actor.getX() - actor.getWidth() / 2, actor
					.getY()
					- actor.getHeight() - actor.getZ(),
					actor.getWidth(), actor.getHeight()))
				continue;
			if ((actor.type == 4) || (actor.type == 5)) {
				boolean bChangeDir = true;
			
				if (canAttack(this, actor)) {
					
					bChangeDir = false;
				}
					 
				if (!bChangeDir) {
					setFacing(directionTo(actor.getX(), actor.getY()));
					this.facingDir = 8;
					keyDown(8, 0);
					return;
				}
				x = actor.getX();
				y = actor.getY();
				break;
			}else if ((actor.type == 2) && (((Trigger) actor).isEnabled())
					&& (inReach(actor.getX(), actor.getY()))) {
				this.facingDir = 8;
				keyDown(8, 0);
				return;
			}
			if ((actor.type != 3)
					|| (!canUse((Npc) actor))
					|| (!inReach(actor.getX(), actor
							.getY())))
				continue;
			this.facingDir = 8;
			keyDown(8, 0);
			return;
		}

		int oldDir = this.facingDir;
		int dx = x - getX();
		int dy = y - getY();
		// Picks the dominant axis of the tap offset; on a tie like dx=-5, dy=5 the first matching
		// branch (left) wins. A tap exactly on the hero (dx=dy=0) does nothing.
		if ((dx < 0) && (Math.abs(dx) >= Math.abs(dy))) {
			this.facingDir = 2;
		} else if ((dy > 0) && (Math.abs(dx) <= Math.abs(dy))) {
			this.facingDir = 6;
		} else if ((dx > 0) && (Math.abs(dx) >= Math.abs(dy))) {
			this.facingDir = 5;
		} else if ((dy < 0) && (Math.abs(dx) <= Math.abs(dy))) {
			this.facingDir = 1;
		} else
			return;
		// Tapping again in the direction already being walked turns into an action press (8).
		if ((getState() == 2) && (oldDir == this.facingDir)) {
			this.facingDir = 8;
		}
		keyDown(this.facingDir, 0);
	}
	
	public final void onPointerDragged(int x, int y) {
		if (Game.instance.onKeyAction(x, y))
			keyDown(facingDir, 0);
	}
	
	public final void onKeyReleased(int keyCode, int gameAction) {
		if (this.facingDir >= 0) {
			keyUp(0, this.facingDir);
			this.facingDir = -1;
		}
	}
	  
	// Binary insertion keeping the list ordered by y.
	public final void insertSorted(Vector temps, Actor actor) {
		int start = 0;
		int end = temps.size() - 1;

		int pos = 0;

		Actor temp = null;
		int y = actor.getY();
		int ty = 0;
		while (start <= end) {
			pos = (start + end) / 2;
			temp = (Actor) temps.elementAt(pos);
			ty = temp.getY();

			if (y == ty)
				break;
			if (y > ty) {
				start = pos + 1;
			} else {
				end = pos - 1;
			}
		}
		// Empty list: the loop never ran, so the actor goes in at index 0.
		if (temp == null) {
			temps.insertElementAt(actor, pos);
			return;
		}

		
		// The last probe is at pos; a smaller or equal y goes before it, a larger one after it.
		if (y <= ty) {
			temps.insertElementAt(actor, pos);
			return;
		}

		if (pos == temps.size() - 1) {
			temps.addElement(actor);
			return;
		}
		temps.insertElementAt(actor, pos + 1);
	}

	private final void upgradeArmor() {
	
		if (this.equippedArmor.level >= this.equippedArmor.maxLevel) {
			return;
		}
	
		if (this.equippedArmor.exp < this.equippedArmor.expNeeded) {
			return;
		}
	
		String[][] s = {
				{ "armid", "", "=", this.equippedArmor.id + "", "", "" },
				{ "armlv", "", "=", this.equippedArmor.level + 1 + "", "", "" } };
		// Row 0 is the column names and row 1 the values, so fewer than two rows means no next
		// level.
		Vector temp = Util.query(Tables.armorTable, s, -1);
		if (temp.size() <= 1) {
			return;
		}
		String[] vars = (String[]) temp.elementAt(0);
		String[] values = (String[]) temp.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			this.equippedArmor.setProperty(vars[i], values[i]);
		}
		this.equippedArmor.level += 1;
		this.equippedArmor.exp = 0;
		replaceItem(this.equippedArmor);
		recalcStats();
		restoreFull();
	
		Effect eff = new Effect();
		eff.setX(getX());
		eff.setY(getY());

		Game.instance.skillEffectD.add(eff);
		addEffect(eff);
	}
	

	private final void addArmorExp(int value) {
		if (this.equippedArmor == null) {
			return;
		}
		if (this.equippedArmor.level >= this.equippedArmor.maxLevel) {
			return;
		}
		this.equippedArmor.exp += value;

		if (this.equippedArmor.exp < this.equippedArmor.expNeeded) {
			return;
		}
		upgradeArmor();
	}

	
	public final void loadNextTask() {
		String[][] s = { { "id", "", "=", "5", "", "" } };
		Vector temp = Util.query(Tables.skillTable, s, 1);
		if ((temp == null) || (temp.size() < 2)) {
			return;
		}
		this.nextTask = new Skill();
		String[] vars = (String[]) temp.elementAt(0);
		String[] values = (String[]) temp.elementAt(1);
		for (int i = 0; i < values.length; ++i) {
			this.nextTask.setProperty(vars[i], values[i]);
		}
	}
	
	public final boolean addToBag(int type, String id, int num) {
		Item item = null;
		Entry temp = Util.createItem(type, id);
		if ((temp instanceof Equipment))
			item = (Equipment) temp;
		else if ((temp instanceof Potion))
			item = (Potion) temp;
		else {
			item = (Skill) temp;
		}
		return addToBag(item, num);
	}
	
	public final void useSlot(Slot slot) {
		if (slot == null) {
			return;
		}
		int type = slot.kind;
		Item item = slot.item;
		int num = slot.count;
		switch (type) {
		case 5:
			usePotion((Potion) item);
			break;
		case 3:
			addItem(slot.item);
			break;
		case 8:
			collectMoney(num);
		}

		if (type == 8) {
			Game.instance.messages.addElement(num + "银两");
			return;
		}
		if (item.kind == 5)
			Game.instance.messages.addElement(item.description);
		else
			Game.instance.messages.addElement(item.name);
	}
	
	public final boolean addToBag(Item item, int num) {
		if (item == null) {
			return false;
		}
		int index = -1;
		Slot temp = null;
		for (int i = 0; i < this.slots.size(); ++i) {
			temp = (Slot) this.slots.elementAt(i);
			Item ei = temp.item;
			if ((ei.kind != item.kind) || (!ei.id.equals(item.id)))
				continue;
			// Removing more than the slot holds fails without changing anything.
			if ((num < 0) && (temp.count < Math.abs(num)))
				return false;
			// Kinds 4 and below are equipment, matched per instance by uid; other kinds stack by
			// id alone.
			if (ei.kind <= 4) {
				Equipment fei = (Equipment) ei;
				Equipment e = (Equipment) item;
				if (fei.uid == e.uid) {
					index = i;
					break;
				}
			} else {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			temp.count += num;
			if (num < 0) {
				if (temp.count == 0)
					this.slots.removeElementAt(index);
				else
					this.slots.setElementAt(temp, index);
			} else {
				this.slots.setElementAt(temp, index);
			}
			return true;
		}

		// Only a positive count can create a new slot; an unmatched removal returns false.
		if ((index >= 0) || (num <= 0)) {
			return false;
		}
		temp = new Slot();
		temp.count = num;
		temp.kind = item.kind;
		if (item.kind <= 4) {
			Equipment e = (Equipment) item;
			// A random uid in 0..99999 distinguishes copies of the same equipment; collisions are
			// not checked.
			e.uid = Math
					.abs(this.random.nextInt() % 100000);
			temp.item = ((Item) e);
		} else {
			temp.item = ((Item) item);
		}
		this.slots.addElement(temp);
		return true;
	}
	
	public final void recalcStats() {
		// Every derived stat starts from its base value (or zero) so armor bonuses are applied
		// once and never accumulate.
		this.maxHp = this.baseMaxHp;
		this.maxMp = this.baseMaxMp;
		this.defense = this.baseDefense;
		this.attack = this.baseAttack;
		this.dodgeRate = this.baseDodgeRate;
		this.critRate = this.baseCritRate;
		this.speed = this.baseSpeed;
		
		this.lifestealRate = 0;
		this.lifestealAmount = 0;
		this.hpRegen = 0;
		this.mpRegen = 0;
		this.pierceRate = 0;
		this.blockRate = 0;
		if (this.equippedArmor != null)
			this.equippedArmor.applyTo(this);
	}
	
	public final void restoreFull() {
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}
	  
	public final void createActions() {
		IdleAction tja = new IdleAction(this);
		tja.frames = iconTable[0];
		addAction(tja);

		WalkAction btja = new WalkAction(this);
		btja.state = 1;
		btja.step = 0;

		btja.frames = iconTable[1];
		addAction(btja);

		Action ta = new HurtAction(this);

		ta.frames = iconTable[4];
		ta.loop = true;
		ta.interruptible = false;
		addAction(ta);

		DieAction up = new DieAction(this);

		up.frames = iconTable[6];
		addAction(up);

		AttackAction gta = new AttackAction(this);
		gta.frames = gta.frameSets[0];
		addAction(gta);

		Action tni = new InteractAction(this);
		tni.frames = iconTable[0];
		tni.state = 17;
		tni.interruptible = false;
		addAction(tni);

		SkillAction mti = new SkillAction(this);
		mti.frames = iconTable[3];
		addAction(mti);
	}
	  
	public final void onEvent(Event e) {
		
		if (e.type == 8192) {
			int num = Util.parseInt(e.getParam("num"), 0);
			// regeneration applies on every fifth tick
			if ((this.hpRegen > 0) && (num % 5 == 1) && (this.hp < this.maxHp)) {
				this.hp += this.hpRegen;
			
				if (this.hp > this.maxHp) {
					this.hp = this.maxHp;
				}
			
				showNumber(getX(), getY(),
						getZ() + getHeight() + 10,
						this.hpRegen, 2);
			}
		
			if ((this.mpRegen > 0) && (num % 5 == 1) && (this.mp < this.maxMp)) {
				this.mp += this.mpRegen;
				if (this.mp > this.maxMp) {
					this.mp = this.maxMp;
				}
				showNumber(getX(), getY(),
						getZ() + getHeight() + 10,
						this.mpRegen, 2);
			}
		} else {
			super.onEvent(e);
		}
	}
	
	public final void onHitEnemy() {
		this.streak += 1;
		this.comboCount += 1;
		// 100 to 299 combos unlock achievement 2 and 300 or more unlock 3; unlocking is
		// idempotent, so 2 can be skipped if the count jumps past 300.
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

		anger2(3);
	
		if (Game.comboLabel != null) {

			Game.comboLabel.animation.setFrame(0);
			Game.comboLabel.show(true);
		}

		addArmorExp(1);
	}
	
	public final void updateStreak() {
		// The streak survives while hits come within 3 seconds of each other.
		if (System.currentTimeMillis() - this.lastHitTime < 3000L) {
			return;
		}
		this.streak = 0;
		this.lastHitTime = 0L;

		if (Game.comboLabel != null)
			Game.comboLabel.show(false);
	}
	
	public final void usePotion(Potion item) {

		if (item == null) {
			return;
		}
		// Only the first non-zero bonus of a potion takes effect, in this order.
		if (item.attackBonus != 0) {
			this.baseAttack += item.attackBonus;
		} else if (item.defenseBonus != 0) {
			this.baseDefense += item.defenseBonus;
		} else if (item.maxHpBonus != 0) {
			this.baseMaxHp += item.maxHpBonus;
		} else if (item.fillsAnger) {
			anger2(100);
		} else if (item.fullHeal) {
			this.hp = this.maxHp;
		} else if (item.healAmount != 0) {
			addGold(item.healAmount);
		}
		recalcStats();
	}

	public final void addGold(int value) {
		this.hp += value;
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		}
	}
	  
	public final void collectMoney(int amount) {
		// Assumes armor is equipped; the armor's money bonus is added to every pickup.
		addMoney(amount + this.equippedArmor.moneyBonus);

		// The 200-money script event fires once per saved game, guarded by eventTriggered.
		if ((!this.eventTriggered) && (this.money >= 200)) {
			onScore();

			this.eventTriggered = true;
		}
	}
	
	private final void onScore() {
		try {
			Script am = Script.find("game");
			if (am != null) {
				am.prepare();
				Vector param = new Vector();
				param.addElement(new Integer(2));
				am.call("gameEvent", param);
			} else {
				System.out.println("事件处理失败");
			}
		} catch (Exception e) {
		}
	}
	
	private final void notifyAnger() {
		try {
			Script am = Script.find("game");
			if (am != null) {
				am.prepare();
				Vector param = new Vector();
				param.addElement(new Integer(1));
				am.call("gameEvent", param);
			} else {
				System.out.println("事件处理失败");
			}
		} catch (Exception e) {
		}
	}
	
	public final void unlockAchievement(int id) {
		// Ids above 8 are ignored; negative ids would index outside the array.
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
			this.baseAttack += 10;
			break;
		case 3:
			this.baseAttack += 20;
			break;
		case 4:
			this.baseMaxHp += 100;
			break;
		case 5:
			addMoney(1000);
			break;
		case 6:
			addMoney(100);
			break;
		case 7:
			this.baseDefense += 50;
			break;
		case 8:
			this.cooldownOffset = 10000;
		}

		// Restarts the 30-frame popup; an already showing popup is reused rather than reloaded.
		this.popupFrames = 0;
		if (this.popup == null) {
			this.popup = new Sprite();
			this.popup.setProperty("afile", "chengjiudacheng");
			this.popup.setX(Config.screenWidth / 2);
			this.popup.setY(100);
			this.popup.loadResources();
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
			return this.feedCount;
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
	
	public final int getStreakScore() {
		// Streak bands: 1 to 50 gives 4, 51 to 101 gives 8, above 101 gives 10, none gives 0.
		if ((this.maxStreak > 0) && (this.maxStreak < 51))
			return 4;
		if ((this.maxStreak >= 51) && (this.maxStreak <= 101))
			return 8;
		if (this.maxStreak > 101) {
			return 10;
		}
		return 0;
	}
	
	public final int getTimeScore() {
		long s = this.playTime / 1000L;
		// Faster play scores higher: up to 60 s gives 10, up to 120 s gives 8, longer gives 4.
		if ((s > 0L) && (s <= 60L))
			return 10;
		if ((s > 60L) && (s <= 120L))
			return 8;
		if (s > 120L) {
			return 4;
		}
		return 0;
	}
	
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
	
	public final int getTotalScore() {
		return getStreakScore() + getTimeScore() + getDamageScore();
	}
	
	public final int getRank() {
		int score = getTotalScore();
		// Total score 0 to 12 ranks 2, 13 to 24 ranks 1, 25 and up ranks 0; the maximum of 30 is
		// rank 0.
		if ((score >= 0) && (score <= 12))
			return 2;
		if ((score >= 13) && (score <= 24))
			return 1;
		if (score >= 25) {
			return 0;
		}
		return 2;
	}
	
	public final long updatePlayTime() {
		if (this.startTime < 0L)
			this.startTime = System.currentTimeMillis();
		else {
			// Adds time since startTime without resetting it, so calling this twice without
			// resumeTimer counts the same span twice.
			this.playTime += System.currentTimeMillis()
					- this.startTime;
		}
		return this.playTime;
	}
	
	public final void resumeTimer() {
		this.startTime = System.currentTimeMillis();
	}
	  
	public final void startAutoAttack() {
		if (!this.timerActive) {
			this.timerActive = true;

		}
		this.pendingDir = 8;
	}
	
	/**
	 * Repeats the action press at most once every 200 ms while auto-attack is active.
	 */
	public final void autoRepeat() {
		if ((this.timerActive)
				&& (System.currentTimeMillis() - this.lastTickTime > 200L)) {
			keyDown(8, -1);
			this.lastTickTime = System.currentTimeMillis();
		}
	}
	  
	public final void setDirection(int dir) {
		if ((dir == 2) || (dir == 5) || (dir == 1) || (dir == 6)) {
			this.pendingDir = dir;
			if (this.lastDir == -1)
				this.lastDir = dir;  
		}
	}
	  
	/**
	 * When the released key is not the held direction, or an action is pending, movement resumes
	 * in lastDir; releasing the last held direction clears it.
	 */
	public final void releaseKey(int dir) {
		if ((dir == 2) || (dir == 5) || (dir == 1) || (dir == 6)) {
			if ((this.pendingDir == 8) || (dir != this.lastDir)) {
				if (this.lastDir == -1) {
					return;
				}
				keyDown(this.lastDir, -1);
				return;
			}
	
			if (this.pendingDir == this.lastDir) {
				this.lastDir = -1;
			} else {
				this.lastDir = this.pendingDir;
				keyDown(this.pendingDir, -1);
			}
		}
	}
	
	public final void stopAutoAttack() {
		this.timerActive = false;
		this.lastDir = -1;
	}

}
