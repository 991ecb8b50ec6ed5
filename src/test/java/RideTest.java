/*
 * Checks how the arrow keys speed up, slow down and steer the player for a given facing, and that
 * the kerb and lane limits hold it on its street.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RideTest
{
	private Game game;

	@Before
	public void start()
		throws Exception
	{
		game = Play.start();
	}

	private void ride(int ticks, int key)
	{
		Play.ride(game, ticks, key);
	}

	@Test
	public void facingEastRightSpeedsUpAndUpSteersTowardTheHouses()
	{
		// Play.start leaves the player facing east.
		assertEquals(1, Actor.facing);
		ride(6, Play.RIGHT);
		assertEquals(4, Actor.laneIndex);
		assertTrue(Actor.speed > 100);
		ride(3, Play.UP);
		assertTrue(Actor.laneIndex < 4);
		int before = Play.across();
		ride(3, Play.UP);
		assertTrue(Play.across() > before);
		ride(4, Play.LEFT);
		assertTrue(Actor.speed < 60);
	}

	@Test
	public void facingNorthUpSpeedsUpAndRightSteersClockwise()
	{
		Play.place(game, 5, 2000, 0);
		ride(6, Play.UP);
		assertTrue(Actor.speed > 100);
		ride(3, Play.RIGHT);
		assertTrue(Actor.laneIndex > 4);
		ride(3, Play.DOWN);
		assertTrue(Actor.speed < 100);
	}

	@Test
	public void theKerbAndTheLaneLimitsKeepThePlayerOnItsStreet()
	{
		int highest = 0;
		int lowest = 0;
		for (int i = 0; i < 40; i++) {
			ride(1, Play.UP);
			highest = Math.max(highest, Play.across());
		}
		for (int i = 0; i < 60; i++) {
			ride(1, Play.DOWN);
			lowest = Math.min(lowest, Play.across());
		}
		// Holding UP for 40 ticks stays between 500 and 1200 across, and holding DOWN for 60 ticks
		// stays between -1000 and -2300.
		assertTrue("pushed back at the kerb: " + highest, (highest > 500) && (highest < 1200));
		assertTrue("pushed back at the lane limit: " + lowest, (lowest < -1000) && (lowest > -2300));
	}
}
