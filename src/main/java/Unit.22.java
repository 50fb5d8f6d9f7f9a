/**
 * Units form a singly linked list that starts at firstUnit and follows next. Collision treats each
 * unit as a four-corner polygon held in pathPoints, with its edge vectors in cellY.
 */
final class Unit {

    public static final int[] DEFAULT_STATS = {34, 96, 0, 0, 3};
    public int speed = 0;
    int tick = 0;
    int phase = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] properties = new short[10];
    Unit next;
    static Unit firstUnit;
    static Unit lastUnit;
    public int posX;
    public int posY;
    public int altitude;
    public int width;
    public int spriteId;
    public int height;
    public Sprite sprite;
    public short ammoCount;
    public int velocityX;
    public int velocityY;
    public static int selectedIndex = -1;
    public int heading;
    public int cooldown;
    public int savedX;
    public int savedY;
    public static final int[] boundX = new int[3];
    public static final int[] boundY = new int[3];
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public Unit blockedBy;
    /**
     * Scratch storage shared by every unit. Whatever one call leaves here is overwritten by the
     * next call.
     */
    static final int[] rectTmp = new int[4];
    static int[] pointTmp = new int[2];
    public static short[][] speedTable;
    int tableRow = 3;
    public boolean canAttack2;
    public int savedAltitude = -1;
    int animTimer;
    int idleTicks2 = 0;
    public static int mode = 0;
    public long[] history = new long[24];
    boolean dead2;
    int hitCount = 0;
    Unit owner;
    /**
     * Four corners as x,y pairs in whole units. It must hold 8 entries because the collision loops
     * assume exactly four edges.
     */
    public int[] pathPoints;
    /**
     * Edge vectors from each corner to the next one, with the same 8-entry layout as pathPoints.
     * They are rebuilt by updateEdges.
     */
    public int[] cellY;
    /**
     * Outputs of the projection helpers. Read them right after each call, because the next
     * projection overwrites both.
     */
    static int projectionMin = 0;
    static int endDist = 0;
    public boolean collided = false;
    public boolean hitByOther = false;
    public boolean isFrozen = false;
    public int desiredVelX = 0;
    public int armor3 = 0;
    static int[] axisTmp = new int[2];
    static int[] edgeTmp = new int[2];
    static int[] normalTmp = new int[2];
    /**
     * Push vector chosen by the most recent resolve call, kept after it returns.
     */
    public static int lastPushX;
    public static int lastPushY;
    public static int markX;
    static int lastHitIndex = -1;
    public static byte[] sharedBytes;
    /**
     * The same three values repeated twelve times, giving 36 entries.
     */
    public static int[] colorTable = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};

    /**
     * Fills out with the four sprite-box corners in world units. When no bounding box exists, out
     * keeps its previous contents. With simpleBounds set, frame offsets and flipping are ignored.
     */
    private static void fillWorldBounds(Unit unit, int imageId, int[] out) {
        int bbFrame = unit.sprite.drawContext.getFrame(imageId, 0);
        int[] bbBox = Game.getBoundingBox(unit.spriteId, bbFrame);
        if (bbBox != null) {
            if (!Options.simpleBounds) {
                fillBoundsWithFlip(unit, unit.sprite.drawContext, out, bbBox);
            } else {
                out[0] = FixedMath.toInt(unit.posX) + bbBox[4];
                out[1] = FixedMath.toInt(unit.posY) + bbBox[5];
                out[2] = FixedMath.toInt(unit.posX) + bbBox[6];
                out[3] = FixedMath.toInt(unit.posY) + bbBox[7];
                out[4] = FixedMath.toInt(unit.posX) + bbBox[8];
                out[5] = FixedMath.toInt(unit.posY) + bbBox[9];
                out[6] = FixedMath.toInt(unit.posX) + bbBox[10];
                out[7] = FixedMath.toInt(unit.posY) + bbBox[11];
            }
        }
    }

    /**
     * Adds the current frame's offset to every corner, then mirrors the corners for a horizontally
     * flipped frame.
     */
    private static void fillBoundsWithFlip(Unit unit, DrawContext dc, int[] out, int[] bbBox) {
        short currentFrame = dc.frameIds[unit.sprite.frameIndex];
        int rotX = dc.getOffsetX(currentFrame);
        int rotY = dc.getOffsetY(currentFrame);
        out[0] = FixedMath.toInt(unit.posX) + bbBox[4] + rotX;
        out[1] = FixedMath.toInt(unit.posY) + bbBox[5] + rotY;
        out[2] = FixedMath.toInt(unit.posX) + bbBox[6] + rotX;
        out[3] = FixedMath.toInt(unit.posY) + bbBox[7] + rotY;
        out[4] = FixedMath.toInt(unit.posX) + bbBox[8] + rotX;
        out[5] = FixedMath.toInt(unit.posY) + bbBox[9] + rotY;
        out[6] = FixedMath.toInt(unit.posX) + bbBox[10] + rotX;
        out[7] = FixedMath.toInt(unit.posY) + bbBox[11] + rotY;

        // Horizontal flip: mirror the x offsets and swap the corner order
        if ((dc.frameFlags[currentFrame] & 0x01) == 1) {
            // Negates the caller's bbBox entries in place, so the array keeps the negated values
            // after this returns.
            bbBox[4] = -bbBox[4];
            bbBox[6] = -bbBox[6];
            bbBox[8] = -bbBox[8];
            bbBox[10] = -bbBox[10];
            // Corners 0 and 1, and also 2 and 3, trade places when mirrored. This keeps the
            // polygon's winding order the same as for an unflipped frame.
            out[2] = FixedMath.toInt(unit.posX) + bbBox[4] + rotX;
            out[3] = FixedMath.toInt(unit.posY) + bbBox[5] + rotY;
            out[0] = FixedMath.toInt(unit.posX) + bbBox[6] + rotX;
            out[1] = FixedMath.toInt(unit.posY) + bbBox[7] + rotY;
            out[6] = FixedMath.toInt(unit.posX) + bbBox[8] + rotX;
            out[7] = FixedMath.toInt(unit.posY) + bbBox[9] + rotY;
            out[4] = FixedMath.toInt(unit.posX) + bbBox[10] + rotX;
            out[5] = FixedMath.toInt(unit.posY) + bbBox[11] + rotY;
        }

        if ((dc.frameFlags[currentFrame] & 0x02) == 2) {
            bbBox[5] = -bbBox[5];
            bbBox[7] = -bbBox[7];
            bbBox[9] = -bbBox[9];
            bbBox[11] = -bbBox[11];
        }
    }

    /**
     * Rebuilds pathPoints from the sprite box, the default bounds or the draw rectangle, and then
     * recomputes the edges. It must run before any collision test that reads this unit.
     */
    public static void updateBounds(Unit unit) {

        if (unit.state[0] == 2 || unit.state[0] == 3) {
            int imageId = unit.sprite.frameIndex;
            copyHistory(unit);

            fillWorldBounds(unit, imageId, unit.pathPoints);
        } else if ((unit.flags & 0x100) == 256 && unit.state[0] == 5) {
            unit.fillBoundsDefault(unit.pathPoints);
        } else {
            // Builds the corners from the fixed-point rectangle in the order (x,y), (x+w,y),
            // (x+w,y+h), (x,y+h).
            unit.updateDrawRect();
            unit.pathPoints[0] = FixedMath.toInt(boundX[0]);
            unit.pathPoints[1] = FixedMath.toInt(boundY[0]);
            unit.pathPoints[2] = FixedMath.toInt(boundX[0] + bufferA[0]);
            unit.pathPoints[3] = FixedMath.toInt(boundY[0]);
            unit.pathPoints[4] = FixedMath.toInt(boundX[0] + bufferA[0]);
            unit.pathPoints[5] = FixedMath.toInt(boundY[0] + bufferB[0]);
            unit.pathPoints[6] = FixedMath.toInt(boundX[0]);
            unit.pathPoints[7] = FixedMath.toInt(boundY[0] + bufferB[0]);
        }
        // cellY is derived from pathPoints, so it has to be refreshed after every corner change.
        updateEdges(unit);
    }

    /**
     * Edge i runs from corner i/2 to the next corner, and the last edge wraps back to corner 0.
     * For corners (0,0), (4,0), (4,3), (0,3), the edges are (4,0), (0,3), (-4,0), (0,-3).
     */
    private static void updateEdges(Unit unit) {
        for (int i = 0; i < unit.pathPoints.length; i += 2) {
            if (i + 2 < unit.pathPoints.length) {
                unit.cellY[i] = unit.pathPoints[i + 2] - unit.pathPoints[i + 0];
                unit.cellY[i + 1] = unit.pathPoints[i + 3] - unit.pathPoints[i + 1];
            } else {
                unit.cellY[i] = unit.pathPoints[0] - unit.pathPoints[i + 0];
                unit.cellY[i + 1] = unit.pathPoints[1] - unit.pathPoints[i + 1];
            }
        }
    }

    private static void projectAxes(int[] vec, Unit unit) {
        projectPolygon(vec[0], vec[1], unit);
    }

    private static void projectSegments(int a1, int a2, int b1, int b2) {
        projectionMin = endDist = FixedMath.dot(a1, a2, 0, 0);
        int d = FixedMath.dot(b1, b2, a1, a2);
        if (d < projectionMin) {
            projectionMin = d;
        } else if (d > endDist) {
            endDist = d;
        }
    }

    /**
     * Projects Game.tilePolygon onto the axis and leaves the range in projectionMin and endDist.
     */
    private static void projectOntoPolygon(int axX, int axY) {
        projectionMin = endDist = FixedMath.dot(axX, axY, FixedMath.toFixed(Game.tilePolygon[0]), FixedMath.toFixed(Game.tilePolygon[1]));
        for (int j = 0; j < Game.tilePolygon.length; j += 2) {
            int d = FixedMath.dot(FixedMath.toFixed(Game.tilePolygon[j]), FixedMath.toFixed(Game.tilePolygon[j + 1]), axX, axY);
            if (d < projectionMin) {
                projectionMin = d;
            } else if (d > endDist) {
                endDist = d;
            }

        }
    }

    /**
     * Projects this unit's corners onto the axis and leaves the range in projectionMin and
     * endDist. Corner 0 seeds both bounds.
     */
    private static void projectPolygon(int axX, int axY, Unit unit) {
        projectionMin = endDist = FixedMath.dot(axX, axY, FixedMath.toFixed(unit.pathPoints[0]), FixedMath.toFixed(unit.pathPoints[1]));
        for (int j = 0; j < unit.pathPoints.length; j += 2) {
            int d = FixedMath.dot(FixedMath.toFixed(unit.pathPoints[j]), FixedMath.toFixed(unit.pathPoints[j + 1]), axX, axY);
            if (d < projectionMin) {
                projectionMin = d;
            } else if (d > endDist) {
                endDist = d;
            }

        }
    }

    /**
     * Overlapping ranges give a negative result whose size is the overlap. For A = [0,10] and B =
     * [6,20], the result is 6 - 10 = -4, so the depth is 4.
     */
    private static int separationGap(int projectionMin, int endDist, int projectionMin2, int endDist2) {
        int dist;

        if (projectionMin < projectionMin2) {
            dist = projectionMin2 - endDist;
        } else {
            dist = projectionMin - endDist2;
        }
        return dist;
    }

    /**
     * Same as resolveCollision, except the push is always applied.
     */
    private static boolean moveWithCollision(Unit unit, Unit another) {
        final boolean applyVelocity = true;
        return resolveCollision(unit, another, applyVelocity);
    }

    /**
     * Separating-axis test of the unit polygon against the tile polygon. Any axis with a positive
     * gap means there is no contact, and collided is cleared. Otherwise the axis with the least
     * overlap sets the push.
     */
    private static boolean resolveAgainstTiles(Unit unit, int mapX, int mapY, boolean applyVelocity) {
        unit.collided = true;

        // normalOut is axisTmp itself, so the final push vector remains in axisTmp.
        int[] normalOut = axisTmp;
        axisTmp[0] = axisTmp[1] = 0;

        edgeTmp[0] = edgeTmp[1] = 0;

        normalTmp[0] = normalTmp[1] = 0;

        // Sentinel value larger than any expected overlap, so the first usable axis always
        // replaces it.
        int depthMin = 268435455;

        // Edges of the unit polygon, then edges of the tile polygon.
        for (int i = 0; i < 4 + 4; i++) {
            if (i < 4) {
                edgeTmp[0] = unit.cellY[i * 2];
                edgeTmp[1] = unit.cellY[i * 2 + 1];
            } else {
                edgeTmp[0] = Game.tileEdges[(i - 4) * 2];
                edgeTmp[1] = Game.tileEdges[(i - 4) * 2 + 1];
            }

            // The perpendicular of edge (ex, ey) is (-ey, ex). Each edge's normal is used as a
            // candidate axis.
            normalTmp[0] = FixedMath.toFixed(-edgeTmp[1]);
            normalTmp[1] = FixedMath.toFixed(edgeTmp[0]);

            int normalLen = FixedMath.length(normalTmp[0], normalTmp[1]);
            // A zero-length edge gives no axis and is skipped, so it can neither separate nor
            // push.
            if (normalLen != 0) {
                normalTmp[0] = FixedMath.div(normalTmp[0], normalLen);
                normalTmp[1] = FixedMath.div(normalTmp[1], normalLen);
            } else {
                normalTmp[0] = 0;
                normalTmp[1] = 0;
                continue;
            }

            projectAxes(normalTmp, unit);
            // Copied now because the next projection overwrites projectionMin and endDist.
            int minA = projectionMin;
            int maxA = endDist;

            projectOntoPolygon(normalTmp[0], normalTmp[1]);
            int minB = projectionMin;
            int maxB = endDist;

            if (minA < minB) {
                int gap = minB - maxA;
                if (gap > 0) {
                    unit.collided = false;
                    return false;
                }
            } else {
                int gap = minA - maxB;
                if (gap > 0) {
                    unit.collided = false;
                    return false;
                }
            }

            int depth = FixedMath.abs(separationGap(minA, maxA, minB, maxB));
            if (depth < depthMin) {
                depthMin = depth;

                // The sign of the dot product with the centre offset flips the normal so that the
                // push moves the unit away from the tile. Adding 256 pushes slightly past the
                // overlap.
                if (FixedMath.dot(unit.posX - mapX, unit.posY - mapY, normalTmp[0], normalTmp[1]) < 0) {
                    normalOut[0] = -FixedMath.mul(normalTmp[0], depthMin + 256);
                    normalOut[1] = -FixedMath.mul(normalTmp[1], depthMin + 256);
                } else {
                    normalOut[0] = FixedMath.mul(normalTmp[0], depthMin + 256);
                    normalOut[1] = FixedMath.mul(normalTmp[1], depthMin + 256);
                }

                // Set to the push rotated by a quarter turn, which points along the contact edge.
                unit.desiredVelX = normalOut[1];
                unit.armor3 = -normalOut[0];

                lastPushX = normalOut[0];
                lastPushY = normalOut[1];
            }
        }

        computeContactPoint(unit.pathPoints, Game.tilePolygon);

        if (applyVelocity) {
            unit.posX += normalOut[0];
            unit.posY += normalOut[1];
        }

        return true;
    }

    /**
     * Same separating-axis test, but against another unit's polygon. When pushing, only the unit
     * moves; the other unit gets the opposite edge values.
     */
    private static boolean resolveCollision(Unit unit, Unit another, boolean applyVelocity) {
        unit.collided = true;

        int[] normalOut = axisTmp;
        axisTmp[0] = axisTmp[1] = 0;

        edgeTmp[0] = edgeTmp[1] = 0;

        normalTmp[0] = normalTmp[1] = 0;

        int depthMin = 268435455;

        for (int i = 0; i < 4 + 4; i++) {
            if (i < 4) {
                edgeTmp[0] = unit.cellY[i * 2];
                edgeTmp[1] = unit.cellY[i * 2 + 1];
            } else {
                edgeTmp[0] = another.cellY[(i - 4) * 2];
                edgeTmp[1] = another.cellY[(i - 4) * 2 + 1];
            }

            normalTmp[0] = FixedMath.toFixed(-edgeTmp[1]);
            normalTmp[1] = FixedMath.toFixed(edgeTmp[0]);

            int normalLen = FixedMath.length(normalTmp[0], normalTmp[1]);
            if (normalLen != 0) {
                normalTmp[0] = FixedMath.div(normalTmp[0], normalLen);
                normalTmp[1] = FixedMath.div(normalTmp[1], normalLen);
            } else {
                normalTmp[0] = 0;
                normalTmp[1] = 0;
                continue;
            }

            projectAxes(normalTmp, unit);
            int minA = projectionMin;
            int maxA = endDist;

            projectAxes(normalTmp, another);
            int minB = projectionMin;
            int maxB = endDist;

            if (minA < minB) {
                int gap = minB - maxA;
                if (gap > 0) {
                    unit.collided = false;
                    return false;
                }
            } else {
                int gap = minA - maxB;
                if (gap > 0) {
                    unit.collided = false;
                    return false;
                }
            }

            int depth = FixedMath.abs(separationGap(minA, maxA, minB, maxB));
            if (depth < depthMin) {
                depthMin = depth;

                if (FixedMath.dot(unit.posX - another.posX, unit.posY - another.posY, normalTmp[0], normalTmp[1]) < 0) {
                    normalOut[0] = -FixedMath.mul(normalTmp[0], depthMin);
                    normalOut[1] = -FixedMath.mul(normalTmp[1], depthMin);
                } else {
                    normalOut[0] = FixedMath.mul(normalTmp[0], depthMin);
                    normalOut[1] = FixedMath.mul(normalTmp[1], depthMin);
                }

                unit.desiredVelX = normalOut[1];
                unit.armor3 = -normalOut[0];
                another.desiredVelX = -normalOut[1];
                another.armor3 = normalOut[0];

                lastPushX = normalOut[0];
                lastPushY = normalOut[1];
            }
        }

        copyCorners(unit, another);

        if (applyVelocity) {
            // A state-5 unit with flag 0x100 may grab the mover. A dead2 unit in state 2 or 3
            // instead reports no collision, even though the polygons overlap.
            if (another.state[0] == 5 && (another.flags & 0x100) == 256) {
                if ((unit.state[0] == 2 || unit.state[0] == 3) && unit.dead2) {
                    return false;
                } else {
                    if (another.tryStartGrab(unit)) {
                        return true;
                    }
                }
            }

            // The mover is not pushed out of a state-7 unit. A state-2 or state-3 mover is also
            // not pushed out of a state-1 or state-4 unit.
            if (another.state[0] != 7) {
                if ((unit.state[0] != 2 && unit.state[0] != 3) || (another.state[0] != 1 && another.state[0] != 4)) {
                    unit.posX += normalOut[0];
                    unit.posY += normalOut[1];
                }
            }
        }

        return true;
    }

    /**
     * Filters pairs before the polygon test. It requires matching isTileClear results, altitudes
     * within 2 unless the other unit is at -1 or in state 7, and neither flag 0x400 nor flag
     * 0x40000000 on the other unit. It also excludes several state pairings.
     */
    private static boolean isCollisionCandidate(Unit unit, Unit another) {
        return unit != another &&
                unit.isTileClear() == another.isTileClear() &&
                ((another.flags & 0x400) != 1024) &&
                another.state[0] != 6 &&
                (FixedMath.abs(unit.altitude - another.altitude) <= 2 ||
                        another.altitude == -1 ||
                        another.state[0] == 7) &&
                (another.state[0] != 4 || another.state[6] != 2) &&
                (another.state[0] != 4 || another.state[6] != 43) &&
                (unit.state[0] != 4 || unit.state[6] != 42 || another != Game.player) &&
                (another.state[0] != 4 || another.state[6] != 42 || unit != Game.player) &&
                (another.state[0] != 1 || Unit.mode != 6) &&
                (another.state[0] != 1 || Unit.mode != 1) &&
                (another.state[0] != 4 || unit.state[0] != 4) &&
                ((another.flags & 0x40000000) != 1073741824) &&
                (another.state[0] != 7 || unit == Game.player) &&
                (unit.state[0] != 1 || another.state[0] != 4) &&
                (unit.state[0] != 4 || another.state[0] != 1);
    }

    /**
     * An ammoCount of 0 to 9 is stored as state[3] values 1 to 10.
     */
    private static void applyHitReaction(Unit unit, Unit another) {
        if (Game.keyItemId == another.ammoCount &&
                (another.flags & 0x800) != 0) {
            unit.state[8] = (byte) another.ammoCount;
            unit.setAction((byte) 7, Game.player);
            unit.canAttack2 = true;
            unit.blockedBy = another;
            another.release();
        }
        if (another.ammoCount <= 9) {
            unit.state[3] = (byte) (another.ammoCount + 1);
            unit.blockedBy = another;
            another.release();
        }
    }

    /**
     * Scans the list after startUnit; startUnit itself is never tested. With returnFirst false, it
     * returns the first colliding unit. With returnFirst true and velocity applied, every collider
     * is handled and the last one found is returned.
     */
    private static Unit findFirstCollider(Unit unit, Unit startUnit, boolean applyVelocity,
                                         boolean returnFirst) {
        if (startUnit == null) {
            return null;
        }

        // Units in these states never collide. All three contact flags are cleared for them.
        if ((unit.state[0] == 4 && unit.state[6] == 2) ||
                (unit.state[0] == 1 && Unit.mode == 6) ||
                unit.state[0] == 7 ||
                unit.state[0] == 5) {
            unit.collided = false;
            unit.hitByOther = false;
            unit.isFrozen = false;
            return null;
        }

        unit.hitByOther = false;

        Unit next = startUnit.next;
        int viewRange = FixedMath.toFixed(1);

        int viewRangeX = FixedMath.toFixed(FixedMath.cos(quantizeHeadingByte(unit.state[1]))) / Game.directionScale;
        int viewRangeY = FixedMath.toFixed(FixedMath.sin(quantizeHeadingByte(unit.state[1]))) / Game.directionScale;

        Unit first = null;
        // The mover's corners must be current before the loop, because every resolve call reads
        // them.
        updateBounds(unit);

        Unit.markX = 0;

        while (next != null) {
            Unit another = next;
            // Next is taken before any handling, so releasing the current unit does not break the
            // walk.
            next = next.next;

            if (!isCollisionCandidate(unit, another)) {
                continue;
            }

            // Units farther than 110 are skipped before any polygon work.
            if (unit.approxDistanceTo(another) > FixedMath.toFixed(110)) {
                // distance optimization to reduce n of collision calculations needed
                continue;
            }

            if (unit.state[0] == 3) {
                if (unit.approxDistanceTo(another) <= FixedMath.toFixed(120)) {
                    updateLineOfSight(unit, another, viewRangeX, viewRangeY, viewRange);
                }
            }

            if (unit.isFrozen && !unit.hitByOther && another == Game.player) {
                unit.isFrozen = false;
            }

            // The other unit's polygon is rebuilt just before use.
            updateBounds(another);
            boolean collided = false;

            // A state-7 unit is tested without pushing. It only triggers a hit reaction or a
            // render, and is never returned as a collider.
            if (another.state[0] == 7) {
                collided = resolveCollision(unit, another, false);
            } else {
                collided = resolveCollision(unit, another, applyVelocity);
            }

            if (!collided) {
                continue;
            }

            if (another.state[0] == 7) {
                if (applyVelocity) {
                    if (unit.state[0] == 4) {
                        applyHitReaction(unit, another);
                    }
                    else if (unit.state[0] == 1 ||
                            (unit.state[0] == 2 &&
                                    unit == Game.player)) {
                        renderUnit(another);
                    }
                }
                continue;
            }

            if (!applyVelocity) {
                if (!returnFirst) {
                    // Flag 0x200000 marks that contact with another unit was found.
                    unit.flags |= 0x200000;
                    return another;
                }
                continue;
            } else {
                if (unit.collided) {
                    handleContact(unit, another, applyVelocity);
                }
                if (!returnFirst) {
                    unit.flags |= 0x200000;
                    return another;
                }
            }

            // Overwritten on each later collision, so this ends up holding the last collider.
            first = another;
        }

        if (first != null) {
            unit.flags |= 0x200000;
        }

        return first;
    }

    /**
     * Applies the game effects of a contact whose push has already been resolved.
     */
    private static void handleContact(Unit unit, Unit another, boolean applyVelocity) {
        if (unit.state[0] == 2 || unit.state[0] == 3) {
            // Objective 57 adds 4 whenever the player touches the target. Objective 62 adds 3 for
            // any player contact, plus 5 more when the other unit is in state 4.
            if (Game.objectiveType == 57 && Game.targetUnit == another && unit == Game.player) {
                Game.bonusScore += 4;
            }

            if (another.state[0] == 2 || another.state[0] == 3) {
                resolveContact(unit, another);
                unit.idleTicks2 = 0;
                if (Game.missionId != -1 && Game.objectiveType == 13 && !Game.objectiveDone &&
                        unit == Game.player &&
                        another == Game.targetUnit) {
                    Game.completeObjective();
                }
                if (Game.missionId != -1 && Game.objectiveType == 62 &&
                        unit == Game.player) {
                    Game.bonusScore += 3;
                    return;
                }
            } else {
                if (applyVelocity) {
                    applyContactEffects(unit, another);
                }

                unit.desiredVelX = 0;
                another.desiredVelX = 0;
                if (Game.missionId != -1 && Game.objectiveType == 62 && unit == Game.player) {
                    Game.bonusScore += 3;
                    if (another.state[0] == 4) {
                        Game.bonusScore += 5;
                        return;
                    }
                }
            }
        } else if (unit.state[0] == 1) {
            if (applyVelocity) {
                if (another.state[0] == 4) {
                    return;
                }

                if (another.state[0] == 2 || another.state[0] == 3) {
                    return;
                }
            }
        } else {
            // The roles are reversed here: the other unit is the mover, and this unit is only
            // stopped and marked as blocked.
            unit.desiredVelX = 0;
            unit.armor3 = 0;
            unit.blockedBy = another;
            unit.flags |= 0x200000;
            if (another.state[0] == 2 && another == Game.player || another.state[0] == 3) {
                applyContactEffects(another, unit);
                unit.desiredVelX = 0;
                another.desiredVelX = 0;
                if (Game.missionId != -1 && Game.objectiveType == 62 &&
                        another == Game.player) {
                    Game.bonusScore += 3;
                    if (unit.state[0] == 4) {
                        Game.bonusScore += 5;
                    }
                }
            }
        }
    }

    // Marks the unit as seeing the other one when it lies in front of it within range.
    private static void updateLineOfSight(Unit unit, Unit another,
                                          int viewRangeX, int viewRangeY, int viewRange) {
        if ((another.state[0] != 2 && another.state[0] != 3) ||
                chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                        another.pathPoints[0], another.pathPoints[1], FixedMath.toFixed(16)) != 0 &&
                        chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                                another.pathPoints[2], another.pathPoints[3], FixedMath.toFixed(16)) != 0 &&
                        chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                                another.pathPoints[4], another.pathPoints[5], FixedMath.toFixed(16)) != 0 &&
                        chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                                another.pathPoints[6], another.pathPoints[7], FixedMath.toFixed(16)) != 0 &&
                        chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                                another.posX, another.posY, FixedMath.toFixed(16)) != 0 ||
                computeTurnScore(unit.posX, unit.posY, viewRangeX, viewRangeY, another.posX,
                        another.posY) <= 0) {
            // The second check, with a radius of 24, applies only to state-4 units and the player.
            // Passing it freezes the unit on the player.
            if ((another.state[0] != 4 && another != Game.player) ||
                    chooseTurnDir(unit.posX, unit.posY, viewRangeX, viewRangeY, viewRange,
                            another.posX, another.posY, FixedMath.toFixed(24)) != 0 ||
                    computeTurnScore(unit.posX, unit.posY, viewRangeX, viewRangeY,
                            another.posX, another.posY) <= 0) {
                return;
            }
            if (!unit.isFrozen) {
                if (another == Game.player) {
                    unit.isFrozen = true;
                }
            }
        }
        unit.hitByOther = true;
    }

    /**
     * Runs a full scan with pushing, so every overlap is resolved as a side effect, not just the
     * first one.
     */
    private boolean reachesTarget() {
        if (findFirstCollider(this, Unit.firstUnit, true, true) != null) {
            return true;
        }
        return false;
    }

    private static void resetToStart(Unit unit, int startX, int startY, int dx) {
        snapToStart(unit);
    }

    /**
     * Restores the saved position and altitude; savedAltitude starts at -1.
     */
    private static void snapToStart(Unit unit) {
        unit.posX = unit.savedX;
        unit.posY = unit.savedY;
        unit.altitude = unit.savedAltitude;
    }

    /**
     * Nothing happens when the other unit is the player and this unit is its owner. In every other
     * case cooldown is reset, even when the other unit is in state 7.
     */
    private static void applyContactEffects(Unit unit, Unit another) {
        if (another == Game.player && unit == another.owner) {
            return;
        }

        unit.cooldown = 0;

        if (another.state[0] == 7) {
            return;
        }

        if (another.state[0] == 4 || another.state[0] == 1 ||
                another.state[0] == 6) {
            if (another.state[0] == 6 || unit.speed != 0) {
                applyImpact(unit, another);
            }
        } else {
            // The speed threshold comes from column 2 of this unit's row in speedTable.
            if (unit.speed > Unit.speedTable[unit.tableRow][2]) {
                Game.spawnEffect(another.posX, another.posY, 4);
            }
            if (another.state[0] != 4 && another.state[0] != 1) {
                unit.reflectVelocity();
            }
        }
    }
}
