/*
 * Emulates a bank-switching cartridge. A control byte written at even addresses from 0x8000 picks
 * which of eight bank registers the next odd-address write fills, and an IRQ counter counts down
 * and reloads from a latch. writeRegister stores values into the bank fields and then calls
 * syncPrgBanks or syncChrBanks. Those push the current mapping to the inherited slots, applying
 * the PRG-swap and CHR-inversion bits of registers[0]. checkIrq is polled with a cycle number, and
 * loadState reads the same fields in the order saveState writes them after its mapper id byte.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BankSwitchMapper extends Mapper {
    /**
     * Counts down once per qualifying checkIrq call; reaching 0 raises the IRQ and reloads from
     * irqLatch.
     */
    private int irqCounter = 0;
    private boolean irqEnabled = false;
    private int irqLatch = 0;

    /**
     * Index 0 holds the control byte: its low 3 bits pick which of R0–R7 the next data write
     * targets, bit 6 swaps PRG slots and bit 7 swaps CHR halves. Indexes 1 and 4–7 keep the last
     * value written to their addresses.
     */
    private int[] registers = new int[8];
    /**
     * Set by R6; lands in PRG slot 0 or slot 2 depending on bit 6 of registers[0].
     */
    private int bankSelect = 0;
    /**
     * Set by R7; always lands in PRG slot 1.
     */
    private int bankData = 1;

    /**
     * Logical CHR bank numbers before inversion; R0 and R1 each fill a pair, and R2–R5 fill one
     * each.
     */
    private int chrBank0 = 0;
    private int chrBank1 = 0;
    private int chrBank2 = 0;
    private int chrBank3 = 0;
    private int chrBank4 = 0;
    private int chrBank5 = 0;
    private int chrBank6 = 0;
    private int chrBank7 = 0;


    public final int mapperId() {
        return 0x76;
    }

    public final void attach(Board board) {
        super.board = board;
        reset();
    }

    public final void reset() {
        // Clearing registers first leaves PRG swap and CHR inversion off, so with bankSelect 0 and
        // bankData 1 the PRG slots become 0, 1, n-2, n-1.
        for (int i = 0; i < 8; ++i) {
            registers[i] = 0;
        }

        bankSelect = 0;
        bankData = 1;

        syncPrgBanks();

        // With no CHR banks the CHR fields are zeroed and no CHR mapping is pushed.
        if (chrBankCount() > 0) {
            chrBank0 = 0;
            chrBank1 = 1;
            chrBank2 = 2;
            chrBank3 = 3;
            chrBank4 = 4;
            chrBank5 = 5;
            chrBank6 = 6;
            chrBank7 = 7;
            syncChrBanks();
        } else {
            chrBank7 = 0;
            chrBank6 = 0;
            chrBank5 = 0;
            chrBank4 = 0;
            chrBank3 = 0;
            chrBank2 = 0;
            chrBank1 = 0;
            chrBank0 = 0;
        }

        irqEnabled = false;
        irqCounter = 0;
        irqLatch = 0;
    }

    public final void writeRegister(int address, int v) {
        if (address < 0x8000) {
            return;
        }

        // Masking with 0xE001 keeps the 8 KB region and the even/odd bit, so 0x9FFE behaves as
        // 0x8000; writes in 0xA000–0xBFFF match no case and are dropped.
        switch (address & 0xE001) {
        case 0x8000: // Bank Select
            registers[0] = v;
            // Both mappings are re-synced because a new control byte may flip the PRG mode or CHR
            // inversion bit.
            syncChrBanks();
            syncPrgBanks();
            break;
        case 0x8001: // Bank Data
            registers[1] = v;

            final int data = registers[1];

            // For CHR registers, bit 7 of the data selects the nametable used by all four slots
            if ((registers[0] & 0x07) < 6) {
                if ((v & 0x80) != 0) {
                    setMirroring(0, 0, 0, 0);
                } else {
                    setMirroring(1, 1, 1, 1);
                }
            }

            // The target is chosen by the control byte written earlier at an even address, so that
            // write must come first.
            switch (registers[0] & 0x07) {
            case 0: // R0
                if (chrBankCount() > 0) {
                    // Bit 0 is dropped so the pair is even-aligned: data 0x13 gives chrBank0 0x12
                    // and chrBank1 0x13.
                    chrBank0 = data & 0xFE;
                    chrBank1 = chrBank0 + 1;
                    syncChrBanks();
                }
                break;
            case 1: // R1
                if (chrBankCount() > 0) {
                    chrBank2 = data & 0xfe;
                    chrBank3 = chrBank2 + 1;
                    syncChrBanks();
                }
                break;
            case 2: // R2
                if (chrBankCount() > 0) {
                    chrBank4 = data;
                    syncChrBanks();
                }
                break;
            case 3: // R3
                if (chrBankCount() > 0) {
                    chrBank5 = data;
                    syncChrBanks();
                }
                break;
            case 4: // R4
                if (chrBankCount() > 0) {
                    chrBank6 = data;
                    syncChrBanks();
                }
                break;
            case 5: // R5
                if (chrBankCount() > 0) {
                    chrBank7 = data;
                    syncChrBanks();
                }
                break;
            case 6: // R6
                // R6 and R7 change PRG banks even when the cartridge has no CHR banks.
                bankSelect = data;
                syncPrgBanks();
                break;
            case 7: // R7
                bankData = data;
                syncPrgBanks();
                break;
            }
            break;
        case 0xC000: // IRQ counter
            registers[4] = v;
            // This sets the current count directly; the latch only takes effect at the next
            // reload.
            irqCounter = registers[4];
            break;
        case 0xC001: // IRQ latch
            registers[5] = v;
            irqLatch = registers[5];
            break;
        case 0xE000: // IRQ disable
            registers[6] = v;
            irqEnabled = false;
            break;
        case 0xE001: // IRQ enable
            registers[7] = v;
            irqEnabled = true;
            break;
        }
    }

    /**
     * Returns 3 only while enabled, for cycle 0 to 239, with bit 3 or 4 of the render flags set.
     * With latch 5 and counter 0, the first qualifying call fires and reloads 5; five calls then
     * count down to 0 and the sixth fires, so the period is latch + 1 calls.
     */
    public final int checkIrq(int cycle) {
        if (!irqEnabled || cycle < 0 || cycle > 239
                || (board.system.ppuRegisters.renderFlags & 0x18) == 0) {
            return 0;
        }
        if (irqCounter-- == 0) {
            irqCounter = irqLatch;
            return 3;
        }
        return 0;
    }

    /**
     * With 16 PRG banks, bankSelect 3 and bankData 4, normal mode gives slots 3, 4, 14, 15 and
     * swapped mode gives 14, 4, 3, 15.
     */
    private void syncPrgBanks() {
        if (isPrgModeSwapped()) {
            setPrgBanks(prgBankCount() - 2, bankData, bankSelect, prgBankCount() - 1);
        } else {
            setPrgBanks(bankSelect, bankData, prgBankCount() - 2, prgBankCount() - 1);
        }
    }

    private void syncChrBanks() {
        if (chrBankCount() != 0) {
            // Inversion exchanges the two four-bank halves, so the R0/R1 pairs land in slots 4–7.
            if (isChrInverted()) {
                setChrBanks(chrBank4, chrBank5, chrBank6, chrBank7, chrBank0, chrBank1, chrBank2, chrBank3);
            } else {
                setChrBanks(chrBank0, chrBank1, chrBank2, chrBank3, chrBank4, chrBank5, chrBank6, chrBank7);
            }
        }
    }

    private boolean isChrInverted() {
        return (registers[0] & 0x80) != 0;
    }

    private boolean isPrgModeSwapped() {
        return (registers[0] & 0x40) != 0;
    }

    public final void loadState(InputStream in) throws IOException {
        irqCounter = in.read() & 0xff;
        // Enabled only when the stored byte is 255.
        irqEnabled = in.read() == 255;
        irqLatch = in.read() & 0xff;

        for (int i = 0; i < registers.length; ++i) {
            registers[i] = in.read() & 0xff;
        }
        bankSelect = in.read() & 0xff;
        bankData = in.read() & 0xff;

        chrBank0 = in.read() & 0xff;
        chrBank1 = in.read() & 0xff;
        chrBank2 = in.read() & 0xff;
        chrBank3 = in.read() & 0xff;
        chrBank4 = in.read() & 0xff;
        chrBank5 = in.read() & 0xff;
        chrBank6 = in.read() & 0xff;
        chrBank7 = in.read() & 0xff;
    }

    public final void saveState(OutputStream out) throws IOException {
        out.write("MAP".getBytes());
        // The length 22 counts the mapper id, three IRQ bytes, eight registers, two PRG bank
        // numbers and eight CHR bank numbers, matching the bytes written below.
        StreamUtil.writeInt(out, 4 + registers.length + 2 + 8);
        out.write(mapperId() & 0xff);
        out.write(irqCounter & 0xff);
        out.write(irqEnabled ? 255 : 0);
        out.write(irqLatch & 0xff);

        for (int i = 0; i < registers.length; ++i) {
            out.write(registers[i] & 0xff);
        }
        out.write(bankSelect & 0xff);
        out.write(bankData & 0xff);

        out.write(chrBank0 & 0xff);
        out.write(chrBank1 & 0xff);
        out.write(chrBank2 & 0xff);
        out.write(chrBank3 & 0xff);
        out.write(chrBank4 & 0xff);
        out.write(chrBank5 & 0xff);
        out.write(chrBank6 & 0xff);
        out.write(chrBank7 & 0xff);
    }
}
