/*
 * Checks throws against a fresh Game that Play.start builds before each test: a throw uses one
 * shot, a doorstep hit delivers once for 50 points and marks its lot, and repeats, unpaid targets
 * and throws with no shots left score nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

public class ThrowTest
{
	private Game game;

	@Before
	public void start()
		throws Exception
	{
		game = Play.start();
	}

	/**
	 * Asserts that looking up the cell at the lot's entries 8 and 9 gives back this same array.
	 */
	private int[] secondLot()
	{
		int[] lot = game.lots[1];
		assertSame(lot, game.cellAt(lot[8], lot[9]));
		return lot;
	}

	private void throwAtTheSecondDoor()
	{
		Play.place(game, 0, 7250, 0);
		Play.fire(game, 30);
	}

	@Test
	public void aShotOnTheDoorstepDeliversAndLiesThere()
	{
		throwAtTheSecondDoor();
		assertEquals(9, game.shots);
		assertEquals(1, game.deliveries);
		assertEquals(50, game.score);
		assertEquals(1, secondLot()[6]);
	}

	@Test
	public void aSecondShotAtTheSameDoorBounces()
	{
		throwAtTheSecondDoor();
		throwAtTheSecondDoor();
		// The count drops from nine to eight, so the bounce still costs a shot, while the score
		// and deliveries stay as they were.
		assertEquals(8, game.shots);
		assertEquals(1, game.deliveries);
		assertEquals(50, game.score);
		assertEquals(1, secondLot()[6]);
	}

	@Test
	public void withNoShotsLeftNothingIsThrown()
	{
		game.shots = 0;
		throwAtTheSecondDoor();
		assertEquals(0, game.deliveries);
		assertEquals(0, secondLot()[6]);
	}

	@Test
	public void aPaidTargetScoresItsValueAndAWindowScores()
	{
		Play.place(game, 1, 7000, 0);
		Play.fire(game, 30);
		assertEquals(30, game.score);
		Play.place(game, 0, 3500, 0);
		Play.fire(game, 30);
		assertEquals(30 + 20, game.score);
		assertEquals(0, game.deliveries);
	}

	@Test
	public void anUnpaidTargetBounces()
	{
		Actor target = Actor.newActor();
		target.setType(2, 0);
		target.setRoute(game.routes[0]);
		target.moveTo(21000 + 6500, 7000 - 1500, true);
		Play.place(game, 0, 5500, 0);
		Play.fire(game, 30);
		assertEquals(0, game.score);
		// Only scoreValue changes between the two throws, so it alone decides whether this target
		// scores.
		target.scoreValue = 30;
		Play.place(game, 0, 5500, 0);
		Play.fire(game, 30);
		assertEquals(30, game.score);
	}
}
