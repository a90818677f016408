package Tuxedo;

import Arcade.ArcadeCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of the world: it plays the animations of its sprite data and draws the parts of the
 * current frame from the shared sprite sheets. Level particles and entities also keep a 16.16
 * position in x and y, a velocity or cell in auxX and auxY, a life in ms, a type and a timer.
 *
 * Sprite data is one short[] per animation: [0] width, [1] height, [2] and [3] the anchor from
 * the top left, [4] the step count, [5] the frame count, then a {frame, duration in ms} pair per
 * step from [6], then the frame records. A frame record is a box count and five shorts a box
 * {kind, x, y, width, height} from the anchor, then a part count and seven shorts a part {sheet,
 * source x, source y, x, y, width, height}, x and y from the top left. A duration of 0 holds the
 * step.
 */
public final class Sprite {
    /* The sprite sheets, /Tuxedo/r7.b entries 0..7 */
    private static Image[] sheets;

    /**
     * Position in 16.16 px.
     */
    public int x;
    public int y;
    public int auxX;
    public int auxY;
    public int life;
    public int type;
    public int timer;

    /* The current step of the animation */
    public int animation;

    /* Offset of the current frame record in getData() */
    public int frameIndex;

    private short[][] animations;
    private short[] data;
    private int repeatCount;
    private int repeatsLeft;
    private int elapsed;
    private int duration;
    /**
     * With it set, a step that runs out does not carry its extra time into the next one.
     */
    private boolean dropLeftover;

    /**
     * A looping sprite plays its animation without end; any other plays it once and holds the
     * last step.
     */
    public Sprite(short[] data, boolean loop) {
        this(new short[][] { data }, loop);
    }

    /* One short[] an animation; an animation may be null */
    public Sprite(short[][] animations, boolean loop) {
        this.animations = animations;
        playAnimation(0, loop ? -1 : 1, false);
    }

    /**
     * Starts an animation from its first step. times -1 repeats it without end and 0 holds the
     * first step. With dropLeftover a step that runs out starts the next one from 0 instead of
     * carrying the time over.
     */
    public final void playAnimation(int animation, int times, boolean dropLeftover) {
        // A null animation makes tick and draw do nothing and isDone true.
        data = animations[animation];
        repeatCount = times;
        this.dropLeftover = dropLeftover;
        setAnimation(0);
    }

    /* Goes to a step of the current animation and plays on from there as often as asked */
    public final void setAnimation(int step) {
        animation = step;
        repeatsLeft = repeatCount;
        elapsed = 0;
        if (data != null) {
            // Step n keeps its frame at 6 + 2n and its duration at 7 + 2n. Worked: step 2 reads
            // data[10] and data[11].
            duration = data[7 + (step << 1)];
            frameIndex = frameOffset(data[6 + (step << 1)]);
        }
    }

    public final void tick(int ms) {
        if (data == null || duration <= 0) {
            return;
        }
        elapsed += ms;
        // Several steps can pass in one call. After the last step a repeat is used up; with none
        // left the sprite holds its last step.
        while (repeatsLeft != 0 && duration > 0 && elapsed >= duration) {
            // Worked: 130 ms elapsed on a 100 ms step leaves 30 ms for the next step, or 0 with
            // dropLeftover.
            elapsed = dropLeftover ? 0 : elapsed - duration;
            int step = animation + 1;
            if (step >= data[4]) {
                // -1 is never counted down, so such an animation loops forever.
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                step = repeatsLeft == 0 ? data[4] - 1 : 0;
            }
            animation = step;
            duration = data[7 + (step << 1)];
            frameIndex = frameOffset(data[6 + (step << 1)]);
        }
    }

    public final boolean isDone() {
        // A sprite played with times 0 is done at once; one played with -1 never is.
        return data == null || repeatsLeft == 0;
    }

    /* Draws the current frame with its anchor at (x, y), inside the current clip */
    public final void draw(Graphics g, int x, int y) {
        if (data == null) {
            return;
        }
        // The caller's clip is saved, because each part narrows it to its own rectangle.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        x -= data[2];
        y -= data[3];
        // Skips the box count and five shorts a box. Worked: 2 boxes put the part count at
        // frameIndex + 11.
        int i = frameIndex + 1 + data[frameIndex] * 5;
        for (int parts = data[i++]; --parts >= 0; i += 7) {
            int partX = x + data[i + 3];
            int partY = y + data[i + 4];
            g.clipRect(partX, partY, data[i + 5], data[i + 6]);
            // The sheet is shifted so that the source rectangle lands on the part's place.
            g.drawImage(sheets[data[i]], partX - data[i + 1], partY - data[i + 2], Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final short[] getData() {
        return data;
    }

    public final int getFrameOffset() {
        return frameIndex;
    }

    /**
     * Collision shapes are the first box of the first frame, whatever the animation shows: +2 and
     * +3 are the centre of a circle and +4 its radius.
     */
    public final int getCollisionOffset() {
        // Frame record 0 follows the 6-short header and 2 shorts a step. Worked: 4 steps give 14.
        return 6 + (data[4] << 1);
    }

    public final int getWidth() {
        return data[0];
    }

    public final int getHeight() {
        return data[1];
    }

    public final int getOriginX() {
        return data[2];
    }

    public final int getOriginY() {
        return data[3];
    }

    public final void release() {
        animations = null;
        data = null;
    }

    /* Offset of frame record n, found by walking the records before it */
    private int frameOffset(int n) {
        int offset = 6 + (data[4] << 1);
        while (--n >= 0) {
            // Skips one record: its boxes, then its parts.
            offset += 1 + data[offset] * 5;
            offset += 1 + data[offset] * 7;
        }
        return offset;
    }

    public static void initialize() {
        sheets = new Image[8];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = ArcadeCanvas.getImage(7 << 16 | i);
        }
    }

    public static void releaseAll() {
        sheets = null;
    }

    /* Sprite data of a resource: big-endian shorts */
    public static short[] loadSprite(int id) {
        byte[] bytes = ArcadeCanvas.loadResource(id);
        short[] data = new short[bytes.length >> 1];
        for (int i = 0; i < data.length; i++) {
            // The high byte keeps its sign and the low one is masked. Worked: 0xFF, 0x38 gives
            // -200. An odd last byte is dropped.
            data[i] = (short)(bytes[i << 1] << 8 | bytes[(i << 1) + 1] & 0xff);
        }
        return data;
    }

    public static short[][] loadSprites(int[] ids) {
        short[][] data = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            data[i] = loadSprite(ids[i]);
        }
        return data;
    }

    /**
     * The callers always ask for the first of one frame (0, 1), which is the whole image.
     */
    public static Image loadImage(int id, int frame, int frames) {
        // The frame arguments are not used.
        return ArcadeCanvas.getImage(id);
    }
}
