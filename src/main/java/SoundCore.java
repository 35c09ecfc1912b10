import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Renders the two pulse channels into 8-bit mono samples, 261 a frame at 60 frames a second, and
 * writes them to a sound line.
 */
public final class SoundCore
{
	public static final int SAMPLES_PER_FRAME = 261;
	public static final int SAMPLE_RATE = SAMPLES_PER_FRAME * 60;
	public static final int CPU_CLOCK = 1789773;
	
	// Length counter loads, indexed by bits 3-7 of the fourth channel register.
	private static final int[] LENGTHS = {
		10, 254, 20, 2, 40, 4, 80, 6, 160, 8, 60, 10, 14, 12, 26, 14,
		12, 16, 24, 18, 48, 20, 96, 22, 192, 24, 72, 26, 16, 28, 32, 30 };
	
	public boolean available = false;
	
	private Emulator emulator;
	private SourceDataLine line;
	private PulseChannel first = new PulseChannel(this, false);
	private PulseChannel second = new PulseChannel(this, true);
	private boolean enabled = true;
	private boolean filtered = false;
	private int lastSample = 0;
	
	// One frame of samples; samples past a full frame are dropped until flush.
	private byte[] queue = new byte[SAMPLES_PER_FRAME];
	private int queued = 0;
	
	public SoundCore(Emulator emulator)
	{
		this.emulator = emulator;
	}
	
	public void init() throws LineUnavailableException
	{
		AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);
		line = AudioSystem.getSourceDataLine(format);
		line.open(format, emulator.settings.bufferFrames * SAMPLES_PER_FRAME);
		line.start();
		available = true;
	}
	
	/**
	 * 0x4000-0x4003 go to the first channel, 0x4004-0x4007 to the second; 0x4015 bits 0 and 1
	 * turn them on or off.
	 */
	public void writeRegister(int reg, short value)
	{
		if (reg >= 0x4000 && reg < 0x4004) first.writeRegister(reg, value);
		else if (reg >= 0x4004 && reg < 0x4008) second.writeRegister(reg, value);
		else if (reg == 0x4015)
		{
			first.setEnabled((value & 1) != 0);
			second.setEnabled((value & 2) != 0);
		}
	}
	
	public int readRegister(int reg)
	{
		if (reg == 0x4015) return first.isActive() | (second.isActive() << 1);
		return 0;
	}
	
	public int lookupLength(int value)
	{
		return LENGTHS[value >> 3];
	}
	
	public void addSamples(int count)
	{
		for (int i = 0; i < count; i++)
		{
			clock(first);
			clock(second);
			// Two levels of 0-15 mixed into a signed byte.
			int sample = (first.volume + second.volume) * 4;
			// The low-pass averages each sample with the one before it.
			if (filtered) sample = (lastSample + sample) / 2;
			lastSample = sample;
			if (queued < queue.length) queue[queued++] = (byte)sample;
		}
	}
	
	/**
	 * Moves the channel on by one sample's worth of CPU cycles. phase counts cycles in units of
	 * 1/SAMPLE_RATE, and dutyStep steps on every timer + 1 cycles.
	 */
	private void clock(PulseChannel channel)
	{
		channel.phase += CPU_CLOCK;
		int step = (channel.timer + 1) * SAMPLE_RATE;
		channel.dutyStep = (channel.dutyStep + channel.phase / step) & 15;
		channel.phase %= step;
		channel.updateVolume();
	}
	
	/**
	 * One frame of the frame sequencer: four envelope steps, two length and sweep steps.
	 */
	public void endFrame()
	{
		sequence(first);
		sequence(second);
	}
	
	private void sequence(PulseChannel channel)
	{
		for (int i = 0; i < 4; i++) channel.tickEnvelope();
		for (int i = 0; i < 2; i++)
		{
			channel.tickLength();
			channel.tickSweep();
		}
	}
	
	public void flush()
	{
		if (enabled) line.write(queue, 0, queued);
		queued = 0;
	}
	
	public void setEnabled(boolean value)
	{
		enabled = value;
	}
	
	public void setFiltered(boolean value)
	{
		filtered = value;
	}
	
	public void saveState(OutputStream os) throws IOException
	{
		first.saveState(os);
		second.saveState(os);
	}
	
	public void loadState(InputStream is) throws IOException
	{
		first.loadState(is);
		second.loadState(is);
	}
}
