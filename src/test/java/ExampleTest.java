/*
 * Runs Example on a temporary mapper 47 image with register writes as arguments. It captures what
 * Example prints and checks the mapper, PRG bytes, IRQ scanlines and screenshot name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ExampleTest
{
	@Test
	public void runsOneFrameOfACartridge() throws Exception
	{
		File game = File.createTempFile("game", ".nes");
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ScreenshotTest.removeScreenshots();
			Files.write(game.toPath(), BoardTest.image(47, 16, 32, 0));
			System.setOut(new PrintStream(out, true));
			Example.main(new String[] { game.getPath(), "8000=6", "8001=3", "2001=18", "C000=10", "C001=20", "E001=0" });
		}
		finally
		{
			// Restored in finally, so later output reaches the console even if main throws.
			System.setOut(console);
			game.delete();
		}
		String[] lines = out.toString().split("\n");
		assertEquals("Mapper 47", lines[0]);
		// 8000=6 then 8001=3 put bank 3 at 0x8000, whose first byte is 3 * 8 = 24, 0x18.
		assertEquals("8000: 18", lines[1]);
		assertEquals("E000: 78", lines[4]);
		assertEquals("IRQ at scanline 16", lines[5]);
		assertEquals("IRQ at scanline 214", lines[11]);
		assertTrue(lines[12].startsWith("Screenshot savescreens") && lines[12].endsWith(" - 0000.png"));
		ScreenshotTest.removeScreenshots();
	}
}
