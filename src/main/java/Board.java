import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The cartridge as the CPU sees it: an iNES image's PRG ROM in sixteen 4 KB pages, 8 KB of PRG
 * RAM at 0x6000, and the mapper that switches the pages.
 */
public final class Board
{
	public Emulator system;
	public byte[] prgRom;
	public byte[] prgRam = new byte[0x2000];
	public Ppu ppu;
	public Mapper mapper;
	
	// Byte offsets into prgRom by 4 KB page of the address space; -1 leaves pages 6 and 7 on
	// prgRam.
	private int[] pages = new int[16];
	
	public Board(Emulator system, byte[] image) throws Exception
	{
		if (image.length < 16 || image[0] != 'N' || image[1] != 'E' || image[2] != 'S' || image[3] != 0x1A)
			throw new IllegalArgumentException("Not an iNES image");
		this.system = system;
		
		// A trainer of 512 bytes may stand between the header and the PRG data.
		int start = 16 + ((image[6] & 4) != 0 ? 512 : 0);
		int prgSize = (image[4] & 0xFF) * 0x4000;
		int chrSize = (image[5] & 0xFF) * 0x2000;
		prgRom = Arrays.copyOfRange(image, start, start + prgSize);
		ppu = new Ppu(Arrays.copyOfRange(image, start + prgSize, start + prgSize + chrSize));
		pages[6] = -1;
		pages[7] = -1;
		
		int number = ((image[6] & 0xF0) >> 4) | (image[7] & 0xF0);
		Mapper[] mappers = { new Mapper(), new ShiftRegisterMapper(), new Vrc4(), new IrqCounterMapper(), new Mmc3(),
			new BankMapper(), new Mmc1(), new Fme7(), new BankSwitchMapper(), new NibbleRamMapper() };
		for (int i = 0; i < mappers.length; i++)
			if (mappers[i].mapperId() == number) mapper = mappers[i];
		if (mapper == null) throw new IllegalArgumentException("Unknown mapper " + number);
		
		if ((image[6] & 8) != 0)
		{
			ppu.fixedMirroring = true;
			ppu.setMirroring(0, 1, 2, 3);
		}
		else if ((image[6] & 1) != 0) ppu.setMirroring(0, 1, 0, 1);
		else ppu.setMirroring(0, 0, 1, 1);
		
		CRC32 crc = new CRC32();
		crc.update(image, start, prgSize + chrSize);
		mapper.setVariant(crc.getValue());
		mapper.attach(this);
	}
	
	/**
	 * Maps a 4 KB page to a byte offset into the PRG ROM, wrapped to the ROM size.
	 */
	public void mapPrgPage(int page, int offset)
	{
		pages[page] = Math.floorMod(offset, prgRom.length);
	}
	
	public int read(int address)
	{
		int page = address >> 12;
		if (address >= 0x6000 && pages[page] < 0) return prgRam[address & 0x1FFF] & 0xFF;
		if (address >= 0x6000) return prgRom[pages[page] + (address & 0xFFF)] & 0xFF;
		if (address >= 0x4020) return mapper.readRegister(address, mapper.highByte(address));
		return 0;
	}
	
	public void write(int address, int value)
	{
		// The PPU's mask register, mirrored every 8 bytes up to 0x3FFF.
		if (address >= 0x2000 && address < 0x4000 && (address & 7) == 1) ppu.renderFlags = value;
		if (address >= 0x4020 && address < 0x6000) mapper.writeExpansion(address, value);
		if (address >= 0x6000 && address < 0x8000 && pages[address >> 12] < 0) prgRam[address & 0x1FFF] = (byte)value;
		if (address >= 0x6000) mapper.writeRegister(address, value);
	}
}
