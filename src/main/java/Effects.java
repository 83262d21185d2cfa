/**
 * The player (type 0): runs, jumps and double-jumps, attacks, slides, runs along paths, stands on carriers,
 * loses its rings when hurt and dies without them. params: 5 rings, 6 banked, 7 gauge, 12 the life of
 * scattered rings in ms, 15-20 the item slots, 22 medals, 23 and 24 the heights of the 3-medal ending.
 */
final class Effects extends GameEngine {
    static int difficulty;
    /**
     * These flags and counters are static, so every Effects instance shares them; the constructor
     * resets most of them for each new player, but bounceY, moveMask and difficulty keep their
     * values.
     */
    static boolean airborne;
    static int airTime;
    static boolean doubleJumped;
    static boolean charging;
    static boolean charged;
    static int bounceY;
    static boolean dashing;
    static boolean gliding;
    static int comboCount;
    static int slowTimer;
    static int moveMask;
    /**
     * Going by keyBit's bit list, LEFT matches the left action or the 4 key, RIGHT the right
     * action or 6, DOWN the down action or 8, ATTACK the 7 key and USE_ITEM the '*' key.
     */
    private static final int LEFT = 1 << 15 | 1 << 4;
    private static final int RIGHT = 1 << 16 | 1 << 6;
    static final int JUMP = 16416;
    private static final int DOWN = 1 << 13 | 1 << 8;
    private static final int ATTACK = 1 << 7;
    private static final int USE_ITEM = 1 << 10;
    /**
     * These speeds use the same fixed point as x and y, where 256 is one pixel: a jump starts at
     * 10 pixels a frame upward and a fall is capped at 16.
     */
    private static final int GRAVITY = 256;
    private static final int JUMP_SPEED = 2560;
    private static final int RUN_SPEED = 3072;
    private static final int MAX_FALL = 4096;
    /**
     * shieldTimer and stateTimer count update calls, which is frames; stateTimer restarts at 0 on
     * every setState.
     */
    private int shieldTimer;
    private int stateTimer;
    private boolean sliding;
    private boolean groundHit;

    Effects(Level world, int px, int py) {
        super(world, 0, 0, px, py, null);
        // This sets the shared player reference that GameScreen reads for the camera and the HUD
        // ring count.
        player = this;
        params = new int[25];
        // Scattered rings live 4000 ms.
        params[12] = 4000;
        // Item slots 15 to 20 start at -1.
        for (int slot = 15; slot <= 20; slot++) {
            params[slot] = -1;
        }
        attributes = 119;
        renderFlags = 33554432 | 2097152;
        depth = 20;
        airborne = doubleJumped = charging = charged = dashing = gliding = false;
        airTime = comboCount = slowTimer = 0;
        setAnimation(0, 0);
    }

    void update() {
        // The timer goes up before the state checks, so the death delay and the charge time both
        // count this frame.
        stateTimer++;
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        // State 20 is death. Thirty frames later (1.5 s at 50 ms a frame) it asks for pending
        // state 15, which reloads the level.
        if (state == 20) {
            if (stateTimer == 30) {
                GameScreen.setPendingState(15);
            }
            return;
        }
        // The ending rises 1024, or 4 pixels, a frame until y reaches params[24]. It then sets
        // state 5, which the next check freezes, and finishes the level.
        if (state == 17) {
            setY(y - 1024);
            if (y <= params[24]) {
                state = 5;
                GameScreen.finishLevel();
            }
            return;
        }
        if (state == 5 || hasFlag(32768)) {
            return;
        }
        // On arena levels left is ignored and right counts as always held, so the player runs
        // right by itself.
        boolean arena = GameScreen.isArenaLevel(GameScreen.level);
        boolean left = GameScreen.isKeyPressed(LEFT, true) && !arena;
        boolean right = GameScreen.isKeyPressed(RIGHT, true) || arena;
        if (GameScreen.isKeyPressed(USE_ITEM, false) && hasStoredItem()) {
            useStoredItem();
        }
        if (state == 3) {
            standOnCarrier();
        }
        // When the player is off a path and has downward speed left from the last step, nothing
        // stopped it, for example after walking off a ledge, so it falls.
        if (!airborne && velocityY != 0 && !isOnPath()) {
            airborne = true;
        }
        // Exactly one of the two directions must be held; holding both counts as holding none.
        if (left != right) {
            if (hasFlag(1) != left && !isOnPath()) {
                setFlipped(left);
            }
            if (isOnPath()) {
                // Path speed grows by 192 a frame up to RUN_SPEED but is never cut. At 1000 it
                // becomes 1192; at 4000 it stays 4000, because min(4192, max(4000, 3072)) is 4000.
                pathSpeed = Math.min(pathSpeed + 192, Math.max(pathSpeed, RUN_SPEED));
            } else {
                accelerate(192, true, RUN_SPEED);
            }
        } else if (!airborne && !isOnPath()) {
            // With no direction held on the ground the player slows by 128 a frame, and by only 32
            // while sliding, so a slide carries much farther.
            accelerate(sliding ? 32 : 128, false, 2139062143);
        }
        sliding = !airborne && GameScreen.isKeyPressed(DOWN, true) && getHorizontalSpeed() != 0;
        // Jump uses the pressed edge, not the held state, so holding the key gives one jump.
        if (GameScreen.isKeyPressed(JUMP, false)) {
            jump();
        }
        attack();
        // Along a path, gravity, path snapping and the animation choice are all skipped.
        if (isOnPath()) {
            return;
        }
        // Air speed grows by 256 a frame up to the cap: from a jump's -2560 it reaches 0 after 10
        // frames and 4096 after 26.
        if (airborne) {
            airTime++;
            setVelocityY(Math.min(velocityY + GRAVITY, MAX_FALL));
        } else if (state != 3) {
            setVelocityY(GRAVITY);
        }
        if (velocityX != 0 && snapToPath()) {
            setState(1, 0);
            airborne = false;
        }
        if (state != 10 && state != 19) {
            // The animation is 4 in the air, 6 when sliding, 0 when still, 1 below 1536 (half of
            // RUN_SPEED) and 2 otherwise; a speed of 2000 picks 2.
            setAnimation(airborne ? 4 : sliding ? 6 : getHorizontalSpeed() == 0 ? 0 : Math.abs(getHorizontalSpeed()) < RUN_SPEED / 2 ? 1 : 2, 14);
        }
    }

