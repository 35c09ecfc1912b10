/*
 * Models one pulse-wave channel whose current output level is kept in volume. writeRegister
 * decodes four registers based at 0x4000 or 0x4004, and tickLength, tickEnvelope and tickSweep,
 * called from outside, step lengthCounter, envelopeDecay and timer. updateVolume recomputes volume
 * after writes, enable changes and length and envelope steps, but not after sweep steps. Length
 * values come from SoundCore.lookupLength, and saveState and loadState move every field in one
 * fixed order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PulseChannel
{
    
    private SoundCore core = null;
    private boolean secondChannel = false;
    public boolean enabled = false;
    private boolean lengthEnabled = false;
    private boolean sweepEnabled = false;
    private boolean constantVolume = false;
    private boolean enableLoop = false;

    public int phase = 0;
    public int timer = 0;           
    public int lengthCounter = 0;

    public int dutyStep = 0;
    private int reloadValue = 8;
    private int sweepCounter = 0;
    private int sweepPeriod = 0;
    private int sweepMode = 0;
    private int sweepShift = 0;
    private int envelopePeriod = 0;
    private int envelopeCounter = 0;
    private int envelopeDecay = 0;
    private int constantLevel = 0;
    private int dutyMode = 0;

    private int sweepOverflow = 0;
    public int volume = 0;
    
    private int UNUSED_ANTI_CLICK = 0;

    /**
     * Four duty rows of eight steps each: dutyMode picks the row and dutyStep shifted right by one
     * picks the step, so dutyStep needs values 0-15 to stay within a row.
     */
    public int dutyTable[] = new int[] {    0, 1, 0, 0, 0, 0, 0, 0,
                                            0, 1, 1, 0, 0, 0, 0, 0,
                                            0, 1, 1, 1, 1, 0, 0, 0,
                                            1, 0, 0, 1, 1, 1, 1, 1 };
    
    public PulseChannel(SoundCore sc, boolean secondChannel)
    {
        this.core = sc;
        this.secondChannel = secondChannel;

        // envelopeDecay starts at full level here, whereas reset sets it to 0.
        this.envelopeDecay = 15; 
    }

    /**
     * Counts down only while lengthEnabled is set, which means bit 5 of the first register was
     * clear. Reaching zero silences the channel.
     */
    public final void tickLength()
    {
        if (lengthEnabled && lengthCounter > 0)
        {
            lengthCounter--;
            if (lengthCounter == 0) updateVolume();
        }
    }

    public final void tickEnvelope()
    {
        // Decay drops once per envelopePeriod + 1 calls, so period 3 steps it every fourth call
        // and a full fall from 15 to 0 takes 60 calls.
        envelopeCounter++;
        if (envelopeCounter > envelopePeriod)
        {
            if (envelopeDecay > 0)
            {
                envelopeDecay--;
                updateVolume();
            }
            else if (enableLoop)
            {
                // After a register write, enableLoop and lengthEnabled are always opposite, so a
                // looping envelope restarts at 15.
                envelopeDecay = lengthEnabled ? 0 : 15;
                updateVolume();
            }
            // The counter restarts even when decay is 0 and looping is off, so the level just
            // stays at 0.
            envelopeCounter = 0;
        }
    }

    public final void updateVolume()
    {
        // Volume is zero unless the channel is enabled, has length left and has a timer above 7.
        if (enabled && lengthCounter > 0)
            if (timer <= 7)
                volume = 0;
            else
            {
                // For example dutyMode 2 and dutyStep 5 read index 18, which holds 1, so volume
                // becomes constantLevel or envelopeDecay, each 0-15.
                volume = dutyTable[(dutyMode << 3) + (dutyStep >> 1)];
                if (volume == 1) volume *= constantVolume ? constantLevel : envelopeDecay;
            }
        else
            volume = 0;
    }

    public final void writeRegister(int reg, int value)
    {
        // registers of this channel start at 0x4000 or 0x4004
        int offset = secondChannel ? 4 : 0;
        
        if (reg == 0x4000 + offset)
        {
            // Bit 5 sets enableLoop and clears lengthEnabled, and the low four bits feed both
            // constantLevel and envelopePeriod.
            enableLoop = (value & 0x20) != 0;
            constantVolume = (value & 0x10) != 0;
            constantLevel = value & 0xF;
            envelopePeriod = value & 0xF;
            dutyMode = (value >> 6) & 3;
            lengthEnabled = (value & 0x20) == 0;
        }
        else if (reg == 0x4001 + offset)
        {
            sweepEnabled = (value & 0x80) != 0;
            sweepPeriod = (value >> 4) & 7;
            sweepMode = (value >> 3) & 1;
            sweepShift = value & 7;
            
        }
        else if (reg == 0x4002 + offset)
        {
            // Keeps timer bits 8-10 and replaces the low byte; writing 0x34 here and then 0x02 to
            // the next register gives timer 0x234.
            timer &= 0x700;
            timer |= value;
        }
        else if (reg == 0x4003 + offset)
        {
            timer &= 0xFF;
            timer |= (value & 7) << 8;
            // lookupLength receives the top five bits still in place, not shifted down, and the
            // envelope restarts at 15.
            lengthCounter = core.lookupLength(value & 0xF8);
            envelopeDecay = 15;
        }

        // Runs for every reg, including ones this channel does not own.
        updateVolume();
    }

    public final void tickSweep()
    {
        // Below 8 the sweep counter does not advance at all.
        if (timer < 8) return;

        if (sweepEnabled && sweepMode == 0 && this.timer > 0x1000) return;

        sweepCounter++;

        // With period 0 or 1 the sweep fires on every call, and with period 3 on every third call.
        if (sweepCounter >= sweepPeriod)
        {
            sweepCounter = 0;

            if (sweepEnabled && sweepShift > 0 && lengthCounter > 0)
            {
                // mode 0 raises the timer and clamps it on overflow, mode 1 lowers it
                if (sweepMode == 0)
                {
                    // For example timer 0x200 with shift 1 becomes 0x300; results past 0xFFF clamp
                    // there and set sweepOverflow to 1, while a result that fits clears it.
                    timer += timer >> sweepShift;
                    if (timer > 0xFFF)
                    {
                        timer = 0xFFF;
                        sweepOverflow = 1;
                    }
                    else
                        sweepOverflow = 0;
                    
                }
                else
                {
                    // For example, timer 0x400 with shift 2 drops to 0x301 when secondChannel is
                    // set and to 0x300 otherwise.
                    timer -= (timer >> sweepShift) - (secondChannel ? 1 : 0);
                    // The floor of 8 keeps the timer out of the range that tickSweep and
                    // updateVolume treat as silent.
                    if (timer < 8) timer = 8;
                }
            }
        }
    }

    public final void setEnabled(boolean value)
    {
        enabled = value;
        // Recomputing at once means disabling silences the channel immediately.
        updateVolume();
    }

    public final int isActive()
    {
        return (lengthCounter != 0 && enabled) ? 1 : 0;
    }

    public final void reset()
    {
        phase = 0;
        timer = 0;
        enabled = false;
        lengthCounter = 0;

        lengthEnabled = false;

        dutyStep = 0;
        reloadValue = 8;

        sweepCounter = 0;
        sweepPeriod = 0;
        sweepEnabled = false;
        sweepMode = 0;
        sweepShift = 0;
        sweepOverflow = 0;

        envelopeCounter = 0;
        constantVolume = false;
        enableLoop = false;
        envelopePeriod = 0;
        // Unlike the constructor, reset leaves envelopeDecay at 0; the final updateVolume yields 0
        // because enabled is now false.
        envelopeDecay = 0;
        constantLevel = 0;

        dutyMode = 0;

        UNUSED_ANTI_CLICK = 0;
        updateVolume();
    }

    public final void loadState(InputStream is) throws IOException
    {
        // Field order must match saveState exactly. A flag is true only for byte 0xFF, so any
        // other byte, including -1 at end of stream, reads as false. secondChannel is restored
        // from the stream too, replacing the constructor's value.
        this.secondChannel = is.read() == 0xFF;
        this.enabled = is.read() == 0xFF;
        this.lengthEnabled = is.read() == 0xFF;
        this.sweepEnabled = is.read() == 0xFF;
        this.constantVolume = is.read() == 0xFF;
        this.enableLoop = is.read() == 0xFF;

        this.phase = StreamUtil.readInt(is);
        this.timer = StreamUtil.readInt(is);
        this.lengthCounter = StreamUtil.readInt(is);

        this.dutyStep = StreamUtil.readInt(is);
        this.reloadValue = StreamUtil.readInt(is);
        this.sweepCounter = StreamUtil.readInt(is);
        this.sweepPeriod = StreamUtil.readInt(is);
        this.sweepMode = StreamUtil.readInt(is);
        this.sweepShift = StreamUtil.readInt(is);
        this.envelopePeriod = StreamUtil.readInt(is);
        this.envelopeCounter = StreamUtil.readInt(is);
        this.envelopeDecay = StreamUtil.readInt(is);
        this.constantLevel = StreamUtil.readInt(is);
        this.dutyMode = StreamUtil.readInt(is);

        this.sweepOverflow = StreamUtil.readInt(is);
        // volume is restored directly rather than recomputed through updateVolume.
        this.volume = StreamUtil.readInt(is);
        this.UNUSED_ANTI_CLICK = StreamUtil.readInt(is);
    }

    public final void saveState(OutputStream os) throws IOException
    {        
        // Six flag bytes of 0xFF or 0 come first, then seventeen ints through StreamUtil.writeInt,
        // with no tag or length in front.
        os.write(this.secondChannel? 0xFF : 0);
        os.write(this.enabled ? 0xFF : 0);
        os.write(this.lengthEnabled ? 0xFF : 0);
        os.write(this.sweepEnabled ? 0xFF : 0);
        os.write(this.constantVolume ? 0xFF : 0);
        os.write(this.enableLoop ? 0xFF : 0);

        StreamUtil.writeInt(os, this.phase);
        StreamUtil.writeInt(os, this.timer);
        StreamUtil.writeInt(os, this.lengthCounter);

        StreamUtil.writeInt(os, this.dutyStep);
        StreamUtil.writeInt(os, this.reloadValue);
        StreamUtil.writeInt(os, this.sweepCounter);
        StreamUtil.writeInt(os, this.sweepPeriod);
        StreamUtil.writeInt(os, this.sweepMode);
        StreamUtil.writeInt(os, this.sweepShift);
        StreamUtil.writeInt(os, this.envelopePeriod);
        StreamUtil.writeInt(os, this.envelopeCounter);
        StreamUtil.writeInt(os, this.envelopeDecay);
        StreamUtil.writeInt(os, this.constantLevel);
        StreamUtil.writeInt(os, this.dutyMode);

        StreamUtil.writeInt(os, this.sweepOverflow);
        StreamUtil.writeInt(os, this.volume);
        StreamUtil.writeInt(os, this.UNUSED_ANTI_CLICK);
    }

}
