/**
 * Units form a doubly linked list from firstUnit through next/previous. posX, posY and similar
 * fields hold fixed-point values from MathUtil.toFixed and are turned into pixels with fromFixed.
 * stats[0] is compared against a percentage of stats[1], and state[18] is -1 whenever no extra
 * sprite slot is held.
 */
final class Unit {
    public static final int[] baseTemplate = {34, 96, 0, 0, 3};
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Unit target;
    public int variant;
    static int[] tempCoords = new int[4];
    Unit next;
    Unit previous;
    static Unit firstUnit;
    static Unit lastUnit;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    int[] bounds;
    public int spriteId;
    public int variant2;
    public Sprite sprite;
    public Unit target2;
    public int mark;
    public short ammoCount;
    public int phase;
    public int points;
    public int quantity;
    public int rank;
    public int strength;
    public int timer;
    public static int selectedIndex = -1;
    public int cooldown;
    public static short[] frameTable;
    public int savedX;
    public int savedY;
    public static int spawnCounter = 0;
    static final int[] tempRect = new int[4];
    public static int baseOffset = MathUtil.toFixed(22);
    public int orderCode;
    static int[] tempPair = new int[2];
    static Unit activeUnit = null;
    static int spareCounter;
    static Unit abandonedUnit;
    public static short[][] attackRange;
    int tableRow = 3;
    int idleTicks = 0;
    static boolean allowPlacement;
    boolean frozen = false;
    int animTick = 0;
    boolean flipped;
    int damageTaken;
    int healAmount;
    public boolean canAttack2;
    public int savedAltitude = -1;
    public int attackCount;
    public int goalIndex = -1;
    int holdTime;
    boolean isRetreating = false;
    int idleTime = 0;
    int idleVariant;
    public boolean summoned = false;
    public int killCount = 0;
    public int weight;
    public int armor;
    int damageTimer = 0;
    int deathTimer = 0;
    int cargo;
    int reach;
    public int alertLevel;
    public int attitude;
    int anchorX;
    int anchorY;
    static int aiState;
    public int actionArg;
    public int targetIndex;
    public int chaseTime;
    boolean dead2;
    int buildTime;
    int inputDelay;
    int baseCost;
    int routeIndex;
    int waveCount;
    static int sharedTimer;
    static int sharedState;
    static int sharedMode;
    int checkCount = 0;
    static int farDistance = MathUtil.toFixed(340);
    static int nearDistance = MathUtil.toFixed(180);
    public static byte[] directionTable = new byte[6];
    public int facing;
    int baseHeading;
    int markY;
    int cooldownLeft;
    int burstCount2;
    public int freezeTicks;
    public int animIndex;
    public static int gameSpeed;
    public static int speedCode;
    public int[] cornerPoints;
    public int[] extraPoints;
    static int pointX1;
    static int pointY1;
    static int pointX2;
    int lastSpeed;
    int chargeTicks;
    public int controlMode;
    public int driftX;
    public int driftY;

    // --- Frame/animation driver ---

    // Purpose: Per-tick entry point: loads hitbox, updates frame, draws sprite and overlays.
    private void tick(boolean paused) {
        // Hitbox and frame updates are skipped only for the active unit while paused with a known
        // altitude.
        if (activeUnit != this || !paused || altitude == -1) {
            if (!dead2) loadHitbox();
            updateFrame2();
        }
        if (isTargetedByAction()) Game.targetHighlighted = true;

        sprite.context.setVariant(variant);

        // Own turn, currently selected
        if (activeUnit == this && paused && altitude != -1) {
            // Switches to the last variant, but only when more than one variant exists.
            int lastVariant = sprite.context.variantCount - 1;
            if (lastVariant > 0) sprite.context.setVariant(lastVariant);
        }

        sprite.draw();

        if ((flags & 0x20) == 0x20) drawSelection();

        // Draw the low-health overlay if health <= 25%
        if (this.stats[0] <= (25 * this.stats[1]) / 100 && this.stats[0] != -1) {
            DrawContext overlay = Game.drawContexts[55];
            overlay.drawFrame(
                MathUtil.graphics,
                sprite.frame - ammoCount,
                (MathUtil.ticks % overlay.frameCount(sprite.frame - ammoCount)),
                sprite.x, sprite.y, 0, 0,
                0);
        }

        if (isUnderCursor()) {
            DrawContext overlay = Game.drawContexts[47];
            overlay.drawFrame(
                MathUtil.graphics,
                0,
                (MathUtil.ticks % overlay.frameCount(0)),
                sprite.x, sprite.y, 0, 0,
                0);
        } else if (this.speed != 0) {
            // -1572865 is ~0x180000. Once the unit moves it loses the two bits that isUnderCursor
            // tests together with speed == 0.
            this.flags &= -1572865;
        }
    }

