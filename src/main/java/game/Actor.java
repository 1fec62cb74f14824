/*
 * Defines a map actor of object type 2 whose fields are set by keyword through setAttribute, after
 * which init loads up to three skill rows into skillConditions, creates and initialises its
 * ActorAi, runs the base init and enters state 0. prepare registers ten state actions, each given
 * a frame row from SPRITE_FRAMES, and onBeforeDie passes its money, equipment and potion drops to
 * GameScript at the actor's position. The skill ids must be set before init, because the skill
 * lookup reads them there.
 */
package game;

import java.util.Vector;

public final class Actor extends MapObject {
	/**
	 * Rows are handed out in prepare: row 0 to idle and still, 1 to chase, walk-to and
	 * return-home, 2 to hurt, 3 to attack and skill cast, 4 to death and 5 to the event pose; row
	 * 5 holds the same values as row 1.
	 */
	public static final short[][] SPRITE_FRAMES = {
		{501, 502, 503, 504}, // Frame set 0
		{511, 512, 513, 514}, // 1
		{521, 522, 523, 524}, // 2
		{531, 532, 533, 534}, // 3
		{541, 542, 543, 544}, // 4
		{511, 512, 513, 514}, // 5
	};

	public static final byte[][][] EFFECT_TABLE = {
		{{0, 77}},
		{{4, 3}},
		{{1, 10, 4}, {2, 100}, {1, 100, 1}},
		{{1, 10, 4}, {2, 50}},
	};

	/**
	 * Matched against the id column of the skill table in parseSkillConditions, which first
	 * replaces a null id before building its filters.
	 */
	public String skill1Id;
	public String skill2Id;
	public String skill3Id;

	public Consumable dropPotion;
	public Equipment dropEquipment;

	/**
	 * Dropped only when greater than zero, so zero or a negative amount drops no money.
	 */
	public int dropMoney;

	/**
	 * Raw Vector of ActionRecord, one per skill row found; it is replaced with a new Vector on
	 * every parseSkillConditions call.
	 */
	public Vector skillConditions;

	/**
	 * When "distance" is set, the current value is passed as the fallback to parseIntOr, whereas
	 * "logicID" passes 0.
	 */
	public int distance = 80;

	public int logicId = 0;

	// Unused data tables built at class load
	static {
		byte[][][] auraTable = {{{0, 90}}, {{1, 10, -1}}};
		byte[][][] baseBounds = {
			{{0, 77}},
			{{1, 3, 4}, {2, 100}, {1, 50, 1}},
			{{1, 6, 5}, {3, 100, 0}},
			{{1, 6, 5}, {3, 100, 1}},
			{{1, 2, 2}, {1, 50, 0}},
			{{1, 2, 3}, {1, 50, 0}},
			{{1, 2, 2}, {1, 50, 2}},
			{{1, 2, 3}, {1, 50, 3}},
		};
		byte[][][] avatarTable = {
			{{2, 5}, {2, 50}, {3, 100, 0}},
			{{2, 5}, {1, 100, 1}, {3, 100, 1}},
			{{2, 10}},
			{{0, 80}},
		};
		byte[][] offsets60 = {{-60, 0, 3}, {0, -60, 1}, {60, 0, 2}, {0, 60, 0}};
		byte[][] sideOffsets65 = {{-65, -40, 3}, {65, -40, 1}};
		byte[][] offsets65 = {{-65, 0, 3}, {0, -65, 1}, {65, 0, 2}, {0, 65, 0}};
		byte[][][] selectEffects = {
			{{0, 90}},
			{{1, 10, -1}},
		};
		byte[][][] deathEffects = {
			{{0, 77}},
			{{1, 3, 4}, {2, 100}, {1, 50, 1}},
			{{1, 6, 5}, {3, 100, 0}},
			{{1, 6, 5}, {3, 100, 1}},
			{{1, 2, 2}, {1, 50, 0}},
			{{1, 2, 3}, {1, 50, 0}},
			{{1, 2, 2}, {1, 50, 2}},
			{{1, 2, 3}, {1, 50, 3}},
		};
		byte[][][] avatarTable2 = {
			{{2, 5}, {2, 50}, {3, 100, 0}},
			{{2, 5}, {1, 100, 1}, {3, 100, 1}},
			{{2, 10}},
			{{0, 80}},
		};
		byte[][] offsets40 = {{-40, 0, 3}, {0, -40, 1}, {40, 0, 2}, {0, 40, 0}};
		byte[][] offsets60b = {{-60, 0, 3}, {0, -60, 1}, {60, 0, 2}, {0, 60, 0}};
		byte[][] offsets60c = {{-60, 0, 3}, {0, -60, 1}, {60, 0, 2}, {0, 60, 0}};
	}

	public void init() {
		parseSkillConditions();

		createAi();
		// Set before super.init runs, so the base initialisation already sees type 2.
		objType = 2;
		super.init();
		this.setState(0);
	}

