package game;

/**
 * Monster AI, run by MapObject.onStart before the states each tick. From the Actor's table row it
 * picks the Actor's states: idle facing the target (0), chase (1), attack in reach (7), a ready
 * skill in reach (5) and the walk back to the spawn point (13).
 * aiType 0 takes the hero as target; other types wait until they are hit (setAttackerTarget).
 * A target within distance is chased. With none, logicId 0 walks back to the spawn point; any
 * other logicId stays where it is. aiParam, when above 0, is the number of idle loops between
 * two actions.
 */
public final class ActorAi extends Ai {
    /**
     * Same object as owner, cast once; an owner that is not an Actor makes this constructor throw
     * ClassCastException.
     */
    public Actor actor;
    public int homeX;
    public int homeY;

    public ActorAi(MapObject owner) {
        super(owner);
        this.actor = (Actor) owner;
    }

    /**
     * The spawn point is wherever the owner stands when init runs, so init must follow placement
     * on the map; a blocked walk back later overwrites it.
     */
    public final void init() {
        homeX = owner.getX();
        homeY = owner.getY();
    }

    public final void step() {
        // A killed monster takes the death state that onDie requested, asked for again while
        // another request (such as the end of its attack in the same frame) has replaced it.
        if (owner.hp <= 0) {
            if (owner.getActionId() != 4) {
                owner.setState(4);
            }
            return;
        }
        // The hero is taken only while no target is set, so a target given by setAttackerTarget is
        // kept.
        if (target == null && actor.aiType == 0) {
            target = BattleScreen.hero;
        }
        int state = owner.getActionId();
        // A charmed monster (charmed, set by startCharm) stands idle until the charm runs out.
        if (owner.charmed) {
            owner.updateCharm();
            if (state == 1 || state == 5 || state == 7 || state == 13) {
                owner.setState(0);
            }
            return;
        }
        // Hurt, death, events, scripted moves, attacks and casts run to their end first; the walk
        // back (13) turns into a chase when the target comes in range again.
        if (state != 0 && state != 1 && state != 13) {
            return;
        }
        if (state == 0) {
            // State 0 of an Actor is assumed to be an ActorIdleState; any other class there makes
            // this cast throw.
            ActorIdleState idle = (ActorIdleState) owner.getCurrentAction();
            // aiParam is written into the idle state on every idle tick and replaces its default
            // of 4 loops.
            if (actor.aiParam > 0) {
                idle.limit = actor.aiParam;
            }
            // The idle state stays locked until its loops are done.
            if (idle.locked) {
                return;
            }
        }
        // A target in the death state (4) counts as no target, so the monster stops chasing or
        // attacking it.
        boolean engaged = target != null && target.getActionId() != 4;
        if (engaged && owner.inAttackRange(owner, target)) {
            ActionRecord skill = readySkill();
            if (skill != null) {
                // The cool time starts when the skill is picked, not when the cast ends: with
                // coolTime 2000 the next pick can come 2000 ms after this one.
                skill.timeStamp = System.currentTimeMillis();
                ((SkillCastState) owner.getAction(5)).skill = skill;
                owner.setState(5);
            } else {
                owner.setState(7);
            }
            return;
        }
        // Squares are compared to avoid a square root: distance 50 allows up to 2500, which is 30
        // by 40 away.
        if (engaged && UiUtil.distanceSquared(owner.getX(), owner.getY(), target.getX(), target.getY())
                <= actor.distance * actor.distance) {
            ChaseState chase = (ChaseState) owner.getAction(1);
            chase.targetX = target.getX();
            chase.targetY = target.getY();
            if (state != 1) {
                owner.setState(1);
            }
            return;
        }
        // Within one speed step on both axes counts as home: with speed 3, an offset of (2, -3)
        // starts no walk.
        if (actor.logicId == 0 && (Math.abs(homeX - owner.getX()) > owner.speed || Math.abs(homeY - owner.getY()) > owner.speed)) {
            // The return state moves with the owner's speed through the Mover.
            owner.getAction(13).moveSpeed = owner.speed;
            owner.setState(13);
            walkHome();
        } else if (state == 1 || state == 13) {
            owner.setState(0);
        }
    }

    /**
     * First a skill whose cool time (ms) has passed since it was last used.
     */
    private ActionRecord readySkill() {
        for (int i = 0; i < actor.skillConditions.size(); i++) {
            ActionRecord skill = (ActionRecord) actor.skillConditions.elementAt(i);
            if (System.currentTimeMillis() - skill.timeStamp >= skill.coolTime) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Heads for the spawn point, x first, and goes idle once within one step of it.
     */
    private void walkHome() {
        int dx = homeX - owner.getX();
        int dy = homeY - owner.getY();
        if (Math.abs(dx) > owner.speed) {
            owner.setDirection(owner.getHitDirection(homeX, homeY));
        } else if (Math.abs(dy) > owner.speed) {
            // Keeps the low nibble and sets the high nibble to 16 when home lies at larger y, else
            // 0; ChaseState reads these as +y and -y.
            owner.setDirection((owner.getDirection() & 0x0F) | (dy > 0 ? 16 : 0));
        } else {
            owner.setState(0);
        }
    }

    /**
     * A blocked move (Mover collide, subType 3) ends a chase in idle; a blocked walk back also
     * takes the spot reached as the new spawn point.
     */
    public final void handle(Params q) {
        // A missing or non-numeric subType reads as 0 and is ignored.
        if (UiUtil.parseIntOr(q.getParam("subType"), 0) != 3) {
            return;
        }
        int state = owner.getActionId();
        if (state == 13) {
            homeX = owner.getX();
            homeY = owner.getY();
        }
        if (state == 1 || state == 13) {
            owner.setState(0);
        }
    }

    public final void draw() {
    }
}
