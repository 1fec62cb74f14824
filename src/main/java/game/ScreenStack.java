/*
 * Runs a screen under a stack of dialogs held in a Vector whose index 0 is the top. While any
 * dialog is present, tick skips onTick, key presses and pointer presses or drags go to the top
 * dialog, and key repeats and pointer releases are dropped. With no dialogs the screen's own on*
 * hooks receive input. paint draws the background and then the repaintable dialogs from bottom to
 * top.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenStack extends Entity {
    public boolean skipEnter;
    /**
     * Starts non-null; pushDialog recreates it if it is ever null, and the readers check for null.
     */
    private Vector dialogs = new Vector();

    public void onEnter() {
    }

    public void dispose() {
    }

    public abstract void paintBackground(Graphics graphics);

    /**
     * Example: with [A,B,C], pushing C gives [C,A,B], pushing A changes nothing, and null is
     * ignored, so no dialog appears twice.
     */
    public void pushDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialogs == null) {
            dialogs = new Vector(5, 1);
        }
        // 如果已经在栈顶就直接返回，否则先从栈中移除
        if (dialogs.indexOf(dialog) >= 0) {
            if (dialogs.indexOf(dialog) == 0) {
                return;
            } else {
                dialogs.removeElement(dialog);// 移除
            }
        }
        // 将其添加到栈顶
        dialogs.insertElementAt(dialog, 0);
    }

    /**
     * Besides removing it, repaintable is cleared and update is called; TaskPanel.update, for one,
     * drops its loaded data.
     */
    public void removeDialog(Dialog dialog) {
        if (dialogs == null) {
            return;
        }
        dialogs.removeElement(dialog);
        dialog.repaintable = false;
        dialog.update();
    }

    /**
     * Each dialog gets update but keeps its repaintable flag, unlike removeDialog.
     */
    public final void clearDialogs() {
        Dialog dialog;
        for (int i = 0; i < dialogs.size(); i++) {
            dialog = (Dialog) dialogs.elementAt(i);
            dialog.update();
        }
        dialogs.removeAllElements();
    }

    public final int getDialogCount() {
        if (dialogs == null) {
            return 0;
        }
        return dialogs.size();
    }

    /**
     * lastElement is the bottom of the stack, the earliest push still present.
     */
    public final Dialog getOldestDialog() {
        if (dialogs == null || dialogs.size() <= 0) {
            return null;
        }
        return (Dialog) dialogs.lastElement();
    }

    /**
     * The screen's own tick logic pauses while any dialog is open.
     */
    public final void tick() {
        if (dialogs == null || dialogs.size() <= 0) {
            onTick();
        }
    }

    /**
     * Looping from the last index down draws the top dialog, at index 0, last, so it covers the
     * others.
     */
    public final void paint(Graphics graphics) {
        paintBackground(graphics);
        if (dialogs == null || dialogs.size() <= 0) {
            return;
        }
        Dialog dialog = null;
        // 从尾到头遍历 dialogs 集合
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if ((dialog = (Dialog) dialogs.elementAt(i)).repaintable) {
                dialog.draw(graphics);// 对话绘制
            }
        }
    }

    public final void dispatchKeyPressed(int keyCode, int action) {
        // Only the top dialog gets key and pointer presses; dialogs below it receive nothing.
        if (dialogs != null && dialogs.size() > 0) {
            ((Dialog) dialogs.elementAt(0)).onKeyPressed(keyCode, action);
        } else {
            this.onKeyPressed(keyCode, action);
        }
    }

    public final void dispatchKeyReleased(int keyCode, int action) {
        // A pending consume flag swallows exactly one key release.
        if (MainCanvas.resumed) {
            MainCanvas.resumed = false;
            return;
        }
        if (dialogs != null && dialogs.size() > 0) {
            if (BattleScreen.hero != null) {
                // While a dialog is open, a key release stops the hero's attack.
                BattleScreen.hero.stopAutoAttack();
            }
        } else {
            this.onKeyReleased(keyCode, action);
        }
    }

    public final void dispatchKeyRepeated(int keyCode, int action) {
        // Key repeats are dropped while a dialog is open; pointer releases below are dropped the
        // same way.
        if (dialogs != null && dialogs.size() > 0) {
        } else {
            this.onKeyRepeated(keyCode, action);
        }
    }

    public final void dispatchPointerPressed(int x, int y) {
        if (dialogs != null && dialogs.size() > 0) {
            ((Dialog) dialogs.elementAt(0)).onPointerPressed(x, y);
        } else {
            this.onPointerPressed(x, y);
        }
    }

    public final void dispatchPointerReleased(int x, int y) {
        if (dialogs != null && dialogs.size() > 0) {
        } else {
            this.onPointerReleased(x, y);
        }
    }

    public final void dispatchPointerDragged(int x, int y) {
        if (dialogs != null && dialogs.size() > 0) {
            ((Dialog) dialogs.elementAt(0)).onPointerDragged(x, y);
        } else {
            this.onPointerDragged(x, y);
        }
    }

    /**
     * Suspending stops sound and resuming resumes it; subclasses that override this lose that
     * unless they call it.
     */
    public void setSuspended(boolean suspended) {
        if (suspended) {
            SoundPlayer.stop();
        } else {
            SoundPlayer.resume();
        }
    }

    public void onKeyPressed(int keyCode, int action) {
    }

    public void onKeyReleased(int keyCode, int action) {
    }

    public void onKeyRepeated(int keyCode, int action) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onTick() {
    }
}
