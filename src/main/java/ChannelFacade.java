/*
 * Wraps a SoundCore so the rest of the emulator can drive sound whether or not audio could start.
 * The constructor builds and initializes the core only when StreamUtil reports sound, and any
 * Error or Exception there is swallowed, leaving available false. Most methods then return early,
 * while readRegister, loadState and saveState call the core directly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelFacade
{

    private Emulator emulator  = null;
    private String lock = "";
    private int accumulated = 0;
    
    public boolean outputEnabled = true;
    public boolean available = false;

    public SoundCore core = null;

    public ChannelFacade(Emulator emu)
    {
        emulator = emu;
        
        try 
        {
            if (!StreamUtil.isSoundAvailable()) return;
            
            core = new SoundCore(emu);
            core.init();
            
            // The core's own flag is copied after init, so core can be non-null while available
            // stays false.
            available = core.available;
        }
        catch (Error ex)
        {
        }
        catch (Exception ex)
        {
        }
    }

    public final void reset()
    {
        flushSamples();

        // The running total is cleared even when sound is unavailable; only the flush checks
        // available.
        synchronized (lock)
        {
            accumulated = 0;
        }
    }

    public final void finishFrame()
    {
        if (core != null && available) core.endFrame();
    }

    public final void setOutputEnabled(boolean value)
    {
        if (!available) return;

        this.outputEnabled = value;
        core.setEnabled(value);
    }

    public final int readRegister(int reg)
    {
        return core.readRegister(reg);
    }

    public final void addSamples(float sample)
    {
        if (!available)
            return;

        // samples beyond the per-frame limit are dropped
        synchronized(lock)
        {
            // The total grows by each sample's truncated value and is cleared only by reset, so
            // once it passes bufferFrames times SAMPLES_PER_FRAME every later call returns early
            // until reset.
            accumulated += (int)sample;
            if (accumulated > emulator.settings.bufferFrames * SoundCore.SAMPLES_PER_FRAME)
                return;
        }

        core.addSamples((int)sample);
    }

    private final void flushSamples()
    {
        if (!available) return;

        core.flush();
    }

    public final void writeRegister(int reg, int value)
    {
        if (!available) return;
        
        core.writeRegister(reg, (short)value);
    }

    public final void setFiltered(boolean filtered)
    {
        if (!available) return;
        
        core.setFiltered(filtered);
    }

    public final void loadState(InputStream is) throws IOException
    {
        core.loadState(is);
    }

    public final void saveState(OutputStream os) throws IOException
    {
        core.saveState(os);
    }
}
