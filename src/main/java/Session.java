/**
 * What a screenshot records of the game being played.
 */
public final class Session
{
	public boolean timeTrial = false;
	// 1 PNG, 0 GIF.
	public int screenshotFormat = 1;
	public int frames = 0;
	public int score = 0;
}
