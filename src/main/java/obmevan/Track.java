package obmevan;

import Arcade.ArcadeCanvas;

/**
 * The 32 tracks that ship with the game (/obmevan/r3.b entries 0 to 31: 0-29 the levels, ten a
 * world, 30 the demo, 31 the menu fly-through), and the one attached: its segments as the renderer
 * and the race read them, its side view for the preview, and its pickups.
 *
 * A track is a list of runs of six signed bytes: segment count, kind (0 road, 1 gap, 2 boost pads,
 * 3 loop), turn per segment in degrees (to the right positive), then for a road the pitch in
 * degrees reached at its end, for a gap how far its far side lies below the near one in units of 8;
 * then the number of pickups spread over the run, and the marker mesh (500 + n) standing beside it,
 * 0 for none.
 */
final class Track {
    /** Units a segment runs along the track. */
    static final int SEGMENT = 80;

    /** Segment count of the attached track, at most 450. */
    static int length;
    /** Distance along the ground, 1/512 units; it runs back in the top half of a loop. */
    static int[] positions;
    /** 1/512 units, down positive. */
    static int[] heights;
    /** Heading in degrees, to the right positive. */
    static short[] angles;
    /** Pitch of the segment towards the next one, in degrees, nose up positive. */
    static int[] tilts;
    /** 0 road, 1 gap, 2 boost pad, 3 loop. */
    static byte[] segmentTypes;
    /** Segment where the race ends. */
    static int finish;

    /**
     * The side view for the preview: a point a segment, y down, in 12-bit fixed point at three
     * times the scale of the track's 1/512 units, so that the preview (9 to a pixel) steps about
     * 3 pixels a segment.
     */
    static int pointCount;
    static int[] pointX;
    static int[] pointY;

    /** Pickups in the order of their segments; their height is in 1/512 units, down positive. */
    static int pickupCount;
    static int[] pickupSegments;
    static int[] pickupHeights;

    /** Marker mesh number beside each segment. */
    private static byte[] markers;
    private static byte[][] tracks;

    static void load() {
        tracks = new byte[32][];
        for (int i = 0; i < 32; i++) {
            // Entry i of file 3: the file number sits above bit 16, the entry in the low bits.
            tracks[i] = ArcadeCanvas.loadResource((3 << 16) | i);
        }
    }

    /** Lays out the track and puts it, with its pickups and markers, into the renderer. */
    static void attach(int trackId, TrackRenderer renderer) {
        build(tracks[trackId]);
        renderer.buildTrack();
        renderer.clearDecals();
        int pickup = 0;
        for (int s = 0; s < length; s++) {
            // The renderer takes markers in the order of their segments.
            for (; pickup < pickupCount && pickupSegments[pickup] == s; pickup++) {
                // Height over the segment in whole units, up positive: a pickup 50 units up gives
                // 50.
                renderer.placeMarker(1, s, (short) ((heights[s] - pickupHeights[pickup]) >> 9), (short) 0, (byte) 0);
            }
            // Markers stand only on every fourth segment, alternating sides: s = 0 at 200, s = 4
            // at -200, s = 8 at 200 again.
            if (markers[s] != 0 && s % 4 == 0) {
                renderer.placeMarker(markers[s], s, (short) 0, (short) ((s & 4) == 0 ? 200 : -200), (byte) (s * 37));
            }
        }
        renderer.flushDecals();
    }

    private static void build(byte[] data) {
        length = 0;
        pickupCount = 0;
        // This first pass only sizes the arrays; counts are signed bytes, so at most 127 a run.
        for (int run = 0; run < data.length; run += 6) {
            length += data[run];
            pickupCount += data[run + 4];
        }
        positions = new int[length];
        heights = new int[length];
        angles = new short[length];
        tilts = new int[length];
        segmentTypes = new byte[length];
        markers = new byte[length];
        pickupSegments = new int[pickupCount];
        pickupHeights = new int[pickupCount];
        float ground = 0.0F;
        float height = 0.0F;
        int heading = 0;
        int pitch = 0;
        int s = 0;
        int pickup = 0;
        for (int run = 0; run < data.length; run += 6) {
            int count = data[run];
            int kind = data[run + 1];
            // A road ramps from the pitch the previous run ended on.
            int startPitch = pitch;
            for (int i = 0; i < count; i++, s++) {
                if (kind == 3) {
                    // A full turn over the run: 8 segments give 0, 45, ..., 315.
                    pitch = 360 * i / count;
                } else if (kind == 1) {
                    pitch = 0;
                } else {
                    // Reaches the target on the last segment: from 0 to 20 over 4 segments gives
                    // 5, 10, 15, 20.
                    pitch = startPitch + (data[run + 3] - startPitch) * (i + 1) / count;
                }
                // Each segment keeps its start point; segment 0 sits at 0, 0.
                positions[s] = (int) (ground * 512);
                heights[s] = (int) (height * 512);
                angles[s] = (short) heading;
                tilts[s] = pitch;
                segmentTypes[s] = (byte) kind;
                markers[s] = data[run + 5];
                // sin(pitch + 90) is the cosine, negative past 90 degrees, which makes the ground
                // run back over a loop's top.
                ground += SEGMENT * MathUtil.lookupSin(pitch + 90, 4096) / 4096.0F;
                if (kind == 1) {
                    // The heights of a gap only lead the camera and the preview over to the far side.
                    height += 8.0F * data[run + 3] / count;
                } else {
                    // Minus, since height grows downward while pitch is nose up positive.
                    height -= SEGMENT * MathUtil.lookupSin(pitch, 4096) / 4096.0F;
                }
                // Heading is not wrapped to 0..359.
                heading += data[run + 2];
            }
            // After a gap or a loop the next run starts level.
            pitch = kind == 1 || kind == 3 ? 0 : pitch;
            // Pickups float 50 units over the middle of their share of the run; over a gap they
            // follow an arc up to 150 units high.
            for (int i = 0; i < data[run + 4]; i++, pickup++) {
                // Middle of the i-th share: 10 segments and 2 pickups give segments 2 and 7.
                int at = (2 * i + 1) * count / (2 * data[run + 4]);
                int above = 50;
                if (kind == 1) {
                    above += MathUtil.lookupSin(180 * (2 * i + 1) / (2 * data[run + 4]), 100);
                }
                // s now stands past the run, so s - count is its first segment.
                pickupSegments[pickup] = s - count + at;
                pickupHeights[pickup] = heights[s - count + at] - (above << 9);
            }
        }
        finish = length - 12;
        pointCount = length;
        pointX = new int[length];
        pointY = new int[length];
        for (int i = 0; i < length; i++) {
            pointX[i] = positions[i] * 3;
            pointY[i] = heights[i] * 3;
        }
    }

    /** The segment has no track: it lies in a gap. */
    static boolean isBlocked(int segment) {
        return segmentTypes[segment] == 1;
    }

    /** The preview point has no track. */
    static boolean isGap(int point) {
        return isBlocked(point);
    }

    static void release() {
        tracks = null;
        positions = null;
        heights = null;
        angles = null;
        tilts = null;
        segmentTypes = null;
        markers = null;
        pointX = null;
        pointY = null;
        pickupSegments = null;
        pickupHeights = null;
    }
}
