import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public abstract class ResourceLoader extends Canvas
{
	private DataInputStream input;

	// opens a resource made of chunks, each an int length and its bytes
	public final void loadResource(String path)
	{
		input = new DataInputStream(getClass().getResourceAsStream(path));
	}

	/**
	 * A chunk is a 4-byte big-endian length followed by that many bytes; a short resource throws
	 * EOFException.
	 */
	public final byte[] readBytes()
		throws IOException
	{
		byte[] data = new byte[input.readInt()];
		input.readFully(data);
		return data;
	}

	/**
	 * Close errors are ignored. loadResource must be called again before readBytes.
	 */
	public final void closeResource()
	{
		try {
			input.close();
		} catch (IOException e) {
		}
		input = null;
	}

	public static void flush()
	{
		System.gc();
	}
}
