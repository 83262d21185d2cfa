import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Issue 5: the boss of level 6 keeps ahead, attacks, is hurt four times and the game goes on to level 7. */
public class BossTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepping();
    }

    /**
     * Plays the fight as a player would: jump whenever a projectile, a drop, the ball or the charging boss is close
     * ahead; with rings > 0 the player always carries at least that many, so that a hit only scatters them.
     */
    static void fight(int level, int frames, int rings) {
        // Stops early once the level changes or the game leaves state 0.
        for (int i = 0; i < frames && GameScreen.level == level && GameScreen.gameState == 0; i++) {
            Effects player = Game.player();
            // Keeps the ring count topped up so that a hit only scatters rings.
            player.params[5] = Math.max(player.params[5], rings);
            for (int k = 0; k < Level.current.entities.size(); k++) {
                GameEngine e = (GameEngine) Level.current.entities.elementAt(k);
                int ahead = (e.x - player.x) >> 8;
                boolean threat = e.type == 58 || e.type == 59 || e.type == 60 || e.type == 55 && e.subState == 17;
                // Jumps only while standing, when a threat is under 100 pixels ahead and below
                // height 160.
                if (threat && ahead > 0 && ahead < 100 && Game.py(e) > 160 && player.state == 0) {
                    Game.tap(Game.JUMP);
                }
            }
            Game.frames(1);
        }
    }

    @Test
    public void theBossAttacksIsBeatenAndTheGameGoesOn() {
        Game.load(6);
        GameEngine boss = GameEngine.boss;
        assertEquals(55, boss.type);
        Game.frames(200);
        int ahead = Game.px(boss) - Game.px(Game.player());
        // After 200 frames the boss is at least 170 pixels ahead and holds that distance for 20
        // more frames.
        assertTrue(ahead >= 170);
        Game.frames(20);
        assertEquals("keeps ahead of the running player", ahead, Game.px(boss) - Game.px(Game.player()));
        assertEquals(4, GameEngine.bossHealth);
        boolean attacked = false;
        for (int i = 0; i < 600 && !attacked; i++) {
            // With no rings topped up, the search stops at the first projectile, drop, ball or the
            // boss in state 11.
            fight(6, 1, 0);
            attacked = Game.count(59) > 0 || Game.count(58) > 0 || Game.count(60) > 0 || boss.state == 11;
        }
        assertTrue(attacked);
        fight(6, 6000, 0);
        assertTrue(GameEngine.bossDefeated);
        assertEquals(7, GameScreen.level);
        assertNull(GameEngine.boss);
        // The next level starts the player 40 pixels from the left.
        assertEquals(40, Game.px(Game.player()));
    }
}
