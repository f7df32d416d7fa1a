import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens the PNG images that are kept without their palette: the palette chunks read from the
 * palette resource are put back right after the IHDR chunk before the image is created.
 */
public final class ImageLoader
{

	// PNG signature (8 bytes) and the IHDR chunk (4 length, 4 type, 13 data, 4 CRC)
	private static final int HEADER_END = 33;
	private byte[] palette;

	public ImageLoader(String paletteName)
	{
		palette = read(paletteName);
	}

	private final byte[] read(String name)
	{
		try {
			InputStream is = getClass().getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) >= 0) bytes.write(c);
			is.close();
			return bytes.toByteArray();
		} catch (Exception ex) {
			// Any failure, a missing resource included, gives an empty array. A missing palette
			// then leaves the image bytes as they were.
			return new byte[0];
		}
	}

	public final Image load(String name)
	{
		byte[] data = read(name);
		byte[] png = new byte[data.length + palette.length];
		// The signature and IHDR stay first and the palette goes right after them. A resource
		// shorter than 33 bytes makes arraycopy throw, and an unreadable one gives an empty array
		// here.
		System.arraycopy(data, 0, png, 0, HEADER_END);
		System.arraycopy(palette, 0, png, HEADER_END, palette.length);
		System.arraycopy(data, HEADER_END, png, HEADER_END + palette.length, data.length - HEADER_END);
		return Image.createImage(png, 0, png.length);
	}

	public final void drawTo(String name, Image target, int x, int y)
	{
		// 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x, y is the image's top-left corner.
		target.getGraphics().drawImage(load(name), x, y, 20);
	}
}
