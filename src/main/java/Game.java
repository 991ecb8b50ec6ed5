/*
 * Loads the level's tables from the two text resources and drives the game one tick at a time, at
 * most every 50 ms, from its own thread. The constructor fills Actor's shared statics and this
 * class's route, area, lot and placement tables, then starts level 0 as a replay of a recorded
 * ride. Each tick turns held keys into Actor steering, moves every actor, and turns the player
 * onto the next street at each route's end. It also counts down the restart, shield, time and end
 * timers. Actors call back through the public methods to change score, shots, time and deliveries,
 * while paint draws the ground from the areas, then the actors, then the text bars.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class Game extends ResourceLoader implements Runnable
{
	/**
	 * Each index d from 0 to 3 is passed to Actor.applyTurn while its key is held, in the order
	 * up, down, left, right.
	 */
	private static final int[] KEY_ACTIONS = { UP, DOWN, LEFT, RIGHT };
	// the key that points along each facing: N, E, S, W
	private static final int[] FACING_KEYS = { UP, RIGHT, DOWN, LEFT };
	/**
	 * The world step in x and y for each unit along a route, indexed by the route's facing: facing
	 * 1 moves only in x, while facing 0 moves in both.
	 */
	private static final int[] STRAFE_X = { 1, 1, -1, -1 };
	private static final int[] STRAFE_Y = { -1, 0, 1, 0 };
	/**
	 * The ground colour wherever no area record covers a point.
	 */
	private static final int LAWN = 0x3c9c3c;
	private static final int DELIVERY_SCORE = 50;
	private static final int WINDOW_SCORE = 20;
	/**
	 * How far before a route's length (route[3]) Actor.approachCorner is called.
	 */
	private static final int CORNER_DISTANCE = 2000;
	/**
	 * After a crash the run restarts this far beyond where the player stopped.
	 */
	private static final int RESTART_DISTANCE = 2048;
	/**
	 * Indexed by the 0 or 1 passed to showTimeChange.
	 */
	private static final String[] TIME_CHANGES = { "TIME BONUS", "TIME LOST" };

	/**
	 * True for the 60 ticks after each restart; tests also set it directly.
	 */
	public boolean shielded;
	public boolean soundOff;

	private Thread loop;
	private BitmapFont font;
	/**
	 * One bit per game action number, set by keyPressed and cleared by keyReleased.
	 */
	private int keys;
	/**
	 * Latched so a press and release between two ticks still gives one throw.
	 */
	private boolean firePressed;
	private Player music;

	/**
	 * The parser's bytes, ending in an added newline; dropped once the constructor is done.
	 */
	private byte[] text;
	private int textPos;

	/**
	 * Row 0 of the level file: [0] and [1] the map size, [2] the time in seconds (20 ticks each),
	 * [3] the starting shots, [4] the start route and [5] the distance along it.
	 */
	private int[] settings;
	/**
	 * Per route: [0] facing, [1] and [2] the start point, [3] length, [4] the next route's index,
	 * [5] a branch route's index or a negative value for none.
	 */
	public int[][] routes;
	/**
	 * Per area: [0] route, along from [1] up to [3], across from [4] up to [5], [2] the cell value
	 * and [6] the colour.
	 */
	private int[][] areas;
	/**
	 * Lots share the area layout for [0] to [5]; [6] counts papers, [7] holds the claimed bits,
	 * and [8] and [9] become a world point in the constructor.
	 */
	public int[][] lots;
	/**
	 * Per actor: [0] type, [1] sprite row, [2] route, [3] along, [4] across, and [5] a score value
	 * read only for type 2.
	 */
	private int[][] placements;
	private short[] ride;
	public boolean replay;

	public int level;
	public boolean hard;
	public int score;
	public int time;
	public int shots;
	public int deliveries;
	/**
	 * The route on which approachCorner has already fired, so that it fires once per route.
	 */
	private int[] approachedRoute;
	/**
	 * Picked in tick at a route's end and handed to the player by setDirection.
	 */
	private int[] nextRoute;
	/**
	 * Counts 40 ticks from a crash or fall down to the restart; corner handling waits while it
	 * runs.
	 */
	private int restartTimer;
	private int shieldTimer;
	private int endTimer;
	private String message;
	private int messageTimer;
	private int promptX;
	private int promptY;
	private int promptType;
	private int promptTimer;
	/**
	 * Out values of locate, read straight after each call.
	 */
	private static int pointX;
	private static int pointY;

	public Game()
		throws IOException
	{
		setFullScreenMode(true);
		font = new BitmapFont("/font.bin");
		font.effectMode = 2;
		font.effectChars = "0123456789".toCharArray();

		// The first table holds the direction cosines and sines; the second holds six packed
		// sprite styles.
		readText("/tables.txt");
		int[][] table = readTable();
		Actor.dirCos = toBytes(table[0]);
		Actor.dirSin = toBytes(table[1]);
		table = readTable();
		for (int i = 0; i < 6; i++) {
			SpriteStyle style = new SpriteStyle();
			style.packed = table[i];
			// Rows 0 to 4 become part styles and row 5 becomes the actor style.
			if (i < 5) {
				Actor.partStyles[i] = style;
			} else {
				Actor.actorStyle = style;
			}
		}

		readText("/level.txt");
		settings = readTable()[0];
		Actor.mapWidth = settings[0];
		Actor.mapHeight = settings[1];
		routes = readTable();
		areas = readTable();
		lots = readTable();
		// Lot attach points are stored as route-relative along and across, and are rewritten here
		// as world x and y.
		for (int i = 0; i < lots.length; i++) {
			int[] lot = lots[i];
			locate(routes[lot[0]], lot[8], lot[9]);
			lot[8] = pointX;
			lot[9] = pointY;
		}
		placements = readTable();
		// A count, then for each entry a sprite row index followed by that row's frame table.
		for (int rows = nextInt(); --rows >= 0;) {
			int row = nextInt();
			table = readTable();
			Actor.spriteData[row] = new byte[table.length][];
			for (int i = 0; i < table.length; i++) {
				Actor.spriteData[row][i] = toBytes(table[i]);
			}
		}
		int[] recorded = readTable()[0];
		ride = new short[recorded.length];
		for (int i = 0; i < recorded.length; i++) {
			ride[i] = (short) recorded[i];
		}
		text = null;

		// The Game is bound to Actor before any level is set up, and the recorded ride is set
		// after startLevel has placed the actors; replay marks this first run, which endLevel
		// replaces with level 0 and a zero score.
		Actor.bindGame(this);
		Actor.loadLevelSprites(-1);
		Actor.autoCruise = true;
		Actor.autoCentre = true;
		startLevel(0, false);
		Actor.setRideScript(ride);
		replay = true;
	}

	public static void flushResources()
	{
		flush();
	}

	private void readText(String path)
		throws IOException
	{
		// Reads the whole stream, doubling the buffer each time it fills: 5000 bytes grow it from
		// 4096 to 8192, so read is never asked for zero bytes.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		byte[] buffer = new byte[4096];
		int length = 0;
		int n;
		while ((n = in.read(buffer, length, buffer.length - length)) > 0) {
			length += n;
			if (length == buffer.length) {
				byte[] bigger = new byte[length * 2];
				System.arraycopy(buffer, 0, bigger, 0, length);
				buffer = bigger;
			}
		}
		in.close();
		text = new byte[length + 1];
		System.arraycopy(buffer, 0, text, 0, length);
		// The added newline ends a number at the very end of the file and stops a comment scan
		// there.
		text[length] = '\n';
		textPos = 0;
	}

	// the next number in the text: decimal or 0x hex, '#' starts a comment line
	private int nextInt()
	{
		int c;
		// Anything other than a digit or '-' is skipped; if no number remains, the scan runs off
		// the array and throws.
		while (((c = text[textPos++]) != '-') && ((c < '0') || (c > '9'))) {
			if (c == '#') {
				while (text[textPos++] != '\n') {
				}
			}
		}
		boolean negative = c == '-';
		if (negative) {
			c = text[textPos++];
		}
		int radix = 10;
		// A leading 0x switches to hex: "-0x1f" gives -31.
		if ((c == '0') && (text[textPos] == 'x')) {
			radix = 16;
			textPos++;
			c = text[textPos++];
		}
		int value = 0;
		int digit;
		// Character.digit returns -1 for a non-digit, which ends the loop; that terminating byte
		// is consumed.
		while ((digit = Character.digit((char) c, radix)) >= 0) {
			value = value * radix + digit;
			c = text[textPos++];
		}
		return negative ? -value : value;
	}

	// a count of rows, each a count of numbers and the numbers
	private int[][] readTable()
	{
		// "2 3 1 2 3 1 7" reads as {{1, 2, 3}, {7}}.
		int[][] table = new int[nextInt()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new int[nextInt()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = nextInt();
			}
		}
		return table;
	}

	private static byte[] toBytes(int[] values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 200 becomes -56.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	// the world point at a distance along a route and across it (positive toward the houses)
	private static void locate(int[] route, int along, int across)
	{
		// For a route facing 1 that starts at (100, 200), along 50 and across 10 give (150, 190);
		// even facings take across off x instead of y.
		int facing = route[0];
		pointX = route[1] + along * STRAFE_X[facing];
		pointY = route[2] + along * STRAFE_Y[facing];
		if ((facing & 1) == 0) {
			pointX -= across;
		} else {
			pointY -= across;
		}
	}

	private void startLevel(int next, boolean hardMode)
	{
		level = next;
		hard = hardMode;
		Actor.resetActors();
		Actor.setLevel(level, 0, hard);
		// Clears each lot's paper count and claimed bits for the new level.
		for (int i = 0; i < lots.length; i++) {
			lots[i][6] = 0;
			lots[i][7] = 0;
		}
		for (int i = 0; i < placements.length; i++) {
			int[] p = placements[i];
			Actor actor = Actor.newActor();
			actor.setType(p[0], p[1]);
			actor.setRoute(routes[p[2]]);
			locate(routes[p[2]], p[3], p[4]);
			actor.moveTo(pointX, pointY, true);
			if (p[0] == 2) {
				actor.scoreValue = p[5];
			}
		}
		// Time is kept in ticks: 20 per second at 50 ms a tick.
		time = settings[2] * 20;
		shots = settings[3];
		deliveries = 0;
		endTimer = 0;
		restartTimer = 0;
		placePlayer(routes[settings[4]], settings[5]);
	}

	private void placePlayer(int[] route, int along)
	{
		Actor player = Actor.player;
		player.setRoute(route);
		player.advanceAlongRoute(along);
		// Cleared so that the corner ahead on the new route is approached again.
		approachedRoute = null;
		Actor.startRun(route[0]);
		moveCamera();
	}

	private void moveCamera()
	{
		// 54 is half the 108-pixel view width and puts the player at its centre; 84 puts it 84
		// pixels down the 110-pixel view.
		Sprite.viewX = Actor.player.drawX - 54;
		Sprite.viewY = Actor.player.drawY - 84;
	}

	public final void start()
	{
		loop = new Thread(this);
		loop.start();
	}

	public final void stop()
	{
		loop = null;
		stopMusic();
	}

	public void run()
	{
		// The loop ends when stop clears loop or another start replaces it.
		while (loop == Thread.currentThread()) {
			long started = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// A tick that runs past 50 ms is followed straight away by the next, with no catch-up.
			long wait = 50 - (System.currentTimeMillis() - started);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		keys |= 1 << action;
		if (action == FIRE) {
			firePressed = true;
		}
	}

	protected void keyReleased(int keyCode)
	{
		keys &= ~(1 << getGameAction(keyCode));
	}

	public final void tick()
	{
		// A held key applies its turn on every tick, not once per press.
		for (int d = 0; d < 4; d++) {
			if ((keys & (1 << KEY_ACTIONS[d])) != 0) {
				Actor.applyTurn(d);
			}
		}
		if (firePressed) {
			Actor.throwRequested = true;
			firePressed = false;
		}
		Actor.updatePlayer(false);
		Actor.updateActors(false, false);
		moveCamera();

		Actor player = Actor.player;
		int[] route = player.route;
		if ((route != null) && (restartTimer == 0)) {
			int along = player.forwardDistance();
			// On a route 12000 long, approachCorner fires once from 10000 on and the turn happens
			// from 12000 on; a player already past the end is approached first and turns on the
			// next tick.
			if ((along >= route[3] - CORNER_DISTANCE) && (approachedRoute != route)) {
				approachedRoute = route;
				Actor.approachCorner();
			} else if (along >= route[3]) {
				nextRoute = routes[route[4]];
				if (route[5] >= 0) {
					int[] other = routes[route[5]];
					// A held key pointing along the branch's facing picks the branch; otherwise
					// the street goes on to route[4].
					if ((keys & (1 << FACING_KEYS[other[0]])) != 0) {
						nextRoute = other;
					}
				}
				Actor.turnCorner(nextRoute[0]);
			}
		}

		// Uses the route captured before this tick's update, so the run restarts 2048 further
		// along the same street, followed by 60 shielded ticks.
		if ((restartTimer > 0) && (--restartTimer == 0)) {
			Actor.cullActors();
			placePlayer(route, player.forwardDistance() + RESTART_DISTANCE);
			shielded = true;
			shieldTimer = 60;
		}
		if ((shieldTimer > 0) && (--shieldTimer == 0)) {
			shielded = false;
		}
		// At zero, setMode gets whether deliveries reach half the lot count (10 lots need 5), and
		// endLevel follows 60 ticks later; time must pass through 1 to reach this branch.
		if (time > 0) {
			if (--time == 0) {
				Actor.setMode(deliveries * 2 >= lots.length);
				endTimer = 60;
			}
		} else if ((endTimer > 0) && (--endTimer == 0)) {
			endLevel();
		}
		if (messageTimer > 0) {
			messageTimer--;
		}
		if (promptTimer > 0) {
			promptTimer--;
		}
	}

	protected void paint(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();
		// The 108 by 110 view is centred across the screen and starts 20 pixels down.
		int left = (width - 108) >> 1;
		int top = 20;
		int viewX = Sprite.viewX;
		int viewY = Sprite.viewY;
		// After this translation, world pixel coordinates draw straight into the view.
		g.translate(left - viewX, top - viewY);
		g.setClip(viewX, viewY, 108, 110);
		// Ground is filled in 4-pixel blocks aligned to world multiples of 4; each block's pixel
		// corner is scaled by 1024 / 24 and offset by 85 into map units before the area lookup, so
		// x 24 gives 1109.
		for (int y = viewY - (viewY & 3); y < viewY + 110; y += 4) {
			for (int x = viewX - (viewX & 3); x < viewX + 108; x += 4) {
				int[] area = find(areas, (x << 10) / 24 + 85, (y << 10) / 24 + 85);
				g.setColor(area == null ? LAWN : area[6]);
				g.fillRect(x, y, 4, 4);
			}
		}
		Actor.paintAll(g);
		g.setClip(viewX, viewY, 108, 110);
		if (promptTimer > 0) {
			// Prompt coordinates are in map units and are scaled by 24 / 1024 into pixels.
			font.drawString(g, promptType == 0 ? "?" : "!", promptX * 24 / 1024, promptY * 24 / 1024, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.translate(viewX - left, viewY - top);

		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, top);
		g.fillRect(0, top + 110, width, height - top - 110);
		g.fillRect(0, top, left, 110);
		g.fillRect(left + 108, top, width - left - 108, 110);
		font.drawString(g, "SCORE " + score, 2, 4, Graphics.TOP | Graphics.LEFT);
		// Rounds up to whole seconds: 21 ticks show as 2.
		font.drawString(g, "TIME " + (time + 19) / 20, width - 2, 4, Graphics.TOP | Graphics.RIGHT);
		font.drawString(g, "SHOTS " + shots, 2, top + 114, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, replay ? "REPLAY" : (hard ? "HARD " : "LEVEL ") + (level + 1), width - 2, top + 114, Graphics.TOP | Graphics.RIGHT);
		if (messageTimer > 0) {
			font.drawString(g, message, width >> 1, top + 130, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// the first message of a tick stays
	private void say(String text)
	{
		// A message set in the same tick leaves the timer at 30; by the next tick the timer has
		// dropped, so a new message replaces it.
		if (messageTimer < 30) {
			message = text;
			messageTimer = 30;
		}
	}

	private int[] find(int[][] records, int x, int y)
	{
		// Scans from the last record, so a later record wins where two overlap; both ranges
		// include their low end and exclude their high end.
		for (int i = records.length; --i >= 0;) {
			int[] record = records[i];
			int[] route = routes[record[0]];
			int along = Actor.forwardDistance(route, x, y);
			int across = routeDistance(route, x, y, 0, 0);
			if ((along >= record[1]) && (along < record[3]) && (across >= record[4]) && (across < record[5])) {
				return record;
			}
		}
		return null;
	}

	public final int cellValue(int x, int y)
	{
		int[] area = find(areas, x, y);
		// Outside every area the value is 0.
		return area == null ? 0 : area[2];
	}

	public final int[] cellAt(int x, int y)
	{
		return find(lots, x, y);
	}

	// distance across the street from the route's line, positive toward the houses;
	// a box of w by h brings its near edge closer
	public static int routeDistance(int[] route, int x, int y, int w, int h)
	{
		// For even facings, across mixes both axes as (route x - x) + (route y - y); odd facings
		// use y alone. On a facing-1 route at y 5000, a point at y 4000 with h 200 gives 1000 -
		// 100 = 900.
		if ((route[0] & 1) == 0) {
			return route[1] - x + route[2] - y - ((w + h) >> 1);
		}
		return route[2] - y - (h >> 1);
	}

	public final boolean tryClaim(int[] lot, int bit)
	{
		// Each bit claims a lot once; a repeat returns false and changes no score.
		if ((lot[7] & bit) != 0) {
			return false;
		}
		lot[7] |= bit;
		lot[6]++;
		deliveries++;
		score += DELIVERY_SCORE;
		say("DELIVERED");
		return true;
	}

	public static void attach(Actor actor, int[] lot)
	{
		actor.moveTo(lot[8], lot[9], true);
	}

	public final void collectItem(Actor actor, int[] lot)
	{
		// Clears every paper on the lot but takes back one delivery and 50 points, even when
		// lot[6] was above 1.
		if (lot[6] > 0) {
			lot[6] = 0;
			lot[7] = 0;
			deliveries--;
			score -= DELIVERY_SCORE;
			say("PAPER TAKEN");
		}
	}

	public final void setDirection(int facing)
	{
		// Installs the route picked at the corner in tick; facing is not read here.
		Actor.player.setRoute(nextRoute);
	}

	public final boolean canFire()
	{
		if (shots <= 0) {
			return false;
		}
		// A successful check spends the shot.
		shots--;
		return true;
	}

	public final boolean canPay(int value)
	{
		if (value < 0) {
			return false;
		}
		score += value;
		return true;
	}

	public final void breakWindow(int variant)
	{
		score += WINDOW_SCORE;
		say("WINDOW +" + WINDOW_SCORE);
	}

	// pickups: 0 a bundle of shots, 1 extra time, 2 points
	public final void onPickup(int variant)
	{
		switch (variant) {
		case 0:
			shots += 5;
			say("SHOTS +5");
			break;
		case 1:
			// 200 ticks are 10 seconds at 20 ticks a second.
			addTime(200);
			say("TIME +10");
			break;
		default:
			score += 100;
			say("BONUS 100");
		}
	}

	public final void addTime(int delta)
	{
		time += delta;
		// The floor of 1 lets the next tick take time to 0 and end the level; a value of 0 or
		// below would skip the time > 0 branch, so the end timer would never start.
		if (time < 1) {
			time = 1;
		}
	}

	public final void showTimeChange(int change)
	{
		say(TIME_CHANGES[change]);
	}

	public final void onCrash(Actor enemy, boolean showEffect)
	{
		if (showEffect) {
			say("CRASH");
		}
		// The run restarts 40 ticks later in tick.
		restartTimer = 40;
	}

	public final void endLevel()
	{
		// The replay hands over to level 0 with the score reset; after level index 2 the game goes
		// back to level 0 in hard mode, and any other level goes on to the next one with the same
		// mode.
		if (replay) {
			replay = false;
			score = 0;
			startLevel(0, false);
		} else if (level == 2) {
			startLevel(0, true);
		} else {
			startLevel(level + 1, hard);
		}
	}

	public final void showEffect(int id, int arg)
	{
		if (id == -1) {
			say("THROW");
		} else if (id == 11) {
			say("BOUNCE");
		} else if (id == 13) {
			say("SKID");
		}
	}

	public final void showPrompt(int x, int y, int type)
	{
		promptX = x;
		promptY = y;
		promptType = type;
		promptTimer = 20;
	}

	public static void triggerEvent(Actor actor, int id)
	{
		Actor.spawn(actor, id);
	}

	public final void playSound(int id)
	{
		if (soundOff) {
			return;
		}
		try {
			// MIDI note 72 + 2 * id, 120 ms long at volume 80; any failure turns sound off for the
			// rest of the run.
			Manager.playTone(72 + 2 * id, 120, 80);
		} catch (Exception e) {
			soundOff = true;
		}
	}

	public final void playMusic(int id)
	{
		stopMusic();
		if (soundOff) {
			return;
		}
		try {
			music = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			music.realize();
			// Loops the notes root, +4, +7, +4 from this base, each of duration 8.
			byte note = (byte) (60 + id);
			((ToneControl) music.getControl("ToneControl")).setSequence(new byte[] {
				ToneControl.VERSION, 1, ToneControl.TEMPO, 40,
				note, 8, (byte) (note + 4), 8, (byte) (note + 7), 8, (byte) (note + 4), 8
			});
			// A loop count of -1 repeats until stopMusic closes the player.
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
			// The partly built player is closed and sound stays off.
			soundOff = true;
			stopMusic();
		}
	}

	// the player fell into a hole
	public final void onFall()
	{
		stopMusic();
		say("FELL IN");
		// The run restarts the same way as after a crash.
		restartTimer = 40;
	}

	private void stopMusic()
	{
		if (music != null) {
			music.close();
			music = null;
		}
	}
}
