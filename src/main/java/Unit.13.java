final class Unit {
    public static final int[] initialValues = new int[]{
            34, 96, 0, 0, 3,
    };
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] stats = new byte[19];
    final short[] shortStats = new short[10];
    public Unit target;
    Unit nextActor; // next sprite on the linked actor list
    Unit chaser;
    static Unit actorList; // head of the actor linked list
    static Unit current;
    public int posX;
    public int posY;

    public int tileIndex;
    public Sprite sprite;
    public int blockCount;
    public int moveDx;
    public int moveDy;
    public int timer;
    public int lastDirection;
    public int rank;
    static int tickCounter;
    public static int moveSpeedX = MathUtil.randomInt(26);
    public static int moveSpeedY = MathUtil.randomInt(22);
    static Unit activeUnit = null;
    static boolean allowPlacement;

    public int aiTimer;
    public int attackRange2;
    public boolean alerted;

    public boolean canCounter = false;

    int idleTicks2 = 0;
    static byte[] actionWeights = new byte[3];

    // Fall damage level, derived from the tile-height difference of a jump.
    public int damageLevel;
    boolean hasMoved = false;
    int attackStatus;
    // Tile height taken on when the current move ends; -1 when none is pending.
    int baseHeight;
    int aimX;
    int aimY;
    public int rallyX;
    public int rallyY;
    public boolean isBusy;
    public int pathCounter;
    public static boolean hovering;
    public static boolean grounded;
    int jumpStartX;
    int jumpStartY;
    int arcDeltaX;
    int arcDeltaY;
    int arcHeight;
    int jumpDistX;
    int bounceY;
    int arcFrame;
    int fatigue;
    // Arc progress added per frame while tracing the jump.
    int jumpSpeed;
    int lastAction = -1;
    public static int mode;
    public int actionParam;
    public int actionArg;
    public int auxC;
    public int auxD;
    public static int lastTile = -1;
    public static int globalTick;
    public int idleTime;
    public int goldCarried;
    public int armor;
    int trailIndex;
    int frameDelay;
    public static int lastMenuChoice = -1;
    public static int lastTargetChoice = -1;
    int baseCost;

    private boolean tryAttackPlayer() {
        if ((flags & 0x80000000) == 0x80000000 || (flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 0x20000) {
            return false;
        }
        if (aiTimer > 0) {
            return false;
        }
        // Only one actor may be in state 22 at a time; this check stops a second from starting.
        for (Unit aiPlayer = actorList; aiPlayer != null; aiPlayer = aiPlayer.nextActor) {
            if (aiPlayer.stats[6] == 22) {
                return false;
            }
        }
        if (balanceTo(Game.hero.posX, Game.hero.posY) < MathUtil.randomInt(70) && MathUtil.randomRange(0, 100) < 5) {
            setState((byte) 21, Game.hero);
            speed = 0;
            release();
            aiTimer = 0;
            return true;
        }
        return false;
    }

    private boolean trySwapWithEnemy() {
        if ((flags & 0x20000) == 0x20000) {
            return false;
        }
        Unit scan = actorList;
        int found = 0;
        for (; scan != null; scan = scan.nextActor) {
            if (scan.stats[6] == 22) {
                found = 1;
                break;
            }
        }
        Unit candidate = actorList;
        while (candidate != null && (flags & 0x20) == 0) {
            if ((candidate.stats[0] != 4 && candidate.stats[0] != 3 && Unit.activeUnit != candidate) || candidate == this || (Unit.activeUnit == null && candidate == Game.hero) || this.tileIndex != candidate.tileIndex || (candidate.flags & 0x20) == 0x20) {
                candidate = candidate.nextActor;
                continue;
            }
            // The roll is doubled, so only raw values 0..7 pass.
            if (candidate.stats[0] == 4 && candidate.stats[6] == 0 && candidate.aiTimer <= 0 && this.stats[6] == 0 && this.aiTimer <= 0 && this.balanceTo(candidate.posX, candidate.posY) < MathUtil.randomInt(80) && candidate.stats[2] < 0 && candidate.canCounter && (MathUtil.randomRange(0, 100) * 2) < 15 && found == 0) {
                this.setState((byte) 22, candidate);
                candidate.setState((byte) 22, this);
                this.speed = 0;
                candidate.speed = 0;
                this.release();
                candidate.release();
                this.aiTimer = 0;
                this.attackRange2 = 0;
                this.alerted = false;
                // The partner starts with a negative timer, so it stays out of AI actions longer
                // than this unit.
                candidate.aiTimer = -500;
                candidate.attackRange2 = 0;
                candidate.alerted = true;
                // When the pair are very close, they are pushed up to 8 apart along this unit's
                // facing.
                if (this.balanceTo(candidate.posX, candidate.posY) < MathUtil.randomInt(16)) {
                    switch (this.stats[1]) {
                        case 0:
                            this.posX += MathUtil.randomInt(8);
                            candidate.posX -= MathUtil.randomInt(8);
                            break;
                        case 1:
                            this.posY += MathUtil.randomInt(8);
                            candidate.posY -= MathUtil.randomInt(8);
                            break;
                        case 2:
                            this.posX -= MathUtil.randomInt(8);
                            candidate.posX += MathUtil.randomInt(8);
                            break;
                        case 3:
                            this.posY -= MathUtil.randomInt(8);
                            candidate.posY += MathUtil.randomInt(8);
                            break;
                        default:
                            break;
                    }
                }
                candidate.turnTowardTarget();
                this.turnTowardTarget();
                setPose(candidate, 0, stats[1], -1);
                setPose(this, 0, stats[1], -1);
                Game.menu.choose(1, 1);
                return true;
            } else {
                candidate = candidate.nextActor;
                continue;
            }
        }
        return false;
    }

    private boolean tryAttackNearby() {
        if ((flags & 0x80000000) == 0x80000000 || (flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 0x20000) {
            return false;
        }
        for (Unit candidate = actorList; candidate != null; ) {
            if (candidate.stats[0] == 4 && candidate != this && candidate != Game.hero && ((this.flags & 0x20) != 0x20 || (candidate.flags & 0x20) != 0x20) && (candidate.flags & 0x800) == 0) {
                int roll = MathUtil.randomRange(0, 100);
                // Doubling the roll means only a raw 0 passes against targets in state 9 or 26 and
                // above.
                if (candidate.stats[6] == 9 || candidate.stats[6] >= 26) {
                    roll *= 2;
                }
                if (this.balanceTo(candidate.posX, candidate.posY) < MathUtil.randomInt(70) && roll < 2) {
                    setState((byte) 9, candidate);
                    return true;
                }
                candidate = candidate.nextActor;
                continue;
            }
            candidate = candidate.nextActor;
        }
        return false;
    }

    private void showMessage(String text) {
        Game.dialogs[2].setVisible(1);
        // Text is drawn 64 pixels above the sprite.
        Game.dialogs[2].drawText(MathUtil.graphics, text, sprite.x, sprite.y - 64, 3);
    }

    private void onMenuIdle() {
        Game.menu.open(sprite.x, sprite.y);
        Game.menu.update();
        // The unit picks an action only while the menu is open, and never in state 45.
        if (Game.menu.isOpen() && this.stats[6] != 45) {
            chooseRandomAction();
        } else {
            Game.menu.moveCursor(MathUtil.frameDelta);
        }
    }

    private void chooseRandomAction() {
        actionWeights[0] = 70;
        actionWeights[1] = 0;
        actionWeights[2] = 30;
        // Any of these three flag bits shifts weight onto choice 1.
        if ((this.flags & 0x80000000) == 0x80000000 || (this.flags & 0x20000000) == 0x20000000 || (this.flags & 0x20000) == 0x20000) {
            actionWeights[0] = 60;
            actionWeights[1] = 25;
            actionWeights[2] = 15;
        }
        // Picks by cumulative weight. With 70/0/30, a roll up to 70 picks 0 and a roll up to 100
        // picks 2. A roll above the total leaves chosen at -1, so choose gets 0.
        int roll = MathUtil.randomRange(0, 100 + 1);
        int chosen = -1;
        int sum = 0;
        for (int k = 0; k < actionWeights.length; k++) {
            sum += actionWeights[k];
            if (roll <= sum) {
                chosen = k;
                break;
            }
        }
        Game.menu.choose(1 + chosen, 1);
    }

    private void tickActionDelay() {
        if (baseCost > 0) {
            baseCost -= MathUtil.frameDelta;
        }
        // While checkBlocked holds, the despawn is retried on every tick, because baseCost stays
        // at or below 0.
        if (baseCost <= 0) {
            if ((this.flags & 0x800) != 0x800) {
                // Low bits 1 or 2 lower attackRangeClose; 0 or 3 lower detectRange. Both stop at
                // 0.
                if ((this.flags & 0x3) != 3 && (this.flags & 0x3) != 0) {
                    if (Game.checkBlocked(this)) {
                        return;
                    }
                    if (--Game.attackRangeClose < 0) {
                        Game.attackRangeClose = 0;
                    }
                } else {
                    if (Game.checkBlocked(this)) {
                        return;
                    }
                    if (--Game.detectRange < 0) {
                        Game.detectRange = 0;
                    }
                }
            }
            this.despawn();
        }
    }

    private void prepareMove() {
        // A height change on a horizontal move also gets a vertical part, from mirrorOf.
        if (baseHeight != -1 && moveDx != 0 && moveDy == 0) {
            moveDy = MathUtil.mirrorOf(moveDx);
        }
        if (moveDx == 0 || moveDy == 0) {
            // Straight moves use half the X speed and three times the Y speed. Diagonal moves
            // scale both by cosine/sine(32) and then double them.
            velX = moveSpeedX >> 1;
            velY = moveSpeedY * 3;
        } else {
            velX = MathUtil.scaleBy(moveSpeedX >> 1, MathUtil.cosine(32)) << 1;
            velY = MathUtil.scaleBy(moveSpeedY, MathUtil.sine(32)) << 1;
        }
        if (baseHeight == -1) {
            aimX = posX;
            aimY = posY;
        }
        // Signs are applied last, so the magnitudes above stay positive.
        velX *= moveDx;
        velY *= moveDy;
        actionParam = attackStatus;
        actionArg = 1;
    }

    private void updateMovement() {
        if (sprite.isAnimDone()) {
            // Only moves without a height change reposition a non-hero sprite at the end.
            if (baseHeight == -1) {
                this.resetAfterMove();
                if (this == Game.hero) {
                    Game.cursorState = 8;
                    Game.drawCursor(MathUtil.toInt(posX), MathUtil.toInt(posY), moveDx, moveDy);
                    Game.refreshView();
                }
                sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
                return;
            } else {
                this.resetAfterMove();
                if (this == Game.hero) {
                    Game.cursorState = 8;
                    Game.drawCursor(MathUtil.toInt(posX), MathUtil.toInt(posY), moveDx, moveDy);
                    Game.refreshView();
                    sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
                }
                return;
            }
        }
        if (baseHeight == -1) {
            // Aim point moves step/span of the way from the current position toward the rally
            // point.
            aimX = posX + (sprite.step * ((rallyX - posX) / sprite.span()));
            aimY = posY + (sprite.step * ((rallyY - posY) / sprite.span()));
            if (this == Game.hero) {
                Game.cursorState = 8;
                Game.drawCursor(MathUtil.toInt(aimX), MathUtil.toInt(aimY), moveDx, moveDy);
                Game.refreshView();
            }
            sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
        }
        sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
    }

    private void resetAfterMove() {
        // A pending height becomes the unit's height when the move ends.
        if (baseHeight != -1) {
            tileIndex = baseHeight;
        }
        posX = rallyX;
        posY = rallyY;

        hasMoved = false;
        if (this == Game.hero) {
            auxD = 0;
            auxC = -1;
            // Lasting actions 2 and 3 are not resumed; the hero falls back to action 0.
            if (Unit.lastTile == 2 || Unit.lastTile == 3) {
                Unit.lastTile = 0;
            }
            setAction(Unit.lastTile);
        }
        // With no height known, it is read from the map tile with bits 0xe0 masked off.
        if (tileIndex == -1) {
            tileIndex = (Game.tileProp(0, TileMap.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY))) & ~0xe0);
        }
    }

    private boolean tryMoveToTile(int i1, int i2, int i3) {
        if (Unit.mode == 7) {
            return false;
        }
        if (canSeeTarget(this)) {
            return false;
        }
        int alt = -1;
        // Diagonal steps are never handled here.
        if (i2 != 0 && i3 != 0) {
            return false;
        }
        this.rallyX = this.posX;
        this.rallyY = this.posY;
        this.attackStatus = 2;
        int cell;
        if (i2 != 0 && i3 == 0) {
            // A horizontal step up checks the cell one column across and two rows up. It requires
            // the current cell's height to match tileIndex.
            cell = i1 + i2 - (TileMap.tileStride() << 1);
            if ((Game.tileProp(0, i1) & ~0xe0) != this.tileIndex) {
                return false;
            }
        } else if (i3 < 0) {
            // Stepping up looks three rows up first and keeps two rows up as a fallback.
            cell = i1 - TileMap.tileStride() * 3;
            alt = i1 - (TileMap.tileStride() << 1);
        } else if ((Game.tileProp(0, i1 - TileMap.tileStride()) & 0x40) != 0) {
            cell = i1 - TileMap.tileStride();
        } else {
            cell = i1;
        }
        int cellCount = TileMap.tileStride() * TileMap.tileRows();
        if (cell >= 0 && cell < cellCount && tryMoveToSpot(i2, i3, cell, i1)) {
            return true;
        }
        if (i3 < 0 && alt >= 0 && alt < cellCount && tryDirectMove(alt, i1, i2, i3)) {
            return true;
        }
        // No step up found: try stepping down one level instead.
        this.attackStatus = 3;
        this.rallyX = this.posX;
        int below;
        if (i2 != 0 && i3 == 0) {
            // Refuses a step down off the left or right edge of the map.
            if (i2 < 0 && MathUtil.toInt(posX) / 16 == 0 || i2 > 0 && TileMap.mapWidth * TileMap.mapHeight / 16 == MathUtil.toInt(posX) / 16) {
                return false;
            }
            int belowRow = (below = i1 + i2 + (TileMap.tileStride() << 1)) / TileMap.tileStride();
            this.rallyX = posX + i2 * MathUtil.randomInt(10);
            this.rallyY = MathUtil.randomInt(16 * belowRow + 8);
        } else if (i3 > 0) {
            this.rallyY = MathUtil.randomInt(16 * ((below = i1 + TileMap.tileStride() * 3) / TileMap.tileStride()) + 8);
        } else {
            below = i1 - TileMap.tileStride();
            this.rallyY = posY;
        }
        int belowType;
        // A step down needs a cell exactly 2 levels lower and no blocking.
        if (below >= 0 && below < cellCount && (belowType = Game.tileProp(0, below) & ~0xe0) + 2 == this.tileIndex && this.blockCount == 0) {
            baseHeight = belowType;
            this.pathCounter = -1;
            return true;
        }
        return false;
    }

    private boolean tryDirectMove(int i1, int i2, int dx, int dy) {
        int type = Game.tileProp(0, i1) & ~0xe0;
        int row = i1 / TileMap.tileStride();
        this.rallyX = MathUtil.randomInt((i1 - row * TileMap.tileStride()) * 16 + 8);
        this.rallyY = MathUtil.randomInt(row * 16 + 8);
        // A step up needs a cell exactly 2 levels higher and no blocking.
        if (type - 2 == this.tileIndex && this.blockCount == 0) {
            // The hero must press on: after pathCounter is reset to -1, nine calls return true
            // without moving, and the tenth moves.
            if (this == Game.hero && 8 > this.pathCounter) {
                this.pathCounter++;
                return true;
            } else {
                this.pathCounter = -1;
                int row2 = i2 / TileMap.tileStride();
                posX = MathUtil.randomInt((i2 - row2 * TileMap.tileStride()) * 16 + 8 - 1);
                posY = MathUtil.randomInt(row2 * 16 + 8 - 3);

                tileIndex = type;
                baseHeight = -1;
                moveDx = dx;
                moveDy = dy;
                return true;
            }
        }
        return false;
    }

    private boolean tryMoveToSpot(int dx, int dy, int i1, int i2) {
        int type = Game.tileProp(0, i1) & ~0xe0;
        int row = i1 / TileMap.tileStride();
        // Target centre: for cell 37 on a map 10 cells wide, row 3 and column 7 give column*16+8 =
        // 120 and row*16+8 = 56.
        this.rallyX = MathUtil.randomInt((i1 - row * TileMap.tileStride()) * 16 + 8);
        this.rallyY = MathUtil.randomInt(row * 16 + 8);
        if (type - 2 == this.tileIndex && this.blockCount == 0) {
            // As in tryDirectMove, but with four as the limit: after pathCounter is reset to -1,
            // five calls only count and the sixth moves.
            if (this == Game.hero && 4 > this.pathCounter) {
                this.pathCounter++;
                return true;
            } else {
                this.pathCounter = -1;
                int row2 = i2 / TileMap.tileStride();
                int col2 = i2 - row2 * TileMap.tileStride();
                if (dx != 0 && dy == 0) {
                    // A horizontal step lands on the cell's near edge, offset by 16 when moving
                    // left.
                    posX = MathUtil.randomInt(col2 * 16 + (dx < 0 ? 16 : 0));
                    posY = MathUtil.randomInt(row2 * 16 + 8 - 1);
                } else if (dy < 0) {
                    posX = MathUtil.randomInt(col2 * 16 + 8 - 1);
                    posY = MathUtil.randomInt(row2 * 16 + 8 - 3);
                } else {
                    posX = MathUtil.randomInt(col2 * 16 + 8 - 1);
                    if ((Game.tileProp(0, i2 - TileMap.tileStride()) & 0x40) != 0) {
                        posY = MathUtil.randomInt(row2 * 16 + 12 - 1);
                    } else {
                        posY = MathUtil.randomInt(row2 * 16 + 16 + 12 - 1);
                    }
                }
                tileIndex = type;
                baseHeight = -1;
                moveDx = dx;
                moveDy = dy;
                return true;
            }
        }
        return false;
    }

    private boolean tryMove(int i1, int i2, int i3) {
        if (Unit.mode == 7) {
            return false;
        }
        return tryPathMove(i1, i2, i3);
    }

    private void startJumpTick() {
        updateJumpAnimation();
    }

    private boolean tryPathMove(int i1, int i2, int i3) {
        if (blockCount > 0) {
            return false;
        }

        // Diagonal input keeps one axis only: facing 0 or 2 keeps the horizontal part, any other
        // facing keeps the vertical part.
        if (i2 != 0 && i3 != 0) {
            if (stats[1] != 0x2 && stats[1] != 0x0) {
                i2 = 0;
            } else {
                i3 = 0;
            }
        }

        // These statics are shared by all units and reflect only the latest call to tryPathMove.
        hovering = false;
        grounded = false;
        int cols = (TileMap.mapWidth * TileMap.mapHeight) / 16;
        int col = MathUtil.toInt(posX) / 16;
        int row = MathUtil.toInt(posY) / 16;
        int colsLimit = cols;
        int rowsLimit = (TileMap.stripWidth * TileMap.stripHeight) / 16;
        int sx = i2;
        int sy = i3;
        int signX = (i2 > 0) ? 1 : ((i2 == 0) ? 0 : -1);
        int signY = (i3 > 0) ? 1 : ((i3 == 0) ? 0 : -1);
        int baseIdx;
        int base = baseIdx = TileMap.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY));
        int bestStep = -1;
        int bestType = -1;
        int sawLower = 0;
        int maxSteps = 6;
        if (signX != 0 && signY != 0) {
            maxSteps = 3;
        }

        if (sx == 0 && tryMoveToTile(i1, sx, sy)) {
            return false;
        }

        // Scans up to maxSteps+1 cells ahead. Cells outside the map are skipped, not treated as a
        // stop.
        for (int step = 1; step <= maxSteps + 1; step++) {
            int idx = base + step * signX + step * signY * cols;
            if (col + step * signX < 0 || col + step * signX >= colsLimit || row + step * signY < 0 || row + step * signY >= rowsLimit) {
                continue;
            }
            int type;
            if ((type = Game.tileProp(0, idx) & ~0xe0) < this.tileIndex) {
                sawLower = 1;
            }

            // Coming back to the same height after a lower cell means there is a gap to jump
            // across.
            if (type == this.tileIndex && sawLower != 0) {
                startArcJump(step * signX, step * signY, step);
                baseHeight = this.tileIndex;
                grounded = true;
                return true;
            }

            // A higher cell blocks the scan. Type 15 blocks only horizontal movement; vertical
            // movement passes over it.
            if (type > this.tileIndex && (type != 15 || (type == 15 && signY == 0))) {
                break;
            }
            // Only vertical movement records a landing: the highest lower cell below 15.
            if (type < this.tileIndex && type > bestType && signX == 0 && type < 15) {
                bestStep = step;
                bestType = type;
            }
        }

        if (tryMoveToTile(i1, sx, sy)) {
            return false;
        }

        if (bestStep == -1 || bestType == -1) {
            // With no landing found, only horizontal movement tries a falling jump.
            if (signY == 0) {
                return tryJumpPath(base, signX, col, row, cols, colsLimit, rowsLimit);
            }
            return false;
        }

        if (shouldWait(this.tileIndex, bestType)) {
            moveAlongPath(bestStep, bestType, signX, signY);
        }

        return true;
    }

    // Looks for a lower ledge reachable by a falling arc whose path is clear of obstacles.
    private boolean tryJumpPath(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        // Tries drops of k = 2..14 levels. The landing cell is k+1 rows down and k-1 columns
        // across; when k > 6 it is fixed at 7 rows down and 5 across. It counts only when its
        // height plus k equals this unit's tileIndex.
        int baseCol = MathUtil.toInt(posX) / 16;
        int baseRow = MathUtil.toInt(posY) / 16;
        for (int k = 0x2; k < 0xf; k++) {
            int cx = baseCol + (k - 1) * i2;
            int cy = baseRow + k;
            int ok = 1;
            if (i3 + i2 * (k - 1) < 0 || i3 + i2 * (k - 1) >= i6 || i4 + (k + 1) < 0 || i4 + (k + 1) >= i7) {
                continue;
            }
            int cellIdx = i1 + ((k + 1) * i5) + i2 * (k - 1);
            if (k > 6) {
                cellIdx = i1 + (7 * i5) + (i2 * 5);
                cx = baseCol + 5 * i2;
                cy = baseRow + 6;
            }

            int cellType;
            if ((cellType = Game.tileProp(0, cellIdx) & ~0xe0) + k == this.tileIndex) {
                int dxPix = MathUtil.toInt(posX) - baseCol * 16;
                int dyPix = MathUtil.toInt(posY) - baseRow * 16;
                int jumpDx = cx * 16 + dxPix + 8 - MathUtil.toInt(posX);
                int jumpDy = cy * 16 + dyPix + 8 - MathUtil.toInt(posY);
                int halfDx = jumpDx / 2;
                int halfDy = jumpDy / 2;
                // Arc height grows with the drop: k = 4 gives 64.
                int arcH = k * 16;
                // Samples the arc every 0x20 steps. Passing over a tile higher than this unit
                // (other than type 15), or at its own height, rejects this k.
                for (int frame = 0x20; frame < MathUtil.arcLimit; frame += 0x20) {
                    MathUtil.computeArc(0x0, 0x0, 0x0, halfDx, halfDy, arcH, jumpDx, jumpDy, 0x0,
                            frame);
                    int px = posX + MathUtil.randomInt(MathUtil.arcX);
                    int py = posY + MathUtil.randomInt((MathUtil.arcY - MathUtil.arcLift));
                    int t;
                    if (((t = Game.tileProp(0,
                            TileMap.tileIndexAt(0, MathUtil.toInt(px), MathUtil.toInt(py)))
                            & ~0xe0) > this.tileIndex && t != 15) || (t == this.tileIndex)) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    if (shouldWait(this.tileIndex, cellType)) {
                        jumpStartX = MathUtil.toInt(posX);
                        jumpStartY = MathUtil.toInt(posY);
                        jumpDistX = jumpDx;
                        bounceY = jumpDy;
                        arcFrame = 0x0;
                        arcDeltaX = halfDx;
                        arcDeltaY = halfDy;
                        arcHeight = arcH;
                        jumpSpeed = 0x80;
                        resetJumpState();
                        // Must follow resetJumpState, which clears damageLevel. A drop of 6 or
                        // more levels sets it: a drop of 6 gives 1, a drop of 9 gives 4.
                        if (this.tileIndex - cellType >= 0x6) {
                            setDamageLevel(this.tileIndex - cellType);
                        }
                        baseHeight = cellType;
                        hovering = true;
                    }
                    // Returns true even when shouldWait holds the jump back, so the caller treats
                    // the input as used up.
                    return true;
                }
            }
        }
        return false;
    }

    private void moveAlongPath(int dir, int targetIndex, int dx, int dy) {
        startArcJump(dir * dx, dir * dy, dir);
        // Again after startArcJump, because resetJumpState inside it clears damageLevel.
        if (this.tileIndex - targetIndex >= 6) {
            setDamageLevel(this.tileIndex - targetIndex);
        }
        // An upward jump takes the new height at once; other directions take it from baseHeight on
        // landing.
        if (dy < 0) {
            this.tileIndex = targetIndex;
        }
        // Path jumps run at twice the speed startArcJump chose.
        jumpSpeed *= 2;
        baseHeight = targetIndex;
    }

    /**
     * Returns true when the move may go ahead. A drop of 4 or more levels is refused once per call
     * until lastAction has climbed from -1 up to the drop. For a drop of 5 that is six refusals,
     * then true, and lastAction goes back to -1.
     */
    private boolean shouldWait(int i1, int i2) {
        if (i1 - i2 >= 0x4) {
            if (i1 - i2 > lastAction) {
                lastAction++;
                return false;
            }
            lastAction = -0x1;
        }
        return true;
    }

    private void startArcJump(int i1, int i2, int i3) {
        // Starts from the centre of the current cell; distances are 16 pixels per cell. For (0,
        // -3, 3): bounceY -48, arcDeltaY -24, arcHeight 16, jumpSpeed 0x60. For (4, 0, 4):
        // jumpDistX 64, arcHeight 32 halved to 16, jumpSpeed 0x80.
        int i4 = MathUtil.toInt(posX) / 0x10;
        int i5 = MathUtil.toInt(posY) / 0x10;
        jumpStartX = i4 * 0x10 + 0x8;
        jumpStartY = i5 * 0x10 + 0x8;
        jumpDistX = i1 * 0x10;
        bounceY = i2 * 0x10;
        arcFrame = 0x0;
        if (((i1 > 0x0) ? 1 : ((i1 == 0x0) ? 0x0 : -0x1)) == 0x0) {
            jumpDistX = 0x0;
            jumpSpeed = 0x60;
        }
        if (((i2 > 0x0) ? 1 : ((i2 == 0x0) ? 0x0 : -0x1)) == 0x0) {
            bounceY = 0x0;
            jumpSpeed = 0x80;
        }
        arcDeltaX = jumpDistX / 0x2;
        arcDeltaY = bounceY / 0x2;
        // Integer division: a 1-cell jump gets arcHeight 0, and 3 cells gives 16.
        arcHeight = i3 / 0x2 * 0x10;
        if (((i2 > 0x0) ? 1 : ((i2 == 0x0) ? 0x0 : -0x1)) == 0x0) {
            arcHeight = arcHeight / 0x2;
        } else if (((i2 > 0x0) ? 1 : ((i2 == 0x0) ? 0x0 : -0x1)) > 0x0) {
            jumpSpeed = 0x80;
        }
        resetJumpState();
    }

    /**
     * Clears damageLevel, so setDamageLevel has to be called after this, never before.
     */
    private void resetJumpState() {
        fatigue = 0x0;
        damageLevel = 0x0;
        actionParam = 0x4;
        actionArg = 0x1;
        setAction(0x3);
    }

    private void setDamageLevel(int i1) {
        damageLevel = i1 - 0x6 + 0x1;
    }

    private void updateJumpAnimation() {
        MathUtil.computeArc(0x0, 0x0, 0x0, arcDeltaX, arcDeltaY, arcHeight, jumpDistX, bounceY,
                arcFrame, MathUtil.toInt(fatigue));
        posX = MathUtil.randomInt(jumpStartX + MathUtil.arcX);
        posY = MathUtil.randomInt(jumpStartY + MathUtil.arcY - MathUtil.arcLift);
        // Halves jumpSpeed on the frame where progress crosses the end value.
        if (hovering && fatigue < MathUtil.randomInt(256) && fatigue
                + jumpSpeed * MathUtil.frameDelta >= MathUtil.randomInt(256)) {
            jumpSpeed = jumpSpeed / 0x2;
        }
        Game.drawCursor(MathUtil.toInt(posX), MathUtil.toInt(posY), 0x0, 0x0);
        if (fatigue <= MathUtil.randomInt(256)) {
            fatigue += jumpSpeed * MathUtil.frameDelta;
            // With a speed of 0 the progress is forced to the end, so the jump finishes instead of
            // stalling.
            if (jumpSpeed == 0x0) {
                fatigue = MathUtil.randomInt(256);
            }
            if (fatigue >= MathUtil.randomInt(256)) {
                fatigue = MathUtil.randomInt(256);
                // Snaps to the exact landing point so rounding on the arc cannot leave the unit
                // off its cell.
                posX = MathUtil.randomInt(jumpStartX + jumpDistX);
                posY = MathUtil.randomInt(jumpStartY + bounceY);
                tileIndex = baseHeight;
                if (Unit.getPose(this) == 3) {
                    isBusy = false;
                    if (Unit.lastTile == 2 || Unit.lastTile == 3) {
                        Unit.lastTile = 0;
                    }
                    setAction(Unit.lastTile);
                    return;
                } else if (Unit.getPose(this) != 5) {
                    if (damageLevel <= 0) {
                        setPose(this, 5, stats[1], 1);
                    } else {
                        flags |= 0x400;
                        setPose(this, 29, stats[1], 1);
                        // Damage is 15 per level: damageLevel 4 removes 60 and sets idleTicks2 to
                        // -2000.
                        shortStats[0] -= damageLevel * 15;
                        Game.addScore(250);
                        tileIndex = baseHeight;
                        if (shortStats[0] <= 0) {
                            shortStats[0] = 0;
                            // A unit whose stats[0] is 1 is not removed at zero; it goes to state
                            // 7 instead.
                            if (stats[0] != 1) {
                                die();
                            } else {
                                setPose(this, 29, stats[1], -1);
                                setState(7, this);
                                Game.playSfx(2);
                            }
                        }
                        idleTicks2 = -500 * damageLevel;
                        isBusy = false;
                        if (this == Game.hero) {
                            if (Unit.lastTile == 2 || Unit.lastTile == 3) {
                                Unit.lastTile = 0;
                            }
                            setAction(Unit.lastTile);
                        }
                    }
                } else if (sprite.isAnimDone()) {
                    isBusy = false;
                    if (Unit.lastTile == 2 || Unit.lastTile == 3) {
                        Unit.lastTile = 0;
                    }
                    setAction(Unit.lastTile);
                }
            }
        }
    }

}
