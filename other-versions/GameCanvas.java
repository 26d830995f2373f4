/*
 * Runs a full-screen game loop on a separate thread: each frame calls GameEngine.update under the
 * canvas lock, repaints, then waits out the rest of an 83 ms frame. The volatile fields gameThread
 * and paused carry stop and pause requests to the loop, and notify() wakes it. keyState keeps one
 * bit per held direction or fire key from press to release, while key codes -6 and -7 skip it and
 * go to GameEngine.softKey as 0 and 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ========== GAME CANVAS ==========
final class GameCanvas extends Canvas implements Runnable {
    private static final int FRAME_DELAY = 83;
    private static volatile Thread gameThread;
    private static volatile boolean paused;
    private static int frameMillis;
    public static int keyState;
    private static boolean started = false;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Each call starts a fresh loop; an earlier loop still running exits at its next check because
     * gameThread no longer refers to it.
     */
    public final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing gameThread is the only stop signal; notify wakes a loop blocked in its pause wait
     * or frame wait so it sees the change at once.
     */
    public final synchronized void stop() {
        gameThread = null;
        notify();
    }

    public final synchronized void pauseGame() {
        paused = true;
        GameEngine.onPause();
        keyState = 0;
        GameEngine.resetInputs();
    }

    public final synchronized void resumeGame() {
        paused = false;
        notify();
        GameEngine.onResume();
    }

    public final synchronized void paint(Graphics graphics) {
        GameEngine.paint(graphics);
    }

    public static final int getFrameDelay() {
        return FRAME_DELAY;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        long lastTime = System.currentTimeMillis();
        while (self == gameThread) {
            // Both conditions are rechecked after each wakeup, because notify() comes from stop()
            // as well as resumeGame(). They are checked under the lock, so a resume just before
            // the wait is not missed.
            synchronized (this) {
                while (paused && self == gameThread) {
                    try {
                        this.wait();
                    } catch (Exception ignored) {
                    }
                }
            }
            // A wakeup from stop while still paused lands here; continue returns to the loop test,
            // which then exits.
            if (paused) {
                continue;
            }
            long now = System.currentTimeMillis();
            frameMillis = (int) (now - lastTime);
            lastTime = now;
            synchronized (this) {
                GameEngine.update();
            }
            if (self != gameThread) {
                break;
            }
            repaint();
            serviceRepaints();
            // Example: 30 ms spent on update and painting leaves a 53 ms wait; at 83 ms or more
            // the thread only yields, so slow frames run back to back.
            long elapsed = System.currentTimeMillis() - now;
            if (elapsed < FRAME_DELAY) {
                try {
                    synchronized (this) {
                        this.wait(FRAME_DELAY - elapsed);
                    }
                } catch (Exception ignored) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * Maps MIDP game actions UP, DOWN, RIGHT, LEFT and FIRE to bits 1, 2, 8, 4 and 16; any other
     * action gives 0, which leaves keyState unchanged.
     */
    public static final int keyToMask(int keyCode) {
        int action = GameEngine.canvas.getGameAction(keyCode);
        if (action == 1) {
            return 1;
        }
        if (action == 6) {
            return 2;
        }
        if (action == 5) {
            return 8;
        }
        if (action == 2) {
            return 4;
        }
        if (action == 8) {
            return 16;
        }
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (keyCode == -6) {
            GameEngine.softKey(0);
            return;
        }
        if (keyCode == -7) {
            GameEngine.softKey(1);
            return;
        }
        keyState |= keyToMask(keyCode);
        GameEngine.onKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyState &= ~keyToMask(keyCode);
    }

    public final synchronized void hideNotify() {
        pauseGame();
    }

    public final synchronized void showNotify() {
        resumeGame();
    }
}
