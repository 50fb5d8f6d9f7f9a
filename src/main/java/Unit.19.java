/**
 * A game actor: position, movement along path nodes and the order-driven AI.
 */
final class Unit {

    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;          // current walking speed
    int velX         = 0;
    int velY         = 0;
    /**
     * Bits tested here: 0x18 (both bits), 0x20, 0x800 and 0x200000.
     */
    int flags        = 0;          // packed behaviour bits
    /**
     * state[1] is the facing: 0 +x, 1 -y, 2 -x, 3 +y. state[6] is the current order and state[7]
     * the order to return to.
     */
    final byte[]  state  = new byte[19];
    final short[] stats  = new short[10];

    public Unit target;
    public static Unit[] units;
    /** Next unit in the global list that starts at {@link #firstUnit}. */
    Unit next;
    /** Head of the global linked list of units. */
    static Unit firstUnit;
    static Unit current;

    public int posX;
    public int posY;
    public int altitude;
    public int variant;
    public int layer;
    public Sprite sprite;
    public Unit lastTarget;
    public int steps;
    public int pathIndex;
    public int[] frameHeight;
    public int phase;
    public int rank;

    static int frameTick;
    static int[] bearingTable = new int[8];
    public Unit blockedBy;
    boolean moving;
    boolean blocked;
    /** Point the unit is currently walking to. */
    public int targetX;
    public int targetY;
    int idleTicks       = 0;
    int arcDeltaX;
    public static int mode        = 0;
    public int actionParam;
    public int actionArg;
    /** -1 while the unit is not standing on a path node. */
    public int pathState;
    public int idleTime;
    int baseCost;
    /** Direction to resume once the way is free again; -1 when none. */
    int savedDirection;
    Unit rallyUnit;
    /** Path node table and offset of the node in use. */
    int nodeTable;
    int nodeIndex;
    /** Waypoint chosen by {@link #tryPlanStep}, in pixels. */
    int waypointX;
    int waypointY;
    int arrivalMode;
    static Unit lastAttacker;
    /** Distance to the unit last returned by {@link #findNearestUnit}. */
    static int nearestDistance;
    /** Point to walk to while fleeing or chasing. */
    int goalX = 0;
    int goalY = 0;

    // ---- ranges ----
    static final int ATTACK_RANGE_FAR    = Util.toFixed(420);
    static       int ATTACK_RANGE_MID    = Util.toFixed(380);
    static       int ATTACK_RANGE_CLOSE  = Util.toFixed(340);
    static       int DETECT_RANGE = Util.toFixed(180);
    static       int SEPARATION = Util.toFixed(40);
    static final int aggroRange          = Util.toFixed(100);
    public byte animFrame;
    public byte animPhase;

    public static int defaultSpeed = 3;

    public static byte[] rawBuf = new byte[6];

    public static int lastFrameTime;

    public int         facing;
    static final int hoverRange    = Util.toFixed(128);

    static final int closeDist    = Util.toFixed(20);
    static final int engageDist   = Util.toFixed(60);

    static int cooldownCounter;
    static int globalFlag;
    int baseHeading;
    int markY;
    int cooldownLeft;
    int burstCount;
    int cmdMode;
    public static final int burstWidth    = Util.toFixed(4);
    public static final int burstHeight   = Util.toFixed(1) / 2;
    public static final int twoStep = Util.toFixed(2);
    public static final int thirdStep = Util.toFixed(1) / 3;
    public int cooldown;
    public int freezeTicks;
    public int burnTicks;
    public int animIndex;

    public static int effectMask;
    public static int effectTimer;
    int deathTimer;
    static int mapSeedA = 0;
    static int endDist = 0;
    public int desiredVelX = 0;
    public int envelope = 0;
    public static int bestAxisX;
    static int[] pairBuffer = {0, 0};
    static int[] bounds = new int[4];
    static int[] cachedBoxes = new int[128];
    public static byte[] axisRing;

    // ---- pathfinding ----

