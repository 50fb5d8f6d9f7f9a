final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    public Unit target;
    public int variant;
    Unit next;
    Unit linkedUnit;
    static Unit firstUnit;
    static Unit lastUnit;
    public int posX;
    public int posY;
    public int altitude;
    public int subState;
    public int spriteId;
    public Sprite sprite;
    public Unit target2;
    public short ammoCount;
    public int[] frameWidth;
    public int[] frameHeight;
    public int range;
    public int timer;
    public static int lastTile = -1;
    public int actionValue;
    public int rank;
    static int unitCount;
    public static Unit focus;
    public static short[] pathBuffer;
    public static int baseTick = 0;
    public static int roundCounter;
    public static boolean canAttack = false;
    public static boolean attackBlocked = false;
    public boolean showMarker;
    public boolean dead = false;
    public int aiTimer;
    public int nextOrder = -1;
    int jumpSpeed;
    int jumpDirection;
    boolean jumping = false;
    int jumpTick = 0;
    public boolean canAttack2 = false;
    public int actionPhase = 0;
    /**
     * Entries 1 and 3 are overwritten with -TileMap.columns and TileMap.columns before each use,
     * giving up and down steps by tile index.
     */
    static int[] dirDeltas = {1, 0, -1, 0};
    public int targetX;
    public int targetY;
    int idleTicks2 = 0;
    int actionTimer = 0;
    int anchorX;
    int animRow;
    static Sprite randomSource = new Sprite();
    public int animTimer;
    int pathIndex;
    int pathLength;
    int homeX;
    int homeY;
    public int spawnX;
    public int spawnY;
    public int spawnDir;
    int eventTimer;
    int idleCounter;
    int deathCounter;
    int hitCounter;
    static short[] scriptWaypoints;
    public static int mode = 0;
    public int cachedSpriteSet;
    public static int lastShown = -1;
    public static final int[] barColors = {16711680, 16776960, 65280};
    int orderTimer;
    static int viewRange = MathUtil.toFixed(340);
    static final int attackRange = MathUtil.toFixed(100);
    public byte animFrame;
    public static int followerLimit = 3;
    public static int tickCounter;
    public static int frameCounter;
    public int facing;
    static int[] scratch = new int[16];
    public static int[] targetList;

    /**
     * Spawns the effect only in full detail, on tiles without flag 0x40, and for sprite ids other
     * than 22, 25 and 26. The sprite always updates afterwards.
     */
    private void sendStatus() {
        if (this.state[0] == 6 && (this.flags & 0x1) == 0x1) {
            if (this.state[1] == 0 || this.state[1] == 2) {
                Unit.randomSource.setAnimation(1, 1);
            }
            else {
                Unit.randomSource.setAnimation(0, 1);
            }
            Unit.randomSource.setFrame(0);
            Unit.randomSource.setPosition(this.sprite.x, this.sprite.y);
            // The effect runs shorter as orderTimer grows.
            Unit.randomSource.setDuration(3000 - this.orderTimer);
            if (!Game.lowDetail && (Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & 0x40) == 0x0 && this.spriteId != 22 && this.spriteId != 25 && this.spriteId != 26) {
                Game.spawnEffect(Unit.randomSource.context, Unit.randomSource.animation, Unit.randomSource.frame, this.posX, this.posY, 0);
            }
        }
        this.sprite.update();
    }

    // Plays random idle animations and hops away in an arc once the player comes close.
    private void updateJumpAway() {
        // A rare roll switches animations other than 5 to 8 to their variant four higher. Variants
        // 7 and 8 switch back when they finish.
        if (MathUtil.randomRange(0, 100) > 98 && this.sprite.animation != 5 && this.sprite.animation != 6 && this.sprite.animation != 7 && this.sprite.animation != 8) {
            this.sprite.setAnimation(this.sprite.animation + 4, 1);
        }
        if ((this.sprite.animation == 7 || this.sprite.animation == 8) && this.sprite.isFinished()) {
            this.sprite.setAnimation(this.sprite.animation - 4, -1);
        }
        if (this.distanceTo(Game.player) < MathUtil.toFixed(90)) {
            // Speed and direction are picked once per jump. Later ticks inside the 90-pixel range
            // keep them.
            if (!this.jumping) {
                this.jumpSpeed = MathUtil.randomRange(4, 8);
                this.jumpDirection = MathUtil.randomRange(-2, 3);
                if (this.jumpDirection < 0) {
                    this.jumpDirection = -1;
                    this.sprite.setAnimation(6, -1);
                }
                else {
                    this.jumpDirection = 1;
                    this.sprite.setAnimation(5, -1);
                }
            }
            this.jumping = true;
        }
        if (this.jumping) {
            // Only the sprite's screen position moves, while posX and posY stay put. Example:
            // speed 5 at tick 4 gives 20 pixels sideways and 8 pixels up.
            this.sprite.setPosition(MathUtil.fromFixed(this.posX) - TileMap.viewX(0) + this.jumpDirection * this.jumpSpeed * this.jumpTick, MathUtil.fromFixed(this.posY) - TileMap.viewY(0) - this.jumpTick * this.jumpTick / 2);
            ++this.jumpTick;
        }
    }

    /**
     * The defaults are reset first. The sign-bit flag takes precedence over flags 0x20000000 and
     * 0x20000, which keep the defaults.
     */
    private void sendFacingFlags() {
        this.sprite.context.setVariant(0);
        this.sprite.context.setPalette(-1);
        if ((this.flags & 0x80000000) == Integer.MIN_VALUE) {
            this.sprite.context.setPalette(this.state[14]);
            this.sprite.context.setVariant(this.variant);
        }
        else if ((this.flags & 0x20000000) == 0x20000000 || (this.flags & 0x20000) == 0x20000) {
            this.sprite.context.setVariant(0);
            this.sprite.context.setPalette(-1);
        }
        else {
            this.sprite.context.setVariant(this.variant);
            this.sprite.context.setPalette(this.state[14]);
        }
    }

    private void drawOverlay() {
        if (isCulled(this)) {
            return;
        }
        try {
            if (this.state[6] == 2 || this.state[6] == 43) {
                return;
            }
            int screenX = MathUtil.fromFixed(this.posX) - TileMap.viewX(0);
            int screenY = MathUtil.fromFixed(this.posY) - TileMap.viewY(0);
            final int width = MathUtil.fromFixed(this.frameWidth[0]);
            final int height = MathUtil.fromFixed(this.frameHeight[0]);
            if (this.state[6] == 18 || this.state[6] == 19 || this.nextOrder != -1) {
                // Drawn before the sub-view shift below, so it uses the unshifted screen position.
                this.drawFacingMarker(screenX, screenY);
            }
            int left = screenX - (width >> 1);
            if (Game.subViewActive) {
                left -= Game.subViewX;
                screenY -= Game.subViewY;
            }
            if (Game.activeTool >= 0 && (this.flags & 0x800) == 0x800 && (this.flags & 0x800000) != 0x800000 && (this.flags & 0x1000) != 0x1000) {
                if (Game.activeToolType == 41 || Game.activeToolType == 1 || Game.activeToolType == 57 || Game.activeToolType == 37) {
                    MathUtil.setColor(11141120);
                    // The ellipse is two thirds of the frame height, drawn at y-1, y and y+1 for a
                    // thicker ring. Example: height 30 gives 20.
                    MathUtil.drawArc(left, screenY + 1, width, (height << 1) / 3, 0, 360);
                    MathUtil.setColor(16711680);
                    MathUtil.drawArc(left, screenY - 1, width, (height << 1) / 3, 0, 360);
                    MathUtil.drawArc(left, screenY, width, (height << 1) / 3, 0, 360);
                }
            }
            if (Unit.mode == 7 && Game.player.target == this) {
                this.drawHealthDot(left, screenY, width, height);
            }
            if (this.state[0] == 4) {
                this.drawTargetMarker();
            }
            this.drawSprite3();
            final DrawContext context = this.sprite.context;
            if (this.sprite.animation != -1) {
                this.render(context);
            }
            if (!Game.subViewActive) {
                this.drawSelectionRing();
            }
            if (this.state[0] == 4 && ((this.state[6] == 22 && this.aiTimer > 0) || this.state[6] == 45)) {
                this.onMenuIdle();
            }
            if ((this.flags & 0x20) != 0x20 || Game.hudHidden || Game.resources <= 0) {
                return;
            }
            if (this.state[6] == 28 && Game.resources > 3) {
                showMessage("FREEZE");
                return;
            }
            if (this.state[6] != 9 || (Game.player.flags & 0x2000) == 0x0 || Game.hudTimer > 750) {
                return;
            }
            showMessage("LAPD");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawSelectionRing() {
        if (this.showMarker && Game.markerMode != -1) {
            MathUtil.setColor(16776960);
            // Yellow triangle with a black outline, pointing down. The tip is 47 pixels above the
            // unit and the 8-pixel base is 8 above the tip.
            MathUtil.fillTriangle(MathUtil.fromFixed(this.posX) - TileMap.viewX(0), MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8, MathUtil.fromFixed(this.posX) - TileMap.viewX(0) + 4, MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8 - 8, MathUtil.fromFixed(this.posX) - TileMap.viewX(0) - 4, MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8 - 8);
            MathUtil.setColor(0);
            this.drawTriangle(MathUtil.fromFixed(this.posX) - TileMap.viewX(0), MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8, MathUtil.fromFixed(this.posX) - TileMap.viewX(0) + 4, MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8 - 8, MathUtil.fromFixed(this.posX) - TileMap.viewX(0) - 4, MathUtil.fromFixed(this.posY) - 8 - TileMap.viewY(0) - 31 - 8 - 8);
        }
    }

    private void drawTargetMarker() {
        // Flags the tool target as seen when it overlaps the sub-view rectangle, compared in
        // fixed-point world coordinates.
        if (Game.activeTool != -1 && Game.activeToolType == 58 && Game.subViewActive && Game.toolTarget == this && this.overlapsRect(MathUtil.toFixed(TileMap.viewX(0) + Game.subViewX), MathUtil.toFixed(TileMap.viewY(0) + Game.subViewY), MathUtil.toFixed(TileMap.viewX(0) + Game.subViewX + Game.subViewWidth), MathUtil.toFixed(TileMap.viewY(0) + Game.subViewY + Game.subViewHeight))) {
            Game.toolTargetInView = true;
        }
        // The status icon shows when there is no script, when the current script step is in range
        // and is not 17 or 18, or when the pose is 5.
        if (this.state[2] == -1 || (this.state[2] >= 0 && this.state[16] >= 0 && this.state[16] + 0 < Game.animScripts[this.state[2]].length && Game.animScripts[this.state[2]][this.state[16] + 0] != 17 && Game.animScripts[this.state[2]][this.state[16] + 0] != 18) || getPose(this) == 5) {
            if (Game.subViewActive) {
                drawStatusIcon(MathUtil.fromFixed(this.posX) - TileMap.viewX(0) - Game.subViewX, MathUtil.fromFixed(this.posY) - TileMap.viewY(0) - Game.subViewY, this);
                return;
            }
            drawStatusIcon(MathUtil.fromFixed(this.posX) - TileMap.viewX(0), MathUtil.fromFixed(this.posY) - TileMap.viewY(0), this);
        }
    }

    private void drawHealthDot(final int left, final int top, final int width, final int height) {
        int colorIndex;
        int ringHeight;
        // Color index is health divided by a third of max health, minus one, clamped to 0..2.
        // Example: 60 of 90 gives 2 - 1 = 1, yellow. Full health gives 2, green.
        if ((colorIndex = MathUtil.fromFixed(MathUtil.divide(MathUtil.toFixed((int)this.stats[0]), MathUtil.toFixed((int)(this.stats[1] / 3)))) - 1) < 0) {
            colorIndex = 0;
        }
        if (colorIndex >= Unit.barColors.length) {
            colorIndex = Unit.barColors.length - 1;
        }
        MathUtil.setColor(Unit.barColors[colorIndex]);
        if (this.actionPhase > 0) {
            MathUtil.setColor(16777215);
        }
        // Two colored ellipses are framed by a black outer and inner ring. All four turn white
        // while actionPhase is positive.
        MathUtil.drawArc(left, top, width, (height << 1) / 3, 0, 360);
        MathUtil.drawArc(left, top - 1, width, (ringHeight = (height << 1) / 3) + 2, 0, 360);
        MathUtil.setColor(0);
        if (this.actionPhase > 0) {
            MathUtil.setColor(16777215);
        }
        MathUtil.drawArc(left, top - 2, width, ringHeight + 4, 0, 360);
        MathUtil.drawArc(left, top + 1, width, ringHeight - 2, 0, 360);
    }

    private void drawFacingMarker(final int centerX, final int centerY) {
        MathUtil.setColor(255);
        // Arc ends of the 45-degree sector. The x reach uses radius 60 and the y reach radius 120.
        final int reachX = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(60), MathUtil.cos(56)));
        final int reachY = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(120), MathUtil.sin(56)));
        switch (this.state[1]) {
            case 0: {
                // Each facing draws a 45-degree arc centred on 0, 90, 180 or 270 degrees. 337 + 45
                // wraps to 22.
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 337, 45);
                MathUtil.drawLine(centerX, centerY + MathUtil.fromFixed(this.frameWidth[0] / 2), centerX + reachX - 2, centerY + reachY + 1);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.frameWidth[0] / 2), centerX + reachX - 3, centerY - reachY);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.frameWidth[0] / 2), centerX, centerY + MathUtil.fromFixed(this.frameWidth[0] / 2));
                return;
            }
            case 1: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 67, 45);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX - reachY, centerY - reachX + 3);
                MathUtil.drawLine(centerX + MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX + reachY + 1, centerY - reachX + 3);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX + MathUtil.fromFixed(this.frameWidth[0] / 2), centerY);
                return;
            }
            case 2: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 157, 45);
                MathUtil.drawLine(centerX, centerY + MathUtil.fromFixed(this.frameWidth[0] / 2), centerX - reachX + 3, centerY + reachY + 1);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.frameWidth[0] / 2), centerX - reachX + 4, centerY - reachY - 2);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.frameWidth[0] / 2), centerX, centerY + MathUtil.fromFixed(this.frameWidth[0] / 2));
                return;
            }
            case 3: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 247, 45);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX - reachY, centerY + reachX - 2);
                MathUtil.drawLine(centerX + MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX + reachY, centerY + reachX - 2);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.frameWidth[0] / 2), centerY, centerX + MathUtil.fromFixed(this.frameWidth[0] / 2), centerY);
                break;
            }
        }
    }

    /**
     * The checks run in priority order, and each branch that acts ends the tick. The pose 28
     * playout comes first. The death check comes before the actionPhase hold, so a unit at 0
     * health dies even mid-action.
     */
    private void updateBehavior() {
        try {
            if (this.state[6] == 44) {
                this.canAttack2 = true;
            }
            if (this.state[2] >= 0) {
                final int pose;
                if ((pose = getPose(this)) == 28) {
                    if (this.sprite.isFinished()) {
                        setPose(this, 0, this.state[1], -1);
                    }
                    return;
                }
            }
            if (this.state[6] == 0 || this.state[6] == 13) {
                if ((this.flags & 0x20) == 0x20) {
                    this.rank = Game.resources;
                    if (this.handlePursuit()) {
                        return;
                    }
                }
            }
            if (this.stats[0] <= 0) {
                this.die();
                return;
            }
            if (this.actionPhase > 0) {
                return;
            }
            if (this.state[6] == 18 && this.isFacingTarget()) {
                this.triggerAttack();
                return;
            }
            if (Unit.mode == 7 && Game.player.animFrame == 4 && this == Game.player.target) {
                this.speed = 0;
                this.updateVelocity();
                this.turnToward(Game.player.posX, Game.player.posY);
                setPose(this, 0, this.state[1], -1);
                return;
            }
            if (!Game.isVisible(this) && this.timer == -1 && Game.activeTool == -1) {
                this.release();
                return;
            }
            if ((this.flags & 0x40000000) != 0x0) {
                setPose(this, 29, this.state[1], this.cachedSpriteSet);
                if (this.state[2] >= 0) {
                    this.updateNpcAction();
                }
                return;
            }
            // While bit 0x400 is set, a living unit waits until idleTicks2 passes 1000. It then
            // clears only that bit. A dead one dispatches event 7 instead.
            if ((this.flags & 0x400) != 0x0 && this.state[6] != 16) {
                if (this.idleTicks2 <= 1000 && this.stats[0] > 0) {
                    return;
                }
                if (this.stats[0] <= 0) {
                    if (this.state[6] == 15) {
                        Game.removeUnit(this.target2);
                    }
                    this.dispatchEvent(7, null);
                    return;
                }
                // Clears only bit 0x400.
                this.flags &= 0xFFFFFBFF;
                return;
            }
            if (this.state[6] == 19) {
                this.stopMoving();
                return;
            }
            if (this.state[2] >= 0) {
                this.updateNpcAction();
                return;
            }
            if (this.canAttack2) {
                this.trackTarget(this);
                // Once this unit faces its target, every unit in the list runs its queued order,
                // and the queue marker is reset to -1.
                if (this.nextOrder != -1 && this.isFacingTarget()) {
                    for (Unit unit = Unit.firstUnit; unit != null; unit = unit.next) {
                        unit.executeOrder((byte)unit.nextOrder, Game.player);
                        unit.nextOrder = -1;
                    }
                    return;
                }
                if (this.state[6] == 0 && ((this.flags & 0x20) != 0x20 || ((this.flags & 0x20) == 0x20 && !this.handlePursuit()))) {
                    this.updateIdleAI();
                    return;
                }
                this.updateAction();
                return;
            }
            else {
                this.initPath();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the nearest node in the adjacent tile that lies in the given direction from the
     * current node. Returns -1 when the neighbour is off the map, wraps to another row, has no
     * node table, or holds no node within a Manhattan distance of 75.
     */
    private short findNeighbourTile(final int tileType, final int slot, final int direction) {
        Unit.dirDeltas[1] = -TileMap.columns;
        Unit.dirDeltas[3] = TileMap.columns;
        final int nodeX = Game.tileNodes[tileType][slot * 5 + 0];
        final int nodeY = Game.tileNodes[tileType][slot * 5 + 1];
        final int tileIndex = TileMap.tileIndex(this.posX, this.posY);
        final int neighbourIndex = tileIndex + Unit.dirDeltas[direction];
        final int offsetX = ((Game.dirVectors[direction * 4 * 2 + 0] > 0) ? 1 : ((Game.dirVectors[direction * 4 * 2 + 0] == 0) ? 0 : -1)) * TileMap.tileWidth;
        final int offsetY = ((Game.dirVectors[direction * 4 * 2 + 1] > 0) ? 1 : ((Game.dirVectors[direction * 4 * 2 + 1] == 0) ? 0 : -1)) * TileMap.tileHeight;
        // Horizontal steps (even directions) must stay in the same row, so a step off the right
        // edge does not land on the next row's first tile.
        if (((direction & 0x1) == 0x1 || tileIndex / TileMap.columns == neighbourIndex / TileMap.columns) && neighbourIndex >= 0 && neighbourIndex < TileMap.tileCount) {
            if (Game.tileNodes[TileMap.tiles[neighbourIndex] & 0x1F] == null) {
                return -1;
            }
            int bestNode = -1;
            int bestDistance = 75;
            for (int i = 0; i < Game.tileNodes[TileMap.tiles[neighbourIndex] & 0x1F].length; i += 5) {
                // Subtracting one tile step moves the current node into the neighbour's local
                // frame. With tileWidth 64, a node at x 60 stepping right becomes -4, so a
                // candidate at x 10 gives dx 14.
                final int dx = Game.tileNodes[TileMap.tiles[neighbourIndex] & 0x1F][i + 0] - (nodeX - offsetX);
                final int dy = Game.tileNodes[TileMap.tiles[neighbourIndex] & 0x1F][i + 1] - (nodeY - offsetY);
                // The candidate must match the direction's sign on both axes. Where the direction
                // vector has a zero component, the candidate must be exactly aligned on that axis.
                if (((dx > 0) ? 1 : ((dx == 0) ? 0 : -1)) == ((Game.dirVectors[direction * 4 * 2 + 0] > 0) ? 1 : ((Game.dirVectors[direction * 4 * 2 + 0] == 0) ? 0 : -1)) && ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)) == ((Game.dirVectors[direction * 4 * 2 + 1] > 0) ? 1 : ((Game.dirVectors[direction * 4 * 2 + 1] == 0) ? 0 : -1))) {
                    final int distance = MathUtil.abs(dx) + MathUtil.abs(dy);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestNode = i;
                    }
                }
            }
            if (bestNode >= 0) {
                // low byte: node slot, upper bits: tile index
                return (short)(bestNode / 5 & 0xFF | neighbourIndex << 8);
            }
        }
        return -1;
    }

    public static int tileOffsetX(final int tileType, final int slot) {
        return MathUtil.toFixed((int)Game.tileNodes[tileType][slot * 5 + 0]);
    }

    public static int tileOffsetY(final int tileType, final int slot) {
        return MathUtil.toFixed((int)Game.tileNodes[tileType][slot * 5 + 1]);
    }

    /**
     * Node records are 5 shorts: x, y, edge bytes for directions 0 and 1, edge bytes for
     * directions 2 and 3, and an exit mask. The low byte holds the lower direction. An edge byte
     * of 0xFF comes back as -1.
     */
    public static byte tileEdgeValue(final int tileType, final int slot, final int direction) {
        if (direction < 2) {
            return (byte)(Game.tileNodes[tileType][slot * 5 + 2] >>> direction * 8 & 0xFF);
        }
        return (byte)(Game.tileNodes[tileType][slot * 5 + 3] >>> (direction - 2) * 8 & 0xFF);
    }

    /**
     * The target gets a random jitter of up to 16 pixels on each axis, so units sharing a node do
     * not stack. Slot and tile type are stored in state[4] and state[5] as bytes, and
     * tryIssueOrder continues from them.
     */
    public final void moveToSlot(final int tileType, final int slot) {
        this.targetX = tileOffsetX(tileType, slot) + this.snapX();
        this.targetY = tileOffsetY(tileType, slot) + this.snapY();
        this.targetX += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        this.targetY += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        this.state[4] = (byte)slot;
        this.state[5] = (byte)tileType;
        this.turnToward(this.targetX, this.targetY);
        setPose(this, 166, this.state[1], -1);
    }

    /**
     * Same as moveToSlot, but measured from the given tile's origin instead of the tile holding
     * the unit.
     */
    private void moveToNeighbour(final int tileIndex, final int tileType, final int slot) {
        this.targetX = tileOffsetX(tileType, slot) + MathUtil.toFixed(TileMap.tilePixelX(tileIndex));
        this.targetY = tileOffsetY(tileType, slot) + MathUtil.toFixed(TileMap.tilePixelY(tileIndex));
        this.targetX += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        this.targetY += MathUtil.randomRange(-MathUtil.toFixed(16), MathUtil.toFixed(16));
        this.state[4] = (byte)slot;
        this.state[5] = (byte)tileType;
        this.turnToward(this.targetX, this.targetY);
        setPose(this, 166, this.state[1], -1);
    }

    /**
     * The offsets are negated before conversion to world coordinates.
     */
    public final void setPositionOffset(final int offsetX, final int offsetY) {
        this.posX = Game.offsetToWorldX(-offsetX, -offsetY);
        this.posY = Game.offsetToWorldY(-offsetX, -offsetY);
    }

    /**
     * Moves the unit toward the nearest node of its tile by Manhattan distance. If its own tile
     * has no nodes, it uses the first of the four neighbours in dirDeltas order that has some. It
     * does nothing without node tables or when off the map.
     */
    private void snapToTile() {
        if (Game.tileNodes == null) {
            return;
        }
        // Whole-pixel offset from the tile origin, the frame node coordinates are stored in.
        final int localX = MathUtil.fromFixed(this.posX - this.snapX());
        final int localY = MathUtil.fromFixed(this.posY - this.snapY());
        if (TileMap.tileIndex(this.posX, this.posY) < 0 || TileMap.tileIndex(this.posX, this.posY) >= TileMap.tiles.length) {
            return;
        }
        int tileType = TileMap.tileType(this.posX, this.posY);
        final int tileIndex = TileMap.tileIndex(this.posX, this.posY);
        int bestSlot = -1;
        int bestDistance = 268435455;
        if (Game.tileNodes[tileType] == null) {
            Unit.dirDeltas[1] = -TileMap.columns;
            Unit.dirDeltas[3] = TileMap.columns;
            for (int i = 0; i < 4; ++i) {
                final int neighbour;
                if ((neighbour = tileIndex + Unit.dirDeltas[i]) >= 0 && neighbour < TileMap.tileCount) {
                    // Tile type is the low 5 bits of the tile entry.
                    final int neighbourType = TileMap.tiles[neighbour] & 0x1F;
                    if ((i & 0x1) == 0x1 || tileIndex / TileMap.columns == neighbour / TileMap.columns) {
                        if (neighbour >= 0 && neighbour < TileMap.tileCount) {
                            if (Game.tileNodes[neighbourType] != null) {
                                tileType = neighbourType;
                                break;
                            }
                        }
                    }
                }
            }
            if (Game.tileNodes[tileType] == null) {
                return;
            }
        }
        final short[] nodes = Game.tileNodes[tileType];
        for (int j = 0; j < nodes.length / 5; ++j) {
            final int dx = nodes[j * 5 + 0] - localX;
            final int dy = nodes[j * 5 + 1] - localY;
            final int distance;
            if ((distance = MathUtil.abs(dx) + MathUtil.abs(dy)) < bestDistance) {
                bestDistance = distance;
                bestSlot = j;
            }
        }
        this.moveToSlot(tileType, bestSlot);
    }

    /**
     * Origin of the tile holding the unit, in fixed point. Example: x 150 with tileWidth 64 gives
     * 128.
     */
    private int snapX() {
        return MathUtil.toFixed(MathUtil.fromFixed(this.posX) / TileMap.tileWidth * TileMap.tileWidth);
    }

    private int snapY() {
        return MathUtil.toFixed(MathUtil.fromFixed(this.posY) / TileMap.tileWidth * TileMap.tileWidth);
    }

    /**
     * Selects script state[2] and restarts it at step 0 in state[16].
     */
    public final void setAnimFrame(final int frame) {
        this.state[2] = (byte)frame;
        this.state[16] = 0;
    }

    /**
     * Runs its path and attack logic only once idleTicks2 reaches 200, then resets it to 0. Losing
     * sight of the hero releases the unit. If facing is -1, activeSpawns is also decremented,
     * never below 0.
     */
    private void updateIdleAI() {
        if (!this.canSeeHero()) {
            if (this.facing == -1 && --Game.activeSpawns < 0) {
                Game.activeSpawns = 0;
            }
            this.release();
            return;
        }
        this.moveAndCollide(false);
        if (!this.dead) {
            this.chooseIdleAction();
        }
        if (this.idleTicks2 < 200) {
            return;
        }
        // Clears only bit 0x40.
        this.flags &= 0xFFFFFFBF;
        if (this.state[6] != 44) {
            if (Game.tileNodes == null) {
                return;
            }
            // Attack checks run only on even frames while visible. The first one that succeeds
            // ends the tick.
            if (Game.isVisible(this) && (MathUtil.frameCount & 0x1) == 0x0) {
                if (this.tryAttackNearby() || this.trySwapWithEnemy() || this.tryAttackPlayer()) {
                    return;
                }
            }
        }
        if (this.aiTimer > 0) {
            this.aiTimer -= MathUtil.deltaTime;
        }
        if (this.anchorX > 0) {
            if (this.tryMove()) {
                return;
            }
        }
        else {
            this.actionTimer += MathUtil.deltaTime;
        }
        // After the action timer passes 100000, a 15% roll starts a pause of 400 to 12000 in
        // anchorX and stands the unit still.
        if (this.actionTimer > 100000 && MathUtil.randomRange(0, 100) < 15) {
            this.anchorX = MathUtil.randomRange(2, 60) * 200;
            this.actionTimer = 0;
            this.speed = 0;
            this.updateVelocity();
            setPose(this, 0, this.state[1], -1);
            return;
        }
        byte oldDirection = 127;
        if (this.speed > 0) {
            oldDirection = this.state[1];
            this.updatePath();
            if (oldDirection != this.state[1] && this.speed > 0) {
                setPose(this, 167, this.state[1], -1);
            }
        }
        if (this.isApproaching() && this.tryIssueOrder()) {
            return;
        }
        // Velocity is saved and restored around accelerate, so that call cannot change the current
        // velocity before updatePath.
        final int savedVelX = this.velX;
        final int savedVelY = this.velY;
        this.accelerate((int)this.stats[7]);
        this.velX = savedVelX;
        this.velY = savedVelY;
        this.updatePath();
        this.idleTicks2 = 0;
    }

    /**
     * Returns true when the caller should stop this tick. It also returns false after starting a
     * pause at a dead end, so the caller carries on.
     */
    private boolean tryIssueOrder() {
        int tileType = this.state[5];
        byte tileIdx = -1;
        if (Game.tileNodes.length > tileType && Game.tileNodes[tileType] != null) {
            if (tileType < 0 || tileType >= Game.tileNodes.length || this.state[4] < 0 || this.state[4] * 5 + 4 >= Game.tileNodes[tileType].length) {
                setPose(this, 0, this.state[1], this.cachedSpriteSet);
                this.canAttack2 = false;
                return true;
            }
            // bit mask of the directions that lead out of this node
            final int exits = Game.tileNodes[tileType][this.state[4] * 5 + 4] & 0xFF;
            int exitDir = -1;
            int stepX = 0;
            int stepY = 0;
            int stepCount = 0;
            // Each set exit bit becomes the candidate. A coin flip stops on it unless it reverses
            // the current facing. Without an early stop, the last set bit is kept even when it
            // points backwards.
            for (int i = 0; i < 4; ++i) {
                if ((exits >> i & 0x1) == 0x1) {
                    exitDir = i;
                    if (MathUtil.randomRange(0, 100) > 50) {
                        if (exitDir != (this.state[1] + 2 & 0x3)) {
                            break;
                        }
                    }
                }
            }
            byte nextSlot;
            // An edge value of -1 means the path leaves this tile. The neighbour search then uses
            // the current facing in state[1], not exitDir.
            if ((nextSlot = tileEdgeValue(tileType, this.state[4], exitDir)) == -1) {
                short neighbour;
                if ((neighbour = this.findNeighbourTile(tileType, this.state[4], this.state[1])) != -1) {
                    tileIdx = (byte)(neighbour >>> 8);
                    nextSlot = (byte)(neighbour & 0xFF);
                    tileType = (TileMap.tiles[tileIdx] & 0x1F);
                }
                else if (nextSlot == -1) {
                    // With no neighbour either, the unit waits. anchorX is set to 500 to 15000 and
                    // counts down elsewhere.
                    this.anchorX = MathUtil.randomRange(1, 30) * 500;
                    this.speed = 0;
                    this.updateVelocity();
                    return true;
                }
            }
            if (tileIdx == -1) {
                this.moveToSlot(tileType, nextSlot);
            }
            else {
                this.moveToNeighbour(tileIdx, tileType, nextSlot);
            }
            // Turned back or found no exit inside the same tile: the move is kept but a pause
            // starts.
            if ((exitDir == -1 || exitDir == (this.state[1] + 2 & 0x3)) && tileIdx == -1) {
                this.anchorX = MathUtil.randomRange(1, 30) * 500;
                this.idleTicks2 = 0;
                this.speed = 0;
                this.updateVelocity();
                return false;
            }
        }
        else {
            setPose(this, 0, this.state[1], this.cachedSpriteSet);
            this.canAttack2 = false;
            return true;
        }
        return false;
    }
}
