/*
 * Draws sprites from an 8 by 8 sheet of four coloured 4 by 4 frames onto a black 40 by 40 screen.
 * It checks grid frame order, packed frames with offsets, and the view test done when no Graphics
 * is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest
{
	private static final int[] COLOURS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };

	private Image sheet;
	private Image screen;

	@Before
	public void images()
		throws Exception
	{
		Device.start();
		// four 4 x 4 frames in a 2 x 2 grid: red, green on the first column, blue, yellow on the second
		sheet = Image.createImage(8, 8);
		Graphics g = sheet.getGraphics();
		for (int i = 0; i < 4; i++) {
			g.setColor(COLOURS[i]);
			// i >> 1 picks the column and i & 1 the row, so frames 0 and 1 fill the first column.
			g.fillRect((i >> 1) * 4, (i & 1) * 4, 4, 4);
		}
		screen = Image.createImage(40, 40);
		g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		Sprite.viewX = 0;
		Sprite.viewY = 0;
	}

	private int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void gridFramesRunDownColumnsFirst()
	{
		Sprite sprite = new Sprite(sheet, 4, 4, 1);
		for (int frame = 0; frame < 4; frame++) {
			assertTrue(sprite.draw(screen.getGraphics(), frame * 5, 0, frame));
			assertEquals(COLOURS[frame], pixel(frame * 5 + 1, 1));
		}
		assertEquals(0, pixel(4, 1));
	}

	@Test
	public void packedFramesAndOffsetsPlaceThePart()
	{
		Sprite sprite = new Sprite(sheet, 0, 0, 0);
		sprite.style = new SpriteStyle();
		// frame 0: the blue and yellow column, 4 x 8; frame 1: empty
		sprite.style.packed = new int[] { 4 << 23 | 0 << 14 | 4 << 7 | 8, 0 };
		sprite.style.offsetX = new int[] { 2, 0 };
		sprite.dx = 10;
		sprite.dy = 5;
		assertTrue(sprite.draw(screen.getGraphics(), 0, 0, 0));
		// Drawn at 10 + 2 across and 5 down, so the frame covers x 12 to 15 and y 5 to 12.
		assertEquals(COLOURS[2], pixel(12, 5));
		assertEquals(COLOURS[3], pixel(15, 12));
		assertEquals(0, pixel(16, 12));
		assertEquals(0, pixel(11, 5));
		assertFalse(sprite.draw(screen.getGraphics(), 0, 0, 1));
	}

	@Test
	public void withoutGraphicsOnlyTheViewIsTested()
	{
		Sprite sprite = new Sprite(sheet, 4, 4, 1);
		assertTrue(sprite.draw(null, 100, 100, 0));
		// With the view 108 wide, a frame at x 116 or y -12 is reported off view.
		assertFalse(sprite.draw(null, 108 + 8, 0, 0));
		assertFalse(sprite.draw(null, 0, -4 - 8, 0));
		Sprite.viewX = 200;
		assertFalse(sprite.draw(null, 100, 100, 0));
		assertTrue(sprite.draw(null, 200 - 11, 0, 0));
	}
}
