/*
 * Draws a side-scrolling kart race and runs the per-tick work that ties karts to the track:
 * pickups, gate push-back, particles, camera follow and point collision against obstacle boxes and
 * road curves. initTracks must run first, because it creates the static rig, the two curve axes,
 * the particle pool and the shadow vertex copy that every other method reads. loadLevel then picks
 * resource ids for the level from tables 978, 974 and 973, and resetState sizes per-race data.
 * Each tick, updateCars moves karts and updateCamera builds the camera basis and ages particles,
 * then renderScene draws background, scenery, karts and particles and paints. World coordinates
 * shifted right by 5 give the render units passed to the scene buffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackRenderer {
	/**
	 * Offset added to a kart's shifted position in drawOnGround to place its shadow mesh.
	 */
	private static Vector3 gravityVec = new Vector3(256, -128, 500);
	/**
	 * This vector and the three below are the eye offsets applyCameraShake adds to the follow
	 * point; flag bits 2, 4, 8 and 16 pick one, checked in that order, with coastForceVec when
	 * none is set.
	 */
	private static Vector3 sideForceVec = new Vector3(0, 1000, 6000);
	private static Vector3 brakeForceVec = new Vector3(0, 1000, 4500);
	private static Vector3 steerForceVec = new Vector3(0, 6800, 8800);
	private static Vector3 coastForceVec = new Vector3(0, 2800, 5800);
	private static Vector3 handbrakeVec = new Vector3(0, 3000, 2800);

	/**
	 * Scratch vectors shared by renderScene, drawOnGround and collidePoint; each use overwrites
	 * them before reading.
	 */
	private Vector3 tempVecA = new Vector3();
	private Vector3 tempVecB = new Vector3();
	private Vector3 tempVecC = new Vector3();
	/**
	 * Smoothed eye position; applyCameraShake copies it into the scene camera's position.
	 */
	private Vector3 cameraVelocity = new Vector3();
	/**
	 * Smoothed point the camera looks at.
	 */
	private Vector3 cameraTarget = new Vector3();
	/**
	 * Unsmoothed follow point in render units, with the velocity lead already added.
	 */
	private Vector3 cameraPosition = new Vector3();
	/**
	 * Unsmoothed eye: cameraPosition plus the chosen offset vector.
	 */
	private Vector3 cameraLook = new Vector3();
	private Vector3 spritePosition = new Vector3();
	private Basis worldMatrix = new Basis();
	private Basis screenMatrix = new Basis();

	/**
	 * Created once in initTracks; shared by all renderer instances.
	 */
	private static Rig trackSet;
	private static CurveTrack[] rangeAxes;
	private static ParticleEmitter particles;

	/**
	 * minRange and maxRange are the idle sweep bounds, 8192 inside the camera limits; midRange
	 * moves by stepSize each paintIdle frame and reverses at either bound.
	 */
	private int minRange;
	private int maxRange;
	private int stepSize;
	private int midRange;
	/**
	 * Starts at -1 so the first paintIdle call loads its level.
	 */
	private int currentLevel = -1;
	private int trackIndex;
	private int levelIndex;
	/**
	 * leftTexture fills the area above the horizon and rightTexture the area below the ground
	 * strip.
	 */
	private int leftTexture;
	private int rightTexture;
	private int groundTexture;
	private int skyTextureA;
	private int skyTextureB;
	private int fenceTexture;
	private int treeTexture;
	private int signTexture;

	/**
	 * Resource ids read from the level tables; a negative id means the level has no such list and
	 * the code using it is skipped.
	 */
	private int checkpointTrack;
	private int obstacleTrack;
	private int startTrack;
	private int pitTrack;

	/**
	 * Horizontal track limits in world units, kept with cameraMinX not above cameraMaxX.
	 */
	private int cameraMinX;
	private int cameraMaxX;
	/**
	 * Pickup radius per checkpoint record, filled by resetState from each record's model.
	 */
	private int[] checkpointRadii;

	/**
	 * Bits of pickups taken by units[0]; drawSprites skips these records so they vanish from view.
	 */
	private long collectedMask;

	/**
	 * Private copy of resource 591's vertices, read as the unrotated source each time drawOnGround
	 * rotates a kart's shadow.
	 */
	private static int[] shadowVertices;

	SceneBuffer buffer;

	public int[] spriteTemp = new int[4];

	/**
	 * When set, the next paintIdle reloads the level even if the id is unchanged.
	 */
	public boolean needsReload;

	public final void renderScene(Graphics g, boolean skipSprites) {
		int width = this.buffer.width;
		int height = this.buffer.height;
		Vector3 cameraPos = this.buffer.camera.position;
		Basis rotation = this.buffer.camera.rotation;
		int groundTexture = this.groundTexture;
		int[] groundPixels = ResourceCache.getIntArray(groundTexture);
		int groundWidth = ResourceCache.getWidth(groundTexture);
		int groundHeight = ResourceCache.getHeight(groundTexture);
		// Horizon row from the camera's up-axis Y component. With coordY 1024 and a 320-row
		// buffer: ((0 >> 2) + 16) * 320 >> 8 = 20.
		int horizonY = ((rotation.yAxis.coordY - 1024 >> 2) + 16) * height >> 8;
		SceneBuffer target = this.buffer;

		// Sky fill is clipped to the buffer height when the horizon sits below the screen.
		if (horizonY > 0) {
			int skyHeight = horizonY;
			if (horizonY > height) {
				skyHeight = height;
			}

			target.fillRect(0, 0, width, skyHeight, this.leftTexture);
		}

		// Area under the ground strip gets the second fill, if any of it is on screen.
		if (horizonY + groundHeight < height) {
			int top = horizonY + groundHeight;
			target.fillRect(0, top, width, height - top, this.rightTexture);
		}

		// The strip is drawn only when some of its rows overlap the screen vertically.
		if (horizonY > -groundHeight && horizonY < height) {
			// Horizontal scroll combines camera X and the basis x-axis Z component, so both moving
			// and turning shift the strip.
			int scroll = -(cameraPos.coordX >> 8) + (rotation.xAxis.coordZ >> 2);
			int tileX;
			// Brings tileX into the range above -groundWidth and up to 0, so the first tile covers
			// the left edge. With width 64: -150 becomes -22 and 150 becomes 22 and then -42.
			if ((tileX = scroll * groundWidth >> 6) <= -groundWidth) {
				tileX += -tileX / groundWidth * groundWidth;
			} else if (tileX > 0 && (tileX -= tileX / groundWidth * groundWidth) > 0) {
				tileX -= groundWidth;
			}

			// tile the horizon strip across the screen
			do {
				// The buffer's bounds array is reused as scratch; after clipping it holds left,
				// top, right and bottom edges, as the width and row counts below read it.
				int[] rect = target.bounds;
				ResourceCache.setRect(rect, tileX, horizonY, groundWidth, groundHeight);
				ResourceCache.intersectRect(rect, target.clipRect);
				if (!ResourceCache.isEmpty(rect)) {
					int srcX = rect[0] - tileX;
					int srcY = rect[1] - horizonY;
					int dstX = rect[0];
					int dstY = rect[1];
					int copyWidth = rect[2] - dstX;
					int rows = rect[3] - dstY;
					int stride = target.width;
					// Source and destination indices step by their own row strides: groundWidth
					// for the image, the buffer width for the screen.
					int src = srcX + srcY * groundWidth;
					int dst = dstX + dstY * stride;
					int[] pixels = target.pixels;
					if (copyWidth < 8) {
						while (--rows >= 0) {
							int count = copyWidth;
							int d = dst;
							int s = src;
							while (--count >= 0) {
								pixels[d++] = groundPixels[s++];
							}

							src += groundWidth;
							dst += stride;
						}
					} else {
						while (--rows >= 0) {
							System.arraycopy(groundPixels, src, pixels, dst, copyWidth);
							src += groundWidth;
							dst += stride;
						}
					}
				}
			} while ((tileX += groundWidth) < width);
		}

		// Marks the buffer as holding a finished background before 3D objects are queued.
		this.buffer.ready = true;

		this.buffer.setLighting(0);
		this.buffer.reset();
		int startTrack = this.startTrack;
		// Each start-track record is 13 ints: model id, a 3-int position and a 9-int basis, read
		// row by row into worldMatrix.
		if (startTrack >= 0) {
			int[] data = ResourceCache.getIntArray(startTrack);
			int count = ResourceCache.getHeight(startTrack);
			int offset = 0;

			for (int index = 0; index < count; ++index) {
				int model = data[offset];
				this.spritePosition.setFromArray(data, 1 + offset);
				Basis basis = this.worldMatrix;
				int k = 4 + offset;
				basis.xAxis.coordX = data[k++];
				basis.xAxis.coordY = data[k++];
				basis.xAxis.coordZ = data[k++];
				basis.yAxis.coordX = data[k++];
				basis.yAxis.coordY = data[k++];
				basis.yAxis.coordZ = data[k++];
				basis.zAxis.coordX = data[k++];
				basis.zAxis.coordY = data[k++];
				basis.zAxis.coordZ = data[k];
				this.drawSprite(model, this.worldMatrix, this.spritePosition);
				offset += 13;
			}
		}

		this.buffer.flush();
		this.drawSprites(this.skyTextureA, null, 0L);
		this.drawSprites(this.skyTextureB, null, 0L);
		this.worldMatrix.setIdentity();
		// Two copies of model 29 mark the camera limits, each set on the road curve's height at
		// that X; the second uses a rotated basis.
		this.spritePosition.set(this.cameraMinX >> 5, this.getRangeValue(this.cameraMinX) >> 5, 0);
		this.drawSprite(29, this.worldMatrix, this.spritePosition);
		this.worldMatrix.setRotation(512, -887);
		this.spritePosition.set(this.cameraMaxX >> 5, this.getRangeValue(this.cameraMaxX) >> 5, 0);
		this.drawSprite(29, this.worldMatrix, this.spritePosition);
		// flush is called a second time so the background sprites are flushed before the karts
		// are drawn over them.
		this.buffer.flush();
		if (!skipSprites) {
			int carCount = PhysicsWorld.unitCount;
			for (int i = 0; i < carCount; i++) {
				// All rig poses are updated before either drawing pass reads positions and bases.
				trackSet.updateCharacter(i);
			}

			// First pass draws only ground-hugging shadows, so no kart body can be covered by
			// another kart's shadow; karts not active also get model 26 under their ragdoll root.
			for (int i = carCount - 1; i >= 0; i--) {
				Kart kart = PhysicsWorld.units[i];
				if (kart.visible && !kart.ghost) {
					this.drawOnGround(trackSet.getPosition(i), trackSet.getBasis(i, true), 25, shadowVertices);
					if (!PhysicsWorld.units[i].isActive()) {
						Vector3 root = Vector3.SCRATCH_A;
						root.copyFrom(trackSet.getLimbRoot(i));
						root.shiftRight(5);
						this.drawOnGround(root, Basis.IDENTITY, 26, null);
					}
				}
			}

			for (int i = carCount - 1; i >= 0; --i) {
				Kart kart = PhysicsWorld.units[i];
				if (kart.visible) {
					// Ghost karts are drawn with alpha blending on.
					this.buffer.setAlphaBlending(kart.ghost);
					Basis wheelBasis = trackSet.getJointBasis(i);
					this.drawSprite(20, wheelBasis, trackSet.getWheelPosition(i, false));
					this.drawSprite(20, wheelBasis, trackSet.getWheelPosition(i, true));
					// Up to 8 rider parts: table 984 row riderIndex gives the model, with the
					// column taken from table 986 row part; a negative model means that part is
					// absent. Each part is raised by 2500 world units before the shift to render
					// units.
					int effectTable = kart.riderIndex;
					int bodyModel = kart.tuning[3];
					Vector3 position = trackSet.getPosition(i);
					this.drawSprite(bodyModel, trackSet.getBasis(i, false), position);

					for (int part = 0; part < 8; ++part) {
						int model;
						if ((model = ResourceCache.getPixel(984, effectTable, ResourceCache.getPixel(986, part, 2))) >= 0) {
							this.tempVecA.copyFrom(trackSet.getPoint(i, part));
							this.tempVecA.coordY += 2500;
							this.tempVecA.shiftRight(5);
							this.drawSprite(model, trackSet.getLimbBasis(i, part), this.tempVecA);
						}
					}

					this.buffer.setAlphaBlending(true);
				}
			}
		}

		this.drawSprites(this.signTexture, null, 0L);
		this.drawSprites(this.fenceTexture, null, 0L);
		this.drawSprites(this.treeTexture, null, 0L);
		if (this.checkpointTrack >= 0) {
			// tickCount << 6 turns the heading into the angle units that GameLoop.cos and sin
			// take, so the pickups spin with it.
			int angle = PhysicsWorld.tickCount << 6;
			this.screenMatrix.setRotation(GameLoop.cos(angle), GameLoop.sin(angle));
			// collectedMask hides pickups already taken by units[0].
			this.drawSprites(this.checkpointTrack, this.screenMatrix, this.collectedMask);
		}

		ParticleEmitter emitter = particles;
		int[] lives = emitter.lives;

		// Scans all 64 particle slots; a slot with life above 0 is live, and its kind selects a
		// 12-int template row.
		for (int index = 0; index < 64; ++index) {
			int life;
			if ((life = lives[index]) > 0) {
				int base = 12 * emitter.kinds[index];
				int texture = emitter.templates[0 + base];
				int lifetime = emitter.templates[4 + base];
				int maxSize = emitter.templates[2 + base];
				int baseSize = emitter.templates[5 + base];
				int growth = emitter.templates[6 + base];
				int fade = emitter.templates[7 + base];
				// Size changes linearly with age (lifetime minus life). Growth 2, base 10, max 30,
				// lifetime 20, life 15 gives age 5 and size min(30, 20) = 20; negative growth
				// shrinks from maxSize down to baseSize.
				int size = growth >= 0 ? Math.min(maxSize, baseSize + growth * (lifetime - life)) : Math.max(baseSize, maxSize + growth * (lifetime - life));
				int alpha = 255;
				if (fade != 0) {
					// Alpha falls with remaining life; addSpotlight clamps it to 0..255.
					alpha = life * fade;
				}

				Vector3 node = emitter.nodes[index];
				this.addSpotlight(texture, node.coordX, node.coordY, node.coordZ, size, alpha, true);
			}
		}

		this.buffer.paint(g, false);
	}

	/**
	 * Any exception from addObject is swallowed, so one failing model skips only itself and the
	 * frame still completes.
	 */
	private void drawSprite(int id, Basis basis, Vector3 position) {
		try {
			this.buffer.addObject(id, basis, position);
		} catch (Exception e) {
		}

	}

	/**
	 * Queues one camera-facing sprite. It relies on tempVecB and segmentCount that
	 * applyCameraShake set as the centre and squared radius of the view volume, both scaled down
	 * by 1024.
	 */
	private void addSpotlight(int texture, int centerX, int centerY, int centerZ, int size, int alpha, boolean useEdgeBlend) {
		try {
			SceneBuffer target = this.buffer;
			// Resets the camera to an identity object transform so the eye and inverse-axis fields
			// read below are in world space.
			target.camera.updateCamera(Vector3.ZERO, Basis.IDENTITY);
			Camera camera = target.camera;
			Vector3 viewCenter = camera.tempVecB;
			int dx = viewCenter.coordX - centerX >> 10;
			int dy = viewCenter.coordY - centerY >> 10;
			int dz = viewCenter.coordZ - centerZ >> 10;
			// Sphere culling at a scale of 1/1024: both the distance components and segmentCount
			// are reduced, which keeps the squared sum inside the int range.
			if (dx * dx + dy * dy + dz * dz <= camera.segmentCount >> 10) {
				int infoIndex = texture << 2;
				int info = target.spriteTable[0 + infoIndex];
				byte mode = SceneBuffer.packAttributes(3, 0, 2);
				int clampedAlpha = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
				DrawState state;
				(state = target.polys[target.polyCount++]).mode = mode;
				Camera view = target.camera;
				int[] spans = target.polyData;
				int cursor = target.polyDataLength;

				// project the point into screen space
				int relX = centerX - view.eyeX;
				int relY = centerY - view.eyeY;
				int relZ = centerZ - view.eyeZ;
				int screenX = view.xAxisInvX * relX + view.xAxisInvY * relY + view.xAxisInvZ * relZ;
				int screenY = view.yAxisInvX * relX + view.yAxisInvY * relY + view.yAxisInvZ * relZ;
				int depth;
				// A zero depth is raised to 1 so the divisions below cannot divide by zero.
				if ((depth = view.zAxisX * relX + view.zAxisY * relY + view.zAxisZ * relZ >> 10) == 0) {
					depth = 1;
				}

				// Each span record is 6 ints: screen X, screen Y, depth, width, height and the
				// sprite-info index; polyDataLength moves on by 6 to match.
				spans[0 + cursor] = (screenX / depth - view.screenX) * view.xProjScale >> 10;
				spans[1 + cursor] = (screenY / depth - view.screenY) * view.yProjScale >> 10;
				spans[2 + cursor] = depth;
				// Screen size scales with the horizontal projection factor and falls off with
				// depth; width and height are equal.
				int screenSize = size * view.xProjScale / depth;
				spans[3 + cursor] = screenSize;
				spans[4 + cursor] = screenSize;
				// Sort key for the polygon is the depth scaled by the buffer's polyScale.
				state.depth = depth * target.polyScale;
				state.segments = 1;
				state.offset = target.polyDataLength;
				state.texture = (byte) target.getTextureIndex(info);
				state.alpha = (byte) clampedAlpha;
				target.polyData[target.polyDataLength + 5] = infoIndex;
				target.polyDataLength += 6;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Shows one model spinning in front of a fixed camera. Flags 17 mean bit 1, snap without
	 * easing or lead, and bit 16, the brakeForceVec offset; the follow point becomes (0, -576, 0)
	 * after the shift by 5.
	 */
	public final void renderModel(Graphics g, int modelId) {
		this.applyCameraShake(0, -18432, 0, 0, 0, 17);
		this.buffer.setLighting(1);
		this.buffer.reset();
		SceneBuffer target = this.buffer;
		int[] pixels = target.pixels;
		int[] background = target.backgroundRows;
		int length = pixels.length;
		int chunk = background.length;
		int step;
		// The background rows are tiled into the pixel buffer in chunks of their own length, with
		// a shorter last chunk.
		for (int offset = 0; offset < length; offset += step) {
			if ((step = length - offset) > chunk) {
				step = chunk;
			}

			System.arraycopy(background, 0, pixels, offset, step);
		}

		// Rotation follows the frame counter, so the model turns a fixed step each frame.
		int angle = GameLoop.frameCount << 4;
		this.spritePosition.set(0, 0, 0);
		this.worldMatrix.setIdentity();
		this.worldMatrix.setRotation(GameLoop.cos(angle), -GameLoop.sin(angle));
		this.drawSprite(modelId, this.worldMatrix, this.spritePosition);
		this.buffer.paint(g, true);
	}

	public final void initTracks() {
		// The rig and both curve axes are built with 5; axis 0 is the road surface, active from
		// the start.
		trackSet = new Rig(5);
		rangeAxes = new CurveTrack[2];

		for (int i = 0; i < 2; ++i) {
			rangeAxes[i] = new CurveTrack(5);
		}

		rangeAxes[0].active = true;

		particles = new ParticleEmitter();
		int len;
		// Copies the vertices so later writes into mesh arrays by drawOnGround never reach this
		// source.
		shadowVertices = new int[len = ResourceCache.getWidth(591) * ResourceCache.getHeight(591)];
		System.arraycopy(ResourceCache.getIntArray(591), 0, shadowVertices, 0, len);
	}

	public final void setLevel(int levelId) {
		this.loadLevel(levelId);
	}

	/**
	 * Level table 978 gives the theme row (column 2), the pickup list (column 4) and the limits
	 * resource (column 5). Table 974 gives the scenery lists for that theme, and table 973 the
	 * colour fills and ground strip.
	 */
	private void loadLevel(int levelId) {
		this.currentLevel = levelId;
		this.levelIndex = ResourceCache.getPixel(978, levelId, 2);
		this.checkpointTrack = ResourceCache.getPixel(978, levelId, 4);
		int limits = ResourceCache.getPixel(978, levelId, 5);
		this.skyTextureA = ResourceCache.getPixel(974, this.levelIndex, 2);
		this.skyTextureB = ResourceCache.getPixel(974, this.levelIndex, 3);
		this.treeTexture = ResourceCache.getPixel(974, this.levelIndex, 4);
		this.fenceTexture = ResourceCache.getPixel(974, this.levelIndex, 5);
		this.startTrack = ResourceCache.getPixel(974, this.levelIndex, 1);
		this.pitTrack = ResourceCache.getPixel(974, this.levelIndex, 6);
		this.signTexture = ResourceCache.getPixel(974, this.levelIndex, 7);
		this.obstacleTrack = ResourceCache.getPixel(974, this.levelIndex, 8);
		this.trackIndex = ResourceCache.getPixel(974, this.levelIndex, 0);
		this.leftTexture = ResourceCache.getPixel(973, this.trackIndex, 0);
		this.rightTexture = ResourceCache.getPixel(973, this.trackIndex, 1);
		this.groundTexture = ResourceCache.getPixel(973, this.trackIndex, 2);
		// Axis 0, the road surface, loads from the same resource as the first sky list; axis 1
		// loads from the fence list's resource.
		rangeAxes[0].load(this.skyTextureA, true);
		rangeAxes[1].load(this.fenceTexture, false);
		// Limits come from the first column of rows 0 and 1, scaled to world units and swapped if
		// given in reverse.
		this.cameraMinX = ResourceCache.getPixel(limits, 0, 0) << 5;
		this.cameraMaxX = ResourceCache.getPixel(limits, 1, 0) << 5;
		if (this.cameraMinX > this.cameraMaxX) {
			int swap = this.cameraMinX;
			this.cameraMinX = this.cameraMaxX;
			this.cameraMaxX = swap;
		}

		// Publishes the limits to the physics classes so they use the same track span.
		SkeletonSolver.maxSeen = this.cameraMinX;
		SkeletonSolver.minSeen = this.cameraMaxX;
		Ragdoll.minBound = this.cameraMinX;
		Ragdoll.maxBound = this.cameraMaxX;
		// Idle sweep starts at the midpoint and moves 1600 world units per idle frame.
		this.minRange = this.cameraMinX + 8192;
		this.maxRange = this.cameraMaxX - 8192;
		this.midRange = this.maxRange + this.minRange >> 1;
		this.stepSize = 1600;
	}

	/**
	 * Clears particles, snaps the camera with no easing, and empties the pickup mask for a new
	 * race.
	 */
	public final void resetState() {
		particles.reset();
		this.updateCamera(true);
		this.collectedMask = 0L;
		if (this.checkpointTrack >= 0) {
			int count = ResourceCache.getHeight(this.checkpointTrack);
			this.checkpointRadii = new int[count];

			for (int i = 0; i < count; ++i) {
				// A pickup's radius comes from table 728 column 11 for its model id, then sample 3
				// of that resource.
				int model = ResourceCache.getPixel(728, ResourceCache.getPixel(this.checkpointTrack, i, 0), 11);
				this.checkpointRadii[i] = ResourceCache.getSample(model, 3);
			}
		}

		// Sizes rig storage to the current unit count and hands the track limits to Kart.
		trackSet.allocate(PhysicsWorld.unitCount);
		Kart.trackMinX = this.cameraMinX;
		Kart.trackMaxX = this.cameraMaxX;
	}

	/**
	 * Follows the current unit: the midpoint of its first two points while active, or its ragdoll
	 * root otherwise, with velocity from the change since the last tick.
	 */
	public final void updateCamera(boolean instant) {
		Kart kart = PhysicsWorld.getCurrentUnit();
		int kartIndex = PhysicsWorld.indexOfUnit(kart);
		int[][] points = kart.points;
		int centerX;
		int centerY;
		int centerZ;
		int velocityX;
		int velocityY;
		if (kart.isActive()) {
			int[] front = points[0];
			int[] rear = points[1];
			centerX = front[0] + rear[0] >> 1;
			centerY = front[1] + rear[1] >> 1;
			centerZ = 0;
			velocityX = kart.frontX - kart.prevFrontX;
			velocityY = kart.frontY - kart.prevFrontY;
		} else {
			Vector3 center;
			centerX = (center = trackSet.getLimbRoot(kartIndex)).coordX;
			centerY = center.coordY;
			centerZ = center.coordZ;
			Vector3 previous = trackSet.getLimbTarget(kartIndex);
			velocityX = centerX - previous.coordX;
			velocityY = centerY - previous.coordY;
		}

		// Bit 1 snaps the camera, bit 2 picks the handbrakeVec offset while the kart's state is
		// nonzero, and bit 32 drops the velocity lead while stopped.
		int flags = instant ? 1 : 0;
		if (kart.state != 0) {
			flags |= 2;
		}

		if (kart.stopped) {
			flags |= 32;
		}

		this.applyCameraShake(centerX, centerY, centerZ, velocityX, velocityY, flags);
	}

	/**
	 * Returns the follow point scaled back from render units to world units.
	 */
	public final void getCameraPosition(int[] out) {
		out[0] = this.cameraPosition.coordX << 5;
		out[1] = this.cameraPosition.coordY << 5;
	}

	private void applyCameraShake(int x, int y, int z, int velocityX, int velocityY, int flags) {
		int posX = x >> 5;
		int posY = y >> 5;
		int posZ = z >> 5;
		// Bits 1 and 32 (mask 33) both turn off the lead. Otherwise the camera leads the motion: X
		// velocity 3200 becomes 100, then 100 * 8000 >> 10 = 781, inside the ±4000 clamp.
		if ((flags & 33) == 0) {
			int leadX = velocityX >> 5;
			int leadY = velocityY >> 5;
			int offsetX = GameLoop.clamp(leadX * 8000 >> 10, -4000, 4000);
			int offsetY = GameLoop.clamp(leadY * 8000 >> 10, -4000, 4000);
			posX += offsetX;
			posY += offsetY;
		}

		this.cameraPosition.set(posX, posY, posZ);
		this.cameraLook.copyFrom(this.cameraPosition);
		Vector3 offset = coastForceVec;
		if ((flags & 2) != 0) {
			offset = handbrakeVec;
		} else if ((flags & 4) != 0) {
			offset = steerForceVec;
		} else if ((flags & 8) != 0) {
			offset = sideForceVec;
		} else if ((flags & 16) != 0) {
			offset = brakeForceVec;
		}

		this.cameraLook.add(offset);
		// Without bit 1, eye and target are eased toward the new values through lerp with weights
		// 950 and 750; with it they jump straight there.
		if ((flags & 1) == 0) {
			this.cameraVelocity.lerp(this.cameraLook, 950);
			this.cameraTarget.lerp(this.cameraPosition, 750);
		} else {
			this.cameraVelocity.copyFrom(this.cameraLook);
			this.cameraTarget.copyFrom(this.cameraPosition);
		}

		ParticleEmitter emitter = particles;
		// Particles advance here, once per camera update; activeCount is recounted from scratch
		// each time.
		emitter.activeCount = 0;
		int[] lives = emitter.lives;

		for (int index = 0; index < 64; ++index) {
			if (lives[index] > 0) {
				lives[index]--;
				Vector3 node = emitter.nodes[index];
				Vector3 previous = emitter.previousNodes[index];
				emitter.scratch.setDifference(node, previous);
				// Each live particle moves by its stored velocity plus its own gravity value in Y,
				// and its old position is kept in previousNodes.
				emitter.scratch.copyFrom(emitter.velocities[index]);
				emitter.scratch.coordY += emitter.gravity[index];
				previous.copyFrom(node);
				node.add(emitter.scratch);
				++emitter.activeCount;
			}
		}

		Camera camera = this.buffer.camera;
		camera.position.copyFrom(this.cameraVelocity);
		Basis a = camera.rotation;
		// Builds the view basis: up starts as world Y, forward points from the eye to the target,
		// and the two cross products make the three axes perpendicular.
		a.yAxis.copyFrom(Vector3.UNIT_Y);
		a.zAxis.setDifference(this.cameraTarget, camera.position);
		Vector3 forward = a.zAxis;
		long fx = forward.coordX;
		long fy = forward.coordY;
		long fz = forward.coordZ;
		// Squared length is summed in long and scaled down by 1024 so it fits an int before the
		// square root.
		int lengthSq = (int) (fx * fx + fy * fy + fz * fz >> 10);

		// integer square root
		int root = 0;
		int rem = lengthSq;
		int bit = 1073741824;
		do {
			int trial = root + bit;
			root >>= 1;
			if (trial <= rem) {
				rem -= trial;
				root += bit;
			}
		} while ((bit >>= 2) != 0);

		// Rounds to nearest: the loop leaves the floor root and rem = n - root², and rem above
		// root means the true root is past root + 0.5. For 111: root 10, rem 11, result 11; for
		// 110 it stays 10.
		if (root < rem) {
			++root;
		}

		int length = root << 5;
		int divisor = length;
		// Long vectors get a smaller divisor to keep the shifted components within range; the
		// normalize calls below set the final unit length.
		if (length > 2048) {
			divisor >>= 4;
		}

		a.zAxis.coordX <<= 10;
		a.zAxis.coordX /= divisor;
		a.zAxis.coordY <<= 10;
		a.zAxis.coordY /= divisor;
		a.zAxis.coordZ <<= 10;
		a.zAxis.coordZ /= divisor;
		a.xAxis.cross(a.yAxis, a.zAxis);
		a.yAxis.cross(a.zAxis, a.xAxis);
		a.xAxis.normalize();
		a.yAxis.normalize();
		a.zAxis.normalize();

		Vector3 eye = camera.position;
		Basis basis = camera.rotation;
		int eyeX = eye.coordX;
		int eyeY = eye.coordY;
		int eyeZ = eye.coordZ;
		Vector3 direction = basis.zAxis;
		int dirX = direction.coordX;
		int dirY = direction.coordY;
		int dirZ = direction.coordZ;
		// Centre of the view volume lies on the forward axis halfway between the near bias and the
		// far depth.
		int middle = camera.zBias + (Camera.depthBias - camera.zBias >> 1) >> 10;
		int centerX = eyeX + dirX * middle;
		int centerY = eyeY + dirY * middle;
		int centerZ = eyeZ + dirZ * middle;
		camera.tempVecB.set(centerX, centerY, centerZ);
		Vector3 corner;
		(corner = camera.tempVecA).set(camera.xAxisScale, camera.yAxisScale, 1024);
		basis.rotate(corner);
		int far = Camera.depthBias >> 10;
		int cornerX = eyeX + corner.coordX * far;
		int cornerY = eyeY + corner.coordY * far;
		int cornerZ = eyeZ + corner.coordZ * far;
		long deltaX = cornerX - centerX;
		long deltaY = cornerY - centerY;
		long deltaZ = cornerZ - centerZ;
		camera.segmentCount = (int) (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ >> 10);
		camera.tempVecA.set(cornerX, cornerY, cornerZ);
		camera.projectPoints(camera.position, camera.rotation, camera.worldPoints, camera.vertexDepths);
	}

	/**
	 * Reads the ragdoll root even while the unit is active, so the value is the rig's last synced
	 * position.
	 */
	public final int getFocusX() {
		Kart kart = PhysicsWorld.getCurrentUnit();
		int index = PhysicsWorld.indexOfUnit(kart);
		return trackSet.getLimbRoot(index).coordX;
	}

	public final void updateCars() {
		int carCount = PhysicsWorld.unitCount;

		for (int i = 0; i < carCount; i++) {
			Kart kart = PhysicsWorld.units[i];
			// turnLock holds the timer at -1; otherwise a nonzero timer counts down and resets the
			// kart's race when it reaches 0.
			if (kart.turnLock) {
				kart.timer = -1;
			} else if (kart.timer != 0 && --kart.timer == 0) {
				kart.resetRace();
			}

			if (kart.isActive()) {
				this.updateCarState(kart);
				if (this.pitTrack >= 0) {
					int gateCount = ResourceCache.getHeight(this.pitTrack);
					int[] gates = ResourceCache.getIntArray(this.pitTrack);
					int frontX = kart.frontX;
					int frontY = kart.frontY;
					int moveX = frontX - kart.prevFrontX;
					int moveY = frontY - kart.prevFrontY;
					int posX = frontX >> 5;
					int posY = frontY >> 5;
					int stepX = moveX >> 5;
					int stepY = moveY >> 5;
					boolean stable = kart.isStable();
					// A gate can be armed only while the kart is unstable and has been airborne 9
					// to 13 ticks.
					int frames = kart.airborneFrames - 9;
					boolean canTrigger = !stable && frames >= 0 && frames < 5;
					int offset = 0;

					for (int gate = 0; gate < gateCount; ++gate) {
						// Each gate is a 4-int record with normal X, normal Y and plane offset at
						// index 3; its bit in kart.resets marks it armed.
						int bit = 1 << gate;
						if ((kart.resets & bit) != 0) {
							// An armed gate is cleared once the kart is stable; until then the
							// kart is pushed back along the normal by its signed distance, clamped
							// to ±48. Normal (1024, 0) with distance 50 clamps to 48 and moves the
							// kart -1536 world units in X.
							if (stable) {
								kart.resets &= ~bit;
							} else {
								int normalX = gates[0 + offset];
								int normalY = gates[1 + offset];
								int distance;
								if ((distance = (posX * normalX + posY * normalY >> 10) - gates[3 + offset]) < -48) {
									distance = -48;
								}

								if (distance > 48) {
									distance = 48;
								}

								kart.translate(-((normalX * distance) << 5 >> 10), -((normalY * distance) << 5 >> 10));
							}
						} else if (canTrigger) {
							int normalX = gates[0 + offset];
							int normalY = gates[1 + offset];
							int distance;
							// Arms the gate when the kart is within 1000 of the plane and its
							// movement along the gate line exceeds 180 render units this tick.
							if ((distance = (posX * normalX + posY * normalY >> 10) - gates[3 + offset]) > -1000 && distance < 1000) {
								int side;
								if ((side = -normalY * stepX + normalX * stepY >> 10) < 0) {
									side = -side;
								}

								if (side > 180) {
									kart.resets |= bit;
								}
							}
						}

						offset += 4;
					}
				}

				kart.step();
			} else {
				Vector3 origin = trackSet.getRagdollOrigin(i);
				evaluateRanges(0, origin.coordX, origin.coordY);
				Vector3 root = trackSet.getLimbRoot(i);
				evaluateRanges(0, root.coordX, root.coordY);
				trackSet.simulate(i);
			}

			// Ghosts never spawn particles; the flags of active karts are cleared every tick
			// whether set or not.
			if (!kart.ghost) {
				if (kart.isActive()) {
					byte[] effects = kart.flags;
					int[][] points = kart.points;
					int length = effects.length;

					for (int k = 0; k < length; ++k) {
						byte effect;
						if ((effect = effects[k]) != 0) {
							int[] point = points[k];
							int x = point[0] >> 5;
							int y = point[1] >> 5;
							int prevX = point[2] >> 5;
							int prevY = point[3] >> 5;
							// Particle velocity is the point's movement since the last tick, from
							// the previous position stored in entries 2 and 3.
							particles.spawn(effect, x, y, 0, x - prevX, y - prevY, 0);
						}

						effects[k] = 0;
					}
				} else {
					trackSet.flushLimb(this, i);
				}
			}

			if (this.checkpointTrack >= 0) {
				int posX;
				int posY;
				if (kart.isActive()) {
					posX = kart.frontX;
					posY = kart.frontY;
				} else {
					Vector3 root;
					posX = (root = trackSet.getLimbRoot(i)).coordX;
					posY = root.coordY;
				}

				int track = this.checkpointTrack;
				int[] radii = this.checkpointRadii;
				// Ragdolls still collect pickups, using the limb root instead of the front point.
				int cellX = posX >> 5;
				int cellY = posY >> 5;
				long mask = kart.pickupMask;
				int[] data = ResourceCache.getIntArray(track);
				int count = ResourceCache.getHeight(track);
				int offset = 0;

				// Each pickup record is 4 ints: item id, X, Y and one more; the 64-bit mask tracks
				// taken ones per kart.
				for (int k = 0; k < count; ++k) {
					long bit = 1L << k;
					if ((mask & bit) == 0L) {
						int radius = radii[k];
						int pointX = data[1 + offset];
						int pointY = data[2 + offset];
						long dx = cellX - pointX;
						long dy = cellY - pointY;
						// Hit test divides the squared distance by 1024 and compares it with
						// radius + 1024. With radius 0, dx 600 and dy 800 give 1,000,000 >> 10 =
						// 976, a hit.
						if ((dx * dx + dy * dy >> 10) < radius + 1024) {
							int item = data[0 + offset];
							int kind = 0;
							int row;
							// The item kind comes from table 982, in column 3 of the row whose
							// column 2 equals the item id; 0 when none matches, giving no effect.
							if ((row = ResourceCache.indexOfValue(982, 2, item)) >= 0) {
								kind = ResourceCache.getPixel(982, row, 3);
							}

							// The bit is set before the effect, so each pickup fires at most once
							// per kart per race.
							mask |= bit;
							switch (kind) {
							case 1:
								kart.distance++;
								kart.boostCount += 16;
								break;
							case 2:
								kart.stop();
								if (kart == PhysicsWorld.units[0]) {
									PhysicsWorld.onUnitDefeated();
								}
								break;
							case 3:
								kart.startEffect(1);
								break;
							case 4:
								kart.startEffect(2);
								break;
							case 5:
								kart.startEffect(0);
								break;
							case 6:
								kart.startEffect(3);
								break;
							default:
								break;
							}

							// Only units[0] hides the pickup on screen and gets the burst of
							// particle kind 4 at its spot.
							if (kart == PhysicsWorld.units[0]) {
								this.collectedMask |= bit;
								particles.spawn(4, pointX, pointY, 0, 0, 512, 0);
							}
						}
					}

					offset += 4;
				}

				kart.pickupMask = mask;
			}
		}

	}

	/**
	 * Keeps bit 2 of crashes as the fence-axis contact state, using front X and boundsAll[1] as
	 * the limit.
	 */
	public final void updateCarState(Kart kart) {
		kart.crashes = evaluateRanges(kart.crashes, kart.frontX, kart.boundsAll[1]);
	}

	/**
	 * Checks axis 1 only and returns 2 when it counts as active, else 0. Bit 2 of flags is the
	 * previous state: once active, a kart stays active while inside a segment's span, and it only
	 * becomes active when the curve value there is below limit. curve.active is left set, and
	 * resolveCollision reads it.
	 */
	private static int evaluateRanges(int flags, int x, int limit) {
		int result = 0;

		for (int rangeId = 1; rangeId < 2; ++rangeId) {
			CurveTrack curve = rangeAxes[1];
			boolean wasActive = (flags & 2) != 0;
			boolean active;
			if (curve.segmentCount == 0) {
				curve.active = false;
				active = false;
			} else {
				curve.active = wasActive;
				int cell = x >> curve.shift;
				// Reversed curves test the whole span minStart..maxEnd at once instead of single
				// segments.
				if (curve.reversed) {
					if (cell >= curve.minStart && cell <= curve.maxEnd) {
						if (!curve.active && curve.valueAt(x) < limit) {
							curve.active = true;
						}
					} else {
						curve.active = false;
					}
				} else {
					int index = -1;
					int tableOffset = 0;

					// Each segment uses 4 ints in segmentBounds, with start at 0 and end at 2; a
					// later matching segment overrides an earlier one.
					for (int segment = 0; segment < curve.segmentCount; ++segment) {
						int start = curve.segmentBounds[0 + tableOffset];
						int end = curve.segmentBounds[2 + tableOffset];
						if (cell >= start && cell < end) {
							if (curve.active) {
								index = segment;
							} else if (curve.interpolate(segment, x) < limit) {
								index = segment;
							}
						}

						tableOffset += 4;
					}

					curve.active = index >= 0;
				}

				active = curve.active;
			}

			if (active) {
				result = 2;
			}
		}

		return result;
	}

	/**
	 * Copies the kart's state into the rig; for units[0] it also plays effect 57 and turns
	 * fast-forward off.
	 */
	public final void removeCar(Kart kart) {
		trackSet.syncFromKart(kart);
		if (kart == PhysicsWorld.units[0]) {
			Game.playEffect(57);
			PhysicsWorld.setFastForward(false);
		}

	}

	/**
	 * Maps X to 0..1024 across the track limits in coarse 32768-unit steps. Limits 0 and 100 *
	 * 32768 with x = 25 * 32768 give (25 << 10) / 100 = 256.
	 */
	public final int getTrackFraction(int x) {
		int start = this.cameraMinX >> 15;
		return ((x >> 15) - start << 10) / ((this.cameraMaxX >> 15) - start);
	}

	/**
	 * Road surface height at world X from axis 0.
	 */
	public final int getRangeValue(int x) {
		return rangeAxes[0].valueAt(x);
	}

	/**
	 * Pushes a point out of obstacle boxes and below-curve areas and returns the summed
	 * penetration, which is 0 or negative. Negative results mean contact; normal receives the
	 * curve direction, and bounce removes that fraction of the motion along it.
	 */
	public final int resolveCollision(Vector3 position, Vector3 previous, Vector3 normal, int bounce, int pushScale) {
		int z = position.coordZ;
		int limit = 32768;
		// Outside ±32768 in Z, the point is pulled back by 1/32 of the excess each call; Z 40000
		// moves by 7232 << 5 >> 10 = 226 to 39774.
		if (z < -32768) {
			position.coordZ -= z + limit << 5 >> 10;
		} else if (z > limit) {
			position.coordZ += limit - z << 5 >> 10;
		}

		int obstacleTrack = this.obstacleTrack;
		int intersectionValue;
		if (obstacleTrack < 0) {
			intersectionValue = 0;
		} else {
			int pointX = position.coordX >> 5;
			int pointY = position.coordY >> 5;
			int count = ResourceCache.getHeight(obstacleTrack);
			int[] trackData = ResourceCache.getIntArray(obstacleTrack);
			int depth = 0;
			int offset = 0;

			// Each obstacle record is 4 ints: shape id and X, Y offsets; the shape's bounds array
			// gives min X and Y at 0 and 1 and max X and Y at 3 and 4.
			for (int i = 0; i < count; ++i) {
				int shape = trackData[offset];
				int deltaX = trackData[offset + 1];
				int deltaY = trackData[offset + 2];
				int[] bounds = ResourceCache.getIntArray(shape);
				int minX = deltaX + bounds[0];
				int minY = deltaY + bounds[1];
				int maxX = deltaX + bounds[3];
				int maxY = deltaY + bounds[4];
				if (pointX >= minX && pointX < maxX && pointY >= minY && pointY < maxY) {
					int distX = pointX - minX;
					int distXMax = maxX - pointX;
					int distY = pointY - minY;
					int distYMax = maxY - pointY;
					int bestX = distX < distXMax ? distX : distXMax;
					int bestY = distY < distYMax ? distY : distYMax;
					int push;
					// Pushes out along the axis with the smallest overlap, toward the nearer edge;
					// push is the negative magnitude, so depth is a negative penetration in render
					// units.
					if (bestX < bestY) {
						int delta = (bestX == distX ? -bestX : bestX) << 5;
						position.coordX += delta;
						push = delta > 0 ? -delta : delta;
					} else {
						int delta = (bestY == distY ? -bestY : bestY) << 5;
						position.coordY += delta;
						push = delta > 0 ? -delta : delta;
					}

					// Only the last overlapping box's depth is kept.
					depth = push >> 5;
				}

				offset += 4;
			}

			intersectionValue = depth;
		}

		int heightValue = intersectionValue;

		for (int rangeId = 0; rangeId < 2; ++rangeId) {
			CurveTrack curve = rangeAxes[rangeId];
			int intersectionValue2;
			// Curves are tested only while active; for axis 1 that is the state evaluateRanges
			// left.
			if (curve.active && curve.segmentCount != 0) {
				int segment;
				if ((segment = curve.findSegment(position.coordX)) >= 0) {
					int curveX = position.coordX >> curve.shift;
					int curveY = position.coordY >> curve.shift;
					int boundsIndex = segment << 2;
					int start = curve.segmentBounds[0 + boundsIndex];
					int end = curve.segmentBounds[2 + boundsIndex];
					if (curveX >= start && curveX <= end) {
						// Point pairs are stored as shorts relative to the segment offset; entry i
						// and i + 1 form one edge, read from index i << 1.
						int localX = curveX - curve.segmentOffsets[0 + (segment << 1)];
						int localY = curveY - curve.segmentOffsets[1 + (segment << 1)];
						short[] points = curve.segmentPoints[segment];
						// Only edges with X within 1024 of the point are searched.
						int rangeStart = CurveTrack.binarySearch(points, curve.segmentLengths[segment], localX - 1024);
						int rangeEnd = CurveTrack.binarySearch(points, curve.segmentLengths[segment], localX + 1024);
						int bestDistanceSquared = Integer.MAX_VALUE;
						int bestIndex = rangeStart;

						for (int point = rangeStart; point <= rangeEnd; ++point) {
							int index = point << 1;
							short px = points[index++];
							short py = points[index++];
							short cx = points[index++];
							short cy = points[index];
							int dx2 = cx - px;
							int dy2 = cy - py;
							int px0 = localX - px;
							int py0 = localY - py;
							int dot;
							int distance;
							// Point-to-edge distance, scaled by 1024: before the start it is the
							// distance to the start, past the end the distance to the end,
							// otherwise the squared distance to the start minus dot² / len²
							// (Pythagoras).
							if ((dot = px0 * dx2 + py0 * dy2) <= 0) {
								distance = px0 * px0 + py0 * py0 >> 10;
							} else {
								int len2 = dx2 * dx2 + dy2 * dy2;
								if (dot >= len2) {
									int refX = localX - cx;
									int refY = localY - cy;
									distance = refX * refX + refY * refY >> 10;
								} else {
									int toStart = px0 * px0 + py0 * py0 >> 10;
									int along = dot >> 10;
									distance = toStart - along * along / (len2 >> 10);
								}
							}

							if (distance < bestDistanceSquared) {
								bestDistanceSquared = distance;
								bestIndex = point;
							}
						}

						int index = bestIndex << 1;
						short ax1 = points[index++];
						short ay1 = points[index++];
						short ax2End = points[index++];
						short ay2End = points[index];
						int dxLine = ax2End - ax1;
						int dyLine = ay2End - ay1;
						int relX = localX - ax1;
						int relY = localY - ay1;
						int cross;
						// A positive cross product puts the point above the nearest edge, giving
						// no contact.
						if ((cross = relX * -dyLine + relY * dxLine) > 0) {
							intersectionValue2 = 0;
						} else {
							int dot = dxLine * relX + dyLine * relY;
							int len2 = dxLine * dxLine + dyLine * dyLine >> 10;
							// Projects the point onto the edge line and moves it onto the closest
							// point, scaled by pushScale / 1024; X moves of 256 or less are
							// dropped so small pushes change only Y.
							int mb = dot / len2;
							int closestX = ax1 + (mb * dxLine >> 10);
							int closestY = ay1 + (mb * dyLine >> 10);
							int dx = closestX - localX << curve.shift;
							int dy = closestY - localY << curve.shift;
							if (pushScale != 1024) {
								dx = dx * pushScale >> 10;
								dy = dy * pushScale >> 10;
							}

							if (dx > 256 || dx < -256) {
								position.coordX += dx;
							}

							position.coordY += dy;

							// integer square root
							int root = 0;
							int rem = len2;
							int mag = 1073741824;

							do {
								int test = root + mag;
								root >>= 1;
								if (test <= rem) {
									rem -= test;
									root += mag;
								}
							} while ((mag >>= 2) != 0);

							if (root < rem) {
								++root;
							}

							// Scales the edge direction to unit length in 1024ths, using the same
							// rounding square root as updateCamera.
							int scale = 1048576 / (root << 5);
							if (normal != null) {
								normal.coordX = dxLine * scale >> 10;
								normal.coordY = dyLine * scale >> 10;
							}

							// Penetration is the cross product divided by the edge length squared,
							// divided by 1024, so it is negative when below.
							intersectionValue2 = cross / len2;
						}
					} else {
						intersectionValue2 = 0;
					}
				} else {
					intersectionValue2 = 0;
				}
			} else {
				intersectionValue2 = 0;
			}

			// Only contacts add to the total; with bounce set, the move since previous loses
			// bounce / 1024 of its part along normal.
			if (intersectionValue2 < 0) {
				if (bounce != 0) {
					int moveX = position.coordX - previous.coordX;
					int moveY = position.coordY - previous.coordY;
					int nx = normal.coordX;
					int ny = normal.coordY;
					int along = (moveX * nx + moveY * ny >> 10) * bounce >> 10;
					position.coordX -= nx * along >> 10;
					position.coordY -= ny * along >> 10;
				}

				heightValue += intersectionValue2;
			}
		}

		return heightValue;
	}

	/**
	 * Entries 0-1 of segment are the current point and 2-3 the previous one; they are written
	 * back, along with the normal, only when the result shows contact.
	 */
	public final int collidePoint(int[] segment, int[] normal, int bounce, int reserved) {
		this.tempVecA.set(segment[0], segment[1], 0);
		this.tempVecB.set(segment[2], segment[3], 0);
		this.tempVecC.set(0, 0, 0);
		int result;
		if ((result = this.resolveCollision(this.tempVecA, this.tempVecB, this.tempVecC, bounce, 1024)) < 0) {
			segment[0] = this.tempVecA.coordX;
			segment[1] = this.tempVecA.coordY;
			normal[0] = this.tempVecC.coordX;
			normal[1] = this.tempVecC.coordY;
		}

		return result;
	}

	/**
	 * Each record is 4 ints: model and position. Mask 0 draws all records; otherwise record i is
	 * skipped when bit i is set. Bits exist only for the first 64 records.
	 */
	private void drawSprites(int id, Basis transform, long mask) {
		if (id >= 0) {
			int[] data = ResourceCache.getIntArray(id);
			int count = ResourceCache.getHeight(id);
			int offset = 0;

			this.worldMatrix.copyFrom(Basis.IDENTITY);
			if (transform != null) {
				this.worldMatrix.combineWith(transform);
			}

			for (int index = 0; index < count; ++index) {
				if (mask == 0L || (mask & 1L << index) == 0L) {
					int model = data[0 + offset];
					this.spritePosition.setFromArray(data, 1 + offset);
					this.drawSprite(model, this.worldMatrix, this.spritePosition);
				}

				offset += 4;
			}
		}

	}

	/**
	 * Drapes a model over the road. The anchor moves right by the height above the road, plus
	 * gravityVec, so a raised kart casts a shadow further over. A kart 40 units above its ground
	 * point has its anchor shifted by 40.
	 */
	private void drawOnGround(Vector3 position, Basis basis, int model, int[] vertices) {
		CurveTrack road = rangeAxes[0];
		int groundY = road.valueAt(position.coordX << 5) >> 5;
		int heightAbove = position.coordY - groundY;
		this.tempVecA.copyFrom(position);
		this.tempVecA.coordX += heightAbove;
		this.tempVecA.add(gravityVec);
		int baseY = road.valueAt(this.tempVecA.coordX << 5) >> 5;
		int meshId;
		// The mesh for the model comes from table 728 column 3, and its int array is written in
		// place, 3 ints per vertex.
		int vertexCount = ResourceCache.getHeight(meshId = ResourceCache.getPixel(728, model, 3));
		int[] mesh = ResourceCache.getIntArray(meshId);
		// When vertices are given they are rotated by the basis into the mesh first; with null the
		// mesh keeps its stored X values.
		if (vertices != null) {
			int xx = basis.xAxis.coordX;
			int xy = basis.xAxis.coordY;
			int xz = basis.xAxis.coordZ;
			int yx = basis.yAxis.coordX;
			int yy = basis.yAxis.coordY;
			int yz = basis.yAxis.coordZ;
			int zx = basis.zAxis.coordX;
			int zy = basis.zAxis.coordY;
			int zz = basis.zAxis.coordZ;
			int src = 0;
			int dst = 0;

			for (int i = 0; i < vertexCount; ++i) {
				int vx = vertices[src++];
				int vy = vertices[src++];
				int vz = vertices[src++];
				mesh[dst++] = vx * xx + vy * yx + vz * zx >> 10;
				mesh[dst++] = vx * xy + vy * yy + vz * zy >> 10;
				mesh[dst++] = vx * xz + vy * yz + vz * zz >> 10;
			}
		}

		// drape each vertex over the road surface
		int offset = 0;
		int originX = this.tempVecA.coordX;
		for (int i = 0; i < vertexCount; ++i) {
			// Each vertex's Y becomes the road height under its X, relative to the anchor's road
			// height, so the mesh follows slopes.
			mesh[offset + 1] = (road.valueAt(originX + mesh[offset] << 5) >> 5) - baseY;
			offset += 3;
		}

		this.tempVecA.coordY = baseY;
		try {
			this.buffer.addObject(model, Basis.IDENTITY, this.tempVecA);
		} catch (Exception e) {
		}
	}

	/**
	 * Spawns one particle per nonzero flag at the point, with velocity from its previous position,
	 * and clears every flag.
	 */
	public final void flushEffects(byte[] effects, Vector3[] positions, Vector3[] previous) {
		int length = effects.length;

		for (int index = 0; index < length; ++index) {
			byte effect;
			if ((effect = effects[index]) != 0) {
				Vector3 current = positions[index];
				Vector3 last = previous[index];
				int x = current.coordX >> 5;
				int y = current.coordY >> 5;
				int lastX = last.coordX >> 5;
				int lastY = last.coordY >> 5;
				particles.spawn(effect, x, y, 0, x - lastX, y - lastY, 0);
			}

			effects[index] = 0;
		}
	}

	/**
	 * Draws a self-running flyover with the level loaded on demand. Translation is removed so the
	 * frame starts at the screen origin, and restored afterwards.
	 */
	public final boolean paintIdle(Graphics g, int levelId) {
		int offsetX = g.getTranslateX();
		int offsetY = g.getTranslateY();
		g.translate(-offsetX, -offsetY);
		// Flag 4 picks the steerForceVec offset; after a reload, bit 1 is added so the camera
		// snaps instead of easing from the old level.
		int flags = 4;
		if (this.currentLevel != levelId || this.needsReload) {
			this.needsReload = false;
			this.loadLevel(levelId);
			flags = 5;
		}

		this.applyCameraShake(this.midRange, rangeAxes[0].valueAt(this.midRange), 0, 0, 0, flags);
		this.midRange += this.stepSize;
		// The sweep reverses after passing a bound, so it overshoots by at most one step before
		// turning back.
		if (this.midRange < this.minRange) {
			this.stepSize = -this.stepSize;
		}

		if (this.midRange > this.maxRange) {
			this.stepSize = -this.stepSize;
		}

		// Karts are skipped, so only the track, scenery and particles are drawn.
		this.renderScene(g, true);
		g.translate(offsetX, offsetY);
		return true;
	}

	/**
	 * Column 3 of the level row names the checkpoint list; the result is the first column of row
	 * index in world units, or 0 when the level has none.
	 */
	public final int getCheckpoint(int index) {
		int checkpointTrack = ResourceCache.getPixel(978, this.currentLevel, 3);
		return checkpointTrack < 0 ? 0 : ResourceCache.getPixel(checkpointTrack, index, 0) << 5;
	}
}
