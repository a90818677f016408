/*
 * Renders an M3G scene graph into part of a 2D screen, using static state that every method
 * shares. init builds the mesh cache, the root group, the renderer and a background that clears
 * depth only, then sizes the viewport and makes the camera. Meshes are taken from the World in a
 * loaded model, cached by node id as MeshNode wrappers and attached to the root with addNode. Each
 * frame calls beginFrame, render and endFrame in that order, with setCameraOrientation placing the
 * camera that projectPoint also uses.
 */
package obmevan;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Scene3D {
	private static Graphics3D renderer;
	private static Hashtable meshCache;
	private static Background background;
	private static Group sceneRoot;
	public static Camera camera;
	private static Transform cameraTransform;
	private static Transform invTransform;
	private static float[] matrix;
	private static float fov;
	private static float aspect;
	private static int viewY;
	private static int viewWidth;
	private static int viewBottom;
	private static int viewHeight;

	private Scene3D() {
	}

	/**
	 * viewPartialHeight is cut from the bottom of the region that starts at viewY, so the 3D area
	 * runs from viewY to viewBottom minus that height.
	 */
	public static final void init(int viewY, int viewPartialHeight, int viewWidth, int viewBottom) {
		/** Create cache for mesh nodes */
		meshCache = new Hashtable();
		new Hashtable();

		/** Create scene root and renderer */
		sceneRoot = new Group();
		renderer = Graphics3D.getInstance();

		/** Set up background that clears only the depth buffer */
		background = new Background();
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);

		setViewport(viewY, viewPartialHeight, viewWidth, viewBottom);
	}

	private static World loadWorld(int index) {
		Object3D[] object3Ds = null;
		try {
			// The resource name is a slash followed by the decimal index; an IOException gives
			// null, and so does a file that holds no World.
			object3Ds = Arcade.ArcadeCanvas.loadModel("/" + index);
		} catch (IOException _ex) {
			return null;
		}

		for (int i = 0; i < object3Ds.length; i++) {
			if (object3Ds[i] instanceof World)
				return (World) object3Ds[i];
		}

		return null;
	}

	public static final void addNode(MeshNode node) {
		sceneRoot.addChild(node.mesh);
	}

	public static final void resetScene() {
		sceneRoot = new Group();
		System.gc();
	}

	/** Render the scene and all its children. */
	public static final void render() {
		// With a null transform the root group is drawn using its own transforms and the camera
		// already set on the renderer by setCameraOrientation.
		renderer.render(sceneRoot, null);
	}

	public static final Graphics3D getRenderer() {
		return renderer;
	}

	/** STARTS RENDERING 3D. */
	public static final void beginFrame(Object object) {
		/** Clip graphics to the viewport area */
		applyClip(object);

		/** Bind Graphics3D to the target with depth buffering */
		renderer.bindTarget(object, true, 0);

		/** Clear the depth buffer using the background */
		renderer.clear(background);

		// Lights from the previous frame are dropped here, so any light must be added again after
		// each beginFrame.
		renderer.resetLights();
	}

	/** DONE WITH 3D RENDERING. */
	public static final void endFrame(Object object) {
		/** Release the 3D renderer */
		renderer.releaseTarget();

		/** Restore the clip */
		((Graphics) object).setClip(0, 0, viewWidth, viewBottom);
	}

	/**
	 * The model is loaded once per call; ids already cached are skipped, and ids that are absent
	 * or are not a Mesh stay uncached.
	 */
	public static final void preloadMeshes(int[] ids, int index) {
		/** Get model(s) for given index */
		World world = loadWorld(index);
		if (world == null)
			return;

		/** Create cached mesh nodes */
		for (int i = 0; i < ids.length; i++) {
			/** Is it cached already? */
			if (meshCache.get(new Integer(ids[i])) != null)
				continue;

			/** Get mesh from world */
			Object3D object3D = world.find(ids[i]);
			if (object3D != null && object3D instanceof Mesh) {
				/** Cache the mesh node */
				MeshNode meshNode = new MeshNode(object3D);
				meshCache.put(new Integer(ids[i]), meshNode);
			}
		}
	}

	public static final MeshNode getMesh(int nodeId, int modelId, boolean ignoreCache) {
		MeshNode meshNode = (MeshNode) meshCache.get(new Integer(nodeId));
		// A cached node is returned whatever the flag is; on a miss the model is loaded only when
		// ignoreCache is true, and otherwise null is returned.
		if (meshNode == null && ignoreCache) {
			World world = loadWorld(modelId);
			if (world == null)
				return null;

			Object3D object3D = world.find(nodeId);

			if (object3D == null || !(object3D instanceof Mesh))
				return null;

			meshNode = new MeshNode(object3D);
			meshCache.put(new Integer(nodeId), meshNode);
		}

		return meshNode;
	}

	private static final void setViewport(int viewY, int viewPartialHeight, int viewWidth, int viewBottom) {
		Scene3D.viewY = viewY;
		Scene3D.viewWidth = viewWidth;
		Scene3D.viewBottom = viewBottom;
		// Example: viewY 20, viewPartialHeight 30 and viewBottom 320 give viewHeight 270; with
		// viewWidth 240 the aspect is about 0.889.
		viewHeight = viewBottom - viewY - viewPartialHeight;

		aspect = viewWidth / (float) viewHeight;

		// The camera is created only here and resizeViewport reuses it, so init must run before
		// resizeViewport.
		camera = new Camera();

		setFov(45f);

		cameraTransform = new Transform();

		invTransform = new Transform();
		matrix = new float[16];
	}

	public static final void resizeViewport(int viewY, int viewPartialHeight, int viewWidth, int viewBottom) {
		Scene3D.viewY = viewY;
		Scene3D.viewWidth = viewWidth;
		Scene3D.viewBottom = viewBottom;
		viewHeight = viewBottom - viewY - viewPartialHeight;

		// The ratio is pulled toward 1: a ratio of 0.889 becomes 0.9, and 2.0 becomes 1.9.
		aspect = (viewWidth / (float) viewHeight) * 0.9f + 0.1F;

		setFov(45f);
	}

	private static void applyClip(Object object) {
		((Graphics) object).setClip(0, viewY, viewWidth, viewHeight);
	}

	/**
	 * vertices holds one homogeneous point x, y, z, w with w normally 1; x and y are overwritten
	 * with screen pixels.
	 */
	public static final void projectPoint(float[] vertices) {
		/** Invert camera transform matrix */
		invTransform.set(cameraTransform);
		// invTransform is scratch space: it first holds the view matrix and is then overwritten
		// with the projection.
		invTransform.invert();

		/** Transform the points into camera space */
		invTransform.transform(vertices);

		/** Get projection matrix */
		camera.getProjection(invTransform);

		/** Project points onto 2D plane */
		invTransform.transform(vertices);

		/** Transform X and Y to viewport coordinates; the perspective divide is by the clip w */
		vertices[0] = (0.5f * viewWidth * vertices[0] / vertices[3] + (viewWidth >> 1));
		// Screen y grows downward, hence the negation; a projected (0, 0) lands at viewWidth/2 and
		// viewY plus viewHeight/2.
		vertices[1] = (-0.5f * viewHeight * vertices[1] / vertices[3] + (viewHeight >> 1) + viewY);
	}

	private static void setFov(float fov) {
		Scene3D.fov = fov;
		// The near plane is at 40 units and the far plane at 5000, so geometry outside that depth
		// is clipped.
		camera.setPerspective(Scene3D.fov, aspect, 40.0f, 5000.0f);
	}

	public static final void setCameraOrientation(float posX, float posY, float posZ, float dirX, float dirY,
			float dirZ, float upX, float upY, float upZ) {
		// Components within 0.0001 of zero are snapped to zero first; dir must stay nonzero and
		// not parallel to up, since both lengths are divided by.
		if (dirX < 0.0001f && dirX > -0.0001f)
			dirX = 0;
		if (dirY < 0.0001f && dirY > -0.0001f)
			dirY = 0;
		if (dirZ < 0.0001f && dirZ > -0.0001f)
			dirZ = 0;
		float invDirLength = 1.0f / (float) Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
		dirX *= invDirLength;
		dirY *= invDirLength;
		dirZ *= invDirLength;

		// look is dir cross up, which is the camera's right vector; axis is look cross dir, an up
		// vector at right angles to both.
		float lookX = dirY * upZ - dirZ * upY;
		float lookY = dirZ * upX - dirX * upZ;
		float lookZ = dirX * upY - dirY * upX;
		float invLookLength = 1.0f / (float) Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
		lookX *= invLookLength;
		lookY *= invLookLength;
		lookZ *= invLookLength;

		float axisX = lookY * dirZ - lookZ * dirY;
		float axisY = lookZ * dirX - lookX * dirZ;
		float axisZ = lookX * dirY - lookY * dirX;

		// Row-major matrix whose columns are right, up, the negated direction and the position,
		// because an M3G camera looks down its local negative Z.
		matrix[0] = lookX;
		matrix[1] = axisX;
		matrix[2] = -dirX;
		matrix[3] = posX;
		matrix[4] = lookY;
		matrix[5] = axisY;
		matrix[6] = -dirY;
		matrix[7] = posY;
		matrix[8] = lookZ;
		matrix[9] = axisZ;
		matrix[10] = -dirZ;
		matrix[11] = posZ;
		matrix[12] = 0.0f;
		matrix[13] = 0.0f;
		matrix[14] = 0.0f;
		matrix[15] = 1.0f;

		cameraTransform.set(matrix);

		getRenderer().setCamera(camera, cameraTransform);
	}

	public static void release() {
		// After this the renderer, camera, cache and scratch objects are null, so init must run
		// again before any other method.
		renderer = null;
		background = null;
		camera = null;
		cameraTransform = null;
		invTransform = null;
		meshCache = null;
		sceneRoot = null;
		matrix = null;
	}
}
