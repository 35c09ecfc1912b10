/**
 * Emulates a cartridge that decodes every bank choice from the address of a write at or above
 * 0x8000, ignoring the value written, and keeps four 4-bit RAM cells at 0x5800 and up.
 * writeRegister first sets mirroring, then maps the PRG slots in 32 KB or 16 KB mode, then fills
 * all eight CHR slots from one index. reset restores PRG banks 0–3, CHR banks 0–7 and vertical
 * mirroring.
 */
public final class NibbleRamMapper  extends Mapper {
    private int ramNibbles[] = new int[4];
    
    
    public final int mapperId() {
        return 0xff;
    }
    
    
    public final void attach(Board board) {
        super.board = board;
        reset();
    }
    
    
    public final void writeExpansion(int address, int v) {
        if(address>=0x5800) {
            // Only the low nibble is kept, and address bits 0–1 pick the cell, so the four cells
            // repeat every four bytes.
            ramNibbles[address&0x03] = v & 0x0f;
        }
    }
    
    public final int readRegister(int address, int data) {
        if(address>=0x5800) {
            return ramNibbles[address&0x03] & 0x0f;
        } else {
            // Below 0x5800 the high byte of the address is returned, so 0x5123 reads 0x51; the
            // data argument is not used.
            return address >> 8;
        }
    }
    
    public final void writeRegister(int address, int v) {
        if(address<0x8000) return;
        // chunkNo is address bits 7–11 (0–31), chunkSubNo is bits 0–5 (0–63) and bankHalf is bit
        // 14. For example, 0xD0C5 gives chunkNo 1, chunkSubNo 5, bankHalf 1 and vertical
        // mirroring; with bits 12 and 6 set it maps PRG banks 134, 135, 134, 135 and CHR banks 552
        // to 559.
        int chunkNo = (address & 0x0F80)>>7;
        int chunkSubNo = (address & 0x003F);
        int bankHalf = (address & 0x4000)>>14;
        
        if((address & 0x2000) != 0) {
            setHorizontalMirroring();
        } else {
            setVerticalMirroring();
        }
        
        // Bit 12 selects 16 KB mode, where bit 6 chooses which half of the chunk is mapped into
        // both slots.
        if((address & 0x1000) != 0) {
            if((address & 0x40) != 0) {
                // upper 16 KB half in both slots
                setPrgBank0(128 * bankHalf + chunkNo*4 + 0x02);
                setPrgBank1(128 * bankHalf + chunkNo*4 + 0x03);
                setPrgBank2(128 * bankHalf + chunkNo*4 + 0x02);
                setPrgBank3(128 * bankHalf + chunkNo*4 + 0x03);
            } else {
                // lower 16 KB half in both slots
                setPrgBank0(128 * bankHalf + chunkNo*4 + 0x00);
                setPrgBank1(128 * bankHalf + chunkNo*4 + 0x01);
                setPrgBank2(128 * bankHalf + chunkNo*4 + 0x00);
                setPrgBank3(128 * bankHalf + chunkNo*4 + 0x01);
            }
        } else {
            // full 32 KB bank
            setPrgBank0(128 * bankHalf + chunkNo*4 + 0x00);
            setPrgBank1(128 * bankHalf + chunkNo*4 + 0x01);
            setPrgBank2(128 * bankHalf + chunkNo*4 + 0x02);
            setPrgBank3(128 * bankHalf + chunkNo*4 + 0x03);
        }
        
        setChrBank0(512 * bankHalf + chunkSubNo*8 + 0x00);
        setChrBank1(512 * bankHalf + chunkSubNo*8 + 0x01);
        setChrBank2(512 * bankHalf + chunkSubNo*8 + 0x02);
        setChrBank3(512 * bankHalf + chunkSubNo*8 + 0x03);
        setChrBank4(512 * bankHalf + chunkSubNo*8 + 0x04);
        setChrBank5(512 * bankHalf + chunkSubNo*8 + 0x05);
        setChrBank6(512 * bankHalf + chunkSubNo*8 + 0x06);
        setChrBank7(512 * bankHalf + chunkSubNo*8 + 0x07);
        
    }
    
    
    public final void reset() {
        setPrgBanks(0, 1, 2, 3);
        setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
        setVerticalMirroring(); // Vertical mirroring
    }
}
