/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a drawable node with one Appearance.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance appearance;

    public Mesh(Appearance appearance)
    {
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index)
    {
        // The index is ignored; M3G throws past its submesh count.
        return appearance;
    }

    /** A new Mesh with the same user id that shares the Appearance, as M3G's duplicate does. */
    public Object3D duplicate()
    {
        Mesh copy = new Mesh(appearance);
        copy.setUserID(getUserID());
        return copy;
    }
}
