// Stand-in for a sound card, for machines that have none; not part of the library. It is on the
// tests' and the example's classpath only. Its one mixer gives SourceDataLines that append every
// byte written to the file named by the system property stub.audio.file, or discard them when it
// is unset.

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class StubMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("Stub audio device", "stubs", "Stand-in for a sound card", "1") { };
	
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}
	
	public Mixer getMixer(Mixer.Info info)
	{
		return new StubMixer();
	}
}
