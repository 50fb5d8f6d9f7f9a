/**
 * A game unit; all live units form a singly linked list that starts at firstUnit and is chained
 * through next.
 */
final class Unit
{
	public static final int[] initialValues = new int[] { 34, 96, 0, 0, 3 };
	int velX = 0;
	int velY = 0;
	int flags = 0;
	final byte[] state = new byte[19];
	final short[] stats = new short[10];
	Unit next;
	static Unit firstUnit;
	static Unit current;
	public int posX;
	public int posY;
	public int altitude;
	int[] bounds2;
	public int variant2;
	public Sprite actor;
	public Unit target2;
	public int pathStep2;
	public short ammoCount;
	public int[] cellXs;
	public int[] cellYs;
	public int[] clickPosition;
	public int[] frameHeight;
	public int stuckCount;
	public int moveDx;
	public int moveDy;
	public int faceX;
	public int faceY;
	public int lastDirection;
	public static short[] spriteFrames;
	public int facingAngle = -1;
	public static int baseSpeedX = Util.toFixed(26);
	public static int baseSpeedY = Util.toFixed(22);
	public int lastMoveY;
	public static Unit pursuer = null;
	/**
	 * Per-slot data for the three probe points checked during a move: flag bits, level, and goal
	 * position.
	 */
	static int[] slotFlags = new int[3];
	static int[] slotTiles = new int[3];
	static int[] slotGoalX = new int[3];
	static int[] slotGoalY = new int[3];
	public static int pendingCount;
	static int[] pathScratch = new int[2];
	static int pendingStep;
	public static short[][] accelTimes;
	int maxStep = 3;
	int stepCount = 0;
	boolean hasMoved;
	public boolean isFixed = false;
	public int aiTimer;
	public int pathCounter;
	int lastAction = -1;
	public static int mode = 0;
	public int auxC;
	public int auxD;
	public static int lastTile = -1;
	public int idleTime;
	public int goldCarried;
	public static int lastMenuChoice = -1;
	static boolean suppressFocus = false;
	private static Sprite[] spritePool = new Sprite[32];
	public byte subType;
	public static int markIndex;
	int markX;
	int markY;
	
