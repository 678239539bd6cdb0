/*
 * Holds a rotation as three fixed-point axis vectors, with 1024 standing for 1.0, and applies it
 * to Vector3 values in place. rotate reads the axes as matrix columns and inverseRotate reads them
 * as rows, so for an orthonormal basis each undoes the other. transformAndOffset adds a
 * translation after rotating. setRotation and addRotation overwrite the whole basis with a
 * single-axis rotation built from a cosine and sine, and orthonormalize rebuilds y and z from x
 * and z. combineWith composes through the static scratchC, which every instance shares.
 */
package unnamed;

public final class Basis
{
    /**
     * Each axis is the image of its unit vector under rotate: rotating (1024, 0, 0) returns xAxis
     * unchanged, since 1024 * a >> 10 is a.
     */
    public Vector3 xAxis;
    public Vector3 yAxis;
    public Vector3 zAxis;
    // The identity. Nothing writes to it; it is shared as a constant.
    public static final Basis IDENTITY;
    public static final Basis scratchB;
    private static final Basis scratchC;

    /**
     * Starts at identity with three Vector3 objects of its own, so later writes to the axes never
     * touch the UNIT constants.
     */
    public Basis() {
        this.xAxis = new Vector3(Vector3.UNIT_X);
        this.yAxis = new Vector3(Vector3.UNIT_Y);
        this.zAxis = new Vector3(Vector3.UNIT_Z);
    }

    public final void setIdentity() {
        this.xAxis.copyFrom(Vector3.UNIT_X);
        this.yAxis.copyFrom(Vector3.UNIT_Y);
        this.zAxis.copyFrom(Vector3.UNIT_Z);
    }

    public final String toString() {
        return null;
    }

    public final void copyFrom(final Basis src) {
        this.xAxis.copyFrom(src.xAxis);
        this.yAxis.copyFrom(src.yAxis);
        this.zAxis.copyFrom(src.zAxis);
    }

    /**
     * Replaces the basis with a rotation about the y axis, with cos and sin in the same 1024
     * scale: (1024, 0) yields identity, and (0, 1024) maps x to (0, 0, -1024).
     */
    public final void setRotation(final int cos, final int sin) {
        this.xAxis.coordX = cos;
        this.xAxis.coordY = 0;
        this.xAxis.coordZ = -sin;
        this.yAxis.copyFrom(Vector3.UNIT_Y);
        this.zAxis.coordX = sin;
        this.zAxis.coordY = 0;
        this.zAxis.coordZ = cos;
    }

    /**
     * Overwrites all three axes rather than composing with the current basis: the result is a
     * rotation about z with ax as cosine and ay as sine, so x maps to (ax, ay, 0).
     */
    public final void addRotation(final int ax, final int ay) {
        this.xAxis.coordX = ax;
        this.xAxis.coordY = ay;
        this.xAxis.coordZ = 0;
        this.yAxis.coordX = -ay;
        this.yAxis.coordY = ax;
        this.yAxis.coordZ = 0;
        this.zAxis.copyFrom(Vector3.UNIT_Z);
    }