    private void jump() {
        // A third jump is refused, and no jump is allowed while hurt (state 19).
        if (airborne && doubleJumped || state == 19) {
            return;
        }
        if (isOnPath()) {
            leavePath();
        }
        // A jump that starts in the air is the double jump; one from the ground clears the flag.
        doubleJumped = airborne;
        airborne = true;
        carrier = null;
        setState(16, 0);
        setVelocityY(-JUMP_SPEED);
    }

    /** The attack (state 10, subState 1); on armoured levels it is 137, and holding the key charges it into 138. */
    private void attack() {
        boolean armored = GameScreen.isArmoredLevel(GameScreen.level);
        // Holding the key for more than 15 frames (750 ms) on an armoured level turns the attack
        // into the charged one, once per attack.
        if (state == 10) {
            if (armored && GameScreen.isKeyPressed(ATTACK, true) && !charged) {
                charging = true;
                if (stateTimer > 15) {
                    charged = true;
                    setAnimation(138, 14);
                }
            } else if (isAnimationFinished()) {
                charging = charged = false;
                setState(airborne ? 16 : 0, 0);
            }
        } else if (GameScreen.isKeyPressed(ATTACK, false)) {
            setState(10, 1);
            setAnimation(armored ? 137 : 10, 14 | 0x80);
        }
        if (state == 10) {
            computeAttackBox();
            // Only type 65545 entities in state 1 are struck. They must lie inside the widened box
            // horizontally and within 20 pixels (5120) above or below it.
            for (int i = 0; i < world.entities.size(); i++) {
                GameEngine other = (GameEngine) world.entities.elementAt(i);
                if (other.type == 65545 && other.state == 1 && inRange(other.x, scratchBox[0], scratchBox[2])
                        && inRange(other.y, scratchBox[1] - 5120, scratchBox[3] + 5120)) {
                    other.onHit(this, 0);
                    other.setAnimation(1, 6);
                    other.setFlags(33554432);
                }
            }
        }
    }

    /** The attack's reach: the player's box widened by 20 pixels. */
    private void computeAttackBox() {
        // The result goes into the shared scratchBox, which later code on the same object can
        // overwrite, so it is read straight after.
        scratchBox[0] = x + bounds[0] - 5120;
        scratchBox[1] = y + bounds[1];
        scratchBox[2] = x + bounds[2] + 5120;
        scratchBox[3] = y + bounds[3];
    }

    private void standOnCarrier() {
        carrier.updateBounds();
        // The player falls off once its x leaves the carrier's horizontal bounds.
        if (x < carrier.x + carrier.bounds[0] || x > carrier.x + carrier.bounds[2]) {
            carrier = null;
            setState(16, 0);
            airborne = true;
            return;
        }
        // The player moves with the carrier's horizontal speed and sits one pixel (256) above its
        // top edge.
        setX(x + carrier.velocityX);
        setY(carrier.y + carrier.bounds[1] - bounds[3] - 256);
        setVelocityY(0);
    }

    void setState(int state, int subState) {
        this.state = state;
        this.subState = subState;
        stateTimer = 0;
    }

    boolean isOnGround() {
        return !airborne && (state == 0 || state == 3);
    }

    boolean isSliding() {
        return sliding;
    }

    boolean isShielded() {
        return shieldTimer > 0;
    }

    boolean isMovementBlocked() {
        return state == 20 || state == 17 || state == 5;
    }

    boolean isOnPath() {
        return pathIndex >= 0;
    }

    void moveAlongPath() {
        followPath(pathSpeed, 0);
    }

