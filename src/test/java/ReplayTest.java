/*
 * Runs the recorded ride from a new Game, holding LEFT, until the replay ends. It checks that the
 * ride delivered at least once and that level 0 then starts with a zero score and the keys in
 * control.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest
{
	@Test
	public void theRecordedRideDeliversAndEndsInTheFirstLevelUnderTheKeys()
		throws Exception
	{
		Device.start();
		Game game = new Game();
		assertTrue(game.replay);
		int delivered = 0;
		// The loop stops once replay is false, or after 400 ticks at most.
		for (int i = 0; (i < 400) && game.replay; i++) {
			Play.ride(game, 1, Play.LEFT);
			delivered = Math.max(delivered, game.deliveries);
		}
		assertFalse(game.replay);
		assertTrue(delivered >= 1);
		assertEquals(0, game.level);
		assertEquals(0, game.score);
		Play.ride(game, 6, Play.RIGHT);
		assertTrue(Actor.speed > 100);
	}
}
