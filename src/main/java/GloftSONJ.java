import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSONJ extends MIDlet {
    public static GloftSONJ instance;
    private static GameScreen engine = null;
    
    public GloftSONJ() {
    instance = this;
    }
    public final void startApp() {
	if (engine == null) {
	    engine = new GameScreen(this, Display.getDisplay(this));
	    engine.init();
	}
	engine.start();
    }
    public final void pauseApp() {
	BaseScreen.pause();
    }
    public final void destroyApp(boolean paramBoolean) {
	if (engine != null) {
	    BaseScreen.gameState = -1;
	}
    }
}
