/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a 4x4 matrix that does the real arithmetic, since
 * obmevan reads points back through it (spark positions, projected HUD points).
 */
package javax.microedition.m3g;

public class Transform
{
    /** Row-major, as M3G's get and set see it. */
    private final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix)
    {
        // A short array throws ArrayIndexOutOfBoundsException; M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    /** This matrix times the given one, kept in this one. */
    private void postMultiply(float[] b)
    {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += m[row * 4 + k] * b[k * 4 + col];
                r[row * 4 + col] = sum;
            }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz)
    {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** Rotation by angle degrees about the axis (ax, ay, az), counter-clockwise as M3G's. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle returns quietly; M3G throws IllegalArgumentException.
        if (angle == 0 || length == 0)
            return;
        ax /= length;
        ay /= length;
        az /= length;
        double radians = Math.toRadians(angle);
        float c = (float)Math.cos(radians), s = (float)Math.sin(radians), t = 1 - c;
        postMultiply(new float[] {
            t * ax * ax + c,      t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c,      t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c,      0,
            0, 0, 0, 1 });
    }

    /** Inverts this matrix by Gauss-Jordan elimination; a singular one throws as in M3G. */
    public void invert()
    {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        setIdentity();
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col]))
                    pivot = row;
            if (a[pivot * 4 + col] == 0)
                throw new ArithmeticException("singular transform");
            for (int k = 0; k < 4; k++) {
                float swap = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = swap;
                swap = m[col * 4 + k]; m[col * 4 + k] = m[pivot * 4 + k]; m[pivot * 4 + k] = swap;
            }
            float scale = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= scale;
                m[col * 4 + k] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                float factor = a[row * 4 + col];
                if (row == col || factor == 0)
                    continue;
                for (int k = 0; k < 4; k++) {
                    a[row * 4 + k] -= factor * a[col * 4 + k];
                    m[row * 4 + k] -= factor * m[col * 4 + k];
                }
            }
        }
    }

    /** Multiplies each 4D vector (x, y, z, w) of the array by this matrix, in place. */
    public void transform(float[] vectors)
    {
        // Trailing values short of 4 are left as they are; M3G throws IllegalArgumentException.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int row = 0; row < 4; row++)
                vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
        }
    }
}
