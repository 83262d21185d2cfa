/*
 * MIDlet entry point: the first startApp builds and initialises a single GameScreen kept in a
 * static field, every startApp then starts it, and pause and destroy act on BaseScreen's static
 * state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSONJ extends MIDlet {
    public static GloftSONJ instance;
    private static GameScreen screen = null;
    
    public GloftSONJ() {
    instance = this;
    }
    public final void startApp() {
	if (screen == null) {
	    screen = new GameScreen(this, Display.getDisplay(this));
	    screen.init();
	}
	screen.start();
    }
    public final void pauseApp() {
	BaseScreen.pause();
    }
    public final void destroyApp(boolean unconditional) {
	if (screen != null) {
	    BaseScreen.gameState = -1;
	}
    }
}