	/**
	 * Queues the drops for this actor: request 8 with dropMoney, then dropEquipment and dropPotion,
	 * all at the current position.
	 */
	public void onBeforeDie() {
		if (dropMoney > 0) {
			// Money passes its amount as the count and no item object; equipment passes its own
			// itemType with count 1, and the potion passes code 5 with count 1.
			GameScript.dropItem(8, dropMoney, null, getX(), getY());
		}
		if (dropEquipment != null) {
			GameScript.dropItem(dropEquipment.itemType, 1, dropEquipment, getX(), getY());
		}

		if (dropPotion != null) {
			GameScript.dropItem(5, 1, dropPotion, getX(), getY());
		}

	}

	public void setAttribute(String keyword, String value) {
		if (keyword.equals("skill1ID")) {
			skill1Id = value;
		}
		else if (keyword.equals("skill2ID")) {
			skill2Id = value;
		}
		else if (keyword.equals("skill3ID")) {
			skill3Id = value;
		}
		else if (keyword.equals("distance")) {
			distance = UiUtil.parseIntOr(value, distance);
		}
		else if (keyword.equals("logicID")) {
			logicId = UiUtil.parseIntOr(value, 0);
		}
		else {
			super.setAttribute(keyword, value);
		}
	}

	public String getProperty(String keyword) {
		if (keyword.equals("skill1ID")) {
			return skill1Id;
		}
		else if (keyword.equals("skill2ID")) {
			return skill2Id;
		}
		else if (keyword.equals("skill3ID")) {
			return skill3Id;
		}
		else if (keyword.equals("distance")) {
			// Numbers come back as decimal strings, so reading a property and setting it again
			// keeps the same value.
			return distance + "";
		}
		else if (keyword.equals("logicID")) {
			return logicId + "";
		}
		else {
			return super.getProperty(keyword);
		}
	}

	public void parseSkillConditions() {
		ActionRecord skill;
		skillConditions = new Vector();
		// Collect skill scriptID
		if (skill1Id == null) {
			skill1Id = "";
		}
		if (skill2Id == null) {
			skill2Id = "";
		}
		if (skill3Id == null) {
			skill3Id = "";
		}
		// One filter per skill id, each matching the id column for equality; all three are passed
		// together with the count 3.
		String[][] filters = {
			{"id", "", "=", skill1Id, "", "1"},
			{"id", "", "=", skill2Id, "", "1"},
			{"id", "", "=", skill3Id, "", "1"}
		};
		Vector rows = UiUtil.loadIndexedTable(ConfigTables.skillTablePath, filters, 3);

		// Row 0 holds the column names and the later rows hold data, so a result with only the
		// header leaves skillConditions empty; each data row must be no longer than the name row,
		// since value x is stored under names[x].
		if (rows != null && rows.size() > 1) {
			String names[] = (String[]) rows.elementAt(0);

			for (int i = 1; i < rows.size(); i++) {
				skill = new ActionRecord();
				String values[] = (String[]) rows.elementAt(i);
				for (int x = 0; x < values.length; x++) {
					skill.setAttribute(names[x], values[x]);
				}
				skillConditions.addElement(skill);
			}
		}

	}

	public void prepare() {

		ActorIdleState idleState;
		(idleState = new ActorIdleState(this)).frames = SPRITE_FRAMES[0];
		addAction(idleState);

		ActorState chaseState;
		(chaseState = new ChaseState(this)).stateCode = 1;
		chaseState.frames = SPRITE_FRAMES[1];
		addAction(chaseState);

		StillState stillState;
		(stillState = new StillState(this)).frames = SPRITE_FRAMES[0];
		addAction(stillState);

		AttackState attackState;
		(attackState = new AttackState(this)).frames = SPRITE_FRAMES[3];
		addAction(attackState);

		HurtState hurtState;
		(hurtState = new HurtState(this)).frames = SPRITE_FRAMES[2];
		addAction(hurtState);

		EventPoseState eventPose;
		(eventPose = new EventPoseState(this)).frames = SPRITE_FRAMES[5];
		addAction(eventPose);

		DeathState deathState;
		(deathState = new DeathState(this)).frames = SPRITE_FRAMES[4];
		addAction(deathState);

		WalkToState walkToState;
		(walkToState = new WalkToState(this)).frames = SPRITE_FRAMES[1];
		addAction(walkToState);

		ReturnHomeState returnSpawn;
		(returnSpawn = new ReturnHomeState(this)).frames = SPRITE_FRAMES[1];
		addAction(returnSpawn);

		SkillCastState skillCast;
		(skillCast = new SkillCastState(this)).frames = SPRITE_FRAMES[3];
		addAction(skillCast);

	}

	public void createAi() {
		// The new ActorAi goes into the inherited ai field and is initialised straight away.
		ai = new ActorAi(this);

		if (ai != null) {
			((ActorAi) ai).init();
		}

	}
}
