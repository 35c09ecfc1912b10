/**
 * The picture unit's side of the cartridge: CHR ROM in 1 KB pages, the nametable layout and the
 * render flags of its mask register. It draws nothing.
 */
public final class Ppu
{
	public byte[] chrRom;
	public boolean fixedMirroring = false;
	public int renderFlags = 0;
	
	// Byte offsets into chrRom: pages 0-7 cover 0x0000-0x1FFF, pages 8-11 the nametables.
	public int[] chrPages = new int[12];
	// The table shown in each of the four nametable slots.
	public int[] mirroring = new int[4];
	public int[] nametables = new int[8];
	
	public Ppu(byte[] chrRom)
	{
		this.chrRom = chrRom;
		for (int page = 0; page < 8; page++) setChrPage(page, page << 10);
	}
	
	/**
	 * Wraps the offset to the CHR size; without CHR ROM every page stays at 0.
	 */
	public void setChrPage(int page, int offset)
	{
		chrPages[page] = chrRom.length == 0 ? 0 : Math.floorMod(offset, chrRom.length);
	}
	
	public void setMirroring(int a, int b, int c, int d)
	{
		mirroring = new int[] { a, b, c, d };
	}
	
	public void setNametable(int index, int data)
	{
		nametables[index] = data;
	}
	
	/**
	 * The pattern byte at 0x0000-0x1FFF, or 0 without CHR ROM.
	 */
	public int read(int address)
	{
		if (chrRom.length == 0) return 0;
		return chrRom[chrPages[address >> 10] + (address & 0x3FF)] & 0xFF;
	}
}
