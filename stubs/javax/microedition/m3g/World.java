/*
 * Stand-in for JSR-184 (javax.microedition.m3g): the top group of a loaded scene.
 */
package javax.microedition.m3g;

public class World extends Group
{
}
