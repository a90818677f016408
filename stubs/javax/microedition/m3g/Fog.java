/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the fog of an Appearance.
 */
package javax.microedition.m3g;

public class Fog extends Object3D
{
    private int mode;
    private int color;
    private float near, far;

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setColor(int rgb)
    {
        color = rgb;
    }

    public void setLinear(float near, float far)
    {
        this.near = near;
        this.far = far;
    }
}
