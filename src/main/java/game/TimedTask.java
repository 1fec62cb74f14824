/*
 * Sprite that hides itself, marks itself dirty and dispatches a finish event (type 16 carrying its
 * objectId) when its mode's end condition holds. Mode 0 ends after the animation has looped
 * threshold times. Mode 1 ends once duration milliseconds have passed since the first onStart.
 * Mode 2 ends after stepLimit ticks and shifts the foot height by a growing amount on each tick.
 * Sprite.reset calls onStart, and Sprite.paint calls onTick while enabled.
 */
package game;

public final class TimedTask extends Sprite
{
    public int mode;
    public int duration;
    /**
     * 0 means not started; onStart stamps it only once, so later resets keep the original start.
     */
    public long startTime = 0L;
    /**
     * Mode 0 finishes once the animator's loop count reaches this value.
     */
    public int threshold = 1;
    public long loopCount = 0L;
    public int stepLimit;
    public int stepOffset;
    public int stepDelta;
    public int stepCount;

    public final void onStart() {
        switch (mode) {
            case 1: {
                if (this.startTime == 0L) {
                    this.startTime = System.currentTimeMillis();
                    break;
                }
                break;
            }
        }
    }

    public final void sendFinish() {
        final Params p = new Params();
        p.type = 16;
        // The id is sent as a decimal string.
        p.setParam("id", new StringBuffer().append(super.objectId).append("").toString());
        EventBus.dispatch(p);
    }

    public final void onTick() {
        switch (mode) {
            case 0: {
                this.advanceFrame();
                // Mirrors the animator's loop count after advancing, so the check below sees the
                // loop just completed.
                this.loopCount = super.animator.loopCount;
                if (this.loopCount >= this.threshold) {
                    this.setVisible(false);
                    super.dirty = true;
                    this.sendFinish();
                    break;
                }
                break;
            }
            case 1: {
                final long now = System.currentTimeMillis();
                // If onStart never ran, startTime is 0, so elapsed time equals the clock value and
                // the task finishes on its first tick.
                if (now - this.startTime >= this.duration) {
                    this.setVisible(false);
                    super.dirty = true;
                    this.sendFinish();
                    break;
                }
                this.advanceFrame();
                break;
            }
            case 2: {
                ++this.stepCount;
                System.out.println(new StringBuffer().append("step:").append(this.stepCount).toString());
                if (this.stepCount >= this.stepLimit) {
                    this.setVisible(false);
                    super.dirty = true;
                    this.sendFinish();
                    break;
                }
                // stepOffset grows by stepDelta and the running total is added to the foot height,
                // so the change speeds up: stepDelta 2 from offset 0 adds 2, then 4, then 6.
                this.stepOffset += this.stepDelta;
                this.setFootHeight(this.getFootHeight() + this.stepOffset);
                break;
            }
        }
    }

    /**
     * Copies the timing state and then chains to Sprite.copyTo, which shares the image and frame
     * set.
     */
    public final void copyTo(final TimedTask target) {
        if (target == null) {
            return;
        }
        target.mode = this.mode;
        target.duration = this.duration;
        target.startTime = this.startTime;
        target.threshold = this.threshold;
        target.loopCount = this.loopCount;
        target.stepLimit = this.stepLimit;
        target.stepOffset = this.stepOffset;
        target.stepDelta = this.stepDelta;
        target.stepCount = this.stepCount;
        super.copyTo(target);
    }
}
