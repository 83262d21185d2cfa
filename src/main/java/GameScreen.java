/*
 * Runs the game on a MIDP canvas. A thread calls step and repaint every 50 ms. Each step updates
 * the current Level's entities, clamps the player to any camera lock, moves the camera, then
 * clears the pressed keys and applies requests that were queued during the frame: a sound, or a
 * pending state that reloads or advances the level. Key events set bit masks, and entities read
 * them through isKeyPressed. Progress is one byte in a record store: finishing a level stores the
 * next one, which init later loads, and after the last level the credits scroller takes over.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The game's screen and loop: keys, the level and its camera, the HUD, sounds, and the flow from level to level. */
public final class GameScreen extends BaseScreen implements Runnable {
    /** Four worlds of seven levels; the seventh of each is a boss level. */
    static int level;
    /**
     * Sprite slots are indexed by id; a slot is filled only when /sprites/ID.txt exists, so the
     * others stay null.
     */
    static Sprite[] sprites = new Sprite[101];
    static int frameCounter;
    static int cameraX;
    static int cameraY;
    /**
     * viewBox is the visible rectangle in fixed point. activeBox extends it by half a screen on
     * every side.
     */
    static int[] viewBox = new int[4];
    static int[] activeBox = new int[4];
    static GameEngine cameraLock;
    /**
     * lockLeft is the camera's lowest x, and maxScroll and cameraTop are its highest x and y, all
     * in pixels.
     */
    static int lockLeft;
    static int maxScroll;
    static int savedMaxScroll;
    static int cameraTop;
    static int savedCameraTop;
    static boolean forcedScroll;
    static boolean allActive;
    static boolean levelEnded;
    static boolean endingStarted;
    static boolean timeAttack;
    static long timeLeft;
    static boolean launchLocked;
    static boolean launchGlide;
    static boolean launchBoost;
    static boolean launchReset;
    static boolean launchedByCannon;
    static boolean aimedLaunch;
    static int gemCount;
    static int breakCount;
    static int springCount;
    static int messageId;
    static int introStage;
    static int introTimer;
    static int introStep;
    static int tutorialTarget;
    static int currentGroup;
    static int collectibleIndex;
    /** Rings taken, by group and index, kept while the same level is replayed; group 47 is never kept. */
    static boolean[][] collected;
    static int collectedLevel = -1;
    static String deviceName;
    /** The credits' scroll position, moved by TextScroller. */
    static int creditsScroll;
    /** HUD elements by layout: fields 0 the number shown, 2 x, 3 y, 5 width, 6 icon, 8 visible, 10 a timer. */
    private static int[][][] hud;
    /**
     * These are bit masks built by keyBit. keysHeld follows press and release; keysPressed
     * collects presses until clearKeys.
     */
    private static int keysHeld;
    private static int keysPressed;
    /**
     * Requests made during a frame are applied at the end of step. pendingSound -1 means none.
     */
    private static int pendingState;
    private static int pendingSound = -1;
    private static Player sound;
    private static TextScroller credits;
    private Display display;
    private Thread loop;

    GameScreen(MIDlet midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
    }

    /** Loads the sprites, the saved progress, the HUD table and the level. */
    void init() {
        // The stream only tests that the resource exists; Sprite then loads it by id.
        for (int id = 0; id < sprites.length; id++) {
            InputStream probe = getClass().getResourceAsStream("/sprites/" + id + ".txt");
            if (probe != null) {
                sprites[id] = new Sprite(id);
                try {
                    probe.close();
                } catch (IOException e) {
                }
            }
        }
        deviceName = System.getProperty("microedition.platform");
        if (deviceName == null) {
            deviceName = "";
        }
        // The stored value is one past the last finished level, so after the final level (27) it
        // is 28 and gets clamped back to 27.
        level = Math.min(storedLevel(), 27);
        loadLevel();
    }

