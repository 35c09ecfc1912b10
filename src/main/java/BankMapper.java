/**
 * Maps program and character banks for a board and reports an interrupt value at one scanline.
 * attach stores the board, then reset fills prgRam and sets the starting banks; writeExpansion
 * later calls setPrgBank2 or sets the interrupt switch that checkIrq reads.
 */
public final class BankMapper extends Mapper
{

    private boolean irqEnabled = false;
    
    public final void attach(Board board)
    {
        super.board = board;
        reset();
    }

    public final void writeExpansion(int address, int value)
    {
        if ((address & 0xE060) == 0x4020)
        {
            if ((address & 0x100) != 0)
            {
                irqEnabled = (value & 1) != 0;
            }
            else
            {
                // Bit 3 stays, bit 0 moves to bit 2 and bits 1-2 move down to bits 0-1, so value 1
                // gives 4 and value 6 gives 3.
                setPrgBank2((value & 8) | ((value & 1) << 2) | ((value & 6) >> 1));
            }
        }
    }

    public final int mapperId() { return 50; }

    public final void reset()
    {
        irqEnabled = false;
        
        // copy the 8KB block at 0x1E000 of the program rom into program ram
        for (int i = 0; i < 0x2000; i++) super.board.prgRam[i] = super.board.prgRom[0x1E000 + i];

        setPrgBanks(8, 9, 0, 11);
        
        if (chrBankCount() > 0)
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
    }
    
    public final int checkIrq(int scanline)
    {
        if (irqEnabled && scanline == 21) return 3;
        
        return 0;
    }
}
