package obmevan;

/**
 * The vehicle as the renderer draws it: its linked pieces along the track and the lead piece's
 * recent path, which the pieces behind follow. Positions and heights are in 1/512 units, as in
 * Track.
 */
final class CarState {
    TrackRenderer renderer;
    /** Segment of each piece; [0] is the lead. */
    int[] segments = new int[4];
    /** Speed along the track in units a 20 ms step, times 4096. */
    int speed;
    /**
     * Set from the steering of every step, in the air as well as on the ground.
     */
    boolean turningLeft;
    boolean turningRight;
    /** Lead piece: position along the track and height. */
    int position;
    int height;
    /**
     * Pieces in use; the arrays below hold four, so it is at most 4.
     */
    int pieceCount;
    /**
     * Same units as position and height; [0] is always the lead's position and height.
     */
    int[] piecePositions = new int[4];
    int[] pieceHeights = new int[4];
    /** Pitch of each piece in degrees, nose up positive. */
    int[] piecePitch = new int[4];
    /** How many path points each piece is behind the lead; the wagons behind it carry riders. */
    int[] trailLengths = new int[4];
    /** How high the riders are thrown, 0 on the ground up to 20 after a long time in the air. */
    int lift;
    /** The lead's recent path, a ring of {position, height, segment}; trailPitch holds its pitch. */
    int[][] trailPoints = new int[128][3];
    int[] trailPitch = new int[128];
    /** Index in the ring of the newest point. */
    int trailHead;
    boolean active;

    /** The vehicle is not driving: before the start, after the finish or a fall. */
    boolean isInactive() {
        return !active;
    }
}
