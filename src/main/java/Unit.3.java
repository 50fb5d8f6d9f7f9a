final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    int px = 0;
    int py = 0;
    int flags = 0;
    final byte[] unitState = new byte[19];
    final short[] speeds = new short[10];
    int heading = 0;
    public Unit target;
    public static Unit[] units;
    public int subType;
    static int[] groupCounts = new int[9];
    static Unit firstUnit;
    static Unit cachedUnit;
    public int x;
    public int y;
    public int z;
    public int stateId;
    int[] pathTiles;
    public int animationId;
    public int hitPoints;
    public Sprite sprite;
    public Unit parent;
    public int tag;
    public short ammoCount;
    public int[] values;
    public int[] offsets;
    public int mode;
    public static short[] DIR_COSINES;
    public int lastX;
    public int lastY;
    public static final int[] bounds2 = new int[3];
    public static final int[] bounds3 = new int[3];
    public static int cellCount = 0;
    public static int drawShift = 0;
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public int lastMoveY = -1;
    public Unit blockingUnit;
    public static int baseSpeedX = MathUtil.toFixed(26);
    public static int baseSpeedY = MathUtil.toFixed(22);
    public int facingAngle;
    public static int cooldown2 = 0;
    public static int globalCount;
    static Unit activeUnit = null;
    int idleTicks = 0;
    boolean paused = false;
    public int imageID;
    public boolean fixedFrame;
    public int lastZ = -1;
    public int targetX;
    public int targetY;
    int idleTicks2 = 0;
    public int actionArg;
    boolean ignoreCollision;
    int moveState;
    int rOffset;
    int counter = 0;
    Unit linkedUnit;
    static int manualSteer;
    int steerState;
    public int steerDirection;
    int pushX;
    int pushY;
    boolean dying;
    public int behavior;
    public Unit controller;
    public static int[] frameMasks = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};

    // Turns towards the current waypoint and starts a path along the matching tile side
    private void faceWaypoint() {
        unitState[16] = 0;
        byte col = Game.waypoints[unitState[2]][0];
        byte row = Game.waypoints[unitState[2]][1];
        int dx;
        int dy;
        if (col >= 0 && row >= 0) {
            dx = tileCenterX(row, col) - x;
            dy = tileCenterY(row, col) - y;
        } else {
            dx = Game.nodeX(-row, -col) - x;
            dy = Game.nodeY(-row, -col) - y;
        }
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            unitState[15] = dx > 0 ? (byte) 0 : (byte) 8;
        } else {
            unitState[15] = dy > 0 ? (byte) 12 : (byte) 4;
        }
        // unitState[15] is 0, 4, 8 or 12, so side is 0-3. side ^ 2 picks the opposite side (0<->2,
        // 1<->3); for example, facing 0 reads the high half of word 3.
        int side = unitState[15] >> 2;
        int length = 0;
        switch (side ^ 2) {
            case 0:
                // Each column takes 7 ints in tileData. Words 2 and 3 each pack two signed 16-bit
                // side lengths in their high and low halves.
                length = MathUtil.abs((short) (Game.tileData[row][col * 7 + 2] >> 16 & 0xffff));
                break;
            case 1:
                length = MathUtil.abs((short) (Game.tileData[row][col * 7 + 2] & 0xffff));
                break;
            case 2:
                length = MathUtil.abs((short) (Game.tileData[row][col * 7 + 3] >> 16 & 0xffff));
                break;
            case 3:
                length = MathUtil.abs((short) (Game.tileData[row][col * 7 + 3] & 0xffff));
                break;
            default:
                break;
        }
        int half;
        // The path starts at half the side length, with a minimum of 1: a length of 5 gives 2, and
        // a length of 0 or 1 gives 1.
        if ((half = length >> 1) == 0) {
            half = 1;
        }
        startPath(row, col, side ^ 2, half);
    }

    private void applyType(int type) {
        // Types 32-39 take their level from typeLevels and get subType 1-8; for example, type 35
        // gives subType 4. Types below 32 get level 1 and subType 0.
        if (type < 40) {
            unitState[14] = 1;
            subType = 0;
            if (type >= 32) {
                flags |= 0x80000000;
                unitState[14] = (byte) (Game.typeLevels[type] - 1);
                subType = (byte) (type - 32 + 1);
                sprite.setAnimation(Game.animations[19]);
                animationId = 19;
                unitState[8] = 11;
            }
        } else if (type == 40) {
            Game.prepareUnit(this);
        } else if (type == 41) {
            flags |= 0x80000000;
            sprite.setAnimation(Game.animations[19]);
            animationId = 19;
            Game.launchUnit(this);
            unitState[8] = 11;
        }
        // This runs after the branches above, so types 0, 1 and 27 get these bits in addition to
        // the type setup.
        if (type == 0 || type == 1 || type == 27) {
            flags |= 0x801000;
        }
    }

    public final void setParentUnit(Unit parent) {
        this.parent = parent;
        target = parent;
    }

    public final void setDir(byte dir) {
        unitState[1] = dir;
        // Only mode 2 keeps the full 16-way value; other modes store a quarter index, so 13
        // becomes 3.
        if (unitState[0] != 2) {
            unitState[1] = (byte) (dir / 4);
        }
    }

    // Tries a step of 8 in the given direction; the position is always restored afterwards
    private boolean isMapEdge(int dir) {
        int dy;
        int dx;
        if (dir != 2 && dir != 0) {
            dx = 0;
            if (dir == 1) {
                dy = -8;
            } else {
                dy = 8;
            }
        } else {
            dy = 0;
            if (dir == 2) {
                dx = -8;
            } else {
                dx = 8;
            }
        }
        int prevX = this.x;
        int prevY = this.y;
        this.x += MathUtil.toFixed(dx);
        this.y += MathUtil.toFixed(dy);
        updateDrawRect();
        restorePath();
        if (!isPathClear(false) && !collidesWithList(firstUnit, true, false)) {
            this.x = prevX;
            this.y = prevY;
            updateDrawRect();
            restorePath();
            return true;
        }
        this.x = prevX;
        this.y = prevY;
        return false;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        idleTicks = 0;
        updateVelocity();
    }

    final void updateVelocity() {
        if ((flags & 3) == 3 && (this != Game.player || !Game.precisionMode)) {
            px = DIR_COSINES[unitState[1] * 2] * (speed / Game.speedDivisor);
            py = DIR_COSINES[unitState[1] * 2 + 1] * (speed / Game.speedDivisor);
        } else {
            if (unitState[1] >= 4) {
                px = DIR_COSINES[unitState[1] * 2] * (speed / Game.speedDivisor);
                py = DIR_COSINES[unitState[1] * 2 + 1] * (speed / Game.speedDivisor);
            } else {
                px = DIR_COSINES[unitState[1] * 4 * 2] * (speed / Game.speedDivisor);
                py = DIR_COSINES[unitState[1] * 4 * 2 + 1] * (speed / Game.speedDivisor);
            }
            // Waypoint actions 3, 4, 5, 7 and 20 replace the facing-based velocity with one aimed
            // at targetX/targetY. The length checks keep a negative or out-of-range waypoint index
            // or action slot from being read.
            if (unitState[2] >= 0 && Game.waypointActions.length > unitState[2] && Game.waypointActions[unitState[2]].length > unitState[16] + 0 && (Game.waypointActions[unitState[2]][unitState[16]
                    + 0] == 5 || Game.waypointActions[unitState[2]][unitState[16] + 0] == 3 || Game.waypointActions[unitState[2]][unitState[16] + 0] == 7
                    || Game.waypointActions[unitState[2]][unitState[16] + 0] == 20 || Game.waypointActions[unitState[2]][unitState[16] + 0] == 4)) {
                int dir = relativeDir(targetX, targetY);
                px = DIR_COSINES[dir * 2] * (speed / Game.speedDivisor);
                py = DIR_COSINES[dir * 2 + 1] * (speed / Game.speedDivisor);
                return;
            }
        }
    }

    private void applyMovement() {
        int vx = this.px;
        int vy = py;
        // The fixed-point step is scaled by 24/16; for example, a whole-unit result of 10 becomes
        // 15.
        int stepX = MathUtil.fromFixed(vx * MathUtil.tickScale) * 24 / 16;
        int stepY = MathUtil.fromFixed(vy * MathUtil.tickScale) * 24 / 16;
        if (pushX != 0 || pushY != 0) {
            int pushStepX = MathUtil.fromFixed(pushX * MathUtil.tickScale) * 24 / 16;
            int pushStepY = MathUtil.fromFixed(pushY * MathUtil.tickScale) * 24 / 16;
            // If the scaled push rounds to zero or exceeds the raw push, the raw push is used, so
            // small pushes still move the unit and none is enlarged. The push is consumed in one
            // tick.
            if (pushStepX == 0 || MathUtil.abs(pushX) - MathUtil.abs(pushStepX) < 0) {
                pushStepX = pushX;
            }
            if (pushStepY == 0 || MathUtil.abs(pushY) - MathUtil.abs(pushStepY) < 0) {
                pushStepY = pushY;
            }
            stepX += pushStepX;
            stepY += pushStepY;
            pushX = 0;
            pushY = 0;
        }
        moveBy(this, stepX, stepY);
        // The camera follows only the active unit, and only while it has a nonzero velocity.
        if (activeUnit == this && (this.px != 0 || py != 0)) {
            Game.scrollTo(MathUtil.fromFixed(x), MathUtil.fromFixed(y), 0, 0);
        }
    }

    private void moveStep() {
        moveAndCollide(true);
    }

    private void moveAndCollide(boolean slide) {
        // Draw rect and path are rebuilt both before and after the move, so the collision tests
        // below see the new position.
        updateDrawRect();
        restorePath();
        applyMovement();
        updateDrawRect();
        restorePath();
        updateBounds(this);
        if (!ignoreCollision) {
            int prevX = this.x;
            int prevY = this.y;
            // 0x200000 marks "blocked this tick" and is cleared before each test. The early
            // returns leave the moved position in place and skip the controller and leash updates.
            flags &= ~0x200000;
            if (this == Game.player && linkedUnit != null && overlaps(this, linkedUnit, false)) {
                flags |= 0x200000;
                blockingUnit = linkedUnit;
                return;
            }
            if (unitState[0] == 4 && (flags & 0x800) == 2048 && target != null && overlaps(this, target, false)) {
                canMove(this, true);
                flags |= 0x200000;
                blockingUnit = target;
                return;
            }
            // Java binds && tighter than ||, so the drop test (z below lastZ by more than 1)
            // applies only in mode 4, while the rise test and the collision checks apply in every
            // mode.
            if (unitState[0] == 4 && z - lastZ < -1 || z - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                // Modes 2 and 3 never slide; the others first keep only the new y, then only the
                // new x. If both fail, x and z are restored but y keeps lastY from the second try.
                if (slide && unitState[0] != 2 && unitState[0] != 3) {
                    // retry keeping only the new y, then only the new x
                    this.x = lastX;
                    this.y = prevY;
                    updateFacing(this);
                    updateBounds(this);
                    if (unitState[0] == 4 && z - lastZ < -1 || z - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                        this.x = prevX;
                        this.y = lastY;
                        updateFacing(this);
                        updateBounds(this);
                        if (unitState[0] == 4 && z - lastZ < -1 || z - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                            this.x = lastX;
                            z = lastZ;
                            flags |= 0x200000;
                        }
                    }
                } else {
                    if (unitState[0] == 4 && z - lastZ < -1 || z - lastZ > 1) {
                        this.x = lastX;
                        this.y = lastY;
                        z = lastZ;
                    }
                    flags |= 0x200000;
                }
            }
        }
        if (controller != null) {
            controller.updateActionState(this);
            return;
        }
        if (behavior == 3) {
            checkLeashDistance();
        }
    }

    private void rotate(int step, boolean force, int turnMode) {
        if (!force && speed == 0) {
            return;
        }
        unitState[1] += step;
        // turnMode picks 4, 8 or 16 directions and wraps the index to match. Heading is 256 minus
        // the index times 256/n; for example, 8-way index 3 gives 160 in fixed point. Mode 0 does
        // no wrapping and leaves heading as it was.
        switch (turnMode & 3) {
            case 1:
                unitState[1] &= 3;
                heading = MathUtil.toFixed(256 - unitState[1] * 64);
                break;
            case 2:
                unitState[1] &= 7;
                heading = MathUtil.toFixed(256 - unitState[1] * 32);
                break;
            case 3:
                unitState[1] &= 0xf;
                heading = MathUtil.toFixed(256 - unitState[1] * 16);
                break;
            default:
                break;
        }
        updateVelocity();
        // In 4-direction mode the sprite frame is left unchanged.
        if ((turnMode & 3) != 1) {
            updateSprite();
        }
    }

    private void turnRight(boolean force, int turnMode) {
        rotate(1, force, turnMode);
    }

    private void turnLeft(boolean force, int turnMode) {
        rotate(-1, force, turnMode);
    }

    private void computeFacing() {
        int dx = targetX - x;
        int dy = targetY - y;
        // The margin is ten times the per-tick step at top speed (speeds[7]); the *16/16 has no
        // effect.
        int margin = MathUtil.fromFixed(speeds[7] * MathUtil.tickScale) * 16 / 16 * 10;
        if (dy <= margin) {
            if (dx > 0) {
                unitState[15] = 0;
                return;
            }
            unitState[15] = 8;
            return;
        }
        if (dx <= margin) {
            if (dy > 0) {
                unitState[15] = 12;
                return;
            }
            unitState[15] = 4;
            return;
        }
        int slope = MathUtil.abs(MathUtil.toFixed(dx) / dy);
        int offset = 0;
        byte dir;
        // Smaller |dx/dy| means closer to vertical, so 3 is nearest vertical and 0 nearest
        // horizontal. The quadrant mapping below turns this into a 16-way index, and & 0xf wraps
        // 16 to 0.
        if (slope < MathUtil.angleLimitLow) {
            dir = 3;
        } else if (slope < MathUtil.angleLimitMid) {
            dir = 2;
        } else if (slope < MathUtil.angleLimitMid * 3 / 2) {
            dir = 1;
        } else {
            dir = 0;
        }
        if (dx > 0) {
            if (dy > 0) {
                dir = (byte) (16 - dir);
            }
        } else if (dy > 0) {
            dir = (byte) (8 + dir);
        } else {
            dir = (byte) (8 - dir);
        }
        unitState[15] = (byte) (dir & 0xf);
        // turn direction: sign of the difference, flipped when the other way round is shorter
        unitState[3] = (byte) (dir - unitState[1] > 0 ? 1 : dir - unitState[1] == 0 ? 0 : -1);
        if (MathUtil.abs(dir - unitState[1]) > MathUtil.abs(dir + 16 - unitState[1])) {
            unitState[3] = (byte) -unitState[3];
        }
    }

    public final void syncTarget() {
        if (target == null) {
            return;
        }
        targetX = target.x;
        targetY = target.y;
    }

    public final void decelerate(int amount) {
        if (speed <= 0) {
            return;
        }
        // Speed drops by at most 700 per call and is clamped at 0. Reaching 0 resets the pose, or
        // in modes 2 and 3 only refreshes the frame.
        speed -= amount > 700 ? 700 : amount;
        if (speed <= 0) {
            speed = 0;
            if (unitState[0] != 3 && unitState[0] != 2) {
                if ((MathUtil.tick & 1) == 0) {
                    setPose(this, 0, unitState[1], -1);
                } else {
                    setPose(this, 0, unitState[1], -1);
                }
            } else {
                updateSprite();
            }
        }
        if (!dying && unitState[0] != 4) {
            updateVelocity();
        }
    }

    public final void accelerate(int amount) {
        if ((flags & 0x18) != 0) {
            return;
        }
        int prevSpeed = this.speed;
        if (unitState[0] == 1) {
            // In mode 1, crossing hoverSpeed stops exactly at it and restarts idleTicks2. The unit
            // stays at hoverSpeed until idleTicks2 reaches 1200.
            if (this.speed == Game.hoverSpeed && idleTicks2 < 1200) {
                return;
            }
            // Each call adds at most speeds[6], and the total is capped at speeds[7].
            this.speed += amount > speeds[6] ? (int) speeds[6] : amount;
            if (prevSpeed < Game.hoverSpeed && this.speed >= Game.hoverSpeed) {
                this.speed = Game.hoverSpeed;
                idleTicks2 = 0;
            } else if (this.speed > speeds[7]) {
                this.speed = speeds[7];
            }
        } else {
            this.speed += amount > speeds[6] ? (int) speeds[6] : amount;
            if (this.speed > speeds[7]) {
                this.speed = speeds[7];
            }
        }
        if (this.speed == prevSpeed) {
            return;
        }
        if ((flags & 0x18) != 0) {
            flags &= ~0x18;
            if (unitState[0] != 4 && unitState[0] != 1) {
                updateSprite();
            } else {
                setPose(this, 0, unitState[1], actionArg);
            }
        } else if (prevSpeed == 0 && this.speed > 0) {
            if (unitState[0] != 4 && unitState[0] != 1) {
                updateSprite();
            } else {
                setPose(this, 167, unitState[1], -1);
            }
        }
        if (!dying && unitState[0] != 4) {
            updateVelocity();
        }
    }

    public final void setHeading(int dir) {
        if (unitState[1] == dir) {
            return;
        }
        unitState[1] = (byte) dir;
        heading = MathUtil.toFixed(256 - unitState[1] * 16);
        // Velocity is recomputed only while moving, but the frame is always refreshed.
        if (speed > 0) {
            updateVelocity();
        }
        updateSprite();
    }

    private boolean isPastTarget(int tx, int ty) {
        // Masking the low two bits leaves the quadrant: 0 passes +x, 4 passes -y, 8 passes -x and
        // 12 passes +y. This matches the values faceWaypoint stores.
        switch (unitState[1] & ~3) {
            case 0:
                if (x > tx) {
                    return true;
                }
                break;
            case 4:
                if (y < ty) {
                    return true;
                }
                break;
            case 8:
                if (x < tx) {
                    return true;
                }
                break;
            case 12:
                if (y > ty) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public final void updateSprite() {
        int frame = -1;
        // flags & 3 selects the frame source: 0 uses a fixed ammoCount frame, 1 leaves the sprite
        // alone, 3 uses a direction-based frame, and 2 sets nothing.
        switch (flags & 3) {
            case 0:
                frame = ammoCount;
                break;
            case 1:
                return;
            case 3:
                {
                    int index;
                    if (unitState[0] == 6) {
                        // Mode 6 uses 8 frames from 16 upward, one for every two directions.
                        index = (unitState[1] >> 1) + 16;
                    } else {
                        int dir = unitState[1];
                        if (!fixedFrame) {
                            // The active unit under manual steering shows steerDirection instead
                            // of its real direction.
                            if (activeUnit == this && ((flags & 0x400000) == 4194304 || steerState == 1 || manualSteer != 0)) {
                                dir = steerDirection;
                            } else {
                                dir = unitState[1];
                            }
                            index = imageID + (dir & 0xf);
                        } else {
                            index = sprite.frame - ammoCount;
                        }
                        if (moveState != 0 && rOffset != 0) {
                            if (activeUnit == this && ((flags & 0x400000) == 4194304 || steerState == 1 || manualSteer != 0)) {
                                // A negative offset index wraps to 15 - index; for example, -1
                                // becomes 16.
                                if ((index += (dir + 1 & 0xf) - steerDirection) < 0) {
                                    index = 15 - index;
                                }
                            } else if ((index += (dir + 1 & 0xf) - unitState[1]) < 0) {
                                index = 15 - index;
                            }
                        }
                    }
                    frame = index + ammoCount;
                    break;
                }
            default:
                break;
        }
        if (frame < 0) {
            return;
        }
        sprite.setFrame(frame, -1);
    }

    public final void updateScreenPosition() {
        int prevX = this.x;
        int prevY = this.y;
        sprite.x = MathUtil.fromFixed(this.x);
        sprite.y = MathUtil.fromFixed(this.y);
        this.x = prevX;
        this.y = prevY;
        int[] rect = applyAnimation();
        // speeds[2..3] hold the offset from the position to the animation rect's corner, and
        // speeds[4..5] hold the rect's size, taken before scrolling is applied.
        speeds[2] = (short) (this.x - rect[0]);
        speeds[3] = (short) (this.y - rect[1]);
        speeds[4] = (short) (rect[2] - rect[0]);
        speeds[5] = (short) (rect[3] - rect[1]);
        sprite.x -= TileMap.scrollX(0);
        sprite.y -= TileMap.scrollY(0);
        if (Game.useCameraOffset) {
            sprite.x -= Game.cx;
            sprite.y -= Game.cy;
        }
    }

    final void updateDrawRect() {
        // Results go into shared static buffers, and only index 0 is written. They must be read
        // before the next unit calls this.
        drawShift = speeds[9] / 2;
        flags &= ~0xc0000;
        // Modes 1, 4 and 7 get a default box centred on the position, mode 5 uses drawSprite, and
        // all other modes get an empty box.
        if (unitState[0] != 1 && unitState[0] != 4 && unitState[0] != 7) {
            if (unitState[0] == 5) {
                drawSprite();
                return;
            }
            cellCount = 0;
            drawShift = 0;
            bufferA[0] = 0;
            bufferB[0] = 0;
            restorePath();
        } else {
            bufferA[0] = Game.defaultWidth;
            bufferB[0] = Game.defaultHeight;
            cellCount = 1;
            bounds2[0] = x - bufferA[0] / 2;
            bounds3[0] = y - bufferB[0] / 2;
            // With flag 0x400 in modes 1 and 4, the box comes from the current animation frame.
            // pathTiles receives x0, y0, x1, y1 in whole units, which are converted to fixed
            // point.
            if ((unitState[0] == 1 || unitState[0] == 4) && (flags & 0x400) == 1024) {
                if (sprite == null) {
                    Game.animations[animationId].getFrameBounds(pathTiles, hitPoints, MathUtil.fromFixed(x), MathUtil.fromFixed(y), 0);
                } else {
                    Game.animations[animationId].getVariantBounds(pathTiles, sprite.frame, sprite.variant, MathUtil.fromFixed(x), MathUtil.fromFixed(y), 0);
                }
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                bounds2[0] = MathUtil.toFixed(pathTiles[0]);
                bounds3[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
        }
    }

    private void drawSprite() {
        cellCount = 1;
        // Animations 46 and 31 keep the previous box but still report one cell.
        if (animationId != 46 && animationId != 31) {
            if (Game.animations[animationId] != null) {
                if (sprite == null) {
                    Game.animations[animationId].getFrameBounds(pathTiles, hitPoints, MathUtil.fromFixed(x), MathUtil.fromFixed(y), 0);
                } else {
                    Game.animations[animationId].getVariantBounds(pathTiles, sprite.frame, sprite.variant, MathUtil.fromFixed(x), MathUtil.fromFixed(y), 0);
                }
            }
            // Only the first set flag counts: 0x10 uses the default box, 0x20 uses frame width
            // with default height, 0x40 uses default width with frame height, and 0x80 uses the
            // full frame box.
            if ((flags & 0x10) != 0) {
                bufferB[0] = Game.defaultHeight;
                bufferA[0] = Game.defaultWidth;
                bounds2[0] = x - bufferA[0] / 2;
                bounds3[0] = y - bufferB[0] / 2;
                return;
            }
            if ((flags & 0x20) != 0) {
                bufferB[0] = Game.defaultHeight;
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                bounds2[0] = MathUtil.toFixed(pathTiles[0]);
                bounds3[0] = y - bufferB[0] / 2;
                return;
            }
            if ((flags & 0x40) != 0) {
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                bufferA[0] = Game.defaultWidth;
                bounds2[0] = x - bufferA[0] / 2;
                bounds3[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
            if ((flags & 0x80) != 0) {
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                bounds2[0] = MathUtil.toFixed(pathTiles[0]);
                bounds3[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
            cellCount = 0;
            drawShift = 0;
            bufferA[0] = 0;
            bufferB[0] = 0;
            return;
        }
    }

    final boolean isPathClear(boolean flag) {
        boolean tmp;
        return tmp = tryRotate(flag);
    }
}