	/**
	 * Checks this unit's move against every nearby unit. Returns true when the move was blocked or
	 * redirected, so the caller should not go on with it.
	 */
	private boolean tryCollideAt(final int dx, final int dy, final int prevX, final int prevY, final int pointX, final int pointY) {
		Unit other = Unit.firstUnit;
		while (other != null) {
			// keep the successor now, the unit may be released below
			final Unit nextUnit = other.next;
			// Only units other than the player, within an approximate distance of 110 in fixed
			// point and less than two levels apart, are tested.
			if (other != Game.player && this.approxDistanceTo(other) <= Util.toFixed(110) && Util.abs(this.altitude - other.altitude) < 2) {
				// A state 7 unit that is touched is collected: its item drops at its position,
				// tracker 14 counts it, and it leaves the list.
				if (other.state[0] == 7) {
					updateBounds(this);
					updateBounds(other);
					if (resolveCollision(this, other, false)) {
						final boolean priority = (other.flags & 0x800) != 0x0;
						Game.dropItem(other.ammoCount, other.stats[9], priority);
						Game.statsTracker.add(14, 1);
						Game.dropX = Util.fromFixed(other.posX);
						Game.dropY = Util.fromFixed(other.posY);
						if (other.lastDirection > -1) {
							Game.clearSlot(other);
						}
						other.release();
						// Removing the unit that objective 8 tracks fails that objective.
						if (Game.objective == 8 && Game.objectiveUnit == other) {
							Game.objectiveUnit = null;
							Game.failObjective();
						}
					}
				}
				else if (other.state[0] != 5 && other.state[0] != 4) {
					if ((other.state[0] == 2 || other.state[0] == 3 || (other.state[0] == 6 && (other.flags & 0x3) == 0x3)) && Util.abs(other.altitude - this.altitude) < 2) {
						if (other.state[0] == 6 && (other.flags & 0x3) == 0x3) {
							other.resetAction();
							other.restorePath();
						}
						updateBounds(this);
						// On overlap the move is undone; once the blocker's count reaches 7, the
						// unit tries to slide past it and clears the count if that works.
						if (resolveCollision(this, other, true)) {
							++other.stuckCount;
							this.posX = prevX;
							this.posY = prevY;
							if (++other.stuckCount >= 7) {
								this.moveDx = dx;
								this.moveDy = dy;
								if (this.trySlide(other, 0)) {
									this.setMode(1);
									other.stuckCount = 0;
								}
								else {
									this.posX = prevX;
									this.posY = prevY;
								}
							}
							return true;
						}
						// The count only builds up over consecutive blocked frames.
						other.stuckCount = 0;
					}
				}
				else if (pointX <= other.cellXs[0] + other.clickPosition[0] && pointX >= other.cellXs[0] && pointY <= other.cellYs[0] + other.frameHeight[0] && pointY >= other.cellYs[0] && other.state[6] != 2 && other.state[6] != 43) {
					this.posX = prevX;
					this.posY = prevY;
					if (other.state[0] == 4 && other.state[6] == 0 && (other.flags & 0x20) != 0x20) {
						other.sendEvent((byte)45, this);
						Game.eventTracker.add(3, 1);
						other.aiTimer = 0;
					}
					if (Game.objectiveState != -1 && Game.objective == 13 && !Game.objectiveDone && other == Game.objectiveUnit) {
						Game.advanceObjective();
					}
					// At most two detours per move; after that the unit simply stays blocked.
					if (this.pathStep2 >= 2) {
						return true;
					}
					++this.pathStep2;
					// turn aside from the blocked direction
					int turnX;
					int turnY;
					// A diagonal keeps its x part, a horizontal move turns to vertical, a vertical
					// one turns to horizontal: (1,0) becomes (0,1), and (0,1) becomes (-1,0).
					if (dx != 0 && dy != 0) {
						turnX = dx;
						turnY = 0;
					}
					else if (dx != 0) {
						turnX = 0;
						turnY = dx;
					}
					else if (dy != 0) {
						turnX = -dy;
						turnY = 0;
					}
					else {
						turnY = (turnX = 0);
					}
					this.startMove(turnX, turnY);
					return true;
				}
				other = nextUnit;
			}
			else {
				other = other.next;
			}
		}
		return false;
	}
	
