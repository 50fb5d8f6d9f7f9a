final class Unit {
	public static final int[] DEFAULT_PARAMS = {34, 96, 0, 0, 3};
	public int speed = 0;
	int velX = 0;
	int velY = 0;
	int flags = 0;
	final byte[] state = new byte[19];
	final short[] stats = new short[10];
	int heading = 0;
	Unit next;
	Unit prev;
	Unit parent;
	static Unit first;
	public int posX;
	public int posY;
	public int altitude;
	public int speed2;
	public Sprite sprite;
	public int[] route;
	public int order;
	public static int lastSelected = -1;
	public int mode;
	static int originX;
	static int originY;
	public int bounceCount;
	public int prevX;
	public int prevY;
	public Unit blockedBy;
	static final int[] animTimers = new int[4];
	public int facingAngle;
	public static boolean confirmed = false;
	public static int rCount;
	static Unit activeUnit = null;
	public static short[][] speedTable;
	int tableRow = 3;
	boolean selected;
	public boolean dead = false;
	public int layer = -1;
	public int baseLayer = -1;
	int phase = 0;
	static short[] extraData;
	boolean dead2;
	int helperCount;
	int stage;
	int checkCount = 0;
	int baseHeading;
	public int cooldown;
	public int[] pathPoints;
	static int projMin = 0;
	static int projMax = 0;
	public boolean collided = false;
	public int driftX = 0;
	public int driftY = 0;
	public static int bestAxisX;
	public static int bestAxisY;
	int lastGoodX;
	int lastGoodY;
	public static int markX;
	public static int[] paletteBuf = new int[16];
	static int lastUnitId;
	static int moveDy;
	static int flashTimer2;
	static int focusY;
	static int[] hitPoints = new int[16];
	boolean dying;
	int backSteps;
	static int[] pairBuffer = {0, 0};
	static int[] bounds = new int[4];
	static int[] cachedBoxes = new int[128];
	public int actionState2;
	static int lastHitA = -1;
	static int lastHitB = -1;
	static int lastHitC = -1;
	int stuckCount;
	public static byte[] axisRing;
	static byte[] bitmap;
	public static byte[] cellMap;

	private static void resolveCollision(Unit a, Unit b) {
		if (b.state[0] == 6 || (b.flags & 0x400) != 0) {
			// Contact with a state-6 or 0x400 unit costs a cooldown instead of damage, unless
			// Game.noPenalty is set.
			if (!Game.noPenalty)
				a.cooldown = 1400;
		} else {
			if ((b.flags & 0x100) == 0 || b.state[0] == 4) {
				b.dispatchEvent(11, a);
				if (a == activeUnit && b.stats[0] < 1)
					Game.recordKill(1);
				else if (b == Game.player && b.stats[0] < 1)
					Game.recordPlayerLoss(1);
				// Strikes start at the threshold speed, but the effect below needs strictly more
				// than it.
				if (a.speed >= speedTable[a.tableRow][2])
					b.beginStrike(a);
			}
			if (a.speed > speedTable[a.tableRow][2]) {
				int str = b.state[1];
				if (b.dead)
					str /= 4;
				Game.spawnEffect(b.posX, b.posY, 2, 0, 0, str);
			}
		}
	}

	private void bounceDrift() {
		int length;
		int dirX;
		int dirY;
		// A zero drift would divide by zero, so the axis falls back to (0, 0).
		if ((length = FixedMath.length(driftX, driftY)) != 0) {
			dirX = FixedMath.div(driftX, length);
			dirY = FixedMath.div(driftY, length);
		} else {
			dirX = 0;
			dirY = 0;
		}
		projectOnAxis(dirX, dirY, velX, velY);
		int span = projMax - projMin;
		int alongX = FixedMath.mul(dirX, span);
		int alongY = FixedMath.mul(dirY, span);
		// perpendicular axis
		int perpX = -dirY;
		int perpY = dirX;
		projectOnAxis(perpX, perpY, velX, velY);
		int perpSpan = projMax - projMin;
		// Keeps the span along the drift and negates the span across it, so the drift bounces off
		// the contact.
		int acrossX = -FixedMath.mul(perpX, perpSpan);
		int acrossY = -FixedMath.mul(perpY, perpSpan);
		driftX = acrossX + alongX;
		driftY = acrossY + alongY;
		bounceCount = 0;
	}

	private static void updateAltitude(Unit u) {
		int here = Game.tileFlags(0, GameMap.tileAt(0, FixedMath.toInt(u.posX), FixedMath.toInt(u.posY)));
		int before = Game.tileFlags(0, GameMap.tileAt(0, FixedMath.toInt(u.prevX), FixedMath.toInt(u.prevY)));
		int level = here & ~0xe0;
		int prevLevel;
		// Altitude keeps its old value when stepping onto a 0x40 tile from a tile whose level
		// differs from this unit's layer.
		if ((prevLevel = before & ~0xe0) != u.layer && (here & 0x40) != 0)
			return;
		// Also keeps it when rising above the layer while the 0x40 bit changes between the two
		// tiles.
		if (level > u.layer && (here & 0x40) != (before & 0x40))
			return;
		u.altitude = level;
	}

	private static void moveBy(Unit u, int dx, int dy) {
		u.posX += dx;
		u.posY += dy;
		updateAltitude(u);
		updateBounds(u);
	}

	private static void sumSegmentMoves() {
		lastUnitId = 0;
		moveDy = 0;
		// Sums only the end fields (2 and 3) of each stored segment into lastUnitId/moveDy, which
		// are then used as the move offset.
		for (int i = 0, len = markX * 4; i < len; i += 4) {
			lastUnitId += paletteBuf[i + 2];
			moveDy += paletteBuf[i + 3];
		}
	}

	private static void addSegment(int sx, int sy, int ex, int ey) {
		// paletteBuf has 16 ints, so at most 4 segments of (sx, sy, ex, ey). Extra segments are
		// dropped silently.
		if (markX >= paletteBuf.length / 4)
			return;
		int base = markX * 4;
		paletteBuf[base + 0] = sx;
		paletteBuf[base + 1] = sy;
		paletteBuf[base + 2] = ex;
		paletteBuf[base + 3] = ey;
		markX++;
	}

	private static void advanceVehicle(Unit u) {
		if (u.state[0] == 3 &&
				(u.flags & 0x800) != 2048 &&
				(u.flags & 0x20) != 32)
			u.summonHelper();
		u.baseHeading = u.heading;
		if (FixedMath.abs(u.speed) >= speedTable[u.tableRow][2])
			for (int i = 0, len = markX * 4; i < len; i += 4)
				Game.spawnSparks(FixedMath.toFixed(paletteBuf[i + 0]),
						FixedMath.toFixed(paletteBuf[i + 1]), 4);
		sumSegmentMoves();
		if (markX == 1) {
			int newD;
			int mD = quantizeHeadingByte(u.sprite.flags & 0xf),
					desD;
			// Wraps the turn into the -128..127 range of a 256-step circle. Example: newD=250,
			// mD=10 gives 240, which becomes 1*(240-256) = -16.
			if (FixedMath.abs(desD = (newD = FixedMath.toInt(bearingBits(lastUnitId, moveDy))) -
					mD) >= 128)
				desD = (desD > 0 ? 1 : (desD == 0 ? 0 : -1)) *
						(FixedMath.abs(desD) - 256);
			int fX = 128 * FixedMath.cos(FixedMath.toInt(u.heading)),
					fY = 128 * FixedMath.sin(FixedMath.toInt(u.heading));
			if (u.state[17] == -1 ||
					computeTurnScore(FixedMath.toInt(u.posX), FixedMath.toInt(u.posY), fX, fY, flashTimer2,
							focusY) < 0)
				desD = -desD;
			// 70% of the speed scaled by the row's stat 8.
			int adjSpeed = FixedMath.toInt(u.speed * unitStats[u.tableRow][8]) * 70 / 100,
					bD;
			// Past a quarter turn (64) the damage counts only the excess, so a head-on bounce
			// scales from 0 again.
			if (FixedMath.abs(desD) > 64)
				bD = FixedMath.abs(desD) - 64;
			else
				bD = FixedMath.abs(desD);
			u.takeDamage(FixedMath.toInt(adjSpeed * bD * 100 / 64));
			// An exact quarter turn leaves the heading alone. Otherwise the unit steps one of 16
			// directions, and the 0x0F mask wraps it.
			if (FixedMath.abs(desD) != 64) {
				u.state[1] -= desD > 0 ? 1 : (desD == 0 ? 0 : -1);
				u.state[1] &= 0x0F;
				u.heading = FixedMath.toFixed(quantizeHeadingByte(u.state[1]));
				u.updateSprite();
				updateBounds(u);
				if (!canMove(u, false))
					return;
			}
		}
		// Each step keeps three quarters of the speed, e.g. 100 becomes 75.
		u.speed -= u.speed / 4;
		sumSegmentMoves();
		u.posX += lastUnitId;
		u.posY += moveDy;
		updateBounds(u);
		if (!canMove(u, false))
			return;
		if (tryAlternateMove(u))
			return;
		// Both fallbacks failed, so the unit goes back to the last position recorded as clear.
		u.posX = u.lastGoodX;
		u.posY = u.lastGoodY;
	}

	// Returns false when neither axis could be restored on its own.
	private static boolean tryAlternateMove(Unit u) {
		u.heading = u.backSteps;
		u.state[1] = (byte) quantizeHeading(FixedMath.toInt(u.heading));
		u.updateSprite();
		updateBounds(u);
		if (!canMove(u, false))
			return true;
		// Undoes the summed segment offset applied in advanceVehicle before trying one axis at a
		// time.
		u.posX -= lastUnitId;
		u.posY -= moveDy;
		updateBounds(u);
		if (!canMove(u, false))
			return true;
		int fDX = u.posX - u.lastGoodX,
				fDY = u.posY - u.lastGoodY;
		if (FixedMath.abs(fDX) > FixedMath.abs(fDY)) {
			u.posX = u.lastGoodX;
			updateBounds(u);
			if (!canMove(u, false))
				return true;
			u.posY = u.lastGoodY;
		} else if (FixedMath.abs(fDX) < FixedMath.abs(fDY)) {
			u.posY = u.lastGoodY;
			updateBounds(u);
			if (!canMove(u, false))
				return true;
			u.posX = u.lastGoodX;
		} else
			return false;
		return true;
	}

	private void updateSurfaceIndex() {
		if (dying && state[17] == -1)
			return;
		if (speed >= 0) {
			// Picks the highest row entry from index 1 up that speed reaches, and stores one below
			// its index. If none is reached, the index stays at length-2.
			state[17] = (byte) (speedTable[tableRow].length - 2);
			for (int i = speedTable[tableRow].length - 1; i > 0; i--) {
				if (speed >= speedTable[tableRow][i]) {
					state[17] = (byte) (i - 1);
					break;
				}
			}
			// A moving unit never reports index 0.
			if (state[17] == 0 && speed > 0)
				state[17] = 1;
		} else {
			// -1 marks reverse; updateCar relies on it to flip a positive speed negative.
			state[17] = -1;
		}
	}

	private static void copyCorners(Unit a, Unit b) {
		computeContactPoint(a.pathPoints, b.pathPoints);
	}

	// Intersects the edges of both polygons; the mean of the hits goes to flashTimer2/focusY (-1 if none).
	private static void computeContactPoint(int[] poly1, int[] poly2) {
		int n = 0;
		for (int i = 0; i < poly1.length; i += 2) {
			int aX1 = poly1[i],
					aY1 = poly1[i + 1];
			int aX2, aY2;
			if (i + 2 < poly1.length) {
				aX2 = poly1[i + 2];
				aY2 = poly1[i + 3];
			} else {
				aX2 = poly1[0];
				aY2 = poly1[1];
			}
			for (int j = 0; j < poly2.length; j += 2) {
				int bX1 = poly2[j],
						bY1 = poly2[j + 1];
				int bX2, bY2;
				if (j + 2 < poly1.length) {
					bX2 = poly2[j + 2];
					bY2 = poly2[j + 3];
				} else {
					bX2 = poly2[0];
					bY2 = poly2[1];
				}
				if (FixedMath.intersect(aX2, aY2, aX1, aY1, bX2, bY2, bX1, bY1) == 1) {
					hitPoints[n] = FixedMath.hitX;
					hitPoints[n + 1] = FixedMath.hitY;
					n += 2;
				}
			}
		}
		if (n == 0) {
			flashTimer2 = focusY = -1;
		} else if (n == 2) {
			flashTimer2 = hitPoints[0];
			focusY = hitPoints[1];
		} else if (n == 4) {
			// Two hits give their midpoint. hitPoints holds 16 ints, so at most 8 hits fit.
			flashTimer2 = hitPoints[0] + (hitPoints[2] - hitPoints[0]) / 2;
			focusY = hitPoints[1] + (hitPoints[3] - hitPoints[1]) / 2;
		} else {
			flashTimer2 = focusY = 0;
			for (int k = 0; k < n; k += 2) {
				flashTimer2 += hitPoints[k];
				focusY += hitPoints[k + 1];
			}
			// n counts ints, so n/2 is the number of hits being averaged.
			flashTimer2 /= n / 2;
			focusY /= n / 2;
		}
	}

	private void updateCar() {
		dying = false;
		moveStep();
		if (Game.player == this) {
			updateActive();
			if (state[17] == -1 && speed > 0)
				speed = -speed;
			if (!Game.cameraHeld && !Game.cutsceneActive) {
				Game.centerCamera(FixedMath.toInt(posX), FixedMath.toInt(posY), 0, 0);
				Game.updateCamera();
			}
		} else if (!dying) {
			if (dead2)
				resetPosition();
			else {
				// Coasting loses 1/16 per step. Below 16, dS is 0 and the unit stops outright; for
				// example, 15/16 = 0.
				int dS = speed / 16;
				dying = true;
				speed -= dS;
				if (dS <= 0 || speed <= 0) {
					dying = false;
					speed = 0;
				}
				velX = speed * FixedMath.cos(FixedMath.toInt(backSteps)) / Game.speedDivisor;
				velY = speed * FixedMath.sin(FixedMath.toInt(backSteps)) / Game.speedDivisor;
			}
		}
	}

	private static void resolveContact(Unit a, Unit b) {
		a.flags |= 0x200000;
		b.flags |= 0x200000;
		if (a.speed > speedTable[a.tableRow][2] ||
				b.speed > speedTable[b.tableRow][2])
			applyContactForces(a, b);
		short mA = unitStats[a.tableRow][6],
				mB = unitStats[b.tableRow][6];
		int spA = FixedMath.abs(a.speed),
				spB = FixedMath.abs(b.speed),
				sm = mA + mB;
		int weightedSpeed = mA * spA + mB * spB;
		if (weightedSpeed != 0) {
			int spAfter = weightedSpeed / sm;
			// The two shares add back to about spAfter, losing up to one unit to truncation.
			// Example: mA=2, mB=3, spA=10, spB=20 gives 80/5=16, then 16*2/5 + 16*3/5 = 6+9 = 15.
			// Both units leave with that same speed.
			int diff = spAfter * mA / sm + spAfter * mB / sm;
			a.speed = diff;
			b.speed = diff;
			int vX = a.velX + b.velX,
					vY = a.velY + b.velY;
			int angle = bearingBits(vX, vY);
			a.backSteps = b.backSteps = angle;
			int adjust;
			// The player is only turned by contact when its shared speed has dropped to 0.
			if ((adjust = chooseTurnDir(FixedMath.toInt(a.posX), FixedMath.toInt(a.posY), vX, vY, 4096, flashTimer2, focusY, 12)) != 0 &&
					(a != Game.player || a.speed == 0))
				if (adjust < 0)
					a.heading += diff;
				else
					a.heading -= diff;
			if ((adjust = chooseTurnDir(FixedMath.toInt(b.posX), FixedMath.toInt(b.posY), vX, vY, 4096, flashTimer2, focusY, 12)) != 0 &&
					(b != Game.player || b.speed == 0))
				if (adjust < 0)
					b.heading += diff;
				else
					b.heading -= diff;
			// Keeps the headings inside one 256-step turn in fixed point.
			a.heading &= FixedMath.toFixed(256) - 1;
			b.heading &= FixedMath.toFixed(256) - 1;
			a.state[1] = (byte) quantizeHeading(FixedMath.toInt(a.heading));
			b.state[1] = (byte) quantizeHeading(FixedMath.toInt(b.heading));
			a.updateSprite();
			b.updateSprite();
			a.dying = b.dying = true;
			a.velX = a.speed * FixedMath.cos(FixedMath.toInt(a.backSteps)) / Game.speedDivisor;
			a.velY = a.speed * FixedMath.sin(FixedMath.toInt(a.backSteps)) / Game.speedDivisor;
			b.velX = b.speed * FixedMath.cos(FixedMath.toInt(b.backSteps)) / Game.speedDivisor;
			b.velY = b.speed * FixedMath.sin(FixedMath.toInt(b.backSteps)) / Game.speedDivisor;
		}
	}

	private static void applyContactForces(Unit a, Unit b) {
		Game.spawnSparks(FixedMath.toFixed(flashTimer2), FixedMath.toFixed(focusY), 4);
		if ((a.flags & 0x20) == 32 &&
				b == Game.player)
			a.setAction((byte) 9, Game.player);
		if ((b.flags & 0x20) == 32 &&
				a == Game.player)
			b.setAction((byte) 9, Game.player);
		if (a == Game.player && (b.flags & 0x20) == 32 &&
				Game.alertState == 0)
			selectionCount();
		int dX = 2 * a.velX - 2 * b.velX,
				dY = 2 * a.velY - 2 * b.velY,
				dam;
		// The relative velocity is doubled, its squared length is taken in whole units, and 60% of
		// that goes to each unit.
		dam = (dam = FixedMath.toInt(FixedMath.toInt(dX) * FixedMath.toInt(dX) + FixedMath.toInt(dY) * FixedMath.toInt(dY))) * 60 / 100;
		a.takeDamage(dam);
		b.takeDamage(dam);
	}

	/**
	 * Returns true when the unit is blocked and false when the position is free, so callers test
	 * !canMove to keep a move.
	 */
	private static boolean canMove(Unit u, boolean stop) {
		int flag = u.altitude;
		pairBuffer[0] = pairBuffer[1] = 0;
		u.collided = false;
		int colX = 0,
				colY = 0;
		for (int i = 0; i < 4; i++)
			animTimers[i] = 0;
		for (int co = 0; co < 4; co++) {
			int x = u.pathPoints[co * 2],
					y = u.pathPoints[co * 2 + 1];
			// dead2 units test blocking without the facing angle.
			if ((u.dead2 && Game.isBlocked(0, x, y, flag,
					(u.state[0] == 2 || u.state[0] == 3) ? 3 : 2)) ||
					(!u.dead2 && Game.isBlockedFacing(0, x, y, flag, (u.state[0] == 2 || u.state[0] == 3) ? 3 : 2, u.facingAngle)) ||
					x < 0 || y < 0 || x >= GameMap.width(0) || y >= GameMap.height(0)) {
				if (u == Game.player && u.interactsAt(FixedMath.toFixed(x), FixedMath.toFixed(y))) {
					Game.triggerEvent((byte) 5, (byte) 1);
					return false;
				}
				if (u == Game.player && u.checkCollision(FixedMath.toFixed(x), FixedMath.toFixed(y)))
					if (Game.missionTarget != -1) {
						Game.missionEvent = true;
						Game.eventId = 30;
						Game.showEvent(Game.eventId);
					} else {
						Game.missionEvent = true;
						Game.eventId = 31;
						Game.showEvent(Game.eventId);
					}
				if (u.state[0] == 4 && stop) {
					u.blockedBy = u;
					u.flags |= 0x200000;
				}
				if (u.state[0] != 2 && u.state[0] != 3) {
					u.collided = true;
					if (stop)
						resetToStart(u, x, y, co);
					return true;
				}
				// For states 2 and 3, the corner scan stops at the first blocked corner and the
				// segment slide decides instead.
				break;
			}
		}
		if (u.state[0] == 2 || u.state[0] == 3)
			return u.collided | trySegmentSlide(u, stop);
		return u.collided | resolveCollisions(u);
	}

	private static void computeBounds(Unit a) {
		// The min bounds start above any corner so the first corner replaces them.
		int left = 268435455, top = 268435455, right = 0, down = 0;
		updateBounds(a);
		updateEdges(a);
		for (int i = 0; i < 4; i++) {
			if (left > a.pathPoints[i * 2])
				left = a.pathPoints[i * 2];
			if (top > a.pathPoints[i * 2 + 1])
				top = a.pathPoints[i * 2 + 1];
			if (right < a.pathPoints[i * 2])
				right = a.pathPoints[i * 2];
			if (down < a.pathPoints[i * 2 + 1])
				down = a.pathPoints[i * 2 + 1];
		}
		// Widens the scan by 16 on every side before converting to a tile range.
		Game.tileRange(left - 16, top - 16, right + 16, down + 16, bounds);
	}

	private static boolean tryMoveSegment(Unit u, boolean stop, int x1, int y1, int x2, int y2) {
		boolean hit = false;
		Game.quad[0] = x1;
		Game.quad[1] = y1;
		Game.quad[2] = x2;
		Game.quad[3] = y1;
		Game.quad[4] = x2;
		Game.quad[5] = y2;
		Game.quad[6] = x1;
		Game.quad[7] = y2;
		for (int i = 0; i < Game.quad.length; i += 2) {
			if (i + 2 < Game.quad.length) {
				Game.quadEdges[i] = Game.quad[i + 2] - Game.quad[i];
				Game.quadEdges[i + 1] = Game.quad[i + 3] - Game.quad[i + 1];
			} else {
				Game.quadEdges[i] = Game.quad[0] - Game.quad[i];
				Game.quadEdges[i + 1] = Game.quad[1] - Game.quad[i + 1];
			}
		}
		int ix = FixedMath.toFixed(x1 + (x2 - x1) / 2),
				iy = FixedMath.toFixed(y1 + (y2 - y1) / 2);
		if (resolveAgainstTiles(u, ix, iy, stop)) {
			hit = true;
			if (stop) {
				if (u.speed > speedTable[u.tableRow][2])
					Game.spawnSparks(FixedMath.toFixed(flashTimer2), FixedMath.toFixed(focusY), 4);
				updateBounds(u);
				updateEdges(u);
			}
		}
		return hit;
	}

	private static boolean trySegmentSlide(Unit u, boolean stop) {
		if (u.actionState2 == 1)
			return false;
		boolean hit = false;
		int segCount = buildBlockedSpans(u);
		// bounds holds origin and extent; scaling by 16 matches the coordinates stored in
		// cachedBoxes.
		int x1 = bounds[0] * 16,
				y1 = bounds[1] * 16;
		int x2 = x1 + bounds[2] * 16,
				y2 = y1 + bounds[3] * 16;
		// widen boxes that touch the edge of the scanned area
		for (int i = 0; i < segCount; i += 4)
			if (cachedBoxes[i] != -1) {
				if (cachedBoxes[i] == x1)
					cachedBoxes[i] -= 48;
				if (cachedBoxes[i + 1] == y1)
					cachedBoxes[i + 1] -= 48;
				if (cachedBoxes[i + 2] == x2)
					cachedBoxes[i + 2] += 48;
				if (cachedBoxes[i + 3] == y2)
					cachedBoxes[i + 3] += 48;
			}
		// addSegment appends from markX, so the list must start empty for this slide.
		markX = 0;
		for (int i = 0; i < segCount; i += 4)
			if (cachedBoxes[i] != -1)
				if (tryMoveSegment(u, false, cachedBoxes[i], cachedBoxes[i + 1], cachedBoxes[i + 2], cachedBoxes[i + 3]))
				{
					hit = true;
					// Matches the 4-segment capacity of paletteBuf.
					if (markX < 4) {
						// A successful leap ends the slide as unblocked. dead2 is set only when
						// actionState2 is 0.
						if (u.tryLeap(GameMap.tileAt(0, flashTimer2, focusY), u.altitude)) {
							if (u.actionState2 == 0)
								u.dead2 = true;
							return false;
						}
						addSegment(flashTimer2, focusY, bestAxisX, bestAxisY);
					}
				}
		if (resolveCollisions(u))
			hit = true;
		if (hit && stop)
			advanceVehicle(u);
		return hit;
	}
}
