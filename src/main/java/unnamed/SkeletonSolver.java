/*
 * Simulates a 13-joint body as points linked by 14 distance constraints, with joint positions,
 * rest positions and constraint pairs read from resource tables when the solver is built. Each
 * solveConstraints pass runs a fixed sequence. It first relaxes every pair toward its stored
 * squared length, then resolves every joint except joint 3 against the track, updating the owning
 * Kart's state and limbLocked on contact. It then rebuilds joints 0 and 3 as midpoints, calls
 * setupConstraints to derive eight bases from the moved joints, and finally pushes joint pairs
 * apart using point lists rotated by those bases. Both methods reuse the shared Vector3 scratch
 * vectors, so the values in them last only within one step.
 */
package unnamed;

public final class SkeletonSolver {
	Vector3 rootVec;
	Vector3 endVec;

	/**
	 * Set to 1 for a joint whose collision result falls below -64, unless bit 0 of
	 * PhysicsWorld.flags is set; it is never cleared here.
	 */
	public byte[] limbLocked;

	public Vector3[] joints;
	public Vector3[] restJoints;
	Vector3[] workJoints;

	/**
	 * These are read as two triples (target, endA, endB): joint 0 becomes the midpoint of joints 1
	 * and 2, and joint 3 the midpoint of joints 5 and 6.
	 */
	private static final int[] limbIndices = { 0, 1, 2, 3, 5, 6 };

	private static final Vector3 zeroVec = new Vector3();

	private int[] constraintRefs;
	Basis[] constraints;

	Kart owner;
	int scale = 256;

	public static int maxSeen = Integer.MIN_VALUE;
	public static int minSeen = Integer.MAX_VALUE;

	public SkeletonSolver() {
		rootVec = new Vector3();
		endVec = new Vector3();
		
		workJoints = new Vector3[8];
		constraints = new Basis[8];
		for (int i = 0; i < 8; i++) {
			workJoints[i] = new Vector3();
			constraints[i] = new Basis();
		}

		joints = new Vector3[13];
		restJoints = new Vector3[13];
		for (int i = 0; i < 13; i++) {
			joints[i] = new Vector3();
			restJoints[i] = new Vector3();
		}
		
		limbLocked = new byte[13];

		for (int i = 0; i < 13; i++) {
			int part = ResourceCache.getPixel(985, i, 0);
			// Row i of resource 985 gives a row index into resource 968, which supplies the first
			// two components, and its own third component; all three are scaled by 1024 into fixed
			// point.
			int h = ResourceCache.getPixel(985, i, 1) << 10;

			int px = ResourceCache.getPixel(968, part, 0) << 10,
			    pz = ResourceCache.getPixel(968, part, 1) << 10;

			Vector3 rest = restJoints[i];
			(joints[i]).set(px, pz, h);
			rest.set(px, pz, h);
		}

		// each entry: joint a, joint b, squared distance between them
		Vector3 scratch = Vector3.SCRATCH_A;
		constraintRefs = new int[14 * 3];
		for (int i = 0; i < 14; i++) {
			int k = i * 3;
			int ja = ResourceCache.getPixel(987, i, 0);
			int jb = ResourceCache.getPixel(987, i, 1);

			scratch.setDifference(joints[ja], joints[jb]);

			constraintRefs[k] = ja;
			constraintRefs[k + 1] = jb;
			// The squared rest distance is stored so that the solver can compare lengths without a
			// square root.
			constraintRefs[k + 2] = scratch.lengthSquared();
		}
	}

