package obmevan;

import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * A mesh of a loaded model with a transform of its own. A template is drawn at once with draw();
 * its copies sit in the scene and take their transform with applyTransform(). Rotations are in
 * turns (1 is a full turn).
 */
final class MeshNode {
    public Mesh mesh;
    private final Transform transform = new Transform();
    /** The fog of the track (TrackRenderer), so the models fade out with it. */
    private static Fog fog;

    MeshNode(Object3D mesh) {
        this.mesh = (Mesh) mesh;
    }

    /** A new mesh of the same model, with its own transform. */
    MeshNode copy() {
        // Each copy has its own rendering enable and transform, apart from the template's.
        return new MeshNode(mesh.duplicate());
    }

    /** Template setup: the model fades into the same grey as the track at the far plane. */
    void prepare() {
        if (fog == null) {
            fog = new Fog();
            // 81 is Fog.LINEAR: no fog before 3750 units, full grey from 5000.
            fog.setMode(81);
            fog.setColor(0x808080);
            fog.setLinear(3750F, 5000F);
        }
        // All templates share the one Fog; only the first call creates it.
        mesh.getAppearance(0).setFog(fog);
    }

    /** Template setup of a marker: it is blended by its alpha, so its see-through parts show the track. */
    void prepareDecal() {
        CompositingMode mode = mesh.getAppearance(0).getCompositingMode();
        // 64 is CompositingMode.ALPHA.
        mode.setBlending(64);
        // A marker writes no depth, so it does not hide what is drawn behind it afterwards.
        mode.setDepthWriteEnable(false);
    }

    void setIdentity() {
        transform.setIdentity();
    }

    void postTranslate(float x, float y, float z) {
        transform.postTranslate(x, y, z);
    }

    void postScale(float x, float y, float z) {
        transform.postScale(x, y, z);
    }

    void postRotate(float turns, float axisX, float axisY, float axisZ) {
        // Transform.postRotate takes degrees, so turns are scaled by 360.
        transform.postRotate(turns * 360, axisX, axisY, axisZ);
    }

    /** Draws the mesh at once, outside the scene. */
    void draw() {
        Scene3D.getRenderer().render(mesh, transform);
    }

    void hide() {
        mesh.setRenderingEnable(false);
    }

    void show() {
        mesh.setRenderingEnable(true);
    }

    /** Gives the transform to the mesh in the scene. */
    void applyTransform() {
        mesh.setTransform(transform);
    }

    /** The child starts from this node's transform, to be moved on from there. */
    void addChild(MeshNode child) {
        // The whole transform is copied. The child's later post-operations add to it in the
        // child's own space.
        child.transform.set(transform);
    }

    /** Transforms the points (x, y, z, w) in place, from this node's space into the world. */
    void transformPoints(float[] points) {
        // The array holds groups of four; a w of 1 makes the translation apply.
        transform.transform(points);
    }
}
