/**
 * Models every in-level entity with one class whose integer type field selects its behaviour: the
 * spawn constructor reshapes level data into params, update() runs the per-type logic (boss fight
 * and projectiles, coins, launchers, springs, triggers, camera locks, timed items), and animate()
 * advances frames and calls move() for entities with flag 33554432. move() splits velocity into
 * sub-steps and resolves tiles through scanTiles(), while snapToPath() and followPath() carry
 * entities along polylines kept in the static paths table. Positions are fixed point with 8
 * fraction bits and tiles are 20 pixels wide, so 5120 is one tile. Static state is shared: player,
 * boss, probe, the boss counters and scratchBox, which holds overlap boxes and receives
 * path-helper results, so read it before the next helper call overwrites it.
 */
public class GameEngine extends Actor {
    int x;
    int y;
    private int offsetX;
    private int offsetY;
    int depth;
    int type;
    int id = 999;
    int activityFlags;
    int state;
    int subState;
    private int hitPoints = 1;
    /**
     * Collision box as left, top, right, bottom in fixed point. Sprite-based types keep offsets
     * from x and y here (overlaps and storeBox add the position), but types 36, 37, 39 and 40
     * store absolute world coordinates, which is why containsPlayer and the trigger code test
     * points against bounds directly.
     */
    int[] bounds;
    /**
     * Per-type data laid out by the spawn constructor; the meaning of each index differs between
     * types, so read the matching constructor case before changing an index used in update().
     */
    int[] params;
    private boolean moving;
    int velocityX;
    int velocityY;
    int collisionMode;
    private boolean animationFinished;
    /**
     * The one player entity shared by every instance; update, draw and the item helpers use it
     * without null checks, so it must be set before any of them run.
     */
    static Effects player;
    static GameEngine boss;
    /**
     * Spare entity used to try moves for the player without disturbing it: callers copy the
     * player's state with copyPathState, move or push the probe, and copy back only the resulting
     * x.
     */
    public static GameEngine probe;
    GameEngine carrier;
    /**
     * Shared scratch buffer. Overlap tests put the other entity's box in slots 0 to 3 and this
     * entity's box in 4 to 7, while the path helpers write their results into slots 0 to 2, so any
     * value must be read before the next call that uses the buffer.
     */
    static int[] scratchBox = new int[32];
    /**
     * Tile samples written by scanTiles: row 0 for the leading horizontal side, row 1 for the
     * floor or ceiling in the direction of vertical travel, row 2 for the ground below. Column 0
     * of a row is a summary (sample count ORed with 0x10 when a tile 1 was seen and 0x20 for a
     * tile 2, or 0 when every sample was empty) and columns 1 to 7 hold the raw tile values.
     */
    public byte[][] tileHits = new byte[3][8];
    public int attributes;
    /**
     * Each path is one int array: [0] path flags, [1] segment count n, [2..5] bounding box, then n
     * + 1 points from index 6 so segment s starts at 2s + 6 and shares its end point with the next
     * segment, then n segment lengths from 2n + 8, n segment flags from 3n + 8, and a tag in the
     * last element.
     */
    public static int[][] paths = new int[100][];
    public static int pathCount;
    /**
     * End points of the segment most recently loaded by loadSegment. They are static, so every
     * path helper overwrites them and intersectsSegment leaves them in whole pixels instead of
     * fixed point.
     */
    public static int segStartX;
    public static int segEndX;
    public static int segStartY;
    public static int segEndY;
    /**
     * Index into paths of the path being followed; -1 means the entity moves freely with velocityX
     * and velocityY.
     */
    public int pathIndex = -1;
    public int pathStep;
    /**
     * Point on the path that followPath advances from; it moves together with x and y while
     * attached.
     */
    public int anchorX;
    public int anchorY;
    public boolean forward;
    /**
     * Speed along the path, kept unsigned; forward gives its direction, see getHorizontalSpeed.
     */
    public int pathSpeed;
    public int pathBonus;
    public static int markedIndex = -1;
    Level world = null;
    /**
     * True from the moment the player jumps off a swing (type 35) until the player lands again.
     */
    public static boolean swinging = false;
    public static int swingSpeed = 0;
    private boolean showIndicator = false;
    /**
     * Last x at which the player stood on the ground, used by type 68 to tell a jump from a fall
     * onto it.
     */
    private static int lastGroundedX = -1;
    /**
     * HUD icon animation state: 0 idle, 4 and 5 an icon flying to its HUD slot, 7 an icon sliding
     * into the first slot; drawItemAnimation draws only for values of 3 and up.
     */
    public static int iconState;
    private static int pendingItem;
    private static int pendingDuration;
    private static int[] iconAnim = new int[6];
    private static int followTicks = 0;
    /**
     * Boss health for the current fight and the per-level starting values; state 0 of the boss
     * copies the level's value into both bossMaxHealth and bossHealth.
     */
    static int bossMaxHealth = -1;
    static int bossHealthLevel6 = 4;
    static int bossHealthLevel13 = 4;
    private static int bossHealthLevel20 = 5;
    private static int bossHealthLevel27 = 5;
    private static int bossAttackInterval = 0;
    static int bossHealth = 0;
    private static int bossHitAnim = 0;
    private static int bossTicks = 0;
    /**
     * Attack code read from the current pattern table: 0 volley, 1 drops, 2 ball, 3 charge; -1
     * before any attack has been chosen.
     */
    private static int bossAttack = -1;
    /**
     * Parameter paired with bossAttack; it is a row index into volleyHeights for a volley, into
     * dropTimes and dropHeights for drops, and is handed to the ball as its params[1] for attack
     * 2.
     */
    private static int bossPattern = 0;
    private static int patternRow = 0;
    private static int patternColumn = 0;
    /**
     * Ground level in pixels, captured from the player's y the first time it stands on the ground
     * during the fight; every boss projectile height is measured up from it.
     */
    private static int groundY = 0;
    private static int bossOffsetX = 0;
    private static boolean bossArrived = false;
    private static boolean bossIntroDone = false;
    private static boolean waveSpawned = false;
    private static boolean chargeEffect = false;
    private static boolean chargeFired = false;
    private static boolean bossWasHit = false;
    static boolean bossHit = false;
    static boolean bossDefeated = false;
    static boolean bossFinalHit = false;
    private static boolean hitSoundPlayed = false;
    private static int lastSpawnX = 0;
    private static int bossClock = 0;
    private static int lastAttackClock = 0;
    private static int volleyIndex = 0;
    /**
     * Most recent volley projectile; the next one is launched only once the boss has moved far
     * enough past it.
     */
    private static GameEngine lastProjectile = null;
    private static int projectileOffsetX = 0;
    /**
     * Per volley pattern, one height above groundY in fixed point for each projectile; 10240 and
     * 15360 make the projectile bounce, other heights make it glide at that height.
     */
    private static int[][] volleyHeights = {{5120}, {10240}, {15360}, {10240, 10240}, {15360, 15360},
            {15360, 15360, 15360, 15360, 15360, 15360}, {5120, 30720}, {5120, 5120, 5120}, {20480, 20480},
            {20480, 5120}, {20480, 5120, 20480}, {5120, 5120}, {5120, 12800},
            {5120, 5120, 10240, 5120, 15360, 5120, 10240, 10240}, {20480}};
    /**
     * Per volley pattern and projectile, the distance in pixels the boss must be ahead of the
     * previous projectile before the next is thrown; each row has the same length as the matching
     * volleyHeights row.
     */
    private static int[][] volleySpacing = {{130}, {130}, {130}, {65, 65}, {65, 65}, {20, 20, 20, 20, 20, 20}, {65, 130},
            {130, 40, 40}, {130, 130}, {130, 65}, {130, 85, 85}, {130, 85}, {130, 40},
            {130, 130, 130, 130, 130, 130, 130, 130}, {130}};
    private static int dropIndex = 0;
    private static int dropTicks = 0;
    /**
     * Heights above groundY at which each drop stops falling, indexed by drop pattern and drop
     * index; every row has the same length as the matching dropTimes row.
     */
    private static int[][] dropHeights = {{5120}, {5120, 5120}, {5120, 20480}, {20480}, {5120, 5120, 5120}, {5120, 20480, 5120},
            {20480, 5120}, {5120, 30720}, {5120, 20480}, {5120, 5120, 20480}, {5120, 5120, 5120, 20480, 5120}};
    /**
     * Values of dropTicks at which each drop of a pattern is released; for example pattern 2
     * releases its drops at ticks 0 and 24.
     */
    private static int[][] dropTimes = {{0}, {0, 16}, {0, 24}, {0}, {0, 12, 24}, {0, 20, 40}, {0, 20}, {0, 2}, {0, 20},
            {0, 9, 10}, {0, 20, 40, 70, 90}};
    /**
     * Current boss script chosen in state 0: each row is a sequence of attack codes, patternParams
     * holds the matching parameter for each entry, and a row is only left after the boss has been
     * hit while playing it.
     */
    private static int[][] attackPatterns;
    private static int[][] patternParams;
    private static int[][] level6Attacks = {{0, 0, 0, 0, 0, 3}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3},
            {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}};
    private static int[][] level6Params = {{0, 14, 0, 14, 0, 0}, {0, 14, 14, 14, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 14, 0, 14, 0, 14, 0, 0, 7, 14, 0, 14, 0, 0}};
    private static int[][] level13Attacks = {{0, 0, 0, 1, 2, 0}, {0, 0, 0, 1, 0, 2, 0}, {0, 0, 1, 0, 1, 0, 0, 2, 0},
            {0, 0, 1, 0, 1, 0, 0, 2, 0}};
    private static int[][] level13Params = {{0, 1, 2, 0, 0, 2}, {2, 1, 0, 1, 0, 0, 2}, {0, 1, 0, 2, 0, 0, 11, 0, 2},
            {0, 2, 7, 2, 1, 5, 2, 12, 0}};
    private static int[][] level20Attacks = {{0, 1, 0, 2, 0}, {1, 0, 1, 0, 1, 0, 2, 0}, {1, 0, 0, 0, 0, 1, 0, 0, 3},
            {1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 3}, {1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 3}};
    private static int[][] level20Params = {{13, 0, 4, 0, 2}, {0, 4, 0, 2, 1, 6, 0, 2}, {0, 0, 0, 4, 0, 1, 1, 0, 0},
            {0, 4, 0, 1, 6, 6, 0, 4, 0, 2, 0}, {0, 4, 7, 5, 0, 1, 1, 6, 4, 1, 0}};
    private static int[][] level27Attacks = {{0, 1, 0, 0, 0, 1, 0, 2, 0}, {0, 0, 1, 0, 0, 1, 0, 0, 2, 0},
            {0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0}, {1, 0, 1, 1, 2, 0}, {1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 3},
            {0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 3}};
    private static int[][] level27Params = {{9, 0, 2, 0, 1, 0, 4, 0, 2}, {4, 10, 1, 4, 4, 0, 1, 1, 0, 2},
            {11, 1, 0, 2, 0, 1, 8, 2, 6, 1, 4, 0, 0, 2}, {10, 3, 8, 1, 0, 2}, {0, 0, 4, 7, 4, 6, 1, 2, 5, 11, 0},
            {2, 0, 0, 1, 1, 7, 2, 7, 5, 2, 1, 0, 4, 0, 8, 0, 5, 0}};
    public static boolean debrisSpawned = false;
    private static int dropPattern;
    /**
     * Per-lane counter of the first four updates of a bouncing projectile; a lane is the
     * projectile's index in its volley, and the longest volley row has 8 entries.
     */
    private static int[] bounceCounts = new int[10];
    /**
     * Set by the most recent volley projectile with a bouncing height; all bouncing projectiles
     * read it, even for the parity test that picks their bounce style.
     */
    private static int bounceMode = 0;
    private static boolean bounceHitPlayer = false;
    private static boolean reflected = false;
    /**
     * Result of the last bank deposit: slot 0 holds a tenth of the deposited coins and slot 1 the
     * full amount.
     */
    public static int[] bankedCoins = new int[2];
    /**
     * Re-entry guard for stopAgainstWall.
     */
    private static boolean stopping;
    /**
     * Position before the latest movement sub-step; type 68 compares the player's prevY with its y
     * to tell whether the player is rising, falling or level.
     */
    private int prevX;
    private int prevY;

    public final void setSubState(int subState) {
        this.subState = subState;
    }

    /**
     * Clears the shared entity references and the HUD icon state; every per-type update reads
     * player and boss, so they must be assigned again before update runs.
     */
    static void resetStatics() {
        player = null;
        boss = null;
        probe = null;
        iconState = 0;
    }

    /** Decides whether this entity takes part in the current frame and fills activityFlags. */
    final boolean checkActive() {
        // Outside arena levels, unless allActive is set, an entity that has drifted more than 40
        // percent of the screen width left of the view is removed for good; with a 240 pixel
        // screen that happens once its screen x drops below -96.
        if (!GameScreen.isArenaLevel(GameScreen.level) && !GameScreen.allActive) {
            if (toScreenX(x) + GameConfig.screenWidth * 40 / 100 < 0) {
                world.remove(this);
                return false;
            }
            // Bit 1 of activityFlags means inside activeBox and bit 2 means visible; the flags are
            // rebuilt from zero each time in this branch.
            activityFlags = 0;
            // Types 36 and 37 keep absolute bounds, so their box is tested against viewBox; they
            // count as visible even when their anchor point is outside activeBox.
            if (type == 37 || type == 36) {
                int[] view = GameScreen.viewBox;
                if (bounds[0] <= view[2] && bounds[2] >= view[0] && bounds[1] <= view[3] && bounds[3] >= view[1]) {
                    activityFlags |= 2;
                }
            }
            if (contains(x, y, GameScreen.activeBox)) {
                activityFlags |= 1;
                activityFlags |= 2;
            }
            if (activityFlags != 0) {
                return true;
            }
            return false;
        }
        // On arena levels or with allActive set everything takes part, except type 64, which still
        // has to be inside activeBox.
        if (type == 64 && !contains(x, y, GameScreen.activeBox)) {
            return false;
        }
        activityFlags |= 1;
        activityFlags |= 2;
        return true;
    }

    public static boolean isRising(int rising) {
        if (rising == 1) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive test on both axes; because inRange accepts its limits in either order, a box whose
     * corners are swapped still works.
     */
    public static final boolean contains(int px, int py, int[] box) {
        if (inRange(px, box[0], box[2]) && inRange(py, box[1], box[3])) {
            return true;
        }
        return false;
    }

    /**
     * Both boxes are made absolute by adding each entity's position to its bounds, and the edges
     * are inclusive, so boxes that only touch count as overlapping.
     */
    private static boolean overlaps(GameEngine a, GameEngine b) {
        int aLeft = a.bounds[0] + a.x;
        int aTop = a.bounds[1] + a.y;
        int aRight = a.bounds[2] + a.x;
        int aBottom = a.bounds[3] + a.y;
        int bLeft = b.bounds[0] + b.x;
        int bTop = b.bounds[1] + b.y;
        int bRight = b.bounds[2] + b.x;
        int bBottom = b.bounds[3] + b.y;
        if (aLeft <= bRight && aRight >= bLeft && aTop <= bBottom && aBottom >= bTop) {
            return true;
        }
        return false;
    }

    private boolean containsPlayer() {
        // bounds is passed as an absolute box here, so this answers correctly only for types whose
        // bounds are absolute, such as type 40, which refreshes them first.
        return contains(player.x, player.y, bounds);
    }

    /** Compares the box in a[0..3] with the box in b[4..7]. */
    private static boolean boxesOverlap(int[] a, int[] b) {
        // Edges are inclusive. Callers usually pass scratchBox for both arguments after storeBox
        // and computeWorldBox have filled its two halves, so the two boxes in one array are
        // compared.
        if (a[0] <= b[6] && b[4] <= a[2] && a[1] <= b[7] && b[5] <= a[3]) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive range test with the limits in either order; for example inRange(5, 10, 0) is true
     * and inRange(11, 10, 0) is false.
     */
    public static final boolean inRange(int value, int a, int b) {
        if (a < b) {
            if (value >= a && value <= b) {
                return true;
            }
            return false;
        }
        if (value >= b && value <= a) {
            return true;
        }
        return false;
    }

    /**
     * Same as inRange but widens both ends by tolerance; intersectsSegment uses 40960, that is 160
     * pixels.
     */
    private static boolean inRangeTolerance(int value, int a, int b, int tolerance) {
        if (a < b) {
            if (value >= a - tolerance && value <= b + tolerance) {
                return true;
            }
            return false;
        }
        if (value >= b - tolerance && value <= a + tolerance) {
            return true;
        }
        return false;
    }

    /** Approximates sqrt(dx * dx + dy * dy) with shifts. */
    public static final int approxDistance(int dx, int dy) {
        // Both inputs are made positive, then the larger becomes dx and the smaller minor.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minor;
        if (dx < dy) {
            minor = dx;
            dx = dy;
        } else {
            minor = dy;
        }
        // The shifts sum to (246 * major + 102 * minor) / 256, about 0.96 of the larger plus 0.40
        // of the smaller; for 3 and 4 that is (984 + 306) >> 8 = 5. The whole sum is shifted
        // because addition binds tighter than >>.
        return (dx << 8) + (dx << 3) - (dx << 4) - (dx << 1) + (minor << 7) - (minor << 5) + (minor << 3) - (minor << 1) >> 8;
    }

    GameEngine() {
        bounds = new int[4];
        // type still holds its default 0 at this point, so the branch runs and every entity built
        // this way starts with renderFlags 33554432 and attributes 123.
        if ((type & 0x200000) == 0) {
            renderFlags = 33554432;
            attributes = 123;
        }
        // Without an explicit world the entity belongs to Level.current.
        world = Level.current;
    }

    GameEngine(Level world) {
        bounds = new int[4];
        if ((type & 0x200000) == 0) {
            renderFlags = 33554432;
            attributes = 123;
        }
        this.world = world;
    }

    GameEngine(Level world, int type, int spriteId, int px, int py, short[] spawnParams) {
        // px and py arrive in pixels and are stored in fixed point, so a spawn at pixel 100 gives
        // x = 25600.
        setX(px << 8);
        setY(py << 8);
        sprite = spriteFor(spriteId);
        this.type = type;
        bounds = new int[4];
        int[] values = null;
        // spawnParams is copied into a new int array, so the caller may reuse or change its short
        // array afterwards, as spawnGroup does between parts.
        if (spawnParams != null) {
            values = new int[spawnParams.length];
            for (int i = 0; i < spawnParams.length; i++) {
                values[i] = spawnParams[i];
            }
        }
        // Most cases read values without a null check, so a null spawnParams works only for types
        // that fall through to default, such as the effect type used by spawnEffect.
        switch (this.type) {
            case Integer.MIN_VALUE:
            case 51:
            case 62:
                setFacing(values[0]);
                params = values;
                depth = params[2];
                break;
            case 5:
                depth = values[2];
                setFacing(values[0]);
                setAnimation(values[1], 14);
                // Animations 0 to 2 and 6 to 7 of type 5 are forced to depth 0 whatever the level
                // data asked for.
                if (values[1] >= 0 && values[1] <= 2 || values[1] >= 6 && values[1] <= 7) {
                    depth = 0;
                }
                break;
            case 12:
                depth = values[2];
                setFacing(values[0]);
                setAnimation(values[1], 14);
                break;
            case 32:
                params = values;
                depth = 19;
                break;
            case 35:
                // Swing layout: [0] idle animation, [1] throw strength, [2] player speed saved on
                // grab, [3] sign that flips each swing, [4] set once the player grabs, [5] set
                // once the player jumps off.
                params = new int[6];
                params[0] = values[0];
                params[1] = values[1];
                params[3] = -1;
                params[4] = 0;
                params[5] = 0;
                depth = 19;
                break;
            case 36:
            case 37:
            case 39:
            case 40:
                params = values;
                updateBounds();
                break;
            case 41:
                params = values;
                depth = 19;
                break;
            case 50:
                state = 0;
                params = new int[4];
                // params[0..3] become an absolute rectangle: the top-left corner is the spawn
                // point plus the pixel offset in values[1..2] and the size comes from
                // values[3..4], all in fixed point.
                params[0] = x + (values[1] << 8);
                params[1] = y + (values[2] << 8);
                params[2] = params[0] + (values[3] << 8);
                params[3] = params[1] + (values[4] << 8);
                depth = values[5];
                attributes = 115;
                setFlags(1073741824);
                break;
            case 52:
                state = 0;
                setFacing(values[0]);
                params = values;
                depth = params[2];
                break;
            case 53:
                state = 0;
                params = new int[7];
                params[0] = x + (values[1] << 8);
                params[1] = y + (values[2] << 8);
                params[2] = params[0] + (values[3] << 8);
                params[3] = params[1] + (values[4] << 8);
                params[4] = values[5];
                params[5] = values[6];
                // The speed in values[7] is made negative when the direction in values[5] is 0.
                if (params[5] == 0) {
                    params[6] = -(values[7] << 8);
                } else {
                    params[6] = values[7] << 8;
                }
                depth = values[8];
                break;
            case 54:
                setFacing(values[0]);
                params = new int[values.length];
                System.arraycopy(values, 0, params, 0, values.length);
                state = 0;
                break;
            case 55:
                setFacing(values[0]);
                state = 0;
                params = new int[values.length];
                System.arraycopy(values, 0, params, 0, values.length);
                depth = 30;
                break;
            case 58:
                state = 1;
                params = new int[values.length];
                params[0] = values[0];
                params[1] = values[1];
                params[2] = values[2];
                depth = 19;
                break;
            case 59:
                state = 1;
                params = new int[values.length];
                params[0] = values[0];
                params[1] = values[1];
                params[2] = values[2];
                params[3] = values[3];
                depth = 19;
                break;
            case 60:
                state = 1;
                params = new int[values.length];
                params[0] = values[0];
                params[2] = values[2];
                params[1] = values[1];
                depth = 19;
                break;
            case 61:
                setFacing(values[0]);
                params = new int[4];
                // params has room for 4 entries and values is copied over it; params[2] and [3]
                // are then replaced with the spawn point in pixels.
                System.arraycopy(values, 0, params, 0, values.length);
                depth = -10;
                params[2] = x >> 8;
                params[3] = y >> 8;
                break;
            case 63:
                state = 0;
                params = new int[2];
                params[0] = values[0];
                depth = 30;
                break;
            case 64:
                state = 0;
                params = new int[1];
                // Type 64 keeps its minimum speed in fixed point; updateChaser slows it until it
                // reaches this value.
                params[0] = values[0] << 8;
                depth = 19;
                break;
            case 66:
                state = 0;
                setFacing(values[0]);
                params = new int[5];
                params[0] = x + (values[2] << 8);
                params[1] = y + (values[3] << 8);
                params[2] = params[0] + (values[4] << 8);
                params[3] = params[1] + (values[5] << 8);
                // Bit 0x400000 is added to collisionMode; checkCollision only acts when one of the
                // bits in 0x1ef is set.
                collisionMode |= 0x400000;
                depth = values[6];
                break;
            case 68:
                params = new int[values.length];
                System.arraycopy(values, 0, params, 0, values.length);
                setFacing(params[0]);
                state = 0;
                depth = 19;
                break;
            case 65537:
                // Launcher layout: [0] idle animation, [1] and [2] launch velocity in pixels
                // scaled to 95 percent (40 becomes 38), [3] player animation, [5] player state,
                // [6] setup pending, [7] already fired, [8] cannon mode, [9] id of an aim target,
                // [10] launch mode.
                params = new int[11];
                params[0] = values[1];
                params[1] = values[2] * 95 / 100;
                params[2] = values[3] * 95 / 100;
                params[8] = values[5];
                params[9] = values[6];
                params[10] = values[0];
                setFacing(values[0] % 2);
                params[6] = 1;
                depth = values[4];
                break;
            case 65538:
                setFacing(values[0]);
                params = new int[values.length];
                System.arraycopy(values, 0, params, 0, values.length);
                state = 0;
                setFlags(1073741824);
                collisionMode |= 0x40000;
                break;
            case 65543:
                state = 1;
                setFacing(values[0]);
                // Coin layout: [0] animation, [1] kind (1 worth one coin, 2 worth ten), [2] motion
                // mode, [3] lifetime timer, [4] gravity, [5] bounce state, [6] magnet roll done,
                // [7] collectible group.
                params = new int[8];
                params[0] = values[1];
                params[1] = 0;
                params[2] = 0;
                params[3] = 0;
                params[4] = 256;
                params[5] = 0;
                depth = values[2];
                break;
            case 65545:
                state = 1;
                setFacing(values[0]);
                params = new int[5];
                // Same absolute rectangle as type 50, with params[4] marking whether the object
                // has been knocked away by onHit.
                params[0] = x + (values[2] << 8);
                params[1] = y + (values[3] << 8);
                params[2] = params[0] + (values[4] << 8);
                params[3] = params[1] + (values[5] << 8);
                params[4] = 0;
                depth = values[6];
                break;
            default:
                break;
        }
        // The entity registers itself in its world as the last step, so it is already in the
        // world's list when the constructor returns.
        this.world = world;
        this.world.add(this);
    }

    final void setFlags(int flags) {
        renderFlags |= flags;
    }

    final void clearFlags(int flags) {
        renderFlags &= ~flags;
    }

    final boolean hasFlag(int flags) {
        if ((renderFlags & flags) != 0) {
            return true;
        }
        return false;
    }

    final void setLayer(int layer) {
        // Layers 10 and up set flag 4194304, and odd layers set flag 2097152, the flag that
        // activate sets and the switch triggers read; layer 11 sets both, layer 1 only the second.
        if (layer >= 10) {
            setFlags(4194304);
        } else {
            clearFlags(4194304);
        }
        if ((layer & 1) == 0) {
            clearFlags(2097152);
            return;
        }
        setFlags(2097152);
    }

    /**
     * Sets flag 2097152, which updateSwitchTrigger treats as the switched-on state.
     */
    final void activate() {
        setFlags(2097152);
    }

    private void deactivate() {
        // Clears flags 2097152 and 1073741824; a type 40 camera lock that currently holds the
        // camera also gives it back and restores the saved limits.
        clearFlags(2097152);
        clearFlags(1073741824);
        if (type == 40 && state == 1 && GameScreen.cameraLock == this) {
            GameScreen.cameraLock.state = 0;
            GameScreen.cameraLock = null;
            restoreCameraLimits();
        }
    }

    public final void setFlipped(boolean flipped) {
        if (flipped) {
            setFlags(1);
        } else {
            clearFlags(1);
        }
        updateBounds();
    }

    private void setFacing(int facing) {
        // Flag 1 is the mirrored state; accelerate, setSpeed and collisionSides treat it as facing
        // towards negative x.
        if (facing == 1) {
            setFlags(1);
            return;
        }
        clearFlags(1);
    }

    private int currentFrame() {
        // Clamps the frame to the last one, since frame can reach frameCount() while an animation
        // wraps or has just been switched.
        if (frame >= frameCount()) {
            return frameCount() - 1;
        }
        return frame;
    }

    private void updateFrameOffset() {
        // The sprite's per-frame offset is turned into fixed point and mirrored when flag 1
        // (horizontal) or flag 2 (vertical) is set, so the box follows a flipped frame.
        if (animation >= 0 && currentFrame() >= 0) {
            int index = sprite.animationStarts[animation] + currentFrame();
            offsetX = sprite.frameOffsetX(index) << 8;
            if (hasFlag(1)) {
                offsetX = -offsetX;
            }
            offsetY = sprite.frameOffsetY(index) << 8;
            if (hasFlag(2)) {
                offsetY = -offsetY;
            }
        }
    }

    final int[] updateBounds() {
        // Types 36 and 37 take a box of params[0] by params[1] pixels from their position, type 40
        // an offset rectangle from params[3..6], type 39 one tile square, and every other type
        // with a sprite a box taken from the sprite.
        if (type != 37 && type != 36) {
            if (type == 40) {
                bounds[0] = x + (params[3] << 8);
                bounds[1] = y + (params[4] << 8);
                bounds[2] = bounds[0] + (params[5] << 8);
                bounds[3] = bounds[1] + (params[6] << 8);
            } else if (type == 39) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x + 5120;
                bounds[3] = y + 5120;
            } else if (this.sprite != null) {
                updateFrameOffset();
                // Most types take the sprite's collision box for the current frame, while the
                // listed types and any entity with collisionMode bit 0x80000 take the frame box
                // plus the frame offset instead.
                if (type != 0 && type != 65543 && type != 65538 && type != 65539 && type != 53 && type != 54 && type != 55 && type != 59
                        && type != 35 && type != 60 && type != 32 && type != 51 && type != 68 && (collisionMode & 0x80000) == 0) {
                    this.sprite.getCollisionBox(bounds, Math.max(animation, 0), Math.max(currentFrame(), 0), x, y, this.renderFlags);
                    // The box comes back at the position that was passed in; subtracting that
                    // position leaves offsets from the entity's origin, which the shift below
                    // turns into fixed point.
                    bounds[0] -= x;
                    bounds[2] -= x;
                    bounds[1] -= y;
                    bounds[3] -= y;
                } else {
                    if (GameConfig.boxFromFrames) {
                        this.sprite.getFrameBox(Math.max(animation, 0), Math.max(currentFrame(), 0), 0, bounds, this.renderFlags);
                    }
                    // The frame box is given as corner plus size, so the size is turned into far
                    // edges and the frame offset is added to all four edges.
                    bounds[2] += bounds[0];
                    bounds[3] += bounds[1];
                    bounds[0] -= -(offsetX >> 8);
                    bounds[2] -= -(offsetX >> 8);
                    bounds[1] -= -(offsetY >> 8);
                    bounds[3] -= -(offsetY >> 8);
                }
                bounds[0] <<= 8;
                bounds[2] <<= 8;
                bounds[1] <<= 8;
                bounds[3] <<= 8;
            }
        } else {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x + (params[0] << 8);
            bounds[3] = y + (params[1] << 8);
        }
        return bounds;
    }

    private void computeWorldBox(int[] box) {
        // Fills box with this entity's collision box in absolute fixed-point world coordinates;
        // callers pass scratchBox so the player's box lands in slots 0 to 3 ahead of storeBox(4).
        if (sprite != null) {
            sprite.getCollisionBox(box, Math.max(animation, 0), Math.max(currentFrame(), 0), 0, 0, renderFlags);
            box[0] = x + (box[0] << 8);
            box[2] = x + (box[2] << 8);
            box[1] = y + (box[1] << 8);
            box[3] = y + (box[3] << 8);
        }
    }

    static Sprite spriteFor(int spriteId) {
        // Ids outside 0 to 100 give no sprite; such entities are still updated but draw skips them
        // unless their type is 57.
        if (spriteId >= 0 && spriteId <= 100) {
            return GameScreen.sprites[spriteId];
        }
        return null;
    }

    /** Speeds up or slows down horizontally; 2139062143 means no limit. */
    public final void accelerate(int amount, boolean speedUp, int limit) {
        // An entity already faster than limit in either direction is left alone, so a limit of 768
        // never slows a velocityX of 1000.
        if (limit != 2139062143 && Math.abs(velocityX) > limit) {
            return;
        }
        // Speeding up adds amount in the facing direction; slowing down moves velocityX towards
        // zero and clamps at zero, so it never reverses; facing positive x with 300 and slowing by
        // 512 gives 0, not -212.
        if (speedUp) {
            if (!hasFlag(1)) {
                velocityX += amount;
                if (velocityX < 0) {
                    velocityX = 0;
                }
            } else {
                velocityX -= amount;
                if (velocityX > 0) {
                    velocityX = 0;
                }
            }
        } else if (!hasFlag(1)) {
            velocityX -= amount;
            if (velocityX < 0) {
                velocityX = 0;
            }
        } else {
            velocityX += amount;
            if (velocityX > 0) {
                velocityX = 0;
            }
        }
        // The clamp is symmetric, so the limit also caps speed in the negative direction.
        if (limit != 2139062143) {
            if (velocityX > limit) {
                velocityX = limit;
            }
            if (velocityX < -limit) {
                velocityX = -limit;
            }
        }
    }

    void update() {
        // Entities the level does not allow to update this frame are skipped entirely.
        if (!Level.isUpdatable(this)) {
            return;
        }
        // When checkCollision reports a hit the per-type logic is skipped for this frame.
        if (checkCollision()) {
            return;
        }
        switch (type) {
            case Integer.MIN_VALUE:
                playIdle();
                return;
            case 32:
                updateBank();
                return;
            case 33:
                // Follows the player for 60 updates at 40 pixels to its right and 80 pixels above
                // it, or 40 above while the player has flag 16384, then stays where it was left.
                if (followTicks < 60) {
                    int dy = -20480;
                    if (player.hasFlag(16384)) {
                        dy = -10240;
                    }
                    setX(player.x + 10240);
                    setY(player.y + dy);
                    followTicks++;
                }
                return;
            case 35:
                updateSwing();
                return;
            case 36: {
                // Watches the entity whose id is params[2]; once its origin is inside this zone's
                // absolute box, the entity with id params[3] and the zone itself are removed and
                // the player loses flag 65536.
                GameEngine target = world.findById(params[2]);
                boolean inside = false;
                if (target != null) {
                    if (inRange(target.x, bounds[0], bounds[2]) && inRange(target.y, bounds[1], bounds[3])) {
                        inside = true;
                    }
                }
                if (inside) {
                    if (player.hasFlag(65536)) {
                        player.clearFlags(65536);
                    }
                    world.removeById(params[3]);
                    world.remove(this);
                }
                return;
            }
            case 37:
                updateTrigger();
                return;
            case 39:
                updateSwitchTrigger();
                return;
            case 40: {
                // Camera lock zone: bounds are refreshed every update because x may move. Entering
                // it makes this zone the camera lock, and bits in params[2] choose which limits
                // change: 1 pins the left edge, 4 the right scroll limit, 8 the top.
                updateBounds();
                if (state == 0) {
                    if (containsPlayer()) {
                        state = 1;
                        if (GameScreen.cameraLock != null) {
                            GameScreen.clearCameraLock();
                        }
                        GameScreen.cameraLock = this;
                        int lockFlags;
                        if (((lockFlags = params[2]) & 1) != 0) {
                            GameScreen.lockLeft = x >> 8;
                        }
                        if ((lockFlags & 4) != 0) {
                            // The previous right limit is saved so restoreCameraLimits can put it
                            // back. For a zone at pixel 1000 with params[0] of 240 and a 240 pixel
                            // screen, the limit becomes 1000.
                            GameScreen.savedMaxScroll = GameScreen.maxScroll;
                            GameScreen.setMaxScroll((x >> 8) + params[0] - GameConfig.screenWidth);
                        }
                        if ((lockFlags & 8) != 0) {
                            GameScreen.savedCameraTop = GameScreen.cameraTop;
                            GameScreen.cameraTop = (y >> 8) + params[1] - GameConfig.screenHeight;
                        }
                        return;
                    }
                } else if (state == 1 && !containsPlayer()) {
                    if (GameScreen.cameraLock == this) {
                        GameScreen.clearCameraLock();
                    }
                    restoreCameraLimits();
                    state = 0;
                }
                return;
            }
            case 41:
                collectPowerUp();
                return;
            case 50:
                return;
            case 51:
                updateSpring();
                return;
            case 52:
                return;
            case 55: {
                // Boss that keeps a fixed distance ahead of the player
                if (subState != 17 && subState != 18) {
                    // bossOffsetX starts at 130560 (510 pixels) in state 0 and shrinks by 512 (2
                    // pixels) each update until 43520 (170 pixels), so the boss slides in over 170
                    // updates before bossArrived is set.
                    if (!bossArrived) {
                        if (bossOffsetX > 43520) {
                            bossOffsetX -= 512;
                            setX(player.x + bossOffsetX);
                        } else {
                            setX(player.x + 43520);
                            bossArrived = true;
                        }
                    } else {
                        // After arrival the boss copies the player's velocity and is put back at
                        // 170 pixels ahead every update, except during the charge substates 17 and
                        // 18, where it moves on its own.
                        velocityX = player.velocityX;
                        if (Math.abs(player.x - x) < 43520 || Math.abs(player.x - x) > 43520) {
                            setX(player.x + 43520);
                        }
                    }
                }
                // groundY is taken only once, from the first update with the player on the ground,
                // and state 0 clears it so each new fight captures it again.
                if (groundY == 0 && !Effects.airborne && player.state == 0) {
                    groundY = player.y >> 8;
                }
                switch (state) {
                    case 0: {
                        // State 0 resets every static of the fight, picks the level's attack
                        // tables and health, and then moves to state 1. Other levels leave the
                        // tables as they were. The states are 1 decide, 5 wait for attack, 8
                        // volley, 9 drops, 10 ball, 11 charge, 2 hit, 3 recover, 4 defeat, 6
                        // return to station, 7 final defeat.
                        bossClock = 0;
                        lastAttackClock = 0;
                        waveSpawned = false;
                        bossWasHit = false;
                        bossDefeated = false;
                        lastSpawnX = 0;
                        groundY = 0;
                        bossHealth = bossMaxHealth;
                        bossAttack = -1;
                        bossPattern = 0;
                        bossTicks = 0;
                        patternColumn = 0;
                        patternRow = 0;
                        updateBounds();
                        bossArrived = false;
                        bossIntroDone = false;
                        bossFinalHit = false;
                        hitSoundPlayed = false;
                        bossOffsetX = 130560;
                        // Default timing: an attack becomes due every 30 state-1 updates and
                        // projectiles appear 177 pixels ahead of the player; level 6 uses 33 and
                        // 165.
                        bossAttackInterval = 30;
                        projectileOffsetX = 177;
                        boss.x = -boss.x;
                        switch (GameScreen.level) {
                            case 6:
                                projectileOffsetX = 165;
                                bossAttackInterval = 33;
                                attackPatterns = level6Attacks;
                                patternParams = level6Params;
                                bossMaxHealth = bossHealth = bossHealthLevel6;
                                break;
                            case 13:
                                attackPatterns = level13Attacks;
                                patternParams = level13Params;
                                bossMaxHealth = bossHealth = bossHealthLevel13;
                                break;
                            case 20:
                                attackPatterns = level20Attacks;
                                patternParams = level20Params;
                                bossMaxHealth = bossHealth = bossHealthLevel20;
                                break;
                            case 27:
                                attackPatterns = level27Attacks;
                                patternParams = level27Params;
                                bossMaxHealth = bossHealth = bossHealthLevel27;
                                break;
                            default: {
                                new StringBuffer().append("Don't have SPIN_HIGH_ARRAY for this Level !!!  ")
                                        .append(GameScreen.level).toString();
                                break;
                            }
                        }
                        setFlags(33554432);
                        setAnimation(0, 14);
                        state = 1;
                        subState = 0;
                        return;
                    }
                    case 1: {
                        // State 1 clears the per-attack counters so the next volley, drop or ball
                        // starts at its first entry.
                        chargeFired = false;
                        chargeEffect = false;
                        dropIndex = 0;
                        volleyIndex = 0;
                        dropTicks = 0;
                        lastProjectile = null;
                        boolean attackDue = false;
                        // bossClock counts state-1 updates; an attack is due once
                        // bossAttackInterval of them have passed since the last one, for example
                        // every 30th update by default.
                        if (++bossClock - lastAttackClock >= bossAttackInterval) {
                            lastAttackClock = bossClock;
                            attackDue = true;
                        }
                        // Running out of health from any path leads to the defeat sequence: state
                        // 4 with animation 2 held, music stopped and sound 12.
                        if (bossHealth <= 0) {
                            state = 4;
                            setAnimation(2, 128);
                            GameScreen.stopMusic();
                            GameScreen.playSound(12);
                        } else {
                            // While a non-idle animation is still playing the boss waits in state
                            // 1, leaving the switch without resetting subState.
                            if (!isLastFrame() && animation != 0) {
                                break;
                            }
                            setAnimation(0, 14);
                            if (attackDue) {
                                state = 5;
                            }
                        }
                        subState = 0;
                        return;
                    }
                    case 2:
                        // State 2 plays the hit animation chosen by onHit (19 for a stomp, 22 for
                        // a reflected ball, 26 for the last blow on level 27) while being pushed
                        // forward at 1700.
                        if (animation == 26 && currentFrame() == 19) {
                            GameScreen.playSound(12);
                        }
                        if (!hitSoundPlayed) {
                            GameScreen.playSound(15);
                            hitSoundPlayed = true;
                        }
                        bossWasHit = true;
                        if (bossHitAnim == 26) {
                            bossFinalHit = true;
                        }
                        setAnimation(bossHitAnim, 128);
                        velocityX = 1700;
                        if (currentFrame() == 0) {
                            spawnEffect(1073741824, 29, 23, x >> 8, y >> 8, 30);
                        }
                        if (animation == 26 && currentFrame() == frameCount() - 1) {
                            velocityX = 0;
                        }
                        // When the hit animation ends, the boss is shifted by the sprite's own
                        // displacement between the first and last frame so the recovery animation
                        // starts where the hit one ended; on level 27 with no health left it goes
                        // to state 7 instead.
                        if (isLastFrame()) {
                            if (GameScreen.level == 27 && bossHealth == 0) {
                                setAnimation(25, 14);
                                state = 7;
                            } else {
                                Sprite bossSprite = GameScreen.sprites[29];
                                int dx = bossSprite.frameX(bossHitAnim, frameCount() - 1) - bossSprite.frameX(bossHitAnim, 0);
                                int dy = bossSprite.frameY(bossHitAnim, frameCount() - 1) - bossSprite.frameY(bossHitAnim, 0);
                                setX(x + (dx << 8));
                                setY(y + (dy << 8));
                                setAnimation(18, 128);
                                state = 3;
                                bossHit = false;
                                debrisSpawned = false;
                            }
                        }
                        // At one fifth of the hit animation, for example frame 4 of 20, coins
                        // burst from the boss's displaced position; debrisSpawned keeps spawnBurst
                        // to a single burst per hit until the hit animation finishes.
                        if (currentFrame() == frameCount() / 5 && (GameScreen.level != 27 || bossHealth != 0)) {
                            Sprite bossSprite = GameScreen.sprites[29];
                            int dx = bossSprite.frameX(bossHitAnim, currentFrame()) - bossSprite.frameX(bossHitAnim, 0);
                            int dy = bossSprite.frameY(bossHitAnim, currentFrame()) - bossSprite.frameY(bossHitAnim, 0);
                            spawnBurst(x + (dx << 8), y + (dy << 8));
                            debrisSpawned = true;
                            return;
                        }
                        break;
                    case 3:
                        // State 3 is recovery; after its animation the boss flies back to its
                        // station through charge substate 18.
                        if (bossHealth <= 0) {
                            state = 4;
                            setAnimation(2, 128);
                            GameScreen.stopMusic();
                            GameScreen.playSound(12);
                            return;
                        }
                        if (subState == 17) {
                            velocityX = 1500;
                        }
                        if (isLastFrame()) {
                            state = 11;
                            subState = 18;
                            return;
                        }
                        break;
                    case 4:
                        // Defeat plays animation 2 then 3, and the end of animation 3 removes the
                        // boss and finishes the level.
                        if (isLastFrame() && animation == 2) {
                            setAnimation(3, 128);
                        }
                        bossDefeated = true;
                        if (isLastFrame() && animation == 3) {
                            boss.world.remove(this);
                            GameScreen.levelEnded = true;
                            GameScreen.finishLevel();
                        }
                        // During a charge the defeated boss keeps moving, matching the player's
                        // speed when followPlayer is set and 1700 otherwise.
                        if (subState == 17) {
                            velocityX = Level.followPlayer ? player.velocityX : 1700;
                            return;
                        }
                        break;
                    case 5:
                        // bossTicks is reset only in state 0, so only the first attack of a fight
                        // waits for the 320 - interval threshold (287 on level 6); later visits to
                        // state 5 attack at once.
                        bossTicks++;
                        // The intro animation 21 plays once, after arrival and once the idle
                        // animation has finished a cycle.
                        if (!bossIntroDone && bossArrived && animation == 0 && animationFinished) {
                            setAnimation(21, 128);
                        }
                        if (animation == 21 && animationFinished) {
                            setAnimation(0, 14);
                            bossIntroDone = true;
                        }
                        if (bossTicks > 320 - bossAttackInterval) {
                            // The next entry of the current pattern row is read. At the end of a
                            // row the column wraps to 0, and the row advances only if the boss was
                            // hit since the last advance; the last row repeats.
                            if ((player.x >> 8) - player.world.cameraX < 8300) {
                                if (patternColumn == attackPatterns[patternRow].length) {
                                    patternColumn = 0;
                                    if (patternRow < attackPatterns.length - 1 && bossWasHit) {
                                        patternRow++;
                                        bossWasHit = false;
                                    }
                                }
                                bossAttack = attackPatterns[patternRow][patternColumn];
                                bossPattern = patternParams[patternRow][patternColumn];
                                patternColumn++;
                                // Attack 0 starts a volley (state 8), 1 the drop sequence (state
                                // 9, substate 12), 2 the ball (state 10), 3 the charge (state 11,
                                // substate 15) with the boss starting to move down at 2560.
                                if (bossAttack != -1) {
                                    if (bossAttack == 0) {
                                        setAnimation(9, 14);
                                        state = 8;
                                        subState = 0;
                                        return;
                                    }
                                    if (bossAttack == 1) {
                                        setAnimation(10, 128);
                                        state = 9;
                                        subState = 12;
                                        return;
                                    }
                                    if (bossAttack == 2) {
                                        setAnimation(9, 128);
                                        state = 10;
                                        subState = 0;
                                        return;
                                    }
                                    if (bossAttack == 3) {
                                        setAnimation(4, 128);
                                        state = 11;
                                        subState = 15;
                                        velocityY = 2560;
                                        return;
                                    }
                                }
                            }
                            break;
                        }
                        // waveSpawned is cleared only in state 0, so this path spawns coins at
                        // most once per fight, and spawnAheadItems itself also needs 1200 pixels
                        // since the last wave.
                        if (!waveSpawned && spawnAheadItems()) {
                            waveSpawned = true;
                            return;
                        }
                        break;
                    case 6:
                        // State 6 holds the boss at its station, 170 pixels ahead and 140 above
                        // ground, until it is 300 pixels past the last wave; adding 25 to
                        // bossClock then brings the next attack closer, after 5 updates with an
                        // interval of 30.
                        x = player.x + 43520;
                        y = (groundY - 140) << 8;
                        if (movedFarEnough()) {
                            bossClock += 25;
                            state = 1;
                            return;
                        }
                        break;
                    case 7:
                        bossDefeated = true;
                        GameScreen.finishLevel();
                        break;
                    case 8:
                        // Throws a volley of bouncing projectiles
                        if (lastProjectile == null || x - lastProjectile.x > volleySpacing[bossPattern][volleyIndex] << 8) {
                            setFrameIndex(2);
                            short[] spawn = new short[4];
                            short height;
                            // Heights 10240 and 15360 select bounce mode 1 and 2; the static
                            // bounceMode then affects every bouncing projectile still in flight.
                            if ((height = (short) volleyHeights[bossPattern][volleyIndex]) == 10240) {
                                bounceMode = 1;
                            } else if (height == 15360) {
                                bounceMode = 2;
                            }
                            // Spawn data for type 59: [0] animation 13, [1] lane (index in the
                            // volley), [2] speed by difficulty, [3] height.
                            spawn[1] = (short) volleyIndex;
                            spawn[2] = (short) bossProjectileSpeed();
                            spawn[0] = 13;
                            spawn[3] = height;
                            // Projectiles appear projectileOffsetX pixels ahead of the player and
                            // 104 pixels above ground (154 - 50).
                            int spawnX = (player.x >> 8) + projectileOffsetX;
                            int spawnY = groundY - 154;
                            GameEngine projectile;
                            (projectile = new GameEngine(boss.world, 59, 29, spawnX, spawnY + 50, spawn)).setFlags(-1073741824);
                            projectile.velocityX = bossProjectileSpeed();
                            projectile.velocityY = 10240;
                            projectile.depth = 18;
                            lastProjectile = projectile;
                            projectile.setFlags(2097152);
                            GameScreen.playSound(13);
                            volleyIndex++;
                        }
                        // The volley ends once every height in the pattern row has been thrown.
                        if (volleyIndex >= volleyHeights[bossPattern].length) {
                            state = 1;
                            return;
                        }
                        break;
                    case 9:
                        switch (subState) {
                            case 12:
                                // Drop sequence: animation 10 opens, 11 releases the drops, 12
                                // closes, and the boss then returns to state 1.
                                if (animation == 10 && isLastFrame()) {
                                    setAnimation(11, 128);
                                    subState = 13;
                                    return;
                                }
                                break;
                            case 13:
                                if (animation == 11 && isLastFrame()) {
                                    // dropTicks counts updates while animation 11 sits on its last
                                    // frame; a drop is released when it equals the next entry of
                                    // dropTimes, so pattern 4 releases at ticks 0, 12 and 24.
                                    if (dropTicks == dropTimes[bossPattern][dropIndex]) {
                                        short[] spawn;
                                        (spawn = new short[4])[0] = 0;
                                        spawn[1] = (short) dropIndex;
                                        spawn[2] = (short) bossProjectileSpeed();
                                        GameEngine drop;
                                        (drop = new GameEngine(boss.world, 58, 3, x >> 8, (y >> 8) + 60, spawn)).setFlags(-1073741824);
                                        drop.setFlags(2097152);
                                        GameScreen.playSound(13);
                                        dropIndex++;
                                    }
                                    dropTicks++;
                                    if (dropIndex >= dropTimes[bossPattern].length) {
                                        setAnimation(12, 128);
                                        subState = 14;
                                        return;
                                    }
                                }
                                break;
                            case 14:
                                if (animation == 12 && isLastFrame()) {
                                    state = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 10:
                        // chargeEffect makes every draw call paint the charge effect at the boss;
                        // state 1 turns it off again.
                        chargeEffect = true;
                        // The ball is thrown once, when animation 9 reaches frame 3; chargeFired
                        // stops a second throw while that frame lasts for several updates.
                        if (currentFrame() == 3 && !chargeFired) {
                            chargeFired = true;
                            short[] spawn;
                            (spawn = new short[4])[0] = 20;
                            // bossPattern becomes the ball's params[1]; an even value makes it
                            // bounce, an odd value makes it roll at 80 pixels above ground.
                            spawn[1] = (short) bossPattern;
                            spawn[2] = (short) bossProjectileSpeed();
                            int spawnX = player.x + 43520 >> 8;
                            int spawnY = groundY - 140;
                            GameEngine ball;
                            (ball = new GameEngine(boss.world, 60, 29, spawnX, spawnY, spawn)).setFlags(-1073741824);
                            ball.velocityX = bossProjectileSpeed();
                            ball.velocityY = 5120;
                            ball.depth = 18;
                            ball.setFlags(2097152);
                            GameScreen.playSound(13);
                        }
                        if (isLastFrame()) {
                            state = 1;
                            return;
                        }
                        break;
                    case 11:
                        switch (subState) {
                            case 15:
                                // Substate 15 descends, starting at 2560 and losing 20 each
                                // update, until the boss is within 10000 units (about 39 pixels)
                                // of the ground, then stops and plays sound 14.
                                if (y >= (groundY << 8) - 10000) {
                                    velocityY = 0;
                                    subState = 16;
                                    GameScreen.playSound(14);
                                    return;
                                }
                                velocityY -= 20;
                                return;
                            case 16:
                                // Substate 16 plays the landing animation and then starts the
                                // charge towards the player at -3000.
                                setAnimation(6, 128);
                                if (animation == 6 && isLastFrame()) {
                                    velocityX = -3000;
                                    subState = 17;
                                    // On one specific device name the charge sound is played again
                                    // here.
                                    if (GameScreen.deviceName.toUpperCase().indexOf("NOKIAX2-00") > -1) {
                                        GameScreen.playSound(14);
                                        return;
                                    }
                                }
                                break;
                            case 17: {
                                setAnimation(7, 14);
                                // Substate 17 holds the boss nearly still (velocityX 1) until the
                                // player has reached or passed it, so contact comes from the
                                // player's own motion.
                                if (x <= player.x) {
                                    velocityX = 0;
                                    subState = 18;
                                } else {
                                    velocityX = 1;
                                }
                                updateBounds();
                                player.updateBounds();
                                if (player.state != 20 && overlaps(this, player)) {
                                    velocityX = 0;
                                    subState = 18;
                                    boolean stomped;
                                    // Contact counts as a stomp only if the player is moving
                                    // vertically or, on armored levels, is in animation 137 or
                                    // 138; the boss's bottom is then cut to its origin so only its
                                    // upper part counts.
                                    if (player.velocityY == 0 && (!GameScreen.isArmoredLevel(GameScreen.level) || player.animation != 137 && player.animation != 138)) {
                                        stomped = false;
                                    } else {
                                        bounds[3] = 0;
                                        stomped = overlaps(this, player);
                                    }
                                    // A stomp hurts the boss and keeps substate 17 so the hit
                                    // state plays; otherwise the player is hurt and the boss
                                    // returns to its station.
                                    if (stomped) {
                                        GameScreen.playSound(15);
                                        boss.onHit(player, 1);
                                        subState = 17;
                                        return;
                                    }
                                    player.onHit(this, 0);
                                    return;
                                }
                                break;
                            }
                            case 18:
                                // Substate 18 climbs at 250 more per update and speeds up
                                // horizontally by 150 until it is back at the station, then takes
                                // state 1 if no wave spawned and it is far enough past the last
                                // wave, or state 6.
                                velocityY -= 250;
                                if (x >= player.x + 43520) {
                                    velocityX = 1000;
                                } else {
                                    velocityX += 150;
                                }
                                if (y <= (groundY - 140) << 8) {
                                    velocityY = 0;
                                }
                                if (x >= player.x + 43520 && y <= (groundY - 140) << 8) {
                                    x = player.x + 43520;
                                    y = (groundY - 140) << 8;
                                    if (!spawnAheadItems() && movedFarEnough()) {
                                        state = 1;
                                        break;
                                    }
                                    state = 6;
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            }
            case 58: {
                switch (state) {
                    case 1:
                        // A new drop falls at 2560 and takes its target height row from the boss's
                        // current pattern.
                        setFlags(33554432);
                        setAnimation(1, 14);
                        dropPattern = bossPattern;
                        velocityX = params[2];
                        velocityY = 2560;
                        state = 2;
                        return;
                    case 2:
                        // Once it reaches groundY minus its height the drop stops falling and,
                        // after animation 1 ends, switches to its rolling animation.
                        if (y >= (groundY << 8) - dropHeights[dropPattern][params[1]]) {
                            velocityY = 0;
                            if (animation == 1 && animationFinished) {
                                setAnimation(params[0], 14);
                                state = 4;
                                return;
                            }
                        }
                        break;
                    case 4:
                        // Rolling entities are not on a path, so setSpeed sets velocityX to -128,
                        // or +128 when flipped, every update.
                        setSpeed(-128, true);
                        if (x < GameScreen.viewBox[0]) {
                            state = 32;
                        }
                        // The drop hurts the player on contact unless the player is in state 19 or
                        // 20, and is removed once it has passed the left edge of the view.
                        if (player.state != 20 && player.state != 19 && overlaps(this, player)) {
                            player.onHit(this, 0);
                            return;
                        }
                        break;
                    case 32:
                        boss.world.remove(this);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 59: {
                int lane = params[1];
                switch (state) {
                    case 1:
                        bounceHitPlayer = false;
                        // A bouncing projectile clears its lane counter on its first update so its
                        // first four updates are spent dropping to the bounce height.
                        if (params[3] == 10240 || params[3] == 15360) {
                            bounceCounts[lane] = 0;
                        }
                        setFlags(33554432);
                        setAnimation(params[0], 14);
                        state = 4;
                        attributes = 18;
                        return;
                    case 4: {
                        if (!inRange(x, GameScreen.viewBox[0], GameScreen.viewBox[2])) {
                            state = 32;
                        }
                        int height;
                        // Gliding projectiles fall to groundY minus their height, then fly at
                        // params[2] - 2304.
                        if ((height = params[3]) != 10240 && height != 15360) {
                            if (y >= (groundY << 8) - height) {
                                velocityY = 0;
                                velocityX = params[2] - 2304;
                            }
                        } else {
                            // Both bouncing heights act as 10240. Even bounce modes double it
                            // (20480) with gravity 512 and jump -5600; odd modes halve it (5120)
                            // with gravity 1024 and jump -5000.
                            if (height == 15360) {
                                height = 10240;
                            }
                            int bounceHeight;
                            int gravity;
                            int jumpSpeed;
                            if (bounceMode % 2 == 0) {
                                bounceHeight = height << 1;
                                gravity = 512;
                                jumpSpeed = -5600;
                            } else {
                                bounceHeight = height / 2;
                                gravity = 1024;
                                jumpSpeed = -5000;
                            }
                            if (bounceCounts[lane] < 4) {
                                bounceCounts[lane]++;
                                if (y >= (groundY << 8) - bounceHeight) {
                                    velocityX = params[2] - 1792;
                                    velocityY = 0;
                                }
                            } else {
                                // After the first four updates the projectile falls under gravity
                                // and jumps again each time it hits a floor or ceiling tile; 768
                                // is added to the jump speed.
                                if (hitVertical()) {
                                    velocityY = jumpSpeed;
                                    velocityY += 768;
                                    velocityX = params[2] - 2304;
                                }
                                velocityY += gravity;
                            }
                        }
                        // bounceHitPlayer is static, so once any volley projectile has hurt the
                        // player none hurts it again until another projectile is spawned or
                        // removed.
                        if (player.state != 20 && overlaps(this, player) && !bounceHitPlayer) {
                            bounceHitPlayer = true;
                            player.onHit(this, 0);
                        }
                        if (player.state != 20 && overlaps(this, player)) {
                            velocityX = 0;
                        }
                        // While the player is in state 20 every projectile stops where it is.
                        if (player.state == 20) {
                            velocityX = 0;
                            velocityY = 0;
                            return;
                        }
                        break;
                    }
                    case 32:
                        boss.world.remove(this);
                        bounceHitPlayer = false;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 60: {
                // Ball that the player can knock back at the boss
                switch (state) {
                    case 1:
                        reflected = false;
                        setFlags(33554432);
                        setAnimation(params[0], 14);
                        state = 4;
                        attributes = 18;
                        return;
                    case 4: {
                        // The ball is removed once its origin is outside viewBox.
                        if (!contains(x, y, GameScreen.viewBox)) {
                            state = 32;
                        }
                        // Even params[1] bounces off tiles with jump -7900 + 768 and gravity 1024;
                        // odd params[1] falls to 80 pixels above ground and rolls.
                        if (params[1] % 2 == 0) {
                            if (hitVertical()) {
                                velocityY = -7900;
                                velocityY += 768;
                                velocityX = params[2] - 1792;
                            }
                            velocityY += 1024;
                        } else if (y >= (groundY << 8) - 20480) {
                            velocityY = 0;
                            velocityX = params[2] - 1792;
                        }
                        boss.updateBounds();
                        updateBounds();
                        int ballX = x;
                        int ballY = y;
                        int bossX = boss.x;
                        int bossY = boss.y;
                        // The player knocks the ball back by touching it while moving vertically
                        // or in the armored attack animations; the new velocity points from the
                        // ball at the boss, 40 times the sine values, plus the boss's own speed so
                        // it can catch up.
                        if (player.state != 20 && overlaps(this, player) && (player.velocityY != 0 || GameScreen.isArmoredLevel(GameScreen.level) && (player.animation == 137 || player.animation == 138))) {
                            reflected = true;
                            int angle = BaseCanvas.angleOf(bossX - ballX, ballY - bossY);
                            int vx = 40 * BaseCanvas.sin(angle);
                            int vy = 40 * -BaseCanvas.sin(BaseCanvas.quarterTurn - angle);
                            velocityX = vx + boss.velocityX;
                            velocityY = vy;
                            GameScreen.playSound(15);
                        }
                        // A reflected ball that reaches the boss hurts it with damage 1 and
                        // bounces back; the sleep blocks the calling thread for 100 ms between the
                        // two sounds.
                        if (reflected && overlaps(this, boss)) {
                            boss.onHit(this, 1);
                            velocityX = -velocityX;
                            try {
                                GameScreen.playSoundNow(16);
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            GameScreen.playSound(15);
                        } else if (player.state != 20 && overlaps(this, player) && !reflected) {
                            player.onHit(this, 0);
                            velocityY = -5120;
                            velocityX = 0;
                        }
                        if (player.state == 20) {
                            velocityX = 0;
                            velocityY = 0;
                            return;
                        }
                        break;
                    }
                    case 32:
                        boss.world.remove(this);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 61:
                playIdle();
                return;
            case 64:
                updateChaser();
                break;
            case 68:
                if (!GameScreen.timeAttack || GameScreen.timeLeft > 0L) {
                    // The palette follows item 2, so this entity changes colour while that item
                    // runs.
                    if (isItemActive(2)) {
                        this.sprite.setPalette(1);
                    } else {
                        this.sprite.setPalette(0);
                    }
                    if (player.isOnGround()) {
                        lastGroundedX = player.x;
                    }
                    switch (state) {
                        case 0: {
                            setFlags(33554432);
                            // Spring direction depends on the level's theme
                            int direction = params[1];
                            // Animations follow the level theme; for example params[1] of 1
                            // becomes 2 on ice levels and 11 on sky levels, the sky check winning
                            // when both apply. The chosen value is written back so later states
                            // compare against it.
                            switch (params[1]) {
                                case 0:
                                    if (!GameScreen.isIceLevel(GameScreen.level) && !GameScreen.isSkyLevel(GameScreen.level)) {
                                        break;
                                    }
                                    direction = 3;
                                    break;
                                case 1:
                                    if (GameScreen.isIceLevel(GameScreen.level)) {
                                        direction = 2;
                                    }
                                    if (GameScreen.isSkyLevel(GameScreen.level)) {
                                        direction = 11;
                                    }
                                    break;
                                case 2:
                                    if (GameScreen.isSkyLevel(GameScreen.level)) {
                                        direction = 11;
                                    }
                                    if (!GameScreen.isJungleLevel(GameScreen.level) && !GameScreen.isCaveLevel(GameScreen.level)) {
                                        break;
                                    }
                                    direction = 1;
                                    break;
                                case 3:
                                    if (!GameScreen.isJungleLevel(GameScreen.level) && !GameScreen.isCaveLevel(GameScreen.level)) {
                                        break;
                                    }
                                    direction = 0;
                                    break;
                                case 4:
                                    if (GameScreen.isSkyLevel(GameScreen.level)) {
                                        direction = 10;
                                    }
                                    break;
                                case 10:
                                    if (!GameScreen.isSkyLevel(GameScreen.level)) {
                                        direction = 4;
                                    }
                                    break;
                                case 11:
                                    if (GameScreen.isIceLevel(GameScreen.level)) {
                                        direction = 2;
                                    }
                                    if (!GameScreen.isJungleLevel(GameScreen.level) && !GameScreen.isCaveLevel(GameScreen.level)) {
                                        break;
                                    }
                                    direction = 1;
                                    break;
                                default:
                                    break;
                            }
                            params[1] = direction;
                            setAnimation(params[1], 14);
                            // params[2] and params[3] are pixel velocities converted to fixed
                            // point.
                            velocityX = params[2] << 8;
                            setVelocityY(params[3] << 8);
                            state = 1;
                            return;
                        }
                        case 1: {
                            updateBounds();
                            if (player.state != 20 && player.state != 19 && overlaps(this, player)) {
                                // The player takes no part in the fight, and the entity is simply
                                // defeated, while swinging, shielded, or on an armored level in
                                // animation 137 or 138 while charging but not yet charged.
                                if (!swinging && !player.isShielded() && (!GameScreen.isArmoredLevel(GameScreen.level) || player.animation != 138 && player.animation != 137 || Effects.charged || !Effects.charging)) {
                                    // Player subState bit 0x100 defeats the entity outright.
                                    if ((player.subState & 0x100) != 0) {
                                        state = 2;
                                    } else if (player.velocityY <= 0 && ((GameEngine) player).prevY >= player.y
                                            && (player.velocityY >= 0 && ((GameEngine) player).prevY <= player.y || lastGroundedX >= x - 10000)) {
                                        if (player.velocityY >= 0 && ((GameEngine) player).prevY <= player.y) {
                                            player.onHit(this, 0);
                                            state = 3;
                                            player.setY(y - (bounds[3] - bounds[1]) / 2);
                                        } else {
                                            state = 2;
                                        }
                                    } else {
                                        // Any other contact, such as falling onto it, bounces the
                                        // player off its top and defeats it.
                                        Effects.bounceY = y;
                                        player.bounce();
                                        player.setY(y - (bounds[3] - bounds[1]) / 2);
                                        state = 2;
                                    }
                                } else {
                                    if (!swinging && GameScreen.isArmoredLevel(GameScreen.level)) {
                                        Effects.comboCount = 0;
                                    }
                                    state = 2;
                                }
                                // Each defeat adds 1 to player.params[8], or 2 while item 2 runs.
                                if (state == 2) {
                                    if (isItemActive(2)) {
                                        player.params[8] += 2;
                                        return;
                                    }
                                    player.params[8]++;
                                    return;
                                }
                            }
                            break;
                        }
                        case 2:
                            // The defeat animation 7 starts once and the entity is removed when it
                            // finishes.
                            if (animation == params[1]) {
                                setAnimation(7, 14);
                            }
                            if (isAnimationFinished()) {
                                world.remove(this);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 65537:
                // Launcher that fires the player off in a set direction
                if (player.state != 20) {
                    // params[6] is set only by the constructor, so this setup runs on the first
                    // update only; it chooses the player animation in params[3].
                    if (params[6] == 1) {
                        if (player.hasFlag(65536)) {
                            player.clearFlags(65536);
                        }
                        setAnimation(params[0], 0);
                        params[6] = 0;
                        params[7] = 0;
                        params[5] = 16;
                        if (params[0] >= 0 && params[0] <= 3) {
                            params[3] = 133;
                        } else if (params[0] >= 4 && params[0] <= 15 || params[0] == 16 || params[0] == 17) {
                            // Cannons choose the player animation from the signs of the launch
                            // vector: upward gives 57 or, when aiming left, 59; level gives 56 or
                            // 60; downward gives 61, 62 or 63 for left, straight and right.
                            if (params[8] == 1) {
                                int dirX = params[1];
                                int dirY;
                                if ((dirY = params[2]) < 0) {
                                    if (dirX < 0) {
                                        params[3] = 59;
                                    } else if (dirX == 0) {
                                        params[3] = 57;
                                    } else if (dirX > 0) {
                                        params[3] = 57;
                                    }
                                } else if (dirY == 0) {
                                    if (dirX < 0) {
                                        params[3] = 60;
                                    } else if (dirX == 0) {
                                        params[3] = 56;
                                    } else if (dirX > 0) {
                                        params[3] = 56;
                                    }
                                } else if (dirY > 0) {
                                    if (dirX < 0) {
                                        params[3] = 61;
                                    } else if (dirX == 0) {
                                        params[3] = 62;
                                    } else if (dirX > 0) {
                                        params[3] = 63;
                                    }
                                }
                            } else if (params[0] != 16 && params[0] != 17) {
                                params[3] = 134;
                            } else {
                                params[3] = 133;
                            }
                        }
                    }
                    if (this.sprite != null) {
                        // Bounds are refreshed as offsets without snapping, since overlaps adds
                        // the position later.
                        this.sprite.getCollisionBox(bounds, Math.max(animation, 0), Math.max(currentFrame(), 0), 0, 0, renderFlags);
                        bounds[0] <<= 8;
                        bounds[2] <<= 8;
                        bounds[1] <<= 8;
                        bounds[3] <<= 8;
                    }
                    if (overlaps(player, this) && !Level.launchersMuted) {
                        // Over tile 2 with item 5 active the launcher only gives the player a
                        // small hop of -10240.
                        if (onSpecialTile() && isItemActive(5)) {
                            GameScreen.playSound(19);
                            player.setVelocityY(-10240);
                            return;
                        }
                        // params[7] is set after the launch and nothing in this class clears it,
                        // so this block runs once per launcher; it first resets the player's air
                        // moves.
                        if (params[7] == 0) {
                            Effects.doubleJumped = false;
                            Effects.dashing = false;
                            Effects.gliding = false;
                            Effects.charged = false;
                            Effects.charging = false;
                            Effects.airborne = false;
                            Effects.airTime = 0;
                            Effects.comboCount = 0;
                            GameScreen.aimedLaunch = false;
                            if (params[0] >= 4 && params[0] <= 15) {
                                GameScreen.playSound(25);
                            } else {
                                GameScreen.playSound(19);
                            }
                            player.setX(x);
                            player.setY(y);
                            // params[10] picks how velocity is applied: 0 or 1 set both axes, 4
                            // and up set the vertical speed and either replace (5) or add to the
                            // horizontal one, and 2 or 3 add to the vertical speed, which the
                            // check further down then sets to 0.
                            if (params[10] <= 1) {
                                player.velocityX = params[1] << 8;
                                player.setVelocityY(params[2] << 8);
                            } else if (params[10] >= 4) {
                                player.setVelocityY(params[2] << 8);
                                if (params[10] == 5) {
                                    player.velocityX = params[1] << 8;
                                    GameScreen.launchReset = true;
                                } else {
                                    player.velocityX += params[1] << 8;
                                    GameScreen.launchBoost = true;
                                    swinging = false;
                                }
                                GameScreen.launchLocked = false;
                                GameScreen.launchGlide = false;
                            } else {
                                player.setVelocityY(player.velocityY + (params[2] << 8));
                            }
                            int stateFlags;
                            // Cannon launches lock the player's launch state and enter state
                            // params[5] with flags 256; others use flags 16.
                            if (params[8] == 1) {
                                GameScreen.launchedByCannon = true;
                                GameScreen.launchGlide = false;
                                GameScreen.launchBoost = false;
                                GameScreen.launchLocked = true;
                                stateFlags = 256;
                            } else {
                                stateFlags = 16;
                            }
                            if (params[10] > 1 && params[10] < 4) {
                                player.setVelocityY(0);
                            }
                            // Animation 15 grants item 10 for 3000 and shows player animation 56.
                            if (params[0] == 15) {
                                applyItem(10, 3000);
                                player.setAnimation(56, 6);
                            }
                            GameEngine target;
                            // With a target id in params[9], the launch aims at that entity at
                            // speed 28, 29 or 30 by difficulty. dy is flipped before angleOf
                            // because y grows downward, and the sine result is negated back to
                            // screen direction.
                            if (params[9] > 0 && (target = player.world.findById(params[9])) != null) {
                                int fromX = x;
                                int fromY = y;
                                int toX = target.x;
                                int toY = target.y;
                                int dx = toX - fromX;
                                int dy = fromY - toY;
                                int speed = 30;
                                if (Effects.difficulty == 0) {
                                    speed = 28;
                                } else if (Effects.difficulty == 1) {
                                    speed = 29;
                                }
                                int angle = BaseCanvas.angleOf(dx, dy);
                                int vx = speed * BaseCanvas.sin(angle);
                                int vy = speed * -BaseCanvas.sin(BaseCanvas.quarterTurn - angle);
                                player.velocityX = vx;
                                player.velocityY = vy;
                                GameScreen.aimedLaunch = true;
                            }
                            player.setState(params[5], stateFlags);
                            if (GameScreen.introStage > 0) {
                                player.setAnimation(57, 6);
                            } else {
                                player.setAnimation(params[3], 6);
                            }
                            params[7] = 1;
                        }
                    }
                    // With launchers muted the launcher only plays its sound on contact.
                    if (overlaps(player, this) && Level.launchersMuted) {
                        if (params[3] != 133 && params[0] >= 4 && params[0] <= 15) {
                            GameScreen.playSound(25);
                        } else {
                            GameScreen.playSound(19);
                        }
                    }
                    // Once a one-shot animation ends, the launcher returns to its idle animation
                    // params[0].
                    if (this.animationFinished && animation != params[0]) {
                        setAnimation(params[0], 0);
                    }
                }
                return;
            case 65538: {
                switch (state) {
                    case 0:
                        setAnimation(params[1], 0);
                        state = 1;
                        collisionMode |= 0x40000;
                        return;
                    case 1:
                        ((GameEngine) player).computeWorldBox(scratchBox);
                        storeBox(4);
                        // Kind 5 can be hit here only by the armored attack animations.
                        if (params[1] == 5 && (!GameScreen.isArmoredLevel(GameScreen.level) || player.animation != 137 && player.animation != 138)) {
                            return;
                        }
                        if (boxesOverlap(scratchBox, scratchBox) && playerAttackingFacing()) {
                            onHit(player, 0);
                            return;
                        }
                        // The hit animation params[1] + 1 is started by onHit; when it ends the
                        // entity shows animation 2 and is removed once it leaves activeBox.
                        if (animationFinished && animation == params[1] + 1) {
                            state = 3;
                            setAnimation(2, 0);
                            return;
                        }
                        break;
                    case 3:
                        if (!contains(x, y, GameScreen.activeBox)) {
                            world.remove(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 65543: {
                // Collectible coin or gem
                if (params[2] == 1) {
                    // Dropped coins (mode 1) age by frameTime each update; the age decides when
                    // they blink and vanish.
                    params[3] += BaseCanvas.frameTime;
                }
                // While item 1 runs each coin rolls once: a roll of 30 or less turns it into
                // animation 0, which state 1 makes a ten-coin kind.
                if (isItemActive(1) && params[6] == 0 && params[0] != 0) {
                    if (BaseCanvas.randomRange(0, 100) <= 30) {
                        params[0] = 0;
                        state = 1;
                    }
                    params[6] = 1;
                }
                switch (state) {
                    case 1:
                        setAnimation(params[0], 6);
                        // Animation 0 makes kind 2 (ten coins) and 3 makes kind 1 (one coin), both
                        // collected in state 2; animation 2 moves to state 8.
                        switch (params[0]) {
                            case 0:
                                params[1] = 2;
                                state = 2;
                                return;
                            case 2:
                                state = 8;
                                break;
                            case 3:
                                params[1] = 1;
                                state = 2;
                                return;
                            default:
                                break;
                        }
                        return;
                    case 2: {
                        player.updateBounds();
                        // The frame box is rebuilt here in place of updateBounds, in the same way
                        // as for the frame-box types there.
                        if (sprite != null) {
                            updateFrameOffset();
                            if (GameConfig.boxFromFrames) {
                                sprite.getFrameBox(Math.max(animation, 0), Math.max(currentFrame(), 0), 0, bounds, renderFlags);
                            }
                            bounds[2] += bounds[0];
                            bounds[3] += bounds[1];
                            bounds[0] -= -(offsetX >> 8);
                            bounds[2] -= -(offsetX >> 8);
                            bounds[1] -= -(offsetY >> 8);
                            bounds[3] -= -(offsetY >> 8);
                            bounds[0] <<= 8;
                            bounds[2] <<= 8;
                            bounds[1] <<= 8;
                            bounds[3] <<= 8;
                        }
                        if (params[2] == 1) {
                            // Dropped coins move by hand, gain gravity params[4] (256 until
                            // snapToPath clears it) and lose a sixteenth of their horizontal speed
                            // each update, 1600 becoming 1500.
                            setX(x + velocityX);
                            setY(y + velocityY);
                            velocityY += params[4];
                            velocityX -= velocityX >> 4;
                            snapToPath();
                            pushOutOfTiles();
                            // After at least 8 frame times, a dropped coin is removed once its age
                            // reaches player.params[12].
                            if (params[3] >= 8 * BaseCanvas.frameTime) {
                                if (params[3] >= player.params[12]) {
                                    world.remove(this);
                                    return;
                                }
                            } else {
                                break;
                            }
                        }
                        if (params[2] >= 2) {
                            // Burst mode 3 slows down and starts falling once the coin is more
                            // than 170 pixels plus 40 to 60 more ahead of the player.
                            if (params[2] == 3 && (x - player.x >> 8) >= 170 + randomBetween(40, 60)) {
                                velocityX = player.velocityX - 1280;
                                velocityY += 1152;
                            }
                            // Each floor or ceiling hit throws the coin up again at 15 to 19
                            // pixels (mode 3) or 17 to 22 pixels in fixed point, after which
                            // gravity is a random 2 to 6 times 256 per update.
                            if (hitVertical()) {
                                if (params[2] == 3) {
                                    velocityX -= 1280;
                                } else {
                                    velocityX = -256;
                                }
                                if (params[5] != 0) {
                                    params[5] = 9;
                                }
                                if (params[5] != 8) {
                                    if (params[2] == 3) {
                                        velocityY = -randomBetween(15, 19) << 8;
                                    } else {
                                        velocityY = -randomBetween(17, 22) << 8;
                                    }
                                    params[5] = 8;
                                }
                            }
                            if (params[5] == 8) {
                                velocityY += 256 * randomBetween(2, 6);
                            }
                            // Burst coins are removed once they leave activeBox.
                            if (!contains(x, y, GameScreen.activeBox)) {
                                world.remove(this);
                            }
                        }
                        if (isItemActive(4) || isItemActive(10)) {
                            // Magnet: pull nearby coins towards the player
                            int dx = player.x - x >> 8;
                            int dy = player.y - y >> 8;
                            // The pull reaches 100 pixels, the squared distance being compared
                            // with 10000; the coin then moves 5 pixels (1280) per update towards
                            // the player, plus the player's speed when that is needed to keep up.
                            if (dx * dx + dy * dy < 10000) {
                                if (player.getHorizontalSpeed() > 0) {
                                    if (dx > 0) {
                                        velocityX = player.getHorizontalSpeed() + 1280;
                                    } else {
                                        velocityX = -1280;
                                    }
                                } else if (dx > 0) {
                                    velocityX = 1280;
                                } else {
                                    velocityX = player.getHorizontalSpeed() - 1280;
                                }
                                if (dy > 0) {
                                    velocityY = player.velocityY + 1280;
                                } else {
                                    velocityY = -1280;
                                }
                                setX(x + velocityX);
                                setY(y + velocityY);
                            }
                        }
                        ((GameEngine) player).computeWorldBox(scratchBox);
                        storeBox(4);
                        // A coin is collected when the boxes meet and either the player attacks
                        // while facing it or the coin is of kind 1 or 2; on tracked levels its id
                        // is marked in its group so spawnGroup can spawn it marked later.
                        if (boxesOverlap(scratchBox, scratchBox) && (playerAttackingFacing() || params[1] == 1 || params[1] == 2)) {
                            if (GameScreen.tracksCollectibles(GameScreen.level) && GameScreen.collected[params[7]] != null) {
                                GameScreen.collected[params[7]][id] = true;
                            }
                            onHit(player, 0);
                            // Coins of other kinds leave a sparkle effect one layer in front of
                            // the coin.
                            if (params[1] != 1 && params[1] != 2) {
                                spawnEffect(1073741824, 4, 7, x >> 8, y >> 8, depth + 1);
                            }
                        }
                        if (GameScreen.isArenaLevel(GameScreen.level) && player.state == 20) {
                            velocityX = 0;
                            return;
                        }
                        break;
                    }
                    case 4:
                        if (isAnimationFinished()) {
                            world.remove(this);
                            return;
                        }
                        break;
                    case 8:
                        if (params[1] != 1) {
                            // State 8 moves the coin in screen coordinates and removes it once it
                            // would pass the top of the screen.
                            if (screenY - velocityY < 0) {
                                world.remove(this);
                                return;
                            }
                            screenX -= velocityX;
                            screenY -= velocityY;
                            return;
                        }
                        break;
                    case 16:
                        if (isAnimationFinished()) {
                            // State 16 plays the follow-up animation params[0] + 1, then state 32
                            // removes the coin when that animation ends.
                            setAnimation(params[0] + 1, 6);
                            state = 32;
                            return;
                        }
                        break;
                    case 32:
                        if (isAnimationFinished()) {
                            world.remove(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 1073741824: {
                // Effects spawned by spawnEffect use this type and remove themselves when their
                // animation finishes.
                if (isAnimationFinished()) {
                    world.remove(this);
                }
                return;
            }
            default:
                break;
        }
    }

    private void updateSwing() {
        if (animation < 0) {
            setAnimation(params[0], 0);
        }
        if (params[5] == 0) {
            // On first contact the player grabs the swing: its horizontal speed is saved in
            // params[2], it enters state 16 and hangs 25 units left of the pivot, and its air
            // moves are reset.
            if (overlaps(player, this)) {
                if (params[4] == 0) {
                    params[4] = 1;
                    params[2] = player.getHorizontalSpeed();
                    GameScreen.playSound(17);
                    player.setFlags(32768);
                    player.subState = 0;
                    player.setState(16, 256);
                    player.x = x - 25;
                    player.y = y;
                    Effects.doubleJumped = false;
                    Effects.dashing = false;
                    Effects.gliding = false;
                    Effects.charged = false;
                    Effects.charging = false;
                    Effects.airborne = false;
                    swingSpeed = 0;
                    Effects.airTime = 0;
                } else if (GameScreen.isKeyPressed(Effects.JUMP, false)) {
                    params[5] = 1;
                    swinging = true;
                    GameScreen.clearKeys();
                    player.params[2] = 0;
                    GameScreen.playSound(18);
                }
            }
            if (params[5] == 1) {
                // Throw the player off along the swing's current angle
                int swingFrame = this.frame;
                // Animation 4 runs the frames in the other order, so swingFrame always grows from
                // 0 at the start of the swing.
                if (animation == 4) {
                    swingFrame = frameCount() - swingFrame - 1;
                }
                // The frame is mapped linearly onto 0 to 90 degrees and converted to BaseCanvas
                // angle units; frame 9 of 10 gives 90 degrees.
                int angle = swingFrame * 90 / (sprite.frameCount(animation) - 1) * BaseCanvas.fullTurn / 360;
                int cos = BaseCanvas.sin(BaseCanvas.quarterTurn - angle);
                int sin;
                // Vertical components of -25 or more are set to 0, so only a clearly upward throw
                // lifts the player.
                if ((sin = -BaseCanvas.sin(swingFrame * 90 / (sprite.frameCount(animation) - 1) * BaseCanvas.fullTurn / 360)) >= -25) {
                    sin = 0;
                }
                // The throw velocity is the direction scaled by params[1], and the player starts
                // at the pivot plus that same vector.
                int dx = cos * params[1];
                int dy = sin * params[1];
                player.setSpeed(dx, true);
                player.setVelocityY(dy);
                player.clearFlags(32768);
                player.setX(x + dx);
                player.setY(y + dy);
                player.setState(16, 256);
                // The throw animation follows the horizontal part: 146 for a steep throw, 144 for
                // a flat one, 145 in between.
                if (cos <= 50) {
                    player.setAnimation(146, 14);
                } else if (cos >= 250) {
                    player.setAnimation(144, 14);
                } else {
                    player.setAnimation(145, 14);
                }
                swingSpeed = params[1] / 3;
            }
        }
        // Each time the swing reaches its last frame after a grab, params[3] flips sign and picks
        // animation 3 or 4 for the return swing.
        if (params[4] == 1 && this.frame == frameCount() - 1) {
            params[3] = -params[3];
            if (params[3] < 0) {
                setAnimation(3, 0);
            } else {
                setAnimation(4, 0);
            }
        }
        // When the thrown player lands (state 0), its saved horizontal speed is restored and the
        // swing can be grabbed again.
        if (params[5] == 1 && player.state == 0) {
            swinging = false;
            player.subState = 0;
            player.setVelocityY(0);
            params[5] = 0;
            player.setSpeed(params[2], true);
        }
    }

    private void updateChaser() {
        switch (state) {
            case 0:
                setFlags(33554432);
                setAnimation(0, 14);
                state = 1;
                showIndicator = true;
                return;
            case 1:
                // The off-screen indicator stays on until the chaser's pixel x comes within the
                // camera's right edge.
                if (x >> 8 < GameScreen.cameraX + GameConfig.screenWidth) {
                    showIndicator = false;
                }
                // The chaser loses 128 per update until it is no faster than params[0].
                if (getHorizontalSpeed() > params[0]) {
                    setSpeed(getHorizontalSpeed() - 128, true);
                }
                // It hurts the player on contact, unless the player is hanging on a swing (flag
                // 32768) or in state 20.
                if (player.state != 20 && overlaps(this, player) && !player.hasFlag(32768)) {
                    player.onHit(this, 0);
                }
                break;
            default:
                break;
        }
    }

    private boolean onSpecialTile() {
        if (type == 65537) {
            // Only launchers test this: the tile under the launcher's origin must be tile 2. draw
            // hides such launchers unless item 5 runs.
            if (GameScreen.tileAt((x >> 8) / 20, (y >> 8) / 20) == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Spawns one entity for every part of the given sprite frame. */
    static void spawnGroup(Level world, int type, int spriteId, int layer, int px, int py, short[] spawnParams) {
        // Only layer 1 spawns anything.
        if (layer != 1) {
            return;
        }
        Sprite groupSprite;
        // spawnParams[1] and [4] select the frame; each of its parts becomes one entity placed by
        // its offset from a reference part of frame 8 or frame 0.
        int frameIndex = (groupSprite = GameScreen.sprites[spriteId]).frameIndexOf(spawnParams[1], spawnParams[4]);
        int parts = groupSprite.partCount(frameIndex);
        for (int part = 0; part < parts; part++) {
            int partX = groupSprite.partX(frameIndex, part);
            int partY = groupSprite.partY(frameIndex, part);
            int dx;
            int dy;
            // A part with the same module as frame 8's first part gets animation 0 and also uses
            // up the next part; any other part gets animation 3.
            if (groupSprite.partModule(frameIndex, part) == groupSprite.partModule(8, 0)) {
                spawnParams[1] = 0;
                dx = partX - groupSprite.partX(8, 0);
                dy = partY - groupSprite.partY(8, 0);
                part++;
            } else {
                spawnParams[1] = 3;
                dx = partX - groupSprite.partX(0, 0);
                dy = partY - groupSprite.partY(0, 0);
            }
            int group = GameScreen.currentGroup;
            // On levels that track collectibles, a part whose group and index were already
            // collected spawns with animation 10 instead.
            if (GameScreen.tracksCollectibles(GameScreen.level) && GameScreen.currentGroup != 47 && GameScreen.collected[group] != null && GameScreen.collected[group][GameScreen.collectibleIndex]) {
                spawnParams[1] = 10;
            }
            GameEngine item;
            (item = new GameEngine(world, type, spriteId, px + dx, py + dy, spawnParams)).setLayer(layer);
            if (GameScreen.tracksCollectibles(GameScreen.level)) {
                // Tracked items get consecutive ids from collectibleIndex and remember their group
                // in params[7], the pair used when they are collected.
                item.id = GameScreen.collectibleIndex;
                GameScreen.collectibleIndex++;
                item.params[7] = group;
            } else {
                item.id = -1;
            }
            // During a boss fight the items drift left 2560 slower than the boss (or the player
            // when the boss is still) and get flag 33554432 so animate moves them.
            if (boss != null) {
                item.velocityX = (boss.velocityX == 0 ? player.velocityX : boss.velocityX) - 2560;
                item.setFlags(33554432);
            }
        }
    }

    private void collectPowerUp() {
        if (animation < 0) {
            setAnimation(params[0], 6);
        }
        // Item 9 is a piece of which the player holds at most three; once player.params[22]
        // reaches 3 further pieces can neither be taken nor drawn.
        if (params[1] == 9 && player.params[22] >= 3) {
            return;
        }
        if (overlaps(player, this)) {
            world.remove(this);
            // A piece shows the piece HUD elements and fills slot 13 plus the number already held.
            if (params[1] == 9) {
                GameScreen.playSound(9);
                GameScreen.setElementVisible(10, 9, true);
                GameScreen.setElementValue(10, 9, 10, 0);
                for (int element = 13; element <= 15; element++) {
                    GameScreen.setElementVisible(10, element, true);
                }
                GameScreen.setElementValue(10, 13 + player.params[22], 6, 72);
                player.params[22]++;
            } else if (params[1] != 6 && params[1] != 8) {
                GameScreen.playSound(10);
                startItemAnimation(this, 1, params[1], params[2]);
            } else {
                GameScreen.playSound(27);
                startItemAnimation(this, 2, params[1], params[2]);
            }
            // Picking up the tutorial's target moves the tutorial on to step 4.
            if (GameScreen.tutorialTarget == id) {
                GameScreen.tutorialTarget = 4;
            }
        }
    }

    /** Items 6 and 8 use their own slot instead of the main item slot. */
    private static boolean usesSecondarySlot(int item) {
        if (item != 6 && item != 8) {
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int duration) {
        // If a primary item is already running, the new icon goes to HUD slot 27, otherwise to
        // slot 26. The item is stored in player.params[18] with its duration in params[20] and
        // waits for useStoredItem.
        if (hasPrimaryItem()) {
            GameScreen.setElementVisible(10, 27, true);
            GameScreen.setElementValue(10, 27, 6, itemIcon(item));
        } else {
            GameScreen.setElementVisible(10, 26, true);
            if (GameScreen.tutorialTarget == 4) {
                GameScreen.setElementVisible(10, 28, true);
                GameScreen.tutorialTarget = -1;
            }
            GameScreen.setElementValue(10, 26, 6, itemIcon(item));
        }
        player.params[18] = item;
        player.params[20] = duration;
    }

    public static boolean hasStoredItem() {
        // Slots 18 and 20 hold the stored item and its duration; both must be positive.
        boolean stored = player.params[18] > 0;
        boolean timed = player.params[20] > 0;
        if (stored && timed) {
            return true;
        }
        return false;
    }

    static void useStoredItem() {
        // The HUD value is lowered by one and the stored item is applied through mode 2, which for
        // items other than 6 and 8 applies at once without reading its source.
        if (hasPrimaryItem()) {
            GameScreen.setElementValue(10, 26, 6, GameScreen.getElementValue(10, 27, 6) - 1);
            GameScreen.setElementVisible(10, 27, false);
            GameScreen.setElementVisible(10, 26, true);
        } else {
            GameScreen.setElementValue(10, 26, 6, GameScreen.getElementValue(10, 26, 6) - 1);
            if (iconState == 7) {
                GameScreen.setElementVisible(10, 26, true);
                iconState = 0;
            }
        }
        startItemAnimation(null, 2, player.params[18], player.params[20]);
    }

    private static void applyItem(int item, int duration) {
        // Item 8 adds its duration to the level clock and to player.params[13]; item 6 goes into
        // the secondary slots 15 and 16.
        if (item == 8) {
            GameScreen.timeLeft += duration;
            player.params[13] += duration;
            return;
        }
        if (item == 6) {
            player.params[15] = item;
            player.params[16] = duration;
            return;
        }
        // Other items go into the primary slots 17 and 19 and clear the stored item; params[20] is
        // only filled if it held no time yet.
        player.params[17] = item;
        player.params[19] = duration;
        player.params[18] = -1;
        if (player.params[20] <= 0) {
            player.params[20] = duration;
        }
        GameScreen.setElementVisible(10, 28, false);
    }

    private static void expireItem(boolean secondary) {
        // The secondary item simply ends; the primary one also updates the HUD.
        if (secondary) {
            player.params[15] = -1;
            return;
        }
        // When the second icon (slot 27) is showing, it becomes the first icon and slides in
        // (iconState 7) from the second slot's position to the first.
        if (GameScreen.getElementValue(10, 27, 8) == 1) {
            GameScreen.setElementValue(10, 26, 6, GameScreen.getElementValue(10, 27, 6));
            GameScreen.setElementVisible(10, 27, false);
            GameScreen.setElementVisible(10, 26, false);
            iconState = 7;
            iconAnim[2] = GameScreen.getElementValue(10, 27, 2);
            iconAnim[3] = GameScreen.getElementValue(10, 27, 3);
            iconAnim[4] = GameScreen.getElementValue(10, 26, 2);
            player.params[17] = -1;
            return;
        }
        player.params[17] = -1;
        GameScreen.setElementVisible(10, 26, false);
        GameScreen.setElementVisible(10, 28, false);
    }

    public static void clearItems() {
        player.params[17] = -1;
        player.params[18] = -1;
        GameScreen.setElementVisible(10, 26, false);
        GameScreen.setElementVisible(10, 28, false);
        GameScreen.setElementVisible(10, 27, false);
    }

    static void tickItems(int elapsed) {
        // Each active item loses elapsed time; item 10 ends without touching the HUD, others
        // through expireItem.
        if (player.params[17] > 0) {
            player.params[19] -= elapsed;
            if (player.params[19] <= 0) {
                if (player.params[17] == 10) {
                    player.params[17] = -1;
                } else {
                    expireItem(false);
                }
            }
        }
        if (player.params[15] > 0) {
            player.params[16] -= elapsed;
            if (player.params[16] <= 0) {
                expireItem(true);
            }
        }
    }

    static boolean isItemActive(int item) {
        // Items 6 and 8 are checked in the secondary slots 15 and 16, all others in 17 and 19; an
        // item counts only while its time is positive.
        int itemSlot = 17;
        int timeSlot = 19;
        if (usesSecondarySlot(item)) {
            itemSlot = 15;
            timeSlot = 16;
        }
        boolean matches = player.params[itemSlot] == item;
        boolean running = player.params[timeSlot] > 0;
        if (matches && running) {
            return true;
        }
        return false;
    }

    static boolean hasAnyItem() {
        // True when a primary item runs, or when the secondary slot holds an item with time left.
        if (!hasPrimaryItem()) {
            boolean found = false;
            for (int item = 3; item < 11; item++) {
                if (usesSecondarySlot(item)) {
                    boolean held = player.params[15] > 0;
                    boolean running = player.params[16] > 0;
                    if (held && running) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        return true;
    }

    static boolean hasPrimaryItem() {
        // Every pass of the loop checks the same slots, so the result is true exactly when slots
        // 17 and 19 are both positive.
        for (int item = 3; item < 11; item++) {
            if (!usesSecondarySlot(item)) {
                boolean held = player.params[17] > 0;
                boolean running = player.params[19] > 0;
                if (held && running) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int storedItemIcon() {
        return itemIcon(player.params[18]);
    }

    public static int activeItemIcon() {
        // One less than the icon index of the running primary item; an unmapped item gives -1.
        return itemIcon(player.params[17]) - 1;
    }

    private static int itemIcon(int item) {
        // Items without an icon here map to 0.
        switch (item) {
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 1;
            case 6:
                return 6;
            case 8:
                return 7;
            default:
                return 0;
        }
    }

    /** Starts the icon that flies from a picked-up item to the HUD. */
    private static void startItemAnimation(GameEngine source, int mode, int item, int duration) {
        int nextState = 0;
        // Mode 1 flies an icon from the source's screen position to HUD slot 26 (iconState 5), and
        // activateItem runs on arrival.
        switch (mode) {
            case 1:
                iconAnim[0] = (source.x >> 8) - GameScreen.cameraX;
                iconAnim[1] = (source.y >> 8) - GameScreen.cameraY;
                nextState = 5;
                iconAnim[4] = GameScreen.getElementValue(10, 26, 2);
                iconAnim[5] = GameScreen.getElementValue(10, 26, 3);
                break;
            case 2:
                // Mode 2 applies other items at once, first finishing a flight still in state 5 so
                // its item is not lost.
                if (item != 6 && item != 8) {
                    if (iconState == 5) {
                        activateItem(pendingItem, pendingDuration);
                    }
                    if (item == 3) {
                        GameScreen.playSound(10);
                    }
                    applyItem(item, duration);
                    break;
                }
                // Items 6 and 8 fly to the centre of HUD element 2 (iconState 4), and applyItem
                // runs on arrival.
                iconAnim[0] = (source.x >> 8) - GameScreen.cameraX;
                iconAnim[1] = (source.y >> 8) - GameScreen.cameraY;
                nextState = 4;
                iconAnim[4] = GameScreen.getElementValue(10, 2, 2) + GameScreen.getElementValue(10, 2, 5) / 2;
                iconAnim[5] = GameScreen.getElementValue(10, 2, 3);
                break;
            default:
                break;
        }
        // A flight that starts while a state-5 flight runs continues from the icon's current
        // position instead of jumping back to its start.
        if (iconState != 5) {
            iconAnim[2] = iconAnim[0];
            iconAnim[3] = iconAnim[1];
        }
        iconState = nextState;
        pendingItem = item;
        pendingDuration = duration;
    }

    static void updateItemAnimation() {
        // State 7 slides the icon 5 pixels right per update until it reaches slot 26, then shows
        // that slot.
        if (iconState == 7) {
            iconAnim[2] += 5;
            if (iconAnim[2] < iconAnim[4]) {
                return;
            }
            GameScreen.setElementVisible(10, 26, true);
        } else {
            if (iconState < 3) {
                return;
            }
            // Each update moves the icon a tenth of the distance from start to target, so a flight
            // from (40, 200) to (10, 10) steps by -3 and -19 and arrives after 10 updates.
            int stepX = (iconAnim[4] - iconAnim[0]) / 10;
            int stepY = (iconAnim[5] - iconAnim[1]) / 10;
            iconAnim[2] += stepX;
            iconAnim[3] += stepY;
            // With non-zero steps an axis counts as done once the icon reaches or passes its
            // target; the flight completes only when both axes are done.
            if ((stepX <= 0 || iconAnim[2] < iconAnim[4]) && (stepX >= 0 || iconAnim[2] > iconAnim[4])
                    || (stepY <= 0 || iconAnim[3] < iconAnim[5]) && (stepY >= 0 || iconAnim[3] > iconAnim[5])) {
                return;
            }
            if (iconState == 5) {
                activateItem(pendingItem, pendingDuration);
            } else {
                applyItem(pendingItem, pendingDuration);
            }
        }
        iconState = 0;
    }

    public static void drawItemAnimation() {
        if (iconState >= 3) {
            GameScreen.sprites[9].drawModule(BaseCanvas.graphics, itemIcon(pendingItem), 0, iconAnim[2], iconAnim[3], 0);
        }
    }

    static void resetFollow() {
        followTicks = 0;
    }

    private static int randomBetween(int min, int max) {
        // Returns a value from min to max inclusive, swapping the limits if they come in reverse.
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        return Math.abs(BaseCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    public final boolean isLastFrame() {
        if (currentFrame() == frameCount() - 1) {
            return true;
        }
        return false;
    }

    private static int bossProjectileSpeed() {
        // Projectile speed by difficulty: 10, 13 and 17 pixels in fixed point.
        if (Effects.difficulty == 0) {
            return 2560;
        }
        if (Effects.difficulty == 1) {
            return 3328;
        }
        return 4352;
    }

    private boolean spawnAheadItems() {
        // Once the boss is more than 1200 pixels past lastSpawnX, two coin groups are spawned: 200
        // pixels ahead of the player and 20 above ground, and 400 ahead and 40 above. A defeated
        // boss reports success without spawning.
        if (x - lastSpawnX >> 8 > 1200) {
            if (state == 4) {
                return true;
            }
            for (int row = 0; row < 2; row++) {
                int ahead = 200;
                int above = 20;
                int pattern = 3;
                if (row + 1 == 2) {
                    ahead = 400;
                    above = 40;
                    pattern = 0;
                }
                short[] spawn;
                (spawn = new short[5])[0] = 0;
                spawn[1] = 7;
                spawn[2] = 10;
                spawn[3] = 0;
                spawn[4] = (short) pattern;
                spawnGroup(boss.world, 65543, 6, 1, (player.x >> 8) + ahead, groundY - above, spawn);
            }
            lastSpawnX = x;
            return true;
        }
        return false;
    }

    private boolean movedFarEnough() {
        // True once the boss is more than 300 pixels past the last coin wave.
        if (x - lastSpawnX >> 8 > 300) {
            return true;
        }
        return false;
    }

    /** Scatters coins from the boss when it is hit. */
    private static void spawnBurst(int px, int py) {
        if (debrisSpawned) {
            return;
        }
        int angleStep = 15;
        int speed = 10;
        boolean far;
        // When the boss is more than 70 pixels ahead of the player the burst is a narrow fan of 80
        // down to 35 degrees at speed 17; otherwise it spreads from 130 down to -5 degrees at
        // speed 10.
        if (far = px - player.x > 17920) {
            angleStep = 5;
            speed = 17;
        }
        // Two rings of ten coins; the second ring is 2 faster, 12 or 19.
        for (int ring = 0; ring < 2; ring++) {
            int angle = 130;
            if (far) {
                angle = 80;
            }
            for (int n = 0; n < 10; n++) {
                short[] spawn;
                (spawn = new short[3])[0] = 0;
                spawn[1] = 3;
                // About one coin in twenty uses animation 0, which state 1 turns into a ten-coin
                // kind.
                if (randomBetween(1, 20) == 1) {
                    spawn[1] = 0;
                }
                spawn[2] = 10;
                int vx = speed * BaseCanvas.sin(angle * BaseCanvas.fullTurn / 360);
                int turnAngle = angle * BaseCanvas.fullTurn / 360;
                int vy = speed * BaseCanvas.sin(BaseCanvas.quarterTurn - turnAngle);
                GameEngine piece = new GameEngine(boss.world, 65543, 6, px >> 8, py >> 8, spawn);
                // Far bursts use motion mode 2, near ones mode 3, which later falls back towards
                // the player.
                if (far) {
                    piece.params[2] = 2;
                } else {
                    piece.params[2] = 3;
                }
                piece.renderFlags = 33554432;
                piece.attributes = 123;
                piece.setFlags(-1073741824);
                // Coins move ahead of the player's pace, 1500 more for a far burst and 4500 more
                // for a near one.
                if (far) {
                    piece.velocityX = vx + 1500;
                } else {
                    piece.velocityX = vx + 4500;
                }
                piece.velocityY = vy;
                piece.depth = 20;
                piece.setFlags(2097152);
                angle -= angleStep;
            }
            speed += 2 * (ring + 1);
        }
    }

    private boolean hitVertical() {
        // True when the last vertical tile scan found tile 1 above or below the entity.
        if ((tileHits[1][0] & 0x10) != 0) {
            return true;
        }
        return false;
    }

    private void updateBank() {
        if (animation < 0) {
            setAnimation(params[0], 6);
        }
        updateBounds();
        GameEngine other = player;
        int left = other.bounds[0] + other.x;
        int top = other.bounds[1] + other.y;
        int right = other.bounds[2] + other.x;
        int bottom = other.bounds[3] + other.y;
        int bankLeft = bounds[0] + x;
        // The bank's box is extended 300 units (just over one pixel) upward so a player standing
        // on it touches it.
        int bankTop = bounds[1] - 300 + y;
        int bankRight = bounds[2] + x;
        int bankBottom = bounds[3] + y;
        // A deposit happens only while the bank shows animation 0: the player's carried coins
        // (params[5]) move into params[6], and switching to animation params[0] + 1 stops further
        // deposits.
        if (left <= bankRight && right >= bankLeft && top <= bankBottom && bottom >= bankTop && animation == 0) {
            GameScreen.playSound(11);
            setAnimation(params[0] + 1, 6);
            bankedCoins[0] = player.params[5] / 10;
            bankedCoins[1] = player.params[5];
            player.params[6] += player.params[5];
            player.params[5] = 0;
            GameScreen.setElementVisible(10, 5, true);
            GameScreen.setElementVisible(10, 4, true);
            // The two HUD counters are shown and placed 20 pixels below HUD elements 5 and 4.
            GameScreen.setElementValue(10, 7, 3, GameScreen.getElementValue(10, 5, 3) + 20);
            GameScreen.setElementValue(10, 6, 3, GameScreen.getElementValue(10, 4, 3) + 20);
        }
    }

    private void updateSpring() {
        switch (state) {
            case 0:
                if (animation != params[1]) {
                    setAnimation(params[1], 0);
                }
                // The spring triggers when the player overlaps it or when it is less than 50
                // pixels ahead of the player, and also when it is behind the player.
                if (!overlaps(this, player) && x - player.x >= 12800) {
                    break;
                }
                // springCount stops at 2.
                if (GameScreen.springCount < 2) {
                    GameScreen.springCount++;
                }
                // Each trigger moves along the animation chain 0 to 1, 3 to 4, 4 to 5, 5 to 2,
                // then state 1 finishes after one more update in state 2.
                if (animation == 3) {
                    setAnimation(4, 128);
                } else if (animation == 4) {
                    setAnimation(5, 128);
                } else if (animation == 5) {
                    setAnimation(2, 128);
                } else if (animation == 0) {
                    setAnimation(1, 128);
                }
                state = 1;
                return;
            case 1:
                if (animation == 1 && animationFinished) {
                    setAnimation(2, 128);
                }
                state = 2;
                break;
            default:
                break;
        }
    }

    private static int toScreenX(int worldX) {
        int levelIndex = Level.current.levelIndex;
        // Converts a fixed-point world x to a screen pixel by subtracting the level's horizontal
        // offset and the camera.
        return (worldX >> 8) - (Actor.levelLayouts[levelIndex][13] + Level.current.cameraX);
    }

    void draw() {
        // Nothing is drawn without a sprite, except for type 57; hidden items are pieces past the
        // limit, entities with flag 262144 and launchers over tile 2 without item 5.
        if (sprite == null && type != 57) {
            return;
        }
        if (type == 41 && params[1] == 9 && player.params[22] >= 3) {
            return;
        }
        if (hasFlag(262144)) {
            return;
        }
        if (onSpecialTile() && !isItemActive(5)) {
            return;
        }
        // A dropped coin past three fifths of its lifetime is skipped on odd frames, so it blinks
        // before it vanishes.
        if (type == 65543 && params[2] == 1 && GameScreen.frameCounter % 2 == 1 && params[3] >= player.params[12] * 3 / 5) {
            return;
        }
        int sx = toScreenX(x);
        int sy = (y >> 8) - (Actor.levelTopOffset(Level.current.levelIndex) + Level.current.cameraY);
        // Coins with params[5] of 1 keep their screen position instead of following their world
        // position.
        if (type != 65543 || params[5] != 1) {
            screenX = sx;
            screenY = sy;
        }
        drawSprite();
        // The chaser's off-screen indicator is drawn 165 pixels right of the player at the
        // chaser's height.
        if (showIndicator) {
            int ix = (player.x >> 8) - GameScreen.cameraX + 90 + 75;
            int iy = (y >> 8) - GameScreen.cameraY;
            Sprite effects;
            (effects = GameScreen.sprites[22]).drawFrame(BaseCanvas.graphics, 6, GameScreen.frameCounter % effects.frameCount(6), ix, iy, renderFlags);
        }
        // While the boss throws its ball, the charge effect is drawn at the boss, offset by twice
        // its left bound.
        if (chargeEffect) {
            int ix = (boss.x >> 8) - GameScreen.cameraX + (boss.bounds[0] >> 8 << 1);
            int iy = (boss.y >> 8) - GameScreen.cameraY;
            Sprite effects;
            (effects = GameScreen.sprites[22]).drawFrame(BaseCanvas.graphics, 8, GameScreen.frameCounter % effects.frameCount(8), ix, iy, renderFlags);
        }
        // While the player hangs on a swing, a hint effect is drawn near that swing.
        if (player.hasFlag(32768) && type == 35) {
            int ix = (x >> 8) - GameScreen.cameraX + 40;
            int iy = (y >> 8) - GameScreen.cameraY - 10;
            Sprite effects;
            (effects = GameScreen.sprites[22]).drawFrame(BaseCanvas.graphics, 5, GameScreen.frameCounter % effects.frameCount(5), ix, iy, renderFlags);
        }
    }

    final void animate(int elapsed) {
        // animationFinished is cleared at the start of every call, so it is true only in the
        // update right after the animation ended or wrapped.
        animationFinished = false;
        if (sprite == null) {
            return;
        }
        // A negative frameTimer or animation freezes the entity's animation and its flag-driven
        // movement.
        if (frameTimer < 0) {
            return;
        }
        if (animation < 0) {
            return;
        }
        frameTimer += elapsed;
        int duration;
        // Movement is tied to frames: with flag 33554432, move runs once when no frame changes, or
        // once per frame stepped. With a duration of 100, elapsed 50 moves once and elapsed 250
        // steps two frames with two moves, leaving 50.
        if ((duration = frameDuration()) > frameTimer && hasFlag(33554432)) {
            move();
        }
        // Several frames can be stepped in one call when elapsed exceeds the frame duration; each
        // step refreshes the bounds.
        while (frameTimer >= duration) {
            frameTimer -= duration;
            int next = this.frame;
            if (!hasFlag(8192)) {
                next++;
            } else {
                next--;
            }
            if (next < frameCount() && next >= 0) {
                setFrameIndex(next);
                updateBounds();
                if (hasFlag(33554432)) {
                    move();
                }
                continue;
            }
            animationFinished = true;
            // With flag 4096 the animation holds on its last frame, or its first frame when
            // running backwards; otherwise it wraps and the frame offsets are cleared.
            if (hasFlag(4096)) {
                if (!hasFlag(8192)) {
                    setFrameIndex(next - 1);
                } else {
                    setFrameIndex(0);
                }
            } else {
                if (!hasFlag(8192)) {
                    setFrameIndex(0);
                } else {
                    setFrameIndex(next - 1);
                }
                offsetX = 0;
                offsetY = 0;
                updateBounds();
            }
            if (hasFlag(33554432)) {
                move();
            }
        }
    }

    final boolean isAnimationFinished() {
        return animationFinished;
    }

    final void setAnimation(int anim, int flags) {
        switch (type) {
            // For the player on a path, unless flags has 0x100, the animation is remapped by the
            // player and renderFlags are set from scratchBox[0] right after that call; animation 8
            // is not applied while the current animation normalises to a different one.
            case 0:
                if ((flags & 0x100) == 0 && player.isOnPath()) {
                    if (anim == 8 && Effects.normalizeAnimation(animation) != animation) {
                        return;
                    }
                    anim = player.mapAnimation(anim);
                    renderFlags = scratchBox[0];
                }
                break;
            default:
                break;
        }
        // The animation restarts only if it changes or flags bit 1 forces it. Other bits: 2 keeps
        // velocityX, 4 keeps velocityY, 8 keeps pathSpeed, 0x20 adds bounds[3] to y, 0x40 plays
        // backwards from the last frame, 0x80 holds the last frame. So 14 keeps all motion and 128
        // holds but stops the entity.
        if (anim != animation || (flags & 1) != 0) {
            animationFinished = false;
            if ((flags & 0x20) != 0) {
                setY(y + bounds[3]);
            }
            super.setAnimation(anim, -1);
            setFrameIndex(0);
            frameTimer = 0;
            offsetX = 0;
            offsetY = 0;
            if ((flags & 2) == 0) {
                velocityX = 0;
            }
            if ((flags & 4) == 0) {
                setVelocityY(0);
            }
            if ((flags & 8) == 0) {
                pathSpeed = 0;
            }
            clearFlags(4096);
            if ((flags & 0x80) != 0) {
                setFlags(4096);
            }
            clearFlags(8192);
            if ((flags & 0x40) != 0) {
                setFlags(8192);
                setFrameIndex(sprite.frameCount(animation) - 1);
            }
        }
        // Bounds are refreshed even when the animation did not change, and the 0x20 shift is
        // applied again with the new bounds.
        updateBounds();
        if ((flags & 0x20) != 0) {
            setY(y + bounds[3]);
        }
    }

    /** Resolves contact between the player and this entity; returns true when the player was hurt. */
    public final boolean checkCollision() {
        // Only entities with at least one of the bits in 0x1ef set in collisionMode take part. The
        // low bits choose the sides tested directly, and bits 5 to 13 the sides tested with the
        // probe.
        if ((collisionMode & 0x1ef) != 0) {
            GameEngine other = player;
            int mode = collisionMode;
            boolean hurt;
            resolve: {
                // Nothing happens if the player has flag 8388608, if either box is empty or
                // inverted, or if the player is in state 20.
                if (!other.hasFlag(8388608) && this != other) {
                    if (bounds[2] <= bounds[0] || bounds[3] <= bounds[1]) {
                        hurt = false;
                    } else if (other.bounds[2] <= other.bounds[0] || other.bounds[3] <= other.bounds[1]) {
                        hurt = false;
                    } else if (other != player || other.state != 20) {
                        // probe becomes a copy of the player's position, velocity, path state and
                        // bounds for the tests below.
                        probe.copyPathState(other);
                        int sides = collisionSides(other, mode);
                        // Type Integer.MIN_VALUE with collisionMode bit 0x80000 hurts the player
                        // on any overlap, and this ends the check.
                        if (type == Integer.MIN_VALUE && (collisionMode & 0x80000) != 0 && overlaps(this, other)) {
                            player.onHit(this, 0);
                            hurt = true;
                        } else {
                            // With any direct contact, or while the player stands on this entity
                            // in state 3, bit 0x80000 hurts on overlap, and the boss (type 55)
                            // becomes the player's carrier.
                            if (player.state == 3 && player.carrier == this || sides != 0) {
                                if ((collisionMode & 0x80000) != 0 && overlaps(this, other)) {
                                    player.onHit(this, 0);
                                }
                                switch (type) {
                                    case 55:
                                        if (player.carrier != this) {
                                            player.carrier = this;
                                            player.landOn(this);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The probe is tested with the second group of mode bits, shifted down
                            // into the low positions.
                            int probeMode = mode >> 5 & 0x1ff;
                            if (probe.velocityX * other.velocityX < 0) {
                                probe.velocityX = other.velocityX;
                            }
                            if (probe.velocityY * other.velocityY < 0) {
                                probe.setVelocityY(other.velocityY);
                            }
                            int probeSides;
                            // true comes only from the touch-damage case above and from the three
                            // hits on type 65538 below, so update then skips this entity's own
                            // logic for the frame.
                            if ((probeSides = collisionSides(probe, probeMode)) != 0) {
                                // In state 1, type 65538 is hit by any probe contact, except kinds
                                // 5 and 7, which need the armored attack animations or item 3; any
                                // kind is hit by a swing throw in animations 144 to 146.
                                if (type == 65538 && state == 1) {
                                    if (params[1] != 5 && params[1] != 7) {
                                        GameScreen.playSound(15);
                                        onHit(player, 0);
                                        hurt = true;
                                        break resolve;
                                    }
                                    if ((params[1] == 5 || params[1] == 7)
                                            && (GameScreen.isArmoredLevel(GameScreen.level) && (player.animation == 138 || player.animation == 137) || isItemActive(3))) {
                                        GameScreen.playSound(15);
                                        onHit(player, 0);
                                        hurt = true;
                                        break resolve;
                                    }
                                    if (swinging && (player.animation == 144 || player.animation == 145 || player.animation == 146)) {
                                        GameScreen.playSound(15);
                                        onHit(player, 0);
                                        hurt = true;
                                        break resolve;
                                    }
                                }
                                // Sides 4 and 8 are relative to this entity's facing, so the push
                                // target also depends on flag 1.
                                boolean facingRight = !hasFlag(1);
                                // A side contact that is not from the carried player limits the
                                // player's speed to 3328 and pushes it to 2 pixels outside the
                                // nearer edge of this entity's box.
                                if ((probeSides & 0xc) != 0 && other.carrier != this) {
                                    // Push the player out sideways
                                    if (Math.abs(player.getHorizontalSpeed()) > 3328) {
                                        player.setSpeed(3328, true);
                                    }
                                    int targetX = 2139062143;
                                    if ((probeSides & 4) != 0) {
                                        if (facingRight) {
                                            targetX = x + bounds[2] - player.bounds[0] + 512;
                                        } else {
                                            targetX = x + bounds[0] - player.bounds[2] - 512;
                                        }
                                    }
                                    if ((probeSides & 8) != 0) {
                                        if (!facingRight) {
                                            targetX = x + bounds[2] - player.bounds[0] + 512;
                                        } else {
                                            targetX = x + bounds[0] - player.bounds[2] - 512;
                                        }
                                    }
                                    // The push is tried by moving the probe with attributes 33
                                    // (horizontal scan and snap), so walls in the way stop it; the
                                    // player then takes only the probe's resulting x.
                                    if (targetX != 2139062143) {
                                        probe.copyPathState(player);
                                        probe.attributes = 33;
                                        probe.velocityX = targetX - probe.x;
                                        probe.setVelocityY(0);
                                        probe.pathIndex = -1;
                                        probe.move();
                                        player.setX(probe.x);
                                    }
                                }
                                if (other == player && (probeSides & 3) != 0) {
                                    // overlapY is how far the player's bottom reaches below this
                                    // entity's top. The player lands if it has not sunk in, or
                                    // sank less than both vertical speeds together; 512 deep with
                                    // 1024 combined speed lands.
                                    int overlapY = player.y + player.bounds[3] - (y + bounds[1]);
                                    if ((probeSides & 1) != 0 && player.carrier != this && (overlapY <= 0 || overlapY < velocityY + player.velocityY)) {
                                        player.landOn(this);
                                    }
                                    // A bottom contact with no side contact puts the player
                                    // directly below the box.
                                    if ((probeSides & 2) != 0 && (probeSides & 0xc) == 0) {
                                        player.setY(y + bounds[3] - player.bounds[1]);
                                    }
                                }
                                hurt = false;
                            } else {
                                hurt = false;
                            }
                        }
                    } else {
                        hurt = false;
                    }
                } else {
                    hurt = false;
                }
            }
            if (hurt) {
                return true;
            }
        }
        return false;
    }

    /** Pushes the entity out of solid tiles found by scanTiles. */
    public final boolean pushOutOfTiles() {
        // During the time-attack intro stage 2 the player skips tile resolution and is reported
        // blocked.
        if (this == player && GameScreen.timeAttack && GameScreen.introStage == 2) {
            return true;
        }
        boolean blocked = false;
        // Horizontal resolution runs only when the side scan found tile 1 and the entity is moving
        // sideways.
        if ((tileHits[0][0] & 0x10) != 0 && velocityX != 0) {
            if ((attributes & 0x20) != 0) {
                if (velocityX > 0) {
                    GameScreen.tileAt((x >> 8) / 20 + 1, (y >> 8) / 20);
                    GameScreen.tileAt((x >> 8) / 20, (y >> 8) / 20);
                    // Attribute 0x20 snaps to a tile edge. Moving right puts the right edge one
                    // pixel short of the tile: an edge at pixel 101 gives (101 + 1) / 20 = 5, so
                    // it ends at 99. The player is not snapped in animation 127, or 139 on armored
                    // levels.
                    if (type == 0 && (player.animation != 127 && !GameScreen.isArmoredLevel(GameScreen.level) || GameScreen.isArmoredLevel(GameScreen.level) && player.animation != 139)) {
                        setX(((x + bounds[2] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[2]);
                    }
                } else {
                    // Moving left puts the left edge one pixel past the tile boundary: an edge at
                    // pixel 58 gives (58 - 1 + 20) / 20 = 3, so the edge ends at 61.
                    setX(((x + bounds[0] - 256 + 5120 >> 8) / 20 << 8) * 20 + 256 - bounds[0]);
                }
            }
            // Attribute 8 only reports the player as blocked in animations 0, 1, 2 and 64; other
            // entities without it are stopped through stopAgainstWall.
            if ((attributes & 8) != 0) {
                if (type == 0 && (animation == 0 || animation == 1 || animation == 2 || animation == 64)) {
                    blocked = true;
                }
            } else {
                blocked = stopAgainstWall(true);
            }
            // The tiles are scanned again after a horizontal snap so the vertical test below sees
            // the new position.
            scanTiles();
        }
        if ((tileHits[1][0] & 0x10) != 0) {
            if ((attributes & 0x40) != 0) {
                // Attribute 0x40 snaps vertically in the same way, one pixel above the floor when
                // falling and one pixel below the ceiling when rising.
                if (velocityY > 0) {
                    setY(((y + bounds[3] + 256 >> 8) / 20 << 8) * 20 - 256 - bounds[3]);
                } else {
                    setY(((y + bounds[1] - 256 + 5120 >> 8) / 20 << 8) * 20 + 256 - bounds[1]);
                }
            }
            if ((attributes & 0x10) != 0) {
                if (type == 65543) {
                    // Attribute 0x10 stops vertical motion, except that a falling dropped coin
                    // bounces back at half its speed: 1000 becomes -500, 1001 becomes -501.
                    if (params[2] == 1 && velocityY > 0) {
                        setVelocityY(-(velocityY - (velocityY >> 1)));
                    } else {
                        setVelocityY(0);
                    }
                } else {
                    setVelocityY(0);
                }
                blocked = true;
            } else {
                blocked = stopAgainstWall(false);
            }
        }
        return blocked;
    }

    private boolean stopAgainstWall(boolean horizontal) {
        // The guard stops a nested call from running again and reports not blocked in that case.
        if (stopping) {
            return false;
        }
        stopping = true;
        // Only the player loses its horizontal speed, and only in states 0 and 3 or while on a
        // path; every other call reports blocked.
        if (type == 0 && horizontal && (state == 0 || state == 3 || player.isOnPath())) {
            velocityX = 0;
        }
        stopping = false;
        return true;
    }

    /** Attaches the entity to the first path segment its movement crosses. */
    boolean snapToPath() {
        // A still entity cannot cross a segment, so there is nothing to test.
        if (velocityY == 0 && velocityX == 0) {
            return false;
        }
        int foundPath = -1;
        int foundSegment = -1;
        int px = x;
        int py = y;
        for (int path = 0; path < pathCount; path++) {
            int flags = pathFlags(path);
            // Paths with flag 0x4000, the value disablePath writes, are skipped for the player
            // only.
            if (type != 0 || (flags & 0x4000) != 16384) {
                int left = paths[path][2];
                int top = paths[path][3];
                int right = paths[path][4];
                int bottom = paths[path][5];
                // Only paths whose bounding box holds the current point are searched, and the
                // first segment crossed by this update's motion wins.
                if (inRange(px, left, right) && inRange(py, top, bottom)) {
                    for (int segment = 0; segment < paths[path][1]; segment++) {
                        // A hit exactly at the current point is ignored, so an entity starting on
                        // a segment does not attach to it again at once.
                        if (intersectsSegment(px, py, path, segment, velocityX, velocityY) && (px != scratchBox[0] || py != scratchBox[1])) {
                            foundPath = path;
                            foundSegment = segment;
                            break;
                        }
                    }
                    if (foundPath >= 0) {
                        break;
                    }
                }
            }
        }
        if (foundPath >= 0) {
            // The entity moves to the hit point, keeps its facing as the path direction, and its
            // velocity becomes pathSpeed through projectOnSegment; releasePath(0) leaves the path
            // attached.
            pathIndex = foundPath;
            pathStep = foundSegment;
            setX(scratchBox[0]);
            setY(scratchBox[1]);
            forward = !hasFlag(1);
            projectOnSegment(pathIndex, pathStep, velocityX, velocityY, !hasFlag(1));
            pathSpeed = scratchBox[0];
            anchorX = x;
            anchorY = y;
            releasePath(0);
            setVelocityY(0);
            velocityX = 0;
            // A dropped coin loses its gravity once it runs along a path.
            if (type == 65543 && params[2] == 1) {
                params[4] = 0;
            }
            return true;
        }
        return false;
    }

    private void copyPathState(GameEngine other) {
        // Takes the path state, position, velocity and box of other; checkCollision and move use
        // this to turn the probe into a copy of the player.
        pathIndex = other.pathIndex;
        pathStep = other.pathStep;
        forward = other.forward;
        anchorX = other.anchorX;
        anchorY = other.anchorY;
        setX(other.x);
        setY(other.y);
        velocityX = other.velocityX;
        setVelocityY(other.velocityY);
        for (int i = 0; i < 4; i++) {
            bounds[i] = other.bounds[i];
        }
    }

    /** Returns which sides touch: 1 top, 2 bottom, 4 and 8 the two horizontal sides. */
    private int collisionSides(GameEngine other, int mode) {
        int sides = 0;
        // Without any of the side bits 1, 2 and 4 the result is 0; a mode with only bit 8 also
        // returns 0.
        if ((mode & 7) == 0) {
            return 0;
        }
        other.storeBox(0);
        storeBox(4);
        // Bit 0x10 tests even when the two entities are not approaching; without it a side is
        // tested only while they close in.
        boolean always = (mode & 0x10) != 0;
        if ((mode & 4) == 4) {
            boolean approaching;
            int otherEdge;
            int ownEdge;
            // When not flipped, side 4 compares the other's left edge with this entity's right
            // edge, that is the other approaching from the right; flipped, the edges swap.
            if (!hasFlag(1)) {
                approaching = !(other.velocityX >= 0 && velocityX <= 0 || other.x < x);
                otherEdge = 0;
                ownEdge = 6;
            } else {
                approaching = !(other.velocityX <= 0 && velocityX >= 0 || other.x > x);
                otherEdge = 2;
                ownEdge = 4;
            }
            boolean shifted = approaching || player.isOnPath();
            if (always || shifted) {
                // While approaching, both edges are extended by one update of velocity before the
                // test and put back afterwards. An edge at 100 pixels with the other's edge at 103
                // moving -4 pixels overlaps after the shift and reports side 4.
                if (shifted) {
                    scratchBox[otherEdge] += other.velocityX;
                    scratchBox[ownEdge] += velocityX;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    sides = 4;
                }
                if (shifted) {
                    scratchBox[otherEdge] -= other.velocityX;
                    scratchBox[ownEdge] -= velocityX;
                }
            }
        }
        if ((mode & 8) == 8) {
            boolean approaching;
            int otherEdge;
            int ownEdge;
            if (!hasFlag(1)) {
                approaching = !(other.velocityX <= 0 && velocityX >= 0 || other.x > x);
                otherEdge = 2;
                ownEdge = 4;
            } else {
                approaching = !(other.velocityX >= 0 && velocityX <= 0 || other.x < x);
                otherEdge = 0;
                ownEdge = 6;
            }
            boolean shifted = approaching || player.isOnPath();
            if (always || shifted) {
                if (shifted) {
                    scratchBox[otherEdge] += other.velocityX;
                    scratchBox[ownEdge] += velocityX;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    sides |= 8;
                }
                if (shifted) {
                    scratchBox[otherEdge] -= other.velocityX;
                    scratchBox[ownEdge] -= velocityX;
                }
            }
        }
        if ((mode & 1) == 1) {
            // The top is approached when this entity's centre is not above the other's bottom and
            // they are not moving apart; the other's bottom and this entity's top are then shifted
            // by their velocities.
            boolean approaching = !(other.velocityY <= 0 && velocityY >= 0 || y + (bounds[1] + bounds[3]) / 2 < other.y + other.bounds[3]);
            if (always || approaching) {
                if (approaching) {
                    scratchBox[3] += other.velocityY;
                    scratchBox[5] += velocityY;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    sides |= 1;
                }
                if (approaching) {
                    scratchBox[3] -= other.velocityY;
                    scratchBox[5] -= velocityY;
                }
            }
        }
        if ((mode & 2) == 2) {
            // The bottom test mirrors the top, using the other's top and this entity's bottom.
            boolean approaching = !(other.velocityY >= 0 && velocityY <= 0 || y + (bounds[3] + bounds[1]) / 2 > other.y + other.bounds[1]);
            if (always || approaching) {
                if (approaching) {
                    scratchBox[1] += other.velocityY;
                    scratchBox[7] += velocityY;
                }
                if (boxesOverlap(scratchBox, scratchBox)) {
                    sides |= 2;
                }
                if (approaching) {
                    scratchBox[1] -= other.velocityY;
                    scratchBox[7] -= velocityY;
                }
            }
        }
        return sides;
    }

    public final boolean overlapsBelow(GameEngine other, boolean useVelocity) {
        other.storeBox(0);
        storeBox(4);
        // With useVelocity the other's bottom edge reaches one update ahead; otherwise it is set
        // to one pixel above this entity's bottom.
        if (useVelocity) {
            scratchBox[3] += other.velocityY;
        } else {
            scratchBox[3] = y + bounds[3] - 256;
        }
        return boxesOverlap(scratchBox, scratchBox);
    }

    private void storeBox(int offset) {
        // Writes this entity's absolute box into four slots of scratchBox starting at offset.
        scratchBox[offset] = x + bounds[0];
        scratchBox[offset + 1] = y + bounds[1];
        scratchBox[offset + 2] = x + bounds[2];
        scratchBox[offset + 3] = y + bounds[3];
    }

    /** Samples the tile rows and columns along the box edges into tileHits. */
    private void scanTiles() {
        // Every sample is cleared first, so rows not scanned this time read as empty.
        int floorRow = -1;
        int groundRow = -1;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 8; column++) {
                tileHits[row][column] = 0;
            }
        }
        if (bounds[2] > bounds[0] && bounds[3] > bounds[1]) {
            // The floor row (1) is scanned only with attribute 2 while moving down, and the ground
            // row (2) whenever attribute 4 is set; both take the same samples.
            if ((attributes & 2) != 0 && velocityY > 0) {
                floorRow = 1;
            }
            if ((attributes & 4) != 0) {
                groundRow = 2;
            }
            if (floorRow >= 0 || groundRow >= 0) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                // Samples the row one pixel below the bottom edge, from the column 10 pixels right
                // of the left edge up to, but not including, the column that holds right + 19
                // pixels; left 40 and right 59 give column 2 only.
                int row = (y + bounds[3] + 256 >> 8) / 20;
                int column = (x + bounds[0] + 2560 >> 8) / 20;
                int end = (x + bounds[2] + 5120 - 256 >> 8) / 20;
                // If the range came out empty for a box of non-zero width, one column is added so
                // at least one tile is sampled.
                if (column == end && bounds[0] != bounds[2]) {
                    end++;
                }
                for (; column < end; column++) {
                    int tile = GameScreen.tileAt(column, row);
                    // At most seven samples are stored, since column 0 of each row holds the
                    // summary.
                    if (count + 1 >= 8) {
                        break;
                    }
                    count++;
                    if (floorRow >= 0) {
                        tileHits[floorRow][count] = (byte) tile;
                    }
                    if (groundRow >= 0) {
                        tileHits[groundRow][count] = (byte) tile;
                    }
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        } else if (tile == 2) {
                            kinds |= 0x20;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                if (floorRow >= 0) {
                    tileHits[floorRow][0] = (byte) summary;
                }
                if (groundRow >= 0) {
                    tileHits[groundRow][0] = (byte) summary;
                }
            }
            // Moving up samples the row one pixel above the top edge into row 1, with the same
            // summary.
            if ((attributes & 2) != 0 && velocityY < 0) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                int row = (y + bounds[1] - 256 >> 8) / 20;
                int column = (x + bounds[0] + 2560 >> 8) / 20;
                int end = (x + bounds[2] + 5120 - 256 >> 8) / 20;
                if (column == end && bounds[0] != bounds[2]) {
                    end++;
                }
                for (; column < end; column++) {
                    int tile = GameScreen.tileAt(column, row);
                    byte[] hits = tileHits[1];
                    count++;
                    hits[count] = (byte) tile;
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                tileHits[1][0] = (byte) summary;
            }
            // Attribute 1 scans the column one pixel beyond the leading edge, from the top row to
            // the bottom edge plus 19 pixels, while the entity or its carrier moves sideways.
            if ((attributes & 1) != 0 && (velocityX != 0 || carrier != null && carrier.velocityX != 0)) {
                int count = 0;
                boolean empty = true;
                int kinds = 0;
                int column;
                if (velocityX <= 0 && (carrier == null || carrier.velocityX <= 0)) {
                    int edge;
                    column = (edge = x + bounds[0] - 256 >> 8) / 20;
                    // Integer division rounds towards zero, so an edge at pixel -5 would fall in
                    // column 0; forcing -1 makes the area left of the world count as a separate
                    // column.
                    if (edge < 0 && column == 0) {
                        column = -1;
                    }
                } else {
                    column = (x + bounds[2] + 256 >> 8) / 20;
                }
                int row = (y + bounds[1] >> 8) / 20;
                int end = (y + bounds[3] + 5120 - 256 >> 8) / 20;
                if (row == end && bounds[1] != bounds[3]) {
                    end++;
                }
                for (; row < end; row++) {
                    int tile = GameScreen.tileAt(column, row);
                    if (count + 1 >= 8) {
                        break;
                    }
                    byte[] hits = tileHits[0];
                    count++;
                    hits[count] = (byte) tile;
                    if (tile != 0) {
                        empty = false;
                        if (tile == 1) {
                            kinds |= 0x10;
                        }
                    }
                }
                int summary = count | kinds;
                if (empty) {
                    summary = 0;
                }
                tileHits[0][0] = (byte) summary;
            }
        }
    }

    /** Moves by the current velocity in sub-steps, resolving tile collisions after each step. */
    private void move() {
        // Nothing moves while the level is paused, and the moving flag stops nested calls, such as
        // one reached through pushOutOfTiles.
        if (player.world.isPaused()) {
            return;
        }
        if (moving) {
            return;
        }
        moving = true;
        // The player on a path moves by moveAlongPath instead, and in state 5 or in state 16 with
        // subState bit 0x800 it does not move here at all.
        if (type == 0) {
            if (player.isOnPath()) {
                player.moveAlongPath();
                moving = false;
                return;
            }
            if (player.state == 5 || player.state == 16 && (player.subState & 0x800) != 0) {
                moving = false;
                return;
            }
        }
        // Entities hanging on a swing (flag 32768) are not moved here. Attribute 4 still allows a
        // pass at zero velocity, so a standing entity keeps its ground samples up to date.
        if (!hasFlag(32768)) {
            if (velocityX != 0 || velocityY != 0 || (attributes & 4) != 0) {
                int remainingX = velocityX;
                int remainingY = velocityY;
                // The move is split into one more sub-step than the number of whole 4864 units (19
                // pixels) in the larger component; velocityX 12000 and velocityY 3000 give three
                // steps of 4000 and 1000.
                int steps = Math.max(Math.abs(remainingX), Math.abs(remainingY)) / 4864;
                int stepX = Math.abs(remainingX) / (steps + 1);
                int stepY = Math.abs(remainingY) / (steps + 1);
                prevX = x;
                prevY = y;
                int startX = prevX;
                if (type == 0) {
                    // When the player's movement is blocked, moveMask becomes -1 and the player
                    // does not move; otherwise its low 16 bits are set.
                    if (player.isMovementBlocked()) {
                        steps = -1;
                        Effects.moveMask = -1;
                    } else {
                        Effects.moveMask |= 0xffff;
                    }
                    if (steps < 0) {
                        moving = false;
                        return;
                    }
                }
                for (int step = 0; step < steps + 1; step++) {
                    int dx = stepX;
                    if (remainingX < 0) {
                        dx = -stepX;
                    }
                    if (Math.abs(remainingX) < Math.abs(dx)) {
                        dx = remainingX;
                    }
                    remainingX -= dx;
                    setX(x + dx);
                    int dy = stepY;
                    if (remainingY < 0) {
                        dy = -stepY;
                    }
                    if (Math.abs(remainingY) < Math.abs(dy)) {
                        dy = remainingY;
                    }
                    remainingY -= dy;
                    setY(y + dy);
                    // After each sub-step the tiles are sampled; in state 16, standing inside tile
                    // 1 with tile 1 also to the right snaps y to the top of that tile row.
                    scanTiles();
                    int rightTile = GameScreen.tileAt((x >> 8) / 20 + 1, (y >> 8) / 20);
                    int tile = GameScreen.tileAt((x >> 8) / 20, (y >> 8) / 20);
                    if (state == 16 && rightTile == tile && tile == 1) {
                        setY((y >> 8) / 20 * 20 << 8);
                        scanTiles();
                    }
                    // The player resolves tiles itself and stops sub-stepping when that fails;
                    // other entities use pushOutOfTiles.
                    if (type == 0) {
                        if (!player.handleTileCollision()) {
                            break;
                        }
                    } else {
                        pushOutOfTiles();
                    }
                    // If resolution zeroed a velocity, the rest of that axis's motion is dropped,
                    // so the entity stays against the wall instead of being pushed into it again.
                    if (velocityX == 0) {
                        remainingX = 0;
                        stepX = 0;
                    }
                    if (velocityY == 0) {
                        remainingY = 0;
                        stepY = 0;
                    }
                    if (remainingX == 0 && remainingY == 0) {
                        break;
                    }
                    prevX = x;
                    prevY = y;
                }
                if (x != startX && type == 0) {
                    // Re-check the horizontal move with a probe nudged back by up to one pixel
                    probe.copyPathState(this);
                    probe.attributes = 33;
                    // The probe goes back by up to one pixel (256 units) against the direction of
                    // the horizontal move and is pushed out of tiles with attributes 33; if that
                    // changes its x, the player takes the corrected position.
                    probe.velocityX = probe.x - startX;
                    int nudge = 256;
                    if (256 > Math.abs(probe.velocityX)) {
                        nudge = Math.abs(probe.velocityX);
                    }
                    int shift = -(probe.velocityX < 0 ? -1 : probe.velocityX > 0 ? 1 : 0) * nudge;
                    probe.x += shift;
                    int probedX = probe.x;
                    probe.setVelocityY(0);
                    probe.pathIndex = -1;
                    probe.scanTiles();
                    probe.pushOutOfTiles();
                    if (probedX != probe.x) {
                        setX(probe.x);
                    }
                }
            } else {
                moving = false;
            }
        }
        moving = false;
    }

    /** Moves the given distance along the attached path, continuing onto following segments. */
    public final int followPath(int distance, int flags) {
        int startAnchorX = this.anchorX;
        int startAnchorY = this.anchorY;
        int result = 0;
        // distance is fixed-point length along the path; nothing happens when it is not positive
        // or the entity is not attached.
        if (distance > 0 && pathIndex >= 0) {
            // The target point comes from the anchor, and the displacement becomes the velocity so
            // tile code sees the true motion.
            stepAlongSegment(this.anchorX, this.anchorY, distance, pathIndex, pathStep, this.forward);
            int dx = scratchBox[0] - this.anchorX;
            int dy = scratchBox[1] - this.anchorY;
            velocityX = dx;
            setVelocityY(dy);
            int startVelocityX = velocityX;
            int startVelocityY = velocityY;
            int divisions = 2;
            int largest;
            // The move is cut into more sub-steps as it grows: over 80 pixels 40, over 40 pixels
            // 20, over 20 pixels 10, otherwise 2. A 30 pixel move gives 10 steps of 768.
            if ((largest = Math.max(Math.abs(dx), Math.abs(dy)) >> 8) > 80) {
                divisions = 40;
            } else if (largest > 40) {
                divisions = 20;
            } else if (largest > 20) {
                divisions = 10;
            }
            int stepX = Math.abs(dx / divisions);
            int stepY = Math.abs(dy / divisions);
            if (stepX == 0) {
                dx = 0;
            }
            if (stepY == 0) {
                dy = 0;
            }
            // A move too small to split into the chosen steps is dropped and 0 is returned.
            if (stepX == 0 && stepY == 0) {
                return 0;
            }
            while (dx != 0 || dy != 0) {
                int moveX = stepX;
                if (dx < 0) {
                    moveX = -stepX;
                }
                if (Math.abs(dx) < Math.abs(moveX)) {
                    moveX = dx;
                }
                dx -= moveX;
                setX(x + moveX);
                this.anchorX += moveX;
                int moveY = stepY;
                if (dy < 0) {
                    moveY = -stepY;
                }
                if (Math.abs(dy) < Math.abs(moveY)) {
                    moveY = dy;
                }
                dy -= moveY;
                setY(y + moveY);
                this.anchorY += moveY;
                // When the anchor has left the current segment, the entity enters the next one:
                // pathSpeed is scaled by cornerSpeed for the corner, then the rest of the
                // distance, plus pathBonus, is walked by a recursive call.
                if (advanceSegment(this.anchorX, this.anchorY, pathIndex, pathStep, this.forward, (flags & 1) != 0)) {
                    // The corner change is skipped for the player on segments with flag 0x100 or
                    // while sliding, and for everyone at pathSpeed 3481 or more or while slowTimer
                    // runs.
                    if ((type != 0 || (segmentFlags(player.pathIndex, player.pathStep) & 0x100) == 0 && !player.isSliding()) && pathSpeed < 3481
                            && Effects.slowTimer <= 0) {
                        pathSpeed = cornerSpeed(pathIndex, pathStep, pathSpeed, this.forward);
                    }
                    if (pathSpeed < 0) {
                        pathSpeed = -pathSpeed;
                    }
                    pathStep = scratchBox[0];
                    if (type == 0) {
                        if ((state & 0x80000000) == 0) {
                            // The player takes state 2 on paths whose low flag bits equal 1 unless
                            // the segment has flag 0x1000, and state 1 otherwise, except when
                            // state has its sign bit set.
                            if ((pathFlags(pathIndex) & 0xf) == 1 && (segmentFlags(pathIndex, pathStep) & 0x1000) == 0) {
                                player.setState(2, subState);
                            } else {
                                player.setState(1, subState);
                            }
                        }
                        player.onSegmentChange();
                        setAnimation(player.mapAnimation(animation), 14);
                        renderFlags = scratchBox[0];
                    }
                    this.anchorX = scratchBox[1];
                    this.anchorY = scratchBox[2];
                    setX(this.anchorX);
                    setY(this.anchorY);
                    int remaining = followPath(distance - approxDistance(startAnchorX - this.anchorX, startAnchorY - this.anchorY) + pathBonus, flags);
                    releasePath(2);
                    return remaining;
                }
                // With attribute 1 or 2, tiles are sampled with the bottom raised by 2 pixels, so
                // a floor the path runs along is not counted as a hit.
                if ((attributes & 3) != 0) {
                    bounds[3] -= 512;
                    scanTiles();
                    bounds[3] += 512;
                    if (type == 0) {
                        player.checkGroundTiles();
                    }
                }
                // If tile handling changed the velocity, the last sub-step is undone, pathSpeed
                // drops to 0 and the walk stops.
                if (startVelocityX != velocityX || startVelocityY != velocityY) {
                    setX(x - moveX);
                    this.anchorX -= moveX;
                    setY(y - moveY);
                    this.anchorY -= moveY;
                    pathSpeed = 0;
                    break;
                }
                if (type == 0 && (state & 0x80000000) == 0) {
                    if (player.handleTileCollision()) {
                        continue;
                    }
                } else {
                    // Other entities keep walking while the anchor stays on the segment. Off the
                    // path, flags 2 or 4 reattach them to the nearer end of the same path (4
                    // keeping the direction) and return flags; otherwise they leave it.
                    if (onSegment(this.anchorX, this.anchorY, pathIndex, pathStep)) {
                        continue;
                    }
                    if ((flags & 6) != 0) {
                        boolean wasForward = this.forward;
                        attachToPath(pathIndex);
                        setX(this.anchorX);
                        setY(this.anchorY);
                        if ((flags & 4) != 0) {
                            this.forward = wasForward;
                        }
                        result = flags;
                    } else {
                        releasePath(1);
                    }
                }
                break;
            }
            return result;
        }
        return 0;
    }

    public final void setSpeed(int speed, boolean forwardDirection) {
        // Off a path, speed is applied in the facing direction when forwardDirection is true and
        // against it otherwise; on a path only the unsigned pathSpeed is set.
        if (pathIndex < 0) {
            velocityX = speed;
            if (forwardDirection && hasFlag(1) || !forwardDirection && !hasFlag(1)) {
                velocityX = -speed;
                return;
            }
        } else {
            pathSpeed = speed;
        }
    }

    public void setVelocityY(int velocity) {
        velocityY = velocity;
    }

    public final void setRunSpeed(int speed) {
        velocityX = 4608;
    }

    public final int getHorizontalSpeed() {
        // On a path the sign comes from forward, so the result can be compared with velocityX in
        // either mode.
        if (pathIndex < 0) {
            return velocityX;
        }
        if (forward) {
            return pathSpeed;
        }
        return -pathSpeed;
    }

    private void releasePath(int reason) {
        // Only reason 1 detaches the entity; 0 and 2 leave pathIndex unchanged.
        if (reason == 1) {
            pathIndex = -1;
        }
    }

    /** Puts the speed along the segment into scratchBox[0] and returns whether the motion runs forward on it. */
    public final boolean projectOnSegment(int path, int segment, int vx, int vy, boolean facingForward) {
        // With no motion, the result tells whether this segment runs the same horizontal way as
        // the path's first one, inverted when not facing forward; scratchBox[0] is not written in
        // this case.
        if (vx == 0 && vy == 0) {
            loadSegment(path, 0);
            boolean firstRising = segStartX < segEndX;
            loadSegment(path, segment);
            boolean same = firstRising == (segStartX < segEndX);
            if (!facingForward) {
                same = !same;
            }
            return same;
        }
        loadSegment(path, segment);
        int startX = segStartX;
        int startY = segStartY;
        // The segment's direction is sampled by stepping 2048 units (8 pixels) forward from its
        // start.
        stepAlongSegment(startX, startY, 2048, path, segment, true);
        int dx = scratchBox[0] - startX;
        int dy = scratchBox[1] - startY;
        scratchBox[0] = 0;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (dx != 0) {
            // The speed along the segment is the velocity component divided by the direction
            // component and scaled back; on a 45 degree segment dx is about 1448, so vx 1024 gives
            // about 1448.
            scratchBox[0] = (vx << 11) / dx;
        } else {
            scratchBox[0] = (vy << 11) / dy;
        }
        scratchBox[0] = Math.abs(scratchBox[0]);
        // The result is true when the motion's sign agrees with the forward direction on the first
        // non-zero axis of the velocity.
        if (vx > 0) {
            if (dx > 0) {
                return true;
            }
            return false;
        }
        if (vx < 0) {
            if (dx < 0) {
                return true;
            }
            return false;
        }
        if (vy > 0) {
            if (dy > 0) {
                return true;
            }
            return false;
        }
        if (vy < 0) {
            if (dy < 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /** Writes a vector of the given length perpendicular to the segment into scratchBox[0..1]. */
    public static void computePerpendicular(int length, int path, int segment) {
        loadSegment(path, segment);
        // The vector takes its x from the segment's height and its y from its width, so it is at
        // right angles to it; a segment 30 wide and 40 tall measures 50, and length 100 gives 80
        // and 60.
        int width = Math.abs(segStartX - segEndX);
        int height = Math.abs(segStartY - segEndY);
        int segmentLength = approxDistance(width, height);
        int vx = length * height / segmentLength;
        int vy = length * width / segmentLength;
        // Slanted segments take their signs from the quadrant; for level or upright segments, flag
        // 0x8000 picks which side the vector points to.
        if (width != 0 && height != 0) {
            switch (segmentQuadrant(path, segment)) {
                case 1:
                    vy = -vy;
                    break;
                case 2:
                    vx = -vx;
                    vy = -vy;
                    break;
                case 3:
                    vx = -vx;
                    break;
                default:
                    break;
            }
        } else {
            if (width == 0) {
                vx = length;
            } else {
                vy = length;
            }
            if ((segmentFlags(path, segment) & 0x8000) == 0) {
                vx = -vx;
                vy = -vy;
            }
        }
        scratchBox[0] = vx;
        scratchBox[1] = vy;
    }

    private static void stepAlongSegment(int fromX, int fromY, int distance, int path, int segment, boolean forwardDirection) {
        loadSegment(path, segment);
        int newX;
        int newY;
        // Upright segments step along y with x fixed on the segment; forward always means from the
        // start point towards the end point.
        if (segStartX == segEndX) {
            newX = segStartX;
            int delta = distance;
            if (segStartY > segEndY) {
                if (forwardDirection) {
                    delta = -distance;
                }
            } else if (!forwardDirection) {
                delta = -distance;
            }
            newY = fromY + delta;
        } else if (segStartY == segEndY) {
            int delta = distance;
            if (segStartX < segEndX) {
                if (!forwardDirection) {
                    delta = -distance;
                }
            } else if (forwardDirection) {
                delta = -distance;
            }
            newX = fromX + delta;
            newY = segStartY;
        } else {
            // Slanted segments split the distance by the segment's proportions; quadrants 1 and 3
            // move both coordinates in the same direction, 2 and 4 in opposite ones.
            int length = segmentLength(path, segment);
            int dx = Math.abs(distance * (segStartX - segEndX) / length);
            int dy = Math.abs(distance * (segStartY - segEndY) / length);
            switch (segmentQuadrant(path, segment)) {
                case 1:
                case 3:
                    if (segStartX < segEndX) {
                        if (!forwardDirection) {
                            dx = -dx;
                            dy = -dy;
                        }
                        break;
                    }
                    if (forwardDirection) {
                        dx = -dx;
                        dy = -dy;
                    }
                    break;
                case 2:
                case 4:
                    if (segStartX < segEndX) {
                        if (forwardDirection) {
                            dy = -dy;
                            break;
                        }
                        dx = -dx;
                        break;
                    }
                    if (!forwardDirection) {
                        dy = -dy;
                        break;
                    }
                    dx = -dx;
                    break;
                default:
                    break;
            }
            newX = fromX + dx;
            newY = fromY + dy;
        }
        scratchBox[0] = newX;
        scratchBox[1] = newY;
    }

    public static int segmentQuadrant(int path, int segment) {
        loadSegment(path, segment);
        int x1 = segStartX;
        int y1 = segStartY;
        int x2 = segEndX;
        int y2 = segEndY;
        // The end points are put in left-to-right order first.
        if (x1 > x2) {
            int swapX = x1;
            x1 = x2;
            x2 = swapX;
            int swapY = y1;
            y1 = y2;
            y2 = swapY;
        }
        // A negative product means y falls as x grows (quadrant 2 or 4), otherwise 1 or 3; segment
        // flag 0x8000 picks 3 or 4. Differences under one pixel give 0 and count as 1 or 3.
        if ((x1 - x2 >> 8) * (y1 - y2 >> 8) < 0) {
            if ((segmentFlags(path, segment) & 0x8000) != 0) {
                return 4;
            }
            return 2;
        }
        if ((segmentFlags(path, segment) & 0x8000) != 0) {
            return 3;
        }
        return 1;
    }

    public static int pathTag(int path) {
        // A negative index gives 0, so callers can pass pathIndex -1 without checking.
        if (path < 0) {
            return 0;
        }
        return paths[path][paths[path].length - 1];
    }

    public static int pathFlags(int path) {
        if (path < 0) {
            return 0;
        }
        return paths[path][0];
    }

    public static void disablePath(int path) {
        // Writes 0x4000 over all flags, which makes snapToPath skip the path for the player and
        // clears 0x8000, so segmentFlags returns 0 for it from then on.
        paths[path][0] = 16384;
    }

    public static int pathSegmentCount(int path) {
        return paths[path][1];
    }

    public static int segmentFlags(int path, int segment) {
        // Paths without flag 0x8000 carry no segment flags, and every segment reads as 0.
        if ((pathFlags(path) & 0x8000) == 0) {
            return 0;
        }
        return paths[path][segment + 6 + 3 * paths[path][1] + 2];
    }

    private static int segmentLength(int path, int segment) {
        // Length in fixed point; cornerSpeed shifts it down to pixels.
        return paths[path][segment + 6 + 2 * paths[path][1] + 2];
    }

    /** Moves to the next segment once the point has left the current one; results go to scratchBox[0..2]. */
    public static boolean advanceSegment(int px, int py, int path, int segment, boolean forwardDirection, boolean wrap) {
        // Stays on the segment while the point is on it. Stepping past either end returns false
        // unless wrap is set, in which case it continues at the other end of the path.
        if (onSegment(px, py, path, segment)) {
            return false;
        }
        if (forwardDirection) {
            segment++;
        } else {
            segment--;
        }
        if (segment < 0 || segment >= paths[path][1]) {
            if (!wrap) {
                return false;
            }
            if (segment < 0) {
                segment = paths[path][1] - 1;
            } else {
                segment = 0;
            }
        }
        loadSegment(path, segment);
        // scratchBox[0] receives the new segment, and [1] and [2] the entry point: its start when
        // moving forward, its end when moving backward.
        scratchBox[0] = segment;
        if (forwardDirection) {
            scratchBox[1] = segStartX;
            scratchBox[2] = segStartY;
        } else {
            scratchBox[1] = segEndX;
            scratchBox[2] = segEndY;
        }
        return true;
    }

    public static void loadSegment(int path, int segment) {
        // A negative path or segment leaves the previously loaded end points in place.
        if (path >= 0 && segment >= 0) {
            int offset = segment + (segment + 6);
            int[] data;
            segStartX = (data = paths[path])[offset];
            segStartY = data[offset + 1];
            segEndX = data[offset + 2];
            segEndY = data[offset + 3];
        }
    }

    /** Intersects the movement (px, py) + (vx, vy) with a path segment; the hit point goes to scratchBox[0..1]. */
    public static boolean intersectsSegment(int px, int py, int path, int segment, int vx, int vy) {
        loadSegment(path, segment);
        // Only segments within 160 pixels of the start point are tested; coordinates are then
        // rounded to whole pixels, and the segment end points are overwritten in pixels as well.
        if (inRangeTolerance(px, segStartX, segEndX, 40960) && inRangeTolerance(py, segStartY, segEndY, 40960)) {
            int endX = px + vx;
            int endY = py + vy;
            int ax1 = px + 128 >> 8;
            int ay1 = py + 128 >> 8;
            int ax2 = endX + 128 >> 8;
            int ay2 = endY + 128 >> 8;
            segStartX = segStartX + 128 >> 8;
            segStartY = segStartY + 128 >> 8;
            segEndX = segEndX + 128 >> 8;
            segEndY = segEndY + 128 >> 8;
            // A segment with at most one pixel of rise, met with the motion's midpoint within a
            // pixel of its height, is hit at the end of the motion if that x lies within the
            // segment.
            if (Math.abs(segStartY - segEndY) <= 1 && Math.abs((ay1 + ay2) / 2 - segStartY) <= 1) {
                scratchBox[0] = ax2 << 8;
                scratchBox[1] = segStartY << 8;
                return inRange(ax2, segStartX, segEndX);
            }
            int bx1 = segStartX;
            int by1 = segStartY;
            int bx2 = segEndX;
            int by2 = segEndY;
            long dxA = ax1 - ax2;
            long dyA = ay1 - ay2;
            long dxB = bx1 - bx2;
            long dyB = by1 - by2;
            long crossA = ax2 * ay1 - ax1 * ay2;
            long crossB = bx2 * by1 - bx1 * by2;
            long dxA8 = dxA << 8;
            long dyA8 = dyA << 8;
            long dxB8 = dxB << 8;
            long dyB8 = dyB << 8;
            long crossA8 = crossA << 8;
            long crossB8 = crossB << 8;
            boolean found;
            // Two upright lines never meet; an upright line against a level one meets where the
            // two axes cross, if each lies within the other's span.
            if (dxA8 == 0L && dxB8 == 0L) {
                found = false;
            } else if (dxA8 == 0L && dyB8 == 0L && inRange(ax1, bx1, bx2) && inRange(by1, ay1, ay2)) {
                scratchBox[0] = ax1;
                scratchBox[1] = by1;
                found = true;
            } else if (dyA8 == 0L && dxB8 == 0L && inRange(bx1, ax1, ax2) && inRange(ay1, by1, by2)) {
                scratchBox[0] = bx1;
                scratchBox[1] = ay1;
                found = true;
            } else {
                // The general case intersects the two lines through their cross products in long
                // arithmetic; parallel lines, with a zero denominator, give no hit.
                long denominator = dxB8 * dyA8 - dxA8 * dyB8;
                if (dxB8 * dyA8 == dxA8 * dyB8) {
                    found = false;
                } else {
                    long numeratorX = dxB8 * crossA8 - dxA8 * crossB8;
                    long termA = crossA8 * denominator;
                    long termB = crossB8 * denominator;
                    long hitY;
                    if (dyB8 != 0L || dxB8 == 0L) {
                        if (dyA8 == 0L && dxA8 != 0L) {
                            hitY = (dyA8 * numeratorX - termA) / (dxA8 * denominator);
                        } else if (dxA8 != 0L) {
                            hitY = (dyA8 * numeratorX - termA) / (dxA8 * denominator);
                        } else {
                            hitY = (dyB8 * numeratorX - termB) / (dxB8 * denominator);
                        }
                    } else {
                        hitY = (dyB8 * numeratorX - termB) / (dxB8 * denominator);
                    }
                    scratchBox[0] = (int) (numeratorX / denominator);
                    scratchBox[1] = (int) hitY;
                    found = true;
                }
            }
            if (found) {
                scratchBox[0] <<= 8;
                scratchBox[1] <<= 8;
                int hitX = scratchBox[0] >> 8;
                int hitY = scratchBox[1] >> 8;
                // The hit counts only if it lies within the span of the motion and within the span
                // of the segment.
                if (inRange(hitX, ax1, ax2) && inRange(hitY, ay1, ay2)) {
                    if (inRange(hitX, segStartX, segEndX) && inRange(hitY, segStartY, segEndY)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static boolean onSegment(int px, int py, int path, int segment) {
        int offset = segment + (segment + 6);
        int x1 = paths[path][offset];
        int y1 = paths[path][offset + 1];
        int x2 = paths[path][offset + 2];
        int y2 = paths[path][offset + 3];
        // Each axis is checked only if the segment spans at least two pixels along it, so a level
        // segment checks only x and any point above or below it passes.
        if (Math.abs(x1 - x2) >= 512 && !inRange(px, x1, x2) || Math.abs(y1 - y2) >= 512 && !inRange(py, y1, y2)) {
            return false;
        }
        return true;
    }

    /** Adjusts the speed when passing from one segment to the next according to the angle between them. */
    public static int cornerSpeed(int path, int segment, int speed, boolean forwardDirection) {
        loadSegment(path, segment);
        int fromX;
        int toX;
        int fromY;
        int toY;
        // Both segments are read in the direction of travel, with their lengths in pixels.
        if (forwardDirection) {
            fromX = segStartX >> 8;
            toX = segEndX >> 8;
            fromY = segStartY >> 8;
            toY = segEndY >> 8;
        } else {
            fromX = segEndX >> 8;
            toX = segStartX >> 8;
            fromY = segEndY >> 8;
            toY = segStartY >> 8;
        }
        int length = segmentLength(path, segment) >> 8;
        if (forwardDirection) {
            segment++;
        } else {
            segment--;
        }
        if (segment >= 0 && segment < paths[path][1]) {
            loadSegment(path, segment);
            int nextFromX;
            int nextToX;
            int nextFromY;
            int nextToY;
            if (forwardDirection) {
                nextFromX = segStartX >> 8;
                nextToX = segEndX >> 8;
                nextFromY = segStartY >> 8;
                nextToY = segEndY >> 8;
            } else {
                nextFromX = segEndX >> 8;
                nextToX = segStartX >> 8;
                nextFromY = segEndY >> 8;
                nextToY = segStartY >> 8;
            }
            int nextLength = segmentLength(path, segment) >> 8;
            int dx = toX - fromX;
            int dy = toY - fromY;
            int nextFromDx = nextFromX - fromX;
            int nextToDx = nextToX - fromX;
            int nextFromDy = nextFromY - fromY;
            int nextToDy = nextToY - fromY;
            int upDy = -dy;
            int upNextFromDy = -nextFromDy;
            int upNextToDy = -nextToDy;
            // The current segment is mirrored so it points right and upward, and the next segment
            // is mirrored with it.
            if (dx < 0) {
                dx = -dx;
                nextFromDx = -nextFromDx;
                nextToDx = -nextToDx;
            }
            if (upDy < 0) {
                upDy = -upDy;
                upNextFromDy = -upNextFromDy;
                upNextToDy = -upNextToDy;
            }
            int sign = 1;
            if (nextToDx < nextFromDx) {
                sign = -1;
            }
            int absDx = Math.abs(dx);
            int absDy = Math.abs(upDy);
            int spanX = Math.abs(nextToDx - nextFromDx);
            int spanY = Math.abs(upNextToDy - upNextFromDy);
            // The result is the speed scaled by how well the two directions line up, roughly the
            // cosine of the corner; going from level to 45 degrees with both 100 pixels long and a
            // 71 pixel span gives 1000 becoming 710. With no next segment the speed is returned
            // unchanged.
            return Math.abs(speed * absDx * spanX / (length * nextLength) + sign * (speed * absDy * spanY) / (length * nextLength));
        }
        return speed;
    }

    /** Attaches to the end of the path that is nearest to the current position. */
    private void attachToPath(int path) {
        int segments = paths[path][1];
        this.pathIndex = path;
        loadSegment(path, 0);
        // The start of the first segment is taken unless the end of the last one is strictly
        // nearer; from the end the entity moves backward.
        int startDistance = approxDistance(x - segStartX >> 8, y - segStartY >> 8);
        pathStep = 0;
        forward = true;
        anchorX = segStartX;
        anchorY = segStartY;
        loadSegment(path, segments - 1);
        if (startDistance > approxDistance(x - segEndX >> 8, y - segEndY >> 8)) {
            pathStep = segments - 1;
            forward = false;
            anchorX = segEndX;
            anchorY = segEndY;
        }
    }

    public final boolean facingAlongPath(int path, int segment) {
        boolean facing = this.forward;
        int px = x;
        int py = y;
        // The point 2 pixels ahead along the path is found; if it has left the path and no next
        // segment follows, the entity attaches to the nearer end of the path instead.
        if (path >= 0 && segment >= 0) {
            scratchBox[0] = segment;
            scratchBox[1] = px;
            scratchBox[2] = py;
            if (onSegment(px, py, path, segment)) {
                stepAlongSegment(px, py, 512, path, segment, facing);
                scratchBox[2] = scratchBox[1];
                scratchBox[1] = scratchBox[0];
                scratchBox[0] = pathStep;
                if (!onSegment(scratchBox[1], scratchBox[2], path, scratchBox[0]) && !advanceSegment(scratchBox[1], scratchBox[2], path, segment, facing, false)) {
                    attachToPath(path);
                    scratchBox[0] = pathStep;
                    scratchBox[1] = anchorX;
                    scratchBox[2] = anchorY;
                }
            }
        }
        // Facing is reversed when the point ahead is higher on screen, so the result is the
        // direction along the path that does not climb.
        if (scratchBox[2] < y) {
            facing = !facing;
        }
        return facing;
    }

    private boolean playerAttackingFacing() {
        // The player must be in attack state 10 with subState 1; it counts as facing this entity
        // unless params[9] is 0 or less and the entity lies behind the player.
        if (player.state == 10 && player.subState == 1) {
            boolean facingRight = !player.hasFlag(1);
            if (!(player.params[9] <= 0 && (x < player.x && facingRight || x > player.x && !facingRight))) {
                return true;
            }
        }
        return false;
    }

    /** Trigger zone: fires its action once the watched entities or the player are inside. */
    private void updateTrigger() {
        // Up to three watched entities come from the ids in params[3..5] and up to three targets
        // from params[6..8]; ids that do not resolve are ignored.
        GameEngine[] watched = new GameEngine[3];
        GameEngine[] targets = new GameEngine[3];
        for (int n = 0; n < 3; n++) {
            watched[n] = world.findById(params[n + 3]);
        }
        for (int n = 0; n < 3; n++) {
            targets[n] = world.findById(params[n + 6]);
        }
        boolean fire = false;
        // The zone fires only if every watched entity that exists has its origin inside the box;
        // with none existing it does not fire this way.
        for (int n = 0; n < 3; n++) {
            if (watched[n] != null) {
                if (!(inRange(watched[n].x, bounds[0], bounds[2]) && inRange(watched[n].y, bounds[1], bounds[3]))) {
                    fire = false;
                    break;
                }
                fire = true;
            }
        }
        // For these actions the player standing in the box also fires the zone, and action 7 also
        // fires once the player holds three pieces.
        if (params[2] == 3 || params[2] == 7 || params[2] == 5 || params[2] == 6 || params[2] == 8 || params[2] == 9 || params[2] == 10 || params[2] == 11
                || params[2] == 12 || params[2] == 13) {
            if (inRange(player.x, bounds[0], bounds[2]) && inRange(player.y, bounds[1], bounds[3])) {
                fire = true;
            }
            if (params[2] == 7 && player.params[22] == 3) {
                fire = true;
            }
        }
        if (fire) {
            // After any action except 2 the zone removes itself, so each trigger works once.
            // Actions 0 and 1 switch the targets on or off.
            switch (params[2]) {
                case 0:
                case 1:
                    for (int n = 0; n < 3; n++) {
                        if (targets[n] != null) {
                            if (params[2] == 0) {
                                targets[n].setFlags(2097152);
                            } else {
                                targets[n].deactivate();
                            }
                        }
                    }
                    break;
                case 2:
                    world.remove(this);
                    return;
                case 3:
                    // Ending the level with all three pieces finishes it; otherwise the game moves
                    // to pending state 15.
                    GameScreen.stopMusic();
                    GameScreen.levelEnded = true;
                    if (player.params[22] >= 3) {
                        GameScreen.finishLevel();
                        break;
                    }
                    GameScreen.playSoundNow(0);
                    GameScreen.setPendingState(15);
                    break;
                case 4:
                    for (int n = 0; n < 3; n++) {
                        if (targets[n] != null && targets[n].type == 50) {
                            targets[n].state = 3;
                        }
                    }
                    break;
                case 5:
                    GameScreen.allActive = true;
                    break;
                case 6:
                    GameScreen.allActive = false;
                    if (!GameScreen.forcedScroll) {
                        GameScreen.forcedScroll = true;
                    }
                    break;
                case 7:
                    if (GameScreen.introStage == 2) {
                        GameScreen.playSound(0);
                        GameScreen.introStage = 3;
                        GameScreen.introStep = 0;
                    }
                    // Action 7 reads the y of the first two watched entities, so both ids must
                    // resolve; the player is held in state 17 and the ending starts only once.
                    player.params[23] = watched[0].y;
                    player.params[24] = watched[1].y;
                    player.setFlags(16384);
                    player.setState(17, 256);
                    if (!GameScreen.endingStarted) {
                        GameScreen.endingStarted = true;
                        player.startEnding();
                    }
                    break;
                case 8:
                    GameScreen.tutorialTarget = watched[0].id;
                    break;
                case 9:
                    if ((player.subState & 0x100) != 0) {
                        player.setState(16, 0);
                    }
                    break;
                case 10:
                    player.setVelocityY(-5875);
                    player.setAnimation(4, 14);
                    break;
                case 11:
                    GameScreen.messageId = -1;
                    if (GameScreen.introStage == 1) {
                        GameScreen.introTimer = 0;
                        GameScreen.introStage = 2;
                    }
                    break;
                case 12:
                    GameScreen.forcedScroll = false;
                    break;
                case 13: {
                    // Action 13 unlocks the next level and ends any running primary item.
                    GameScreen.unlockNextLevel(GameScreen.level);
                    if (hasPrimaryItem()) {
                        expireItem(false);
                    }
                    break;
                }
                default:
                    break;
            }
            world.remove(this);
        }
    }

    /** Switch trigger: checks the state of up to three entities and toggles its targets. */
    private void updateSwitchTrigger() {
        GameEngine[] switches = new GameEngine[3];
        GameEngine[] targets = new GameEngine[3];
        for (int n = 0; n < 3; n++) {
            switches[n] = world.findById(params[n + 1]);
        }
        boolean fire = false;
        // The tens of params[0] decide the target action (under 10 activates, 10 and up
        // deactivates) and the units the condition: 0 or 3 all switches destroyed or gone, 1 or 4
        // all switched on, 2 or 5 all switched off. Only units 0 to 2 touch the targets; 3 to 5
        // just remove the trigger.
        boolean activateTargets = params[0] < 10;
        boolean toggleTargets = params[0] % 10 <= 2;
        int condition = params[0] % 10;
        for (int n = 0; n < 3; n++) {
            // A negative id leaves its slot out of the test; for example params[0] of 11 fires
            // when every listed switch has flag 2097152 and then deactivates the targets.
            if (condition != 0 && condition != 3) {
                if (condition != 4 && condition != 1) {
                    if ((condition == 5 || condition == 2) && params[n + 1] >= 0) {
                        if (switches[n] == null || switches[n].hasFlag(2097152)) {
                            fire = false;
                            break;
                        }
                        fire = true;
                    }
                } else if (params[n + 1] >= 0) {
                    if (switches[n] == null || !switches[n].hasFlag(2097152)) {
                        fire = false;
                        break;
                    }
                    fire = true;
                }
            } else if (params[n + 1] >= 0) {
                if (switches[n] != null && !switches[n].isDestroyed()) {
                    fire = false;
                    break;
                }
                fire = true;
            }
        }
        if (fire) {
            if (toggleTargets) {
                for (int n = 0; n < 3; n++) {
                    targets[n] = world.findById(params[n + 4]);
                    if (targets[n] != null) {
                        if (activateTargets) {
                            targets[n].setFlags(2097152);
                        } else {
                            targets[n].deactivate();
                        }
                    }
                }
            }
            world.remove(this);
        }
    }

    boolean isDestroyed() {
        // An entity counts as destroyed once hitPoints reaches 0; it starts at 1.
        if (hitPoints <= 0) {
            return true;
        }
        return false;
    }

    public final void restoreCameraLimits() {
        int lockFlags;
        // Undoes exactly the limits that the bits in params[2] changed when the zone locked the
        // camera.
        if (((lockFlags = params[2]) & 1) != 0) {
            GameScreen.lockLeft = 0;
        }
        if ((lockFlags & 4) != 0) {
            GameScreen.setMaxScroll(GameScreen.savedMaxScroll);
        }
        if ((lockFlags & 8) != 0) {
            GameScreen.cameraTop = GameScreen.savedCameraTop;
        }
    }

    public final void clampToLock(GameEngine target) {
        int lockFlags;
        // Keeps target at least 30 pixels inside each locked edge and stops its horizontal motion
        // when it is pushed back.
        if (((lockFlags = params[2]) & 1) != 0 && target.x < (GameScreen.lockLeft << 8) + 7680) {
            target.setX((GameScreen.lockLeft << 8) + 7680);
            target.velocityX = 0;
        }
        if ((lockFlags & 4) != 0 && target.x > (GameScreen.maxScroll + GameConfig.screenWidth << 8) - 7680) {
            target.setX((GameScreen.maxScroll + GameConfig.screenWidth << 8) - 7680);
            target.velocityX = 0;
        }
    }

    private void playIdle() {
        // Restarts nothing if the animation is already params[1], since setAnimation only restarts
        // on a change.
        setAnimation(params[1], 0);
    }

    public final GameEngine spawnEffect(int effectType, int spriteId, int anim, int px, int py, int effectDepth) {
        GameEngine effect;
        (effect = new GameEngine(world, effectType, spriteId, px, py, null)).depth = effectDepth;
        effect.setFlags(-1073741824);
        effect.setAnimation(anim, 128);
        return effect;
    }

    void onHit(GameEngine source, int damage) {
        switch (type) {
            // The boss takes damage only from the player or a reflected ball; any source still
            // starts the hit state 2. The last blow on level 27 uses animation 26.
            case 55:
                switch (source.type) {
                    case 0:
                        bossHealth -= damage;
                        if (GameScreen.level == 27 && bossHealth == 0) {
                            bossHitAnim = 26;
                            break;
                        }
                        bossHitAnim = 19;
                        break;
                    case 60:
                        bossHealth -= damage;
                        bossHitAnim = 22;
                        GameScreen.playSound(15);
                        break;
                    default:
                        break;
                }
                state = 2;
                bossHit = true;
                break;
            case 68:
                // A type 68 entity that is already defeated ignores further hits.
                if (state == 2) {
                    return;
                }
                break;
            case 65538:
                // Damage 0 or 1 starts the hit animation params[1] + 1, which update watches to
                // remove the entity.
                if (damage != 1 && damage != 0) {
                    break;
                }
                setAnimation(params[1] + 1, 128);
                return;
            case 65543: {
                // A player falling in animation 4 onto any coin other than kinds 1 and 2 is
                // bounced back up with the same speed.
                if (player.animation == 4 && state != 4 && params[1] != 1 && params[1] != 2 && player.velocityY > 0) {
                    player.setVelocityY(-player.velocityY);
                }
                switch (params[1]) {
                    case 1:
                        setAnimation(4, 0);
                        y += BaseCanvas.randomRange(-5, 5) << 8;
                        // Kind 1 adds one coin and kind 2 ten; a negative total is reset to 0
                        // first, the counter in params[7] stops at 100, and item 0 adds 1280 to
                        // params[21].
                        if (player.params[5] < 0) {
                            player.params[5] = 0;
                        }
                        if (isItemActive(0)) {
                            player.params[21] += 1280;
                        }
                        player.params[5]++;
                        player.params[7]++;
                        if (player.params[7] > 100) {
                            player.params[7] = 100;
                        }
                        GameScreen.playSound(16);
                        break;
                    case 2:
                        GameScreen.playSound(9);
                        setAnimation(1, 0);
                        if (player.params[5] < 0) {
                            player.params[5] = 0;
                        }
                        if (isItemActive(0)) {
                            player.params[21] += 1280;
                        }
                        player.params[5] += 10;
                        player.params[7] += 10;
                        if (player.params[7] > 100) {
                            player.params[7] = 100;
                        }
                        GameScreen.playSound(9);
                        break;
                    default:
                        break;
                }
                // The coin moves to state 4, where it is removed once its animation ends; every
                // kind except 1 also counts as a gem.
                state = 4;
                if (params[1] != 1) {
                    GameScreen.gemCount++;
                    return;
                }
                break;
            }
            case 65545:
                // Knocked away, the object falls at 3840 with the source's horizontal speed, and
                // is counted in breakCount.
                velocityY = 3840;
                velocityX = source.velocityX;
                params[4] = 1;
                state = 2;
                GameScreen.breakCount++;
                return;
            default:
                break;
        }
    }

    public final int getDepth() {
        return depth;
    }

    public void setX(int newX) {
        x = newX;
    }

    public void setY(int newY) {
        y = newY;
    }
}
