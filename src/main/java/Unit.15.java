/**
 * Units form a list through next, starting at firstUnit; updateEffects walks it. The static fields
 * are shared by every unit.
 */
final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};

    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;

    // 1:向き(0:EAST,1:NORTH,2:WEST,3:SOUTH)
    final byte[] state = new byte[19];

    final short[] stats = new short[10];

    static int[] pools = new int[4];

    static int[] activeIds = new int[9];

    Unit next; // リンクリスト次要素

    Unit prevUnit;

    static Unit firstUnit; // リンクリスト先頭要素

    static Unit current;
    public int posX;

    public int posY;

    public int spriteId;

    public int variant2;

    public Sprite sprite;

    public Unit target2;

    public int pathStep2;

    public int[] clickPosition;

    public int[] frameHeight;

    public int attackPower2;

    public int attack;

    public static int lastSelected = -1;

    public static short[] DIR_OFFSETS;

    public static Unit secondTarget = null;

    static int[] lastInputs = new int[3];

    static int[] gradient = new int[2];

    int animTick = 0;

    public int actionPhase = 0;

    public int moveCount;

    int idleTicks2 = 0;

    public int pathCounter;

    public static int mode = 0;

    public int actionParam;

    public int actionArg;

    public int auxC;

    public static boolean diagonalLock = false;

    int trailIndex = 0;

    // 4要素ずつ: x, y, 時刻, 向き(0/4)
    public long[] masks = new long[24];

    int frameDelay;

    /**
     * -1 means no turn chosen; otherwise it holds an even turn code from 0 to 14.
     */
    public static int lastMenuChoice = -1;

    public static int lastTargetChoice = -1;

    int startX;

    int startY;

    int goalX;

    int goalY;

    int moveTick;

    int moveFrames = 8;

    int approachX;

    int approachY;

    int approachTick;

    int holdTicks;

    int effectTimer;

    int effectFrame;

    int approachState;

    /**
     * Adds to dir without clearing it, so callers zero it first. Facing codes are 0 east, 1 north,
     * 2 west, 3 south.
     */
    private void readDirectionKeys(int[] dir) {
        if (Util.keyHeld(3) || Util.keyHeld(10)) {
            dir[0] = -1;
            state[1] = 2;
        }
        // Later checks win: right overrides left and down overrides up, for both the axis and the
        // facing.
        if (Util.keyHeld(4) || Util.keyHeld(12)) {
            dir[0] = 1;
            state[1] = 0;
        }
        if (Util.keyHeld(1) || Util.keyHeld(8)) {
            dir[1] = -1;
            state[1] = 1;
        }
        if (Util.keyHeld(2) || Util.keyHeld(14)) {
            dir[1] = 1;
            state[1] = 3;
        }

        // Diagonal keys are checked after the four straight ones and override them.
        if (Util.keyHeld(7)) {
            dir[0] = -1;
            dir[1] = -1;
            state[1] = 1;
        }
        if (Util.keyHeld(9)) {
            dir[0] = 1;
            dir[1] = -1;
            state[1] = 1;
        }
        if (Util.keyHeld(13)) {
            dir[0] = -1;
            dir[1] = 1;
            state[1] = 3;
        }
        if (Util.keyHeld(15)) {
            dir[0] = 1;
            dir[1] = 1;
            state[1] = 3;
        }
        // Second pass over the diagonal keys. On the first call of a diagonal (lock clear), the
        // facing set just above is turned horizontal; key 7 faces west. Once a previous call has
        // set the lock, the vertical facing stands.
        if (Util.keyHeld(7)) {
            dir[0] = -1;
            dir[1] = -1;
            if (!diagonalLock) {
                if (state[1] == 1) {
                    state[1] = 2;
                } else {
                    state[1] = 1;
                }
            }
        }
        if (Util.keyHeld(9)) {
            dir[0] = 1;
            dir[1] = -1;
            if (!diagonalLock) {
                if (state[1] == 1) {
                    state[1] = 0;
                } else {
                    state[1] = 1;
                }
            }
        }
        if (Util.keyHeld(13)) {
            dir[0] = -1;
            dir[1] = 1;
            if (!diagonalLock) {
                if (state[1] == 3) {
                    state[1] = 2;
                } else {
                    state[1] = 3;
                }
            }
        }
        if (Util.keyHeld(15)) {
            dir[0] = 1;
            dir[1] = 1;
            if (!diagonalLock) {
                if (state[1] == 3) {
                    state[1] = 0;
                } else {
                    state[1] = 3;
                }
            }
        }
        // Also true when two straight keys make a diagonal. The lock is static and shared by every
        // unit that reads keys.
        if (dir[0] != 0 && dir[1] != 0) {
            diagonalLock = true;
        } else {
            diagonalLock = false;
        }
    }

    /**
     * Clears dir and reads only the straight keys. Unlike readDirectionKeys, it neither changes
     * facing nor touches diagonalLock.
     */
    private static void readRawDirectionKeys(int[] dir) {
        dir[1] = 0;
        dir[0] = 0;
        if (Util.keyHeld(3) || Util.keyHeld(10)) {
            dir[0] = -1;
        }
        if (Util.keyHeld(4) || Util.keyHeld(12)) {
            dir[0] = 1;
        }
        if (Util.keyHeld(1) || Util.keyHeld(8)) {
            dir[1] = -1;
        }
        if (Util.keyHeld(2) || Util.keyHeld(14)) {
            dir[1] = 1;
        }
    }

    /**
     * Sets only the axis of the current facing and leaves the other untouched. Codes 4 and up set
     * nothing.
     */
    private void directionFromState(int[] dir) {
        if (state[1] == 2) {
            dir[0] = -1;
        }
        if (state[1] == 0) {
            dir[0] = 1;
        }
        if (state[1] == 1) {
            dir[1] = -1;
        }
        if (state[1] == 3) {
            dir[1] = 1;
        }
    }

    private void decideAction() {
        pathStep2 = 0;
        lastMenuChoice = -1;
        flags &= ~0x18;
        gradient[0] = 0;
        gradient[1] = 0;

        readDirectionKeys(gradient);

        // Key 6 is checked first, so it wins over attack and movement in the same call.
        if (Util.keyPressed(6) && !Game.inputLocked) {
            setAction(11);
            return;
        }

        // An approach needs state[3] 0 and does not start while event 27, 58 or 37 is pending.
        if ((Util.keyPressed(11) || Util.keyPressed(5)) && state[3] == 0
                && (Game.pendingEvent == -1 || Game.eventType != 27 && Game.eventType != 58 && Game.eventType != 37)) {
            target2 = findTarget(this, false);
            setAction(7);
            beginApproach();
            return;
        }

        // There is no return after handleCombat, so idle handling, refresh and trackTarget still
        // run in the same call.
        if ((Util.keyPressed(11) || Util.keyPressed(5)) && gradient[0] == 0 && gradient[1] == 0) {
            handleCombat();
        }

        if (gradient[0] == 0 && gradient[1] == 0) {
            idleAction();
        } else {
            actionParam = 167;
            actionArg = -1;
            moveBy(gradient[0], gradient[1]);
            // After moveBy, the move request targets the unit's own cell with zero direction.
            Game.requestMove(Util.toCell(this.posX), Util.toCell(this.posY), 0, 0);

        }
        refresh();
        trackTarget(Game.playerUnit);
    }

    private void handleCombat() {
        {
            // Types 8, 9 and 10 map straight to the action of the same number with pose 0 and skip
            // the target search.
            if (state[3] == 8) {
                setAction(8);
                setPose(this, 0, state[1], -1);
                return;
            } else if (state[3] == 9) {
                setAction(9);
                setPose(this, 0, state[1], -1);
                return;
            } else if (state[3] == 10) {
                setAction(10);
                setPose(this, 0, state[1], -1);
                return;
            }

            target2 = findTarget(this, false);
            // secondTarget is static and only reassigned for types 3 and 5. For other types it
            // keeps whatever it held before.
            if (target2 != null && (state[3] == 3 || state[3] == 5)) {
                secondTarget = findTarget(this, true);
            }
            if (target2 != null) {
                target2.resetDrawOffset();
            }

            if (secondTarget != null) {
                secondTarget.resetDrawOffset();
            }

            if (state[3] != 0) {
                if (target2 != null || Game.pendingEvent > 0 && (Game.eventType == 41 || Game.eventType == 1)) {
                    setAction(5);
                } else {
                    setAction(4);
                }
            }
        }
    }

    private void idleAction() {
        if (actionParam != 0 && actionParam != 0) {
            actionArg = -1;
            actionParam = 0;
            // When bit 0 of Util.flags is clear, the reset leaves actionArg at 1 rather than -1.
            if ((Util.flags & 1) == 0) {
                actionParam = 0;
                actionArg = 1;
            }
        }
        if (actionParam == 0 && sprite.isFinished()) {
            actionArg = -1;
            actionParam = 0;
        }
        // Idling always drops speed and path progress.
        pathCounter = -1;
        speed = 0;
    }

    private void trackTarget(Unit unit) {
        DrawContext drawContext = unit.sprite.context;
        if (unit.sprite.animId == -1 || unit.sprite.frameIndex == -1) {
            return;
        }
        int frame = drawContext.frameOf(unit.sprite.animId, unit.sprite.frameIndex);
        int[] frameOffsets = Game.lookupFrames(unit.spriteId, frame);
        // Trail entries and the cursor position are recorded once per animation frame change, not
        // once per call.
        if (frameDelay != frame) {
            if (frameOffsets != null && drawContext == Game.sprites[18]
                    && (Game.cellType(0, Util.toCell(unit.posX), Util.toCell(unit.posY)) == 2
                            || Game.cellType(0, Util.toCell(unit.posX), Util.toCell(unit.posY)) == 3
                            || Game.cursorOnTarget)) {
                if (Game.cellType(0, Util.toCell(unit.posX), Util.toCell(unit.posY)) == 2) {
                    for (int k = 0; k < 24; k += 4) {
                        // A zero timestamp marks a free slot. Live timestamps are pushed one
                        // millisecond later for each new entry.
                        if (masks[k + 2] != 0) {
                            masks[k + 2] += 1;
                        }
                    }
                    masks[trailIndex++] = Util.toCell(unit.posX + Util.scaleOffset(frameOffsets[0]));
                    masks[trailIndex++] = Util.toCell(unit.posY + Util.scaleOffset(frameOffsets[1]));
                    masks[trailIndex++] = System.currentTimeMillis(); // 時刻
                    if (unit.state[1] == 1 || unit.state[1] == 3) {
                        masks[trailIndex++] = 4;
                    } else {
                        masks[trailIndex++] = 0;
                    }
                    // Writes advance by 4, so after the slot at 20 to 23 the index reaches 24 and
                    // wraps to 0. The six slots are reused in write order.
                    if (trailIndex >= 23) {
                        trailIndex = 0;
                    }
                }
                if (unit == Game.playerUnit && (Game.cellType(0, Util.toCell(unit.posX), Util.toCell(unit.posY)) == 3
                        || Game.cursorOnTarget)) {
                    Game.widths[0] = Util.toCell(unit.posX + Util.scaleOffset(frameOffsets[0]));
                    Game.widths[1] = Util.toCell(unit.posY + Util.scaleOffset(frameOffsets[1]));
                }
            }
            frameDelay = frame;
        }
        // 7秒経過したスロットを空ける
        for (int k = 0; k < 24; k += 4) {
            // Runs on every call, not only on frame changes, so slots are freed even while the
            // animation holds a frame. A free slot's zero stays zero.
            if (System.currentTimeMillis() - masks[k + 2] >= 7000) {
                masks[k + 2] = 0;
            }
        }
        return;
    }


    public static void updateEffects() {
        for (Unit unit = Unit.firstUnit; unit != null; unit = unit.next) {
            if (((unit.state[0] == 4) || unit.state[0] == 1) && (unit.state[6] != 43
                    && unit.state[6] != 42 && unit.state[6] != 2)) {
                if (unit == Game.playerUnit && Game.widths[0] != 0 && Game.widths[1] != 0 && !Game.isBusy()) {
                    Game.sprites[61].setVisible(0);
                    if (unit.state[1] == 2) {
                        Game.cursorSprite.setFrame(10, 1);
                    } else if (unit.state[1] == 0) {
                        Game.cursorSprite.setFrame(9, 1);
                    } else {
                        Game.cursorSprite.setFrame(11, 1);
                    }
                    Game.cursorSprite.moveTo(Game.widths[0] - MapView.offsetX(0),
                            Game.widths[1] - MapView.offsetY(0));
                    Game.cursorSprite.draw();
                    Game.cursorSprite.setPalette(Util.PALETTE);
                    if (Game.cursorSprite.isFinished()) {
                        // Zero in either widths entry means no cursor to show, so clearing both
                        // stops it after one full animation.
                        Game.widths[0] = 0;
                        Game.widths[1] = 0;
                    }
                }
                for (int slot = 0; slot < 24; slot += 4) {
                    if (unit.masks[slot + 2] != 0) {
                        long elapsed;
                        // The direction field becomes a draw frame: 0 to 3 for horizontal entries
                        // and 4 to 7 for vertical ones. It steps with age at 1400, 1750, 2333 and
                        // 3500 ms, so a vertical entry 2000 ms old draws frame 6. Past 3500 ms the
                        // last frame stays until the 7000 ms cleanup in trackTarget frees the
                        // slot.
                        if ((elapsed = System.currentTimeMillis() - unit.masks[slot + 2]) <= 1400L) {
                            // Comparing with 4 keeps the horizontal/vertical split even after the
                            // field has been overwritten with a frame number.
                            if (unit.masks[slot + 3] >= 4) {
                                unit.masks[slot + 3] = 4;
                            } else {
                                unit.masks[slot + 3] = 0;
                            }
                        } else if (elapsed <= 1750L) {
                            if (unit.masks[slot + 3] >= 4) {
                                unit.masks[slot + 3] = 5;
                            } else {
                                unit.masks[slot + 3] = 1;
                            }
                        } else if (elapsed <= 2333L) {
                            if (unit.masks[slot + 3] >= 4) {
                                unit.masks[slot + 3] = 6;
                            } else {
                                unit.masks[slot + 3] = 2;
                            }
                        } else if (elapsed <= 3500L) {
                            if (unit.masks[slot + 3] >= 4) {
                                unit.masks[slot + 3] = 7;
                            } else {
                                unit.masks[slot + 3] = 3;
                            }
                        }
                        // Drawn only when strictly inside the view and the cell lacks flag 0x40.
                        if (unit.masks[slot + 1] - MapView.offsetY(0) > 0 && unit.masks[slot + 1] - MapView.offsetY(0) < Game.viewHeight
                                && unit.masks[slot] - MapView.offsetX(0) > 0
                                && unit.masks[slot] - MapView.offsetX(0) < Game.viewWidth && (Game.cellFlags(0, MapView.cellIndex(0,
                                        (int) unit.masks[slot], (int) unit.masks[slot + 1])) & 0x40) == 0) {
                            Game.sprites[70].drawAt(Util.EFFECT_LAYER, (int) unit.masks[slot + 3],
                                    (int) unit.masks[slot] - MapView.offsetX(0), (int) unit.masks[slot + 1] - MapView.offsetY(0), 0);
                        }
                    }
                }
            }
        }
    }

    private void handleMovement() {
        if (state[3] == 0 || state[3] >= 8) {
            setAction(0);
        } else {
            if (Util.keyReleased(11) || Util.keyReleased(5)) {
                flags &= ~0x18;
            }
            if (Util.keyHeld(11) || Util.keyHeld(5)) {
                handleTargetAttack();
            }

            if (Util.keyPressed(6)) {
                target2 = null;
                setAction(11);
            } else {
                if (Util.keyHeld(3) || Util.keyHeld(10) || Util.keyHeld(4)
                        || Util.keyHeld(12) || Util.keyHeld(1) || Util.keyHeld(8)
                        || Util.keyHeld(2) || Util.keyHeld(14)) {
                    // Pressing a direction falls back to action 0, yet the ranged or waiting step
                    // below still runs in this call.
                    setAction(0);
                }
                if (Util.keyHeld(11) || Util.keyHeld(5)) {
                    handleRanged();
                } else {
                    handleWaiting();
                }
            }
        }
    }

    private void handleTargetAttack() {
        target2 = findTarget(this, false);
        if (target2 != null) {
            target2.resetDrawOffset();
        }
        if (target2 != null && (state[3] == 3 || state[3] == 5)) {
            secondTarget = findTarget(this, true);
            if (secondTarget != null) {
                secondTarget.resetDrawOffset();
            }
        }
        if (target2 != null) {
            // A target in state 6, or with stats[0] at or below zero, stays in target2 but does
            // not start action 5.
            if (target2.state[0] == 6) {
                return;
            }
            if (target2.stats[0] <= 0) {
                return;
            }
            setAction(5);
        }
    }

    private void handleRanged() {
        // Keeps the attack pose for 30 more handleWaiting calls after the fire key is released.
        lastTargetChoice = 30;
        if (lastMenuChoice != -1) {
            setAttackPriority();
            tickAction();

            actionParam = 35;
            int base = state[1] * 4;
            if (state[1] >= 4) {
                base = state[1];
            }
            // Turn codes run counterclockwise from east in steps of 2, and base is the facing's
            // code (east 0, north 4, west 8, south 12). An equal code keeps 35. One or two steps
            // counterclockwise gives 67, the target to the left. Anything else gives 51, to the
            // right; facing east with choice 14 gives 14 - 0 > 2, so 51.
            if (lastMenuChoice - base > 2) {
                actionParam = 51;
            } else if (lastMenuChoice > base) {
                actionParam = 67;
            } else if (lastMenuChoice != base) {
                actionParam = 51;
            }
            actionParam += (state[3] - 1) * 2;
            if (this == Game.playerUnit) {
                if (Game.cameraLocked || idleTicks2 < Game.statValue(state[3], 4) / 2 && state[3] != 4 && state[3] != 5
                        && state[3] != 3 || mode == 8) {
                    actionParam--;
                }
            }
            setPose(this, actionParam, state[1], actionArg);
            moveToward(lastMenuChoice);
        } else {
            setAttackPriority();
            tickAction();
            int turn = state[1];
            if (state[1] < 4) {
                turn *= 4;
            }
            moveToward(turn);
        }
        syncCamera();
    }

    private void handleWaiting() {
        if (lastTargetChoice > 0) {
            // Forcing cameraLocked makes setAttackPriority pick the lowered pose for the player
            // while the attack pose lingers. The saved value is restored, so the lock itself is
            // left as it was.
            boolean flag = Game.cameraLocked;
            Game.cameraLocked = true;
            setAttackPriority();
            Game.cameraLocked = flag;
            setPose(this, actionParam, state[1], actionArg);
            lastTargetChoice--;
        } else {
            actionArg = -1;
            setPose(this, 0, state[1], actionArg);
        }
        Game.clickDy = 0;
        Game.clickDx = 0;
        if (lastMenuChoice != -1) {
            moveToward(lastMenuChoice);
            syncCamera();
        }
    }

    private void moveToward(int turn) {
        int tx = Util.toCell(this.posX);
        int ty = Util.toCell(this.posY);
        int dirX = 0;
        int dirY = 0;
        int halfW = Util.tileWidth() / 3;
        int halfH = Util.tileHeight() / 4;
        int cellDist = 0;
        int extra = 0;
        Game.pathBlocked = false;
        if (target2 == null) {
            // Each sector covers two turn codes: 0 is right, then counterclockwise up to 7,
            // down-right.
            int sector = turn / 2;

            switch (sector) {
                case 0: {
                    // 右
                    tx += halfW;
                    dirX = 1;
                    break;
                }
                case 1: {
                    // 右上
                    tx += halfW;
                    ty -= halfH;
                    dirX = 1;
                    dirY = -1;
                    break;
                }
                case 2: {
                    // 上
                    ty -= halfW;
                    dirY = -1;
                    break;
                }

                case 3: {
                    // 左上
                    tx -= halfW;
                    ty -= halfH;
                    dirX = -1;
                    dirY = -1;
                    break;
                }
                case 4: {
                    // 左
                    tx -= halfW;
                    dirX = -1;
                    break;
                }
                case 5: {
                    // 左下
                    tx -= halfW;
                    ty += halfH;
                    dirX = -1;
                    dirY = 1;
                    break;
                }
                case 6: {
                    // 下
                    ty += halfH;
                    dirY = 1;
                    break;
                }
                case 7: {
                    // 右下
                    tx += halfW;
                    ty += halfH;
                    dirX = 1;
                    dirY = 1;
                    break;
                }
            }
        } else {
            // With a target, the turn argument is ignored.
            int dx = target2.posX - this.posX;
            int dy = target2.posY - this.posY;
            // An unreachable target sets pathBlocked and still issues a move to the unit's own
            // cell with no direction.
            if (!Game.canReach(target2)) {
                // 到達できない
                Game.pathBlocked = true;
                Game.requestMove(Util.toCell(this.posX), Util.toCell(this.posY), 0, 0);
                return;
            }
            cellDist = relativeDir(target2.posX, target2.posY);
            // The step grows with toCell of the offset and is capped at tileWidth / 3 (tileHeight
            // / 4 for y).
            int stepDX = Util.tileWidth() / 3 < Util.abs(2 * Util.toCell(dx) * halfW / Util.tileWidth()) ? Util.tileWidth() / 3
                    : Util.abs(2 * Util.toCell(dx) * halfW / Util.tileWidth());
            int stepDY = Util.tileHeight() / 4 < Util.abs(2 * Util.toCell(dy) * halfH / Util.tileHeight()) ? Util.tileHeight() / 4
                    : Util.abs(2 * Util.toCell(dy) * halfH / Util.tileHeight());
            int band;
            // The relativeDir value is bucketed: 3 to 6 selects band 1 (up), 7 to 10 band 2
            // (left), 11 to 14 band 3 (down), and everything else band 0 (right).
            if (cellDist <= 6 && cellDist > 2) {
                band = 1;
            } else if (cellDist <= 10 && cellDist > 6) {
                band = 2;
            } else if (cellDist <= 14 && cellDist > 10) {
                band = 3;
            } else {
                band = 0;
            }
            switch (band) {
                case 0: {
                    // 右
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        // 右移動のみ
                        tx += stepDX;
                        dirX = 1;
                        // lastMenuChoice gets the matching turn code, so handleRanged and
                        // handleWaiting keep steering that way.
                        lastMenuChoice = 0;
                    } else if (dy < 0) {
                        // 右移動左旋回
                        tx += stepDX;
                        ty -= stepDY;
                        dirX = 1;
                        dirY = -1;
                        lastMenuChoice = 2;
                    } else {
                        tx += stepDX;
                        ty += stepDY;
                        dirX = 1;
                        dirY = 1;
                        lastMenuChoice = 14;
                    }
                    break;
                }
                case 1: {
                    // 上
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        // 上移動のみ
                        ty -= stepDY;
                        dirY = -1;
                        lastMenuChoice = 4;
                    } else if (dx > 0) {
                        // 右旋回
                        tx += stepDX;
                        ty -= stepDY;
                        dirX = 1;
                        dirY = -1;
                        lastMenuChoice = 2;
                    } else {
                        // 左旋回
                        tx -= stepDX;
                        ty -= stepDY;
                        dirX = -1;
                        dirY = -1;
                        lastMenuChoice = 6;
                    }
                    break;
                }
                case 2: {
                    // 左
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        // 左移動のみ
                        tx -= stepDX;
                        dirX = -1;
                        lastMenuChoice = 8;
                    } else if (dy < 0) {
                        tx -= stepDX;
                        ty -= stepDY;
                        dirX = -1;
                        dirY = -1;
                        lastMenuChoice = 6;
                    } else {
                        tx -= stepDX;
                        ty += stepDY;
                        dirX = -1;
                        dirY = 1;
                        lastMenuChoice = 10;
                    }
                    break;
                }
                case 3: {
                    // 下
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        // 下移動のみ
                        ty += stepDY;
                        dirY = 1;
                        lastMenuChoice = 12;
                    } else if (dx > 0) {
                        tx += stepDX;
                        ty += stepDY;
                        dirX = 1;
                        dirY = 1;
                        lastMenuChoice = 14;
                    } else {
                        tx -= stepDX;
                        ty += stepDY;
                        dirX = -1;
                        dirY = 1;
                        lastMenuChoice = 10;
                    }
                    break;
                }
            }
        }
        Game.requestMove(tx, ty, dirX, dirY);
        Game.refreshView();
    }

    private void setAttackPriorityAlt() {
        actionParam = 35;
        if (target2 != null) {
            int dx = target2.posX - this.posX;
            int dy = target2.posY - this.posY;

            switch (state[1]) {
                case 0: {
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        actionParam = 83;
                    } else if (dy > 0) {
                        actionParam = 91;
                    } else {
                        actionParam = 99;
                    }
                    break;
                }
                case 1: {
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        actionParam = 83;
                    } else if (dx > 0) {
                        actionParam = 91;
                    } else {
                        actionParam = 99;
                    }
                    break;
                }
                case 2: {
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        actionParam = 83;
                        break;
                    } else if (dy > 0) {
                        actionParam = 99;
                    } else {
                        actionParam = 91;
                    }
                    break;
                }
                case 3: {
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        actionParam = 83;
                    } else if (dx > 0) {
                        actionParam = 99;
                    } else {
                        actionParam = 91;
                    }
                    break;
                }

            }
        }
        // Here types 4 and 5 share an offset, and types 1 to 3 and 8 and up add nothing.
        if (state[3] == 4 || state[3] == 5) {
            actionParam += 2;
        } else if (state[3] == 6) {
            actionParam += 4;
        } else if (state[3] == 7) {
            actionParam += 6;
        }
    }

    private void setAttackPriority() {
        // The alternate table uses 83/91/99 in place of 35/51/67 and has its own type offsets.
        if (state[0] == 4 && state[14] != 0) {
            setAttackPriorityAlt();
            return;
        }
        actionParam = 35;
        actionArg = 1;
        if (target2 != null) {
            int dx = target2.posX - this.posX;
            int dy = target2.posY - this.posY;
            if (auxC == -1) {
                turnTowardUnit(target2);
            }
            // 35 means the target lies roughly straight ahead, 51 to the unit's right and 67 to
            // its left, with y growing downward. The sign tests are mirrored per facing so this
            // holds for all four.
            switch (state[1]) {
                case 0: {
                    // "Straight" means the minor axis is under a quarter of the major one. >> 2
                    // floors, so dx = -5 gives -2 and a threshold of 2.
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        actionParam = 35;
                    } else if (dy > 0) {
                        actionParam = 51;
                    } else {
                        actionParam = 67;
                    }
                    break;
                }
                case 1: {
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        actionParam = 35;
                    } else if (dx > 0) {
                        actionParam = 51;
                    } else {
                        actionParam = 67;
                    }
                    break;
                }
                case 2: {
                    if (Util.abs(dy) < Util.abs(dx >> 2)) {
                        actionParam = 35;
                        break;
                    } else if (dy > 0) {
                        actionParam = 67;
                    } else {
                        actionParam = 51;
                    }
                    break;
                }
                case 3: {
                    if (Util.abs(dx) < Util.abs(dy >> 2)) {
                        actionParam = 35;
                    } else if (dx > 0) {
                        actionParam = 67;
                    } else {
                        actionParam = 51;
                    }
                    break;
                }

            }
        }

        if (state[3] < 9) {
            // Each type past 1 shifts the pose by 2; 51 with type 3 becomes 55. Types 9 and up get
            // no shift.
            actionParam += (state[3] - 1) * 2;
        }
        if (this == Game.playerUnit) {
            // Precedence groups this as cameraLocked, or (idle below half of stat 4 and type not
            // 3, 4 or 5), or mode 8. Any one of them selects the pose one below.
            if (Game.cameraLocked || idleTicks2 < Game.statValue(state[3], 4) / 2 && state[3] != 4 && state[3] != 5
                    && state[3] != 3 || mode == 8) {
                actionParam--;
            }
        }
    }

    private void updateRecovery() {
        if (Game.cameraLocked) {
            // Each statFlags entry packs a count in the high 16 bits (-65536 is 0xFFFF0000) and a
            // level in the low 16 bits. Nothing changes unless the count is nonzero.
            if ((Game.statFlags[normalizeType(state[3])] & -65536) != 0) {
                Game.statFlags[normalizeType(state[3])] &= -65536;
                if (idleTicks2 <= Game.statValue(state[3], 5)) {
                    // The low half grows linearly with idleTicks2; stat 5 = 20, stat 7 = 100 and
                    // 10 idle ticks give 50. The early return keeps cameraLocked set and
                    // idleTicks2 unchanged.
                    Game.statFlags[normalizeType(state[3])] |= (Game.statValue(state[3], 7)
                            * idleTicks2 / Game.statValue(state[3], 5));
                    return;
                } else {
                    // Shift binds looser than minus, so this is ((flags >> 16) - 1) << 16. The
                    // count in the high 16 bits drops by one and the low half is cleared before
                    // the full stat 7 value is or-ed in.
                    Game.statFlags[normalizeType(state[3])] = (Game.statFlags[normalizeType(state[3])] >> 16) - 1 << 16;
                    Game.statFlags[normalizeType(state[3])] |= (Game.statValue(state[3], 7));
                }
            }
            Game.cameraLocked = false;
            idleTicks2 = 0;
        }
    }

}
