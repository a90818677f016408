/*
 * Stand-in for JSR-184 (javax.microedition.m3g): an array of vertex attributes, 8 or 16 bits a
 * component.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private final int components;
    private final byte[] bytes;
    private final short[] shorts;

    /**
     * No range checks, unlike M3G; a componentSize other than 1 or 2 leaves both arrays null.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        components = numComponents;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, shorts, firstVertex * components, numVertices * components);
    }

    public void set(int firstVertex, int numVertices, byte[] values)
    {
        System.arraycopy(values, 0, bytes, firstVertex * components, numVertices * components);
    }
}
