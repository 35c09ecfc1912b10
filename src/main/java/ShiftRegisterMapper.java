/*
 * Turns single-bit writes at 0x8000 and above into four five-bit registers, and maps program
 * banks, character banks, nametables and mirroring from them. writeRegister collects bits until
 * five arrive, stores them in the register picked by address bits 13-14 and acts on that register
 * at once. Registers 1 and 2 share pendingFlag when changing bankBase, and applyBanks combines
 * bankBase with pageA through pageD. attach calls reset, which picks mode from prgBankCount;
 * saveState and loadState write and read the fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ShiftRegisterMapper extends Mapper
{
    
    public int lastAddress = 0;
    public int bitCount = 0;
    public int shiftBits = 0;
    public int[] registers = new int[4];

    public int pageA = 0;
    public int pageB = 0;
    public int pageC = 0;
    public int pageD = 0;
    public int mode = 0;
    /**
     * Added as a multiple of 32 to every page by applyBanks.
     */
    public int bankBase = 0;

    /**
     * Toggles between 0 and 1 on qualifying writes to registers 1 and 2; bankBase changes only on
     * the write that finds it at 1.
     */
    public int pendingFlag = 0;
    public int lastBankLow = 0;
    public int lastBankHigh = 0;

    public static int MODE_LARGE = 1024;
    public static int MODE_MEDIUM = 512;
    public static int MODE_SMALL = 1;

    public final void attach(Board board)
    {
        super.board = board;
        reset();
    }
    
    public final void writeRegister(int address, int value)
    {
        if (address < 0x8000) return;

        // register change?
        if ((address & 0x6000) != (lastAddress & 0x6000))
        {
            // Partial bits are dropped when a write targets a different register, judged by
            // address bits 13-14, than the previous write did.
            bitCount = 0;
            shiftBits = 0;
        }

        lastAddress = address;

        if ((value & 0x80) != 0)
        {
            bitCount = 0;
            shiftBits = 0;
            return;
        }

        // Bits arrive lowest first: values 1, 0, 1, 1, 0 on five writes build 0b01101, which is
        // 13.
        if ((value & 1) != 0)
            shiftBits |= (1 << bitCount);
        
        bitCount++;

        if (bitCount < 5)
            return;

        // Addresses 0x8000-0x9FFF give index 0, 0xA000-0xBFFF give 1, 0xC000-0xDFFF give 2 and
        // 0xE000-0xFFFF give 3.
        int index = (address & 0x7FFF) >> 13;

        registers[index] = shiftBits;

        bitCount = 0;
        shiftBits = 0;

        switch (index)
        {
            case 0:
                // Bit 1 chooses between the two-screen layouts, picked by bit 0, and the
                // single-screen ones, where bit 0 picks nametable 1 or 0.
                if ((registers[0] & 2) != 0)
                {
                    if ((registers[0] & 1) != 0) setHorizontalMirroring();
                    else setVerticalMirroring();
                }
                else
                {
                    if ((registers[0] & 1) != 0)
                        setMirroring(1, 1, 1, 1); // single screen mirroring
                    else
                        setMirroring(0, 0, 0, 0); // single screen mirroring
                }
                break;
            case 1:
            {
                // lower bank register
                int bank = registers[1];

                if (mode == MODE_LARGE)
                {
                    if ((registers[0] & 0x10) != 0)
                    {
                        // the bank base is applied on every second write
                        if (pendingFlag != 0)
                        {
                            bankBase = (registers[1] & 0x10) >> 4;
                            if ((registers[0] & 0x8) != 0)
                                bankBase |= (registers[2] & 0x10) >> 3;
                            
                            applyBanks();
                            pendingFlag = 0;
                        }
                        else
                            pendingFlag = 1;
                    }
                    else
                    {
                        // Without bit 4 in register 0, bankBase is set at once to 0 or 3 from bit
                        // 4 of this register; 3 offsets every page by 96.
                        bankBase = ((registers[1] & 0x10) != 0) ? 3 : 0;
                        applyBanks();
                    }
                }
                else if (mode == MODE_MEDIUM && chrBankCount() == 0)
                {
                    // MEDIUM without character banks takes only bankBase 0 or 1 from this
                    // register; in MODE_LARGE none of the character branches below are reached.
                    bankBase = (registers[1] & 0x10) >> 4;
                    applyBanks();
                }
                else if (chrBankCount() != 0)
                {
                    if ((registers[0] & 0x10) != 0)
                    {
                        // Banks run consecutively from bank times 4, so bank 3 maps 12-15 here and
                        // 12-19 in the eight-bank branch below.
                        int baseChr = bank << 2;
                        setChrBank0(baseChr + 0);
                        setChrBank1(baseChr + 1);
                        setChrBank2(baseChr + 2);
                        setChrBank3(baseChr + 3);
                    }
                    else
                    {
                        int baseChr = bank << 2;
                        setChrBanks(baseChr + 0, baseChr + 1, baseChr + 2, baseChr + 3, baseChr + 4, baseChr + 5, baseChr + 6, baseChr + 7);
                    }
                }
                else
                {
                    if ((registers[0] & 0x10) != 0)
                    {
                        // Only the small mode without character banks gets here, and only bit 4 of
                        // register 0 makes it remap nametables.
                        int baseChr = bank << 2;
                        writeNametable(0, baseChr + 0);
                        writeNametable(1, baseChr + 1);
                        writeNametable(2, baseChr + 2);
                        writeNametable(3, baseChr + 3);
                    }
                }
            }
            break;
            case 2:
            {
                // upper bank register
                int bank = registers[2];

                if (mode == MODE_LARGE && (registers[0] & 0x8) != 0)
                {
                    if (pendingFlag != 0)
                    {
                        bankBase = (registers[1] & 0x10) >> 4;
                        bankBase |= (registers[2] & 0x10) >> 3;
                        
                        applyBanks();
                        pendingFlag = 0;
                    }
                    else
                        pendingFlag = 1;
                }

                // This step runs in every mode, after any bankBase change, and touches slots 4-7
                // only when bit 4 of register 0 is set.
                if (chrBankCount() == 0 && (registers[0] & 0x10) != 0)
                {
                    int baseChr = bank << 2;
                    writeNametable(4, baseChr + 0);
                    writeNametable(5, baseChr + 1);
                    writeNametable(6, baseChr + 2);
                    writeNametable(7, baseChr + 3);
                }
                else if ((registers[0] & 0x10) != 0)
                {
                    int baseChr = bank << 2;
                    setChrBank4(baseChr + 0);
                    setChrBank5(baseChr + 1);
                    setChrBank6(baseChr + 2);
                    setChrBank7(baseChr + 3);
                }
            }
            break;
            case 3:
            {
                int bank = registers[3];

                if ((registers[0] & 8) != 0)
                {
                    // Register 0 bits 3 and 2 pick the layout: with both set, pageA and pageB
                    // follow this register and pageC and pageD are fixed to the last banks.
                    int baseAddress = (bank << 1);

                    if ((registers[0] & 4) != 0)
                    {
                        pageA = baseAddress;
                        pageB = baseAddress + 1;
                        pageC = lastBankLow;
                        pageD = lastBankHigh;
                    }
                    else
                    {
                        // Only the small mode moves the switchable pair to pageC and pageD; other
                        // modes keep the pages and still reapply them.
                        if (mode == MODE_SMALL)
                        {
                            pageA = 0;
                            pageB = 1;
                            pageC = baseAddress;
                            pageD = baseAddress + 1;
                        }
                    }
                }
                else
                {
                    int baseAddress = (bank << 1);

                    pageA = baseAddress;
                    pageB = baseAddress + 1;

                    // For example bank 5 gives pages 10-13 in the small mode, while other modes
                    // change only pageA and pageB.
                    if (mode == MODE_SMALL)
                    {
                        pageC = baseAddress + 2;
                        pageD = baseAddress + 3;
                    }
                }

                applyBanks();
            }
            break;
        }
    }

    /**
     * Each page is cut to 0-31 before bankBase times 32 is added, so pageC 30 with bankBase 2
     * becomes bank 94.
     */
    private void applyBanks()
    {
        // applying the nes bank shifted up
        setPrgBanks((bankBase << 5) + (pageA & 0x1F), (bankBase << 5) + (pageB & 0x1F), (bankBase << 5) + (pageC & 0x1F), (bankBase << 5) + (pageD & 0x1F));
    }

    public final int mapperId() { return 1; }

    public final void reset()
    {
        bitCount = 0;
        shiftBits = 0;
        // 0xC sets bits 2 and 3, the layout where pageA and pageB switch and pageC and pageD stay
        // fixed.
        registers[0] = 0xC;
        registers[1] = 0;
        registers[2] = 0;
        registers[3] = 0;

        // determine the bank size
        int size = (prgBankCount() * 8);

        // prgBankCount() of 128 gives MODE_LARGE and 64 gives MODE_MEDIUM; every other count is
        // small.
        if (size == 1024) mode = MODE_LARGE;
        else if (size == 512) mode = MODE_MEDIUM;
        else mode = MODE_SMALL;

        bankBase = 0;

        pendingFlag = 0;

        // if small, go to the very end, else just use large
        if (mode == MODE_SMALL)
        {
            lastBankLow = prgBankCount() - 2;
            lastBankHigh = prgBankCount() - 1;
        }
        else
        {
            lastBankLow = 30;
            lastBankHigh = 31;
        }

        pageA = 0;
        pageB = 1;
        pageC = lastBankLow;
        pageD = lastBankHigh;
        applyBanks();
        
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
    }

    public final void loadState(InputStream is) throws IOException
    {
        // Reads fields from lastAddress on, in saveState's order. The tag, size and id that
        // saveState writes first are not read here, and end of stream reads as 255 because of the
        // masking. The mode byte is skipped: reset set the mode from the same image's PRG size.
        lastAddress = (is.read() & 0xFF) << 8;
        lastAddress |= is.read() & 0xFF;
        
        bitCount = is.read() & 0xFF;
        shiftBits = is.read() & 0xFF;

        for (int i = 0; i < this.registers.length; i++)
            this.registers[i] = is.read() & 0xFF;
        
        pageA = is.read() & 0xFF;
        pageB = is.read() & 0xFF;
        pageC = is.read() & 0xFF;
        pageD = is.read() & 0xFF;

        is.read();
        bankBase = is.read() & 0xFF;

        pendingFlag = is.read() & 0xFF;

        lastBankLow = is.read() & 0xFF;
        lastBankHigh = is.read() & 0xFF;

        applyBanks();
    }

    public final void saveState(OutputStream os) throws IOException
    {
        os.write("MAP".getBytes());
        // The size 18 counts the bytes after it: the id byte, two address bytes, two shift bytes,
        // four registers and nine more.
        StreamUtil.writeInt(os, 5 + this.registers.length + 9);

        os.write(mapperId() & 0xFF);

        // Every field is cut to its low byte, except lastAddress, which goes high byte first in
        // two bytes.
        os.write((lastAddress >> 8) & 0xFF);
        os.write(lastAddress & 0xFF);
        
        os.write(bitCount & 0xFF);
        os.write(shiftBits & 0xFF);

        for (int i = 0; i < this.registers.length; i++)
            os.write(this.registers[i] & 0xFF);
        
        os.write(pageA & 0xFF);
        os.write(pageB & 0xFF);
        os.write(pageC & 0xFF);
        os.write(pageD & 0xFF);

        os.write(mode & 0xFF);
        os.write(bankBase & 0xFF);

        os.write(pendingFlag & 0xFF);
        
        os.write(lastBankLow & 0xFF);
        os.write(lastBankHigh & 0xFF);        
    }
}
