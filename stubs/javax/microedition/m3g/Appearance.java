/*
 * Stand-in for JSR-184 (javax.microedition.m3g): how a mesh is drawn.
 */
package javax.microedition.m3g;

/**
 * Keeps only the compositing mode and fog, unlike M3G's fuller Appearance.
 */
public class Appearance extends Object3D
{
    private CompositingMode compositingMode;
    private Fog fog;

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }
}
