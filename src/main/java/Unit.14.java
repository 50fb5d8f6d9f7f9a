final class Unit {
	static public final int[] initialValues = { 34, 96, 0, 0, 3 };
	public int speed = 0;
	int velX = 0, velY = 0, flags = 0;
	final byte state[] = new byte[19];
	final short stats[] = new short[10];
	public Unit target;
	static int[] activeIds = new int[0x9];
	Unit next;
	Unit prevUnit;
	static Unit firstUnit;
	static Unit current;
	public int posX, posY;
	public int altitude;
	public int speed2;
	public int spriteId;
	public Sprite sprite;
	public Unit target2;
	public int stuckCount;
	public int cooldown5;
	public int attack;
	public int steps;
	public static int lastSelected = -1;
	int[] bearingCache = new int[0x4];
	public static short[] DIR_OFFSETS;
	public int savedX;
	public int savedY;
	static final int[] animTimers = new int[0x4];
	public int facingAngle;
	public boolean exiting = false;
	public static Unit secondTarget = null;
	public static Unit cursor = null;
	public static boolean canAttack = false, attackBlocked = false;
	static int[] pathScratch = new int[0x2];
	static Unit activeUnit = null;
	static Unit activeControlled;
	int idleTicks = 0;
	public boolean dead = false;
	public int attackRange = -1, attackRange2;
	public int ammo;
	int bonusCount;
	public boolean canCounter = false;
	public int actionPhase = 0;
	int idleTicks2 = 0;
	public boolean isBusy;
	static int aiState;
	static short[] markerPoints;
	static int markerCount;
	static boolean useAllMarkers;
	public static int mode = 0;
	public int actionParam;
	public int actionArg;
	public int auxB, auxC;
	public static int lastTile = -1;
	public int goldCarried;
	public static int actionState;
	int burstCount, cooldownMax, radiusY, direction;
	public int maxHitPoints, maxEnergy, armor2;
	int moveState, boundsX0, boundsY0, attackTicks, boundsY1, idleTicks3, maxTurnSteps = 8, stepX, stepY, pendingB;
	public int maxCapacity;
	public static int chaseDistance = 400;
	public int moveDir2 = 0;
	int animPos;
	static int bestDist;
	static int ATTACK_RANGE_CLOSE = Screen.toFixed(340);
	static int DETECT_RANGE = Screen.toFixed(0xB4);
	final static int aggroRange = Screen.toFixed(100);
	static int cooldownCounter;
	Unit owner;
	public int freezeTicks, burnTicks;
	public static int gameSpeed;
	int deathTimer;
	public int[] cellY;
	public boolean hitByOther = false;
	int lastGoodY;
	static int lastUnitId;
	int backSteps;
	public static int ambientCue;

	/**
	 * Pushes this unit away from u. Unless velocityOnly is set, the push is
	 * deflected by u's velocity, the facing is updated and u is slowed down.
	 */
	private void calcVelocity(Unit u, boolean velocityOnly) {
		int dx = (this.posX - u.posX);
		int dy = (this.posY - u.posY);
		// Pushes both offsets a further 16 pixels away from u, so dx and dy are never zero.
		// Coincident units are still pushed, toward +x/+y.
		dx += Screen.toFixed(0x10 * (dx < 0 ? -1 : 1));
		dy += Screen.toFixed(0x10 * (dy < 0 ? -1 : 1));
		// Manhattan distance in whole pixels plus one, so the divisions below cannot divide by
		// zero.
		int dist = Screen.fromFixed(Screen.abs(dy) + Screen.abs(dx)) + 1;
		// Divides before multiplying, so the push per axis is truncated to whole steps of dx/dist
		// before scaling by 32.
		this.velX = dx / dist * 0x20;
		this.velY = dy / dist * 0x20;
		if (velocityOnly) {
			return;
		}
		// Adds a sideways deflection that grows with u's speed on the other axis and takes its
		// sign from this unit's offset.
		this.velX += (Screen.abs(u.velY) * (Screen.fromFixed(dx) + (dx < 0 ? -1 : 1))) / (dist * 2);
		this.velY += (Screen.abs(u.velX) * (Screen.fromFixed(dy) + (dy < 0 ? -1 : 1))) / (dist * 2);
		// Rebuilds the 16-step facing from the new velocity. velY>0 gives -4, which wraps to 12;
		// velY<0 gives 4; velX>0 gives 0; velX<0 gives 8. If both are zero it stays 0.
		this.state[1] = 0;
		if (this.velY > 0) {
			this.state[1] = -0x04;
		} else if (this.velY < 0) {
			this.state[1] = 0x04;
		} else if (this.velX > 0) {
			this.state[1] /= 2;
		} else if (this.velX < 0) {
			this.state[1] = (byte) (0x08 - (this.state[1] / 2));
		}
		if (this.state[1] < 0) {
			this.state[1] += 0x10;
		}
		// Each push costs u a fifth of its velocity, truncated toward zero.
		u.velX = u.velX * 8 / 10;
		u.velY = u.velY * 8 / 10;
	}

	private boolean tryMoveTo(Unit target, boolean skipFlip) {
		if (Game.paused) {
			return false;
		}
		// A unit in state 1 will not attach to a moving target. aiState 2 records the refusal.
		if (state[0] == 1 && target.speed > 0) {
			aiState = 2;
			return false;
		}
		aiState = 0;
		if (target != Game.player || state[0] != 1) {
			return tryStep(target, skipFlip);
		}
		// With no driver there is nothing to place, so the move counts as done.
		if (Game.driver == null) {
			return true;
		}
		Game.driver.savedX = activeUnit.posX;
		Game.driver.savedY = activeUnit.posY;
		Game.driver.attackRange = activeUnit.attackRange;
		Game.driver.altitude = activeUnit.altitude;
		Game.driver.facingAngle = activeUnit.facingAngle;
		DrawContext ctx = activeUnit.sprite.sheet;
		int frameIndex = ctx.frameIndex(activeUnit.sprite.anim, 0);
		int[] bounds = Game.frameBounds(activeUnit.spriteId, frameIndex);
		if (bounds == null) {
			return false;
		}
		// When frame bounds exclude the sprite offset, the offset is added here. A mirrored frame
		// (flag bit 1) negates the x bounds and swaps which side is tried first.
		if(!Settings.boundsIncludeOffsets)
		{
		short frame = ctx.animFrames[activeUnit.sprite.anim];
		int ox = ctx.offsetX(frame);
		int oy = ctx.offsetY(frame);
		bounds[0] += ox;
		bounds[1] += oy;
		bounds[2] += ox;
		bounds[3] += oy;
		if ((ctx.frameFlags[frame] & 1) == 1) {
			bounds[0] = -bounds[0];
			bounds[2] = -bounds[2];
			skipFlip = !skipFlip;
		}}
		// placeLeader reads activeUnit and writes Game.driver, so it must run before either is
		// cleared below.
		if (!placeLeader(skipFlip, bounds)) {
			return false;
		}
		if (Game.scriptId >= 0) {
			updateFollowers();
		}
		// Clears flag bits 0x00600000 on the vehicle being left.
		activeUnit.flags &= 0xFF9FFFFF;
		activeUnit.velY = activeUnit.velX = activeUnit.speed = 0;
		// stop() runs while activeUnit is still set. It is nulled only afterwards.
		activeUnit.stop();
		activeUnit = null;
		Game.driver = null;
		target2 = null;
		Game.hudVisible = true;
		Game.hudTimer = 500;
		Game.hudDirection = -1;
		Game.updateHud();
		return true;
	}

	private boolean tryStep(Unit target, boolean skipFlip) {
		DrawContext ctx = target.sprite.sheet;
		int frameIndex = ctx.frameIndex(target.sprite.anim, target.sprite.frame);
		int[] bounds = Game.frameBounds(target.spriteId, frameIndex);
		if (bounds == null) {
			return false;
		}
		if(!Settings.boundsIncludeOffsets)
		{
		short frame = ctx.animFrames[target.sprite.anim];
		int ox = ctx.offsetX(frame);
		int oy = ctx.offsetY(frame);
		bounds[0] += ox;
		bounds[1] += oy;
		bounds[2] += ox;
		bounds[3] += oy;
		if ((ctx.frameFlags[frame] & 1) == 1) {
			bounds[0] = -bounds[0];
			bounds[2] = -bounds[2];
			skipFlip = !skipFlip;
		}}
		if (!skipFlip) {
			this.posX = target.posX + Screen.toFixed(bounds[0]);
			this.posY = target.posY + Screen.toFixed(bounds[1]);
		} else {
			this.posX = target.posX + Screen.toFixed(bounds[2]);
			this.posY = target.posY + Screen.toFixed(bounds[3]);
		}
		int newAlt;
		// Tile bit 0x40 means the target's altitude applies. Otherwise the tile value with bits
		// 5-7 cleared is the altitude. A spot above the target is rejected.
		int tile = Game.tileValue(0, TileMap.indexAt(0, Screen.fromFixed(this.posX), Screen.fromFixed(this.posY)));
		if ((tile & 0x40) != 0) {
			newAlt = target.altitude;
		} else {
			newAlt = tile & 0xFFFFFF1F;
		}
		// If the first side is higher, the mirrored corner is tried. Only when both sides are
		// higher does the step fail.
		if (newAlt > target.altitude) {
			// try the other side
			if (skipFlip) {
				this.posX = target.posX + Screen.toFixed(bounds[0]);
				this.posY = target.posY + Screen.toFixed(bounds[1]);
			} else {
				this.posX = target.posX + Screen.toFixed(bounds[2]);
				this.posY = target.posY + Screen.toFixed(bounds[3]);
			}
			tile = Game.tileValue(0, TileMap.indexAt(0, Screen.fromFixed(this.posX), Screen.fromFixed(this.posY)));
			if ((tile & 0x40) != 0) {
				newAlt = target.altitude;
			} else {
				newAlt = tile & 0xFFFFFF1F;
			}
			if (newAlt > target.altitude) {
				return false;
			}
		}
		this.sprite.setPosition(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY));
		this.altitude = target.altitude;
		this.target2 = null;
		this.speed = this.stats[7];
		return true;
	}

	private static void updateFollowers() {
		for (Unit u = firstUnit; u != null; u = u.next) {
			// 0x1000 equals 4096, so this requires the flag bit to be set.
			if (u.state[6] != 2 || u.target != Unit.activeUnit || (u.flags & 0x1000) != 4096) {
				continue;
			}
			u.tryMoveTo(activeUnit, false);
			u.setOrder((byte) 3, Game.player);
		}
	}

	private static boolean placeLeader(boolean skipFlip, int[] bounds) {
		if (!skipFlip) {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[0]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[1]);
		} else {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[2]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[3]);
		}
		// mode is 0 during the collision tests and 6 afterwards, whether a side is found or not.
		mode = 0;
		updateBounds(Game.driver);
		Game.driver.altitude = Game.player.altitude;
		Unit hit = findFirstCollider(Game.driver, firstUnit, true, true);
		// A side is accepted when canMove returns false and the first collider is either absent or
		// the player.
		if (!canMove(Game.driver, true) && (hit == null || hit == Game.player)) {
			mode = 6;
			Game.driver.setAction(0);
			Game.player.altitude = activeUnit.altitude;
			Game.player.sprite.setPosition(Screen.fromFixed(Game.player.posX) - TileMap.scrollX(0), Screen.fromFixed(Game.player.posY) - TileMap.scrollY(0));
			return true;
		}
		// try the other side
		if (skipFlip) {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[0]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[1]);
		} else {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[2]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[3]);
		}
		updateBounds(Game.driver);
		hit = findFirstCollider(Game.driver, firstUnit, true, true);
		if (!canMove(Game.driver, true) && (hit == null || hit == Game.player)) {
			mode = 6;
			Game.driver.setAction(0);
			Game.player.altitude = activeUnit.altitude;
			Game.player.sprite.setPosition(Screen.fromFixed(Game.player.posX) - TileMap.scrollX(0), Screen.fromFixed(Game.player.posY) - TileMap.scrollY(0));
			return true;
		}
		mode = 6;
		return false;
	}

	private void summonHelper() {
		Unit trans = null;
		// Every unit already bound to this one is reattached and reordered. The last one found
		// stands in for a fresh spawn.
		for (Unit u = firstUnit; u != null; u = u.next) {
			if (u.state[6] != 2 || u.target != this) {
				continue;
			}
			u.tryMoveTo(this, false);
			trans = u;
			u.setOrder(u.state[7], Game.player);
		}
		if (trans == null) {
			trans = (flags & 0x20) != 0 ? Game.spawnUnit(posX, posY, true, -1) : Game.spawnGroundUnit(posX, posY, (flags & 0x20) != 0, true, -1);
			if ((flags & 0x20) != 0) {
				trans.setOrder((byte) 9, Game.player);
			} else {
				trans.setOrder((byte) 7, Game.player);
			}
			trans.canCounter = true;
			++Game.spawnCount;
			trans.tryMoveTo(this, false);
			trans.speed = 0;
			trans.stop();
			trans.altitude = altitude;
		}
		state[0] = 2;
		--Game.activeCount;
		// activeCount is clamped so it never goes below zero.
		if (Game.activeCount < 0) {
			Game.activeCount = 0;
		}
	}

	private void handleAction(int b8, Unit u) {
		// The low byte selects the action. For case 9, bits 8-15 carry the damage amount.
		switch (b8 & 0xFF) {
		case 6:
			this.takeDamage(((Screen.fromFixed(0x2D8 * b8) >> 8) & 0xFF));
			this.actionPhase = 2;
			if (Game.scriptId != -1 && Game.scriptStep == 13 && !Game.scriptWaiting && u == Game.player && this == Game.scriptUnit) {
				Game.advanceScript();
			}
			if (this.state[0] == 0x03 && this.state[0x06] == 0x00 && (this.flags & 0x0800) == 0x00
					&& this.state[2] == -1) {
				this.summonHelper();
				return;
			} else if ((this.flags & 0x0800) != 0x00) {
				Game.onUnitEvent(this, b8);
				return;
			}
			break;
		case 7:
			if ((this.flags & 0x0800) != 0x00 && Game.scriptStep != 0x03) {
				if (Game.scriptId != -1 && Game.scriptStep == 0x09) {
					Game.advanceScript();
				}
				Game.onUnitEvent(this, b8);
			}
			// Case 7 always ends in die2, whether or not the event is reported.
			this.die2();
			return;
		case 9:
			if (Game.menuOpen) {
				return;
			}
			this.takeDamage((b8 >> 8) & 0xFF);
			break;
		}
	}

	/** Approximate angle of the vector (dx, dy), masked to one fixed-point turn. */
	private static int angleStep(int dx, int dy) {
		// Approximates the angle with 804 units per half turn. With dy=10, dx=0: dist=11,
		// angle=201-201*(-11)/11=402, a quarter turn, which the last line scales to toFixed(64).
		// The +1 keeps both divisors nonzero when dy is 0.
		int dist = Screen.abs(dy) + 1;
		int angle;
		if (dx >= 0) {
			angle = 603 / 3 - 201 * (dx - dist) / (dx + dist);
		} else {
			angle = 603 - 201 * (dx + dist) / (dist - dx);
		}
		if (dy < 0) {
			angle = -angle;
		}
		// Rescales 804 units to toFixed(128) per half turn, then masks to one turn of
		// toFixed(256), which also folds negative angles from dy<0 back into range.
		return angle * Screen.toFixed(0x80) / 804 & Screen.toFixed(0x100) - 1;
	}

	private static void drawMarkers() {
		int count = useAllMarkers ? 96 : markerCount;
		for (int j = 0; j < count; ++j) {
			// markerPoints holds interleaved x,y pairs, and j advances twice per pass. count is a
			// number of shorts, not points, so all markers means 48 points. markerCount must be
			// even.
			short x = markerPoints[j++];
			short y = markerPoints[j];
			Screen.graphics.setColor(0);
			// Points are in world pixels. Subtracting the scroll gives screen space, and the 4x4
			// square is centred on the point.
			Screen.graphics.fillRect(x - 2 - TileMap.scrollX(0), y - 2 - TileMap.scrollY(0), 4, 4);
		}
	}

	public static int normalizeType(int t) {
		// Folds types 2 and 3 into 1, and 5 into 4, so they share one unitStock slot.
		if (t == 2 || t == 3) {
			t = 1;
		}
		if (t == 5) {
			t = 4;
		}
		return t;
	}

	private void updateState2() {
		if (Game.cutscene || Game.missionEnded) {
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			return;
		}
		if ((flags & 0x400) == 0x400 || dead || (getPose(this) == 28 && mode != 3)) {
			idle();
			return;
		}
		if (getPose(this) == 5) {
			holdPosition();
			return;
		}
		if (mode != 5) {
			this.auxB = -1;
			Unit.canAttack = false;
			Unit.attackBlocked = false;
		}
		if (Game.scripted) {
			updateAnimation();
			return;
		}
		updateRecovery();
		if (Game.activeDialog != -1 || Game.inputBlocked || (Game.scriptId >= 0 && (Game.scriptStep == 0x14 || Game.scriptStep == 0x4A))) {
			syncCamera();
			return;
		}
		// While possessing (mode 6), Game.player is the vehicle and must not be taken back.
		if (mode != 6 && Game.player != this) {
			setAction(0);
			Game.player = this;
		}
		// Keys 17 and 19 switch state via cycleState. That is skipped in mode 3 and in the listed
		// script steps.
		if (!Screen.isKeyDown(17) && !Screen.isKeyDown(19) || mode == 3
				|| Game.scriptId != -1 && (Game.scriptStep == 0x1B || Game.scriptStep == 0x3A || Game.scriptStep == 0x25)) {
			if (Game.scriptId >= 0 && (Game.scriptStep == 41 || Game.scriptStep == 1) && this.state[3] >= 3 && this.state[3] < 8) {
				this.target2 = findTarget(this, false);
				if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
					Unit.secondTarget = findTarget(this, true);
				}
			}
			this.state[2] = -1;
			this.speed = 0;
			if (mode == 0) {
				decideAction();
				return;
			}
			if (mode == 1) {
				resetToStart();
				return;
			}
			if (mode == 2) {
				onCaught();
				return;
			}
			if (mode == 3) {
				onDeath();
				return;
			}
			if (mode == 4) {
				handleMovement();
				return;
			}
			if (mode == 5) {
				updateMovement2();
				return;
			}
			if (mode == 11) {
				updateTargeting();
				return;
			}
			if (mode == 6) {
				return;
			}
			if (mode == 7) {
				tickDeath();
				syncCamera();
				return;
			}
			if (mode == 8 || mode == 9) {
				chaseTarget2();
				return;
			}
			if (mode == 10) {
				if (!Game.menuLocked) {
					Game.updateMenu();
					if (Screen.isKeyDown(11) || Screen.isKeyDown(5)) {
						if (Game.scriptId != -1 && Game.scriptStep == 0x25) {
							Game.cancelScript();
							return;
						}
						--Game.actionsLeft;
						dispatchEvent(4, Game.eventArg);
						Game.setDelay(250);
					}
					if (Game.scriptId == -1 || (Game.scriptStep != 0x1B && Game.scriptStep != 0x3A && Game.scriptStep != 0x25)) {
						if (this.state[3] != 0x0A || Game.unitStock[normalizeType(this.state[3])] <= 0 || Screen.isKeyDown(6)) {
							if (Game.scriptId < 0 || Game.requiredType == 0 || (Game.scriptStep != 0x29 && Game.scriptStep != 1 && Game.scriptStep != 0x3B)
									|| this.state[3] != Game.requiredType - 1) {
								if (Game.unitStock[normalizeType(this.state[3])] <= 0) {
									cycleState();
								}
							}
							this.setAction(0);
						}
					}
				} else if (Game.scriptId != -1 && Game.scriptStep == 0x3A) {
					Game.updateMenu();
				}
				return;
			}
			return;
		}
		cycleState();
		if (mode != 6 && mode != 5 && mode != 4) {
			this.setAction(0);
		}
	}

	private void idle() {
		if (getPose(this) == 0x1C && this.idleTicks2 >= 0x01F4) {
			this.idleTicks2 = 0;
			setPose(this, 0, this.state[1], -1);
		}
		Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
		Game.updateView();
	}

	private void holdPosition() {
		if (this.sprite.isFinished()) {
			isBusy = false;
			if (lastTile == 2 || lastTile == 3) {
				lastTile = 0;
			}
			setAction(lastTile);
			locateSegment();
		}
		Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
		Game.updateView();
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}

	private void updateAnimation() {
		if (mode != 0 && mode != 6) {
			setAction(0);
			setPose(this, 0, this.state[1], -1);
		}
		if (this.state[2] >= 0) {
			if (this.state[16] >= 0 && this.state[16] < Game.scripts[this.state[2]].length) {
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 5) {
					velX = DIR_OFFSETS[this.state[1] * 4 * 2] * (this.speed / Game.speedDivisor);
					velY = DIR_OFFSETS[this.state[1] * 4 * 2 + 1] * (this.speed / Game.speedDivisor);
					setPose(this, 0xA7, this.state[1], -1);
				}
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 3
						|| Game.scripts[this.state[2]][this.state[16] + 0] == 4) {
					setPose(this, 0xA6, this.state[1], -1);
				}
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 2) {
					this.state[1] = (byte) (Game.scripts[this.state[2]][this.state[16] + 1] / 4);
					setPose(this, 0, this.state[1], -1);
					advanceAnimFrame();
				}
			}
			updateNpcAction();
		} else {
			setPose(this, 0, this.state[1], -1);
		}
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}

	private void chaseTarget2() {
		updateInput();
		if (!this.dead) {
			turnToward(Unit.cursor.posX, Unit.cursor.posY);
			if (mode == 9) {
				setPose(this, 0, this.state[1], -1);
			} else {
				setAttackPriority();
			}
		}
		syncCamera();
	}

	public final void setAction(int newMode) {
		// Reentering the current mode is ignored, so none of the resets below run.
		if (newMode == mode) {
			return;
		}
		if (mode == 11 && newMode != 11 && newMode != 6) {
			cooldownCounter = 0;
		}
		if (Game.isMenuDisabled() && newMode == 10) {
			return;
		}
		this.sprite.setFrame(0);
		// lastTile holds the previous mode. It is written even when a case below returns early and
		// leaves mode unchanged, as cases 5, 6, 11 and default can.
		lastTile = mode;
		Game.selecting = false;
		Game.hudVisible = true;
		Game.hudTimer = 500;
		Game.hudDirection = -1;
		switch (newMode) {
		case 0:
			finishAction();
			break;
		case 1:
			break;
		case 2:
			prepareMove();
			break;
		case 3:
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			break;
		case 4:
			Game.cameraSpeed = 0x08;
			break;
		case 5:
			if (this.state[3] == 0) {
				return;
			}
			this.auxC = -1;
			if (lastTile == 4) {
				moveToward(0);
			}
			break;
		case 6:
			this.target2 = this.owner;
			if (this.target2 == null || (this.target2.state[0] != 2 && this.target2.state[0] != 3)) {
				return;
			}
			beginPossess();
			break;
		case 7:
			resetStatus();
			break;
		case 8:
		case 9:
			placeCursorAtPlayer();
			this.exiting = false;
			break;
		case 10:
			showMenu();
			break;
		case 11:
			if (lastTile == 0x04 || lastTile == 0x05) {
				Game.cameraSpeed = 0x08;
				Game.following = false;
				Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			}
			resetSelection();
			// Mode 11 returns before mode is assigned here.
			return;
		default:
			return;
		}
		// Leaving mode 10 always closes the menu.
		if (mode == 10 && mode != newMode) {
			Game.closeMenu();
		}
		// Returning to mode 0 from modes 4 or 5 keeps the current pose.
		if (newMode != 0 || (lastTile != 4 && lastTile != 5)) {
			setPose(this, this.actionParam, this.state[1], this.actionArg);
		}
		mode = newMode;
	}

	private void finishAction() {
		int facing;
		this.target = null;
		if (lastTile == 4 || lastTile == 5) {
			Game.following = false;
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			Game.setCameraTarget(this.posX, this.posY);
			Game.snapCamera();
		} else if (lastTile == 6) {
			// Turns the 4-step facing into the opposite 16-step direction. For example, facing 1
			// gives 4+8=12.
			facing = this.state[1] * 4;
			facing += 8;
			facing &= 0xF;
			if (this.target2 == null || this.target2.stats[0] <= 0) {
				Game.cameraSpeed = 0x08;
				Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
				Game.ejectState = 1;
			} else {
				Game.cameraSpeed = 0x08;
				if (!Game.missionEnded && !this.dead) {
					this.moveToward(facing);
				}
				// Clears flag bits 0x2004 on the vehicle being left.
				this.target2.flags &= 0xFFFFDFFB;
			}
			this.state[1] &= 3;
			this.target2 = null;
		}
		if (Game.driver == this) {
			Game.player = this;
			// A 16-step facing left over from the vehicle is reduced back to 4 steps.
			if (this.state[1] >= 4) {
				this.state[1] = (byte) (this.state[1] / 4);
			}
		}
		if ((Screen.frameCount & 1) == 0) {
		}
		this.actionParam = 0;
		this.state[1] &= 3;
		this.actionArg = -1;
	}

	private void beginPossess() {
		mode = 6;
		Unit.activeUnit = this.target2;
		// The driver must be taken from Game.player before Game.player is switched to the vehicle.
		Game.driver = Game.player;
		Game.player = Unit.activeUnit;
		Unit.activeControlled = Unit.activeUnit;
		Game.cameraSpeed = 1;
		Game.setCameraTarget(Unit.activeUnit.posX, Unit.activeUnit.posY);
		Game.snapCamera();
		Screen.resetKeys();
		Game.hudVisible = false;
		Game.inVehicle = true;
		Game.hudTimer = 500;
		Game.hudDirection = 1;
		Game.playSound(Game.engineSound);
		if (Game.scriptId >= 0) {
			for (Unit u = Unit.firstUnit; u != null; u = u.next) {
				if (u.state[6] != 3) {
					continue;
				}
				u.setOrder((byte) 2, this.target2);
			}
		}
		Unit.activeUnit.idleTicks = 0;
		Unit.activeUnit.freezeTicks = 0;
		// The vehicle is set to type 4 only while stock remains and any script requirement allows
		// it.
		if (Game.unitStock[4] > 0 && (Game.scriptId == -1 || Game.requiredType == 0 || this.state[3] == 4)) {
			Unit.activeUnit.state[3] = 4;
		}
	}

	private void showMenu() {
		Game.menuOpen = true;
		Game.openMenu((Screen.screenWidth() - 48) / 2, (Screen.screenHeight() - 48) / 2, 100, 100, Game.unitText(this.state[3], 5),
				Game.unitText(this.state[3], 4));
	}

	private void refresh() {
		setPose(this, this.actionParam, this.state[1], this.actionArg);
		if (this == Game.player) {
			syncCamera();
		}
	}

	private void syncCamera() {
		Game.updateView();
		// Sprite coordinates are in screen space: world pixels minus the scroll.
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}


}
