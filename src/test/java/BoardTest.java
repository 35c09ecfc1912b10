import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Each mapper through Emulator, on images whose every 1 KB bank holds its own bank number.
 */
public class BoardTest
{
	static Emulator cartridge(int mapper, int prg16, int chr8, int flags6) throws Exception
	{
		return new Emulator(image(mapper, prg16, chr8, flags6));
	}
	
	static byte[] image(int mapper, int prg16, int chr8, int flags6)
	{
		int start = 16 + ((flags6 & 4) != 0 ? 512 : 0);
		byte[] image = new byte[start + prg16 * 0x4000 + chr8 * 0x2000];
		byte[] header = { 'N', 'E', 'S', 0x1A, (byte)prg16, (byte)chr8, (byte)((mapper << 4) | flags6), (byte)(mapper & 0xF0) };
		System.arraycopy(header, 0, image, 0, header.length);
		for (int i = 0; i < prg16 * 0x4000; i++) image[start + i] = (byte)(i >> 10);
		for (int i = 0; i < chr8 * 0x2000; i++) image[start + prg16 * 0x4000 + i] = (byte)(i >> 10);
		return image;
	}
	
	/** The 8 KB PRG bank the CPU sees at 0x8000, 0xA000, 0xC000 and 0xE000. */
	static String prg(Emulator e)
	{
		int[] banks = new int[4];
		for (int i = 0; i < 4; i++) banks[i] = e.board.read(0x8000 + i * 0x2000) / 8;
		return Arrays.toString(banks);
	}
	
	/** The 1 KB CHR bank in each of the eight pattern pages. */
	static String chr(Emulator e)
	{
		int[] banks = new int[8];
		for (int i = 0; i < 8; i++) banks[i] = e.ppuRegisters.read(i * 0x400);
		return Arrays.toString(banks);
	}
	
	static String mirroring(Emulator e)
	{
		return Arrays.toString(e.ppuRegisters.mirroring);
	}
	
