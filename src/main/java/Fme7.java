/**
 * A mapper that fixes the last two PRG banks at reset and switches three PRG slots and eight CHR
 * slots through exact register addresses. It also raises a one-shot interrupt: a compare write
 * stores a value and arms it, and the first checkIrq call whose cycle count equals that value
 * returns 3 and disarms it. All of this happens only while bit 0 of the last 0xE000 write is set.
 */
public final class Fme7 extends Mapper
{
	public final int mapperId()
	{
		return 117;
	}
	
	public int irqCompare = 0;
	public int irqPending = 0;
	public int irqEnabled = 1;
	
	public final void attach(Board board)
	{
		super.board = board;
		reset();
	}
	
	public final void reset()
	{
		// Maps the first two banks, then the last two; with 16 banks that is 0, 1, 14, 15.
		this.setPrgBanks(0, 1, this.prgBankCount() - 2, this.prgBankCount() - 1);
		if (this.chrBankCount() > 0) this.setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
		irqCompare = 0;
		irqPending = 0;
		irqEnabled = 1;
	}
	public final void writeRegister(int address, int data)
	{
		// Addresses are matched exactly, so any address not listed, such as 0x8003 or 0xC000,
		// changes nothing.
		if (address < 0x8000) return;
		
		switch (address)
		{
		// PRG banks
		case 0x8000: setPrgBank0(data); break;
		case 0x8001: setPrgBank1(data); break;
		case 0x8002: setPrgBank2(data); break;
		
		// CHR banks
		case 0xA000: setChrBank0(data); break;
		case 0xA001: setChrBank1(data); break;
		case 0xA002: setChrBank2(data); break;
		case 0xA003: setChrBank3(data); break;

		case 0xA004: setChrBank4(data); break;
		case 0xA005: setChrBank5(data); break;
		case 0xA006: setChrBank6(data); break;
		case 0xA007: setChrBank7(data); break;
			
		// Ignored
		case 0xA008: case 0xA009: case 0xA00A: case 0xA00B:
		case 0xA00C: case 0xA00D: case 0xA00E: case 0xA00F:
			break;

		// IRQ compare value, also arms the IRQ
		case 0xC001: case 0xC002: case 0xC003:
			// The written value doubles as the pending flag, so writing 0 stores the compare value
			// but leaves nothing armed.
			irqPending = data;
			irqCompare = data;
			break;
		
		// IRQ enable
		case 0xE000:
			irqEnabled = data & 1;
			break;	
		}
	}
	public final int checkIrq(int cycles)
	{
		// Fire once when the compare value is reached
		if (irqPending !=0 && irqEnabled!=0 && irqCompare == cycles)
		{
			irqPending = 0;
			return 3;
		}
		
		return 0;
	}
}
