/*
 * Holds per-index pose state together with one Ragdoll and one SkeletonSolver for each unit of
 * PhysicsWorld.units. updateCharacter first saves the current pose as the previous one. It then
 * builds orientation, position, joints and segment bases from an active kart's points, or copies
 * the pose from the ragdoll. syncFromKart seeds the ragdoll and skeleton from the current and
 * saved poses, and simulate advances both by one step. Stored positions are shifted right by bswap
 * bits and shifted back before they reach the ragdoll, and allocate must run before any other
 * method.
 */
package unnamed;

public final class Rig
{
    /**
     * Shift between ragdoll scale and the stored rig positions. updateCharacter shifts right by it
     * and syncFromKart shifts left, so the low 5 bits are lost on each round trip.
     */
    private int bswap;
    
    private static Vector3 scratchPoint = new Vector3();
    private static Vector3 scratchTarget = new Vector3();
    
    /**
     * All state arrays are static and parallel by index, so every Rig instance shares them, and
     * allocate replaces them for all instances.
     */
    private static Vector3[] positions;
    private static Basis[] orientations;
    private static Basis[] targetBases;
    private static Vector3[] targetPositions;
    private static Basis[] prevBases;
    private static Basis[] restBases;
    private static Vector3[] velocities;
    private static Vector3[] prevVelocities;
    private static Basis[] jointBases;
    private static SkeletonSolver[] limbs;
    private static Ragdoll[] ragdolls;
    
    public Rig(final int count) {
        super();
        this.bswap = 5;
    }
    
    public final void allocate(final int len) {
        limbs = new SkeletonSolver[len];
        ragdolls = new Ragdoll[len];
        positions = new Vector3[len];
        orientations = new Basis[len];
        targetBases = new Basis[len];
        targetPositions = new Vector3[len];
        prevBases = new Basis[len];
        restBases = new Basis[len];
        velocities = new Vector3[len];
        prevVelocities = new Vector3[len];
        jointBases = new Basis[len];

        for (int i = 0; i < len; ++i) {
            limbs[i] = new SkeletonSolver();
            ragdolls[i] = new Ragdoll(599);
            positions[i] = new Vector3();
            orientations[i] = new Basis();
            targetBases[i] = new Basis();
            targetPositions[i] = new Vector3();
            prevBases[i] = new Basis();
            restBases[i] = new Basis();
            velocities[i] = new Vector3();
            prevVelocities[i] = new Vector3();
            jointBases[i] = new Basis();
        }
    }
    
