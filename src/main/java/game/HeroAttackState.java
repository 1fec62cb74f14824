/*
 * Hero attack state (code 7) that chains up to four attack steps, each with its own row of action
 * ids indexed by direction. Each tick may push the hero forward through the mover. On the
 * animation's active frame it tests every monster for a hit and then tells the Hero about a hit or
 * a miss. Message 8 queues the next step, wrapping after the last, unless blocked is set; any
 * other message cancels the queued step. onEnd plays frames to the last one, then either switches
 * to the queued step or returns to state 0.
 */
package game;

import java.util.Vector;

public final class HeroAttackState extends ActorState {
    public Hero hero;
    public short[][] frameTable;
    public final short[] stepNudges;
    public int stepCount;
    public int stepIndex;
    public int nextStep;
    public boolean blocked;

    {
        // Rows are steps; the column comes from the owner's direction & 15, so the index needs
        // that value to be below 4.
        this.frameTable = new short[][]{
                new short[]{71, 72, 73, 74},
                new short[]{81, 82, 83, 84},
                new short[]{91, 92, 93, 94},
                new short[]{101, 102, 103, 104}
        };
        // Only step 0 moves the hero, by 1 unit per tick.
        this.stepNudges = new short[]{1, 0, 0, 0};
        this.stepCount = 4;
        this.stepIndex = 0;
        this.nextStep = -1;
    }

    public HeroAttackState(MapObject mapObject) {
        super(mapObject);
        this.stateCode = 7;
        this.hero = (Hero) this.owner;
    }

    public final void onTick() {
        if (this.stepNudges[this.stepIndex] != 0) {
            Params params = new Params();
            params.type = 1024;
            params.setParam("subType", "1");
            int nudge = this.stepNudges[this.stepIndex];
            // For example, step 0 while facing direction 2 sends speedX "-1".
            if ((this.owner.getDirection() & 15) == 2) {
                nudge = -nudge;
            }
            params.setParam("speedX", new StringBuffer().append("").append(nudge).toString());
            EventBus.sendTo(params, this.owner.mover);
        }

        if (!this.owner.animator.isActiveFrame()) {
            return;
        }
        Vector mapObjects = BattleScreen.instance.mapScene.getMonsters();
        boolean hitAny = false;
        for (int i = 0; i < mapObjects.size(); i++) {
            MapObject target = (MapObject) mapObjects.elementAt(i);
            // Every overlapping enemy is hit on the same frame, not just the first one found.
            if (this.owner.isEnemy(target) && this.owner.hitsOnFrame(this.owner, target)) {
                target.onAttack(this.owner);
                hitAny = true;
            }
        }
        if (!hitAny) {
            this.hero.updateStreak();
        } else {
            this.hero.onHitEnemy();
        }
    }

    @Override
    public final void onEnd() {
        if (!isLastFrame()) {
            this.owner.advanceFrame();
            return;
        }
        if (this.nextStep >= 0) {
            this.stepIndex = this.nextStep;
            this.frames = this.frameTable[this.stepIndex];
            this.nextStep = -1;
            // The next step's action is selected on the animator directly, without a state
            // message, so the state code stays 7.
            this.owner.animator.selectAction(this.frames[this.owner.getDirection() & 15]);
            clearQueue();
            return;
        }
        sendState(0);
        if (this.hero != null && this.hero.lastDir != -1) {
            // Once the state returns to idle, lastDir is passed to onKeyReleased so the hero
            // handles that direction after the attack ends.
            this.hero.onKeyReleased(-1, this.hero.lastDir);
        }
    }

    @Override
    public final void onMessage(int message) {
        if (message == 8) {
            advanceStep();
        } else {
            this.nextStep = -1;
        }
    }

    private final void advanceStep() {
        if (this.blocked) {
            return;
        }
        if (this.stepIndex < this.stepCount - 1) {
            this.nextStep = this.stepIndex + 1;
        } else {
            // For example, stepIndex 3 with stepCount 4 wraps nextStep to 0.
            this.nextStep = 0;
        }
    }
}
