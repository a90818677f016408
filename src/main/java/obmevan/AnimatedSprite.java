package obmevan;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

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
			final int anchor = 0 | 0x4 | 0x10;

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

	public static void unloadAll() {
		images = new Image[0];
		cache.clear();
		Arcade.ArcadeCanvas.clearCache();
	}
}
