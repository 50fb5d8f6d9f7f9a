import javax.microedition.lcdui.Image;

final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int team = 0;
    int kind = 0;
    int subKind = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    int statusTimer = 0;
    public Unit target2;
    public static Unit[] units;
    public int ownerIndex;
    /**
     * Screen bounds written by draw, in the order left, top, right, bottom.
     */
    static int[] pools = new int[4];
    /**
     * Nine slots, one per tile of the 3x3 block collected around the player.
     */
    static int[] activeIds = new int[9];
    /**
     * Update list links: next leads away from firstUnit, and chaser leads back toward it.
     */
    Unit next;
    Unit chaser;
    Unit prevUnit;
    /**
     * Draw list links set by insertIntoDrawList; current is the entry with no childA.
     */
    Unit childA;
    Unit leader;
    static Unit firstUnit;
    static Unit current;
    static Unit pool = null;
    static boolean debugDraw = false;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    int[] pathTiles;
    int[] animTimes;
    public int spriteId;
    public int variant;
    public Sprite sprite;
    public Unit target3;
    public int cooldown;
    public short ammoCount;
    public int phase;
    public int[] cellXs;
    public int[] cellYs;
    public int[] clickPosition;
    public int[] frameHeight;
    public int blockState;
    public int attackPower2;
    public int dirX;
    public int cooldown5;
    public int attack;
    public int steps;
    public static int lastTile = -1;
    public int timer;
    public int direction;
    static int frameTick;
    static int pendingCount;
    static int spawnCount;
    static int spawnLimit;
    static int countB;
    static int[] tempValues = new int[8];
    public static Unit focus;
    public int rank;
    int burstCount;
    int[] history = new int[4];
    public static int defaultMask = 1342177280;
    public static short[] DIR_OFFSETS;
    public static short[] spriteFrames;
    public int prevUnitId;
    public int nextUnitId;
    public static final int[] rangeLow = new int[3];
    public static final int[] rangeHigh = new int[3];
    public static int killCount = 0;
    public static int globalCount = 0;
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public int lastMenuChoice = -1;
    public int lastTargetChoice = -1;
    public static int cooldown2 = 0;
    public static final int[] bestX = new int[4];
    public static final int[] bestY = new int[4];
    public Unit blockedBy;
    byte[] cellFlags = new byte[3];
    static final int[] boundsY = new int[4];
    public static int minParam = MathUtil.scale(26);
    public static int maxParam = MathUtil.scale(22);
    public int visualId;
    public boolean hasMoved = false;
    public static Unit cursor = null;
    public static Unit pursuer = null;
    public static int color2 = 0;
    public static boolean confirmed = false;
    static int[] slotGoalY = new int[3];
    static int[] slotGoalX = new int[3];
    static int[] slotTiles = new int[3];
    static int[] slotFlags = new int[3];
    static int[] lastInputs = new int[3];
    public static int pendingSpawns;
    public static int effectTimer;
    public static boolean suppressFocus = false;
    public static boolean chasing = false;
    static int[] edgeTmp = new int[2];
    static Unit closestEnemy = null;
    static int bestDist;
    static int stepCounter;
    static Unit activeControlled;
    public static short[][] projectiles;
    public static short[][] trailPoints;
    int lives = 3;
    int modeFlag = 0;
    static boolean blocked;
    boolean frozen = false;
    int heading2 = 0;
    boolean canCounter;
    boolean gather;
    int aimX;
    int aimY;
    boolean blocked2;
    public int aiMode;
    public boolean isActive;
    boolean isBusy;
    int powerLevel;
    public boolean inStasis;
    public int burnTicks;
    public boolean dead = false;
    public int targetTile = -1;
    public int targetTileX;
    public int targetTileY;
    public boolean canAttack2;
    public int fuel;
    public int pathIndex = -1;
    int freezeTicks;
    int burstCount3;
    boolean exiting = false;
    int currentHp = 0;
    int maxHitPoints;
    public boolean moved = false;
    public int alpha = 0;
    static int[] dirStepX = {1, 0, -1, 0};
    public int rallyX;
    public int rallyY;
    int stepX = 0;
    int stepY = 0;
    int dirX2;
    int dirY2;
    static final int[] dirTable = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    public int heading;
    static byte[] actionWeights = new byte[3];
    static Sprite sharedSprite = new Sprite();
    public int attackRange;
    boolean attached = false;
    int auxA;
    int auxB;
    int auxC;
    int auxD;
    public int waypointX;
    public int waypointY;
    public boolean hasLight;
    public int maxTime;
    public static boolean hovering;
    public static boolean flashState;
    int savedX;
    int savedY;
    int baseCost;
    int effectPower;
    int effectDuration;
    int glowX;
    int glowY;
    int jumpCount;
    int fireTimer;
    int burnTimer;
    int afterImageIndex = -1;
    static int frameDelay;
    static short[] markerPoints;
    static int markerCount;
    static boolean useAllMarkers;
    public static int mode = 0;
    public int comboHits;
    public int comboTimer;
    public int idleCount;
    public int maxEnergy;
    public int magic;
    public int maxMagic;
    public static int lastSelected = -1;
    public static int lastLevel;
    public int targetX;
    public int targetY;
    public static boolean allowPlacement = false;
    public int turnCount;
    public static boolean grounded = false;
    int stuckCount = 0;
    public long[] timestamps = new long[24];
    int idleTime;
    public static int lastCode = -1;
    public static int ambientCue = -1;
    static boolean canAttack = false;
    public static int actionState;
    /**
     * Red, yellow and green as 0xRRGGBB values.
     */
    public static final int[] barColors = {16711680, 16776960, 65280};
    private static Sprite[] rendered = new Sprite[32];
    private static int loadedIconCount;
    static int[] pixelBuffer = new int[9216];
    boolean needsRedraw;
    int[] trailValues = new int[8];
    int velX;
    int velY;
    int dropY;
    int chainCount;
    public int hp;
    public int maxHp;
    public int level;
    int xp;
    int maxXp;
    int armor;
    int gold;
    int ammo;
    int maxAmmo;
    int fuel2;
    int heat;
    int scale = 8;
    static boolean attackBlocked = false;
    int pathCounter;
    int pathParam;
    int actionParam;
    int actionArg;
    int actionTimer;
    int aimTimer;
    int aiTimer;
    int attackCooldown;
    int attackState;
    int attackOrder;
    int chainCount2;
    int fireState;
    int idleTimer;
    int deathTimer;
    int desiredVelX;
    public static int engageDistance = 342;
    public int posX2;
    public int posY2;
    public static int chaseDistance = 400;
    public int loaded = 0;
    static boolean pathBlocked;
    static int aiState;
    int markX2;
    int markY2;
    Unit target4;
    Unit target5;
    int aimX4;
    int aimY4;
    int aimX5;
    int aimY5;
    int aimTimer2;
    static Unit leaderUnit;
    int cachedWaypointX;
    int cachedWaypointY;
    int targetX2;
    int targetY2;
    static int chargeTicks;
    static int backSteps;
    static int fatigue;
    static int jumpSpeed;
    static int healAmount;
    static int cmdMode;
    static int speedCode;
    static int jumpStartX;
    int animTicks = 0;
    int animTicks2 = 0;
    static final int FAR_DISTANCE = MathUtil.scale(420);
    static int longDistance = MathUtil.scale(380);
    static int midDistance = MathUtil.scale(340);
    static int nearDistance = MathUtil.scale(180);
    static int closeDistance = MathUtil.scale(40);
    static final int STEP_DISTANCE = MathUtil.scale(80);
    static final int GAP_DISTANCE = MathUtil.scale(100);
    public byte dirIndex;
    public byte aimingState;
    public boolean nearGround;
    public static int defaultSpeed = 3;
    public static int dodgeTimer;
    public static byte[] rawBuf = new byte[6];
    public static int dodgeDir;
    public static byte[] dirBytes = new byte[6];
    public static int markX;
    public int damaged;
    public boolean blocked3;
    static final int ARC_RANGE = MathUtil.scale(128);
    static final int ARC_STEP = MathUtil.scale(20);
    static final int ENGAGE_DIST = MathUtil.scale(60);
    static int markY;
    Unit owner;
    static int arcFrame;
    int actTimer;
    int auraTimer;
    int actTimer2;
    int idleCount4;
    int auraCount;
    public static final int FOUR_UNITS = MathUtil.scale(4);
    public static final int HALF_UNIT = MathUtil.scale(1) / 2;
    public static final int TWO_UNITS = MathUtil.scale(2);
    public static final int THIRD_UNIT = MathUtil.scale(1) / 3;
    public int magic2;
    public int magic3;
    public int xp4;
    public int armor4;
    public static int arcDeltaX;
    public static int arcDeltaY;
    public static int arcHeight;
    public static int bounceY;
    public static int jumpDistX;
    public static int flashTimer;
    public static int flashTimer2;
    public int aiMode2;
    int arcX;
    int arcY;
    int arcPhase;
    int arcZ;
    int arcSpeed;
    int arcTime;
    int arcLength;
    public int[] pathPoints;
    public int[] cellX;
    public int[] cellY;
    static int baseTick = 0;
    static int effectMask = 0;
    public boolean castHeal = false;
    public boolean castFireball = false;
    public boolean castShield = false;
    public int modeFlag2 = 0;
    public int maxTurnSteps = 0;
    static int[] normalTmp = new int[2];
    static int[] pairTmp = new int[2];
    static int[] deltaTmp = new int[2];
    public static int lineError;
    public static int lineRemaining;
    int idleCount2;
    int idleCount3;
    public static int effectTimer2;
    public static int[] slotValues = new int[16];
    static int lastSpeed;
    static int lastAction;
    static int frameCounter;
    static int color;
    static int[] slotBackup = new int[16];
    int alerted;
    int damageTaken;
    boolean inactive;
    int heat2;
    static int[] pairBuffer = {0, 0};
    static int[] animTimers = new int[4];
    static int[] cachedBoxes = new int[128];
    public static Image[] icons = new Image[3];
    public static int cooldownCounter;
    public static int[][] cellMap;
    public int maxTurnSteps2;
    public int armor5;
    public int goldCarried;
    public int resource;
    public int difficulty;
    public Unit blocker;
    public static int globalFlag;
    public static int baseHeading;
    public static int colorMask;
    static final int maxHealth = MathUtil.scale(50);
    static final int PLAYER_SPRITE = MathUtil.scale(99);
    static int buffersReady = 0;
    static int defaultLimit = maxHealth;
    static int lastHitA = -1;
    static int lastHitB = -1;
    static int lastHitC = -1;
    int pendingState;
    public static byte[] bitmap;
    /**
     * Twelve rows of nine values each.
     */
    static final short[][] UNIT_PARAMS = {{1800, 8000, 600, 10, 0, 2048, 1800, 50, 3},
            {1800, 8000, 600, 10, 0, 2048, 1400, 75, 2}, {1700, 8000, 800, 10, 0, 2048, 1200, 75, 2},
            {1700, 7500, 500, 10, 0, 2048, 3800, 35, 4}, {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2},
            {1400, 7900, 700, 10, 0, 2048, 1000, 95, 2}, {1600, 8000, 550, 10, 0, 2048, 1400, 60, 3},
            {1900, 8200, 800, 10, 0, 2048, 3800, 35, 5}, {1500, 7800, 1250, 10, -1, 2048, 200, 85, 1},
            {2200, 8000, 2000, 10, 0, 2048, 400, 85, 1}, {1300, 7900, 650, 10, 0, 2048, 1000, 80, 4},
            {1000, 7000, 150, 10, 0, 2048, 3400, 50, 2}};
    public static byte[] axisRing;
    public static int[] frameOffsets;
    public static int[] frameData = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};
    static byte[] tileBytes;
    public static byte[] groundLayer;
    public static byte[] overlayLayer;

    // Picks the animation group for a pose and shows its frame; units with special flags use the reduced set.
    public static void setPose(Unit unit, int pose, byte frame, int phase) {
        if (unit.dead) {
            // Dead units use a quarter of the frame index; getPose divides state[1] by 4 the same
            // way.
            frame /= 4;
        }
        // Units with bit 31, 0x20000000 or 0x20000 set use the reduced pose set through
        // setAnimPose.
        if ((unit.flags & 0x80000000) != Integer.MIN_VALUE && (unit.flags & 0x20000000) != 536870912
                && (unit.flags & 0x20000) != 131072) {
            if (unit.state[0] == 4 && (pose == 0 || pose == 0)) {
                // Pose 168 falls in group 4, at position 2 + frame*3.
                pose = 168;
            }
            int animId;
            int framePos;
            // Pose numbers map to five animation groups stored at spriteId 14 to 18. These are
            // poses 0-33 (stride 34 per frame), 34-129 (stride 96), 130-164 (frame ignored), 165,
            // and 166 upward (stride 3). For example, pose 40 at frame 2 is group 1 at position 6
            // + 2*96 = 198.
            if (pose < 34) {
                animId = 0;
                framePos = pose + frame * 34;
            } else if (pose < 130) {
                animId = 1;
                framePos = pose - 34 + frame * 96;
            } else if (pose < 165) {
                animId = 2;
                framePos = pose - 130;
            } else if (pose < 166) {
                animId = 3;
                framePos = pose - 165 + frame;
            } else {
                animId = 4;
                framePos = pose - 166 + frame * 3;
            }
            // The animation is reloaded only when the group changes, and group 2 keeps its current
            // phase.
            if (unit.spriteId != 14 + animId) {
                unit.spriteId = 14 + animId;
                unit.sprite.setAnimation(Game.animations[14 + animId]);
                if (animId != 2) {
                    unit.sprite.setPhase(0);
                }
            }
            unit.sprite.setFrame(framePos, phase);
            return;
        }
        setAnimPose(unit, pose, frame, phase);
    }

    public static int getPose(Unit unit) {
        if ((unit.flags & 0x80000000) == Integer.MIN_VALUE || (unit.flags & 0x20000000) == 536870912
                || (unit.flags & 0x20000) == 131072
        ) {
            return poseIndexOf(unit);
        }
        int animId = unit.spriteId - 14;
        int frame = unit.sprite.frame;
        // The pose is recovered using state[1] as the frame, so it only matches when setPose was
        // called with state[1].
        int scale = unit.state[1];
        if (unit.dead) {
            scale = unit.state[1] / 4;
        }
        switch (animId) {
            case 0:
                return frame - (scale * 34);
            case 1:
                return (frame - (scale * 96)) + 34;
            case 2:
                return frame + 130;
            case 3:
                return frame + 165;
            case 4:
                return (frame + 166) - (scale * 3);
            // A spriteId outside 14 to 18 gives -1.
            default:
                return -1;
        }
    }

    private static void setAnimPose(Unit unit, int pose, byte frame, int phase) {
        int offset = 0;
        // Only spriteIds 19, 20 and 21 are kept; anything else is replaced by 19 with its phase
        // reset.
        if (unit.spriteId != 19 && unit.spriteId != 20 && unit.spriteId != 21) {
            unit.spriteId = 19;
            unit.sprite.setAnimation(Game.animations[19]);
            unit.sprite.setPhase(0);
        }
        // Poses not listed get offset 0 and show the same frame as pose 0.
        switch (pose) {
            case 0:
                offset = 0;
                break;
            case 166:
                offset = 1;
                break;
            case 167:
                offset = 2;
                break;
            case 28:
            case 33:
                if ((unit.flags & 0x20000000) == 536870912
                        || (unit.flags & 0x20000) == 131072
                ) {
                    offset = 0;
                    break;
                }
                offset = 3;
                break;
            case 29:
                if ((unit.flags & 0x20000000) == 536870912
                        || (unit.flags & 0x20000) == 131072
                ) {
                    offset = 0;
                    break;
                }
                offset = 4;
                break;
            default:
                break;
        }
        // Units flagged 0x20000000 or 0x20000 use a stride of 3 frames and never reach offsets 3
        // or 4. Others use a stride of 5, so pose 29 at frame 2 shows frame 14.
        if ((unit.flags & 0x20000000) == 536870912
                || (unit.flags & 0x20000) == 131072
        ) {
            unit.sprite.setFrame((3 * frame) + offset, phase);
            return;
        }
        unit.sprite.setFrame((5 * frame) + offset, phase);
    }

    private static int poseIndexOf(Unit unit) {
        int frame = unit.sprite.frame;
        if (unit.state[1] != 0) {
            frame /= unit.state[1] * 5;
        }
        // Offset 3 reads back as 28, so pose 33 cannot be told apart from 28.
        switch (frame) {
            case 0:
                return 0;
            case 1:
                return 166;
            case 2:
                return 167;
            case 3:
                return 28;
            case 4:
                return 29;
            default:
                return -1;
        }
    }

    /**
     * Releases every unit except the player and helper, then unlinks pooled units and resets
     * MathUtil.
     */
    static void destroyAll() {
        clearStaticRefs();
        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
            if (unit != Game.playerUnit && unit != Game.helperUnit) {
                unit.release();
            }
        }
        removeFromLists();
        pool = null;
        units = null;
        firstUnit = null;
        current = null;
        MathUtil.reset();
    }

    /**
     * Unlike destroyAll, this releases the player and helper too and leaves MathUtil untouched.
     */
    static void resetAll() {
        clearStaticRefs();
        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
            unit.release();
        }
        pool = null;
        units = null;
        firstUnit = null;
        current = null;
    }

    /**
     * Same as resetAll except that the units array is kept.
     */
    static void clearLists() {
        clearStaticRefs();
        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
            unit.release();
        }
        pool = null;
        firstUnit = null;
        current = null;
    }

    /**
     * chaser is the link toward firstUnit. A unit with either link set is already listed and is
     * not added twice; new units go to the front.
     */
    static void addToList(Unit unit) {
        if (unit.chaser != null || unit.next != null) {
            return;
        }
        unit.next = firstUnit;
        if (firstUnit != null) {
            firstUnit.chaser = unit;
        }
        firstUnit = unit;
    }

    // Computes the unit's screen bounds into pools and reports whether it is on screen.
    private boolean draw() {
        int entryX = MathUtil.toScreen(posX) - TileMap.originX(0);
        int entryY = MathUtil.toScreen(posY) - TileMap.originY(0);
        if (sprite == null) {
            // Units without a sprite and with spriteId 46 or 31 are never drawn or listed.
            if (spriteId == 46 || spriteId == 31) {
                return false;
            }
            if (Game.animations[spriteId] == null || Game.animations[spriteId].frameCount(variant) == 0) {
                return false;
            }
            Game.animations[spriteId].draw(pools, variant, entryX, entryY, this.flags);
        } else {
            int frame = sprite.frame;
            int phase = sprite.alt;
            // A frame or phase of -1 is drawn as 0.
            if (frame == -1) {
                frame = 0;
            }
            if (phase == -1) {
                phase = 0;
            }
            sprite.renderer.drawFrame(pools, frame, phase, entryX, entryY, 0);
        }

        // pools holds left, top, right, bottom, and an empty or inverted height counts as off
        // screen. The test area is the 240 by 320 view widened by 32 pixels on every side.
        if (pools[1] < pools[3]) {
            if (MathUtil.overlaps(pools[0], pools[1], pools[2], pools[3], -32, -32, 272, 352)) {
                // frameTick counts units found visible; updateAll overwrites it with pendingCount
                // at the end of the frame.
                frameTick++;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the list sorted by ascending posY, placing a unit after existing ones with an equal
     * posY. Returns true when the unit becomes the head, including on an empty list, and the
     * caller must then store it as the new head.
     */
    private static boolean insertByY(Unit list, Unit unit) {
        unit.next = null;
        unit.chaser = null;
        for (Unit temp = list; temp != null; temp = temp.next) {
            if (unit.posY >= temp.posY) {
                unit.chaser = temp;
            } else {
                boolean atStart = false;
                unit.chaser = temp.chaser;
                if (unit.chaser != null) {
                    unit.chaser.next = unit;
                } else {
                    atStart = true;
                }
                unit.next = temp;
                temp.chaser = unit;
                return atStart;
            }
        }
        if (unit.chaser != null) {
            unit.chaser.next = unit;
            return false;
        }
        return true;
    }

    // Inserts a visible unit into the depth-ordered draw list that starts at current.
    private static void insertIntoDrawList(Unit unit) {
        // Links are cleared first, so a unit that fails to draw stays out of this frame's list
        // entirely.
        unit.leader = null;
        unit.childA = null;
        if (!unit.draw()) {
            return;
        }
        // The list runs from current along leader links. The unit is placed just before the first
        // entry it must precede, or at the leader end if there is none.
        for (Unit temp = current; temp != null; temp = temp.leader) {
            if (temp == unit) {
                return;
            }
            // A unit goes ahead of temp only when every guard holds and at least one priority rule
            // fires. The guards are: the player is not placed before a unit in state 2 or 3 in
            // mode 1, a unit passes an altitude -129 entry only if it is also at -129, and the
            // unit is at most 1 altitude above temp.
            if ((temp.state[0] != 2 && temp.state[0] != 3 || unit != Game.playerUnit || mode != 1)
                    && (temp.altitude != -129 || unit.altitude == -129)
                    && unit.altitude - temp.altitude <= 1
                    && (MathUtil.clampDelta(unit.altitude - temp.altitude) >= 2 || temp.state[0] != 7 || unit.state[0] == 7)
                    && ((unit.state[0] == 2 || unit.state[0] == 3) && temp == Game.playerUnit && mode == 1
                    || !unit.needsRedraw && temp.needsRedraw
                    || unit.armor5 == 0 && temp.armor5 > 0
                    || (unit.flags & 0x400) > (temp.flags & 0x400)
                    || (unit.flags & 0x400) == (temp.flags & 0x400) && unit.altitude + 2 < temp.altitude
                    || (unit.flags & 0x400) == (temp.flags & 0x400) && unit.posY < temp.posY)) {
                unit.childA = temp.childA;
                if (unit.childA != null) {
                    unit.childA.leader = unit;
                } else {
                    // With no childA the unit is now the entry that the walk starts from, so
                    // current must point to it.
                    current = unit;
                }
                unit.leader = temp;
                temp.childA = unit;
                return;
            }
            unit.childA = temp;
        }
        if (unit.childA != null) {
            unit.childA.leader = unit;
            return;
        }
        current = unit;
    }

    /**
     * Fills activeIds with up to 9 tile indices from the 3x3 block around the player's tile. Only
     * tiles inside the map whose bounds overlap the view origin widened by one screen on each side
     * are kept. Unused slots stay -1.
     */
    public static void collectVisibleCells() {
        for (int i = 0; i < activeIds.length; i++) {
            activeIds[i] = -1;
        }
        int mainTile = TileMap.indexOf(Game.playerUnit.posX, Game.playerUnit.posY);
        // Scan coordinates share the units of tileWidth and tileHeight; MathUtil.scale converts
        // them back before indexOf, which takes the same coordinates as posX and posY.
        int scanX = TileMap.columnOf(mainTile) - TileMap.tileWidth;
        int scanY = TileMap.rowOf(mainTile) - TileMap.tileHeight;
        int tilePosX = scanX;
        int tilePosY = scanY;
        int cols = TileMap.columns * TileMap.tileWidth;
        int rows = TileMap.rows * TileMap.tileHeight;
        int count = 0;
        for (int r2 = 0; r2 < 3; r2++) {
            // Rows and columns off the map are skipped without using a slot.
            if (tilePosY < 0 || tilePosY >= rows) {
                tilePosX = scanX;
                tilePosY += TileMap.tileHeight;
            } else {
                for (int c2 = 0; c2 < 3; c2++) {
                    if (tilePosX < 0 || tilePosX >= cols) {
                        tilePosX += TileMap.tileWidth;
                    } else {
                        if (MathUtil.overlaps(tilePosX, tilePosY, tilePosX + TileMap.tileWidth, tilePosY + TileMap.tileHeight,
                                TileMap.originX(0) - 240, TileMap.originY(0) - 320, TileMap.originX(0) + 480,
                                TileMap.originY(0) + 640)) {
                            activeIds[count] = TileMap.indexOf(MathUtil.scale(tilePosX), MathUtil.scale(tilePosY));
                            count++;
                        }
                        tilePosX += TileMap.tileWidth;
                    }
                }
                tilePosX = scanX;
                tilePosY += TileMap.tileHeight;
            }
        }
    }

    /**
     * Marks the up to four tiles under a rectangle centred on x, y. Corners are inclusive, so for
     * left 15 and width 10 the last column is 24. Duplicate or out-of-range indices become -1, and
     * slots 4 to 8 are left unchanged.
     */
    public static void setCellsForRect(int x, int y, int width, int height) {
        if (units == null) {
            return;
        }
        int left = x - (width / 2);
        int top = y - (height / 2);
        activeIds[0] = TileMap.indexOf(MathUtil.scale(left), MathUtil.scale(top));
        activeIds[1] = TileMap.indexOf(MathUtil.scale((left + width) - 1), MathUtil.scale(top));
        activeIds[2] = TileMap.indexOf(MathUtil.scale(left), MathUtil.scale((top + height) - 1));
        activeIds[3] = TileMap.indexOf(MathUtil.scale((left + width) - 1), MathUtil.scale((top + height) - 1));
        for (int i = 0; i < 3; i++) {
            if (activeIds[i] >= units.length) {
                activeIds[i] = -1;
            } else {
                for (int k = i + 1; k < 4; k++) {
                    if (activeIds[k] < 0 || activeIds[k] >= TileMap.tileCount) {
                        activeIds[k] = -1;
                    } else if (activeIds[i] == activeIds[k]) {
                        activeIds[k] = -1;
                    }
                }
            }
        }
    }

    /**
     * Unlinks every unit on the pool chain (linked through prevUnit) from the update list, moving
     * firstUnit when it was the head. It also clears the unit's links so addToList accepts it
     * again.
     */
    static void removeFromLists() {
        for (Unit unit = pool; unit != null; unit = unit.prevUnit) {
            if (unit.chaser != null || unit.next != null) {
                if (unit.chaser != null) {
                    unit.chaser.next = unit.next;
                } else {
                    firstUnit = unit.next;
                }
                if (unit.next != null) {
                    unit.next.chaser = unit.chaser;
                }
                unit.next = null;
                unit.chaser = null;
            }
        }
    }

    static void updateAll(int type) throws Exception {
        // Pooled units are unlinked first so they are neither advanced nor drawn this frame.
        removeFromLists();
        stepCounter += MathUtil.frameTicks;
        clearScreenCoords();
        Game.deltaTime = MathUtil.frameTicks;
        Unit unit = firstUnit;
        current = null;
        while (unit != null) {
            // next is read before advance because advance may change this unit's links.
            Unit next = unit.next;
            // A stats[0] of -1 excludes the unit from both updating and drawing.
            if (unit.stats[0] == -1) {
                unit = next;
            } else {
                // A type of 0 or more advances only units whose state[0] equals it; a negative
                // type advances every unit.
                if (type >= 0) {
                    if (unit.state[0] == type) {
                        unit.advance();
                    }
                } else {
                    unit.advance();
                }
                unit = next;
            }
        }
        Unit u = firstUnit;
        while (u != null) {
            // While input is locked, only units in the player's tile are drawn.
            if (u.stats[0] != -1 && (!Game.isInputLocked() || TileMap.indexOf(Game.playerUnit.posX, Game.playerUnit.posY) == TileMap.indexOf(u.posX, u.posY))) {
                // Units in state 5 with speed2 of -1 stay hidden.
                if (u.state[0] != 5 || u.speed2 != -1) {
                    insertIntoDrawList(u);
                }
            }
            u = u.next;
        }
        collectVisibleCells();
        if (units != null) {
            updateCellActors();
        }
        // Tile triggers run only while a menu is open and the focused entry is not of kind 2.
        if (Game.activeMenu == null || (Game.focusIndex >= 0 && Game.focusKind(Game.focusIndex) == 2)) {
        } else {
            checkTileTriggers();
        }
        countB = 0;
        frameTick = pendingCount;
    }
}
