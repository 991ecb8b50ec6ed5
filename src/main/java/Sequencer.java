public final class Sequencer
{
	public int frame;
	private byte[] frames;
	private int delay;
	private int loops;
	private int position;
	private int ticks;

	public final void play(byte[] frames, int delay)
	{
		play(frames, delay, 0);
	}

	// loops: how many times the sequence runs before it holds its last value, 0 for ever
	public final void play(byte[] frames, int delay, int loops)
	{
		// frames needs at least one value.
		this.frames = frames;
		this.delay = delay;
		this.loops = loops;
		position = 0;
		ticks = 0;
		frame = frames[0];
	}

	// advances the sequence by one tick
	public final void advance()
	{
		// The frame changes once every delay ticks. With frames {3, 4}, delay 2 and loops 1, it
		// shows 3, then 4 from the second advance, and 4 stays.
		if ((frames == null) || (++ticks < delay)) {
			return;
		}
		ticks = 0;
		if (++position >= frames.length) {
			if ((loops > 0) && (--loops == 0)) {
				frames = null;
				return;
			}
			position = 0;
		}
		frame = frames[position];
	}
}
