/*
 * Holds no state and answers value() with the constant 0.
 */
package Arcade;

public final class ZeroProvider
{
    public ZeroProvider()
    {
    }

    public final int value()
    {
        return 0;
    }
}
