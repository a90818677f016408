/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the renderer. It keeps the calls' bookkeeping
 * but draws nothing, so the 2D drawing around the 3D view is all that shows.
 */
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        if (this.target != null)
            throw new IllegalStateException("a target is already bound");
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void clear(Background background)
    {
    }

    public void resetLights()
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    /**
     * M3G throws IllegalStateException here without a bound target; this does not.
     */
    public void render(Node node, Transform transform)
    {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }
}
