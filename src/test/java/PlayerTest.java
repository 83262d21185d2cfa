/*
 * Checks the player's running, jumping, loop, walls, attacks, hurts and death by pressing keys and
 * stepping frames from the test thread. @Before reloads level 0, so each test starts at x 40 on
 * the floor with no rings. Positions are fixed point with 8 fractional bits; px and py give
 * pixels, and 239 is the floor row.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Issue 3: the player runs, jumps, follows the loop, stands, attacks, gets hurt, dies and retries. */
public class PlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepping();
    }

    @Before
    public void stage() {
        Game.load(0);
    }

    @Test
    public void runsUnderTheKeysAndStopsWithout() {
        Game.press(Game.RIGHT);
        Game.frames(20);
        // 3072 >> 8 is 12 pixels a frame, top running speed, which also takes the player from 40
        // past 150 within 20 frames.
        assertEquals(3072, Game.player().velocityX);
        assertTrue(Game.px(Game.player()) > 150);
        Game.release(Game.RIGHT);
        Game.frames(30);
        assertEquals(0, Game.player().velocityX);
        Game.press(Game.LEFT);
        int x = Game.player().x;
        Game.frames(5);
        Game.release(Game.LEFT);
        assertTrue(Game.player().hasFlag(1));
        assertTrue(Game.player().x < x);
    }

    /**
     * Returns the highest point reached, in pixels above floor row 239; it steps at least one
     * frame and stops once airborne is false or after 60 frames.
     */
    private static int peak() {
        int top = Game.player().y;
        for (int i = 0; i < 60 && (Effects.airborne || i == 0); i++) {
            Game.frames(1);
            top = Math.min(top, Game.player().y);
        }
        return 239 - (top >> 8);
    }

    @Test
    public void jumpsOnceMoreInTheAirAndLands() {
        Game.tap(Game.JUMP);
        assertEquals(16, Game.player().state);
        int single = peak();
        assertTrue(single > 40);
        assertEquals(0, Game.player().state);
        assertEquals(239, Game.py(Game.player()));

        // The second tap comes six frames into the jump, still in the air, so it is the double
        // jump; that peak must beat the single one by over 20 pixels.
        Game.tap(Game.JUMP);
        Game.frames(6);
        Game.tap(Game.JUMP);
        assertTrue(Effects.doubleJumped);
        Game.tap(Game.JUMP);
        int twice = peak();
        assertTrue(twice > single + 20);
        assertFalse(Effects.airborne);
        assertFalse(Effects.doubleJumped);
    }

    @Test
    public void goesRoundTheLoop() {
        // Starts left of the loop, whose path box RulesTest gives as x 900 to 1020 and y 119 to
        // 239, so a top below 130 means the player neared its highest point.
        Game.put(840, 239);
        Game.press(Game.RIGHT);
        int top = 239;
        boolean onPath = false;
        boolean upsideDown = false;
        for (int i = 0; i < 60 && Game.px(Game.player()) < 1060; i++) {
            Game.frames(1);
            onPath |= Game.player().pathIndex == 0;
            upsideDown |= Game.player().hasFlag(2);
            top = Math.min(top, Game.py(Game.player()));
        }
        assertTrue(onPath);
        assertTrue(upsideDown);
        assertTrue("the loop's top", top < 130);
        assertTrue(Game.px(Game.player()) >= 1060);
        assertEquals(-1, Game.player().pathIndex);
        assertEquals(239, Game.py(Game.player()));
        assertFalse(Game.player().hasFlag(2));
    }

    @Test
    public void isStoppedByAWallAndJumpsOverIt() {
        Game.put(420, 239);
        Game.press(Game.RIGHT);
        Game.frames(30);
        assertEquals(471, Game.px(Game.player()));
        assertEquals(0, Game.player().velocityX);
        Game.tap(Game.JUMP);
        Game.frames(30);
        assertTrue(Game.px(Game.player()) > 520);
    }

    @Test
    public void slidesWhileRunningWithDown() {
        Game.press(Game.RIGHT);
        Game.frames(10);
        Game.press(Game.SLIDE);
        Game.frames(2);
        assertTrue(Game.player().isSliding());
        assertEquals(6, Game.player().animation);
    }

    @Test
    public void attackBreaksTheEnemyAndTheBlock() {
        GameEngine enemy = Game.entity(20);
        Game.put(1832, 239);
        Game.tap(Game.ATTACK);
        // The enemy, entity 20, reacts on the frame after the attack starts and is in state 3 ten
        // frames later, when the player is back in state 0.
        assertEquals(10, Game.player().state);
        assertEquals(1, Game.player().subState);
        Game.frames(1);
        assertEquals(1, enemy.animation);
        Game.frames(10);
        assertEquals(3, enemy.state);
        assertEquals(0, Game.player().state);

        GameEngine block = Game.entity(24);
        Game.put(2080, 239);
        Game.tap(Game.ATTACK);
        Game.frames(5);
        assertEquals(2, block.state);
        assertTrue(Game.py(block) > 260);
    }

    @Test
    public void armouredLevelsAttackWith137AndChargeTo138() {
        Game.load(3);
        Game.press(Game.ATTACK);
        Game.frames(2);
        assertEquals(137, Game.player().animation);
        assertTrue(Effects.charging);
        // Holding attack for 17 frames in all turns animation 137 into the charged 138.
        Game.frames(15);
        assertTrue(Effects.charged);
        assertEquals(138, Game.player().animation);
        Game.release(Game.ATTACK);
        Game.frames(10);
        assertEquals(0, Game.player().state);
        assertFalse(Effects.charging);
    }

    @Test
    public void standsOnABlockAndBouncesOffAnObstacle() {
        // Dropped from y 180, the player rests on block 24 at 218, 21 pixels above the floor, with
        // the block as carrier.
        Game.put(2100, 180);
        Game.frames(15);
        assertEquals(3, Game.player().state);
        assertSame(Game.entity(24), Game.player().carrier);
        assertEquals(218, Game.py(Game.player()));

        GameEngine obstacle = Game.entity(23);
        Game.put(2000, 190);
        int vy = 0;
        // Steps until the vertical speed turns negative, the bounce off obstacle 23, for at most
        // ten frames.
        for (int i = 0; i < 10 && vy >= 0; i++) {
            Game.frames(1);
            vy = Game.player().velocityY;
        }
        assertTrue(vy < 0);
        assertEquals(2, obstacle.state);
        Game.frames(10);
        assertNull(Game.entity(23));
    }

    @Test
    public void hurtWithRingsLosesThemAsBouncingRingsThatCanBeTakenBack() {
        // Running into the enemy near 1826 scatters all six rings and leaves a shield; the second
        // run into it tests that the shield prevents death, state 20.
        Game.player().params[5] = 6;
        Game.put(1826, 239);
        Game.press(Game.RIGHT);
        Game.frames(5);
        Game.release(Game.RIGHT);
        assertEquals(0, Game.player().params[5]);
        assertEquals("the HUD's ring count", 0, GameScreen.hudNumber(GameScreen.getElementValue(10, 0, 0)));
        assertTrue(Game.player().isShielded());
        GameEngine[] rings = scattered();
        Game.put(1830, 239);
        Game.press(Game.RIGHT);
        Game.frames(3);
        Game.release(Game.RIGHT);
        assertTrue("the shield keeps the player alive", Game.player().state != 20);
        assertEquals(6, rings.length);
        boolean[] falling = new boolean[rings.length];
        boolean bounced = false;
        // A ring bounced if it moved down on one frame and up on the next; each must stay above
        // 260.
        for (int frame = 0; frame < 20; frame++) {
            Game.frames(1);
            for (int i = 0; i < rings.length; i++) {
                assertTrue("on the floor, not through it", Game.py(rings[i]) < 260);
                bounced |= falling[i] && rings[i].velocityY < 0;
                falling[i] = rings[i].velocityY > 0;
            }
        }
        assertTrue(bounced);
        GameEngine ring = scattered()[0];
        // The player is put at the ring's x and 5 pixels lower, overlapping it, so exactly one
        // ring is taken back.
        Game.put(Game.px(ring), Game.py(ring) + 5);
        Game.frames(2);
        assertEquals(1, Game.player().params[5]);
        Game.put(1900, 239);
        Game.frames(100);
        assertEquals(0, scattered().length);
    }

    /**
     * Scattered rings are those of type 65543 with params[2] equal to 1 and in state 2.
     */
    private static GameEngine[] scattered() {
        java.util.Vector found = new java.util.Vector();
        for (int i = 0; i < Level.current.entities.size(); i++) {
            GameEngine e = (GameEngine) Level.current.entities.elementAt(i);
            if (e.type == 65543 && e.params[2] == 1 && e.state == 2) {
                found.addElement(e);
            }
        }
        GameEngine[] list = new GameEngine[found.size()];
        found.copyInto(list);
        return list;
    }

    @Test
    public void diesWithoutRingsAndTheLevelRestarts() {
        Game.put(1826, 239);
        Game.press(Game.RIGHT);
        Game.frames(5);
        Game.release(Game.RIGHT);
        assertEquals(20, Game.player().state);
        Effects dead = Game.player();
        // Forty frames after death a new player object stands at the start.
        Game.frames(40);
        assertNotSame(dead, Game.player());
        assertEquals(0, GameScreen.level);
        assertEquals(40, Game.px(Game.player()));
        assertEquals(0, Game.player().state);
    }
}
