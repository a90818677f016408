/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a node of the scene graph.
 */
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
}
