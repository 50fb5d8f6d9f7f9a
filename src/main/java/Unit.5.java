final class Unit {
    public int speed = 0;
    int pathStep = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];

    public Unit target;
    public static Unit[] units;
    Unit next;
    Unit chaser;
    Unit prevUnit;
    static Unit current;
    static boolean debugDraw = false;
    public int posX;
    public int posY;
    public int altitude;
    int[] bounds2;
    public int spriteId;
    public Sprite sprite;
    public int pathStep2;
    public short ammoCount;
    public int phase;
    public int[] cellXs;
    public int[] cellYs;
    public int[] clickPosition;
    public int[] frameHeight;
    public int attackPower2;
    public int dirX;
    public int armor5;
    public int savedX;
    public int savedY;
    public static int baseTick = 0;
    static final int[] animTimers = new int[4];
    public static int baseSpeedX = MathUtil.toFixed(26);

    public static int baseSpeedY = MathUtil.toFixed(22);
    public int facingAngle;
    public static final int[] initialValues = new int[]{34, 96, 0, 0, 3};
    public static Unit cursor = null;
    public static boolean confirmed = false;
    static int[] lastInputs = new int[3];
    static int[] pathTile = new int[3];
    static int[] pathHeight = new int[3];
    static int[] pathX = new int[3];
    static int[] pathY = new int[3];
    public static int globalCount;
    public static int lastMoveY;
    static int spareCounter;
    public boolean dead = false;
    int idleTicks2 = 0;
    static byte[] actionWeights = new byte[3];
    int baseHeight;
    public int pathCounter;
    public static boolean hovering;
    public static boolean grounded;
    int jumpStartY;
    int bounceY;
    int fatigue;
    public static int mode = 0;
    public int actionParam;
    public int auxA;
    public int auxB;
    public int auxC;
    public int auxD;
    public long[] masks = new long[24];
    private static Sprite[] rendered = new Sprite[32];
    boolean dead2;
    int ammo2;
    public byte animPhase;
    public static int defaultSpeed = 3;
    static int cooldownCounter;
    Unit owner;
    public int[] pathPoints;
    public int[] cellY;
    int lastGoodX;
    int lastGoodY;
    public static byte[] axisRing;

    // The terrain under the four corners and the centre of the bounds must rise above the unit,
    // and at least one of these tiles must carry the 0x40 flag.
    private static boolean canSeeTarget(final Unit other) {
        if (other == cursor) {
            return false;
        } else if (!other.isTileClear()) {
            return false;
        } else {
            DrawContext context = other.sprite.context;
            if (other.sprite.frame != -1 && other.sprite.layer != -1) {
                // The fill happens before the probes, so it runs whether or not the target ends up
                // seen.
                other.fillScreenRect(context, 0);
                boolean escape = false;
                // Probes run top-left, top-right, bottom-right, bottom-left, then centre, and the
                // first failing one returns false.
                int mapX = other.bounds2[0];
                int mapY = other.bounds2[1];
                // Height is raw with bits 5 to 7 cleared, and the 0x40 flag sits in those bits, so
                // the flag is read from raw: raw 0x4C gives height 12 with the flag set.
                int value = Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & ~(7 << 5);
                if ((Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & 64) != 0) {
                    escape = true;
                }

                if (value > other.altitude && value != 15) {
                    mapX = other.bounds2[2];
                    mapY = other.bounds2[1];
                    value = Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & ~(7 << 5);
                    if ((Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & 64) != 0) {
                        escape = true;
                    }

                    if (value > other.altitude && value != 15) {
                        mapX = other.bounds2[2];
                        mapY = other.bounds2[3];
                        value = Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & ~(7 << 5);
                        if ((Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & 64) != 0) {
                            escape = true;
                        }

                        if (value > other.altitude && value != 15) {
                            mapX = other.bounds2[0];
                            mapY = other.bounds2[3];
                            value = Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & ~(7 << 5);
                            if ((Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & 64) != 0) {
                                escape = true;
                            }

                            if (value > other.altitude && value != 15) {
                                mapX = other.bounds2[0] + (other.bounds2[2] - other.bounds2[0]) / 2;
                                mapY = other.bounds2[1] + (other.bounds2[3] - other.bounds2[1]) / 2;
                                value = Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & ~(7 << 5);
                                if ((Game.tileAt(0, TileMap.tileIndex(0, mapX, mapY)) & 64) != 0) {
                                    escape = true;
                                }

                                if (value > other.altitude && value != 15) {
                                    return escape ? true : false;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * True only if the unit's own tile and four frame-offset points all stand more than one level
     * above other's altitude, and neither the first two points nor the last two differ by exactly
     * one level: heights 9 and 10 fail, 9 and 11 pass.
     */
    private boolean canEscapeTo(final Unit other) {
        if (this.dead2) {
            return false;
        } else {
            DrawContext context;
            if ((context = this.sprite.context) == null) {
                return false;
            } else {
                short frame = context.frameIds[this.sprite.frame];
                int flagByte = context.frameByte(this.sprite.frame, 0) & 255;
                int[] offsets;
                if ((offsets = Game.frameOffsets(this.spriteId, flagByte)) == null) {
                    return false;
                } else if (offsets.length < 12) {
                    return false;
                } else {
                    // Integer scaling by 10/9: 18 becomes 20, 9 becomes 10, 5 stays 5.
                    for (int i = 0; i < offsets.length; ++i) {
                        offsets[i] = offsets[i] * 10 / 9;
                    }

                    // mirror the offsets horizontally and/or vertically as the frame is flipped
                    if ((context.frameFlags[frame] & 1) == 1) {
                        for (int i = 0; i < offsets.length; i += 2) {
                            offsets[i] = -offsets[i];
                        }
                    }

                    if ((context.frameFlags[frame] & 2) == 2) {
                        for (int i = 1; i < offsets.length; i += 2) {
                            offsets[i] = -offsets[i];
                        }
                    }

                    int raw1;
                    int height1;
                    if ((height1 = (raw1 = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX) + offsets[4], MathUtil.fromFixed(this.posY) + offsets[5]))) & ~(7 << 5)) <= other.altitude + 1) {
                        return false;
                    } else {
                        int raw2;
                        int height2;
                        if ((height2 = (raw2 = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX) + offsets[6], MathUtil.fromFixed(this.posY) + offsets[7]))) & ~(7 << 5)) <= other.altitude + 1) {
                            return false;
                        } else {
                            int raw3;
                            int height3;
                            if ((height3 = (raw3 = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX) + offsets[8], MathUtil.fromFixed(this.posY) + offsets[9]))) & ~(7 << 5)) <= other.altitude + 1) {
                                return false;
                            } else {
                                int raw4;
                                int height4;
                                if ((height4 = (raw4 = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX) + offsets[10], MathUtil.fromFixed(this.posY) + offsets[11]))) & ~(7 << 5)) <= other.altitude + 1) {
                                    return false;
                                } else {
                                    int raw0;
                                    if (((raw0 = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY)))) & ~(7 << 5)) <= other.altitude + 1) {
                                        return false;
                                    } else {
                                        return MathUtil.abs(height2 - height1) != 1 && MathUtil.abs(height4 - height3) != 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When black is set the triangle points up, otherwise down; size is both half the base and the
     * height.
     */
    private static void drawTiledArrow(int tileX, int tileY, int size, int colorFill, int colorFrame, boolean black) {
        int screenX = MathUtil.fromFixed(tileX) - TileMap.scrollX(0);
        // tick & 3 bobs the arrow by 0 to 3 pixels.
        int screenY = MathUtil.fromFixed(tileY) - TileMap.scrollY(0) + (MathUtil.tick & 3);
        if (black) {
            MathUtil.setColor(colorFill);
            MathUtil.fillTriangle(screenX - size, screenY, screenX + size, screenY, screenX, screenY - size);
            MathUtil.setColor(colorFrame);
            drawTriangle(screenX - size, screenY, screenX + size, screenY, screenX, screenY - size);
        } else {
            MathUtil.setColor(colorFill);
            MathUtil.fillTriangle(screenX - size, screenY, screenX + size, screenY, screenX, screenY + size);
            MathUtil.setColor(colorFrame);
            drawTriangle(screenX - size, screenY, screenX + size, screenY, screenX, screenY + size);
        }
    }

    private void stepTurn() {
        this.sprite.context.setFrame(0);
        this.sprite.context.setAction(-1);
        if (!Game.suspended && mode != 6) {
            if (Game.poseEnabled) {
                setPose(this, 29, this.state[1], -1);
            }

            this.sprite.setPosition(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0), MathUtil.fromFixed(this.posY) - TileMap.scrollY(0));
            this.sprite.context.setFrame(0);
            boolean seen;
            // The first time any unit is seen, confirmed latches true and this tick ends before
            // anything is drawn; confirmed is static, so every later seen unit falls through and
            // draws normally.
            if ((seen = canSeeTarget(this)) && this.altitude != -1 && mode != 3) {
                this.sprite.context.setFrame(this.sprite.context.frameCount - 1);
                if (!confirmed) {
                    confirmed = true;
                    return;
                }
            }

            // Flag 1024 holds the pose until idleTicks2 passes 1000, then clears and raises
            // Game.idleFlag.
            if ((this.flags & 1024) == 1024 && !this.dead) {
                if (this.idleTicks2 > 1000) {
                    this.flags &= -1025;
                    Game.idleFlag = 1;
                } else {
                    setPose(this, 29, this.state[1], 1);
                }
            }

            // && binds tighter than ||, so a pose of 5 draws the sprite or marker even when the
            // unit is seen, in mode 2 or with actionParam 18.
            if (this.actionParam != 18 && mode != 2 && (mode != 5 || this.auxD != 12) && !seen || getPose(this) == 5) {
                int offset = 0;
                // Mode 7 at animPhase 3 shifts the drawing toward the target's side; with
                // defaultSpeed 3 this reads axisRing[14].
                if (mode == 7 && this.animPhase == 3) {
                    if (this.target.posX < this.posX) {
                        offset = -axisRing[(this.animPhase + 1) * defaultSpeed + 2];
                    } else {
                        offset = axisRing[(this.animPhase + 1) * defaultSpeed + 2];
                    }
                }

                if (mode == 3) {
                    this.drawSprite(offset);
                } else {
                    this.drawMarker(offset);
                }
            }

            if (seen && this.altitude != -1) {
                drawTiledArrow(this.posX, this.posY, 8, 16777215, 3937113, false);
            }

            this.sprite.draw();
            if (mode == 11 && this.owner.state[0] == 3 && cooldownCounter >= MathUtil.toFixed(50)) {
                updateAll(MathUtil.lookup(141));
            }

            if (this.auxC != -1 && this.auxA == 1 && this.auxD == 0) {
                MathUtil.fillRect(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            }

            this.initPath();
            if (((this.auxB != 2 && this.auxB != 0) || this.auxC != 0 || mode != 5) && !seen) {
                DrawContext context = this.sprite.context;
                if (this.sprite.frame != -1) {
                    render(context);
                }
            }

            if (debugDraw) {
                MathUtil.setColor(16711680);
                MathUtil.drawLine(this.sprite.spriteX + 2, this.sprite.spriteY, this.sprite.spriteX - 2, this.sprite.spriteY);
                MathUtil.drawLine(this.sprite.spriteX, this.sprite.spriteY + 2, this.sprite.spriteX, this.sprite.spriteY - 2);
            }

            updateProjectiles();
            drawProjectiles();
        }
    }

    /**
     * Level 0, 1 or 2 picks the icon: a height of 6 or more gives 2, 1 to 5 gives 1, and 0 or
     * below gives 0. Hovering takes precedence over grounded.
     */
    private void drawSprite(final int offset) {
        int level = 0;
        int height;
        // From toFixed(128) on, fatigue scales the height against toFixed(256) before the level is
        // chosen.
        if (this.fatigue < MathUtil.toFixed(128)) {
            height = this.altitude - this.baseHeight;
        } else {
            height = this.fatigue * (this.altitude - this.baseHeight) / MathUtil.toFixed(256);
        }

        int frameLevel;
        if (height >= 6) {
            frameLevel = 2;
        } else if (height >= 1) {
            frameLevel = 1;
        } else {
            frameLevel = 0;
        }

        if (hovering) {
            drawStatusIconAt(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0) + offset, this.jumpStartY + this.bounceY - TileMap.scrollY(0), this, frameLevel);
        } else if (grounded) {
            int ground;
            // Ground is capped at the unit's altitude so the gap is never negative.
            if ((ground = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & ~(7 << 5)) > this.altitude) {
                ground = this.altitude;
            }

            int gap;
            // Lift clamps at 6 and each level lowers the icon 8 pixels, so a gap of 6 or more
            // shifts it down 48 pixels.
            int lift = (gap = this.altitude - ground) > 6 ? 6 : gap;
            int liftY = MathUtil.fromFixed(this.posY) + lift * 16 / 2;
            int liftLevel;
            if (lift >= 6) {
                liftLevel = 2;
            } else if (lift >= 1) {
                liftLevel = 1;
            } else {
                liftLevel = 0;
            }

            drawStatusIconAt(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0) + offset, liftY - TileMap.scrollY(0), this, liftLevel);
        } else {
            drawStatusIconAt(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0) + offset, MathUtil.fromFixed(this.posY) - TileMap.scrollY(0), this, 0 + frameLevel);
        }
    }

    /**
     * With auxC at -1 the icon is always drawn centred. Otherwise actionParam 18 or mode 2 draws
     * nothing; auxB 0 draws 8 pixels right, 2 draws 8 pixels left, 3 draws centred, and any other
     * value draws nothing.
     */
    private void drawMarker(final int offset) {
        if (this.auxC != -1) {
            if (this.actionParam == 18 || mode == 2) {
                return;
            }

            if (this.auxB == 0) {
                drawStatusIcon(MathUtil.fromFixed(this.posX) + 8 - TileMap.scrollX(0) + offset, MathUtil.fromFixed(this.posY) - TileMap.scrollY(0), this);
                return;
            }

            if (this.auxB == 2) {
                drawStatusIcon(MathUtil.fromFixed(this.posX) - 8 - TileMap.scrollX(0) + offset, MathUtil.fromFixed(this.posY) - TileMap.scrollY(0), this);
                return;
            }

            if (this.auxB != 3) {
                return;
            }
        }

        drawStatusIcon(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0) + offset, MathUtil.fromFixed(this.posY) - TileMap.scrollY(0), this);
    }

    /**
     * Afterwards bounds2 holds [0] left, [1] top, [2] right, [3] bottom, [4] width, [5] height,
     * all fixed point; width and height are taken before conversion. With no frame set, the
     * previous bounds stay.
     */
    private void loadBounds(final int offset) {
        if (Game.frameSets[this.spriteId] == null) {
            return;
        } else {
            Game.frameSets[this.spriteId].getBounds(this.bounds2, offset, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0);
            this.bounds2[4] = this.bounds2[2] - this.bounds2[0];
            this.bounds2[5] = this.bounds2[3] - this.bounds2[1];
            this.bounds2[0] = MathUtil.toFixed(this.bounds2[0]);
            this.bounds2[1] = MathUtil.toFixed(this.bounds2[1]);
            this.bounds2[4] = MathUtil.toFixed(this.bounds2[4]);
            this.bounds2[5] = MathUtil.toFixed(this.bounds2[5]);
            this.bounds2[2] = MathUtil.toFixed(this.bounds2[2]);
            this.bounds2[3] = MathUtil.toFixed(this.bounds2[3]);
        }
    }

    /**
     * A negative index leaves bounds2 unchanged; otherwise it gets the same layout as loadBounds.
     */
    private void computeBounds(final int index, final int offset, boolean shrink) {
        if (index < 0) {
            return;
        } else {
            this.sprite.context.getBounds(this.bounds2, index, offset, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), 0);
            this.bounds2[4] = this.bounds2[2] - this.bounds2[0];
            this.bounds2[5] = this.bounds2[3] - this.bounds2[1];
            if (shrink) {
                // grow the box by half its size around its centre
                this.bounds2[0] -= this.bounds2[4] >> 2;
                this.bounds2[1] -= this.bounds2[5] >> 2;
                this.bounds2[4] += this.bounds2[4] >> 1;
                this.bounds2[5] += this.bounds2[5] >> 1;
                this.bounds2[2] = this.bounds2[0] + this.bounds2[4];
                this.bounds2[3] = this.bounds2[1] + this.bounds2[5];
            }

            this.bounds2[0] = MathUtil.toFixed(this.bounds2[0]);
            this.bounds2[1] = MathUtil.toFixed(this.bounds2[1]);
            this.bounds2[4] = MathUtil.toFixed(this.bounds2[4]);
            this.bounds2[5] = MathUtil.toFixed(this.bounds2[5]);
            this.bounds2[2] = MathUtil.toFixed(this.bounds2[2]);
            this.bounds2[3] = MathUtil.toFixed(this.bounds2[3]);
        }
    }

    /**
     * The 0x40 flag blocks only while altitude is at or above the tile height: raw 0x45 gives
     * height 5, so altitude 5 is blocked and altitude 4 is clear.
     */
    public final boolean isTileClear() {
        int raw;
        int height = (raw = Game.tileAt(0, TileMap.tileIndex(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY)))) & ~(7 << 5);
        boolean clear = true;
        if ((raw & 64) != 0 && this.altitude >= height) {
            clear = false;
        }

        return clear;
    }

    /**
     * The position is recorded before release, and detach runs only when armor5 is 0 or more; flag
     * 2048 is passed as hidden.
     */
    private static void renderUnit(final Unit other) {
        boolean hidden = (other.flags & 2048) != 0;
        Game.spawnRemains(other.ammoCount, other.stats[9], hidden);
        Game.sound.play(14, 1);
        Game.lastRemovedX = MathUtil.fromFixed(other.posX);
        Game.lastRemovedY = MathUtil.fromFixed(other.posY);
        if (other.armor5 > -1) {
            Game.detachUnit(other);
        }

        other.release();
    }

    private void moveBy(int dx, int dy) {
        // pathStep2 counts the turned retries made by tryStepCell, which calls back into this
        // method; at 3 or more the move is dropped and the count cleared.
        if (this.pathStep2 >= 3) {
            this.pathStep2 = 0;
            return;
        }
        int tileId = TileMap.tileIndex(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY));
        int tileValue = Game.tileAt(0, tileId);
        int oldX = this.savedX;
        int oldY = this.savedY;
        this.facingAngle = tileValue;
        int stepX;
        int stepY;
        if (dx != 0 && dy != 0) {
            stepX = MathUtil.fromFixed(MathUtil.multiply(baseSpeedX, MathUtil.cos(32)) * MathUtil.timeScale);
            stepY = MathUtil.fromFixed(MathUtil.multiply(baseSpeedY, MathUtil.sin(32)) * MathUtil.timeScale);
        } else {
            stepX = MathUtil.fromFixed(baseSpeedX * MathUtil.timeScale);
            stepY = MathUtil.fromFixed(baseSpeedY * MathUtil.timeScale);
        }

        this.stepMovement();
        // While pathStep2 is non-zero, each retry moves at half step.
        this.posX += dx * (this.pathStep2 > 0 ? stepX >> 1 : stepX);
        this.posY += dy * (this.pathStep2 > 0 ? stepY >> 1 : stepY);
        // Pushes the unit back by however far its bounds overhang the map edges.
        if (this.bounds2[0] < 0) {
            this.posX -= this.bounds2[0];
        }

        if (this.bounds2[1] < 0) {
            this.posY -= this.bounds2[1];
        }

        int maxX = MathUtil.toFixed(TileMap.width(0));
        int maxY = MathUtil.toFixed(TileMap.height(0));
        if (this.bounds2[2] > maxX) {
            this.posX -= this.bounds2[2] - maxX;
        }

        if (this.bounds2[3] > maxY) {
            this.posY -= this.bounds2[3] - maxY;
        }

        this.initPath();
        // The probe reaches half of clickPosition[0] ahead in x and half of frameHeight[0] ahead
        // in y, along the move direction.
        int nextX = MathUtil.add(this.posX, dx * this.clickPosition[0] >> 1);
        int nextY = MathUtil.add(this.posY, dy * this.frameHeight[0] >> 1);
        // Subtracting 32 makes a probe within 32 of the top edge count as outside.
        boolean outOfBounds = MathUtil.fromFixed(nextX) < 0 || MathUtil.fromFixed(nextY) - 32 < 0 || MathUtil.fromFixed(nextX) >= TileMap.width(0) || MathUtil.fromFixed(nextY) >= TileMap.height(0);
        this.computePathArrays(dx, dy);
        // Event 30 fires when Game.targetIndex is set and 31 otherwise; the move still continues
        // afterwards.
        if (this.collidesWithSelf()) {
            if (Game.targetIndex != -1) {
                Game.eventPending = true;
                Game.eventId = 30;
                Game.fireEvent(Game.eventId);
            } else {
                Game.eventPending = true;
                Game.eventId = 31;
                Game.fireEvent(Game.eventId);
            }
        }

        // Each helper may consume the move and return early; Game.unitMoved and the speed reset
        // run only when none does.
        if (this.tryEdgeMove(outOfBounds, dx, dy, oldX, oldY, tileId)) {
            return;
        }
        this.pathCounter = -1;
        if (this.tryOpenMove(dx, dy, oldX, oldY, nextX, nextY)) {
            return;
        }
        int sector;
        if ((sector = TileMap.sectorAt(this.posX, this.posY)) >= 0 && units != null) {
            if (this.tryStepCell(sector, dx, dy, oldX, oldY, nextX, nextY)) {
                return;
            }
        }

        Game.unitMoved(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), dx, dy);
        globalCount = dx;
        lastMoveY = dy;
        this.speed = baseSpeedX;
    }

    /**
     * Results land in shared static arrays, so each call, including one from a nested retry,
     * overwrites the previous probes.
     */
    private void computePathArrays(int dx, int dy) {
        if (dx != 0 && dy == 0) {
            // xa, xb and xc all alias pathX, so all three x entries get the same leading-edge x;
            // the y entries are posY, cellYs[0] and cellYs[0] plus frameHeight[0].
            int[] xa = pathX;
            int[] xb = pathX;
            int[] xc = pathX;
            int x = MathUtil.add(this.posX, dx * this.clickPosition[0] >> 1);
            xc[0] = x;
            xb[1] = x;
            xa[2] = x;
            pathY[0] = this.posY;
            pathY[1] = this.cellYs[0];
            pathY[2] = MathUtil.add(this.cellYs[0], this.frameHeight[0]);
        } else if (dx == 0 && dy != 0) {
            int[] ya = pathY;
            int[] yb = pathY;
            int[] yc = pathY;
            int y = MathUtil.add(this.posY, dy * this.frameHeight[0] >> 1);
            yc[0] = y;
            yb[1] = y;
            ya[2] = y;
            pathX[0] = this.posX;
            pathX[1] = this.cellXs[0];
            pathX[2] = MathUtil.add(this.cellXs[0], this.clickPosition[0]);
        } else {
            // A diagonal move probes the leading corner plus its projections onto the current row
            // and column.
            pathX[0] = MathUtil.add(this.posX, dx * this.clickPosition[0] >> 1);
            pathY[0] = MathUtil.add(this.posY, dy * this.frameHeight[0] >> 1);
            pathX[1] = this.posX;
            pathY[1] = pathY[0];
            pathX[2] = pathX[0];
            pathY[2] = this.posY;
        }

        lastInputs[0] = TileMap.tileIndex(0, MathUtil.fromFixed(pathX[0]), MathUtil.fromFixed(pathY[0]));
        lastInputs[1] = TileMap.tileIndex(0, MathUtil.fromFixed(pathX[1]), MathUtil.fromFixed(pathY[1]));
        lastInputs[2] = TileMap.tileIndex(0, MathUtil.fromFixed(pathX[2]), MathUtil.fromFixed(pathY[2]));
        pathTile[0] = Game.tileAt(0, lastInputs[0]);
        pathTile[1] = Game.tileAt(0, lastInputs[1]);
        pathTile[2] = Game.tileAt(0, lastInputs[2]);
        pathHeight[0] = pathTile[0] & ~(7 << 5);
        pathHeight[1] = pathTile[1] & ~(7 << 5);
        pathHeight[2] = pathTile[2] & ~(7 << 5);
    }

    private boolean tryStepCell(int sector, int dx, int dy, int fromX, int fromY, int toX, int toY) {
        Unit other = units[sector];
        while (other != null) {
            // Units with flag 256 and a negative altitude are skipped; flag 256 at equal altitude
            // first goes through resolveCollision.
            if ((other.flags & 256) != 256 || other.altitude >= 0) {
                if (this.altitude == other.altitude && (other.flags & 256) == 256) {
                    if (resolveCollision(this, other, true)) {
                        return true;
                    }
                }

                // pathPoints[0],[1] are the other unit's top-left corner and [4],[5] its
                // bottom-right, unscaled, so they are converted to fixed point before being
                // compared with the probe.
                if (toX >= MathUtil.toFixed(other.pathPoints[0])
                        && toX <= MathUtil.toFixed(other.pathPoints[4])
                        && toY >= MathUtil.toFixed(other.pathPoints[1])
                        && toY <= MathUtil.toFixed(other.pathPoints[5])) {
                    // A blocker within two altitude levels undoes the move and retries along a
                    // turned direction, at most twice. True is returned even once the retries run
                    // out, so the move is dropped. Turns: (1,0) to (0,1), (0,1) to (-1,0), (1,-1)
                    // to (1,0), (1,1) to (0,1).
                    if (MathUtil.abs(this.altitude - other.altitude) <= 2) {
                        this.posX = fromX;
                        this.posY = fromY;
                        if (this.pathStep2 < 2) {
                            ++this.pathStep2;
                            // blocked: retry the move along a turned direction
                            if (dx != 0 && dy != 0 && dx != dy) {
                                dy = 0;
                            } else if (dx != 0) {
                                dy = dx;
                                dx = 0;
                            } else if (dy != 0) {
                                dx = -dy;
                                dy = 0;
                            }

                            this.moveBy(dx, dy);
                        }

                        return true;
                    }
                }

                other = other.next;
            } else {
                other = other.next;
            }
        }

        return false;
    }
}
