package obmevan;

import Arcade.ArcadeCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: a vehicle of two to four linked pieces runs along the attached track by itself, the
 * pieces behind following the lead's path. The player steers it with LevelScreen.leftPressed and
 * rightPressed: on the ground into the curves, which it otherwise skids through, slowing down and
 * missing the pickups on their inside; in the air over a gap, where left turns it nose up and
 * right nose down. A landing level with the track scores each full turn as a spin (backwards) or a
 * flip (forwards); any other landing is a wipeout that stops the vehicle. Loops, boost pads,
 * pickups and clean curves score too, and tricks count more the more pieces there are. A vehicle
 * too slow falls short into a gap or off the top of a loop, which fails the race.
 *
 * The race runs in fixed 20 ms steps and records the steering of each step, so that the last run
 * can be replayed; the demo drives itself.
 */
final class Race {
    static TrackRenderer view;
    /** Three equal frames: score plate, pickup, boost. */
    static Image hudImage;
    /** 0 before the start, 1 at the start, 2 once running (a race, its replay or the demo). */
    static int raceState;
    /** The last trick done: 1 loop, 2 flip, 3 spin. */
    static int lastTrick;
    /** Of the last run: finished, every pickup, a loop, a flip or spin, no wipeout. */
    static boolean[] objectivesDone = new boolean[5];

    private static final int STEP = 20;
    /** The lead starts on this segment, so the pieces behind it stand on the track. */
    private static final int START = 8;
    /** Units between the pieces. */
    private static final int SPACING = 150;
    /** Gravity in the air and along a slope, and the engine's pull, in units a step squared. */
    private static final float GRAVITY = 0.2F;
    private static final float SLOPE_GRAVITY = 0.2F;
    private static final float ACCELERATION = 0.05F;
    /** Top speed without power, and what a boost adds, in units a step. */
    private static final int TOP_SPEED = 8;
    private static final int BOOST = 5;
    /** Degrees the vehicle turns over in a step while left or right is held in the air. */
    private static final int ROTATION = 9;
    /** The most a landing may differ from the track's pitch, in degrees. */
    private static final int LANDING = 50;
    /** How far below the lower edge of a gap the vehicle is lost. */
    private static final int FALL = 250;
    /** The slowest the vehicle can go over the top of a loop. */
    private static final float LOOP_SPEED = 4.0F;
    /**
     * 6000 steps of 20 ms make two minutes of steering that can be recorded.
     */
    private static final int MAX_STEPS = 6000;

    private static final int PICKUP_POINTS = 100;
    private static final int BOOST_POINTS = 25;
    private static final int CURVE_POINTS = 5;
    private static final int LANDING_POINTS = 50;
    private static final int LOOP_POINTS = 250;
    private static final int TRICK_POINTS = 200;
    private static final int FINISH_POINTS = 200;

    private static CarState car;
    private static int pieces;
    private static int power;

    private static int segment;
    /** Units past the start of the segment, along the track. */
    private static float along;
    /** Units a step. */
    private static float speed;
    private static boolean airborne;
    private static float airGround;
    private static float airHeight;
    private static float airGroundSpeed;
    private static float airClimb;
    private static int airSteps;
    private static int launchPitch;
    private static float gapFloor;
    /** Degrees turned over in this jump, nose up positive. */
    private static int turned;
    /** Turn the demo means to make in this jump. */
    private static int plannedTurn;
    private static int pitch;
    private static int boostTime;
    private static boolean inLoop;
    private static boolean wipeout;

    private static int score;
    private static int collected;
    private static int nextPickup;
    private static int popupPoints;
    private static int popupTime;

    private static int stepClock;
    private static int steps;
    private static byte[] inputs;
    private static int recorded;
    private static boolean replaying;
    private static boolean demo;
    private static int result;

    static void init() {
        view = new TrackRenderer();
        car = new CarState();
        inputs = new byte[MAX_STEPS];
        hudImage = ArcadeCanvas.getImage(65559);
    }

