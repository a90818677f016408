/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a node of the scene graph, with the transform and
 * the rendering switch that M3G's Transformable and Node give it.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
    private final Transform transform = new Transform();
    private boolean renderingEnabled = true;

    public void setTransform(Transform transform)
    {
        if (transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }

    public void setRenderingEnable(boolean enable)
    {
        renderingEnabled = enable;
    }
}