    /** Leaves the path with the velocity of the last step along it. */
    private void leavePath() {
        // The facing follows the last path velocity, and the player becomes airborne only if it
        // still had vertical speed.
        pathIndex = -1;
        setFlipped(velocityX < 0);
        airborne = velocityY != 0;
        setState(airborne ? 16 : 0, 0);
    }

    /** On a path the flags say whether the player runs upside down (flag 2); the animation stays. */
    int mapAnimation(int anim) {
        // The segment runs upside down when it goes against the travel direction. The resulting
        // flags are written into scratchBox[0], not into renderFlags.
        loadSegment(pathIndex, pathStep);
        boolean upsideDown = forward ? segEndX < segStartX : segEndX > segStartX;
        scratchBox[0] = upsideDown ? renderFlags | 2 : renderFlags & ~2;
        return anim;
    }

    static int normalizeAnimation(int anim) {
        return anim;
    }

    /** Pushes the player out of the tiles of this step and lands it; on a path it leaves at the path's end. */
    boolean handleTileCollision() {
        if (isOnPath()) {
            // On a path this returns true while the anchor stays on the current segment and no
            // solid ground was flagged. Otherwise it leaves the path and returns false.
            if (!groundHit && onSegment(anchorX, anchorY, pathIndex, pathStep)) {
                return true;
            }
            groundHit = false;
            leavePath();
            return false;
        }
        // The downward speed is kept before pushOutOfTiles, because a landing is seen only as a
        // positive speed that the push set to zero.
        int falling = velocityY;
        pushOutOfTiles();
        if (falling > 0 && velocityY == 0) {
            airborne = doubleJumped = false;
            airTime = 0;
            // Only jump and hurt end on landing, so an attack keeps running on the ground.
            if (state == 16 || state == 19) {
                setState(0, 0);
            }
        }
        return true;
    }

    /** A path that runs into solid ground ends there, at the next tile check. */
    void checkGroundTiles() {
        // The flag is only recorded here and is read by the next handleTileCollision on the path.
        groundHit = (tileHits[2][0] & 0x10) != 0;
    }

    void onSegmentChange() {
        airborne = false;
        airTime = 0;
    }

    /**
     * This places the player exactly as standOnCarrier does, and restores the double jump.
     */
    void landOn(GameEngine carrier) {
        this.carrier = carrier;
        setState(3, 0);
        airborne = doubleJumped = false;
        carrier.updateBounds();
        setY(carrier.y + carrier.bounds[1] - bounds[3] - 256);
        setVelocityY(0);
    }

    void bounce() {
        airborne = true;
        doubleJumped = false;
        setState(16, 0);
        setVelocityY(-JUMP_SPEED);
    }

    /** The 3-medal ending: the player rises from height params[23] to params[24], then the level is finished. */
    void startEnding() {
        setY(params[23]);
        // This sets the height and stops horizontal motion; the rise itself runs in update's state
        // 17.
        velocityX = 0;
    }

    /** Hurt with rings: they scatter as bouncing rings and the player is shielded a moment; without rings: death. */
    void onHit(GameEngine source, int damage) {
        // A hit does nothing during death or while the 40-frame (2 s) shield is up.
        if (state == 20 || isShielded()) {
            return;
        }
        if (isOnPath()) {
            leavePath();
        }
        // At most 16 rings are scattered, but params[5] is cleared below, so every ring held is
        // lost.
        int rings = Math.min(params[5], 16);
        if (rings <= 0) {
            setState(20, 0);
            setAnimation(9, 0);
            GameScreen.stopMusic();
            return;
        }
        for (int n = 0; n < rings; n++) {
            // The angles spread evenly over a half turn centred on straight up: 2 rings give -128
            // and 128, 1 ring gives 0.
            int angle = (2 * n + 1) * BaseCanvas.quarterTurn / rings - BaseCanvas.quarterTurn;
            short[] spawn = {0, 3, 20};
            GameEngine ring = new GameEngine(world, 65543, 6, x >> 8, (y >> 8) - 16, spawn);
            ring.params[2] = 1;
            ring.params[7] = 47;
            ring.renderFlags = 33554432;
            ring.attributes = 123;
            ring.setFlags(-1073741824);
            // The speed is 8 times the sine and minus 8 times the cosine. Angle 0 gives (0,
            // -2048), 16 pixels a frame up; angle -128 gives about (-1448, -1448).
            ring.velocityX = 8 * BaseCanvas.sin(angle);
            ring.velocityY = -8 * BaseCanvas.sin(BaseCanvas.quarterTurn - angle);
        }
        params[5] = 0;
        shieldTimer = 40;
        setState(19, 0);
        setAnimation(7, 0);
        airborne = true;
        // Knockback is +1024 when flag 1 is set and -1024 otherwise, with an upward push of -1536.
        velocityX = hasFlag(1) ? 1024 : -1024;
        setVelocityY(-1536);
        GameScreen.playSound(16);
    }
}
