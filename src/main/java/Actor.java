final class Actor
{

    public static final int[] DEFAULTS = {34, 96, 0, 0, 3};

    public int speed = 0;

    int velX = 0;
    int velY = 0;

    int flags = 0;

    final byte[] state = new byte[0x13];

    final short[] stats = new short[0xa];
    int heading = 0;

    public Actor target;

    static Actor current;

    public int posX;
    public int posY;
    public int altitude;

    public int speed2;
    public int spriteId;
    public Sprite sprite;

    public int[] clickPosition;
    public static int colorMask = 0x50000000;
    public static short[] DIR_OFFSETS;
    public int facingAngle;

    public static int cooldown2 = 0;
    public static int globalCount;
    public static int sharedCounter;

    public static short[][] speedTable;
    public static short[][] tileGrid;
    int tableRow = 3;
    boolean frozen = false;

    public int attackOrder = -1;

    public int targetX;
    public int targetY;
    int idleTicks2 = 0;
    int actionTimer = 0;
    int anchorX;
    int anchorY;

    // Direction offsets tried in turn, four per variant
    static final int[] DIRECTION_OFFSETS_V2 =
            {
                    0, -1, 1, 2,
                    0, 1, -1, 2,
                    1, -1, 0, 2,
                    -1, 1, 0, 2
            };

    static int[] pixelBuffer = new int[9216];
    boolean dead2;

    int[] history = new int[8];
    int burstCount;
    int cooldownMax;
    int baseY;
    int baseOffset;
    int anchorX2;
    int anchorY2;
    int stepX;
    int stepY;
    int elapsed;
    int pendingB;
    int pendingC;
    int heightOffset;
    int pendingE;
    int pendingF;
    int pendingG;
    int frame;
    int jumpPhase;
    public int offsetLimitX;
    public int maxCapacity;
    static boolean flashState;
    static int flashTimer;
    int animPos;
    int animLimit;
    static int cacheStamp;
    static int cacheCount;
    static int lineStepMajor;
    static int lineStepMinor;
    static int frameCounter;
    static int lineError;
    static int lineRemaining;
    static int bestDist;

    int pathStep = 0;
    int scale = 0;

    static final int ATTACK_RANGE_FAR = Core.toFixed(420);
    static int ATTACK_RANGE_MID = Core.toFixed(380);
    static int ATTACK_RANGE_CLOSE = Core.toFixed(340);
    static int DETECT_RANGE = Core.toFixed(180);
    static int SEPARATION = Core.toFixed(40);
    static final int MAX_SPEED = Core.toFixed(80);

    public boolean isActive;
    public int[] cellX;
    public int[] cellY;
    public boolean hitByOther = false;
    public boolean isFrozen = false;
    static int[] edgeTmp = new int[2];
    public int actionState2;
    public Actor blocker;
    public static int[] COLOR_PATTERN = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};

    private void updateMovement4() {
        // Launch speed scales the current speed against speedTable[6][6], times 384. When speed
        // equals that entry, baseSpeed is 384. The blocker's heat is added, so blocker must be
        // non-null here, and the result never drops below 96.
        int baseSpeed = speed * 3 * 128 / speedTable[6][6];
        int speedOut = baseSpeed + blocker.heat;
        if (speedOut < 96) {
            speedOut = 96;
        }
        // This clamp runs after baseSpeed is taken, so only minStep and later moves see the raised
        // speed.
        if (speed < tileGrid[tableRow][2]) {
            speed = tileGrid[tableRow][2];
        }
        // This is half the scale of baseSpeed, with a floor of 64. It becomes the arc's elapsed
        // value.
        int minStep = speed * 3 * 64 / speedTable[6][6];
        if (minStep < 64) {
            minStep = 64;
        }
        int angle = quantizeHeadingByte(((blocker.state[1] + 2) & 3) * 4);
        if (angle > 128) {
            speedOut *= 2;
        }
        int stepDx = Core.fromFixed(speedOut * Core.cos(angle));
        int stepDy = Core.fromFixed(speedOut * Core.sin(angle));
        anchorX2 = posX;
        anchorY2 = posY;
        pendingB = stepDx;
        pendingC = stepDy;
        heightOffset = -32 - baseOffset;
        // This keeps two thirds of the step. Integer division truncates toward zero: 90 gives 60,
        // and -10 gives -7.
        stepX = stepDx - stepDx / 3;
        stepY = stepDy - stepDy / 3;
        elapsed = minStep;
        pendingF = 0;
        pendingG = Core.toFixed(60);
        // The landing frame follows the step's dominant sign: 0 for +x, 8 for -x, 12 for +y, and 4
        // for -y or no motion. This matches the state[15] facings used by the route code.
        if (stepDx > 0) {
            frame = 0;
        } else if (stepDx < 0) {
            frame = 8;
        } else if (stepDy > 0) {
            frame = 12;
        } else {
            frame = 4;
        }
        // This marks the arc as in flight. updatePathing clears it only on landing or when the arc
        // time runs out.
        dead2 = true;
    }

    private void updatePosition() {
        resetCombatState();
        Core.computeArc(0, 0, 0,
                stepX, stepY, elapsed, pendingB, pendingC,
                heightOffset, Core.fromFixed(pendingF));
        posX = anchorX2 + Core.toFixed(Core.arcX);
        // Screen Y is half the arc's ground Y, lifted by its height. baseY below uses heightOffset
        // instead of arcZ, so it tracks the ground line rather than the actor.
        posY = anchorY2 + Core.toFixed(Core.arcY / 2 - Core.arcZ);
        pendingE = Core.arcZ - heightOffset + baseOffset;
        // Sixteen height units make one level, the same scale as tile height * 16 in
        // updatePathing.
        altitude = pendingE / 16;
        if (jumpPhase == 2
                && state[1] != 12
                && state[1] != 8
                && state[1] != 7
                && state[1] != 0
                && state[1] != 1) {
            // blocker is dereferenced without a check, so it must be set whenever jumpPhase is 2.
            altitude -= blocker.altitude;
        }
        baseY = anchorY2 + Core.toFixed(Core.arcY / 2 - heightOffset);
        if (this == World.player) {
            World.followPlayer(Core.fromFixed(posX), Core.fromFixed(posY), 0, 0);
        }
        // buildScaledOutline reads the pendingE and baseY just computed. updatePathing may end the
        // arc, so it must come last.
        updateFrame();
        updateSprite();
        buildScaledOutline();
        updatePathing();
    }

    private void updatePathing() {
        int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
        int tileBottom = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(posY));
        int cellTile;
        // Masking off bits 5 to 7 leaves the tile's height level. Times 16 puts it on pendingE's
        // scale.
        int cellHeight = (cellTile = World.tileFlags(0, tileTop) & ~0xe0) * 16;
        updateBounds(this);
        if (blocker != null) {
            int angle = quantizeHeadingByte((blocker.state[1] + 2 & 3) * 4);
            if (jumpPhase == 2) {
                if (angle == 0 || angle == 128) {
                    int step = TileMap.widthPixels(0) / 16;
                    int probe = tileTop;
                    // Look up to eight rows above for a ledge to land on
                    for (int row = 0; probe > -1 && probe <= tileBottom && row < 8; row++, probe -= step) {
                        if ((cellTile = World.tileFlags(0, probe) & ~0xe0) < 14 && altitude <= cellTile) {
                            posY -= Core.toFixed(row * 16);
                            altitude = cellTile;
                            dead2 = false;
                            break;
                        }
                    }
                }
            }
        }
        // The actor lands once it cannot move and has reached cell height. Phase 1 needs to be
        // strictly below it; phase 2 may be level with it. Otherwise arc time advances, clamped to
        // arcTimeLimit, and reaching that limit forces a landing.
        if (dead2) {
            if (!canMove(this, false)
                    && (jumpPhase == 1
                    && pendingE < cellHeight
                    || jumpPhase == 2
                    && pendingE <= cellHeight)) {
                altitude = cellTile;
                dead2 = false;
            } else if (pendingF < Core.toFixed(Core.arcTimeLimit)) {
                pendingF += Core.fromFixed(pendingG * Core.frameTime);
                if (pendingF > Core.toFixed(Core.arcTimeLimit))
                    pendingF = Core.toFixed(Core.arcTimeLimit);
            } else {
                dead2 = false;
                altitude = cellTile;
                dead2 = false;
            }
        }
        // On landing, the facing takes the frame picked at launch, and the heading and sprite are
        // rebuilt from it.
        if (!dead2) {
            jumpPhase = 0;
            if (blocker != null) {
                blocker.checkGoalReached(this);
            }
            actionState2 = 0;
            state[1] = (byte) frame;
            heading = Core.toFixed(quantizeHeadingByte(state[1]));
            updateSprite();
            locateSegment();
        }
    }

    private void loadHitbox() {
        fillWorldBounds(
                this,
                this.sprite.outline,
                this.history
        );

        for (int k2 = 0; k2 < history.length; k2 += 2) {
            // The four outline corners are stored as fixed-point offsets from the actor, in x/y
            // pairs.
            history[k2 + 0] = Core.toFixed(history[k2 + 0]) - posX;
            history[k2 + 1] = Core.toFixed(history[k2 + 1]) - posY;
        }

        // The shadow is drawn 6 pixels left of and 6 pixels below the actor.
        burstCount = -Core.toFixed(6);
        cooldownMax = Core.toFixed(6);
    }

    private void buildScaledOutline() {
        int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
        int cellTile = World.tileFlags(0, tileTop) & ~0xe0;
        // The outline shrinks with height above ground. With pendingE 160 over level 2 (32), the
        // divisor is 128 / 32 = 4, a quarter size. It never drops below 1.
        cellTile = (pendingE - cellTile * 16) / 32;
        if (cellTile < 1) {
            cellTile = 1;
        }
        // The outline is taken for the landing frame, then state[1] is restored. The second
        // updateSprite puts the sprite back on the real facing.
        byte savedState = state[1];
        state[1] = (byte) frame;
        updateSprite();
        fillWorldBounds(this, sprite.outline, history);
        state[1] = savedState;
        updateSprite();
        for (int k2 = 0; k2 < history.length; k2 += 2) {
            history[k2 + 0] = (Core.toFixed(history[k2 + 0]) - posX) / cellTile;
            history[k2 + 1] = (Core.toFixed(history[k2 + 1]) - posY) / cellTile;
        }
        burstCount = -Core.toFixed(6);
        cooldownMax = Core.toFixed(6);
    }

    private void drawSprite4() {
        int drawY;
        drawY = posY;
        // In flight, the shadow sits on the ground under the actor, but it is never drawn higher
        // on screen than posY.
        if (dead2) {
            int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
            int cellTile = World.tileFlags(0, tileTop) & ~0xe0;
            cellTile = cellTile * 16 - baseOffset;
            drawY = baseY - Core.toFixed(cellTile);
            if (drawY < posY) {
                drawY = posY;
            }
        }
        int baseX0 = burstCount + posX;
        int baseY0 = cooldownMax + drawY;
        int x0, y0, x1, y1, x2, y2, x3, y3;
        if (World.cameraOffsetOn) {
            x0 = Core.fromFixed(baseX0 + history[0]) - TileMap.viewX(0) - World.cx;
            y0 = Core.fromFixed(baseY0 + history[1]) - TileMap.viewY(0) - World.cy;
            x1 = Core.fromFixed(baseX0 + history[2]) - TileMap.viewX(0) - World.cx;
            y1 = Core.fromFixed(baseY0 + history[3]) - TileMap.viewY(0) - World.cy;
            x2 = Core.fromFixed(baseX0 + history[4]) - TileMap.viewX(0) - World.cx;
            y2 = Core.fromFixed(baseY0 + history[5]) - TileMap.viewY(0) - World.cy;
            x3 = Core.fromFixed(baseX0 + history[6]) - TileMap.viewX(0) - World.cx;
            y3 = Core.fromFixed(baseY0 + history[7]) - TileMap.viewY(0) - World.cy;
        } else {
            x0 = Core.fromFixed(baseX0 + history[0]) - TileMap.viewX(0);
            y0 = Core.fromFixed(baseY0 + history[1]) - TileMap.viewY(0);
            x1 = Core.fromFixed(baseX0 + history[2]) - TileMap.viewX(0);
            y1 = Core.fromFixed(baseY0 + history[3]) - TileMap.viewY(0);
            x2 = Core.fromFixed(baseX0 + history[4]) - TileMap.viewX(0);
            y2 = Core.fromFixed(baseY0 + history[5]) - TileMap.viewY(0);
            x3 = Core.fromFixed(baseX0 + history[6]) - TileMap.viewX(0);
            y3 = Core.fromFixed(baseY0 + history[7]) - TileMap.viewY(0);
        }
        // Screen bounding box of the four corners. The corners are drawn relative to its top-left.
        int minX = (x0 < x1 ? x0 : x1) < (x2 < x3 ? x2 : x3) ? x0 < x1 ? x0 : x1 : x2 < x3 ? x2 : x3;
        int maxX = (x0 > x1 ? x0 : x1) > (x2 > x3 ? x2 : x3) ? x0 > x1 ? x0 : x1 : x2 > x3 ? x2 : x3;
        int minY = (y0 < y1 ? y0 : y1) < (y2 < y3 ? y2 : y3) ? y0 < y1 ? y0 : y1 : y2 < y3 ? y2 : y3;
        int maxY = (y0 > y1 ? y0 : y1) > (y2 > y3 ? y2 : y3) ? y0 > y1 ? y0 : y1 : y2 > y3 ? y2 : y3;
        World.setRenderTarget(pixelBuffer, 96, 96);
        World.clearRenderTarget();
        // Two triangles, 0-1-2 and 2-3-0, fill the quad.
        World.fillTriangle(
                x0 - minX,
                y0 - minY,
                x1 - minX,
                y1 - minY,
                x2 - minX,
                y2 - minY,
                colorMask
        );
        World.fillTriangle(
                x2 - minX,
                y2 - minY,
                x3 - minX,
                y3 - minY,
                x0 - minX,
                y0 - minY,
                colorMask
        );
        Core.setClipRect(minX, minY, maxX - minX, maxY - minY);
        World.blitRenderTarget(0, minX, minY, 96,
                96,
                true
        );
        // The clip goes back to the full 240x320 area that setClipRect narrowed.
        Core.graphics.setClip(0, 0, 240, 320);
    }

    private void refreshVisuals() {
        updateAI();
    }

    private static boolean canSkipIdle() {
        return false;
    }

    private void updateAI() {
        if (World.nodes == null) return;

        // Racers (state[6] 14) hold still while the start countdown runs.
        if (state[6] == 14
                && World.raceMode
                && World.startCountdown > 0)
            return;

        if (state[6] == 14
                && World.raceMode
                && tryFleeStep())
            return;

        if (hitByOther && state[6] != 7)
            if (!World.raceMode || (flags & 2048) != 2048) {
                // The decrement is larger than any speed set in this class. reachesTarget runs
                // only once speed is actually zero.
                decelerate(61439);
                updateVelocity();
                if (speed == 0)
                    reachesTarget();
            }

        if (state[6] != 7)
            moveStep();

        if ((!hitByOther || state[6] == 7) && (state[6] != 14 || World.raceMode)) {
            // A new decision waits until idleTicks2 reaches 200, unless a racer is out of range.
            if (!World.raceMode || !isOutOfRange()) {
                if (idleTicks2 < 200)
                    return;
            }

            if (state[2] == -1 && canSkipIdle()) {
            } else {
                if (World.raceMode && state[2] != -1)
                    World.onRouteStep(this);

                if (isOutOfRange()) {
                    if (checkEncounter())
                        return;
                } else if (state[1] == state[15])
                    approachTarget();
                else if (moveToPatrolPoint())
                    return;

                // The idle counter resets only when no branch returned early.
                idleTicks2 = 0;
            }
        }
    }

    // ----------------------------------------------------------------
