final class Unit {
    public static final int[] TEMPLATE = {34, 96, 0, 0, 3};
    public int speed = 0;
    int pathStep2 = 0;
    int pathStep = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int angle = 0;
    public Unit target;
    public static Unit[] units;
    public int variant;
    static int[] intBuffer = new int[4];
    static int[] activeIds = new int[9];
    Unit next;
    Unit prevUnit;
    Unit childA;
    Unit leader;
    static Unit current;
    static Unit pool = null;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    int[] bounds2;
    int[] animTimes;
    public int heading;
    public int phase;
    public Sprite sprite;
    public Unit target2;
    public int moveState;
    public short ammoCount;
    public int cellCount;
    public int[] cellXs;
    public int[] cellYs;
    public int[] widths;
    public int[] frameHeight;
    public int attackPower2;
    public int attackPower;
    public int defense;
    public int timer;
    public int armor5;
    public int rank;
    static int createdCount;
    static int countB;
    static int[] bearingTable = new int[8];
    public static Unit focus;
    public int cooldown;
    int drawOffset;
    int[] animBounds = new int[4];
    public static int overlayColor = 1342177280;
    public static short[] shortTable;
    public int savedX;
    public int savedY;
    public static final int[] tmpXs = new int[3];
    public static final int[] tmpYs = new int[3];
    public static int tmpCount = 0;
    public static int tmpIndex = 0;
    public static int[] tmpWidths = new int[3];
    public static int[] tmpHeights = new int[3];
    public int lastDirection = -1;
    public int lastMoveY = -1;
    public static int sharedCounter = 0;
    public Unit linkedUnit;
    public static int baseMarkerSize = MathUtil.toFixed(26);
    public int facingAngle;
    public static Unit selectedUnit = null;
    public static Unit activeUnit = null;
    public static boolean flareA = false;
    public static int statusValue;
    static Unit hiddenUnit = null;
    static int stepCounter;
    int tier = 3;
    int triggerList;
    int triggerOffset;
    public int zIndex;
    boolean visited;
    public boolean isFixed = false;
    public int prevAltitude = -1;
    public int auxFlags;
    public int groupIndex = -1;
    int auxCounter;
    int actionCounter = 0;
    public int flashTimer = 0;
    public int animCounter;
    int ageTime = 0;
    int stateTime = 0;
    int moveTimer;
    int spriteTimer;
    public int attackTimer;
    int lastAction = -1;
    public static int mode = 0;
    public int actionArg;
    public int auxA;
    public int auxB;
    public int auxC;
    public int auxD;
    public int idleTime;
    public static final int[] HEALTH_COLORS = {16711680, 16776960, 65280};
    boolean isHidden;
    int extentX;
    int extentY;
    static boolean refreshFlag = false;
    int hitCount;
    int comboCount;
    Unit sourceUnit;
    Unit destUnit;
    int velocityTimer;
    static Unit pickedUnit;
    int actionTime;
    public int carryId;
    static final int PICK_RANGE = MathUtil.toFixed(128);
    Unit trackedUnit;
    int offsetX;
    int offsetY;
    int prevX;
    int prevY;
    static int drawPass;
    int moveDX;
    int moveDY;
    boolean specialMode;
    int prevAngle;
    public int waitTime;
    public Unit boundUnit;
    public static int globalFlags;
    static final int MAX_RANGE = MathUtil.toFixed(99);
    static int frameStamp = 0;
    static int initialDepth = ((Unit) null).defaultDepth;
    int deathTimer;

