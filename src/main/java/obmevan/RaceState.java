package obmevan;

/**
 * The phase of the race that the camera follows: 0 swinging in to the start, 1 waiting at the
 * start, 2 racing, 3 the replay, 4 the demo. phaseTime counts the milliseconds of the phase.
 */
final class RaceState {
    /**
     * Statics: a single race state shared by everything that reads it.
     */
    static int phase;
    static int phaseTime;
}
