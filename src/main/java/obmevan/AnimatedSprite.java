package obmevan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	private short[][] frames;
	public int frame;
	private int sequenceIndex;
	private int imageIndex;
	private int frameDelay;
	private int elapsed;
	private boolean restartTimer;
	private boolean looping;
	private static Image[] images;
	private static Hashtable cache;

	static {
		images = new Image[0];
		cache = new Hashtable();
	}

	// Plays sequence 0; without looping it stops on its last image.
	public AnimatedSprite(short[][] frames, boolean looping) {
		this.frames = frames;
		play(0, looping, false);
	}

	public static short[][] load(int id) {
		return load(new int[] { id });
	}

	// Reads one sequence per resource id, laid out as draw reads it. In the resource the low 13
	// bits of a part's transform name an image entry of the same file; each image is loaded once
	// into images, with cache mapping its id to its index, and the part is rewritten to that index.
	public static short[][] load(int[] ids) {
		short[][] frames = new short[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			try {
				DataInputStream in = Arcade.ArcadeCanvas.openStream(ids[i]);
				short[] frame = new short[in.available() >> 1];
				for (int j = 0; j < frame.length; j++)
					frame[j] = in.readShort();
				in.close();
				// Image records follow the (image, delay) pairs back to back, so each part is
				// rewritten once even when several pairs share a record.
				for (int ptr = 5 + (frame[4] << 1); ptr < frame.length;) {
					ptr += 1 + frame[ptr] * 5;
					for (int j = frame[ptr++]; --j >= 0; ptr += 3) {
						Integer id = new Integer(ids[i] & 0xffff0000 | frame[ptr + 2] & 0x1fff);
						Integer index = (Integer) cache.get(id);
						if (index == null) {
							index = new Integer(images.length);
							Image[] grown = new Image[images.length + 1];
							System.arraycopy(images, 0, grown, 0, images.length);
							grown[images.length] = Arcade.ArcadeCanvas.getImage(id.intValue());
							images = grown;
							cache.put(id, index);
						}
						frame[ptr + 2] = (short) (frame[ptr + 2] & ~0x1fff | index.intValue());
					}
				}
				frames[i] = frame;
			} catch (IOException e) {
			}
		}
		return frames;
	}

	public final int getFrameCount() {
		return frames.length;
	}

	public final void update(int delta) {
		if (frames[frame] == null)
			return;

		elapsed += delta;
		// A long delta can advance several frames. With restartTimer set, any excess time is
		// dropped after the first step.
		while (elapsed >= frameDelay) {
			if (restartTimer)
				elapsed = 0;
			else
				elapsed -= frameDelay;

			nextFrame();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		short[] frame;
		if ((frame = frames[this.frame]) == null)
			return;
		x -= frame[0];
		y -= frame[1];
		// Skips the sequence table and earlier images, each 5 shorts long, to reach this image's
		// part list. Each part uses 3 shorts: dx, dy and a transform.
		int ptr = imageIndex + 1 + frame[imageIndex] * 5;
		for (int j = frame[ptr++]; --j >= 0;) {
			short dx = frame[ptr++];
			short dy = frame[ptr++];
			short transform = frame[ptr++];
			// The top bits select a flip, where bit 1 is horizontal and bit 0 is vertical; the low
			// 13 bits index the images array.
			int mirror = transform >> 13;
			Image img = images[transform & 0x1fff];
			// Anchor is TOP and LEFT.
			final int anchor = Graphics.TOP | Graphics.LEFT;

			if (mirror != 0) {
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				int trans = 0;
				if ((mirror & 0x2) != 0)
					trans = DirectGraphics.FLIP_HORIZONTAL;
				if ((mirror & 0x1) != 0)
					trans |= DirectGraphics.FLIP_VERTICAL;
				dg.drawImage(img, x + dx, y + dy, anchor, trans);
			} else
				g.drawImage(img, x + dx, y + dy, anchor);
		}
	}

	public final void play(int sequence, boolean looping, boolean restartTimer) {
		frame = sequence;
		short[] frame;
		if ((frame = frames[this.frame]) == null)
			return;
		setSequence(0);
		this.looping = looping;
		this.restartTimer = restartTimer;
	}

	private void setSequence(int sequence) {
		short[] frame;
		if ((frame = frames[this.frame]) == null)
			return;
		sequenceIndex = sequence;
		imageIndex = frame[5 + (sequenceIndex << 1)];
		frameDelay = frame[5 + (sequenceIndex << 1) + 1];

		elapsed = 0;
	}

	public final int getWidth() {
		short[] frame;
		if ((frame = frames[this.frame]) != null)
			return frame[2];
		return 0;
	}

	public final int getHeight() {
		short[] frame;
		if ((frame = frames[this.frame]) != null)
			return frame[3];
		return 0;
	}

	public final int getPivotX() {
		short[] frame;
		if ((frame = frames[this.frame]) != null)
			return frame[0];
		return 0;
	}

	// The first part of a sequence's first image, for a caller that shows a still picture.
	public final Image getImage(int sequence) {
		short[] frame = frames[sequence];
		int ptr = frame[5];
		ptr += 2 + frame[ptr] * 5;
		return images[frame[ptr + 2] & 0x1fff];
	}

	private void nextFrame() {
		short[] frame;
		// Header layout is anchor x, y, width, height and sequence count, followed by (image,
		// delay) pairs starting at index 5.
		short count = (frame = frames[this.frame])[4];
		sequenceIndex++;
		if (sequenceIndex >= count) {
			if (looping)
				sequenceIndex = 0;
			else
				sequenceIndex = count - 1;
		}
		int index = 5 + (sequenceIndex << 1);
		imageIndex = frame[index++];
		frameDelay = frame[index++];
	}

	// Starts an empty image table for the sprites loaded next.
	public static void initialize() {
		images = new Image[0];
		cache.clear();
	}

	public static void unloadAll() {
		images = new Image[0];
		cache.clear();
		Arcade.ArcadeCanvas.clearCache();
	}
}