    private void drawSelection() {
        DrawContext ctx = Game.drawContexts[62];
        int xOff, yOff;
        // States 9, 20 and 14 animate the selection frame. Other states draw a fixed frame offset
        // by 16.
        if (state[6] == 9 || state[6] == 20 || state[6] == 14) {
            xOff = sprite.frame;
            yOff = (MathUtil.ticks % ctx.frameCount(sprite.frame));
        } else {
            xOff = sprite.frame + 16;
            yOff = 0;
        }
        ctx.drawFrame(MathUtil.graphics, xOff, yOff, sprite.x, sprite.y, 0, 0, 0);
    }

    // Purpose: Determines whether the action marker is shown over this unit.
    private boolean isUnderCursor() {
        return (Game.pendingAction != -1
                && (Game.actionType == 61 || Game.actionType == 9)
                && Game.actionTarget == this)
            || (state[0] == 2
                && (Game.actionType == 4 || Game.actionType == 62)
                && (Game.inputFlags & 0x2) == 0x2
                && Game.playerOnFoot
                && (flags & 0x800) == 0x800
                && (!Game.restrictedTargets || (Game.restrictedTargets && (flags & 0x4000) == 0x4000)))
            || ((flags & 0x180000) == 0x180000
                && speed == 0
                && Game.playerOnFoot);
    }

    // Purpose: Determines whether the view rectangle overlaps this unit while it is the action target.
    private boolean isTargetedByAction() {
        return Game.pendingAction != -1
            && Game.actionType == 58
            && Game.viewOffsetActive
            && Game.actionTarget == this
            && overlapsRect(
                MathUtil.toFixed(TileMap.scrollX(0) + Game.viewOffsetX),
                MathUtil.toFixed(TileMap.scrollY(0) + Game.viewOffsetY),
                MathUtil.toFixed(TileMap.scrollX(0) + Game.viewOffsetX + Game.viewWidth),
                MathUtil.toFixed(TileMap.scrollY(0) + Game.viewOffsetY + Game.viewHeight));
    }

    // --- Display refresh ---

    // Purpose: Draws the attack guide for the given unit from this unit's current frame.
    private void drawAttackHint(Unit target) {
        int cellType = Game.cellTypeAt(0, MathUtil.fromFixed(target.posX), MathUtil.fromFixed(target.posY));
        if ((cellType == 2 || cellType == 3 || Game.showAllHints)
                && target.speed > attackRange[target.tableRow][2]) {
            DrawContext ctx = target.sprite.context;

            int frameData = ctx.frameData(target.state[1], 0) & 0xff;
            int[] offsets = Game.frameOffsets(target.spriteId, frameData);

            int dx = 0, dy = 0;
            int dx2 = 0, dy2 = 0;

            if (!Config.lowDetail) {
                short idx = ctx.frameIndices[sprite.frame];
                int c1 = ctx.offsetX(idx);
                int c2 = ctx.offsetY(idx);

                // Frame flag bit 0x1 mirrors X and bit 0x2 mirrors Y, so the offset is subtracted
                // in the mirrored case. c1/c2 are still added.
                if (((ctx.frameFlags[idx] & 0x1) != 0x1)) {
                    dx = sprite.x + offsets[16] + c1;
                    dx2 = sprite.x + offsets[18] + c1;
                } else {
                    dx = sprite.x - offsets[16] + c1;
                    dx2 = sprite.x - offsets[18] + c1;
                }

                if (((ctx.frameFlags[idx] & 0x2) != 0x2)) {
                    dy = sprite.y + offsets[17] + c2;
                    dy2 = sprite.y + offsets[19] + c2;
                } else {
                    dy = sprite.y - offsets[17] + c2;
                    dy2 = sprite.y - offsets[19] + c2;
                }
            }

            if (!flipped
                    && target.state[1] != 4
                    && target.state[1] != 12) {
                if (cellType == 2) {
                    Game.drawContexts[61].setVariant(0x1);
                } else {
                    Game.drawContexts[61].setVariant(0x0);
                }

                Game.hintSprite.setAnimation(target.state[1] + 0xf, 1);

                Game.hintSprite.setPosition(dx, dy);
                Game.hintSprite.draw();
                Game.hintSprite.setPosition(dx2, dy2);
                Game.hintSprite.draw();

                // Advanced once after both copies are drawn, so the two hints share one frame.
                Game.hintSprite.advance(MathUtil.frameDelta);
            }
        }
    }

