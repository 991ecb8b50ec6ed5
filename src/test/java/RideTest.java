import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RideTest
{
	private static final int UP = 0;
	private static final int DOWN = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;

	private Game game;

	@Before
	public void start()
		throws Exception
	{
		Device.start();
		game = new Game();
	}

	private void ride(int ticks, int key)
	{
		for (int i = 0; i < ticks; i++) {
			if (key >= 0) {
				Actor.applyTurn(key);
			}
			game.tick();
		}
	}

	private int across()
	{
		return Game.routeDistance(Actor.player.route, Actor.player.posX, Actor.player.posY, 0, 0);
	}

	@Test
	public void facingEastRightSpeedsUpAndUpSteersTowardTheHouses()
	{
		assertEquals(1, Actor.facing);
		ride(6, RIGHT);
		assertEquals(4, Actor.laneIndex);
		assertTrue(Actor.speed > 100);
		ride(3, UP);
		assertTrue(Actor.laneIndex < 4);
		int before = across();
		ride(3, UP);
		assertTrue(across() > before);
		ride(4, LEFT);
		assertTrue(Actor.speed < 60);
	}

	@Test
	public void facingNorthUpSpeedsUpAndRightSteersClockwise()
	{
		Actor.player.setRoute(new int[] { 0, Actor.player.posX, Actor.player.posY + 5000, 14000, 0, -1 });
		Actor.player.advanceAlongRoute(5000);
		Actor.startRun(0);
		ride(6, UP);
		assertTrue(Actor.speed > 100);
		ride(3, RIGHT);
		assertTrue(Actor.laneIndex > 4);
		ride(3, DOWN);
		assertTrue(Actor.speed < 100);
	}

	@Test
	public void theKerbAndTheLaneLimitsKeepThePlayerOnItsStreet()
	{
		int highest = 0;
		int lowest = 0;
		for (int i = 0; i < 40; i++) {
			ride(1, UP);
			highest = Math.max(highest, across());
		}
		for (int i = 0; i < 60; i++) {
			ride(1, DOWN);
			lowest = Math.min(lowest, across());
		}
		assertTrue("pushed back at the kerb: " + highest, (highest > 500) && (highest < 1200));
		assertTrue("pushed back at the lane limit: " + lowest, (lowest < -1000) && (lowest > -2300));
	}
}
