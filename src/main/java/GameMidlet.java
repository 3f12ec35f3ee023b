import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unity.GameServer;

/**
 * The MIDlet that the host starts. It sets the game up once and shows the Viewport.
 */
public class GameMidlet extends MIDlet {

	private Viewport viewport;

	protected void startApp() {
		if (viewport == null) {
			GameServer.init(this);
			Viewport.resources = getClass();
			viewport = new Viewport();
			Renderer.init(viewport.getWidth(), viewport.getHeight());
			viewport.start();
		}
		Display.getDisplay(this).setCurrent(viewport);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		viewport.running = false;
	}

}
