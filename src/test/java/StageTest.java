/*
 * Checks the objects of level 0 by putting or running the player to them and stepping the level's
 * frames. @Before reloads level 0 and entities are looked up by id, so what one test breaks or
 * removes is back for the next. setPendingState(15) plus a frame forces a retry, after which the
 * follower test looks entity 5 up again.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Issue 4: what stands in the stage, each run through the game's own level loop. */
public class StageTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepping();
    }

    @Before
    public void stage() {
        Game.load(0);
    }

    /**
     * Holds right until the player reaches x or 200 frames pass, then lets go.
     */
    private static void runTo(int x) {
        Game.press(Game.RIGHT);
        for (int i = 0; i < 200 && Game.px(Game.player()) < x; i++) {
            Game.frames(1);
        }
        Game.release(Game.RIGHT);
    }

    @Test
    public void ringsFormationsAndTheBigRingCountOnTheHudAndStayTakenOnRetry() {
        runTo(440);
        // Three single rings plus formations of 5, 10 and 2 make 20, which the HUD shows too.
        assertEquals(3 + 5 + 10 + 2, Game.player().params[5]);
        assertEquals(20, GameScreen.hudNumber(GameScreen.getElementValue(10, 0, 0)));
        GameScreen.setPendingState(15);
        Game.frames(1);
        int taken = 0;
        for (int i = 0; i < Level.current.entities.size(); i++) {
            GameEngine e = (GameEngine) Level.current.entities.elementAt(i);
            if (e.type == 65543 && e.params[0] == 10) {
                taken++;
            }
        }
        assertEquals("the formations' rings come back as taken", 8, taken);
        runTo(440);
        // After the retry only the three single rings are taken again, since the formations' rings
        // stay taken.
        assertEquals("only the single rings count again", 3, Game.player().params[5]);
    }

    @Test
    public void theSpringAndTheLauncherThrowThePlayerUpAndOn() {
        // Resets springCount so that the one spring hit counts from zero.
        GameScreen.springCount = 0;
        Game.put(560, 239);
        runTo(596);
        int top = 239;
        // Steps at least three frames, then while airborne, for at most 80.
        for (int i = 0; i < 80 && (i < 3 || Effects.airborne); i++) {
            Game.frames(1);
            top = Math.min(top, Game.py(Game.player()));
        }
        assertEquals(1, GameScreen.springCount);
        assertTrue(Game.entity(10).animation > 0);
        assertTrue("thrown up", top < 160);
        assertTrue("and on", Game.px(Game.player()) > 740);
        assertEquals(0, Game.player().state);
    }

    @Test
    public void theCannonAimsAtItsTarget() {
        Game.put(3290, 239);
        Game.press(Game.RIGHT);
        for (int i = 0; i < 20 && !GameScreen.aimedLaunch; i++) {
            Game.frames(1);
        }
        assertTrue(GameScreen.aimedLaunch);
        assertTrue(GameScreen.launchedByCannon);
        GameEngine target = Game.entity(51);
        int dx = target.x - Game.player().x;
        int dy = target.y - Game.player().y;
        int vx = Game.player().velocityX;
        int vy = Game.player().velocityY;
        assertTrue(vx > 0 && vy < 0);
        // Aimed at entity 51, vy / vx must match dy / dx within 0.25; the ratio is negative, as vx
        // > 0 and vy < 0.
        assertEquals((double) dy / dx, (double) vy / vx, 0.25);
        assertEquals(57, Game.player().animation);
    }

    @Test
    public void theSwingCatchesThePlayerAndJumpThrowsHimOff() {
        GameEngine swing = Game.entity(12);
        Game.put(1140, 239);
        Game.tap(Game.JUMP);
        // Jumps from 1140 and steps until flag 32768 shows the swing holds the player.
        for (int i = 0; i < 20 && !Game.player().hasFlag(32768); i++) {
            Game.frames(1);
        }
        assertTrue("caught", Game.player().hasFlag(32768));
        int y = Game.player().y;
        Game.frames(10);
        assertEquals("hangs on", y, Game.player().y);
        // Jumping off clears the flag and sets swinging; swinging ends when the player is back in
        // state 0, beyond 1160.
        Game.tap(Game.JUMP);
        assertFalse(Game.player().hasFlag(32768));
        assertTrue(GameEngine.swinging);
        assertTrue(Game.player().animation >= 144 && Game.player().animation <= 146);
        assertTrue(Game.player().velocityX > 0);
        for (int i = 0; i < 80 && Game.player().state != 0; i++) {
            Game.frames(1);
        }
        assertFalse(GameEngine.swinging);
        assertTrue(Game.px(Game.player()) > 1160);
        assertEquals(0, swing.params[5]);
    }

    /**
     * Takes an item by standing on the floor at its x for 15 frames.
     */
    private static void collect(int id) {
        GameEngine item = Game.entity(id);
        Game.put(Game.px(item), 239);
        Game.frames(15);
    }

    @Test
    public void theMagnetIsStoredThenUsedWithTheKeyAndPullsRings() {
        collect(13);
        assertTrue(GameEngine.hasStoredItem());
        assertEquals(4, Game.player().params[18]);
        assertEquals(1, GameScreen.getElementValue(10, 26, 8));
        Game.tap(Game.USE_ITEM);
        Game.frames(1);
        assertTrue(GameEngine.isItemActive(4));
        assertFalse(GameEngine.hasStoredItem());
        GameEngine ring = Game.entity(30);
        // 2520 also fires the trigger that switches ring 30 on, so the active magnet can pull it
        // in; state 4 means taken.
        Game.put(2520, 239);
        Game.frames(10);
        assertEquals("pulled in and taken", 4, ring.state);
        Game.frames(100);
        assertFalse("it runs out", GameEngine.isItemActive(4));
        assertEquals(0, GameScreen.getElementValue(10, 26, 8));
    }

    @Test
    public void aSecondItemWaitsInTheHudUntilTheFirstRunsOut() {
        collect(13);
        Game.tap(Game.USE_ITEM);
        // Item 14 arrives while 13 is active, so it waits in HUD slot 27 with params[18] 3; once
        // the first runs out it moves to slot 26 and can be used.
        collect(14);
        assertEquals(1, GameScreen.getElementValue(10, 27, 8));
        assertEquals(3, Game.player().params[18]);
        Game.frames(100);
        assertEquals(0, GameScreen.getElementValue(10, 27, 8));
        assertEquals(1, GameScreen.getElementValue(10, 26, 8));
        Game.tap(Game.USE_ITEM);
        Game.frames(1);
        assertTrue(GameEngine.isItemActive(3));
    }

    @Test
    public void theTimeAndSecondaryItemsGoToTheirOwnSlots() {
        collect(16);
        assertTrue(GameEngine.isItemActive(6));
        collect(17);
        assertEquals(5000L, GameScreen.timeLeft);
        assertEquals(5000, Game.player().params[13]);
    }

    @Test
    public void medalsFillTheThreeHudSlots() {
        collect(18);
        assertEquals(1, GameScreen.getElementValue(10, 9, 8));
        // The first medal shows 72 in slot 13 and leaves slot 14 at 71; element 9 flashes and goes
        // out within 30 frames.
        assertEquals(72, GameScreen.getElementValue(10, 13, 6));
        assertEquals(71, GameScreen.getElementValue(10, 14, 6));
        collect(19);
        collect(21);
        assertEquals(3, Game.player().params[22]);
        for (int slot = 13; slot <= 15; slot++) {
            assertEquals(1, GameScreen.getElementValue(10, slot, 8));
            assertEquals(72, GameScreen.getElementValue(10, slot, 6));
        }
        Game.frames(30);
        assertEquals("the flash goes out", 0, GameScreen.getElementValue(10, 9, 8));
    }

    @Test
    public void theBankTakesTheRings() {
        Game.player().params[5] = 23;
        // From y 100 the bank at 1690 takes nothing; on the floor it moves all 23 rings into
        // params[6] and records 2 and 23 in bankedCoins.
        Game.put(1690, 100);
        assertEquals("not from high above it", 23, Game.player().params[5]);
        Game.put(1690, 239);
        Game.frames(2);
        assertEquals(0, Game.player().params[5]);
        assertEquals(23, Game.player().params[6]);
        assertEquals(2, GameEngine.bankedCoins[0]);
        assertEquals(23, GameEngine.bankedCoins[1]);
        assertEquals(1, GameScreen.getElementValue(10, 4, 8));
        assertEquals(1, GameScreen.getElementValue(10, 5, 8));
        assertEquals(1, Game.entity(22).animation);
    }

    @Test
    public void landingOnTheEnemyBreaksItAndTheObstacleHurtsFromTheSide() {
        GameEngine enemy = Game.entity(20);
        Game.put(1850, 200);
        Game.frames(6);
        assertEquals(1, enemy.animation);
        assertTrue(Game.player().state != 20);

        // One ring lets the player survive the obstacle's side in state 19, losing the ring, while
        // the obstacle goes to state 3.
        Game.player().params[5] = 1;
        Game.put(1976, 239);
        Game.press(Game.RIGHT);
        Game.frames(6);
        assertEquals(19, Game.player().state);
        assertEquals(0, Game.player().params[5]);
        assertEquals(3, Game.entity(23).state);
    }

    @Test
    public void theChaserRunsAtThePlayerAndHurts() {
        GameEngine chaser = Game.entity(26);
        // With no rings the player stands still; the chaser, entity 26, moves left to him and
        // kills him within 120 frames.
        Game.put(2250, 239);
        int x = chaser.x;
        Game.frames(120);
        assertTrue(chaser.x < x);
        assertEquals(20, Game.player().state);
    }

    @Test
    public void triggersZonesAndSwitchesActOnTheirTargets() {
        GameEngine item = Game.entity(32);
        assertFalse(item.hasFlag(2097152));
        // put's two frames are enough for the switch at 2200, trigger 0 at 2520 and the zone at
        // 2670 to act, after which entities 25, 27 and 28 are gone.
        Game.put(2200, 239);
        assertNull("the enemy is gone", Game.entity(20));
        assertTrue("the switch switched the power-up on", item.hasFlag(2097152));
        assertNull(Game.entity(25));

        GameEngine ring = Game.entity(30);
        assertFalse(ring.hasFlag(2097152));
        Game.put(2520, 239);
        assertTrue("trigger 0 switched the ring on", ring.hasFlag(2097152));
        assertNull(Game.entity(27));

        assertNotNull(Game.entity(31));
        Game.put(2670, 239);
        assertNull("the zone removed the block", Game.entity(31));
        assertNull(Game.entity(28));
    }

    @Test
    public void forcedScrollAllActiveAndTheUnlockTriggers() {
        Game.put(3805, 239);
        assertTrue(GameScreen.forcedScroll);
        int camera = GameScreen.cameraX;
        Game.frames(10);
        // With forced scroll on the camera gains 20 in 10 frames, 2 pixels a frame, with no key
        // held.
        assertEquals("the camera moves by itself", camera + 20, GameScreen.cameraX);
        Game.put(4205, 239);
        assertFalse(GameScreen.forcedScroll);
        Game.put(4305, 239);
        assertTrue(GameScreen.allActive);
        Game.put(4405, 239);
        assertEquals(1, GameScreen.storedLevel());
    }

    @Test
    public void theCameraLockHoldsCameraAndPlayerUntilItIsSwitchedOff() {
        GameEngine lock = Game.entity(41);
        Game.put(2900, 239);
        assertSame(lock, GameScreen.cameraLock);
        // The camera is held between 2800 and 2880 and the player 30 pixels inside the 320-wide
        // screen, so running left stops at 2830 and right at 2880 + 290 = 3170.
        assertEquals(2800, GameScreen.lockLeft);
        assertEquals(2880, GameScreen.maxScroll);
        Game.press(Game.LEFT);
        Game.frames(40);
        Game.release(Game.LEFT);
        assertEquals(2800, GameScreen.cameraX);
        assertEquals(2830, Game.px(Game.player()));
        Game.put(3100, 239);
        Game.press(Game.RIGHT);
        Game.frames(60);
        Game.release(Game.RIGHT);
        assertEquals(2880, GameScreen.cameraX);
        assertEquals(3170, Game.px(Game.player()));

        Game.put(2985, 239);
        // Attacking beside the lock removes it, and maxScroll returns to 250 * 20 - 320 = 4680.
        Game.tap(Game.ATTACK);
        Game.frames(5);
        assertNull(GameScreen.cameraLock);
        assertEquals(0, GameScreen.lockLeft);
        assertEquals(250 * 20 - 320, GameScreen.maxScroll);
        Game.press(Game.RIGHT);
        Game.frames(30);
        assertTrue(Game.px(Game.player()) > 3200);
    }

    @Test
    public void theFollowerKeepsBesideThePlayerForItsFirstFramesAfterEachLoad() {
        GameEngine follower = Game.entity(5);
        Game.press(Game.RIGHT);
        for (int i = 0; i < 2; i++) {
            Game.frames(30);
            // The follower sits 10240 right of the player and 20480 above, 40 and 80 pixels, after
            // both 30 and 60 frames.
            assertEquals(Game.player().x + 10240, follower.x);
            assertEquals(Game.player().y - 20480, follower.y);
        }
        int x = follower.x;
        Game.frames(10);
        assertEquals("then it stays", x, follower.x);
        GameScreen.setPendingState(15);
        Game.frames(1);
        follower = Game.entity(5);
        Game.frames(20);
        assertEquals("the retry starts it afresh", Game.player().x + 10240, follower.x);
        Game.release(Game.RIGHT);
    }

    @Test
    public void triggersThrowThePlayerUpMakeTheTutorialHintAndEndALaunch() {
        Game.put(1070, 239);
        Game.press(Game.RIGHT);
        // Runs from 1070 until the vertical speed is -5875, then two more frames reach the swing.
        for (int i = 0; i < 20 && Game.player().velocityY != -5875; i++) {
            Game.frames(1);
        }
        Game.release(Game.RIGHT);
        assertEquals("trigger 10 throws the player up", -5875, Game.player().velocityY);
        assertEquals(4, Game.player().animation);
        Game.frames(2);
        assertTrue("into the swing", Game.player().hasFlag(32768));

        Game.load(0);
        Game.press(Game.RIGHT);
        // Runs until entity 7 is gone, at most 20 frames, then waits 15 frames so the item is
        // stored.
        for (int i = 0; i < 20 && Game.entity(7) != null; i++) {
            Game.frames(1);
        }
        Game.release(Game.RIGHT);
        Game.frames(15);
        assertEquals(3, Game.player().params[18]);
        assertEquals("the use-item hint", 1, GameScreen.getElementValue(10, 28, 8));
        Game.tap(Game.USE_ITEM);
        Game.frames(1);
        assertEquals("goes once the item is used", 0, GameScreen.getElementValue(10, 28, 8));

        Game.put(3290, 239);
        runTo(3420);
        // subState 256 marks the cannon's launch; two frames on it is 0 while the player stays in
        // the air in state 16.
        assertEquals("the cannon's launch", 256, Game.player().subState);
        Game.frames(2);
        assertEquals(16, Game.player().state);
        assertEquals("trigger 9 ends it in the air", 0, Game.player().subState);
        assertTrue(Effects.airborne);
    }
}