    private boolean tryPlanStep() {
        if (Game.pathNodes == null) return false;
        int tileW = TileMap.layerWidth(0)/TileMap.cellsX;
        int tileH = TileMap.layerHeight(0)/TileMap.cellsY;
        int cellX = Util.fromFixed(posX)/tileW;
        int cellY = Util.fromFixed(posY)/tileH;
        int cellIndex = cellX + cellY* TileMap.cellsX;
        int kind = TileMap.cellKinds[cellIndex]&0x1f;
        if (Game.pathNodes[kind]==null) return false;
        short[] ss = Game.pathNodes[kind];

        int bestIndex = -1;
        int bestCost  = 0;
        int baseX = cellX*tileW;
        int baseY = cellY*tileH;
        // Each node takes five shorts: x, y, taken flag, direction, alternate direction.
        for (int k = 0; k < ss.length; ) {
            // The node the unit already holds is never chosen again while it stands on it.
            if ((pathState != -1) && (kind == nodeTable) && (k == nodeIndex)) {
                k += 5;
                continue;
            }
            int startK = k;
            short s = ss[k++];
            short s1 = ss[k++];
            short s2 = ss[k++];
            short s3 = ss[k++];
            // The fifth short, the alternate direction, is not used here.
            k++;
            // Nodes another unit has taken are skipped.
            if (s2 > 0) continue;
            int stepX = s + baseX;
            int stepY = s1 + baseY;
            if (!canPassTowards(s3, Util.toFixed(stepX), Util.toFixed(stepY), target.posX, target.posY)) continue;
            int cost = approxLength(stepX - Util.fromFixed(posX), stepY - Util.fromFixed(posY));
            // Cost is in pixels. Nodes 400 px or more away are never chosen.
            if (cost >= 400) continue;
            if (pathState != -1) {
                // Skip nodes that lie closer to the target than we already are.
                int oldCost = approxLength(target.posX - posX, target.posY - posY);
                int newCost = approxLength(target.posX - Util.toFixed(stepX), target.posY - Util.toFixed(stepY));
                if (newCost < oldCost) continue;
            }
            if (bestIndex == -1 || cost < bestCost) {
                bestIndex = startK;
                bestCost  = cost;
                waypointX = stepX;
                waypointY = stepY;
            }
        }
        // Returns false when the cell kind has no node table or no node qualified. waypointX/Y are
        // then only valid after a true result.
        if (bestIndex == -1) return false;
        setGoal(kind, bestIndex);
        return true;
    }

    final int relativeDir(int x, int y) {
        return directionBetween(posX, posY, x, y);
    }

