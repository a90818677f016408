/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the positions and colours of a vertex set.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private VertexArray colors;
    private float scale;
    private float[] bias;
    private int defaultColor = 0xFFFFFFFF;

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }

    /**
     * Skips M3G's checks on component and vertex counts.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        this.scale = scale;
        this.bias = bias;
    }

    public void setColors(VertexArray colors)
    {
        this.colors = colors;
    }
}
