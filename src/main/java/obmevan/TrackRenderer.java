/*
 * Builds and draws a 3D race track with the M3G API. buildTrack() lays each segment's start point
 * out in the plane from Track data. rebuild() then sweeps a fixed nine-point cross-section along
 * those points and packs every six slices into a quantized, fog-shaded vertex group, with each
 * group's range of visible neighbours worked out in advance. Each frame, advance() steps
 * particles, camera easing, smoke and body lean at a fixed 20 ms rate; render() or renderIntro()
 * then place the camera for the race phase and draw backdrop, nearby groups with marker decals,
 * car pieces and particles. All placement code shares the per-segment arrays trackX, trackY,
 * trackAngles and trackTilts, converting track units by dividing by 512. rebuild() reads what
 * buildTrack() fills, and colorScheme must be 0..2 before attachCar() or render(), because both
 * index per-scheme arrays with it.
 */
package obmevan;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * One instance owns the M3G buffers for up to 76 six-segment groups, the car scene copies and a
 * twelve-slot particle pool.
 */
final class TrackRenderer {

    // =================== Public State ===================
    public static boolean showTrail = false;
    /**
     * Set by start() once the menu track is built; cleared at the start of rebuild() and by
     * stop(), so the next start() builds the track again.
     */
    private boolean initialized = false;

    private Effects effects;
    /**
     * Moves between 0 and 1 in steps of 0.02 per 20 ms step in advance(); above 0.05, drawCar()
     * emits smoke sparks.
     */
    private float smokeAmount;
    /**
     * Body lean eased toward ±0.28 while turning and passed to effects.applyTilt() for each piece.
     */
    private float tilt;
    /**
     * Last camera position written by the camera methods; drawBackdrop() centres the backdrop on
     * it.
     */
    private float camX, camY, camZ;
    /**
     * Incremented on every emitParticles() call.
     */
    public int emitCount;
    /**
     * Number of groups whose vertex buffers computeBounds() has filled; it bounds the range search
     * in findSpan() and fillRanges().
     */
    private int builtCount;

    /**
     * Per group xyz triples at index group * 3: box centre, minimum and maximum, written by
     * computeBounds().
     */
    private float[] boundCenters;
    private float[] boundMins;
    private float[] boundMaxs;
    /**
     * The nine points of one slice as x, y, z, w quadruples after the segment transform; reused
     * for every slice.
     */
    private float[] tempVertices;
    /**
     * Normals in the same layout with w = 0, so the transform rotates them without moving them.
     */
    private float[] tempNormals;
    /**
     * Shaded rgb bytes for the nine points of the slice being added.
     */
    private byte[] vertexColors;
    /**
     * One vertex buffer per group, 76 in all, filled by computeBounds().
     */
    private VertexBuffer[] vertexBuffers;
    private VertexArray[] positionArrays;
    private VertexArray[] colorArrays;
    /**
     * Single appearance with fog, shared by every group draw.
     */
    private Appearance appearance;
    /**
     * Fourteen strip sets built once in allocateBuffers(); bufferIndices picks one per group.
     */
    private IndexBuffer[] indexBuffers;

    // Strip set index per group
    private byte[] bufferIndices;
    /**
     * Build buffer for one group: seven rings of nine vertices with 3 floats each (189 floats).
     * Rings 0-5 are the group's own slices and ring 6 is the next group's first slice.
     */
    private float[] vertexPositions;
    /**
     * Same layout as vertexPositions, stored as shorts relative to the group centre.
     */
    private short[] quantizedPositions;
    /**
     * Same layout again, holding rgb bytes per vertex.
     */
    private byte[] packedColors;

    // Player car state
    private CarState car;

    // Cross-section points (x, y, z, w), one slice of the track
    private static final float[] sliceVertices = {-80.0F, 0.0F, 0.0F, 1.0F, -68.0F, 0.0F, -8.0F, 1.0F, -92.0F, 0.0F,
            -8.0F, 1.0F, 80.0F, 0.0F, 0.0F, 1.0F, 92.0F, 0.0F, -8.0F, 1.0F, 68.0F, 0.0F, -8.0F, 1.0F, 0.0F, 0.0F,
            -64.0F, 1.0F, 18.4F, 0.0F, -76.0F, 1.0F, -18.4F, 0.0F, -76.0F, 1.0F};

