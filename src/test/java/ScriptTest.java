/*
 * Places shipped sprite rows as actors beside an east street and rides the player slowly past them
 * to check their scripts. Frames are told apart by the screen colour at a person's middle. The
 * tests cover pacing, entry conditions, per-level scripts, taking a delivery back, turn-taking,
 * and the reactions to papers and crashes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest
{
	private static final int WALKER = 0x8040c0;
	private static final int WALKER_STEP = 0xa060e0;
	private static final int NEIGHBOUR = 0x203080;
	private static final int NEIGHBOUR_WAVING = 0x4050a0;

	private Game game;

	@Before
	public void start()
		throws Exception
	{
		game = Play.start();
		Actor.resetActors();
		Play.place(game, 1, 1000, 0);
	}

	// places a shipped row on the second (east) street, as Game places the level's actors
	private Actor add(int kind, int row, int along, int across)
	{
		// On an east street, along adds to x and across comes off y, as Game's locate does for
		// facing 1.
		int[] street = game.routes[1];
		Actor actor = Actor.newActor();
		actor.setType(kind, row);
		actor.setRoute(street);
		actor.moveTo(street[1] + along, street[2] - across, true);
		return actor;
	}

	private void brake(int ticks)
	{
		Play.ride(game, ticks, Play.LEFT);
	}

	// the colour on the screen at the middle of a person's 8 x 14 frame
	private int colour(Actor actor)
	{
		Image screen = Image.createImage(176, 220);
		game.paint(screen.getGraphics());
		int[] rgb = new int[1];
		// 34 is the view's left margin on a 176-wide screen, (176 - 108) / 2, and 20 its top; the
		// +1 and -6 aim at the frame's middle.
		screen.getRGB(rgb, 0, 1, 34 + actor.drawX + 1 - Sprite.viewX, 20 + actor.drawY - 6 - Sprite.viewY, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void aWalkerPacesAndAnimatesByItsScript()
	{
		Actor walker = add(6, 40, 2500, 2900);
		int x = walker.posX;
		int y = walker.posY;
		brake(4);
		assertEquals(20, walker.moveX);
		int first = colour(walker);
		brake(4);
		int second = colour(walker);
		assertTrue(((first == WALKER) && (second == WALKER_STEP)) || ((first == WALKER_STEP) && (second == WALKER)));
		// Seven steps of 20 are taken within the 8 ticks.
		assertEquals(x + 7 * 20, walker.posX);
		brake(16);
		assertEquals(-20, walker.moveX);
		assertEquals(y, walker.posY);
	}

	@Test
	public void theWalkerLeavesItsLoopOnlyWhenItsEntryConditionHolds()
	{
		Actor walker = add(6, 40, 6500, 2900);
		int y = walker.posY;
		brake(40);
		assertEquals(y, walker.posY);
		Play.place(game, 1, 5000, 0);
		brake(40);
		assertTrue(walker.posY > y);
	}

	@Test
	public void onTheThirdLevelTheWalkerJumpsToItsFasterScript()
	{
		game.endLevel();
		game.endLevel();
		Actor.resetActors();
		Play.place(game, 1, 1000, 0);
		Actor walker = add(6, 40, 2500, 2900);
		brake(2);
		assertEquals(40, walker.moveX);
	}

	@Test
	public void aFailedConditionWaitsAndTheYardDogTakesADeliveryBack()
	{
		Actor dog = add(6, 44, 4700, 2700);
		int x = dog.posX;
		brake(20);
		assertEquals(x, dog.posX);
		// Claims bit 1 of the lot the dog stands on, for one delivery and 50 points.
		assertTrue(game.tryClaim(dog.currentCell, 1));
		assertEquals(1, game.deliveries);
		brake(20);
		assertTrue(dog.posX < x);
		assertEquals(0, game.deliveries);
		assertEquals(0, game.score);
		assertEquals(0, dog.currentCell[6]);
	}

	@Test
	public void theNeighboursWaveInTurnOnce()
	{
		Actor first = add(6, 48, 2000, 2900);
		Actor second = add(6, 49, 2600, 2900);
		brake(2);
		assertEquals(NEIGHBOUR_WAVING, colour(first));
		assertEquals(NEIGHBOUR, colour(second));
		brake(16);
		assertEquals(NEIGHBOUR, colour(first));
		assertEquals(NEIGHBOUR_WAVING, colour(second));
		brake(30);
		assertEquals(NEIGHBOUR, colour(first));
		assertEquals(NEIGHBOUR, colour(second));
	}

	@Test
	public void aNeighbourWithNoPartnerOnScreenStandsWhenItsTurnEnds()
	{
		Actor first = add(6, 48, 2000, 2900);
		brake(20);
		assertEquals(NEIGHBOUR, colour(first));
	}

	@Test
	public void aPaperOnTheWaitingNeighbourSendsTheOtherAwayAndACrashClearsIt()
	{
		add(6, 48, 6600, 2400);
		add(6, 49, 6000, 2400);
		Play.place(game, 1, 4800, 0);
		Play.fire(game, 30);
		// the other neighbour left; the one hit stays until the restart after a crash at the roadworks
		assertEquals(1, Actor.actorCount);
		Play.place(game, 1, 2200, 600);
		Play.ride(game, 100, Play.NONE);
		assertEquals(0, Actor.actorCount);
	}

	@Test(timeout = 10000)
	public void ridingIntoTheChasingDogCrashesAndTheGameGoesOn()
	{
		add(7, 50, 6200, 2000);
		Play.place(game, 1, 3800, 0);
		brake(45);
		assertEquals(0, Actor.player.moveX);
		Play.ride(game, 40, Play.NONE);
		assertTrue(Actor.player.moveX > 0);
	}

	@Test
	public void aPaperOnTheChasingDogDropsItsBallGivesTimeAndSendsItHome()
	{
		add(7, 50, 6200, 2000);
		Play.place(game, 1, 3800, 0);
		int time = game.time;
		Play.ride(game, 10, Play.NONE);
		Play.fire(game, 40);
		// 50 ticks go by (10 plus 40) and the hit adds 200.
		assertEquals(time - 50 + 200, game.time);
		// the dog went home, its ball rolls on
		assertEquals(1, Actor.actorCount);
	}

	@Test
	public void theKidSpawnsABallAsAChild()
	{
		add(6, 42, 3500, 2300);
		int count = Actor.actorCount;
		brake(30);
		assertEquals(count + 1, Actor.actorCount);
	}

	@Test
	public void aPaperOnTheWalkerCostsTime()
	{
		add(6, 40, 6000, 2400);
		Play.place(game, 1, 4800, 0);
		int time = game.time;
		Play.fire(game, 30);
		// 30 ticks go by and the hit takes 100 off.
		assertEquals(time - 30 - 100, game.time);
	}
}