    /**
     * Loads a race in six steps: the track, its geometry, the vehicle of `pieces` pieces with an
     * engine of `power` (2 to 8) in the colours of the world, and the start.
     */
    static void loadStep(int trackId, int step, int world, int pieces, int power) {
        // restart in step 5 reads the track and places the pieces, so it runs last.
        switch (step) {
            case 0:
                Track.attach(trackId, view);
                break;
            case 1:
                view.setColorScheme(world);
                break;
            case 2:
                view.rebuild();
                break;
            case 3:
                Race.pieces = pieces;
                Race.power = power;
                car.pieceCount = Race.pieces;
                break;
            case 4:
                view.attachCar(car);
                break;
            case 5:
                restart();
                break;
        }
    }

    /** Back to the start, for a new run. */
    static void restart() {
        reset(0);
        recorded = 0;
        replaying = false;
        demo = false;
    }

    /** Runs the last run again from the start, with its steering. */
    static void startReplay() {
        reset(3);
        replaying = true;
        view.setChaseMode();
    }

    static void startDemo() {
        reset(4);
        replaying = false;
        demo = true;
    }

    private static void reset(int phase) {
        RaceState.phase = phase;
        RaceState.phaseTime = 0;
        // Replay (3) and demo (4) show as running and drive at once, with no countdown.
        raceState = Math.min(phase, 2);
        car.active = phase > 2;
        segment = START;
        along = 0.0F;
        speed = 0.0F;
        airborne = false;
        pitch = Track.tilts[START];
        boostTime = 0;
        inLoop = false;
        score = 0;
        nextPickup = 0;
        popupTime = 0;
        lastTrick = 0;
        stepClock = 0;
        steps = 0;
        result = 0;
        car.lift = 0;
        car.speed = 0;
        car.turningLeft = false;
        car.turningRight = false;
        if (phase != 3) {
            // A replay leaves the outcome of the run it shows as it was.
            collected = 0;
            wipeout = false;
            for (int i = 0; i < 5; i++) {
                objectivesDone[i] = false;
            }
        }
        // The path behind the start is laid out, so the pieces stand in a row on the track.
        int k = START;
        float at = 0.0F;
        for (int n = 0; n < car.trailPoints.length; n++) {
            // The newest point first, walking back through the ring.
            int index = (car.trailHead - n + car.trailPoints.length) % car.trailPoints.length;
            int[] point = car.trailPoints[index];
            point[0] = (int) (groundAt(k, at) * 512);
            point[1] = (int) (-heightAt(k, at) * 512);
            point[2] = k;
            car.trailPitch[index] = Track.tilts[k];
            // Each point lies 4 units further back, crossing into earlier segments as needed. The
            // 128 points reach 508 units behind the start, past the 450 that four pieces 150 apart
            // need.
            for (at -= 4.0F; at < 0.0F; at += segmentLength(k)) {
                k--;
            }
        }
        placePieces();
    }

    /** Runs the race for dt milliseconds; 0 running, 1 finished, 2 failed. */
    static int update(int dt) {
        view.advance(dt);
        stepClock += dt;
        // Leftover milliseconds carry over: 50 ms gives two steps and keeps 10. No step runs once
        // the race has a result.
        while (stepClock >= STEP && result == 0) {
            stepClock -= STEP;
            step();
        }
        return result;
    }

    private static void step() {
        RaceState.phaseTime += STEP;
        popupTime = Math.max(0, popupTime - STEP);
        switch (RaceState.phase) {
            case 0:
                // 3 s before the start, then 1 s at the start before the vehicle drives.
                if (RaceState.phaseTime >= 3000) {
                    RaceState.phase = 1;
                    RaceState.phaseTime = 0;
                    raceState = 1;
                }
                return;
            case 1:
                if (RaceState.phaseTime >= 1000) {
                    RaceState.phase = 2;
                    RaceState.phaseTime = 0;
                    raceState = 2;
                    car.active = true;
                }
                return;
            case 2:
                int input = (LevelScreen.leftPressed ? 1 : 0) | (LevelScreen.rightPressed ? 2 : 0);
                // Past MAX_STEPS the steering is no longer stored; recorded counts the steps that
                // were.
                if (steps < MAX_STEPS) {
                    inputs[steps] = (byte) input;
                    recorded = steps + 1;
                }
                drive(input);
                return;
            case 3:
                // Once the recording ends, the replay drives with no steering.
                drive(steps < recorded ? inputs[steps] : 0);
                return;
            default:
                drive(autopilot());
                return;
        }
    }