    /** Shows the canvas and runs the loop, or resumes it where it was. */
    void start() {
        display.setCurrent(this);
        paused = false;
        // The thread is created only once. A later start just clears paused and shows the canvas,
        // so the running loop resumes.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (gameState != -1) {
            long started = System.currentTimeMillis();
            if (!paused) {
                step();
                repaint();
            }
            // Each frame aims at 50 ms: a 12 ms step sleeps 38 ms, and a 70 ms step still sleeps 1
            // ms. A paused game skips step and repaint but keeps looping.
            long wait = frameTime - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(Math.max(wait, 1));
            } catch (InterruptedException e) {
            }
        }
        stopMusic();
    }

    /** One game frame. */
    static void step() {
        // In the credits (gameState 1) only the scroller moves.
        if (gameState == 1) {
            credits.scroll(1);
        } else {
            Level.current.update();
            GameEngine.tickItems(frameTime);
            GameEngine.updateItemAnimation();
            // The lock clamps the player after the entities move and before the camera follows, so
            // the camera sees the clamped position.
            if (cameraLock != null) {
                cameraLock.clampToLock(GameEngine.player);
            }
            moveCamera();
            // A visible element 9 of HUD layout 10 counts frames in field 10 and hides once the
            // count passes 20.
            int[] flash = hud[10][9];
            if (flash[8] == 1 && ++flash[10] > 20) {
                flash[8] = 0;
            }
        }
        frameCounter++;
        // Clearing here makes each pressed edge last one step, and keys pressed between frames are
        // read in the next step.
        clearKeys();
        if (pendingSound >= 0) {
            playSoundNow(pendingSound);
            pendingSound = -1;
        }
        // State 16 moves the level on before the reload; any other nonzero state, such as 15,
        // reloads the same level.
        if (pendingState == 16) {
            level++;
        }
        if (pendingState != 0) {
            pendingState = 0;
            loadLevel();
        }
    }

    private static void moveCamera() {
        GameEngine player = GameEngine.player;
        Level current = Level.current;
        // The camera keeps the player a third of the screen from the left and centred vertically.
        int x = (player.x >> 8) - GameConfig.screenWidth / 3;
        if (forcedScroll) {
            // A forced scroll moves the camera at least 2 pixels a frame and pushes the player to
            // stay 10 pixels inside the left edge; + binds tighter than <<, so cameraX + 10 is
            // shifted.
            x = Math.max(x, cameraX + 2);
            if (player.x < cameraX + 10 << 8) {
                player.setX(cameraX + 10 << 8);
            }
        }
        // The lower bound is applied last, so it wins. With x 500, maxScroll 400 and lockLeft 0,
        // cameraX is 400.
        cameraX = Math.max(Math.min(x, maxScroll), Math.max(lockLeft, 0));
        cameraY = Math.max(Math.min((player.y >> 8) - GameConfig.screenHeight / 2, cameraTop), 0);
        current.cameraX = cameraX;
        current.cameraY = cameraY;
        viewBox[0] = cameraX << 8;
        viewBox[1] = cameraY << 8;
        viewBox[2] = cameraX + GameConfig.screenWidth << 8;
        viewBox[3] = cameraY + GameConfig.screenHeight << 8;
        // Shifting by 7 is half the screen in fixed point: a 240-pixel width adds 120 pixels on
        // each side.
        activeBox[0] = viewBox[0] - (GameConfig.screenWidth << 7);
        activeBox[1] = viewBox[1] - (GameConfig.screenHeight << 7);
        activeBox[2] = viewBox[2] + (GameConfig.screenWidth << 7);
        activeBox[3] = viewBox[3] + (GameConfig.screenHeight << 7);
    }

    /** Loads the current level afresh: the arena for boss levels, the stage for the others. */
    static void loadLevel() {
        GameEngine.resetStatics();
        GameEngine.resetFollow();
        int[] data = Sprite.readNumbers("/hud.txt");
        hud = new int[11][][];
        // hud.txt is a run of records: a layout index, an element count, then 11 numbers per
        // element.
        for (int p = 0; p < data.length; ) {
            int[][] elements = hud[data[p]] = new int[data[p + 1]][11];
            p += 2;
            for (int e = 0; e < elements.length; e++, p += 11) {
                System.arraycopy(data, p, elements[e], 0, 11);
            }
        }
        // Taken rings survive reloads of the same level and are cleared only when the level
        // changes. Row 47 is never allocated.
        if (collectedLevel != level) {
            collectedLevel = level;
            collected = new boolean[48][];
            for (int group = 0; group < 47; group++) {
                collected[group] = new boolean[256];
            }
        }
        cameraLock = null;
        lockLeft = 0;
        forcedScroll = false;
        allActive = false;
        levelEnded = false;
        endingStarted = false;
        collectibleIndex = 0;
        // Arena levels load layout 1; every other level loads layout 0.
        Level current = new Level(isArenaLevel(level) ? 1 : 0);
        // The limits are in pixels of 20-pixel tiles: 100 columns on a 240-pixel screen allow
        // scrolling to 1760.
        maxScroll = current.columns * 20 - GameConfig.screenWidth;
        cameraTop = current.rows * 20 - GameConfig.screenHeight;
        // The camera is placed before the first paint of the new level.
        moveCamera();
    }

    protected void paint(Graphics g) {
        // The static graphics field is what Actor.drawSprite draws into, so it must be set before
        // the entities draw.
        graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (gameState == 1) {
            credits.paint(g);
            return;
        }
        // Rows and columns run to the one holding the far screen edge, so partly visible tiles are
        // drawn. tileAt reports 1 beyond the sides, which draws them as solid walls.
        for (int row = cameraY / 20; row <= (cameraY + GameConfig.screenHeight) / 20; row++) {
            for (int column = cameraX / 20; column <= (cameraX + GameConfig.screenWidth) / 20; column++) {
                int tile = tileAt(column, row);
                if (tile != 0) {
                    g.setColor(tile == 1 ? 0x8b5a2b : 0x4060c0);
                    g.fillRect(column * 20 - cameraX, row * 20 - cameraY, 20, 20);
                }
            }
        }
        Level.current.draw();
        // Only HUD layout 10 is drawn. Field 0 picks the number through hudNumber, and the number
        // sits 16 pixels right of the icon.
        int[][] elements = hud[10];
        for (int e = 0; e < elements.length; e++) {
            int[] element = elements[e];
            if (element[8] == 1) {
                if (element[6] >= 0) {
                    sprites[9].drawModule(g, element[6], 0, element[2], element[3], 0);
                }
                if (element[0] > 0) {
                    g.setColor(0xffffff);
                    g.drawString(String.valueOf(hudNumber(element[0])), element[2] + 16, element[3], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        GameEngine.drawItemAnimation();
    }

    /** The number a HUD element shows: 1 the rings, 2 and 3 the banked coins. */
    static int hudNumber(int source) {
        if (source == 1) {
            return GameEngine.player.params[5];
        }
        // Sources 2 and 3 read bankedCoins[0] and [1].
        return GameEngine.bankedCoins[source - 2];
    }

    static int tileAt(int column, int row) {
        return Level.current.tileAt(column, row);
    }

    static boolean isArenaLevel(int level) {
        // Levels 6, 13, 20 and 27 are the arenas.
        return level % 7 == 6;
    }

    static boolean isJungleLevel(int level) {
        return level / 7 == 0;
    }

    static boolean isIceLevel(int level) {
        return level / 7 == 1;
    }

    static boolean isSkyLevel(int level) {
        return level / 7 == 2;
    }

    static boolean isCaveLevel(int level) {
        return level / 7 == 3;
    }

    static boolean isArmoredLevel(int level) {
        return level % 7 == 3;
    }

    static boolean tracksCollectibles(int level) {
        return !isArenaLevel(level);
    }

    static void clearCameraLock() {
        // This requires a lock to be set; it resets the lock entity and lets it restore the camera
        // limits it changed.
        cameraLock.state = 0;
        cameraLock.restoreCameraLimits();
        cameraLock = null;
    }

    static void setMaxScroll(int scroll) {
        maxScroll = scroll;
    }

    static void setElementVisible(int layout, int element, boolean visible) {
        hud[layout][element][8] = visible ? 1 : 0;
    }

    static void setElementValue(int layout, int element, int field, int value) {
        hud[layout][element][field] = value;
    }

    static int getElementValue(int layout, int element, int field) {
        return hud[layout][element][field];
    }

    static void playSound(int id) {
        pendingSound = id;
    }

    static void playSoundNow(int id) {
        // A new sound stops the old one first, so only one Player is ever open. If creating or
        // starting it fails, no sound is kept.
        stopMusic();
        try {
            sound = Manager.createPlayer(GameScreen.class.getResourceAsStream("/sounds/" + id + ".wav"), "audio/x-wav");
            sound.start();
        } catch (Exception e) {
            sound = null;
        }
    }

    static void stopMusic() {
        if (sound != null) {
            sound.close();
            sound = null;
        }
    }

    /** The next level, or after the last one the credits. */
    static void finishLevel() {
        unlockNextLevel(level);
        // Levels below 27 queue the next level. After level 27 the credits start and the level
        // loop stops running.
        if (level < 27) {
            setPendingState(16);
            return;
        }
        credits = new TextScroller();
        credits.init(Sprite.readText("/credits.txt"), 0, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, sprites[14]);
        gameState = 1;
    }

    /** Stores l + 1 as the level the game starts at. */
    static void unlockNextLevel(int l) {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The level fits in one byte. Record 1 is added the first time and overwritten
            // afterwards, and any storage error is ignored.
            byte[] record = {(byte) (l + 1)};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static int storedLevel() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // With no record or any error the game starts at level 0.
            int stored = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
            store.closeRecordStore();
            return stored;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The state to enter at the end of this frame: 15 restarts the level, 16 goes on to the next one. */
    static void setPendingState(int state) {
        pendingState = state;
    }

    /** Key bits: 0-9 the digits, 10 '*', 11 '#', 12 up, 13 down, 14 fire, 15 left, 16 right. */
    private int keyBit(int keyCode) {
        // Digits map to bits 0-9 by their offset from KEY_NUM0. Other keys are mapped through
        // their game action, and unmapped keys give 0, which changes nothing.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 11;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
            case LEFT:
                return 1 << 15;
            case RIGHT:
                return 1 << 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        keysHeld |= keyBit(keyCode);
        keysPressed |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // A release clears only the held bit, so a press that was released before the frame still
        // counts as pressed.
        keysHeld &= ~keyBit(keyCode);
    }

    /** With held, whether a key of the mask is down; without, whether one was pressed since the last clearKeys. */
    static boolean isKeyPressed(int mask, boolean held) {
        return ((held ? keysHeld : keysPressed) & mask) != 0;
    }

    static void clearKeys() {
        keysPressed = 0;
    }
}