// Moves to next patrolling point
// ----------------------------------------------------------------
    private boolean moveToPatrolPoint() {
        // Route followers in race mode keep between 1000 and 1800. Everyone else keeps between 800
        // and 1000. Acceleration aims at the top of the band.
        int speedMax = 1800;
        int speedMin = 1000;
        if (!World.raceMode || state[2] < 0) {
            speedMax = 1000;
            speedMin = 800;
        }

        if (speed > speedMax) {
            decelerate(speed - speedMax);
        } else if (speed < speedMin) {
            accelerate(speedMax - speed);
        }

        // anchorX -1 means there is no waypoint. The actor turns by the sign of state[3]. The idle
        // counter restarts at 66 instead of 0, so the next decision comes sooner.
        if (anchorX == -1) {
            if (state[3] > 0)
                turnRight(false, flags);
            else
                turnLeft(false, flags);

            idleTicks2 = 66;
            return true;
        }

        // The waypoint counts as reached once the actor passes it along its facing: 0 is +x, 4 is
        // -y, 8 is -x and 12 is +y.
        switch (state[1]) {
            case 0:
                if (posX >= anchorX)
                    anchorX = -1;
                break;
            case 4:
                if (posY <= anchorY)
                    anchorX = -1;
                break;
            case 8:
                if (posX <= anchorX)
                    anchorX = -1;
                break;
            case 12:
                if (posY >= anchorY)
                    anchorX = -1;
        }
        return false;
    }

    // ----------------------------------------------------------------
    // Make the character move towards the target
    private void approachTarget() {
        short speedMax = 2050;
        if (World.eventIndex >= 0 && World.eventType == 13 && this == World.escorted
                || World.raceMode && state[2] >= 0)
        {
            // Escorted actors in event 13 and route followers use their own top speed from
            // stats[7] instead of 2050.
            speedMax = stats[7];
        }
        if (speed < speedMax) {
            accelerate(speedMax - speed);
            if (state[2] >= 0)
                updateVelocity();
        }
        updateTurnDir();
    }

    // Advance to next step in path or finish movement
