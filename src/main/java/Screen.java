public final class Screen
{
	// 256 x 240, row by row, as palette indices 0-63.
	public int[] pixels = new int[256 * 240];
}
