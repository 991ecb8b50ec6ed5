/*
 * Checks the shipped font's widths, anchors, digit cells, wave offsets and substring drawing. Each
 * test draws white text on a black 120 by 40 image and reads back the bounds of its white pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BitmapFontTest
{
	private BitmapFont font;
	private Image image;

	@Before
	public void load()
		throws Exception
	{
		Device.start();
		font = new BitmapFont("/font.bin");
		image = Image.createImage(120, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 120, 40);
	}

	// the leftmost and rightmost columns and the top row with white pixels
	private int[] ink()
	{
		int[] rgb = new int[120 * 40];
		image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
		// Starts at {120, -1, 40}, so an image with no white pixels returns those values.
		int[] box = { 120, -1, 40 };
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) == 0xffffff) {
				box[0] = Math.min(box[0], i % 120);
				box[1] = Math.max(box[1], i % 120);
				box[2] = Math.min(box[2], i / 120);
			}
		}
		return box;
	}

	@Test
	public void measuresTheShippedGlyphs()
	{
		// Two glyph widths of 6 with a 2-pixel gap between them.
		assertEquals(6 + 2 + 6, font.measureWidth("AB"));
		assertEquals(6 + 2 + font.spaceWidth + 2 + 4, font.measureWidth("A 1"));
		assertEquals(0, font.charWidth('~'));
	}

	@Test
	public void anchorsPlaceTheText()
	{
		font.drawString(image.getGraphics(), "TIME", 100, 30, Graphics.RIGHT | Graphics.BOTTOM);
		int[] box = ink();
		assertEquals(100 - font.measureWidth("TIME"), box[0]);
		assertEquals(99, box[1]);
		// With a bottom anchor at y 30, the ink starts lineHeight above it.
		assertEquals(30 - font.lineHeight, box[2]);
	}

	@Test
	public void effectCharsMakeDigitsMonospaced()
	{
		assertEquals(4, font.charWidth('1'));
		font.effectMode = 2;
		font.effectChars = "0123456789".toCharArray();
		// While the effect is on, each listed digit takes the full cell width, and letters keep
		// their own width.
		assertEquals(font.cellWidth, font.charWidth('1'));
		assertEquals(6, font.charWidth('A'));
		font.drawString(image.getGraphics(), "1", 10, 0, Graphics.LEFT | Graphics.TOP);
		// The narrow 1, drawn at x 10, shows ink from x 11 inside its wider cell.
		assertEquals(11, ink()[0]);
	}

	@Test
	public void waveOffsetsMoveEachGlyph()
	{
		font.waveOffsetX = new int[] { 3, 0 };
		font.waveOffsetY = new int[] { 5, 0 };
		font.drawString(image.getGraphics(), "T", 10, 0, Graphics.LEFT | Graphics.TOP);
		int[] box = ink();
		// The first wave entry shifts the glyph by 3 across and 5 down, and the index then moves
		// on to 1.
		assertEquals(13, box[0]);
		assertEquals(5, box[2]);
		assertEquals(1, font.waveIndex);
	}

	@Test
	public void drawSubstringDrawsOnlyThePart()
	{
		// Start 6 and length 3 pick "120" out of "SCORE 120" and draw it at x 0.
		font.drawSubstring(image.getGraphics(), "SCORE 120", 6, 3, 0, 0, Graphics.LEFT | Graphics.TOP);
		int[] box = ink();
		assertEquals(0, box[0]);
		assertEquals(font.measureWidth("120") - 1, box[1]);
	}
}