// ----------------------------------------------------------------
    private void advancePath() {
        int unused1 = 0, unused2 = 0, unused3 = 0;

        // Route entries are (x, y) byte pairs, so progress moves in steps of 2 and stops at the
        // route length.
        if (state[16] < World.routes[state[2]].length)
            state[16] += 2;

        if (World.raceMode) {
            int slot;
            // The scan has no bound, so this actor must be present in World.actors.
            for (slot = 0; World.actors[slot] != this; slot++) ;
            World.routeProgress[slot] = state[16];
        }

        if (state[16] >= World.routes[state[2]].length) {
            // At the end of a route, a racer keeps braking and is marked finished (state[0] 4,
            // flag 4) only once stopped. A patrol actor drops the route instead.
            if (World.raceMode) {
                decelerate(61439);
                if (speed == 0) {
                    state[0] = 4;
                    flags |= 4;
                    return;
                }
            } else {
                state[2] = -1;
                decelerate(speed);
            }
            return;
        }

        short sx = (short) World.routes[state[2]][state[16] + 0];
        byte sy = World.routes[state[2]][state[16] + 1];

        int dx, dy;
        // Non-negative entries name a cell. Negative ones name a node by their negated values.
        if (sx >= 0 && sy >= 0) {
            dx = cellCenterX(sy, sx) - posX;
            dy = cellCenterY(sy, sx) - posY;
        } else {
            dx = World.nodeX(-sy, -sx) - posX;
            dy = World.nodeY(-sy, -sx) - posY;
        }

        // The facing follows the larger axis. Ties go to the vertical facings.
        if (Core.abs(dx) > Core.abs(dy))
            state[15] = dx > 0 ? (byte) 0 : (byte) 8;
        else
            state[15] = dy > 0 ? (byte) 12 : (byte) 4;

        int dir = state[15] >> 2;
        int distance = 0;

        // Packed edge length on the opposite side of the node
        switch (dir ^ 2) {
            case 0:
                distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                break;
            case 1:
                distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] & 0xFFFF));
                break;
            case 2:
                distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                break;
            case 3:
                distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] & 0xFFFF));
                break;
        }

        // The target step is half the edge length, at least 1. An edge of -40 gives 20.
        int step = distance >> 1;
        if (step == 0)
            step = 1;
        setTarget(sy, sx, dir ^ 2, step);
        idleTicks2 = 133;
    }

    //  Set next cell as target and calculate index for the neighbor target
