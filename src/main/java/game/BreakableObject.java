package game;

import javax.microedition.lcdui.Graphics;

/**
 * Object whose state changes as hits accumulate. It draws a bar showing what remains.
 */
public final class BreakableObject extends MapObject {

    /**
     * Number of hits received. Reaching hp destroys the object.
     */
    public int hitCount;

    public BreakableObject() {
        super();
    }

    /** 变化数据 */
    public final void init() {
        super.init();

        // Set after super.init, so these values win over any the base init sets.
        objType = 1;
        moveAttr = 2;
        setState(0);
    }

    public final void release() {
        // Only moves the current action on; nothing is freed here.
        action.advance();
    }

    /**
     * Registers states 0, 1, 2 and 6, plus still and death states. Each row of frameTable
     * supplies one of them.
     */
    public final void prepare() {
        ActorState state = new IdleState(this);
        state.frames = frameTable[0];
        this.addAction(state);

        state = new IdleState(this);
        state.stateCode = 1;
        state.frames = frameTable[1];
        this.addAction(state);

        state = new IdleState(this);
        state.stateCode = 2;
        state.frames = frameTable[2];
        this.addAction(state);

        state = new IdleState(this);
        state.stateCode = 6;
        state.frames = frameTable[3];
        this.addAction(state);

        // The still state reuses row 0, the same frames as state 0.
        StillState still = new StillState(this);
        still.frames = frameTable[0];
        this.addAction(still);

        DeathState deathState = new DeathState(this);
        deathState.frames = frameTable[4];
        this.addAction(deathState);
    }

    /**
     * Rows 0 to 3 feed states 0, 1, 2 and 6 and row 4 the death state, as prepare assigns them.
     */
    public final static short[][] frameTable
            = {{501, 502, 503, 504},
                {511, 512, 513, 514},
                {521, 522, 523, 524},
                {531, 532, 533, 534},
                {541, 542, 543, 544},};

    /**
     * Draws only the attachments and the bar.
     */
    public final void drawAt(Graphics g, int offsetX, int offsetY) {
        paintAttachments(g, offsetX, offsetY);
        renderHpBar(g, offsetX, offsetY);
    }

    public final void onAttack(MapObject obj) {
        // Hits are ignored while in state 4.
        if (getActionId() == 4) {
            return;
        }

        // Each call counts one hit, whatever damage the attacker carries; hp is the hit limit, so
        // hp 1 breaks on the first hit.
        hitCount++;
        if (hitCount >= hp) {
            // The threshold states are skipped on the breaking hit, and onDie decides what
            // follows.
            this.onDie();
            return;
        }

        // Thresholds use integer division. With hp 10, they fall at 3, 6 and 8 hits, which bring
        // states 1, 2 and then the most damaged 6.
        if (hitCount >= (hp * 80 / 100)) {
            if (getActionId() != 6) {
                setState(6);
            }
            return;
        }

        if (hitCount >= (hp * 60 / 100)) {
            if (getActionId() != 2) {
                setState(2);
            }
            return;
        }

        if (hitCount >= (hp * 30 / 100)) {
            if (getActionId() != 1) {
                setState(1);
                return;
            }
        }
    }

    public final void renderHpBar(Graphics g, int offsetX, int offsetY) {
        int x = 0;
        int y = 0;

        x = this.getX() - 10 - offsetX;
        // The bar sits 4 px above the sprite's top and spans 20 px starting 10 px left of
        // getX().
        y = this.getY() - getHeight() - getFootHeight()
                - 4 - offsetY;
        g.setColor(0xffffff);
        // The white outline is 22 by 5, one pixel around the 20 by 3 fill.
        g.drawRect(x - 1, y - 1, 21, 4);
        g.setColor(0xff0000);
        // Scales what is left to 20 px: hp 10 with hitCount 4 gives 12. hp must be nonzero.
        g.fillRect(x, y, 20 * (hp - hitCount) / hp, 3);
    }
}
