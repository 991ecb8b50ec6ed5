/*
 * Holds one decoded image with its size and copies rectangles from it onto a Graphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader
{
	private Image image;
	public int width;
	public int height;

	public SpriteLoader(byte[] data)
	{
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void draw(Graphics g, int x, int y, int width, int height, int sx, int sy) {
		// The clip is replaced by the destination rectangle and stays set after the call.
		g.setClip(x, y, width, height);
		g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}

	public static SpriteLoader load(ResourceLoader loader)
		throws IOException
	{
		// An IOException from readBytes propagates to the caller.
		byte[] imageData = loader.readBytes();
		return new SpriteLoader(imageData);
	}
}
