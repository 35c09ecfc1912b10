/*
 * Saves the current frame to the first free numbered file in a directory chosen by the session's
 * time-trial flag. The GIF path encodes the emulator's raw pixel array with the palette's color
 * map; the PNG path redraws the given Image. In time-trial mode a text file with the same base
 * name also records the score and whole seconds. The static encoders work on their own, without a
 * session.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

// Image compressor
public final class Screenshot extends Canvas
{
	// Raw constructor
	public Screenshot() throws Exception
	{
	}
	
	// Image constructor
	public Screenshot(Image buffer, Emulator emulator) throws Exception
	{
		// Retrieve image
		byte[] payload;
		
		// Compute dir
		File dir;
		boolean timeTrial = emulator.session.timeTrial;
		if (timeTrial) dir = new File("timetrials");
		else dir = new File("savescreens");
		// A plain file with the directory's name is deleted so that mkdir can create the
		// directory.
		if (dir.exists() && !dir.isDirectory()) dir.delete();
		if (!dir.exists()) dir.mkdir();
		
		// Compute name
		int i = 0;
		File dest;
		String filename = "";
		String extension = "png";
		do
		{
			// Compute ext
			if (emulator.session.screenshotFormat==1) extension = "png";
			else if (emulator.session.screenshotFormat==0) extension = "gif";
			
			// Compute name
			String index = ""+(i++);
			while (index.length() < 4) index = "0"+index;
			
			if (timeTrial) filename = "NESCafe - TimeTrial - "+index+"."+extension.toLowerCase();
			else filename = "NESCafe - "+index+"."+extension.toLowerCase();
			dest = new File(dir+"/"+filename);
			
			// Error
			if (i > 9999) throw new Exception("Too many photos saved");
		}
		while (dest.exists());
		
		// Compute
		if (emulator.session.screenshotFormat == 0)
		{
			payload = encodeGif(emulator.video.screen.pixels, emulator.palette.toColorMap());
		}
		else payload = encodePng(buffer);

		// Write to disk
		try (OutputStream os = new FileOutputStream(dest.toString()))
		{
			os.write(payload);
		}

		// Write time-trial stats
		if (timeTrial) try
		{
			// Both extensions have three letters, so dropping four characters removes the dot and
			// the extension.
			String txtname = filename.substring(0, filename.length() - 4)+".txt";
			try (DataOutputStream writer = new DataOutputStream(new FileOutputStream("timetrials/"+txtname)))
			{
				// Frames are divided by 60 and truncated; for example, 3630 frames give 60.
				int seconds = (int)(emulator.session.frames/60.0);
				writer.writeBytes(
					"Score: "+emulator.session.score+"; "+
					"Time: "+seconds
				);
			}
		}
		catch (Exception e) { }
	}
	
	// GIF
	public static final byte[] encodeGif(int[] values, byte[] colormap)
		throws Exception
	{
		return encodeGif(values, colormap, 0);
	}
	
	public static final byte[] encodeGif(int[] values, byte[] colormap, int delay)
		throws Exception
	{
		GifEncoder e = new GifEncoder();
		e.start();
		e.setDelay(delay); e.setFrameRate(0); e.setRepeat(0);
		e.palette = colormap;
		e.addFrame(values);
		return e.encode();
	}
	
	// PNG
	public static final byte[] encodePng(Image image)
		throws Exception
	{
		// A throwaway Canvas serves as the image observer for the size queries, and the sizes are
		// cast to short.
		Screenshot fake = new Screenshot();
		short width = (short)image.getWidth(fake);
		short height = (short)image.getHeight(fake);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		BufferedImage buffer = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = buffer.getGraphics();
		// Transparent areas are filled with black, since the buffer has no alpha.
		graphics.drawImage(image, 0, 0, Color.black, null);
		graphics.dispose();
		ImageIO.write(buffer, "png", stream);
		return stream.toByteArray();
	}
}