	static void write(Emulator e, int... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2) e.board.write(pairs[i], pairs[i + 1]);
	}
	
	/** Five writes of one bit each, lowest first. */
	static void serial(Emulator e, int address, int value)
	{
		for (int i = 0; i < 5; i++) e.board.write(address, (value >> i) & 1);
	}
	
	/** The scanlines of one frame whose checkIrq answers 3. */
	static List<Integer> irqs(Emulator e)
	{
		List<Integer> lines = new ArrayList<Integer>();
		for (int line = 0; line < 262; line++)
			if (e.board.mapper.checkIrq(line) == 3) lines.add(line);
		return lines;
	}
	
	@Test
	public void fixedBanksAndHeader() throws Exception
	{
		Emulator e = cartridge(0, 1, 1, 1);
		assertEquals("[0, 1, 0, 1]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		assertEquals("[0, 1, 0, 1]", mirroring(e));
		write(e, 0x8000, 3, 0x6000, 0x42);
		assertEquals("[0, 1, 0, 1]", prg(e));
		assertEquals(0x42, e.board.read(0x6000));
		
		// A trainer before the PRG data, four-screen mirroring and no CHR ROM.
		e = cartridge(0, 2, 0, 4 | 8);
		assertEquals("[0, 1, 2, 3]", prg(e));
		assertEquals("[0, 1, 2, 3]", mirroring(e));
		assertTrue(e.ppuRegisters.fixedMirroring);
		assertEquals(0, e.ppuRegisters.read(0x1000));
	}
	
	@Test
	public void refusesWhatItCannotRun()
	{
		Exception ex = assertThrows(Exception.class, () -> new Emulator(new byte[] { 'P', 'K', 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
		assertEquals("Not an iNES image", ex.getMessage());
		ex = assertThrows(Exception.class, () -> cartridge(4, 2, 1, 0));
		assertEquals("Unknown mapper 4", ex.getMessage());
	}
	
	@Test
	public void shiftRegisterMapper() throws Exception
	{
		Emulator e = cartridge(1, 8, 2, 0);
		assertEquals("[0, 1, 14, 15]", prg(e));
		serial(e, 0xE000, 3);
		assertEquals("[6, 7, 14, 15]", prg(e));
		serial(e, 0xA000, 1);
		assertEquals("[4, 5, 6, 7, 8, 9, 10, 11]", chr(e));
		serial(e, 0x8000, 0x0F);
		assertEquals("[0, 0, 1, 1]", mirroring(e));
		
		// Bit 7 drops a half-done load, and so does moving to another register.
		write(e, 0xE000, 1, 0xE000, 0x80);
		serial(e, 0xE000, 1);
		assertEquals("[2, 3, 14, 15]", prg(e));
		write(e, 0xE000, 1, 0xE000, 1);
		serial(e, 0x8000, 0x0E);
		assertEquals("[2, 3, 14, 15]", prg(e));
		assertEquals("[0, 1, 0, 1]", mirroring(e));
		
		// Without CHR ROM, bit 4 of the control register sends bank values to the nametables.
		e = cartridge(1, 8, 0, 0);
		serial(e, 0x8000, 0x1C);
		serial(e, 0xA000, 2);
		assertEquals("[8, 9, 10, 11, 0, 0, 0, 0]", Arrays.toString(e.ppuRegisters.nametables));
	}
	
	@Test
	public void vrc4() throws Exception
	{
		Emulator e = cartridge(21, 8, 4, 0);
		assertEquals("[0, 1, 14, 15]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		write(e, 0x8000, 3, 0xA000, 4, 0xB000, 5, 0xB002, 1, 0xE004, 9);
		assertEquals("[3, 4, 14, 15]", prg(e));
		assertEquals("[21, 1, 2, 3, 4, 5, 6, 9]", chr(e));
		write(e, 0x9002, 2, 0x8000, 5, 0x9000, 1);
		assertEquals("[3, 4, 5, 15]", prg(e));
		assertEquals("[0, 0, 1, 1]", mirroring(e));
		
		// Latch 0xF0 fires on every 16th call, at 0xFF, and goes on with bit 0; latch 0 on the 256th.
		write(e, 0xF000, 0, 0xF002, 0xF, 0xF004, 3);
		assertEquals(Arrays.asList(15, 31, 47, 63, 79, 95, 111, 127, 143, 159, 175, 191, 207, 223, 239, 255), irqs(e));
		write(e, 0xF004, 2);
		assertEquals(Arrays.asList(15), irqs(e));
		write(e, 0xF002, 0, 0xF004, 3);
		assertEquals(Arrays.asList(255), irqs(e));
	}
	
	@Test
	public void irqCounterMapper() throws Exception
	{
		Emulator e = cartridge(40, 4, 1, 0);
		assertEquals("[4, 5, 0, 7]", prg(e));
		assertEquals(6 * 8, e.board.read(0x6000));
		write(e, 0xE000, 3);
		assertEquals("[4, 5, 3, 7]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		
		// Fires from the 38th call on, until 0x8000 stops it.
		write(e, 0xA000, 0);
		List<Integer> lines = irqs(e);
		assertEquals(37, (int)lines.get(0));
		assertEquals(225, lines.size());
		write(e, 0x8000, 0);
		assertEquals(0, irqs(e).size());
	}
	
	@Test
	public void mmc3() throws Exception
	{
		Emulator e = cartridge(47, 16, 32, 0);
		assertEquals("[0, 1, 14, 15]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		write(e, 0x8000, 6, 0x8001, 3, 0x8000, 1, 0x8001, 9);
		assertEquals("[3, 1, 14, 15]", prg(e));
		assertEquals("[0, 1, 8, 9, 4, 5, 6, 7]", chr(e));
		write(e, 0x8000, 0xC0);
		assertEquals("[14, 1, 3, 15]", prg(e));
		assertEquals("[4, 5, 6, 7, 0, 1, 8, 9]", chr(e));
		
		// The outer bank at 0x6000 moves PRG by 16 banks and CHR by 128.
		write(e, 0x6000, 1);
		assertEquals("[30, 17, 19, 31]", prg(e));
		assertEquals("[132, 133, 134, 135, 128, 129, 136, 137]", chr(e));
		
		write(e, 0xA000, 1);
		assertEquals("[0, 0, 1, 1]", mirroring(e));
		
		// Counter 5 fires on the sixth rendered scanline, then every latch + 1.
		write(e, 0xC000, 5, 0xC001, 99, 0xE001, 0);
		assertEquals(0, irqs(e).size());
		write(e, 0x2009, 0x18);
		assertEquals(Arrays.asList(5, 105, 205), irqs(e));
		write(e, 0xE000, 0);
		assertEquals(0, irqs(e).size());
		
		// Four-screen mirroring is fixed.
		e = cartridge(47, 16, 32, 8);
		write(e, 0xA000, 1);
		assertEquals("[0, 1, 2, 3]", mirroring(e));
	}
	
	@Test
	public void bankMapper() throws Exception
	{
		Emulator e = cartridge(50, 8, 1, 0);
		assertEquals("[8, 9, 0, 11]", prg(e));
		assertEquals(15 * 8, e.board.read(0x6000));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		write(e, 0x4020, 5);
		assertEquals("[8, 9, 6, 11]", prg(e));
		assertEquals(0, irqs(e).size());
		write(e, 0x4120, 1);
		assertEquals(Arrays.asList(21), irqs(e));
	}
	
	@Test
	public void mmc1() throws Exception
	{
		Emulator e = cartridge(105, 8, 1, 0);
		assertEquals("[0, 1, 2, 3]", prg(e));
		serial(e, 0xA000, 4);
		assertEquals("[8, 9, 10, 11]", prg(e));
		serial(e, 0x8000, 0x0E);
		assertEquals("[0, 1, 0, 1]", mirroring(e));
		
		// The timer runs from the third write and fires once it reaches 0x1E000000.
		Mapper mapper = e.board.mapper;
		for (int i = 1; i < 16901; i++) assertEquals(0, mapper.checkIrq(0));
		assertEquals(0, mapper.checkIrq(1));
		assertEquals(3, mapper.checkIrq(0));
		
		serial(e, 0xA000, 0x10);
		assertEquals(0, mapper.checkIrq(0));
	}
	
	@Test
	public void fme7() throws Exception
	{
		Emulator e = cartridge(117, 8, 2, 0);
		assertEquals("[0, 1, 14, 15]", prg(e));
		write(e, 0x8000, 3, 0x8002, 5, 0xA005, 9, 0x8003, 7);
		assertEquals("[3, 1, 5, 15]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 9, 6, 7]", chr(e));
		
		write(e, 0xC001, 100);
		assertEquals(Arrays.asList(100), irqs(e));
		assertEquals(0, irqs(e).size());
		write(e, 0xC002, 100, 0xE000, 0);
		assertEquals(0, irqs(e).size());
	}
	
	@Test
	public void bankSwitchMapper() throws Exception
	{
		Emulator e = cartridge(118, 8, 1, 0);
		assertEquals("[0, 1, 14, 15]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		write(e, 0x8000, 6, 0x8001, 3, 0x8000, 7, 0x8001, 4);
		assertEquals("[3, 4, 14, 15]", prg(e));
		write(e, 0x8000, 0x40);
		assertEquals("[14, 4, 3, 15]", prg(e));
		
		// CHR data picks the bank and, by bit 7, the single table; 0x83 wraps to bank 3 of 8.
		write(e, 0x8000, 2, 0x8001, 0x83);
		assertEquals("[0, 1, 2, 3, 3, 5, 6, 7]", chr(e));
		assertEquals("[0, 0, 0, 0]", mirroring(e));
		write(e, 0x8000, 0x81, 0x8001, 0x06);
		assertEquals("[3, 5, 6, 7, 0, 1, 6, 7]", chr(e));
		assertEquals("[1, 1, 1, 1]", mirroring(e));
		
		write(e, 0xC000, 5, 0xC001, 99, 0xE001, 0);
		assertEquals(0, irqs(e).size());
		write(e, 0x2001, 0x08);
		assertEquals(Arrays.asList(5, 105, 205), irqs(e));
	}
	
	@Test
	public void nibbleRamMapper() throws Exception
	{
		Emulator e = cartridge(255, 4, 2, 0);
		assertEquals("[0, 1, 2, 3]", prg(e));
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", chr(e));
		write(e, 0x5801, 0xAB);
		assertEquals(0x0B, e.board.read(0x5801));
		assertEquals(0x0B, e.board.read(0x5805));
		assertEquals(0x50, e.board.read(0x5000));
		
		write(e, 0x8081, 0);
		assertEquals("[4, 5, 6, 7]", prg(e));
		assertEquals("[8, 9, 10, 11, 12, 13, 14, 15]", chr(e));
		assertEquals("[0, 1, 0, 1]", mirroring(e));
		write(e, 0xB0C0, 0);
		assertEquals("[6, 7, 6, 7]", prg(e));
		assertEquals("[0, 0, 1, 1]", mirroring(e));
		
		// Without CHR ROM the unconditional CHR mapping must not fail.
		cartridge(255, 4, 0, 0).board.write(0x8081, 0);
	}
	
	@Test
	public void stateRoundTrip() throws Exception
	{
		int[] stateful = { 1, 40, 47, 105, 118 };
		for (int i = 0; i < stateful.length; i++)
		{
			Emulator e = cartridge(stateful[i], 16, 32, 0);
			write(e, 0x2001, 0x18, 0x6000, 1, 0x8000, 6, 0x8001, 3, 0xC001, 9, 0xE001, 0);
			serial(e, 0xE000, 3);
			serial(e, 0xA000, 4);
			for (int line = 0; line < 10; line++) e.board.mapper.checkIrq(0);
			byte[] saved = save(e.board.mapper);
			
			// "MAP", then the size of what follows it, then the id.
			assertEquals(saved.length - 7, (saved[3] << 24) | (saved[4] << 16) | (saved[5] << 8) | saved[6]);
			assertEquals(stateful[i], saved[7] & 0xFF);
			Emulator restored = restore(saved, image(stateful[i], 16, 32, 0));
			assertArrayEquals("mapper " + stateful[i], saved, save(restored.board.mapper));
			assertEquals("mapper " + stateful[i], nextIrq(e.board.mapper), nextIrq(restored.board.mapper));
			// The same later write maps the same PRG banks on both, mapper 47 in its outer bank.
			for (Emulator each : new Emulator[] { e, restored }) serial(each, 0x8000, 0x0E);
			assertEquals("mapper " + stateful[i], prg(e), prg(restored));
		}
		
		// A 1 MB mapper 1 image keeps its large mode, where 0xA000's bit 4 picks the fourth 256 KB.
		byte[] large = image(1, 64, 0, 0);
		for (int bank = 0; bank < 128; bank++) large[16 + (bank << 13)] = (byte)bank;
		Emulator e = new Emulator(large);
		serial(e, 0xE000, 1);
		Emulator restored = restore(save(e.board.mapper), large);
		for (Emulator each : new Emulator[] { e, restored })
		{
			serial(each, 0xA000, 0x10);
			serial(each, 0xE000, 2);
		}
		assertEquals("[100, 101, 126, 127]", prgBankNumbers(e));
		assertEquals(prgBankNumbers(e), prgBankNumbers(restored));
		
		// Mapper 105 keeps its registers: a later control write still maps register 1's block.
		e = cartridge(105, 8, 1, 0);
		serial(e, 0xA000, 4);
		restored = restore(save(e.board.mapper), image(105, 8, 1, 0));
		serial(restored, 0x8000, 0x0E);
		assertEquals("[8, 9, 10, 11]", prg(restored));
		
		// Mapper 40 saved while its IRQ is raised, 46 calls after 0xA000, goes on raising it.
		e = cartridge(40, 4, 1, 0);
		write(e, 0xA000, 0);
		for (int line = 0; line < 46; line++) e.board.mapper.checkIrq(line);
		restored = restore(save(e.board.mapper), image(40, 4, 1, 0));
		List<Integer> lines = irqs(e);
		assertEquals(262, lines.size());
		assertEquals(lines, irqs(restored));
	}
	
	/** A new Emulator of the image with the saved state loaded, after its "MAP", size and id. */
	private static Emulator restore(byte[] saved, byte[] image) throws Exception
	{
		Emulator restored = new Emulator(image);
		restored.board.mapper.loadState(new ByteArrayInputStream(saved, 8, saved.length - 8));
		return restored;
	}
	
	/** The 8 KB PRG banks at 0x8000-0xE000, on an image whose 8 KB banks start with their number. */
	private static String prgBankNumbers(Emulator e)
	{
		int[] banks = new int[4];
		for (int i = 0; i < 4; i++) banks[i] = e.board.read(0x8000 + i * 0x2000);
		return Arrays.toString(banks);
	}
	
	/** Calls until checkIrq(0) answers 3, within the 16901 that Mmc1's timer takes from 0. */
	private static int nextIrq(Mapper mapper)
	{
		for (int i = 0; i < 16901; i++)
			if (mapper.checkIrq(0) == 3) return i;
		return -1;
	}
	
	private static byte[] save(Mapper mapper) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mapper.saveState(out);
		return out.toByteArray();
	}
}
