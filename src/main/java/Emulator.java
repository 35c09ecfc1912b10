/**
 * Holds the parts of one console running one cartridge image. It has no CPU or renderer: a caller
 * drives the board, the mapper's IRQs and the sound, frame by frame.
 */
public final class Emulator
{
	public Settings settings = new Settings();
	public Session session = new Session();
	public Video video = new Video();
	public Palette palette = new Palette();
	public Board board;
	public Ppu ppuRegisters;
	public ChannelFacade sound;
	
	public Emulator(byte[] image) throws Exception
	{
		board = new Board(this, image);
		ppuRegisters = board.ppu;
		sound = new ChannelFacade(this);
	}
}
