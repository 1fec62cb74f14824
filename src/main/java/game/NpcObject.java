/*
 * Represents a map NPC that runs scripts when clicked and when the hero enters or leaves its area.
 * onStart rebuilds hitBox from padding and position, tests it against the hero's bounds, and calls
 * updateCollision only when the overlap state changes. Scripts are loaded by the script name plus
 * "_f" or "_c", executed, then given an onClick or onCollide task with object ids. prepare sets up
 * four actions whose frames come from frameTable, and hasHurt lets the NPC damage the hero on hit
 * frames.
 */
package game;

import java.util.Vector;

public final class NpcObject extends MapObject {
    public long lastClickTime = 0; // 上次点击时间
    public long clickCooldown = 500; // 点击冷却时间（毫秒）
    /**
     * A non-empty list is read by onStart as "hero inside". onStart adds only while it is empty,
     * so that path leaves at most one entry.
     */
    public Vector collidingObjects = new Vector(2, 1);
    public Bounds hitBox;
    public boolean hasHurt;
    public static final short[][] frameTable = new short[][]{{501, 502, 503, 504}, {511, 512, 513, 514}, {0, 0, 0, 0}};

    /**
     * hitBox is created only here, so onStart and isPlayerNear must not run before init.
     */
    public final void init() {
        super.init();
        this.hitBox = new Bounds();
        setState(0);
    }

    /**
     * Example: a click at t=1000 is accepted, one at 1300 is refused, and one at 1500 passes
     * because 500 is not below the 500 ms cooldown. The time is stored before the script check, so
     * a click on an NPC without a script still starts the cooldown.
     */
    public final boolean triggerClick() {
        if (System.currentTimeMillis() - lastClickTime < clickCooldown) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        boolean handled = false;
        // handled becomes true only after addTask returns. A missing "_f" script or any exception
        // gives false.
        if (script != null && !script.equals("")) {
            try {
                GameScript scriptExe = GameScript.loadScript(new StringBuffer().append(this.script).append("_f").toString());
                if (scriptExe == null) {
                    return false;
                }
                scriptExe.execute();
                Vector args = new Vector();
                args.addElement(new Integer(super.objectId));
                scriptExe.addTask("onClick", args);
                handled = true;
            } catch (Exception ignored) {
                System.out.println("MapObject_NPC执行脚本错误onClick");
            }
        }
        return handled;
    }

    /**
     * The list is updated before the script runs. The script gets this id, the collider's id, and
     * 1 for entering or 0 for leaving.
     */
    public final void updateCollision(MapObject collider, boolean entered) {
        if (entered) {
            this.collidingObjects.addElement(collider);
        } else {
            this.collidingObjects.removeElement(collider);
        }

        Vector args = new Vector();
        args.addElement(new Integer(super.objectId));
        args.addElement(new Integer(collider.objectId));
        if (entered) {
            args.addElement(new Integer(1));
        } else {
            args.addElement(new Integer(0));
        }
        GameScript scriptExe;
        if (this.script != null && !this.script.equals("")) {
            try {
                // Errors while loading or running the "_c" script are printed and dropped, so the
                // collision list change still stands.
                if ((scriptExe = GameScript.loadScript(new StringBuffer().append(this.script).append("_c").toString())) != null) {
                    scriptExe.execute();
                    scriptExe.addTask("onCollide", args);
                }
            } catch (Exception ignored) {
                System.out.println("MapObject_NPC执行脚本错误onCollide");
            }
        }
    }

    /**
     * The list is emptied and dropped before the superclass unloads.
     */
    public final void unload() {
        this.collidingObjects.removeAllElements();
        this.collidingObjects = null;
        super.unload();
    }

    public final void onStart() {
        Hero hero = BattleScreen.hero;
        // x/y are placed in world space by adding the position, while width/height only grow by
        // 50.
        this.hitBox.x = (short) (super.padding.x - 25 + this.getX());
        this.hitBox.y = (short) (super.padding.y - 25 + this.getY());
        this.hitBox.width = (short) (super.padding.width + 50);
        this.hitBox.height = (short) (super.padding.height + 50);
        boolean overlapping = UiUtil.boxesOverlap(hero.getBounds(), this.hitBox);
        // Example: padding (-10,-40,20,40) at position (100,200) gives hitBox (65,135,70,90). Only
        // a change between inside and outside calls the script, not every overlapping check.
        if (this.collidingObjects.size() > 0 && !overlapping) {
            this.updateCollision(hero, false);
        } else if (this.collidingObjects.size() <= 0 && overlapping) {
            this.updateCollision(hero, true);
        }

        super.onStart();
        // damage is set to 5 before the hit test; onAttack runs only when hitsOnFrame reports a
        // hit this frame.
        if (this.hasHurt) {
            super.damage = 5;
            if (this.hitsOnFrame(this, hero)) {
                hero.onAttack(this);
            }
        }

    }

    public final void prepare() {
        IdleState idleState = new IdleState(this);
        // The frame rows must follow the action order: idle, walk, then an empty death row.
        idleState.frames = frameTable[0];
        this.addAction(idleState);
        StillState stillState = new StillState(this);
        stillState.frames = frameTable[0];
        this.addAction(stillState);
        WalkToState walkToState = new WalkToState(this);
        walkToState.frames = frameTable[1];
        this.addAction(walkToState);
        DeathState deathState = new DeathState(this);
        deathState.frames = frameTable[2];
        this.addAction(deathState);
        this.setState(0);
    }

    /**
     * Uses the hitBox from the last onStart, so it is current only after onStart has run. It is
     * false while the action id is 4.
     */
    public final boolean isPlayerNear() {
        return (UiUtil.boxesOverlap(BattleScreen.hero.getBounds(), this.hitBox))
                && this.getActionId() != 4;
    }

    public final void setAttribute(String key, String value) {
        // Only a value parsing to exactly 1 turns hasHurt on; anything else turns it off.
        if ("hasHurt".equals(key)) {
            this.hasHurt = UiUtil.parseIntOr(value, 0) == 1;
        } else {
            super.setAttribute(key, value);
        }
    }
}
