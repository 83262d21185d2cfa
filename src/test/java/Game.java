import java.util.Vector;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator (headless, in this JVM), then plays it frame by frame with the keys. */
final class Game {
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int JUMP = 53;
    static final int SLIDE = 56;
    static final int ATTACK = 55;
    static final int USE_ITEM = 42;
    static GameScreen screen;

    /** Starts the MIDlet and waits for its loop to run frames. */
    static void start() throws InterruptedException {
        // The system class loader has the MIDlet share the test's classes, so the static fields
        // the tests read are the ones the game writes. The 320 by 240 resizable device gives the
        // screen size LifecycleTest asserts.
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "320", "240", "GloftSONJ"});
        // Waits at most 200 × 50 ms, ten seconds, for three frames. On timeout it goes on anyway,
        // and later asserts fail instead.
        for (int wait = 0; wait < 200 && GameScreen.frameCounter < 3; wait++) {
            Thread.sleep(50);
        }
        screen = (GameScreen) Display.getDisplay(GloftSONJ.instance).getCurrent();
    }

    /** Starts the MIDlet, ends its loop thread and from then on runs the loop's frames from the test. */
    static void startStepping() throws InterruptedException {
        start();
        // Ends the running loop. From here on only the test advances frames, so runs are
        // repeatable.
        GloftSONJ.instance.destroyApp(true);
        // Waits until no thread is inside GameScreen.run, so no frame of the old loop can overlap
        // a stepped one.
        while (loopThread() != null) {
            Thread.sleep(10);
        }
        BaseScreen.gameState = 0;
    }

    /**
     * Finds the loop thread by GameScreen.run on its stack. Returns null when none is found.
     */
    static Thread loopThread() {
        // Eight spare slots, since threads may start between activeCount and enumerate. Enumerate
        // returns how many it filled.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals("GameScreen") && stack[j].getMethodName().equals("run")) {
                    return threads[i];
                }
            }
        }
        return null;
    }

    /** Loads a level afresh, as a new game would, with no key held. */
    static void load(int level) {
        // Releases every key first, so a key held at the end of one test does not carry into the
        // next.
        int[] keys = {LEFT, RIGHT, JUMP, SLIDE, ATTACK, USE_ITEM};
        for (int i = 0; i < keys.length; i++) {
            release(keys[i]);
        }
        BaseScreen.gameState = 0;
        GameScreen.level = level;
        GameScreen.collectedLevel = -1;
        GameScreen.loadLevel();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameScreen.step();
        }
    }

    static void press(int key) {
        screen.keyPressed(key);
    }

    static void release(int key) {
        screen.keyReleased(key);
    }

    /**
     * The frame runs after the release. It sees the press only because presses stay latched until
     * clearKeys, as RulesTest shows.
     */
    static void tap(int key) {
        press(key);
        release(key);
        frames(1);
    }

    static Effects player() {
        return GameEngine.player;
    }

    /** Puts the player at pixel (x, y), standing, and lets the camera follow (what it leaves behind is gone). */
    static void put(int x, int y) {
        // Positions are fixed point with 8 fraction bits. Pixel 40 is 40 << 8 = 10240.
        player().setX(x << 8);
        player().setY(y << 8);
        player().velocityX = 0;
        // Only velocityX is cleared. The two frames let the camera reach the new spot.
        frames(2);
    }

    static GameEngine entity(int id) {
        return Level.current.findById(id);
    }

    static int count(int type) {
        int count = 0;
        Vector entities = Level.current.entities;
        for (int i = 0; i < entities.size(); i++) {
            if (((GameEngine) entities.elementAt(i)).type == type) {
                count++;
            }
        }
        return count;
    }

    static int px(GameEngine entity) {
        // The arithmetic shift rounds toward minus infinity, so -1 (a fraction below zero) gives
        // pixel -1.
        return entity.x >> 8;
    }

    static int py(GameEngine entity) {
        return entity.y >> 8;
    }
}