    private static void drive(int input) {
        car.turningLeft = (input & 1) != 0;
        car.turningRight = (input & 2) != 0;
        if (airborne) {
            fly(input);
        } else {
            roll(input);
        }
        boostTime = Math.max(0, boostTime - STEP);
        steps++;
        // The renderer reads speed as fixed point times 4096: 10 units a step is 40960.
        car.speed = (int) (speed * 4096);
        pushTrail();
        placePieces();
    }

    /** A step on the ground: engine, slope, curve and boost decide the speed. */
    private static void roll(int input) {
        // For example, power 4 gives a top speed of 12, or 17 during a boost.
        float top = TOP_SPEED + power + (boostTime > 0 ? BOOST : 0);
        if (speed < top) {
            // Above the top speed, 5% of the excess is lost each step, so a boost fades out
            // gently.
            speed = Math.min(top, speed + ACCELERATION);
        } else {
            speed -= (speed - top) * 0.05F;
        }
        float length = segmentLength(segment);
        // climb / length is the sine of the slope: uphill slows the vehicle, downhill speeds it
        // up.
        speed -= SLOPE_GRAVITY * climbOf(segment) / length;
        int turn = Track.angles[segment + 1] - Track.angles[segment];
        // Only the key into the curve counts. No key, the other key or both make it skid, losing
        // 0.6% of speed per degree of turn; 10 degrees costs 6% a step.
        if (turn != 0 && input != (turn > 0 ? 2 : 1)) {
            speed -= speed * 0.006F * Math.abs(turn);
        }
        // Pitch between 90 and 270 is upside down. This is tested before the floor of 1 below.
        if (Track.segmentTypes[segment] == 3 && pitch > 90 && pitch < 270 && speed < LOOP_SPEED) {
            // Too slow over the top of a loop: the vehicle falls off the track.
            fail();
            return;
        }
        // The floor of 1 keeps the vehicle moving up any slope.
        speed = Math.max(speed, 1.0F);
        car.lift = Math.max(0, car.lift - 2);
        along += speed;
        // A fast step may cross several segments. It stops at a gap, where the vehicle takes off,
        // or at the end of the race.
        while (result == 0 && !airborne && along >= segmentLength(segment)) {
            along -= segmentLength(segment);
            enter(segment + 1, input);
        }
        if (!airborne) {
            pitch = Track.tilts[segment];
        }
    }

    /** The lead reaches segment s on the ground. */
    private static void enter(int s, int input) {
        // The turn between the segment left and the one entered. Steering into it scores and keeps
        // the pickups on its inside.
        int turn = Track.angles[s] - Track.angles[s - 1];
        boolean steered = turn == 0 || input == (turn > 0 ? 2 : 1);
        if (turn != 0 && steered) {
            score += CURVE_POINTS;
        }
        // segment is left as it was; launch sets it to the gap.
        if (Track.isBlocked(s)) {
            launch(s);
            return;
        }
        segment = s;
        // Only the first segment of a pad boosts, so a run of pad segments boosts once.
        if (Track.segmentTypes[s] == 2 && Track.segmentTypes[s - 1] != 2) {
            boostTime = 1500;
            speed = Math.max(speed, TOP_SPEED + power + BOOST);
            score += BOOST_POINTS;
        }
        // The loop scores once, when the first segment past it is entered.
        if (Track.segmentTypes[s] == 3) {
            inLoop = true;
        } else if (inLoop) {
            inLoop = false;
            trick(1, LOOP_POINTS);
            setObjective(2);
        }
        // A pickup in a curve lies on its inside line: only a vehicle steered into the curve takes it.
        checkPickups(heightAt(s, 0.0F), steered);
        // The finish ends the run, and the objectives are set from what the run did.
        if (s >= Track.finish) {
            score += FINISH_POINTS;
            setObjective(0);
            if (collected == Track.pickupCount) {
                setObjective(1);
            }
            if (!wipeout) {
                setObjective(4);
            }
            car.active = false;
            result = 1;
        }
    }

