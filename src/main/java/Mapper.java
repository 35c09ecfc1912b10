/*
 * Base for the mapper classes: it holds the board that attach stores before calling reset, and
 * gives no-op defaults for the register, expansion, cycle, IRQ and state hooks that subclasses
 * override. Its helpers turn bank numbers into byte offsets for the board's PRG page slots and the
 * PPU's CHR and nametable slots. The default reset picks a PRG layout from the bank count.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mapper
{
	public Board board;
	
	public void writeRegister(int address, int data) { }
	public int readRegister(int address, int data) { return 0; }
	public void writeExpansion(int address, int data) { }
	
	/**
	 * Returns bits 8 to 15; for example, 0x1234 gives 0x12.
	 */
	public int highByte(int i) { return (i>>8) & 255; }
	public int mapperId() { return 0; }
	public void attach(Board board)
	{
		this.board = board;
		this.reset();
	}
	
	public void onCycle(int cycles) { }
	
	public void reset()
	{
		// With more than two banks the slots take 0 to 3; with exactly two, the pair 0, 1 repeats;
		// with one or none, every slot gets bank 0.
		int sz = this.prgBankCount();
		if (sz > 2) this.setPrgBanks(0, 1, 2, 3);
		else if (sz > 1) this.setPrgBanks(0, 1, 0, 1);
		else this.setPrgBanks(0, 0, 0, 0);
		if (this.chrBankCount() > 0) this.setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
	}
	public void loadState(InputStream f) throws IOException
	{
	}
	public void saveState(OutputStream f) throws IOException
	{
	}
	public int checkIrq(int cycles) { return 0; }
	public final int prgBankCount()
	{
		// Counts 8 KB units by shifting right 13, so a 131072-byte PRG ROM gives 16; any remainder
		// is dropped.
		return board.prgRom.length >> 13;
	}
	public final int chrBankCount()
	{
		// Counts 1 KB units, so 8192 bytes of CHR ROM give 8.
		return board.ppu.chrRom.length >> 10;
	}
	
	// Helper functions
	public final void setPrgBanks(int prg0, int prg1, int prg2, int prg3)
	{
		// Each 8 KB bank fills two consecutive page slots, the second 0x1000 bytes further on;
		// bank 3 gives offsets 0x6000 and 0x7000.
		board.mapPrgPage(8, prg0<<13); board.mapPrgPage(9, (prg0<<13)+ 0x1000);
		board.mapPrgPage(10, prg1<<13); board.mapPrgPage(11, (prg1<<13)+ 0x1000);
		board.mapPrgPage(12, prg2<<13); board.mapPrgPage(13, (prg2<<13)+ 0x1000);
		board.mapPrgPage(14, prg3<<13); board.mapPrgPage(15, (prg3<<13)+ 0x1000);
	}

	public final void setRamBank(int bank)
	{
		// Uses slots 6 and 7 with the same two-half split as the PRG slots.
		board.mapPrgPage(6, bank<<13);
		board.mapPrgPage(7, (bank<<13)+ 0x1000);
	}

	public final void setPrgBank0(int prg0)
	{
		board.mapPrgPage(8, prg0<<13); board.mapPrgPage(9, (prg0<<13)+ 0x1000);
	}		

	public final void setPrgBank1(int prg1)
	{
		board.mapPrgPage(10, prg1<<13); board.mapPrgPage(11, (prg1<<13)+ 0x1000);
	}

	public final void setPrgBank2(int prg2)
	{
		board.mapPrgPage(12, prg2<<13); board.mapPrgPage(13, (prg2<<13)+ 0x1000);
	}

	public final void setPrgBank3(int prg3)
	{
		board.mapPrgPage(14, prg3<<13); board.mapPrgPage(15, (prg3<<13)+ 0x1000);
	}
	
	public final void setChrBanks(int chr0, int chr1, int chr2, int chr3, int chr4, int chr5, int chr6, int chr7)
	{
		// Bank numbers become byte offsets in 1 KB steps; for example, bank 5 maps at 0x1400.
		board.ppu.setChrPage(0, chr0<<10);
		board.ppu.setChrPage(1, chr1<<10);
		board.ppu.setChrPage(2, chr2<<10);
		board.ppu.setChrPage(3, chr3<<10);
		
		board.ppu.setChrPage(4, chr4<<10);
		board.ppu.setChrPage(5, chr5<<10);
		board.ppu.setChrPage(6, chr6<<10);
		board.ppu.setChrPage(7, chr7<<10);
	}
	
	public final void setChrBank0(int chr0) {
		board.ppu.setChrPage(0, chr0<<10);
	};

	public final void setChrBank1(int chr1) {
		board.ppu.setChrPage(1, chr1<<10);
	};

	public final void setChrBank2(int chr2) {
		board.ppu.setChrPage(2, chr2<<10);
	};

	public final void setChrBank3(int chr3) {
		board.ppu.setChrPage(3, chr3<<10);
	};
	
	public final void setChrBank4(int chr4) {
		board.ppu.setChrPage(4, chr4<<10);
	};

	public final void setChrBank5(int chr5) {
		board.ppu.setChrPage(5, chr5<<10);
	};

	public final void setChrBank6(int chr6) {
		board.ppu.setChrPage(6, chr6<<10);
	};

	public final void setChrBank7(int chr7) {
		board.ppu.setChrPage(7, chr7<<10);
	};
	
	public final void setChrBank8(int chr8) {
		board.ppu.setChrPage(8, chr8<<10);
	}	

	public final void setChrBank9(int chr9) {
		board.ppu.setChrPage(9, chr9<<10);
	}	

	public final void setChrBank10(int chr10) {
		board.ppu.setChrPage(10, chr10<<10);
	}

	public final void setChrBank11(int chr11) {
		board.ppu.setChrPage(11, chr11<<10);
	}
	
	public final void setVerticalMirroring()
	{
		// Each argument names the nametable used by one of the four slots, in order.
		board.ppu.setMirroring(0, 1, 0, 1);
	}
	
	public final void setHorizontalMirroring()
	{
		board.ppu.setMirroring(0, 0, 1, 1);
	}
	
	public final void setSingleScreenUpper()
	{
		board.ppu.setMirroring(1, 1, 1, 1);
	}
	
	public final void setSingleScreenLower()
	{
		board.ppu.setMirroring(0, 0, 0, 0);
	}	
	
	public final void setMirroring(int a, int b, int c, int d)
	{
		board.ppu.setMirroring(a, b, c, d);
	}
	
	public final void writeNametable(int index, int data)
	{
		board.ppu.setNametable(index, data);
	}
	
	/**
	 * The default ignores the checksum; subclasses that have variants override it.
	 */
	public void setVariant(long crc) { }
}
