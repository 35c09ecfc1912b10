// Stand-in for a sound card's mixer (see StubMixerProvider): it offers SourceDataLines only.
// Members that nothing calls answer nothing.

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class StubMixer implements Mixer
{
	public boolean isLineSupported(Line.Info info)
	{
		return SourceDataLine.class.isAssignableFrom(info.getLineClass());
	}
	
	/**
	 * Any info gets a new StubLine, even one that isLineSupported rejects; a real Mixer throws
	 * IllegalArgumentException for a line it does not support.
	 */
	public Line getLine(Line.Info info)
	{
		return new StubLine();
	}
	
	public int getMaxLines(Line.Info info)
	{
		return AudioSystem.NOT_SPECIFIED;
	}
	
	public Mixer.Info getMixerInfo() { return StubMixerProvider.INFO; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { }
	public void unsynchronize(Line[] lines) { }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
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
