public final class SpriteStyle
{
	// per frame: 9 bits x, 9 bits y, 7 bits width, 7 bits height
	public int[] packed;
	public int[] offsetX;
	public int[] offsetY;
}
