package unnamed;

public final class Camera {
    /**
     * The camera's position.
     */
    public Vector3 position;

    /**
     * The camera's orientation.
     */
    public Basis rotation;

    /**
     * The camera position relative to the target, in view space.
     */
    private Vector3 eye;

    /**
     * The camera orientation in view space.
     */
    private Basis cameraBasis;

    /**
     * A 3D vector for temporary storage.
     */
    private Vector3 scaled;

    /**
     * The negated x-axis of the camera basis.
     */
    private Vector3 xAxisInv;

    /**
     * The negated y-axis of the camera basis.
     */
    private Vector3 yAxisInv;

    /**
     * The horizontal center of the viewport.
     */
    public int viewX;

    /**
     * The vertical center of the viewport.
     */
    public int viewY;

    /**
     * The zoom value of the camera.
     */
    public int focalLength = 1024;

    /**
     * The viewport's horizontal zoom value.
     */
    public int xAxisScale;

    /**
     * The viewport's vertical zoom value.
     */
    public int yAxisScale;

    public int xProjScale;

    public int yProjScale;

    /**
     * The position calculated by the x-axis.
     */
    public int screenX;

    /**
     * The position calculated by the y-axis.
     */
    public int screenY;

    /**
     * The bias for the far depth of the camera.
     */
    public static int depthBias = 32 * 1024;

    /**
     * The bias for the near depth of the camera.
     */
    public int zBias = 1024;

    /**
     * A reusable temporary Vector3.
     */
    public Vector3 tempVecA;

    /**
     * A reusable temporary Vector3.
     */
    public Vector3 tempVecB;

    /**
     * The number of segments.
     */
    public int segmentCount;

    /**
     * The set of static points this camera projects in local space.
     */
    public Vector3[] localPoints;

    /**
     * The set of static points this camera projects in world space.
     */
    public Vector3[] worldPoints;

    /**
     * The local points projected into view space.
     */
    public Vector3[] viewPoints;

    /**
     * The vertex depth values in view space.
     */
    public int[] vertexDepths;

    /**
     * The depth of each view point.
     */
    public int[] vertexOffsets;

    /**
     * Component of the negated x-axis.
     */
    public int xAxisInvX;

    /**
     * Component of the negated x-axis.
     */
    public int xAxisInvY;

    /**
     * Component of the negated x-axis.
     */
    public int xAxisInvZ;

    /**
     * Component of the negated y-axis.
     */
    public int yAxisInvX;

    /**
     * Component of the negated y-axis.
     */
    public int yAxisInvY;

    /**
     * Component of the negated y-axis.
     */
    public int yAxisInvZ;

    /**
     * Component of the z-axis.
     */
    public int zAxisX;

    /**
     * Component of the z-axis.
     */
    public int zAxisY;

    /**
     * Component of the z-axis.
     */
    public int zAxisZ;

    /**
     * The position of the camera.
     */
    public int eyeX;

    /**
     * The position of the camera.
     */
    public int eyeY;

    /**
     * The position of the camera.
     */
    public int eyeZ;

    /**
     * Creates a new <code>Camera</code>.
     */
    public Camera() {
        // The rotation starts as the identity basis.
        position = new Vector3();
        rotation = new Basis();
        rotation.xAxis.copyFrom(Vector3.UNIT_X);
        rotation.yAxis.copyFrom(Vector3.UNIT_Y);
        rotation.zAxis.copyFrom(Vector3.UNIT_Z);

        // Allocate the reusable vectors
        eye = new Vector3();
        cameraBasis = new Basis();
        scaled = new Vector3();
        xAxisInv = new Vector3();
        yAxisInv = new Vector3();

        // Allocate each of the local and projected points
        localPoints = new Vector3[6];
        worldPoints = new Vector3[6];
        viewPoints = new Vector3[6];
        for (int i = 0; i < 6; i++) {
            localPoints[i] = new Vector3();
            worldPoints[i] = new Vector3();
            viewPoints[i] = new Vector3();
        }

        vertexDepths = new int[6];
        vertexOffsets = new int[6];
        tempVecB = new Vector3();
        tempVecA = new Vector3();
    }

    /**
     * Transforms the local camera points into the given basis and computes their depth values.
     *
     * @param eye Eye of the camera.
     * @param eyeSpace Camera-space axis.
     * @param outputPoints The points to project to.
     * @param depth The depth values to fill in.
     */
    public void projectPoints(Vector3 eye, Basis eyeSpace, Vector3[] outputPoints, int[] depth) {
        // Projecting all local points
        Vector3[] local = localPoints;
        for (int i = 0; i < 6; i++) {
            // Copy the local point
            outputPoints[i].copyFrom(local[i]);
            // Transform the point into the given basis
            eyeSpace.rotate(outputPoints[i]);
            // Each depth is the point's dot product with the eye, less a constant 64.
            depth[i] = eye.dot(outputPoints[i]) - 64;
        }

        // Applying the biases to the last two depths
        depth[4] += zBias;
        depth[5] -= depthBias;
    }

    /**
     * Updates all the local positions of this camera.
     *
     * @param target The world to project from.
     * @param space The projection axis.
     */
    public final void updateCamera(Vector3 target, Basis space) {
        // The eye is taken relative to the target and then expressed in the given space.
        eye.copyFrom(position);
        eye.subtract(target);
        space.inverseRotate(eye);

        // Bring the camera rotation into the given space
        cameraBasis.copyFrom(rotation);
        Basis basis = cameraBasis;
        space.inverseRotate(basis.xAxis);
        space.inverseRotate(basis.yAxis);
        space.inverseRotate(basis.zAxis);

        // Project all points of the camera into view space
        projectPoints(eye, cameraBasis, viewPoints, vertexOffsets);

        // Get the local view coordinates
        Vector3 forward = basis.xAxis;
        Vector3 up = basis.yAxis;
        Vector3 zAxis = basis.zAxis;
        xAxisInv.set(-forward.coordX, -forward.coordY, -forward.coordZ);
        yAxisInv.set(-up.coordX, -up.coordY, -up.coordZ);
        scaled.copyFrom(zAxis);
        // The scales have 10 fractional bits, so 1024 removes one full axis length.
        scaled.subtractComponents((forward.coordX * xAxisScale) >> 10,
                                  (forward.coordY * xAxisScale) >> 10,
                                  (forward.coordZ * xAxisScale) >> 10);
        scaled.subtractComponents((up.coordX * yAxisScale) >> 10,
                                  (up.coordY * yAxisScale) >> 10,
                                  (up.coordZ * yAxisScale) >> 10);
        // screenX and screenY are the adjusted z vector's components along the transformed x and y
        // axes.
        screenX = scaled.dot(cameraBasis.xAxis);
        screenY = scaled.dot(cameraBasis.yAxis);

        // Cache the information for this camera
        xAxisInvX = xAxisInv.coordX;
        xAxisInvY = xAxisInv.coordY;
        xAxisInvZ = xAxisInv.coordZ;

        yAxisInvX = yAxisInv.coordX;
        yAxisInvY = yAxisInv.coordY;
        yAxisInvZ = yAxisInv.coordZ;

        zAxisX = zAxis.coordX;
        zAxisY = zAxis.coordY;
        zAxisZ = zAxis.coordZ;

        eyeX = eye.coordX;
        eyeY = eye.coordY;
        eyeZ = eye.coordZ;
    }
}
