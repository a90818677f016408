/*
 * Stand-in for JSR-184 (javax.microedition.m3g): triangle strips given by explicit indices.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
