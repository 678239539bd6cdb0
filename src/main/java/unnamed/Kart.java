/*
 * Simulates one vehicle as ten Verlet points held together by springs, rods and hinges: points 0
 * and 1 are the chassis, 2 and 3 the wheels, and 4 to 9 are animated joints. Positions are fixed
 * point, with 1024 standing for one unit. step() is the per-frame path: it applies a pending
 * turn-around, records or replays input, turns that input into a state request, engine force and
 * steering, integrates the points, relaxes the constraints, pulls the joints toward the current
 * animation frame, advances the state machine, and then refreshes ground contacts and bounds. A
 * state number indexes ResourceCache table 970, and requests that cannot start at once wait on a
 * five-entry stack. relaxSprings reads rest lengths, rod normals and hinge factors that
 * solveConstraints writes from a rest pose, and resetRace needs points, tuning and tempPoints
 * assigned first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Kart {
    static final int MBOOSTER_MAX_INSTANCES = 2;

    /**
     * Each point is an int array: [0],[1] current position, [2],[3] previous position (their
     * difference is the velocity), [4],[5] force gathered for the next integration and cleared by
     * it, and [6] the weight relaxSprings uses to share a spring correction. Every loop here
     * touches indices 0 to 9.
     */
    public int[][] points;
    /**
     * Only clearState(false), called from initLevel, zeroes these; resetRace keeps them.
     */
    public final int[] hitCounts = new int[18];
    /**
     * Per-state completion counts indexed by state number, plus landing and overspeed tallies in
     * slots 8 and 13 to 17; every clearState call zeroes all 18.
     */
    public final int[] itemCounts = new int[18];

    // animated joint points
    private static final int[] jointIds = {4, 5, 6, 7, 8, 9};

    // x and y for every joint in one animation frame
    static final int frameStride = jointIds.length << 1;

    // springs: a, b, resting length, stiffness
    final int[] chassisSprings = {
        0, 1, 0, 1024,    1, 0, 0, 1024,    0, 2, 0, 1024,
        1, 3, 0, 1024,    2, 1, 0,  980,    0, 3, 0, 1000,
    };

    /**
     * Relaxed only while isActive() holds. Stiffness 1024 skips scaling in relaxSprings, and lower
     * values such as 512 or 128 scale the correction by value/1024. The resting slots are filled
     * by solveConstraints.
     */
    static final int[] jointSprings = {
        4, 9, 0, 1024,    4, 6, 0, 1024,    4, 5, 0, 1024,
        5, 8, 0, 1024,    8, 7, 0, 1024,    9, 5, 0,  512,
        4, 8, 0,  128,    5, 7, 0,  128,    4, 7, 0,  128,
    };

    // rods
    static final int[] chassisRods = {
        0, 2, 0, 0, 7680,
        1, 3, 0, 0, 7680,
    };

    /**
     * Rod layout, five ints each: a, b, normal x, normal y (both written by solveConstraints), and
     * the minimum spacing along the rod. The array is empty, so the joints get no rod pass.
     */
    static final int[] jointRods = {};

    /**
     * Hinge layout, five ints each: the point that moves, tail, pivot, the inverse tail-pivot
     * length written by solveConstraints, and an offset. The array is empty, so the chassis gets
     * no hinge pass.
     */
    static final int[] chassisHinges = {};

    // hinges
    static final int[] jointHinges = {
        8, 5, 7, 0, 128,
        5, 8, 4, 0, 128,
        6, 4, 7, 0, 128,
        9, 4, 5, 0, 128,
        4, 5, 8, 0, 2048,
    };

    // ground vectors for the body points, the left wheel and the right wheel
    private int[] baseRest = new int[2];
    /**
     * Ground vector of the left wheel; step uses it both to measure speed along the ground and as
     * the direction of the engine push.
     */
    private int[] leftRest = new int[2];
    private int[] rightRest = new int[2];

    // whether the wheels are touching the ground
    private boolean leftContact, rightContact;

    // queued states
    private final int[] stateStack = new int[5];
    /**
     * Index of the top queued state. -1 means empty, and changeState only pushes while it is below
     * 4, so at most indices 0 to 4 are used.
     */
    private int stackTop;
    /**
     * initLevel sets it to 1, the settling loop in resetRace sets it to 0, and the decrement
     * afterwards leaves -1. While it is negative, step records or replays input and queueEvent has
     * effect. Entering state 9 sets it to 75.
     */
    public int timer;
    public boolean turnLock;

    // animation position, frame << 10
    private int progress;

    // spawn x position
    public int restartX;

    // 1 or -1, flipped when turning around
    public int direction = 1;
    /**
     * Set when the overspeed tally is odd, and consumed at the top of the next step, which mirrors
     * the body.
     */
    private boolean flipPending;
    /**
     * Makes the next step zero both speeds, so an overspeed tally fires once.
     */
    private boolean lapPending;

    // control
    public int[] tuning;

    // forces
    private int engineForce;
    /**
     * Side margin passed for the wheels to collidePoint. step resets it to 512 each frame, and
     * input bit 0x40 without 0x80 raises it to 8192.
     */
    private int sideLimit;

    // counters
    public int airborneFrames;
    public long pickupMask;
    public int crashes;
    /**
     * skidCount rises when a looping state is requested and falls when one completes. slideCount
     * counts completed looping states. prevSlideCount keeps slideCount from the last two-wheel
     * landing.
     */
    protected int skidCount, slideCount, prevSlideCount;
    public int resets;

    // control
    private int steering;
    /**
     * Set by applySteer in a frame with steering input, which skips that frame's decay of
     * steering.
     */
    private boolean steerLatched;

    // bounding boxes
    private int[] boundsA = new int[4];
    /**
     * Box of chassis and wheel points 0 to 3; boundsA covers joints 4 to 9, and boundsAll takes
     * the smaller first two and larger last two entries of both.
     */
    private int[] boundsB = new int[4];
    public final int[] boundsAll = new int[4];

    // centers of the bounding boxes
    public int boundsCenterX, boundsCenterY, centerX2, centerY2;

    // midpoint of points 0 and 1
    public int frontX, frontY;

    // rotation factors
    public int cosa, sina;

    // previous factors
    private int sina2, cosa2;
    /**
     * Copied from the current values at the start of updateBounds, so they hold the previous
     * frame. The turn-around in step uses them to rebuild previous positions.
     */
    public int prevFrontX, prevFrontY, prevCenterX2, prevCenterY2;

    // horizontal track limits
    public static int trackMinX, trackMaxX;
    /**
     * Spent one per boosted frame, halved by resetRace (5 becomes 2) and zeroed by initLevel.
     */
    public int boostCount;
    /**
     * Roll tracking while airborne: lastSide is the last quadrant of the wheel-to-wheel vector,
     * and sideBalance sums signed quarter turns.
     */
    private int lastSide, sideBalance;
    private boolean sideTracking;
    protected int penalty;
    /**
     * Frames with only the left or only the right wheel on the ground. A two-wheel landing turns
     * them into itemCounts[14] and [15] and then zeroes them.
     */
    protected int leftStreak, rightStreak;
    /**
     * Row of table 971 copied into tuning; saveState writes it and loadState restores it through
     * setTuning.
     */
    private int bikeIndex;

    public int score, coins, distance;
    public boolean visible;
    /**
     * While true, step returns at once.
     */
    boolean stopped;
    /**
     * Incremented when a state completes or an overspeed tally is nonzero; zeroed on two-wheel
     * landings and by clearState.
     */
    private int eventCount;

    /**
     * Stored by initLevel, written by saveState and restored by loadState; it does not affect the
     * simulation here.
     */
    private int mode;

    // i/o
    private int inputBits, lastInput, readLimit, lastWritten, frameCounter;
    boolean ghost;
    int ioMode; // 0 none, 1 write, 2 read

    // state
    private int centerX, centerY;
    /**
     * Recomputed each animated step; while isStable() holds, updateContacts then queues event 9.
     */
    private boolean overtaking;
    /**
     * Raised by 0x200 for each request of state 8; currentSpeed ramps toward it in steps of 32.
     */
    private int targetSpeed;
    public int currentSpeed;
    /**
     * Frame count of the current state's animation, from speedFor; progress runs from 0 up to
     * (progressLimit - 1) << 10.
     */
    private int progressLimit;
    /**
     * Row in table 970. 0 is the default state, 9 stops driving and joint relaxation, and 12 stops
     * joint relaxation and animation.
     */
    int state;

    // temp
    int[] tempPoints;

    int riderIndex;

    /**
     * Frames left for each effect. Effect 1 pushes the chassis forward, 2 speeds up the speed ramp
     * and steering, 3 halves gravity, and 4 is the cooldown for state 7.
     */
    int[] effectTimers = new int[5];
    /**
     * Each row is {value, duration}; startEffect copies the duration into effectTimers, and a
     * first value of -1 keeps that effect out of effectActive.
     */
    public static final short[][] effectTable = {
            {103, 150},
            {101, 10},
            {102, 50},
            {104, 80},
            {-1, 15},
    };
    /**
     * True after a step if any effect other than one whose table value is -1 was still running.
     */
    boolean effectActive;

    /**
     * The input log: loadState fills it, startReplay reads it, and saveState writes it out and
     * drops it.
     */
    public byte[] stateData;

    // state storage
    ByteArrayOutputStream saveBuffer;
    /**
     * Receives the recorded input bytes while ioMode is 1.
     */
    DataOutputStream saveOut;
    private DataInputStream saveIn;


    /*
    * Kart.loadState: loads state from a byte array
    * */
    public final void loadState(byte data[]) {
        // Ends any recording or replay before stateData is replaced.
        ioMode = 0;

        final DataInputStream stream = ResourceCache.openStream(data);
        try {
            // The leading int that saveState writes is read and ignored.
            stream.readInt();
            mode = stream.readUnsignedByte();
            // setTuning writes into tuning, so that array must already exist.
            setTuning(stream.readUnsignedByte());
            riderIndex = stream.readUnsignedByte();

            // The saved score is skipped; the score field is left as it is.
            stream.readInt(); // score
            // Length prefix followed by that many log bytes, the same layout saveState writes.
            stateData = new byte[stream.readInt()];
            ResourceCache.readFully(stream, stateData);
        } catch (Exception e) {
            // Any failure leaves the fields read so far in place; the finally block still closes
            // the stream.
            return;
        } finally {
            ResourceCache.closeQuietly(stream);
        }
    }

    public final byte[] saveState() {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        try {
            // The mode, bike, rider and score come first, then the length of the input log
            // and the log itself; stateData is dropped once saved.
            out.writeInt(0x4E4F5553);
            out.writeByte(mode);
            out.writeByte(bikeIndex);
            out.writeByte(riderIndex);
            out.writeInt(score);
            // If stateData is null, the resulting exception is swallowed by the empty catch, and
            // the returned bytes end after the score.
            out.writeInt(stateData.length);
            out.write(stateData);
        } catch (Exception e) {
        } finally {
            ResourceCache.closeQuietly(out);
        }
        // Cleared after saving, so startReplay returns early until a log is loaded again.
        stateData = null;
        return buffer.toByteArray();
    }

    /**
     * Resets per-level values and all counters, including hitCounts, through clearState(false). It
     * does not touch the points; resetRace places them.
     */
    public final void initLevel(final int mode) {
        this.mode = mode;
        direction = 1;
        targetSpeed = 0;
        flipPending = false;
        timer = 1;
        turnLock = false;
        coins = score = penalty = distance = boostCount = frameCounter = 0;
        stopped = false;
        pickupMask = 0;
        clearState(false);
    }

    private boolean hasStateData() {
        return stateData != null;
    }

    /**
     * Marks the kart stopped so step does nothing. Only while replaying does it also close the
     * reader and drop the log; during recording, stateData is kept.
     */
    public final void stop() {
        stopped = true;
        if (!hasStateData() || ioMode != 2) {
            return;
        }
        ioMode = 0;

        if (hasStateData()) {
            ResourceCache.closeQuietly(saveIn);
        }
        saveIn = null;
        stateData = null;
    }

    /**
     * Puts the kart back at restartX in its rest shape from table 968, mirrored when facing left.
     * It lifts the kart above the ground, then runs nine settling steps with the wheels pushed
     * down before stepping begins. Speeds, steering, effects and the state queue are cleared, and
     * boosts are halved.
     */
    public final void resetRace() {
        leftContact = rightContact = false;
        currentSpeed = targetSpeed = 0;
        crashes = resets = 0;
        // -1 empties the queued state stack.
        stackTop = -1;
        skidCount = slideCount = prevSlideCount = 0;
        sina = cosa = 0;

        steering = 0;
        steerLatched = false;
        leftRest[0] = leftRest[1] = 0;
        rightRest[0] = rightRest[1] = 0;
        baseRest[0] = 0;
        // Default ground vector pointing straight up, (0, 1).
        baseRest[1] = 1;

        engineForce = sideLimit = 0;
        steerLatched = false;

        clearEffects();
        // State 0 and its frame count are set before clearState(true), which keeps hitCounts.
        resetState();
        clearState(true);
        boostCount >>= 1;
        inputBits = 0;

        // Keeps the spawn at least 71680 units inside both track limits.
        restartX = GameLoop.clamp(restartX, trackMinX + 71680, trackMaxX - 71680);
        final int x = restartX;

        final int[] boundsL = points[2];
        final int[] boundsR = points[3];

        // Half the x distance between source points 0 and 1, in fixed point. For example, source x
        // values 0 and 4 give (4 << 10) >> 1 = 2048.
        int sw = ResourceCache.getPixel(968, 1, 0) - ResourceCache.getPixel(968, 0, 0);
        sw <<= 10;
        sw >>= 1;
        for (int i = 0; i < 10; ++i) {
            final int[] dst = points[i];

            final int srcX = ResourceCache.getPixel(968, i, 0);
            final int srcY = ResourceCache.getPixel(968, i, 1);

            int sx = (srcX << 10);
            int y = (srcY << 10);

            // Reflects x about sw when facing left. With sw = 2048, a point at 1024 moves to 3072.
            if (direction < 0) {
                sx = sw + (sw - sx);
            }
            sx += x;
            // Current and previous positions are made equal, so every point starts with zero
            // velocity.
            dst[2] = sx;
            dst[0] = sx;
            dst[3] = y;
            dst[1] = y;

            dst[4] = 0;
            dst[5] = 0;
        }

        final TrackRenderer renderer = PhysicsWorld.trackRenderer;

        int baseX = boundsL[0];
        int rearX = boundsR[0];

        int baseY = boundsL[1];
        int rearY = boundsR[1];

        // Ground values from the renderer at each wheel's x, plus 512. When they are equal, the
        // left wheel is the anchor.
        final int leftHeight = renderer.getRangeValue(baseX) + 512;
        final int rightHeight = renderer.getRangeValue(rearX) + 512;

        // the wheel over the higher ground is kept in place
        final int[] anchor;
        final int anchorX;
        final int height;
        final int anchorY;
        if (rightHeight <= leftHeight) {
            anchor = boundsL;
            anchorX = baseX;
            height = leftHeight;
            anchorY = baseY;
        } else {
            anchor = boundsR;
            anchorX = rearX;
            height = rightHeight;
            anchorY = rearY;
        }

        // move to alt height
        translate(0, height - anchorY + 512);

        // Bounds and front point are refreshed before the renderer sees the new position.
        updateBounds();

        renderer.updateCarState(this);

        // Runs nine times (i goes from 9 down to 1).
        for (int i = 10; --i > 0;) {
            // Each pass pushes both wheels down and pins the anchor wheel's x, so the body drops
            // onto the ground without sliding sideways.
            boundsL[5] = -512;
            boundsR[5] = -512;
            anchor[0] = anchorX;

            // With timer at 0, step neither records nor replays, and queueEvent is ignored while
            // settling.
            timer = 0;
            step();
            relaxSprings(chassisSprings, chassisRods, chassisHinges);
            updateContacts();
        }

        // update resting point
        for (int i = 0; i < 10; ++i) {
            // Previous positions are set to current ones, so no velocity is left over from
            // settling.
            final int[] p = points[i];
            p[2] = p[0];
            p[3] = p[1];
        }

        // 0 becomes -1, which turns on recording, replay and queued events for the next step.
        timer -= 1;

        // clear all flags
        for (int i = 0; i < 10; ++i) {
            flags[i] = 0;
        }

        leftStreak = rightStreak = 0;
        updateBounds();

        final TrackRenderer camera = PhysicsWorld.trackRenderer;
        // Only the kart returned by PhysicsWorld.getCurrentUnit() moves the camera.
        if (this == PhysicsWorld.getCurrentUnit()) {
            camera.updateCamera(true);
        }
    }

    /**
     * Copies seven values for the bike from table 971. step reads tuning[4] as engine power,
     * tuning[5] as top speed and tuning[6] as the steering scale. tuning must already hold at
     * least seven entries.
     */
    public final void setTuning(final int bike) {
        bikeIndex = bike;
        for (int i = 0; i < 7; ++i) {
            this.tuning[i] = ResourceCache.getPixel(971, bike, i);
        }
    }

    /**
     * Moves current and previous positions by the same amount, so velocities are unchanged.
     */
    public final void translate(final int dx, final int dy) {
        for (int i = 0, n = points.length; i < n; ++i) {
            final int[] p = points[i];
            int[] pi = p;
            pi[0] += dx;
            pi[1] += dy;
            pi[2] += dx;
            pi[3] += dy;
        }
    }

    /**
     * Only flags is allocated here (one byte per point); points, tuning and tempPoints stay null
     * until assigned.
     */
    public Kart() {
        flags = new byte[10];
    }

    public byte[] flags;

    /**
     * Input bits: the low 4 bits request a state, 0x10 and 0x20 steer, 0x80 drives, 0x40 together
     * with 0x80 boosts, and 0x40 alone widens the wheel side margin. Bits accumulate until the
     * next step consumes them.
     */
    public final void queueInput(final int bits) {
        inputBits |= bits;
    }

    public final void step() {
        if (stopped) {
            return;
        }

        // Turning around: the body is rotated level about the chassis midpoint, mirrored in x
        // about that midpoint, then rotated back by the current angle at the current front point
        // and by the previous angle at the previous front point. Rebuilding current and previous
        // positions this way keeps the motion of the last frame.
        if (flipPending) {
            direction = -direction;
            final int[][] points = this.points;

            final int centerX = (points[0][0] + points[1][0]) >> 1;
            final int centerY = (points[0][1] + points[1][1]) >> 1;

            final int sina = -this.sina;
            final int cosa = this.cosa;

            for (int i = 0; i < 10; ++i) {
                final int[] p = points[i];

                int dx = p[0] - centerX;
                int dy = p[1] - centerY;

                int rx = (dx * cosa - dy * sina) >> 10;
                int ry = (dx * sina + dy * cosa) >> 10;

                p[0] = centerX + rx;
                p[1] = centerY + ry;

                dx = p[2] - centerX;
                dy = p[3] - centerY;

                rx = (dx * cosa - dy * sina) >> 10;
                ry = (dx * sina + dy * cosa) >> 10;

                p[2] = centerX + rx;
                p[3] = centerY + ry;
            }

            int mx = (this.points[0][0] + this.points[1][0]) >> 1;
            for (int i = 0; i < 10; ++i) {
                points[i][0] = mx + (mx - points[i][0]);
            }

            // Negated midpoint, so adding it moves the mirrored points to be relative to the
            // chassis midpoint.
            final int factorX = -(points[0][0] + points[1][0]) >> 1;
            final int factorY = -(points[0][1] + points[1][1]) >> 1;

            final int sin0 = this.sina;
            final int cos0 = this.cosa;

            final int sin1 = this.sina2;
            final int cos1 = this.cosa2;

            final int fx0 = this.frontX;
            final int fy0 = frontY;

            final int fx1 = this.prevFrontX;
            final int fy1 = this.prevFrontY;

            for (int i = 0; i < 10; ++i) {
                final int[] p = points[i];

                int dx = p[0] + factorX;
                int dy = p[1] + factorY;
                int dx1 = dx * cos0 - dy * sin0 >> 10;
                int dy1 = dx * sin0 + dy * cos0 >> 10;
                int dx2 = dx * cos1 - dy * sin1 >> 10;
                int dy2 = dx * sin1 + dy * cos1 >> 10;

                int x0 = dx1 + fx0;
                int y0 = dy1 + fy0;
                int x1 = dx2 + fx1;
                int y1 = dy2 + fy1;

                p[0] = x0;
                p[1] = y0;
                p[2] = x1;
                p[3] = y1;
            }

            flipPending = false;
        }

        // Set by the overspeed tally one step earlier.
        if (lapPending) {
            currentSpeed = targetSpeed = 0;
            lapPending = false;
        }

        // record
        if (timer < 0) {
            // A byte is written only on the first frame, when the input changes, or when 255
            // frames have passed, so each gap fits in a byte. The gap goes before the new input.
            // Changes at frames 0, 3 and 10 to inputs A, B and C write A, 3, B, 7, C.
            if (ioMode == 1) {
                int delta = frameCounter - lastWritten;
                if (frameCounter != 0 && inputBits == lastInput && delta < 255) {
                    // ignored
                } else {
                    try {
                        lastWritten = frameCounter;

                        if (delta != 0) {
                            saveOut.writeByte(delta);
                        }
                        saveOut.writeByte(inputBits);
                    } catch (Exception e) {
                    }
                    lastInput = inputBits;
                }
            } else if (ioMode == 2) {
                // The reader takes pairs of input and gap. For the log A, 3, B, 7, C, it reads A
                // and 3 at frame 0 (limit 3), then B and 7 at frame 3 (limit 10), then C at frame
                // 10.
                if (readLimit <= frameCounter) {
                    try {
                        // frames remaining until future input is to be read
                        inputBits = saveIn.readUnsignedByte();
                        readLimit += saveIn.readUnsignedByte();
                    } catch (Exception e) {
                        // When the log runs out, the last input stays in effect for the rest of
                        // the run.
                        readLimit = Integer.MAX_VALUE;
                    }
                }
            }
            // Frames are counted only while timer is negative, so the writer and reader share the
            // same clock.
            ++frameCounter;
        }

        // apply the queued input
        {
            final int bits = inputBits;

            // state
            final int low = bits & 0xF;

            // The state request is cleared once used, so a replayed input byte that stays in
            // inputBits does not repeat it every frame.
            if (low != 0) {
                // apply new state
                changeState(low, false);
                inputBits &= ~0xF;
            }

            final int high = inputBits & 0xC0;
            // Engine force and side margin are recomputed each frame and default to none and 512.
            engineForce = 0;
            sideLimit = 512;

            // velocity of the left wheel
            final int[] left = points[2];
            // Left wheel velocity, taken as current position minus previous position.
            final int dX = left[0] - left[2];
            final int dY = left[1] - left[3];

            if (isDriving()) {
                if ((high & 0x80) != 0) {
                    if (leftContact) {
                        // speed along the ground
                        int ydot = leftRest[0] * dX + leftRest[1] * dY >> 10;

                        if (ydot < 0) {
                            ydot = -ydot;
                        }

                        int maxSpeed = tuning[5];
                        int enginePower = tuning[4];

                        // boost
                        if ((high & 0xC0) == 0xC0 && boostCount > 0) {
                            enginePower += 500;
                            maxSpeed += 4000;
                            --boostCount;
                            setFlagIfClear(2, 2, true);
                        }

                        // Share of top speed still unused, in 1/1024 units. With top speed 4000
                        // and ground speed 3000 it is 256, giving a quarter of the engine power.
                        // Above 756 the force is fixed at half power. Beyond top speed the share
                        // is negative and the force reverses.
                        int factor = (maxSpeed - ydot << 10) / maxSpeed;
                        final int cropped = factor > 1024 ? 1024 : factor;

                        if (cropped > 756) {
                            engineForce = enginePower << 9 >> 10;
                        } else {
                            engineForce = cropped * enginePower >> 10;
                        }
                    }
                } else if ((high & 0x40) == 0x40) {
                    sideLimit = 8192;
                }
            }

            if (effectTimers[1] > 0) {
                // Push along the chassis direction of twice the rotation factors, applied to both
                // chassis points.
                final int impulseX = cosa << 11 >> 10;
                final int impulseY = sina << 11 >> 10;

                final int[] pt0a = points[0];
                final int[] pt0b = pt0a;
                pt0a[4] += impulseX;
                pt0b[5] += impulseY;

                final int[] pt1a = points[1];
                final int[] pt1b = pt1a;

                pt1a[4] += impulseX;
                pt1b[5] += impulseY;
                setFlagIfClear(0, 2, true);

            }

            if ((bits & 0x20) != 0) {
                applySteer(1);
            }

            if ((bits & 0x10) != 0) {
                applySteer(-1);
            }

            // input is kept while replaying
            if (ioMode != 2) {
                inputBits = 0;
            }
        }

        // simulate verlet and wheel forces
        {
            final int[][] points = this.points;

            // left wheel force
            if (leftContact) {
                // direction makes the push point forward when the kart faces left.
                final int dx = engineForce * direction;
                final int[] left = points[2];
                final int[] dst = left;
                dst[4] += leftRest[0] * dx >> 10;
                dst[5] += leftRest[1] * dx >> 10;
            }

            // turning
            if (steering != 0) {
                // Equal and opposite pushes along the chassis normal on points 0 and 1 turn the
                // body; the size is steering * tuning[6] / 1024.
                final int[] a = points[0];
                final int[] b = points[1];

                final int negSin = -sina;
                final int cos = cosa;

                final int scal = tuning[6];
                final int mov = steering * scal >> 10;

                int tx = negSin * mov;
                int ty = cos * mov;
                tx >>= 10;
                ty >>= 10;

                a[4] += tx;
                a[5] += ty;
                b[4] -= tx;
                b[5] -= ty;

                // damp turn input
                if (!steerLatched) {
                    // Without new input, 512 decays to 384, then 288, and so on.
                    steering = 3 * steering >> 2; // decay by a quarter
                    steering += steering < 0 ? 1 : 0; // lets negative values reach zero
                }
                steerLatched = false;
            }

            // verlet sim of all points
            int index = 0;
            int minX = trackMinX;
            int maxX = trackMaxX;
            // Downward pull per frame in the force units; effect 3 halves it.
            int gravity = 256;

            if (effectTimers[3] > 0) {
                gravity = 128;
            }

            // Visits points 0 to 9 in order.
            for (int i = 10; --i >= 0;) {
                final int[] p = points[index++];

                final int lx = p[0];
                final int ly = p[1];

                final int cx = p[2];
                final int cy = p[3];

                int dx = lx - cx;
                int dy = ly - cy;

                // Verlet step: the new position is the current position plus velocity plus
                // gathered force, minus gravity on y.
                int nx = lx + (dx + p[4]);
                int ny = ly + (dy + p[5]);
                ny -= gravity;

                p[4] = p[5] = 0;

                // x is clamped to the track limits; either clamp zeroes leftStreak.
                if (nx < minX) {
                    nx = minX;
                    leftStreak = 0;
                }

                if (nx > maxX) {
                    nx = maxX;
                    leftStreak = 0;
                }

                p[0] = nx;
                p[1] = ny;
                p[2] = lx;
                p[3] = ly;
            }

            // update springs
            relaxSprings(chassisSprings, chassisRods, chassisHinges);
            // Joint springs and hinges are skipped in states 9 and 12.
            if (isActive()) {
                relaxSprings(jointSprings, jointRods, jointHinges);
            }

            // play the animation of the current state
            if (state >= 0 && state != 9 && state != 12) {

                // Column 3 is the animation resource (also used by speedFor), column 5 and column
                // 9 feed the overtaking test, and column 4 the impulse row.
                int animation = ResourceCache.getPixel(970, state, 3);
                int nVar = ResourceCache.getPixel(970, state, 5);
                int stage = ResourceCache.getPixel(970, state, 9);
                if (state == 0) {
                    // frame follows the steering
                    progress = (steering * direction + 1024 >> 1) * (progressLimit - 1);
                }

                int frame = progress >> 10;
                int lastFrame = progressLimit - 1;
                overtaking = nVar == 1 && frame < lastFrame - stage;
                overtaking |= targetSpeed > 0 && currentSpeed > 192 && targetSpeed - currentSpeed > 192;

                if (animation >= 0) {
                    final int[] output = tempPoints;
                    // The direction sign mirrors the pose together with the x offsets below.
                    final int cosa = this.cosa * direction;
                    final int sina = this.sina * direction;
                    final int cx = centerX;
                    final int cy = centerY;
                    final short[] frames = ResourceCache.getShortArray(animation);

                    // rotate the frame's joint offsets into place
                    int i = frames[0] + 1 + frames[frame + 1] * frameStride;
                    int out = 0;
                    final int end = i + frameStride;
                    while (i < end) {
                        final int dx2 = frames[i++] * direction;
                        final int dy2 = -frames[i++];

                        // Shifting by 9 instead of 10 doubles the stored offsets. The result is
                        // placed around the chassis midpoint found by relaxSprings.
                        output[out++] = (dx2 * cosa - dy2 * sina >> 9) + cx;
                        output[out++] = (dx2 * sina + dy2 * cosa >> 9) + cy;
                    }

                    // pull each joint towards its position
                    for (int j = 0, id = 0, n = jointIds.length; j < n; ++j) {
                        final int jointId = jointIds[j];
                        final int[] joint = points[jointId];
                        int x = joint[0];
                        int y = joint[1];
                        // x moves half the way to the target each frame and y jumps to it. A joint
                        // at x 1000 with target 2000 moves to 1500.
                        final int hx = (output[id++] - x) >> 1;
                        final int hy = output[id++] - y;

                        joint[0] = x + hx;
                        joint[1] = y + hy;
                    }
                }

                int impulses;
                // apply impulses tied to frames
                if ((impulses = ResourceCache.getPixel(970, state, 4)) >= 0) {

                    if (frame == ResourceCache.getPixel(969, impulses, 0)) {
                        int pid = ResourceCache.getPixel(969, impulses, 1);
                        int force = ResourceCache.getPixel(969, impulses, 2);
                        final int[] ply = points[pid];
                        ply[5] += force << 10;
                    }

                    if (frame == ResourceCache.getPixel(969, impulses, 3)) {
                        int pid = ResourceCache.getPixel(969, impulses, 4);
                        int force = ResourceCache.getPixel(969, impulses, 5);
                        final int[] pts = points[pid];
                        pts[5] += force << 10;
                    }

                }

                // manage speed
                if (targetSpeed > currentSpeed) {
                    currentSpeed += 32;
                    if (effectTimers[2] > 0)
                        currentSpeed += 32;
                } else if (targetSpeed > 0 && currentSpeed >= targetSpeed) {
                    // Each 512 of speed is one unit: pairs go to itemCounts[13], and an odd unit
                    // to itemCounts[8] together with a turn-around. Speed 1536 gives 3 units, so
                    // [13] gains 1, [8] gains 1, and the kart flips next step.
                    int amount = currentSpeed >> 9;
                    int halfways = amount >> 1;
                    int oddways = amount & 1;
                    flipPending = oddways != 0;
                    lapPending = true;

                    itemCounts[13] += halfways;
                    itemCounts[8] += oddways;
                    if (amount > 0) {
                        eventCount++;
                    }
                }

                // apply progress
                final int limit = progressLimit - 1;
                // State 0 takes its frame from steering, so only other states advance one frame
                // per step. With 5 frames, the fifth step takes progress to 5120, which is past
                // 4096, and the state completes.
                if (state != 0) {
                    int pstep = 1024;
                    progress = progress + pstep;

                    if (progress > limit << 10) {
                        itemCounts[state]++;
                        eventCount++;

                        // A positive column 10 sets point 4's flag to 3. A nonzero column 7 marks
                        // a looping state, so its completion moves one from skidCount to
                        // slideCount.
                        if (ResourceCache.getPixel(970, state, 10) > 0) {
                            setFlag(4, 3);
                        }
                        if (ResourceCache.getPixel(970, state, 7) != 0) {
                            skidCount--;
                            slideCount++;
                        }

                        // States 10 and 11 end in state 12 at the current front point; other
                        // states return to 0, or to the most recent queued state.
                        if (state == 10 || state == 11) {
                            PhysicsWorld.applyDrops(this);
                            resetState();
                            restartX = frontX;
                            changeState(12, true);
                        } else {
                            resetState();

                            if (stackTop >= 0) {
                                changeState(stateStack[stackTop], true);
                                --stackTop;
                            }
                        }
                    }
                }
            }

            updateContacts();
            updateBounds();
            effectActive = false;
            // Timers count down only after the step; effectActive reflects timers that were
            // running during it.
            for (int i = 0; i < 5; ++i) {
                if (effectTimers[i] > 0) {
                    --effectTimers[i];
                    if (effectTable[i][0] != -1){
                        effectActive = true;
                    }
                }
            }
        }
    }

    /**
     * Each frame of input adds 128 in the pressed direction, or 256 while effect 2 runs, clamped
     * to ±1024. Pressing the other way first resets to zero, so from -512 a right press gives 128.
     * Nothing happens in state 9.
     */
    private void applySteer(final int dir) {
        if (isDriving()) {
            if (steering * dir < 0) {
                // reverse to dir
                steering = 0;
            }

            int mult = dir << 7;
            steering += mult;

            if (effectTimers[2] > 0) {
                steering += mult; // doubled while effect 2 runs
            }

            if (steering < -1024) {
                steering = -1024;
            }

            if (steering > 1024) {
                steering = 1024;
            }

            steerLatched = true; // prevent damping
        }
    }

    /**
     * Restarts the effect at its full duration, even if it is already running; the effect index
     * must be 0 to 4.
     */
    public final void startEffect(final int effect) {
        effectTimers[effect] = effectTable[effect][1];
    }

    private void clearEffects() {
        for (int i = 0; i < 5; ++i) {
            effectTimers[i] = 0;
        }
    }

    /**
     * Tests points against the ground: points 0 to 4 normally, and every point except 9 in state
     * 9. It sets wheel contact, raises events, tracks roll while airborne, and on two-wheel
     * landings turns streaks and rolls into itemCounts.
     */
    private void updateContacts() {
        final TrackRenderer renderer = PhysicsWorld.trackRenderer;

        // check ground contacts
        final int n = state != 9 ? 5 : 10;
        for (int i = 0; i < n; ++i) {
            if (i == 9) {
                continue;
            } // skip

            // the wheels use their own side limit
            final boolean specialCase = i == 2 || i == 3;
            int[] rest = baseRest;
            if (i == 2) {
                rest = leftRest;
            } else if (i == 3) {
                rest = rightRest;
            }

            // Margins shifted right by 5 before use: 512 becomes 16 for body points, and 8192
            // becomes 256 for a wheel. Points 5 and above get eight times the margin, so 512
            // becomes 4096, which becomes 128.
            int sMargin = specialCase ? sideLimit : 0x200;

            if (i >= 5)
            {
                sMargin <<= 3;
            }

            // find depth relative to terrain
            int depth;
            // The negated result counts as depth. Anything deeper than 0x20 sets the point's flag
            // to 1 even if a flag is already set, unless PhysicsWorld.flags bit 0 blocks flags.
            if ((depth = -renderer.collidePoint(points[i], rest, sMargin >> 5, 0x400)) != 0 && depth > 0x20) {
                setFlagIfClear(i, 1, false);
            }

            if (i == 2) {
                leftContact = depth > 0;
            }

            if (i == 3) {
                rightContact = depth > 0;
            }

            if (i == 4) {
                // Point 4 touching the ground asks for state 9 on the next step, but only once
                // timer is negative.
                if (depth > 0 && timer < 0) {
                    queueEvent(9);
                }
            }
        }

        // airborneFrames counts frames in the air; any wheel contact resets it, and isStable holds for
        // fewer than 8 frames in the air.
        ++airborneFrames;
        if (leftContact | rightContact) {
            airborneFrames = 0;
        } else {
            // begin tracking roll balance
            if (!sideTracking) {
                sideBalance = 0;
                lastSide = quadrant();
                sideTracking = true;
            }
            // update sideBalance
            if (sideTracking) {
                final int quadrant = quadrant();

                // Adjacent quadrants add the signed difference times direction. The 3-to-0 wrap
                // adds direction and 0-to-3 subtracts it, so one full turn 0, 1, 2, 3, 0 sums to 4
                // when facing right. A jump of two quadrants is counted like the wrap.
                if (lastSide != quadrant) {
                    if (Math.abs(quadrant - lastSide) == 1) {
                        sideBalance += (quadrant - lastSide) * direction;
                    } else if (quadrant > lastSide) {
                        sideBalance -= direction;
                    } else {
                        sideBalance += direction;
                    }
                    lastSide = quadrant;
                }
            }
        }

        if (isStable()) {
            if (overtaking) {
                queueEvent(9);
            }
        }

        // counters
        if (state != 9) {
            if (leftContact && !rightContact) {
                ++leftStreak;
                rightStreak = 0;
            }

            if (!leftContact && rightContact) {
                ++rightStreak;
                leftStreak = 0;
            }

            if (leftContact && rightContact) {
                // points
                if (leftStreak > 35) {
                    int performFlip = leftStreak - 35;
                    itemCounts[14] = performFlip;
                }

                if (rightStreak > 30) {
                    int performTwist = rightStreak - 30;
                    itemCounts[15] = performTwist;
                }

                // get the value of complete rollovers
                if (sideTracking) {
                    int spins = 0;
                    if (sideTracking) {
                        sideTracking = false;
                        if (sideBalance > 0) {
                            ++sideBalance;
                        }
                        if (sideBalance < 0) {
                            --sideBalance;
                        }
                        spins = sideBalance / 4;
                    }

                    if (spins > 0) {
                        int performBackflip = spins;
                        itemCounts[17] += performBackflip;
                    }

                    if (spins < 0) {
                        int performFrontflip = spins;
                        itemCounts[16] -= performFrontflip;
                    }
                }

                // After drops are applied on landing, streaks and the per-jump counters start
                // again.
                PhysicsWorld.applyDrops(this);

                leftStreak = rightStreak = 0;
                prevSlideCount = slideCount;
                slideCount = 0;
                skidCount = 0;
                eventCount = 0;
            }
        }
    }

    private boolean isDriving() {
        return state != 9;
    }

    /**
     * True until the eighth consecutive airborne frame.
     */
    public final boolean isStable() {
        return airborneFrames < 8;
    }

    public final boolean isActive() {
        return state != 9 && state != 12;
    }

    public final boolean isFinished() {
        return state == 9;
    }

    /**
     * Zeroes the frame clock and the last input, so a new recording or replay starts at frame 0.
     */
    void resetRecording() {
        frameCounter = 0;
        readLimit = 0;
        lastWritten = 0;
        inputBits = 0;
        lastInput = 0;
    }

    /**
     * Needs a loaded log. Because readLimit is 0, the first step with a negative timer reads the
     * first input at once.
     */
    public final void startReplay() {
        if (!hasStateData()) {
            return;
        }
        resetRecording();
        saveIn = ResourceCache.openStream(stateData);
        ioMode = 2;
    }

    /**
     * Takes constraint rest data from the current positions, so the points must be in their rest
     * pose. Springs store squared length >> 10 (a gap of 2048 gives 4096), because relaxSprings
     * compares squared lengths. Rods store their normal, and hinges store 0x100000 divided by the
     * root of the tail-pivot squared length.
     */
    void solveConstraints(final int[] springs, final int[] rods, final int[] hinges) {
        // resting lengths of the springs
        for (int i = 0, n = springs.length; i < n; i += 4) {
            final int[] pointA = points[springs[i]];
            final int[] pointB = points[springs[i + 1]];
            final int dx = pointB[0] - pointA[0];
            final int dy = pointB[1] - pointA[1];
            springs[i + 2] = (dx * dx + dy * dy) >> 10;
        }

        // rod normals
        for (int i = 0, n = rods.length; i < n; i += 5) {
            final int[] a = points[rods[i]];
            final int[] b = points[rods[i + 1]];

            final int dx = b[0] - a[0];
            final int dy = b[1] - a[1];

            int len = dx * dx + dy * dy;
            len >>= 10;
            len = GameLoop.integerSqrt(len);

            rods[i + 2] = (dy << 10) / len;
            rods[i + 3] = -((dx << 10) / len);
        }

        // inverse lengths of the hinges
        for (int i = 0, n = hinges.length; i < n; i += 5) {
            final int[] tail = points[hinges[i + 1]];
            final int[] pivot = points[hinges[i + 2]];
            final int dy = pivot[1] - tail[1];
            final int dx = pivot[0] - tail[0];
            final long ly = dy;
            final long lx = dx;
            int lenSq = (int) (ly * ly + lx * lx >> 10);

            final int constant;

            // A zero length gets factor 1, which avoids dividing by zero.
            if (lenSq == 0) {
                constant = 1;
            } else if (GameLoop.integerSqrt(lenSq) > 0) {
                constant = 0x100000 / GameLoop.integerSqrt(lenSq);
            } else {
                int ay = dy;
                int ax = dx;
                if (dy < 0) {
                    ay = -ay;
                }
                if (ax < 0) {
                    ax = -ax;
                }
                int min, max;
                if (ay < ax) {
                    min = ay;
                    max = ax;
                } else {
                    min = ax;
                    max = ay;
                }
                // coefficients of alphamax plus betamin algorithm
                int k1 = 441;
                int k2 = 1007;
                // Estimated length. For dx = 3 and dy = 4: 4 * 1007 + 3 * 441 = 5351, less 4 * 40
                // because 4 < 48, gives 5191; adding 512 and shifting by 10 gives 5, so the factor
                // is 1048576 / 5 = 209715.
                int result = ((max * k2) + (min * k1));
                if ((max) < (min << 4)) {
                    int k3 = 40;
                    result -= max * k3;
                }
                result = (result + 512) >> 10;
                constant = 0x100000 / result;
            }
            hinges[i + 3] = constant;
        }
    }

    /**
     * Runs two passes, each in this order: springs, then the chassis angle and midpoint from
     * points 0 and 1, then rods, then hinges. Rods and hinges in a pass therefore use the angle
     * the springs just produced.
     */
    private void relaxSprings(final int[] springs, final int[] rods, final int[] hinges) {
        // two relaxation passes
        for (int i = 0; i < 2; ++i) {
            // springs: a, b, resting length, stiffness
            for (int i0 = 0, n = springs.length; i0 < n;) {
                final int[] p0 = points[springs[i0++]];
                final int[] p1 = points[springs[i0++]];

                final long l = springs[i0++];
                final int y = springs[i0++];

                final long dx = p1[0] - p0[0];
                final long dy = p1[1] - p0[1];

                // Correction in 1/1024 units. If the squared distance equals the rest value, this
                // is 512 - 512 = 0. If it is three times the rest value, this is 256 - 512 = -256,
                // which moves each point a quarter of the gap toward the other.
                int length = (int) ((l << 10) / ((dx * dx + dy * dy >> 10) + l)) - 512;

                int a = p0[6];
                int b = p1[6];

                // With different weights, each point moves by its own [6] weight over the sum of
                // both. Equal weights are treated as 1 each.
                if (a != b) {
                    length /= (a + b);
                } else {
                    a = b = 1;
                }

                if (y != 1024) {
                    length = (length * y) >> 10;
                }

                final long tx = (dx * length) >> 10;
                final long ty = (dy * length) >> 10;
                p0[0] -= (int) tx * a;
                p0[1] -= (int) ty * a;
                p1[0] += (int) tx * b;
                p1[1] += (int) ty * b;
            }

            // orientation from points 0 and 1
            {
                final int[] m0 = points[0];
                final int[] m1 = points[1];
                final int dx = m1[0] - m0[0];
                final int dy = m1[1] - m0[1];
                final int hyp = GameLoop.distance(dx, dy);

                // The chassis angle is kept as cosine and sine times 1024; the hinges, rods,
                // steering and animation all read it.
                cosa = (dx << 10) / hyp;
                sina = (dy << 10) / hyp;
                centerX = (m0[0] + m1[0]) >> 1;
                centerY = (m0[1] + m1[1]) >> 1;
            }

            // rods
            for (int i0 = 0, n = rods.length; i0 < n;) {
                final int[] p0 = points[rods[i0++]];
                final int[] p1 = points[rods[i0++]];

                // The stored normal is mirrored by direction and then rotated by the chassis
                // angle. The first correction removes the spacing along that normal, with each
                // point taking half.
                final int u = rods[i0++] * direction;
                final int v = rods[i0++];
                final int l = rods[i0++];

                int ut = u * cosa - v * sina >> 10;
                int vt = u * sina + v * cosa >> 10;
                long dotp = ((long) (p1[0] - p0[0]) * ut + (long) (p1[1] - p0[1]) * vt) >> 10;

                final int rx = (int) (ut * dotp >> 11);
                final int ry = (int) (vt * dotp >> 11);
                p0[0] += rx;
                p0[1] += ry;
                p1[0] -= rx;
                p1[1] -= ry;

                // distance along the rod normal
                final int x = -vt;
                final int y = ut;
                // Spacing along the rod itself; if it is below the rod's minimum, the points are
                // pushed apart, half each.
                dotp = ((long) (p1[0] - p0[0]) * x + (long) (p1[1] - p0[1]) * y) >> 10;
                dotp -= l;

                if (dotp < 0L) {
                    final int nx = (int) dotp * x >> 11;
                    final int ny = (int) dotp * y >> 11;
                    p0[0] += nx;
                    p0[1] += ny;
                    p1[0] -= nx;
                    p1[1] -= ny;
                }
            }

            // hinges
            for (int i0 = 0, n = hinges.length; i0 < n;) {
                final int[] p0 = points[hinges[i0++]];
                final int[] p1 = points[hinges[i0++]];
                final int[] p2 = points[hinges[i0++]];

                final long k = hinges[i0++];
                final long l = hinges[i0++];

                final long dx = p1[0] - p0[0];
                final long dy = p1[1] - p0[1];

                // The normal of the pivot-to-tail line, scaled by the stored inverse length to
                // about 1024. dotp is p0's signed distance from that line minus the offset.
                final long nx = -(p1[1] - p2[1]) * k >> 10;
                final long ny = (p1[0] - p2[0]) * k >> 10;

                long dotp = (dx * nx + dy * ny) >> 10;
                dotp -= l;

                // Only the first point moves, and only when it lies on the side opposite to
                // direction. Its move is dotp along the normal.
                if (dotp * direction < 0L) {
                    p0[0] = (int) (p0[0] + ((dotp * nx) >> 10));
                    p0[1] = (int) (p0[1] + ((dotp * ny) >> 10));
                }
            }
        }
    }

    public final int getPointX(final int point) {
        return points[point][0];
    }

    public final int getPointY(final int point) {
        return points[point][1];
    }

    /**
     * Replaces only the state-request bits, and only while timer is negative; step applies the
     * request next frame.
     */
    public final void queueEvent(final int event) {
        if (timer < 0) {
            inputBits &= ~0xF;
            inputBits |= event;
        }
    }

    /**
     * Quadrant of the left-to-right wheel vector: 0 for x ≥ 0 and y ≤ 0, 1 for x < 0 and y ≤ 0, 2
     * for x < 0 and y > 0, 3 for x ≥ 0 and y > 0.
     */
    private int quadrant() {
        final int[] left = points[2];
        final int[] right = points[3];
        final int x = right[0] - left[0];
        final int y = right[1] - left[1];
        return y <= 0
                ? x >= 0 ? 0 : 1
                : x >= 0 ? 3 : 2;
    }

    /**
     * Requests a new state. In states 9 and 12 only 9 is accepted. Unless forced, a looping
     * request is pushed onto the stack when neither the current nor the next state has column 6
     * set. Request 8 only raises target speed. Other changes reset progress.
     */
    private void changeState(final int nextState, final boolean force) {
        if (!isActive() && nextState != 9) {
            return;
        }

        // exceptions
        if (nextState == 7) {
            // Effect 4 serves as a cooldown of effectTable[4][1] frames for state 7. It starts
            // even when the request is then refused because the chassis tilts past |cos| <
            // 724/1024.
            if (effectTimers[4] > 0) {
                return;
            }
            startEffect(4);

            if (Math.abs(cosa) < 724) {
                return;
            }
        }

        final boolean from = ResourceCache.getPixel(970, state, 6) != 0;
        final boolean to = ResourceCache.getPixel(970, nextState, 6) != 0;
        if (!force) {
            boolean loop;

            if ((loop = ResourceCache.getPixel(970, nextState, 7) != 0)) {
                // skidCount rises only while the stack has room, matching the push below; a
                // request to a full stack is dropped.
                if (stackTop < 4) {
                    ++skidCount;
                }
            }

            // queue the state on the stack
            if (loop && isActive() && !from && !to) {
                if (stackTop < 4) {
                    stateStack[++stackTop] = nextState;
                }
                return;
            }
        }

        if (nextState == 8) {
            targetSpeed += 0x200;
            return;
        }

        if (state != nextState) {
            if (nextState == 9) {
                clearState(true);
                clearEffects();
                // Entering state 9 wipes counters and effects, sets timer to 75, makes the respawn
                // point the current front, and removes the kart from the renderer.
                timer = 75;
                if (targetSpeed > currentSpeed) {
                    lapPending = true;
                }
                restartX = frontX;
                PhysicsWorld.trackRenderer.removeCar(this);
            } else if (nextState == 12) {
                PhysicsWorld.trackRenderer.removeCar(this);
            } else {
                // The frame count is set before the state changes; requesting the current state
                // does not restart it.
                progressLimit = speedFor(nextState);
            }
            state = nextState;
            progress = 0;
        }
    }

    /**
     * Back to state 0 at its first frame with that state's frame count.
     */
    private void resetState() {
        state = 0;
        progress = 0;
        progressLimit = speedFor(state);
    }

    private void updateBounds() {
        // Last frame's values are saved before recomputing, so the turn-around can use both.
        prevFrontX = frontX;
        prevFrontY = frontY;
        prevCenterX2 = centerX2;
        prevCenterY2 = centerY2;
        cosa2 = cosa;
        sina2 = sina;
        final int[][] points = this.points;

        {
            int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE,
                    down = Integer.MAX_VALUE, up = Integer.MIN_VALUE;
            for (int i = 0; i < 4; ++i) {
                final int[] point = points[i];
                final int x = point[0];
                final int y = point[1];
                left = x < left ? x : left;
                right = x > right ? x : right;
                down = y < down ? y : down;
                up = y > up ? y : up;
            }
            ResourceCache.setRect(boundsB, left, down, right - left, up - down);
        }

        {
            int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, down = Integer.MAX_VALUE, up = Integer.MIN_VALUE;
            for (int i = 4; i < 0x0A; ++i) {
                final int[] point = points[i];
                final int x = point[0];
                final int y = point[1];
                left = x < left ? x : left;
                right = x > right ? x : right;
                down = y < down ? y : down;
                up = y > up ? y : up;
            }

            ResourceCache.setRect(boundsA, left, down, right - left, up - down);

            ResourceCache.copyRect(boundsAll, boundsB);
            if (boundsAll[0] > boundsA[0]) {
                boundsAll[0] = boundsA[0];
            }
            if (boundsAll[1] > boundsA[1]) {
                boundsAll[1] = boundsA[1];
            }
            if (boundsAll[2] < boundsA[2]) {
                boundsAll[2] = boundsA[2];
            }
            if (boundsAll[3] < boundsA[3]) {
                boundsAll[3] = boundsA[3];
            }
        }

        {
            boundsCenterX = (boundsB[0] + boundsB[2]) >> 1;
            boundsCenterY = (boundsB[1] + boundsB[3]) >> 1;
            centerX2 = (boundsA[0] + boundsA[2]) >> 1;
            centerY2 = (boundsA[1] + boundsA[3]) >> 1;
        }
        final int[] first = points[0];
        final int[] second = points[1];

        frontX = second[0] + first[0] >> 1;
        frontY = second[1] + first[1] >> 1;
    }

    /**
     * Frame count of a state: the first sample, read with ResourceCache.getSample, of the
     * animation named in column 3 of table 970.
     */
    private static int speedFor(final int state) {
        return ResourceCache.getSample(ResourceCache.getPixel(970, state, 3), 0);
    }

    /**
     * With penalize true, hitCounts are kept; itemCounts, streaks, roll tracking and eventCount
     * are always reset.
     */
    private void clearState(final boolean penalize) {
        sideTracking = false;
        eventCount = 0;
        leftStreak = rightStreak = 0;

        for (int i = 0; i < 18; ++i) {
            if (!penalize) {
                hitCounts[i] = 0;
            }
            itemCounts[i] = 0;
        }
    }

    private final void setFlag(final int index, final int type) {
        flags[index] = (byte) type;
    }

    /**
     * Nothing is written while PhysicsWorld.flags bit 0 is set. With requireClean, an existing
     * nonzero flag is kept.
     */
    private final void setFlagIfClear(final int index, final int type, final boolean requireClean) {
        if ((PhysicsWorld.flags & 1) != 0) {
            return;
        }
        if (requireClean && flags[index] != 0) {
            return;
        }
        setFlag(index, type);
    }
}
