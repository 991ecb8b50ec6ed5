/*
 * Checks turning at a route's end, choosing between two streets with a held key, the slow-down and
 * change of level when time runs out, and the return to the first level in hard mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest
{
	private Game game;

	@Before
	public void start()
		throws Exception
	{
		game = Play.start();
	}

	@Test
	public void atACornerThePlayerTurnsOntoTheNextStreet()
	{
		Play.place(game, 1, 10500, 0);
		Play.ride(game, 60, Play.NONE);
		assertSame(game.routes[2], Actor.player.route);
		assertEquals(2, Actor.facing);
		int along = Actor.player.forwardDistance();
		Play.ride(game, 10, Play.NONE);
		assertTrue(Actor.player.forwardDistance() > along + 500);
		assertEquals(0, Play.across(), 1500);
	}

	@Test
	public void whereTwoStreetsMeetAHeldKeyPicksTheOtherElseTheStreetGoesStraightOn()
	{
		// With no key the street goes straight on to route 1 facing east (1); a held DOWN points
		// south (2) and picks route 6.
		int[] key = { Play.NONE, Play.DOWN };
		int[] street = { 1, 6 };
		int[] facing = { 1, 2 };
		for (int i = 0; i < 2; i++) {
			Play.place(game, 0, 11000, 600);
			Play.ride(game, 40, key[i]);
			assertSame(game.routes[street[i]], Actor.player.route);
			assertEquals(facing[i], Actor.facing);
		}
	}

	@Test
	public void whenTheTimeRunsOutThePlayerSlowsAndTheNextLevelStarts()
	{
		Play.place(game, 1, 1000, 0);
		Play.ride(game, 5, Play.UP);
		// The next tick ends the time; the level changes when the 60-tick end timer runs out,
		// after 61 ticks in all.
		game.time = 1;
		Play.ride(game, 30, Play.NONE);
		assertEquals(0, game.level);
		assertEquals(4, Actor.laneIndex);
		assertTrue(Actor.speed <= 20);
		Play.ride(game, 31, Play.NONE);
		assertEquals(1, game.level);
		assertEquals(1, Actor.levelIndex);
		assertFalse(Actor.hardMode);
		assertEquals(60 * 20, game.time);
	}

	@Test
	public void afterTheLastLevelTheFirstComesBackHard()
	{
		// Play.start has already ended the replay, so two more calls reach level index 2 and a
		// third wraps round to hard level 0.
		game.endLevel();
		game.endLevel();
		assertEquals(2, game.level);
		game.endLevel();
		assertEquals(0, game.level);
		assertTrue(Actor.hardMode);
		assertTrue(game.hard);
	}
}