    // --- Player controls ---

    // Purpose: Processes per-tick player input keys for movement, turning and actions.
    private void handleInput() {
        if ((Game.scripted) && Game.scriptTimer > 0) return;
        if (dead2) return;
        if (this.inputDelay != 0) return;
        if (this.controlMode == 1) return;
        if (Game.inputLocked || Game.openMenu != -1) return;
        if (Game.pendingAction >= 0 && (Game.actionType == 20 || Game.actionType == 74)) return;

        // -5 is ~0x4. The bit is dropped once state[17] reaches 3.
        if (state[17] >= 3 && (flags & 0x4) == 0x4) flags &= -5;

        if (stats[0] < 0) {
            resetPosition();
            if (deathTimer > 0) {
                freeSprite(state[18]);
                state[18] = -1;
                state[12] = -1;
                enterState(7, null);
            }
            return;
        }

        if (Game.suspended) {
            if (Game.suspendPhase == 2) moveStep();
            return;
        }

        // allowPlacement is static. It is cleared every tick and set again only while moving
        // forward.
        this.allowPlacement = false;
        if ((MathUtil.pressedKey() != -1) && MathUtil.keyReleased(6)) {
            this.aiState = 0;
        }

        if (MathUtil.keyPressed(6)) {
            Game.player.state[1] = 0;
            // The keys and target2 are cleared only when the move succeeds.
            if (Game.player.tryMoveTo(Game.selectedUnit, true)) {
                MathUtil.clearKeys();
                Game.selectedUnit.target2 = null;
            }
            return;
        }

        processActions();

        if (state[3] == 4
                && !Game.scripted
                && (MathUtil.keyDown(11) || MathUtil.keyDown(5))) {
            if (Game.pendingAction == -1 || Game.targetLock == 0 || state[3] == 4) {
                state[3] = 4;
                target2 = null;
                target2 = findTarget(this, false);
                chaseTime = 0;
                if (target2 != null) {
                    tickAction();
                } else {
                    // -25 is ~0x18, which clears bits 0x10 and 0x8.
                    flags &= -25;
                }
            } else {
                flags &= -25;
            }
        } else {
            flags &= -25;
        }
        if (dead2) return;

        // Each key branch returns, so at most one of speed up, speed down or turn is handled per
        // tick. Forward/back and setSpeed2(0) run only when none of them fired.
        if (MathUtil.keyDown(4) || MathUtil.keyDown(12)) {
            if (speed != 0) {
                gameSpeed = 0;
                setSpeed2(0x1);
            }
            return;
        }
        if (MathUtil.keyDown(3) || MathUtil.keyDown(10)) {
            if (speed != 0) {
                gameSpeed = 0;
                setSpeed2(-1);
            }
            return;
        }
        if (MathUtil.keyPressed(7)) {
            if (speed != 0) chooseTurnLeft();
            return;
        }
        if (MathUtil.keyPressed(9)) {
            if (speed != 0) chooseTurnRight();
            return;
        }

        if (MathUtil.keyDown(0x1) || MathUtil.keyDown(8)) {
            gameSpeed = 0;
            if (!this.frozen) {
                // A stationary active unit publishes its guide points before its first step.
                if (this.speed == 0 && activeUnit == this) updateTargetTile(activeUnit);
                this.allowPlacement = true;
                stepAlong(0x1);
            }
        } else if (MathUtil.keyDown(0x2) || MathUtil.keyDown(14)) {
            gameSpeed = 0;
            if (!this.frozen) stepAlong(-1);
            // spareCounter counts time spent reversing with positive speed. It resets once neither
            // direction key is held.
            if (speed > 0) spareCounter += MathUtil.frameDelta;
        } else {
            this.frozen = false;
            spareCounter = 0;
        }
        setSpeed2(0);
    }

