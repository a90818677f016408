package Tuxedo;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How sprites play their animations, which the splash, the walker, the panels and the HUD pulse
 * rely on: once or looping, a step chosen by setAnimation, a held animation, and the frame
 * records of different lengths.
 */
public class SpriteTest
{
    /* 3 steps of 100 ms over frames 0, 1, 2; the frame records have different lengths */
    static final short[] STEPS = {
        16, 8, 8, 4, 3, 3,   0, 100, 1, 100, 2, 100,
        1, 0, -8, -4, 16, 8,   1, 0, 0, 0, 0, 0, 16, 8,
        0,   2, 1, 0, 0, 0, 0, 8, 8, 2, 0, 0, 8, 0, 8, 8,
        2, 1, 1, 2, 3, 3, 0, 0, 0, 1, 1,   0
    };

    /**
     * Width 4, with a single step over frame 0 whose time is 0.
     */
    static final short[] HELD = { 4, 4, 0, 0, 1, 1, 0, 0, 0, 0 };

    @Test
    public void aSpritePlaysOnceOrLoopsAndRestartsFromAChosenStep() throws Exception
    {
        Sprite once = new Sprite(STEPS, false);
        // 6 header shorts plus 3 steps of 2 shorts: 12.
        assertEquals(12, once.getFrameOffset());
        // With 100 ms steps, 250 ms falls in step 2, which covers 200 to 300 ms.
        once.tick(250);
        assertEquals(2, once.animation);
        assertEquals("frame 2 is after records of 6 + 8 and 1 + 15 shorts", 12 + 14 + 16, once.getFrameOffset());
        assertFalse(once.isDone());
        // 310 ms is past the last step's end at 300 ms.
        once.tick(60);
        assertTrue(once.isDone());
        once.tick(1000);
        assertEquals("it holds its last step", 2, once.animation);
        assertEquals("collision stays with the first frame", 12, once.getCollisionOffset());

        once.setAnimation(1);
        // Frame 1 follows frame 0's 14-short record: 12 + 14 = 26.
        assertEquals(26, once.getFrameOffset());
        assertFalse("setAnimation plays on as often as before", once.isDone());
        once.tick(200);
        assertTrue(once.isDone());

        Sprite loop = new Sprite(STEPS, true);
        // When looping, 350 ms wraps to 350 - 300 = 50 ms, which is step 0.
        loop.tick(350);
        assertEquals(0, loop.animation);
        assertFalse(loop.isDone());
        loop.playAnimation(0, -1, true);
        loop.tick(250);
        // 250 ms covers step 0's 100 ms; the other 150 ms are dropped, so this is step 1, not 2.
        assertEquals("a step's leftover time is dropped", 1, loop.animation);

        // HELD is animation 0, so the width starts at 4; switching to animation 1 gives STEPS' 16.
        Sprite two = new Sprite(new short[][] { HELD, STEPS }, true);
        assertEquals(4, two.getWidth());
        two.playAnimation(1, 0, false);
        assertEquals(16, two.getWidth());
        two.tick(500);
        assertEquals("times 0 holds the first step", 0, two.animation);
        assertTrue(two.isDone());
    }
}
