/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the depth settings of an Appearance.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    private boolean depthWrite = true;
    private boolean depthTest = true;

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }
}
