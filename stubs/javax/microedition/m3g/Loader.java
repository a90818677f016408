/*
 * Stand-in for JSR-184 (javax.microedition.m3g). Instead of the M3G file format it reads a plain
 * model file of its own from the resources: the user ids of the meshes, separated by white space.
 * It returns one World that holds a Mesh for each id, each with an Appearance and a
 * CompositingMode.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader
{
    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        World world = new World();
        int id = -1;
        for (int c = in.read(); ; c = in.read()) {
            if (c >= '0' && c <= '9') {
                id = (id < 0 ? 0 : id * 10) + c - '0';
                continue;
            }
            if (id >= 0) {
                Appearance appearance = new Appearance();
                appearance.setCompositingMode(new CompositingMode());
                Mesh mesh = new Mesh(appearance);
                mesh.setUserID(id);
                world.addChild(mesh);
                id = -1;
            }
            if (c < 0)
                break;
        }
        in.close();
        return new Object3D[] { world };
    }
}
