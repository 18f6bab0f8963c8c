/*
 * MIDlet entry point that publishes itself and its display statically, then creates the sound
 * player and shows the game canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
	private GameCanvas canvas;
	public static M instance;
	public static Display display;

	public M() {
		instance = this;
		new SoundPlayer();
		this.canvas = new GameCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.gameState = 3;
	}

	/**
	 * destroyApp runs first so the game state changes before shutdown.
	 */
	public static final void quit() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}
}
