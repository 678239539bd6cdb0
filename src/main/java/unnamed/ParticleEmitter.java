package unnamed;

/**
 * Effect particles in 64 fixed slots. A slot is live while its life is above zero; TrackRenderer
 * counts the lives down, moves the nodes and draws them. Positions and velocities are in sprite
 * units (world >> 5).
 */
public final class ParticleEmitter {
	// frames left per slot
	public int[] lives = new int[64];
	// template row per slot
	public int[] kinds = new int[64];
	/**
	 * Resource 980, 12 ints per kind: 0 sprite kind (row of 727), 1 particles per spawn, 2 maximum
	 * size, 3 speed scale (1024 keeps the given velocity), 4 lifetime in frames, 5 base size, 6
	 * growth per frame, 7 fade per remaining frame (0 is opaque), 8 random spread added to each
	 * velocity component, 9 gravity (y drift per frame), 10 and 11 unused.
	 */
	public int[] templates;
	public Vector3[] nodes = new Vector3[64];
	public Vector3[] previousNodes = new Vector3[64];
	public Vector3[] velocities = new Vector3[64];
	// y drift added every frame, not accumulated
	public int[] gravity = new int[64];
	public Vector3 scratch = new Vector3();
	public int activeCount;

	public ParticleEmitter() {
		this.templates = ResourceCache.getIntArray(980);

		for (int i = 0; i < 64; ++i) {
			// Every slot's vectors are made once here; spawn only overwrites them with set.
			this.nodes[i] = new Vector3();
			this.previousNodes[i] = new Vector3();
			this.velocities[i] = new Vector3();
		}
	}

	public final void reset() {
		for (int i = 0; i < 64; ++i) {
			// Only the lives are cleared: a dead slot's other fields are not read until spawn
			// rewrites them.
			this.lives[i] = 0;
		}

		this.activeCount = 0;
	}

	/**
	 * Takes as many free slots as the template asks for; when all 64 are live the rest are
	 * dropped. Each particle gets the given velocity scaled by the template, plus its own random
	 * spread.
	 */
	public final void spawn(int kind, int x, int y, int z, int vx, int vy, int vz) {
		// With 12 ints per row, kind 3 starts at 36 and its count is at 37.
		int base = 12 * kind;
		int count = this.templates[1 + base];
		int speed = this.templates[3 + base];
		int spread = this.templates[8 + base];

		// Stops as soon as the count is used up; a count of 0 or less takes no slot.
		for (int index = 0; index < 64 && count > 0; ++index) {
			if (this.lives[index] <= 0) {
				this.kinds[index] = kind;
				this.nodes[index].set(x, y, z);
				// The previous position starts equal to the current one.
				this.previousNodes[index].set(x, y, z);
				// randomRange never returns its upper bound, hence spread + 1.
				this.velocities[index].set((vx * speed >> 10) + GameLoop.randomRange(-spread, spread + 1),
						(vy * speed >> 10) + GameLoop.randomRange(-spread, spread + 1),
						(vz * speed >> 10) + GameLoop.randomRange(-spread, spread + 1));
				this.gravity[index] = this.templates[9 + base];
				this.lives[index] = this.templates[4 + base];
				--count;
			}
		}
	}
}