    // Purpose: Publishes the guide points for the given unit's current frame, seen from this unit's sprite.
    private void updateTargetTile(Unit activeUnit) {
        int cellType = Game.cellTypeAt(0, MathUtil.fromFixed(activeUnit.posX),
                MathUtil.fromFixed(activeUnit.posY));

        // Guide points are published only on cell types 0 and 1.
        if ((cellType == 0 || cellType == 1)) {
            DrawContext ctx = activeUnit.sprite.context;

            int frameData = ctx.frameData(activeUnit.state[1], 0) & 0xff;
            int[] offsets = Game.frameOffsets(activeUnit.spriteId, frameData);

            if (!Config.lowDetail) {
                short idx = ctx.frameIndices[sprite.frame];
                int c1 = ctx.offsetX(idx);
                int c2 = ctx.offsetY(idx);

                // Here the mirrored case subtracts both the offset and c1/c2.
                if (((ctx.frameFlags[idx] & 0x1) != 0x1)) {
                    Game.guideX1 = sprite.x + offsets[4] + c1;
                    Game.guideX2 = sprite.x + offsets[6] + c1;
                } else {
                    Game.guideX1 = sprite.x - offsets[4] - c1;
                    Game.guideX2 = sprite.x - offsets[6] - c1;
                }

                if (((ctx.frameFlags[idx] & 0x2) != 0x2)) {
                    Game.guideY1 = sprite.y + offsets[5] + c2;
                    Game.guideY2 = sprite.y + offsets[7] + c2;
                } else {
                    Game.guideY1 = sprite.y - offsets[5] - c2;
                    Game.guideY2 = sprite.y - offsets[7] - c2;
                }
            }

            Game.guideSprite.setAnimation(1, 1);
        }
    }

    // --- State machines ---

    // Purpose: Routes this unit to updateActive or one of the state handlers.
    private void updateState() {
        if (dead2) {
            updateActive();
            // A unit that stops being dead2 during updateActive and lacks flag 0x20 goes to state
            // 7.
            if (!dead2 && (flags & 0x20) != 0x20) {
                enterState(7, this);
            }
            return;
        }

        // Flag 0x200000 holds the unit in plain movement until cooldown reaches 0. The flag is
        // cleared at that point.
        if (((flags & 0x200000) != 0) && stats[0] > 0) {
            if (cooldown > 0) {
                cooldown--;
            }
            if (cooldown <= 0) {
                flags &= -0x200001;
                cooldown = 0;
            }
            moveStep();
            updateSprite();
            return;
        }

        if (!isInLeash()) {
            // Only units with facing -1 count against activeCount, and the count is clamped at 0.
            if (facing == -1 && --Game.activeCount < 0) {
                Game.activeCount = 0;
            }
            release();
            return;
        }

        if (stats[0] <= 0) {
            resetPosition();
            freeSprite(this.state[18]);
            state[18] = -1;
            state[12] = -1;
            enterState(7, null);
            return;
        }

        if (state[6] != 0 && (state[6] == 12 || state[2] < 0)) {
            updateBehavior2();
            return;
        }

        if (Game.stage >= 2 && (flags & 0x20) == 0x20) {
            setAction((byte) 9, Game.selectedUnit);
        } else if (state[15] != -1 && state[4] != -1) {
            refreshVisuals();
        } else {
            setAction((byte) 13, null);
        }
    }