    /** Leaves the track at the start of gap segment s. */
    private static void launch(int s) {
        airborne = true;
        // Track heights grow downwards, so they are negated for the up-positive airHeight.
        airGround = Track.positions[s] / 512.0F;
        airHeight = -Track.heights[s] / 512.0F;
        float length = segmentLength(s - 1);
        // The slope of the segment before the gap splits the speed into its ground and climb
        // parts.
        airGroundSpeed = speed * (Track.positions[s] - Track.positions[s - 1]) / 512.0F / length;
        airClimb = speed * climbOf(s - 1) / length;
        launchPitch = Track.tilts[s - 1];
        turned = 0;
        airSteps = 0;
        segment = s;
        int far = s;
        // far ends as the first segment past the gap.
        while (Track.isBlocked(far)) {
            far++;
        }
        // The larger down-positive height is the lower edge; the floor is FALL below it.
        gapFloor = -Math.max(Track.heights[s - 1], Track.heights[far]) / 512.0F - FALL;
        if (demo) {
            planTurn();
        }
    }

    /** A step in the air: the vehicle flies and turns over; it lands or falls. */
    private static void fly(int input) {
        // Left noses up and right noses down; both together cancel out.
        if ((input & 1) != 0) {
            turned += ROTATION;
        }
        if ((input & 2) != 0) {
            turned -= ROTATION;
        }
        pitch = launchPitch + turned;
        airClimb -= GRAVITY;
        airGround += airGroundSpeed;
        airHeight += airClimb;
        airSteps++;
        // lift reaches 20 after 20 steps (400 ms) in the air and drops by 2 a step on the ground.
        car.lift = Math.min(20, car.lift + 1);
        while (segment + 1 < Track.length && Track.positions[segment + 1] <= airGround * 512) {
            segment++;
        }
        checkPickups(airHeight, true);
        // Over the gap there is no surface, so the vehicle can only fall.
        if (Track.isBlocked(segment)) {
            if (airHeight < gapFloor) {
                fail();
            }
            return;
        }
        float ground = airGround - Track.positions[segment] / 512.0F;
        float across = (Track.positions[segment + 1] - Track.positions[segment]) / 512.0F;
        // The ground distance into the segment, scaled to the distance along its slope.
        along = ground * segmentLength(segment) / across;
        float surface = heightAt(segment, along);
        if (airHeight > surface) {
            return;
        }
        // More than 60 units below the surface means the vehicle met the edge rather than landing
        // on top.
        if (surface - airHeight > 60) {
            // Short of the far side: the vehicle hits its edge and falls.
            fail();
            return;
        }
        land();
    }

    private static void land() {
        airborne = false;
        int trackPitch = Track.tilts[segment];
        // The difference is folded into -180 to 179: pitch 370 on a track at 0 gives 10.
        int off = ((pitch - trackPitch) % 360 + 540) % 360 - 180;
        float length = segmentLength(segment);
        // The air velocity is projected onto the track's direction, so only its part along the
        // track is kept.
        speed = (airGroundSpeed * (Track.positions[segment + 1] - Track.positions[segment]) / 512.0F
                + airClimb * climbOf(segment)) / length;
        if (Math.abs(off) <= LANDING) {
            // Landing points grow with the steps spent in the air.
            score += LANDING_POINTS + airSteps;
            // Full turns are rounded to the nearest: 530 degrees is 1, 540 is 2, -200 is -1.
            // Positive (nose-up) turns are spins, negative ones flips.
            int turns = (turned + (turned > 0 ? 180 : -180)) / 360;
            for (int i = Math.abs(turns); i > 0; i--) {
                trick(turns > 0 ? 3 : 2, TRICK_POINTS);
                setObjective(3);
            }
        } else {
            wipeout = true;
            speed = 0.0F;
        }
        // After a wipeout the vehicle starts again from 1, the ground minimum.
        speed = Math.max(speed, 1.0F);
        pitch = trackPitch;
        turned = 0;
        // Input 0: a curve at the landing scores nothing and its inside pickups are missed. The
        // finish is checked here too.
        enter(segment, 0);
    }

    private static void fail() {
        for (int i = 0; i < pieces; i++) {
            view.emitParticles(car.piecePositions[i], car.pieceHeights[i], car.segments[i], 0, true, 0);
        }
        car.active = false;
        result = 2;
    }

    /** Points for a trick, more with more pieces, shown over the vehicle. */
    private static void trick(int kind, int points) {
        lastTrick = kind;
        // Integer share: 200 points give 300 with 3 pieces and 200 with 2.
        popupPoints = points * pieces / 2;
        popupTime = 1500;
        score += popupPoints;
        view.emitParticles(car.position, car.height, car.segments[0], 1, false, 1);
    }