    public final void updateCharacter(final int index) {
        final Kart kart = PhysicsWorld.units[index];
        final SkeletonSolver solver = limbs[index];
        final Vector3 position = positions[index];
        final Basis orientation = orientations[index];
        final Basis targetBasis = targetBases[index];
        final Vector3 velocity = velocities[index];
        final Vector3 prevVelocity = prevVelocities[index];
        final Basis jointBasis = jointBases[index];
        // Snapshot taken before this frame's update; syncFromKart later uses these saved copies as
        // the previous pose.
        prevBases[index].copyFrom(orientation);
        targetPositions[index].copyFrom(position);
        restBases[index].copyFrom(targetBasis);
        final Basis flipped = Basis.scratchB;
        final int frontX = kart.frontX;
        final int frontY = kart.frontY;
        // Each index gets its own Z offset: 512 << 5 is 16384, so index 2 sits at -32768.
        final int depth = -index * (512 << this.bswap);
        
        if (kart.isActive()) {
            final int sinDir = kart.sina * kart.direction;
            orientation.addRotation(kart.cosa * kart.direction, sinDir);
            position.set(frontX, frontY, depth);
            targetBasis.copyFrom(Basis.IDENTITY);
            // flipped keeps Y and negates X and Z. It is combined into both bases only when
            // kart.direction is negative.
            if (kart.direction < 0) {
                flipped.xAxis.copyFrom(Vector3.NEG_UNIT_X);
                flipped.yAxis.copyFrom(Vector3.UNIT_Y);
                flipped.zAxis.copyFrom(Vector3.NEG_UNIT_Z);
                targetBasis.combineWith(flipped);
                orientation.combineWith(flipped);
            }
            final int px = kart.getPointX(2);
            final int py = kart.getPointY(2);
            prevVelocity.set(px - frontX, py - frontY, 0);
            orientation.inverseRotate(prevVelocity);
            velocity.set(kart.getPointX(3) - frontX, kart.getPointY(3) - frontY, 0);
            orientation.inverseRotate(velocity);
            for (int i = 0; i < 13; ++i) {
                // Row i of table 985 gives a kart point index in column 0 and, in column 1, a
                // height that is multiplied by 1024 into Z.
                final int pointIndex = ResourceCache.getPixel(985, i, 0);
                final int height = ResourceCache.getPixel(985, i, 1) << 10;
                final int pointX = kart.getPointX(pointIndex) - frontX;
                final int pointY = kart.getPointY(pointIndex) - frontY;
                final Vector3 joint = solver.joints[i];
                joint.set(pointX, pointY, height);
                orientation.inverseRotate(joint);
            }
            for (int j = 0; j < 8; ++j) {
                // Each of the 8 rows of table 986 names the start and end joint of a segment.
                // workJoints takes the start, and the segment's basis is rotated by its 2D
                // direction.
                final int startIndex = ResourceCache.getPixel(986, j, 0);
                final int endIndex = ResourceCache.getPixel(986, j, 1);
                final Vector3 start = solver.joints[startIndex];
                final Vector3 end = solver.joints[endIndex];
                solver.workJoints[j].copyFrom(start);
                int dx = end.coordX - start.coordX;
                int dy = end.coordY - start.coordY;
                final int length;
                // With a zero length, dx and dy stay 0 and the division is skipped. If distance
                // returns 5 for (3, 4), the direction becomes 3072 / 5 = 614 and 4096 / 5 = 819.
                if ((length = GameLoop.distance(dx, dy)) != 0) {
                    // normalize the 2D direction to fixed point
                    dx = (dx << 10) / length;
                    dy = (dy << 10) / length;
                }
                solver.constraints[j].addRotation(dx, dy);
            }
            // Only a positive currentSpeed adds a rotation, using that value as the angle, to both
            // bases.
            if (kart.currentSpeed > 0) {
                final int currentSpeed;
                flipped.setRotation(GameLoop.cos(currentSpeed = kart.currentSpeed), GameLoop.sin(currentSpeed));
                targetBasis.combineWith(flipped);
                orientation.combineWith(flipped);
            }
            orientation.transformAndOffset(prevVelocity, position);
            orientation.transformAndOffset(velocity, position);
            final int angle = prevVelocity.coordX >> 5;
            final int sin = GameLoop.sin(angle);
            jointBasis.addRotation(GameLoop.cos(angle), -sin * kart.direction);
            jointBasis.multiplyInto(orientation);
            // Segment starts and their bases go from local to world space, so the points and bases
            // returned later share the frame of position.
            for (int k = 0; k < 8; ++k) {
                orientation.transformAndOffset(solver.workJoints[k], position);
                solver.constraints[k].multiplyInto(orientation);
            }
        }
        else {
            // Simulate using Ragdoll
            final Ragdoll ragdoll = ragdolls[index];
            // Pose and the three points come from what orientBasis stored during the last call to
            // simulate or setPose for this index.
            orientation.copyFrom(ragdoll.basis);
            position.copyFrom(ragdoll.forceLeft);
            prevVelocity.copyFrom(ragdoll.forceMid);
            velocity.copyFrom(ragdoll.forceRight);
            jointBasis.copyFrom(ragdoll.basis);
        }
        
        // Both branches end in ragdoll scale and are moved into rig scale here; syncFromKart
        // undoes this with shiftLeft.
        position.shiftRight(this.bswap);
        prevVelocity.shiftRight(this.bswap);
        velocity.shiftRight(this.bswap);
    }
    
