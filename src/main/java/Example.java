import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Example GAME.nes [ADDR=VALUE ...]: loads a cartridge image, writes each hex ADDR=VALUE to the
 * board, shows the mapper and its PRG banks, runs one frame with a pulse tone, and saves a
 * screenshot.
 */
public final class Example
{
	public static void main(String[] args) throws Exception
	{
		Emulator emulator = new Emulator(Files.readAllBytes(new File(args[0]).toPath()));
		Board board = emulator.board;
		for (int i = 1; i < args.length; i++)
		{
			String[] pair = args[i].split("=");
			board.write(Integer.parseInt(pair[0], 16), Integer.parseInt(pair[1], 16));
		}
		System.out.println("Mapper " + board.mapper.mapperId());
		for (int address = 0x8000; address <= 0xE000; address += 0x2000)
			System.out.printf("%04X: %02X%n", address, board.read(address));
		
		// A square tone on the first pulse channel, then one frame as a core drives it.
		ChannelFacade sound = emulator.sound;
		sound.writeRegister(0x4015, 1);
		sound.writeRegister(0x4000, 0xBF);
		sound.writeRegister(0x4002, 0xFD);
		sound.writeRegister(0x4003, 0x08);
		for (int scanline = 0; scanline < 262; scanline++)
		{
			if (board.mapper.checkIrq(scanline) == 3) System.out.println("IRQ at scanline " + scanline);
			sound.addSamples(1);
		}
		sound.finishFrame();
		sound.reset();
		
		int[] pixels = emulator.video.screen.pixels;
		byte[] colors = emulator.palette.toColorMap();
		BufferedImage image = new BufferedImage(256, 240, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < pixels.length; i++)
		{
			int c = pixels[i] * 3;
			image.setRGB(i % 256, i / 256, (colors[c] & 0xFF) << 16 | (colors[c + 1] & 0xFF) << 8 | (colors[c + 2] & 0xFF));
		}
		File dir = new File("savescreens");
		String[] before = dir.exists() ? dir.list() : new String[0];
		new Screenshot(image, emulator);
		for (String name : dir.list())
			if (!Arrays.asList(before).contains(name)) System.out.println("Screenshot " + new File(dir, name));
	}
}