    private static void checkTileTriggers() {
        for (int it = 0; it < activeIds.length; it++) {
            if (activeIds[it] != -1) {
                short[] td_ = Game.tileFlags[activeIds[it]];
                if (td_ != null) {

                    //check proximity to new units to activate
                    for (int k = 0; k < td_.length; k += 7) {
                        // Each record is 7 shorts: pixel x and y at 0 and 1, spawn arguments at 2
                        // and 4, and the spawned mark at 6. The distance is measured in pixels
                        // from the hero.
                        int dist = 0;
                        if ((dist = approxLength(td_[(k) + 0] - MathUtil.toPixels(Game.hero.posX), td_[(k) + 1] - MathUtil.toPixels(Game.hero.posY))) < TileMap.maxDistance) {

                            //don't spawn anything if this is a "use" event (has 0 0 as coordinates)
                            if (td_[(k) + 6] == 0 && (td_[(k) + 0] != 0 || td_[(k) + 1] != 0)) {
                                Unit unit = Game.spawnUnit(td_[(k) + 0], td_[(k) + 1], td_[(k) + 2], 2, td_[(k) + 4]);
                                // A unit that is already ready right after spawning goes straight
                                // back to the pool. The record stays unmarked, so a later pass
                                // tries it again.
                                if (unit.isReady()) {
                                    unit.release();
                                } else {
                                    unit.triggerList = activeIds[it];
                                    unit.triggerOffset = k;
                                    // Marks the record as spawned so later passes skip it while
                                    // this unit lives. removeFromGrid sets the mark back to 0 when
                                    // the unit is released.
                                    td_[(k) + 6] = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateCellActors() {
        for (int it = 0; it < activeIds.length; it++) {
            if (activeIds[it] != -1) {
                if (activeIds[it] < units.length) {
                    // While the game is paused, only the cell the hero stands in keeps being
                    // updated.
                    if (!Game.isPaused() || (TileMap.cellIndexAt(Game.hero.posX, Game.hero.posY) == activeIds[it])) {
                        for (Unit unit = units[activeIds[it]]; unit != null; unit = unit.next) {
                            // A unit with flag 256 and a negative altitude is neither drawn nor
                            // counted.
                            if ((((unit.flags) & 256) == 256) && unit.altitude < 0) {
                                continue;
                            }
                            insertIntoDrawList(unit);
                            countB++;

                            // Only units linked through childA or leader get their sprite animated
                            // here.
                            if (unit.childA == null && unit.leader == null) {
                                continue;
                            }
                            if (unit.sprite != null) {
                                unit.sprite.tick(MathUtil.frameDelta);
                            }
                        }

                    }
                }
            }
        }

    }

    public static Unit allocate(int[] data) {
        Unit unit;
        // Reuses the most recently released unit when there is one.
        if (pool == null) {
            unit = new Unit();
            createdCount++;
            // Counts only newly constructed units, per type 1..7. Units reused from the pool are
            // not counted.
            if (data[0] > 0 && (data[0]) < bearingTable.length) {
                bearingTable[(data[0])]++;
            }
        } else {
            unit = pool;
            pool = pool.prevUnit;
            unit.prevUnit = null;
        }
        unit.initFromArray(data);

        if (unit.state[0] == 1) {
            unit.initProjectiles();
        }
        return unit;
    }

    /**
     * Ticks the units in the main list and draws the focus indicator.
     *
     * @param minType type of the units to tick, or a negative value to tick
     *                all of them
     */
    static void renderLayer(int minType) {
        // Cleared before the ticks, so any tick that sets it makes the hero tick once more after
        // the pass.
        flareA = false;
        resetFrame();
        // The main list starts at current and is chained through leader.
        for (Unit unit = current; unit != null; unit = unit.leader) {
            if (minType < 0 || unit.state[0] == minType) {
                (unit).tick();
            }
        }

        if (flareA) {
            Game.hero.tick();
        }

        if (Game.gameState == 16) {

            if ((Game.hero.flags & 8192) != 0) {
                // Shows shakeLevel as a percentage of 1500, so 750 gives 50. Flag 8192 is cleared
                // right after, so the text appears once each time the flag is set.
                Game.showText(MathUtil.toFixed(100 * Game.shakeLevel / 1500), MathUtil.toPixels(Game.hero.posX) - TileMap.cameraX(0), MathUtil.toPixels(Game.hero.posY) - TileMap.cameraY(0), 0xff0000, 241);
                Game.hero.flags &= ~8192;
            } else {
                if (mode != 11) {
                    if (!Game.timerFrozen && !Game.timerPaused) {
                        Game.shakeLevel = 0;
                    }
                }

                Game.hero.flags &= ~4;
            }
        }
        Game.hero.updateSprite();
        // In modes 8 and 9 no focus is picked. Instead activeUnit gets event 16 with a new counter
        // value every frame, so activeUnit must be set in those modes.
        if (mode != 8 && mode != 9) {
            if (Game.hero != hiddenUnit) {
                if (!Game.tracing) {
                    if (mode != 11) {
                        if (!Game.inputLocked) {
                            if (Game.dialogId == -1) {
                                if (Game.message == "") {
                                    // The indicator is drawn only when the hero is not hidden and
                                    // no trace, dialog, message or input lock is active.
                                    focus = Game.hero.findFirstCollider(PICK_RANGE);
                                    if (focus != null) {
                                        DrawContext indicator = Game.images[47];
                                        int frame = MathUtil.frameCounter % indicator.frameCount(0);
                                        indicator.draw(MathUtil.screen, 0, frame, focus.sprite.x, focus.sprite.y, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Game.eventCounter++;
            activeUnit.postEvent(16, Game.eventCounter);
        }
        if (refreshFlag) {
            refreshFlag = false;
        }
    }

    private static void clearStaticRefs() {
        selectedUnit = null;
        activeUnit = null;
        pickedUnit = null;
    }

    private void clearRefs() {
        target2 = null;
        linkedUnit = null;
        target = null;
        trackedUnit = null;
        sourceUnit = null;
        destUnit = null;
    }

    private void removeFromGrid() {
        if (triggerList != -1) {
            if (Game.tileFlags != null) {
                if (Game.tileFlags[triggerList] != null) {
                    if (triggerOffset < Game.tileFlags[triggerList].length) {
                        // Clearing the spawned mark lets checkTileTriggers spawn from this record
                        // again.
                        Game.tileFlags[triggerList][(triggerOffset) + 6] = 0;
                    }
                }
            }
        }
        if (state[0] == 7) {
            if (armor5 != -1) {
                // Cells here span 16 tiles each way. Each cell holds 8-short records indexed by
                // armor5, with the mark at slot 7.
                int column = MathUtil.toPixels(posX) / (TileMap.cellWidth(0) * 16);
                int row = MathUtil.toPixels(posY) / (TileMap.cellHeight(0) * 16);
                int cellIndex = row * TileMap.columns + column;
                int slot = (armor5) * 8;
                if (Game.tileFlagsMap[cellIndex][(slot) + 7] == 1) {
                    Game.tileFlagsMap[cellIndex][(slot) + 7] = 0;
                }
                
            }
        }
        triggerList = -1;
        // -1 is the released marker that release checks for.
        stats[0] = -1;
        timer = -1;
        clearRefs();
    }

    public final void release() {
        // stats[0] of -1 marks a unit already in the pool. Without this check a second release
        // would push it twice and make the pool link to itself.
        if (stats[0] == -1) {
            return;
        }
        removeFromGrid();

        // The pool is a stack threaded through prevUnit, and allocate pops from the same end.
        prevUnit = pool;
        pool = this;
    }

    /**
     * Layout of data as read here and in initAnimated: 0 type, 2 and 3 position, 4 image index, 10
     * altitude, 12 group. Entries 5 to 8 and 11 are read only for types 5 and 7.
     */
    private void initFromArray(int[] data) {
        triggerList = -1;
        comboCount = 0;
        trackedUnit = null;
        ageTime = 0;
        visited = false;
        specialMode = false;

        speed2 = 0;
        moveState = 0;
        state[3] = 0;
        triggerList = -1;
        lastDirection = -1;
        lastMoveY = -1;
        moveDX = 0;
        moveDY = 0;
        lastAction = -1;
        ammoCount = 0;
        cooldown = 0;
        state[14] = 0;
        flags = 0;
        state[6] = 0;
        timer = 0;
        auxFlags = 0;
        target2 = null;
        actionArg = -1;
        zIndex = 0;
        pathStep = 0;
        pathStep2 = 0;
        speed = 0;
        leader = null;
        childA = null;
        waitTime = 0;
        rank = 0;
        armor5 = -1;
        boundUnit = null;
        isHidden = false;
        isFixed = false;
        carryId = -1;
        sprite = null;
        heading = data[4];
        state[1] = 3;
        state[0] = (byte) data[0];
        // Type 0 stops here: it keeps its remaining fields from before and joins no list.
        if (state[0] == 0) {
            return;
        }
        posX = data[2];
        posY = data[3];
        altitude = data[10];
        stats[0] = 100;
        attackPower2 = 0;
        // These arrays are allocated once and kept across recycling; only their contents are
        // reset.
        if (cellXs == null) {
            cellXs = new int[3];
            cellYs = new int[3];
            widths = new int[3];
            frameHeight = new int[3];
        }
        state[2] = (byte) data[12];
        if ((flags & 3) == 1) {
            state[16] = -1;
        } else if (state[2] >= 0) {
            state[16] = 0;
        }
        if (bounds2 == null) {
            bounds2 = new int[6];
        }
        for (int i = 0; i < bounds2.length; i++) {
            bounds2[i] = -1;
        }
        if (animTimes == null) {
            animTimes = new int[4];
        }
        for (int i = 0; i < animTimes.length; i++) {
            animTimes[i] = -1;
        }
        auxA = -1;
        auxB = -1;
        auxC = -1;
        auxD = 0;
        initPaths();
        switch (state[0]) {
            case 1:
                resetAll();
                break;
            // Type 3 sets tier to 0 and then falls through to the type 2 setup.
            case 3:
                tier = 0;
            case 2:
                initState(data);
                break;
            case 4:
                loadFromTemplate(data);
                break;
            case 5:
            case 7:
                initAnimated(data);
                break;
            default:
                break;
        }
        updateBounds(this);
        // A type 5 unit whose speed2 is not -1 goes into the per-cell table instead of the main
        // list. If isCollisionCandidate refuses it, it ends up in neither.
        if (state[0] == 5 && speed2 != -1) {
            int cell = TileMap.cellIndexAt(posX, posY);
            // The per-cell table is created on first use, with one slot per map cell.
            if (units == null) {
                units = new Unit[TileMap.cellTotal];
            }
            if (isCollisionCandidate(units[cell], this)) {
                units[cell] = this;
                return;
            }
        } else {
            addToList(this);
        }
    }

    private void initAnimated(int[] data) {
        flags = data[8];
        cellCount = 1;
        // Image indices for types 5 and 7 start 29 entries into Game.images.
        heading += 29;
        speed2 = data[11];
        posX = MathUtil.toFixed(posX);
        posY = MathUtil.toFixed(posY);
        // With no image loaded, the unit keeps the altitude from data[10] and no cells are
        // computed.
        if (Game.images[heading] == null) {
            return;
        }
        if (data[5] != -1) {
            if (sprite == null) {
                sprite = new Sprite();
            }
            sprite.setImage(Game.images[heading]);
            sprite.setPosition(MathUtil.toPixels(posX), MathUtil.toPixels(posY));
            sprite.setAnimation(data[5], -1);
            // Bit 128 of the altitude byte requests frame flags. It is masked off before the byte
            // is used as the altitude.
            if ((data[6] & 128) != 0) {
                applyFrameFlags(sprite.animIndex, sprite.frameIndex, false);
            }
            altitude = (data[6]) & (~128);
        } else {
            phase = data[6];
            if ((data[7] & 128) != 0) {
                applyPhase(phase);
            }
            altitude = (data[7]) & (~128);
        }
        if (state[0] == 7) {
            // Type 7 takes its altitude from the tile under it, with the top three bits (0xe0)
            // cleared.
            altitude = Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY))) & ~0xe0;
        }

        if (state[0] == 7 || (state[0] == 5 && flags != 0)) {
            computeCells();
            // Copies the first cellCount entries of the shared tmp arrays into this unit's own
            // arrays.
            restorePath();
            updateBounds(this);
        }
        if (altitude < 0) {
            flags |= 1024;
        }
        state[6] = 0;
        groupIndex = -1;
    }

    private void tick() {
        if (Game.tracing) {
            if (state[0] == 2 || state[0] == 3 || state[0] == 4) {
                Game.beginTrace();
            }
        }
        updateAlt();
        int savedPosX = posX;
        int savedPosY = posY;
        // The offset moves the position only for the type update below. For every type except 0,
        // the saved position is written back after the switch.
        posX += offsetX;
        posY += offsetY;
        switch (state[0]) {
            case 0:
                return;
            case 1:
                stepMove();
                break;
            case 2:
            case 3:
                updateAction2();
                break;
            case 4:
                updateSprite2();
                break;
            case 7:
                updateAlt2();
                break;
            default:
                if (state[0] == 5) {
                    // A type 5 unit that moved skips the generic update and the overlay this
                    // frame.
                    if (tryMove() == true) {
                        break;
                    }
                }
                updateMovement4();
                if (deathTimer == 0) {
                    drawOverlay(this);
                }
                break;
        }
        posX = savedPosX;
        posY = savedPosY;
        if (Game.tracing && (state[0] == 2 || state[0] == 3 || state[0] == 4)) {
            Game.traceUnit(this);
        }
    }

    private void updateAlt2() {
        updateSprite2();
    }

    /**
     * Per-frame update of this unit.
     */
    public final void advance() {
        // Flag 2097152 lasts a single frame and is cleared at the start of every advance.
        flags &= ~2097152;
        if (state[0] == 0) {
            return;
        }
        lastDirection = posX;
        lastMoveY = posY;
        savedX = posX;
        savedY = posY;
        prevAltitude = altitude;
        facingAngle = Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY)));
        ageTime += MathUtil.frameDelta;
        stateTime += MathUtil.frameDelta;
        actionTime += MathUtil.frameDelta;
        prevX = posX;
        prevY = posY;
        prevAngle = angle;
        if (sprite != null) {
            // Units of type 2 or 3 that are standing still (speed 0) keep their current frame.
            if (state[0] != 2 && state[0] != 3 || speed != 0) {
                sprite.tick(MathUtil.frameDelta);
            }
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        updateVelocity();
        // Special and fixed modes replace the per-type processing. They also skip the hero's shake
        // counter and the idle handling.
        if (specialMode) {
            processSpecial();
            return;
        }
        if (isFixed) {
            processFixed();
            return;
        }
        switch (state[0]) {
            case 1:
                processProjectile();
                updateBounds(this);
                break;
            case 2:
                processMain();
                break;
            case 3:
                processAlt();
                break;
            case 4:
                processComposite();
                updateBounds(this);
                break;
            case 6:
                processStatic();
                updateBounds(this);
                break;
            default:
                break;
        }
        if (Game.hero == this) {
            Game.shakeLevel += MathUtil.frameDelta;
        }
        if (speed == 0) {
            processIdle();
        }
    }

    /**
     * @return higher for larger distance
     */
    public final int approxDistanceTo(Unit other) {
        return approxDistanceToPoint(other.posX, other.posY);
    }

    public final int distanceSqTo(Unit other) {
        int dx = MathUtil.toPixels(other.posX - posX);
        int dy = MathUtil.toPixels(other.posY - posY);
        return dx * dx + dy * dy;
    }

    public final int distanceSqToPoint(int x, int y) {
        x -= posX;
        y -= posY;
        x = MathUtil.toPixels(x);
        y = MathUtil.toPixels(y);
        return x * x + y * y;
    }

    public final int approxDistanceToPoint(int x, int y) {
        return approxLength(x - posX, y - posY);
    }

    /**
     * Approximates the length of the vector (dx, dy) without a square root.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min = dx > dy ? dy : dx;
        // Returns the larger component plus 3/8 of the smaller one (1 - 1/2 - 1/4 + 1/8), so no
        // square root is needed. The result can be about 7% over or 3% under the true length. For
        // (30, 40) it gives 70 - 15 - 7 + 3 = 51 against an exact 50. The shifts round down, so
        // small components lose their fractions.
        return (dx + dy - (min >> 1) - (min >> 2) + (min >> 3));
    }

    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        MathUtil.drawLine(x1, y1, x2, y2);
        MathUtil.drawLine(x3, y3, x2, y2);
        MathUtil.drawLine(x1, y1, x3, y3);
    }

    private void drawSelectionMarker(int size) {
        int colorIndex = 0;
        // Type 4 markers sit 39 pixels above the position, all other types 15.
        int lift = state[0] == 4 ? 39 : 15;
        if (state[0] != 2) {
            // The marker colour index is health/13 minus one, clamped to the three entries, which
            // are red, yellow and green in RGB. Health 100 gives 6, clamped to green, and health
            // 20 gives 0, red. Type 2 always shows red.
            colorIndex = MathUtil.divide(MathUtil.toFixed(stats[0]), MathUtil.toFixed(13));
            colorIndex = MathUtil.toPixels(colorIndex) - 1;
        }
        if (colorIndex < 0) {
            colorIndex = 0;
        }
        if (colorIndex >= HEALTH_COLORS.length) {
            colorIndex = (HEALTH_COLORS.length - 1);
        }
        // While the unit flashes the marker is filled white. The black outline below is skipped,
        // so the outline stays white too.
        if (flashTimer <= 0) {
            MathUtil.setColor(HEALTH_COLORS[colorIndex]);
        } else {
            MathUtil.setColor(16777215);
        }
        MathUtil.fillTriangle(MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        MathUtil.fillTriangle(MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        MathUtil.fillTriangle(MathUtil.toPixels(posX) - TileMap.cameraX(0), MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift);
        if (flashTimer <= 0) {
            MathUtil.setColor(0);
        }
        drawTriangle(MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        drawTriangle(MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        drawTriangle(MathUtil.toPixels(posX) - TileMap.cameraX(0), MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift);
    }

    private void resetDrawOffset() {
        drawOffset = 75;
    }

    /**
     * Draws the target marker over this unit, sized by the source's state, or
     * clears the source's target when this unit can't be targeted.
     *
     * @param source the unit that targets this one
     */
    public final void updateTargeting(Unit source) {
        if (this != hiddenUnit && state[0] != 6 && state[0] != 0 && stats[0] != -1 && state[0] != 1 && !Game.inputLocked) {
            if (this == activeUnit) {
                return;
            }
            if (flashTimer > 0) {
                if (source.state[3] == 1 || (source.state[3] == 3 && target2 != selectedUnit)) {
                    drawOffset = 31;
                } else if (source.state[3] == 3 && target2 == selectedUnit) {
                    drawOffset = 34;
                } else if (source.state[3] == 2) {
                    drawOffset = 30;
                } else if (source.state[3] == 4 || source.state[3] == 5 || source.state[3] == 6) {
                    drawOffset = 30 + source.idleTime;
                    // The size grows with the source's idle time and is capped at 42, the largest
                    // marker size used here.
                    drawOffset = MathUtil.min(42, drawOffset);
                } else if (source.state[3] == 7) {
                    drawOffset = 42;
                } else {
                    drawOffset = 26;
                }
            } else if ((drawOffset - 26) / 2 > 0) {
                // shrink the marker back towards its base size
                drawOffset -= (drawOffset - 26) / 2;
            } else {
                // Integer halving stalls at 27, so the last step snaps to 26. From 42 the size
                // goes 34, 30, 28, 27, 26.
                drawOffset = 26;
            }
            drawSelectionMarker(drawOffset);
            if (state[0] == 6) {
                Game.hero.target2 = null;
                return;
            }
            return;
        }
        source.target2 = null;
    }

    private int[] applyAnimation() {
        if (sprite.image != null) {
            // Bounds come from the first source available: the sequence, then the animation, then
            // a single frame.
            if (sprite.currentSequence() >= 0) {
                sprite.image.getSequenceBounds(animBounds, sprite.animIndex, sprite.frameIndex, sprite.x, sprite.y, sprite.transform);
            } else if (sprite.animIndex >= 0) {
                sprite.image.getAnimationBounds(animBounds, sprite.animIndex, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.image.getFrameBounds(animBounds, sprite.frameIndex, sprite.x, sprite.y, 0);
            }
        }
        // Converted to fixed point to match posX and posY.
        animBounds[0] = MathUtil.toFixed(animBounds[0]);
        animBounds[1] = MathUtil.toFixed(animBounds[1]);
        animBounds[2] = MathUtil.toFixed(animBounds[2]);
        animBounds[3] = MathUtil.toFixed(animBounds[3]);
        return animBounds;
    }

    private void restorePath() {
        for (int i = 0; i < cellCount; i++) {
            cellXs[i] = tmpXs[i];
            cellYs[i] = tmpYs[i];
            widths[i] = tmpWidths[i];
            frameHeight[i] = tmpHeights[i];
        }
    }

    private void initPath() {
        tmpCount = 1;
        // A single 14-pixel box centred on the position.
        widths[0] = MathUtil.toFixed(14);
        frameHeight[0] = MathUtil.toFixed(14);
        cellXs[0] = MathUtil.sub(posX, widths[0] >> 1);
        cellYs[0] = MathUtil.sub(posY, frameHeight[0] >> 1);
    }

    /**
     * Reinitializes this unit with the given type, position, effect and flags.
     */
    public final void reinit(byte kind, int x, int y, int effectId, int flagBits, int stat7, int stat6, int health, int groupId) {
        state[0] = kind;
        // Health is cut to a byte before it is widened, so it must lie within -128..127. A value
        // of 200 would become -56.
        stats[1] = (short) (byte) health;
        state[14] = (byte) effectId;
        posX = MathUtil.toFixed(x);
        posY = MathUtil.toFixed(y);
        flags = flagBits;
        // Current health starts at the maximum held in stats[1].
        stats[0] = stats[1];
        state[2] = (byte) groupId;
        if ((flagBits & 3) == 2) {
            state[16] = -1;
        } else if (state[2] >= 0) {
            state[16] = 0;
        }
        stats[7] = (short) stat7;
        stats[6] = (short) stat6;
        if ((this.flags & 3) == 3) {
            if (state[2] >= 0) {
                setupGroup();
            }

            initSprite();
            sprite.setAnimation(0, -1);
            refreshState();
        } else if (effectId == 42) {
            // 536875008 includes bit 536870912, so effect 42 also takes the image-20 branch below.
            flags |= 536875008;
            variant = 0;

            state[14] = 0;
        } else if (effectId == 31) {
            flags |= 32;
            variant = 0;
            state[14] = 0;
        } else if (effectId == 43) {
            flags |= 131072;
            variant = 0;
            state[14] = 0;
        } else {
            applyModifier(effectId);
        }


        // Both branches set the image on sprite, so sprite must already exist at this point.
        if ((flags & 536870912) == 536870912) {
            state[3] = 0;

            state[8] = (11);
            sprite.setImage(Game.images[20]);
            heading = 20;
            setAction(this, 0, state[1], -1);
        } else if ((flags & 131072) == 131072) {
            state[3] = 0;
            state[8] = (11);
            sprite.setImage(Game.images[21]);
            heading = 21;
            setAction(this, 0, state[1], -1);
        }

        // Type 4 restarts at action 0 with no ammo instead of starting a behaviour.
        if (kind != 4) {
            startBehavior();
        } else {
            ammoCount = 0;
            setAction(this, ammoCount, state[1], -1);

        }
        // Altitude comes from the tile under the unit with the top three bits (0xe0) cleared, as
        // for type 7 in initAnimated.
        altitude = (Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY))) & ~0xe0);
        updateBounds(this);

    }
}