    public final void syncFromKart(final Kart kart) {
        // Uses what updateCharacter stored for this index. The current position and orientation
        // place the ragdoll points, and the saved ones place its targets, so simulate's first step
        // carries on the last frame's motion.
        final int index = PhysicsWorld.indexOfUnit(kart);
        final Ragdoll ragdoll = ragdolls[index];
        final Vector3 position = positions[index];
        final Vector3 rootVec = targetPositions[index];
        final Basis basis = orientations[index];
        final Basis prevBasis = prevBases[index];
        scratchPoint.copyFrom(position);
        scratchPoint.shiftLeft(this.bswap);
        scratchTarget.copyFrom(rootVec);
        scratchTarget.shiftLeft(this.bswap);
        ragdoll.setPose(scratchPoint, basis, scratchTarget, prevBasis);
        
        final SkeletonSolver solver = limbs[index];
        final Basis targetBasis = targetBases[index];
        final Basis restBasis = restBases[index];
        solver.owner = kart;
        final int centerX2 = kart.centerX2;
        final int centerY2 = kart.centerY2;
        final int prevCenterX2 = kart.prevCenterX2;
        final int prevCenterY2 = kart.prevCenterY2;
        final int direction = kart.direction;
        solver.rootVec.set(prevCenterX2, prevCenterY2, 0);
        // endVec mirrors the current center about the previous one: previous (100, 50) and current
        // (110, 40) give (90, 60).
        solver.endVec.set(prevCenterX2 - (centerX2 - prevCenterX2), prevCenterY2 - (centerY2 - prevCenterY2), 0);
        final int[][] points = kart.points;
        for (int i = 0; i < 13; ++i) {
            final int pointIndex = ResourceCache.getPixel(985, i, 0);
            final int height = ResourceCache.getPixel(985, i, 1) << 10;
            // Columns 0 and 1 of a kart point are paired with the current center, and columns 2
            // and 3 with the previous center.
            final int pointX = points[pointIndex][0];
            final int pointY = points[pointIndex][1];
            final int prevPointX = points[pointIndex][2];
            final int prevPointY = points[pointIndex][3];
            final int dx = pointX - centerX2;
            final int dy = pointY - centerY2;
            final int prevDx = prevPointX - prevCenterX2;
            final int prevDy = prevPointY - prevCenterY2;
            // X is multiplied by direction, so a negative direction mirrors the joint before
            // targetBasis or restBasis turns it.
            final int mx = dx * direction;
            final int prevMx = prevDx * direction;
            final Vector3 joint = solver.joints[i];
            joint.set(mx, dy, height);
            targetBasis.rotate(joint);
            joint.addComponents(centerX2, centerY2, 0);
            final Vector3 restJoint = solver.restJoints[i];
            restJoint.set(prevMx, prevDy, height);
            restBasis.rotate(restJoint);
            restJoint.addComponents(prevCenterX2, prevCenterY2, 0);
        }
    }
    
