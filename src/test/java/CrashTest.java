/*
 * Places the player on a street with Play.place and rides it with Game.tick. It checks that a
 * pickup pays out and that obstacles, bad ground, holes and roadworks stop the run, which restarts
 * further on under a shield.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CrashTest
{
	private Game game;

	@Before
	public void start()
		throws Exception
	{
		game = Play.start();
	}

	private boolean moving()
	{
		return (Actor.player.moveX != 0) || (Actor.player.moveY != 0);
	}

	// rides until the player stops, then checks it starts again further on, shielded for a while
	private void stopsAndRestarts()
	{
		int along = 0;
		// Runs at least one tick and at most 20 while the player still moves, keeping the distance
		// from just before the last tick.
		for (int i = 0; (i == 0) || ((i < 20) && moving()); i++) {
			along = Actor.player.forwardDistance();
			game.tick();
		}
		assertFalse(moving());
		// 30 more ticks still fall inside the 40-tick restart wait; the next 11 pass it.
		Play.ride(game, 30, Play.NONE);
		assertFalse(moving());
		Play.ride(game, 11, Play.NONE);
		assertTrue(moving());
		assertTrue(game.shielded);
		// The restart places the player 2048 further along.
		assertTrue(Actor.player.forwardDistance() > along + 2000);
		// The 60-tick shield has run out by now.
		Play.ride(game, 60, Play.NONE);
		assertFalse(game.shielded);
	}

	@Test
	public void ridingOverAPickupGivesWhatItHolds()
	{
		Play.place(game, 0, 3000, 0);
		Play.ride(game, 10, Play.NONE);
		// The shot pickup adds 5 shots.
		assertEquals(15, game.shots);
		Play.place(game, 1, 5000, 0);
		Play.ride(game, 10, Play.NONE);
		assertEquals(100, game.score);
	}

	@Test
	public void ridingIntoAnObstacleCrashesAndTheRunRestarts()
	{
		Play.place(game, 0, 9000, 0);
		stopsAndRestarts();
	}

	@Test
	public void ridingOntoBadGroundCrashes()
	{
		Play.place(game, 3, 6000, -1000);
		stopsAndRestarts();
	}

	@Test
	public void aHoleSwallowsThePlayerAndTheRunRestarts()
	{
		Play.place(game, 0, 4800, -1300);
		stopsAndRestarts();
	}

	@Test
	public void roadworksStopThePlayerUnlessItIsShielded()
	{
		game.shielded = true;
		Play.place(game, 1, 2200, 600);
		Play.ride(game, 12, Play.NONE);
		assertTrue(moving());
		assertTrue(Actor.player.forwardDistance() > 3600);
		game.shielded = false;
		Play.place(game, 1, 2200, 600);
		Play.ride(game, 12, Play.NONE);
		assertFalse(moving());
	}
}