    // --- State block: reset ---

    private void resetCombatState() {
        this.burstCount2 = 0;
        this.cooldownLeft = 0;
        this.markY = 0;
        this.baseHeading = this.heading;
        this.idleTicks = 0;
        this.animIndex = 0;
        this.freezeTicks = 0;
        this.lastSpeed = 0;
        this.chargeTicks = 0;
        // speedCode and gameSpeed are static, so resetting any unit clears them for all units.
        this.speedCode = 0;
        gameSpeed =0;
    }

    // Purpose: Stops the unit and clears its combat counters.
    public final void resetAll2() {
        this.speed = 0;
        this.velX = 0;
        this.velY = 0;
        resetCombatState();
    }

    // --- Main state dispatch ---

    // Purpose: Full per-tick active-unit handler: distance check, health decay, death,
    // input processing, movement and sprite update.
     private void updateActive() {
        if (this == Game.selectedUnit && state[2] == -1 && Game.suspended) return;

        // Distance from selected unit. Released if too far from selected.
        if (this != Game.selectedUnit
                && abandonedUnit != this
                && approxLength(
                    MathUtil.fromFixed(Game.selectedUnit.posX - this.posX),
                    MathUtil.fromFixed(Game.selectedUnit.posY - this.posY)) > TileMap.despawnDistance
                && (flags & 0x800) != 0x800) {
            release();
            return;
        }

        if (altitude == -1) {
            // Masking with ~0xe0 clears bits 5-7 of the tile info before it is stored as altitude.
            altitude =  Game.tileInfo(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & ~0xe0;
        }

        // Health decay while at or below 25%
        if (stats[0] > 0 && stats[0] <= (25 * stats[1]) / 100 && damageTimer > 1000) {
            damageTimer = 0;
            stats[0] -= 3;
        }

        if (state[18] >= 0) {
            syncSprite(state[18], this);
        }

        if (stats[0] <= 0) {
            freeSprite(this.state[18]);
            state[18] = -1;
            state[12] = -1;
            enterState(7, null);
            if (this.state[0] == 2) {
                Game.eventFlags |= 2;
            }
            return;
        }

        if (isOutOfRange2()) {
            if (damageTaken != -1) {
                // Clears the unit's spawnTable entry at offset 6 before the unit is released.
                Game.spawnTable[damageTaken][healAmount + 6] = 0;
            }
            release();
            return;
        }

        if (animTick > 0) animTick -= MathUtil.frameDelta;

        if (Game.suspended && Game.message == "") {
            if (this == activeUnit && Game.suspendPhase == 2) applyMovement();
            return;
        }

        if (altitude == -1) {
            altitude =  Game.tileInfo(0, TileMap.tileAt(0, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY))) & ~0xe0;
        }

        if (this == activeUnit) {
            updateWalking();
        } else {
            resetPosition();
        }

        if (dead2) {
            updatePosition();
        }

        updateSprite();
    }

    // Purpose: Processes player input (or a pending AI move), resets position,
    // keeps the unit inside the map and refreshes the view.
    private void updateWalking() {
        if (this.aiState == 2) {
            if (speed > 0) {
                stepAlong(-1);
            }
            else if (Game.player.tryMoveTo(this, true)) {
                aiState = 0;
            }
        } else {
            handleInput();
        }

        resetPosition();
        updateBounds(this);

        // Push the unit back inside the map when a corner point leaves it
        for(int corner = 0; corner < 4; corner++) {
            int cornerX = cornerPoints[corner * 2];
            int cornerY = cornerPoints[corner * 2 + 1];
            if (cornerX <= 0)
                posX -= MathUtil.toFixed(cornerX - 1);
            if (cornerY <= 0)
                posY -= MathUtil.toFixed(cornerY - 1);
            if (cornerX >= TileMap.pixelWidth(0))
                posX -= MathUtil.toFixed(cornerX - TileMap.pixelWidth(0) + 1);
            if (cornerY >= TileMap.pixelHeight(0))
                posY -= MathUtil.toFixed(cornerY - TileMap.pixelHeight(0) + 1);
        }

        Game.refreshView();
    }

