/*
 * Writes and reads ints as four bytes, high byte first, for saved state, and checks whether a
 * sound output line can be opened.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public final class StreamUtil
{
	/**
	 * Four bytes, high byte first.
	 */
	public static void writeInt(OutputStream os, int value) throws IOException
	{
		// OutputStream.write keeps only the low eight bits, so each shift sends the next byte.
		os.write(value >>> 24);
		os.write(value >>> 16);
		os.write(value >>> 8);
		os.write(value);
	}
	
	public static int readInt(InputStream is) throws IOException
	{
		int value = 0;
		for (int i = 0; i < 4; i++) value = (value << 8) | (is.read() & 0xFF);
		return value;
	}
	
	public static boolean isSoundAvailable()
	{
		return AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
	}
}
