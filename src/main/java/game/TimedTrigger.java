/*
 * Applies its owner's skill on a schedule as a sprite. setup takes the duration and key-frame
 * interval from an ActionRecord; onStart calls applySkill every interval ticks, or on the
 * animator's active frames when no key frame is set. onTick ends the trigger after durationTicks
 * or once the owner's eventShowing is false, by clearing it on the owner and marking itself dirty.
 */
package game;

public final class TimedTrigger extends Sprite {
    public int durationTicks;
    public int tickCount;
    public MapObject owner;
    public int interval;

    public final void setup(MapObject source, ActionRecord action) {
        init();
        owner = source;
        // An allFrameNum of zero or less falls back to the sprite's frame count, which is why init
        // runs first.
        if (action.allFrameNum <= 0) {
            durationTicks = getFrameCount();
        } else {
            durationTicks = action.allFrameNum;
        }
        if (action.keyFrame > 0) {
            interval = action.keyFrame;
        } else {
            interval = -1;
        }
        tickCount = 0;
    }

    public final void onStart() {
        if (interval > 0) {
            // tickCount starts at 0, so an interval of 3 fires on ticks 0, 3, 6 and so on.
            if (tickCount % interval == 0) {
                this.owner.applySkill(this);
            }
        } else {
            if (animator.isActiveFrame()) {
                owner.applySkill(this);
            }
        }
        tickCount++;
    }

    public final void unload() {
        owner = null;
        super.unload();
    }

    public final void onTick() {
        // The owner is cleared before the sprite is marked dirty; otherwise the animation advances
        // one frame.
        if (tickCount >= durationTicks || !owner.eventShowing) {
            owner.clearTrigger();
            dirty = true;
        } else {
            advanceFrame();
        }
    }
}
