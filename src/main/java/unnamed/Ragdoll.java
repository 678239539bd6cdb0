/*
 * Keeps eight points of one body together with their previous positions (targets), reading the
 * layout from a ResourceCache int array chosen by the constructor argument. setPose places both
 * sets from two poses and then calls orientBasis, which rebuilds the basis and the averaged points
 * that Rig reads. relaxConstraints pushes points against the track and pulls every pair back
 * toward the squared distance that computeRestLengths measured once in the constructor.
 * Rig.simulate steps the points each frame and then calls relaxConstraints and orientBasis in that
 * order.
 */
package unnamed;

public final class Ragdoll {
    private Vector3 forceCenter;
    Vector3 forceLeft;
    Basis basis;
    Vector3 forceMid;
    Vector3 forceRight;
    public Vector3[] points;
    public Vector3[] targets;
    private int[] restLengths;
    public byte[] contactFlags;
    private int seed;
    private static final Vector3 origin;
    public static int minBound;
    public static int maxBound;
    
    public Ragdoll(final int resourceId) {
        super();
        this.seed = resourceId;
        this.forceLeft = new Vector3();
        this.forceCenter = new Vector3();
        this.basis = new Basis();
        this.forceMid = new Vector3();
        this.forceRight = new Vector3();
        this.contactFlags = new byte[8];
        // setPose must come first, because it allocates the points that computeRestLengths then
        // measures in this zero-offset, identity pose.
        this.setPose(Vector3.ZERO, Basis.IDENTITY, Vector3.ZERO, Basis.IDENTITY);
        this.computeRestLengths();
    }
    
    public final void setPose(final Vector3 position, final Basis orientation, final Vector3 targetPosition, final Basis targetOrientation) {
        if (this.points == null) {
            this.points = new Vector3[8];
            this.targets = new Vector3[8];
            for (int i = 0; i < 8; ++i) {
                this.points[i] = new Vector3();
                this.targets[i] = new Vector3();
            }
        }
        // Read from offset 0 in steps of 3, so the array must hold at least 24 ints.
        final int[] intArray = ResourceCache.getIntArray(this.seed);
        // Shared scratch vector that relaxConstraints and Rig.simulate also overwrite, so nothing
        // kept in it survives these calls.
        final Vector3 set = Vector3.SCRATCH_A;
        // the resource holds 8 points of 3 coordinates each
        int offset = 0;
        for (int k = 0; k < 8; ++k) {
            set.setFromArray(intArray, offset);
            offset += 3;
            targetOrientation.rotate(set);
            set.add(targetPosition);
            this.targets[k].copyFrom(set);
        }
        offset = 0;
        for (int l = 0; l < 8; ++l) {
            set.setFromArray(intArray, offset);
            offset += 3;
            orientation.rotate(set);
            set.add(position);
            this.points[l].copyFrom(set);
        }
        this.orientBasis();
    }
    
    void orientBasis() {
        final Basis basis = this.basis;
        final Vector3 pivot = this.points[6];
        final Vector3 xEnd = this.points[7];
        final Vector3 yEnd = this.points[4];
        final Vector3 zEnd = this.points[0];
        basis.xAxis.setDifference(xEnd, pivot);
        basis.yAxis.setDifference(yEnd, pivot);
        basis.zAxis.setDifference(zEnd, pivot);
        this.basis.xAxis.shiftRight(2);
        this.basis.yAxis.shiftRight(2);
        this.basis.zAxis.shiftRight(2);
        this.basis.orthonormalize();
        
        // forceCenter averages targets 4, 2, 5 and 3, and forceLeft averages the same points of
        // the current pose, by summing and shifting right 2. forceMid and forceRight are the
        // midpoints of points 6 and 0 and of points 7 and 1.
        this.forceCenter.copyFrom(this.targets[4]);
        this.forceCenter.add(this.targets[2]);
        this.forceCenter.add(this.targets[5]);
        this.forceCenter.add(this.targets[3]);
        this.forceCenter.shiftRight(2);
        this.forceLeft.copyFrom(this.points[4]);
        this.forceLeft.add(this.points[2]);
        this.forceLeft.add(this.points[5]);
        this.forceLeft.add(this.points[3]);
        this.forceLeft.shiftRight(2);
        this.forceMid.copyFrom(this.points[6]);
        this.forceMid.add(this.points[0]);
        this.forceMid.shiftRight(1);
        this.forceRight.copyFrom(this.points[7]);
        this.forceRight.add(this.points[1]);
        this.forceRight.shiftRight(1);
    }
    
    private void computeRestLengths() {
        if (this.restLengths == null) {
            this.restLengths = new int[28];
        }
        final Vector3 delta = Vector3.SCRATCH_A;
        int index = 0;
        // Pairs run (0,1), (0,2) … (6,7), filling all 28 slots (8 * 7 / 2). relaxConstraints walks
        // the same order, so restLengths[index] belongs to its pair only while both loops stay
        // identical.
        for (int i = 0; i < 7; ++i) {
            for (int j = i + 1; j < 8; ++j) {
                delta.setDifference(this.points[i], this.points[j]);
                this.restLengths[index++] = delta.lengthSquared();
            }
        }
    }
    
    void relaxConstraints() {
        final TrackRenderer trackRenderer = PhysicsWorld.trackRenderer;
        
        int penetration;
        for (int i = 0; i < 8; ++i) {
            // Contact is flagged only when resolveCollision returns below -64 and bit 0 of
            // PhysicsWorld.flags is clear. This method only sets flags to 1 and never clears them.
            if ((penetration = trackRenderer.resolveCollision(this.points[i], this.targets[i], Ragdoll.origin, 256, 512)) < 0 && penetration < -64 && (PhysicsWorld.flags & 0x1) == 0x0) {
                this.contactFlags[i] = 1;
            }
        }
        final Vector3 scratchA = Vector3.SCRATCH_A;
        int index = 0;
        for (int j = 0; j < 7; ++j) {
            for (int k = j + 1; k < 8; ++k) {
                final Vector3 first = this.points[j];
                final Vector3 second = this.points[k];
                scratchA.setDifference(second, first);
                final long restLength = this.restLengths[index++];
                // The factor is 0 when the squared length equals the rest value, negative when the
                // pair is too far apart and up to 512 when it is too close. Example: rest 1000 and
                // current 3000 give 1024000 / 4000 = 256, minus 512 = -256, so each end moves a
                // quarter of the gap toward the other and the gap halves. Points move in place, so
                // later pairs see earlier corrections.
                scratchA.scale((int)((restLength << 10) / (scratchA.lengthSquared() + restLength)) - 512);
                first.subtract(scratchA);
                second.add(scratchA);
            }
        }
    }
    
    static {
        origin = new Vector3();
    }
}