    // Shared normal vectors
    private static final float[] sliceNormals = {0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
            1.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Points per slice, set in the static block from the length of sliceVertices.
     */
    private static final int vertexCount;

    // Camera state
    private int cameraMode;
    /**
     * Milliseconds spent in the current cameraMode; advanced by 20 per step and zeroed by
     * setCameraMode().
     */
    private int modeTime;
    /**
     * Fixed segment that the mode 0 and mode 3 chase camera sits beside: the car segment plus 7 at
     * the moment the mode was set, clamped to the last segment.
     */
    private int chaseIndex;
    /**
     * Eased offset added to the orbit angle in orbitCamera(), pulled toward minus the heading two
     * segments ahead of the car.
     */
    private float camPitch;
    /**
     * Eased toward a speed-dependent target in easeCamera(); phase 1 hands it to orbitCamera() as
     * the angle.
     */
    private float camDistance;

    /**
     * Template meshes per colour scheme, ids 101, 111 and 121; only copied, for piece 0.
     */
    private MeshNode[] bodyNodes = new MeshNode[3];

    /**
     * Chassis templates per scheme, ids 100, 110 and 120. They are copied for pieces 1-3 and drawn
     * directly for main-burst particles and trail points.
     */
    private MeshNode[] chassisNodes = new MeshNode[3];
    /**
     * Templates with ids 200 and 210, copied alternately into overlayNodes.
     */
    private MeshNode[] steerNodes = new MeshNode[2];
    /**
     * Templates with ids 201 and 211, copied alternately into upperOverlayNodes.
     */
    private MeshNode[] steerAltNodes = new MeshNode[2];

    /**
     * Templates with ids 250-253, indexed by particle kind minus one.
     */
    private MeshNode[] sparkNodes = new MeshNode[4];
    /**
     * Scene copies made by initNodes(), one per car piece.
     */
    private MeshNode[] pieceNodes = new MeshNode[4];
    /**
     * Per-piece overlay copies, attached as children above a piece that has a trail.
     */
    private MeshNode[] overlayNodes = new MeshNode[4];
    /**
     * Per-piece second overlay, shown only when the lift is large enough.
     */
    private MeshNode[] upperOverlayNodes = new MeshNode[4];
    /**
     * Backdrop meshes as [scheme][layer]. Scheme 1 has no layer 1, and schemes 0 and 2 share their
     * layer 1 and 2 nodes.
     */
    private MeshNode[][] trackNodes = null;
    /**
     * -1 until setColorScheme() runs; it indexes per-scheme arrays, so it must be 0..2 before
     * initNodes(), render() or placeNodes().
     */
    private int colorScheme = -1;
    /**
     * Track colour baked into the vertex colours as slices are added, so a change takes effect
     * only at the next rebuild().
     */
    private int colorRed, colorGreen, colorBlue;

    // RGB colour per scheme
    private static final int[] schemeColors;

    /**
     * Copied from Track.length by buildTrack().
     */
    private int segmentCount;
    /**
     * Plane position of each segment's start, in track units divided by 512.
     */
    public float[] trackX, trackY;
    /**
     * Segment headings for the sine lookup, where adding 90 yields the cosine; buildTrack() points
     * this at Track.angles itself.
     */
    public short[] trackAngles;

    /**
     * Per-segment tilt derived from heading change, holding the 9-tap smoothed values once
     * buildTrack() finishes.
     */
    private short[] trackTilts;
    /**
     * Scratch output of the smoothing pass in buildTrack().
     */
    private short[] smoothTilts;

    /**
     * Per group, the first visible group (inclusive) and the end group (exclusive), filled by
     * fillRanges().
     */
    private short[] rangeStarts = new short[76];
    private short[] rangeEnds = new short[76];
    /**
     * Marker copies per group; null until clearDecals() runs.
     */
    private MeshNode[][] decalNodes = null;

    /**
     * Unspent milliseconds for the fixed 20 ms step, kept within 0..100.
     */
    int stepAccum = 0;

    // Particle state
    private int particleHead = 0;
    /**
     * Twelve-slot particle ring; particleHead is the next slot to overwrite, so a thirteenth emit
     * replaces the oldest particle.
     */
    private float[] particleX = new float[12];
    private float[] particleY = new float[12];
    private float[] particleZ = new float[12];
    private float[] particleVX = new float[12];
    private float[] particleVY = new float[12];
    private float[] particleVZ = new float[12];
    /**
     * Starts at 2000 and drops by 20 per step, so a particle lives 100 steps; a value of 0 or less
     * marks a free slot.
     */
    private int[] particleLife = new int[12];
    /**
     * 0 for the main burst, otherwise 1..4, selecting sparkNodes[kind - 1].
     */
    private byte[] particleKind = new byte[12];
    /**
     * Group that pendingNodes belong to, or -1 when there is none.
     */
    private int cellIndex = -1;
    /**
     * Marker copies collected for cellIndex until commitDecals() stores them.
     */
    private Vector pendingNodes = new Vector();
    /**
     * Per scheme, the z lift of the backdrop above the camera.
     */
    private static final float[] baseHeights;
    /**
     * Per scheme: start distance, angle, height and forward shift for the phase 0 opening move.
     */
    private static final int[] camDistances;
    private static final int[] camAngles;
    private static final int[] camHeights;
    private static final int[] camForwards;
    /**
     * Set by followCamera() so render() centres the track draw on focusIndex instead of on the
     * car; cleared at each updateCamera().
     */
    private boolean focusOverride;
    private int focusIndex;

    /**
     * Position 0..5 of the next slice within the current group.
     */
    private int sliceIndex;
    /**
     * Groups completed by addTrackSlice().
     */
    private int groupCount;
    // One bit per slice of the current group
    private int faceFlags;

    static {
        int[][] tiles;
        int[] counts;
        int[] shapes;
        int[] schemeA;
        int[] schemeB;

        float[] normalsRow1 = new float[]{-0.707F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, -1.0F, 0.0F,
                0.0F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, -0.707F, 0.0F, 0.707F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.707F,
                0.0F, 0.707F, 0.0F, -0.707F, 0.0F, 0.707F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        // Each point takes four floats, so the 36 floats of sliceVertices give the count.
        vertexCount = sliceVertices.length >> 2; // 9 vertices
        tiles = new int[][]{
            {-1},
            {-1, -1},
            {-1}
        };
        counts = new int[]{122, 128, 135};
        shapes = new int[]{-1, -1, -1};
        schemeA = new int[]{8565749, 4342121, 8565749};
        schemeB = new int[]{16495206, 5124700, 7447533};
        // One packed 0xRRGGBB per scheme, unpacked by setColorScheme().
        schemeColors = new int[]{13217036, 16776991, 16726057};

        baseHeights = new float[]{350.0F, 100.0F, 100.0F};
        // updateCamera() blends these start values toward angle 90, distance 2400 and zero height
        // and shift over 3000 ms.
        camDistances = new int[]{300, 1000, 1000};
        camAngles = new int[]{0, 45, 60};
        camHeights = new int[]{180, 800, -800};
        camForwards = new int[]{1200, 200, 300};
    }

    /** Releases track mesh data. */
    public final void releaseTrack() {
        // Nulling trackX makes the next buildTrack() allocate fresh arrays; until then, no method
        // that reads the segment arrays can run.
        decalNodes = null;
        trackX = null;
        trackY = null;
        trackAngles = null;
        trackTilts = null;
        this.smoothTilts = null;
    }

    /** Sets the active track colour scheme (0, 1, or 2). */
    public final void setColorScheme(int scheme) {
        // scheme must be 0..2. For example, 0x123456 unpacks to red 0x12, green 0x34 and blue
        // 0x56.
        int schemeRGB = schemeColors[scheme];
        colorGreen = schemeRGB >> 8 & 0xff;
        colorBlue = schemeRGB >> 0 & 0xff;
        colorRed = schemeRGB >> 16 & 0xff;
        if (scheme != colorScheme) {
            colorScheme = scheme;
        }
    }

    /**
     * Spawns particle effects at the given world position.
     *
     * @param worldX  position along the track in 1/512 units
     * @param worldY  height in 1/512 units
     * @param segment track segment index
     * @param count   number of secondary particles
     * @param main    true to emit the primary burst
     * @param variant lowest bit selects which spark nodes are used
     */
    public final void emitParticles(int worldX, int worldY,
                                    int segment, int count,
                                    boolean main, int variant) {
        emitCount++;
        // segment must be a valid index into the built segment arrays.
        short segAngle = trackAngles[segment];
        // Unit direction of the segment from the fixed-point sine lookup (1024 = 1 unit).
        float unitX = MathUtil.lookupSin(segAngle, 1024) / 1024.0F;
        float unitY = MathUtil.lookupSin(segAngle + 90, 1024) / 1024.0F;
        // Distance past the segment start: (worldX - Track.positions[segment]) / 512, since
        // 0.001953125 is 1/512. The point is then placed along the segment heading from the
        // segment's plane position.
        float forward =
            worldX * 0.001953125F - Track.positions[segment] * 0.001953125F;
        float x = trackX[segment] + unitX * forward;
        float y = trackY[segment] + unitY * forward;
        // Height is negated into scene z, as in every other placement in this class.
        float z = -worldY * 0.001953125F;
        int emitIndex;
        if (main) {
            // Main burst: one particle launched along the heading at 40 per step with a sideways
            // jitter. updateParticles() lowers its vz by 1.6 per step, so it rises for 25 steps
            // and then falls.
            emitIndex = particleHead;
            particleX[emitIndex] = x;
            particleY[emitIndex] = y;
            particleZ[emitIndex] = z;
            particleLife[emitIndex] = 2000;
            // & 15 gives 0 to 15, so the wobble spreads from -8 to 7 around zero.
            float wobbleX = (MathUtil.random() & 15) - 8.0F;
            particleVX[emitIndex] = wobbleX + unitX * 40.0F;
            float wobbleY = (MathUtil.random() & 15) - 8.0F;
            particleVY[emitIndex] = wobbleY + unitY * 40.0F;
            particleVZ[emitIndex] = 40.0F;
            particleKind[emitIndex] = 0;
            // The ring advances even when the slot it reaches still holds a live particle.
            particleHead = (particleHead + 1) % 12;
        }
        // Each secondary particle sits 50 units further to the side along (-unitY, unitX), at 125
        // + 50i above. It drifts slowly along the heading and sinks 8 per step. Kinds 1 + i (even
        // variant) or 3 + i (odd variant) index sparkNodes[kind - 1], whose four entries allow
        // count up to 4 for even and up to 2 for odd variants.
        for (int i = 0; i < count; i++) {
            emitIndex = particleHead;
            particleX[emitIndex] = x - 50.0F * unitY * (i + 1);
            particleY[emitIndex] = y + 50.0F * unitX * (i + 1);
            particleZ[emitIndex] = z + 125.0F + 50 * i;
            particleLife[emitIndex] = 2000;
            particleVX[emitIndex] = unitX;
            particleVY[emitIndex] = unitY;
            particleVZ[emitIndex] = -8.0F;

            if ((variant & 1) == 0)
                particleKind[emitIndex] = (byte) (1 + i);
            else
                particleKind[emitIndex] = (byte) (3 + i);
            particleHead = (particleHead + 1) % 12;
        }
    }

    /** Advances particle physics by one timestep. */
    private void updateParticles() {
        // Called once per 20 ms step from advance(). Only kind 0 receives the gravity term; the
        // other kinds move in a straight line.
        for (int i = 0; i < 12; i++) {
            if (particleLife[i] <= 0)
                continue;
            if (particleKind[i] == 0)
                particleVZ[i] -= 1.6F;
            particleX[i] += particleVX[i];
            particleY[i] += particleVY[i];
            particleZ[i] += particleVZ[i];
            // With life falling 20 per step, a life of 2000 lasts 100 steps, which is two seconds
            // of simulated time.
            particleLife[i] -= 20;
        }
    }

    /** Positions pooled mesh nodes at their current particle coordinates. */
    private void placeNodes() {
        // Draws each live particle directly with a shared template node, resetting its transform
        // each time, so one node can appear at several places in a frame.
        for (int i = 0; i < 12; i++) {
            if (particleLife[i] <= 0)
                continue;
            float px = particleX[i];
            float py = particleY[i];
            float pz = particleZ[i];
            MeshNode node;
            if (particleKind[i] == 0) {
                // The spin amount shrinks from 3 at birth to 0 as life runs out.
                float scale =
                    3.0F * particleLife[i] / 2000.0F;
                // Uses the current scheme's chassis template, so colorScheme must already be 0..2.
                node = chassisNodes[colorScheme];
                node.setIdentity();
                // The translate pair on either side of the rotation makes it pivot about a point
                // 40 above the particle; the rotation axis differs per slot i.
                node.postTranslate(px, py, pz + 40.0F);
                node.postRotate(scale, 0.3F, -1.4F + i * 0.4F, (i & 1) * 0.6F);
                node.postTranslate(0.0F, 0.0F, -40.0F);
                node.draw();
            } else {
                node = sparkNodes[particleKind[i] - 1];
                // Each spark swings with its own phase offset.
                float scale = 0.15F * (float) Math.sin(2 * i + 6.0F * particleLife[i] / 2000.0F + 1.0);
                node.setIdentity();
                node.postTranslate(px, py, pz);
                // The swing stays within ±0.15 about the x axis.
                node.postRotate(scale, 1.0F, 0.0F, 0.0F);
                node.postScale(2.0F, 2.0F, 2.0F);
                node.draw();
            }
        }
    }

    /** Creates the per-car node copies and adds them to the scene. */
    private void initNodes() {
        // Clears the scene first, so repeated attachCar() calls do not pile up copies. Piece 0
        // copies the body template and pieces 1-3 the chassis template; overlays alternate between
        // the two steer meshes by i & 1.
        Scene3D.resetScene();
        for (int i = 0; i < pieceNodes.length; i++) {
            if (i == 0)
                pieceNodes[i] = bodyNodes[colorScheme].copy();
            else
                pieceNodes[i] =
                    chassisNodes[colorScheme].copy();
            Scene3D.addNode(pieceNodes[i]);
            overlayNodes[i] =
                steerNodes[i & 1].copy();
            Scene3D.addNode(overlayNodes[i]);
            upperOverlayNodes[i] =
                steerAltNodes[i & 1].copy();
            Scene3D.addNode(upperOverlayNodes[i]);
        }
    }

    /**
     * Binds a car to this renderer and initialises its mesh nodes.
     *
     * @param car player car instance
     */
    public final void attachCar(CarState car) {
        // car must be set before reset(), because setCameraMode() reads car.segments[0] for the
        // chase index; colorScheme must already be valid for initNodes().
        this.car = car;
        // Back link stored on the car.
        this.car.renderer = this;
        reset();
        initNodes();
        effects.reset();
    }

    // =================== Constructor ===================

    /**
     * Creates the renderer with all track models, effects, and initial state.
     */
    TrackRenderer() {
        // The viewport covers the whole screen.
        Scene3D.init(0, 0, Arcade.ArcadeCanvas.getScreenWidth(),
                     Arcade.ArcadeCanvas.getScreenHeight());
        effects = new Effects();
        effects.load();
        effects.init();
        // Per-slice scratch: 36 floats each for points and normals, and 27 colour bytes.
        tempVertices = new float[4 * vertexCount];
        tempNormals = new float[4 * vertexCount];
        vertexColors = new byte[3 * vertexCount];
        // Room for seven rings of vertices per group, 3 values per vertex.
        int vertexTotal = vertexCount * 7;
        // 63 vertices per group, giving 189 entries in each of the three arrays.
        vertexPositions = new float[3 * vertexTotal];
        quantizedPositions = new short[3 * vertexTotal];
        packedColors = new byte[3 * vertexTotal];

        // allocateBuffers() needs vertexCount. registerNodes() preloads the mesh groups that the
        // getMesh() calls below then fetch, so it must come first.
        allocateBuffers();
        registerNodes();
        for (int i = 0; i < 3; i++) {
            // Mesh ids step by 10 per scheme: 100/101, 110/111 and 120/121.
            bodyNodes[i] = Scene3D.getMesh(101 + 10 * i, 0, false);
            chassisNodes[i] = Scene3D.getMesh(100 + 10 * i, 0, false);

            bodyNodes[i].prepare();
            chassisNodes[i].prepare();
        }

        steerNodes[0] = Scene3D.getMesh(200, 0, false);
        steerNodes[1] = Scene3D.getMesh(210, 0, false);
        steerNodes[0].prepare();
        steerNodes[1].prepare();
        steerAltNodes[0] = Scene3D.getMesh(201, 0, false);
        steerAltNodes[1] = Scene3D.getMesh(211, 0, false);
        steerAltNodes[0].prepare();
        steerAltNodes[1].prepare();
        for (int i = 0; i < sparkNodes.length; i++) {
            sparkNodes[i] = Scene3D.getMesh(250 + i, 0, false);
            sparkNodes[i].prepare();
        }
        // Three floats per group in each bound array.
        int groupTotal = 76 * 3;
        boundCenters = new float[groupTotal];
        boundMins = new float[groupTotal];
        boundMaxs = new float[groupTotal];
        // The grid has nine slots but only six meshes are fetched; [1][1] stays null and
        // drawBackdrop() skips it.
        trackNodes = new MeshNode[3][3];
        trackNodes[0][0] = Scene3D.getMesh(400, 0, false);
        trackNodes[1][0] = Scene3D.getMesh(410, 0, false);
        trackNodes[2][0] = Scene3D.getMesh(420, 0, false);
        trackNodes[0][2] = Scene3D.getMesh(401, 0, false);
        trackNodes[0][1] = Scene3D.getMesh(402, 0, false);
        trackNodes[1][2] = Scene3D.getMesh(411, 0, false);
        trackNodes[0][0].prepare();
        trackNodes[1][0].prepare();
        trackNodes[2][0].prepare();
        trackNodes[0][1].prepare();
        trackNodes[0][2].prepare();
        trackNodes[1][2].prepare();
        // Backdrop meshes neither write nor test depth, so the track and car drawn after them
        // always cover them.
        disableDepth(trackNodes[0][0]);
        disableDepth(trackNodes[1][0]);
        disableDepth(trackNodes[2][0]);
        disableDepth(trackNodes[0][1]);
        disableDepth(trackNodes[0][2]);
        disableDepth(trackNodes[1][2]);
        // Schemes 0 and 2 share the same node objects for layers 1 and 2.
        trackNodes[2][1] = trackNodes[0][1];
        trackNodes[2][2] = trackNodes[0][2];
    }

    /** Disables depth write and depth test for the backdrop meshes. */
    private static void disableDepth(MeshNode node) {
        // Changes the compositing mode of the mesh's first appearance in place, so every later
        // draw of that node uses it.
        CompositingMode compositingMode;
        compositingMode =
            node.mesh.getAppearance(0).getCompositingMode();
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setDepthTestEnable(false);
    }

    /**
     * Pre-loads all world meshes into memory.
     */
    private static void registerNodes() {
        // Group 1 holds marker meshes 501-528 for placeMarker(); ids for which getMesh() returns
        // null are skipped.
        Scene3D.preloadMeshes(new int[]{
                                 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515,
                                 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 527, 528
                             },
                             1);
        int numberLoaded;
        for (numberLoaded = 501; numberLoaded <= 528; numberLoaded++) {
            MeshNode node;
            if ((node = Scene3D.getMesh(numberLoaded, 1, false)) != null) {
                node.prepareDecal();
                node.prepare();
            }
        }
        // Group 0 holds the car, overlay and spark templates fetched in the constructor.
        Scene3D.preloadMeshes(new int[]{
                                 100, 101, 110, 111,
                                 120, 121, 200, 210, 201, 211, 250, 251,
                                 252, 253
                             },
                             0);
        // 0x190, 0x191, 0x192, 0x19A, 0x19B and 0x1A4 equal 400, 401, 402, 410, 411 and 420, the
        // backdrop meshes fetched in the constructor.
        Scene3D.preloadMeshes(new int[]{0x190, 0x191, 0x192,
                                        0x19A, 0x19B,
                                        0x1A4
                                       },
                             2);
    }

    /** Removes all decal nodes and resets decal state. */
    public final void clearDecals() {
        // With cellIndex at -1, the first placeMarker() commits an empty list, which stores
        // nothing, so slot -1 is never touched. This must run before placeMarker() and render(),
        // because decalNodes starts out null.
        cellIndex = -1;
        pendingNodes.removeAllElements();
        pendingNodes.ensureCapacity(10);
        decalNodes = new MeshNode[76][];
    }

    /** Commits pending decal nodes to the decal array for the current cell. */
    private void commitDecals() {
        int pendingCount;
        // An empty list leaves the slot unchanged, while a non-empty one replaces whatever the
        // slot held. Markers for one group must therefore arrive consecutively, or the earlier
        // batch is lost.
        if ((pendingCount = pendingNodes.size()) > 0) {
            MeshNode[] decals = new MeshNode[pendingCount];
            for (int i = 0; i < pendingCount; i++) {
                decals[i] = (MeshNode) pendingNodes.elementAt(i);
            }
            decalNodes[cellIndex] = decals;
        }
        pendingNodes.removeAllElements();
    }

    /**
     * Places a copy of mesh 500 + index beside the given track segment.
     *
     * @param index      mesh number offset from 500
     * @param segment    track segment index
     * @param heightFrac height offset added to the segment height
     * @param side       lateral offset from the track centre line
     * @param intensity  rotation of the copy in 1/256 steps
     */
    public final void placeMarker(int index, int segment, short heightFrac,
                                  short side, byte intensity) {
        int meshNumber = 500 + index;
        // Six segments per group, the same grouping as the track geometry, so each decal is drawn
        // together with its group.
        int tileIndex = segment / 6;
        MeshNode template;
        if ((template = Scene3D
                        .getMesh(meshNumber, 1, false)) != null) {
            MeshNode decal = template.copy();
            // Taking 90 off the heading turns the unit vector across the track, so side moves the
            // copy sideways from the centre line.
            short sAngle = (short) (trackAngles[segment] - 90);
            float dx =
                MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
            float dy =
                MathUtil.lookupSin(sAngle + 90, 1024) / 1024.0F;
            float x =
                trackX[segment] + dx * side;
            float y =
                trackY[segment] + dy * side;
            float z =
                -Track.heights[segment] * 0.001953125F + heightFrac;
            // intensity / 256 minus the side heading divided by 360, matching the 1/360 scaling
            // drawCar() uses when rotating pieces.
            float rotation =
                intensity / 256.0F - sAngle / 360.0F;
            decal.setIdentity();
            decal.postTranslate(x, y, z);
            decal.postRotate(rotation, 0.0F, 0.0F, 1.0F);
            // Reaching a new group commits the previous group's batch first.
            if (tileIndex != cellIndex) {
                commitDecals();
            }
            pendingNodes.addElement(decal);
            cellIndex = tileIndex;
        }
    }

    /** Commits any pending decal nodes to the decal array. */
    public final void flushDecals() {
        // Needed after the last placeMarker(); otherwise the final batch stays pending and is
        // never drawn.
        commitDecals();
    }

    // =================== Track Building ===================

    /**
     * Computes segment positions and smoothed tilts from the track data.
     */
    public final void buildTrack() {
        // The arrays hold 450 segments, so Track.length must not exceed that.
        if (trackX == null) {
            this.trackX = new float[450];
            this.trackY = new float[450];
            trackAngles = new short[450];
            trackTilts = new short[450];
            this.smoothTilts = new short[450];
        }
        segmentCount = Track.length;
        // From here trackAngles refers to the Track.angles array itself.
        trackAngles = Track.angles;

        float startX = 0.0F;
        // The first segment starts at x = 0 and y = Track.positions[0] / 512.
        float y = Track.positions[0] * 0.001953125F;
        float x = startX;
        trackX[0] = x;
        trackY[0] = y;
        float angleDelta =
            (trackTilts[0] = 0);
        for (int segmentIndex = 1; segmentIndex < segmentCount;
                segmentIndex++) {
            // Segment length in scene units, from the difference in track positions.
            float segmentLength = (Track.positions[segmentIndex] -
                                   Track.positions[segmentIndex - 1]) *
                                  0.001953125F;

            // Tilt from heading change per unit length: a change of 3 over a length of 100 gives
            // 500 * 3 / 100 = 15. Results are clamped to ±45 and then truncated to short.
            angleDelta =
                500 *
                (trackAngles[segmentIndex] - trackAngles[segmentIndex - 1]) /
                segmentLength;
            float adjustedAngle = Math.min(angleDelta, 45.0F);
            angleDelta =
                Math.max(
                    adjustedAngle,
                    -45.0F);
            angleDelta =
                trackTilts[segmentIndex] =
                    (short) angleDelta;
            // Advances using the previous segment's heading: the sine gives the x step and the
            // sine of angle + 90 gives the y step.
            short sAngle =
                trackAngles[segmentIndex -
                                                1];
            float dx =
                MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
            float dz =
                MathUtil.lookupSin(sAngle + 90, 1024) / 1024.0F;
            x += dx * segmentLength;
            y += dz * segmentLength;
            this.trackX[segmentIndex] = x;
            trackY[segmentIndex] = y;
        }
        // A 9-tap box filter over i-4..i+4 that counts only in-range taps. The centre tap always
        // counts, so weightSum is at least 1; at i = 0, taps 0..4 give a weightSum of 5.
        for (int i = 0; i < segmentCount; i++) {
            int kernelRadius = i - 4;
            int tiltSum = 0;
            int weightSum = 0;
            for (int k = 0; k < 9; k++) {
                if (kernelRadius >= 0 && kernelRadius < segmentCount) {
                    tiltSum += trackTilts[kernelRadius];
                    weightSum++;
                }
                kernelRadius++;
            }
            smoothTilts[i] = (short) (tiltSum / weightSum);
        }
        // The smoothed tilts replace the raw ones read by drawCar() and applyTrackTransform().
        System.arraycopy(smoothTilts, 0, trackTilts, 0, segmentCount);
    }

    /**
     * Builds the strips joining each slice in a range to the next one.
     *
     * @param firstSlice first slice (inclusive)
     * @param endSlice end slice (exclusive)
     * @return TriangleStripArray covering the slices of the range
     */
    private static TriangleStripArray buildStrips(int firstSlice, int endSlice) {
        // Each slice adds 28 indices in four strips. One 4-index strip covers points 1, 5 and 6
        // inside ring i; three 8-index strips join the point triples (1,0,2), (4,3,5) and (7,6,8)
        // of ring i to ring i+1. For (0, 6) this makes 168 indices in 24 strips, and the highest
        // index is 45 + 8 + 9 = 62, the last of 63 vertices.
        Vector strip = new Vector();
        Vector stripLengths = new Vector();
        for (int i = firstSlice; i < endSlice; i++) {
            // Each slice i uses ring i and ring i+1 (offset + count), so endSlice may be at most
            // 6 with the seven-ring vertex buffers.
            int offset = i * vertexCount;
            int count =
                vertexCount;
            strip.addElement(new Integer(offset + 1));
            strip.addElement(new Integer(offset + 5));
            strip.addElement(new Integer(offset + 6));
            strip.addElement(new Integer(offset + 1));
            stripLengths.addElement(new Integer(4));
            strip.addElement(new Integer(offset + 1));
            strip.addElement(new Integer(offset + 1 + count));
            strip.addElement(new Integer(offset + 0));
            strip.addElement(new Integer(offset + 0 + count));
            strip.addElement(new Integer(offset + 2));
            strip.addElement(new Integer(offset + 2 + count));
            strip.addElement(new Integer(offset + 1));
            strip.addElement(new Integer(offset + 1 + count));
            stripLengths.addElement(new Integer(8));
            strip.addElement(new Integer(offset + 4));
            strip.addElement(new Integer(offset + 4 + count));
            strip.addElement(new Integer(offset + 3));
            strip.addElement(new Integer(offset + 3 + count));
            strip.addElement(new Integer(offset + 5));
            strip.addElement(new Integer(offset + 5 + count));
            strip.addElement(new Integer(offset + 4));
            strip.addElement(new Integer(offset + 4 + count));
            stripLengths.addElement(new Integer(8));
            strip.addElement(new Integer(offset + 7));
            strip.addElement(new Integer(offset + 7 + count));
            strip.addElement(new Integer(offset + 6));
            strip.addElement(new Integer(offset + 6 + count));
            strip.addElement(new Integer(offset + 8));
            strip.addElement(new Integer(offset + 8 + count));
            strip.addElement(new Integer(offset + 7));
            strip.addElement(new Integer(offset + 7 + count));
            stripLengths.addElement(new Integer(8));
        }
        // The Integer vectors are unpacked into the int arrays that TriangleStripArray takes.
        int[] stripIndices = new int[strip.size()];
        int[] lengths = new int[stripLengths.size()];
        for (int j = 0; j < stripIndices.length; j++) {
            stripIndices[j] = ((Integer) strip.elementAt(j)).intValue();
        }
        for (int j = 0; j < lengths.length; j++) {
            lengths[j] = ((Integer) stripLengths.elementAt(j)).intValue();
        }
        return new TriangleStripArray(stripIndices, lengths);
    }

    /** Allocates the vertex and index buffers for the track segment groups. */
    private void allocateBuffers() {
        // bufferIndices stays 0 for groups that computeBounds() never fills.
        bufferIndices = new byte[76];
        vertexBuffers = new VertexBuffer[76];
        positionArrays = new VertexArray[76];
        colorArrays = new VertexArray[76];
        appearance = new Appearance();
        Fog fog;
        (fog = new Fog()).setMode(81);
        fog.setColor(0x808080);
        fog.setLinear(3750F, 5000F);
        appearance.setFog(fog);
        int numbers = vertexCount * 7;
        for (int i = 0; i < 76; i++) {
            vertexBuffers[i] = new VertexBuffer();
            // Positions use 3 components of 2 bytes (shorts) and colours 3 components of 1 byte,
            // one pair of arrays per group.
            positionArrays[i] = new VertexArray(numbers,
                                                        3, 2);
            colorArrays[i] = new VertexArray(numbers,
                                                     3, 1);
            // The default colour applies only while no colour array is set; computeBounds() sets
            // one for each group it builds.
            vertexBuffers[i].setDefaultColor(0xff0000);
        }
        // The table follows countBits(). Entries 0..5 skip the first k slices, entries 7..12 drop
        // the last k - 7 slices, and entry 6 (all six slices flagged) draws nothing.
        indexBuffers = new IndexBuffer[14];
        indexBuffers[0] = buildStrips(0, 6);
        indexBuffers[1] = buildStrips(1, 6);
        indexBuffers[2] = buildStrips(2, 6);
        indexBuffers[3] = buildStrips(3, 6);
        indexBuffers[4] = buildStrips(4, 6);
        indexBuffers[5] = buildStrips(5, 6);
        indexBuffers[6] = null;
        indexBuffers[7] = buildStrips(0, 6);
        indexBuffers[8] = buildStrips(0, 5);
        indexBuffers[9] = buildStrips(0, 4);
        indexBuffers[10] = buildStrips(0, 3);
        indexBuffers[11] = buildStrips(0, 2);
        indexBuffers[12] = buildStrips(0, 1);
        indexBuffers[13] = null;
    }

    // =================== Per-Frame Update ===================

    /**
     * Advances simulation by the given time delta.
     * Drives particle physics and camera state at a fixed 20ms timestep.
     */
    public final void advance(int deltaMs) {
        // Clamping to 0..100 caps catch-up at four steps: a value of 100 runs steps at 100, 80, 60
        // and 40 and leaves 20, since the loop needs strictly more than 20. Requires an attached
        // car.
        stepAccum += deltaMs;
        stepAccum =
            Math.min(stepAccum, 100);
        stepAccum =
            Math.max(stepAccum, 0);
        while (stepAccum > 20) {
            updateParticles();
            easeCamera();
            modeTime += 20;
            stepAccum -= 20;
            // A speed above 24576 builds smoke by 0.02 per step, reaching 1 after 50 steps (one
            // second); otherwise it decays at the same rate.
            this.smokeAmount +=
                car.speed > 24576 ? 0.02F : -0.02F;
            this.smokeAmount =
                Math.max(0.0F, smokeAmount);
            this.smokeAmount =
                Math.min(1.0F, smokeAmount);

            float targetTilt = 0.0F;
            if (car.turningLeft)
                targetTilt = 0.28F;
            else if (car.turningRight)
                targetTilt = -0.28F;
            // Very small leans snap to zero before blending.
            if (Math.abs(tilt) < 0.001F)
                tilt = 0.0F;
            // Exponential ease covering 10% of the gap per step, so a steady turn settles near
            // ±0.28.
            tilt = 0.9F * tilt + 0.1F * targetTilt;
            effects.update(car.turningLeft);
        }
    }

    /** Draws the current scheme's backdrop meshes at the camera position. */
    private void drawBackdrop() {
        // Draws the layers from last to first. The backdrop is centred on the last camera position
        // and lifted by baseHeights, so it moves with the camera; null layers are skipped.
        for (int i = trackNodes[colorScheme].length - 1; i >= 0;
                i--) {
            MeshNode overlay;
            if ((overlay = trackNodes[colorScheme][i]) != null) {
                overlay.setIdentity();
                overlay.postTranslate(camX, camY, camZ + baseHeights[colorScheme]);
                overlay.postRotate(0.25F, 1.0F, 0.0F, 0.0F);
                overlay.draw();
            }
        }
    }

    /**
     * Renders a single frame of the track and car to the screen.
     */
    public final void render(Graphics g) {
        // updateCamera() runs first because it clears focusOverride and may then set focusIndex.
        updateCamera();

        int centerIndex;
        centerIndex = car.segments[0];
        if (focusOverride)
            centerIndex = focusIndex;
        // Any exception skips the rest of the frame, and the finally block still closes it with
        // endFrame().
        try {
            Scene3D.beginFrame(g);
            // The backdrop ignores depth, so it must be drawn before the track and car.
            drawBackdrop();
            renderSegments(centerIndex, true);
            drawCar();
            placeNodes();
        } catch (Exception ex) {
            return;
        } finally {
            Scene3D.endFrame(g);
        }
    }

    /** Eases the orbit angle toward a speed-dependent target and follows the heading ahead. */
    private void easeCamera() {
        // The target distance falls with speed and never goes below 30: at 24576 it is 90 - 54 =
        // 36, and from 26624 upward it is 30. The two values ease by 5% and 10% per step. Reads
        // the segment two past the car, so car.segments[0] + 2 must be a valid index.
        float targetDistance =
            Math.max(30.0F,
                     90.0F -
                     9.0F * car.speed / 4096.0F);
        camDistance = camDistance * 0.95F + 0.05F * targetDistance;
        camPitch =
            camPitch * 0.9F -
            0.1F * trackAngles[car.segments[0] + 2];
    }


    /** Returns no extra camera distance. */
    private static float noOffset() {
        return 0.0F;
    }

    /** Updates the camera for cinematic transitions, orbiting, and fly-throughs. */
    private void updateCamera() {
        // Phases without a case leave the camera where it was.
        focusOverride = false;
        switch (RaceState.phase) {
        case 0:
            // Phase 0 opening: t runs 0..1 over 3000 ms. The angle eases quadratically toward 90,
            // the distance linearly toward 2400, and height and shift linearly to 0. For scheme 1
            // at t = 0.5: angle 56.25, distance 1700, height 400, shift 100.
            float t =
                RaceState.phaseTime /
                3000.0F;
            float startDistance = camDistances[colorScheme];
            float startAngle = camAngles[colorScheme];
            orbitCamera(startAngle + (90.0F - startAngle) * t * t,
                        startDistance + t * (2400.0F - startDistance),
                        camHeights[colorScheme] * (1.0F - t),
                        camForwards[colorScheme] * (1.0F - t));
            return;
        case 1:
            // Phase 1 passes the eased camDistance as orbitCamera()'s angle argument, with a
            // distance of 2400.
            orbitCamera(camDistance, 2400.0F + noOffset(),
                        0.0F, 0.0F);
            return;
        case 2:
            int segmentIndex;
            // Clamped to the last segment before indexing segmentTypes.
            if ((segmentIndex =
                        this.car.segments[0]) >= Track.length) {
                segmentIndex =
                    Track.length - 1;
            }
            byte trackType =
                Track.segmentTypes[segmentIndex];
            // After 1200 ms in a mode, type 3 segments force mode 3 and hold it while they last.
            // Otherwise a random mode 0..2 is picked every 2400 ms: (rand & 0x1ff) >> 5 is 0..15,
            // then % 3.
            if (modeTime > 1200 && trackType == 3) {
                if (cameraMode != 3)
                    setCameraMode(3);
            } else if (modeTime > 2400)
                setCameraMode(((MathUtil.random() & 0x1ff) >> 5)
                              % 3);
            updateChaseCamera();
            return;
        case 3:
            updateChaseCamera();
            return;
        case 4:
            // Phase 4: the follow camera on segment 0x26 (38) for the first 6000 ms, then mode 3
            // until 8000 ms, then mode 1.
            if (RaceState.phaseTime < 6000) {
                followCamera(0x26, RaceState.phaseTime);
                return;
            }
            if (RaceState.phaseTime < 8000) {
                if (cameraMode != 3)
                    setCameraMode(3);
                updateChaseCamera();
            } else {
                if (cameraMode != 1)
                    setCameraMode(1);
                updateChaseCamera();
            }
            return;
        }
    }

    private void followCamera(int segment, int time) {
        // Camera placed ahead of the segment, looking back at it while descending
        int elapsed = Math.max(0, time - 2000);
        short sAngle = trackAngles[segment];
        float dx =
            MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
        float dy =
            MathUtil.lookupSin(sAngle + 90, 1024) / 1024.0F;
        float perpDist = 1000.0F;
        float zOffset = 2000 - elapsed;
        zOffset = Math.max(zOffset, 0.0F);
        float posX =
            trackX[segment] + dx * perpDist;
        float posY =
            trackY[segment] + dy * perpDist;
        float posZ = -Track.heights[segment] * 0.001953125F +
                                   zOffset / 2.0F;
        Scene3D.setCameraOrientation(
            posX, posY, posZ, -dx, -dy, 0.0F, 0.0F, 0.0F, 1.0F);
        camX = posX;
        camY = posY;
        camZ = posZ;
        // Makes render() centre the track draw on this segment instead of on the car.
        focusOverride = true;
        focusIndex = segment;
    }

    /** Updates the chase camera, orbiting around the player car. */
    private void updateChaseCamera() {
        // Mode 0 places the camera 1200 to the side at car height; mode 3 places it 300 to the
        // side with 2000 subtracted from z. Modes 1 and 2 orbit the car instead, mode 2 falling
        // into default's return.
        float distance = 1200.0F;
        float height = 0.0F;
        switch (cameraMode) {
        case 0:
            break;
        case 1:
            orbitCamera(95.0F, 1300.0F, 40.0F, 0.0F);
            return;
        case 2:
            orbitCamera(45.0F, 2000.0F, 40.0F, 0.0F);
        default:
            return;
        case 3:
            distance = 300.0F;
            height = 2000.0F;
            break;
        }
        short sAngle = this.trackAngles[chaseIndex];
        float dx =
            MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
        float dy =
            MathUtil.lookupSin(sAngle + 90, 1024) / 1024.0F;
        // The side offset runs along (dy, -dx), across the chase segment's heading. Because
        // chaseIndex stays fixed until the mode changes, the car drives past the camera.
        float camX = this.trackX[chaseIndex];
        float x =
            camX + dy * distance;
        float camY = trackY[chaseIndex];
        float y =
            camY - dx *
            distance;
        float camZ =
            -Track.heights[chaseIndex] * 0.001953125F - height;
        int carSegment = car.segments[0];
        sAngle = trackAngles[carSegment];
        dx =
            MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
        dy =
            MathUtil.lookupSin(sAngle + 90, 1024) / 1024.0F;
        // The car point uses the same segment-relative placement as the particles and pieces.
        float carX =
            car.position * 0.001953125F - Track
                                          .positions[carSegment] *
                                                           0.001953125F;
        float carXOffset =
            trackX[carSegment] + dx * carX;
        float carYOffset =
            trackY[carSegment] + dy * carX;
        float carZ =
            -car.height * 0.001953125F;
        // Mode 0 matches the camera height to the car.
        if (cameraMode == 0)
            camZ = carZ
                                                          ;
        float camToCarX =
            carXOffset - x;
        float camToCarY =
            carYOffset - y;
        float camToCarZ =
            carZ -
                                   camZ;
        // The view direction runs from the camera straight to the car.
        Scene3D.setCameraOrientation(
            x, y, camZ, camToCarX, camToCarY,
            camToCarZ, 0.0F, 0.0F, 1.0F);
        this.camX = x;
        this.camY = y;
        this.camZ = camZ;
        if (Math.abs(camToCarX) < 0.05F)
            camToCarX = 0.0F;

        if (Math.abs(camToCarY) < 0.05F)
            camToCarY = 0.0F;

        Math.sqrt(camToCarX * camToCarX +
                  camToCarY * camToCarY);
    }

    /** Positions the camera behind the player car at the given angle and distance. */
    private void orbitCamera(float angleDeg, float distance,
                             float height, float zShift) {
        // angleDeg plus camPitch becomes a heading (-sin, cos). The camera sits distance back
        // along it, at car height plus height, and looks along it with a 0.1 z component; at angle
        // 0 it sits distance behind in -y. zShift is added to the car's y, not to its z.
        int carSegment;
        carSegment = car.segments[0];
        short sAngle = trackAngles[carSegment];
        float dx =
            MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
        float dy =
            MathUtil.lookupSin(sAngle + 90, 1024) /
            1024.0F;
        float xOffset = car.position * 0.001953125F - Track
                        .positions[carSegment] * 0.001953125F;
        float carX = trackX[carSegment] + dx * xOffset;
        float carY =
            trackY[carSegment] + dy * xOffset +
            zShift;
        float carZ = -car.height * 0.001953125F +
                                   height;
        double angle =
            3.141592653589793 * (angleDeg + camPitch) / 180.0;
        float camDirX =
            -(float) Math.sin(angle);
        float camDirY = (float) Math.cos(angle);
        float x = carX - distance * camDirX;
        float y = carY - distance * camDirY;
        float z = carZ;
        Scene3D.setCameraOrientation(x, y, z,
                                     camDirX, camDirY, 0.1F, 0.0F, 0.0F,
                                     1.0F);
        camX = x;
        camY = y;
        camZ = z;
    }

    /** Positions and shows the car nodes, then renders the scene. */
    private void drawCar() {
        // Trail view: the scheme-0 chassis is drawn at each trail point {position, height,
        // segment}, and only the first piece is shown afterwards.
        if (showTrail) {
            for (int i = 0; i < car.trailPoints.length; i++) {
                int seg =
                    this.car.trailPoints[i][2];
                short sAngle = trackAngles[seg];
                float dx =
                    MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
                float dy =
                    MathUtil.lookupSin(sAngle + 90, 1024) /
                    1024.0F;
                float xOffset =
                    car.trailPoints[i][0] * 0.001953125F -
                    Track.positions[seg] *
                                     0.001953125F;
                float x = trackX[seg] + dx * xOffset;
                float y = trackY[seg] + dy * xOffset;
                float z =
                    -car.trailPoints[i][1] * 0.001953125F;
                chassisNodes[0].setIdentity();
                chassisNodes[0]
                .postTranslate(
                    x, y, z);
                chassisNodes[0].draw();
            }
        }

        int pieceCount = car.pieceCount;
        if (showTrail)
            pieceCount = 1;
        // All four pieces are hidden first, so pieces beyond pieceCount vanish; pieceCount must
        // not exceed 4.
        for (int i = 0; i < pieceNodes.length; i++) {
            pieceNodes[i].hide();
            overlayNodes[i].hide();
            upperOverlayNodes[i]
            .hide();
        }

        // Overlay lift derived from car.lift: a lift of 20 gives 35.
        float trailLift =
            35.0F * car.lift / 20.0F;
        for (int i = 0; i < pieceCount; i++) {
            int seg =
                car.segments[i];
            short sAngle = trackAngles[seg];
            float dx =
                MathUtil.lookupSin(sAngle, 1024) / 1024.0F;
            float dy =
                MathUtil.lookupSin(sAngle + 90, 1024) /
                1024.0F;
            float xOffset =
                car.piecePositions[i] * 0.001953125F -
                Track.positions[seg]
                                        * 0.001953125F;
            float pieceX = trackX[seg] + dx * xOffset;
            float pieceY = trackY[seg] + dy * xOffset;
            float pieceZ =
                -car.pieceHeights[i] * 0.001953125F;
            MeshNode pieceNode;
            (pieceNode = pieceNodes[i]).setIdentity();
            pieceNode.setIdentity();
            pieceNode.postTranslate(pieceX, pieceY, pieceZ);
            // Heading, pitch and track tilt are multiplied by 1/360 (0.0027777778) before
            // rotating, in the same order applyTrackTransform() uses.
            pieceNode.postRotate(
                sAngle * 0.0027777778F, 0.0F, 0.0F, -1.0F);
            pieceNode.postRotate(
                car.piecePitch[i] * 0.0027777778F, 1.0F, 0.0F, 0.0F);
            pieceNode.postRotate(
                trackTilts[seg] * 0.0027777778F, 0.0F, 1.0F, 0.0F);
            // The lean eased in advance() is applied on top of the track pose.
            effects.applyTilt(pieceNode, 0.0F, tilt);
            pieceNode.show();
            pieceNode.applyTransform();
            effects.follow(pieceNode);
            // Smoke sparks come only from the last piece node, and only when the car is active.
            if (i == pieceCount - 1 && this.smokeAmount > 0.05F &&
                    !car.isInactive()) {
                effects.setSmoke(this.smokeAmount);
                // Four corner points in the piece's local frame, x ±75 at y -95 and z 13 or 115.
                // They are transformed to world coordinates and each is passed on as a spark with
                // the heading and pitch.
                float[] sparkVertices = {
                    -75.0F, -95.0F, 13.0F, 1.0F,
                    75.0F, -95.0F, 13.0F, 1.0F,
                    -75.0F, -95.0F, 115.0F, 1.0F,
                    75.0F, -95.0F, 115.0F,
                    1.0F
                };
                pieceNode.transformPoints(sparkVertices);
                for (int k = 0; k < sparkVertices.length;
                        k += 4) {
                    effects.addSpark(
                        sparkVertices[k + 0], sparkVertices[k + 1],
                        sparkVertices[k + 2], sAngle,
                        car.piecePitch[i]);
                }
            }
            // Overlays appear only for pieces with a trail, riding 65 + lift above the piece as
            // its children. The upper overlay appears once the lift exceeds 5 (car.lift above
            // about 2.86), at 65 + 1.5 × lift.
            if (car.trailLengths[i] > 0) {
                MeshNode overlay = overlayNodes[i];
                pieceNode.addChild(overlay);
                overlay.postTranslate(0.0F, 0.0F, 65.0F + trailLift);
                overlay.show();
                overlay.applyTransform();
                if (trailLift > 5.0F) {
                    MeshNode upperOverlay = upperOverlayNodes[i];
                    pieceNode.addChild(upperOverlay);
                    upperOverlay.postTranslate(
                        0.0F,
                        0.0F,
                        65.0F +
                        1.5F *
                        trailLift);
                    upperOverlay.show();
                    upperOverlay.applyTransform();
                }
            }
        }

        // Draws the scene graph of piece and overlay nodes after their transforms are set; the
        // particles are drawn after this.
        Scene3D.render();
    }

    /** Sets the transform to the segment's position and orientation. */
    private void applyTrackTransform(Transform trackTransform, int index) {
        // translate(x, y, -z), then heading about -Z, bank about X, tilt about Y
        float hx = trackX[index];
        float hy = trackY[index];
        // Height is negated into z, as in every other placement.
        float hz = Track.heights[index] * 0.001953125F;
        float segmentBank = Track.tilts[index];
        trackTransform.setIdentity();
        trackTransform.postTranslate(hx, hy, -hz);
        // Transform.postRotate takes degrees, so the raw heading and tilts go in unscaled here,
        // while drawCar() scales the same values by 1/360 for its MeshNode calls.
        trackTransform.postRotate(trackAngles[index],
                                  0.0F, 0.0F, -1.0F);
        trackTransform.postRotate(segmentBank, 1.0F, 0.0F, 0.0F);
        trackTransform.postRotate(trackTilts[index], 0.0F, 1.0F, 0.0F);
    }

    /** Computes per-vertex directional shading factor via dot product clamping. */
    private static float shade(float nx, float ny, float nz) {
        // Light comes from direction (-0.707, 0, 0.707): the dot product is clamped and mapped to
        // 0.3..0.993. A normal of (0, 0, 1) gives 0.707 and a factor of 0.795. The 0.99 cap keeps
        // 255 × 0.993 ≈ 253 below 256.
        float light =
            -nx * 0.707F - ny * 0.0F - nz * -0.707F;
        light = Math.max(0.0F, light);
        light = Math.min(0.99F, light);
        return 0.3F + light * 0.7F;
    }

    /**
     * Rebuilds the track geometry from the current track data.
     */
    public final void rebuild() {
        // Needs the data from buildTrack() and the colour already set, since colours are baked
        // into each group here. reset() at the end also reads car when one is attached.
        initialized = false;
        resetCounters();
        Transform trackTransform;
        (trackTransform = new Transform()).setIdentity();
        // Slices feed groups of six, and each group's buffer is finished only when the next
        // group's first slice arrives.
        for (int segments = 0; segments < Track.length; segments++) {
            applyTrackTransform(trackTransform, segments);
            addTrackSlice(trackTransform, segments);
        }
        computeRanges();
        reset();
    }

    /**
     * Picks the strip set for a group from its slice flags.
     *
     * @param flags one bit per slice of the group
     * @return index into the index buffers
     */
    private static int countBits(int flags) {
        // Counts the low six bits. If bit 0 (the first slice) is set, it returns that count
        // (1..6); otherwise it returns the count plus 7. Flags 0 give 7, all six slices; flags 3
        // give 2, skipping two leading slices; flags 48 give 9, dropping two trailing slices.
        // Trimming works by count alone, from the start when slice 0 is flagged and from the end
        // otherwise.
        int x = flags;
        int groupSum = 0;
        for (int i = 0; i < 6; i++) {
            groupSum += x & 1;
            x >>= 1;
        }
        if ((flags & 1) == 1)
            return groupSum;
        else
            return groupSum + 6 + 1;
    }

    /** Computes AABB bounds for the current vertex group and quantizes for rendering. */
    private void computeBounds() {
        // Finishes group groupCount - 1 while its rings 0..5 and ring 6 are still in the buffers,
        // before the next slice overwrites ring 0 and faceFlags bit 0. On the very first slice no
        // group is complete, so it returns early.
        int groupIndex;
        if ((groupIndex = groupCount - 1) < 0)
            return;
        int countKey = countBits(faceFlags);
        float minX = 1e9f, minY = 1e9f, minZ = 1e9f;
        float maxX = -1e9f, maxY = -1e9f, maxZ = -1e9f;
        // Scans all seven rings of the buffer, including the closing ring copied in by
        // addTrackSlice().
        for (int i = 0; i < vertexPositions.length; i += 3) {
            float vx = vertexPositions[i + 0];
            float vy = vertexPositions[i + 1];
            float vz = vertexPositions[i + 2];
            minX = Math.min(minX, vx);
            minY = Math.min(minY, vy);
            minZ = Math.min(minZ, vz);
            maxX = Math.max(maxX, vx);
            maxY = Math.max(maxY, vy);
            maxZ = Math.max(maxZ, vz);
        }
        float extentX = maxX - minX;
        float extentY = maxY - minY;
        float extentZ = maxZ - minZ;
        float centerX = (maxX + minX) * 0.5F;
        float centerY = (maxY + minY) * 0.5F;
        float centerZ = (maxZ + minZ) * 0.5F;
        int boundIndex = groupIndex * 3;
        boundCenters[boundIndex + 0] = centerX;
        boundCenters[boundIndex + 1] = centerY;
        boundCenters[boundIndex + 2] = centerZ;
        boundMins[boundIndex + 0] = minX;
        boundMins[boundIndex + 1] = minY;
        boundMins[boundIndex + 2] = minZ;
        boundMaxs[boundIndex + 0] = maxX;
        boundMaxs[boundIndex + 1] = maxY;
        boundMaxs[boundIndex + 2] = maxZ;
        // Scale so the largest extent spans 64000 units, keeping offsets from the
        // centre inside the 16-bit short range.
        float quantScale = 64000.0F / Math.max(extentX, Math.max(extentY,
                                               extentZ));
        bufferIndices[groupIndex] = (byte) countKey;
        VertexBuffer vertexBuffer = vertexBuffers[groupIndex];
        VertexArray positionArray = positionArrays[groupIndex];
        VertexArray colorArray = colorArrays[groupIndex];
        for (int i = 0; i < vertexPositions.length; i += 3) {
            // A largest extent of 1000 gives a scale of 64, so a point 500 from the centre maps to
            // 32000.
            float dx = vertexPositions[i + 0] - centerX;
            float dy = vertexPositions[i + 1] - centerY;
            float dz = vertexPositions[i + 2] - centerZ;
            quantizedPositions[i + 0] =
                (short) (dx * quantScale);
            quantizedPositions[i + 1] =
                (short) (dy * quantScale);
            quantizedPositions[i + 2] =
                (short) (dz * quantScale);
        }
        positionArray.set(
            0,
            quantizedPositions.length / 3,
            quantizedPositions);
        colorArray.set(0, packedColors.length / 3,
                       packedColors);
        // The scale 1/quantScale and the bias at the centre restore the original coordinates at
        // draw time.
        vertexBuffer.setPositions(positionArray, 1.0F / quantScale,
                                  new float[]{
                                      centerX, centerY, centerZ
                                  });
        vertexBuffer.setColors(colorArray);
        // Groups 0..groupCount-1 now hold data.
        builtCount = groupCount;
    }

    /** Resets track building counters for a new track. */
    private void resetCounters() {
        sliceIndex = 0;
        groupCount = 0;
        builtCount = 0;
    }

    /** Adds one segment's cross-section to the current group with per-vertex lighting. */
    private void addTrackSlice(Transform trackTransform, int index) {
        // A blocked segment sets this slice's bit in faceFlags, which decides which strips of the
        // group are drawn.
        boolean surfaceFlag = Track.isBlocked(index);

        System.arraycopy(
            sliceVertices, 0, tempVertices, 0, sliceVertices.length);
        System.arraycopy(
            sliceNormals, 0, tempNormals, 0, sliceNormals.length);
        // Points with w = 1 receive the translation; normals with w = 0 receive only the rotation.
        trackTransform.transform(tempVertices);
        trackTransform.transform(tempNormals);
        for (int v = 0; v < vertexCount; v++) {
            int cOff = v * 3;
            int nOff = v * 4;
            float lightFactor =
                shade(
                    tempNormals[nOff + 0],
                    tempNormals[nOff + 1],
                    tempNormals[nOff + 2]);
            byte red =
                (byte) (colorRed * lightFactor);
            byte green =
                (byte) (colorGreen * lightFactor);
            byte blue =
                (byte) (colorBlue * lightFactor);
            vertexColors[cOff + 0] = red;
            vertexColors[cOff + 1] = green;
            vertexColors[cOff + 2] = blue;
        }
        if (sliceIndex == 0) {
            // The first slice of a new group also closes the previous one.
            for (int v = 0; v < vertexCount; v++) {
                // Ring 6 starts at vertex 54, which is float 162.
                int pOff = (vertexCount * 6 + v) *
                                       3;
                int nOff = v * 4;
                int cOff = v * 3;
                vertexPositions[pOff + 0] =
                    tempVertices[nOff + 0];
                vertexPositions[pOff + 1] =
                    tempVertices[nOff + 1];
                vertexPositions[pOff + 2] =
                    tempVertices[nOff + 2];
                packedColors[pOff + 0] =
                    vertexColors[cOff + 0];
                packedColors[pOff + 1] =
                    vertexColors[cOff + 1];
                packedColors[pOff + 2] =
                    vertexColors[cOff + 2];
            }
            computeBounds();
        }
        int segSlice = 1 << sliceIndex;
        // The bit is cleared before it is set because faceFlags is never zeroed between groups.
        faceFlags &= ~segSlice;
        if (surfaceFlag) {
            faceFlags |= segSlice;
        }
        for (int v = 0; v < vertexCount; v++) {
            // Ring sliceIndex starts at float sliceIndex × 27.
            int pOff = sliceIndex * vertexCount *
                                   3 +
                                   v * 3;
            int nOff = v * 4;
            int cOff = v * 3;
            vertexPositions[pOff + 0] =
                tempVertices[nOff + 0];
            vertexPositions[pOff + 1] =
                tempVertices[nOff + 1];
            vertexPositions[pOff + 2] =
                tempVertices[nOff + 2];
            packedColors[pOff + 0] = vertexColors[cOff + 0];
            packedColors[pOff + 1] = vertexColors[cOff + 1];
            packedColors[pOff + 2] = vertexColors[cOff + 2];
        }
        sliceIndex++;
        // Six slices close a group: groupCount counts it now, and computeBounds() stores it when
        // the next slice arrives.
        if (sliceIndex == 6) {
            groupCount++;
            sliceIndex = 0;
        }
    }

    /** Computes the visible group range for each group based on proximity. */
    private void computeRanges() {
        fillRanges();
    }

    /** Clamps a segment index to the range usable for rendering. */
    private int clampSegment(int segment) {
        // Keeps at least six segments at or after the result. With 100 segments, 120 becomes 94
        // (tile 15) and -3 becomes 0.
        return Math.min(Math.max(segment, 0),
                        segmentCount - 6);
    }

    /** Returns true if two segments are within render range. */
    private static boolean isNear(int a, int b) {
        float dist;
        // The test accepts position differences above -1500 and below 3500, because 1000 is
        // subtracted before the ±2500 check, and height differences under 3437, both after
        // dividing by 512.
        dist = (Track.positions[a] - Track.positions[b]) * 0.001953125F -
               1000.0F;
        float dHeight =
            (Track.heights[a] -
             Track.heights[b]) * 0.001953125F;
        if (Math.abs(dist) < 2500.0F && Math.abs(dHeight) < 3437.0F)
            return true;
        else
            return false;
    }

    /** Computes the tile index range of nearby segments in a direction. */
    private int findSpan(int tileGroup, int step) {
        // Steps six segments at a time from the group start, continuing while the current group
        // start is near the origin group and the next group stays within 0..builtCount-1. The
        // first group that fails isNear is still returned, so the span reaches one group beyond
        // the near ones.
        int segIndex = tileGroup * 6;
        int segStep = step * 6;
        while (true) {
            if (!isNear(segIndex, tileGroup * 6) ||
                    segIndex + segStep < 0 ||
                    (segIndex + segStep) / 6 >= builtCount) {

                break;
            }
            segIndex += segStep;
        }
        return segIndex / 6;
    }

    /** Fills every per-group range via directional expansion. */
    private void fillRanges() {
        for (int n = 0; n < builtCount; n++) {
            int firstGroup = findSpan(n, -1);
            int lastGroup = findSpan(n, 1);
            rangeStarts[n] =

                (short) firstGroup;
            // rangeEnds is exclusive, so renderSegments() draws first..last inclusive.
            rangeEnds[n] =
                (short) (lastGroup + 1);
        }
    }

    /** Resets camera state to defaults for a new track. */
    private void reset() {
        // Called from rebuild() and attachCar(); mode 2 also sets the chase index through
        // setCameraMode().
        camDistance = 80.0F;
        camPitch = 0.0F;
        stepAccum = 0;
        setCameraMode(2);
        this.smokeAmount = 0.0F;
        tilt = 0.0F;
    }

    /** Switches to chase camera mode 1. */
    public final void setChaseMode() {
        setCameraMode(1);
    }

    /**
     * @param mode camera mode (0-3)
     */
    private void setCameraMode(int mode) {
        // Without a car, the chase index starts at 7.
        chaseIndex = (car != null ? car.segments[0] : 0) + 7;
        chaseIndex =
            Math.min(chaseIndex, segmentCount - 1);
        cameraMode = mode;
        modeTime = 0;
    }

    /** Renders all visible track meshes within a segment range. */
    private void renderSegments(int segment, boolean drawDecals) {
        // The clamped segment selects a tile whose stored range lists the groups to draw.
        int segIdx = clampSegment(segment);
        int tileIdx = segIdx / 6;
        short rangeStart = rangeStarts[tileIdx];
        short endIndex = rangeEnds[tileIdx];
        for (int j = rangeStart; j < endIndex; j++) {
            IndexBuffer indexBuffer;
            // A null strip set (all six slices flagged) skips the geometry, but the group's decals
            // are still drawn.
            if ((indexBuffer = indexBuffers[bufferIndices[j]]) !=
                    null) {
                // Immediate-mode render of the group's geometry.
                Scene3D.getRenderer().render(
                    vertexBuffers[j], indexBuffer,
                    appearance, null);
            }
            MeshNode[] decals =
                decalNodes[j];
            if (drawDecals && decals != null) {
                for (int k = 0; k < decals.length; k++) {
                    decals[k].draw();
                }
            }
        }
    }

    /** One-time startup setup. */
    public final void start() {
        // Only the first call after construction, a rebuild or stop() builds the menu track; later
        // calls change nothing.
        if (!initialized) {
            // Initial colour until setColorScheme() is called.
            colorRed = 111;
            colorGreen = 175;
            colorBlue = 255;
            Track.attach(31, this);
            rebuild();
        }
        initialized = true;
    }

    /**
     * Paints the view behind a menu: the race as it stands while a car is attached, otherwise the
     * fly-through of the menu track.
     */
    public final void paint(Graphics g) {
        // With a car attached, the race view is drawn; otherwise the menu fly-through.
        if (car != null) {
            render(g);
            return;
        }
        start();
        renderIntro(g);
    }

    /** Lets the car go, so that the menus fly along the menu track again. */
    public final void stop() {
        // Clearing initialized makes the next paint() rebuild the menu track through start().
        car = null;
        initialized = false;
    }

    public final void release() {
        releaseTrack();
    }

    /**
     * t = 0 gives a and t = 1 gives b; for example lerp(2, 6, 0.25) is 3.
     */
    private static final float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Renders a fly-through frame along the track.
     *
     * @param g target graphics
     */
    public final void renderIntro(Graphics g) {
        // Needs at least six segments so that segment + 4 stays in range.
        if (!initialized || segmentCount <= 5)
            return;
        try {
            Scene3D.resizeViewport(
                0, 0, Arcade.ArcadeCanvas.getScreenWidth(),
                Arcade.ArcadeCanvas.getScreenHeight());
            Scene3D.beginFrame(g);
            // Masking to 28 bits keeps the truncated millisecond count non-negative.
            int elapsed =
                (int) System.currentTimeMillis() & 0xfffffff;
            // The camera advances one segment every 64 ms, and t is the fraction within that
            // interval: at elapsed 1000, the step is 15, subPhase 40 and t 0.625. The modulus by
            // segmentCount - 4 keeps segment at most segmentCount - 5, so segment + 4 is valid.
            int cycleIndex = elapsed >> 6;
            int segment = cycleIndex % (segmentCount - 4);
            int subPhase = elapsed & 63;
            float t = subPhase / 64.0F;
            float x = lerp(trackX[segment], trackX[segment +
                                                   1],
                           t);
            float y = lerp(trackY[segment],
                                       trackY[segment + 1], t);
            float z = lerp(
                -Track.heights[segment] * 0.001953125F,
                -Track.heights[segment + 1] *
                0.001953125F, t);
            // The camera, 200 above the track, looks toward the point three to four segments
            // ahead.
            float aheadX = lerp(trackX[segment + 3], trackX[segment +
                                4],
                                t) -
                           x;

            float aheadY = lerp(trackY[segment + 3],
                                                 trackY[segment + 4],
                                                 t) - y;

            float aheadZ = lerp(
                               -Track.heights[segment + 3] *
                               0.001953125F,
                               -Track.heights[segment +
                                                              4] *
                               0.001953125F, t) - z;

            Scene3D.setCameraOrientation(
                x, y, z + 200.0F, aheadX, aheadY, aheadZ, 0.0F,
                0.0F, 1.0F);
            // Decals are not drawn during the fly-through.
            renderSegments(segment, false);
        } catch (Exception ex) {

            return;

        } finally {
            Scene3D.endFrame(g);
        }
    }

}
