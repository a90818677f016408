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
        return appearance;
    }
}
