/*
 * Runs the game loop on its own thread. Each cycle ticks the current screen, repaints
 * synchronously, applies any screen switch held back during painting, then sleeps so a cycle lasts
 * at least 70 ms. setScreen and the loop share painting and pendingScreen under the canvas lock,
 * so a switch requested during a frame waits until that frame ends. Key and pointer events go
 * straight to the current screen, and key codes are also mapped through mapKeyCode.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameCanvasBase
        implements Runnable {

    public ScreenStack currentScreen;
    private ScreenStack pendingScreen;
    // 绘制进行中时，屏幕切换先暂存，等绘制完成后再执行
    public boolean painting = false;

    public Font font = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
    public static boolean resumed;

    /**
     * No thread starts until a screen is set, and every call starts a new thread.
     */
    public final void startLoop() {
        if (currentScreen == null) {
            return;
        }
        new Thread(this).start();
    }

    /** 设置当前显示的Screen */
    public final synchronized void setScreen(ScreenStack screen) {
        // While a frame is running, the new screen waits in pendingScreen. A second call before
        // the frame ends replaces the first one.
        if (painting) {
            pendingScreen = screen;
            return;
        }
        switchScreen(screen);
    }

    /**
     * The old screen is cleared and disposed before gc so its memory can be reclaimed before the
     * new one starts. Screens with skipEnter set skip onEnter.
     */
    private final void switchScreen(ScreenStack screen) {
        if (currentScreen != null) {
            currentScreen.clearDialogs();
            currentScreen.dispose();
            currentScreen = null;
        }

        // 垃圾收集
        System.gc();
        if (screen != null) {
            if (!screen.skipEnter) {
                // 从新启动
                screen.onEnter();
            }
        }
        // currentScreen is assigned only after onEnter returns, so input handlers that check it
        // before then see null and ignore the event.
        currentScreen = screen;
    }

    /** 线程主体 */
    public final void run() {
        long start;
        long end;
        long delta;
        while (true) {
            try {
                start = System.currentTimeMillis();
                // Taken under the lock so a setScreen from the event thread either ends before the
                // frame starts or is deferred.
                synchronized (this) {
                    painting = true;
                }

                // 更新当前屏幕
                updateScreen();

                // serviceRepaints waits until paint has run, so painting stays true for the whole
                // draw.
                super.repaint();
                super.serviceRepaints();

                synchronized (this) {
                    painting = false;

                    // 设置新屏幕
                    if (pendingScreen != null) {
                        switchScreen(pendingScreen);
                        pendingScreen = null;
                    }
                }

                end = System.currentTimeMillis();
                // A cycle that took 25 ms sleeps 45 ms, and one longer than 70 ms goes straight
                // on. This caps the loop at about 14 cycles per second.
                delta = 70 - (end - start);
                if (delta > 0) {
                    // 等待
                    Thread.sleep(delta);
                }
            } catch (Exception e) {
                // An exception from a screen is printed and the loop continues. painting is
                // cleared after either path.
                e.printStackTrace();
            }
            painting = false;
        }
    }

    private final void updateScreen() {
        if (currentScreen == null) {
            return;
        }
        currentScreen.tick();
    }

    /** 绘制图形引擎 */
    public final void paint(Graphics g) {
        // 字体至为最小
        g.setFont(font);
        if (currentScreen != null) {
            // With a back buffer the screen draws off-screen, and the result is copied in one
            // drawImage. The anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4).
            if (super.backGraphics != null && super.backBuffer != null) {
                currentScreen.paint(super.backGraphics);
                g.drawImage(super.backBuffer, 0, 0, 20);
            } else {
                // 直接绘制到当前屏幕
                currentScreen.paint(g);
            }
        }

    }

    /** 按键事件接收 */
    public final void keyPressed(int keyCode) {
        if (currentScreen == null) {
            return;
        }
        // Both the raw keyCode and the mapped key are passed on, so screens can use either one.
        int key = mapKeyCode(keyCode);
        currentScreen.dispatchKeyPressed(keyCode, key);
    }

    /** 释放按钮 */
    public final void keyReleased(int keyCode) {
        if (currentScreen == null) {
            return;
        }
        int key = mapKeyCode(keyCode);
        currentScreen.dispatchKeyReleased(keyCode, key);
    }

    /** 快速按键 */
    public final void keyRepeated(int keyCode) {
        if (currentScreen == null) {
            return;
        }
        int key = mapKeyCode(keyCode);
        currentScreen.dispatchKeyRepeated(keyCode, key);
    }

    public final void pointerPressed(int x, int y) {
        if (currentScreen != null) {
            currentScreen.dispatchPointerPressed(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (currentScreen != null) {
            currentScreen.dispatchPointerReleased(x, y);
        }
    }

    public final void pointerDragged(int x, int y) {
        if (currentScreen != null) {
            currentScreen.dispatchPointerDragged(x, y);
        }
    }

    public final void showNotify() {
        // Clears RewardDispatch.paying and records the resume in resumed.
        if (RewardDispatch.paying) {
            RewardDispatch.paying = false;
            resumed = true;
        }
        currentScreen.setSuspended(false);
    }

    public final void hideNotify() {
        // Suspends the current screen when the canvas is hidden, and showNotify reverses this.
        currentScreen.setSuspended(true);
    }
}