    public final void orthonormalize() {
        final long az = this.zAxis.coordX;
        final long bz = this.zAxis.coordY;
        final long cz = this.zAxis.coordZ;
        final long ax = this.xAxis.coordX;
        final long ay = this.xAxis.coordY;
        final long ay2 = this.xAxis.coordZ;
        // The new y is z × x, shifted right by 10 to return to the 1024 scale; with x = (1024, 0,
        // 0) and z = (0, 0, 1024) this gives (0, 1024, 0).
        final long cross1X = bz * ay2 - cz * ay >> 10;
        final long cross1Y = cz * ax - az * ay2 >> 10;
        final long cross1Z = az * ay - bz * ax >> 10;
        // The new z is x × the new y, so it is perpendicular to both; the same example gives (0,
        // 0, 1024).
        final long cross2X = ay * cross1Z - ay2 * cross1Y >> 10;
        final long cross2Y = ay2 * cross1X - ax * cross1Z >> 10;
        final long cross2Z = ax * cross1Y - ay * cross1X >> 10;
        // Both cross products were taken from the values read above, so normalizing x only now
        // leaves them unchanged.
        this.xAxis.normalize();
        long lenSq;
        // A zero-length cross product, as when x and z are parallel, is divided by 1 instead of 0.
        if ((lenSq = GameLoop.integerSqrtLong(cross1X * cross1X + cross1Y * cross1Y + cross1Z * cross1Z >> 10)) == 0L) {
            lenSq = 1L;
        }
        this.yAxis.coordX = (int)((cross1X << 10) / lenSq);
        this.yAxis.coordY = (int)((cross1Y << 10) / lenSq);
        this.yAxis.coordZ = (int)((cross1Z << 10) / lenSq);
        if ((lenSq = GameLoop.integerSqrtLong(cross2X * cross2X + cross2Y * cross2Y + cross2Z * cross2Z >> 10)) == 0L) {
            lenSq = 1L;
        }
        this.zAxis.coordX = (int)((cross2X << 10) / lenSq);
        this.zAxis.coordY = (int)((cross2Y << 10) / lenSq);
        this.zAxis.coordZ = (int)((cross2Z << 10) / lenSq);
    }

    /**
     * Multiplies the column matrix by vec; the products are int, so each component times 1024 must
     * fit in an int.
     */
    public final void rotate(final Vector3 vec) {
        final int vx = vec.coordX;
        final int vy = vec.coordY;
        final int vz = vec.coordZ;
        vec.coordX = (vx * this.xAxis.coordX + vy * this.yAxis.coordX + vz * this.zAxis.coordX >> 10);
        vec.coordY = (vx * this.xAxis.coordY + vy * this.yAxis.coordY + vz * this.zAxis.coordY >> 10);
        vec.coordZ = (vx * this.xAxis.coordZ + vy * this.yAxis.coordZ + vz * this.zAxis.coordZ >> 10);
    }

    /**
     * Multiplies by the transpose, using each axis as a row, which inverts rotate only when the
     * axes are orthonormal.
     */
    public final void inverseRotate(final Vector3 vec) {
        final int vx = vec.coordX;
        final int vy = vec.coordY;
        final int vz = vec.coordZ;
        vec.coordX = (vx * this.xAxis.coordX + vy * this.xAxis.coordY + vz * this.xAxis.coordZ >> 10);
        vec.coordY = (vx * this.yAxis.coordX + vy * this.yAxis.coordY + vz * this.yAxis.coordZ >> 10);
        vec.coordZ = (vx * this.zAxis.coordX + vy * this.zAxis.coordY + vz * this.zAxis.coordZ >> 10);
    }

    public final void transformAndOffset(final Vector3 vec, final Vector3 offset) {
        final int vx = vec.coordX;
        final int vy = vec.coordY;
        final int vz = vec.coordZ;
        vec.coordX = (vx * this.xAxis.coordX + vy * this.yAxis.coordX + vz * this.zAxis.coordX >> 10) + offset.coordX;
        vec.coordY = (vx * this.xAxis.coordY + vy * this.yAxis.coordY + vz * this.zAxis.coordY >> 10) + offset.coordY;
        vec.coordZ = (vx * this.xAxis.coordZ + vy * this.yAxis.coordZ + vz * this.zAxis.coordZ >> 10) + offset.coordZ;
    }

    /**
     * Rotates each of this basis's axes by dest, leaving this equal to dest times this; dest is
     * only read. dest must not be this, since rotate would then read axes already overwritten.
     */
    public final void multiplyInto(final Basis dest) {
        dest.rotate(this.xAxis);
        dest.rotate(this.yAxis);
        dest.rotate(this.zAxis);
    }

    /**
     * Sets this to this times other: other is copied into scratchC, scratchC's axes are rotated by
     * this, and the result is copied back, so neither basis is read after being partly written.
     */
    public final void combineWith(final Basis other) {
        Basis.scratchC.copyFrom(other);
        Basis.scratchC.multiplyInto(this);
        this.copyFrom(Basis.scratchC);
    }

    static {
        IDENTITY = new Basis();
        scratchB = new Basis();
        scratchC = new Basis();
    }
}
