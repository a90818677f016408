package obmevan;

import java.util.Random;

/**
 * Integer trigonometry from a table of whole degrees, and the random numbers of the game.
 */
final class MathUtil {
    /** Sine of 0 to 359 degrees, times 65536. */
    private static int[] sines;
    private static Random generator;

    static void init() {
        sines = new int[360];
        for (int deg = 0; deg < 360; deg++) {
            // Rounded to the nearest, so sin 30° is stored as 32768.
            sines[deg] = (int) Math.floor(Math.sin(Math.toRadians(deg)) * 65536 + 0.5);
        }
        generator = new Random();
    }

    /** scale times the sine of deg degrees; the angle may have any sign or size. */
    static int lookupSin(int deg, int scale) {
        // Java's % keeps the sign: -90 stays -90, then becomes 270.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        // The long product cannot overflow; the shift drops the 65536, so sin 30° at scale 1024
        // gives 512.
        return (int) ((long) sines[deg] * scale >> 16);
    }

    /** Any int, negative ones included. */
    static int random() {
        return generator.nextInt();
    }
}
