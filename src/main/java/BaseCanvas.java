import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The canvas base: the Graphics being painted, the frame time, fixed-point angles and random numbers. */
public abstract class BaseCanvas extends Canvas {
    static Graphics graphics;
    static final int fullTurn = 1024;
    static final int quarterTurn = fullTurn / 4;
    static final int frameTime = 50;
    static Random random = new Random();

    /** The sine of an angle in fullTurn units, times 256. */
    static int sin(int angle) {
        return (int) Math.floor(Math.sin(angle * 2 * Math.PI / fullTurn) * 256 + 0.5);
    }

    /** The angle whose sine points along dx and whose cosine points along dy (y up). */
    static int angleOf(int dx, int dy) {
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int angle = 0; angle < fullTurn; angle++) {
            double radians = angle * 2 * Math.PI / fullTurn;
            double dot = dx * Math.sin(radians) + dy * Math.cos(radians);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }
}
