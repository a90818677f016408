/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the depth and blending settings of an Appearance.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    private boolean depthWrite = true;
    private boolean depthTest = true;
    private int blending = 68;

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    /** ALPHA (64) ... REPLACE (68), the default. */
    public void setBlending(int mode)
    {
        // Any mode is kept; M3G rejects unknown ones.
        blending = mode;
    }
}
