/*
 * Plays level 0, level 2 and level 27 to their ends with the stepping game and checks where each
 * end leads: a restart when medals are missing, the next level with the progress stored, the
 * rising ending, or the scrolling credits. Each test loads its level first, so none rests on
 * another's leftover state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Issue 6: the goal, the retry, the stored progress and the credits. */
public class LevelFlowTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepping();
    }

    /**
     * Visits the three medals by entity id and stands on floor row 239 under each, since
     * params[22], the count the goal checks, must reach 3.
     */
    private static void takeMedals() {
        int[] medals = {18, 19, 21};
        for (int i = 0; i < medals.length; i++) {
            Game.put(Game.px(Game.entity(medals[i])), 239);
        }
        assertEquals(3, Game.player().params[22]);
    }

    @Test
    public void theGoalWithoutThreeMedalsRestartsTheLevel() {
        Game.load(0);
        Effects player = Game.player();
        Game.put(4810, 239);
        assertEquals(0, GameScreen.level);
        // The restart builds a new player object, so the reference taken before the goal must
        // differ.
        assertNotSame(player, Game.player());
        assertEquals(40, Game.px(Game.player()));
    }

    @Test
    public void theGoalWithThreeMedalsGoesOnToTheNextLevelAndStoresIt() {
        Game.load(0);
        takeMedals();
        Game.put(4810, 239);
        assertEquals(1, GameScreen.level);
        assertEquals(40, Game.px(Game.player()));
        assertEquals(0, Game.player().params[22]);
        assertEquals(1, GameScreen.storedLevel());

        // level is set to 0 before init, so reading 1 afterwards proves that init took the stored
        // level.
        GameScreen again = new GameScreen(GloftSONJ.instance, Display.getDisplay(GloftSONJ.instance));
        GameScreen.level = 0;
        again.init();
        assertEquals("a new start begins at the stored level", 1, GameScreen.level);
    }

    @Test
    public void threeMedalsBringTheEndingAndThenTheNextLevel() {
        Game.load(2);
        takeMedals();
        Game.put(4450, 239);
        assertEquals(17, Game.player().state);
        assertTrue(GameScreen.endingStarted);
        int y = Game.player().y;
        // y is fixed point, so a smaller value ten frames later means the player moved up the
        // screen.
        Game.frames(10);
        assertTrue("rises", Game.player().y < y);
        Game.frames(60);
        assertEquals(3, GameScreen.level);
    }

    @Test
    public void beatingTheLastBossRollsTheCredits() {
        Game.load(27);
        // Keeps at least 10 rings on the player, so boss hits scatter rings instead of ending the
        // run.
        BossTest.fight(27, 6000, 10);
        assertEquals(1, GameScreen.gameState);
        assertEquals(28, GameScreen.storedLevel());
        int position = GameScreen.creditsScroll;
        Game.frames(40);
        assertEquals("the credits scroll", position + 40, GameScreen.creditsScroll);
        Image image = Image.createImage(320, 240);
        Game.screen.paint(image.getGraphics());
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                lit++;
            }
        }
        assertTrue("text is drawn", lit > 20);
    }
}
