/*
 * Stand-in for JSR-184 (javax.microedition.m3g): a perspective camera. Its projection matrix is
 * real, because Scene3D.projectPoint projects points with it.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
    private float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** Fills the transform with the projection matrix (OpenGL's) and returns PERSPECTIVE. */
    public int getProjection(Transform transform)
    {
        float f = (float)(1 / Math.tan(Math.toRadians(fovy) / 2));
        // M3G allows a null transform here; this stub throws.
        transform.set(new float[] { f / aspect, 0, 0, 0,
                                    0, f, 0, 0,
                                    0, 0, (near + far) / (near - far), 2 * near * far / (near - far),
                                    0, 0, -1, 0 });
        return 50;
    }
}
