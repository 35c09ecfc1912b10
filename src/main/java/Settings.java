public final class Settings
{
	// Frames of sound the output line buffers.
	public int bufferFrames = 4;
}
