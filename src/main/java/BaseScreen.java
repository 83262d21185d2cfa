/** The screen's life cycle: the game state (-1 ends the loop) and pausing. */
public abstract class BaseScreen extends BaseCanvas {
    static int gameState;
    static boolean paused;

    static void pause() {
        paused = true;
    }
}