    // Purpose: Returns true if this unit is far enough from the selected unit and not held in place.
    private boolean isOutOfRange2() {
        // A far unit is released when it has no timer (-1) or has moved off the whole-pixel
        // position recorded in its spawnTable entry. The bounds checks keep the spawnTable lookups
        // in range.
        return (approxLength(
            MathUtil.fromFixed(posX - Game.selectedUnit.posX),
            MathUtil.fromFixed(posY - Game.selectedUnit.posY)) > TileMap.despawnDistance
                && (timer == -1
                    || (damageTaken != -1
                        && damageTaken < Game.spawnTable.length
                        && Game.spawnTable[damageTaken] != null
                        && healAmount < Game.spawnTable[damageTaken].length
                        && (Game.spawnTable[damageTaken][healAmount + 0]
                            != MathUtil.fromFixed(posX)
                        ||
                        Game.spawnTable[damageTaken][healAmount + 1]
                            != MathUtil.fromFixed(posY))))
                && ((flags & 0x800) != 0x800
                    || Game.pendingAction == -1)
                && (facing == -1 || Game.stage != 5)
                && this != abandonedUnit)
            ? true : false;
    }

    // --- Damage and death ---

    // Purpose: Applies damage to this unit; marks it for death if health reaches zero.
    public final void takeDamage(int dmg) {
        if (Game.scripted) return;

        // Damage is scaled by damageScale only while action 41 targets this unit.
        boolean flag = Game.pendingAction >= 0 && Game.actionType == 41 && this == Game.actionTarget;

        if (flag) {
            dmg = MathUtil.fromFixed(dmg * Game.damageScale);
        }

        // damageTable[tableRow][7] acts as a percentage. The division by 100 happens on the
        // fixed-point value, so only fromFixed drops the fraction.
        int damage = MathUtil.fromFixed(MathUtil.toFixed(dmg * damageTable[this.tableRow][7]) / 100);

        // At or below a quarter of max health, with state[0] == 2, only 30% of the damage lands.
        // For example, 20 becomes 6.
        if (this.stats[0] <= ((stats[1] * 25) / 100) && state[0] == 2) damage = damage * 30 / 100;

        // damageTimer is reset only on the hit that takes health from positive to zero or below.
        if (stats[0] > 0 && stats[0] - damage <= 0) {
            damageTimer = 0;
        }

        stats[0] -= damage;

        if (this.stats[0] <= 0) {
            if (this == activeUnit) {
                Game.releaseControl();
            }

            stats[0] = 0;

            // The first lethal hit starts the death state with deathTimer at 0. Further hits while
            // state[12] >= 0 add damage*50 to it, so 6 damage adds 300.
            if (this.state[12] < 0) {
                state[12] = 0;
                deathTimer = 0;
            } else {
                deathTimer += damage * 50;
            }
        } else if (
            this.state[18] < 0
            && this.stats[0] <= (45 * this.stats[1]) / 100
        ) {
            this.state[18] = allocSprite(this);
        }

        if ((this.flags & 0x800) != 0
            && this.state[2] != 0
            && this.state[6] == 7
            && stats[0] < 20
        ) {
            for (int repeat = 0; repeat < 2; repeat++) {
                state[0] = 3;
                enterState(2, null);
            }
        }
    }

    // --- Misc / low-level helpers ---

