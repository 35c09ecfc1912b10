import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Builds a GIF, one frame or an animation, from frames of palette indices 256 pixels wide.
 */
public final class GifEncoder
{
	// RGB, three bytes a colour.
	public byte[] palette;
	
	private ArrayList<int[]> frames = new ArrayList<int[]>();
	// In hundredths of a second, as GIF keeps it.
	private int delay = 0;
	// Times an animation plays again, 0 for ever; -1 plays it once.
	private int repeat = -1;
	
	public void start()
	{
		frames.clear();
	}
	
	/**
	 * Milliseconds each frame shows.
	 */
	public void setDelay(int ms)
	{
		delay = ms / 10;
	}
	
	/**
	 * Sets the delay from frames a second; 0 leaves it.
	 */
	public void setFrameRate(int fps)
	{
		if (fps > 0) delay = 100 / fps;
	}
	
	public void setRepeat(int times)
	{
		repeat = times;
	}
	
	public void addFrame(int[] pixels)
	{
		frames.add(pixels);
	}
	
	public byte[] encode() throws IOException
	{
		IndexColorModel colors = new IndexColorModel(8, palette.length / 3, palette, 0, false);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < frames.size(); i++)
		{
			int[] pixels = frames.get(i);
			BufferedImage image = new BufferedImage(256, pixels.length / 256, BufferedImage.TYPE_BYTE_INDEXED, colors);
			image.getRaster().setPixels(0, 0, 256, pixels.length / 256, pixels);
			IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
			String format = metadata.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode)metadata.getAsTree(format);
			
			IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			control.setAttribute("delayTime", "" + delay);
			control.setAttribute("transparentColorIndex", "0");
			root.appendChild(control);
			
			// The loop count goes in a NETSCAPE2.0 block on the first frame.
			if (i == 0 && repeat >= 0)
			{
				IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
				IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
				loop.setAttribute("applicationID", "NETSCAPE");
				loop.setAttribute("authenticationCode", "2.0");
				loop.setUserObject(new byte[] { 1, (byte)repeat, (byte)(repeat >> 8) });
				extensions.appendChild(loop);
				root.appendChild(extensions);
			}
			metadata.setFromTree(format, root);
			writer.writeToSequence(new IIOImage(image, null, metadata), null);
		}
		writer.endWriteSequence();
		stream.close();
		return out.toByteArray();
	}
}
