import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Unit {

    public static final int[] INIT_VALUES = {34, 96, 0, 0, 3};

    public int speed = 0;

    int velX = 0;

    int velY = 0;

    int flags = 0;

    final byte[] state = new byte[19]; // state variables

    final short[] stats = new short[10];

    int heading = 0;
    public Unit target;
    public static Unit[] units;
    static int[] activeIds = new int[9];
    Unit next;
    Unit childA;
    Unit leader;
    static Unit current;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    public int spriteId;
    public int variant2;
    public Sprite sprite;
    public int phase;
    public int steps;
    static int pendingCount;
    static int createdCount;
    static int countA;
    public Unit blockedBy;
    static int[] pathY = new int[3];
    static Unit activeUnit = null;
    public boolean attached;
    static int aiState;
    public static int mode = 0;
    public long[] masks = new long[24];
    private static int loadedIconCount;
    static int[] pixelBuffer = new int[9216];
    boolean dead2;
    int radiusY;
    int moveState;
    int animRate;
    int animLimit;
    public static byte[] rawBuf = new byte[6];
    int baseHeading;
    public int[] pathPoints;
    public boolean collided = false;
    public int desiredVelX = 0;
    public int armor3 = 0;
    public static int bestAxisX;
    public static int bestAxisY;
    static int flashTimer2;
    static int focusY;
    static int[] pairBuffer = new int[]{0, 0};
    static int[] bounds = new int[4];
    /**
     * 128 ints hold 32 boxes of four ints, the first four boxes being the map-border strips.
     */
    static int[] cachedBoxes = new int[128];
    public static Image[] icons = new Image[3];
    public static int ambientCue = 0;
    public static int[][] projectiles;
    public int armor4;
    public int actionState2;
    public int ammo3;
    public int fuel;
    public Unit blocker;
    public static int anchorX3;
    public static int anchorY3;
    public static int anchorDir;

    static final int maxHealth = Util.toFixed(50);
    static final int PLAYER_SPRITE = Util.toFixed(99);
    static int shotCount = 0;
    static int circleRadius = maxHealth;
    static int circleSlot = -1;
    static int waypointX = -1;
    static int waypointY = -1;
    int stuckCount;

    static byte[] bitmap;

    public static byte[] cellMap;

    /**
     * Fills cachedBoxes with left, top, right, bottom pixel boxes the unit cannot enter. The first
     * four are 48-pixel strips just outside the map edges. The rest are runs of blocked 16-pixel
     * tiles inside the area set by computeBounds, one box per run per row. Returns the number of
     * ints used, four per box, not the box count.
     */
    private static int buildBlockedSpans(Unit unit) {
        int k = 0;
        boolean flag = unit.isTileClear();
        int l = Level.blockSizes[0][2];
        int i1 = Level.blockSizes[0][3];
        int j1 = Level.blockSizes[0][2] * Level.blocksWide;
        int k1 = j1 * (Level.blockSizes[0][3] * Level.blocksHigh);
        computeBounds(unit);
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        // fixed border boxes around the map edges
        cachedBoxes[0] = -48;
        cachedBoxes[1] = 0;
        cachedBoxes[2] = 0;
        cachedBoxes[3] = Level.getPixelHeight(0);
        k += 4;
        cachedBoxes[4] = 0;
        cachedBoxes[5] = -48;
        cachedBoxes[6] = Level.getPixelWidth(0);
        cachedBoxes[7] = 0;
        k += 4;
        cachedBoxes[8] = Level.getPixelWidth(0) - 1;
        cachedBoxes[9] = 0;
        cachedBoxes[10] = Level.getPixelWidth(0) + 48;
        cachedBoxes[11] = Level.getPixelHeight(0);
        k += 4;
        cachedBoxes[12] = 0;
        cachedBoxes[13] = Level.getPixelHeight(0) - 1;
        cachedBoxes[14] = Level.getPixelWidth(0);
        cachedBoxes[15] = Level.getPixelHeight(0) + 48;
        k += 4;
        int l2 = 1;
        // Height tolerance is one level normally, and two while moveState is 1, dead2 is set or
        // actionState2 is 1.
        if(unit.moveState == 1 || unit.dead2 || unit.actionState2 == 1) {
            l2 = 2;
        }
        for(int i3 = 0; i3 < bounds[3]; i3++) {
            // Linear tile index over the whole map; the inner loop stops once it passes the last
            // tile.
            int j3 = (bounds[1] + i3) * j1 + bounds[0];
            int k3 = -1;
            int l3 = -1;
            int i4 = 0;
            int j4 = 0;
            for(int k4 = 0; k4 < bounds[2] && j3 < k1; k4++, j3++) {
                int l4 = (bounds[0] + k4) * 16;
                int i5 = (bounds[1] + i3) * 16;
                int j5 = (bounds[0] + k4) / l;
                int k5 = (bounds[1] + i3) / i1;
                if(j5 + k5 * Level.blocksWide < 0 || j5 + k5 * Level.blocksWide >= Level.blockLayout.length) {
                    // A tile outside the block layout is skipped without closing an open run.
                    continue;
                }
                int j = Level.blockLayout[j5 + k5 * Level.blocksWide] & 0x1f;
                int l5 = Game.getTileInfo(j, j3) & 0xff;
                int i6;
                // A tile blocks when its height (low five bits) differs from the unit's altitude
                // by more than the tolerance, unless bit 0x40 is set and isTileClear returned
                // true.
                if(Util.abs((i6 = l5 & ~0xe0) - unit.altitude) > l2 && ((l5 & 0x40) == 0 || !flag)) {
                    if(l3 == -1) {
                        l3 = l4;
                        k3 = i5;
                    }
                    if(i4 < l4 + 16) {
                        i4 = l4 + 16;
                    }
                    if(j4 < i5 + 16) {
                        j4 = i5 + 16;
                    }
                } else if(l3 != -1) {
                    cachedBoxes[k] = l3;
                    cachedBoxes[k + 1] = k3;
                    cachedBoxes[k + 2] = i4;
                    cachedBoxes[k + 3] = j4;
                    k += 4;
                    k3 = -1;
                    l3 = -1;
                    i4 = 0;
                    j4 = 0;
                }
            }

            if(l3 != -1) {
                cachedBoxes[k] = l3;
                cachedBoxes[k + 1] = k3;
                cachedBoxes[k + 2] = i4;
                cachedBoxes[k + 3] = j4;
                k += 4;
            }
        }

        mergeSpans(k);
        return k;
    }

    /**
     * Joins boxes with equal left and right edges where one's bottom equals the other's top. Spans
     * on adjacent tile rows meet exactly because both sit on the 16-pixel grid. Example:
     * 32,32,80,48 and 32,48,80,64 become 32,32,80,64. The absorbed box gets left -1 and stays in
     * the array, so readers must skip entries whose left is -1. The total passed in is unchanged.
     */
    private static void mergeSpans(int total) {
        for(int i = 0; i < total; i += 4) {
            if(cachedBoxes[i] == -1) {
                continue;
            }
            for(int j = 0; j < total; j += 4) {
                if(j == i || cachedBoxes[j] == -1) {
                    continue;
                }
                if(cachedBoxes[j] == cachedBoxes[i] && cachedBoxes[i + 2] == cachedBoxes[j + 2]) {
                    if(cachedBoxes[i + 3] == cachedBoxes[j + 1]) {
                        cachedBoxes[i + 3] = cachedBoxes[j + 3];
                        cachedBoxes[j] = -1;
                        i = 0;
                        break;
                    }
                    if(cachedBoxes[j + 3] == cachedBoxes[i + 1]) {
                        cachedBoxes[j + 3] = cachedBoxes[i + 3];
                        cachedBoxes[i] = -1;
                        i = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the unit against the lists headed by the first four activeIds slots and returns true
     * if any contact was handled. Units over 110 pixels away, or more than two levels apart in
     * altitude, are skipped. An altitude of -1 on the other unit matches any height.
     */
    private static boolean resolveCollisions(Unit unit) {
        if(units == null) {
            return false;
        }
        boolean flag = false;

        setBounds(Util.fromFixed(unit.posX), Util.fromFixed(unit.posY), 48, 48);
        Unit unit1 = null;
        for(int i = 0; i < 4; i++) {
            if(activeIds[i] <= -1 || activeIds[i] >= units.length) {
                continue;
            }
            unit1 = units[activeIds[i]];
            for(; unit1 != null; unit1 = unit1.next) {
                if(unit.approxDistanceTo(unit1) > Util.toFixed(110) ||
                        (Util.abs(unit.altitude - unit1.altitude) > 2 && unit1.altitude != -1)) {
                    unit.collided = false;
                    continue;
                }
                if((unit1.flags & 0x100) == 256 && unit1.altitude < 0) {
                    unit.collided = false;
                    continue;
                }
                if(moveWithCollision(unit, unit1) && unit.collided) {
                    if(unit.state[0] == 2 || unit.state[0] == 3) {
                        if(unit.actionState2 > 0 && (unit1.flags & 0x100) == 256) {
                            unit.baseHeading = unit.heading;
                            if(Game.missionId != -1 && Game.missionType == 62 && unit == Game.player) {
                                Game.missionScore += 10;
                            }
                            // Returns false at once, even if earlier units in the loop already
                            // collided.
                            return false;
                        }
                        if(Game.missionId != -1 && Game.missionType == 62 && unit == Game.player) {
                            Game.missionScore += 3;
                        }
                        addSegment(flashTimer2, focusY, bestAxisX, bestAxisY);
                    } else {
                        // Any other state stops the unit and remembers what it hit; bit 0x200000
                        // marks the block.
                        unit.desiredVelX = 0;
                        unit.armor3 = 0;
                        unit.blockedBy = unit1;
                        unit.flags |= 0x200000;
                    }
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Draws a black i by j ellipse on the mutable image, which starts white, and reads back only
     * its left half, i/2 wide. Non-white pixels become black with alpha 0x88; white ones become
     * fully transparent. Example: 18 by 12 reads 9 by 12, all 108 ints of the buffer.
     */
    private static void makeShadowMask(Image image, Graphics graphics, int[] ai, int i, int j) {
        graphics.setColor(0);
        graphics.fillArc(0, 0, i, j, 0, 360);
        image.getRGB(ai, 0, i / 2, 0, 0, i / 2, j);
        for(int k = 0; k < ai.length; k++) {
            if(ai[k] != -1) {
                ai[k] = 0x88000000;
            } else {
                ai[k] = 0xffffff;
            }
        }
    }

    public static void initIcons() {
        clearIcons();
        // Sized for the largest half, 9 by 12; smaller masks use only the leading entries.
        int ai[] = new int[108];
        Image image;
        Graphics graphics = (image = Image.createImage(18, 12)).getGraphics();
        makeShadowMask(image, graphics, ai, 18, 12);
        icons[0] = Image.createRGBImage(ai, 9, 12, true);
        makeShadowMask(image, graphics, ai, 16, 11);
        icons[1] = Image.createRGBImage(ai, 8, 11, true);
        makeShadowMask(image, graphics, ai, 14, 10);
        icons[2] = Image.createRGBImage(ai, 7, 10, true);
    }

    private static void clearIcons() {
        icons[0] = null;
        icons[1] = null;
        icons[2] = null;
    }

    private static void drawStatusIcon(int i, int j, Unit unit) {
        drawStatusIconAt(i, j, unit, 0);
    }

    private static void drawStatusIconAt(int i, int j, Unit unit, int k) {
        if(unit.sprite.flags < 0) {
            return;
        }
        // Centres the two halves horizontally on i and the icon vertically on j.
        i -= icons[k].getWidth();
        j -= icons[k].getHeight() / 2;
        int l = -1;
        DrawContext context;
        int i1 = (context = unit.sprite.drawContext).getFrame(unit.sprite.flags, unit.sprite.frameIndex);
        int ai[] = Game.getHotspots(unit.spriteId, i1);
        // No icon is drawn when an animation-15 frame has a hotspot pair whose second value is 0.
        if(ai != null && context == Game.animations[15]) {
            for(int j1 = 0; j1 + 1 < ai.length; j1 += 2) {
                if(ai[j1 + 1] == 0) {
                    l = ai[j1];
                    break;
                }
            }
        }
        if(l < 0) {
            Util.drawRegion(icons[k], 0, 0, icons[k].getWidth(), icons[k].getHeight(), 0, i, j, 20);
            // Only the left half is stored, so it is drawn again with transform 2, the MIDP
            // horizontal mirror, directly to its right.
            Util.drawRegion(icons[k], 0, 0, icons[k].getWidth(), icons[k].getHeight(), 2, i + icons[k].getWidth(), j, 20);
        }
    }

    private void initProjectiles() {
        armor4 = -1;
        ambientCue = 0;
        projectiles = new int[20][];
    }

    /**
     * Writes into the next slot of a 20-slot ring, overwriting the oldest once full. Slot layout:
     * pixel x and y, fixed-point x and y velocity, offset from the unit position, and the ground y
     * where it bounces (k). It always starts moving up and toward negative x. When l is 2, the
     * start x is reflected about the unit's x and the x velocity flips.
     */
    private boolean spawnProjectile(int i, int j, int k, int l) {
        if(projectiles == null) {
            return false;
        }
        if(ambientCue >= projectiles.length) {
            ambientCue %= projectiles.length;
        }
        if(projectiles[ambientCue] == null) {
            projectiles[ambientCue] = new int[7];
        }
        projectiles[ambientCue][0] = i;
        projectiles[ambientCue][1] = j;
        projectiles[ambientCue][2] = Util.randomRange(256, 512);
        projectiles[ambientCue][3] = Util.randomRange(512, 700);
        projectiles[ambientCue][2] = -projectiles[ambientCue][2];
        projectiles[ambientCue][3] = -projectiles[ambientCue][3];
        projectiles[ambientCue][4] = i - Util.fromFixed(posX);
        projectiles[ambientCue][5] = j - Util.fromFixed(posY);
        projectiles[ambientCue][6] = k;
        if(l == 2) {
            projectiles[ambientCue][0] -= 2 * projectiles[ambientCue][4];
            projectiles[ambientCue][2] = -projectiles[ambientCue][2];
        }
        ambientCue++;
        return true;
    }

    /**
     * Needs initProjectiles to have run, since the loop below reads projectiles without a null
     * check. In modes 4 and 5 one projectile spawns per new animation frame. armor4 holds the last
     * frame used and resets to -1 when a frame has fewer than two hotspot pairs, so that frame can
     * spawn again later.
     */
    private void updateProjectiles() {
        if(mode == 4 || mode == 5) {
            DrawContext context = sprite.drawContext;
            int[] info = null;
            int frame = context.getFrame(sprite.flags, sprite.frameIndex);

            if((info = Game.getHotspots(spriteId, frame)) != null && info.length >= 4 && frame != armor4) {
                armor4 = frame;
                // Adds the unit position to every x and y entry of the returned array. The spawn
                // uses the second pair as the start and the first pair's y as the ground.
                for(int i=0; i<info.length; i++) {
                    if((i & 1) == 0) {
                        info[i] += Util.fromFixed(posX);
                    } else {
                        info[i] += Util.fromFixed(posY);
                    }
                }
                spawnProjectile(info[2], info[3], info[1], state[1]);
            } else if(info == null || info.length < 4) {
                armor4 = -1;
            }
        }

        for(int i = 0; i < projectiles.length; i++) {
            if(projectiles[i] == null) {
                continue;
            }
            int vx = projectiles[i][2];
            int vy = projectiles[i][3];
            projectiles[i][0] += Util.fromFixed(vx);
            projectiles[i][1] += Util.fromFixed(vy);
            // Gravity: 256 added to the y velocity each tick.
            projectiles[i][3] += 256;
            if(projectiles[i][1] < projectiles[i][6]) {
                continue;
            }
            projectiles[i][1] = projectiles[i][6];
            // On reaching ground y the projectile is held there and bounces back at a third of its
            // speed. It is removed once the bounce is 512 or less. Example: 1200 becomes -400 and
            // is removed; 1800 becomes -600 and bounces again.
            projectiles[i][3] = -projectiles[i][3]/3;

            if (Util.abs(projectiles[i][3]) > 512) {
                continue;
            }

            removeProjectile(i);
        }
    }

    private static void drawProjectiles() {
        // projectile DRAW
        Util.graphics.setColor(0xfeb121);
        for(int i = 0; i < projectiles.length; i++) {
            if(projectiles[i] == null) {
                continue;
            }
            int x = projectiles[i][0] - 1 - Level.getCameraX(0);
            int y = projectiles[i][1] - 1 - Level.getCameraY(0);
            // The dot alternates between 2 by 1 and 1 by 2 with frame parity.
            if((Util.frameCounter & 1) == 0) {
                Util.graphics.fillRect(x, y, 2, 1);
            } else {
                Util.graphics.fillRect(x, y, 1, 2);
            }
        }
    }

    private static void removeProjectile(int i) {
        if(projectiles == null) {
            return;
        }
        if(projectiles[i] != null) {
            projectiles[i] = null;
        }
    }

    private void fillBoundsDefault(int[] ai) {
        fillBounds(ai, false);
    }

    /**
     * Fills eight ints of ai with four corners, x then y. For variant 59 without flag, the frame
     * box is read as two opposite corners and expanded to (x0,y0), (x0,y1), (x1,y1), (x1,y0).
     * Otherwise the corners are animation-33 hotspots offset by the unit position. Leaves ai
     * untouched when that variant has no hotspots.
     */
    private void fillBounds(int[] ai, boolean flag) {
        DrawContext context = Game.animations[33];
        int variant = variant2;
        int[] ai1;
        if((ai1 = Game.getHotspots(33, variant)) == null) {
            return;
        }
        if(!flag && variant == 59) {
            context.getFrameBox(ai, variant, Util.fromFixed(posX), Util.fromFixed(posY), 0);
            int j = ai[2];
            int k = ai[3];
            ai[2] = ai[0];
            ai[3] = k;
            ai[4] = j;
            ai[5] = k;
            ai[6] = j;
            ai[7] = ai[1];
            return;
        }
        ai[0] = Util.fromFixed(posX) + ai1[0];
        ai[1] = Util.fromFixed(posY) + ai1[1];
        ai[2] = Util.fromFixed(posX) + ai1[2];
        ai[3] = Util.fromFixed(posY) + ai1[3];
        ai[4] = Util.fromFixed(posX) + ai1[4];
        ai[5] = Util.fromFixed(posY) + ai1[5];
        ai[6] = Util.fromFixed(posX) + ai1[6];
        ai[7] = Util.fromFixed(posY) + ai1[7];
    }

    private void updateActionState(Unit unit) {
        switch (unit.actionState2) {
            case 1:
                checkPathBlocked(unit);
                break;
        }
    }

    /**
     * The edge tested is state[1] turned by two of four directions, and k indexes its corner pair.
     * Once the unit's position passes that edge, actionState2 becomes 2 and stats[4] keeps a
     * corner-to-corner distance. pathPoints holds hotspot corners for the test and is reset to the
     * default layout at the end.
     */
    private void checkPathBlocked(Unit unit) {
        fillBounds(pathPoints, true);
        byte byte0 = (byte) (state[1] + 2 & 3);
        int i = Util.fromFixed(unit.posX);
        int j = Util.fromFixed(unit.posY);
        int k = (state[1] + 2 & 3) * 2;
        if(byte0 == 0 || byte0 == 2) {
            if(byte0 == 0) {
                if(i > pathPoints[k + 0]) {
                    unit.actionState2 = 2;
                    stats[4] = (short) (pathPoints[k + 0] - pathPoints[k + 4]);
                }
            } else if(i < pathPoints[k + 0]) {
                unit.actionState2 = 2;
                stats[4] = (short) (pathPoints[k - 2] - pathPoints[k + 0]);
            }
            if(unit.actionState2 == 2) {
                byte byte1 = unit.state[1];
                unit.heading = Util.toFixed(quantizeHeadingByte(byte1));
            }
        } else
        if(byte0 == 1) {
            if(j < pathPoints[k + 1]) {
                unit.actionState2 = 2;
                stats[4] = (short) (pathPoints[k - 1] - pathPoints[k + 1]);
            }
        } else
        if(j > pathPoints[k + 1]) {
            unit.actionState2 = 2;
            stats[4] = (short) (pathPoints[k + 1] - pathPoints[k - 1]);
        }
        if(unit.actionState2 == 2) {
            unit.updateMovement4();
            unit.dead2 = true;
            Game.vibrate(250);
        }
        fillBoundsDefault(pathPoints);
    }

    /**
     * Only for the active unit, not while aiState is 2 or dead2 is set. Its 16-step facing must be
     * 6 to 10 steps from four times this unit's direction; state[1] of 1 gives 4, so facings 10 to
     * 14 pass. A probe half of stats[8] long along its heading must cross the edge from corner
     * state[1] to the next, with indices wrapping by & 7.
     */
    private boolean tryStartGrab(Unit unit) {
        if(unit != activeUnit) {
            return false;
        }
        if(aiState == 2) {
            return false;
        }
        if(unit.dead2) {
            return false;
        }
        if(unit.actionState2 == 1) {
            return true;
        }
        int diff = Util.abs((unit.sprite.flags & 0xf) - state[1] * 4);
        if(diff < 6 || diff > 10) {
            return false;
        }
        // Set before the crossing test, so it stays changed when the test fails.
        unit.state[1] = (byte) (state[1] * 4 + 8 & 0xf);
        int j = Util.fromFixed(unit.posX);
        int k = Util.fromFixed(unit.posY);
        int l = j + Util.fromFixed(Util.fromFixed(unit.stats[8] / 2) * Util.cos(Util.fromFixed(unit.heading)));
        int i1 = k + Util.fromFixed(Util.fromFixed(unit.stats[8] / 2) * Util.sin(Util.fromFixed(unit.heading)));
        int j1 = state[1] * 2;
        fillBounds(pathPoints, true);
        if(Util.intersectSegments(j, k, l, i1, pathPoints[j1 + 0 & 0x7], pathPoints[j1 + 1 & 0x7], pathPoints[j1 + 2 & 0x7], pathPoints[j1 + 3 & 0x7]) != 1) {
            fillBoundsDefault(pathPoints);
            return false;
        }
        if(state[1] == 0 || state[1] == 2) {
            if(state[1] == 0) {
                unit.state[1]--;
            } else {
                unit.state[1]++;
            }
            unit.state[1] &= 0xf;
        }
        byte byte0 = unit.state[1];
        unit.heading = Util.toFixed(quantizeHeadingByte(byte0));
        unit.updateSprite();
        unit.actionState2 = 1;
        unit.blocker = this;
        unit.baseHeading = unit.heading;
        unit.startFall();
        return true;
    }

    /**
     * Zone records are five shorts; fuel picks the record, whose first four are x, y, width,
     * height, right and bottom edges excluded. Outside missions each zone pays 8000 once per
     * level, tracked by bit radiusY of collectedFlags; a repeat returns false. blocker is cleared
     * on every path past the first check.
     */
    private boolean checkGoalReached(Unit unit) {
        if(fuel < 0 || (Game.zones == null || Game.zones[ammo3] == null)) {
            return false;
        }
        int i = fuel * 5;
        short word0 = Game.zones[ammo3][i + 0];
        short word1 = Game.zones[ammo3][i + 1];
        short word2 = Game.zones[ammo3][i + 2];
        short word3 = Game.zones[ammo3][i + 3];
        int j = Util.fromFixed(unit.posX);
        int k = Util.fromFixed(unit.posY);
        if(j >= word0 && k >= word1 && j < word0 + word2 && k < word1 + word3) {
            if(Game.missionId != -1 && Game.missionType == 66 && unit.blocker == Game.objectiveUnit) {
                Game.completeObjective();
            }
            if(Game.missionId == -1) {
                if((Game.collectedFlags[Game.levelIndex] >> radiusY & 1) == 1) {
                    unit.blocker = null;
                    return false;
                }
                Game.addScore(8000);
                Game.showBonus(8000, 0);
                Game.collectedFlags[Game.levelIndex] |= 1 << radiusY;
                Game.collectedCount++;
                Game.playSound(2, -1, false);
            }
            unit.blocker = null;
            return true;
        }
        unit.blocker = null;
        return false;
    }

    /**
     * Ends the action once the unit is more than twice stats[4] pixels past the anchor along
     * anchorDir: 0 is +x, 1 is -y, 2 is -x, any other value +y. Example: stats[4] of 20 allows 40
     * pixels.
     */
    private void checkLeashDistance() {
        int i = stats[4] * 2;
        if(anchorDir != 0 && anchorDir != 2) {
            if(anchorDir == 1) {
                if(anchorY3 - Util.fromFixed(posY) > i) {
                    actionState2 = 0;
                    return;
                }
            } else if(Util.fromFixed(posY) - anchorY3 > i) {
                actionState2 = 0;
            }
        } else
        if(anchorDir == 0) {
            if(Util.fromFixed(posX) - anchorX3 > i) {
                actionState2 = 0;
                return;
            }
        } else if(anchorX3 - Util.fromFixed(posX) > i) {
            actionState2 = 0;
            return;
        }
    }

    /**
     * Walks the tile line to (i, j) and fails at the first tile more than one level above
     * altitude; lower tiles never block.
     */
    private boolean canReachTarget(int i, int j) {
        int k = Level.blockSizes[0][2] * Level.blocksWide;
        setLine(Level.toTileX(Util.fromFixed(posX), k), Level.toTileY(0, Util.fromFixed(posY)), Level.toTileX(Util.fromFixed(i), k), Level.toTileY(0, Util.fromFixed(j)), k);
        while(stepLine()) {
            if((Game.getTileInfo(0, getLineX()) & ~0xe0) - altitude > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waypoint, slot, radius and shot count are static, shared by every Unit. With no waypoint
     * (-1, -1), tries bitmap offset pairs scaled by circleRadius around the player, starting at a
     * random or the last slot. If the loop returns to its start, the radius halves and the next
     * call retries. Otherwise the unit heads for the slot until within 32 pixels or animLimit
     * reaches 4000, then picks action 50 or 49 by whether the player is at least PLAYER_SPRITE
     * away.
     */
    private void chaseTarget3() {
        if(waypointX == -1 && waypointY == -1) {
            int i = Util.randomRange(0, bitmap.length / 2);
            if(circleSlot != -1) {
                i = circleSlot;
            }
            int j = i;
            // try the slots around the player until one is reachable
            do {
                waypointX = Game.player.posX + bitmap[j * 2 + 0] * circleRadius;
                waypointY = Game.player.posY + bitmap[j * 2 + 1] * circleRadius;
                if(++j >= bitmap.length / 2) {
                    j = 0;
                }
            } while(!canReachTarget(waypointX, waypointY) && i != j);
            if(i == j) {
                waypointX = -1;
                waypointY = -1;
                circleRadius /= 2;
                return;
            }
            circleSlot = j;
            return;
        }
        if(circleSlot != -1) {
            waypointX = Game.player.posX + bitmap[circleSlot * 2 + 0] * circleRadius;
            waypointY = Game.player.posY + bitmap[circleSlot * 2 + 1] * circleRadius;
        }
        int k = approxLength(waypointX - posX, waypointY - posY);
        int l = approxLength(Game.player.posX - posX, Game.player.posY - posY);
        if(k > Util.toFixed(32) && animLimit < 4000) {
            setGoal2(waypointX, waypointY);
            return;
        }
        animLimit = 0;
        circleRadius = maxHealth;
        if(PLAYER_SPRITE <= l) {
            setAction((byte) 50, Game.player);
            return;
        } else {
            setAction((byte) 49, Game.player);
            return;
        }
    }

    /**
     * Faces the player and tries to attack until animLimit reaches 1500, then clears the waypoint
     * and returns to action 48.
     */
    private void idleAtTarget() {
        speed = 0;
        updateVelocity();
        turnToward(Game.player.posX, Game.player.posY);
        tryAttack(false);
        if(animLimit < 1500) {
            return;
        }
        waypointX = -1;
        waypointY = -1;
        animLimit = 0;
        setAction((byte) 48, Game.player);
    }

    /**
     * Fires every 800 of animLimit. After three shots, or when the player is closer than
     * PLAYER_SPRITE, clears the waypoint and returns to action 48.
     */
    private void approachTarget2() {
        speed = 0;
        updateVelocity();
        turnToward(Game.player.posX, Game.player.posY);
        moveToward(this, 0, state[1], -1);
        if(animLimit < 800) {
            return;
        }
        animLimit = 0;
        if(shotCount >= 3) {
            waypointX = -1;
            waypointY = -1;
            shotCount = 0;
            animLimit = 0;
            setAction((byte) 48, Game.player);
            return;
        }
        if(PLAYER_SPRITE > approxLength(Game.player.posX - posX, Game.player.posY - posY)) {
            waypointX = -1;
            waypointY = -1;
            shotCount = 0;
            animLimit = 0;
            setAction((byte) 48, Game.player);
            return;
        }
        Game.fireAt(Game.player.posX - posX, Game.player.posY - posY, this);
        shotCount++;
    }

    private boolean isReady() {
        if(stuckCount != 1 || speed2 != 3) {
            return false;
        } else {
            return true;
        }
    }

}
