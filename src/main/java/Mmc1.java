/*
 * A mapper driven through a five-bit serial port: writes at 0x8000 and above each feed one bit
 * into a shift register. Every fifth write stores the result into one of four registers, chosen by
 * that write's address. Every write then recomputes mirroring from register 0. From the third
 * write on, it also remaps the PRG banks from registers 0, 1 and 3 and starts or stops the counter
 * that checkIrq advances. The state saves and loads as a fixed byte list.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Mmc1 extends Mapper
{
	public final int mapperId()
	{
		return 105;
	}
	
	// State
	private int counter = 0;
	private boolean counterRunning = false;
	private int initPhase = 0;
	private int[] registers = new int[4];
	private int shiftRegister = 0;
	private int shiftCount = 0;
	
	// Attach
	public final void attach(Board board)
	{
		super.board = board;
		reset();
	}
	
	// Reset
	public final void reset()
	{
		setPrgBanks(0, 1, 2, 3);
		
		registers[0] = 0xC;
		registers[1] = 0;
		registers[2] = 0;
		registers[3] = 0x10;
		shiftRegister = 0;
		shiftCount = 0;
		
		counterRunning = false;
		counter = 0;
		initPhase = 0;
	}
	
	// Register write
	public final void writeRegister(int address, int data)
	{
		if (address < 0x8000) return;
		
		// Bits 13 and 14 pick the register: 0x8000 gives 0, 0xA000 gives 1, 0xC000 gives 2 and
		// 0xE000 gives 3.
		int rsel = (address & 0x7FFF) >> 13;
		
		// Reset shift on D7 set
		if ((data & 0x80)!=0)
		{
			shiftRegister = 0;
			shiftCount = 0;
			if (rsel==0) registers[rsel] |= 0xC;
		}
		// Write bit
		else 
		{
			// Bits enter lowest first, so data bits 1, 0, 1, 1, 0 over five writes store 0b01101,
			// which is 13.
			shiftRegister |= (data & 1) << (shiftCount++);
			if (shiftCount==5)
			{
				registers[rsel] = shiftRegister & 0x1F;
				shiftCount = 0;
				shiftRegister = 0;
			}
		}
		
		// CTRL effects
		if ((registers[0] & 2) != 0)
		{
			if ((registers[0] & 1) != 0) setHorizontalMirroring();
			else setVerticalMirroring();
		}
		else
		{
			if ((registers[0] & 1) != 0) setMirroring(1, 1, 1, 1);
			else setMirroring(0, 0, 0, 0);
		}
		
		// Bank effects apply from the third write on
		switch (initPhase)
		{
			// The first two writes after reset return here, so they set mirroring but no banks.
			case 0:
			case 1:
				initPhase++;
				return;
			case 2:
				// Compute PRG effects
				if ((registers[1] & 8) !=0)
				{
					if ((registers[0] & 8)!=0)
					{
						// 16 kb swap
						if ((registers[0] & 4)!=0)
						{
							// $8000 = selectably
							setPrgBank0(16 | ((registers[3] & 7) * 2) + 0);
							setPrgBank1(16 | ((registers[3] & 7) * 2) + 1);
							// $C000 = 16 kb (F)
							setPrgBank2(30);
							setPrgBank3(31);
						}
						else
						{
							// $8000 = 16 kb (0)
							setPrgBank0(16);
							setPrgBank1(17);
							// $C000 = selectably
							setPrgBank2(16 | ((registers[3] & 7) * 2) + 0);
							setPrgBank3(16 | ((registers[3] & 7) * 2) + 1);
						}
					}
					else
					{
						// 32 kb
						setPrgBank0(16 | ((registers[3] & 6) * 2) + 0);
						setPrgBank1(16 | ((registers[3] & 6) * 2) + 1);
						setPrgBank2(16 | ((registers[3] & 6) * 2) + 2);
						setPrgBank3(16 | ((registers[3] & 6) * 2) + 3);
					}
				}
				else
				{
					// With register 1 bit 3 clear, its bits 1 and 2 pick four consecutive banks; a
					// value of 6 maps 12 to 15.
					setPrgBank0(((registers[1] & 6) * 2) + 0);
					setPrgBank1(((registers[1] & 6) * 2) + 1);
					setPrgBank2(((registers[1] & 6) * 2) + 2);
					setPrgBank3(((registers[1] & 6) * 2) + 3);
				}
				
				// Compute timing effects
				if ((registers[1] & 0x10)!=0)
				{
					counterRunning = false;
					counter = 0;
				}
				else counterRunning = true;						
				
			break;
		}
	}
	
	public final int checkIrq(int cycles)
	{
		if (cycles==0)
		{
			if (counterRunning) counter += 29781;
			// Only bits 25 to 28 of the counter are tested, since the mask forces bit 29 on. The
			// first match is 0x1E000000, reached on the 16901st call with cycles 0. It keeps
			// returning 3 while those bits stay set.
			if (((counter |0x21FFFFFF) & 0x3E000000)==0x3E000000)
				return 3;
		}
		
		return 0;
	}
	
	public final void loadState(InputStream f) throws IOException
	{
		// counter is stored whole; only the low 16 bits of initPhase are stored and restored.
		counter = StreamUtil.readInt(f);
		counterRunning = (f.read()==0xFF);
		initPhase = (f.read()<<8)+f.read();	
		for (int i = 0; i < registers.length; i++) registers[i] = f.read() & 0xFF;
	}
	
	public final void saveState(OutputStream f) throws IOException
	{
		f.write("MAP".getBytes());
		// 12 bytes: the id, four counter bytes, the running flag, two phase bytes and the four
		// registers.
		StreamUtil.writeInt(f, 4+4+registers.length);
		f.write(mapperId() & 0xFF);
		StreamUtil.writeInt(f, counter);
		f.write(counterRunning ? 0xFF : 0x00);
		f.write((initPhase & 0xFF00)>>8);
		f.write(initPhase & 0xFF);
		for (int i = 0; i < registers.length; i++) f.write(registers[i] & 0xFF);
	}
}