	void solveConstraints() {
		Vector3 scratch = Vector3.SCRATCH_A;

		// pull each joint pair back toward its initial distance
		for (int i = 0, i1 = 0; i1 < 14; i1++) {
			Vector3 jointA = joints[constraintRefs[i++]];
			Vector3 jointB = joints[constraintRefs[i++]];
			long len = constraintRefs[i++];

			scratch.setDifference(jointB, jointA);

			// The factor is 0 when the current squared length equals the stored one, and its sign
			// flips with the error. With a stored value of 100, a current value of 300 gives 256 -
			// 512 = -256, 100 gives 0 and 0 gives 512. The joints then move by equal and opposite
			// amounts.
			scratch.scale((int) ((len << 10) / (len + scratch.lengthSquared())) - 512);
			
			jointA.subtract(scratch);
			jointB.add(scratch);
		}

		SkeletonSolver self = this;

		TrackRenderer renderer = PhysicsWorld.trackRenderer;

		for (int i = 0; i < 13; i++) {
			// Joint 3 is skipped here, and is later recomputed as a midpoint.
			if (i == 3) { continue; }
			
			int result;
			// A negative result from resolveCollision is treated as contact, and its size as
			// depth.
			if ((result = renderer.resolveCollision(self.joints[i], self.restJoints[i], zeroVec, 48, 512)) < 0) {
				Kart kart;
				// An owner in state 12 is switched to state 9 with its timer set to 75.
				if ((self.owner != null) && ((kart = self.owner).state == 12)) {
					kart.timer = 75;
					kart.state = 9;
				}

				if (result < -64) {
					int one = 1;
					int index = i;
					SkeletonSolver s = this;
					if ((PhysicsWorld.flags & 1) == 0) {
						int value = 1;
						int idx = index;
						SkeletonSolver t = s;
						s.limbLocked[idx] = (byte) value;
					}
				}
			}
		}

		int i1 = 0;
		for (int i2 = 0; i2 < 2; i2++) {
			Vector3 mid, endA, endB;
			(mid = joints[limbIndices[i1++]]).copyFrom((endA = joints[limbIndices[i1++]]));
			mid.add((endB = joints[limbIndices[i1++]]));
			mid.shiftRight(1);
		}

		// The bases are rebuilt from the relaxed joints before the point pushes below read them.
		setupConstraints();

		SkeletonSolver solver = this;
		Vector3 dir = Vector3.SCRATCH_A;
		Vector3 rel = Vector3.SCRATCH_B;
		int[] data = ResourceCache.getIntArray(989);
		byte[] pairs = ResourceCache.getBytes(986);
		// Resource 989 holds 7 entries of 3 ints each: the basis index, a pair index into resource
		// 986 (3 bytes per pair, of which the first two are joint indices) and the resource id of
		// a point list.
		for (int i2 = 0, i3 = 0, pointsId, pairIndex, p, count; i3 < 7; i3++) {
			Basis basis = solver.constraints[data[i2]];
			
			pairIndex = data[i2 + 1];
			
			int nodeA = pairs[pairIndex * 3];
			int nodeB = pairs[pairIndex * 3 + 1];
			Vector3 jointA = solver.joints[nodeA];
			Vector3 jointB = solver.joints[nodeB];
			dir.setDifference(jointB, jointA);

			dir.normalize();

			// push the pair apart along dir for every point that ends up behind it
			int proj;
			// The point list stores 3 ints per point, and its row count is the height of that
			// resource.
			int[] points = ResourceCache.getIntArray(pointsId = data[i2 + 2]);
			count = ResourceCache.getHeight(pointsId);
			for (p = 0; p < count; p++) {
				rel.setFromArray(points, p * 3);
				basis.rotate(rel);

				// Each point is rotated into the basis and projected onto the pair direction, and
				// the projection is halved. Only points with a negative projection move the two
				// joints, by equal and opposite amounts.
				if ((proj = rel.dot(dir) >> 1) < 0) {
					rel.scale(proj);
					jointB.subtract(rel);
					jointA.add(rel);
				}
			}
			i2 += 3;
		}
	}

	void setupConstraints() {
		// edgeA = joint1 - joint0 and edgeB = joint3 - joint0, with their cross product, are the
		// default axes for any table entry whose end index is negative.
		Vector3 edgeA = Vector3.SCRATCH_A; edgeA.copyFrom(this.joints[1]); edgeA.subtract(this.joints[0]);
		Vector3 edgeB = Vector3.SCRATCH_B; edgeB.copyFrom(this.joints[3]); edgeB.subtract(this.joints[0]);
		Vector3 normal = Vector3.SCRATCH_C; normal.cross(edgeA, edgeB);

		// 7 ints per basis: index, then end/start joint for each of the three axes (negative end = default axis)
		int[] data = ResourceCache.getIntArray(988);
		for (int i1 = 0, offset = 0; i1 < 8; i1++) {
			int basisIndex = data[offset];

			int aEnd = data[offset + 1];
			int aStart = data[offset + 2];

			int bEnd = data[offset + 3];
			int bStart = data[offset + 4];

			int cEnd = data[offset + 5];
			int cStart = data[offset + 6];

			Basis basis = constraints[basisIndex];

			if (aEnd >= 0) { basis.xAxis.setDifference(joints[aStart], joints[aEnd]); } else { basis.xAxis.copyFrom(edgeA); }
			if (bEnd >= 0) { basis.yAxis.setDifference(joints[bStart], joints[bEnd]); } else { basis.yAxis.copyFrom(edgeB); }
			if (cEnd >= 0) { basis.zAxis.setDifference(joints[cStart], joints[cEnd]); } else { basis.zAxis.copyFrom(normal); }

			// An exception from orthonormalize is ignored, so the loop still reaches the remaining
			// bases.
			try { basis.orthonormalize(); } catch (Exception e) { }

			offset += 7;
		}
	}
}
