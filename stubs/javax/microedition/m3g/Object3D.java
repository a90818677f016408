/*
 * Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a scene object with a
 * user id that find() looks up through the object and what it holds.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    public Object3D find(int userID)
    {
        return this.userID == userID ? this : null;
    }
}
