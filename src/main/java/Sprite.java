/*
 * Draws one frame of a sprite sheet. The source rectangle comes either from a fixed grid or from a
 * SpriteStyle's packed per-frame records, and is copied from the sprite's own image or through a
 * SpriteLoader. With a null Graphics, draw does no drawing and only tests the frame against the
 * window at the static viewX and viewY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	private SpriteLoader loader;
	private Image image;
	private int columnShift;
	private int columnMask;
	public int width;
	public int height;
	public int dx;
	public int dy;
	public SpriteStyle style;
	public static int viewX;
	public static int viewY;
	public boolean clipping;

	public Sprite(Image img, int width, int height, int columnShift)
	{
		image = img;
		this.width = width;
		this.height = height;
		this.columnShift = columnShift;
		// The low columnShift bits are set in columnMask; shift 2 gives mask 3.
		int i = columnShift;
		while (--i >= 0) {
			columnMask |= 1 << i;
		}
	}

	public final boolean draw(Graphics g, int x, int y, int frame) {
		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;

		if ((clipping) && (g != null)) {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}

		x += dx;
		y += dy;

		if ((style != null) && (style.offsetX != null)) {
			x += style.offsetX[frame];
		}
		if ((style != null) && (style.offsetY != null)) {
			y += style.offsetY[frame];
		}

		int sx, sy, sw, sh;

		sw = width;
		sh = height;

		if (style == null) {
			// Grid frames fill columns of 2^columnShift cells; with shift 2, frame 6 lands in
			// column 1, row 2.
			sx = (frame >> columnShift) * width;
			sy = (frame & columnMask) * height;
		} else {
			// packed frame: 9 bits x, 9 bits y, 7 bits width, 7 bits height
			int i = style.packed[frame];
			sx = i >> 23 & 0x1FF;
			sy = i >> 14 & 0x1FF;
			sw = i >> 7 & 0x7F;
			sh = i & 0x7F;
		}
		// Both sizes zero marks an empty frame; a single zero size falls back to the full image or
		// loader dimension.
		if ((sw == 0) && (sh == 0)) {
			return false;
		}

		if (loader == null)
		{
			if (sw == 0) {
				sw = image.getWidth();
			}
			if (sh == 0) {
				sh = image.getHeight();
			}
		} else {
			if (sw == 0) {
				sw = loader.width;
			}
			if (sh == 0) {
				sh = loader.height;
			}
		}

		// without graphics, only report whether the frame is inside the view
		if (g == null)
		{
			// The window spans viewX to viewX + 108 and viewY to viewY + 110, widened by 8 pixels
			// on every side.
			if ((x >= viewX + 108 + 8) || (x + sw + 8 <= viewX) || 
				(y >= viewY + 110 + 8) || (y + sh + 8 <= viewY))
			{
				return false;
			}
			return true;
		}
		if (loader == null)
		{
			// With clipping on, the frame is intersected with the caller's clip and that clip is
			// restored; otherwise the clip is replaced and left as the frame rectangle.
			if (clipping) g.clipRect(x, y, sw, sh);
			else g.setClip(x, y, sw, sh);
			g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
			if (clipping) g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else {
			loader.draw(g, x, y, sw, sh, sx, sy);
		}

		return true;
	}

	public static Sprite create(byte[] data, int width, int height, int columnShift)
	{
		Image img = Image.createImage(data, 0, data.length);
		return new Sprite(img, width, height, columnShift);
	}

	public static Sprite createFromLoader(SpriteLoader loader, int width, int height, int columnShift)
	{
		Sprite sprite = new Sprite(null, width, height, columnShift);
		sprite.loader = loader;
		return sprite;
	}
}
