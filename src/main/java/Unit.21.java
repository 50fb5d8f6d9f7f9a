final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Unit owner;
    Unit next;
    static Unit current;
    public int posX;
    public int posY;
    public int tileIndex;
    public int speed2;
    public int spriteId;
    public int hitPoints;
    public int[] xStarts;
    public int stuckCount;
    public int moveDx;
    public int steps;
    public int timer;
    public static final int[] boundX = new int[3];
    public static final int[] boundY = new int[3];
    public static int[] bufferA = new int[3];
    public int lastMoveX = -1;
    public int lastMoveY = -1;
    public static int lastHeading = 0;
    public int facingAngle;
    static Unit activeUnit = null;
    static int spareCounter;
    public static short[][] speedTable;
    public static short[][] accelTimes;
    int tableRow = 3;
    int stepCount = 0;
    static boolean allowPlacement;
    boolean frozen = false;
    boolean flipped;
    static int aiState;
    public static final int[] barColors = {0x00FF0000, 0x00FFFF00, 0x0000FF00};
    boolean dead2;
    int boundsY1;
    int attackCooldown;
    static final int hoverRange = MathUtil.toFixed(128);
    static int cooldownCounter;
    Unit target;
    int baseHeading;
    int headingDelta;
    int swayX;
    int swayY;
    public static final int burstWidth = MathUtil.toFixed(4);
    public static final int burstHeight = MathUtil.toFixed(1) / 2;
    public static final int twoStep = MathUtil.toFixed(2);
    public static final int thirdStep = MathUtil.toFixed(1) / 3;
    public int cooldown4;
    public int freezeTicks;
    public int burnTicks;
    public int animIndex;
    public static int effectMask;
    public static int effectTimer;
    public static int gameSpeed;
    public static int turnTarget;
    public static int lastCode;
    public static int stunTimer;
    public static int speedCode;
    public int color;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakeDuration;
    int shakePhase;
    int shakeDx;
    int shakeDy;
    public int[] pathPoints;
    public int[] cellX;
    public int[] cellY;
    public boolean collided = false;
    public static int markX;
    static int lastUnitId;
    static int moveDy;
    static int flashTimer2;
    static int focusY;
    int lastSpeed;
    int chargeTicks;
    boolean dying;
    int backSteps;
    public static int ambientCue;
    public int armor4;
    public int actionState2;
    public int ammo3;
    public int fuel;
    public int heat;
    public static int anchorX3;
    public static int anchorY3;
    public static int anchorDir;
    static final int maxHealth = MathUtil.toFixed(50);
    static final int PLAYER_SPRITE = MathUtil.toFixed(99);
    static int buffersReady = 0;
    static int defaultLimit = Unit.maxHealth;
    static int lastHitC = -1;
    public static byte[] tileMap;
    public static int[] colorLookup;
    /**
     * Twelve rows of three entries, indexed as tableRow * 3 + column.
     */
    public static int[] frameData = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120};
    static byte[] bitmap;

    private void updateTargeting() {
        if (MathUtil.requiredUnitCount() > 0) {
            setAction(0);
            cooldownCounter = 0;
            if (target.state[0] == 3) {
                // When required units remain, targeting stops and a target in mode 3 goes back to
                // mode 0.
                target.setMode((byte) 0, null);
            }
            return;
        }
        if (target.state[0] == 6) {
            target = null;
            clearTarget();
            return;
        }
        if (target == null) {
            clearTarget();
        }
        int dist = approxLength(target.posX - this.posX, target.posY - this.posY);
        // A moving target is dropped at twice hoverRange, and one in state 7 is kept only as the
        // player during event 61.
        if (target.speed > 0) {
            if (dist >= hoverRange * 2) {
                clearTarget();
                return;
            }
            if (target.state[6] == 7) {
                if (Game.eventCode != 61 || target != Game.player) {
                    clearTarget();
                    return;
                }
            }
        }
        if (dist > hoverRange) {
            clearTarget();
            return;
        }
        // From 48 units out, the unit walks toward the target unless resolveCollision reports
        // contact.
        if (dist >= MathUtil.toFixed(48)) {
            if (!resolveCollision(this, target, false)) {
                cooldownCounter = 0;
                int targetX = target.posX;
                int targetY = target.posY;
                speed = stats[7];
                heading = MathUtil.toInt(bearingBits(targetX - this.posX, targetY - this.posY));
                velX = MathUtil.sin(heading) * (speed / Game.timeScale);
                velY = MathUtil.cos(heading) * (speed / Game.timeScale);
                // Divides the 16-direction index by 4 for the pose.
                state[1] = (byte) (quantizeHeading(heading) / 4);
                moveStep();
                setPose(this, 167, state[1], -1);
                syncCamera();
                Game.markCell(MathUtil.toInt(this.posX), MathUtil.toInt(this.posY), 0, 0);
                return;
            }
        }
        if (target.state[0] == 3 && target.state[6] != 17 && target.state[6] != 9 && target.state[6] != 7) {
            // Ammo of 95 or more gives mode 9, 2 to 94 gives mode 17, and below 2 gives mode 7
            // with ammo redrawn up to 95.
            if (target.ammo >= 95) {
                target.setMode((byte) 9, Game.currentUnit);
            }
            else if (target.ammo >= 2) {
                target.setMode((byte) 17, null);
            }
            else {
                target.setMode((byte) 7, Game.currentUnit);
                target.ammo = MathUtil.randomRange(target.ammo, 95);
            }
        }
        setPose(this, 0, state[1], -1);
        finishMove();
    }
    public final void releaseTarget() {
        cooldownCounter = 0;
        // Speed and level are cleared before updateVelocity so the new velocity reflects the stop.
        target.setSpeed(0);
        target.state[17] = 0;
        target.updateVelocity();
        if (target.state[0] == 3) { resetFlags(); }
        if (target.state[0] == 3) {
            target.state[0] = 2;
            // pendingCount never goes below zero.
            if (--Game.pendingCount < 0) {
                Game.pendingCount = 0;
            }
            target.dashTo(posX, posY);
        }
        if (!target.isActive) {
            // Checked before isActive is set below, so only an inactive target draws a new
            // gameSpeed.
            Game.gameSpeed = MathUtil.randomRange(0, 2);
        }
        target.isActive = true;
        // Clears flag bits 0x200000 and 0x400000.
        target.flags &= ~0x600000;
        target.baseFrame = 0;
        target.state[2] = -1;
        setAction(6);
        target.locateSegment();
        target = null; // Releases the reference.
    }
    private void clearTarget() {
        setAction(0);
        cooldownCounter = 0;
        target = null; // Releases the reference.
    }

    private void drawHint() {
        if (cooldownCounter <= 0) {
            return;
        }
        int x1 = MathUtil.toInt(posX) - TileMap.originX(0);
        int y1 = MathUtil.toInt(posY) - TileMap.originY(0);
        int color1, color2;
        if (target.state[0] == 3) {
            color1 = 0x00FFFF00;
            color2 = 0xf0;
        }
        else {
            color1 = 0x0000FF00;
            color2 = 0xef;
        }
        Game.drawStatusBar(cooldownCounter, x1, y1, color1, color2);
    }

    private static void setPaletteColors(int r, int g, int b) {
        // Only positive values overwrite; the entries belong to the current unit's row, not this
        // one.
        if (r > 0) {
            frameData[Game.currentUnit.tableRow * 3 + 0] = r;
        }
        if (g > 0) {
            frameData[Game.currentUnit.tableRow * 3 + 1] = g;
        }
        if (b > 0) {
            frameData[Game.currentUnit.tableRow * 3 + 2] = b;
        }
    }

    private int computeSpeedCap() {
        short base = sizeTable[tableRow][0];
        if (this.speed < 0) {
            base = base;
        }
        // Cap is one and a half times the row's base: a base of 200 gives 300, plus a share of the
        // current sway, wrapped below 256 units and limited by the row's third frameData column.
        int cap1 = (base * 3) / 2;
        int cap2 = cap1 + (MathUtil.toFixed(MathUtil.abs(swayX + swayY)) / 724);
        cap2 = cap2 & (MathUtil.toFixed(256) - 1);
        int result = frameData[tableRow * 3 + 2] < cap2 ? frameData[tableRow * 3 + 2] : cap2;
        // While reversing, the cap is cut to two thirds.
        if (state[17] == -1) {
            result = result * 2 / 3;
        }
        return result;
    }

    private int accelerationStep() {
        short hi = sizeTable[tableRow][2];
        short lo = sizeTable[tableRow][3];
        short range = speedTable[tableRow][6];
        if (this.speed < 0) {
            range = speedTable[tableRow][0];
        }
        // Divides by range, so a zero entry in this row of speedTable throws ArithmeticException;
        // negative speed takes range from column 0 instead of column 6.
        return (hi - MathUtil.toInt(
                MathUtil.toFixed(range - this.speed) / range * (hi - lo)
        ));
    }

    private void decelerate() {
        // Returns at zero speed because stepCount below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((effectMask & 1) == 1) {
            return;
        }
        freezeTicks -= accelerationStep();
        animIndex = computeSpeedCap();
        // Keeps freezeTicks within minus the current speed cap.
        if (freezeTicks <= -animIndex) {
            freezeTicks = -animIndex;
        }
        stepCount = (4 * MathUtil.toFixed(freezeTicks)) / speed;
    }

    private void accelerate() {
        // Returns at zero speed because stepCount below divides by speed.
        if (speed == 0) {
            return;
        }
        if ((effectMask & 2) == 2) {
            return;
        }
        freezeTicks += accelerationStep();
        animIndex = computeSpeedCap();
        // Keeps freezeTicks within the current speed cap.
        if (freezeTicks >= animIndex) {
            freezeTicks = animIndex;
        }
        stepCount = (4 * MathUtil.toFixed(freezeTicks)) / speed;
    }

    private void advanceSpeedUp() {
        if ((effectMask & 4) == 4) {
            return;
        }
        if (state[17] == 0) {
            state[17] = 1;
        }
        // state[17] is the speed level and indexes speedTable columns as level + 1; -1 means
        // reverse.
        int level = state[17] + 1;
        int delta1 = 0, delta2 = 0;
        if (level > 1) {
            short cur = speedTable[tableRow][level];
            short prev = speedTable[tableRow][level - 1];
            delta2 = (MathUtil.frameStep * (cur - prev)) / (accelTimes[tableRow][level]);
        }
        else {
            short cur = speedTable[tableRow][level];
            short prev = 0;
            delta1 = (MathUtil.frameStep * (prev - cur)) / (-accelTimes[tableRow][level]);
        }
        // From reverse, speed climbs to column 1 and the level resets to 0.
        if (state[17] == -1) {
            this.speed += MathUtil.toInt(delta1 * Game.decelRate);
            if (this.speed >= speedTable[tableRow][level + 1]) {
                this.speed = speedTable[tableRow][level + 1];
                state[17] = 0;
            }
            return;
        }
        this.speed += MathUtil.toInt(delta2 * Game.accelRate);
        if (this.speed >= speedTable[tableRow][level]) {
            // On reaching the level's top speed, shifts up only while allowPlacement is set and
            // the level is below 5, otherwise holds speed at that column.
            if (state[17] < 5 && allowPlacement) {
                state[17]++;
                return;
            }
            this.speed = speedTable[tableRow][level];
        }
    }

    private void advanceSpeedDown() {
        if ((effectMask & 8) == 8) {
            return;
        }
        int localSpeed = this.speed;
        if (state[17] == 0) {
            state[17] = -1;
        }
        int level = state[17] + 1;
        int delta1 = 0, delta2 = 0;
        if (level > 1) {
            short cur = speedTable[tableRow][level];
            short prev = speedTable[tableRow][level - 1];
            delta1 = (MathUtil.frameStep * (cur - prev)) / (accelTimes[tableRow][level]);
        }
        else {
            short cur = speedTable[tableRow][level];
            short prev = 0;
            delta2 = (MathUtil.frameStep * (prev - cur)) / (accelTimes[tableRow][level]);
        }
        // Reverse, or standing at level 0: speed moves toward column 0, is held there, and the
        // level stays -1.
        if (state[17] == -1 || (state[17] == 0 && this.speed == 0)) {
            this.speed += MathUtil.toInt(delta2 * Game.accelRate);
            if (this.speed <= speedTable[tableRow][0]) {
                this.speed = speedTable[tableRow][0];
            }
            state[17] = -1;
            return;
        }
        // The active unit brakes twice as hard while aiState is 2.
        if (aiState == 2 && activeUnit == this) {
            this.speed -= (2 * MathUtil.toInt(delta1 * Game.decelRate));
        }
        else {
            this.speed -= MathUtil.toInt(delta1 * Game.decelRate);
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        // Falling to the previous column's speed drops one level.
        if (level >= 1 && this.speed <= speedTable[tableRow][level - 1]) {
            this.speed = speedTable[tableRow][level - 1];
            state[17]--;
        }
        // Only a forward-to-standstill transition in this call sets frozen.
        if (localSpeed > 0 && this.speed <= 0) {
            frozen = true;
        }
    }

    // Maps a heading to one of 16 direction indices.
    private static int quantizeHeading(int angle) {
        // For example, an angle of 64 gives (256 - 64) / 16 & 15 = 12, so the index rises as the
        // angle falls.
        int bits = MathUtil.toFixed((256 - angle) / 16 & 15);
        int floorBits = MathUtil.toInt(bits);
        int nextBits = floorBits + 1;
        int result = (bits - MathUtil.toFixed(floorBits)) > (MathUtil.toFixed(nextBits) - bits) ? nextBits : floorBits;
        return result & 15;
    }

    // Maps a direction index back to a heading.
    public static int quantizeHeadingByte(int angle) {
        // For example, index 12 gives (192 - 256) & 255 = 192 before negation.
        int neg = -MathUtil.toFixed((angle * 16 - 256) & 255);
        int floorBits = MathUtil.toInt(neg);
        int nextBits = floorBits + 1;
        int result = (neg - MathUtil.toFixed(floorBits)) > (MathUtil.toFixed(nextBits) - neg) ? nextBits : floorBits;
        return result & 255;
    }

    private void moveFreely() {
        // Normal steering runs only on tiles 13 and below or when dead2 is set; otherwise the unit
        // drops along Y until the tile is below 14.
        if (dead2 || tileIndex <= 13) {
            int freq = 0;
            lastMoveX = posX;
            lastMoveY = posY;
            if (gameSpeed != 0) {
                // A pending turn ends once the direction index, or burnTicks with flag 0x400000
                // set, reaches turnTarget.
                if ((flags & 0x400000) == 4194304 && burnTicks == turnTarget) {
                    gameSpeed = 0;
                    return;
                }
                if (state[1] == turnTarget) {
                    gameSpeed = 0;
                    return;
                }
                setSpeed2(gameSpeed);
            }
            updateSurfaceIndex();
            stepCount = computeSpeedCap() * speedCode;
            if (state[17] == -1) {
                // Reversing steers four times as hard in the opposite sense.
                stepCount *= -4;
            }
            int turn = (stepCount * MathUtil.frameStep) / Game.timeScale;
            // While stunned the turn is zero and the direction index is left unchanged until the
            // stun runs out.
            if (stunTimer > 0) {
                stunTimer -= MathUtil.frameStep;
                turn = 0;
            }
            int moved = MathUtil.toInt(speed * MathUtil.sin(MathUtil.toInt(turn / 2)));
            int minSpeed = speedTable[tableRow][2] / 2;
            // Above half the column 2 speed, turning bleeds speed down to at least minSpeed + 1
            // and can drop a level; below it, steering is halved instead.
            if (speed > minSpeed) {
                speed = moved > minSpeed + 1 ? moved : minSpeed + 1;
                if (state[17] >= 0) {
                    if (speed <= speedTable[tableRow][state[17]]) {
                        speed = speedTable[tableRow][state[17]];
                        state[17]--;
                    }
                }
            }
            else {
                stepCount /= 2;
                turn = (stepCount * MathUtil.frameStep) / Game.timeScale;
            }
            // An actionState2 of 1 blocks heading changes.
            if (actionState2 != 1) {
                heading += turn;
                heading &= (MathUtil.toFixed(256) - 1);
            }
            if (stunTimer < 1) {
                state[1] = (byte) (quantizeHeading(MathUtil.toInt(heading)) & 15);
            }
            stepCount = 0;
            applyHeadingAndVelocity();
            return;
        }
        posY += MathUtil.toInt(16800 * MathUtil.frameStep);
        tileIndex = Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(posX), MathUtil.toInt(posY))) & ~(0x20 | 0x40 | 0x80);
        Game.markCell(MathUtil.toInt(posX), MathUtil.toInt(posY), 0, 0);
        if (tileIndex < 14) {
            canMove(this, true);
        }
    }

    private void applyHeadingAndVelocity() {
        int localSpeed = this.speed;
        setPaletteColors(-1, -1, -1);
        // With speedCode 0 and not dying, heading snaps to the nearest of the 16 directions
        // through a round trip of the two quantizers.
        if (speedCode == 0 && !dying) {
            this.heading = MathUtil.toFixed(quantizeHeadingByte(quantizeHeading(MathUtil.toInt(this.heading))));
        }
        int turnDelta = this.heading - this.baseHeading;
        // Wraps the turn to the shorter way round a 256-unit circle: a difference of +200 units
        // becomes (200 - 256) = -56, so the unit never turns the long way.
        if (MathUtil.abs(turnDelta) >= MathUtil.toFixed(128)) {
            turnDelta = (MathUtil.abs(turnDelta) - MathUtil.toFixed(256)) * (turnDelta > 0 ? 1 : (turnDelta == 0 ? 0 : -1));
        }
        if (state[17] == -1) {
            turnDelta = -turnDelta;
        }
        int row = tableRow * 3;
        headingDelta = turnDelta;
        int step1 = MathUtil.toInt(localSpeed * frameData[row + 0]);
        int step2;
        // Zero speed gives no turn step; baseHeading snaps to heading, which also keeps step1 out
        // of the divisor below.
        if (step1 == 0) {
            turnDelta = 0;
            step2 = 0;
            this.baseHeading = this.heading;
        }
        else {
            step2 = (MathUtil.frameStep * MathUtil.toFixed(turnDelta)) / step1;
        }
        this.baseHeading += step2;
        this.baseHeading &= (MathUtil.toFixed(256) - 1);
        int hd = this.heading;
        velX = (localSpeed * MathUtil.sin(MathUtil.toInt(hd))) / Game.timeScale;
        velY = (localSpeed * MathUtil.cos(MathUtil.toInt(hd))) / Game.timeScale;
        int cC = this.baseHeading;
        // Sideways push along baseHeading, scaled by speed times the absolute turn and divided by
        // the row's second frameData column; computeSpeedCap reads it back through swayX and
        // swayY.
        int vx = MathUtil.toInt(MathUtil.sin(MathUtil.toInt(cC)) * MathUtil.toInt((localSpeed * MathUtil.abs(turnDelta)) / 2) / frameData[row + 1]);
        int vy = MathUtil.toInt(MathUtil.cos(MathUtil.toInt(cC)) * MathUtil.toInt((localSpeed * MathUtil.abs(turnDelta)) / 2) / frameData[row + 1]);
        swayX = vx;
        swayY = vy;
        velX = vx + velX;
        velY = vy + velY;
        // updateTrail compares heading with lastHeading, so lastHeading must only be overwritten
        // after it has run.
        updateSprite();
        updateBounds(this);
        updateTile();
        updateMovement3();
        moveStep();
        completeStep();
        updateTrail();
        tickEffect();
        lastHeading = this.heading;
    }

    private void updateTrail() {
        int x1 = heading + ((speedCode > 0 ? 1 : (speedCode == 0 ? 0 : -1)) * MathUtil.toFixed(32));
        int y1 = lastHeading + ((speedCode > 0 ? 1 : (speedCode == 0 ? 0 : -1)) * MathUtil.toFixed(32));
        if (lastMoveX != -1 && lastMoveY != -1) {
            // A trail needs a previous position (-1 means none) and is drawn on a turn sharper
            // than 40 units, spareCounter of 400 or more, cooldown4 in 1 to 1000 while not paused,
            // or aiState 2.
            if (MathUtil.abs(headingDelta) > MathUtil.toFixed(40) || spareCounter >= 400 || (!Game.paused && cooldown4 > 0 && cooldown4 <= 1000) || aiState == 2) {
                drawTrail(x1, y1);
            }
        }
        // Above 1000, cooldown4 counts down here; at or below it, it counts down only when
        // drawTrail runs.
        if (cooldown4 > 0) {
            if (cooldown4 > 1000) {
                cooldown4 -= MathUtil.frameStep;
            }
        }
        lastHeading = heading;
    }

    private void drawTrail(int x1, int y1) {
        int f1 = MathUtil.sin(MathUtil.toInt(y1));
        int e1 = MathUtil.cos(MathUtil.toInt(y1));
        int f2 = MathUtil.sin(MathUtil.toInt(x1));
        int e2 = MathUtil.cos(MathUtil.toInt(x1));
        // Rotates the offset from stats[8] and stats[9] by each heading and takes a third, giving
        // one trail on each side of the unit.
        int p1 = MathUtil.toInt((stats[8] * f1 - stats[9] * e1) / 3);
        int q1 = MathUtil.toInt((stats[9] * f1 + stats[8] * e1) / 3);
        int p2 = MathUtil.toInt((stats[8] * f2 - stats[9] * e2) / 3);
        int q2 = MathUtil.toInt((stats[9] * f2 + stats[8] * e2) / 3);
        int p3 = MathUtil.toInt((stats[8] * f1 + stats[9] * e1) / 3);
        int q3 = MathUtil.toInt((-stats[9] * f1 + stats[8] * e1) / 3);
        int p4 = MathUtil.toInt((stats[8] * f2 + stats[9] * e2) / 3);
        int q4 = MathUtil.toInt((-stats[9] * f2 + stats[8] * e2) / 3);
        int lx = lastMoveX;
        int ly = lastMoveY;
        int px = this.posX;
        int py = this.posY;
        int trailColor = this.color;
        if (!Game.paused && cooldown4 > 0) {
            trailColor = 14423556;
            cooldown4 -= MathUtil.frameStep;
        }
        if (spareCounter >= 400 || flipped) {
            Game.markScreenX = MathUtil.toInt(lx - p3) - TileMap.originX(0);
            Game.markScreenY = MathUtil.toInt(ly - q3) - TileMap.originY(0);
        }
        int dx1 = lx - p3;
        int dy1 = ly - q3;
        int dx2 = px - p4;
        int dy2 = py - q4;
        // A segment is drawn only when both its ends lie on tiles, ignoring flag bits 0x20 to
        // 0x80, no higher than the unit's own.
        if ((Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx1), MathUtil.toInt(dy1))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex &&
            (Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx2), MathUtil.toInt(dy2))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex) {
            Game.drawLine(dx1, dy1, dx2, dy2, 3, trailColor);
        }
        int dx3 = lx - p1;
        int dy3 = ly - q1;
        int dx4 = px - p2;
        int dy4 = py - q2;
        if ((Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx3), MathUtil.toInt(dy3))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex &&
            (Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx4), MathUtil.toInt(dy4))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex) {
            Game.drawLine(dx3, dy3, dx4, dy4, 3, trailColor);
        }
    }

    private static void setEffect(int duration, int mode, int param) {
        switch (mode) {
            // Mode 1 sets every bit, blocking decelerate, accelerate, advanceSpeedUp and
            // advanceSpeedDown.
            case 1:
                effectMask = 255;
                break;
            case 2:
                // Mode 2 never sets bits 4 and 8, so shifting up and down stays allowed.
                effectMask = ~(param | 4 | 8) & 0xff;
                break;
            case 3:
                effectMask = param;
                break;
        }
        // Any other mode keeps the old mask but still restarts the timer.
        effectTimer = duration;
    }

    private static void tickEffect() {
        // The mask clears only when a running timer expires; a timer already at zero leaves it as
        // is.
        if (effectTimer > 0) {
            effectTimer -= MathUtil.frameStep;
            if (effectTimer <= 0) {
                effectMask = 0;
            }
        }
    }

    private void chooseTurnLeft() {
        int dir = quantizeHeading(MathUtil.toInt(heading));
        int lo = (dir / 4) * 4;
        int hi = lo + 4;
        // Diagonals 2, 6, 10 and 14 turn by two steps; any other index snaps to the nearer
        // multiple of 4 and turns four beyond it, so 3 picks 4 and aims at 8.
        if (dir == 2 || dir == 6 || dir == 10 || dir == 14) {
            turnTarget = (dir + 2) & 15;
            gameSpeed = -1;
            return;
        }
        int pick = (dir - lo) > (hi - dir) ? hi : lo;
        turnTarget = (pick + 4) & 15;
        gameSpeed = -1;
    }

    private void chooseTurnRight() {
        int dir = quantizeHeading(MathUtil.toInt(heading));
        int lo = (dir / 4) * 4;
        int hi = lo + 4;
        if (dir == 2 || dir == 6 || dir == 10 || dir == 14) {
            turnTarget = (dir - 2) & 15;
            gameSpeed = 1;
            return;
        }
        int pick = (dir - lo) > (hi - dir) ? hi : lo;
        turnTarget = (pick - 4) & 15;
        gameSpeed = 1;
    }

    private void updateTile() {
        if (shakeTimer > 0) {
            return;
        }
        int tile;
        // -1 means no tile recorded yet; the first call only records it.
        if (lastCode == -1) {
            lastCode = Game.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY));
            return;
        }
        tile = Game.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY));
        color = colorLookup[tile];
        if (lastCode == tile) {
            return;
        }
        // tileMap has five entries per tile; an index past its end returns early and leaves
        // lastCode unchanged.
        int idx = tile * 5 + lastCode;
        if (idx >= tileMap.length) {
            return;
        }
        switch (tileMap[idx]) {
            case 1:
                fireBurst();
                break;
            case 2:
                fireVolley();
                break;
        }
        lastCode = tile;
    }

    private void setShake(int shakeXArg, int shakeYArg, int duration) {
        this.shakeX = shakeXArg;
        this.shakeY = shakeYArg;
        this.shakeDuration = duration;
        shakeTimer = duration;
        shakePhase = MathUtil.randomRange(0, 256);
    }

    private void updateShake() {
        if (shakeTimer <= 0) {
            return;
        }
        // Shake amplitude falls linearly as shakeTimer runs down to zero, while the phase steps by
        // 81 modulo 256.
        shakeDx = (MathUtil.toInt(MathUtil.sin(shakePhase) * shakeX) * shakeTimer) / shakeDuration;
        shakeDy = (MathUtil.toInt(MathUtil.cos(-shakePhase & 0xff) * shakeY) * shakeTimer) / shakeDuration;
        shakePhase += 81;
        shakePhase &= 255;
        shakeTimer -= MathUtil.frameStep;
    }

    private void drawBurst(int w, int h) {
        int bw, bh;
        // Axis directions use full width and height, diagonals half, and the in-between directions
        // split the width three quarters to one quarter.
        switch (state[1]) {
            case 0:
            case 8:
                bw = w;
                bh = h;
                break;
            case 1:
            case 7:
            case 9:
            case 15:
                bw = w * 3 / 4;
                bh = w * 1 / 4;
                break;
            case 2:
            case 6:
            case 10:
            case 14:
                bw = bh = w / 2;
                break;
            case 3:
            case 5:
            case 11:
            case 13:
                bw = w * 1 / 4;
                bh = w * 3 / 4;
                break;
            default:
                bw = h;
                bh = w;
                break;
        }
        // Shake lasts 225 plus a share scaled by speed against the row's column 6 speed.
        setShake(bw, bh, 225 + MathUtil.toFixed(MathUtil.toInt(275 * (this.speed)) / (speedTable[tableRow][6])));
        updateDrawRect();
        Game.addEffect(Unit.boundX[0] + Unit.bufferA[0] + MathUtil.toFixed(8), Unit.boundY[1], 68);
        Game.addEffect(Unit.boundX[0] - MathUtil.toFixed(8), Unit.boundY[1], 68);
    }

    private void fireBurst() {
        drawBurst(burstWidth, burstHeight);
        setEffect(100, 1, 0);
    }
    private void fireVolley() {
        drawBurst(twoStep, thirdStep);
        setEffect(80, 1, 0);
    }

    private void resetAttributes() {
        short[] st = this.stats;
        this.stats[1] = 150;
        st[0] = 150;
    }

    private void allocateBuffers() {
        if (pathPoints == null) {
            pathPoints = new int[8];
        }
        if (cellY == null) {
            cellY = new int[8];
        }
        // Only units in state 2 or 3 get cellX, and copyHistory needs it together with eight-entry
        // pathPoints.
        if (state[0] == 2 || state[0] == 3) {
            if (cellX == null) {
                cellX = new int[8];
            }
        }
    }

    private void clearMoved() {
        collided = false;
    }

    private static void copyHistory(Unit lh) {
        for (int i = 0; i < 8; i++) {
            lh.cellX[i] = lh.pathPoints[i];
        }
    }
}
