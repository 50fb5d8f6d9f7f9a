final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int heading = 0;
    public Unit target;
    Unit next;
    static Unit current;
    static boolean debugDraw = false;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    int[] bounds2;
    int[] animTimes;
    public int spriteId;
    public Sprite sprite;
    public short ammoCount;
    public int phase;
    public int[] cellXs;
    public int[] cellYs;
    public int[] clickPosition;
    public int[] frameHeight;
    public int cooldown5;
    public int armor5;
    public static short[] DIR_OFFSETS;
    public static final int[] boundX = new int[3];
    public static final int[] boundY = new int[3];
    public static int cellCount = 0;
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public static int baseTick = 0;
    public static final int[] animBuffer = new int[4];
    public static final int[] boundsY = new int[4];
    public Unit blockedBy;
    byte[] cellFlags = new byte[3];
    static final int[] animTimers = new int[4];
    public boolean exiting = false;
    public static boolean confirmed = false;
    static int[] pathY = new int[3];
    public static int sharedCount;
    public static short[][] speedTable;
    int tableRow = 3;
    int idleTicks = 0;
    public boolean canAttack2;
    static final int[] directionOffsets = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    static int aiState;
    public static int mode = 0;
    int direction;
    int scale = 0;
    public int[] pathPoints;


    /**
     * Tests the corners of the unit's collision cells against the terrain and,
     * when pushAside is set, pushes the unit out of the worst blocked cell.
     */
    private boolean tryRotate(boolean pushAside) {
        int pivotX = 0, hitFlag = 0, extentY = 0, extentX = 0;
        int bestY = 0, bestX = 0;
        int idx = 0;

        // Runs once per collision cell (cellCount).
        while (idx < cellCount) {
            // Slots 0 and 1 take the X offsets of the top and bottom corner pairs. Slots 2 and 3
            // take the Y offsets of the left and right pairs.
            for (int k = 0; k < 4; ++k) {
                animTimers[k] = 0;
            }

            // Offset of this cell from the first one.
            int dx = boundX[idx] - boundX[0];
            int dy = boundY[idx] - boundY[0];

            // Test all 4 corners of this cell against the terrain.
            for (int corner = 0; corner < 4; ++corner) {
                // Bit 0 of corner selects the right edge and bit 1 the bottom edge. Corner 0 is
                // top-left and corner 3 is bottom-right.
                int cx = boundX[idx] + (corner & 1) * bufferA[idx];
                int cy = boundY[idx] + (corner >> 1) * bufferB[idx];

                // In direction mode 1 with forward speed, only the corners on one
                // side are tested, depending on the facing.
                if (direction == 1
                        && ((speed > 0 && state[1] < 8 && corner > 1)
                        || (speed > 0 && state[1] > 8 && corner < 2))) {
                    continue;
                }

                // A single-cell unit is tested on its own altitude, and each of several cells on
                // its own layer.
                int layer = (cellCount > 1) ? cellFlags[idx] : altitude;
                int floor = (state[0] == 2 || state[0] == 3) ? 3 : 2;
                // Corners outside the map count as blocked. The sign test uses the fixed-point
                // value, and the size test uses the value converted to pixels.
                boolean blocked = Game.isBlocked(0, Core.toPixels(cx), Core.toPixels(cy), layer, floor)
                        || cx < 0 || cy < 0
                        || Core.toPixels(cx) >= World.width(0)
                        || Core.toPixels(cy) >= World.height(0);

                if (!blocked) {
                    continue;
                }

                // An interacting tile ends the whole test without any pushback or blocked flag.
                if (interactsAt(cx, cy)) {
                    Game.hitTile(posX, posY);
                    Game.toggle = !Game.toggle;
                    Game.redrawMode = 3;
                    World.rebuild();
                    Core.refresh();
                    return false;
                }

                if (checkCollision(cx, cy)) {
                    return false;
                }

                // This corner is blocked.
                flags |= 0x200000;

                // Only probing: report the hit without pushing back.
                if (!pushAside) {
                    blockedBy = null;
                    return true;
                }

                // Wrap negative cell coordinates into the positive range.
                if (cx < 0) {
                    cx += Core.toFixed(16);
                }
                if (cy < 0) {
                    cy += Core.toFixed(16);
                }

                // How far into the blocked 16-pixel tile this corner is.
                int offX = -(Core.toPixels(cx) % 16) + 16 * (1 - corner % 2) - 1;
                int offY = -(Core.toPixels(cy) % 16) + 16 * (1 - corner / 2) - 1;

                // A second hit on the same side cancels the first.
                if (animTimers[2 + corner % 2] != 0) {
                    animTimers[2 + corner % 2] = 0;
                } else {
                    animTimers[2 + corner % 2] = offY;
                }
                if (animTimers[corner / 2] != 0) {
                    animTimers[corner / 2] = 0;
                } else {
                    animTimers[corner / 2] = offX;
                }

                hitFlag = 1;
                // Accumulate the turn implied by this corner.
                int sign = (speed < 0) ? -1 : 1;
                int tmpX;
                if (corner / 2 == 0) tmpX = pivotX + dx * sign / 2;
                else tmpX = pivotX - dx * sign / 2;
                if (corner % 2 == 0) pivotX = tmpX - dy * sign / 2;
                else pivotX = tmpX + dy * sign / 2;
            }

            // No hit on this cell: try the next one.
            if (hitFlag == 0) {
                ++idx;
                continue;
            }

            // Find the worst-hitting corner on each axis.
            bestX = Core.abs(animTimers[0]) > Core.abs(animTimers[1]) ? animTimers[0] : animTimers[1];
            bestY = Core.abs(animTimers[2]) > Core.abs(animTimers[3]) ? animTimers[2] : animTimers[3];
            extentX = Core.abs(bestX);
            extentY = Core.abs(bestY);
            break;
        }

        // Commit the pushback from the worst corner.
        if (hitFlag != 0) {
            applyMove(bestX, bestY, extentX, extentY, pivotX);
            return true;
        }
        // The blocked flag is cleared only when no corner of any tested cell was blocked.
        flags &= ~0x200000;

        return false;
    }


    /**
     * Applies the pushback from a terrain collision and the accumulated turn.
     */
    private void applyMove(int dx, int dy, int ex, int ey, int turn) {
        if (dx != 0 || dy != 0) {
            if (dx != 0) {
                flags |= 0x40000;
            }
            if (dy != 0) {
                flags |= 0x80000;
            }

            // Push along X when its extent is not larger, else along Y.
            if (dx != 0 && ex <= ey || dy == 0) {
                posX += Core.toFixed(dx);
                posY = posY + Core.toFixed(ex) * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                velX = 0; // stop the velocity on the pushed axis
            } else {
                posY += Core.toFixed(dy);
                posX = posX + Core.toFixed(ey) * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                velY = 0;
            }
        }

        // heading restarts from the shared static baseTick before any turn is added.
        heading = baseTick;

        if (turn != 0) {
            // Only the sign of turn is used, not its size. updateSprite sees the full value before
            // the division: speed 20 adds 20 to heading and leaves idleTicks at 4.
            idleTicks = speed * (turn < 0 ? -1 : 1);
            heading += idleTicks;
            updateSprite();
            idleTicks /= 5;
        }

        // Set even when both offsets are 0.
        flags |= 0x200000;
        blockedBy = null;
    }

    /**
     * Tests this unit's collision cells against the chain of units starting at
     * other. With scanAll the chain is followed through next, else only the
     * first unit is tested. With resolve, overlapping units are pushed apart.
     */
    private boolean collideWithUnits(Unit other, boolean scanAll, boolean resolve) {
        if (other == null) {
            return false;
        }

        // A three-cell unit at rest does not collide.
        if (cellCount == 3 && speed == 0 && velX == 0 && velY == 0 && idleTicks == 0) {
            return false;
        }

        boolean hitMoving = false;
        while (other != null) {
            // This ends the whole scan with false even under scanAll, discarding any hitMoving
            // found earlier.
            if (other.state[0] == 6 && (other.flags & 3) != 3) {
                return false;
            }

            if (other != this) {

                // Units more than two layers apart do not collide; altitude -1 always does.
                if (Core.abs(altitude - other.altitude) > 2 && other.altitude != -1) {
                    if (scanAll) {
                        other = other.next;
                    } else {
                        return false;
                    }
                } else {
                    // This is a quick reject: units more than four tiles apart on either axis are
                    // skipped.
                    int reachX = 4 * Core.toFixed(16);
                    int reachY = 4 * Core.toFixed(16);

                    if (Core.abs(posX - other.posX) <= reachX && Core.abs(posY - other.posY) <= reachY) {
                        // Number of collision boxes of the other unit: 3 or 1.
                        int parts;
                        int hbH, hbW;
                        if ((other.flags & 3) == 3) {
                            parts = 3;
                            int[] box;
                            box = computeCellBounds(other);
                            hbH = box[0];
                            hbW = box[1];
                        } else {
                            // This unit skips a one-box unit whose state[6] is 2 and whose target
                            // is this unit.
                            if ((flags & 3) == 3 && other.state[6] == 2
                                    && other.target == this) {
                                if (scanAll) {
                                    other = other.next;
                                } else {
                                    other = null;
                                }
                                continue;
                            }

                            int[] box;
                            box = computeHitbox(other);
                            hbH = box[0];
                            hbW = box[1];
                            parts = 1;
                        }
                        // Test each of our cells against each box of the other unit.
                        for (int cell = cellCount - 1; cell >= 0; --cell) {
                            int bx = boundX[cell];
                            int by = boundY[cell];
                            // The far edges use the first cell's size for every cell.
                            int px = bx + bufferA[0];
                            int py = by + bufferB[0];

                            for (int part = parts - 1; part >= 0; --part) {
                                // Boxes that only touch at an edge count as overlapping here,
                                // unlike overlapsRect.
                                if (animBuffer[part] > px || animBuffer[part] + hbW < bx
                                        || boundsY[part] > py || boundsY[part] + hbH < by) {
                                    continue;
                                }

                                if (resolve) {
                                    if (cellCount == 3 && other.state[0] == 3) {
                                        other.setAction((byte) 12, this);
                                    }
                                }
                                blockedBy = other;

                                if (cellCount == 3 && other.state[0] != 7) {
                                    hitMoving = true;
                                }

                                // Units of action 1 or 4, or the active unit, interact with action 7 units.
                                if ((state[0] == 1 || state[0] == 4
                                        || (state[0] == 2 && Game.activeUnit == this))
                                        && other.state[0] == 7) {
                                    if (tryInteract(other)) {
                                        return true;
                                    }
                                    continue;
                                }

                                // A single-cell unit against a three-box unit is reported blocked
                                // without any separation.
                                if (cellCount == 1 && parts == 3) {
                                    flags |= 0x200000;
                                    blockedBy = other;
                                    return true;
                                }
                                // Without resolve, the first overlap is reported at once, except a
                                // three-cell unit against an action 7 unit.
                                if (!resolve && (cellCount != 3 || other.state[0] != 7)) {
                                    blockedBy = other;
                                    return true;
                                }

                                // The faster unit keeps going; the slower one is marked.
                                if (speed >= other.speed) {
                                    flags |= 0x200000;
                                } else {
                                    other.flags |= 0x200000;
                                }

                                if ((state[0] == 3 && other.state[0] == 2)
                                        || (other.state[0] == 3 && state[0] == 2)) {
                                    other.flags |= 0x200000;
                                    flags |= 0x200000;
                                }

                                if (parts == 3) {
                                    resolveOverlap(other, bx, by, cell, part, px, py, hbH, hbW);
                                    if (!scanAll) {
                                        return true;
                                    }
                                } else if (cellCount == 3 && (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5)) {
                                    if (interactWith(other, cell)) {
                                        return hitMoving;
                                    }
                                    if (!scanAll) {
                                        return hitMoving;
                                    }
                                }

                                // Leave both loops after handling the overlap.
                                cell = -1;
                                part = -1;
                            }
                        }
                    }
                    if (scanAll) {
                        other = other.next;
                    } else {
                        other = null;
                    }
                }
            } else {
                if (!scanAll) {
                    return false;
                }
                other = other.next;
            }
        }
        // True only if a three-cell unit touched a unit whose action is not 7.
        return hitMoving;
    }

    /**
     * Stores the other unit's hitbox origin in the first box slot and returns
     * its {height, width}.
     */
    private static int[] computeHitbox(Unit other) {
        int height = other.stats[5];
        int width = other.stats[4];
        int[] result;
        boundsY[0] = other.posY - other.stats[3];
        // Only slot 0 of the shared box arrays is written here. The result is {height, width}, the
        // same order computeCellBounds uses.
        animBuffer[0] = other.posX - other.stats[2];
        if (other.state[0] == 4 || other.state[0] == 1 || other.state[0] == 5) {
            height = other.clickPosition[0];
            width = other.frameHeight[0];
            animBuffer[0] = other.cellXs[0];
            boundsY[0] = other.cellYs[0];
        }
        result = new int[]{height, width};

        return result;
    }

    /**
     * Passes the other unit's item to the game state.
     */
    private void handleHit(Unit other) {
        boolean flagged = (other.flags & 0x800) != 0;

        Game.collectItem(other.ammoCount, other.stats[9], flagged);
        if (flagged) {
            if (Game.wantedItem != -1) {
                state[8] = (byte) other.ammoCount;
            } else {
                state[8] = -1;
            }
            if (Game.screenState == 8) {
                Game.pendingObject = null;
                Game.refreshScreen();
            }
        }
        if (other.armor5 > -1) {
            Game.onItemTaken(other);
        }
    }

    /**
     * Handles contact with a unit of action 1, 4 or 5. Returns true for
     * action 5, which ends the scan.
     */
    private boolean interactWith(Unit other, int index) {
        if (other.state[0] == 5) {
            return true;
        }

        if ((other.flags & 0x400) == 0 && ((other.flags & 0x100) == 0 || other.state[0] == 4)) {
            other.dispatchEvent(11, this);

            // Strike only at or above the speed threshold.
            if (speed >= speedTable[tableRow][2]) {
                other.beginStrike(this);
            }
            return false;
        }
        return false;
    }

    /**
     * Lowers state[17] until its speed-table entry no longer exceeds the
     * current speed; a negative value is reset to 0.
     */
    private void clampTimer(Unit other) {
        if (state[17] > 0) {
            // The loop stops at index 0, and state[17] must stay within the row length of
            // speedTable.
            while (state[17] > 0
                    && speedTable[tableRow][state[17]] > speed) {
                state[17]--;
            }
        } else {
            if (state[17] < 0) {
                state[17] = 0;
            }
        }
    }

    private void applyKnockback(Unit other, int ticks) {
        other.idleTicks = ticks;
        if ((other.flags & 4) != 0) {
            other.idleTicks /= 4;
        }
        if (state[0] == 2) {
            // Unary minus binds before the shift, so this is -2 × other.idleTicks. For example
            // ticks 40 with flag 4 gives the other unit 10 and this unit -20 on heading, then
            // idleTicks -4.
            idleTicks = -other.idleTicks << 1;
            heading += idleTicks;
            updateSprite();
            idleTicks /= 5;
        }
    }

    private void resolveOverlap(Unit other, int bx, int by, int cell, int part,
                                int px, int py, int hbH, int hbW) {

        if (speed > speedTable[tableRow][2] || other.speed > speedTable[tableRow][2]) {
            Game.spawnEffect((bx + animBuffer[part] + hbW) / 2,
                    (by + boundsY[part] + hbH) / 2, 4);
        }

        int gapX = boundX[cell] - animBuffer[0];
        int gapY = boundsY[0] - boundY[cell];

        // The gap on each axis is cut to a quarter when this unit's velocity points away from the
        // box.
        if ((animBuffer[part] - boundX[cell]) * velX < 0) {
            gapX /= 4;
        }
        if ((boundsY[part] - boundY[cell]) * velY < 0) {
            gapY /= 4;
        }
        // The sum of both stats[8] must not be 0 or ±1, or this divisor is 0.
        int avgSize = (other.stats[8] + stats[8]) / 2;

        int speedSum;
        // speedTotal is taken before speedSum is doubled for action 2, so the doubling affects
        // only the blend weights.
        int speedTotal = (speedSum = Core.abs(velX) + Core.abs(velY)) + 1;
        if (state[0] == 2) {
            speedSum *= 2;
        }

        int push = (velY * gapX + velX * gapY) / avgSize;

        if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
            applyKnockback(other, push);
        }

        int otherTotal = Core.abs(other.velX) + Core.abs(other.velY) + 1;

        // Mass weights of both units.
        int massA = Core.toPixels(Core.toPixels(speedTotal)), massB = Core.toPixels(Core.toPixels(otherTotal));
        if ((flags & 0x10000) != 0) {
            massA = (massA * 4) / 2;
        }
        if ((other.flags & 4) != 0) {
            massA /= 1000;
            massB += 300;
        }
        if (massA == 0) massA = 1;
        if (massB == 0) massB = 1;

        // Weights are percentages of each other's mass. For example massA 2 and massB 6 give
        // ratioB 300 and ratioA 33; these become wA and wB in transferMomentum.
        int ratioB = massB * 100 / massA, ratioA = massA * 100 / massB;

        // Blend the X velocities when moving toward the other unit.
        int newVelX, newVelY;
        // A lock on either unit zeroes the axis for both units.
        if ((other.flags & 0x40000) != 0 || (flags & 0x40000) != 0) {
            velX = 0;
            other.velX = 0;
        } else if ((animBuffer[0] - boundX[0]) * velX > 0) {
            // With push 0 this is the mass-weighted average of both velocities. A larger |push|
            // keeps more of this unit's own velocity. Both units leave with the same value.
            newVelX = (velX * Core.abs(push) + (other.velX * ratioB + velX * ratioA)
                    / (ratioB + ratioA) * (speedSum + 1 - Core.abs(push))) / (speedSum + 1);
            other.velX = newVelX;
            velX = newVelX;
        }

        // Blend the Y velocities when moving toward the other unit.
        if ((other.flags & 0x80000) != 0 || (flags & 0x80000) != 0) {
            velY = 0;
            other.velY = 0;
        } else if ((boundsY[0] - boundY[0]) * velY > 0) {
            newVelY = (velY * Core.abs(push) + (other.velY * ratioB + velY * ratioA) / (ratioB + ratioA)
                    * (speedSum + 1 - Core.abs(push))) / (speedSum + 1);
            other.velY = newVelY;
            velY = newVelY;
        }

        resolveSeparation(other, bx, by, part, px, py, hbH, hbW, ratioB, ratioA);
    }

    private void resolveSeparation(Unit other, int bx, int by, int part,
                                   int px, int py, int hbH, int hbW, int ratioB, int ratioA) {

        // Recompute both speeds from the new velocities.
        int oldSpeed = other.speed;
        // The speed becomes the velocity projected onto the facing in state[1], so moving
        // backwards gives a negative speed.
        other.speed = Core.toPixels(Core.toPixels(
                other.velY * Core.sin(256 - other.state[1] * 16)
                        + other.velX * Core.cos(256 - other.state[1] * 16)))
                * Game.speedScale;

        if ((other.flags & 3) == 3) {
            other.takeDamage(Core.abs(
                    (other.speed - oldSpeed) * 1 / speedTable[0][6]));
        }

        int oldOwnSpeed = speed;
        speed = Core.toPixels(Core.toPixels(
                velY * Core.sin(256 - state[1] * 16)
                        + velX * Core.cos(256 - state[1] * 16)))
                * Game.speedScale;

        if ((flags & 3) == 3) {
            takeDamage(Core.abs(
                    (speed - oldOwnSpeed) * 1 / speedTable[0][6]));
        }
        if (state[0] == 2) {
            clampTimer(other);
        }

        // Overlap on each axis, signed so that this unit moves away from the other.
        int dxA, dyA;
        // dxA and dyA are positive when the other box lies toward +X or +Y. transferMomentum then
        // moves the other unit that way and this unit the opposite way.
        if (animBuffer[part] >= bx)
            dxA = -(animBuffer[part] - px);
        else
            dxA = -(animBuffer[part] + hbW - bx);
        if (boundsY[part] >= by)
            dyA = -(boundsY[part] - py);
        else
            dyA = -(boundsY[part] + hbH - by);

        int absX = Core.abs(dxA), absY = Core.abs(dyA);

        // Push apart by the smaller overlap on both axes.
        if (absX <= absY)
            transferMomentum(other,
                    dxA,
                    absX * (dyA < 0 ? -1 : 1),
                    ratioB, ratioA);
        else
            transferMomentum(other,
                    absY * (dxA < 0 ? -1 : 1),
                    dyA,
                    ratioB, ratioA);
    }

    private int[] computeCellBounds(Unit other) {

        // Offsets of the front and rear boxes along the other unit's facing.
        short size;
        // The front and rear boxes are shifted by a third of stats[8] along the other unit's
        // facing. Every box is a square of side stats[9] before the shrink.
        int spanX = Core.toPixels((size = other.stats[8])
                * Core.cos(256 - other.state[1] * 16) / 3),
                spanY = Core.toPixels(size * Core.sin(256 - other.state[1] * 16) / 3),
                halfH, halfW = halfH = other.stats[9] / 2;

        // Shrink the half-extents for diagonal facings of this unit.
        int dirIdx;
        // The shrink follows this unit's facing, while the spans follow the other unit's facing.
        if ((dirIdx = state[1] % 8) == 2 || dirIdx == 6) {
            halfH--;
            halfW--;
        } else if (dirIdx == 1 || dirIdx == 7) {
            halfH--;
        } else if (dirIdx == 3 || dirIdx == 5) {
            halfW--;
        }

        int
                dimY = halfH * 2, dimX = halfW * 2;

        // Center box, then the boxes shifted forward and backward.
        animBuffer[0] = other.posX - halfW;
        boundsY[0] = other.posY - halfH;
        animBuffer[1] = other.posX + spanX - halfW;
        boundsY[1] = other.posY + spanY - halfH;
        animBuffer[2] = other.posX - spanX - halfW;
        boundsY[2] = other.posY - spanY - halfH;
        int[] result;
        return result = new int[]{dimY, dimX};
    }

    private boolean tryInteract(Unit other) {
        // Item 10 is taken even while pickup is disabled. The other unit is released on every path
        // that returns true, including action 4 when the item is not the wanted one.
        if ((Game.pickupEnabled) || other.ammoCount == 10) {
            if (other.ammoCount == 10 && Game.itemLimit == 0) {
                return false;
            } else if (other.ammoCount == 12 && Game.activeUnit.stats[0] == 100) {
                return false;
            } else if (state[0] == 4) {
                if ((Game.wantedItem == other.ammoCount) && ((other.flags & 0x800) != 0)) {
                    state[8] = (byte) other.ammoCount;
                    setAction((byte) 7, Game.activeUnit);
                    canAttack2 = true;
                }
            } else {
                handleHit(other);
            }
            other.release();
            return true;
        }
        return false;
    }

    private void transferMomentum(Unit other, int dx, int dy, int wA, int wB) {
        if ((other.flags & (0x40000 | 0x80000)) != 0) {
            if ((other.flags & 0x40000) != 0) {
                posX -= dx;
                flags |= 0x40000;
            }
            if ((other.flags & 0x80000) != 0) {
                posY -= dy;
                flags |= 0x80000;
            }
        } else if ((flags & (0x40000 | 0x80000)) != 0) {
            if ((flags & 0x40000) != 0) {
                other.posX += dx;
            }
            if ((flags & 0x80000) != 0) {
                other.posY += dy;
            }
        } else {
            // The overlap is split by weight, and integer division can drop a unit on each side.
            // With dx 100, wA 300 and wB 33, the other unit moves 90 and this one moves back 9.
            // When the other unit has a locked axis, this unit takes the whole move on that axis
            // and inherits the lock. A move on an unlocked axis is then applied to neither unit.
            other.posX += dx * wA / (wA + wB);
            other.posY += dy * wA / (wA + wB);
            posX -= dx * wB / (wA + wB);
            posY -= dy * wB / (wA + wB);
        }
    }

    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        int myLeft = posX - stats[2];
        int myTop = posY - stats[3];
        int myRight = myLeft + stats[4];
        int myBottom = myTop + stats[5];
        // Strict comparisons: rectangles that only share an edge do not overlap.
        if (myLeft < right && myRight > left && myTop < bottom && myBottom > top) {
            return true;
        }
        return false;
    }

    public final boolean collidesWith(Unit other) {
        // Only the other unit's state[6] is checked, so a.collidesWith(b) can differ from
        // b.collidesWith(a).
        if (other.state[6] == 2) {
            return false;
        }
        int aLeft = posX - stats[2];
        int aTop = posY - stats[3];
        int aRight = aLeft + stats[4];
        int aBottom = aTop + stats[5];
        int bLeft = other.posX - other.stats[2];
        int bTop = other.posY - other.stats[3];
        int bRight = bLeft + other.stats[4];
        int bBottom = bTop + other.stats[5];
        if (aLeft < bRight && aRight > bLeft && aTop < bBottom && aBottom > bTop) {
            return true;
        }
        return false;
    }

    private void spawnReset() {
        aiState = 0;
        Game.needsRedraw = true;
        stats[1] = 100;
        // The sprite is built while posX and posY are still in pixels. They are converted to fixed
        // point just after, so this must run only once per spawn.
        sprite = new Sprite(Game.spriteData[spriteId], posX, posY);
        resetTimers();
        posX = Core.toFixed(posX);
        posY = Core.toFixed(posY);
        phase = 1;
        mode = 0;
        setMode(0);
        state[3] = 0;
        Game.pickupEnabled = true;
        ammoCount = 0;
        state[2] = -1;
        stats[7] = (short) Game.tickCount;
    }

    private void drawMarker(int size, int tone) {
        if (exiting) return;

        int screenX = Core.toPixels(posX) - World.viewX(0);
        int screenY = Core.toPixels(posY) - World.viewY(0);

        // Color as packed RGB
        int color = ((tone * 10) & 0xFF) << 16 | 0xFF << 8 | ((tone * 10) & 0xFF);
        Core.setColor(color);

        // Corner brackets: two short lines at each corner of the square
        Core.drawLine(screenX - size, screenY - size, screenX - size / 2, screenY - size);
        Core.drawLine(screenX - size, screenY - size, screenX - size, screenY - size / 2);
        Core.drawLine(screenX - size, screenY + size, screenX - size / 2, screenY + size);
        Core.drawLine(screenX - size, screenY + size, screenX - size, screenY + size / 2);
        Core.drawLine(screenX + size, screenY - size, screenX + size / 2, screenY - size);
        Core.drawLine(screenX + size, screenY - size, screenX + size, screenY - size / 2);
        Core.drawLine(screenX + size, screenY + size, screenX + size / 2, screenY + size);
        Core.drawLine(screenX + size, screenY + size, screenX + size, screenY + size / 2);
    }

    public final void fillScreenRect(DrawContext context, int pad) {
        int flip = 0;
        if (sprite.stats() == 2) {
            flip = 1;
        }
        context.computeBounds(bounds2,
                sprite.flags, sprite.frame,
                Core.toPixels(posX), Core.toPixels(posY), flip);

        // Expand by padding
        bounds2[0] -= pad;
        bounds2[1] -= pad;
        bounds2[2] += pad;
        bounds2[3] += pad;
    }

    private void render(DrawContext context) {
        fillScreenRect(context, 4);
        // The unit is added to the draw list only if the query replaced this -1.
        animTimes[0] = -1;
        Game.queryRegion(bounds2[0], bounds2[1],
                bounds2[2], bounds2[3], animTimes);
        if (animTimes[0] != -1) {
            int screenY = Core.toPixels(posY);
            if (state[0] == 2 || state[0] == 3) {
                updateBounds(this);
                // pathPoints holds x,y pairs. For actions 2 and 3 the lowest path point sets the
                // draw order, which is given in 16-pixel rows.
                for (int p = 0; p < pathPoints.length; p += 2) {
                    if (pathPoints[p + 1] > screenY) {
                        screenY = pathPoints[p + 1];
                    }
                }
            }
            Game.addToDrawList(this,
                    Core.graphics, animTimes, altitude, screenY / 16);
        }
    }

}