    /** The replay shows a run whose outcome stays as that run left it. */
    private static void setObjective(int objective) {
        if (!replaying) {
            objectivesDone[objective] = true;
        }
    }

    /** Takes the pickups up to the lead's segment that float within reach of its height. */
    private static void checkPickups(float height, boolean onLine) {
        // Pickups are taken in list order, which must follow the segments. One passed over here is
        // never checked again.
        for (; nextPickup < Track.pickupCount && Track.pickupSegments[nextPickup] <= segment; nextPickup++) {
            // height is up-positive and pickup heights down-positive, so the sum is the gap
            // between them.
            if (onLine && Math.abs(height + Track.pickupHeights[nextPickup] / 512.0F) < 150) {
                score += PICKUP_POINTS;
                // A replay scores the pickup but keeps the count of the run it shows.
                if (!replaying) {
                    collected++;
                }
                popupPoints = PICKUP_POINTS;
                popupTime = 1000;
                view.emitParticles(car.position, car.height, segment, 2, false, 0);
            }
        }
    }

    /** Records the lead's place on its path, which the pieces behind follow. */
    private static void pushTrail() {
        car.trailHead = (car.trailHead + 1) % car.trailPoints.length;
        int[] point = car.trailPoints[car.trailHead];
        if (airborne) {
            point[0] = (int) (airGround * 512);
            point[1] = (int) (-airHeight * 512);
        } else {
            point[0] = (int) (groundAt(segment, along) * 512);
            point[1] = (int) (-heightAt(segment, along) * 512);
        }
        point[2] = segment;
        car.trailPitch[car.trailHead] = pitch;
    }

    /** Each piece takes the point of the path that lies its spacing behind the lead. */
    private static void placePieces() {
        int size = car.trailPoints.length;
        int n = car.trailHead;
        int back = 0;
        float distance = 0.0F;
        for (int i = 0; i < pieces; i++) {
            // Piece i sits at the first point at least i * 150 units back along the path, or at
            // the oldest point. Piece 0 takes the newest.
            while (distance < i * SPACING && back < size - 1) {
                int[] point = car.trailPoints[n];
                n = (n + size - 1) % size;
                int[] previous = car.trailPoints[n];
                float dx = (point[0] - previous[0]) / 512.0F;
                float dy = (point[1] - previous[1]) / 512.0F;
                distance += (float) Math.sqrt(dx * dx + dy * dy);
                back++;
            }
            int[] point = car.trailPoints[n];
            car.piecePositions[i] = point[0];
            car.pieceHeights[i] = point[1];
            car.segments[i] = point[2];
            car.piecePitch[i] = car.trailPitch[n];
            car.trailLengths[i] = back;
        }
        car.position = car.piecePositions[0];
        car.height = car.pieceHeights[0];
    }

    /** The demo's steering: into every curve, and in the air the turn planned at the take-off. */
    private static int autopilot() {
        if (airborne) {
            // Dead band of 4 degrees on each side. A step of 9 from outside it always lands
            // inside, so the turn settles.
            return turned < plannedTurn - ROTATION / 2 ? 1 : turned > plannedTurn + ROTATION / 2 ? 2 : 0;
        }
        int turn = Track.angles[segment + 1] - Track.angles[segment];
        // Into the curve ahead: right for a rising angle, left for a falling one.
        return turn > 0 ? 2 : turn < 0 ? 1 : 0;
    }

    /**
     * Flies the jump ahead without turning to find how long it lasts and where it lands, then plans
     * to land level, with as many spins as the time in the air allows.
     */
    private static void planTurn() {
        float ground = airGround;
        float height = airHeight;
        float climb = airClimb;
        int s = segment;
        int time = 0;
        // At most 500 steps (10 s) are simulated. time counts the steps until the vehicle reaches
        // the surface.
        while (time < 500) {
            climb -= GRAVITY;
            ground += airGroundSpeed;
            height += climb;
            time++;
            while (s + 1 < Track.length && Track.positions[s + 1] <= ground * 512) {
                s++;
            }
            if (!Track.isBlocked(s) && height <= -Track.heights[s] / 512.0F) {
                break;
            }
        }
        int level = ((Track.tilts[s] - launchPitch) % 360 + 540) % 360 - 180;
        // Whole turns of the 9 a step left after the level turn and two steps of slack. For 100
        // steps and level 20: (900 - 20 - 18) / 360 = 2, a plan of 740.
        int spins = (time * ROTATION - Math.abs(level) - 2 * ROTATION) / 360;
        plannedTurn = level + 360 * Math.max(0, spins);
    }

