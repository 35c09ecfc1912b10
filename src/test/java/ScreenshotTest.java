/*
 * Checks the files written when a Screenshot is built from an image and an emulator. Plain
 * captures go to savescreens as numbered PNGs. A GIF takes its colours from the emulator's screen
 * pixels through its palette. A time trial instead writes a PNG plus a score-and-time text file to
 * timetrials. Both directories are emptied before and after each test, so numbering starts at 0000
 * and no files carry over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScreenshotTest
{
	private Emulator emulator;
	
	@Before
	public void setUp() throws Exception
	{
		emulator = BoardTest.cartridge(0, 2, 1, 0);
		removeScreenshots();
	}
	
	@After
	public void tearDown()
	{
		removeScreenshots();
	}
	
	static void removeScreenshots()
	{
		for (String name : new String[] { "savescreens", "timetrials" })
		{
			File dir = new File(name);
			// list() gives null when the directory is missing; the files go first because
			// File.delete removes only an empty directory.
			if (dir.list() != null) for (String file : dir.list()) new File(dir, file).delete();
			dir.delete();
		}
	}
	
	static BufferedImage image()
	{
		BufferedImage image = new BufferedImage(256, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 256; x++) image.setRGB(x, y, x << 16 | y << 8 | (x ^ y));
		return image;
	}
	
	static File[] files(String dir)
	{
		File[] files = new File(dir).listFiles();
		// Sorting by path puts 0000 before 0001 when the names share their prefix.
		Arrays.sort(files);
		return files;
	}
	
	@Test
	public void pngsAreNumbered() throws Exception
	{
		BufferedImage image = image();
		new Screenshot(image, emulator);
		new Screenshot(image, emulator);
		File[] files = files("savescreens");
		assertEquals(2, files.length);
		assertEquals(true, files[0].getName().endsWith(" - 0000.png"));
		assertEquals(true, files[1].getName().endsWith(" - 0001.png"));
		BufferedImage saved = ImageIO.read(files[0]);
		assertArrayEquals(image.getRGB(0, 0, 256, 240, null, 0, 256), saved.getRGB(0, 0, 256, 240, null, 0, 256));
	}
	
	@Test
	public void gifHoldsThePaletteColours() throws Exception
	{
		int[] pixels = emulator.video.screen.pixels;
		// Palette indices stay in 0 to 63; index 257 gets (1799 + 1) % 64 = 8.
		for (int i = 0; i < pixels.length; i++) pixels[i] = (i * 7 + i / 256) % 64;
		emulator.session.screenshotFormat = 0;
		new Screenshot(image(), emulator);
		File[] files = files("savescreens");
		assertEquals(true, files[0].getName().endsWith(" - 0000.gif"));
		
		BufferedImage saved = ImageIO.read(files[0]);
		byte[] colors = emulator.palette.toColorMap();
		for (int i = 0; i < pixels.length; i++)
		{
			// Three colour-map bytes per index, read as red, green and blue; & 0xFF undoes the
			// sign extension of each byte.
			int c = pixels[i] * 3;
			int rgb = (colors[c] & 0xFF) << 16 | (colors[c + 1] & 0xFF) << 8 | (colors[c + 2] & 0xFF);
			assertEquals(rgb, saved.getRGB(i % 256, i / 256) & 0xFFFFFF);
		}
	}
	
	@Test
	public void timeTrialsKeepScoreAndTime() throws Exception
	{
		emulator.session.timeTrial = true;
		emulator.session.score = 1200;
		// 3599 frames is just under a minute; the expected Time: 59 is 3599 / 60 rounded down.
		emulator.session.frames = 3599;
		new Screenshot(image(), emulator);
		File[] files = files("timetrials");
		assertEquals(2, files.length);
		assertEquals(true, files[0].getName().endsWith(" - 0000.png"));
		assertEquals(true, files[1].getName().endsWith(" - 0000.txt"));
		assertEquals("Score: 1200; Time: 59", new String(Files.readAllBytes(files[1].toPath())));
		assertEquals(null, new File("savescreens").list());
	}
}
