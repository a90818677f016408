/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the triangles of a vertex set.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D
{
}
