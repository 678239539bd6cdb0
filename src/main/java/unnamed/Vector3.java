/*
 * Mutable 3D integer vector whose operations change the receiver in place. Products are formed in
 * long and shifted right 10, so results keep the same fixed-point scale. The constants and scratch
 * vectors are shared instances whose fields stay writable: constants must not be changed, and
 * scratch vectors hold data only until the next user overwrites it.
 */
package unnamed;

// Integer vector in fixed point with 10 fractional bits (1024 == 1.0).
public final class Vector3 {
    public static final Vector3 ZERO;
    public static final Vector3 UNIT_X;
    public static final Vector3 UNIT_Y;
    public static final Vector3 UNIT_Z;
    public static final Vector3 NEG_UNIT_X;
    public static final Vector3 NEG_UNIT_Z;
    /**
     * Ragdoll.setPose, Ragdoll.relaxConstraints and Rig.simulate all write SCRATCH_A, so a value
     * kept there does not survive a call to any of them.
     */
    public static final Vector3 SCRATCH_A;
    public static final Vector3 SCRATCH_B;
    public static final Vector3 SCRATCH_C;
    public int coordX;
    public int coordY;
    public int coordZ;
    
    @Override
    public final String toString() {
        return null;
    }
    
    public Vector3() {
        super();
    }
    
    public Vector3(final Vector3 other) {
        super();
        this.copyFrom(other);
    }
    
    public Vector3(final int x, final int y, final int z) {
        super();
        this.set(x, y, z);
    }
    
    public final void set(final int coordX, final int coordY, final int coordZ) {
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordZ = coordZ;
    }
    
    /**
     * Reads three consecutive ints starting at offset; the caller advances its own offset.
     */
    public final void setFromArray(final int[] array, int offset) {
        this.coordX = array[offset++];
        this.coordY = array[offset++];
        this.coordZ = array[offset];
    }
    
    public final void copyFrom(final Vector3 other) {
        this.coordX = other.coordX;
        this.coordY = other.coordY;
        this.coordZ = other.coordZ;
    }
    
    /**
     * this may be first or second, since each coordinate is read before it is written.
     */
    public final void setDifference(final Vector3 first, final Vector3 second) {
        this.coordX = first.coordX - second.coordX;
        this.coordY = first.coordY - second.coordY;
        this.coordZ = first.coordZ - second.coordZ;
    }
    
    /**
     * weight applies to this and 1024 - weight applies to other. With weight 256, 1000 and 2000
     * give (256000 + 1536000) >> 10 = 1750.
     */
    public final void lerp(final Vector3 other, final int weight) {
        final int inverse = 1024 - weight;
        this.coordX = this.coordX * weight + other.coordX * inverse >> 10;
        this.coordY = this.coordY * weight + other.coordY * inverse >> 10;
        this.coordZ = this.coordZ * weight + other.coordZ * inverse >> 10;
    }
    
    /**
     * UNIT_X dotted with itself gives 1048576 >> 10 = 1024, which is 1.0.
     */
    public final int dot(final Vector3 other) {
        final long coordX = this.coordX;
        final long coordY = this.coordY;
        final long coordZ = this.coordZ;
        return (int)(coordX * other.coordX + coordY * other.coordY + coordZ * other.coordZ >> 10);
    }
    
    /**
     * Inputs are copied to locals first, so this may be first or second. UNIT_X crossed with
     * UNIT_Y gives (0, 0, 1024).
     */
    public final void cross(final Vector3 first, final Vector3 second) {
        final long coordX = first.coordX;
        final long coordY = first.coordY;
        final long coordZ = first.coordZ;
        final long coordX2 = second.coordX;
        final long coordY2 = second.coordY;
        final long coordZ2 = second.coordZ;
        this.coordX = (int)(coordY * coordZ2 - coordZ * coordY2 >> 10);
        this.coordY = (int)(coordZ * coordX2 - coordX * coordZ2 >> 10);
        this.coordZ = (int)(coordX * coordY2 - coordY * coordX2 >> 10);
    }
    
    public final void normalize() {
        final long coordX = this.coordX;
        final long coordY = this.coordY;
        final long coordZ = this.coordZ;
        int length;
        // A zero root is replaced by 1, so the zero vector stays zero instead of dividing by zero.
        // Otherwise each coordinate is shifted left 10 and divided by the root of the shifted
        // squared length.
        if ((length = GameLoop.integerSqrt((int)(coordX * coordX + coordY * coordY + coordZ * coordZ >> 10))) == 0) {
            length = 1;
        }
        this.coordX <<= 10;
        this.coordX /= length;
        this.coordY <<= 10;
        this.coordY /= length;
        this.coordZ <<= 10;
        this.coordZ /= length;
    }
    
    public final void add(final Vector3 other) {
        this.coordX += other.coordX;
        this.coordY += other.coordY;
        this.coordZ += other.coordZ;
    }
    
    public final void addComponents(final int dx, final int dy, final int dz) {
        this.coordX += dx;
        this.coordY += dy;
        this.coordZ += dz;
    }
    
    public final void subtract(final Vector3 other) {
        this.coordX -= other.coordX;
        this.coordY -= other.coordY;
        this.coordZ -= other.coordZ;
    }
    
    public final void subtractComponents(final int dx, final int dy, final int dz) {
        this.coordX -= dx;
        this.coordY -= dy;
        this.coordZ -= dz;
    }
    
    public final void scale(final int factor) {
        // 1024 leaves the vector unchanged, and 512 halves it by shifting, which floors the same
        // way as the general path: -3 becomes -2 either way. Negative factors reverse the vector,
        // which Ragdoll.relaxConstraints relies on.
        if (factor == 1024) {
            return;
        }
        if (factor == 512) {
            this.coordX >>= 1;
            this.coordY >>= 1;
            this.coordZ >>= 1;
            return;
        }
        final long scaledX = this.coordX * (long)factor;
        final long scaledY = this.coordY * (long)factor;
        final long scaledZ = this.coordZ * (long)factor;
        this.coordX = (int)(scaledX >> 10);
        this.coordY = (int)(scaledY >> 10);
        this.coordZ = (int)(scaledZ >> 10);
    }
    
    public final void shiftLeft(final int bits) {
        this.coordX <<= bits;
        this.coordY <<= bits;
        this.coordZ <<= bits;
    }
    
    public final void shiftRight(final int bits) {
        // Arithmetic shift, so negative values round toward negative infinity: -5 >> 2 gives -2.
        this.coordX >>= bits;
        this.coordY >>= bits;
        this.coordZ >>= bits;
    }
    
    public final int lengthSquared() {
        final long coordX = this.coordX;
        final long coordY = this.coordY;
        final long coordZ = this.coordZ;
        // Same fixed-point scale as dot, so (1024, 0, 0) gives 1024. Ragdoll compares these values
        // directly with its stored rest lengths.
        return (int)(coordX * coordX + coordY * coordY + coordZ * coordZ >> 10);
    }
    
    static {
        ZERO = new Vector3(0, 0, 0);
        UNIT_X = new Vector3(1024, 0, 0);
        UNIT_Y = new Vector3(0, 1024, 0);
        UNIT_Z = new Vector3(0, 0, 1024);
        NEG_UNIT_X = new Vector3(-1024, 0, 0);
        new Vector3(0, -1024, 0);
        NEG_UNIT_Z = new Vector3(0, 0, -1024);
        SCRATCH_A = new Vector3();
        SCRATCH_B = new Vector3();
        SCRATCH_C = new Vector3();
        new Vector3();
        new Vector3();
        new Vector3();
    }
}
