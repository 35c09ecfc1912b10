/*
 * Drives a cartridge emulator's sound through APU register writes and whole frames, then reads the
 * PCM bytes the stub line appended to a temporary file. Each test gets a fresh, empty file, and
 * the property naming it is cleared afterwards, so any sound made later is discarded. The cases
 * cover pulse timing, length-counter silencing, register routing for the second pulse channel, a
 * save and load round trip, and disabled output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pulse channels through Emulator's ChannelFacade, with the stand-in sound card writing to a
 * file.
 */
public class SoundTest
{
	private File output;
	
	@Before
	public void captureSound() throws Exception
	{
		output = File.createTempFile("sound", ".pcm");
		// Set before any emulator is built, since the stub line reads this property when it is
		// opened.
		System.setProperty("stub.audio.file", output.getPath());
	}
	
	@After
	public void release()
	{
		System.clearProperty("stub.audio.file");
		output.delete();
	}
	
	/** One frame as an emulator core drives these parts. */
	static void frame(Emulator e)
	{
		for (int line = 0; line < 262; line++)
		{
			e.board.mapper.checkIrq(line);
			e.sound.addSamples(1);
		}
		e.sound.finishFrame();
		e.sound.reset();
	}
	
	static Emulator tone() throws Exception
	{
		Emulator e = BoardTest.cartridge(0, 2, 1, 0);
		e.sound.writeRegister(0x4015, 1);
		// 0xBF sets bit 5, which halts the length counter so the tone keeps sounding.
		e.sound.writeRegister(0x4000, 0xBF);
		e.sound.writeRegister(0x4002, 0xFD);
		e.sound.writeRegister(0x4003, 0x08);
		return e;
	}
	
	@Test
	public void squareWaveFollowsTheTimer() throws Exception
	{
		Emulator e = tone();
		frame(e);
		byte[] samples = Files.readAllBytes(output.toPath());
		assertEquals(261, samples.length);
		
		// (0xFD + 1) x 16 CPU cycles is 35.56 samples at 261 a frame: rises 35 or 36 apart.
		int rises = 0, last = -1;
		for (int i = 1; i < samples.length; i++)
		{
			assertTrue(samples[i] == 0 || samples[i] == 60);
			if (samples[i - 1] == 0 && samples[i] == 60)
			{
				if (last >= 0) assertTrue(i - last == 35 || i - last == 36);
				last = i;
				rises++;
			}
		}
		assertEquals(8, rises);
		// Bit 0 stays set because the halted length counter never reaches zero.
		assertEquals(1, e.sound.readRegister(0x4015));
	}
	
	@Test
	public void lengthCounterSilencesTheChannel() throws Exception
	{
		Emulator e = BoardTest.cartridge(0, 2, 1, 0);
		e.sound.writeRegister(0x4015, 3);
		// Bit 5 clear lets the length count; 0x4007 = 0 loads 10, two a frame.
		e.sound.writeRegister(0x4004, 0x9F);
		e.sound.writeRegister(0x4006, 0xFD);
		e.sound.writeRegister(0x4007, 0x00);
		for (int i = 0; i < 4; i++) frame(e);
		// Only bit 1 is set: pulse 1 never had a length loaded, and pulse 2's 10, less 2 a frame
		// over 4 frames, leaves 2.
		assertEquals(2, e.sound.readRegister(0x4015));
		frame(e);
		assertEquals(0, e.sound.readRegister(0x4015));
		// Records the file length before the silent frame, so only that frame's bytes are checked.
		long before = output.length();
		frame(e);
		byte[] samples = Files.readAllBytes(output.toPath());
		for (int i = (int)before; i < samples.length; i++) assertEquals(0, samples[i]);
	}
	
	@Test
	public void secondChannelTakesOnlyItsOwnRegisters()
	{
		PulseChannel second = new PulseChannel(new SoundCore(null), true);
		second.writeRegister(0x4006, 0x40);
		// 0x4002 belongs to the first pulse channel, so it must leave this channel's timer at
		// 0x40.
		second.writeRegister(0x4002, 0x10);
		assertEquals(0x40, second.timer);
	}
	
	@Test
	public void stateRoundTrip() throws Exception
	{
		Emulator e = tone();
		e.sound.writeRegister(0x4004, 0x9F);
		e.sound.writeRegister(0x4007, 0x00);
		frame(e);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		e.sound.saveState(saved);
		
		Emulator restored = BoardTest.cartridge(0, 2, 1, 0);
		restored.sound.loadState(new ByteArrayInputStream(saved.toByteArray()));
		assertEquals(1, restored.sound.readRegister(0x4015));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		restored.sound.saveState(again);
		// Saving the restored state must give the same bytes, which shows that load restores
		// everything save writes.
		assertArrayEquals(saved.toByteArray(), again.toByteArray());
	}
	
	@Test
	public void nothingWrittenWithOutputOff() throws Exception
	{
		Emulator e = tone();
		e.sound.setOutputEnabled(false);
		frame(e);
		assertEquals(0, output.length());
	}
}
