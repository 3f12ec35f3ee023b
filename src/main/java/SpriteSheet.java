import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from the sheet's images. A .dat frame table holds the frame count (short), then for
 * each frame: its image index (byte), its rectangle x, y, width, height and its drawing offset x, y
 * (shorts). A frame is drawn at its position moved by its offset.
 */
public class SpriteSheet {

	private static final int IMAGE = 0, X = 1, Y = 2, WIDTH = 3, HEIGHT = 4, OFFSET_X = 5, OFFSET_Y = 6;

	private Vector images = new Vector();
	private short[][] frames;

	void addImage(int index, Image image) {
		if (images.size() <= index) {
			images.setSize(index + 1);
		}
		images.setElementAt(image, index);
	}

	void load(DataInputStream din) {
		try {
			frames = new short[din.readShort()][7];
			for (int i = 0; i < frames.length; i++) {
				frames[i][IMAGE] = din.readByte();
				for (int j = X; j <= OFFSET_Y; j++) {
					frames[i][j] = din.readShort();
				}
			}
			din.close();
		} catch (IOException e) {
			throw new RuntimeException("bad frame table: " + e);
		}
	}

	int getWidth(int frame) {
		return frames[frame][WIDTH];
	}

	int getHeight(int frame) {
		return frames[frame][HEIGHT];
	}

	/**
	 * The first argument is 0 at every call and is not used. A flipped frame is mirrored about the
	 * drawing position.
	 */
	int getOffsetX(int unused, int frame, boolean flipped) {
		if (flipped) {
			return -frames[frame][OFFSET_X] - frames[frame][WIDTH];
		}
		return frames[frame][OFFSET_X];
	}

	int getOffsetY(int unused, int frame) {
		return frames[frame][OFFSET_Y];
	}

	void draw(Graphics g, int frame, int x, int y, boolean flipped) {
		short[] f = frames[frame];
		g.drawRegion((Image) images.elementAt(f[IMAGE]), f[X], f[Y], f[WIDTH], f[HEIGHT],
				flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + getOffsetX(0, frame, flipped), y + getOffsetY(0, frame), Graphics.TOP | Graphics.LEFT);
	}

}
