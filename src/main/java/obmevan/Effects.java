package obmevan;

/**
 * The vehicle's exhaust sparks and smoke, as copies of the spark and smoke meshes in the scene,
 * and the roll of its pieces in a turn.
 */
final class Effects {
    private static final int SPARKS = 8;
    private MeshNode sparkTemplate;
    private MeshNode smokeTemplate;
    private MeshNode[] sparks = new MeshNode[SPARKS];
    private float[] sparkX = new float[SPARKS];
    private float[] sparkY = new float[SPARKS];
    private float[] sparkZ = new float[SPARKS];
    private float[] sparkVX = new float[SPARKS];
    private float[] sparkVY = new float[SPARKS];
    private float[] sparkVZ = new float[SPARKS];
    /** Unit vector to the right of the heading the spark left the vehicle with. */
    private float[] sparkSideX = new float[SPARKS];
    private float[] sparkSideY = new float[SPARKS];
    private int[] sparkLife = new int[SPARKS];
    private int nextSpark;
    private MeshNode smoke;
    private float smokeAmount;

    /** Loads the meshes itself: the renderer builds its effects before it preloads the models. */
    void load() {
        sparkTemplate = Scene3D.getMesh(252, 0, true);
        smokeTemplate = Scene3D.getMesh(253, 0, true);
    }

    /**
     * load() must run first. The copies are made once and put into each new scene by reset().
     */
    void init() {
        for (int i = 0; i < SPARKS; i++) {
            sparks[i] = sparkTemplate.copy();
        }
        smoke = smokeTemplate.copy();
    }

    /** Puts the copies into the new scene, hidden, with no spark alive. */
    void reset() {
        for (int i = 0; i < SPARKS; i++) {
            sparkLife[i] = 0;
            sparks[i].hide();
            Scene3D.addNode(sparks[i]);
        }
        smokeAmount = 0;
        smoke.hide();
        Scene3D.addNode(smoke);
    }

    /** One 20 ms step: sparks fly, fall and are thrown to the outside of a turn; smoke thins out. */
    void update(boolean turningLeft) {
        // Turning left, the outside of the turn is the spark's right side, hence the positive
        // sign.
        float outside = turningLeft ? 3.0F : -3.0F;
        for (int i = 0; i < SPARKS; i++) {
            if (sparkLife[i] <= 0) {
                sparks[i].hide();
                continue;
            }
            // Gravity of 1.2 units a step squared, pulling down z.
            sparkVZ[i] -= 1.2F;
            sparkX[i] += sparkVX[i] + outside * sparkSideX[i];
            sparkY[i] += sparkVY[i] + outside * sparkSideY[i];
            sparkZ[i] += sparkVZ[i];
            sparkLife[i] -= 20;
            // A spark lives ten steps. Its size is the life left over 200, from 0.9 after the
            // first step down to 0 on the tenth.
            float size = sparkLife[i] / 200.0F;
            MeshNode node = sparks[i];
            node.setIdentity();
            node.postTranslate(sparkX[i], sparkY[i], sparkZ[i]);
            node.postScale(size, size, size);
            node.show();
            node.applyTransform();
        }
        // Full smoke is gone after 20 steps (400 ms) unless setSmoke is called again.
        smokeAmount = Math.max(0.0F, smokeAmount - 0.05F);
        if (smokeAmount == 0.0F) {
            smoke.hide();
        }
    }

    /** Turns a piece by spin turns about its up axis, then rolls it by tilt radians. */
    void applyTilt(MeshNode node, float spin, float tilt) {
        node.postRotate(spin, 0.0F, 0.0F, 1.0F);
        // tilt is in radians; dividing by 2π gives the turns postRotate takes.
        node.postRotate(tilt / 6.2831855F, 0.0F, 1.0F, 0.0F);
    }

    /** The smoke trails behind the last piece followed, as big as the smoke amount. */
    void follow(MeshNode node) {
        node.addChild(smoke);
        // 110 units behind and 20 above the followed piece, in that piece's own space.
        smoke.postTranslate(0.0F, -110.0F, 20.0F);
        smoke.postScale(smokeAmount, smokeAmount, smokeAmount);
        smoke.applyTransform();
    }

    /** Smoke from 0 to 1; it thins out unless it is set again. */
    void setSmoke(float amount) {
        smokeAmount = amount;
        smoke.show();
    }

    /** A spark from a world point, thrown backwards from a piece heading and pitching so. */
    void addSpark(float x, float y, float z, short heading, int pitch) {
        int i = nextSpark;
        // The eight slots are reused in turn, so a ninth spark replaces the oldest.
        nextSpark = (nextSpark + 1) % SPARKS;
        // Heading in degrees: forward is (sin, cos) of it, a unit vector built from the
        // 1024-scaled table.
        float forwardX = MathUtil.lookupSin(heading, 1024) / 1024.0F;
        float forwardY = MathUtil.lookupSin(heading + 90, 1024) / 1024.0F;
        // Cosine of the pitch times 8, a whole number: the backward speed is greatest when level.
        float back = MathUtil.lookupSin(pitch + 90, 8);
        sparkX[i] = x;
        sparkY[i] = y;
        sparkZ[i] = z;
        sparkVX[i] = -back * forwardX;
        sparkVY[i] = -back * forwardY;
        // Upward speed is 4 less the sine part; nose straight up (90) gives 4 - 8 = -4.
        sparkVZ[i] = 4.0F - MathUtil.lookupSin(pitch, 8);
        sparkSideX[i] = forwardY;
        sparkSideY[i] = -forwardX;
        sparkLife[i] = 200;
    }
}
