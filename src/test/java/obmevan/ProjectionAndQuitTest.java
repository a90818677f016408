package obmevan;

import static Arcade.Emulator.*;
import static obmevan.World2.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The projection's divide by depth, and the flags of a result that a quit leaves behind. */
public class ProjectionAndQuitTest
{
    @BeforeClass
    public static void inTheWorld() throws Exception
    {
        toMenu();
    }

    /** Where a point ahead of the camera, 100 units to its right, lands on the screen. */
    private static float rightOf(final float depth) throws Exception
    {
        // The point is (x, depth, z, w) with w = 1, 100 units to the side at the given depth.
        final float[] point = { 100, depth, 0, 1 };
        onUi(new Runnable() { public void run() {
            // The camera is set on every call, so both projections use the same view.
            Scene3D.setCameraOrientation(0, 0, 0, 0, 1, 0, 0, 0, 1);
            Scene3D.projectPoint(point);
        } });
        // 120, half the 240-pixel frame width, is taken off, so only the offset from the centre is
        // compared.
        return point[0] - 120;
    }

    @Test
    public void aProjectedPointMovesInInverseProportionToItsDepth() throws Exception
    {
        // At depth 200 the point is 5 times nearer than at 1000, so its offset is 5 times larger,
        // within 0.01.
        assertEquals(5.0F, rightOf(200) / rightOf(1000), 0.01F);
        assertTrue(rightOf(200) > 0);
    }

    @Test
    public void quittingFromTheMenuLeavesNoFlagOfTheLastResult() throws Exception
    {
        // As a replay of a failed run leaves them, when the pause menu's Quit is taken.
        set(LevelScreen.class, "resultsCounted", Boolean.TRUE);
        set(LevelScreen.class, "levelFailed", Boolean.TRUE);
        onUi(new Runnable() { public void run() {
            // 13 is the action that the pause menu's Quit sends.
            try { call(LevelScreen.class, "handleScreenAction", new Class[] { int.class }, new Object[] { new Integer(13) }); }
            catch (Exception ex) { throw new RuntimeException(ex); }
        } });
        assertFalse("the next finish counts", ((Boolean)get(LevelScreen.class, "resultsCounted")).booleanValue());
        assertFalse("and is no failure", ((Boolean)get(LevelScreen.class, "levelFailed")).booleanValue());
    }
}
