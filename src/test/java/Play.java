// Test helpers: put the player somewhere in the town and ride it through Game's loop.
public final class Play
{
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public static final int NONE = -1;

	public static Game start()
		throws Exception
	{
		Device.start();
		return new Game();
	}

	// on street `route`, at a distance along it and across it (positive toward the houses)
	public static void place(Game game, int route, int along, int across)
	{
		int[] street = game.routes[route];
		Actor player = Actor.player;
		player.setRoute(street);
		player.advanceAlongRoute(along);
		if ((street[0] & 1) == 0) {
			player.posX -= across;
		} else {
			player.posY -= across;
		}
		Actor.startRun(street[0]);
	}

	public static void ride(Game game, int ticks, int key)
	{
		for (int i = 0; i < ticks; i++) {
			if (key >= 0) {
				Actor.applyTurn(key);
			}
			game.tick();
		}
	}

	public static void fire(Game game, int ticks)
	{
		Actor.stepped = true;
		ride(game, ticks, NONE);
	}

	public static int across()
	{
		return Game.routeDistance(Actor.player.route, Actor.player.posX, Actor.player.posY, 0, 0);
	}
}
