/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a node that holds other nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    /**
     * Unlike M3G, accepts a null child or one that already has a parent.
     */
    public void addChild(Node child)
    {
        children.addElement(child);
    }

    public Object3D find(int userID)
    {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = ((Node)children.elementAt(i)).find(userID);
        return found;
    }
}
