/**
 * A mapper with PRG slots switched at 0x8000 and 0xA000, a last pair fixed at reset, and eight CHR
 * slots each built from two 4-bit writes. It also has four mirroring modes and an up-counting
 * interrupt timer. writeRegister folds the address with a mask, stores the nibble into the
 * matching register and remaps that slot at once. checkIrq advances the timer once per call while
 * bit 1 of the control is set.
 */
public final class Vrc4 extends Mapper
{
	public final int mapperId()
	{
		return 21;
	}
	
	private int irqCounter = 0;
	private int irqLatch = 0;
	private int irqControl = 0;
	private int[] registers = new int[9];
	
	public final void attach(Board board)
	{
		super.board = board;
		reset();
	}
	
	public final void reset()
	{
		this.setPrgBanks(0, 1, this.prgBankCount()-2, this.prgBankCount()-1);
		// The register copies start at 1 to 7, except registers 0 and 8, which are zeroed; reset
		// maps no CHR slot from them.
		for (int i = 0; i < 9; i++) registers[i] = i;
		registers[0] = 0;
		registers[8] = 0;
		irqControl = 0;
		irqLatch = 0;
		irqCounter = 0;
	}
	
	public final void writeRegister(int address, int data)
	{
		if (address < 0x8000) return;
		
		// The mask keeps bits 12 to 15, 0 to 3, 6 and 7, so 0xB134 acts as 0xB004, and a write
		// there sets the low nibble of CHR register 1.
		int subaddr = address & 0xF0CF;
		switch (subaddr)
		{
			case 0x8000:
			{
				// Bit 1 of register 8 routes this bank to slot 2 instead of slot 0; changing that
				// bit alone remaps nothing.
				if ((registers[8] & 2)!=0) setPrgBank2(data);
				else setPrgBank0(data);
			}
			break;
			case 0x9000:
			{
				switch (data & 3)
				{
					case 0: setVerticalMirroring(); break;
					case 1: setHorizontalMirroring(); break;
					case 2: setMirroring(0, 0, 0, 0); break;
					case 3: setMirroring(1, 1, 1, 1); break;
				}
			}
			break;			
			case 0x9002: case 0x9080:
				registers[8] = data;
				break;
			case 0xA000:
				setPrgBank1(data);
				break;
			case 0xB000:
			{
				// Each nibble write remaps straight away with the half-built value: 0x5 written
				// here, then 0x1 at 0xB002, gives bank 0x15, which is 21.
				registers[0] = (registers[0] & 0xF0) | (data&0x0F);
				setChrBank0(registers[0]);
			}
			break;			
			case 0xB002: case 0xB040:
				registers[0] = (registers[0] & 0x0F) | ((data&0x0F)<<4);
				setChrBank0(registers[0]);
				break;
			case 0xB001: case 0xB004: case 0xB080:
			{
				registers[1] = (registers[1] & 0xF0) | (data&0x0F);
				setChrBank1(registers[1]);
			}
			break;
			case 0xB003: case 0xB006: case 0xB0C0:
				registers[1] = (registers[1] & 0x0F) | ((data&0x0F)<<4);
				setChrBank1(registers[1]);
				break;
			case 0xC000:
			{
				registers[2] = (registers[2] & 0xF0) | (data&0x0F);
				setChrBank2(registers[2]);
			}
			break;			
			case 0xC002: case 0xC040:
				registers[2] = (registers[2] & 0x0F) | ((data&0x0F)<<4);
				setChrBank2(registers[2]);
				break;
			case 0xC001: case 0xC004: case 0xC080:
			{
				registers[3] = (registers[3] & 0xF0) | (data&0x0F);
				setChrBank3(registers[3]);
			}
			break;				
			case 0xC003: case 0xC006: case 0xC0C0:
				registers[3] = (registers[3] & 0x0F) | ((data&0x0F)<<4);
				setChrBank3(registers[3]);
				break;
			case 0xD000:
			{
				registers[4] = (registers[4] & 0xF0) | (data&0x0F);
				setChrBank4(registers[4]);
			}
			break;			
			case 0xD002: case 0xD040:
				registers[4] = (registers[4] & 0x0F) | ((data&0x0F)<<4);
				setChrBank4(registers[4]);
				break;
			case 0xD001: case 0xD004: case 0xD080:
			{
				registers[5] = (registers[5] & 0xF0) | (data&0x0F);
				setChrBank5(registers[5]);
			}
			break;	
			case 0xD003: case 0xD006: case 0xD0C0:
				registers[5] = (registers[5] & 0x0F) | ((data&0x0F)<<4);
				setChrBank5(registers[5]);
				break;
			case 0xE000:
			{
				registers[6] = (registers[6] & 0xF0) | (data&0x0F);
				setChrBank6(registers[6]);
			}
			break;					
			case 0xE002: case 0xE040:
				registers[6] = (registers[6] & 0x0F) | ((data&0x0F)<<4);
				setChrBank6(registers[6]);
				break;
			case 0xE001: case 0xE004: case 0xE080:
			{
				registers[7] = (registers[7] & 0xF0) | (data&0x0F);
				setChrBank7(registers[7]);
			}
			break;				
			case 0xE003: case 0xE006: case 0xE0C0:
				registers[7] = (registers[7] & 0x0F) | ((data&0x0F)<<4);
				setChrBank7(registers[7]);
				break;			
			case 0xF000:
				irqLatch = (irqLatch & 0xF0) | (data & 0x0F);
				break;
			case 0xF002: case 0xF040:
				irqLatch = (irqLatch & 0x0F) | ((data & 0x0F) << 4);
				break;
			case 0xF003: case 0xF0C0:
				// The control becomes 3 when bit 0 was set and 0 otherwise, so bit 0 decides
				// whether counting resumes.
				irqControl = (irqControl & 1) * 3;
				break;
			case 0xF004: case 0xF080:
				irqControl = (data & 3);
				// Reload the counter when enabled
				if ((irqControl&2)!=0) irqCounter = irqLatch;
				break;
		}
	}
	
	public final int checkIrq(int cycles)
	{
		if ((irqControl&2)!=0)
		{
			// Counts up on each call while bit 1 is set. A call that finds the counter at 0xFF fires,
			// reloads it from the latch and applies the same rule as the 0xF003 acknowledge.
			if (irqCounter == 0xFF)
			{
				irqCounter = irqLatch;
				irqControl = (irqControl & 1) * 3;
				return 3;
			}
			// With latch 0xFD the counter steps to 0xFE, then 0xFF, and the third call fires; if
			// bit 0 was clear, counting then stops.
			irqCounter++;
		}
		
		return 0;
	}
}
