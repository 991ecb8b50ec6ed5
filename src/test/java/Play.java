import javax.microedition.lcdui.Canvas;

// Test helpers: put the player somewhere in the town and ride it through Game's loop and keys.
public final class Play
{
	public static final int UP = Canvas.UP;
	public static final int DOWN = Canvas.DOWN;
	public static final int LEFT = Canvas.LEFT;
	public static final int RIGHT = Canvas.RIGHT;
	public static final int NONE = -1;

	// a new game past its recorded ride: level 1 under the keys
	public static Game start()
		throws Exception
	{
		Device.start();
		Game game = new Game();
		// The constructor starts in replay; endLevel leaves it and starts level 0.
		game.endLevel();
		return game;
	}

	// on street `route`, at a distance along it and across it (positive toward the houses)
	public static void place(Game game, int route, int along, int across)
	{
		int[] street = game.routes[route];
		Actor player = Actor.player;
		player.setRoute(street);
		player.advanceAlongRoute(along);
		// Same across rule as Game.locate.
		if ((street[0] & 1) == 0) {
			player.posX -= across;
		} else {
			player.posY -= across;
		}
		// Unlike Game.placePlayer, this leaves approachedRoute as it was.
		Actor.startRun(street[0]);
	}

	// holds a key (a game action) for a number of ticks
	public static void ride(Game game, int ticks, int key)
	{
		if (key != NONE) {
			game.keyPressed(game.getKeyCode(key));
		}
		for (int i = 0; i < ticks; i++) {
			game.tick();
		}
		if (key != NONE) {
			game.keyReleased(game.getKeyCode(key));
		}
	}

	public static void fire(Game game, int ticks)
	{
		// Pressed and released before any tick. Game latches the press, so the first tick throws.
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		game.keyReleased(game.getKeyCode(Canvas.FIRE));
		ride(game, ticks, NONE);
	}

	public static int across()
	{
		return Game.routeDistance(Actor.player.route, Actor.player.posX, Actor.player.posY, 0, 0);
	}
}
