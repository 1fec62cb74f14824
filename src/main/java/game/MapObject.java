/*
 * Battle-map actor with combat stats, a numbered state machine held in action, and a list of
 * widgets drawn on top of it. Each frame onStart runs the ai and advances the state, onTick steps
 * or drops the event bubble and ends the current state, and drawAt paints the bubble, shadow, body
 * and attachments. Damage comes through onAttack or, for skills, applySkill and attackWithEvent;
 * these roll dodge, parry and critical hits, lower hp, then call onDie or applyHitEffect. Stats
 * are read and written as strings by key through getProperty and setAttribute, and scripts named
 * from script plus a suffix run at init, at the low-hp warning and at death.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapObject extends Sprite {

	/**
	 * Holds currentState and direction. The state ids used here are 0, 3, 4 (set by onDie and
	 * setDead), 6, 8, 9, 14, 15, 18 and 19. Entries for 8, 9, 14, 15 and 18 are built on first use
	 * and reused.
	 */
	public ObjectState action = new ObjectState(this);
	public Ai ai;
	public int aiType;
	public int aiParam;
	public int moveAttr;
	public TimedTask charmEffect;
	/**
	 * Default speed, which the "speed" key can replace.
	 */
	public int speed = 5;
	public int lv = 0;
	public int loopIndex = 0;
	/**
	 * Percent chances read by isKnockedUp and isKnockedBack, stored under the keys "isFly" and
	 * "isBack".
	 */
	public int knockUpRate;
	public int knockBackRate;

	/**
	 * When maxHp is still 0, setting "hp" or "hp+" copies the new hp into it.
	 */
	public int maxHp = 0;
	public int hp = 0;
	public int baseHp = 0;
	public int sp = 0;
	public int baseSp = 0;
	public int maxSp = 0;
	public int damage = 0;
	public int baseDamage = 0;
	public int defence = 0;
	public int baseDefence = 0;
	public int baseDodge = 0;
	public int dodge = 0;
	public int baseHit = 0;
	public int hit = 0;

	public int roundCount = 0;
	public int angerTime = 0;
	public int lifestealRate;
	public int lifestealHp;
	public int hpRegen;
	public int ignoreDefenceRate;
	public int spRegen;
	public int parry;
	/**
	 * Set by startCharm and cleared by updateCharm. While it is true, a repeat charm only resets
	 * the running charmEffect, and a death also adds to rewardCount.
	 */
	public boolean charmed = false;
	public boolean isIdle = true;
	/**
	 * Side used by isEnemy. Only values 1 and 2 are hostile to each other, and any other value is
	 * hostile to nothing.
	 */
	public int objType;
	public int exp = 0;
	public String shadowID;
	public Image shadowImage;
	/**
	 * Widgets repainted at this object's position every drawAt. Each one is removed and unloaded
	 * after the first paint that leaves it dirty.
	 */
	public Vector subDisplayers = new Vector();

	/**
	 * Set only for showType 2 events. onTick steps it each frame and drops it through
	 * clearTrigger.
	 */
	public TimedTrigger eventBubble;
	/**
	 * Event record last passed to handleEvent. applySkill reads keyType and hurtRate from it, so
	 * it must be set before a skill is applied.
	 */
	public ActionRecord trigger;
	public boolean eventShowing;
	/**
	 * Makes the onHP30 script run at most once for this object.
	 */
	public boolean hpWarned = false;
	public String headPicName;

	public void handle(Params q) {
		// Type 512 carries a state or direction command, and type 1024 is passed to the ai. Other
		// types are ignored.
		if (q.type == 512) {
			int commandType = UiUtil.parseIntOr(q.getParam("subType"), 0);	
			if (commandType == 1) {
				// A missing or negative nextState falls back to state 0. A negative nextDirection,
				// under subType 2, leaves the facing unchanged.
				int nextState = UiUtil.parseIntOr(q.getParam("nextState"), -1);
				if (nextState >= 0) {
					setState(nextState);
				} else {
					setState(0);
				}
			} else if (commandType == 2) {
				int nextDirection = UiUtil.parseIntOr(q.getParam("nextDirection"), -1);
				if (nextDirection >= 0) {
					setDirection(nextDirection);
				}
			}
		} else if (q.type == 1024) {
			if (ai != null) {
				ai.handle(q);
			}
		}
	}

	public void init() {
		super.init();
		// prepare runs after the base setup and before the default facing 34. onInit then receives
		// the objectId as its only argument.
		prepare();
		setDirection(34);
		// paintShadow draws nothing while shadowImage stays null, so objects without a shadowID
		// have no shadow.
		if (shadowID != null) {
			shadowImage = Assets.loadImage(shadowID, true);
		}
		Vector params = new Vector();
		params.addElement(new Integer(objectId));
		// The init script is the script name plus "_i". A null or empty script skips it, and any
		// exception is reduced to a console message.
		if (script != null && !script.equals("")) {
			try {
				ScriptRunner sr = GameScript.loadScript(script + "_i");
				if (sr != null) {
					sr.execute();
					sr.callFunction("onInit", params);
				}
			} catch (Exception e) {
				System.out.println("MapObject_小怪执行脚本错误_初始化");
			}
		}
	}

	public void onStart() {
		// The bubble's onStart runs before the ai, outside the try block.
		if (eventBubble != null) {
			eventBubble.onStart();
		}
		// The ai step runs before action.advance. An exception from either is printed and not passed
		// on.
		try {
			if (ai != null) {
				ai.step();
			}
			action.advance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawAt(Graphics g, int offsetX, int offsetY) {
		// The bubble is moved to this object's position and drawn twice, before the shadow with
		// the fifth flag true and after the attachments with it false. Both times the clip value
		// is the bubble's y minus offsetY.
		if (eventBubble != null) {
			eventBubble.animator.posX = getX();
			eventBubble.animator.posY = getY();
			eventBubble.animator.drawClipped(g, offsetX, offsetY, true, true, (eventBubble.animator.posY - offsetY));
		}
		paintShadow(g, offsetX, offsetY);
		animator.draw(g, offsetX, offsetY);
		paintAttachments(g, offsetX, offsetY);
		if (eventBubble != null) {
			eventBubble.animator.drawClipped(g, offsetX, offsetY, true, false, (eventBubble.animator.posY - offsetY));
		}
	}

	public final void onTick() {
		if (eventBubble != null) {
			// The bubble is dropped on its last frame, or as soon as eventShowing is false. Otherwise
			// it advances by one frame per tick.
			if (eventBubble.getFrame() == (eventBubble.getFrameCount() - 1) || !eventShowing) {
				clearTrigger();
			} else {
				eventBubble.advanceFrame();
			}
		}
		// onEnd is called on the current state every tick, after the bubble update.
		if (getCurrentAction() != null) {
			getCurrentAction().onEnd();
		}
	}

	public final void paintShadow(Graphics g, int offsetX, int offsetY) {
		if (shadowImage != null) {
			g.drawImage(shadowImage, getX() - offsetX, getY() - offsetY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public final void paintAttachments(Graphics g, int offsetX, int offsetY) {

		// Each attachment is moved to this object's position before painting. After a removal, i--
		// keeps the loop on the element that slid into slot i: removing index 1 of 3 leaves i at 1
		// for the next pass, which is the old index 2.
		for (int i = 0; i < subDisplayers.size(); i++) {
			Widget attachment = (Widget) subDisplayers.elementAt(i);
			attachment.setY(getY());
			attachment.setX(getX());
			attachment.paint(g, offsetX, offsetY);
			if (attachment.dirty) {
				subDisplayers.removeElementAt(i);
				attachment.unload();
				i--;
			}
		}
	}

	/**
	 * The roll uses the hit rate of the attacker passed in, not this object's own hit rate. A
	 * success doubles the damage in onAttack and attackWithEvent.
	 */
	public final boolean isCriticalHit(MapObject attacker) {
		return UiUtil.chance(attacker.hit);
	}

	public final int getActionId() {
		return action.currentState;
	}

	public final int getDirection() {
		return action.direction;
	}

	public final void setState(int state) {
		this.action.requestState(state);
	}

	public final void setDirection(int direction) {
		action.setPendingDirection(direction);
	}

	public final void setStateAndDirection(int state, int direction) {
		// A negative state or direction leaves that part unchanged.
		if (state >= 0) {
			setState(state);
		}
		if (direction >= 0) {
			setDirection(direction);
		}
	}

	public final ActorState getAction(int key) {
		return action.findEntry(key);
	}

	public final ActorState getCurrentAction() {
		return action.findEntry(action.currentState);
	}

	public final void addAction(ActorState state) {
		this.action.addEntry(state);
	}



	public void onAttack(final MapObject attacker) {
		// Attackers of type 2 deal no damage and change nothing here.
		if (attacker.type == 2) {
			return;
		}
		// A hit on an object already in state 4 calls onDefeat and stops.
		if (getActionId() == 4) {
			BattleScreen.instance.onDefeat();
			return;
		}
		// Retargeting happens before the dodge and parry rolls, so even a dodged hit from objectId
		// 1 still sets the target.
		setAttackerTarget(attacker);
		if (UiUtil.chance(dodge)) {
			return;
		}
		if (UiUtil.chance(parry)) {
			return;
		}
		// lifestealHp is added to the attacker's hp, not the target's, and is capped at the
		// attacker's maxHp.
		if (UiUtil.chance(attacker.lifestealRate)) {
			attacker.hp += attacker.lifestealHp;
			if (attacker.hp > attacker.maxHp) {
				attacker.hp = attacker.maxHp;
			}
		}
		int defense = defence;
		// When ignoreDefenceRate succeeds, the target's defence is ignored for this hit and the
		// attacker's full damage applies.
		if (UiUtil.chance(attacker.ignoreDefenceRate)) {
			defense = 0;
		}
		int hurt = attacker.damage - defense;
		if (hurt <= 0) {
			hurt = 1;
		}
		int critFactor=1;
		if (isCriticalHit(attacker)) {
			critFactor=2;
			hurt = hurt * 2;
		}
		hurt = -hurt - UiUtil.randomRange(0,9);
		// A critical hit by the player resets its flags and starts a screen sway, unless one is
		// already running.
		if (attacker == BattleScreen.hero) {
			if (critFactor == 2) {
				BattleScreen.hero.resetFlags();
				if(!BattleScreen.instance.mapScene.swaying){
					BattleScreen.instance.mapScene.startSway(attacker.getFrameCount(),7);
				}
			}
		}

		hp += hurt;
		if (hp <= 0) {
			// When the player kills this object, it is turned to face 51 if the player's low
			// direction nibble is 2, and to face 34 otherwise.
			if (attacker == BattleScreen.hero) {
				int dir = BattleScreen.hero.getDirection() & 0x0F;
				if (dir == 2) {
					setDirection(51);
				} else {
					setDirection(34);
				}
			}
			onDie();
			// For type 4, the repeat and the flash are sized from the frame count of state 4 for
			// the current low direction nibble. The flash lasts four times that count.
			if (type == 4) {
				ActorState stateAction = getAction(4);
				short frameCount = animator.getFrameCountById(stateAction.frames[getDirection() & 0x0F]);
				BattleScreen.instance.mapScene.startTimedRepeat(frameCount, 4);
				BattleScreen.instance.mapScene.startFlash(frameCount * 4, 0xFF0000, 0xFFFFFF, false);
			}
		} else {
			if (type == 4) {
				// The threshold uses integer division: maxHp 95 gives 28, so the warning fires on
				// the first surviving hit that leaves hp at 27 or less. That hit returns without
				// applyHitEffect, so it shows no knock reaction and no hit spark.
				if (!hpWarned && hp < (maxHp * 30 / 100)) {
					if (script != null) {
						try {
							GameScript sr = GameScript.loadScript(script + "_d");
							if (sr != null) {
								sr.execute();
								sr.addTask("onHP30", new Vector());
							}
						} catch (Exception e) {
							System.out.println("MapObject_NPC执行脚本错误onHP30");
						}
					}
					hpWarned = true;
					return;
				} else {
					applyHitEffect(attacker, hurt);
				}
			} else {
				applyHitEffect(attacker, hurt);
			}
		}
	}

	public final void applyHitEffect(MapObject attacker, int hurt) {
		// Knock-up is checked first. Knock-back is rolled only when there is no knock-up. Either
		// one switches state only if this object has that state entry, and it faces 51 when the
		// attacker's low nibble is 2, otherwise 34.
		if (isKnockedUp() == true) {
			ActorState hurtAction = getAction(19);
			if (hurtAction != null) {
				int dir = attacker.getDirection() & 0x0F;
				if (dir == 2) {
					setDirection(51);
				} else {
					setDirection(34);
				}
				setState(19);
			}
		} else {
			if (isKnockedBack() == true) {
				ActorState hurtAction = getAction(3);
				if (hurtAction != null) {
					int dir = attacker.getDirection() & 0x0F;
					if (dir == 2) {
						setDirection(51);
					} else {
						setDirection(34);
					}
					setState(3);
				}
			}
		}
		// A hit spark is copied from the hitEffect template on BattleScreen, placed on this object
		// and added to layer 2, whether or not a knock happened.
		TimedTask hitEffect = new TimedTask();
		BattleScreen.instance.hitEffect.copyTo(hitEffect);
		hitEffect.setX(getX());
		hitEffect.setY(getY());
		hitEffect.animator.setFrameIndex(0);
		BattleScreen.instance.mapScene.addObjectToLayer(2, hitEffect);
	}

	public final void applySkill(Sprite skill) {
		// keyType picks the skill's reach. 0 hits overlapping enemies, 1 applies to everything
		// through mapScene, 2 restores allies, 4 charms every enemy, and 5 charms
		// only overlapping enemies.
		if (trigger.keyType == 0) {
			// keyType 0 and 5 test overlap with hitsOnFrame against the skill sprite. keyType 4
			// affects every enemy without that test.
			Vector monsters = BattleScreen.instance.mapScene.getMonsters();
			for (int i = 0; i < monsters.size(); i++) {
				MapObject mapobject = (MapObject) monsters.elementAt(i);
				if (!isEnemy(mapobject)) {
					continue;
				}
				if (hitsOnFrame(skill, mapobject)) {
					mapobject.attackWithEvent(this, trigger);
				}
			}
		} else if (trigger.keyType == 1) {
			BattleScreen.instance.mapScene.stopMonstersExcept(trigger.hurtRate, this);
		} else if (trigger.keyType == 2) {
			Vector monsters = BattleScreen.instance.mapScene.getMonsters();
			for (int i = 0; i < monsters.size(); i++) {
				MapObject mapobject = (MapObject) monsters.elementAt(i);
				if (isEnemy(mapobject)) {
					continue;
				}
				// Raises an ally only up to hurtRate percent of its maxHp. With maxHp 200 and
				// hurtRate 50, hp 60 gains 40 to reach 100, while hp 120 gives a negative restore
				// and nothing changes. The clamp to maxHp matters when hurtRate is above 100.
				int restore = (mapobject.maxHp * trigger.hurtRate / 100) - mapobject.hp;
				if (restore > 0) {
					mapobject.hp += restore;
					if (mapobject.hp > mapobject.maxHp) {
						mapobject.hp = mapobject.maxHp;
					}
					mapobject.showFloatingText(mapobject.getX(), mapobject.getY(), mapobject.getFootHeight() + 20, 2, 10);
				}
			}
		} else if (trigger.keyType == 4) {
			Vector monsters = BattleScreen.instance.mapScene.getMonsters();
			for (int i = 0; i < monsters.size(); i++) {
				MapObject mapobject = (MapObject) monsters.elementAt(i);
				if (!isEnemy(mapobject)) {
					continue;
				}
				mapobject.startCharm(trigger.hurtRate);
			}
		} else if (trigger.keyType == 5) {
			Vector monsters = BattleScreen.instance.mapScene.getMonsters();
			for (int i = 0; i < monsters.size(); i++) {
				MapObject mapobject = (MapObject) monsters.elementAt(i);
				if (!isEnemy(mapobject)) {
					continue;
				}
				if (hitsOnFrame(skill, mapobject)) {
					mapobject.startCharm(trigger.hurtRate);
				}
			}
		}
	}

	public void attackWithEvent(MapObject attacker, ActionRecord record) {
		// Runs the same early exits, retargeting and dodge and parry rolls as onAttack. It adds no
		// lifesteal, no defence ignore, no random extra damage and none of the death facing or
		// flash effects.
		if (attacker.type == 2) {
			return;
		}
		if (getActionId() == 4) {
			BattleScreen.instance.onDefeat();
			return;
		}
		setAttackerTarget(attacker);
		if (UiUtil.chance(dodge)) {
			return;
		}
		if (UiUtil.chance(parry)) {
			return;
		}
		// The record's hurtFinal is added before defence is taken off. For example, damage 30 plus
		// hurtFinal 15 minus defence 20 gives 25, or 50 on a critical.
		int hurt = attacker.damage + record.hurtFinal
				- defence;
		if (hurt <= 0) {
			hurt = 1;
		}
		if (isCriticalHit(attacker)) {
			hurt = hurt * 2;
		}
		hurt = -hurt;
		hp += hurt;
		if (hp <= 0) {
			onDie();
		} else {
			if (type == 4) {
				// Same one-time 30 percent warning as onAttack, and it also skips applyHitEffect
				// for that hit.
				if (!hpWarned && hp < (maxHp * 30 / 100)) {
					if (script != null) {
						try {
							GameScript sr = GameScript.loadScript(script + "_d");
							if (sr != null) {
								sr.execute();
								sr.addTask("onHP30", new Vector());
							}
						} catch (Exception e) {
							System.out.println("MapObject_NPC执行脚本错误onHP30");
						}
					}
					hpWarned = true;
					return;
				}
			}
			applyHitEffect(attacker, hurt);
		}
	}

	public final void countKill() {
		int count = 0;
		// Being charmed also decides whether a death counts toward rewardCount. Achievement 8
		// unlocks exactly at the 10th counted kill.
		if (charmed) {
			Hero hero = BattleScreen.hero;
			hero.rewardCount++;
			count = hero.rewardCount;
			if (count == 10) {
				BattleScreen.hero.unlockAchievement(8);
			}
		}
		// Every call adds one to wins. Achievements 0 and 1 unlock only when wins equals exactly
		// 50 or 200.
		Hero hero = BattleScreen.hero;
		hero.wins++;
		count = hero.wins;
		if (count == 50) {
			BattleScreen.hero.unlockAchievement(0);
		} else if (count == 200) {
			BattleScreen.hero.unlockAchievement(1);
		}
	}

	public void onDie() {
		// The player's own death, objectId 1, is not counted as a kill.
		if (objectId != 1) {
			countKill();
		}
		// The death script is the script name plus "_d". Its onDie task is queued through addTask
		// with objectId, x and y, not called at once.
		if (script != null) {
			try {
				GameScript sr = GameScript.loadScript(script + "_d");
				if (sr != null) {
					sr.execute();
					Vector args = new Vector();
					args.addElement(new Integer(objectId));
					args.addElement(new Integer(getX()));
					args.addElement(new Integer(getY()));
					sr.addTask("onDie", args);
				}
			} catch (Exception e) {
				System.out.println("MapObject_NPC执行脚本错误onDie");
			}
		}
		// The onBeforeDie hook runs before the switch to state 4.
		onBeforeDie();
		setState(4);
		// A type 4096 event with the source id, position, type, objectId and the current map id,
		// each as a string, is sent through EventBus.
		Params q = new Params();
		q.type = 4096;
		q.setParam("src", objectId + "");
		q.setParam("x", getX() + "");
		q.setParam("y", getY() + "");
		q.setParam("type", type + "");
		q.setParam("objectId", objectId + "");
		q.setParam("mapid", BattleScreen.instance.mapScene.mapId + "");
		EventBus.dispatch(q);
	}

	public final void clearTrigger() {
		// Only state 6, the state handleEvent enters, is reset to 0. Any other current state is
		// left alone.
		if (action.currentState == 6 ) {
			setState(0);
		}
		eventShowing = false;
		if (eventBubble != null) {
			// The bubble is marked dirty and unloaded before the reference is dropped.
			eventBubble.dirty = true;
			eventBubble.unload();
			eventBubble = null;
		}
		trigger = null;
	}

	public final void showIcon(ActionRecord event) {
		EventIconState iconState = (EventIconState) getAction(18);
		if (iconState == null) {
			iconState = new EventIconState(this);
			addAction(iconState);
		}
		// One frame per low direction nibble, starting at linkId: linkId 40 gives 40, 41, 42 and
		// 43.
		iconState.frames = new short[] { (short) event.linkId, (short) (event.linkId + 1),
				(short) (event.linkId + 2), (short) (event.linkId + 3) };
		iconState.event = event;
		setState(18);
	}

	public final void handleEvent(ActionRecord event) {
		eventShowing = true;
		trigger = event;
		// showType 1 plays a scene effect, showType 2 keeps a bubble on this object, showType 0
		// adds a free bubble to layer 5, and showType 3 runs a moving skill state. Any other
		// showType only sets eventShowing and trigger.
		if (event.showType == 1) {
			BattleScreen.instance.mapScene.addEffect(this, event.cartoonId);
			setState(6);
		} else if (event.showType == 2) {
			eventBubble = createEventBubble(event);
			// Without an animator the bubble is discarded and the state is not changed.
			if (eventBubble != null && eventBubble.animator != null) {
				eventBubble.animator.selectAction(getDirection() & 0x0F);
				setState(6);
			} else {
				eventBubble = null;
			}
		} else if (event.showType == 0) {
			Sprite bubble = createEventBubble(event);
			if (bubble != null && bubble.animator != null) {
				// This branch selects the bubble action by the high direction nibble, while
				// showType 2 uses the low nibble.
				bubble.animator.selectAction(getDirection() & 0xF0);
				BattleScreen.instance.mapScene.addObjectToLayer(5, bubble);
				setState(6);
			}
		} else if (event.showType == 3) {
			EventSkillState eventSkill = (EventSkillState) getAction(14);
			if (eventSkill == null) {
				eventSkill = new EventSkillState(this);
				addAction(eventSkill);
			}
			// Four frames starting at actionId, one per direction. The record's speed becomes the
			// state's move speed.
			eventSkill.frames = new short[] { (short) event.actionId, (short) (event.actionId + 1),
					(short) (event.actionId + 2), (short) (event.actionId + 3) };
			eventSkill.moveSpeed = event.speed;
			eventSkill.action = event;
			setState(14);
		}
	}

	private final TimedTrigger createEventBubble(ActionRecord event) {
		// Position is set before setup so that setup sees this object's coordinates.
		TimedTrigger bubble = new TimedTrigger();
		bubble.setAttribute("afile", event.animFile);
		bubble.setX(getX());
		bubble.setY(getY());
		bubble.setup(this, event);
		return bubble;
	}

	public final void onStartWalk() {
		// A dead object, in state 4, ignores walk requests.
		if (getActionId() == 4) {
			return;
		}
		// State 9 is created on first use and then reused. Its frames depend on type, and
		// it is left without frames when no branch matches.
		StillState still = (StillState) getAction(9);
		if (still == null) {
			still = new StillState(this);
			if (type == 2) {
				still.frames = NpcObject.frameTable[0];
			} else if (type == 4 || type == 5) {
				still.frames = Actor.SPRITE_FRAMES[0];
			} else if (isPlayer()) {
				still.frames = Hero.stateFrames[0];
			}
			addAction(still);
		}
		setState(9);
		isIdle = false;
	}

	public final void onStopWalk() {
		setState(0);
		isIdle = true;
	}

	public final void walkTo(int destX, int destY) {
		// The state is created on first use, like state 9. destX and destY end up in its destX
		// and destY.
		WalkToState walkToState = (WalkToState) getAction(8);
		if (walkToState == null) {
			walkToState = new WalkToState(this);
			if (type == 2) {
				walkToState.frames = NpcObject.frameTable[1];
			} else if (type == 4 || type == 5) {
				walkToState.frames = Actor.SPRITE_FRAMES[1];
			} else if (isPlayer()) {
				walkToState.frames = Hero.stateFrames[1];
			}
			addAction(walkToState);
		}
		walkToState.destX = destX;
		walkToState.destY = destY;
		action.requestState(8);
	}

	public final void showEffect(int imgId, int loops, boolean completeOnFinish, int moveSpeed) {
		EffectLoopState effect = (EffectLoopState) getAction(15);
		if (effect == null) {
			effect = new EffectLoopState(this);
			addAction(effect);
		}
		effect.targetCount = loops;
		effect.completeOnFinish = completeOnFinish;
		effect.moveSpeed = moveSpeed;
		// The same image is used for all four directions.
		effect.frames = new short[] { (short) imgId, (short) imgId, (short) imgId, (short) imgId };
		setState(15);
	}

	public final void setDead() {
		setState(4);
	}

	public void unload() {
		// action and subDisplayers are set to null here, so nothing else should be called on this
		// object after unload.
		if (shadowImage != null) {
			ResourceCache.getInstance().releaseResource(shadowID);
			shadowImage= null;
		}
		if (action != null) {
			action.clearEntries();
			action = null;
		}
		if (subDisplayers != null) {
			subDisplayers.removeAllElements();
			subDisplayers = null;
		}
		eventBubble = null;
		super.unload();
	}

	public final void showFloatingNumber(int x, int y, int footHeight, int value, int animId) {
		// Digits are centered on x. For "-25" with digit width 8, the first glyph moves left by
		// 8*3/2 - 8/2 = 8, and the next two go at x and x + 8. The minus sign uses frame 10 and
		// each digit uses its own value as the frame.
		String str = value + "";
		for (int i = 0; i < str.length(); i++) {
			TimedTask digit = new TimedTask();
			BattleScreen.instance.digitEffect.copyTo(digit);
			digit.setAttribute("aid", animId + "");
			if (i == 0) {
				x -= (digit.getWidth() * str.length() / 2 - digit.getWidth() / 2);
				digit.setX(x);
			} else {
				x = x + digit.getWidth();
				digit.setX(x);
			}
			digit.setY(y);
			digit.setFootHeight(footHeight);
			digit.stepCount = 0;
			digit.stepLimit = 3;
			digit.stepOffset = 2;
			digit.stepDelta = 1;
			if (str.charAt(i) == '-') {
				digit.animator.setFrameIndex(10);
			} else {
				digit.animator.setFrameIndex(UiUtil.parseIntOr(String.valueOf(str
						.charAt(i)), 0));
			}
			BattleScreen.instance.mapScene.addObjectToLayer(2, digit);
		}
	}

	public final void showFloatingText(int x, int y, int footHeight, int animId, int loops) {
		TimedTask floatingText = new TimedTask();
		BattleScreen.instance.digitEffect.copyTo(floatingText);
		floatingText.setAttribute("aid", animId + "");
		floatingText.setX(x);
		floatingText.setY(y);
		floatingText.stepOffset = 2;
		floatingText.stepDelta = 1;
		floatingText.threshold = loops;
		floatingText.setFootHeight(footHeight);
		BattleScreen.instance.mapScene.addObjectToLayer(2, floatingText);
		// Also attached to this object, so it follows it and is dropped once dirty.
		addEffect(floatingText);
	}

	public String getProperty(String key) {
		// Keys mirror setAttribute, with "isFly" and "isBack" returning the knock rates. Any key
		// not matched falls through to the Sprite lookup.
		if (key.equals("lv")) {
			return lv + "";
		} else {
			if (key.equals("speed")) {
				return speed + "";
			} else {
				if (key.equals("direction")) {
					return action.direction + "";
				} else {
					if (key.equals("exp")) {
						return exp + "";
					} else {
						if (key.equals("hp")) {
							return hp + "";
						} else {
							if ("hpBase".equals(key)) {
								return baseHp + "";
							} else {
								if ("hpTotal".equals(key)) {
									return maxHp + "";
								} else {
									if (key.equals("sp")) {
										return sp + "";
									} else {
										if ("spBase".equals(key)) {
											return baseSp + "";
										} else if ("spTotal".equals(key)) {
											return maxSp + "";
										} else {
											if (key.equals("ap")) {
												return damage + "";
											} else {
												if (key.equals("apBase")) {
													return baseDamage + "";
												} else {
													if (key.equals("dpBase")) {
														return baseDefence + "";
													} else {
														if (key.equals("dp")) {
															return defence + "";
														} else {
															if (key
																	.equals("dodge")) {
																return dodge
																		+ "";
															} else {
																if (key
																		.equals("hit")) {
																	return hit
																			+ "";
																} else {
																	if (key
																			.equals("angerTime")) {
																		return angerTime
																				+ "";
																	} else {
																		if (key
																				.equals("shadowID")) {
																			return shadowID;
																		} else {
																			if (key
																					.equals("aiType")) {
																				return aiType
																						+ "";
																			} else {
																				if (key
																						.equals("aiParam")) {
																					return aiParam
																							+ "";
																				} else {
																					if (key
																							.equals("headPicName")) {
																						return headPicName;
																					} else {
																						if (key
																								.equals("isFly")) {
																							return knockUpRate
																									+ "";
																						} else {
																							if (key
																									.equals("isBack")) {
																								return knockBackRate
																										+ "";
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return super.getProperty(key);
	}

	public void setAttribute(String key, String value) {
		if (key.equals("lv")) {
			lv = UiUtil.parseIntOr(value, lv);
		} else if (key.equals("speed")) {
			speed = UiUtil.parseIntOr(value, speed);
		} else if (key.equals("direction")) {
			// A file value d becomes d shifted left by 4, with a low nibble added for 2 and 3. So
			// 0, 1, 2 and 3 give 0, 16, 34 and 51. An unparsable value changes nothing.
			int direction = UiUtil.parseIntOr(value, -1);
			if (direction == -1) {
				return;
			}
			direction = direction << 4;
			if (direction == 32) {
				direction = direction | 2;
			} else if (direction == 48) {
				direction = direction | 3;
			}
			setDirection(direction);
		} else if (key.equals("exp")) {
			exp = UiUtil.parseIntOr(value, exp);
		} else if (key.equals("hp")) {
			hp = UiUtil.parseIntOr(value, hp);
			if (maxHp == 0) {
				maxHp = hp;
			}
		} else if (key.equals("hp+")) {
			hp += UiUtil.parseIntOr(value, 0);
			if (maxHp == 0) {
				maxHp = hp;
			}
		} else if (key.equals("hpTotal")) {
			// Lowering the total clamps current hp down to it. The same holds for spTotal and sp.
			maxHp = UiUtil.parseIntOr(value, maxHp);
			if (hp > maxHp) {
				hp = maxHp;
			}
		} else if (key.equals("hpTotal+")) {
			maxHp += UiUtil.parseIntOr(value, 0);
			if (hp > maxHp) {
				hp = maxHp;
			}
		} else if (key.equals("hpBase")) {
			baseHp = UiUtil.parseIntOr(value, baseHp);
		} else if (key.equals("hpBase+")) {
			baseHp += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("sp")) {
			sp = UiUtil.parseIntOr(value, sp);
		} else if (key.equals("sp+")) {
			sp += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("spTotal")) {
			maxSp = UiUtil.parseIntOr(value, maxSp);
			if (sp > maxSp) {
				sp = maxSp;
			}
		} else if (key.equals("spTotal+")) {
			maxSp += UiUtil.parseIntOr(value, 0);
			if (sp > maxSp) {
				sp = maxSp;
			}
		} else if (key.equals("spBase")) {
			// Adding the parsed value minus the old one amounts to assigning it, and an unparsable
			// value leaves baseSp unchanged. apBase and dpBase work the same way.
			baseSp += UiUtil.parseIntOr(value, baseSp) - baseSp;
		} else if (key.equals("spBase+")) {
			baseSp += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("ap")) {
			damage = UiUtil.parseIntOr(value, damage);
		} else if (key.equals("ap+")) {
			damage += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("apBase")) {
			baseDamage += UiUtil.parseIntOr(value, baseDamage) - baseDamage;
		} else if (key.equals("apBase+")) {
			baseDamage += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("dp")) {
			defence = UiUtil.parseIntOr(value, defence);
		} else if (key.equals("dp+")) {
			defence += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("dpBase")) {
			baseDefence += UiUtil.parseIntOr(value, baseDefence) - baseDefence;
		} else if (key.equals("dpBase+")) {
			baseDefence += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("dodgeBase")) {
			baseDodge = UiUtil.parseIntOr(value, dodge);
		} else if (key.equals("dodgeBase+")) {
			baseDodge += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("dodge")) {
			dodge = UiUtil.parseIntOr(value, dodge);
		} else if (key.equals("dodge+")) {
			dodge += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("hitBase")) {
			baseHit = UiUtil.parseIntOr(value, hit);
		} else if (key.equals("hitBase+")) {
			baseHit += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("hit")) {
			hit = UiUtil.parseIntOr(value, hit);
		} else if (key.equals("hit+")) {
			hit += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("angerTime+")) {
			angerTime += UiUtil.parseIntOr(value, 0);
		} else if (key.equals("angerTime")) {
			angerTime = UiUtil.parseIntOr(value, angerTime);
		} else if (key.equals("shadowID")) {
			shadowID = value;
		} else if (key.equals("float")) {
			if (value.equals("1")) {
			}
		} else if (key.equals("aiType")) {
			aiType = UiUtil.parseIntOr(value, aiType);
		} else if (key.equals("aiParam")) {
			aiParam = UiUtil.parseIntOr(value, aiParam);
		} else if (key.equals("headPicName")) {
			headPicName = value;
		} else if (key.equals("isFly")) {
			knockUpRate = UiUtil.parseIntOr(value, knockUpRate);
		} else if (key.equals("isBack")) {
			knockBackRate = UiUtil.parseIntOr(value, knockBackRate);
		} else {
			super.setAttribute(key, value);
		}
	}

	// sides 1 and 2 are hostile to each other
	public final boolean isEnemy(MapObject otherObj) {
		if (objType == 1) {
			if (otherObj.objType == 2) {
				return true;
			} else {
				return false;
			}
		} else if (objType == 2) {
			if (otherObj.objType == 1) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public void prepare() {
	}

	public void onBeforeDie() {
	}

	public final void addOrRemoveSprite(String path, int imageId, boolean add) {
		// An added sprite sits 3 pixels above this object's height. Removal drops every attached
		// entry whose file and action id both match.
		if (add) {
			Sprite sprite = new Sprite();
			sprite.setAttribute("afile", path);
			sprite.setAttribute("aid", imageId + "");
			sprite.init();
			sprite.setFootHeight(getFootHeight() + getHeight() + 3);
			sprite.animator.setFrameIndex(0);
			subDisplayers.addElement(sprite);
		} else {
			for (int i = 0; i < subDisplayers.size(); i++) {
				Sprite sprite = (Sprite) subDisplayers.elementAt(i);
				if (sprite.fileName.equals(path) && sprite.actionId == imageId) {
					subDisplayers.removeElementAt(i);
					i--;
				}
			}
		}
	}

	public final void addEffect(Widget e) {
		subDisplayers.addElement(e);
	}

	public final boolean isFacing(int targetX, int targetY) {
		int x = getX();
		// A low nibble of 2 counts as facing toward smaller x, including a target at the same x.
		// Any other direction faces only strictly greater x.
		if ((action.direction & 0x0F) == 2) {
			if (targetX <= x) {
				return true;
			}
		} else {
			if (targetX > x) {
				return true;
			}
		}
		return false;
	}


	public final int clampSpeed(int step, int dir, int fromX, int fromY, int toX, int toY) {
		// The step is cut down so the move from fromX, fromY never passes toX, toY: toX bounds
		// the 32 and 48 directions on x, and toY the 0 and 16 directions on y. For example, with
		// direction 32, fromX 100, toX 95 and step 8, the step becomes 5.
		if ((dir & 0xF0) == 32) {
			// The step can turn negative when the target is already passed: direction 32, fromX
			// 90, toX 95 gives -5. Directions whose high nibble is not 0, 16, 32 or 48 return the
			// step unchanged.
			if ((fromX - toX) < step) {
				step = fromX - toX;
			}
		} else if ((dir & 0xF0) == 48) {
			if ((toX - fromX) < step) {
				step = (toX - fromX);
			}
		} else if ((dir & 0xF0) == 0) {
			if ((fromY - toY) < step) {
				step = fromY - toY;
			}
		} else if ((dir & 0xF0) == 16) {
			if ((toY - fromY) < step) {
				step = (toY - fromY);
			}
		}
		return step;
	}


	public final int getHitDirection(int x, int y) {
		// Only x is compared. A point level with or left of this object gives 34, and one to the
		// right gives 51.
		int result = 34;
		if (x > this.getX()) {
			result = 51;
		}
		return result;
	}


	public final boolean isPlayer() {
		if (objectId == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final void startCharm(int loops) {
		// charmed marks that a charmEffect task is already running. A repeat call only resets its
		// threshold and counter rather than adding a second sprite.
		if (charmed) {
			charmEffect.threshold = loops;
			charmEffect.loopCount = 0L;
		} else {
			charmed = true;
			// The charm sprite is copied from the stunEffect template on BattleScreen, added to
			// layer 2 and attached, so it follows this object.
			charmEffect = new TimedTask();
			BattleScreen.instance.stunEffect.copyTo(charmEffect);
			charmEffect.setX(getX());
			charmEffect.setY(getY());
			charmEffect.setFootHeight(getFootHeight());
			charmEffect.threshold = loops;
			charmEffect.loopCount = 0L;
			charmEffect.animator.setFrameIndex(0);
			BattleScreen.instance.mapScene.addObjectToLayer(2, charmEffect);
			addEffect(charmEffect);
		}
	}

	public final void updateCharm() {
		// charmed clears once the counter reaches the threshold. After that, the next startCharm
		// builds a new charmEffect task.
		if (charmEffect.loopCount >= charmEffect.threshold) {
			charmed = false;
		}
	}

	public final MapObject getTarget() {
		// Without an ai, the target is always the player.
		if (ai != null) {
			return ai.target;
		} else {
			return BattleScreen.hero;
		}
	}

	/**
	 * Once set by isKnockedUp it is never cleared here, so every later hit uses the knock-up
	 * reaction.
	 */
	public boolean knockedUp;




	public final boolean isKnockedUp() {
		// Once set, knockedUp stays true. The chance roll happens only while the player's anim
		// is 93 or 94 and on frame 7, and the rate used is knockUpRate.
		if(knockedUp ==true){
			return true;
		}
		if(BattleScreen.hero.getAnimActionId()==93 || BattleScreen.hero.getAnimActionId()==94){
			if(BattleScreen.hero.getFrame()==7){
				if(UiUtil.chance(knockUpRate)){
					knockedUp= true;
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isKnockedBack() {
		// A new roll on every call, with no lasting flag, unlike knock-up.
		if(UiUtil.chance(knockBackRate)){
			return true;
		}else{
			return false;
		}
	}

	public final void setAttackerTarget(MapObject attacker) {
		// Only hits from objectId 1 register this object as an Actor and aim its ai at the player.
		// This path expects ai to be non-null.
		if (attacker.objectId == 1) {
			BattleScreen.instance.setTarget((Actor) this);
			ai.target = BattleScreen.hero;
		}
	}
	
}
