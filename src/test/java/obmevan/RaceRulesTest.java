package obmevan;

import static Arcade.Emulator.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the race on tracks made for each case (Track's run format): steering through
 * curves, jumps and their landings, gaps, loops, boost, the finish and the replay.
 */
public class RaceRulesTest
{
    /**
     * Bit flags; one steering entry can hold both.
     */
    private static final int LEFT_KEY = 1, RIGHT_KEY = 2;

    @BeforeClass
    public static void inTheWorld() throws Exception
    {
        World2.toMenu();
    }

    @AfterClass
    public static void backToTheMenuTrack() throws Exception
    {
        onUi(new Runnable() { public void run() { Race.view.stop(); } });
    }

    /** What a run did, read as it went. */
    static final class Run
    {
        /**
         * lowestSpeed starts at the largest int, so the first grounded reading always lowers it.
         */
        int result, score, collected, lowestSpeed = Integer.MAX_VALUE, trick;
        /** Speed when the lead first reached each segment on the ground. */
        float[] speedAt = new float[450];
        boolean[] objectives;
    }

    /** Loads a track of the runs (six bytes each) for a vehicle of 2 pieces and power 2. */
    private static void load(final int[] runs) throws Exception
    {
        onUi(new Runnable() { public void run() {
            try {
                // Values are cast to signed bytes, so a negative entry such as -3 keeps its sign.
                byte[] data = new byte[runs.length];
                for (int i = 0; i < runs.length; i++)
                    data[i] = (byte)runs[i];
                ((byte[][])get(Track.class, "tracks"))[0] = data;
                for (int step = 0; step < 6; step++)
                    Race.loadStep(0, step, 0, 2, 2);
            } catch (Exception ex) { throw new RuntimeException(ex); }
        } });
    }

    /**
     * Runs the race from the start to its end; the steering says which keys are held on each
     * segment of the ground, and in the air while the vehicle has turned less than `turn` degrees
     * (nose up positive) the key of that direction.
     */
    private static Run race(final int[] steering, final int turn, final boolean replay) throws Exception
    {
        final Run run = new Run();
        onUi(new Runnable() { public void run() {
            try {
                if (replay)
                    Race.startReplay();
                else
                    Race.restart();
                // At most 20000 updates of 20 ms, 400 s of race time; a run that never ends leaves
                // result 0.
                for (int i = 0; i < 20000 && run.result == 0; i++) {
                    int input = 0;
                    if (((Boolean)get(Race.class, "airborne")).booleanValue()) {
                        int turned = getInt(Race.class, "turned");
                        // In the air, a positive turn holds left until turned reaches it, and a
                        // negative one holds right until turned drops below it.
                        input = turn > 0 && turned < turn ? LEFT_KEY : turn < 0 && turned > turn ? RIGHT_KEY : 0;
                    } else if (steering != null) {
                        input = steering[getInt(Race.class, "segment")];
                    }
                    LevelScreen.leftPressed = (input & LEFT_KEY) != 0;
                    LevelScreen.rightPressed = (input & RIGHT_KEY) != 0;
                    run.result = Race.update(20);
                    // Speeds are only sampled on the ground and from phase 2 on.
                    if (RaceState.phase >= 2 && !((Boolean)get(Race.class, "airborne")).booleanValue()) {
                        float speed = ((Float)get(Race.class, "speed")).floatValue();
                        int s = getInt(Race.class, "segment");
                        // 0 marks a segment not yet reached, so only the first speed on each
                        // segment is kept.
                        if (run.speedAt[s] == 0)
                            run.speedAt[s] = speed;
                        // The first 13 segments are left out, so the speed of the start does not
                        // set lowestSpeed.
                        if (s > 12)
                            run.lowestSpeed = Math.min(run.lowestSpeed, (int)speed);
                    }
                    // The largest trick over the whole run is kept, not just the last value.
                    run.trick = Math.max(run.trick, Race.lastTrick);
                }
                // Keys are let go, so the next run does not start with them held.
                LevelScreen.leftPressed = LevelScreen.rightPressed = false;
                run.score = Race.getScore();
                run.collected = Race.getCollected();
                // The done flags are copied, so later runs cannot change this Run's record of
                // them.
                run.objectives = (boolean[])Race.objectivesDone.clone();
            } catch (Exception ex) { throw new RuntimeException(ex); }
        } });
        return run;
    }

    /** Holds the key on every segment of the track where it turns that way. */
    private static int[] intoTheCurves()
    {
        int[] steering = new int[Track.length];
        // The last segment has no next one and stays 0; a rising angle holds right, a falling one
        // left.
        for (int s = 0; s + 1 < Track.length; s++) {
            int turn = Track.angles[s + 1] - Track.angles[s];
            steering[s] = turn > 0 ? RIGHT_KEY : turn < 0 ? LEFT_KEY : 0;
        }
        return steering;
    }

    @Test
    public void aCurveSteeredIntoKeepsTheSpeedAndTakesItsPickups() throws Exception
    {
        // 30 straight segments, 30 curving by 4 with 5 pickups, then 20 straight.
        load(new int[] { 30, 0, 0, 0, 0, 0,   30, 0, 4, 0, 5, 0,   20, 0, 0, 0, 0, 0 });
        Run steered = race(intoTheCurves(), 0, false);
        Run skidding = race(null, 0, false);
        assertEquals(1, steered.result);
        assertEquals(5, steered.collected);
        assertEquals("no pickup on the outside of a curve", 0, skidding.collected);
        // Segment 60 (30 + 30) is the first one after the curve.
        assertTrue("out of the curve", steered.speedAt[60] > 2 * skidding.speedAt[60]);
        // 5 pickups at 100, 30 clean curve segments at 5 and the finish at 200: 850.
        assertEquals("pickups, clean curves and the finish", 5 * 100 + 30 * 5 + 200, steered.score);
        assertTrue(steered.objectives[0] && steered.objectives[1] && steered.objectives[4]);
        assertFalse(skidding.objectives[1]);
    }

    @Test
    public void aLandingLevelWithTheTrackScoresItsTurnsAndOneThatIsNotStopsTheVehicle() throws Exception
    {
        // A ramp of 25 degrees to a gap of 3 segments whose far side lies 96 units lower.
        load(new int[] { 30, 0, 0, 0, 0, 0,   6, 0, 0, 25, 0, 0,   3, 1, 0, 12, 0, 0,   30, 0, 0, 0, 0, 0 });
        Run plain = race(null, 0, false);
        // The turn counts from the ramp's 25 degrees, so 335 nose up lands level; -385 does the
        // same nose down.
        Run spin = race(null, 360 - 25, false);
        Run flip = race(null, -360 - 25, false);
        Run half = race(null, 180, false);
        assertEquals(1, plain.result);
        assertEquals(0, plain.trick);
        assertEquals(3, spin.trick);
        assertEquals("a spin adds its points", plain.score + 200, spin.score);
        assertTrue(spin.objectives[3]);
        assertEquals(2, flip.trick);
        assertEquals(1, half.result);
        assertEquals("a wipeout scores nothing for the jump", 0, half.trick);
        assertFalse(half.objectives[4]);
        // The wipeout all but stops the vehicle: its speed falls to 1 or less.
        assertTrue(half.lowestSpeed <= 1);
    }

    @Test
    public void aGapTooWideForTheSpeedIsAFall() throws Exception
    {
        load(new int[] { 30, 0, 0, 0, 0, 0,   12, 1, 0, 12, 0, 0,   30, 0, 0, 0, 0, 0 });
        Run run = race(null, 0, false);
        assertEquals(2, run.result);
        assertFalse(run.objectives[0]);
        // A gap is no track for the renderer nor for the preview.
        assertTrue(Track.isBlocked(30) && Track.isGap(41) && !Track.isBlocked(42));
    }

    @Test
    public void boostCarriesTheVehicleRoundALoopThatStallsItWithout() throws Exception
    {
        load(new int[] { 30, 0, 0, 0, 0, 0,   6, 2, 0, 0, 0, 0,   16, 3, 0, 0, 0, 0,   30, 0, 0, 0, 0, 0 });
        Run boosted = race(null, 0, false);
        assertEquals(1, boosted.result);
        assertEquals(1, boosted.trick);
        assertTrue(boosted.objectives[2]);
        // 25 for the boost, 250 for the loop and 200 for the finish: 475.
        assertEquals("boost, loop and finish", 25 + 250 + 200, boosted.score);
        // Segment 36 (30 + 6) is the first segment of the loop.
        assertEquals(3, Track.segmentTypes[36]);

        // The same track with the boost run made plain ground.
        load(new int[] { 30, 0, 0, 0, 0, 0,   6, 0, 0, 0, 0, 0,   16, 3, 0, 0, 0, 0,   30, 0, 0, 0, 0, 0 });
        assertEquals("too slow over the top, the vehicle falls", 2, race(null, 0, false).result);
    }

    @Test
    public void theReplayRunsTheLastRunAgainAndKeepsItsOutcome() throws Exception
    {
        load(new int[] { 30, 0, 0, 0, 0, 0,   30, 0, 4, 0, 3, 0,   6, 0, 0, 25, 0, 0,   3, 1, 0, 12, 1, 0,   30, 0, -3, 0, 3, 0 });
        // The run is played by the keys as LevelScreen reads them; its replay by its recording.
        Run played = race(intoTheCurves(), 360 - 25, false);
        // No keys are given, so whatever the replay does comes from the recording.
        Run replayed = race(null, 0, true);
        assertEquals(1, played.result);
        assertEquals(played.result, replayed.result);
        assertEquals(played.score, replayed.score);
        assertEquals(played.trick, replayed.trick);
        assertEquals(played.collected, replayed.collected);
        assertTrue(replayed.objectives[3]);
        // The pieces of the vehicle follow the lead's path, each its spacing behind.
        CarState car = (CarState)get(Race.class, "car");
        assertEquals(2, car.pieceCount);
        assertTrue(car.trailLengths[1] > 0 && car.segments[1] <= car.segments[0]);
        // Positions are in 512ths, so the pieces are about 150 units apart, within 10.
        assertEquals(150, (car.piecePositions[0] - car.piecePositions[1]) / 512, 10);
    }
}