// ----------------------------------------------------------------
    private boolean tryPatrolMove(int map) {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;

        int cellInfo = World.nodes[map][state[4] * 7 + 4];
        int animFlag = 0;

        // Two random draws pick one of four rows in DIRECTION_OFFSETS_V2. Each row tries reversing
        // (offset 2) last.
        if (Core.random(0, 100) < 25)
            animFlag = 2;

        if (Core.random(0, 100) > 50)
            animFlag += 1;

        int cyclesDone = 0;
        int dir;

        do {
            dir = state[1] / 4 + DIRECTION_OFFSETS_V2[animFlag * 4 + cyclesDone++];
            // dir ranges from -1 to 5 before wrapping. Negatives add 4, and the rest wrap with &
            // 3.
            if (dir < 0)
                dir += 4;
            else
                dir &= 3;

            // cellInfo holds two bits per direction. Any set bit means that exit is open. If none
            // is open, dir stays on the last offset tried, which is the reverse.
            if ((cellInfo & 3 << dir * 2) != 0)
                break;
        } while (cyclesDone < 4);

        short cellField;
        // The high byte holds the neighbour's sy and the low byte its sx. sy -1 means there is no
        // neighbour, and the caller stops for this tick.
        byte sy = (byte) ((cellField = getCellField(map, state[4], dir)) >>> 8);
        short sx = (short) (cellField & 0xFF);

        if (sy == -1) {
            return true;
        } else {
            state[15] = (byte) (dir << 2);

            int distance = 0;
            int step;
            switch (dir ^ 2) {
                case 0:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] & 0xFFFF));
                    break;
            }

            if ((step = distance >> 1) == 0)
                step = 1;
            setTarget(sy, sx, dir ^ 2, step);
        }
        return false;
    }

    // Moves a route follower that trails too far behind up to four steps
    // behind the lead progress.
    private boolean tryFleeStep() {
        int slot;
        for (slot = 0; World.actors[slot] != this; slot++) ;
        World.routeProgress[slot] = state[16];

        // Only actors after frontIndex are pulled up. progress is stored as a byte.
        if (slot > World.frontIndex && World.routeProgress[slot] < World.leadProgress - 4) {
            World.routeProgress[slot] = (byte) (World.leadProgress - 4);
            state[16] = World.routeProgress[slot];

            byte sx = World.routes[state[2]][state[16] + 0];
            byte sy = World.routes[state[2]][state[16] + 1];
            int dx, dy;
            if (sx >= 0 && sy >= 0) {
                dx = cellCenterX(sy, sx) - posX;
                dy = cellCenterY(sy, sx) - posY;
            } else {
                dx = World.nodeX(-sy, -sx) - posX;
                dy = World.nodeY(-sy, -sx) - posY;
            }

            if (Core.abs(dx) > Core.abs(dy))
                state[15] = dx > 0 ? (byte) 0 : (byte) 8;
            else
                state[15] = dy > 0 ? (byte) 12 : (byte) 4;

            int dir = state[15] >> 2;
            int distance = 0;
            switch (dir ^ 2) {
                case 0:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    distance = Core.abs((short) (World.nodes[sy][sx * 7 + 3] & 0xFFFF));
                    break;
            }

            int step;
            if ((step = distance >> 1) == 0)
                step = 1;
            // The actor is placed on the edge first, then aimed back along the opposite direction.
            placeAt(sy, sx, dir, step);
            setTarget(sy, sx, dir ^ 2, step);
            idleTicks2 = 133;
            return true;
        }
        return false;
    }

    // Validates the current node, may stop the character, then picks the next cell