    // Purpose: Hands control from this unit to the player unit and sends it off from this unit's position.
    private void kickOff(int targetX, int targetY) {
        if (Game.scripted) return;
        if (this != activeUnit) return;
        Game.playerOnFoot = true;
        Game.releaseControl();
        Game.startTimer(250);
        Unit player = Game.player;
        if (player != null) {
            Game.selectedUnit = player;
            activeUnit = null;
            player.savedX = (player.posX = posX);
            player.savedY = (player.posY = posY);
            player.savedAltitude = (player.altitude = altitude);
            player.setCommand(0);
            player.sprite.setPosition(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
            state[0] = 2;
            // The argument works out to 2*pos - target, so the target is mirrored through this
            // unit's position. For example, posX 100 and targetX 130 give 70, and the player leaps
            // away from the target.
            player.leapToward(-(targetX - posX) + posX, -(targetY - posY) + posY);
        }
        state[17] = 1;
        // abandonedUnit is exempt from the despawn checks in updateActive and isOutOfRange2, so
        // the vehicle just left stays in the world.
        abandonedUnit = this;
    }

    // Purpose: Sends off the unit waiting on this one, spawning a new one if none is found.
    private void dashTo(int dstX, int dstY) {
        if ((Game.scripted) && (flags & 0x800) == 0x800) return;

        Unit powerOrPlane = null;
        for (Unit p = Unit.firstUnit; p != null; p = p.next) {
            // Takes the first unit with state[0] == 4 and state[6] == 2 that targets this one. A
            // new unit is spawned only when none is found.
            if (p.state[0] == 4 && p.state[6] == 2) {
                if (p.target == this) {
                    powerOrPlane = p;
                    p.setAction((byte)0, null);
                    break;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }

        if (powerOrPlane == null) {
            powerOrPlane = Game.spawnUnit(posX, posY, (flags & 0x20) != 0, true, -1);
            powerOrPlane.summoned = true;

            if ((flags & 0x20) == 32) {
                powerOrPlane.setAction((byte)9, Game.selectedUnit);
            }
            Game.spawnedCount++;
        }
        powerOrPlane.sprite.setPosition(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
        powerOrPlane.altitude = altitude;

        // activeCount never drops below 0.
        if (--Game.activeCount < 0) {
            Game.activeCount = 0;
        }

        state[0] = 2;
        // Same mirroring as in kickOff: the summoned unit leaps to the point opposite dst, seen
        // from this unit.
        powerOrPlane.leapToward(-(dstX - posX) + posX, -(dstY - posY) + posY);
        state[17] = 1;
    }

    // Purpose: Turns the unit into a wreck: stops it, releases waiting units, switches to the explosion sprite and notifies the game.
    public final void die2() {
        if (this == Game.selectedUnit) Game.player.setCommand(0);

        if (Game.pendingAction >= 0
                && ((flags & 0x800000) == 0x800000 || (flags & 0x4000) == 0x4000)) {
            Game.cancelAction();
        }

        // These clear flag bits 0x800000 and 0x800 (-0x800001 is ~0x800000, -0x801 is ~0x800).
        flags &= -0x800001;
        flags &= -0x801;

        // Forces state[1] to be even (5 becomes 4), so the wreck animation index below depends
        // only on state[1] / 2.
        if ((state[1] & 1) == 1) state[1] = (byte)(state[1] - 1);

        // Units waiting on this one (state[6] == 2, target == this) are sent back to the selected
        // unit.
        if (state[0] == 3) {
            for (Unit other = Unit.firstUnit; other != null; other = other.next) {
                if (other.state[6] == 2 && other.target == this) {
                    other.tryMoveTo(this, false);
                    other.setAction(other.state[7], Game.selectedUnit);
                }
            }
        }

        state[12] = 0;
        sprite.reset();

        sprite.setContext(Game.drawContexts[55]);
        // For example, state[1] 4 selects animation 18.
        int ski = 16 + (state[1] >> 1);
        sprite.setAnimation(ski, 0x1);

        damageTimer = 0;
        deathTimer = 0;
        state[0] = 6;
        baseCost = 0;
        this.stats[0] = 0;
        velX = 0;
        velY = 0;
        speed = 0;

        this.flags = this.flags | 0x400;
        Game.notifyEvent(0x1, 0x5, true);
        speed = 0;
        deathTimer = 0;

        Game.alertNearby(this.posX, this.posY, 576);
        Game.spawnEffect(this.posX, this.posY, 25, 26666, this);
    }

    private void setSprite(DrawContext n, int frame) {
        render(n);
    }

    // Purpose: Initializes the unit from a template array; sets position, health, sprite and bounds.
    private void loadFromTemplate(int[] unitTemplate) {
        goalIndex = -1;
        waveCount = 0;
        routeIndex = -1;
        attackCount = 0;
        targetIndex = -1;
        chaseTime = 0;
        MathUtil.random(124, 165);
        canAttack2 = false;
        phase = 1;
        // spriteId and posX/posY are converted in place, so this must run only once per unit. A
        // second call would add 14 again and scale the position twice.
        spriteId += 14;
        posX = MathUtil.toFixed(this.posX);
        posY = MathUtil.toFixed(this.posY);

        this.stats[0] = 40; this.stats[0 + 1] = 40;
        // -4 is ~0x3, which clears flag bits 0 and 1.
        this.flags &= -4;

        if (unitTemplate[05] != -1) {
            sprite = new Sprite(Game.drawContexts[spriteId], MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
            sprite.setAnimation(unitTemplate[05], -1);
            setPose(this, 0x0, state[1], actionArg);
            syncFrame(sprite.frame, sprite.elapsed, false);
        } else {
            this.variant2 = unitTemplate[06];
            loadBounds(this.variant2);
        }

        // Hitbox top is 7 px above posY and height is 16 px, so the bottom is the top plus 16 px,
        // all in fixed point. bounds must already hold at least 6 entries.
        bounds[1] = this.posY - MathUtil.toFixed(0x7);
        bounds[5] = MathUtil.toFixed(0x10);
        bounds[3] = bounds[1] + bounds[5];

        this.ammoCount = 0;
        state[6] = 0;

        initPath();
        this.canAttack2 = false;
        state[2] = -1;
    }

    // Purpose: Draws the unit sprite each game tick, updating its animation.
    private void drawSprite3() {
        if (sprite == null) {
            drawFallback();
            return;
        }

        if (state[0] == 4
                || (state[0] == 6
                    && (flags & 0x3) == 0x1)
        ) {
            animateWreck();
        }

        // Screen position is the map pixel minus scroll, and also minus the view offset when one
        // is active.
        if (Game.viewOffsetActive) {
            sprite.setPosition(
                MathUtil.fromFixed(posX) - TileMap.scrollX(0) - Game.viewOffsetX,
                MathUtil.fromFixed(posY) - TileMap.scrollY(0) - Game.viewOffsetY);
        } else {
            sprite.setPosition(
                MathUtil.fromFixed(posX) - TileMap.scrollX(0),
                MathUtil.fromFixed(posY) - TileMap.scrollY(0));
        }

        if (state[0] == 5 && speed2 == 1) {
            animateMove();
        }

        // Below 40 idle ticks, state 5 with speed2 1 draws only for idleVariant 0.
        if (state[0] == 5 && speed2 == 1 && idleTime < 40) {
            if (idleVariant == 0) sprite.draw();
        } else {
            animate();
        }

        // The idle animation is re-picked only when the unit lies outside the view radius plus
        // margin.
        if (idleTime >= 50
            && approxDistanceTo(Game.selectedUnit) + MathUtil.toFixed(TileMap.margin(0)) > MathUtil.toFixed(Game.viewRadius)
        ) {
            isRetreating = false;
            idleTime = 0;
            idleVariant = MathUtil.random(0, 2);
            sprite.setAnimation(0x3 + MathUtil.random(0, 0x2), -1);
        }

        if (state[0] == 6 && (flags & 0x1) == 0x1) {
            render(sprite.context);
        }
    }

    // Purpose: Renders the unit directly from its DrawContext when no Sprite is available.
    private void drawFallback() {
        if (Game.viewOffsetActive) {
            int ox = MathUtil.fromFixed(posX) - TileMap.scrollX(0) - Game.viewOffsetX;
            int oy = MathUtil.fromFixed(posY) - TileMap.scrollY(0) - Game.viewOffsetY;
            Game.drawContexts[spriteId].drawTile(Game.offsetGraphics, variant2, ox, oy, flags);
            if (state[0] == 5 && (speed2 == 2 || speed2 == 5)) return;
        } else {
            int ox = MathUtil.fromFixed(posX) - TileMap.scrollX(0);
            int oy = MathUtil.fromFixed(posY) - TileMap.scrollY(0);
            Game.drawContexts[spriteId].drawTile(MathUtil.graphics, variant2, ox, oy, flags);
        }
    }
}
