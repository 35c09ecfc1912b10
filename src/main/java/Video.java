/**
 * Holds the screen whose palette indices Example turns into a screenshot.
 */
public final class Video
{
	public Screen screen = new Screen();
}
