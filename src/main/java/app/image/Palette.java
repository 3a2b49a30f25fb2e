package app.image;

/**
 * A class holding a PNG palette.
 */
public final class Palette 
{
	/** Palette data */
	public byte data[];
	
	/** Palette size in pixels */
	public int pixelCount;
	
	/** Transparency value for this palette */
	public int transparency = 100;
	
	/**
	 * Constructor.
	 * @param pixelCount number of palette entries.
	 */
	public Palette(int pixelCount)
	{
		// A count of zero or less leaves data null.
		if (pixelCount > 0)
			data = new byte[3 * pixelCount];
		
		this.pixelCount = pixelCount;
	}

	/** Get a pixel from the palette. */
	public final int getPixel(int index)
	{
		// Masks undo sign extension of the bytes, e.g. three 0xFF bytes give 0xFFFFFF rather than
		// -1.
		index *= 3;
		return (data[index + 0] << 16) & 0xff0000 | 
               (data[index + 1] << 8)  & 0xff00   | 
               (data[index + 2] << 0)  & 0xff;
     }
	
	/** Set a pixel in the palette. */
	public final void setPixel(int index,int pixel)
	{
		// Only the low 24 RGB bits are stored; any higher bits are dropped.
		index *= 3;
		data[index + 0] = (byte) ((pixel & 0xff0000) >> 16);
		data[index + 1] = (byte) ((pixel & 0xff00) >> 8);
		data[index + 2] = (byte) (pixel & 0xff);
	}
}
