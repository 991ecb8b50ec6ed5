/*
 * Builds the game on the first start, shows it and starts it, and stops it on pause or destroy; if
 * building fails, the MIDlet ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	private Game game;

	protected void startApp()
	{
		// startApp runs again after a pause, so a game that already exists is shown and restarted
		// rather than rebuilt.
		if (game == null) {
			try {
				game = new Game();
			} catch (Exception e) {
				e.printStackTrace();
				notifyDestroyed();
				return;
			}
		}
		Display.getDisplay(this).setCurrent(game);
		game.start();
	}

	protected void pauseApp()
	{
		game.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		if (game != null) {
			game.stop();
		}
	}
}