    private static float segmentLength(int s) {
        float ground = (Track.positions[s + 1] - Track.positions[s]) / 512.0F;
        float climb = climbOf(s);
        return (float) Math.sqrt(ground * ground + climb * climb);
    }

    /** Units segment s rises. */
    private static float climbOf(int s) {
        // Heights grow downwards, so a rising segment has heights[s] > heights[s + 1].
        return (Track.heights[s] - Track.heights[s + 1]) / 512.0F;
    }

    private static float groundAt(int s, float at) {
        return Track.positions[s] / 512.0F + at * (Track.positions[s + 1] - Track.positions[s]) / 512.0F / segmentLength(s);
    }

    /** Height above zero of the track at a point along segment s, up positive. */
    private static float heightAt(int s, float at) {
        return -Track.heights[s] / 512.0F + at * climbOf(s) / segmentLength(s);
    }

    /**
     * The race through the renderer, then the score, the pickups, boost while it lasts, and the
     * points of the last trick or pickup over the vehicle.
     */
    static void draw(Graphics g) {
        int w = ArcadeCanvas.getScreenWidth();
        int h = ArcadeCanvas.getScreenHeight();
        g.setClip(0, 0, w, h);
        // The colour the track fades into; the backdrop meshes cover it.
        g.setColor(0x808080);
        g.fillRect(0, 0, w, h);
        view.render(g);
        Arcade.FontRenderer font = LevelScreen.mainFont;
        int frame = hudImage.getWidth() / 3;
        int frameHeight = hudImage.getHeight();
        // The text is centred in the frame's height.
        int textY = 4 + (frameHeight - font.getHeight() >> 1);
        drawFrame(g, 0, 4, 4);
        // Anchor 20 is TOP|LEFT.
        font.drawString(g, "" + score, 8 + frame, textY, 20);
        String pickups = collected + "/" + Track.pickupCount;
        int pickupsX = w - 4 - font.stringWidth(pickups);
        drawFrame(g, 1, pickupsX - frame - 4, 4);
        font.drawString(g, pickups, pickupsX, textY, 20);
        if (boostTime > 0) {
            drawFrame(g, 2, 4, 8 + frameHeight);
        }
        if (popupTime > 0) {
            int s = car.segments[0];
            float ahead = (car.position - Track.positions[s]) / 512.0F;
            short heading = view.trackAngles[s];
            // heading + 90 gives the cosine. The point is the lead's place along its segment, 150
            // units above it.
            float[] point = {view.trackX[s] + MathUtil.lookupSin(heading, 1024) / 1024.0F * ahead,
                    view.trackY[s] + MathUtil.lookupSin(heading + 90, 1024) / 1024.0F * ahead,
                    -car.height / 512.0F + 150.0F, 1.0F};
            Scene3D.projectPoint(point);
            // Only a point in front of the camera has a place on the screen.
            if (point[3] > 0) {
                // Anchor 33 is BOTTOM|HCENTER, so the text sits above the point.
                font.drawString(g, "+" + popupPoints, (int) point[0], (int) point[1], 33);
            }
        }
    }

    private static void drawFrame(Graphics g, int frame, int x, int y) {
        int width = hudImage.getWidth() / 3;
        g.setClip(x, y, width, hudImage.getHeight());
        // Clipped to one frame's width, the image is shifted so that only the chosen frame shows.
        g.drawImage(hudImage, x - frame * width, y, 20);
        g.setClip(0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    static int getScore() {
        return score;
    }

    /** Pickups taken in the last run. */
    static int getCollected() {
        return collected;
    }

    static boolean isLooping() {
        // Only while the vehicle is driving.
        return car.active && inLoop;
    }

    /** Turning over forwards in the air. */
    static boolean isFlipping() {
        return airborne && turned <= -90;
    }

    /** Turning over backwards in the air. */
    static boolean isSpinning() {
        return airborne && turned >= 90;
    }

    static boolean isBoosting() {
        return boostTime > 0;
    }

    static void release() {
        car = null;
        hudImage = null;
        inputs = null;
    }
}
