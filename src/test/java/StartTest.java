/*
 * Runs the game on a device started once for the class: one test lets the MIDlet's loop move the
 * player and checks it follows its route and stops when paused, the other paints one ticked frame
 * and counts pixels of two colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void device()
		throws Exception
	{
		Device.start();
	}

	@Test
	public void theMidletStartsTheLoopThatRidesThePlayerAlongItsStreet()
		throws Exception
	{
		GameMIDlet midlet = new GameMIDlet();
		// startApp has to fill the static Actor tables and the player before any of them is read
		// below.
		midlet.startApp();
		assertEquals(72, Actor.dirCos.length);
		assertEquals(22, Actor.partStyles[4].packed.length);
		assertNotNull(Actor.actorStyle);
		Actor player = Actor.player;
		int[] street = player.route;
		int start = player.forwardDistance();
		Thread.sleep(600);
		midlet.pauseApp();
		// This wait means the next reading and the one 200 ms later are both taken after the
		// pause, so equal values show that the loop has stopped.
		Thread.sleep(200);
		int along = player.forwardDistance();
		assertTrue(along > start + 300);
		// The delta of 100 lets the player sit slightly off its route.
		assertEquals(0, Game.routeDistance(street, player.posX, player.posY, 0, 0), 100);
		Thread.sleep(200);
		assertEquals(along, player.forwardDistance());
	}

	@Test
	public void theFirstFrameShowsTheStreetAndTheRider()
		throws Exception
	{
		Game game = new Game();
		game.tick();
		Image screen = Image.createImage(176, 220);
		game.paint(screen.getGraphics());
		int[] view = new int[108 * 110];
		// Copies a 108 by 110 block whose top left is at (34, 20); a scan length of 108 packs the
		// rows end to end.
		screen.getRGB(view, 0, 108, 34, 20, 108, 110);
		int road = 0;
		int rider = 0;
		for (int i = 0; i < view.length; i++) {
			// Masking with 0xffffff drops the alpha byte, so only exact RGB matches are counted.
			road += (view[i] & 0xffffff) == 0x707070 ? 1 : 0;
			rider += (view[i] & 0xffffff) == 0x2050d0 ? 1 : 0;
		}
		assertTrue(road > 1000);
		assertTrue(rider > 20);
	}
}
