/*
 * Emulates a cartridge with one switchable PRG slot and an IRQ counter. Writes to 0x8000–0x9FFF
 * stop and clear the counter, writes to 0xA000–0xBFFF start it at 37, and writes to 0xE000–0xFFFF
 * pick the bank for PRG slot 2.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IrqCounterMapper extends Mapper {
    private boolean counterEnabled = false;
    private int irqCounter = 0;
    
    public final void attach(Board board) {
        super.board = board;
        reset();
    }
    
    public final void writeRegister(int address, int v) {
        if(address<0x8000) return;
        
        switch(address & 0xe000) {
            case 0x8000:
                counterEnabled = false;
                irqCounter = 0;
                break;
            case 0xa000:
                counterEnabled = true;
                irqCounter = 37;
                break;
            case 0xc000:
                // Ignored
                break;
            case 0xe000:
                setPrgBank2(v & 0x07);
                break;
        }
    }
    
    
    public final int mapperId() {
        return 0x28;
    }
    
    
    public final void reset() {
        counterEnabled = false;
        irqCounter = 0;
        
        // Copies the 8 KB of PRG ROM starting at offset 0xC000 into PRG RAM before fixing slots 0,
        // 1 and 3 to banks 4, 5 and 7.
        for (int i = 0; i < 8192; i++) {
            super.board.prgRam[i] = super.board.prgRom[0xc000+i];
        }
        
        setPrgBanks(4, 5, 0, 7);
        if(chrBankCount()>0) {
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        }
    }
    
    
    /**
     * After a start write, the first 37 calls count 37 down to 0 and return 0. The 38th and every
     * later call returns 3 until a write in 0x8000–0x9FFF disables the counter.
     */
    public final int checkIrq(int cycle) {
        if(counterEnabled) {
            if(irqCounter-- <= 0) {
                // Stays at 0 while it fires, so a saved state keeps the IRQ raised.
                irqCounter = 0;
                return 3;
            }
        }
        return 0;
    }
    
    public final void loadState(InputStream in) throws IOException {
        // Reads the two bytes saveState writes after its mapper id; enabled only when the first
        // byte is 255.
        counterEnabled = in.read()==255;
        irqCounter = in.read()&0xff;
    }
    
    public final void saveState(OutputStream out) throws IOException {
        out.write("MAP".getBytes());
        StreamUtil.writeInt(out, 1+1+1);
        out.write(mapperId()&0xff);
        out.write(counterEnabled?255:0);
        out.write(irqCounter&0xff);
    }
}
