import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas size, the texts and the images that the screens draw with.
 * <p>
 * An indexed image (.img) holds its width and height (shorts), then a palette index (byte) for
 * each pixel, row by row. A palette (.plt) holds its entry count (byte), then an ARGB colour (int)
 * for each entry.
 */
public class Renderer {

	static int screenWidth;
	static int screenHeight;
	static int lineHeight;
	static String[] texts;
	static int frameTime;

	static void init(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		lineHeight = Font.getDefaultFont().getHeight();
		texts = readLines("/texts.txt");
	}

	/**
	 * The milliseconds that the last frame of the loop took.
	 */
	static int getFrameTime() {
		return frameTime;
	}

	static void drawText(Graphics g, String text, int x, int y) {
		g.setColor(0);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * The palette of the car whose image id is id, or null for an unknown id.
	 */
	static int[] getPalette(int id) {
		for (int i = 0; i < CarUpgrades.carImageIds.length; i++) {
			if (CarUpgrades.carImageIds[i] == id) {
				DataInputStream in = open(CarUpgrades.carPaletteFiles[i]);
				try {
					int[] palette = new int[in.readUnsignedByte()];
					for (int j = 0; j < palette.length; j++) {
						palette[j] = in.readInt();
					}
					in.close();
					return palette;
				} catch (IOException e) {
					throw new RuntimeException(CarUpgrades.carPaletteFiles[i] + ": " + e);
				}
			}
		}
		return null;
	}

	static Image loadImage(String name, int[] palette) {
		DataInputStream in = open(name);
		try {
			int width = in.readShort();
			int height = in.readShort();
			int[] rgb = new int[width * height];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = palette[in.readUnsignedByte()];
			}
			in.close();
			return Image.createRGBImage(rgb, width, height, true);
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	static Image createImage(String name) {
		try {
			return Image.createImage(open(name));
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	private static DataInputStream open(String name) {
		return new DataInputStream(Viewport.resources.getResourceAsStream(name));
	}

	/**
	 * A UTF-8 text resource, an entry a line.
	 */
	private static String[] readLines(String name) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			Reader in = new InputStreamReader(open(name), "UTF-8");
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

}
