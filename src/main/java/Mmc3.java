/*
 * A mapper whose PRG and CHR slots come from six CHR bank values and two PRG bank values, written
 * through an index register. These combine with an outer bank set at 0x6000 and two layout bits in
 * register 0. A checksum given to setVariant changes how the outer bank is read and which banks
 * are fixed. Each change reapplies the layout through updatePrgBanks and updateChrBanks. checkIrq
 * counts a counter down and reloads it from a latch, and the state saves and loads as a fixed byte
 * list.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc3 extends Mapper
{
	public int variant = 0;
	public final int mapperId()
	{
		return 47;
	}
	
	public final void setVariant(long crc)
	{
		variant = 0;
		// Only the one checksum selects variant 1; any other value sets 0.
		if (crc==0x7A8027C2) variant = 1;
	}
	
	private int irqCounter = 0;
	private boolean irqEnabled = false;
	private int irqLatch = 0;
	private int[] registers = new int[8];
	
	private int prgBankR6 = 0;
	private int prgBankR7 = 1;
	private int chrBankR0 = 0;
	private int chrBankR1 = 0;
	private int chrBankR2 = 0;
	private int chrBankR3 = 0;
	private int chrBankR4 = 0;
	private int chrBankR5 = 0;
	private int outerBank = 0;
	
	public final void attach(Board board)
	{
		super.board = board;
		reset();
	}
	
	public final void reset()
	{
		for (int i = 0; i < 8; i++) registers[i] = 0;
		
		outerBank = 0;
		
		prgBankR6 = 0;
		prgBankR7 = 1;
		updatePrgBanks();
		
		if (this.chrBankCount() > 0)
		{
			// These defaults map CHR slots 0 to 7 to banks 0 to 7 in the uninverted layout: R0
			// fills slots 0 and 1, R1 fills slots 2 and 3, and R2 to R5 fill slots 4 to 7.
			chrBankR0 = 0;
			chrBankR1 = 2;
			chrBankR2 = 4;
			chrBankR3 = 5;
			chrBankR4 = 6;
			chrBankR5 = 7;
			updateChrBanks();
		}
		else
		{
			chrBankR5 = 0;
			chrBankR4 = 0;
			chrBankR3 = 0;
			chrBankR2 = 0;
			chrBankR1 = 0;
			chrBankR0 = 0;
		}
		
		irqEnabled = false;
		irqCounter = 0;
		irqLatch = 0;
	}
	
	public final void writeRegister(int address, int value)
	{
		if (address >= 0x6000 && address < 0x8000)
		{
			// Outer bank change
			if (address==0x6000)
			{
				// Variant 1 reads bits 1 and 2 as a value from 0 to 3; otherwise bit 0 becomes 0
				// or 2. Other addresses from 0x6001 to 0x7FFF are ignored.
				if (variant == 1) outerBank = (value & 0x06) >> 1;
				else outerBank = (value & 0x01) << 1;
				updatePrgBanks();
				updateChrBanks();
			}
			
			return;
		}
		
		// Keeping bits 13 to 15 and bit 0 folds each 8 KB range onto an even and an odd register,
		// so 0x9FFF acts as 0x8001. Addresses below 0x6000 mask to values that match no case.
		switch (address & 0xE001)
		{
		case 0x8000:
			registers[0] = value;
			updateChrBanks();
			updatePrgBanks();
			break;
		case 0x8001:
		{
			registers[1] = value;
			int data = registers[1];
			// The low three bits of the last 0x8000 write pick the target; R0 and R1 drop bit 0
			// because each fills two 1 KB slots.
			switch (registers[0] & 7)
			{
			case 0: if (this.chrBankCount() > 0) { chrBankR0 = data & 0xFE; updateChrBanks(); } break;
			case 1: if (this.chrBankCount() > 0) { chrBankR1 = data & 0xFE; updateChrBanks(); } break;
			case 2: if (this.chrBankCount() > 0) { chrBankR2 = data; updateChrBanks(); } break;
			case 3: if (this.chrBankCount() > 0) { chrBankR3 = data; updateChrBanks(); } break;
			case 4: if (this.chrBankCount() > 0) { chrBankR4 = data; updateChrBanks(); } break;
			case 5: if (this.chrBankCount() > 0) { chrBankR5 = data; updateChrBanks(); } break;
			case 6: prgBankR6 = data; updatePrgBanks(); break;
			case 7: prgBankR7 = data; updatePrgBanks(); break;
			}
			break;
		}
		case 0xA000:
			registers[2] = value;
			if (!board.ppu.fixedMirroring)
			{
				if ((value & 1)!=0) setHorizontalMirroring();
				else setVerticalMirroring();
			}
			break;
		case 0xA001:
			registers[3] = value;
			break;
		case 0xC000:
			registers[4] = value;
			// 0xC000 loads the counter directly, while 0xC001 only sets the reload value used
			// after the next fire.
			irqCounter = registers[4];
			break;
		case 0xC001:
			registers[5] = value;
			irqLatch = registers[5];
			break;
		case 0xE000:
			registers[6] = value;
			irqEnabled = false;
			break;
		case 0xE001:
			registers[7] = value;
			irqEnabled = true;
			break;
		}
	}
	
	public final int checkIrq(int cycles)
	{
		// Counts only for cycles 0 to 239 and only when render flag bit 3 or 4 is set; a counter
		// written as 2 goes to 1, 0, then -1, so it fires on the third counted call.
		if (irqEnabled && cycles >= 0 && cycles < 240 && 
			(board.system.ppuRegisters.renderFlags & 0x18) != 0)
		{
			// Decrement and check
			irqCounter--;
			if (irqCounter < 0)
			{
				irqCounter = irqLatch;
				return 3;
			}
		}
		
		return 0;
	}
	
	private void updatePrgBanks()
	{
		if (isPrgSwapped())
		{
			// Bank units are 8 KB, and outerBank times 8 offsets all four slots. The fixed pair is
			// 14 and 15, or 6 and 7 in variant 1 unless outerBank is 2. For example, variant 0
			// with outer bank 1, R6 = 3 and R7 = 4, unswapped, gives 11, 12, 22, 23.
			setPrgBank0(outerBank * 8 + ((variant == 1 && outerBank != 2) ? 6 : 14));
			setPrgBank1(outerBank * 8 + prgBankR7);
			setPrgBank2(outerBank * 8 + prgBankR6);
			setPrgBank3(outerBank * 8 + ((variant == 1 && outerBank != 2) ? 7 : 15));
		}
		else
		{
			setPrgBank0(outerBank * 8 + prgBankR6);
			setPrgBank1(outerBank * 8 + prgBankR7);
			setPrgBank2(outerBank * 8 + ((variant == 1 && outerBank != 2) ? 6 : 14));
			setPrgBank3(outerBank * 8 + ((variant == 1 && outerBank != 2) ? 7 : 15));
		}
	}
	
	private void updateChrBanks()
	{
		if (this.chrBankCount() == 0) return;
		// (outerBank & 2) * 64 offsets CHR by 0 or 128 banks, so outer values 2 and 3 both give
		// 128.
		if (isChrInverted())
		{
			// Inversion swaps the halves: the four 1 KB banks go to slots 0 to 3 and the two pairs
			// go to slots 4 to 7.
			setChrBank0((outerBank & 2) * 64 + chrBankR2);
			setChrBank1((outerBank & 2) * 64 + chrBankR3);
			setChrBank2((outerBank & 2) * 64 + chrBankR4);
			setChrBank3((outerBank & 2) * 64 + chrBankR5);
			setChrBank4((outerBank & 2) * 64 + chrBankR0 + 0);
			setChrBank5((outerBank & 2) * 64 + chrBankR0 + 1);
			setChrBank6((outerBank & 2) * 64 + chrBankR1 + 0);
			setChrBank7((outerBank & 2) * 64 + chrBankR1 + 1);
		}
		else
		{
			setChrBank0((outerBank & 2) * 64 + chrBankR0 + 0);
			setChrBank1((outerBank & 2) * 64 + chrBankR0 + 1);
			setChrBank2((outerBank & 2) * 64 + chrBankR1 + 0);
			setChrBank3((outerBank & 2) * 64 + chrBankR1 + 1);
			setChrBank4((outerBank & 2) * 64 + chrBankR2);
			setChrBank5((outerBank & 2) * 64 + chrBankR3);
			setChrBank6((outerBank & 2) * 64 + chrBankR4);
			setChrBank7((outerBank & 2) * 64 + chrBankR5);
		}			
	}
	
	private boolean isChrInverted()
	{
		if ((registers[0] & 0x80) != 0) return true;
		return false;
	}	
	
	private boolean isPrgSwapped()
	{
		if ((registers[0] & 0x40) != 0) return true;
		return false;
	}
	
	public final void loadState(InputStream f) throws IOException
	{
		// Reads in saveState's order starting after the id byte, so the caller must already have
		// consumed the tag, length and id.
		irqCounter = f.read() & 0xFF;
		irqEnabled = (f.read()==0xFF);
		irqLatch = f.read() & 0xFF;
		for (int i = 0; i < registers.length; i++) registers[i] = f.read() & 0xFF;
		prgBankR6 = f.read() & 0xFF;
		prgBankR7 = f.read() & 0xFF;
		
		chrBankR0 = f.read() & 0xFF;
		chrBankR1 = f.read() & 0xFF;
		chrBankR2 = f.read() & 0xFF;
		chrBankR3 = f.read() & 0xFF;
		chrBankR4 = f.read() & 0xFF;
		chrBankR5 = f.read() & 0xFF;
		outerBank = f.read() & 0xFF;
	}
	
	public final void saveState(OutputStream f) throws IOException
	{
		f.write("MAP".getBytes());
		// 21 bytes: the id and three IRQ bytes (4), eight registers, eight bank bytes, then the
		// outer bank.
		StreamUtil.writeInt(f, 4 + registers.length + 8 + 1); // mapper block length
		f.write(mapperId() & 0xFF); // mapper id
		f.write(irqCounter & 0xFF);
		f.write(irqEnabled ? 0xFF : 0x00);
		f.write(irqLatch & 0xFF);
		for (int i = 0; i < registers.length; i++) f.write(registers[i] & 0xFF);
		f.write(prgBankR6 & 0xFF);
		f.write(prgBankR7 & 0xFF);
		f.write(chrBankR0 & 0xFF);
		f.write(chrBankR1 & 0xFF);
		f.write(chrBankR2 & 0xFF);
		f.write(chrBankR3 & 0xFF);
		f.write(chrBankR4 & 0xFF);
		f.write(chrBankR5 & 0xFF);
		f.write(outerBank & 0xFF);
	}
}
