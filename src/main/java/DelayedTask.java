/*
 * Timer task whose every run advances the game canvas's screen.
 */
import java.util.TimerTask;

public final class DelayedTask extends TimerTask {
	
	public final void run() {
		GameCanvas.advanceScreen();
	}
}