// ----------------------------------------------------------------
    private boolean checkEncounter() {
        byte cell = state[5];
        // A node index outside the node table ends the task through action 17.
        if (cell >= World.nodes.length) {
            setAction((byte) 17, null);
            return true;
        }

        if (state[4] * 7 >= World.nodes[cell].length) {
            setAction((byte) 17, null);
            return true;
        }

        short tx0 = (short) (World.nodes[cell][state[4] * 7 + 2] & 0xFFFF);
        short tx2 = (short) (World.nodes[cell][state[4] * 7 + 3] & 0xFFFF);
        short tx1 = (short) (World.nodes[cell][state[4] * 7 + 2] >> 16);
        short tx3 = (short) (World.nodes[cell][state[4] * 7 + 3] >> 16);

        boolean outOfTile = false;
        // A negative edge length in any direction marks the node as outside the tile.
        if (tx0 < 0 || tx2 < 0
                || tx1 < 0 || tx3 < 0)
            outOfTile = true;

        if (!outOfTile
                && World.despawnMode != 0
                && !World.spawnLock && !World.scriptLock
                && state[6] != 7
                && (state[2] < 0 || state[6] != 14 && state[6] != 9)
                && ((flags & 2048) == 0 || World.eventType != 13)
                && (flashState != ((state[1] & 4) == 0) || flashTimer > 7200))
        {
            speed = 0;
            updateVelocity();
            return true;
        }

        if (state[2] == -1
                && World.nodes != null && World.nodes[cell] != null) {
            if (tryPatrolMove(cell))
                return true;
        } else if (state[2] >= 0) {
            advancePath();
            return true;
        }
        return false;
    }

    private void tickDecideStep() {
        if (hitByOther && state[6] != 9 && state[6] != 7 && (!World.raceMode || (flags & 2048) != 2048)) {
            decelerate(61439);
            updateVelocity();

            if (speed == 0)
                reachesTarget();
        }

        if (state[6] == 12) {
            resetPosition();
        } else {
            moveStep();
        }

        if (idleTicks2 >= 100 && (!hitByOther || state[6] == 7)) {
            if (World.playerBusy || World.playerLocked) {
                if (target == World.player) {
                    setAction((byte) 0, null);
                    return;
                }
            }

            switch (state[6]) {
                case 7:
                    if (target == null) {
                        setAction((byte) 13, null);
                        return;
                    }
                    if (speed == 0) {
                        speed = speedTable[tableRow][4];
                        updateVelocity();
                        updateSprite();
                    }
                    updateAI();
                    return;
                case 9:
                    if ((flags & 32) == 32) {
                        if (World.alertLevel <= 0) {
                            setAction((byte) 13, null);
                            return;
                        }
                    }
                    updateChase();
                    return;
                case 11:
                    // The random departure is checked only on the tick actionTimer crosses 500,
                    // with one chance in twenty.
                    if ((flags & 2048) == 0 && actionTimer >= 500)
                        if (actionTimer - Core.frameTime < 500 && Core.random(0, 100) >= 95) {
                            speed = 2050;
                            updateVelocity();
                            setAction((byte) 13, null);
                            return;
                        }
                    decelerate(speed);
                    return;
                case 25:
                    handleRecovery();
                    return;
                case 12:
                    tryAttack();
                    return;
                case 13:
                    updateMovement5();
                    return;
                case 17:
                    finishTask();
                    return;
            }

            return;
        }
    }

    private void finishTask() {
        speed = 0;
        updateVelocity();
        updateSprite();
        if (World.alertLevel >= 3
                && (flags & 32) != 0) {
            if (World.eventIndex >= 0)
                flags |= 2048;
            setAction((byte) 9, World.player);
        }
    }

    private void handleRecovery() {
        if (isOutOfRange()) {
            speed = 0;
            updateVelocity();
            summonHelper();
            // Arrival marks state[0] 3, counts the actor, and moves its target to
            // offsetLimitX/maxCapacity before it goes idle.
            state[0] = 3;
            World.arrivedCount++;
            targetX = offsetLimitX;
            targetY = maxCapacity;
            setAction((byte) 0, null);
            return;
        }

        speed = 2050;
        updateVelocity();

        if (state[15] == state[1]) {
            updateTurnDir();
            return;
        }

        // Turns are retried only after actionTimer passes 250, and the timer restarts after each
        // turn.
        if (actionTimer > 250) {
            computeFacing();
            if (state[3] < 0)
                turnRight(false, flags);
            else
                turnLeft(false, flags);
            actionTimer = 0;
        }
    }
}
