/*
 * Renders text from one glyph atlas image whose layout the constructor reads from a binary
 * resource. Each character is found through glyphIndex, a hashed probe into parallel per-glyph
 * arrays. measureWidth and charWidth use it to size text. drawAligned uses that width to move the
 * start point for right, centered or bottom anchors, then drawGlyphs copies each glyph out of the
 * atlas through a clip rectangle. The public effect fields give chosen characters a fixed cell
 * width, and the wave arrays add per-character offsets indexed by waveIndex.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	public int charSpacing;
	private char[] glyphChars;
	private short charMask;
	private int glyphCount;
	private short[] glyphClipX;
	private short[] glyphClipY;
	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private byte[] glyphYOffset;
	private Image atlas;
	/**
	 * Zero turns effects off; any other value widens affected characters to cellWidth, and in
	 * drawGlyphs mode 2 centers and mode 3 right-aligns the glyph inside that cell.
	 */
	public int effectMode = 0;
	/**
	 * When null and effectMode is non-zero, every character counts as affected.
	 */
	public char[] effectChars = null;
	public int waveIndex;
	public int[] waveOffsetX;
	public int[] waveOffsetY;
	public int spaceWidth;
	public int baseline;
	public int cellWidth;
	public int lineHeight;

	public BitmapFont(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			// The first byte is read and discarded; the reads below must stay in this order to
			// match the resource layout.
			in.readByte();
			charSpacing = in.readByte();
			spaceWidth = in.readByte();
			baseline = in.readByte();
			cellWidth = in.readByte();
			lineHeight = in.readByte();

			glyphChars = in.readUTF().toCharArray();
			charMask = in.readShort();

			glyphCount = glyphChars.length;
			glyphClipX = new short[glyphCount];
			glyphClipY = new short[glyphCount];
			glyphWidth = new byte[glyphCount];
			glyphHeight = new byte[glyphCount];
			glyphYOffset = new byte[glyphCount];

			for (int i = 0; i < glyphCount; i++) {
				glyphClipX[i] = in.readShort();
				glyphClipY[i] = in.readShort();
				glyphWidth[i] = in.readByte();
				glyphHeight[i] = in.readByte();
				glyphYOffset[i] = in.readByte();
			}

			byte[] data = new byte[in.readShort()];
			in.readFully(data);
			atlas = Image.createImage(data, 0, data.length);

			in.close();
		} catch (Exception e) {
		}
	}

	public final int measureWidth(String str) {
		return measureWidth(str.toCharArray(), 0, str.length());
	}

	/**
	 * Spacing follows each character of non-zero width except the last; for example widths 5 and 4
	 * with charSpacing 1 give 5 + 1 + 4 = 10.
	 */
	private int measureWidth(char[] str, int index, int length) {
		int totalWidth = 0;
		int i = length;
		while (--i >= 0) {
			int cw = charWidth(str[index]);
			if (cw != 0) {
				totalWidth += cw;
				if (i != 0) totalWidth += charSpacing;
			}
			index++;
		}

		return totalWidth;
	}

	public final int charWidth(char ch) {
		int w = spaceWidth;
		if (ch != ' ')
		{
			int i = glyphIndex(ch);
			w = i < 0 ? 0 : glyphWidth[i];
			// With effects on, the width becomes cellWidth when effectChars is null or contains
			// ch; otherwise the glyph width, or 0 for an unknown character, is kept.
			if (effectMode != 0) {
				if (effectChars != null) {
					i = effectChars.length;
					do {
						if (--i < 0) {
							return w;
						}
					}
					while (effectChars[i] != ch);
					w = cellWidth;
				}
				else {
					w = cellWidth;
				}
			}
		}
		return w;
	}

	// open-addressed lookup starting at the masked character code
	private int glyphIndex(int ch)
	{
		// Example: with charMask 0x3F, 'A' (65) starts at slot 1; past the end the probe wraps to
		// slot 0, and after glyphCount + 1 slots it returns -1.
		int i = ch & charMask;
		int remaining = glyphCount;
		while (true) {
			if (i >= glyphCount) {
				i = 0;
			}
			if (glyphChars[i] == ch) return i;
			if (remaining == 0) return -1;
			i++;
			remaining--;
		}
	}

	public final void drawString(Graphics g, String str, int x, int y, int anchor)
	{
		drawAligned(g, str.toCharArray(), x, y, anchor);
	}

	public final void drawSubstring(Graphics g, String str, int offset, int length, int x, int y, int anchor)
	{
		drawAligned(g, str.substring(offset, offset + length).toCharArray(), x, y, anchor);
	}

	private void drawAligned(Graphics g, char[] str, int x, int y, int anchor)
	{
		// Width is measured only when an anchor needs it; HCENTER on 30-pixel text moves x left by
		// 15, and vertical shifts use lineHeight.
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) > 0) {
			int w = measureWidth(str, 0, str.length);
			if ((anchor & Graphics.RIGHT) > 0) x -= w;
			else if ((anchor & Graphics.HCENTER) > 0) x -= w / 2;
			if ((anchor & Graphics.BOTTOM) > 0) y -= lineHeight;
			else if ((anchor & Graphics.VCENTER) > 0) y -= lineHeight / 2;
		}
		drawGlyphs(g, str, x, y);
	}

	private void drawGlyphs(Graphics g, char[] text, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if ((clipWidth == 0) || (clipHeight == 0)) return;
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		int i = 0;
		for (int n = text.length; i < n; i++) {
			char ch = text[i];
			if (ch == ' ') {
				x += spaceWidth;
			}
			else {
				int index = glyphIndex(ch);
				if (index < 0) {
					// This cancels the charSpacing added after the branch, so an unknown character
					// takes no room.
					x -= charSpacing;
				}
				else {
					int sx = glyphClipX[index];
					int sy = glyphClipY[index];
					int dx = x;
					int dy = y + glyphYOffset[index];
					// waveIndex keeps counting across calls and goes up once per character, spaces
					// included, so each offset array needs an entry for every index reached.
					if (waveOffsetX != null) dx += waveOffsetX[waveIndex];
					if (waveOffsetY != null) dy += waveOffsetY[waveIndex];

					int gw = glyphWidth[index];
					int gh = glyphHeight[index];

					boolean isEffect = effectMode != 0;
					boolean isEffectChar = false;
					int slack = cellWidth - gw;
					if (isEffect)
					{
						if (effectChars == null) {
							isEffectChar = true;
						} else {
							int j = effectChars.length;
							do {
								if (--j < 0) {
									break;
								}
							}
							while (effectChars[j] != ch);
							isEffectChar = j >= 0;
						}
					}
					if (!isEffectChar);
					else
						switch (effectMode) {
						case 2:
							// Example: cellWidth 8 and glyph width 5 give slack 3, so mode 2
							// shifts the glyph by 1 and mode 3 by 3.
							dx += (slack >> 1);
							break;
						case 3:
							dx += slack;
						}
					// The clip limits drawing to this glyph, and the atlas is offset so its source
					// corner (sx, sy) lands on (dx, dy); the saved clip is then restored.
					g.clipRect(dx, dy, gw, gh);
					g.drawImage(atlas, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					if (isEffectChar) x += cellWidth; else
						x += gw;
				}
			}
			x += charSpacing;
			waveIndex += 1;
		}
	}
}