	/**
	 * Decides whether the move into the three probe slots stands, changes this unit's level, or is
	 * replaced by a detour. Returns false only when the move stays as it is.
	 */
	private boolean moveOrDeflect(final boolean forced, final int dx, final int dy, final int prevX, final int prevY, final int cell) {
		// which of the three probe slots lie on a level this unit cannot enter
		final boolean slot0Off;
		final boolean slot1Off;
		final boolean slot2Off;
		final int tileInfo = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
		if ((tileInfo & 0x40) != 0x0) {
			// Masking with 0xFFFFFF1F clears bits 0x20, 0x40 and 0x80 and keeps the level; for
			// example 0x43 gives 3.
			if (this.altitude < (tileInfo & 0xFFFFFF1F)) {
				final boolean onSameLevel = (this.lastMoveY & 0x40) != 0x0 && (this.lastMoveY & 0xFFFFFF1F) == this.altitude;
				slot0Off = !(((Unit.slotFlags[0] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[0]);
				slot1Off = !(((Unit.slotFlags[1] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[1]);
				slot2Off = !(((Unit.slotFlags[2] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[2]);
			}
			else {
				slot0Off = (Unit.slotTiles[0] != this.altitude);
				slot1Off = Unit.slotTiles[1] != this.altitude;
				slot2Off = Unit.slotTiles[2] != this.altitude;
			}
		}
		else {
			slot0Off = ((Unit.slotFlags[0] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[0]);
			slot1Off = (Unit.slotFlags[1] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[1];
			slot2Off = (Unit.slotFlags[2] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[2];
		}
		if (!slot0Off && !slot1Off && !slot2Off && !forced) {
			return false;
		}
		// If no slot is more than one level up and slot 0 is not more than one level down, the
		// unit takes slot 0's level and keeps moving. An altitude of -1 always takes it unless
		// forced.
		if (!(((Unit.slotTiles[0] > this.altitude + 1 || Unit.slotTiles[1] > this.altitude + 1 || Unit.slotTiles[2] > this.altitude + 1 || Unit.slotTiles[0] < this.altitude - 1) && this.altitude != -1) || forced)) {
			this.altitude = Unit.slotTiles[0];
			return false;
		}
		if (Unit.mode == 5) {
			if ((((Unit.slotFlags[0] & 0x40) == 0x0 && (Unit.slotFlags[1] & 0x40) == 0x0 && (Unit.slotFlags[2] & 0x40) == 0x0) || dx == 0) && this.isPathOpen(cell, dx, dy)) {
				this.stepToward(dx, dy);
				return true;
			}
		}
		else if (Game.objectiveState > 0 && (Game.objective == 41 || Game.objective == 1)) {
			this.target2 = findTarget(this, false);
			this.idleTime = 0;
			if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
				Unit.pursuer = findTarget(this, true);
				this.goldCarried = 0;
			}
		}
		if (this.interactAtPosition()) {
			Game.postEvent((byte)5, (byte)1);
			return true;
		}
		// Only straight moves go through tryMove; a diagonal or a failed try clears lastAction.
		if (Util.abs(dx) != Util.abs(dy) && this.tryMove(cell, dx, dy)) {
			if (this.lastAction == -1) {
				return true;
			}
		}
		else {
			this.lastAction = -1;
		}
		if (this.tryMoveToTile(cell, dx, dy) && this.pathStep2 == 0) {
			if (this.pathCounter == -1) {
				this.moveDx = dx;
				this.moveDy = dy;
				this.setMode(2);
				this.auxC = 0;
				this.auxD = 13;
			}
			else {
				this.posX = prevX;
				this.posY = prevY;
			}
			return true;
		}
		this.pathCounter = -1;
		final int oldX = this.posX;
		final int oldY = this.posY;
		this.posX = prevX;
		this.posY = prevY;
		// Up to three detours, toward slot 2 when slot 1 is off and otherwise slot 1. Each axis
		// uses the sign of the goal minus the attempted position.
		if (this.pathStep2 < 3 && this.lastAction == -1) {
			++this.pathStep2;
			final int slot = slot1Off ? 2 : 1;
			this.startMove(Unit.slotGoalX[slot] - oldX > 0 ? 1 : Unit.slotGoalX[slot] - oldX == 0 ? 0 : -1,
					Unit.slotGoalY[slot] - oldY > 0 ? 1 : Unit.slotGoalY[slot] - oldY == 0 ? 0 : -1);
		}
		return true;
	}
	
	/**
	 * Moves one frame toward faceX/faceY. Each axis stops on its own once it reaches its target.
	 */
	private void advanceMove() {
		final int startX = this.posX;
		final int startY = this.posY;
		// The per-frame step is scaled by 24/16 with integer division, so a base step of 5 becomes
		// 7.
		final int stepX = Util.fromFixed(Unit.baseSpeedX * Util.frameTime) * 24 / 16;
		final int stepY = Util.fromFixed(Unit.baseSpeedY * Util.frameTime) * 24 / 16;
		if ((this.moveDx > 0 && this.posX < this.faceX) || (this.moveDx < 0 && this.posX > this.faceX)) {
			this.posX += this.moveDx * stepX;
		}
		if ((this.moveDy > 0 && this.posY < this.faceY) || (this.moveDy < 0 && this.posY > this.faceY)) {
			this.posY += this.moveDy * stepY;
		}
		Game.onUnitMoved(Util.fromFixed(this.posX), Util.fromFixed(this.posY), this.moveDx, this.moveDy);
		// If neither axis moved, the move is over and the unit goes back to the lastTile mode.
		if (startX == this.posX && startY == this.posY) {
			updateAnimation(this, 0, this.state[1], -1);
			this.setMode(Unit.lastTile);
		}
	}
	
	/**
	 * Tests whether stepping along moveDx/moveDy in steps of 8 clears the blocker within 25 steps.
	 * The landing point and one step past it must not be higher ground, blocked, or overlapping
	 * another unit.
	 */
	private boolean trySlide(final Unit blocker, final int depth) {
		if (depth >= 25) {
			return false;
		}
		final int stepX = Util.toFixed(8);
		final int stepY = Util.toFixed(8);
		final int savedX = this.posX;
		final int savedY = this.posY;
		final int savedAltitude = this.altitude;
		final int startInfo = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
		int tries = 0;
		while (tries < 25) {
			this.posX += this.moveDx * stepX;
			this.posY += this.moveDy * stepY;
			updateBounds(this);
			if (resolveCollision(this, blocker, false)) {
				++tries;
			}
			else {
				final int info = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
				if (((info & 0x40) != 0x0 && (startInfo & 0x40) != 0x0 && (info & 0xFFFFFF1F) > (startInfo & 0xFFFFFF1F)) || canMove(this, false) || findOverlap(this, Unit.firstUnit, false, false) != null) {
					return false;
				}
				// faceX/faceY keep the first clear point. Position and altitude are restored on
				// every path, so only this and the result last.
				this.faceX = this.posX;
				this.faceY = this.posY;
				this.posX += this.moveDx * stepX;
				this.posY += this.moveDy * stepY;
				if (((info & 0x40) != 0x0 && (startInfo & 0x40) != 0x0 && (info & 0xFFFFFF1F) > (startInfo & 0xFFFFFF1F)) || canMove(this, false) || findOverlap(this, Unit.firstUnit, false, false) != null) {
					return false;
				}
				this.posX = savedX;
				this.posY = savedY;
				this.altitude = savedAltitude;
				return true;
			}
		}
		this.posX = savedX;
		this.posY = savedY;
		this.altitude = savedAltitude;
		return false;
	}
	
	/**
	 * Picks a target for this unit, or with forPursuer a target for the shared pursuer. A current
	 * target that is dead, fixed, or in sub-state 2 is dropped first.
	 */
	private static Unit findTarget(final Unit unit, final boolean forPursuer) {
		if (unit.state[3] == 0) {
			unit.target2 = null;
		}
		Unit best = unit.target2;
		if (forPursuer) {
			best = Unit.pursuer;
		}
		if (best != null && (best.state[0] == 6 || best.stats[0] <= 0 || best.isFixed || best.state[6] == 2)) {
			best = null;
			if (forPursuer) {
				Unit.pursuer = null;
			}
			else {
				unit.target2 = null;
			}
		}
		final int originX = unit.posX;
		final int originY = unit.posY;
		int facing = unit.state[1];
		if (unit.state[0] == 2) {
			// In state 2 the facing is stored times four.
			facing = unit.state[1] / 4;
		}
		int bestDistance;
		if (best != null) {
			bestDistance = unit.approxDistanceTo(best);
		}
		else {
			// With no current target, any candidate closer than one screen height in fixed point
			// can win.
			bestDistance = Util.toFixed(Util.screenHeight());
		}
		for (Unit other = Unit.firstUnit; other != null; other = other.next) {
			if (isExcluded(other, unit, forPursuer)) {
				continue;
			}
			// Candidates must lie on the side the unit faces, except in modes 5, 6 and 7.
			if ((facing == 2 && other.posX < originX) || (facing == 1 && other.posY < originY) || (facing == 0 && other.posX > originX) || (facing == 3 && other.posY > originY) || Unit.mode == 7 || Unit.mode == 5 || Unit.mode == 6) {
				// Distance is measured to the player, not to the seeker.
				final int distance = other.approxDistanceTo(Game.player);
				if (isBetterCandidate(other, unit, best)) {
					best = other;
					bestDistance = distance;
				}
				else {
					if (best != null && preferredOver(other, best)) {
						continue;
					}
					if (distance > 0 && distance < bestDistance && Game.isOnScreen(other.posX, other.posY)) {
						bestDistance = distance;
						best = other;
					}
				}
			}
		}
		if (forPursuer) {
			if (best == null) {
				best = Game.player.target2;
			}
		}
		else if (best != null && Game.player.state[0] == 1 && Unit.mode == 5 && ((Game.player.auxC == -1 && !Unit.suppressFocus) || (Game.player.flags & 0x18) == 0x18)) {
			Game.player.turnTowardUnit(best);
		}
		return best;
	}
	
	/**
	 * True when second outranks first. The order is: the 0x800 flag, then sub-state 26..32, then
	 * the 0x20 mark while the alarm is up, then higher state[3], then type 2/3 at equal rank. Each
	 * later rule applies only when the earlier attributes match.
	 */
	private static boolean preferredOver(final Unit first, final Unit second) {
		final boolean secondHasPriority = (first.flags & 0x800) == 0x0 && (second.flags & 0x800) != 0x0;
		final boolean secondHasMark = (first.flags & 0x20) == 0x0 && (second.flags & 0x20) != 0x0 && Game.alarmLevel > 0;
		final boolean lowerRank = first.state[3] < second.state[3];
		final boolean typeMismatch = (first.state[0] == 2 || first.state[0] == 3) && second.state[0] != 2 && second.state[0] != 3;
		final boolean secondInSpecialRange = (first.state[6] < 26 || first.state[6] > 32) && second.state[6] >= 26 && second.state[6] <= 32;
		return secondHasPriority || (secondInSpecialRange && (second.flags & 0x800) == (first.flags & 0x800)) || (secondHasMark && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20)) || (lowerRank && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20) && (second.state[6] < 26 || second.state[6] > 32) && (first.state[6] < 26 || first.state[6] > 32)) || (typeMismatch && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20) && (second.state[6] < 26 || second.state[6] > 32) && (first.state[6] < 26 || first.state[6] > 32) && second.state[3] == first.state[3]);
	}
	
	/**
	 * Same ranking as preferredOver with the candidate in second place. It also needs a non-null
	 * best, an on-screen candidate, and a seeker with state[3] != 0.
	 */
	private static boolean isBetterCandidate(final Unit candidate, final Unit seeker, final Unit best) {
		boolean typeMismatch = false;
		boolean lowerRank = false;
		boolean candidateHasMark = false;
		boolean candidateInSpecialRange = false;
		boolean candidateHasPriority = false;
		if (best != null) {
			typeMismatch = ((best.state[0] == 2 || best.state[0] == 3) && candidate.state[0] != 2 && candidate.state[0] != 3);
			lowerRank = best.state[3] < candidate.state[3];
			candidateHasPriority = (best.flags & 0x800) == 0x0 && (candidate.flags & 0x800) != 0x0;
			candidateHasMark = ((best.flags & 0x20) == 0x0 && (candidate.flags & 0x20) != 0x0 && Game.alarmLevel > 0);
			candidateInSpecialRange = ((best.state[6] < 26 || best.state[6] > 32) && candidate.state[6] >= 26 && candidate.state[6] <= 32);
		}
		return seeker.state[3] != 0 && Game.isOnScreen(candidate.posX, candidate.posY) && best != null && (candidateHasPriority || (candidateInSpecialRange && (best.flags & 0x800) == (candidate.flags & 0x800)) || (candidateHasMark && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (lowerRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.state[6] < 26 || best.state[6] > 32) && (candidate.state[6] < 26 || candidate.state[6] > 32)) || (typeMismatch && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.state[6] < 26 || best.state[6] > 32) && (candidate.state[6] < 26 || candidate.state[6] > 32) && best.state[3] == candidate.state[3]));
	}
	
	private static boolean isExcluded(final Unit candidate, final Unit seeker, final boolean forPursuer) {
		// A seeker with state[3] == 0 also needs the candidate within one level and a clear path
		// to it.
		return candidate == Game.player || candidate == Game.companion || candidate.state[0] == 6 || candidate.state[0] == 5 || candidate.state[0] == 7 || (forPursuer && candidate == Game.player.target2) || candidate.state[6] == 3 || candidate.state[6] == 2 || candidate.state[6] == 43 || candidate.state[6] == 42 || candidate.isFixed || ((candidate.flags & 0x20) == 0x20 && candidate.state[6] == 7) || (candidate.flags & 0x800000) == 0x800000 || (candidate.flags & 0x1000) == 0x1000 || (candidate.flags & 0x400) == 0x400 || (candidate.flags & 0x40000000) == 0x40000000 || (seeker.state[3] == 0 && (Util.abs(seeker.altitude - candidate.altitude) > 1 || !seeker.checkPathClear(Util.fromFixed(candidate.posX), Util.fromFixed(candidate.posY))));
	}
	
	/**
	 * Does nothing while busy, and handles at most the first flagged unit.
	 */
	private static void updateSelection() {
		if (Game.busyState != 0) {
			return;
		}
		Unit unit;
		for (unit = Unit.firstUnit; unit != null; unit = unit.next) {
			if ((unit.flags & 0x20) == 0x20 && Game.checkFlagged(unit)) {
				handleFlagged();
				break;
			}
		}
	}
	
	private void placeAtCell(final int cell) {
		int power = 0;
		int count = 0;
		// For a map 40 wide, cell 85 is row 2, column 5, which lands at pixel x 80 plus a random
		// offset.
		final int row = cell / TileMap.width();
		final int column = cell - row * TileMap.width();
		final int y = Util.toFixed(row * 16 + Util.randomRange(0, 16));
		final int x = Util.toFixed(column * 16 + Util.randomRange(0, 16));
		Game.specialTile = false;
		if ((Game.tileInfo(0, cell) & 0xFFFFFF1F) == 0xF) {
			Game.specialTile = true;
		}
		if (this.state[3] == 8 || this.state[3] == 9) {
			power = Game.weaponStat(this.state[3], 3);
			if ((count = Game.weaponStat(this.state[3], 1)) > 0) {
				Game.launchShot(x, y, power, count, this);
			}
			Game.spawnEffect(x, y, 8);
			Game.applyEffect(1, 5, true);
		}
		else if (Game.specialTile) {
			Game.spawnEffect(x, y, 320);
		}
		else {
			Game.spawnEffect(x, y, 1);
		}
	}
	
	private void fireWeapon() {
		if (this.state[3] >= 1) {
			int targetX = -1;
			int targetY = -1;
			final int margin = 10 << Display.scaleShift;
			// Facing times four gives 0, 4, 8 or 12. A menu choice can also select 2, 6, 10 or 14,
			// which aim at screen corners.
			int direction = this.state[1] * 4;
			if (Unit.lastMenuChoice != -1) {
				direction = Unit.lastMenuChoice;
			}
			final int step = Util.toFixed(16);
			Game.specialTile = false;
			switch (direction) {
				case 0: {
					final int[] scanRight = this.scanRight(step, margin);
					targetX = scanRight[0];
					targetY = scanRight[1];
					break;
				}
				case 8: {
					final int[] scanLeft = this.scanLeft(step, margin);
					targetX = scanLeft[0];
					targetY = scanLeft[1];
					break;
				}
				case 2: {
					targetX = Game.viewX + Util.toFixed(Util.screenWidth()) - margin;
					targetY = Game.viewY + margin;
					break;
				}
				case 10: {
					targetX = Game.viewX + margin;
					targetY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					break;
				}
				case 14: {
					targetX = Game.viewX + Util.toFixed(Util.screenWidth()) - margin;
					targetY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					break;
				}
				case 4: {
					final int[] scanUp = this.scanUp(step, margin);
					targetX = scanUp[0];
					targetY = scanUp[1];
					break;
				}
				case 6: {
					targetX = Game.viewX + margin;
					targetY = Game.viewY + margin;
					break;
				}
				case 12: {
					targetX = this.posX;
					int limitY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					int stepIndex = 1;
					// advance down while the tiles stay low enough
					while (this.posY + step * stepIndex <= limitY) {
						final int info = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY + step * stepIndex)));
						if ((info & 0xFFFFFF1F) > 4) {
							break;
						}
						++stepIndex;
						++Game.scanSteps;
					}
					targetY = this.posY + step * Game.scanSteps;
					Game.scanSteps = 0;
					break;
				}
			}
			if (this.state[3] == 8 || this.state[3] == 9) {
				final int power = Game.weaponStat(this.state[3], 3);
				final int count = Game.weaponStat(this.state[3], 1);
				if (count > 0) {
					Game.launchShot(targetX, targetY, power, count, this);
				}
				Game.spawnEffect(targetX, targetY, 8);
				Game.applyEffect(1, 5, true);
			}
			else if (Game.specialTile) {
				Game.spawnEffect(targetX, targetY, 320);
			}
			else {
				Game.spawnEffect(targetX, targetY, 1);
			}
			Game.useWeapon(this.state[3]);
		}
	}
}
