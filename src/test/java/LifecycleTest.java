/*
 * Runs the MIDlet on its own loop thread, unlike the stepping tests, so timing comes from sleeps
 * and frameCounter. One sequence checks the screen size, painted colours, movement, pause, resume
 * and shutdown.
 */
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import static org.junit.Assert.*;

/** Issue 2: the MIDlet starts in MicroEmulator, draws level 0, moves under the keys, pauses, resumes and quits. */
public class LifecycleTest {
    /**
     * getRGB returns ARGB, so the alpha byte is masked off and colours compare as 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startsDrawsMovesPausesResumesAndQuits() throws Exception {
        Game.start();
        assertEquals(320, Game.screen.getWidth());
        assertEquals(240, Game.screen.getHeight());
        assertEquals(0, GameScreen.level);
        Thread.sleep(300);
        assertTrue(GameScreen.frameCounter > 3);

        Image image = Image.createImage(320, 240);
        CountDownLatch painted = new CountDownLatch(1);
        // on the host's event thread, so that no repaint of the running loop draws at the same time
        Display.getDisplay(GloftSONJ.instance).callSerially(() -> {
            Game.screen.paint(image.getGraphics());
            painted.countDown();
        });
        painted.await();
        // Samples are in screen space, world position minus camera: the player starting at x 40 is
        // read 10 pixels above floor row 239.
        assertEquals("the player at its start", 0x2060ff, pixel(image, 40 - GameScreen.cameraX, 239 - 10 - GameScreen.cameraY));
        assertEquals("a ring", 0xffd700, pixel(image, 120 - GameScreen.cameraX, 225 - GameScreen.cameraY));
        assertEquals("the HUD ring icon", 0xffffff, pixel(image, 12, 12));
        assertEquals("the floor", 0x8b5a2b, pixel(image, 200, 245 - GameScreen.cameraY));

        Game.press(Game.RIGHT);
        Thread.sleep(500);
        Game.release(Game.RIGHT);
        assertTrue("moved right", Game.px(Game.player()) > 40);

        // The first sleep lets the loop settle into the pause; only then are frameCounter and x
        // sampled, and neither may change over the next 300 ms.
        GloftSONJ.instance.pauseApp();
        Thread.sleep(200);
        int paused = GameScreen.frameCounter;
        int x = Game.player().x;
        Thread.sleep(300);
        assertEquals(paused, GameScreen.frameCounter);
        assertEquals(x, Game.player().x);

        GloftSONJ.instance.startApp();
        Thread.sleep(300);
        assertTrue(GameScreen.frameCounter > paused);

        GloftSONJ.instance.destroyApp(true);
        Thread.sleep(300);
        // loopThread looks for any thread with GameScreen.run on its stack, so null means
        // destroyApp ended the loop.
        assertNull(Game.loopThread());
        int ended = GameScreen.frameCounter;
        Thread.sleep(200);
        assertEquals(ended, GameScreen.frameCounter);
    }
}