    /**
     * Direction code (low four bits of the bearing) for walking from
     * (x1,y1) towards (x2,y2).
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        return bearingOf(x2 - x1, y2 - y1) & 0xf;
    }

    // ===================================================================
    //  Movement primitives
    // ===================================================================

    private void walkTo(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        speed = Game.walkSpeed;
        if (velX == 0 && velY == 0) updateVelocity();
        updatePath();
        setPose(this, 167, state[1], 1);
    }

    private static boolean canPassTowards(int dir, int x1, int y1, int x2, int y2) {
        int dx, dy;
        // Direction codes: 0 is +x, 1 is -y, 2 is -x, any other value is +y. A zero difference
        // counts as positive.
        if (dir == 2 || dir == 0) {
            dy = 0;
            dx = (dir == 2) ? -1 : 1;
        } else {
            dx = 0;
            dy = (dir == 1) ? -1 : 1;
        }
        int sgnX = (x2 - x1 < 0) ? -1 : 1;
        if (sgnX == -dx) return false;
        int sgnY = (y2 - y1 < 0) ? -1 : 1;
        if (sgnY == -dy) return false;
        // The target must lie ahead along the node's axis by at least 10 px. For dir 0 with the
        // node at x=100 px, a target at x=105 fails, x=120 passes and x=90 fails. The cross axis
        // is never tested because its step is 0.
        if ((Util.abs(Util.fromFixed(x2 - x1)) < 10) && (sgnX == dx)) return false;
        if ((Util.abs(Util.fromFixed(y2 - y1)) < 10) && (sgnY == dy)) return false;
        return true;
    }

    private boolean canReachTarget() {
        return checkPathClear(Util.fromFixed(target.posX), Util.fromFixed(target.posY));
    }

    private boolean checkPathClear(int x, int y) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);

        int reach = 2;
        int meldCeil = 15;
        // The line starts 32 px above the unit's position. Tiles are masked to their low five bits
        // and compared with the unit's altitude.
        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y), span);
        // A target standing on a path node tightens the test. Any rise of 2 blocks, and the line
        // ends 16 px beyond the target along its facing, only when the unit is on that side. That
        // setLine replaces the first one.
        if (target != null && target.pathState == 0 && (flags & 0x18) != 24) {
            reach = 1;
            meldCeil = 16;
            int dir = target.facingDirection;
            switch (dir) {
                case 0:
                    if (posX > target.posX)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x + 16, span), TileMap.toRow(0, y), span);
                    break;
                case 1:
                    if (posY < target.posY)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y - 16), span);
                    break;
                case 2:
                    if (posX < target.posX)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x - 16, span), TileMap.toRow(0, y), span);
                    break;
                case 3:
                    if (posY > target.posY)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y + 16), span);
                    break;
            }
        }

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            // With altitude 3 and reach 2, tile 6 blocks while tile 5 does not. Tiles at or above
            // meldCeil never block.
            if (tile - altitude > reach && tile < meldCeil) return false;
        }
        return true;
    }

    private boolean checkRangeClear(int x, int y) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);

        int reach = 2;
        if ((flags & 0x20) == 32 && Game.level <= 3) reach = 1;
        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY), TileMap.toColumn(x, span), TileMap.toRow(0, y), span);

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            // The 0x40 bit is cleared by the mask above, so it is read again from the raw tile.
            // Tiles with that bit set never block this line.
            int flag = (Game.tileAt(0, lineTileIndex()) & 0x40) == 0 ? 1 : 0;
            // Unlike checkPathClear, the line runs from the unit's own row with no 32 px lift, and
            // 15 is included.
            if (tile - altitude > reach && tile <= 15 && flag != 0) return false;
        }
        return true;
    }

    private boolean checkLineOfFire(Unit other) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        if (other == null) return false;
        int otherX = Util.fromFixed(other.posX);
        // Aims 16 px above the other unit, from 32 px above this one. The ceiling is inclusive
        // here.
        int otherY = Util.fromFixed(other.posY) - 16;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);
        int reach = 2;
        int meldCeil = 15;

        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(otherX, span), TileMap.toRow(0, otherY), span);
        // The tighter reach applies only when the target is the player standing on a node.
        if (target != null && target == Game.player && target.pathState == 0 && (flags & 0x18) != 24) {
            reach = 1;
            meldCeil = 16;
        }

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            if (tile - altitude > reach && tile <= meldCeil) return false;
        }
        return true;
    }

    private void startMove() {
        target = lastTarget = target;
        short[] ss = Game.pathNodes[nodeTable];
        // state[1] takes the node's direction code (0 +x, 1 -y, 2 -x, 3 +y).
        state[1] = (byte) ss[nodeIndex + 3];
        updateVelocity();
        steps = 0;
        int dx = 0, dy = 0;
        switch (state[1]) {
            case 0: dx = 1;  break;
            case 1: dy = -1; break;
            case 2: dx = -1; break;
            case 3: dy = 1;  break;
        }
        // For direction 3 the unit is moved 16 px down before the tile under it is read.
        if (state[1] == 3)
            posY += Util.toFixed(16);

        int tile = TileMap.tileIndexAt(0, Util.fromFixed(posX), Util.fromFixed(posY));
        canTurnAt(tile, dx, dy);
        chooseDirection(dx, dy);
        // The pose uses the opposite direction, for example 1 gives 3.
        setPose(this, actionParam, (byte) (state[1] + 2 & 3), 1);
    }

    private void clearPathTile() {
        // -1 marks the unit as off every node. The node's taken flag is cleared below so others
        // may pick it.
        pathState = -1;
        short s = Game.pathNodes[nodeTable][nodeIndex + 3];
        int dx = 0, dy = 0;
        if (s == 2 || s == 0) {
            dy = (s == 2) ? 1 : -1;
        } else {
            dx = (s == 1) ? 1 : -1;
        }
        // Steps 16 px off the node: direction 0 moves x by -16, 2 by +16, 1 moves y by +16, others
        // y by -16.
        posX += Util.toFixed(16 * dy);
        posY += Util.toFixed(16 * dx);
        Game.pathNodes[nodeTable][nodeIndex + 2] = 0;
    }

    private Unit findNearestUnit(int minState, int maxState) {
        Unit nearest = null;
        for (Unit other = firstUnit; other != null; other = other.next) {
            if (other.state[0] != 7) continue;
            // Only units in state 7 whose state[8] lies in [minState, maxState) count.
            // nearestDistance is left unchanged when none matches.
            if (other.state[8] < minState || other.state[8] >= maxState) continue;
            int dist = approxLength(other.posX - posX, other.posY - posY);
            if (nearest == null || dist < nearestDistance) {
                nearest = other;
                nearestDistance = dist;
            }
        }
        return nearest;
    }

    private void stopMoving() {
        setPose(this, 0, state[1], -1);
        speed = 0;
        updateVelocity();
    }

    // ===================================================================
    //  Order executors
    // ===================================================================
    //
    // state[6] holds the current order; runOrder dispatches it.

    private void followRally() {
        // Hands control back to the order saved in state[7]. rallyUnit must be non-null.
        if (rallyUnit.state[0] == 6 ||
                rallyUnit.state[0] == 3   ||
                rallyUnit == Game.player) {
            setState(state[7]);
            return;
        }
        walkTo(rallyUnit.posX, rallyUnit.posY);
        // With flag 0x200000, bumping into the rally unit makes both act: the rally unit is set to
        // state 3 and given action 9.
        if ((0x200000 & flags) == 2097152 && blockedBy == rallyUnit) {
            setAction((byte) 0x02, rallyUnit);
            rallyUnit.state[0] = 3;
            rallyUnit.setAction((byte) 9, target);
        }
    }

    private void runOrder() {
        // With the alert running and flag 0x800 set, the player overrides any target before
        // dispatch. Order codes outside 26..41 do nothing.
        if (Game.alertTimer >= 0 && (0x800 & flags) == 2048) target = Game.player;
        switch (state[6]) {
            case 26: orderApproach(); break;
            case 27: orderFollow();  break;
            case 28: orderFlee();    break;
            case 29: orderGather();   break;
            case 30: orderWait();    break;
            case 31: orderMoveTo();  break;
            case 32: orderRepair();    break;
            case 33: orderEngage();   break;
            case 34: orderPursue();   break;
            case 35: orderHold();   break;
            case 36: orderRecover();   break;
            case 37: orderAttack();   break;
            case 38: orderIdle();   break;
            case 39: followRally();  break;
            case 40: orderChase(); break;
            case 41: orderSpecial(); break;
        }
    }

    // Order 26: wait until the player comes in range, then follow.
    private void orderApproach() {
        // The range is measured to the player, not to the target.
        int dist = approxLength(Game.player.posX - posX, Game.player.posY - posY);
        if (dist < ATTACK_RANGE_FAR) {
            target = target;
            setState(27);
        }
    }
    private void retryOrder() { orderIdle(); }

    // Order 27: follow the target.
    private void orderFollow() {
        int dist = approxLength(target.posX - posX, target.posY - posY);
        if (dist >= ATTACK_RANGE_MID) {
            // Far from the target -> close the gap.
            walkTo(target.posX, target.posY);
            return;
        }
        // Near the target: start chasing it or fall back to idle.
        if (state[3] == 0) {
            goalX = target.posX;
            goalY = target.posY;
            setState(40);
        } else {
            orderIdle();
        }
    }

    // Order 28: flee.
    private void orderFlee() {
        // Measured before chooseFleePoint, so the stop test below uses the previous goal.
        int dist = approxLength(goalX - posX, goalY - posY);
        int extra = 0;
        if (rank >= 2) {
            // Grows with lost stats. stats[1]=100 and stats[0]=25 add three quarters of
            // SEPARATION.
            extra = ((stats[1] - stats[0]) * SEPARATION) / stats[1];
        }
        // idleTime -1 is set by orderIdle when fleeing starts. That first tick walks to the goal
        // already chosen.
        if (idleTime < 0) {
            idleTime = 0;
            walkTo(goalX, goalY);
            return;
        }
        // Pick a fresh fleeing point, then walk to it.
        chooseFleePoint();
        walkTo(goalX, goalY);
        if (dist < (fleeDistance() / 4 + extra)) {
            stopMoving();
            idleTime = 0;
            orderIdle();
        }
    }

    // Order 29: stop, face the target and decide what to do next.
    private void orderGather() {
        speed = 0;
        updateVelocity();
        if (pathState == -1) {
            // The 16-way code shifted right by 2 gives one of the four facings.
            state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
            tryAttack(false);
            orderIdle();
            return;
        }
        state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
        tryAttack(false);
        orderAttack();
        if (canReachTarget() || tryPlanStep()) return;
        setState(38);
    }

    // Order 30: walk to the chosen waypoint.
    private void orderWait() {
        if (canReachTarget()) {
            lastAttacker = null;
            orderIdle();
        }
        // Zero velocity with nonzero speed means the walk was blocked, so the unit falls back to
        // order 38.
        if (velX == 0 && velY == 0 && speed != 0) {
            setState(38);
            return;
        }
        walkTo(waypointX, waypointY);
    }

    // Order 32: take the path node that was reached.
    private void orderRepair() {
        if ((0x200000 & flags) == 0) return;
        // Short 2 marks the node taken so tryPlanStep in other units skips it.
        Game.pathNodes[nodeTable][nodeIndex+2] = 1;
        stopMoving();
        startMove();
        // Otherwise the action is dropped once the target is beyond ATTACK_RANGE_FAR or in state
        // 6.
        if (arrivalMode == 1) {
            orderAttack();
        } else {
            int dist = approxLength(target.posX - posX, target.posY - posY);
            if (dist > ATTACK_RANGE_FAR || target.state[0] == 6) {
                setAction((byte) 0, null);
                clearAction();
            }
        }
    }

    // Order 31: move to the waypoint of the chosen path node.
    private void orderMoveTo() {
        // Pixel distance: waypoints are in pixels while posX/posY are fixed-point.
        int dist = approxLength(
                waypointX - Util.fromFixed(posX),
                waypointY - Util.fromFixed(posY));
        if (dist <= 16) {
            // Arrived. Snap to the node and face its direction.
            savedDirection = -1;
            posX = Util.toFixed(waypointX);
            posY = Util.toFixed(waypointY);
            state[1] = (byte) Game.pathNodes[nodeTable][nodeIndex+3];
            updateVelocity();
            updateSprite();
            setState(32);
            return;
        }
        if (velX == 0 && velY == 0 && speed != 0) {
            // Stuck: remember the direction and turn around the obstacle.
            savedDirection = state[1];
            short[] ss = Game.pathNodes[nodeTable];
            short s = ss[nodeIndex+3];
            short s1 = ss[nodeIndex+4];
            // Moving on the same axis as the node uses the node's alternate direction. Otherwise
            // it reverses the node direction, so 1 becomes 3.
            if (state[1] == 1 || state[1] == 3) {
                if (s == 1 || s == 3) state[1] = (byte) s1;
                else                  state[1] = (byte) (s + 2 & 3);
            } else {
                if (s == 2 || s == 0) state[1] = (byte) s1;
                else                  state[1] = (byte) (s + 2 & 3);
            }
            if (!tryPlanStep()) { setState(38); return; }
        } else if (savedDirection == -1) {
            // walkTo takes fixed-point coordinates, hence the conversion.
            walkTo(Util.toFixed(waypointX), Util.toFixed(waypointY));
            return;
        } else if (isDirectionFree(savedDirection)) {
            state[1] = (byte) savedDirection;
            savedDirection = -1;
        }
        setPose(this, 166, state[1], -1);
        speed = Game.walkSpeed;
        updateVelocity();
    }

    // Order 38: idle; after waiting long enough the unit may start to flee.
    private void orderIdle() {
        if (target == null) {
            setAction((byte) 0, null);
            return;
        }
        int saved = state[6];
        // Gathering is the default next order. The flee branch below overrides it.
        setState(29);
        // Rank 2 must be idle for at least 400 ticks, then a roll from 0 to 100 must be at most
        // 80.
        if (idleTime >= 200 + 100 * rank &&
                Util.randomRange(0, 100) <= 80) {
            chooseFleePoint();
            setState(28);
            // idleTime -1 tells orderFlee that a flee has just started.
            baseCost  = 2000;
            idleTime = -1;
            return;
        }
        // idleTime resets only when the unit was gathering and setState left another order in
        // state[6].
        if (saved == 29 && saved != state[6]) idleTime = 0;
    }

    // Order 37: attack.
    private void orderAttack() {
        // Player state 2 stops any attack.
        if (Game.player.state[0] == 2) { setState(38); return; }
        if (pathState != -1) {
            if (target == null) { setAction((byte) 13, null); return; }
            int dist = approxLength(target.posX - posX, target.posY - posY);
            // Within aggroRange the unit engages from the node. A node whose direction no longer
            // faces the target is left and planning restarts.
            if (dist < aggroRange) { setState(33); return; }
            short[] ss = Game.pathNodes[nodeTable];
            short s = ss[nodeIndex+3];
            if (!canPassTowards(s, Util.toFixed(waypointX),
                    Util.toFixed(waypointY),
                    target.posX, target.posY)) {
                clearPathTile();
                retryOrder();
                return;
            }
            setState(29);
            return;
        }
        // Releases the node held before, when the table index is in range, so it can be re-chosen.
        if (nodeTable >= 0 && nodeTable < Game.pathNodes.length) {
            Game.pathNodes[nodeTable][nodeIndex+2] = 0;
        }
        if (!tryPlanStep()) { setState(38); return; }
        setState(31);
    }

    // Flee distance: shrinks from ATTACK_RANGE_CLOSE to DETECT_RANGE as the
    // rank grows, and stays at DETECT_RANGE above rank 4.
    private int fleeDistance() {
        // Rank 0 gives ATTACK_RANGE_CLOSE, 4 gives DETECT_RANGE and 2 the midpoint. A negative
        // rank goes beyond ATTACK_RANGE_CLOSE.
        if (rank > 4) return DETECT_RANGE;
        return ATTACK_RANGE_CLOSE - ((ATTACK_RANGE_CLOSE - DETECT_RANGE) * rank) / 4;
    }

    // Picks a fleeing point around the target and stores it in goalX/goalY.
    private void chooseFleePoint() {
        int spread = 0;
        int fleeDist = fleeDistance();
        if (target.state[0] == 1 &&
                mode == 5 &&
                target.pathState != -1) {
            // Flee to the side opposite the target's facing.
            switch (target.facingDirection + 2 & 3) {
                case 0:
                    goalX = target.posX + Util.randomRange(fleeDist / 4, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    break;
                case 1:
                    goalX = target.posX + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    goalY = target.posY - Util.randomRange(fleeDist / 4, fleeDist / 2);
                    break;
                case 2:
                    goalX = target.posX - Util.randomRange(fleeDist / 4, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    break;
                case 3:
                    goalX = target.posX + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(fleeDist / 4, fleeDist / 2);
                    break;
            }
            return;
        }
        // Otherwise pick a point depending on which side of the target we are.
        if (target.posX - posX < 0)
            goalX = target.posX + Util.randomRange(fleeDist / 8, fleeDist / 4);
        else
            goalX = target.posX - Util.randomRange(fleeDist / 6, fleeDist / 3);
        if (target.posY - posY < 0)
            goalY = target.posY + Util.randomRange(fleeDist / 6, fleeDist / 3);
        else
            goalY = target.posY - Util.randomRange(fleeDist / 8, fleeDist / 4);

        int edge = Game.tileAt(0, TileMap.tileIndexAt(0, Util.fromFixed(goalX), Util.fromFixed(goalY)));
        edge &= ~0xe0;
        // A goal more than 2 above the unit's altitude is replaced by the target's own position.
        if (Util.abs(edge) - altitude > 2) {
            goalX = target.posX;
            goalY = target.posY;
        }
    }

    // Order 40: chase the target and strike it when close.
    private void orderChase() {
        if (Game.paused) return;
        if (target.state[0] == 2 || target.state[0] == 3) {
            setAction((byte) 7, target);
            return;
        }
        sprite.setFlip(0);
        int dist = approxLength(target.posX - posX, target.posY - posY);
        // Poses loop 133 (wind-up) to 134 (strike) to 135 (recover) and back to 0. Each step waits
        // for the sprite to finish.
        if (dist <= Util.toFixed(30)) {
            // Close enough - run the wind-up / strike / recover loop.
            if (posX > target.posX) sprite.setFlip(2);
            else                       sprite.setFlip(0);
            int cmd = getPose(this);
            switch (cmd) {
                default:
                    speed = 0;
                    updateVelocity();
                    setPose(this, 133, state[1], 1);
                    break;
                case 133:
                    if (sprite.isFinished()) {
                        // The wind-up repeats while the altitude gap exceeds 1.
                        if (Util.abs(target.altitude - altitude) > 1) {
                            setPose(this, 133, state[1], 1);
                        } else {
                            setPose(this, 134, state[1], 1);
                        }
                    }
                    break;
                case 134:
                    if (sprite.isFinished()) {
                        setPose(this, 135, state[1], 1);
                        if (dist <= Util.toFixed(30)) {
                            // Event 525 reaches the target only when it is within 30 px, less than
                            // 2 apart in altitude and reachable.
                            if (Util.abs(altitude - target.altitude) < 2 && canReachTarget()) {
                                target.dispatchEvent(525, this);
                            }
                        }
                    }
                    break;
                case 135:
                    if (sprite.isFinished()) {
                        setPose(this, 0, state[1], 1);
                        // After recovering, the unit walks to a new spot within half of 30 px of
                        // the target on each axis.
                        goalX = target.posX + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
                        goalY = target.posY + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
                        walkTo(goalX, goalY);
                    }
                    break;
            }
            // Runs every close-range tick, whichever pose is active.
            canMove(this, true);
            return;
        }
        // Not close - set up a new local goal then walk toward it.
        goalX = target.posX + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
        goalY = target.posY + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
        walkTo(goalX, goalY);
    }

    private void resetStatus() {
        animFrame = 0;
        animPhase = 0;
        if (state[1] == 2) sprite.setFlip(2);
    }

    /**
     * Picks the next action from the pressed inputs: picks or drops a
     * target and strikes, charges or attacks depending on its distance.
     */
    private void decideAction() {
        animPhase = 0;
        // Any of these inputs hands control back through setMode(0) without touching the camera.
        if (Util.isPressed(6) || Util.isPressed(3) || Util.isPressed(10) ||
                Util.isPressed(4) || Util.isPressed(12) ||
                Util.isPressed(1) || Util.isPressed(8) ||
                Util.isPressed(2) || Util.isPressed(14)) {
            sprite.setFlip(0);
            setMode(0);
            return;
        }

        int activeCount = Util.pressCounts[11] + Util.pressCounts[5];
        // Without input 11 or 5 and fewer than 10 presses, the unit only holds pose 133.
        if (!Util.isPressed(11) && !Util.isPressed(5) &&
                activeCount < 10) {
            setPose(this, 133, state[1], -1);
            Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
            return;
        }

        // A new target is picked when the current one is this unit, missing, out of stats[0], or
        // in state 6.
        if (target == this || target == null ||
                target.stats[0] <= 0  ||
                target.state[0] == 6) {
            target = pickTarget(this, false);
        }
        if (target == null) {
            if (activeCount <= 1) {
                animFrame = 1;
                actionParam = 134;
                actionArg = 1;
                setPose(this, actionParam, state[1], actionArg);
                idleTicks = 0;
                startDying();
            } else {
                setPose(this, 133, state[1], -1);
            }
            Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
            return;
        }

        // Targets more than 2 above the unit, or in state 2 or 3, are dropped.
        if (target.altitude > altitude + 2 ||
                target.state[0] == 2   ||
                target.state[0] == 3) {
            target = null;
            animFrame = 1;
            actionParam = 134;
            actionArg = 1;
            setPose(this, actionParam, state[1], actionArg);
            idleTicks = 0;
            startDying();
            return;
        }

        turnTowardTarget();
        int dist = Util.fromFixed(approxDistanceTo(target));
        // Pixel bands: up to 30 strikes and up to 70 charges, both only while 11 or 5 is held.
        // Farther targets go to attackInRange.
        if (dist <= 30) {
            if (Util.isPressed(11) ||
                    Util.isPressed(5)) {
                orderStrike();
            }
        } else if (dist <= 70) {
            if (Util.isPressed(11) ||
                    Util.isPressed(5)) {
                orderCharge();
            }
        } else {
            attackInRange(activeCount);
        }
        Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
    }
}
