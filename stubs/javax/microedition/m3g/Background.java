/*
 * Stand-in for JSR-184 (javax.microedition.m3g): what Graphics3D.clear clears.
 */
package javax.microedition.m3g;

/**
 * Has no clear colour or image, unlike M3G's Background.
 */
public class Background extends Object3D
{
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }
}
