// Stand-in for a sound card's output line (see StubMixerProvider): it takes any format and
// appends every byte written to the file named by the system property stub.audio.file, or
// discards them when it is unset. Members that nothing calls answer nothing.

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class StubLine implements SourceDataLine
{
	private OutputStream out;
	
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
	{
		String file = System.getProperty("stub.audio.file");
		try
		{
			if (file != null) out = new FileOutputStream(file, true);
		}
		catch (IOException e)
		{
			throw new LineUnavailableException(e.toString());
		}
	}
	
	public int write(byte[] data, int offset, int length)
	{
		try
		{
			if (out != null) out.write(data, offset, length);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return length;
	}
	
	public void start() { }
	public void open(AudioFormat format) { }
	public void stop() { }
	public void drain() { }
	public void flush() { }
	public boolean isRunning() { return false; }
	public boolean isActive() { return false; }
	public AudioFormat getFormat() { return null; }
	public int getBufferSize() { return 0; }
	public int available() { return 0; }
	public int getFramePosition() { return 0; }
	public long getLongFramePosition() { return 0; }
	public long getMicrosecondPosition() { return 0; }
	public float getLevel() { return 0; }
	public Line.Info getLineInfo() { return null; }
	public void open() { }
	public void close() { }
	public boolean isOpen() { return false; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type control) { return false; }
	public Control getControl(Control.Type control) { return null; }
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