    public final void simulate(final int index) {
        final Ragdoll ragdoll = ragdolls[index];
        final Vector3 previous = Vector3.SCRATCH_A;
        final Vector3 step = Vector3.SCRATCH_B;
        // Each point repeats its move since the last step (point minus target) with 256 taken off
        // Y. X is then clamped to [minBound, maxBound], and the old position becomes the target.
        // Example: Y 1000 with target 1100 steps by -356 to 644, and the target becomes 1000.
        for (int i = 0; i < 8; ++i) {
            final Vector3 point = ragdoll.points[i];
            previous.copyFrom(point);
            step.setDifference(point, ragdoll.targets[i]);
            step.coordY -= 256;
            point.add(step);
            if (point.coordX < Ragdoll.minBound) {
                point.coordX = Ragdoll.minBound;
            }
            if (point.coordX > Ragdoll.maxBound) {
                point.coordX = Ragdoll.maxBound;
            }
            ragdoll.targets[i].copyFrom(previous);
        }
        // Two relaxation passes, then orientBasis so the basis and averaged points match the moved
        // points. previous is SCRATCH_A, which relaxConstraints overwrites, but the next loop
        // copies into it before reading it.
        ragdoll.relaxConstraints();
        ragdoll.relaxConstraints();
        ragdoll.orientBasis();
        final SkeletonSolver skeletonSolver = limbs[index];
        // The skeleton steps the same way, with scale in place of 256. X is kept at or above
        // maxSeen and at or below minSeen.
        for (int j = 0; j < 13; ++j) {
            final Vector3 joint = skeletonSolver.joints[j];
            previous.copyFrom(joint);
            step.setDifference(joint, skeletonSolver.restJoints[j]);
            step.coordY -= skeletonSolver.scale;
            joint.add(step);
            if (joint.coordX < SkeletonSolver.maxSeen) {
                joint.coordX = SkeletonSolver.maxSeen;
            }
            if (joint.coordX > SkeletonSolver.minSeen) {
                joint.coordX = SkeletonSolver.minSeen;
            }
            skeletonSolver.restJoints[j].copyFrom(previous);
        }
        skeletonSolver.solveConstraints();
        skeletonSolver.solveConstraints();
        skeletonSolver.solveConstraints();
        // After three constraint passes, endVec takes the old root and rootVec takes the new
        // position of joint 0.
        skeletonSolver.endVec.copyFrom(skeletonSolver.rootVec);
        skeletonSolver.rootVec.copyFrom(skeletonSolver.joints[0]);

        // workJoints are refreshed from the start joints in column 0 of table 986, as in
        // updateCharacter, before setupConstraints.
        for (int k = 0; k < 8; ++k) {
            final int pointIndex = ResourceCache.getPixel(986, k, 0);
            skeletonSolver.workJoints[k].copyFrom(skeletonSolver.joints[pointIndex]);
        }
        skeletonSolver.setupConstraints();
    }
    
    /**
     * The getters return the stored objects themselves, so a caller that changes them changes the
     * rig state.
     */
    public final Vector3 getLimbRoot(final int index) {
        return limbs[index].rootVec;
    }
    
    public final Vector3 getLimbTarget(final int index) {
        return limbs[index].endVec;
    }
    
    public final Vector3 getRagdollOrigin(final int index) {
        return ragdolls[index].forceLeft;
    }
    
    /**
     * Sends the skeleton and then the ragdoll, each with its flags, current points and previous
     * points.
     */
    public final void flushLimb(final TrackRenderer trackRenderer, final int index) {
        trackRenderer.flushEffects(limbs[index].limbLocked, limbs[index].joints, limbs[index].restJoints);
        trackRenderer.flushEffects(ragdolls[index].contactFlags, ragdolls[index].points, ragdolls[index].targets);
    }
    
    public final Vector3 getPosition(final int index) {
        return positions[index];
    }
    
    public final Basis getBasis(final int index, final boolean target) {
        if (target) {
            return targetBases[index];
        }
        return orientations[index];
    }
    
    /**
     * true returns velocities (kart point 3 or forceRight); false returns prevVelocities (kart
     * point 2 or forceMid).
     */
    public final Vector3 getWheelPosition(final int index, final boolean current) {
        if (current) {
            return velocities[index];
        }
        return prevVelocities[index];
    }
    
    public final Basis getJointBasis(final int index) {
        return jointBases[index];
    }
    
    public final Vector3 getPoint(final int index, final int pointIndex) {
        return limbs[index].workJoints[pointIndex];
    }
    
    public final Basis getLimbBasis(final int index, final int constraintIndex) {
        return limbs[index].constraints[constraintIndex];
    }
}
