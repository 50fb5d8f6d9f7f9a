import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
/**
 * A game unit; all live units form a singly linked list that starts at firstUnit and is chained
 * through next.
 *
 * A unit on the map. state[0] picks the event handler in dispatchEvent, state[3] is the skill
 * index passed to Game.skillStat and the charge table, and stats[0] is what damage subtracts from.
 * Events carry their code in the low byte and an amount in bits 8 to 15.
 *
 * Units form a doubly linked list from firstUnit through next/previous. posX, posY and similar
 * fields hold fixed-point values from MathUtil.toFixed and are turned into pixels with fromFixed.
 * stats[0] is compared against a percentage of stats[1], and state[18] is -1 whenever no extra
 * sprite slot is held.
 *
 * Units form a list through next, starting at firstUnit; updateEffects walks it. The static fields
 * are shared by every unit.
 *
 * A game actor: position, movement along path nodes and the order-driven AI.
 *
 * Units form a singly linked list that starts at firstUnit and follows next. Collision treats each
 * unit as a four-corner polygon held in pathPoints, with its edge vectors in cellY.
 */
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
    static int[] screenBounds = new int[4];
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
    public static int defaultMask = 1342177280;
    public static short[] DIR_OFFSETS;
    public static short[] spriteFrames;
    public int prevUnitId;
    public int nextUnitId;
    public static final int[] rangeLow = new int[3];
    public static final int[] rangeHigh = new int[3];
    public static int globalDirX = 0;
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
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
    static int bestDist;
    static int stepCounter;
    static Unit activeControlled;
    public static short[][] trailPoints;
    int lives = 3;
    int modeFlag = 0;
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
    int shakeSteps;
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
    static short[] markerPoints;
    static int markerCount;
    static boolean useAllMarkers;
    public static int mode = 0;
    public int comboHits;
    public int idleCount;
    public int shakeStrengthX;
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
    private static int effectSlotMask;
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
    int attackCooldown;
    int attackState;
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
    static int speedCode;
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
    Unit owner;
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
    public int lastShotFrame;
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
    static int[] normalTmp = new int[2];
    static int[] pairTmp = new int[2];
    static int[] deltaTmp = new int[2];
    public static int lineError;
    public static int lineRemaining;
    int idleCount2;
    int idleCount3;
    public static int effectTimer2;
    public static int[] slotValues = new int[16];
    static int frameCounter;
    static int[] slotBackup = new int[16];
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
    /**
     * The car code reads UNIT_PARAMS row tableRow under two names: as sizeTable, column 0 is the
     * base of the turn cap and columns 2 and 3 the acceleration step at rest and at top speed; as
     * unitStats, column 6 is the mass and column 8 the crash damage factor.
     */
    static final short[][] sizeTable = UNIT_PARAMS;
    static final short[][] unitStats = UNIT_PARAMS;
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
                return (frame - scale) + 165;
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
            frame -= (unit.dead ? unit.state[1] / 4 : unit.state[1])
                    * ((unit.flags & 0x20000000) != 0 || (unit.flags & 0x20000) != 0 ? 3 : 5);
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
            if (unit != Game.hero && unit != Game.companion) {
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

    // Computes the unit's screen bounds into screenBounds and reports whether it is on screen.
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
            Game.animations[spriteId].getFrameBounds(screenBounds, variant, entryX, entryY, this.flags);
        } else {
            int frame = sprite.frame;
            int phase = sprite.frameIndex;
            // A frame or phase of -1 is drawn as 0.
            if (frame == -1) {
                frame = 0;
            }
            if (phase == -1) {
                phase = 0;
            }
            sprite.context.getBounds(screenBounds, frame, phase, entryX, entryY, 0);
        }

        // screenBounds holds left, top, right, bottom, and an empty or inverted height counts as off
        // screen. The test area is the 240 by 320 view widened by 32 pixels on every side.
        if (screenBounds[1] < screenBounds[3]) {
            if (MathUtil.overlaps(screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], -32, -32, 272, 352)) {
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
            if ((temp.state[0] != 2 && temp.state[0] != 3 || unit != Game.hero || mode != 1)
                    && (temp.altitude != -129 || unit.altitude == -129)
                    && unit.altitude - temp.altitude <= 1
                    && (MathUtil.clampDelta(unit.altitude - temp.altitude) >= 2 || temp.state[0] != 7 || unit.state[0] == 7)
                    && ((unit.state[0] == 2 || unit.state[0] == 3) && temp == Game.hero && mode == 1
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
        int mainTile = TileMap.indexOf(Game.hero.posX, Game.hero.posY);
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
            if (u.stats[0] != -1 && (!Game.isInputLocked() || TileMap.indexOf(Game.hero.posX, Game.hero.posY) == TileMap.indexOf(u.posX, u.posY))) {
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


    public static final int[] TEMPLATE = {34, 96, 0, 0, 3};
    public int speed = 0;
    int pathStep2 = 0;
    int pathStep = 0;
    int angle = 0;
    public Unit target;
    static int[] intBuffer = new int[4];
    int[] bounds2;
    public int moveState;
    public int cellCount;
    public int[] widths;
    public int attackPower;
    public int defense;
    static int createdCount;
    static int[] bearingTable = new int[8];
    int drawOffset;
    int[] animBounds = new int[4];
    public static int overlayColor = 1342177280;
    public static short[] shortTable;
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
    public static Unit selectedUnit = null;
    public static Unit activeUnit = null;
    public static boolean flareA = false;
    public static int statusValue;
    static Unit hiddenUnit = null;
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
    public int animCounter;
    int ageTime = 0;
    int stateTime = 0;
    int moveTimer;
    int spriteTimer;
    public int attackTimer;
    int lastAction = -1;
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
    /** Depth a unit starts at; static, since initialDepth reads it through a null reference. */
    static int defaultDepth;
    static int initialDepth = ((Unit) null).defaultDepth;
    /**
     * UNIT_PARAMS under two more names: animTable[row][0] is the first turn cap
     * (initState), damageTable[row][7] the percentage of damage the car takes.
     */
    static final short[][] animTable = UNIT_PARAMS;
    static final short[][] damageTable = UNIT_PARAMS;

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
            // A unit released this frame is still linked in the update list (updateAll unlinks
            // the pool only at the start of a frame); a prop re-linked into a cell list would cut
            // the update list there, so the pool is unlinked before its head is reused.
            removeFromLists();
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
        // Cleared before the ticks, so any tick that sets it makes the controlled unit (the hero,
        // or the car he drives) tick once more after the pass.
        confirmed = false;
        resetFrame();
        // The main list starts at current and is chained through leader.
        for (Unit unit = current; unit != null; unit = unit.leader) {
            if (minType < 0 || unit.state[0] == minType) {
                (unit).tick();
            }
        }

        if (confirmed && Game.player != null) {
            Game.player.tick();
        }

        if (Game.gameState == 16) {

            if ((Game.hero.flags & 8192) != 0) {
                // Shows shakeLevel as a percentage of 1500, so 750 gives 50. Flag 8192 is cleared
                // right after, so the text appears once each time the flag is set.
                Game.showText(MathUtil.toFixed(100 * Game.chargeTimer / 1500), MathUtil.toPixels(Game.hero.posX) - TileMap.cameraX(0), MathUtil.toPixels(Game.hero.posY) - TileMap.cameraY(0), 0xff0000, 241);
                Game.hero.flags &= ~8192;
            } else {
                if (mode != 11) {
                    if (!Game.timerFrozen && !Game.timerFrozen) {
                        Game.chargeTimer = 0;
                    }
                }

                Game.hero.flags &= ~4;
            }
        }
        // In modes 8 and 9 no focus is picked. Instead the cursor is drawn as brackets whose
        // colour steps with a counter that grows every frame, so cursor must be set in those modes.
        if (mode != 8 && mode != 9) {
            // The hero's target gets its health triangles; in modes 8 and 9 it is the cursor.
            if (Game.hero.target2 != null) {
                Game.hero.target2.updateTargeting(Game.hero);
            }
            if (Game.hero != Game.driver) {
                if (!Game.tracing) {
                    if (mode != 11) {
                        if (!Game.inputLocked) {
                            if (Game.activeDialog == -1) {
                                if (Game.message == "") {
                                    // The indicator is drawn only when the hero is not hidden and
                                    // no trace, dialog, message or input lock is active.
                                    focus = Game.hero.findLockTarget(PICK_RANGE);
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
        } else if (cursor != null) {
            Game.markerTone++;
            cursor.drawMarker(16, Game.markerTone);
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
        tier = 3;
        armor5 = -1;
        boundUnit = null;
        isHidden = false;
        isFixed = false;
        carryId = -1;
        sprite = null;
        spriteId = data[4];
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
            // The widths are read as clickPosition too.
            clickPosition = widths;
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
        allocateBuffers();
        switch (state[0]) {
            case 1:
                spawnReset();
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
        // list. insertByY keeps the cell's list sorted by y; the cell stores the new head.
        if (state[0] == 5 && speed2 != -1) {
            int cell = TileMap.cellIndexAt(posX, posY);
            // The per-cell table is created on first use, with one slot per map cell.
            if (units == null) {
                units = new Unit[TileMap.cellTotal];
            }
            if (insertByY(units[cell], this)) {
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
        spriteId += 29;
        speed2 = data[11];
        // The prop's group (5: traffic lights) and frame are read as unitGroup and unitId too.
        unitGroup = speed2;
        posX = MathUtil.toFixed(posX);
        posY = MathUtil.toFixed(posY);
        // With no image loaded, the unit keeps the altitude from data[10] and no cells are
        // computed.
        if (Game.images[spriteId] == null) {
            return;
        }
        if (data[5] != -1) {
            if (sprite == null) {
                sprite = new Sprite();
            }
            sprite.setImage(Game.images[spriteId]);
            sprite.setPosition(MathUtil.toPixels(posX), MathUtil.toPixels(posY));
            sprite.setAnimation(data[5], -1);
            // Bit 128 of the altitude byte requests frame flags. It is masked off before the byte
            // is used as the altitude.
            if ((data[6] & 128) != 0) {
                computeBounds(sprite.frame, sprite.frameIndex, false);
            }
            altitude = (data[6]) & (~128);
        } else {
            variant2 = data[6];
            unitId = variant2;
            if ((data[7] & 128) != 0) {
                loadBounds(variant2);
            }
            altitude = (data[7]) & (~128);
        }
        if (state[0] == 7) {
            // Type 7 takes its altitude from the tile under it, with the top three bits (0xe0)
            // cleared.
            altitude = Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY))) & ~0xe0;
        }

        if (state[0] == 7 || (state[0] == 5 && flags != 0)) {
            updateDrawRect();
            // Copies the first cellCount entries of the shared box buffers into this unit's own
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
        updateShake();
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
                drawHero();
                break;
            case 2:
            case 3:
                drawCar();
                break;
            case 4:
                drawPersonOrPickup();
                break;
            case 7:
                drawPickup();
                break;
            default:
                if (state[0] == 5) {
                    // A type 5 unit off screen skips the sprite and its lights this
                    // frame.
                    if (!Game.isVisible(this)) {
                        break;
                    }
                }
                drawSprite3();
                if (deathTimer == 0) {
                    drawEntity(this);
                }
                break;
        }
        posX = savedPosX;
        posY = savedPosY;
        if (Game.tracing && (state[0] == 2 || state[0] == 3 || state[0] == 4)) {
            Game.traceUnit(this);
        }
    }

    private void drawPickup() {
        drawPersonOrPickup();
    }

    /**
     * Per-frame update of this unit.
     */
    public final void advance() {
        // Flag 2097152 lasts a single frame and is cleared at the start of every advance.
        flags &= ~2097152;
        // So is the contact mark the collision tests leave.
        clearMoved();
        if (state[0] == 0) {
            return;
        }
        lastDirection = posX;
        lastMoveY = posY;
        savedX = posX;
        savedY = posY;
        // stepMove's name for the altitude it puts a blocked unit back to.
        preMoveAltitude = altitude;
        prevAltitude = altitude;
        // The same place under the names moveAndCollide puts a unit back to.
        lastX = posX;
        lastY = posY;
        lastZ = altitude;
        facingAngle = Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY)));
        idleTicks2 += MathUtil.frameDelta;
        stateTime += MathUtil.frameDelta;
        actionTimer += MathUtil.frameDelta;
        // The flanking gunman's timer (actions 48-50).
        animLimit += MathUtil.frameDelta;
        // The car AI's timers: its steering pause (frameCount) and its action waits.
        frameCount += MathUtil.frameDelta;
        time += MathUtil.frameDelta;
        // The timer by which a car at a quarter of its health or less loses 3 a second (updateActive).
        damageTimer += MathUtil.frameDelta;
        // The time since a person's last completed updateAction, which ends his pause.
        moveCounter += MathUtil.frameDelta;
        prevX = posX;
        prevY = posY;
        // A second name for the place a blocked car falls back to: where it stood before its move.
        lastGoodX = posX;
        lastGoodY = posY;
        prevAngle = angle;
        if (sprite != null) {
            // Units of type 2 or 3 that are standing still (speed 0) keep their current frame.
            if (state[0] != 2 && state[0] != 3 || speed != 0) {
                sprite.tick(MathUtil.frameDelta);
            }
        }
        if (actionPhase > 0) {
            actionPhase--;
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
        // A person knocked off his feet (knockBackFrom, knockBackFromPoint) flies until stepMove lands him and
        // endMove clears dead; only then does he act again.
        if (dead && state[0] != 2 && state[0] != 3) {
            stepMove();
            updateBounds(this);
            return;
        }
        switch (state[0]) {
            case 1:
                updateState2();
                updateBounds(this);
                break;
            case 2:
                updateCar();
                // Surface bumps shake the driven car; the offset is added when it is drawn.
                updateCarShake();
                break;
            case 3:
                updateState();
                break;
            case 4:
                updateBehavior();
                updateBounds(this);
                break;
            case 6:
                tickActionDelay();
                updateBounds(this);
                break;
            default:
                break;
        }
        if (Game.hero == this) {
            Game.chargeTimer += MathUtil.frameDelta;
        }
        if (speed == 0) {
            processIdle();
        }
    }

    /**
     * Special mode: the unit follows its script (state[2]) and nothing else, as in a cutscene.
     * Without a script it stands still.
     */
    private void processSpecial() {
        if (state[2] >= 0) {
            updateNpcAction();
        } else {
            speed = 0;
            updateVelocity();
        }
        updateBounds(this);
    }

    /**
     * A fixed unit is pinned where it stands: it gets no speed, and its box stays where collision
     * tests expect it.
     */
    private void processFixed() {
        speed = 0;
        updateVelocity();
        updateBounds(this);
    }

    /**
     * A unit at rest keeps no turn from a crash (idleTicks), so collideWithUnits treats a parked
     * car as standing.
     */
    private void processIdle() {
        idleTicks = 0;
    }

    /**
     * Per-frame reset before updateAll advances the units: the counters of units updated and
     * drawn start again from 0.
     */
    private static void clearScreenCoords() {
        pendingCount = 0;
        frameTick = 0;
    }

    /**
     * Per-frame reset before renderLayer draws the units: the flag a draw sets when it shows the
     * objective's unit is cleared.
     */
    private static void resetFrame() {
        Game.targetHighlighted = false;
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
        if (actionPhase <= 0) {
            MathUtil.setColor(HEALTH_COLORS[colorIndex]);
        } else {
            MathUtil.setColor(16777215);
        }
        MathUtil.fillTriangle(MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - (size >> 1) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        MathUtil.fillTriangle(MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0), MathUtil.toPixels(posY) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) + (size >> 1) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - TileMap.cameraY(0) + 4 - lift);
        MathUtil.fillTriangle(MathUtil.toPixels(posX) - TileMap.cameraX(0), MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) + 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift, MathUtil.toPixels(posX) - TileMap.cameraX(0) - 4, MathUtil.toPixels(posY) - (size >> 1) - TileMap.cameraY(0) - 4 - lift);
        if (actionPhase <= 0) {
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
        if (this != Game.driver && state[0] != 6 && state[0] != 0 && stats[0] != -1 && state[0] != 1 && !Game.inputLocked) {
            if (this == activeUnit) {
                return;
            }
            if (actionPhase > 0) {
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
        if (sprite.context != null) {
            // Bounds come from the first source available: the sequence, then the animation, then
            // a single frame.
            if (sprite.currentSequence() >= 0) {
                sprite.context.getBounds(animBounds, sprite.frame, sprite.frameIndex, sprite.x, sprite.y, sprite.transform);
            } else if (sprite.frame >= 0) {
                sprite.context.getAnimationBounds(animBounds, sprite.frame, sprite.x, sprite.y, 0);
            } else if (sprite.frameIndex >= 0) {
                sprite.context.getFrameBounds(animBounds, sprite.frameIndex, sprite.x, sprite.y, 0);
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
            cellXs[i] = boundX[i];
            cellYs[i] = boundY[i];
            widths[i] = bufferA[i];
            frameHeight[i] = bufferB[i];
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
                faceWaypoint();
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
            applyType(effectId);
        }


        // Both branches set the image on sprite, so sprite must already exist at this point.
        if ((flags & 536870912) == 536870912) {
            state[3] = 0;

            state[8] = (11);
            sprite.setImage(Game.images[20]);
            spriteId = 20;
            setPose(this, 0, state[1], -1);
        } else if ((flags & 131072) == 131072) {
            state[3] = 0;
            state[8] = (11);
            sprite.setImage(Game.images[21]);
            spriteId = 21;
            setPose(this, 0, state[1], -1);
        }

        // Type 4 restarts at action 0 with no ammo instead of starting a behaviour.
        if (kind != 4) {
            initAnimation();
        } else {
            ammoCount = 0;
            setPose(this, ammoCount, state[1], -1);

        }
        // Altitude comes from the tile under the unit with the top three bits (0xe0) cleared, as
        // for type 7 in initAnimated.
        altitude = (Game.tileAltitude(0, TileMap.tileAt(0, MathUtil.toPixels(posX), MathUtil.toPixels(posY))) & ~0xe0);
        updateBounds(this);

    }

    /**
     * Gives a car set up again by reinit the sprite of its set (spriteId), as loadState does for a
     * spawned car; the position is in pixels.
     */
    private void initSprite() {
        if (sprite == null) {
            sprite = new Sprite(Game.drawContexts[spriteId], MathUtil.toPixels(posX),
                    MathUtil.toPixels(posY));
        } else {
            sprite.setImage(Game.drawContexts[spriteId]);
            sprite.setPosition(MathUtil.toPixels(posX), MathUtil.toPixels(posY));
        }
    }

    /**
     * Finishes a car set up again by reinit as loadState and initState finish a spawned one: table
     * row, heading from state[1], hitbox (stats[2..5] and the sizes in stats[8..9]) and boxes.
     * Health, stats[6..7], the palette and the animation stay as reinit set them.
     */
    private void refreshState() {
        updateFrameType();
        speed = 0;
        heading = MathUtil.toFixed(256 - state[1] * 16);
        updateScreenPosition();
        stats[8] = stats[4];
        stats[9] = (short) (stats[5] * 3 / 10);
        updateDrawRect();
        restorePath();
    }


    public int subType;
    static int[] groupCounts = new int[9];
    static Unit cachedUnit;
    public int stateId;
    public int boundsFrame;
    public Unit parent;
    public int tag;
    public int[] values;
    public int[] offsets;
    public static short[] DIR_COSINES;
    public int lastX;
    public int lastY;
    public static final int[] boundX = new int[3];
    public static final int[] boundY = new int[3];
    public static int drawShift = 0;
    public Unit blockingUnit;
    public static int baseSpeedX = MathUtil.toFixed(26);
    public static int baseSpeedY = MathUtil.toFixed(22);
    int idleTicks = 0;
    boolean paused = false;
    public int imageID;
    public boolean fixedFrame;
    public int lastZ = -1;
    int idleTicks2 = 0;
    boolean ignoreCollision;
    int rOffset;
    int counter = 0;
    static int manualSteer;
    int steerState;
    public int steerDirection;
    int pushX;
    int pushY;
    boolean dying;
    public int behavior;
    public static int[] frameMasks = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};

    // Turns towards the current waypoint and starts a path along the matching tile side
    private void faceWaypoint() {
        state[16] = 0;
        byte col = Game.routes[state[2]][0];
        byte row = Game.routes[state[2]][1];
        int dx;
        int dy;
        if (col >= 0 && row >= 0) {
            dx = waypointX(row, col) - posX;
            dy = waypointY(row, col) - posY;
        } else {
            dx = Game.nodeX(-row, -col) - posX;
            dy = Game.nodeY(-row, -col) - posY;
        }
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            state[15] = dx > 0 ? (byte) 0 : (byte) 8;
        } else {
            state[15] = dy > 0 ? (byte) 12 : (byte) 4;
        }
        // state[15] is 0, 4, 8 or 12, so side is 0-3. side ^ 2 picks the opposite side (0<->2,
        // 1<->3); for example, facing 0 reads the high half of word 3.
        int side = state[15] >> 2;
        int length = 0;
        switch (col >= 0 && row >= 0 ? side ^ 2 : -1) {
            case 0:
                // Each column takes 7 ints in tileData. Words 2 and 3 each pack two signed 16-bit
                // side lengths in their high and low halves.
                length = MathUtil.abs((short) (Game.nodes[row][col * 7 + 2] >> 16 & 0xffff));
                break;
            case 1:
                length = MathUtil.abs((short) (Game.nodes[row][col * 7 + 2] & 0xffff));
                break;
            case 2:
                length = MathUtil.abs((short) (Game.nodes[row][col * 7 + 3] >> 16 & 0xffff));
                break;
            case 3:
                length = MathUtil.abs((short) (Game.nodes[row][col * 7 + 3] & 0xffff));
                break;
            default:
                break;
        }
        int half;
        // The path starts at half the side length, with a minimum of 1: a length of 5 gives 2, and
        // a length of 0 or 1 gives 1.
        if ((half = length >> 1) == 0) {
            half = 1;
        }
        setTarget(row, col, side ^ 2, half);
    }

    private void applyType(int type) {
        // Types 32-39 take their level from typeLevels and get subType 1-8; for example, type 35
        // gives subType 4. Types below 32 get level 1 and subType 0.
        if (type < 40) {
            state[14] = 1;
            subType = 0;
            if (type >= 32) {
                flags |= 0x80000000;
                state[14] = (byte) (Game.typeLevels[type] - 1);
                subType = (byte) (type - 32 + 1);
                sprite.setAnimation(Game.animations[19]);
                spriteId = 19;
                state[8] = 11;
            }
        } else if (type == 40) {
            Game.prepareUnit(this);
        } else if (type == 41) {
            flags |= 0x80000000;
            sprite.setAnimation(Game.animations[19]);
            spriteId = 19;
            Game.launchUnit(this);
            state[8] = 11;
        }
        // This runs after the branches above, so types 0, 1 and 27 get these bits in addition to
        // the type setup.
        if (type == 0 || type == 1 || type == 27) {
            flags |= 0x801000;
        }
    }

    public final void setParentUnit(Unit parent) {
        this.parent = parent;
        target = parent;
    }

    public final void setDir(byte dir) {
        state[1] = dir;
        // Only mode 2 keeps the full 16-way value; other modes store a quarter index, so 13
        // becomes 3.
        if (state[0] != 2) {
            state[1] = (byte) (dir / 4);
        }
    }

    // Tries a step of 8 in the given direction; the position is always restored afterwards
    private boolean isDirectionFree(int dir) {
        int dy;
        int dx;
        if (dir != 2 && dir != 0) {
            dx = 0;
            if (dir == 1) {
                dy = -8;
            } else {
                dy = 8;
            }
        } else {
            dy = 0;
            if (dir == 2) {
                dx = -8;
            } else {
                dx = 8;
            }
        }
        int prevX = this.posX;
        int prevY = this.posY;
        this.posX += MathUtil.toFixed(dx);
        this.posY += MathUtil.toFixed(dy);
        updateDrawRect();
        restorePath();
        if (!isTerrainBlocked(false) && !collideWithUnits(firstUnit, true, false)) {
            this.posX = prevX;
            this.posY = prevY;
            updateDrawRect();
            restorePath();
            return true;
        }
        this.posX = prevX;
        this.posY = prevY;
        return false;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        idleTicks = 0;
        updateVelocity();
    }

    final void updateVelocity() {
        if ((flags & 3) == 3 && (this != Game.player || !Game.precisionMode)) {
            velX = DIR_COSINES[state[1] * 2] * (speed / Game.speedDivisor);
            velY = DIR_COSINES[state[1] * 2 + 1] * (speed / Game.speedDivisor);
        } else {
            if (state[1] >= 4) {
                velX = DIR_COSINES[state[1] * 2] * (speed / Game.speedDivisor);
                velY = DIR_COSINES[state[1] * 2 + 1] * (speed / Game.speedDivisor);
            } else {
                velX = DIR_COSINES[state[1] * 4 * 2] * (speed / Game.speedDivisor);
                velY = DIR_COSINES[state[1] * 4 * 2 + 1] * (speed / Game.speedDivisor);
            }
            // Waypoint actions 3, 4, 5, 7 and 20 replace the facing-based velocity with one aimed
            // at targetX/targetY. The length checks keep a negative or out-of-range waypoint index
            // or action slot from being read.
            if (state[2] >= 0 && Game.waypointActions.length > state[2] && Game.waypointActions[state[2]].length > state[16] + 0 && (Game.waypointActions[state[2]][state[16]
                    + 0] == 5 || Game.waypointActions[state[2]][state[16] + 0] == 3 || Game.waypointActions[state[2]][state[16] + 0] == 7
                    || Game.waypointActions[state[2]][state[16] + 0] == 20 || Game.waypointActions[state[2]][state[16] + 0] == 4)) {
                int dir = relativeDir(targetX, targetY);
                velX = DIR_COSINES[dir * 2] * (speed / Game.speedDivisor);
                velY = DIR_COSINES[dir * 2 + 1] * (speed / Game.speedDivisor);
                return;
            }
        }
    }

    private void applyMovement() {
        int vx = this.velX;
        int vy = velY;
        // The fixed-point step is scaled by 24/16; for example, a whole-unit result of 10 becomes
        // 15.
        int stepX = MathUtil.fromFixed(vx * MathUtil.tickScale) * 24 / 16;
        int stepY = MathUtil.fromFixed(vy * MathUtil.tickScale) * 24 / 16;
        if (pushX != 0 || pushY != 0) {
            int pushStepX = MathUtil.fromFixed(pushX * MathUtil.tickScale) * 24 / 16;
            int pushStepY = MathUtil.fromFixed(pushY * MathUtil.tickScale) * 24 / 16;
            // If the scaled push rounds to zero or exceeds the raw push, the raw push is used, so
            // small pushes still move the unit and none is enlarged. The push is consumed in one
            // tick.
            if (pushStepX == 0 || MathUtil.abs(pushX) - MathUtil.abs(pushStepX) < 0) {
                pushStepX = pushX;
            }
            if (pushStepY == 0 || MathUtil.abs(pushY) - MathUtil.abs(pushStepY) < 0) {
                pushStepY = pushY;
            }
            stepX += pushStepX;
            stepY += pushStepY;
            pushX = 0;
            pushY = 0;
        }
        moveBy(this, stepX, stepY);
        // The camera follows only the active unit, and only while it has a nonzero velocity.
        if (activeUnit == this && (this.velX != 0 || velY != 0)) {
            Game.scrollTo(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0, 0);
        }
    }

    private void moveStep() {
        moveAndCollide(true);
    }

    private void moveAndCollide(boolean slide) {
        // Draw rect and path are rebuilt both before and after the move, so the collision tests
        // below see the new position.
        updateDrawRect();
        restorePath();
        applyMovement();
        updateDrawRect();
        restorePath();
        updateBounds(this);
        if (!ignoreCollision) {
            int prevX = this.posX;
            int prevY = this.posY;
            // 0x200000 marks "blocked this tick" and is cleared before each test. The early
            // returns leave the moved position in place and skip the controller and leash updates.
            flags &= ~0x200000;
            if (this == Game.player && linkedUnit != null && resolveCollision(this, linkedUnit, false)) {
                flags |= 0x200000;
                blockingUnit = linkedUnit;
                return;
            }
            if (state[0] == 4 && (flags & 0x800) == 2048 && target != null && resolveCollision(this, target, false)) {
                canMove(this, true);
                flags |= 0x200000;
                blockingUnit = target;
                return;
            }
            // Java binds && tighter than ||, so the drop test (altitude below lastZ by more than 1)
            // applies only in mode 4, while the rise test and the collision checks apply in every
            // mode.
            if (state[0] == 4 && altitude - lastZ < -1 || altitude - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                // Modes 2 and 3 never slide; the others first keep only the new posY, then only the
                // new posX. If both fail, posX and altitude are restored but posY keeps lastY from the second try.
                if (slide && state[0] != 2 && state[0] != 3) {
                    // retry keeping only the new posY, then only the new posX
                    this.posX = lastX;
                    this.posY = prevY;
                    updateAltitude(this);
                    updateBounds(this);
                    if (state[0] == 4 && altitude - lastZ < -1 || altitude - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                        this.posX = prevX;
                        this.posY = lastY;
                        updateAltitude(this);
                        updateBounds(this);
                        if (state[0] == 4 && altitude - lastZ < -1 || altitude - lastZ > 1 || canMove(this, true) || reachesTarget()) {
                            this.posX = lastX;
                            altitude = lastZ;
                            flags |= 0x200000;
                        }
                    }
                } else {
                    if (state[0] == 4 && altitude - lastZ < -1 || altitude - lastZ > 1) {
                        this.posX = lastX;
                        this.posY = lastY;
                        altitude = lastZ;
                    }
                    flags |= 0x200000;
                }
            }
        }
        if (blocker != null) {
            blocker.updateActionState(this);
            return;
        }
        if (behavior == 3) {
            checkLeashDistance();
        }
    }

    private void rotate(int step, boolean force, int turnMode) {
        if (!force && speed == 0) {
            return;
        }
        state[1] += step;
        // turnMode picks 4, 8 or 16 directions and wraps the index to match. Heading is 256 minus
        // the index times 256/n; for example, 8-way index 3 gives 160 in fixed point. Mode 0 does
        // no wrapping and leaves heading as it was.
        switch (turnMode & 3) {
            case 1:
                state[1] &= 3;
                heading = MathUtil.toFixed(256 - state[1] * 64);
                break;
            case 2:
                state[1] &= 7;
                heading = MathUtil.toFixed(256 - state[1] * 32);
                break;
            case 3:
                state[1] &= 0xf;
                heading = MathUtil.toFixed(256 - state[1] * 16);
                break;
            default:
                break;
        }
        updateVelocity();
        // In 4-direction mode the sprite frame is left unchanged.
        if ((turnMode & 3) != 1) {
            updateSprite();
        }
    }

    private void turnRight(boolean force, int turnMode) {
        rotate(1, force, turnMode);
    }

    private void turnLeft(boolean force, int turnMode) {
        rotate(-1, force, turnMode);
    }

    private void computeFacing() {
        int dx = targetX - posX;
        int dy = targetY - posY;
        // The margin is ten times the per-tick step at top speed (stats[7]); the *16/16 has no
        // effect.
        int margin = MathUtil.fromFixed(stats[7] * MathUtil.tickScale) * 16 / 16 * 10;
        if (dy <= margin) {
            if (dx > 0) {
                state[15] = 0;
                return;
            }
            state[15] = 8;
            return;
        }
        if (dx <= margin) {
            if (dy > 0) {
                state[15] = 12;
                return;
            }
            state[15] = 4;
            return;
        }
        int slope = MathUtil.abs(MathUtil.toFixed(dx) / dy);
        int offset = 0;
        byte dir;
        // Smaller |dx/dy| means closer to vertical, so 3 is nearest vertical and 0 nearest
        // horizontal. The quadrant mapping below turns this into a 16-way index, and & 0xf wraps
        // 16 to 0.
        if (slope < MathUtil.angleLimitLow) {
            dir = 3;
        } else if (slope < MathUtil.angleLimitMid) {
            dir = 2;
        } else if (slope < MathUtil.angleLimitMid * 3 / 2) {
            dir = 1;
        } else {
            dir = 0;
        }
        if (dx > 0) {
            if (dy > 0) {
                dir = (byte) (16 - dir);
            }
        } else if (dy > 0) {
            dir = (byte) (8 + dir);
        } else {
            dir = (byte) (8 - dir);
        }
        state[15] = (byte) (dir & 0xf);
        // turn direction: sign of the difference, flipped when the other way round is shorter
        state[3] = (byte) (dir - state[1] > 0 ? 1 : dir - state[1] == 0 ? 0 : -1);
        if (MathUtil.abs(dir - state[1]) > MathUtil.abs(dir + 16 - state[1])) {
            state[3] = (byte) -state[3];
        }
    }

    public final void syncTarget() {
        if (target == null) {
            return;
        }
        targetX = target.posX;
        targetY = target.posY;
    }

    public final void decelerate(int amount) {
        if (speed <= 0) {
            return;
        }
        // Speed drops by at most 700 per call and is clamped at 0. Reaching 0 resets the pose, or
        // in modes 2 and 3 only refreshes the frame.
        speed -= amount > 700 ? 700 : amount;
        if (speed <= 0) {
            speed = 0;
            if (state[0] != 3 && state[0] != 2) {
                if ((MathUtil.tick & 1) == 0) {
                    setPose(this, 0, state[1], -1);
                } else {
                    setPose(this, 0, state[1], -1);
                }
            } else {
                updateSprite();
            }
        }
        if (!dying && state[0] != 4) {
            updateVelocity();
        }
    }

    public final void accelerate(int amount) {
        if ((flags & 0x18) != 0) {
            return;
        }
        int prevSpeed = this.speed;
        if (state[0] == 1) {
            // In mode 1, crossing hoverSpeed stops exactly at it and restarts idleTicks2. The unit
            // stays at hoverSpeed until idleTicks2 reaches 1200.
            if (this.speed == Game.hoverSpeed && idleTicks2 < 1200) {
                return;
            }
            // Each call adds at most stats[6], and the total is capped at stats[7].
            this.speed += amount > stats[6] ? (int) stats[6] : amount;
            if (prevSpeed < Game.hoverSpeed && this.speed >= Game.hoverSpeed) {
                this.speed = Game.hoverSpeed;
                idleTicks2 = 0;
            } else if (this.speed > stats[7]) {
                this.speed = stats[7];
            }
        } else {
            this.speed += amount > stats[6] ? (int) stats[6] : amount;
            if (this.speed > stats[7]) {
                this.speed = stats[7];
            }
        }
        if (this.speed == prevSpeed) {
            return;
        }
        if ((flags & 0x18) != 0) {
            flags &= ~0x18;
            if (state[0] != 4 && state[0] != 1) {
                updateSprite();
            } else {
                setPose(this, 0, state[1], actionArg);
            }
        } else if (prevSpeed == 0 && this.speed > 0) {
            if (state[0] != 4 && state[0] != 1) {
                updateSprite();
            } else {
                setPose(this, 167, state[1], -1);
            }
        }
        if (!dying && state[0] != 4) {
            updateVelocity();
        }
    }

    public final void setHeading(int dir) {
        if (state[1] == dir) {
            return;
        }
        state[1] = (byte) dir;
        heading = MathUtil.toFixed(256 - state[1] * 16);
        // Velocity is recomputed only while moving, but the frame is always refreshed.
        if (speed > 0) {
            updateVelocity();
        }
        updateSprite();
    }

    private boolean isPastTarget(int tx, int ty) {
        // Masking the low two bits leaves the quadrant: 0 passes +posX, 4 passes -posY, 8 passes -posX and
        // 12 passes +posY. This matches the values faceWaypoint stores.
        switch (state[1] & ~3) {
            case 0:
                if (posX > tx) {
                    return true;
                }
                break;
            case 4:
                if (posY < ty) {
                    return true;
                }
                break;
            case 8:
                if (posX < tx) {
                    return true;
                }
                break;
            case 12:
                if (posY > ty) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public final void updateSprite() {
        int frame = -1;
        // flags & 3 selects the frame source: 0 uses a fixed ammoCount frame, 1 leaves the sprite
        // alone, 3 uses a direction-based frame, and 2 sets nothing.
        switch (flags & 3) {
            case 0:
                frame = ammoCount;
                break;
            case 1:
                return;
            case 3:
                {
                    int index;
                    if (state[0] == 6) {
                        // Mode 6 uses 8 frames from 16 upward, one for every two directions.
                        index = (state[1] >> 1) + 16;
                    } else {
                        int dir = state[1];
                        if (!fixedFrame) {
                            // The active unit under manual steering shows steerDirection instead
                            // of its real direction.
                            if (activeUnit == this && ((flags & 0x400000) == 4194304 || steerState == 1 || manualSteer != 0)) {
                                dir = steerDirection;
                            } else {
                                dir = state[1];
                            }
                            index = imageID + (dir & 0xf);
                        } else {
                            index = sprite.frame - ammoCount;
                        }
                        if (moveState != 0 && rOffset != 0) {
                            if (activeUnit == this && ((flags & 0x400000) == 4194304 || steerState == 1 || manualSteer != 0)) {
                                // A negative offset index wraps to 15 - index; for example, -1
                                // becomes 16.
                                if ((index += (dir + 1 & 0xf) - steerDirection) < 0) {
                                    index = 15 - index;
                                }
                            } else if ((index += (dir + 1 & 0xf) - state[1]) < 0) {
                                index = 15 - index;
                            }
                        }
                    }
                    frame = index + ammoCount;
                    break;
                }
            default:
                break;
        }
        if (frame < 0) {
            return;
        }
        sprite.setFrame(frame, -1);
    }

    public final void updateScreenPosition() {
        int prevX = this.posX;
        int prevY = this.posY;
        sprite.x = MathUtil.fromFixed(this.posX);
        sprite.y = MathUtil.fromFixed(this.posY);
        this.posX = prevX;
        this.posY = prevY;
        int[] rect = applyAnimation();
        // stats[2..3] hold the offset from the position to the animation rect's corner, and
        // stats[4..5] hold the rect's size, taken before scrolling is applied.
        stats[2] = (short) (this.posX - rect[0]);
        stats[3] = (short) (this.posY - rect[1]);
        stats[4] = (short) (rect[2] - rect[0]);
        stats[5] = (short) (rect[3] - rect[1]);
        sprite.x -= TileMap.scrollX(0);
        sprite.y -= TileMap.scrollY(0);
        if (Game.useCameraOffset) {
            sprite.x -= Game.cx;
            sprite.y -= Game.cy;
        }
    }

    final void updateDrawRect() {
        // Results go into shared static buffers, and only index 0 is written. They must be read
        // before the next unit calls this.
        drawShift = stats[9] / 2;
        flags &= ~0xc0000;
        // Modes 1, 4 and 7 get a default box centred on the position, mode 5 uses drawSprite, and
        // all other modes get an empty box.
        if (state[0] != 1 && state[0] != 4 && state[0] != 7) {
            if (state[0] == 5) {
                drawSprite();
                return;
            }
            cellCount = 0;
            drawShift = 0;
            bufferA[0] = 0;
            bufferB[0] = 0;
            restorePath();
        } else {
            bufferA[0] = Game.defaultWidth;
            bufferB[0] = Game.defaultHeight;
            cellCount = 1;
            boundX[0] = posX - bufferA[0] / 2;
            boundY[0] = posY - bufferB[0] / 2;
            // With flag 0x400 in modes 1 and 4, the box comes from the current animation frame.
            // pathTiles receives x0, y0, x1, y1 in whole units, which are converted to fixed
            // point.
            if ((state[0] == 1 || state[0] == 4) && (flags & 0x400) == 1024) {
                if (sprite == null) {
                    Game.animations[spriteId].getFrameBounds(pathTiles, boundsFrame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
                } else {
                    Game.animations[spriteId].getBounds(pathTiles, sprite.frame, sprite.frameIndex, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
                }
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                boundX[0] = MathUtil.toFixed(pathTiles[0]);
                boundY[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
        }
    }

    private void drawSprite() {
        cellCount = 1;
        // Animations 46 and 31 keep the previous box but still report one cell.
        if (spriteId != 46 && spriteId != 31) {
            if (Game.animations[spriteId] != null) {
                if (sprite == null) {
                    Game.animations[spriteId].getFrameBounds(pathTiles, boundsFrame, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
                } else {
                    Game.animations[spriteId].getBounds(pathTiles, sprite.frame, sprite.frameIndex, MathUtil.fromFixed(posX), MathUtil.fromFixed(posY), 0);
                }
            }
            // Only the first set flag counts: 0x10 uses the default box, 0x20 uses frame width
            // with default height, 0x40 uses default width with frame height, and 0x80 uses the
            // full frame box.
            if ((flags & 0x10) != 0) {
                bufferB[0] = Game.defaultHeight;
                bufferA[0] = Game.defaultWidth;
                boundX[0] = posX - bufferA[0] / 2;
                boundY[0] = posY - bufferB[0] / 2;
                return;
            }
            if ((flags & 0x20) != 0) {
                bufferB[0] = Game.defaultHeight;
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                boundX[0] = MathUtil.toFixed(pathTiles[0]);
                boundY[0] = posY - bufferB[0] / 2;
                return;
            }
            if ((flags & 0x40) != 0) {
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                bufferA[0] = Game.defaultWidth;
                boundX[0] = posX - bufferA[0] / 2;
                boundY[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
            if ((flags & 0x80) != 0) {
                bufferA[0] = MathUtil.toFixed(pathTiles[2] - pathTiles[0]);
                bufferB[0] = MathUtil.toFixed(pathTiles[3] - pathTiles[1]);
                boundX[0] = MathUtil.toFixed(pathTiles[0]);
                boundY[0] = MathUtil.toFixed(pathTiles[1]);
                return;
            }
            cellCount = 0;
            drawShift = 0;
            bufferA[0] = 0;
            bufferB[0] = 0;
            return;
        }
    }

    final boolean isTerrainBlocked(boolean flag) {
        boolean tmp;
        return tmp = collideWithTerrain(flag);
    }


    public static final int[] animBuffer = new int[4];
    public static int sharedCount;
    public static short[][] speedTable;
    int tableRow = 3;
    static final int[] directionOffsets = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};


    /**
     * Tests the corners of the unit's collision cells against the terrain and,
     * when pushAside is set, pushes the unit out of the worst blocked cell.
     */
    private boolean collideWithTerrain(boolean pushAside) {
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
                    Game.enterDoor(posX, posY);
                    Game.layerToggle = !Game.layerToggle;
                    Game.redrawFrames = 3;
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
                                        || (state[0] == 2 && Game.player == this))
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
                                if (speed <= other.speed) {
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
                other.knockBackFrom(this);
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
            } else if (other.ammoCount == 12 && Game.player.stats[0] == 100) {
                return false;
            } else if (state[0] == 4) {
                if ((Game.wantedItem == other.ammoCount) && ((other.flags & 0x800) != 0)) {
                    state[8] = (byte) other.ammoCount;
                    setAction((byte) 7, Game.player);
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
        resetCombo();
        posX = Core.toFixed(posX);
        posY = Core.toFixed(posY);
        phase = 1;
        // No mode yet, so setAction(0) runs in full: finishAction and the idle pose.
        mode = -1;
        setAction(0);
        state[3] = 0;
        Game.pickupEnabled = true;
        ammoCount = 0;
        state[2] = -1;
        stats[7] = (short) Game.heroTopSpeed;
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
        if (sprite.transform == 2) {
            flip = 1;
        }
        context.computeBounds(bounds2,
                sprite.frame, sprite.frame,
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




    // computePathArrays fills the probe slots that moveOrDeflect reads: tile flags, level, and
    // the probe point of each slot.
    static int[] pathTile = slotFlags;
    static int[] pathHeight = slotTiles;
    static int[] pathX = slotGoalX;
    static int[] pathY = slotGoalY;
    static int spareCounter;
    int baseHeight;
    int jumpStartY;
    int bounceY;
    int fatigue;
    public long[] masks = new long[24];
    boolean dead2;
    int ammo2;
    public byte animPhase;
    int lastGoodX;
    int lastGoodY;

    // The terrain under the four corners and the centre of the bounds must rise above the unit,
    // and at least one of these tiles must carry the 0x40 flag.
    private static boolean canSeeTarget(final Unit other) {
        if (other == cursor) {
            return false;
        } else if (!other.isTileClear()) {
            return false;
        } else {
            DrawContext context = other.sprite.context;
            if (other.sprite.frame != -1 && other.sprite.frameIndex != -1) {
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

    private void drawHero() {
        this.sprite.context.setFrame(0);
        this.sprite.context.setPalette(-1);
        if (!Game.suspended && mode != 6) {
            if (Game.poseEnabled) {
                setPose(this, 29, this.state[1], -1);
            }

            this.sprite.setPosition(MathUtil.fromFixed(this.posX) - TileMap.scrollX(0), MathUtil.fromFixed(this.posY) - TileMap.scrollY(0));
            this.sprite.context.setFrame(0);
            boolean seen;
            // A hidden hero is not drawn in the pass: this tick only sets confirmed, and renderLayer
            // ticks him again after all units, when he falls through and is drawn on top.
            if ((seen = canSeeTarget(this)) && this.altitude != -1 && mode != 3) {
                this.sprite.context.setFrame(this.sprite.context.variantCount - 1);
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
                showMessage(MathUtil.lookup(141));
            }
            // The carjack progress bar while locked onto a car.
            if (mode == 11) {
                drawHint();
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
                MathUtil.drawLine(this.sprite.x + 2, this.sprite.y, this.sprite.x - 2, this.sprite.y);
                MathUtil.drawLine(this.sprite.x, this.sprite.y + 2, this.sprite.x, this.sprite.y - 2);
                drawMarkers();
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
    private static void collectPickup(final Unit other) {
        boolean hidden = (other.flags & 2048) != 0;
        Game.takeItem(other.ammoCount, other.stats[9], hidden);
        Game.playSound(14, 1);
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
        // Event 30 fires when the door touched has a target (Game.doorTarget) and 31 otherwise; the
        // move still continues afterwards.
        if (this.isAtDoor()) {
            if (Game.doorTarget != -1) {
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
        if (this.moveOrDeflect(outOfBounds, dx, dy, oldX, oldY, tileId)) {
            return;
        }
        this.pathCounter = -1;
        if (this.tryCollideAt(dx, dy, oldX, oldY, nextX, nextY)) {
            return;
        }
        int sector;
        if ((sector = TileMap.sectorAt(this.posX, this.posY)) >= 0 && units != null) {
            if (this.tryStepCell(sector, dx, dy, oldX, oldY, nextX, nextY)) {
                return;
            }
        }

        Game.unitMoved(MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY), dx, dy);
        globalDirX = dx;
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


	public int variant2;
	public Sprite actor;
	public int moveDx;
	public int faceX;
	public int faceY;
	public int facingAngle = -1;
	/**
	 * Per-slot data for the three probe points checked during a move: flag bits, level, and goal
	 * position.
	 */
	static int[] pathScratch = new int[2];
	static int pendingStep;
	public static short[][] accelTimes;
	int maxStep = 3;
	int stepCount = 0;
	public static int lastMenuChoice = -1;
	private static Sprite[] spritePool = new Sprite[32];
	public static int markIndex;
	int markY;
	
	/**
	 * Checks this unit's move against every nearby unit. Returns true when the move was blocked or
	 * redirected, so the caller should not go on with it.
	 */
	private boolean tryCollideAt(final int dx, final int dy, final int prevX, final int prevY, final int pointX, final int pointY) {
		Unit other = Unit.firstUnit;
		while (other != null) {
			// keep the successor now, the unit may be released below
			final Unit nextUnit = other.next;
			// Only units other than the player, within an approximate distance of 110 in fixed
			// point and less than two levels apart, are tested.
			if (other != Game.player && this.approxDistanceTo(other) <= Util.toFixed(110) && Util.abs(this.altitude - other.altitude) < 2) {
				// A state 7 unit that is touched is collected: its item drops at its position,
				// tracker 14 counts it, and it leaves the list.
				if (other.state[0] == 7) {
					updateBounds(this);
					updateBounds(other);
					// Health (item 12) stays on the ground while the hero is at full health, the
					// rule tryInteract applies.
					if (resolveCollision(this, other, false) && (other.ammoCount != 12 || Game.player.stats[0] != 100)) {
						final boolean priority = (other.flags & 0x800) != 0x0;
						Game.takeItem(other.ammoCount, other.stats[9], priority);
						Game.playSound(14, 1);
						Game.dropX = Util.fromFixed(other.posX);
						Game.dropY = Util.fromFixed(other.posY);
						if (other.lastDirection > -1) {
							Game.clearSlot(other);
						}
						other.release();
						// Removing the unit that objective 8 tracks fails that objective.
						if (Game.objective == 8 && Game.objectiveUnit == other) {
							Game.objectiveUnit = null;
							Game.failObjective();
						}
					}
				}
				else if (other.state[0] != 5 && other.state[0] != 4) {
					if ((other.state[0] == 2 || other.state[0] == 3 || (other.state[0] == 6 && (other.flags & 0x3) == 0x3)) && Util.abs(other.altitude - this.altitude) < 2) {
						if (other.state[0] == 6 && (other.flags & 0x3) == 0x3) {
							other.resetAll2();
							other.restorePath();
						}
						updateBounds(this);
						// On overlap the move is undone; once the blocker's count reaches 7, the
						// unit tries to slide past it and clears the count if that works.
						if (resolveCollision(this, other, true)) {
							++other.stuckCount;
							this.posX = prevX;
							this.posY = prevY;
							if (other.stuckCount >= 7) {
								this.moveDx = dx;
								this.moveDy = dy;
								if (this.trySlide(other, 0)) {
									this.setAction(1);
									other.stuckCount = 0;
								}
								else {
									this.posX = prevX;
									this.posY = prevY;
								}
							}
							return true;
						}
						// The count only builds up over consecutive blocked frames.
						other.stuckCount = 0;
					}
				}
				else if (pointX <= other.cellXs[0] + other.clickPosition[0] && pointX >= other.cellXs[0] && pointY <= other.cellYs[0] + other.frameHeight[0] && pointY >= other.cellYs[0] && other.state[6] != 2 && other.state[6] != 43) {
					this.posX = prevX;
					this.posY = prevY;
					if (other.state[0] == 4 && other.state[6] == 0 && (other.flags & 0x20) != 0x20) {
						other.setAction((byte)45, this);
						Game.playSound(3, 1);
						other.aiTimer = 0;
					}
					if (Game.objectiveState != -1 && Game.objective == 13 && !Game.objectiveDone && other == Game.objectiveUnit) {
						Game.advanceObjective();
					}
					// At most two detours per move; after that the unit simply stays blocked.
					if (this.pathStep2 >= 2) {
						return true;
					}
					++this.pathStep2;
					// turn aside from the blocked direction
					int turnX;
					int turnY;
					// A diagonal keeps its x part, a horizontal move turns to vertical, a vertical
					// one turns to horizontal: (1,0) becomes (0,1), and (0,1) becomes (-1,0).
					if (dx != 0 && dy != 0) {
						turnX = dx;
						turnY = 0;
					}
					else if (dx != 0) {
						turnX = 0;
						turnY = dx;
					}
					else if (dy != 0) {
						turnX = -dy;
						turnY = 0;
					}
					else {
						turnY = (turnX = 0);
					}
					this.moveBy(turnX, turnY);
					return true;
				}
				other = nextUnit;
			}
			else {
				other = other.next;
			}
		}
		return false;
	}
	
	/**
	 * Decides whether the move into the three probe slots stands, changes this unit's level, or is
	 * replaced by a detour. Returns false only when the move stays as it is.
	 */
	private boolean moveOrDeflect(final boolean forced, final int dx, final int dy, final int prevX, final int prevY, final int cell) {
		// which of the three probe slots lie on a level this unit cannot enter
		final boolean slot0Off;
		final boolean slot1Off;
		final boolean slot2Off;
		final int tileInfo = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
		if ((tileInfo & 0x40) != 0x0) {
			// Masking with 0xFFFFFF1F clears bits 0x20, 0x40 and 0x80 and keeps the level; for
			// example 0x43 gives 3.
			if (this.altitude < (tileInfo & 0xFFFFFF1F)) {
				final boolean onSameLevel = (this.facingAngle & 0x40) != 0x0 && (this.facingAngle & 0xFFFFFF1F) == this.altitude;
				slot0Off = !(((Unit.slotFlags[0] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[0]);
				slot1Off = !(((Unit.slotFlags[1] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[1]);
				slot2Off = !(((Unit.slotFlags[2] & 0x40) != 0x0 && !onSameLevel) || this.altitude == Unit.slotTiles[2]);
			}
			else {
				slot0Off = (Unit.slotTiles[0] != this.altitude);
				slot1Off = Unit.slotTiles[1] != this.altitude;
				slot2Off = Unit.slotTiles[2] != this.altitude;
			}
		}
		else {
			slot0Off = ((Unit.slotFlags[0] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[0]);
			slot1Off = (Unit.slotFlags[1] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[1];
			slot2Off = (Unit.slotFlags[2] & 0x40) == 0x0 && this.altitude != Unit.slotTiles[2];
		}
		if (!slot0Off && !slot1Off && !slot2Off && !forced) {
			return false;
		}
		// If no slot is more than one level up and slot 0 is not more than one level down, the
		// unit takes slot 0's level and keeps moving. An altitude of -1 always takes it unless
		// forced.
		if (!(((Unit.slotTiles[0] > this.altitude + 1 || Unit.slotTiles[1] > this.altitude + 1 || Unit.slotTiles[2] > this.altitude + 1 || Unit.slotTiles[0] < this.altitude - 1) && this.altitude != -1) || forced)) {
			this.altitude = Unit.slotTiles[0];
			return false;
		}
		if (Unit.mode == 5) {
			if ((((Unit.slotFlags[0] & 0x40) == 0x0 && (Unit.slotFlags[1] & 0x40) == 0x0 && (Unit.slotFlags[2] & 0x40) == 0x0) || dx == 0) && this.canTurnAt(cell, dx, dy)) {
				this.chooseDirection(dx, dy);
				return true;
			}
		}
		else if (Game.objectiveState > 0 && (Game.objective == 41 || Game.objective == 1)) {
			this.target2 = findTarget(this, false);
			this.idleTime = 0;
			if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
				Unit.pursuer = findTarget(this, true);
				this.goldCarried = 0;
			}
		}
		if (this.interactAtPosition()) {
			Game.postEvent((byte)5, (byte)1);
			return true;
		}
		// Only straight moves go through tryMove; a diagonal or a failed try clears lastAction.
		if (Util.abs(dx) != Util.abs(dy) && this.tryMove(cell, dx, dy)) {
			if (this.lastAction == -1) {
				return true;
			}
		}
		else {
			this.lastAction = -1;
		}
		if (this.tryMoveToTile(cell, dx, dy) && this.pathStep2 == 0) {
			if (this.pathCounter == -1) {
				this.moveDx = dx;
				this.moveDy = dy;
				this.setAction(2);
				this.auxC = 0;
				this.auxD = 13;
			}
			else {
				this.posX = prevX;
				this.posY = prevY;
			}
			return true;
		}
		this.pathCounter = -1;
		final int oldX = this.posX;
		final int oldY = this.posY;
		this.posX = prevX;
		this.posY = prevY;
		// Up to three detours, toward slot 2 when slot 1 is off and otherwise slot 1. Each axis
		// uses the sign of the goal minus the attempted position.
		if (this.pathStep2 < 3 && this.lastAction == -1) {
			++this.pathStep2;
			final int slot = slot1Off ? 2 : 1;
			this.moveBy(Unit.slotGoalX[slot] - oldX > 0 ? 1 : Unit.slotGoalX[slot] - oldX == 0 ? 0 : -1,
					Unit.slotGoalY[slot] - oldY > 0 ? 1 : Unit.slotGoalY[slot] - oldY == 0 ? 0 : -1);
		}
		return true;
	}
	
	/**
	 * Moves one frame toward faceX/faceY. Each axis stops on its own once it reaches its target.
	 */
	private void advanceMove() {
		final int startX = this.posX;
		final int startY = this.posY;
		// The per-frame step is scaled by 24/16 with integer division, so a base step of 5 becomes
		// 7.
		final int stepX = Util.fromFixed(Unit.baseSpeedX * Util.frameTime) * 24 / 16;
		final int stepY = Util.fromFixed(Unit.baseSpeedY * Util.frameTime) * 24 / 16;
		if ((this.moveDx > 0 && this.posX < this.faceX) || (this.moveDx < 0 && this.posX > this.faceX)) {
			this.posX += this.moveDx * stepX;
		}
		if ((this.moveDy > 0 && this.posY < this.faceY) || (this.moveDy < 0 && this.posY > this.faceY)) {
			this.posY += this.moveDy * stepY;
		}
		Game.onUnitMoved(Util.fromFixed(this.posX), Util.fromFixed(this.posY), this.moveDx, this.moveDy);
		// If neither axis moved, the move is over and the unit goes back to the lastTile mode.
		if (startX == this.posX && startY == this.posY) {
			setPose(this, 0, this.state[1], -1);
			this.setAction(Unit.lastTile);
		}
	}
	
	/**
	 * Tests whether stepping along moveDx/moveDy in steps of 8 clears the blocker within 25 steps.
	 * The landing point and one step past it must not be higher ground, blocked, or overlapping
	 * another unit.
	 */
	private boolean trySlide(final Unit blocker, final int depth) {
		if (depth >= 25) {
			return false;
		}
		final int stepX = Util.toFixed(8);
		final int stepY = Util.toFixed(8);
		final int savedX = this.posX;
		final int savedY = this.posY;
		final int savedAltitude = this.altitude;
		final int startInfo = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
		int tries = 0;
		while (tries < 25) {
			this.posX += this.moveDx * stepX;
			this.posY += this.moveDy * stepY;
			updateBounds(this);
			if (resolveCollision(this, blocker, false)) {
				++tries;
			}
			else {
				final int info = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY)));
				if (((info & 0x40) != 0x0 && (startInfo & 0x40) != 0x0 && (info & 0xFFFFFF1F) > (startInfo & 0xFFFFFF1F)) || canMove(this, false) || findFirstCollider(this, Unit.firstUnit, false, false) != null) {
					return false;
				}
				// faceX/faceY keep the first clear point. Position and altitude are restored on
				// every path, so only this and the result last.
				this.faceX = this.posX;
				this.faceY = this.posY;
				this.posX += this.moveDx * stepX;
				this.posY += this.moveDy * stepY;
				if (((info & 0x40) != 0x0 && (startInfo & 0x40) != 0x0 && (info & 0xFFFFFF1F) > (startInfo & 0xFFFFFF1F)) || canMove(this, false) || findFirstCollider(this, Unit.firstUnit, false, false) != null) {
					return false;
				}
				this.posX = savedX;
				this.posY = savedY;
				this.altitude = savedAltitude;
				return true;
			}
		}
		this.posX = savedX;
		this.posY = savedY;
		this.altitude = savedAltitude;
		return false;
	}
	
	/**
	 * Picks a target for this unit, or with forPursuer a target for the shared pursuer. A current
	 * target that is dead, fixed, or in sub-state 2 is dropped first.
	 */
	private static Unit findTarget(final Unit unit, final boolean forPursuer) {
		if (unit.state[3] == 0) {
			unit.target2 = null;
		}
		Unit best = unit.target2;
		if (forPursuer) {
			best = Unit.pursuer;
		}
		if (best != null && (best.state[0] == 6 || best.stats[0] <= 0 || best.isFixed || best.state[6] == 2)) {
			best = null;
			if (forPursuer) {
				Unit.pursuer = null;
			}
			else {
				unit.target2 = null;
			}
		}
		final int originX = unit.posX;
		final int originY = unit.posY;
		int facing = unit.state[1];
		if (unit.state[0] == 2) {
			// In state 2 the facing is stored times four.
			facing = unit.state[1] / 4;
		}
		int bestDistance;
		if (best != null) {
			bestDistance = unit.approxDistanceTo(best);
		}
		else {
			// With no current target, any candidate closer than one screen height in fixed point
			// can win.
			bestDistance = Util.toFixed(Util.screenHeight());
		}
		for (Unit other = Unit.firstUnit; other != null; other = other.next) {
			if (isExcluded(other, unit, forPursuer)) {
				continue;
			}
			// Candidates must lie on the side the unit faces, except in modes 5, 6 and 7.
			if ((facing == 2 && other.posX < originX) || (facing == 1 && other.posY < originY) || (facing == 0 && other.posX > originX) || (facing == 3 && other.posY > originY) || Unit.mode == 7 || Unit.mode == 5 || Unit.mode == 6) {
				// Distance is measured to the player, not to the seeker.
				final int distance = other.approxDistanceTo(Game.player);
				if (isBetterCandidate(other, unit, best)) {
					best = other;
					bestDistance = distance;
				}
				else {
					if (best != null && preferredOver(other, best)) {
						continue;
					}
					if (distance > 0 && distance < bestDistance && Game.isOnScreen(other.posX, other.posY)) {
						bestDistance = distance;
						best = other;
					}
				}
			}
		}
		if (forPursuer) {
			if (best == null) {
				best = Game.player.target2;
			}
		}
		else if (best != null && Game.player.state[0] == 1 && Unit.mode == 5 && ((Game.player.auxC == -1 && !Unit.suppressFocus) || (Game.player.flags & 0x18) == 0x18)) {
			Game.player.turnTowardUnit(best);
		}
		return best;
	}
	
	/**
	 * True when second outranks first. The order is: the 0x800 flag, then sub-state 26..32, then
	 * the 0x20 mark while the alarm is up, then higher state[3], then type 2/3 at equal rank. Each
	 * later rule applies only when the earlier attributes match.
	 */
	private static boolean preferredOver(final Unit first, final Unit second) {
		final boolean secondHasPriority = (first.flags & 0x800) == 0x0 && (second.flags & 0x800) != 0x0;
		final boolean secondHasMark = (first.flags & 0x20) == 0x0 && (second.flags & 0x20) != 0x0 && Game.rank > 0;
		final boolean lowerRank = first.state[3] < second.state[3];
		final boolean typeMismatch = (first.state[0] == 2 || first.state[0] == 3) && second.state[0] != 2 && second.state[0] != 3;
		final boolean secondInSpecialRange = (first.state[6] < 26 || first.state[6] > 32) && second.state[6] >= 26 && second.state[6] <= 32;
		return secondHasPriority || (secondInSpecialRange && (second.flags & 0x800) == (first.flags & 0x800)) || (secondHasMark && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20)) || (lowerRank && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20) && (second.state[6] < 26 || second.state[6] > 32) && (first.state[6] < 26 || first.state[6] > 32)) || (typeMismatch && (second.flags & 0x800) == (first.flags & 0x800) && (second.flags & 0x20) == (first.flags & 0x20) && (second.state[6] < 26 || second.state[6] > 32) && (first.state[6] < 26 || first.state[6] > 32) && second.state[3] == first.state[3]);
	}
	
	/**
	 * Same ranking as preferredOver with the candidate in second place. It also needs a non-null
	 * best, an on-screen candidate, and a seeker with state[3] != 0.
	 */
	private static boolean isBetterCandidate(final Unit candidate, final Unit seeker, final Unit best) {
		boolean typeMismatch = false;
		boolean lowerRank = false;
		boolean candidateHasMark = false;
		boolean candidateInSpecialRange = false;
		boolean candidateHasPriority = false;
		if (best != null) {
			typeMismatch = ((best.state[0] == 2 || best.state[0] == 3) && candidate.state[0] != 2 && candidate.state[0] != 3);
			lowerRank = best.state[3] < candidate.state[3];
			candidateHasPriority = (best.flags & 0x800) == 0x0 && (candidate.flags & 0x800) != 0x0;
			candidateHasMark = ((best.flags & 0x20) == 0x0 && (candidate.flags & 0x20) != 0x0 && Game.rank > 0);
			candidateInSpecialRange = ((best.state[6] < 26 || best.state[6] > 32) && candidate.state[6] >= 26 && candidate.state[6] <= 32);
		}
		return seeker.state[3] != 0 && Game.isOnScreen(candidate.posX, candidate.posY) && best != null && (candidateHasPriority || (candidateInSpecialRange && (best.flags & 0x800) == (candidate.flags & 0x800)) || (candidateHasMark && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20)) || (lowerRank && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.state[6] < 26 || best.state[6] > 32) && (candidate.state[6] < 26 || candidate.state[6] > 32)) || (typeMismatch && (best.flags & 0x800) == (candidate.flags & 0x800) && (best.flags & 0x20) == (candidate.flags & 0x20) && (best.state[6] < 26 || best.state[6] > 32) && (candidate.state[6] < 26 || candidate.state[6] > 32) && best.state[3] == candidate.state[3]));
	}
	
	private static boolean isExcluded(final Unit candidate, final Unit seeker, final boolean forPursuer) {
		// A seeker with state[3] == 0 also needs the candidate within one level and a clear path
		// to it.
		return candidate == Game.player || candidate == Game.companion || candidate.state[0] == 6 || candidate.state[0] == 5 || candidate.state[0] == 7 || (forPursuer && candidate == Game.player.target2) || candidate.state[6] == 3 || candidate.state[6] == 2 || candidate.state[6] == 43 || candidate.state[6] == 42 || candidate.isFixed || ((candidate.flags & 0x20) == 0x20 && candidate.state[6] == 7) || (candidate.flags & 0x800000) == 0x800000 || (candidate.flags & 0x1000) == 0x1000 || (candidate.flags & 0x400) == 0x400 || (candidate.flags & 0x40000000) == 0x40000000 || (seeker.state[3] == 0 && (Util.abs(seeker.altitude - candidate.altitude) > 1 || !seeker.checkPathClear(Util.fromFixed(candidate.posX), Util.fromFixed(candidate.posY))));
	}
	
	/**
	 * Does nothing while busy, and handles at most the first flagged unit.
	 */
	static void alertCopsToHero() {
		if (Game.busyState != 0) {
			return;
		}
		Unit unit;
		for (unit = Unit.firstUnit; unit != null; unit = unit.next) {
			if ((unit.flags & 0x20) == 0x20 && Game.checkFlagged(unit)) {
				handleFlagged();
				break;
			}
		}
	}

	/**
	 * A cop has spotted the wanted hero: every cop that Game.checkFlagged picks now gives chase
	 * (handlePursuit, action 9 on the player).
	 */
	private static void handleFlagged() {
		for (Unit unit = Unit.firstUnit; unit != null; unit = unit.next) {
			if ((unit.flags & 0x20) == 0x20 && Game.checkFlagged(unit)) {
				unit.handlePursuit();
			}
		}
	}
	
	private void placeAtCell(final int cell) {
		int power = 0;
		int count = 0;
		// For a map 40 wide, cell 85 is row 2, column 5, which lands at pixel x 80 plus a random
		// offset.
		final int row = cell / TileMap.width();
		final int column = cell - row * TileMap.width();
		final int y = Util.toFixed(row * 16 + Util.randomRange(0, 16));
		final int x = Util.toFixed(column * 16 + Util.randomRange(0, 16));
		Game.specialTile = false;
		if ((Game.tileInfo(0, cell) & 0xFFFFFF1F) == 0xF) {
			Game.specialTile = true;
		}
		if (this.state[3] == 8 || this.state[3] == 9) {
			power = Game.weaponStat(this.state[3], 3);
			if ((count = Game.weaponStat(this.state[3], 1)) > 0) {
				Game.launchShot(x, y, power, count, this);
			}
			Game.spawnEffect(x, y, 8);
			Game.applyEffect(1, 5, true);
		}
		else if (Game.specialTile) {
			Game.spawnEffect(x, y, 320);
		}
		else {
			Game.spawnEffect(x, y, 1);
		}
	}
	
	private void fireWithoutTarget() {
		if (this.state[3] >= 1) {
			int targetX = -1;
			int targetY = -1;
			final int margin = 10 << Display.scaleShift;
			// Facing times four gives 0, 4, 8 or 12. A menu choice can also select 2, 6, 10 or 14,
			// which aim at screen corners.
			int direction = this.state[1] * 4;
			if (Unit.lastMenuChoice != -1) {
				direction = Unit.lastMenuChoice;
			}
			final int step = Util.toFixed(16);
			Game.specialTile = false;
			switch (direction) {
				case 0: {
					final int[] scanRight = this.scanRight(step, margin);
					targetX = scanRight[0];
					targetY = scanRight[1];
					break;
				}
				case 8: {
					final int[] scanLeft = this.scanLeft(step, margin);
					targetX = scanLeft[0];
					targetY = scanLeft[1];
					break;
				}
				case 2: {
					targetX = Game.viewX + Util.toFixed(Util.screenWidth()) - margin;
					targetY = Game.viewY + margin;
					break;
				}
				case 10: {
					targetX = Game.viewX + margin;
					targetY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					break;
				}
				case 14: {
					targetX = Game.viewX + Util.toFixed(Util.screenWidth()) - margin;
					targetY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					break;
				}
				case 4: {
					final int[] scanUp = this.scanUp(step, margin);
					targetX = scanUp[0];
					targetY = scanUp[1];
					break;
				}
				case 6: {
					targetX = Game.viewX + margin;
					targetY = Game.viewY + margin;
					break;
				}
				case 12: {
					targetX = this.posX;
					int limitY = Game.viewY + Util.toFixed(Util.screenHeight()) - margin;
					int stepIndex = 1;
					// advance down while the tiles stay low enough
					while (this.posY + step * stepIndex <= limitY) {
						final int info = Game.tileInfo(0, TileMap.tileIndex(0, Util.fromFixed(this.posX), Util.fromFixed(this.posY + step * stepIndex)));
						if ((info & 0xFFFFFF1F) > 4) {
							break;
						}
						++stepIndex;
						++Game.scanSteps;
					}
					targetY = this.posY + step * Game.scanSteps;
					Game.scanSteps = 0;
					break;
				}
			}
			if (this.state[3] == 8 || this.state[3] == 9) {
				final int power = Game.weaponStat(this.state[3], 3);
				final int count = Game.weaponStat(this.state[3], 1);
				if (count > 0) {
					Game.launchShot(targetX, targetY, power, count, this);
				}
				Game.spawnEffect(targetX, targetY, 8);
				Game.applyEffect(1, 5, true);
			}
			else if (Game.specialTile) {
				Game.spawnEffect(targetX, targetY, 320);
			}
			else {
				Game.spawnEffect(targetX, targetY, 1);
			}
			Game.useWeapon(this.state[3]);
		}
	}



  public static final int[] BASE_VALUES = {34, 96, 0, 0, 3};




  public int dir;

  public int enemy;





  public static Unit secondTarget;
  public int velocityResult;
  int animTick;
  boolean moving;
  int healAmount;
  public int baseFrame;
  public int aiTimer = -1;
  static Sprite randomSource = new Sprite();
  int arcFrame;
  static int moveDy;
  int chargeTicks;

  // The upper three bits of a tile value are flags; masking them off leaves the tile height.
  private int[] scanRight(int step, int margin) {
    // Steps right, counting in Game.scanSteps, until the tile height rises more than 2 above
    // altitude or the view edge minus margin is passed. Game.scanSteps and Game.scanExtra must be
    // 0 on entry, and both are cleared again before returning.
    int limit = Game.viewX + Util.toFixed(Util.screenWidth()) - margin;
    int startY = this.posY;
    int baseHeight = this.altitude;

    for (int n = 1; posX + step * n <= limit; ++n) {
      if ((Game.tileAt(0, TileMap.cellIndex(0, Util.toInt(posX +
          step * n), Util.toInt(this.posY))) & ~0xe0) - baseHeight > 2) {
        Game.scanExtra = 1;
        break;
      }

      ++Game.scanSteps;
    }

    // A blocker on the very first step leaves Game.climbing as it was.
    if (Game.scanSteps != 0) {
      Game.climbing = true;
      Game.climbType = 8;
    }

    // climbing stays true only if at least one step was taken and a blocking tile ended the scan.
    if (Game.scanExtra == 0) {
      Game.climbing = false;
    }

    int x = posX + step * Game.scanSteps;
    int fraction = 1;

        // Refines toward the blocker in tenths of a step, multiplying before dividing so the
        // fraction does not truncate to 0. Example: step 20, 3 whole steps, fraction 4 gives posX
        // + 60 + 8. This test uses >= 2, one less than the whole-step test.
        while(fraction < 10 && Game.climbing) {
            x = posX + step * Game.scanSteps + step * fraction++ / 10;
            if ((Game.tileAt(0, TileMap.cellIndex(0, Util.toInt(x), Util.toInt(this.posY)))
                    & ~0xe0) - baseHeight >= 2) {
                break;
            }
        }

    Game.scanExtra = 0;
    Game.scanSteps = 0;
    return new int[]{x, startY};
  }

  /**
   * Scans the whole way up to the limit without stopping. Every tile of height 15 adds to
   * Game.scanSteps, which is capped at 2 below.
   */
  private int[] scanUp(int step, int margin) {
    int x = this.posX;
    int limit = Game.viewY + margin;
    // counts the steps until the first tile of height 15 is met
    boolean counting = true;

    for (int n = 1; posY - step * n >= limit; ++n) {
      if ((Game.tileAt(0, TileMap.cellIndex(0, Util.toInt(this.posX),
          Util.toInt(posY - step * n))) & ~0xe0) == 15) {
        ++Game.scanSteps;
        counting = false;
      }

      if (counting) {
        ++Game.scanExtra;
      }
    }

    if (Game.scanSteps > 2) {
      Game.scanSteps = 2;
    }

    // Example: step 16, 3 steps before the first such tile, 2 counted: y = posY - 80.
    int y = posY - step * (Game.scanSteps + Game.scanExtra);

    int kind = Game.tileKindAt(0, Util.toInt(x), Util.toInt(y));
    // When either count is 0, Game.climbing and Game.climbType keep their earlier values.
    if (Game.scanExtra != 0 && Game.scanSteps != 0) {
      Game.climbing = true;
      if (kind >= 5 && kind <= 7) {
        Game.climbType = kind - 5;
      } else {
        // Not a kind 5 to 7 tile, so y moves back by the capped count: posY - 48 in the example
        // above.
        Game.climbType = 0;
        Game.climbing = false;
        y += step * Game.scanSteps;
      }
    }

    Game.scanSteps = 0;
    Game.scanExtra = 0;
    return new int[]{x, y};
  }

  /**
   * Mirror of scanRight with climbType 7 and the same rule for the shared counters. x starts as
   * the left limit, so when no blocker ends the scan the returned x is that limit.
   */
  private int[] scanLeft(int step, int margin) {
    int x = Game.viewX + margin;
    int startY = this.posY;
    int baseHeight = this.altitude;

    for (int n = 1; posX - step * n >= x; ++n) {
      if ((Game.tileAt(0, TileMap.cellIndex(0,
          Util.toInt(posX - step * n),
          Util.toInt(this.posY)))
          & ~0xe0) - baseHeight > 2) {
        Game.scanExtra = 1;
        break;
      }

      ++Game.scanSteps;
    }

    if (Game.scanSteps != 0) {
      Game.climbing = true;
      Game.climbType = 7;
    }

    if (Game.scanExtra == 0) {
      Game.climbing = false;
    }

    int fraction = 1;

    while (fraction < 10 && Game.climbing) {
      x = posX - step * Game.scanSteps - fraction++ * step / 10;
      if ((Game.tileAt(0, TileMap.cellIndex(0, Util.toInt(x), Util.toInt(this.posY))) & ~0xe0) - baseHeight >= 2) {
        break;
      }
    }

      Game.scanExtra = 0;
      Game.scanSteps = 0;
      return new int[]{x, startY};
    }

  /**
   * While the skill lock is on, only a state-2 unit keeps acting. Once idleTicks2 passes the
   * skill's stat 4, the action resolves and the counter restarts. Before that, a living state-4
   * target is handled by cancelOpposingAction.
   */
  private void tickAction() {
    if (Game.cameraLocked && this.state[0] != 2) {
      this.flags &= ~24;
    } else if (this.idleTicks2 > Game.skillStat(this.state[3], 4)) {
      if (this.state[0] == 1) {
        setPose(this, this.actionParam, this.state[1], this.actionArg);
      }

      // canAttack and attackBlocked are static and shared by all units. Clearing them here means
      // the cursor and idle paths leave them false for cancelOpposingAction on later ticks.
      canAttack = false;
      attackBlocked = false;
      this.idleTicks2 = 0;
      if (this.state[3] != 0 &&
          this.state[0] != 2) {
        decrementSkillCooldown();
      }

      if ((this.flags & 24) != 24) {
        this.flags |= 24;
      }

      // summonUnit sets flag 2048 on a unit that matches Game.trackedItem.
      if (this == Game.player && this.target2 != null &&
          (this.target2.flags & 2048) != 2048) {
        registerHit((this.target2.flags & 0x20) == 0x20);
      }

      if (this.target2 != null) {
        fireAtTarget();
      } else if (Game.cursorActive) {
        fireAtCursor();
      } else {
        fireWithoutTarget();
      }
    }

    else if (this.target2 != null && this.target2.stats[0] > 0 &&
        this.target2.state[0] == 4) {
      cancelOpposingAction();
    }
  }

  /**
   * Acts on the last fireAtTarget result. It stops a state-4 primary target and, for skills
   * 3 and 5, a distinct second target.
   */
  private void cancelOpposingAction() {
    this.flags &= ~24;
    if (canAttack) {
      if (!this.target2.dead &&
          this.target2.state[0] == 4 && this.state[0] == 1) {
        this.actionArg = -1;
        setPose(this.target2, 0, this.target2.state[1], -1);
      }

      if (this.target2.state[0] == 4) {
        this.target2.setSpeed(0);
      }
    }

    if ((this.state[3] == 3 || this.state[3] == 5) && secondTarget != null &&
        secondTarget != this.target2) {
      if (attackBlocked) {
        if (!secondTarget.dead &&
            secondTarget.state[0] == 4 && this.state[0] == 1) {
          this.actionArg = -1;
          setPose(secondTarget, 0, secondTarget.state[1], -1);
        }

        if (secondTarget.state[0] == 4) {
          secondTarget.setSpeed(0);
        }
      }
    }
  }

  private void fireAtTarget() {
    Game.useSkill(this.state[3]);
    // && binds tighter than ||, so the auxC/auxD clause alone allows the attack. Otherwise the
    // target needs line of sight to a point 32 above it or must be closer than 32. It must also
    // not be lower when canSeeTarget(target2) holds, nor higher when canSeeTarget(this) holds.
    canAttack = (checkPathClear(Util.toInt(this.target2.posX),
        Util.toInt(this.target2.posY) - 32) || approxDistanceTo(this.target2) < Util.toFixed(32))
        && (!canSeeTarget(this.target2) ||
            this.target2.altitude >= this.altitude)
        && (!canSeeTarget(this) ||
            this.target2.altitude <= this.altitude)
        || this.auxC != -1 && this.auxD == 0 && this.auxC == 0;
    // Skills 8 and up always attack.
    if (this.state[3] >= 8) {
      canAttack = true;
    }

    if (!canAttack) {
      fireWithoutTarget();
    } else {
      attackUnit(this.target2);
    }

    // Skills 3 and 5 test secondTarget by the same rule and call Game.useSkill a second time.
    if (this.state[3] == 3 || this.state[3] == 5) {
      if (secondTarget != null) {
        attackBlocked = (checkPathClear(
            Util.toInt(secondTarget.posX),
            Util.toInt(secondTarget.posY) - 32) || approxDistanceTo(secondTarget) < Util.toFixed(32))
            && (!canSeeTarget(
            secondTarget)
            || secondTarget.altitude >= this.altitude)
            && (!canSeeTarget(
            this)
            || secondTarget.altitude <= this.altitude)
            || this.auxC != -1
            && this.auxD == 0
            && this.auxC == 0;
        if (!attackBlocked) {
          fireWithoutTarget();
        } else {
          attackUnit(secondTarget);
        }
      } else if (!canAttack) {
        fireWithoutTarget();
      } else {
        attackUnit(this.target2);
      }

      Game.useSkill(this.state[3]);
    }
  }

  private void fireAtCursor() {
    if (Game.cursorUnit != null &&
        Game.cursorUnit.state[0] == 4) {
      // The effect goes at the cursor's centre in map coordinates: type 2 when the cursor rests on
      // a state-4 unit, type 1 otherwise.
      Game.spawnEffect(Util.toFixed(
          TileMap.scrollX(0) + Game.cursorX + Game.cursorWidth / 2),
          Util.toFixed(TileMap.scrollY(0) + Game.cursorY + Game.cursorHeight / 2),
          2);
    } else {
      Game.spawnEffect(Util.toFixed(TileMap.scrollX(0) + Game.cursorX + Game.cursorWidth / 2),
          Util.toFixed(TileMap.scrollY(0) + Game.cursorY + Game.cursorHeight / 2),
          1);
    }

    if (Game.cursorUnit != null) {
      Game.cursorUnit.setSpeed(0);
      Game.cursorUnit.dispatchEvent(7, (Unit) null);
    }

    Game.useSkill(this.state[3]);
  }

  /**
   * Spends charges of the current skill unless the active scenario exempts it. Ids 41, 1 and 59
   * exempt the skill at scenarioSkill - 1; ids 27 and 58 exempt every skill.
   */
  private void decrementSkillCooldown() {
    int charges = Game.skillCharges[normalizeType(this.state[3])];
    if ((Game.scenarioIndex < 0 || Game.scenarioSkill == 0 ||
        Game.scenarioId != 41 && Game.scenarioId != 1
        && Game.scenarioId != 59 ||
        this.state[3] != Game.scenarioSkill - 1) &&
        (Game.scenarioIndex < 0 || Game.scenarioId != 27
            && Game.scenarioId != 58)) {
      if (charges <= 0) {
        return;
      }

      int cost;
      // Skills 3 and 5 cost 2 charges.
      if (this.state[3] != 3 && this.state[3] != 5) {
        cost = 1;
      } else {
        cost = 2;
      }

      charges -= cost;
      // Running out drops the unit back to skill 0, except skills 8 and 9.
      if (charges <= 0 && this.state[3] != 8 &&
          this.state[3] != 9) {
        if (Game.scenarioIndex != -1 && (Game.scenarioId == 27
            || Game.scenarioId == 58 || Game.scenarioId == 37)) {
          Game.advanceScenario();
        }

        Game.skillCharges[normalizeType(this.state[3])] = 0;
        setAction((byte) 0);
        this.state[3] = 0;
      }

      // A negative balance is never stored.
      if (charges < 0) {
        return;
      }

      Game.skillCharges[normalizeType(this.state[3])] = charges;
      // A stored value whose low 16 bits are 0 but upper bits are not sets the skill lock.
      // Example: 65537 - 1 = 65536.
      if ((charges & '\uffff') == 0 && (charges & -65536) != 0) {
        Game.cameraLocked = true;
      }
    }
  }

  private void attackUnit(Unit other) {
    int distance;
    if ((distance = this.distanceSqTo(other)) <= 0) {
      return;
    }

    boolean isSecond = other == secondTarget && other != this.target2;
    // A threat of 0 rules out a miss. A larger threat lowers the bottom of the roll, so beyond
    // distance 900 a roll under skill stat 8 becomes likelier.
    int threat = this.computeThreatDistance(isSecond);
    int roll = Util.random(100 - threat, 100);

    // a miss only marks a spot near the target
    if (threat != 0 && this.state[3] < 8 && distance > 900 && roll < Game.skillStat(this.state[3], 8)) {
      if (this.state[3] > 0) {
        Game.spawnEffect(other.posX + Util.toFixed(Util.random(-32, 33)),
            other.posY + Util.toFixed(Util.random(-32, 33)), 1);
      }
      return;
    }

    int dx = this.posX - other.posX;
    int dy = this.posY - other.posY;
    int damage = Game.skillStat(this.state[3], 3);
    // Against a state-4 target, damage gains 15 within distance 900 and 6 while an item is
    // carried.
    if (other.state[0] == 4) {
      int offsetX = 0;
      int offsetY = 0;
      if (distance < 900) {
        damage += 15;
      }

      if (Game.carriedItem != null) {
        damage += 6;
      }
    } else if (other.state[0] == 2 || other.state[0] == 3) {
      int offsetX = 0;
      int offsetY = 0;
      // When the horizontal gap dominates, the effect lands 8 units past the target, away from the
      // attacker.
      if (Util.abs(dx) > Util.abs(dy)) {
        offsetX = (-(dx < 0 ? -1 : 1)) * Util.toFixed(8);
      } else {
        offsetY = (-(dy < 0 ? -1 : 1)) * Util.toFixed(8);
      }

      Game.spawnEffect(other.posX + offsetX, other.posY + offsetY, 1);
    }

    if (this.state[3] == 8) {
      int power = Game.skillStat(this.state[3], 1);
      Game.spawnEffect(other.posX, other.posY, 8);
      Game.playSound(1, 5, true);
      // The blast is pushed toward the attacker's side by the product of two random rolls.
      Game.spawnBlast(other.posX +
          (dx < 0 ? -1 : 1) *
              Util.toFixed(Util.random(1, 4) * Util.random(1, 4)),
          other.posY + (dy < 0 ? -1 : 1) * Util.toFixed(
              (Util.random(1, 4))
                  * (Util.random(1, 4))),
          damage, power, Unit.cursor);
    } else if (this.state[3] == 9) {
      Game.castTowards(other.posX - this.posX, other.posY - this.posY, this);
    } else {
      // Only the low 8 bits of damage travel in the event, so 260 arrives as 4.
      other.dispatchEvent(6 | (damage & 0xff) << 8, this);
    }

    // Skills 8 and 9 hurt through the blast or the cast, so only direct hits report a kill here.
    // Flag 32 reports kind 2.
    if (other != null && other.stats[0] < 1 && this.state[3] != 8 && this.state[3] != 9) {
      if ((other.flags & 32) == 32) {
        Game.reportKill(2);
        return;
      }

      Game.reportKill(0);
    }
  }

  /**
   * A state-2 unit that is not activeUnit falls through to handleAction, like state 3.
   */
  public final void dispatchEvent(int event, Unit other) {
    switch (this.state[0]) {
      case 1:
        this.handleCommand(event, other);
        break;
      case 2:
        if (this == activeUnit) {
          this.handleAbility(event, other);
          break;
        }
      case 3:
        this.handleAction(event, other);
        break;
      case 4:
        this.applyAction(event, other);
    }

  }

  private void handleCommand(int event, Unit other) {
    switch (event & 255) {
      case 4:
        this.fireTick();
        break;
      case 6:
      case 13:
        this.receiveDamage(other, event);
        break;
      case 7:
        // endLifeInDeath sets gameOver, so later code 7 events are ignored while it stays set.
        if (Game.gameOver) {
          break;
        }

        this.endLifeInDeath(other);
        return;
      case 9:
        this.applyPoison(other, event);
        break;
      case 10:
        this.endLifeInArrest();
        break;
      case 11:
        this.onHitByAttack(other);
        break;
      case 12:
        if (this.state[8] >= 0 || this.state[3] >= 1) {
          this.summonUnit();
        }
        break;
      case 15:
        this.chargeAction(other);
    }

  }

  private void onHitByAttack(Unit other) {
    if (mode == 11) {
      clearTarget();
    }

    calcVelocity(other, false);
    this.state[1] /= 4;
    // 2569 is 0x0A09: code 9 (applyPoison) with amount 10.
    this.handleCommand(2569, other);
    // Particles appear only while flag 1024 is clear, since it is set just below. The attacker
    // must also move faster than 2000 / Game.tickRate.
    if ((this.flags & 1024) == 0 && Util.abs(other.velX) + Util.abs(other.velY) > Util.toFixed(2000 / Game.tickRate)) {
      int offsetX = (this.posX - other.posX < 0 ? -1 : 1) * Util.toFixed(8);
      int offsetY = (this.posY - other.posY < 0 ? -1 : 1) * Util.toFixed(8);
      byte facing = this.state[1];
      Game.spawnParticles(this.posX + offsetX, this.posY + offsetY, 2, 0, 0, facing);
    }

    this.speed = 0;
    // Keeps only bit 256 of the old flags.
    this.flags = 2 | this.flags & 256;
    this.flags |= 1024;
    Game.carriedItem = null;
    Game.carrying = false;
    setPose(this, 29, (byte) (this.state[1] & 3), -1);
  }

  private void endLifeInArrest() {
    Game.clearInput();
    Game.selectedSlot = -1;
    Game.hoveredSlot = -1;
    Game.stageEnding = true;
    Game.setSelection(-1, -1, false);
    Game.message = "";
    Game.selectedOption = -1;
    this.speed = 0;
    this.flags = 1;
    this.flags |= 1024;
    Game.inputMode = 0;
    Game.focusCamera(Util.toInt(this.posX), Util.toInt(this.posY), 0, 0);
    Game.screenState = 1;
    Game.busted = true;
    cooldownCounter = 0;
    setPose(this, 29, this.state[1], -1);
    Game.playSound(0, 4, true);
  }

  private void chargeAction(Unit other) {
    // The first call starts the charge timer. Once it reaches 1500, event 10 fires and bit 8192 is
    // cleared; every other call sets that bit.
    if ((this.flags & 4) != 4) {
      this.flags |= 4;
      Game.chargeTimer = 0;
    } else if (Game.chargeTimer >= 1500) {
      this.dispatchEvent(10, other);
      this.flags &= -8193;
      return;
    }

    this.flags |= 8192;
  }

  private void applyPoison(Unit other, int event) {
    // The amount is subtracted directly, with no shield.
    this.stats[0] = (short) (this.stats[0] - (event >>> 8 & 255));
    if (mode != 0 && mode != 6) {
      this.setAction((byte) 0);
      setPose(this, 29, this.state[1], -1);
    }

    if (this.stats[0] <= 0) {
      // With Game.invincible, lethal damage refills to 100 instead.
      if (Game.invincible) {
        this.stats[0] = (short) 100;
      } else {
        this.stats[0] = 0;
        this.state[1] /= 4;
        setPose(this, 29, this.state[1], -1);
        this.dispatchEvent(7, other);
      }
    }

  }

  private void endLifeInDeath(Unit other) {
    Game.selectedSlot = -1;
    Game.hoveredSlot = -1;
    Game.clearInput();
    if (mode == 11) {
      clearTarget();
    }

    Game.gameOver = true;
    Game.eventIndex = -1;
    Game.setSelection(-1, -1, false);
    Game.message = "";
    Game.selectedOption = -1;
    this.speed = 0;
    this.flags = 1;
    this.stats[0] = 0;
    Game.stageTimer = 0;
    this.updateVelocity();
    setPose(this, 29, this.state[1], -1);
    // A null attacker keeps the previous Game.lastAttacker.
    if (other != null) {
      Game.lastAttacker = other;
    }

    Game.inputMode = 0;
    Game.focusCamera(Util.toInt(this.posX), Util.toInt(this.posY), 0, 0);
    Game.screenState = 1;
    Game.playSound(0, 4, true);
  }

  private void summonUnit() {
    Game.spawnParams[11] = 0;
    Game.spawnParams[0] = 7;
    Game.spawnParams[2] = Util.toInt(this.posX);
    Game.spawnParams[3] = Util.toInt(this.posY);
    Game.spawnParams[10] = -1;
    Game.spawnParams[4] = 0;
    Game.spawnParams[5] = 0;
    Unit summoned;
    (summoned = allocate(Game.spawnParams)).flags = 0;
    summoned.stats[9] = 1;
    // A unit with a skill passes its skill index; otherwise state[8] is used.
    if (this.state[3] >= 1) {
      summoned.ammoCount = (short) this.state[3];
    } else {
      summoned.ammoCount = (short) this.state[8];
    }

    // Placed 20 below, then put back when the tile under this unit differs from its altitude.
    summoned.posY += Util.toFixed(20);
    if ((Game.tileAt(0, TileMap.cellIndex(0,
        Util.toInt(this.posX), Util.toInt(this.posY))) & ~0xe0) != this.altitude) {
      summoned.posY -= Util.toFixed(20);
    }

    summoned.velX = 0;
    summoned.velY = 0;
    summoned.speed = 0;
    summoned.state[1] = 0;
    summoned.updateSprite();
    if (Game.trackedItem == this.state[8]) {
      summoned.flags |= 2048;
      Game.trackUnit(summoned);
    }

    // A unit without a skill cannot summon again through event 12.
    this.state[8] = -1;
  }

  private void receiveDamage(Unit attacker, int event) {
    // In mode 5 with auxD 15, code 6 is ignored entirely.
    if ((event & 255) == 6 && mode == 5 && this.auxD == 15) {
      return;
    }

    if (mode != 0 && mode != 3
        && mode != 2
        && (event & 255) == 13
        && mode != 11) {
      this.setAction((byte) 0);
    }

    int damage = event >> 8 & 255;
    if ((event & 255) == 6) {
      damage = Util.toInt(damage * 140);
    }

    // the shield absorbs damage first; only what it cannot hold goes through
    if ((event & 255) == 6 && Game.shieldPoints > 0) {
      // Example: shield 5 and damage 12 leave the shield at -7 and let 7 through. A shield at 0 or
      // below no longer absorbs.
      Game.shieldPoints -= damage;
      if (Game.shieldPoints >= 0) {
        damage = 0;
      } else {
        damage = -Game.shieldPoints;
      }
    }

    this.stats[0] = (short) (this.stats[0] - damage);
    if ((event & 255) == 13) {
      setPose(this, 28, this.state[1], 1);
      this.idleTicks2 = 0;
    }

    if (Game.trackedItem == this.state[8]) {
      this.dispatchEvent(12, attacker);
    }

    if (this.stats[0] <= 0) {
      if (Game.invincible) {
        this.stats[0] = (short) 100;
        return;
      } else {
        this.stats[0] = 0;
      }

      setPose(this, 29, this.state[1], -1);
      this.dispatchEvent(7, attacker);
    } else {
      if ((event & 255) == 13) {
        setPose(this, 28, this.state[1], 1);
      }

      // In mode 0, a unit with skill 1 to 7 turns on an enemy attacker and switches to action 5,
      // unless its pose is 167.
      if (mode == 0 && this.state[3] > 0 &&
          this.state[3] != 9 &&
          this.state[3] != 8
          && Game.isEnemy(attacker) && getPose(this) != 167) {
        this.target2 = attacker;
        this.turnTowardUnit(this.target2);
        this.setAction((byte) 5);
      }

      Game.spawnParticles(this.posX, this.posY, 2, 0, 0, -1);
    }
  }

  private void fireTick() {
    this.tickAction();
    // Same exemption test as decrementSkillCooldown. An exhausted non-zero skill moves on through
    // cycleState.
    if (Game.skillCharges[normalizeType(this.state[3])] <= 0 &&
        this.state[3] != 0 && (Game.scenarioIndex < 0 ||
        Game.scenarioSkill == 0 ||
        Game.scenarioId != 41 && Game.scenarioId != 1
            && Game.scenarioId != 59 ||
        this.state[3] != Game.scenarioSkill - 1) &&
        (Game.scenarioIndex < 0 || Game.scenarioId != 27
            && Game.scenarioId != 58)) {
      this.cycleState();
      if (this.state[3] == 8 || this.state[3] == 9) {
        placeCursorAtPlayer();
      }
    }

  }

  private void handleAbility(int event, Unit other) {
    switch (event & 255) {
      case 2:
        this.flags &= -9;
        this.flags &= -5;
        if (!Game.driver.tryMoveTo(Game.player, true)) {
          return;
        }
        break;
      case 3:
        other.flags |= 1048576;
        if (this.state[6] != 11) {
          this.dispatchEvent((byte) 11, other);
        }
        break;
      case 6:
        this.takeDamage(event >> 8 & 255);
        break;
      case 7:
        if (this == Game.player) {
          this.kickOff(this.posX, this.posY);
          Game.player.state[1] = (byte) (Game.player.state[1] & 3);
          if (Game.playerBusy) {
            Game.player.setAction((byte) 0);
            Game.playerBusy = false;
          }

          Game.player.dispatchEvent(7, other);
        }

        this.die2();
        break;
      case 9:
        if (Game.cursorActive) {
          return;
        }

        this.takeDamage(event >> 8 & 255);
        break;
      case 10:
        // Same charge timer as chargeAction, but only while state[17] is below 3; from 3 on, only
        // bit 8192 is set.
        if (this.state[17] < 3) {
          if ((this.flags & 4) != 4) {
            this.flags |= 4;
            Game.chargeTimer = 0;
          } else if (Game.chargeTimer >= 1500) {
            this.dispatchEvent(2, other);
            Game.player.dispatchEvent(10, other);
            this.flags &= -8193;
            break;
          }
        }

        this.flags |= 8192;
        break;
      default:
        break;
    }

  }

  private int computeSafeRange() {
    int range = Util.toInt(this.armor);
    if (this.auxD == 16) {
      range -= Util.toFixed(60);
    }

    int result;
    // Clamped at 0.
    if ((result = range - this.idleTime / 100 - Game.skillStat(this.state[3], 2)) < 0) {
      result = 0;
    }

    return result;
  }

  /**
   * attackUnit's miss threat. The secondary target uses goldCarried in place of idleTime. Example:
   * armor converting to 100, auxD 16, idleTime 10, skill stat 5 gives 100 - 60 - 10 - 5 = 25.
   * Clamped at 0.
   */
  private int computeThreatDistance(boolean secondary) {
    int range = Util.toInt(this.armor);
    if (this.auxD == 16) {
      range -= 60;
    }

    if (secondary) {
      range -= this.goldCarried;
    } else {
      range -= this.idleTime;
    }

    if ((range -= Game.skillStat(this.state[3], 2)) < 0) {
      range = 0;
    }

    return range;
  }


   public static final int[] DEFAULT_PARAMS = {34, 96, 0, 0, 3};
   Unit nextUnit;
   Unit pairedUnit;
   public int unitType;
   int[] waypoints;
   int[] orders;
   public int[] route;
   public int radius;
   public int score;
   public int groupId = -1;
   public int order;
   boolean blocked;
   public int ownerId = -1;
   int delay = 0;
   int lastHit;
   static byte[] tmpBytes = new byte[3];
   int attackPriority;
   int baseHeading;
   int cooldownLeft;
   int burstCount2;
   int cmdMode;
   public int animIndex;
   public int[] extraData;
   int stepTotal;
   public static int globalCounter;
   public static int[][] sharedTable;
   public int controlMode;
   static final int REACH = Core.toFixed(99);

   // Checks the door triggers of the block under (x, y); a matching door sends the unit through it.
   private boolean checkDoorAt(int x, int y) {
      // Doors are checked only while no event is running.
      if (Game.doorTable != null && Game.eventIndex == -1) {
         // Blocks are 16 tiles on a side. Positions past the last column or row clamp to the edge
         // block, while negative ones give a negative index and are rejected below.
         int col = Core.fromFixed(x) / (Level.tileWidth(0) * 16);
         int row = Core.fromFixed(y) / (Level.tileHeight(0) * 16);
         if (col >= Level.columns) {
            col = Level.columns - 1;
         }

         if (row >= Level.rows) {
            row = Level.rows - 1;
         }

         int block;
         if ((block = row * Level.columns + col) >= 0 && block < Level.blocks.length) {
            int type = Level.blocks[block] & 0x1f;
            if (Game.doorTable[type] == null) {
               return false;
            }

            // Each door entry is seven shorts: x, y, side, target, width, height and a block
            // filter. The x and y are relative to the block's corner.
            for (int entry = 0; entry < Game.doorTable[type].length / 7; entry++) {
               int doorX = Core.toFixed(Game.doorTable[type][entry * 7 + 0]) + Core.toFixed(Level.blockX(block));
               int doorY = Core.toFixed(Game.doorTable[type][entry * 7 + 1]) + Core.toFixed(Level.blockY(block));
               int width = Core.toFixed(Game.doorTable[type][entry * 7 + 4]);
               int height = Core.toFixed(Game.doorTable[type][entry * 7 + 5]);
               short side = Game.doorTable[type][entry * 7 + 2];
               short onlyBlock;
               // -1 means the door applies to every block of this type
               if ((onlyBlock = Game.doorTable[type][entry * 7 + 6]) == -1 || onlyBlock == block) {
                  // In four-way mode the test uses the unit's own position rather than x and y,
                  // and the facing is left unchanged.
                  if (!Game.fourWayMode) {
                     // Side times 4 must equal the facing or be one 16th step to either side of
                     // it. The "+ 15 & 0xf" form wraps, so side 0 also matches facing 15.
                     if (x <= doorX + width && x >= doorX && y <= doorY + height && y >= doorY
                           && (side * 4 == this.state[1] || side * 4 == (this.state[1] + 15 & 0xf) || side * 4 == (this.state[1] + 1 & 0xf))) {
                        Game.doorTarget = Game.doorTable[type][entry * 7 + 3];
                        // Turns the unit round by 8 of the 16 steps, then pushes it 16 pixels per
                        // axis by the sign of the new facing's offsets, so a diagonal facing moves
                        // both axes.
                        this.state[1] = (byte)(side * 4 + 8 & 0xf);
                        this.speed = 0;
                        this.state[17] = 0;
                        this.heading = Core.toFixed(quantizeHeadingByte(this.state[1]));
                        this.resetAll2();
                        this.posX += (DIR_OFFSETS[this.state[1] * 2] > 0 ? 1 : DIR_OFFSETS[this.state[1] * 2] == 0 ? 0 : -1) * Core.toFixed(16);
                        this.posY += (DIR_OFFSETS[this.state[1] * 2 + 1] > 0 ? 1 : DIR_OFFSETS[this.state[1] * 2 + 1] == 0 ? 0 : -1) * Core.toFixed(16);
                        this.updateSprite();
                        return true;
                     }
                  } else if (this.posX <= doorX + width && this.posX >= doorX && this.posY <= doorY + height && this.posY >= doorY
                        && (side == this.state[1] || this.state[0] == 2 && side - this.state[1] <= 3)) {
                     Game.doorTarget = Game.doorTable[type][entry * 7 + 3];
                     this.resetAll2();
                     return true;
                  }
               }
            }

            return false;
         }

         return false;
      }

      return false;
   }

   private boolean checkCollision(int x, int y) {
      return this.checkDoorAt(x, y);
   }

   private boolean isAtDoor() {
      return this.checkDoorAt(this.posX, this.posY);
   }

   private boolean interactsAt(int x, int y) {
      return this.checkPortalAt(x, y);
   }

   // Checks the portals of the block under (x, y); a matching portal moves the unit to its linked exit.
   private boolean checkPortalAt(int x, int y) {
      if (Game.portalTable == null) {
         return false;
      }

      // This is the same block lookup as checkDoorAt: positions past the edge clamp and negative
      // ones are rejected.
      int col = Core.fromFixed(x) / (Level.tileWidth(0) * 16);
      int row = Core.fromFixed(y) / (Level.tileHeight(0) * 16);
      if (col >= Level.columns) {
         col = Level.columns - 1;
      }

      if (row >= Level.rows) {
         row = Level.rows - 1;
      }

      int block;
      if ((block = row * Level.columns + col) >= 0 && block < Level.blocks.length) {
         int type = Level.blocks[block] & 0x1f;
         if (Game.portalTable[type] == null) {
            return false;
         }

         // Each portal entry is nine shorts: x, y, side, exit block, exit entry, enable byte,
         // width, height and reach. The x and y are relative to the block's corner.
         for (int entry = 0; entry < Game.portalTable[type].length / 9; entry++) {
            int portalX = Core.toFixed(Game.portalTable[type][entry * 9 + 0]) + Core.toFixed(Level.blockX(block));
            int portalY = Core.toFixed(Game.portalTable[type][entry * 9 + 1]) + Core.toFixed(Level.blockY(block));
            int width = Core.toFixed(Game.portalTable[type][entry * 9 + 6]);
            int height = Core.toFixed(Game.portalTable[type][entry * 9 + 7]);
            int reach = Core.toFixed(Game.portalTable[type][entry * 9 + 8]);
            short side = Game.portalTable[type][entry * 9 + 2];
            // In eight-way mode the facing must point at the portal's side or straight away from
            // it, within one 16th step either way. In four-way mode the side is compared with
            // state[1] directly. A portal needs a non-zero reach unless four-way mode is on, and
            // always a non-zero enable byte at offset 5.
            if ((reach != 0 || Game.fourWayMode) && x <= portalX + width && x >= portalX && y <= portalY + height && y >= portalY && ((side * 4
                  == this.state[1] || side * 4 == (this.state[1] + 15 & 0xf) || side * 4 == (this.state[1] + 1 & 0xf)) && !Game.fourWayMode || (side * 4
                  == (this.state[1] + 8 & 0xf) || side * 4 == (this.state[1] + 8 + 15 & 0xf) || side * 4 == (this.state[1] + 1 + 8 & 0xf))
                  && !Game.fourWayMode || (side == this.state[1] || this.state[0] == 2 && side - this.state[1] <= 3) && Game.fourWayMode)
                  && (Game.portalTable[type][entry * 9 + 5] & 0xff) != 0) {
               this.enterPortal(type, side, entry);
               return true;
            }
         }

         return false;
      }

      return false;
   }

   private void enterPortal(int type, int side, int entry) {
      short exitEntry = Game.portalTable[type][entry * 9 + 4];
      short exitBlock = Game.portalTable[type][entry * 9 + 3];
      int exitType = Level.blocks[exitBlock] & 0x1f;
      // The target is the centre of the linked exit portal. A facing in state[15] marks a pending
      // move that commitMove applies and then clears to -1.
      this.targetX = Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 0] + Game.portalTable[exitType][exitEntry * 9 + 6] / 2) + Core.toFixed(Level.blockX(exitBlock));
      this.targetY = Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 1] + Game.portalTable[exitType][exitEntry * 9 + 7] / 2) + Core.toFixed(Level.blockY(exitBlock));
      // The unit leaves facing away from the exit's own side; adding 2 and masking with 3 gives
      // the opposite quarter, so side 1 gives 3.
      this.state[15] = (byte)(Game.portalTable[exitType][exitEntry * 9 + 2] + 2 & 3);
      this.state[17] = 0;
      if (!Game.fourWayMode) {
         switch (this.state[15]) {
         case 0:
            this.targetX += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] * 2);
            break;
         case 1:
            this.targetY -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] * 2);
            break;
         case 2:
            this.targetX -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] * 2);
            break;
         case 3:
            this.targetY += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] * 2);
            break;
         default:
            break;
         }

         // Converts the quarter side (0 to 3) into the 16-step facing used by state[1].
         this.state[15] *= 4;
         switch (this.state[15]) {
         case 0:
            this.targetX += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] * 2);
            break;
         case 1:
            this.targetY -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] * 2);
            break;
         case 2:
            this.targetX -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] * 2);
            break;
         case 3:
            this.targetY += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] * 2);
            break;
         default:
            break;
         }
      } else {
         switch (this.state[15]) {
         case 0:
            this.targetX += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] / 2);
            break;
         case 1:
            this.targetY -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] / 2);
            break;
         case 2:
            this.targetX -= Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 6] / 2);
            break;
         case 3:
            this.targetY += Core.toFixed(Game.portalTable[exitType][exitEntry * 9 + 7] / 2);
            break;
         default:
            break;
         }
      }

      // walking in backwards stops the unit
      if ((side * 4 == (this.state[1] + 8 & 0xf) || side * 4 == (this.state[1] + 8 + 15 & 0xf) || side * 4 == (this.state[1] + 1 + 8 & 0xf))
            && !Game.fourWayMode) {
         this.speed = 0;
         this.updateVelocity();
      }

      this.resetAll2();
   }

   private boolean interactAtPosition() {
      return this.checkPortalAt(this.posX, this.posY);
   }

   // Reads the direction keys and maps them to one of eight headings, or -1 when none is held.
   public static int getDirection() {
      // The static scratch array is shared, so both axes are cleared before each read. The result
      // is an even 16-step heading, for example +x gives 0 and +x with -y gives 2.
      pathScratch[1] = 0;
      pathScratch[0] = 0;
      readRawDirectionKeys(pathScratch);
      if (pathScratch[0] < 0) {
         if (pathScratch[1] > 0) {
            return 10;
         }

         if (pathScratch[1] < 0) {
            return 6;
         }

         return 8;
      }

      if (pathScratch[0] > 0) {
         if (pathScratch[1] > 0) {
            return 14;
         }

         if (pathScratch[1] < 0) {
            return 2;
         }

         return 0;
      }

      if (pathScratch[1] > 0) {
         return 12;
      }

      if (pathScratch[1] < 0) {
         return 4;
      }

      return -1;
   }

   private void updateInput() {
      int dir;
      int stepDy;
      int stepDx;
      if (this.exiting) {
         // After 900 idle ticks the fired cursor is dropped. The weapon falls back to slot 0 if
         // its ammo is empty, unless an event of type 41, 1 or 59 has locked this very slot.
         if (this.idleTicks2 >= 900) {
            this.target2 = null;
            this.setAction(0);
            Game.endTargeting(this);
            this.exiting = false;
            if ((Game.eventIndex < 0 || Game.lockedSlot == 0 || Game.eventType != 41 && Game.eventType != 1 && Game.eventType != 59 || this.state[3] != Game.lockedSlot - 1) && Game.ammoSlots[normalizeType(this.state[3])] <= 0) {
               this.state[3] = 0;
            }
         }
      } else {
         if ((dir = getDirection()) >= 0) {
            int idx = dir * 2;
            stepDx = Core.fromFixed(DIR_OFFSETS[idx] * Game.cursorSpeed * Core.frameDelta / Game.trigScale);
            stepDy = Core.fromFixed(DIR_OFFSETS[idx + 1] * Game.cursorSpeed * Core.frameDelta / Game.trigScale);
            cursor.posX += stepDx;
            cursor.posY += stepDy;
            // Each axis is undone on its own, so a cursor at the edge of the range still slides
            // along the other axis. The range is stat 0 of the player's current weapon, in pixels.
            if (Core.abs(Core.fromFixed(cursor.posX - Game.player.posX)) > Game.weaponStat(Game.player.state[3], 0)) {
               cursor.posX -= stepDx;
            }

            if (Core.abs(Core.fromFixed(cursor.posY - Game.player.posY)) > Game.weaponStat(Game.player.state[3], 0)) {
               cursor.posY -= stepDy;
            }

            // Keeps the cursor 16 pixels inside the level.
            if (cursor.posX < Core.toFixed(16)) {
               cursor.posX = Core.toFixed(16);
            }

            if (cursor.posX > Core.toFixed(Level.pixelWidth(0) - 16)) {
               cursor.posX = Core.toFixed(Level.pixelWidth(0) - 16);
            }

            if (cursor.posY < Core.toFixed(16)) {
               cursor.posY = Core.toFixed(16);
            }

            if (cursor.posY > Core.toFixed(Level.pixelHeight(0) - 16)) {
               cursor.posY = Core.toFixed(Level.pixelHeight(0) - 16);
            }

            Game.scrollTo(Core.fromFixed(cursor.posX), Core.fromFixed(cursor.posY), 0, 0);
            if (!this.dead) {
               this.turnToward(cursor.posX, cursor.posY);
               this.setAttackPriority();
               setPose(this, this.actionParam, this.state[1], this.actionArg);
            }
         }

         // Clears flag bits 8 and 16, then sets 8 again, leaving 16 off.
         Game.player.flags &= -25;
         Game.player.flags |= 8;
         if (!Core.isKeyPressed(11) && !Core.isKeyPressed(5)) {
            if (Core.isKeyPressed(6)) {
               this.flags &= -25;
               this.target2 = null;
               this.setAction(0);
               Game.endTargeting(this);
            }
         } else {
            this.dispatchEvent(4, cursor);
            this.target2 = cursor;
            // Slots 0 and 9 cannot fire at the cursor, so targeting ends at once.
            if (this.state[3] == 9 || this.state[3] == 0) {
               this.target2 = null;
               this.setAction(0);
               Game.endTargeting(this);
               return;
            }

            this.idleTicks2 = 0;
            this.exiting = true;
            if (!this.dead) {
               this.turnToward(cursor.posX, cursor.posY);
               this.setAttackPriority();
               // Moves to the next action parameter with argument 1 before restarting the action
               // at the new facing.
               ++this.actionParam;
               this.actionArg = 1;
               setPose(this, this.actionParam, this.state[1], this.actionArg);
            }
         }
      }

   }

   private static void placeCursorAtPlayer() {
      cursor.posX = Game.player.posX;
      cursor.posY = Game.player.posY;
      cursor.posX += DIR_OFFSETS[Game.player.state[1] * 8] * 92;
      cursor.posY += DIR_OFFSETS[Game.player.state[1] * 8 + 1] * 92;
      Game.player.target2 = cursor;
      Game.player.setParentUnit(cursor);
   }

   public static void resetCounter() {
      cooldown2 = 0;
   }

   public static void tickCounter() {
      // The low byte counts up and stops at 255 as long as bits 8 to 23 stay clear.
      if ((cooldown2 & '\uffff') < 255) {
         ++cooldown2;
      }

      for(int bit = 0; bit < Game.unlockThresholds.length; ++bit) {
         // Bits 24 and up record which unlock thresholds the low byte has reached. Once set they
         // stay set until resetCounter, so at most eight thresholds fit.
         if ((cooldown2 & 255) >= Game.unlockThresholds[bit] && (cooldown2 & 1 << bit + 24) == 0) {
            cooldown2 |= 1 << bit + 24;
         }
      }

   }

   private static boolean canAct() {
      return true;
   }

   public static void setStat(int type, int value) {
      // Types 2 and 3 share slot 1, and type 5 shares slot 4, so each group draws from one ammo
      // count.
      if (type == 2 || type == 3) {
         type = 1;
      }

      if (type == 5) {
         type = 4;
      }

      int limit = Core.clampTo(Game.weaponStat(type, 6), value);
      // Packs the slot: the upper half is the clamped count minus one and the lower 16 bits are
      // weapon stat 7. For example, count 5 with stat 30 gives (4 << 16) | 30. While stat 7 fits
      // in 16 bits, a count of 0 makes the word negative, and the "<= 0" checks in cycleState and
      // updateInput treat that as an empty slot.
      Game.ammoSlots[type] = limit - 1 << 16 | Game.weaponStat(type, 7);
   }

   public final void cycleState() {
      // While an event of type 41, 1 or 59 locks a slot, the weapon cannot be changed.
      if (Game.eventIndex != -1 && Game.lockedSlot != 0 && (Game.eventType == 41 || Game.eventType == 1 || Game.eventType == 59)) {
         return;
      }

      // Steps through the 11 slots and skips empty ones. Slot 0 is always accepted, so the loop
      // always ends.
      do {
         this.state[3] = (byte)((this.state[3] + 1) % 11);
      } while (Game.ammoSlots[normalizeType(this.state[3])] <= 0 && this.state[3] != 0 || !canAct());

   }

   final void commitMove() {
      this.posX = this.targetX;
      this.posY = this.targetY;
      // Applies the move left pending by enterPortal. Units whose state[0] is 1 keep their heading
      // and speed.
      this.state[1] = this.state[15];
      if (this.state[0] != 1) {
         this.heading = Core.toFixed(quantizeHeadingByte(this.state[1]));
         this.state[17] = 1;
         // Two slow-down steps, the second only while the unit is still moving.
         if (this.speed > 0) {
            this.stepAlong(-1);
            if (this.speed > 0) {
               this.stepAlong(-1);
            }
         }

         this.stepCount = 0;
         this.animTick = 0;
         this.baseHeading = this.heading;
         this.updateVelocity();
         this.updateSprite();
      }

      // A -1 in state[15] and in both targets marks that no move is pending.
      this.state[15] = -1;
      this.targetY = -1;
      this.targetX = -1;
      // Masking with -225 clears bits 5 to 7 (0xE0) of the tile attribute.
      this.altitude = Game.tileAttribute(0, Level.tileIndex(0, Core.fromFixed(this.posX), Core.fromFixed(this.posY))) & -225;
      Game.centerOn(this.posX, this.posY);
      // Flips the layer, refreshes the level and forces three redraws. Clearing the keys keeps a
      // held key from acting again at the exit.
      Game.layerToggle = !Game.layerToggle;
      Level.refresh();
      Game.redrawFrames = 3;
      Core.clearKeys();
      // Clears bit 21 (0x200000).
      this.flags &= -2097153;
   }

   private void stepAlong(int dir) {
      if (dir > 0) {
         this.advanceSpeedUp();
      } else {
         this.advanceSpeedDown();
      }

   }

   private void setSpeed2(int speedValue) {
      speedCode = speedValue;
      if (speedValue == 0) {
         if (this.freezeTicks != 0) {
            if (this.freezeTicks > 0) {
            }

            this.freezeTicks = 0;
            this.stepCount = 0;
         }

      } else {
         // Reversing while frozen ends the freeze and takes the facing back from the current
         // sprite frame.
         if (this.freezeTicks != 0 && (this.freezeTicks > 0) != (speedValue > 0)) {
            this.freezeTicks = 0;
            this.state[1] = (byte)this.adjustFacing(this.sprite.frame);
            this.heading = Core.toFixed(quantizeHeadingByte(this.state[1]));
         }

         // Control mode 1 ignores speed input.
         if (this.controlMode != 1) {
            if (speedValue < 0) {
               this.decelerate();
            }

            if (speedValue > 0) {
               this.accelerate();
            }
         }

      }
   }

   private void resetPosition() {
      if (activeUnit == this) {
         this.moveFreely();
      } else {
         this.speed = 0;
         this.updateVelocity();
         // Speed is already 0 here, so both velocity components come out 0.
         this.pathStep = this.speed * Core.cos(quantizeHeadingByte(this.state[1])) / Game.trigScale;
         this.velY = this.speed * Core.sin(quantizeHeadingByte(this.state[1])) / Game.trigScale;
         this.moveStep();
      }
   }

   private void initState(int[] data) {
      this.resetAll2();
      this.hasMoved = true;
      this.healAmount = -1;
      this.damageTaken = -1;
      this.isActive = false;
      lastCode = -1;
      this.animIndex = animTable[this.tableRow][0];
      this.freezeTicks = 0;
      this.state[2] = -1;
      this.state[18] = -1;
      this.flags |= 3;
      // After adding 20, ids 24 and 28 become 22 or 26 at random, and 23 and 27 drop to 22 and 26.
      // Anything below 22 or above 28 becomes 25 with a fixed variant and row, so every id leaving
      // this step is 22, 25 or 26.
      this.spriteId += 20;
      if (this.spriteId == 24 || this.spriteId == 28) {
         this.spriteId = (byte)(Core.randomRange(0, 2) > 0 ? 26 : 22);
      }

      if (this.spriteId == 23 || this.spriteId == 27) {
         --this.spriteId;
      }

      // -1 lets updateFrameType assign the row; rows 0 and 11 set just below survive it.
      this.tableRow = -1;
      if (this.spriteId < 22) {
         this.spriteId = 25;
         this.variant = 2;
         this.tableRow = 0;
         this.flags |= 32;
      } else if (this.spriteId > 28) {
         this.spriteId = 25;
         this.variant = 3;
         this.tableRow = 11;
         this.ammoCount = 32;
      }

      this.loadState(data);
      this.updateFrameType();
      this.resetAttributes();
      this.initAnimation();
   }

   private void initAnimation() {
      if (this.state[0] == 3 && Game.gameMode == 4) {
         this.setAction((byte)17, null);
      }

      this.ammo = Core.randomRange(0, 100);
      if (this.state[0] == 3 && this.sprite.context.variantCount > 2) {
         this.variant = Core.randomRange(0, this.sprite.context.variantCount - 1);
      } else {
         this.variant = 0;
      }

      // Order matters: flag 32 and row 11 override the random variant, and row 1 may still be
      // forced to variant 1 with 16 ammo.
      if (this.tableRow == 1 && this.variant == 2 && (this.flags & 32) != 32) {
         this.variant += Core.randomRange(-1, 2);
      }

      if ((this.flags & 32) == 32) {
         this.variant = 2;
      }

      if (this.tableRow == 11) {
         this.variant = 3;
      }

      if (this.tableRow == 1 && (this.flags & 32) != 32 && (this.variant == 1 || Core.randomRange(0, 6) < 1)) {
         this.variant = 1;
         this.ammoCount = 16;
      }

      globalFlag = 0;
      this.cmdMode = 0;
      this.baseHeading = this.heading;
      this.markY = 0;
      this.burstCount2 = 0;
      this.cooldownLeft = 0;
   }

   private void updateFrameType() {
      switch(this.spriteId) {
      case 22:
         this.tableRow = 3;
         break;
      case 25:
         if (this.tableRow != 0 && this.tableRow != 11) {
            this.tableRow = 1;
         }
         break;
      case 26:
         this.tableRow = 4;
      }

   }

   private void loadState(int[] data) {
      // The sprite is built from pixel coordinates, so posX and posY must be in pixels on entry.
      // They are turned fixed-point only after this.
      this.sprite = new Sprite(Game.spriteSets[this.spriteId], this.posX, this.posY);
      this.posX = Core.toFixed(this.posX);
      this.posY = Core.toFixed(this.posY);
      this.altitude = Game.tileAttribute(0, Level.tileIndex(0, Core.fromFixed(this.posX), Core.fromFixed(this.posY))) & -225;
      this.state[1] = 0;
      this.sprite.setDirection(this.state[1], -1);
      this.phase = 3;
      this.restorePath();
      this.updateScreenPosition();
      this.stats[8] = this.stats[4];
      // stats[9] is 30% of stats[5]; for example, 200 gives 60.
      this.stats[9] = (short)(this.stats[5] * 3 / 10);
      this.stats[7] = 3300;
      this.stats[6] = 500;
      this.speed = 0;
      this.state[1] = (byte)data[6];
      // Each facing step is 16 units out of 256; for example, facing 4 gives 192.
      this.heading = Core.toFixed(256 - this.state[1] * 16);
      this.sprite.setDirection(this.state[1], -1);
      this.updateDrawRect();
   }

   private void drawCar() {
      this.updateScreenPosition();
      boolean forced = false;
      this.blocked = false;
      if (activeUnit == this) {
         this.blocked = forced = this.canEscapeTo(this);
      } else if (this.blocked = this.canEscapeTo(this)) {
         return;
      }

      // On the first frame an active unit is blocked, this only sets confirmed and skips its tick
      // and drawing.
      if (activeUnit == this && this.blocked && !confirmed) {
         confirmed = true;
      } else {
         this.tick(forced);
         DrawContext ctx;
         int frame = (ctx = this.sprite.context).getFrame(this.sprite.frame, this.sprite.frameIndex);
         // Only the player keeps flag bits 8 and 16 both set, and while targeting its attachment
         // is drawn every other frame.
         if (this != Game.player && (this.flags & 24) == 24) {
            this.flags &= -25;
         }

         if (this == Game.player && (this.flags & 24) == 24 && this.target2 != null && (Core.frameCount & 1) == 0) {
            this.drawSprite2();
         }

         if (activeUnit == this && !Game.hintsHidden()) {
            this.drawAttackHint(activeUnit);
         }

         if (!forced) {
            this.setSprite(ctx, frame);
         }

      }
   }

   private void drawSprite2() {
      int fieldW = 0;
      int fieldH = 0;
      DrawContext ctx;
      int sprIdx = (ctx = this.sprite.context).getFrame(this.state[1], 0) & 255;
      int[] offsets = Game.attachmentOffsets(this.spriteId, sprIdx);
      int drawX;
      int drawY;
      if (!Settings.lowDetail) {
         short entry = ctx.frameIds[this.sprite.frame];
         int dx = ctx.offsetX(entry) + fieldW;
         int dy = ctx.offsetY(entry) + fieldH;
         int slot = 12;
         int offsetX = Core.toFixed(Core.cos(256 - 16 * this.state[1])) / Game.trigScale;
         int offsetY = Core.toFixed(Core.sin(256 - 16 * this.state[1])) / Game.trigScale;
         boolean facingTarget;
         // Picks attachment offset slot 12 or 14 from the side the target lies on, swapped when
         // the frame is mirrored (flag bit 1). Flag bit 2 flips the vertical offset.
         if ((facingTarget = this.chooseTurnDir(this.posX, this.posY, offsetX, offsetY, Core.toFixed(1), this.target2.posX, this.target2.posY, 1) > 0) != false) {
            if ((ctx.frameFlags[entry] & 1) == 1) {
               slot = 14;
            }
         } else if ((ctx.frameFlags[entry] & 1) != 1) {
            slot = 14;
         }

         if ((ctx.frameFlags[entry] & 1) != 1) {
            drawX = this.sprite.x + offsets[slot] + dx;
         } else {
            drawX = this.sprite.x - offsets[slot] + dx;
         }

         if ((ctx.frameFlags[entry] & 2) != 2) {
            drawY = this.sprite.y + offsets[slot + 1] + dy;
         } else {
            drawY = this.sprite.y - offsets[slot + 1] + dy;
         }
      } else {
         // Low detail always uses slot 12 and no frame offset.
         drawX = this.sprite.x + offsets[12] + fieldW;
         drawY = this.sprite.y + offsets[13] + fieldH;
      }

      // The arrow frame is 504 plus half the 16-step facing, turned toward the target when there
      // is one. Values of 8 or more fall back to frame 504.
      int slot = this.state[1] / 2;
      if (this.target2 != null) {
         slot = this.relativeDir(this.target2.posX, this.target2.posY) / 2;
      }

      if (slot >= 8) {
         slot = 0;
      }

      Game.spriteSets[15].setPalette(0);
      Game.spriteSets[15].drawFrame(Core.graphics, 504 + slot, drawX, drawY, 0, 0, 0);
   }

   static {
      activeUnit = null;
   }


    public static final int[] baseTemplate = {34, 96, 0, 0, 3};
    static int[] tempCoords = new int[4];
    Unit previous;
    static Unit lastUnit;
    public int mark;
    public int points;
    public int quantity;
    public int strength;
    public static int selectedIndex = -1;
    public static short[] frameTable;
    public static int spawnCounter = 0;
    static final int[] tempRect = new int[4];
    public int orderCode;
    static int[] tempPair = new int[2];
    static Unit abandonedUnit;
    boolean flipped;
    public int savedAltitude = -1;
    public int attackCount;
    public int goalIndex = -1;
    int holdTime;
    boolean isRetreating = false;
    int idleVariant;
    public boolean summoned = false;
    public int killCount = 0;
    public int weight;
    int damageTimer = 0;
    int cargo;
    int reach;
    public int alertLevel;
    public int attitude;
    int anchorX;
    int anchorY;
    public int targetIndex;
    public int chaseTime;
    int buildTime;
    int inputDelay;
    int routeIndex;
    int waveCount;
    static int sharedTimer;
    static int sharedState;
    static int sharedMode;
    int checkCount = 0;
    static int farDistance = MathUtil.toFixed(340);
    public int facing;
    public static int gameSpeed;
    public int[] cornerPoints;
    public int[] extraPoints;
    static int pointX1;
    static int pointY1;
    static int pointX2;
    int lastSpeed;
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
        return (Game.eventIndex != -1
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
        return Game.eventIndex != -1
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
                && target.speed > speedTable[target.tableRow][2]) {
            DrawContext ctx = target.sprite.context;

            int frameData = ctx.frameData(target.state[1], 0) & 0xff;
            int[] offsets = Game.frameOffsets(target.spriteId, frameData);

            int dx = 0, dy = 0;
            int dx2 = 0, dy2 = 0;

            if (!Config.lowDetail) {
                short idx = ctx.frameIds[sprite.frame];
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
        if (Game.eventIndex >= 0 && (Game.actionType == 20 || Game.actionType == 74)) return;

        // -5 is ~0x4. The bit is dropped once state[17] reaches 3.
        if (state[17] >= 3 && (flags & 0x4) == 0x4) flags &= -5;

        if (stats[0] < 0) {
            resetPosition();
            if (deathTimer > 0) {
                freeSprite(state[18]);
                state[18] = -1;
                state[12] = -1;
                dispatchEvent(7, null);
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
            Game.hero.state[1] = 0;
            // The keys and target2 are cleared only when the move succeeds.
            if (Game.hero.tryMoveTo(Game.player, true)) {
                MathUtil.clearKeys();
                Game.player.target2 = null;
            }
            return;
        }

        processActions();

        if (state[3] == 4
                && !Game.scripted
                && (MathUtil.keyDown(11) || MathUtil.keyDown(5))) {
            if (Game.eventIndex == -1 || Game.targetLock == 0 || state[3] == 4) {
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
                short idx = ctx.frameIds[sprite.frame];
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
                dispatchEvent(7, this);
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
            dispatchEvent(7, null);
            return;
        }

        if (state[6] != 0 && (state[6] == 12 || state[2] < 0)) {
            tickDecideStep();
            return;
        }

        if (Game.rank >= 2 && (flags & 0x20) == 0x20) {
            setAction((byte) 9, Game.player);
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

    /**
     * The driven car's weapon is the one its driver holds (he cycles it with the keys, updateState2),
     * so fire from the car shoots only when that is weapon 4.
     */
    private void processActions() {
        if (Game.driver != null) {
            state[3] = Game.driver.state[3];
        }
    }

    // --- Main state dispatch ---

    // Purpose: Full per-tick active-unit handler: distance check, health decay, death,
    // input processing, movement and sprite update.
     private void updateActive() {
        if (this == Game.player && state[2] == -1 && Game.suspended) return;

        // Distance from selected unit. Released if too far from selected.
        if (this != Game.player
                && abandonedUnit != this
                && approxLength(
                    MathUtil.fromFixed(Game.player.posX - this.posX),
                    MathUtil.fromFixed(Game.player.posY - this.posY)) > TileMap.despawnDistance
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
            dispatchEvent(7, null);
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
            updateDriving();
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
    private void updateDriving() {
        if (this.aiState == 2) {
            if (speed > 0) {
                stepAlong(-1);
            }
            else if (Game.hero.tryMoveTo(this, true)) {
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
            MathUtil.fromFixed(posX - Game.player.posX),
            MathUtil.fromFixed(posY - Game.player.posY)) > TileMap.despawnDistance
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
                    || Game.eventIndex == -1)
                && (facing == -1 || Game.rank != 5)
                && this != abandonedUnit)
            ? true : false;
    }

    // --- Damage and death ---

    // Purpose: Applies damage to this unit; marks it for death if health reaches zero.
    public final void takeDamage(int dmg) {
        if (Game.scripted) return;

        // Damage is scaled by damageScale only while action 41 targets this unit.
        boolean flag = Game.eventIndex >= 0 && Game.actionType == 41 && this == Game.actionTarget;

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
                dispatchEvent(2, null);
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
        Game.setDelay(250);
        Unit player = Game.hero;
        if (player != null) {
            Game.player = player;
            activeUnit = null;
            player.savedX = (player.posX = posX);
            player.savedY = (player.posY = posY);
            player.savedAltitude = (player.altitude = altitude);
            player.setAction(0);
            player.sprite.setPosition(MathUtil.fromFixed(posX), MathUtil.fromFixed(posY));
            state[0] = 2;
            // The argument works out to 2*pos - target, so the target is mirrored through this
            // unit's position. For example, posX 100 and targetX 130 give 70, and the player leaps
            // away from the target.
            player.knockBackFromPoint(-(targetX - posX) + posX, -(targetY - posY) + posY);
        }
        state[17] = 1;
        // abandonedUnit is exempt from the despawn checks in updateActive and isOutOfRange2, so
        // the vehicle just left stays in the world.
        abandonedUnit = this;
    }

    // Purpose: Sends off the unit waiting on this one, spawning a new one if none is found.
    private void ejectDriver(int dstX, int dstY) {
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
                powerOrPlane.setAction((byte)9, Game.player);
            }
            Game.spawnCount++;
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
        powerOrPlane.knockBackFromPoint(-(dstX - posX) + posX, -(dstY - posY) + posY);
        state[17] = 1;
    }

    // Purpose: Turns the unit into a wreck: stops it, releases waiting units, switches to the explosion sprite and notifies the game.
    public final void die2() {
        if (this == Game.player) Game.hero.setAction(0);

        if (Game.eventIndex >= 0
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
                    other.setAction(other.state[7], Game.player);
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
            computeBounds(sprite.frame, sprite.frameIndex, false);
        } else {
            this.variant2 = unitTemplate[06];
            loadBounds(this.variant2);
        }

        // Hitbox top is 7 px above posY and height is 16 px, so the bottom is the top plus 16 px,
        // all in fixed point. bounds2 must already hold at least 6 entries.
        bounds2[1] = this.posY - MathUtil.toFixed(0x7);
        bounds2[5] = MathUtil.toFixed(0x10);
        bounds2[3] = bounds2[1] + bounds2[5];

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
            && approxDistanceTo(Game.player) + MathUtil.toFixed(TileMap.margin(0)) > MathUtil.toFixed(Game.viewRadius)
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


    public int subState;
    public int range;
    public int actionValue;
    static int unitCount;
    public static short[] pathBuffer;
    public static int roundCounter;
    public boolean showMarker;
    public int nextOrder = -1;
    int jumpSpeed;
    int jumpDirection;
    boolean jumping = false;
    int jumpTick = 0;
    /** Frames a hit still stuns the unit and flashes its health marker; advance counts it down. */
    public int actionPhase = 0;
    /**
     * Entries 1 and 3 are overwritten with -TileMap.columns and TileMap.columns before each use,
     * giving up and down steps by tile index.
     */
    static int[] dirDeltas = {1, 0, -1, 0};
    int animRow;
    public int animTimer;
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
    public int cachedSpriteSet;
    public static int lastShown = -1;
    int orderTimer;
    static int viewRange = MathUtil.toFixed(340);
    public static int followerLimit = 3;
    public static int tickCounter;
    static int[] scratch = new int[16];
    public static int[] targetList;

    /**
     * Draws the sprite with this unit's palette and variant; the sprite set is shared, so they are
     * set again before each draw.
     */
    private void animate() {
        sendFacingFlags();
        sprite.draw();
    }

    /**
     * Spawns the effect only in full detail, on tiles without flag 0x40, and for sprite ids other
     * than 22, 25 and 26. The sprite always updates afterwards.
     */
    private void animateWreck() {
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
            if (!Config.lowDetail && (Game.tileFlags(0, TileMap.tileAt(0, MathUtil.fromFixed(this.posX), MathUtil.fromFixed(this.posY))) & 0x40) == 0x0 && this.spriteId != 22 && this.spriteId != 25 && this.spriteId != 26) {
                Game.spawnEffect(Unit.randomSource.context, Unit.randomSource.frame, Unit.randomSource.frame, this.posX, this.posY, 0);
            }
        }
        this.sprite.update();
    }

    // Plays random idle animations and hops away in an arc once the player comes close.
    private void animateMove() {
        // A rare roll switches animations other than 5 to 8 to their variant four higher. Variants
        // 7 and 8 switch back when they finish.
        if (MathUtil.randomRange(0, 100) > 98 && this.sprite.frame != 5 && this.sprite.frame != 6 && this.sprite.frame != 7 && this.sprite.frame != 8) {
            this.sprite.setAnimation(this.sprite.frame + 4, 1);
        }
        if ((this.sprite.frame == 7 || this.sprite.frame == 8) && this.sprite.isFinished()) {
            this.sprite.setAnimation(this.sprite.frame - 4, -1);
        }
        if (this.approxDistanceTo(Game.player) < MathUtil.toFixed(90)) {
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

    private void drawPersonOrPickup() {
        if (!Game.isVisible(this)) {
            return;
        }
        try {
            if (this.state[6] == 2 || this.state[6] == 43) {
                return;
            }
            int screenX = MathUtil.fromFixed(this.posX) - TileMap.viewX(0);
            int screenY = MathUtil.fromFixed(this.posY) - TileMap.viewY(0);
            final int width = MathUtil.fromFixed(this.widths[0]);
            final int height = MathUtil.fromFixed(this.frameHeight[0]);
            if (this.state[6] == 18 || this.state[6] == 19 || this.nextOrder != -1) {
                // Drawn before the sub-view shift below, so it uses the unshifted screen position.
                this.drawFacingMarker(screenX, screenY);
            }
            int left = screenX - (width >> 1);
            if (Game.viewOffsetActive) {
                left -= Game.viewOffsetX;
                screenY -= Game.viewOffsetY;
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
            if (this.sprite.frame != -1) {
                this.render(context);
            }
            if (!Game.viewOffsetActive) {
                this.drawSelectionRing();
            }
            if (this.state[0] == 4 && ((this.state[6] == 22 && this.aiTimer > 0) || this.state[6] == 45)) {
                this.onMenuIdle();
            }
            if ((this.flags & 0x20) != 0x20 || Game.hudHidden || Game.rank <= 0) {
                return;
            }
            if (this.state[6] == 28 && Game.rank > 3) {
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
        if (Game.activeTool != -1 && Game.activeToolType == 58 && Game.viewOffsetActive && Game.toolTarget == this && this.overlapsRect(MathUtil.toFixed(TileMap.viewX(0) + Game.viewOffsetX), MathUtil.toFixed(TileMap.viewY(0) + Game.viewOffsetY), MathUtil.toFixed(TileMap.viewX(0) + Game.viewOffsetX + Game.viewWidth), MathUtil.toFixed(TileMap.viewY(0) + Game.viewOffsetY + Game.viewHeight))) {
            Game.targetHighlighted = true;
        }
        // The status icon shows when there is no script, when the current script step is in range
        // and is not 17 or 18, or when the pose is 5.
        if (this.state[2] == -1 || (this.state[2] >= 0 && this.state[16] >= 0 && this.state[16] + 0 < Game.animScripts[this.state[2]].length && Game.animScripts[this.state[2]][this.state[16] + 0] != 17 && Game.animScripts[this.state[2]][this.state[16] + 0] != 18) || getPose(this) == 5) {
            if (Game.viewOffsetActive) {
                drawStatusIcon(MathUtil.fromFixed(this.posX) - TileMap.viewX(0) - Game.viewOffsetX, MathUtil.fromFixed(this.posY) - TileMap.viewY(0) - Game.viewOffsetY, this);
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
        final int reachX = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(60), MathUtil.sin(56)));
        final int reachY = MathUtil.fromFixed(MathUtil.multiply(MathUtil.toFixed(120), MathUtil.cos(56)));
        switch (this.state[1]) {
            case 0: {
                // Each facing draws a 45-degree arc centred on 0, 90, 180 or 270 degrees. 337 + 45
                // wraps to 22.
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 337, 45);
                MathUtil.drawLine(centerX, centerY + MathUtil.fromFixed(this.widths[0] / 2), centerX + reachX - 2, centerY + reachY + 1);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.widths[0] / 2), centerX + reachX - 3, centerY - reachY);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.widths[0] / 2), centerX, centerY + MathUtil.fromFixed(this.widths[0] / 2));
                return;
            }
            case 1: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 67, 45);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX - reachY, centerY - reachX + 3);
                MathUtil.drawLine(centerX + MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX + reachY + 1, centerY - reachX + 3);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX + MathUtil.fromFixed(this.widths[0] / 2), centerY);
                return;
            }
            case 2: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 157, 45);
                MathUtil.drawLine(centerX, centerY + MathUtil.fromFixed(this.widths[0] / 2), centerX - reachX + 3, centerY + reachY + 1);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.widths[0] / 2), centerX - reachX + 4, centerY - reachY - 2);
                MathUtil.drawLine(centerX, centerY - MathUtil.fromFixed(this.widths[0] / 2), centerX, centerY + MathUtil.fromFixed(this.widths[0] / 2));
                return;
            }
            case 3: {
                MathUtil.drawArc(centerX - 60, centerY - 60, 120, 120, 247, 45);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX - reachY, centerY + reachX - 2);
                MathUtil.drawLine(centerX + MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX + reachY, centerY + reachX - 2);
                MathUtil.drawLine(centerX - MathUtil.fromFixed(this.widths[0] / 2), centerY, centerX + MathUtil.fromFixed(this.widths[0] / 2), centerY);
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
                    this.rank = Game.rank;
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
            if (Unit.mode == 7 && Game.player.combatState == 4 && this == Game.player.target) {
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
                        unit.setAction((byte)unit.nextOrder, Game.player);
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
        int tileIndex = TileMap.tileIndex(this.posX, this.posY);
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
                                tileIndex = neighbour;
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
        this.moveToNeighbour(tileIndex, tileType, bestSlot);
    }

    /**
     * Origin of the tile holding the unit, in fixed point. Example: x 150 with tileWidth 64 gives
     * 128.
     */
    private int snapX() {
        return MathUtil.toFixed(MathUtil.fromFixed(this.posX) / TileMap.tileWidth * TileMap.tileWidth);
    }

    private int snapY() {
        return MathUtil.toFixed(MathUtil.fromFixed(this.posY) / TileMap.tileHeight * TileMap.tileHeight);
    }

    /**
     * Selects script state[2] and restarts it at step 0 in state[16].
     */
    public final void startScript(final int frame) {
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
                if (this.tryAttackNearby() || this.tryStartChat() || this.tryStopToStare()) {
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
        int tileIdx = -1;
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
                    tileIdx = neighbour >>> 8 & 0xFF;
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



    // the attribute list

    boolean marked = false;
    public int preMoveAltitude = -1;
    public int attackOrder = -1;
    int moveCounter = 0;
    int homeCell;
    int homeDir;
    int patrolIndex;
    int patrolCount;
    int patrolTimer;
    int patrolDelay;
    int patrolRange;
    static Unit lastAttacker;
    int animRate;
    int animLimit;

    static int slowSpeed = MathUtil.toFixed(40);
    final static int fastSpeed = MathUtil.toFixed(80);

    public byte attackLevel;
    public static int lastFrameTime;
    public static int selectionCount;


    /**
     * Holds the unit while anchorX counts down by frameDelta; returns true until it runs out, then
     * clamps it to 0 and clears the pose argument.
     */
    private boolean tryMove() {
        int oldSteps = pathStep;
        int oldSteps2 = velY;
        // pathStep and velY are saved and restored around decelerate, so only its other effects on
        // this unit survive.
        decelerate( stats[6] );
        pathStep = oldSteps;
        velY = oldSteps2;
        updatePath();
        if ( anchorX > 0 )
        {
            anchorX -= MathUtil.frameDelta;
        }
        setPose(this,  0, state[1], actionArg );
        if ( anchorX > 0 ) {
            return true;
        }
        anchorX = 0;
        setPose(this,  0, state[1], -1 );
        return false;
    }

    private void chooseIdleAction() {
        // Above walk speed the unit uses pose 167, below it 166, and pose 0 at rest. The mask
        // keeps the direction within 0 to 3.
        if ( speed > Game.walkSpeed )
        {
            setPose(this, 167, ( byte ) ( state[1] & 3 ), -1 );
            return;
        }
        if ( speed > 0 ) {
            setPose(this, 166, ( byte ) ( state[1] & 3 ), -1 );
            return;
        }
        setPose(this, 0, ( byte ) ( state[1] & 3 ), -1 );
    }

    /**
     * Direction codes match turnToward: 0 is +x, 1 is -y, 2 is -x, 3 is +y. Returns true once the
     * unit is within 16 units of the target along its facing axis, or past it.
     */
    private boolean isApproaching() {
        final int l = MathUtil.toFixed(16);
        switch ( state[1])
        {
            default:
            {
                break;
            }
            case 0: {
                if ( posX > targetX - l )
                {
                    return true;
                }
                break;
            }
            case 1: {
                if ( posY < targetY + l )
                {
                    return true;
                }
                break;
            }
            case 2: {
                if ( posX < targetX + l )
                {
                    return true;
                }
                break;
            }
            case 3: {
                if ( posY > targetY - l )
                {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void turnTowardTarget() {
        turnToward(( target.posX ), ( target.posY ) );
    }

    private void turnTowardUnit(final Unit unit) {
        turnToward(( unit.posX ), ( unit.posY ) );
    }

    /**
     * The larger axis wins and ties go to the vertical one. A zero offset on the chosen axis
     * leaves state[1] unchanged.
     */
    private void turnToward(int targetX, int targetY) {
        final int dy = targetY - posY;
        final int dx = targetX - posX;
        if ( MathUtil.abs( dy ) < MathUtil.abs( dx ) )
        {
            if ( dx < 0 )
            {
                state[1] = 2;
                return;
            }
            if ( dx > 0 )
            {
                state[1] = 0;
                return;
            }
        }
        else
        {
            if ( dy < 0 )
            {
                state[1] = 1;
                return;
            }
            if ( dy > 0 )
            {
                state[1] = 3;
            }
        }
    }

    private void applyAction(int action, Unit unit) {
        // The low 8 bits pick the action; the bits above carry its parameter, such as damage for
        // 6, 9 and 13 or the follow-up action for 2.
        switch ( action & 255 )
        {
            default:
            {
                return;
            }
            case 12:
            {
                if ( state[8] >= 0 || state[3] >= 1 )
                {
                    spawnChildUnit();
                    return;
                }
                return;
            }
            case 2: {
                if ( state[6] != 2 )
                {
                    return;
                }
                if ( tryMoveTo(unit, false ) )
                {
                    setAction( ( byte ) ( action >> 8 ), unit );
                    return;
                }
                return;
            }
            case 7:
            {
                die();
                return;
            }
            case 6: {
                if ( dead )
                {
                    return;
                }
                applyHit(unit, action );
                return;
            }
            case 9:
            {
                applyDamage(unit, action );
                return;
            }
            case 14: {
                queueAction(unit, 33, 2 );
                return;
            }
            case 1: {
                setAction((byte) 2, unit );
                return;
            }
            case 13: {
                if ( state[2] != -1 || state[4] != -1 )
                {
                    setSpeed(0 );
                    if ( state[2] >= 0 )
                    {
                        state[2] = -1;
                    }
                }
                if ( stats[0] <= 0 || ( ( flags & 1073741824 ) == 1073741824 ) )
                {
                    return;
                }
                applyMeleeHit(unit, action );
                return;
            }
            case 11: {
                if ( ( ( unit.flags & 1073741824 ) == 1073741824 ) )
                {
                    return;
                }
                onRunOver(unit );
            }
        }
    }

    private void spawnChildUnit() {
        // The child is built from the shared spawn parameters, which are overwritten here on every
        // spawn.
        Game.spawnParams[11] = 0;
        Game.spawnParams[0] = 7;
        Game.spawnParams[2] = MathUtil.fromFixed(posX );
        Game.spawnParams[3] = MathUtil.fromFixed(posY );
        Game.spawnParams[10] = -1;
        Game.spawnParams[4] = 0;
        Game.spawnParams[5] = 0;
        final Unit child = allocate(Game.spawnParams );
        child.flags = 0;
        child.stats[9] = 1;
        // Takes state[3] - 1 when state[3] is at least 1, otherwise state[8].
        child.ammoCount = state[3] >= 1 ? ( short ) ( byte ) ( state[3] - 1 ) : ( short ) state[8];
        child.posY += MathUtil.toFixed(20 );
        // Bits 5 to 7 of the tile attribute are ignored. The child tries 20 units below, then the
        // parent's row, then 20 above; that last spot is not checked.
        if ( ( Game.tileAttribute(0, TileMap.tileAt(0, MathUtil.fromFixed(child.posX ), MathUtil.fromFixed(child.posY ) ) ) & ~224 ) != altitude ) {
            child.posY -= MathUtil.toFixed(20 );
            if ( ( Game.tileAttribute(0, TileMap.tileAt(0, MathUtil.fromFixed(child.posX ), MathUtil.fromFixed(child.posY ) ) ) & ~224 ) != altitude ) {
                child.posY -= MathUtil.toFixed(20 );
            }
        }
        child.altitude = altitude;
        child.state[6] = 0;
        child.attackOrder = -1;
        child.flags = 0;
        child.pathStep = 0;
        child.velY = 0;
        child.speed = 0;
        child.state[1] = 0;
        // Type 1 is remapped to 11 before the roll and the tracking check below, so both types get
        // the 5 to 30 range.
        if ( state[8] == 1 )
        {
            state[8] = 11;
        }
        if ( state[8] == 11  )
        {
            child.stats[9] = ( short ) MathUtil.randomRange(5, 30 );
        }
        else
        {
            child.stats[9] = ( short ) MathUtil.randomRange(1, 5 );
        }
        child.updateSprite();
        if ( Game.trackedType == state[8] && Game.trackedType != -1 )
        {
            child.flags |= 2048;
            Game.trackUnit(child );
        }
        child.state[6] = 0;
        // Clearing state[8] means action 12 spawns again only while state[3] is at least 1.
        state[8] = -1;
    }

    private void onRunOver(Unit unit) {
        calcVelocity(unit, false );
        if ( unit == Game.player )
        {
            registerHit((flags & 32) == 32);
        }
        if ( Game.knockdownMode && state[6] != 44 )
        {
            // In knockdown mode the hit carries 0 damage.
            applyAction( 9, unit );
        } else if ( ( MathUtil.abs(unit.pathStep ) + MathUtil.abs(unit.velY ) ) > MathUtil.toFixed(2000 / Game.speedScale ) ) {
            // Here damage is the current stats[0], but only its low 8 bits reach applyDamage: 300
            // would deal 44.
            applyAction( 9 | stats[0] << 8, unit );
        } else {
            // 2569 is 10 << 8 | 9, a fixed 10-point hit.
            applyAction( 2569, unit );
        }
        // Bit 10 is set only once; the first impact also clears bits 3 and 4 and may start a flee
        // (7) or exhaust (8) action.
        if ( ( flags & 1024 ) == 0 )
        {
            flags &= ~24;
            flags |= 1024;
            moveCounter = 0;
            if ( state[2] >= 0 )
            {
                state[2] = -1;
                if ( state[6] == 0 )
                {
                    setAction( ( byte ) ( state[3] == 0 || ammoCount >= 2 ? 7 : 8 ), unit );
                }
            }
        }
        // For direction codes 0 to 3 this division gives 0, so the pose below always uses
        // direction 0.
        state[1] /= 4;
        setPose(this,  28, state[1], -1 );
    }

    private void applyDamage(Unit unit, int action) {
        // Bit 30, and actions 43, 2 and 42, make the unit ignore this damage.
        if ( ( flags & 1073741824 ) == 1073741824 ) {
            return;
        }
        if ( state[6] == 43 ) {
            return;
        }
        if ( state[6] == 2 ) {
            return;
        }
        if ( state[6] == 42 ) {
            return;
        }
        stats[0] -= ( action >> 8 ) & 255;
        if ( stats[0] <= 0 )
        {
            stats[0] = 0;
        }
        if ( state[6] == 18 )
        {
            triggerAttack();
            state[2] = -1;
        }
        if ( Game.panicMode && state[6] == 0 ) {
            setAction( ( byte ) 7, null );
        } else if ( ( flags & 32 ) == 0 && state[6] == 0 && state[3] == 0 ) {
            setAction( ( byte ) 7, unit );
        }
        // With no source the unit aims at its own position.
        if ( unit == null )
        {
            targetX = posX;
            targetY = posY;
            return;
        }
        targetX = unit.posX;
        targetY = unit.posY;
    }

    private void applyHit(Unit unit, int action) {
        // The reaction runs before the health check below, so it also fires on a unit already at 0
        // health.
        if ( !( ( ( state[6] >= 47 ) || ( state[6] == 44 ) ) || ( ( flags & 131072 ) == 131072 ) || ( ( flags & 32 ) == 32 ) ) )
        {
            if ( state[6] == 18 ) {
                if ( Game.player.state[3] != 2 ) {
                    state[2] = -1;
                    triggerAttack();
                } else {
                    speed = 0;
                    updateVelocity();
                }
            } else {
                queueAction( unit, 33, 2 );
            }
        }
        if ( stats[0] <= 0 || ( ( flags & 1073741824 ) == 1073741824 ) ) {
            return;
        }
        final int damage = action >> 8 & 255;
        if ( ( flags & 131072 ) != 131072 )
        {
            actionPhase = 2;
        }
        stateTime = -10000;
        stats[0] -= damage;
        if ( Game.trackedType != -1 && Game.trackedType == state[8] && state[6] != 44 && ( flags & 131072 ) != 131072 ) {
            dispatchEvent( 12, unit );
            canAttack2 = false;
            if ( state[6] != 15 && ( flags & -2147483648 ) != -2147483648 ) {
                if ( ( flags & 32 ) == 32 ) {
                    queueAction( unit, 26, 1 );
                } else {
                    setAction( ( byte ) 9, unit );
                    if ( unit == Game.player && Game.eventIndex >= 0 )
                    {
                        queueAction( unit, 33, 2 );
                    }
                }
            }
        }
        // Pose 28 is set first and replaced by the death pose when health reaches 0.
        setPose(this,  28, state[1], 1 );
        if (stats[0] <= 0) {
            stats[0] = 0;
            flags |= 1024;
            setPose(this, 29, state[1], -1);
            moveCounter = 0;
        } else {
            Game.spawnParticles(posX, posY, 2, 0, -1, -1);
        }
    }

    private void applyMeleeHit(Unit unit, int param) {
        if (((flags & 32) == 32) && (Game.playMode == 0) && (unit == Game.player)) {
            registerHit(true);
        }
        actionPhase = 2;
        stats[0] -= (param >> 8) & 255;
        if (Game.trackedType != -1 && Game.trackedType == state[8]) {
            dispatchEvent(12, unit);
            canAttack2 = false;
            if (state[6] != 15 && (flags & -2147483648) != -2147483648) {
                setAction((byte) 9, unit);
            }
        } else if (state[6] < 47) {
            if (state[6] == 18) {
                state[2] = -1;
                triggerAttack();
            }
            if (attackOrder != -1) {
                setAction((byte) attackOrder, unit);
                ammo = 100;
            } else if ((ammo < MathUtil.randomRange(0, 100) && (flags & 2048) != 2048 && ammo2 != 1 && (state[6] < 26 || state[6] > 41)) || (flags & -2147483648) == -2147483648) {
                setAction((byte) 7, unit);
            } else {
                setAction((byte) 9, unit);
            }
        }
        if (stats[0] <= 0) {
            stats[0] = 0;
            actionPhase = 4;
            flags |= 1024;
            setPose(this, 29, state[1], -1);
            moveCounter = 0;
        } else if ((flags & 1024) != 1024) {
            setPose(this, 28, state[1], -1);
        } else if ((flags & (-2147483648)) != (-2147483648)) {
            setPose(this, 33, state[1], 1);
        }
        if (unit == Game.player && unit.attackLevel < 3) {
            // DIR_OFFSETS is read at index dir * 8 and only its sign is used, so the push is one
            // unit toward +x, -x or none along the attacker's facing.
            posX = posX + MathUtil.toFixed(1) * (DIR_OFFSETS[(unit.state[1] * 4) * 2] > 0 ? 1 : ((DIR_OFFSETS[(unit.state[1] * 4) * 2] == 0 ? 0 : -1)));
        }
        if (unit == Game.player && unit.attackLevel >= 2) {
                if ((DIR_OFFSETS[(unit.state[1] * 4) * 2] > 0 ? 1 : ((DIR_OFFSETS[(unit.state[1] * 4) * 2] == 0 ? 0 : -1))) > 0) {
                    sprite.setOrientation(0);
                } else {
                    sprite.setOrientation(2);
                }
        }
        if (unit == Game.player && unit.attackLevel == 3) {
            // With attackLevel 3 and defaultSpeed 3 this reads axisRing[14] and pushes half that
            // many units.
            posX = posX + MathUtil.toFixed(axisRing[(unit.attackLevel + 1) * defaultSpeed + 2] / 2)
                         * (DIR_OFFSETS[(unit.state[1] * 4) * 2] > 0 ? 1 : ((DIR_OFFSETS[(unit.state[1] * 4) * 2] == 0 ? 0 : -1)));
        }
        // Bounds must be refreshed after the push above, before canMove tests the new position.
        updateBounds(this);
        final byte knockBackStep = 24;
        // The attacker is then set 24 units away on the side it already stood on, so the pair
        // never overlaps after the hit.
        if (canMove(this, true)) {
            if (unit.posX >= posX) {
                unit.posX = posX + MathUtil.toFixed(knockBackStep);
            } else {
                unit.posX = posX - MathUtil.toFixed(knockBackStep);
            }
        }
        target.reachesTarget();
    }

    private void die() {
        // Bit 29 keeps the unit alive at 1 health.
        if ((flags & 536870912) == 536870912) {
            stats[0] = 1;
            return;
        }
        // Bit 17 units explode and are released instead of entering the dead state.
        if ((flags & 131072) == 131072) {
            if (this == Game.player.target2) {
                Game.player.target2 = null;
            }
            if (this == secondTarget) {
                secondTarget = null;
            }
            Game.spawnEffect(posX, posY, 8);
            Game.explode(posX, posY, 60, 4900, (Unit) null);
            release();
            return;
        } else if (Game.reviveMode && (flags & 32) == 32) {
            stats[0] = 100;
            setAction((byte) 7, Game.player);
            return;
        } else if (stats[0] <= 0 && (this == Game.player.target2 || this == secondTarget) && (flags & 2048) != 2048) {
            registerHit((flags & 32) == 32);
        }
        if (this == lastAttacker) {
            lastAttacker = null;
        }
        if (Game.eventIndex >= 0) {
            boolean isKeyUnit = (state[6] == 3 || state[6] == 42 || state[6] == 43 || (flags & 8388608) == 8388608 || (flags & 4096) == 4096 || (flags & 536870912) == 536870912);
            if (isKeyUnit) {
                Game.onKeyUnitDeath();
            }
        }
        preMoveAltitude = altitude;
        dispatchEvent(12, null);
        Game.notifyUnit(this, 7);
        state[0] = 6;
        moveCounter = 0;
        baseCost = 3000;
        // Only bits 5, 17, 29 and 31 survive; bits 0 and 10 are added.
        flags = (flags & 32) | (flags & -2147483648) | (flags & 536870912) | (flags & 131072) | 1025;
        stats[0] = 0;
        pathStep = 0;
        velY = 0;
        speed = 0;
        updateVelocity();
        setPose(this, 29, state[1], -1);
    }

    /**
     * Bit 17 forces action 9 against the player, and action 44 cannot be replaced. When the action
     * does not change, the target argument is ignored.
     */
    public final void setAction(byte newAction, Unit target) {
        if ((flags & 131072) == 131072) {
            state[6] = 9;
            this.target = Game.player;
            return;
        } else if (state[6] == 44) {
            return;
        }
        // Bit 31 turns an attack order (9) into a flee (7).
        if ((flags & -2147483648) == -2147483648 && newAction == 9) {
            newAction = 7;
        }
        if (state[6] != newAction) {
            if (sprite != null) {
                sprite.setOrientation(0);
            }
            ammo2 = 0;
            // The previous action is kept in state[7], and the timers and attackOrder restart with
            // the new one.
            state[7] = state[6];
            state[6] = newAction;
            this.target = target;
            moveCounter = 0;
            actionTimer = 0;
            attackOrder = -1;
        }
        if (state[6] == 0) {
            // Entering idle snaps to the tile unless bits 0 and 1 are both set.
            if ((flags & 3) == 3) {
                return;
            }
            snapToTile();
        }
    }

    private void retreatOrRegroup() {
        // 102400 is 320 squared and 204800 is twice that. Inside the first radius the second test
        // always passes; it only matters for the tracked-unit case on stage 48.
        if ((distanceSqToPoint(targetX, targetY) <= 102400 || (Game.stageId == 48 && (flags & 2048) == 2048))) {
            if (distanceSqToPoint(targetX, targetY) <= 204800) {
                faceAwayFromHero();
                if (speed != Game.runSpeed) {
                    speed = Game.runSpeed;
                }
                updateVelocity();
                setPose(this, 167, state[1], -1);
                return;
            } else {
                setAction((byte) 0, null);
                speed = Game.walkSpeed;
                updateVelocity();
                setPose(this, 167, state[1], -1);
                clearAction();
                return;
            }
        } else {
            setAction((byte) 0, null);
            speed = Game.walkSpeed;
            updateVelocity();
            setPose(this, 167, state[1], -1);
            clearAction();
            return;
        }
    }

    private void updateAction() {
        if (tickAction2()) {
            return;
        }
        pendingCount++;
        if (target != null) {
            refreshTarget();
        }

        // Early returns below skip the reset of moveCounter at the end, so it carries over to the
        // next tick.
        anchorY += moveCounter;
        if (anchorX > 0 && tickCooldown()) {
            return;
        }
        switch (state[6]) {
            default: {
                // Any action not listed below needs a non-null target here.
                if ((target.state[0] != 6) && (target.stats[0] > 0)) {
                    runOrder();
                    break;
                } else {
                    setAction((byte) 0, null);
                    moveCounter = 0;
                    return;
                }
            }
            case 50: {
                approachTarget2();
                break;
            }
            case 49: {
                idleAtTarget();
                break;
            }
            case 48: {
                chaseTarget3();
                break;

            }
            case 23: {
                finishRally();
                break;
            }
            case 7: {
                retreatOrRegroup();
                break;
            }
            case 9: {
                if (tickDecide()) {
                    return;
                }
                break;
            }
            case 47: {
                // Clears the last-hit markers before switching to chasing the player (48).
                lastHitC = -1;
                lastHitB = -1;
                setAction( ( byte ) 48, Game.player );
                break;
            }
            case 8: {
                if (tickExhaust()) {
                    return;
                }
                break;
            }
            case 15: {
                if (tickStrike()) {
                    return;
                }
                break;
            }
            case 21: {
                if ( tickStare() )
                {
                    return;
                }
                break;
            }
            case 24: {
                if ( tryPlaceUnit( ) )
                {
                    return;
                }
                break;
            }
            case 46: {
                reinforceIfReady();
                break;
            }
            case 3: {
                tickFollow();
                break;
            }
            case 2: {
                if ((target.state[0] == 3) || (target.state[0] == 2)) {
                    posX = target.posX;
                    posY = target.posY;
                } else {
                    dispatchEvent(2, (Unit) null);
                    setAction((byte) 0, null);
                }
                break;
            }
            case 44: {
                engageEnemy();
                updateVelocity();
                break;
            }
            case 45: {
                pauseFacingHero();
                break;
            }
            case 17: {
                if (((flags & 2048) != 2048) && tryStartChat()) {
                    return;
                }
                speed = 0;
                updateVelocity();
                setPose(this, 0, state[1], -1);
                break;
            }
            case 42: {
                // Ends after coming within 16 units of the target or once actionTimer reaches
                // 4000, whichever is first.
                if ((approxDistanceTo(target) <= MathUtil.toFixed(16)) || (actionTimer >= 4000)) {
                    setPose(this, 0, state[1], -1);
                    setAction((byte) 43, null);
                }
                speed = Game.chargeSpeed >> 1;
                updatePath();
                break;
            }
            case 22: {
                if ( tickChat( ) )
                {
                    return;
                }
                break;
            }
        }
        // Any action whose target has died or reached state 6 falls back to idle.
        if (target != null && (target.stats[0] <= 0 || target.state[0] == 6)) {
            setAction((byte) 0, null);
        }
        moveCounter = 0;
    }

    private void reinforceIfReady() {
        // The wait shrinks with rank: 1000 at rank 0, 250 at rank 3. rank must not be -1.
        if (actionTimer >= 1000 / (rank + 1)) {
            actionTimer = 0;
            if ((flags & 32) == 32) {
                setAction((byte) 9, Game.player);
            } else if ((flags & -2147483648) == -2147483648 || (ammo < MathUtil.randomRange(10, 100) && (flags & 2048) != 2048)) {
                setAction((byte) 7, Game.player);
            } else if (state[3] == 0) {
                queueAction(Game.player, 40, 1);
            } else {
                queueAction(Game.player, 26, 1);
            }
        }
    }

    private void pauseFacingHero() {
        target = Game.player;
        state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
        setPose(this, 0, state[1], -1);
        speed = 0;
        updateVelocity();
        aiTimer += MathUtil.frameDelta;
        // Leaves the pause after 250 time units or as soon as the unit is off screen.
        if (aiTimer >= 250 || !Game.isOnScreen(this)) {
            setAction((byte) 0, null);
            aiTimer = 0;
        }
        return;
    }

    private void engageEnemy() {
        target = Game.player;
        // Engages only within 320 units of the player; outside that the unit stops.
        boolean inRange = approxDistanceTo(this.target) < MathUtil.toFixed(320);
        state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
        if (!resolveCollision(this, this.target, false) && inRange) {
            // animRate is reset while closing in, so the hit sequence starts over after contact is
            // lost.
            animRate = 0;
            accelerate(Game.chaseSpeed / 4);
            if (speed > Game.chaseSpeed) {
                speed = Game.chaseSpeed;
            }

            setPose(this, 166, state[1], -1);
            return;
        } else {
            if (inRange) {
                // Each contact tick deals 1 + animRate damage through action 6: 1, then 2, then 3.
                // Past 255 the damage byte wraps.
                this.target.dispatchEvent(6 | ((1 + (animRate++)) << 8), this);
                if (target.state[0] == 1) {
                    Game.spawnParticles(posX, posY, 2, 0, 0, MathUtil.randomRange(0, 4));
                } else {
                    Game.spawnEffect(posX, posY - MathUtil.toFixed(32), 4);
                }
            }
            speed = 0;
            setPose(this, 0, state[1], -1);
        }
    }

    private boolean tryPlaceUnit() {
        if ( ( target == null ) || ( target.stats[0] <= 0) ) {
            setAction((byte) 0, null);
            return true;
        }
        if ( ( target.state[0] == 3) || target == Game.player ) {
            setAction((byte) 0, null);
            return true;
        } else {
            walkTo( target.posX, target.posY );
        }
        if ( ( flags & 2097152 ) == 2097152 && ( blockedBy == target ) ) {
            // Cell index is column + row * cellColumns, built from pixel coordinates.
            final int cell = MathUtil.fromFixed(posX ) / TileMap.cellWidth + MathUtil.fromFixed(posY ) / TileMap.cellHeight * TileMap.cellColumns;
            if ( Game.nodes[cell ] != null ) {
                final int startIndex = 0;
                // Each slot takes 7 entries of the cell's data.
                final int count = Game.nodes[cell ].length / 7;
                final int variant = MathUtil.randomRange(0, 4);
                int bestDist = 268435455;
                int bestIndex = -1;
                // nearest slot of this cell at a non-zero distance
                for ( int i = 0; i < count; ++i) {
                    final int dist;
                    // A slot at distance 0 is skipped, so bestIndex stays -1 when no slot
                    // qualifies, and that value is passed on.
                    if ( ( dist = distanceSqToPoint( waypointX( cell, i), waypointY( cell, i) ) ) < bestDist && dist > 0) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
                final int index = bestIndex;
                // The target is marked as placed (state 3) before this unit starts carrying it
                // (action 2), which keeps action 2 following it in updateAction.
                target.state[0] = 3;
                setAction((byte) 2, target );
                target.setTarget(cell, index, variant, startIndex);
                target.state[15] = (byte) relativeDir( waypointX( cell, index), waypointY( cell, index) );
                target.setAction((byte) 13, null);
                target.speed = 2050;
                target.updateVelocity();
            } else {
                setAction((byte) 0, null);
            }
        }
        // Returns false after every path that reaches this point, so updateAction goes on to its
        // final checks.
        return false;
    }

    private void finishRally() {
        // For rally types 22 and 23 the unit stops once past the rally point, but the action ends
        // only when the animation finishes.
        if ((actionParam == 23 || actionParam == 22) && isPastTarget(rallyX, rallyY)) {
            speed = 0;
            updateVelocity();
        }
        if (sprite.isFinished()) {
            // A rally aimed at the player is followed by the pause-and-face action (45).
            if (target == Game.player) {
                setAction((byte) 45, target);
                Game.playSound(3, 1);
                return;
            }
            setAction((byte) 0, null);
        }
    }


    int[] bearingCache = new int[4];
    public int attackRange2;
    public boolean alerted;
    public int moveSpeed;
    int arcDeltaX;
    int arcHeight;
    public static int globalTick;
    static final int MAX_SPEED = Engine.toFixed(80);

    private boolean tickChat() {
        // An untracked unit drops the chat, and both it and its target go back to action 0.
        if (!Game.isTracked(this)) {
            this.turnToward(this.targetX, this.targetY);
            this.setAction((byte)0, (Unit)null);
            if (this.target != null) {
                this.target.setAction((byte)0, (Unit)null);
                this.target.turnToward(this.target.targetX, this.target.targetY);
            }

            return true;
        } else if (this.tryStartChat()) {
            return true;
        } else {
            if (this.target != null && (this.target.stats[0] <= 0 || this.target.state[0] == 6)) {
                this.setAction((byte)7, (Unit)null);
                return true;
            } else if (this.target.state[6] != this.state[6]) {
                this.setAction((byte)0, (Unit)null);
                this.speed = 0;
                this.updateVelocity();
                if (this.target != null) {
                    this.state[1] = (byte)(this.relativeDir(this.target.posX, this.target.posY) / 4);
                    setPose(this, 0, this.state[1], -1);
                }

                // Once attackRange2 reaches 7, both units turn to their own targets and aiTimer is
                // set to 8000, ending the chat.
                if (this.attackRange2 >= 7) {
                    if (this.target != null && Game.hero != this.target) {
                        this.target.turnToward(this.target.targetX, this.target.targetY);
                        this.target.setAction((byte)0, (Unit)null);
                        this.target.aiTimer = 8000;
                    }

                    this.turnToward(this.targetX, this.targetY);
                    this.setAction((byte)0, (Unit)null);
                    this.aiTimer = 8000;
                    return true;
                } else {
                    // aiTimer cycles between -500 and 500. Each time it reaches 500 it raises
                    // attackRange2 and sets alerted, and the next rise above 0 picks one random
                    // action. Starting from 0, the first raise takes 500 units of frameTime and
                    // each later one takes 1000.
                    this.aiTimer += Engine.frameTime;
                    if (this.aiTimer > 0) {
                        if (this.alerted) {
                            this.chooseRandomAction();
                            this.alerted = false;
                        }

                        if (this.aiTimer >= 500) {
                            this.aiTimer = -500;
                            this.alerted = true;
                            ++this.attackRange2;
                        }
                    }

                    return false;
                }
            } else {
                this.speed = 0;
                this.updateVelocity();
                if (this.target != null) {
                    this.state[1] = (byte)(this.relativeDir(this.target.posX, this.target.posY) / 4);
                    setPose(this, 0, this.state[1], -1);
                }

                if (this.attackRange2 >= 7) {
                    if (this.target != null && Game.hero != this.target) {
                        this.target.turnToward(this.target.targetX, this.target.targetY);
                        this.target.setAction((byte)0, (Unit)null);
                        this.target.aiTimer = 8000;
                    }

                    this.turnToward(this.targetX, this.targetY);
                    this.setAction((byte)0, (Unit)null);
                    this.aiTimer = 8000;
                    return true;
                } else {
                    this.aiTimer += Engine.frameTime;
                    if (this.aiTimer > 0) {
                        if (this.alerted) {
                            this.chooseRandomAction();
                            this.alerted = false;
                        }

                        if (this.aiTimer >= 500) {
                            this.aiTimer = -500;
                            this.alerted = true;
                            ++this.attackRange2;
                        }
                    }

                    return false;
                }
            }
        }
    }

    private boolean tickStare() {
        if (!Game.isTracked(this)) {
            this.turnToward(this.targetX, this.targetY);
            this.setAction((byte)0, (Unit)null);
            return true;
        } else if (this.tryStartChat()) {
            return true;
        } else {
            this.speed = 0;
            this.updateVelocity();
            this.turnToward(this.target.posX, this.target.posY);
            this.aiTimer += Engine.frameTime;
            // The unit holds position while within toFixed(70) of the target and aiTimer is under
            // 2500. Both outcomes return false.
            if (this.approxDistanceToPoint(this.target.posX, this.target.posY) < Engine.toFixed(70) && this.aiTimer < 2500) {
                setPose(this, 0, this.state[1], -1);
                return false;
            } else {
                this.turnToward(this.targetX, this.targetY);
                this.setAction((byte)0, (Unit)null);
                setPose(this, 0, this.state[1], -1);
                return false;
            }
        }
    }

    private boolean tickStrike() {
        // Units with bit 32 act only outside stage 0 and outside dialog.
        if (this.target.stats[0] > 0 && ((this.flags & 32) == 0 || Game.rank != 0 && !Game.inDialog)) {
            int dist = this.distanceSqTo(this.target);
            this.turnTowardTarget();
            // 6400 is 80 squared. When far away, the unit is set to run speed, and velocity and
            // pose are reset only when the speed changes.
            if (dist > 6400) {
                if (this.speed != Game.runSpeed) {
                    this.speed = Game.runSpeed;
                    this.updateVelocity();
                    setPose(this, 167, this.state[1], -1);
                }
            } else {
                this.accelerate(Game.speedScale);
                this.updateVelocity();
                setPose(this, 167, this.state[1], -1);
            }

            return false;
        } else {
            this.setAction((byte)9, Game.hero);
            return true;
        }
    }

    private void tickApproach() {
        this.target = Game.hero;
        // A collision ends this unit. The hero's position is still copied to the path target
        // afterwards.
        if (resolveCollision(this, this.target, false)) {
            this.speed = 0;
            setPose(this, 0, this.state[1], -1);
            this.die();
        } else {
            this.animRate = 0;
            // Accelerates by a quarter of chaseSpeed and clamps at chaseSpeed.
            this.accelerate(Game.chaseSpeed / 4);
            if (this.speed > Game.chaseSpeed) {
                this.speed = Game.chaseSpeed;
            }

            setPose(this, 166, this.state[1], -1);
        }

        this.targetX = Game.hero.posX;
        this.targetY = Game.hero.posY;
        this.updatePath();
    }

    private void tickWander() {
        if ((this.flags & 2048) != 0 && this.rank > 0) {
            this.queueAction(this.target, 40, 1);
        } else if ((Game.mapId != 41 && Game.mapId != 1 || (this.flags & 2048) == 0) && this.ammo < Engine.random(0, 100)) {
            this.setAction((byte)7, this.target);
        } else {
            this.queueAction(this.target, 40, 1);
        }
    }

    private void tickArrest() {
        this.decelerate(this.stats[6]);
        if (!Game.inCutscene && (this.flags & 32) != 0 && Engine.abs(this.altitude - this.target.altitude) < 2 && this.checkRangeClear(Engine.fromFixed(this.target.posX), Engine.fromFixed(this.target.posY)) && !this.canSeeTarget(this)) {
            this.target = Game.hero;
            if ((this.target.flags & 3) == 3) {
                this.target.dispatchEvent(10, this);
            } else {
                this.target.dispatchEvent(15, this);
            }
        }

    }

    private void tickFollow() {
        this.target = Game.hero;
        int dist;
        // 1024 is 32 squared. A distance of zero also counts as far, so a unit on top of the hero
        // keeps moving.
        if ((dist = this.distanceSqTo(this.target)) <= 0 || dist >= 1024) {
            this.accelerate(this.stats[6]);
            if (this.speed <= Game.runSpeed) {
                setPose(this, 166, this.state[1], -1);
            } else {
                setPose(this, 167, this.state[1], -1);
            }
        } else if (this.speed >= 0) {
            this.decelerate(this.speed - 0);
            setPose(this, 0, this.state[1], -1);
        }

        this.targetX = this.target.posX;
        this.targetY = this.target.posY;
        this.updatePath();
    }

    private void tickSpecial() {
        this.speed = 0;
        this.updateVelocity();
        this.initPath();
        // The timer drains at a quarter of frameTime.
        this.attackTimer -= Engine.frameTime / 4;
        if (this.target == Game.hero && getPose(this) == 160 && this.sprite.frame > 0) {
            // runSpeed is divided by speedScale before the multiply by frameTime, so the step is 0
            // when runSpeed is below speedScale.
            int step = Game.runSpeed / Game.speedScale * Engine.frameTime;
            // These hold the pre-push position and altitude, which stepMove restores when blocked.
            this.savedX = this.posX;
            this.savedY = this.posY;
            this.preMoveAltitude = this.altitude;
            // Index dir*4*2 reads the x offset of the 16-direction entry for the hero's
            // 4-direction heading, so heading 2 reads index 16.
            this.posX += Engine.fromFixed(Unit.DIR_OFFSETS[this.target.state[1] * 4 * 2] * step);
            updateBounds(this);
            canMove(this, true);
            this.target.onHeld();
        }

        if (getPose(this) != 161 && (getPose(this) != 160 || !this.sprite.isFinished())) {
            if ((this.flags & 1024) == 1024) {
                setPose(this, 29, this.state[1], -1);
            }

            if (this.attackTimer <= 0) {
                // Clears bit 0x400, which the else branch below sets.
                this.flags &= -1025;
                setPose(this, 0, this.state[1], -1);
                this.attackTimer = 0;
                if (this.target == Game.hero && this.target.comboStep == 5) {
                    this.target.combatState = 0;
                    this.target.comboStep = 0;
                }

                // Follow-up actions below 47 collapse to 46.
                if (this.state[7] < 47) {
                    this.setAction((byte)46, this.target);
                } else {
                    this.setAction(this.state[7], this.target);
                }

                this.attackTimer = 0;
            }
        } else {
            this.flags |= 1024;
            setPose(this, 29, this.state[1], -1);
            this.lockAction();
        }
    }

    /**
     * A held unit thrown by the hero has landed: it stays where it fell, on the height of the
     * ground there, until the hold timer runs out.
     */
    private void lockAction() {
        this.speed = 0;
        this.updateVelocity();
        updateAltitude(this);
    }

    /**
     * The hero's side of a throw: while the unit it holds is still flying, the hero's combo
     * window stays open, so the next strike can follow once the unit lands.
     */
    private void onHeld() {
        this.timer = 0;
    }

    private void refreshTarget() {
        if (this.target == Game.companion) {
            // A unit aimed at the partner switches to the hero. So does one whose state-4 target
            // is the hero's target2 while partnerLinked is set.
            this.target = Game.hero;
        } else if (this.target.state[0] == 4 && Game.partnerLinked && Game.hero.target2 == this.target) {
            this.target = Game.hero;
        }
        this.syncTarget();

    }

    private boolean tickExhaust() {
        if (this.state[3] <= 0) {
            this.setAction((byte)7, this.target);
            return true;
        } else {
            this.turnTowardTarget();
            // 10000 is 100 squared. When out of range, only units with bit 2048 stay in this
            // action.
            if (this.distanceSqTo(this.target) <= 10000) {
                this.tryAttack(false);
            } else if ((this.flags & 2048) == 0) {
                this.setAction((byte)0, (Unit)null);
                return true;
            }

            return false;
        }
    }

    private boolean tickCooldown() {
        this.decelerate(this.stats[6]);
        // Stays in this state while anchorY is below anchorX. When it finishes, both anchors and
        // bit 512 are reset.
        if (this.anchorY < this.anchorX) {
            return true;
        } else {
            this.anchorX = 0;
            this.anchorY = 0;
            this.flags &= -513;
            return false;
        }
    }

    private boolean tickAction2() {
        if (this.state[6] == 43) {
            return true;
        } else if (!this.canSeeHero()) {
            this.release();
            // Clamped so the count never goes negative.
            if (--Game.activeSpawns < 0) {
                Game.activeSpawns = 0;
            }

            return true;
        } else {
            if (this.state[6] == 2) {
                if (this.target != null) {
                    this.posX = this.target.posX;
                    this.posY = this.target.posY;
                    this.altitude = this.target.altitude;
                }

                return true;
            } else if (this.state[6] == 16) {
                this.tickSpecial();
                return true;
            } else {
                // States 22, 21 and 45 hold aiTimer still.
                if (this.state[6] != 22 && this.state[6] != 21 && this.state[6] != 45) {
                    this.aiTimer -= Engine.frameTime;
                }

                if (this.target == null && this.state[6] != 7 && this.state[6] != 16 && this.state[6] != 17 && this.state[6] < 47) {
                    this.setAction((byte)0, (Unit)null);
                    // Clears bit 0x800000.
                    this.flags &= -8388609;
                    return true;
                } else {
                    if (this.speed != 0) {
                        this.moveStep();
                    }

                    if (this.state[6] != 44 && this.state[6] != 23 && !this.dead) {
                        if (this.speed > Game.walkSpeed) {
                            setPose(this, 167, this.state[1], -1);
                        } else if (this.speed > 0) {
                            setPose(this, 166, this.state[1], -1);
                        }
                    }

                    if (this.idleTicks2 < 200) {
                        // Clears bits 8 and 16 while idleTicks2 is below 200.
                        this.flags &= -25;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    private boolean tickDecide() {
        // Bit 0x20000 overrides every other decision.
        if ((this.flags & 131072) == 131072) {
            this.tickApproach();
            return true;
        }
        if ((this.flags & 32) == 0 || Game.rank > 3) {
            if (this.state[3] <= 0 && (this.flags & 32) == 0) {
                this.tickWander();
                return true;
            }
            if ((this.flags & 32) == 0 || this.state[3] > 0) {
                this.queueAction(this.target, 26, 1);
                return false;
            }
        }
        if (this.target.stats[0] > 0 && ((this.flags & 32) == 0 || Game.rank != 0 && !Game.inDialog)) {
            int dist = this.distanceSqTo(this.target);
            // 2500 is 50 squared. The 3600 below is 60 squared.
            if ((this.target.flags & 3) != 3 && Game.rank > 3 || dist > 2500 || this.target.stats[0] <= 0) {
                this.targetX = this.target.posX;
                this.targetY = this.target.posY;
                this.updatePath();
                if (!Game.inCutscene && (this.target.flags & 3) < 3 && (this.flags & 32) == 0 && Game.rank > 2 && dist <= 3600) {
                    this.decelerate(this.stats[6]);
                    this.tryAttack(false);
                    return true;
                } else {
                    if (dist > 6400) {
                        if (this.speed != Game.runSpeed) {
                            this.speed = Game.runSpeed;
                        }
                    } else {
                        this.accelerate(Game.speedScale);
                    }

                    return false;
                }
            } else {
                this.tickArrest();
                return true;
            }
        }
        // Losing the target clears any active alarm before the unit resets to action 0.
        if (Game.alarmActive) {
            Game.clearAlarm();
        }

        this.setAction((byte)0, (Unit)null);
        this.snapToTile();
        return true;
    }

    public final void knockBackFromPoint(int worldX, int worldY) {
        // dead works as a guard against re-entry. It is set below and cleared by endMove, so a
        // second call during the same move does nothing.
        if (this.dead) {
            return;
        }
        this.flags |= 1024;
        this.dead = true;
        this.state[1] = (byte) this.relativeDir(worldX, worldY);
        // Adds half a turn in the 16-direction ring so the unit faces away from the point. For
        // example, 3 becomes 11 and 12 becomes 4.
        this.state[1] = (byte)(this.state[1] + 8 & 15);
        if (this.sprite != null) {
            Unit.setPose(this, 29, this.state[1], -1);
        }

        this.speed = Game.knockbackSpeed * 3;
        if (this.altitude == -1) {
            // Filled in only when altitude is -1. The mask -225 clears bits 0xE0 of the tile info
            // and keeps the rest, so 0x47 becomes 0x07.
            this.altitude = Game.tileInfo(0, World.tileAt(0, Engine.fromFixed(this.posX), Engine.fromFixed(this.posY))) & -225;
        }

        this.moveSpeed = 8;
    }
    static int bearingBits(int dx, int dy) {
        return angleStep(dx, dy);
    }
    // Snaps the bearing to the nearest of 16 directions.
    private static int quantizeDirection(int dx, int dy) {
        int raw = Engine.fromFixed(Unit.bearingBits(dx, dy));
        int cell = raw / 16;
        int next = cell + 1;
        int lowEdge = cell * 16;
        int highEdge = next * 16;
        int nearest;
        if (Engine.abs(lowEdge - raw) > Engine.abs(highEdge - raw)) {
            nearest = highEdge;
        } else {
            nearest = lowEdge;
        }

        // Rounds raw to the nearest multiple of 16, with ties going to the lower edge, then
        // negates it and wraps it into 0..15. For example, raw 37 rounds to 32, which gives -2 and
        // then 14.
        return (-nearest / 16) & 0x0F;
    }
    private void knockBackFrom(Unit other) {
        if (this.dead) return;

        this.flags |= 0x400;
        this.dead = true;

        // The bearing points from other toward this unit, so the push carries it away from other.
        // state[1] keeps the unwrapped value, and only the pose uses the wrapped one.
        byte bearing = (byte) quantizeDirection(this.posX - other.posX, this.posY - other.posY);
        this.state[1] = bearing;

        if (this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
            if ((this.flags & 0x80000000) == 0x80000000 || (this.flags & 0x20000000) == 0x20000000 || (this.flags & 0x20000) == 0x20000) {
                bearing = (byte) wrapIndex(bearing, 16);
            }
        }

        if (this.sprite != null) {
            if (this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
                if ((this.flags & 0x20000000) == 0x20000000 || (this.flags & 0x20000) == 0x20000) {
                    setPose(this, 0, bearing, -1);
                } else if ((this.flags & 0x80000000) == 0x80000000) {
                    setPose(this, 29, bearing, -1);
                } else {
                    setPose(this, 30, bearing, 1);
                }
            }
        }

        if (this.state[0] == 5) {
            if (other.state[0] == 2 || other.state[0] == 3) {
                short[] speedEntry = speedTable[other.tableRow];
                // Scales by other's speed against the last entry of its speedTable row. With other
                // speed 40, runSpeed 10 and a last entry of 80, the result is 40*10*6/80 = 30.
                this.speed = other.speed * Game.runSpeed * 6 / speedEntry[speedEntry.length - 1];
            } else {
                this.speed = Game.runSpeed * 6;
            }
        } else if (this.state[0] != 2 && this.state[0] != 3) {
            // States 2 and 3 keep their current speed.
            this.speed = Game.runSpeed * 3;
        }

        if (this.altitude == -1) {
            this.altitude = Game.tileInfo(0, World.tileAt(0, Engine.fromFixed(this.posX), Engine.fromFixed(this.posY))) & -225;
        }

        this.moveSpeed = 8;
    }
    private void stepMove() {
        if ((this.state[0] == 4 || this.state[0] == 1) && (this.flags & -2147483648) != -2147483648 && (this.flags & 536870912) != 536870912
                && (this.flags & 131072) != 131072 && getPose(this) == 30 && this.sprite.isFinished()) {
            Unit.setPose(this, 31, this.state[1], 1);
        }

        // Speed is divided by speedScale before the multiply, so any speed below speedScale gives
        // zero velocity for this step.
        this.velX = DIR_OFFSETS[this.state[1] * 2] * (this.speed / Game.speedScale);
        this.velY = DIR_OFFSETS[this.state[1] * 2 + 1] * (this.speed / Game.speedScale);
        // The fixed-point delta is scaled by 24/16, so a delta of 10 moves the unit 15.
        this.posX += Engine.fromFixed(this.velX * MathUtil.tickScale) * 24 / 16;
        this.posY += Engine.fromFixed(this.velY * MathUtil.tickScale) * 24 / 16;
        updateAltitude(this);
        if (this.moveSpeed != 0) {
            // Friction removes 1/moveSpeed of the speed each step, so 80 with moveSpeed 8 drops to
            // 70. A moveSpeed of 0 would divide by zero, so the unit stops outright instead.
            this.speed -= this.speed / this.moveSpeed;
        } else {
            this.speed = 0;
        }

        // With speed2 at -1 the unit moves without path, event or collision handling.
        if (this.speed2 == -1) {
            return;
        }

        this.initPath();
        if (this.state[0] == 1) {
            this.handleCommand(265, (Unit)null);
        } else if (this.state[0] == 4) {
            this.dispatchEvent(265, (Unit)null);
        }

        updateBounds(this);
        // The step is kept when it climbs at most one altitude level and canMove reports false.
        // The else branch puts the unit back at preMoveAltitude.
        if (this.altitude - this.preMoveAltitude <= 1 && !canMove(this, false)) {
            int tile;
            // Tiles with bit 64 set leave the altitude unchanged.
            if (((tile = Game.tileInfo(0, World.tileAt(0, Engine.fromFixed(this.posX), Engine.fromFixed(this.posY)))) & 64) == 0) {
                this.altitude = tile & -225;
            }
        } else {
            // Blocked: step back and lose half the speed.
            this.posX = this.savedX;
            this.posY = this.savedY;
            this.altitude = this.preMoveAltitude;
            this.speed /= 2;
            if (this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
                // Reverses the heading by half a turn, except in states 5, 2 and 3, which keep
                // theirs.
                this.state[1] = (byte)((this.state[1] + 8) % 16);
            }
        }

        // Movement continues while half the speed still reaches Engine.minSpeed. Below that, the
        // move ends.
        if (this.speed != 0 && this.speed / 2 >= Engine.minSpeed) {
            if (Game.hero == this && !Game.inCutscene && !Game.cameraHeld) {
                Game.centerCamera(Engine.fromFixed(this.posX), Engine.fromFixed(this.posY), 0, 0);
                Game.refreshView();
            }

            if (this.sprite != null && this.sprite.frame != -1) {
                this.sprite.setPosition(Engine.fromFixed(this.posX) - World.cameraX(0), Engine.fromFixed(this.posY) - World.cameraY(0));
            }

            // moveSpeed drops by one every moveSpeed*4 frames, down to 2. Friction therefore grows
            // until half the speed is lost each step.
            if (Engine.frameCount % (this.moveSpeed * 4) == 0 && this.moveSpeed > 2) {
                --this.moveSpeed;
            }

            return;
        }

        this.endMove();
    }
    private void endMove() {
        this.speed = 0;
        this.idleTicks2 = 0;
        if (Game.hero == this && !Game.inCutscene) {
            Game.cameraSpeed = 8;
            Game.centerCamera(Engine.fromFixed(this.posX), Engine.fromFixed(this.posY), 0, 0);
        }

        if (this.sprite != null && this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
            if ((this.flags & -2147483648) != -2147483648 && (this.flags & 536870912) != 536870912 && (this.flags & 131072) != 131072) {
                // Poses chain 30, 31, 32, 0: stepMove swaps 30 for 31 once 30 finishes, and 32
                // must finish before pose 0. An early return here leaves dead, bit 0x400 and the
                // 16-direction heading in place.
                if (getPose(this) == 31) {
                    setPose(this, 32, this.state[1], 1);
                    return;
                }

                if (getPose(this) == 32) {
                    if (!this.sprite.isFinished()) {
                        return;
                    }

                    if (this.stats[0] > 0) {
                        setPose(this, 0, this.state[1], -1);
                    }
                }
            } else if (this.stats[0] > 0) {
                setPose(this, 0, this.state[1], -1);
            }
        }

        if (this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
            // Converts the 16-direction heading to one of 4, so 11/4 gives 2.
            this.state[1] = (byte)(this.state[1] / 4);
        }

        this.dead = false;
        if (this.state[0] != 5 && this.state[0] != 2 && this.state[0] != 3) {
            this.state[1] = (byte) wrapIndex(this.state[1], 4);
            if (this.state[1] >= 4) {
                this.state[1] /= 4;
            }
        }

        // Clears bit 0x400, which was set when the move began.
        this.flags &= -1025;
    }

    private void faceAwayFromHero() {
        int dx = Game.hero.posX - this.posX;
        int dy = Game.hero.posY - this.posY;
        // The dominant axis is tried first. Codes 0 and 2 mean negative and positive x; 3 and 1
        // mean negative and positive y. If none match, the heading falls back to 1 or 2.
        if (Engine.abs(dx) > Engine.abs(dy)) {
            if (dx < 0 && this.isDirectionFree(0)) {
                this.state[1] = 0;
                return;
            }

            if (dx > 0 && this.isDirectionFree(2)) {
                this.state[1] = 2;
                return;
            }

            if (dy < 0 && this.isDirectionFree(3)) {
                this.state[1] = 3;
                return;
            }

            this.state[1] = 1;
        } else {
            if (dy < 0 && this.isDirectionFree(3)) {
                this.state[1] = 3;
                return;
            }

            if (dy > 0 && this.isDirectionFree(1)) {
                this.state[1] = 1;
                return;
            }

            if (dx < 0 && this.isDirectionFree(0)) {
                this.state[1] = 0;
                return;
            }

            this.state[1] = 2;
        }

    }

    private void tryAttack(boolean immediate) {
        if (!Game.inDialog && !Game.inCutscene) {
            if (this.target == Game.hero && Unit.mode == 0 && getPose(Game.hero) == 0 && Game.hero.state[3] > 0 && Game.hero.state[3] != 9 && Game.hero.state[3] != 8) {
                this.armor = this.approxDistanceTo(this.target);
                // The hero is engaged only while it is in pose 0, mode is 0, and its state[3] is
                // positive and neither 8 nor 9.
                if (this.armor <= Engine.toFixed(Engine.engageRange())) {
                    Game.hero.target2 = this;
                    Game.hero.turnTowardUnit(Game.hero.target2);
                    Game.hero.setAction(5);
                }
            }

            // A moving unit never attacks, and its idleTime restarts.
            if (this.speed > 0) {
                this.idleTime = 0;
                return;
            }

            // weaponStat field 4 is the minimum actionTimer required between attacks.
            if (this.actionTimer < Game.weaponStat(this.state[3], 4)) {
                return;
            }

            this.actionTimer = 0;
            this.turnTowardTarget();
            this.target2 = this.target;
            this.setAttackPriority();
            Unit.setPose(this, this.actionParam, this.state[1], -1);
            if (this.target != null) {
                this.idleTime += Engine.frameTime;
                this.armor = this.approxLength(this.target.posX - this.posX, this.target.posY - this.posY);
                boolean inLine;
                if (!(inLine = this.checkLineOfFire(this.target)) || this.canSeeTarget(this.target) && this.target.altitude < this.altitude || !this.canHit()) {
                    // When the shot fails these checks and the hero is in another room, nothing
                    // happens. Otherwise the shooter is knocked back from knockbackSource().
                    if (this.target == Game.hero && Game.hasRooms() && World.roomAt(this.target.posX, this.target.posY) != World.roomAt(this.posX, this.posY)) {
                        return;
                    }

                    this.knockBackFrom(this.knockbackSource());
                } else {
                    if (this.target == Game.hero) {
                        int dx = this.target.posX - this.posX;
                        int dy = this.target.posY - this.posY;
                        // Equal |dx| and |dy| fall to the vertical branch. A zero offset shows no
                        // direction.
                        if (Engine.abs(dx) > Engine.abs(dy)) {
                            if (dx > 0) {
                                Game.showHitDirection(0);
                            }

                            if (dx < 0) {
                                Game.showHitDirection(1);
                            }
                        } else {
                            if (dy > 0) {
                                Game.showHitDirection(2);
                            }

                            if (dy < 0) {
                                Game.showHitDirection(3);
                            }
                        }
                    }

                    int damage;
                    // Damage is the low byte of weaponStat field 3 minus computeSafeRange()/16,
                    // floored at 0. For example, 40 - 160/16 = 30.
                    if ((damage = (Game.weaponStat(this.state[3], 3) & 255) - this.computeSafeRange() / 16) < 0) {
                        damage = 0;
                    }

                    // animPos receives the damage before the roll below can cancel it. animRate
                    // and the event receive the value after the roll.
                    this.target.animPos += damage;
                    Game.playWeaponSound(this.state[3]);
                    ++this.animTicks;
                    // When the hero is in mode 5 with auxD 16, a roll of 75 or less cancels the
                    // damage.
                    if (this.target == Game.hero && Unit.mode == 5 && this.target.auxD == 16 && 75 >= Engine.random(0, 100)) {
                        damage = 0;
                    }

                    this.animRate += damage;
                    // The event packs damage above the low byte, so 6 | 30 << 8 = 7686.
                    this.target.dispatchEvent(6 | damage << 8, this);
                    if (this.target == Game.hero && this.target.stats[0] < 1) {
                        Game.onHeroDefeated(0);
                    }
                }
            }
        }
    }

    /**
     * The last of the hero's rules for a shot (fireAtTarget), after the line of fire and a
     * hidden target below: a shooter hidden under a roof or bridge cannot hit a target above him.
     */
    private boolean canHit() {
        return !canSeeTarget(this) || this.target.altitude <= this.altitude;
    }

    /**
     * The unit a shooter staggers back from when its shot fails: the target it aimed at.
     */
    private Unit knockbackSource() {
        return this.target;
    }

    private boolean isInLeash() {
        if (this.facing != -1 && Game.rank == 5) {
            // In stage 5, a unit whose facing is not -1 only needs to be inside the map, compared
            // in fixed point.
            return this.posX >= 0 && this.posY >= 0 && this.posX < Engine.toFixed(World.width(0)) && this.posY < Engine.toFixed(World.height(0));
        } else if ((this.flags & 2048) == 0 && !Game.isTracked(this)) {
            int maxDist = World.viewDistance;
            int dist;
            return (dist = this.approxLength(Engine.fromFixed(this.posX - Game.hero.posX), Engine.fromFixed(this.posY - Game.hero.posY))) <= maxDist;
        } else {
            // Units with bit 2048, or tracked by Game, always pass.
            return true;
        }
    }

    private boolean canSeeHero() {
        if (this.facing != -1 && Game.rank == 5) {
            return this.posX >= 0 && this.posY >= 0 && this.posX < Engine.toFixed(World.width(0)) && this.posY < Engine.toFixed(World.height(0));
        } else if ((this.flags & 2048) == 0 && !Game.isTracked(this)) {
            if (this.posX >= 0 && this.posY >= 0 && this.posX < Engine.toFixed(World.width(0)) && this.posY < Engine.toFixed(World.height(0))) {
                int engageRange = Engine.engageRange();
                int nearRange = World.viewDistance / 2;
                int dist = this.approxLength(Engine.fromFixed(this.posX - Game.hero.posX), Engine.fromFixed(this.posY - Game.hero.posY));
                // The angle is the hero's heading times 64 subtracted from 256, so heading 1 gives
                // 192.
                int dirX = Engine.toFixed(Engine.cos(256 - 16 * Game.hero.state[1] * 4)) / Game.directionScale;
                int dirY = Engine.toFixed(Engine.sin(256 - 16 * Game.hero.state[1] * 4)) / Game.directionScale;
                // The side of the hero's facing line decides which range applies.
                if (computeTurnScore(Game.hero.posX, Game.hero.posY, dirX, dirY, this.posX, this.posY) < 0) {
                    if (dist <= engageRange) {
                        return true;
                    }
                } else if (dist <= nearRange) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    // next sprite on the linked actor list
    // head of the actor linked list

    public int blockCount;
    public static int moveSpeedX = MathUtil.randomInt(26);
    public static int moveSpeedY = MathUtil.randomInt(22);




    // Fall damage level, derived from the tile-height difference of a jump.
    public int damageLevel;
    int attackStatus;
    // Tile height taken on when the current move ends; -1 when none is pending.
    int jumpStartX;
    int arcDeltaY;
    int jumpDistX;
    // Arc progress added per frame while tracing the jump.
    int trailIndex;
    int frameDelay;

    private boolean tryStopToStare() {
        if ((flags & 0x80000000) == 0x80000000 || (flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 0x20000) {
            return false;
        }
        if (aiTimer > 0) {
            return false;
        }
        // Only one actor may be in state 22 at a time; this check stops a second from starting.
        for (Unit aiPlayer = firstUnit; aiPlayer != null; aiPlayer = aiPlayer.next) {
            if (aiPlayer.state[6] == 22) {
                return false;
            }
        }
        if (approxDistanceToPoint(Game.hero.posX, Game.hero.posY) < MathUtil.randomInt(70) && MathUtil.randomRange(0, 100) < 5) {
            setAction((byte) 21, Game.hero);
            speed = 0;
            updateVelocity();
            aiTimer = 0;
            return true;
        }
        return false;
    }

    private boolean tryStartChat() {
        if ((flags & 0x20000) == 0x20000) {
            return false;
        }
        Unit scan = firstUnit;
        int found = 0;
        for (; scan != null; scan = scan.next) {
            if (scan.state[6] == 22) {
                found = 1;
                break;
            }
        }
        Unit candidate = firstUnit;
        while (candidate != null && (flags & 0x20) == 0) {
            if ((candidate.state[0] != 4 && candidate.state[0] != 3 && Unit.activeUnit != candidate) || candidate == this || (Unit.activeUnit == null && candidate == Game.hero) || this.altitude != candidate.altitude || (candidate.flags & 0x20) == 0x20) {
                candidate = candidate.next;
                continue;
            }
            // The roll is doubled, so only raw values 0..7 pass.
            if (candidate.state[0] == 4 && candidate.state[6] == 0 && candidate.aiTimer <= 0 && this.state[6] == 0 && this.aiTimer <= 0 && this.approxDistanceToPoint(candidate.posX, candidate.posY) < MathUtil.randomInt(80) && candidate.state[2] < 0 && candidate.canCounter && (MathUtil.randomRange(0, 100) * 2) < 15 && found == 0) {
                this.setAction((byte) 22, candidate);
                candidate.setAction((byte) 22, this);
                this.speed = 0;
                candidate.speed = 0;
                this.updateVelocity();
                candidate.updateVelocity();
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
                if (this.approxDistanceToPoint(candidate.posX, candidate.posY) < MathUtil.randomInt(16)) {
                    switch (this.state[1]) {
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
                setPose(candidate, 0, state[1], -1);
                setPose(this, 0, state[1], -1);
                Game.menu.choose(1, 1);
                return true;
            } else {
                candidate = candidate.next;
                continue;
            }
        }
        return false;
    }

    private boolean tryAttackNearby() {
        if ((flags & 0x80000000) == 0x80000000 || (flags & 0x20000000) == 0x20000000 || (flags & 0x20000) == 0x20000) {
            return false;
        }
        for (Unit candidate = firstUnit; candidate != null; ) {
            if (candidate.state[0] == 4 && candidate != this && candidate != Game.hero && ((this.flags & 0x20) != 0x20 || (candidate.flags & 0x20) != 0x20) && (candidate.flags & 0x800) == 0) {
                int roll = MathUtil.randomRange(0, 100);
                // Doubling the roll means only a raw 0 passes against targets in state 9 or 26 and
                // above.
                if (candidate.state[6] == 9 || candidate.state[6] >= 26) {
                    roll *= 2;
                }
                if (this.approxDistanceToPoint(candidate.posX, candidate.posY) < MathUtil.randomInt(70) && roll < 2) {
                    setAction((byte) 9, candidate);
                    return true;
                }
                candidate = candidate.next;
                continue;
            }
            candidate = candidate.next;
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
        if (Game.menu.isOpen() && this.state[6] != 45) {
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
                // Low bits 1 or 2 lower knockedFlatCount; 0 or 3 lower wreckCount. Both stop at
                // 0.
                if ((this.flags & 0x3) != 3 && (this.flags & 0x3) != 0) {
                    if (Game.isOnScreen(this)) {
                        return;
                    }
                    if (--Game.knockedFlatCount < 0) {
                        Game.knockedFlatCount = 0;
                    }
                } else {
                    if (Game.isOnScreen(this)) {
                        return;
                    }
                    if (--Game.wreckCount < 0) {
                        Game.wreckCount = 0;
                    }
                }
            }
            this.release();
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
                    Game.cameraSpeed = 8;
                    Game.focusCamera(MathUtil.toInt(posX), MathUtil.toInt(posY), moveDx, moveDy);
                    Game.refreshView();
                }
                sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
                return;
            } else {
                this.resetAfterMove();
                if (this == Game.hero) {
                    Game.cameraSpeed = 8;
                    Game.focusCamera(MathUtil.toInt(posX), MathUtil.toInt(posY), moveDx, moveDy);
                    Game.refreshView();
                    sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
                }
                return;
            }
        }
        if (baseHeight == -1) {
            // Aim point moves step/span of the way from the current position toward the rally
            // point.
            aimX = posX + (sprite.frameIndex * ((rallyX - posX) / sprite.span()));
            aimY = posY + (sprite.frameIndex * ((rallyY - posY) / sprite.span()));
            if (this == Game.hero) {
                Game.cameraSpeed = 8;
                Game.focusCamera(MathUtil.toInt(aimX), MathUtil.toInt(aimY), moveDx, moveDy);
                Game.refreshView();
            }
            sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
        }
        sprite.moveTo(MathUtil.toInt(posX) - TileMap.offsetX(0), MathUtil.toInt(posY) - TileMap.offsetY(0));
    }

    private void resetAfterMove() {
        // A pending height becomes the unit's height when the move ends.
        if (baseHeight != -1) {
            altitude = baseHeight;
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
        if (altitude == -1) {
            altitude = (Game.tileProp(0, TileMap.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY))) & ~0xe0);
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
            // the current cell's height to match altitude.
            cell = i1 + i2 - (TileMap.tileStride() << 1);
            if ((Game.tileProp(0, i1) & ~0xe0) != this.altitude) {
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
            if (i2 < 0 && MathUtil.toInt(posX) / 16 == 0 || i2 > 0 && TileMap.columns * TileMap.tileWidth / 16 - 1 == MathUtil.toInt(posX) / 16) {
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
        if (below >= 0 && below < cellCount && (belowType = Game.tileProp(0, below) & ~0xe0) + 2 == this.altitude && this.blockCount == 0) {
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
        if (type - 2 == this.altitude && this.blockCount == 0) {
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

                altitude = type;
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
        if (type - 2 == this.altitude && this.blockCount == 0) {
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
                altitude = type;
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
            if (state[1] != 0x2 && state[1] != 0x0) {
                i2 = 0;
            } else {
                i3 = 0;
            }
        }

        // These statics are shared by all units and reflect only the latest call to tryPathMove.
        hovering = false;
        grounded = false;
        int cols = (TileMap.columns * TileMap.tileWidth) / 16;
        int col = MathUtil.toInt(posX) / 16;
        int row = MathUtil.toInt(posY) / 16;
        int colsLimit = cols;
        int rowsLimit = (TileMap.rows * TileMap.tileHeight) / 16;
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
            if ((type = Game.tileProp(0, idx) & ~0xe0) < this.altitude) {
                sawLower = 1;
            }

            // Coming back to the same height after a lower cell means there is a gap to jump
            // across.
            if (type == this.altitude && sawLower != 0) {
                startArcJump(step * signX, step * signY, step);
                baseHeight = this.altitude;
                grounded = true;
                return true;
            }

            // A higher cell blocks the scan. Type 15 blocks only horizontal movement; vertical
            // movement passes over it.
            if (type > this.altitude && (type != 15 || (type == 15 && signY == 0))) {
                break;
            }
            // Only vertical movement records a landing: the highest lower cell below 15.
            if (type < this.altitude && type > bestType && signX == 0 && type < 15) {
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

        if (mayJumpDown(this.altitude, bestType)) {
            moveAlongPath(bestStep, bestType, signX, signY);
        }

        return true;
    }

    // Looks for a lower ledge reachable by a falling arc whose path is clear of obstacles.
    private boolean tryJumpPath(int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        // Tries drops of k = 2..14 levels. The landing cell is k+1 rows down and k-1 columns
        // across; when k > 6 it is fixed at 7 rows down and 5 across. It counts only when its
        // height plus k equals this unit's altitude.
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
            if ((cellType = Game.tileProp(0, cellIdx) & ~0xe0) + k == this.altitude) {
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
                            & ~0xe0) > this.altitude && t != 15) || (t == this.altitude)) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    if (mayJumpDown(this.altitude, cellType)) {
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
                        if (this.altitude - cellType >= 0x6) {
                            setDamageLevel(this.altitude - cellType);
                        }
                        baseHeight = cellType;
                        hovering = true;
                    }
                    // Returns true even when mayJumpDown holds the jump back, so the caller treats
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
        if (this.altitude - targetIndex >= 6) {
            setDamageLevel(this.altitude - targetIndex);
        }
        // An upward jump takes the new height at once; other directions take it from baseHeight on
        // landing.
        if (dy < 0) {
            this.altitude = targetIndex;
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
    private boolean mayJumpDown(int i1, int i2) {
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
        Game.focusCamera(MathUtil.toInt(posX), MathUtil.toInt(posY), 0x0, 0x0);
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
                altitude = baseHeight;
                if (Unit.getPose(this) == 3) {
                    isBusy = false;
                    if (Unit.lastTile == 2 || Unit.lastTile == 3) {
                        Unit.lastTile = 0;
                    }
                    setAction(Unit.lastTile);
                    return;
                } else if (Unit.getPose(this) != 5) {
                    if (damageLevel <= 0) {
                        setPose(this, 5, state[1], 1);
                    } else {
                        flags |= 0x400;
                        setPose(this, 29, state[1], 1);
                        // Damage is 15 per level: damageLevel 4 removes 60 and sets idleTicks2 to
                        // -2000.
                        stats[0] -= damageLevel * 15;
                        Game.addScore(250);
                        altitude = baseHeight;
                        if (stats[0] <= 0) {
                            stats[0] = 0;
                            // A unit whose state[0] is 1 is not removed at zero; it goes to state
                            // 7 instead.
                            if (state[0] != 1) {
                                die();
                            } else {
                                setPose(this, 29, state[1], -1);
                                dispatchEvent(7, this);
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


	int bonusCount;
	int cooldownMax, radiusY;
	public int shakeStrengthY;
	int boundsX0, boundsY0, attackTicks, boundsY1, idleTicks3, maxTurnSteps = 8, pendingB;
	public int maxCapacity;
	public int moveDir2 = 0;
	int animPos;
	static int ATTACK_RANGE_CLOSE = Screen.toFixed(340);
	static int DETECT_RANGE = Screen.toFixed(0xB4);
	final static int aggroRange = Screen.toFixed(100);
	public boolean hitByOther = false;
	static int lastUnitId;
	int backSteps;

	/**
	 * Pushes this unit away from u. Unless velocityOnly is set, the push is
	 * deflected by u's velocity, the facing is updated and u is slowed down.
	 */
	private void calcVelocity(Unit u, boolean velocityOnly) {
		int dx = (this.posX - u.posX);
		int dy = (this.posY - u.posY);
		// Pushes both offsets a further 16 pixels away from u, so dx and dy are never zero.
		// Coincident units are still pushed, toward +x/+y.
		dx += Screen.toFixed(0x10 * (dx < 0 ? -1 : 1));
		dy += Screen.toFixed(0x10 * (dy < 0 ? -1 : 1));
		// Manhattan distance in whole pixels plus one, so the divisions below cannot divide by
		// zero.
		int dist = Screen.fromFixed(Screen.abs(dy) + Screen.abs(dx)) + 1;
		// Divides before multiplying, so the push per axis is truncated to whole steps of dx/dist
		// before scaling by 32.
		this.velX = dx / dist * 0x20;
		this.velY = dy / dist * 0x20;
		if (velocityOnly) {
			return;
		}
		// Adds a sideways deflection that grows with u's speed on the other axis and takes its
		// sign from this unit's offset.
		this.velX += (Screen.abs(u.velY) * (Screen.fromFixed(dx) + (dx < 0 ? -1 : 1))) / (dist * 2);
		this.velY += (Screen.abs(u.velX) * (Screen.fromFixed(dy) + (dy < 0 ? -1 : 1))) / (dist * 2);
		// Rebuilds the 16-step facing from the new velocity. velY>0 gives -4, which wraps to 12;
		// velY<0 gives 4; velX>0 gives 0; velX<0 gives 8. If both are zero it stays 0.
		this.state[1] = 0;
		if (this.velY > 0) {
			this.state[1] = -0x04;
		} else if (this.velY < 0) {
			this.state[1] = 0x04;
		} else if (this.velX > 0) {
			this.state[1] /= 2;
		} else if (this.velX < 0) {
			this.state[1] = (byte) (0x08 - (this.state[1] / 2));
		}
		if (this.state[1] < 0) {
			this.state[1] += 0x10;
		}
		// Each push costs u a fifth of its velocity, truncated toward zero.
		u.velX = u.velX * 8 / 10;
		u.velY = u.velY * 8 / 10;
	}

	private boolean tryMoveTo(Unit target, boolean skipFlip) {
		if (Game.paused) {
			return false;
		}
		// A unit in state 1 will not attach to a moving target. aiState 2 records the refusal.
		if (state[0] == 1 && target.speed > 0) {
			aiState = 2;
			return false;
		}
		aiState = 0;
		if (target != Game.player || state[0] != 1) {
			return tryStep(target, skipFlip);
		}
		// With no driver there is nothing to place, so the move counts as done.
		if (Game.driver == null) {
			return true;
		}
		Game.driver.savedX = activeUnit.posX;
		Game.driver.savedY = activeUnit.posY;
		Game.driver.preMoveAltitude = activeUnit.preMoveAltitude;
		Game.driver.altitude = activeUnit.altitude;
		Game.driver.facingAngle = activeUnit.facingAngle;
		DrawContext ctx = activeUnit.sprite.context;
		int frameIndex = ctx.getFrame(activeUnit.sprite.frame, 0);
		int[] bounds = Game.exitPoints(activeUnit.spriteId, frameIndex);
		if (bounds == null) {
			return false;
		}
		// When frame bounds exclude the sprite offset, the offset is added here. A mirrored frame
		// (flag bit 1) negates the x bounds and swaps which side is tried first.
		if(!Settings.boundsIncludeOffsets)
		{
		short frame = ctx.frameIds[activeUnit.sprite.frame];
		int ox = ctx.offsetX(frame);
		int oy = ctx.offsetY(frame);
		bounds[0] += ox;
		bounds[1] += oy;
		bounds[2] += ox;
		bounds[3] += oy;
		if ((ctx.frameFlags[frame] & 1) == 1) {
			bounds[0] = -bounds[0];
			bounds[2] = -bounds[2];
			skipFlip = !skipFlip;
		}}
		// placeLeader reads activeUnit and writes Game.driver, so it must run before either is
		// cleared below.
		if (!placeLeader(skipFlip, bounds)) {
			return false;
		}
		if (Game.scriptId >= 0) {
			updateFollowers();
		}
		// Clears flag bits 0x00600000 on the vehicle being left.
		activeUnit.flags &= 0xFF9FFFFF;
		activeUnit.velY = activeUnit.velX = activeUnit.speed = 0;
		// stop() runs while activeUnit is still set. It is nulled only afterwards.
		activeUnit.resetAll2();
		activeUnit = null;
		Game.driver = null;
		target2 = null;
		Game.hudVisible = true;
		Game.hudTimer = 500;
		Game.hudDirection = -1;
		Game.updateHud();
		return true;
	}

	private boolean tryStep(Unit target, boolean skipFlip) {
		DrawContext ctx = target.sprite.context;
		int frameIndex = ctx.getFrame(target.sprite.frame, target.sprite.frameIndex);
		int[] bounds = Game.exitPoints(target.spriteId, frameIndex);
		if (bounds == null) {
			return false;
		}
		if(!Settings.boundsIncludeOffsets)
		{
		short frame = ctx.frameIds[target.sprite.frame];
		int ox = ctx.offsetX(frame);
		int oy = ctx.offsetY(frame);
		bounds[0] += ox;
		bounds[1] += oy;
		bounds[2] += ox;
		bounds[3] += oy;
		if ((ctx.frameFlags[frame] & 1) == 1) {
			bounds[0] = -bounds[0];
			bounds[2] = -bounds[2];
			skipFlip = !skipFlip;
		}}
		if (!skipFlip) {
			this.posX = target.posX + Screen.toFixed(bounds[0]);
			this.posY = target.posY + Screen.toFixed(bounds[1]);
		} else {
			this.posX = target.posX + Screen.toFixed(bounds[2]);
			this.posY = target.posY + Screen.toFixed(bounds[3]);
		}
		int newAlt;
		// Tile bit 0x40 means the target's altitude applies. Otherwise the tile value with bits
		// 5-7 cleared is the altitude. A spot above the target is rejected.
		int tile = Game.tileValue(0, TileMap.indexAt(0, Screen.fromFixed(this.posX), Screen.fromFixed(this.posY)));
		if ((tile & 0x40) != 0) {
			newAlt = target.altitude;
		} else {
			newAlt = tile & 0xFFFFFF1F;
		}
		// If the first side is higher, the mirrored corner is tried. Only when both sides are
		// higher does the step fail.
		if (newAlt > target.altitude) {
			// try the other side
			if (skipFlip) {
				this.posX = target.posX + Screen.toFixed(bounds[0]);
				this.posY = target.posY + Screen.toFixed(bounds[1]);
			} else {
				this.posX = target.posX + Screen.toFixed(bounds[2]);
				this.posY = target.posY + Screen.toFixed(bounds[3]);
			}
			tile = Game.tileValue(0, TileMap.indexAt(0, Screen.fromFixed(this.posX), Screen.fromFixed(this.posY)));
			if ((tile & 0x40) != 0) {
				newAlt = target.altitude;
			} else {
				newAlt = tile & 0xFFFFFF1F;
			}
			if (newAlt > target.altitude) {
				return false;
			}
		}
		this.sprite.setPosition(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY));
		this.altitude = target.altitude;
		this.target2 = null;
		this.speed = this.stats[7];
		return true;
	}

	private static void updateFollowers() {
		for (Unit u = firstUnit; u != null; u = u.next) {
			// 0x1000 equals 4096, so this requires the flag bit to be set.
			if (u.state[6] != 2 || u.target != Unit.activeUnit || (u.flags & 0x1000) != 4096) {
				continue;
			}
			u.tryMoveTo(activeUnit, false);
			u.setAction((byte) 3, Game.player);
		}
	}

	private static boolean placeLeader(boolean skipFlip, int[] bounds) {
		if (!skipFlip) {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[0]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[1]);
		} else {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[2]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[3]);
		}
		// mode is 0 during the collision tests and 6 afterwards, whether a side is found or not.
		mode = 0;
		updateBounds(Game.driver);
		Game.driver.altitude = Game.player.altitude;
		Unit hit = findFirstCollider(Game.driver, firstUnit, true, true);
		// A side is accepted when canMove returns false and the first collider is either absent or
		// the player.
		if (!canMove(Game.driver, true) && (hit == null || hit == Game.player)) {
			mode = 6;
			Game.driver.setAction(0);
			Game.player.altitude = activeUnit.altitude;
			Game.player.sprite.setPosition(Screen.fromFixed(Game.player.posX) - TileMap.scrollX(0), Screen.fromFixed(Game.player.posY) - TileMap.scrollY(0));
			return true;
		}
		// try the other side
		if (skipFlip) {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[0]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[1]);
		} else {
			Game.driver.posX = activeUnit.posX + Screen.toFixed(bounds[2]);
			Game.driver.posY = activeUnit.posY + Screen.toFixed(bounds[3]);
		}
		updateBounds(Game.driver);
		hit = findFirstCollider(Game.driver, firstUnit, true, true);
		if (!canMove(Game.driver, true) && (hit == null || hit == Game.player)) {
			mode = 6;
			Game.driver.setAction(0);
			Game.player.altitude = activeUnit.altitude;
			Game.player.sprite.setPosition(Screen.fromFixed(Game.player.posX) - TileMap.scrollX(0), Screen.fromFixed(Game.player.posY) - TileMap.scrollY(0));
			return true;
		}
		mode = 6;
		return false;
	}

	private void summonHelper() {
		Unit trans = null;
		// Every unit already bound to this one is reattached and reordered. The last one found
		// stands in for a fresh spawn.
		for (Unit u = firstUnit; u != null; u = u.next) {
			if (u.state[6] != 2 || u.target != this) {
				continue;
			}
			u.tryMoveTo(this, false);
			trans = u;
			u.setAction(u.state[7], Game.player);
		}
		if (trans == null) {
			trans = (flags & 0x20) != 0 ? Game.spawnUnit(posX, posY, true, -1) : Game.spawnGroundUnit(posX, posY, (flags & 0x20) != 0, true, -1);
			if ((flags & 0x20) != 0) {
				trans.setAction((byte) 9, Game.player);
			} else {
				trans.setAction((byte) 7, Game.player);
			}
			trans.canCounter = true;
			++Game.spawnCount;
			trans.tryMoveTo(this, false);
			trans.speed = 0;
			trans.resetAll2();
			trans.altitude = altitude;
		}
		state[0] = 2;
		--Game.activeCount;
		// activeCount is clamped so it never goes below zero.
		if (Game.activeCount < 0) {
			Game.activeCount = 0;
		}
	}

	private void handleAction(int b8, Unit u) {
		// The low byte selects the action. For case 9, bits 8-15 carry the damage amount.
		switch (b8 & 0xFF) {
		case 6:
			this.takeDamage(((Screen.fromFixed(0x2D8 * b8) >> 8) & 0xFF));
			this.actionPhase = 2;
			if (Game.scriptId != -1 && Game.scriptStep == 13 && !Game.scriptWaiting && u == Game.player && this == Game.scriptUnit) {
				Game.advanceScript();
			}
			if (this.state[0] == 0x03 && this.state[0x06] == 0x00 && (this.flags & 0x0800) == 0x00
					&& this.state[2] == -1) {
				this.summonHelper();
				return;
			} else if ((this.flags & 0x0800) != 0x00) {
				Game.onUnitEvent(this, b8);
				return;
			}
			break;
		case 7:
			if ((this.flags & 0x0800) != 0x00 && Game.scriptStep != 0x03) {
				if (Game.scriptId != -1 && Game.scriptStep == 0x09) {
					Game.advanceScript();
				}
				Game.onUnitEvent(this, b8);
			}
			// Case 7 always ends in die2, whether or not the event is reported.
			this.die2();
			return;
		case 9:
			if (Game.menuOpen) {
				return;
			}
			this.takeDamage((b8 >> 8) & 0xFF);
			break;
		}
	}

	/** Approximate angle of the vector (dx, dy), masked to one fixed-point turn. */
	private static int angleStep(int dx, int dy) {
		// Approximates the angle with 804 units per half turn. With dy=10, dx=0: dist=11,
		// angle=201-201*(-11)/11=402, a quarter turn, which the last line scales to toFixed(64).
		// The +1 keeps both divisors nonzero when dy is 0.
		int dist = Screen.abs(dy) + 1;
		int angle;
		if (dx >= 0) {
			angle = 603 / 3 - 201 * (dx - dist) / (dx + dist);
		} else {
			angle = 603 - 201 * (dx + dist) / (dist - dx);
		}
		if (dy < 0) {
			angle = -angle;
		}
		// Rescales 804 units to toFixed(128) per half turn, then masks to one turn of
		// toFixed(256), which also folds negative angles from dy<0 back into range.
		return angle * Screen.toFixed(0x80) / 804 & Screen.toFixed(0x100) - 1;
	}

	private static void drawMarkers() {
		int count = useAllMarkers ? 96 : markerCount;
		for (int j = 0; j < count; ++j) {
			// markerPoints holds interleaved x,y pairs, and j advances twice per pass. count is a
			// number of shorts, not points, so all markers means 48 points. markerCount must be
			// even.
			short x = markerPoints[j++];
			short y = markerPoints[j];
			Screen.graphics.setColor(0);
			// Points are in world pixels. Subtracting the scroll gives screen space, and the 4x4
			// square is centred on the point.
			Screen.graphics.fillRect(x - 2 - TileMap.scrollX(0), y - 2 - TileMap.scrollY(0), 4, 4);
		}
	}

	public static int normalizeType(int t) {
		// Folds types 2 and 3 into 1, and 5 into 4, so they share one unitStock slot.
		if (t == 2 || t == 3) {
			t = 1;
		}
		if (t == 5) {
			t = 4;
		}
		return t;
	}

	private void updateState2() {
		if (Game.inCutscene || Game.missionEnded) {
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			return;
		}
		if ((flags & 0x400) == 0x400 || dead || (getPose(this) == 28 && mode != 3)) {
			idle();
			return;
		}
		if (getPose(this) == 5) {
			holdPosition();
			return;
		}
		if (mode != 5) {
			this.auxB = -1;
			Unit.canAttack = false;
			Unit.attackBlocked = false;
		}
		if (Game.scripted) {
			updateAnimation();
			return;
		}
		updateRecovery();
		if (Game.activeDialog != -1 || Game.inputLocked || (Game.scriptId >= 0 && (Game.scriptStep == 0x14 || Game.scriptStep == 0x4A))) {
			syncCamera();
			return;
		}
		// While possessing (mode 6), Game.player is the vehicle and must not be taken back.
		if (mode != 6 && Game.player != this) {
			setAction(0);
			Game.player = this;
		}
		// Keys 17 and 19 switch state via cycleState. That is skipped in mode 3 and in the listed
		// script steps.
		if (!Screen.isKeyDown(17) && !Screen.isKeyDown(19) || mode == 3
				|| Game.scriptId != -1 && (Game.scriptStep == 0x1B || Game.scriptStep == 0x3A || Game.scriptStep == 0x25)) {
			if (Game.scriptId >= 0 && (Game.scriptStep == 41 || Game.scriptStep == 1) && this.state[3] >= 3 && this.state[3] < 8) {
				this.target2 = findTarget(this, false);
				if (this.target2 != null && (this.state[3] == 3 || this.state[3] == 5)) {
					Unit.secondTarget = findTarget(this, true);
				}
			}
			this.state[2] = -1;
			this.speed = 0;
			if (mode == 0) {
				decideAction();
				return;
			}
			if (mode == 1) {
				tickSlide();
				return;
			}
			if (mode == 2) {
				tickClimb();
				return;
			}
			if (mode == 3) {
				tickJump();
				return;
			}
			if (mode == 4) {
				handleMovement();
				return;
			}
			if (mode == 5) {
				updateMovement2();
				return;
			}
			if (mode == 11) {
				updateTargeting();
				return;
			}
			if (mode == 6) {
				return;
			}
			if (mode == 7) {
				updateMelee();
				syncCamera();
				return;
			}
			if (mode == 8 || mode == 9) {
				updateCursorAim();
				return;
			}
			if (mode == 10) {
				if (!Game.menuLocked) {
					Game.updateMenu();
					if (Screen.isKeyDown(11) || Screen.isKeyDown(5)) {
						if (Game.scriptId != -1 && Game.scriptStep == 0x25) {
							Game.cancelScript();
							return;
						}
						--Game.actionsLeft;
						dispatchEvent(4, Game.eventArg);
						Game.setDelay(250);
					}
					if (Game.scriptId == -1 || (Game.scriptStep != 0x1B && Game.scriptStep != 0x3A && Game.scriptStep != 0x25)) {
						if (this.state[3] != 0x0A || Game.unitStock[normalizeType(this.state[3])] <= 0 || Screen.isKeyDown(6)) {
							if (Game.scriptId < 0 || Game.requiredType == 0 || (Game.scriptStep != 0x29 && Game.scriptStep != 1 && Game.scriptStep != 0x3B)
									|| this.state[3] != Game.requiredType - 1) {
								if (Game.unitStock[normalizeType(this.state[3])] <= 0) {
									cycleState();
								}
							}
							this.setAction(0);
						}
					}
				} else if (Game.scriptId != -1 && Game.scriptStep == 0x3A) {
					Game.updateMenu();
				}
				return;
			}
			return;
		}
		cycleState();
		if (mode != 6 && mode != 5 && mode != 4) {
			this.setAction(0);
		}
	}

	private void idle() {
		if (getPose(this) == 0x1C && this.idleTicks2 >= 0x01F4) {
			this.idleTicks2 = 0;
			setPose(this, 0, this.state[1], -1);
		}
		Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
		Game.updateView();
	}

	private void holdPosition() {
		if (this.sprite.isFinished()) {
			isBusy = false;
			if (lastTile == 2 || lastTile == 3) {
				lastTile = 0;
			}
			setAction(lastTile);
			locateSegment();
		}
		Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
		Game.updateView();
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}

	private void updateAnimation() {
		if (mode != 0 && mode != 6) {
			setAction(0);
			setPose(this, 0, this.state[1], -1);
		}
		if (this.state[2] >= 0) {
			if (this.state[16] >= 0 && this.state[16] < Game.scripts[this.state[2]].length) {
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 5) {
					velX = DIR_OFFSETS[this.state[1] * 4 * 2] * (this.speed / Game.speedDivisor);
					velY = DIR_OFFSETS[this.state[1] * 4 * 2 + 1] * (this.speed / Game.speedDivisor);
					setPose(this, 0xA7, this.state[1], -1);
				}
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 3
						|| Game.scripts[this.state[2]][this.state[16] + 0] == 4) {
					setPose(this, 0xA6, this.state[1], -1);
				}
				if (Game.scripts[this.state[2]][this.state[16] + 0] == 2) {
					this.state[1] = (byte) (Game.scripts[this.state[2]][this.state[16] + 1] / 4);
					setPose(this, 0, this.state[1], -1);
					advanceAnimFrame();
				}
			}
			updateNpcAction();
		} else {
			setPose(this, 0, this.state[1], -1);
		}
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}

	private void updateCursorAim() {
		updateInput();
		if (!this.dead) {
			turnToward(Unit.cursor.posX, Unit.cursor.posY);
			if (mode == 9) {
				setPose(this, 0, this.state[1], -1);
			} else {
				setAttackPriority();
			}
		}
		syncCamera();
	}

	public final void setAction(int newMode) {
		// Reentering the current mode is ignored, so none of the resets below run.
		if (newMode == mode) {
			return;
		}
		if (mode == 11 && newMode != 11 && newMode != 6) {
			cooldownCounter = 0;
		}
		if (Game.isMenuDisabled() && newMode == 10) {
			return;
		}
		this.sprite.setFrame(0);
		// lastTile holds the previous mode. It is written even when a case below returns early and
		// leaves mode unchanged, as cases 5, 6, 11 and default can.
		lastTile = mode;
		Game.selecting = false;
		Game.hudVisible = true;
		Game.hudTimer = 500;
		Game.hudDirection = -1;
		switch (newMode) {
		case 0:
			finishAction();
			break;
		case 1:
			break;
		case 2:
			prepareMove();
			break;
		case 3:
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			break;
		case 4:
			Game.cameraSpeed = 0x08;
			break;
		case 5:
			if (this.state[3] == 0) {
				return;
			}
			this.auxC = -1;
			if (lastTile == 4) {
				moveToward(0);
			}
			break;
		case 6:
			this.target2 = this.owner;
			if (this.target2 == null || (this.target2.state[0] != 2 && this.target2.state[0] != 3)) {
				return;
			}
			beginPossess();
			break;
		case 7:
			resetStatus();
			break;
		case 8:
		case 9:
			placeCursorAtPlayer();
			this.exiting = false;
			break;
		case 10:
			showMenu();
			break;
		case 11:
			if (lastTile == 0x04 || lastTile == 0x05) {
				Game.cameraSpeed = 0x08;
				Game.following = false;
				Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			}
			startLockOn();
			// Mode 11 returns before mode is assigned here.
			return;
		default:
			return;
		}
		// Leaving mode 10 always closes the menu.
		if (mode == 10 && mode != newMode) {
			Game.closeMenu();
		}
		// Returning to mode 0 from modes 4 or 5 keeps the current pose.
		if (newMode != 0 || (lastTile != 4 && lastTile != 5)) {
			setPose(this, this.actionParam, this.state[1], this.actionArg);
		}
		mode = newMode;
	}

	private void finishAction() {
		int facing;
		this.target = null;
		if (lastTile == 4 || lastTile == 5) {
			Game.following = false;
			Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
			Game.setCameraTarget(this.posX, this.posY);
			Game.snapCamera();
		} else if (lastTile == 6) {
			// Turns the 4-step facing into the opposite 16-step direction. For example, facing 1
			// gives 4+8=12.
			facing = this.state[1] * 4;
			facing += 8;
			facing &= 0xF;
			if (this.target2 == null || this.target2.stats[0] <= 0) {
				Game.cameraSpeed = 0x08;
				Game.focusCamera(Screen.fromFixed(this.posX), Screen.fromFixed(this.posY), 0, 0);
				Game.ejectState = 1;
			} else {
				Game.cameraSpeed = 0x08;
				if (!Game.missionEnded && !this.dead) {
					this.moveToward(facing);
				}
				// Clears flag bits 0x2004 on the vehicle being left.
				this.target2.flags &= 0xFFFFDFFB;
			}
			this.state[1] &= 3;
			this.target2 = null;
		}
		if (Game.driver == this) {
			Game.player = this;
			// A 16-step facing left over from the vehicle is reduced back to 4 steps.
			if (this.state[1] >= 4) {
				this.state[1] = (byte) (this.state[1] / 4);
			}
		}
		if ((Screen.frameCount & 1) == 0) {
		}
		this.actionParam = 0;
		this.state[1] &= 3;
		this.actionArg = -1;
	}

	private void beginPossess() {
		mode = 6;
		Unit.activeUnit = this.target2;
		// The driver must be taken from Game.player before Game.player is switched to the vehicle.
		Game.driver = Game.player;
		Game.player = Unit.activeUnit;
		Unit.activeControlled = Unit.activeUnit;
		Game.cameraSpeed = 1;
		Game.setCameraTarget(Unit.activeUnit.posX, Unit.activeUnit.posY);
		Game.snapCamera();
		Screen.resetKeys();
		Game.hudVisible = false;
		Game.inVehicle = true;
		Game.hudTimer = 500;
		Game.hudDirection = 1;
		Game.playSound(Game.engineSound);
		if (Game.scriptId >= 0) {
			for (Unit u = Unit.firstUnit; u != null; u = u.next) {
				if (u.state[6] != 3) {
					continue;
				}
				u.setAction((byte) 2, this.target2);
			}
		}
		Unit.activeUnit.idleTicks = 0;
		Unit.activeUnit.freezeTicks = 0;
		// The vehicle is set to type 4 only while stock remains and any script requirement allows
		// it.
		if (Game.unitStock[4] > 0 && (Game.scriptId == -1 || Game.requiredType == 0 || this.state[3] == 4)) {
			Unit.activeUnit.state[3] = 4;
		}
	}

	private void showMenu() {
		Game.menuOpen = true;
		Game.openMenu((Screen.screenWidth() - 48) / 2, (Screen.screenHeight() - 48) / 2, 100, 100, Game.unitText(this.state[3], 5),
				Game.unitText(this.state[3], 4));
	}

	private void refresh() {
		setPose(this, this.actionParam, this.state[1], this.actionArg);
		if (this == Game.player) {
			syncCamera();
		}
	}

	private void syncCamera() {
		Game.updateView();
		// Sprite coordinates are in screen space: world pixels minus the scroll.
		this.sprite.setPosition(Screen.fromFixed(this.posX) - TileMap.scrollX(0), Screen.fromFixed(this.posY) - TileMap.scrollY(0));
	}




    // 1:向き(0:EAST,1:NORTH,2:WEST,3:SOUTH)




    // リンクリスト次要素


    // リンクリスト先頭要素
















    static int[] gradient = new int[2];



    public int moveCount;







    public static boolean diagonalLock = false;


    // 4要素ずつ: x, y, 時刻, 向き(0/4)


    /**
     * -1 means no turn chosen; otherwise it holds an even turn code from 0 to 14.
     */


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
        trackTarget(Game.hero);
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
        if (unit.sprite.frame == -1 || unit.sprite.frameIndex == -1) {
            return;
        }
        int frame = drawContext.getFrame(unit.sprite.frame, unit.sprite.frameIndex);
        int[] frameOffsets = Game.footPoint(unit.spriteId, frame);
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
                if (unit == Game.hero && (Game.cellType(0, Util.toCell(unit.posX), Util.toCell(unit.posY)) == 3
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
                if (unit == Game.hero && Game.widths[0] != 0 && Game.widths[1] != 0 && !Game.isBusy()) {
                    Game.sprites[61].setVariant(0);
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
            // right; facing east with choice 14 gives 14 - 0 > 4, so 51.
            if (lastMenuChoice - base > 4) {
                actionParam = 51;
            } else if (lastMenuChoice > base || base - lastMenuChoice >= 12) {
                actionParam = 67;
            } else if (lastMenuChoice != base) {
                actionParam = 51;
            }
            actionParam += (state[3] - 1) * 2;
            if (this == Game.hero) {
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
                    ty -= halfH;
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
        if (this == Game.hero) {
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



    static int countA;

    public static int globalOffsetY;





    int elapsed;
    int pendingC;
    int heightOffset;
    int pendingE;
    int pendingF;
    int pendingG;
    int frame;
    int jumpPhase;

    public static int maxVelocity=342;
    public int offsetLimitX;


    /** Re-evaluates the primary target and, when state[3] is 3 or 5, the secondary one.
     *  Idle counters are reset whenever a target changes. */
    private void refreshTargets() {
        Unit previousTarget = this.target2;
        this.target2 = findTarget(this, false);
        if(previousTarget!=this.target2) {
            idleTime=0; // reset target delay counter
            if(this.target2!=null) {
                this.target2.resetDrawOffset();
            }
        }
        if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
            Unit previousSecond=secondTarget;
            // secondTarget is static, so this replaces the second target shared by every Unit, not
            // just this one.
            secondTarget=findTarget(this, true);
            if(previousSecond!=secondTarget) {
                goldCarried=0; // reset second-order idle counter
                if(secondTarget!=null) {
                    secondTarget.resetDrawOffset();
                }
            }
        }
    }

    /** Per-frame movement update */
    private void updateMovement2() {
        // A state[3] of 0 or 8 and above means no movement handling, only action 0.
        if(this.state[3]==0||this.state[3]>=8) {
            setAction(0);
            return;
        }

        this.blockCount=0;
        this.pathStep2=0;
        Game.unitIdle=false;
        int[] scratch=gradient;
        gradient[1]=0;
        scratch[0]=0;

        if(MathUtil.keyPressed(6)) {
            this.target2 = null;
            setAction(11);
            return;
        }

        if(this.actionParam==18){
            reverseDirection();
            return;
        }

        if(MathUtil.keyReleased(11)||MathUtil.keyReleased(5)){
            this.flags&=~0x18; // clear bits 3-4
        }

        // An auxC of -1 means the unit is not in a path mode; 0 and 1 are the modes setPosition
        // chooses.
        if(this.auxC==-1) {
            stepAlong(Game.currentStep);
            setAttackPriority();
            this.actionArg=1;

            if((MathUtil.keyHeld(11)||MathUtil.keyHeld(5))&&!Game.manualControl) {
                if(pursue()) return;
            } else {
                // Check direction keys for movement
                readDirectionKeys(gradient);
                if(gradient[0]==0&&gradient[1]==0) {
                    resetRound();
                } else {
                    if(planAndMove()) return;
                }
                if(MathUtil.keyHeld(11)||MathUtil.keyHeld(5)) {
                    acquireTargets();
                } else {
                    refresh();
                }
            }
        } else {
            // Sub-states while on a path
            switch(this.auxD) {
                case 12:
                    startExit();
                    refresh();
                    break;
                case 13:
                    updateMovement();
                    break;
                case 14:
                    moveAndClamp();
                    break;
                case 0:
                    if(computeMove()) return;
                    break;
            }

            // With neither target left, path mode ends.
            if(this.target2==null&&secondTarget==null) {
                resetMovement();
                return;
            }

            if(this.target2!=null) {
                moveToward(relativeDir(this.target2.posX,this.target2.posY));
            } else {
                Game.followCamera(
                        MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY),
                        gradient[0],gradient[1]);
            }
            syncCamera();
        }

        // Event kinds 41 and 1 skip the range check and the target reset for this frame.
        if(Game.eventIndex>=0&&(Game.eventKind==41||Game.eventKind==1)) return;

        if(this.target2!=null) {
            checkDistance();
        } else {
            setAction(4);
            this.target2 = null;
            this.armor=0;
        }
    }

    /** Check distance to target, drop it if out of range */
    private void checkDistance() {
        this.armor=approxDistanceTo(this.target2);
        // armor holds the approximate distance. Once it exceeds targetRange in fixed point, the
        // target is dropped and the camera goes back to the unit.
        if(this.armor>MathUtil.toFixed(MathUtil.targetRange())) {
            Game.cameraSpeed=8;
            Game.followCamera(MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY),
                    gradient[0],gradient[1]);
            syncCamera();
            setAction(4);
            this.target2=null;
        } else {
            Game.inactivityTicks=0;
        }
    }

    /** Stop following, clear all state */
    private void resetMovement() {
        // idleTime and goldCarried at -1 mark the counters as stopped. They restart from 0 when a
        // target is picked.
        this.idleTime=-1;
        this.goldCarried=-1;
        this.auxC=-1;
        Game.cameraSpeed=8;
        // toFixed(16)/2 is half a 16-pixel tile. Leaving path mode while heading +x (auxB 2)
        // shifts back left; heading -x (auxB 0) shifts right.
        if(this.auxB==2)this.posX-=MathUtil.toFixed(16)/2;
        if(this.auxB==0)this.posX+=MathUtil.toFixed(16)/2;
    }

    /** Check if arrived at destination (inverse bounds check)
     *  Returns true if passed destination (should stop) */
    private boolean atTarget() {
        boolean arrived=false;
        // "Arrived" means level with or past the target along the heading. If a second target
        // exists, passing either one counts.
        switch(this.auxB) {
            case 0:
                if(this.posX<=this.target2.posX||
                        (secondTarget!=null&&this.posX<=secondTarget.posX))
                    arrived=true;
                break;
            case 1:
                if(this.posY>=this.target2.posY||
                        (secondTarget!=null&&this.posY>=secondTarget.posY))
                    arrived=true;
                break;
            case 2:
                if(this.posX>=this.target2.posX||
                        (secondTarget!=null&&this.posX>=secondTarget.posX))
                    arrived=true;
                break;
            case 3:
                if(this.posY<=this.target2.posY||
                        (secondTarget!=null&&this.posY<=secondTarget.posY))
                    arrived=true;
                break;
        }
        if(arrived) {
            this.idleTime=-1;
            this.goldCarried=-1;
            this.auxC=-1;
            Game.cameraSpeed=8;
            if(this.auxB==2)this.posX-=MathUtil.toFixed(16)/2;
            if(this.auxB==0)this.posX+=MathUtil.toFixed(16)/2;
            return true;
        }
        return false;
    }

    /** Movement tick: in a matching action state, acquire targets and face the primary one */
    private void chaseTarget() {
        this.idleTime++;this.goldCarried++;

        // Only re-target if in a relevant action state
        if((this.actionParam!=34+(this.state[3]-1)*2
                &&this.actionParam!=35+(this.state[3]-1)*2
                &&this.actionParam!=66+(this.state[3]-1)*2
                &&this.actionParam!=67+(this.state[3]-1)*2
                &&this.actionParam!=50+(this.state[3]-1)*2
                &&this.actionParam!=51+(this.state[3]-1)*2)
                ||this.actionParam==17) {
            // Reached unless actionParam is one of 34/35, 50/51 or 66/67 shifted by
            // 2*(state[3]-1), or whenever it is 17; for example, state[3]=2 accepts 36, 37, 52,
            // 53, 68 and 69.
            refresh();
            return;
        }

        if(this.target2==null){
            this.target2 = findTarget(this, false);
            this.idleTime=0;
            if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
                secondTarget=findTarget(this, true);
                this.goldCarried=0;
            }
        } else if(secondTarget==null&&
                (this.state[3]==3||this.state[3]==5)) {
            secondTarget=findTarget(this, true);
            this.goldCarried=0;
        }

        if(this.target2!=null) {
            setAttackPriority();
            this.actionArg=1;
            tickAction();
            moveToward(relativeDir(this.target2.posX,this.target2.posY));
            syncCamera();
            return;
        }
        refresh();
    }

    /** Find new target, reset idle counters and leave path mode */
    private void retarget() {
        this.target2 = findTarget(this, false);
        this.idleTime=0;
        if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
            secondTarget=findTarget(this, true);
            this.goldCarried=0;
        }
        this.idleTime=0;
        this.goldCarried=0;
        this.auxC=-1;
        if(this.auxB==2)this.posX-=MathUtil.toFixed(16)/2;
        if(this.auxB==0)this.posX+=MathUtil.toFixed(16)/2;
    }

    /** Refreshes and returns true while the sprite's animation is not done; otherwise stops the idle counters. */
    private boolean stallCheck() {
        this.actionArg=1;
        if(!this.sprite.isAnimationDone()) {
            refresh();
            return true;
        }
        this.idleTime=-1;this.goldCarried=-1;Game.cameraSpeed=8;
        return false;
    }

    private void updateFrame() {
        if(suppressFocus) {
            this.target2 = findTarget(this, false);
            this.idleTime=0;
            if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
                secondTarget=findTarget(this, true);
                this.goldCarried=0;
            }
        }
        suppressFocus=false;
        globalTick=0;
        if(this.auxB!=-1)this.state[1]=(byte)this.auxB;
        // Steps 13 and 14 down by one and 10 and 11 down by two, so 14 reaches 12 over two calls
        // and 11 becomes 9. Any value other than 8, 9 or 12 snaps to 12 (mode 0) or 8.
        if(this.actionParam==13||this.actionParam==14) {
            this.actionParam--;
        } else if(this.actionParam==10||this.actionParam==11) {
            this.actionParam-=2;
        } else if(this.actionParam!=12&&this.actionParam!=8&&
                this.actionParam!=9) {
            this.actionParam=this.auxC==0?12:8;
        }
    }

    // --- Start exit/transition animation ---
    private void startExit() {
        if(this.actionParam==19)return;
        if(this.actionParam==20)return;
        if(!this.sprite.isAnimationDone())return;
        // Altitude is restored from baseHeight only when the heading is +y.
        if(this.auxB==1)this.altitude=this.baseHeight;
        this.auxD=0;
        this.auxC=-1;
        Game.cameraSpeed=8;
        this.actionParam=0;
        // Adding 2 modulo 4 turns the direction around: 0 and 2 swap, and 1 and 3 swap.
        this.state[1]=(byte)((this.state[1]+2)&3);
    }

    // --- Reverse direction ---
    private void reverseDirection() {
        if(this.sprite.isAnimationDone()) {
            // Turn to the opposite direction, then step back moveDx tiles of 16 pixels.
            this.state[1]=(byte)((this.state[1]+2)&3);
            this.posX-=MathUtil.toFixed(this.moveDx*16);
            if(this.moveDy>0)this.posY+=MathUtil.toFixed(16);
            this.altitude=this.baseHeight;
            // -1 marks baseHeight as used until it is set again.
            this.baseHeight=-1;
            refresh();
            setAction(2);
            // auxD 13 makes the next path frame run updateMovement.
            this.auxD=13;
        }
    }

    // --- Follow target ---
    private boolean pursue() {
        lastTargetChoice=30;
        this.idleTime++;
        this.goldCarried++;
        refreshTargets();
        if(this.target2==null||this.target2.stats[0]<=0) {
            setAction(4);
            return true; // caller should return
        }
        tickAction();
        moveToward(relativeDir(this.target2.posX,this.target2.posY));
        syncCamera();
        return false;
    }

    /** Steer by the direction keys. Returns true if a path mode was entered (caller should return). */
    private boolean planAndMove() {
        lastTargetChoice=-1;
        this.actionParam=167;
        this.actionArg=-1;
        moveBy(gradient[0],gradient[1]);
        if(this.auxC!=-1) {
            refresh();
            return true;
        }
        Game.followCamera(MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY),
                gradient[0],gradient[1]);
        if(!suppressFocus)suppressFocus=true;
        return false;
    }

    /** No direction input: re-acquire targets if needed and reset stance */
    private void resetRound() {
        Game.unitIdle=true;
        if(suppressFocus) {
            this.target2 = findTarget(this, false);
            this.idleTime=0;
            if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
                secondTarget=findTarget(this, true);
                this.goldCarried=0;
            }
            Game.cameraSpeed=8;
        }
        if(lastTargetChoice>0) {
            // After directional input ends, pursue's lastTargetChoice of 30 keeps attack priority
            // for up to 30 idle calls. manualControl is forced true only for that call, then
            // restored.
            boolean savedFlag=Game.manualControl;
            Game.manualControl=true;
            setAttackPriority();
            this.actionArg=-1;
            Game.manualControl=savedFlag;
            lastTargetChoice--;
        } else {
            this.actionParam=0;
        }
        this.idleTime=-1;
        this.goldCarried=-1;
        lastMenuChoice=-1;
        suppressFocus=false;
        this.pathCounter=-1;
    }

    /** Acquire missing targets and face the primary one */
    private void acquireTargets() {
        if(this.target2==null){
            this.target2 = findTarget(this, false);
            this.idleTime=0;
            if(this.target2!=null&&(this.state[3]==3||this.state[3]==5)) {
                secondTarget=findTarget(this, true);
                this.goldCarried=0;
            }
        } else if(secondTarget==null&&(this.state[3]==3||this.state[3]==5)) {
            secondTarget=findTarget(this, true);
            this.goldCarried=0;
        }
        if(this.target2!=null) {
            tickAction();
            moveToward(relativeDir(this.target2.posX,this.target2.posY));
        }
    }

    /** Handle direction input while on a path.
     *  Returns true if the caller should stop processing. */
    private boolean computeMove() {
        refreshTargets();
        if(this.target2!=null) {
            if(atTarget()) return true;
        }
        readRawDirectionKeys(gradient);
        if(MathUtil.keyHeld(11)||MathUtil.keyHeld(5)) {
            if(this.target2==null) { retarget(); return true; }
            if(MathUtil.keyPressed(11)||MathUtil.keyPressed(5)) {
                this.idleTime=0;
                this.goldCarried=0;
            }
            if(this.auxC==0||chasing) {
                // Leaning out (over a low wall, or at the edge of a high one) takes the firing
                // pose toward the target, which chaseTarget waits for before it fires.
                if(this.actionParam<34)setAttackPriority();
                chaseTarget();
                return true;
            }
            // Zeroed so applyInput probes the unit's own cell. When not chasing, the input is then
            // aimed at the target along the axis that auxA selects.
            gradient[0]=0;
            gradient[1]=0;
            applyInput(
                    TileMap.indexAt(0, MathUtil.fromFixed(posX)+gradient[0]*8,
                    MathUtil.fromFixed(posY)+gradient[1]*8),
                    gradient[0],gradient[1]);
            if(!chasing) {
                if(auxA==0) {
                    gradient[0]=target2.posX-posX<0?-1:1;
                } else {
                    gradient[1]=target2.posY-posY<0?-1:1;
                }
            }
            this.idleTime=-1;
            this.goldCarried=-1;
        } else {
            if(this.auxC!=0&&chasing&&this.idleTime>0) {
                if(stallCheck()) return true;
            }
        }
        if(this.auxB!=-1)this.state[1]=(byte)this.auxB;
        // No input lets updateFrame settle the pose. Movement sets suppressFocus so the next idle
        // frame re-acquires targets.
        if(gradient[0]==0&&gradient[1]==0) {
            updateFrame();
        } else {
            moveBy(gradient);
            suppressFocus=true;
        }
        if(this.target2!=null) {
            moveToward(relativeDir(this.target2.posX,this.target2.posY));
        } else {
            moveToward(lastMenuChoice);
        }
        refresh();
        return false;
    }

    private void tickJump() {
        startJumpTick();
        Game.afterUnitReset();
    }

    private void tickClimb() {
        updateMovement();
        Game.afterUnitReset();
    }

    /** Reset pose and restart movement */
    private void tickSlide() {
        advanceMove();
        this.actionParam=1;
        this.actionArg=-1;
        refresh();
    }

    /** Tries to step from cell dir onto a raised tile in direction (dx, dy).
     *  Returns true if the unit was placed on it. */
    private boolean canTurnAt(int dir, int dx, int dy) {
        if(dx!=0&&dy!=0)return false;
        if(this.target2==null)return false;
        // Rejects the step when the target lies behind it on either axis, or when it is within 10
        // pixels on an axis and on the side the step goes. Equal positions count as the positive
        // side.
        if((this.target2.posX-this.posX<0?-1:1)==-dx||
                (this.target2.posY-this.posY<0?-1:1)==-dy||
                (MathUtil.abs(MathUtil.fromFixed(this.target2.posY-this.posY))<10&&
                        (this.target2.posY-this.posY<0?-1:1)==dy)||
                (MathUtil.abs(MathUtil.fromFixed(this.target2.posX-this.posX))<10&&
                        (this.target2.posX-this.posX<0?-1:1)==dx))return false;

        int h;
        int tile;
        int value;

        // Determine tile index to check
        if(dx!=0&&dy==0) {
            tile=dir+dx;
            // Masking with ~0xe0 clears bits 5 to 7 and leaves the height. Bit 0x40 is tested on
            // its own as a flag.
            h=(Game.tileAt(0, dir)&~0xe0);
            if(h!=this.altitude)return false;
        } else {
            // Vertical steps probe a fixed row. Upward steps look three rows up; downward steps
            // look two rows up if the tile one row above has bit 0x40, otherwise the unit's own
            // cell.
            if(dy<0)tile=dir-TileMap.columns()*3;
            else if((Game.tileAt(0, dir-TileMap.columns())&0x40)!=0)
                tile=dir-TileMap.columns()*2;
            else
                tile=dir;
        }

        if(tile>=0) {
            h=(value=Game.tileAt(0,tile))&~0xe0;
            // Placement needs a tile at least two height units above the unit and a blockCount of
            // 0.
            if(h-2>=this.altitude&&this.blockCount==0) {
                setPosition(dir, dx, dy, h, tile, value);
                // A flagged tile entered while moving horizontally still moves the unit, but
                // leaves path mode and returns false.
                if((value&0x40)==0x40&&(this.auxB==2||this.auxB==0)) {
                    this.auxB=-1;this.auxC=-1;
                    return false;
                }
                return true;
            }

            // Raised tile one row closer
            if(dy!=0) {
                if(dy<0)tile=dir-TileMap.columns()*2;
                else if((Game.tileAt(0, dir-TileMap.columns())&0x40)!=0)
                    tile=dir-TileMap.columns();
                else
                    tile=dir;

                h=(value=Game.tileAt(0,tile))&~0xe0;
                if(tile>=0&&h-2>=this.altitude&&this.blockCount==0) {
                    setPosition(dir, dx, dy, h, tile, value);
                    if((value&0x40)==0x40&&(this.auxB==2||this.auxB==0)) {
                        this.auxB=-1;this.auxC=-1;
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // --- Place the unit on the tile at cell and choose the climb mode ---
    private void setPosition(int cell, int dx, int dy, int height, int index, int tileValue) {
        int row=cell/TileMap.columns();
        int col=cell-row*TileMap.columns();

        if(dx!=0&&dy==0) {
            // Each tile is 16 pixels, so col*16+7 is the tile's centre column; for col 3 that is
            // 55, shifted by dx*7 to 62 or 48.
            this.posX=MathUtil.toFixed(col*16+8-1);
            this.posY=MathUtil.toFixed(row*16+8-1);
            this.posX+=MathUtil.toFixed(dx*7);
        } else if(dy<0) {
            this.posX=MathUtil.toFixed(col*16+8-1);
            this.posY=MathUtil.toFixed(row*16+8-3);
        } else {
            this.posX=MathUtil.toFixed(col*16+8-1);
            this.posY=MathUtil.toFixed(row*16+16-1);
        }

        // Path mode 0 when the tile is exactly two above altitude. For horizontal steps the tile
        // two rows up (columns<<1) is also checked; any other case gets mode 1.
        if(height-2==this.altitude) {
            this.auxC=0;
        } else if(dx!=0) {
            int h=(tileValue=Game.tileAt(0,cell+dx-(TileMap.columns()<<1)))&~0xe0;
            if(h-2==this.altitude)this.auxC=0;else this.auxC=1;
        } else {
            this.auxC=1;
        }
        this.actionState=4;
    }

    /** Set unit direction and movement pattern */
    private void chooseDirection(int dx, int dy) {
        // auxA is 1 for a horizontal heading and 0 for a vertical one. auxB is 2 for +x, 0 for -x,
        // 1 for +y and 3 for -y; state[1] mirrors it.
        if(dx!=0) {
            this.auxA=1;
            if(dx>0)this.auxB=2;else this.auxB=0;
        } else {
            this.auxA=0;
            if(dy>0)this.auxB=1;else this.auxB=3;
        }

        if(this.auxC==0)this.actionParam=12;
        else this.actionParam=8;

        this.actionArg=-1;
        this.auxD=0;
        this.state[1]=(byte)this.auxB;
        chasing=false;
        MathUtil.resetKeys();
    }

    // --- Move entity in given direction with wall-slide ---
    private void moveBy(int[] offsets) {
        // While the unit is in action state 0 and the input matches globalDirX/globalOffsetY,
        // movement waits until 400 units of frame time have built up.
        if(this.actionState==0) {
            if(offsets[0]==globalDirX&&offsets[1]==globalOffsetY) {
                globalTick+=MathUtil.frameTime;
                if(globalTick<400)return;
            }
            globalTick=0;
        }

        int curX=this.posX;
        int curY=this.posY;

        // On a horizontal heading only vertical input moves the unit, and on a vertical heading
        // only horizontal input does.
        if(this.auxA==1&&offsets[1]!=0) {
            if(tryMoveY(curY))return;
        }

        if(this.auxA==0&&offsets[0]!=0) {
            if(tryMoveX(curX, curY))return;
        }

        applyInput(TileMap.indexAt(0, MathUtil.fromFixed(this.posX)+offsets[0]*8,MathUtil.fromFixed(this.posY)+offsets[1]*8),offsets[0],offsets[1]);

        if(this.actionState==5&&!MathUtil.keyHeld(11)&&!MathUtil.keyHeld(5)) {
            applyTunnelOffset();
        }
    }

    // --- Shift off the tile edge and leave path mode ---
    private void applyTunnelOffset() {
        int side=this.auxB;
        if(this.auxA==1) {
            // Only horizontal headings are shifted: +7 pixels unless the side is 2, then -8.
            this.posX+=side!=2?MathUtil.toFixed(7):-MathUtil.toFixed(8);
        }
        this.auxC=-1;
        Game.cameraSpeed=8;
    }

    // --- X axis movement; restores the position and returns true when blocked ---
    private boolean tryMoveX(int newX, int newY) {
        // gradient is the same array moveBy receives as offsets, so zeroing the vertical part here
        // also makes the later applyInput probe horizontally only.
        gradient[1]=0;

        if(!chasing||(!MathUtil.keyHeld(11)&&!MathUtil.keyHeld(5))) {
            // On path mode 1 the unit moves at half of baseSpeedX per frame time, otherwise at a
            // quarter. The direction comes from gradient[0], not from the saved position
            // arguments.
            if(this.auxC==1)this.posX+=MathUtil.fromFixed(baseSpeedX/2*MathUtil.frameTime)*gradient[0];
            else this.posX+=MathUtil.fromFixed((baseSpeedX>>2)*MathUtil.frameTime)*gradient[0];
        }

        int h;
        int x;
        int hBody;
        int hLeft;
        boolean tileClear;

        x=this.altitude;
        h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX)+8,MathUtil.fromFixed(this.posY)));
        hBody=(Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(newX),MathUtil.fromFixed(newY)))&~0xe0);
        hLeft=h&~0xe0;

        tileClear=(h&0x40)==0x40;
        boolean clearHere=isTileClear();

        if(this.auxB==1) {
            if(gradient[0]<0) {
                this.actionParam=this.auxC==0?14:10;
                h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX)-8,MathUtil.fromFixed(this.posY)));
                tileClear=(h&0x40)==0x40;
                hLeft=h&~0xe0;
            } else {
                this.actionParam=this.auxC==0?13:11;
            }
            if(tileClear&&clearHere)x=hBody;
            else if(tileClear)x=hLeft;
        } else {
            if(gradient[0]>0) {
                this.actionParam=this.auxC==0?14:10;
            } else {
                this.actionParam=this.auxC==0?13:11;
                hLeft=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX)-8,MathUtil.fromFixed(this.posY)))&~0xe0;
            }
        }

        // newX is the position before this step, so a tile two or more above the reference height
        // undoes the move and reports it as blocked.
        if(hLeft>=x+2) {
            this.posX=newX;
            return true;
        }
        return false;
    }

    // --- Y axis movement; restores the position and returns true when blocked ---
    private boolean tryMoveY(int newY) {
        // Zeroes the horizontal part of the shared gradient array, so the later applyInput in
        // moveBy probes vertically only.
        gradient[0]=0;
        this.posY+=MathUtil.fromFixed((baseSpeedY>>1)*MathUtil.frameTime)*gradient[1];

        int h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY)+8))&~0xe0;

        if(this.auxB==0) {
            if(gradient[1]<0) {
                this.actionParam=this.auxC==0?14:11;
                h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY)-8))&~0xe0;
            } else {
                this.actionParam=this.auxC==0?13:10;
            }
        } else {
            if(gradient[1]>0) {
                this.actionParam=this.auxC==0?14:11;
                h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX)-8,MathUtil.fromFixed(this.posY)))&~0xe0;
            } else {
                this.actionParam=this.auxC==0?13:10;
                h=Game.tileAt(0, TileMap.indexAt(0, MathUtil.fromFixed(this.posX)-8,MathUtil.fromFixed(this.posY)-8))&~0xe0;
            }
        }

        // Same rule as tryMoveX: a tile at altitude+2 or higher restores the saved Y and reports a
        // block.
        if(h>=this.altitude+2) {
            this.posY=newY;
            return true;
        }
        return false;
    }

    // Move by velocity toward the rally point and stop once it is reached
    private void moveAndClamp() {
        this.posX+=MathUtil.fromFixed(this.velX*MathUtil.frameTime);
        this.posY+=MathUtil.fromFixed(this.velY*MathUtil.frameTime);
        if(this.target2!=null) {
            moveToward(relativeDir(this.target2.posX,this.target2.posY));
        } else {
            Game.followCamera(
                    MathUtil.fromFixed(this.posX),MathUtil.fromFixed(this.posY),
                    0,0);
        }
        this.sprite.moveTo(
                MathUtil.fromFixed(this.posX)-TileMap.scrollX(0),
                MathUtil.fromFixed(this.posY)-TileMap.scrollY(0));

        // Rally point passed on both axes
        boolean dir_match=((this.posX-this.rallyX<0?-1:1)==(this.velX<0?-1:1)&&
                (this.posY-this.rallyY<0?-1:1)==(this.velY<0?-1:1));
        if(dir_match){
            this.auxD=0;
            if(this.velY!=0&&this.auxC==0){
                // When moving vertically in path mode 0, shift 7 pixels right for auxB 2,
                // otherwise 8 pixels left, as applyTunnelOffset does.
                this.posX+=this.auxB==2?MathUtil.toFixed(7):-MathUtil.toFixed(8);
            }
            this.sprite.moveTo(
                    MathUtil.fromFixed(this.posX)-TileMap.scrollX(0),
                    MathUtil.fromFixed(this.posY)-TileMap.scrollY(0));
            return;
        }

        // Within one step of the rally point on both axes
        if(MathUtil.abs(this.posX-this.rallyX)<=MathUtil.abs(MathUtil.fromFixed(this.velX*MathUtil.frameTime))&&
                MathUtil.abs(this.posY-this.rallyY)<=MathUtil.abs(MathUtil.fromFixed(this.velY*MathUtil.frameTime))){
            if(this.velY!=0&&this.auxC==0){
                this.posX+=this.auxB==2?MathUtil.toFixed(7):-MathUtil.toFixed(8);
            }
            this.auxD=0;
            this.sprite.moveTo(
                    MathUtil.fromFixed(this.posX)-TileMap.scrollX(0),
                    MathUtil.fromFixed(this.posY)-TileMap.scrollY(0));
        }
    }



    // fixed-point X coordinate
    // fixed-point Y coordinate
    // unit image
    public static int globalDirY;
    private static Sprite[] effectPool = new Sprite[32];
    // bit mask of effect pool slots in use
    // remaining shake steps
    // 0: looking for a slope segment, 1: following one
    // vertical offset applied by the current slope
    int        restTicks;                        // slope gradient
    int        baseY;
    int        baseOffset;
    int        anchorX2;
    int        anchorY2;
    // 0: on the ground, 1: jumping, 2: falling
    int      hitPoints2;
    int        aiState2;
    int        fallTimer;


    static int focusY;

    private void applyInput( int cell, int dx, int dy ) {
	int target = cell;
	int tile;
	int height;
	// Only pure vertical input (dx == 0, dy != 0) reaches the first branch and only pure
	// horizontal input reaches the else; diagonal or empty input returns here.
	if( dx == 0 || dy != 0 ) {
	    if( dx != 0 || dy == 0 )
		return;
	    if( auxA != 1 ) {
		if( dy < 0 ) {
		    if( auxB == 1 ) {
			Unit.actionState = 5;
			return;
		    }
		    if( !Util.isKeyDown( 1 ) && Util.isKeyDown( 8 ) )
			return;
		} else if( auxB == 3 )
		    Unit.actionState = 5;
		return;
	    }
	    if( dy < 0 )
		target -= World.rowStride();
	    if( auxB == 2 )
		target++;
	    else
		target--;
	    tile = Game.tileAt( 0, target );
	    height = ( tile & ~0xe0 );
	} else {
	    if( auxA != 0 ) {
		if( dx < 0 ) {
		    if( auxB == 2 ) {
			Unit.actionState = 5;
			// toFixed(16) / 2 shifts the unit by half of 16 units in fixed point.
			posX -= Util.toFixed( 16 ) / 2;
			return;
		    }
		    if( !Util.isKeyDown( 3 ) && Util.isKeyDown( 10 ) )
			return;
		} else if( auxB == 0 ) {
		    Unit.actionState = 5;
		    posX += Util.toFixed( 16 ) / 2;
		    return;
		}
		return;
	    }
	    if( auxB == 3 )
		target += -World.rowStride();
	    tile = Game.tileAt( 0, target );
	    height = ( tile & ~0xe0 );
	}
	boolean edge = ( ( tile & 0x40 ) == 64 );
	if( edge ) {
	    if( auxB == 2 || auxB == 0 )
		edge = true;
	    else
		edge = false;
	}
	// The next cell counts as a wall when it is at least two steps above altitude. The 0x40 flag
	// exempts it only when auxB is 0 or 2.
	if( height - 2 >= altitude
	    && !edge ) {
	    Unit.actionState = 4;
	    if( dx < 0 )
		target--;
	    else if( dx > 0 )
		target++;
	    else if( dy < 0 )
		target -= World.rowStride();
	    else if( dy > 0 )
		target += World.rowStride();
	    tile = Game.tileAt( 0, target );
	    height = ( tile & ~0xe0 );
	    // A second wall beyond the first stops chasing; otherwise chasing restarts in this
	    // direction with the tick reset.
	    if( height - 2 >= altitude ) {
		Unit.chasing = false;
		return;
	    }
	    Unit.chasing = true;
	    Unit.globalDirX = dx;
	    Unit.globalDirY = dy;
	    Unit.globalTick = 0;
	    return;
	}
	// When actionState is 0 the input only switches it to 5; any other state restarts chasing and
	// resets actionState to 0.
	if( Unit.actionState == 0 ) {
	    Unit.actionState = 5;
	    return;
	}
	Unit.chasing = true;
	Unit.actionState
	    = 0;
	Unit.globalDirX = dx;
	Unit.globalDirY = dy;
	Unit.globalTick = 0;
    }

    static void initSprites() {
	for( int i = 0; i < 32; i++ ) {
	    Unit.effectPool[i] = new Sprite();
	    effectPool[i].setImage( Game.images[55] );
	    Unit.effectPool[i].setAnimation( 24, 1 );
	}
	Unit.effectSlotMask = 0;
    }

    static void releaseSprites() {
	for( int i = 0; i < 32; i++ )
	    Unit.effectPool[i] = null;
	Unit.effectSlotMask = 0;
	Util.freeMemory();
    }

    static void drawSprites() {
	for( int i = 0; i < 32; i++ ) {
	    // Only slots whose bit is set in effectSlotMask are updated and drawn.
	    if( ( Unit.effectSlotMask & 1 << i ) != 0 ) {
		int savedX = Unit.effectPool[i].x;
		int savedY = Unit.effectPool[i].y;
		// switch to screen coordinates for the update and the draw, then restore
		Unit.effectPool[i].x
		    = Util.fromFixed( savedX ) - World.viewX( 0 );
		Unit.effectPool[i].y
		    = Util.fromFixed( savedY ) - World.viewY( 0 );
		Unit.effectPool[i].update();
		Unit.effectPool[i].draw( Util.graphics );
		// The pool keeps fixed-point world coordinates between frames, so they are put back after
		// update.
		Unit.effectPool[i].x = savedX;
		Unit.effectPool[i].y = savedY;
	    }
	}
    }

    private static void syncSprite( int slot, Unit unit ) {
	// The position is re-anchored only once the current animation has finished.
	if( effectPool[slot].isFinished() ) {
	    Unit.effectPool[slot].x
		= unit.posX
		  + (  Util.fromFixed( unit.stats[8] / 3 )
		       * Util.cos( Util.fromFixed( unit.heading ) ) );
	    Unit.effectPool[slot].y
		= unit.posY
		  + (  Util.fromFixed( unit.stats[8] / 3 )
		       * Util.sin( Util.fromFixed( unit.heading ) ) );
	    Unit.effectPool[slot].setAnimation( 24, 1 );
	}
    }

    public static byte allocSprite( Unit unit ) {
	for( byte i = 0; i < 32; i++ ) {
	    // The first clear bit wins; -1 means all 32 slots are taken. The pool size matches the 32
	    // bits of the int mask.
	    if( ( Unit.effectSlotMask & 1 << i ) == 0 ) {
		Unit.effectPool[i].x
		    = unit.posX
		      + (  Util.fromFixed( unit.stats[8] / 3 )
			   * Util.cos( Util.fromFixed( unit.heading ) ) );
		Unit.effectPool[i].y
		    = unit.posY
		      + (  Util.fromFixed( unit.stats[8] / 3 )
			   * Util.sin( Util.fromFixed( unit.heading ) ) );
		Unit.effectSlotMask |= 1 << i;
		return i;
	    }
	}
	return -1;
    }

    public static void freeSprite( int i ) {
	// Shift binds tighter than XOR, so this is ~(1 << i) and clears only bit i; for i = 3 the mask
	// is 0xfffffff7.
	Unit.effectSlotMask &= 1 << i ^ 0xffffffff;
    }

    private void updateFrame2() { drawSprite4(); }

    private void updateShake() {
	if( shakeSteps > 0 ) {
	    // The shake range shrinks as the remaining steps count down to zero. With shakeStrengthX 256
	    // and 5 steps left the range is ±3840, about ±15 after the shift by 8.
	    int rangeX = shakeStrengthX * ( shakeSteps + 10 );
	    int rangeY = shakeStrengthY * ( shakeSteps + 10 );
	    int shakeX = Util.randomRange( -rangeX, rangeX );
	    int shakeY = Util.randomRange( -rangeY, rangeY );
	    posX += shakeX >> 8;
	    posY += shakeY >> 8;
	    shakeSteps--;
	}
    }

    private short[] getTileCells() {
	int regionWidth = World.width( 0 ) / World.regionColumns;
	int regionHeight = World.height( 0 ) / World.regionRows;
	int region = (  Util.fromFixed( posX ) / regionWidth
		       + Util.fromFixed( posY ) / regionHeight * World.regionColumns );
	// Regions are indexed row-major. An index outside regionTypes, or missing slope tables, yields
	// null and callers do nothing.
	if( region < 0 || region >= World.regionTypes.length )
	    return null;
	if( Game.slopeTables == null )
	    return null;
	// The low five bits select the table, giving 0 to 31.
	int table = World.regionTypes[region] & 0x1f;
	if( table < 0 || table >= Game.slopeTables.length )
	    return null;
	return Game.slopeTables[table];
    }

    private void beginSegment( int x, int y, int w, int h,
			       int nextX, int nextY, int nextW,
			       int nextH ) {
	idleTicks3 = x;
	blockState = 0;
	// A vertical link (same x) gets a zero gradient, which also avoids dividing by zero.
	if( nextX - x == 0 )
	    restTicks = 0;
	else
	    restTicks
		= Util.toFixed( nextY - y ) / ( nextX - x );
	int cell = World.cellAt( 0, x + w / 2, y + h / 2 );
	int nextCell = World.cellAt( 0, nextX + nextW / 2, nextY + nextH / 2 );
	int height = Game.tileAt( 0, cell ) & ~0xe0;
	int nextHeight = Game.tileAt( 0, nextCell ) & ~0xe0;
	// Speed changes by a third depending on which cell is higher: 90 becomes 120 when the current
	// cell is higher than the linked one, otherwise 60.
	if( height > nextHeight )
	    speed += speed / 3;
	else
	    speed -= speed / 3;
	blockState = Util.fromFixed( ( posX - Util.toFixed( idleTicks3 ) )
			    * restTicks );
    }

    private void findSegment() {
	restTicks = 0;
	short[] cells;
	if( ( cells = getTileCells() ) == null )
	    return;
	int px = Util.fromFixed( posX );
	int py = Util.fromFixed( posY );
	int regionWidth = World.width( 0 ) / World.regionColumns;
	int regionHeight = World.height( 0 ) / World.regionRows;
	int originX = px / regionWidth * regionWidth;
	int originY = py / regionHeight * regionHeight;
	// each segment takes five shorts: x, y, width, height, linked segment
	for( int k = 0; k < cells.length; k += 5 ) {
	    int x = cells[k + 0] + originX;
	    int y = cells[k + 1] + originY;
	    int w = cells[k + 2];
	    int h = cells[k + 3];
	    int right = w + x;
	    int bottom = h + y;
	    if( px >= x && px < right && py >= y
		&& py < bottom ) {
		moveState = 1;
		// The link field is a segment number, so it is multiplied by five to reach that segment's
		// shorts.
		int link = cells[k + 4] * 5;
		int nextX = cells[link + 0] + originX;
		int nextY = cells[link + 1] + originY;
		int nextW = cells[link + 2];
		int nextH = cells[link + 3];
		int nextRight = nextW + nextX;
		int nextBottom = nextH + nextY;
		if( x > nextX ) {
		    boundsX0 = nextX;
		    attackTicks = right;
		} else {
		    boundsX0 = x;
		    attackTicks = nextRight;
		}
		if( y > nextY ) {
		    boundsY0 = nextY;
		    boundsY1 = bottom;
		} else {
		    boundsY0 = y;
		    boundsY1 = nextBottom;
		}
		beginSegment( x, y, w, h,
			      nextX, nextY, nextW, nextH );
		break;
	    }
	}
    }

    private int adjustFacing( int facing ) {
	int result = facing & 0xf;
	// On a sloped segment the facing turns back one step and wraps within 0 to 15, so 0 becomes
	// 15.
	if( moveState != 0 && restTicks != 0 )
	    result = result - 1 & 0xf;
	return result;
    }

    private void followSegment() {
	int px = Util.fromFixed( posX );
	int py = Util.fromFixed( posY );
	if( px >= boundsX0 && px < attackTicks && py >= boundsY0
	    && py < boundsY1 ) {
	    // The previous slope offset is removed before the new one is added, so posY never
	    // accumulates offsets across ticks.
	    posY -= blockState;
	    blockState
		= Util.fromFixed( ( posX - Util.toFixed( idleTicks3 ) )
			 * restTicks );
	    posY += blockState;
	} else
	    moveState = 0;
    }

    private void updateMovement3() {
	if( dead2 )
	    return;
	if( Game.slopeTables == null )
	    return;
	switch (this.moveState) {
	case 0: {
	    findSegment();
	    break;
	}
	case 1: {
	    followSegment();
	    break;
	}
	}
    }

    private void stepMovement() {
	updateMovement3();
    }

    private void locateSegment() {
	short[] cells;
	if( ( cells = getTileCells() ) == null )
	    return;
	int px = Util.fromFixed( posX );
	int py = Util.fromFixed( posY );
	int regionWidth = World.width( 0 ) / World.regionColumns;
	int regionHeight = World.height( 0 ) / World.regionRows;
	int originX = px / regionWidth * regionWidth;
	int originY = py / regionHeight * regionHeight;
	for( int k = 0; k < cells.length; k += 5 ) {
	    int x = cells[k + 0] + originX;
	    int y = cells[k + 1] + originY;
	    int w = cells[k + 2];
	    int h = cells[k + 3];
	    int right = w + x;
	    int bottom = h + y;
	    int link = cells[k + 4] * 5;
	    int nextX = cells[link + 0] + originX;
	    int nextY = cells[link + 1] + originY;
	    int nextW = cells[link + 2];
	    int nextH = cells[link + 3];
	    int nextRight = nextW + nextX;
	    int nextBottom = nextH + nextY;
	    if( x > nextX ) {
		boundsX0 = nextX;
		attackTicks = right;
	    } else {
		boundsX0 = x;
		attackTicks = nextRight;
	    }
	    if( y > nextY ) {
		boundsY0 = nextY;
		boundsY1 = bottom;
	    } else {
		boundsY0 = y;
		boundsY1 = nextBottom;
	    }
	    // Unlike findSegment, this matches on the box spanning the segment and its linked segment,
	    // not on the segment alone.
	    if( px >= boundsX0 && px < attackTicks
		&& py >= boundsY0 && py < boundsY1 ) {
		beginSegment( x, y, w, h, nextX,
			      nextY, nextW, nextH );
		moveState = 1;
		break;
	    }
	}
    }

    // waypoint data holds seven ints per point
    public static int waypointX( int path, int point ) {
	return Util.toFixed( Game.nodes[path][point * 7 + 0] );
    }

    public static int waypointY( int path, int point ) {
	return Util.toFixed( Game.nodes[path][point * 7 + 1] );
    }

    private boolean hasReachedTarget() {
	if( Game.raceMode ) {
	    // A battle route of -1, or a position past the route's end, counts as out of range. Route
	    // entries are pairs of point and path.
	    if( state[2] == -1
		|| state[16] >= (Game.battlePoints[state[2]]
					    .length) )
		return true;
	    byte point = (Game.battlePoints[state[2]]
		      [state[16] + 0]);
	    byte path
		= (Game.battlePoints[state[2]]
		   [state[16] + 1]);
	    // The unit must overlap a 160 by 160 box centred on the waypoint.
	    int left = waypointX( path, point ) - Util.toFixed( 80 );
	    int top = waypointY( path, point ) - Util.toFixed( 80 );
	    return overlapsRect( left, top, (left
						+ Util.toFixed( 160 )), (top
								  + Util.toFixed( 160 )) );
	}
	if( state[15] == -1 )
	    return true;
	// Game.zoom must be nonzero. With zoom 2 the margin is 200.
	int margin = 400 / Game.zoom * 16 / 16;
	// The + binds before both &s, so this is ((state[15] + 1) & 0xf) & ~3. Facings 15, 0, 1, 2
	// give case 0, 3 to 6 give 4, 7 to 10 give 8, and 11 to 14 give 12.
	switch (this.state[15] + 1 & 0xf & 0xfffffffc) {
	case 0:
	    if( posX > targetX - margin )
		return true;
	    break;
	case 4:
	    if( posY < targetY + margin )
		return true;
	    break;
	case 8:
	    if( posX < targetX + margin )
		return true;
	    break;
	case 12:
	    if( posY > targetY - margin )
		return true;
	    break;
	}
	return false;
    }

    public static int placementX( int path, int point, int side, int size,
			    int lane ) {
	int x = waypointX( path, point );
	// Ints 2 and 3 of a waypoint pack a width in the low half and a height in the high half. The
	// larger of the two sets how far the side placement is pushed out.
	int width1 = Util.fromShort( (short) (Game.nodes[path][point * 7 + 2] & 0xffff) );
	int width2 = Util.fromShort( (short) (Game.nodes[path][point * 7 + 3] & 0xffff) );
	int edge;
	int widest;
	if( width1 > width2 )
	    widest = width1;
	else
	    widest = width2;
	switch( side ) {
	case 0:
	    edge = x + Util.toFixed( size >> 1 );
	    edge += Util.toFixed( Game.cellSize * widest / 2 );
	    x = edge + Util.toFixed( 16 );
	    break;
	case 1:
	    // The lane offset is (lane - 1) cells plus half a cell: with cellSize 16, lane 1 gives 8
	    // and lane 3 gives 40.
	    int back = Util.toFixed( ( ( lane - 1 ) * Game.cellSize
				 + Game.cellSize / 2 ) );
	    x -= back;
	    break;
	case 2:
	    edge = x - Util.toFixed( size >> 1 );
	    edge -= Util.toFixed( Game.cellSize * widest / 2 );
	    x = edge - Util.toFixed( 16 );
	    break;
	case 3:
	    int forward = Util.toFixed( ( ( lane - 1 ) * Game.cellSize
				 + Game.cellSize / 2 ) );
	    x += forward;
	    break;
	}
	return x;
    }

    public static int placementY( int path, int point, int side, int size,
			 int lane ) {
	int y = waypointY( path, point );
	int height1 = Util.fromShort( (short) (Game.nodes[path][point * 7 + 2] >> 16) );
	int height2 = Util.fromShort( (short) (Game.nodes[path][point * 7 + 3] >> 16) );
	int edge;
	int tallest;
	if( height1 > height2 )
	    tallest = height1;
	else
	    tallest = height2;
	switch( side ) {
	case 0:
	    int back = Util.toFixed( ( ( lane - 1 ) * Game.cellSize
				  + Game.cellSize / 2 ) );
	    y -= back;
	    break;
	case 1:
	    edge = y - Util.toFixed( size >> 1 );
	    edge -= Util.toFixed( Game.cellSize * tallest / 2 );
	    y = edge - Util.toFixed( 16 );
	    break;
	case 2:
	    int forward = Util.toFixed( ( ( lane - 1 ) * Game.cellSize
				  + Game.cellSize / 2 ) );
	    y += forward;
	    break;
	case 3:
	    edge = y + Util.toFixed( size >> 1 );
	    edge += Util.toFixed( Game.cellSize * tallest / 2 );
	    y = edge + Util.toFixed( 16 );
	    break;
	}
	return y;
    }

    public static short neighbourIndex( int path, int point, int side ) {
	short link = 0;
	// Sides 0 and 1 read the high and low halves of int 5, sides 2 and 3 those of int 6; any other
	// side gives 0.
	switch( side ) {
	case 0:
	    link = (short) (Game.nodes[path][point * 7 + 5] >>> 16);
	    break;
	case 1:
	    link = (short) (Game.nodes[path][point * 7 + 5] & 0xffff);
	    break;
	case 2:
	    link = (short) (Game.nodes[path][point * 7 + 6] >>> 16);
	    break;
	case 3:
	    link = (short) (Game.nodes[path][point * 7 + 6] & 0xffff);
	    break;
	}
	if( link == 65535 )
	    link = -1;
	return link;
    }

    public final void setTarget( int path, int point, int side,
				 int lane ) {
	// A positive lane is replaced by a random lane from 1 upward, while zero or negative lanes are
	// used unchanged.
	if( lane > 0 )
	    lane = Util.randomRange( 1, lane + 1 );
	int offsetX = 0;
	int offsetY = 0;
	// Keeping the same facing clears the anchor to -1 and sets state[3] to 0.
	if( state[1] == state[15] ) {
	    anchorX = -1;
	    anchorY = -1;
	    state[3] = (byte) 0;
	} else {
	    int originX;
	    int originY;
	    // A negative path and point select a Game point by their negated values. Such targets
	    // leave state[4] and state[5] untouched.
	    if( path >= 0 && point >= 0 ) {
		originX = waypointX( path, point );
		originY = waypointY( path, point );
	    } else {
		originX = Game.pointX( -path, -point );
		originY = Game.pointY( -path, -point );
	    }
	    int lastQuarter = state[15] >> 2;
	    // state[1] >> 2 picks one of four quarters of the 16 facings. state[3] becomes -1 when the
	    // previous quarter is the one checked in that case, and 1 otherwise.
	    switch (this.state[1] >> 2) {
	    case 0:
		if( lastQuarter == 3 ) {
		    anchorX = ((originX
				- Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ))
			       - stats[4] / 2);
		    state[3] = -1;
		} else {
		    anchorX = (originX
			       + Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ));
		    anchorX -= stats[4] / 2;
		    state[3] = (byte) 1;
		}
		anchorY = originY;
		break;
	    case 1:
		anchorX = originX;
		if( lastQuarter == 0 ) {
		    anchorY = ((originY
				+ Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ))
			       + stats[5] / 2);
		    state[3] = -1;
		} else {
		    anchorY = (originY
			       - Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ));
		    anchorY += stats[5] / 3;
		    state[3] = (byte) 1;
		}
		break;
	    case 2:
		if( lastQuarter == 1 ) {
		    anchorX = ((originX
				+ Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ))
			       + stats[4] / 2);
		    state[3] = -1;
		} else {
		    anchorX = (originX
			       - Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ));
		    anchorX += stats[4] / 3;
		    state[3] = (byte) 1;
		}
		anchorY = originY;
		break;
	    case 3:
		anchorX = originX;
		if( lastQuarter == 2 ) {
		    anchorY = ((originY
				- Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ))
			       - stats[5] / 2);
		    state[3] = -1;
		} else {
		    anchorY = (originY
			       + Util.toFixed( (lane - 1) * Game.cellSize + Game.cellSize / 2 ));
		    anchorY -= stats[5] / 3;
		    state[3] = (byte) 1;
		}
		break;
	    }
	}
	if( path >= 0 && point >= 0 ) {
	    targetX = placementX( path, point, side,
			    Util.fromFixed( stats[4] ), lane );
	    targetY = placementY( path, point, side,
			 Util.fromFixed( stats[5] ), lane );
	    state[4] = (byte)point;
	    state[5] = (byte)path;
	} else {
	    targetX = Game.pointX( -path, -point );
	    targetY = Game.pointY( -path, -point );
	}
    }

    public final void placeAt( int path, int point, int side,
			       int lane ) {
	posX = path < 0 || point < 0 ? Game.pointX( -path, -point ) : placementX( path, point, side,
		     Util.fromFixed( stats[4] ), lane );
	posY = path < 0 || point < 0 ? Game.pointY( -path, -point ) : placementY( path, point, side,
		  Util.fromFixed( stats[5] ), lane );
	// Altitude uses the same height encoding as the tile checks: the tile value with bits 5 to 7
	// cleared.
	altitude = (Game.tileAt( 0, World.cellAt( 0, Util.fromFixed( posX ),
				   Util.fromFixed( posY ) ) )
		    & ~0xe0);
    }

    private boolean tryLeap( int cell, int height ) {
	if( dead2 )
	    return false;
	if( speed <= 0 )
	    return false;
	int tile
	    = Game.tileAt( 0, World.cellAt( 0,
			     Util.fromFixed( posX ),
			     Util.fromFixed( posY ) ) );
	if( ( (tile & 0x40) != 0 )
	    && isTileClear() )
	    return false;
	int step = 0;
	if( state[1] > 9
	    && state[1] < 15 ) {
	    for( step = 0; step <= maxTurnSteps; step++ ) {
		int stepHeight = Game.tileAt( 0,
						cell + step * (World.cellsPerRegion(0) * World.regionColumns));
		stepHeight &= ~0xe0;
		// Clearing 0xe0 keeps the sign bit, so a negative tile value stays negative and cancels
		// the leap.
		if( stepHeight < 0 )
		    return false;
		if( step < maxTurnSteps ) {
		    if( stepHeight < height ) {
			startJump( step + 6 );
			return true;
		    }
		    if( stepHeight != 15 )
			return false;
		} else if( stepHeight >= height )
		    return false;
	    }
	    leapDefault();
	    return true;
	}
	if( speed < accelTimes[maxStep][3] )
	    return false;
	int dx = Unit.flashTimer2 - Util.fromFixed( posX );
	int dy = Unit.focusY - Util.fromFixed( posY );
	// Pushes the probe 8 units further out along each nonzero axis: dx 5 becomes 13, -3 becomes
	// -11, and 0 stays 0.
	dx += 8 * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
	dy += 8 * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
	int landing
	    = Game.tileAt( 0,
					 World.cellAt( (0), (Util.fromFixed( posX ) + dx),
						(Util.fromFixed( posY ) + dy)));
	landing &= ~0xe0;
	// The landing cell must be more than two height steps below the current one.
	if( landing < height - 2 && landing >= 0 ) {
	    leapDefault();
	    return true;
	}
	return false;
    }

    private void leapDefault() { startJump( -1 ); }

    // distance of -1 derives the jump force from the current speed
    private void startJump( int distance ) {
	// A jump or fall already in progress ignores new requests.
	if( jumpPhase != 0 )
	    return;
	if( speed < accelTimes[maxStep][2] )
	    speed
		= accelTimes[maxStep][2];
	int force = ( speed * 192
		       / speedTable[6][6] );
	if( force < 48 )
	    force = 48;
	// An explicit distance replaces the speed-derived force, so startJump(8) from tryLeap gives
	// 128 whatever the speed.
	if( distance != -1 )
	    force = distance * 16;
	int angle = quantizeHeadingByte( state[1] );
	int vx = (Util.fromFixed( force * Util.cos( angle ) ));
	int vy = (Util.fromFixed( force * Util.sin( angle ) ));
	// Only here is vy tripled. A negative result is pushed to at least maxVelocity in size, so
	// -100 becomes -300 and then -342, while a positive vy is left as is.
	if( angle > 128 ) {
	    vy *= 3;
	    if( vy > -maxVelocity && vy < 0 )
		vy = -maxVelocity;
	}
	baseY = posY;
	baseOffset = 0;
	anchorX2 = posX;
	anchorY2 = posY;
	pendingB = vx;
	pendingC = vy;
	heightOffset = -altitude * 16;
	stepX = vx / 3;
	stepY = vy / 3;
	elapsed = 0;
	pendingF = 0;
	pendingG = Util.toFixed( 160 );
	frame = sprite.frame & 0xf;
	jumpPhase = 1;
    }

    private void startFall() {
	if( Game.activeEffect != -1
	    && Game.effectType == 62
	    && this == Game.player )
	    Game.missionScore += 5;
	baseY = posY;
	// Uses the same scale of 16 per height step that startJump stores in heightOffset.
	baseOffset = altitude * 16;
	jumpPhase = 2;
    }



  public static final int[] ANIM_STEP = new int[] { 34, 96, 0, 0, 3 };
  // A second name for state.
  final byte[] attrs = state;
  static Unit listHead;
  public int unitGroup;
  public int unitId;
  public int tempCurrI;
  public int degRoll;
  public int[] tempModX;
  public int testedNumOptions;
  public int tempCurrIte;
  public static Unit tempAttackU;
  public int currentOption;
  public static int maxSpeedMod = 0;
  static int[] tempVec = new int[3];
  public static int MA_tempModX;
  public static boolean trackingOn = false;
  public static boolean lockedOn = false;
  boolean stopPending;
  int turnStep;
  public int slotIndex = -1;
  public int reloadPenalty;
  static int[] dirSteps = { 1, 0, -1, 0 };
  int time = 0;
  int frameCount = 0;
  int useIdle;
  public int visibleDir;
  int toX;
  int toY;
  int reloading;

  public static int chaseRange = 400;

  int baseAmmo;

  static int cacheStamp;
  static int cacheCount;
  static int lineStepStuff;
  static int lineStepStuff2;


  static int SEPARATION = Engine.mul1KTo(40);





  public static int frameSkip;

  static int timerCounter;
  static int[] OLD_tempIn;
  static int[] OLD_tempOut;

  static {
    rawBuf = new byte[0x6];
    normalTmp = new int[0x2];
    paletteBuf = new int[0x10];
    OLD_tempIn = new int[0x10];
    OLD_tempOut = new int[0x2];
  }

  private void updateMovement5() {

    if ((flags & 0x200000) != 0) {
      decelerate(Engine.unit);
      flags &= ~0x200000;
      return;
    }

    // Facing and speed are reconsidered only after frameCount passes 125.
    if (frameCount > 125) {

      computeFacing();

      if (attrs[15] != attrs[1]) {
        if (attrs[3] > 0) {
          turnRight(false, flags);
        } else {
          turnLeft(false, flags);
        }
        adjustSpeed(true);
      } else {
        adjustSpeed(false);
        updateTurnDir();
      }

      frameCount = 0;
    }

    // The unit has arrived once it is within div1K(stats[8]) of the target point; both sides are
    // compared squared.
    if (distanceSqToPoint(targetX, targetY) < Engine.div1K(stats[8]) * Engine.div1K(stats[8])) {
      if ((attrs[1] & 0x3) == 0) {
        setAction((byte) 0, null);
      }
    }

  }

  private void tryAttack() {

    // An attack happens only when the unit is nearly stopped, with both velocity parts within
    // 2*Engine.unit, and once time reaches 500.
    if (Engine.abs(velX) > 2 * Engine.unit || Engine.abs(velY) > 2 * Engine.unit || time < 500) {
      return;
    }

    // attrs[7] is the previous state saved by setState. Without a script that state is resumed;
    // 6400 is 80 squared.
    if (attrs[2] == -1) {

      if (attrs[7] == 9 && target == null) {
        target = Game.player;
      }

      if (attrs[7] != 9 || target == null || target.attrs[0] != 2) {
        setAction((byte)13, null);
        return;
      }

      if (distanceSqTo(target) >= 6400) {
        setAction(attrs[7], target);
        return;
      }
    } else {
      setAction(attrs[7], null);
      if (attrs[7] != 9 && attrs[7] != 7) {
        return;
      }

    }

    dispatchEvent(2, target);

  }

  private void adjustSpeed(boolean accelerated) {
    // A true argument eases speed to exactly 1000. A false argument only raises it to 2050, or
    // 3300 when attrs[0] is 3, and never lowers it.
    if (accelerated) {
      if (speed > 1000) {
        decelerate(speed - 1000);
      } else if (speed < 1000) {
        accelerate(1000 - speed);
      }
    } else {
      int limit = 2050;
      if (attrs[0] == 3) {
        limit = 3300;
      }
      if (speed < limit) {
        accelerate(limit - speed);
      }
    }
  }

  private void updateTurnDir() {
    // The lateral nudge applies only to directions that are multiples of 4; bit 4 selects whether
    // Y or X is nudged. Within snapDistance the velocity is zeroed instead.
    final int bits = attrs[1] & 0x3;

    if (bits != 0) {
      return;
    }

    if ((attrs[1] & 0x4) == 0) {
      int off = targetY - posY;

      if (Engine.abs(off) <= Config.snapDistance) {
        velY = 0;
        return;
      }
      velY = Config.snapSpeed * (off < 0 ? -1 : 1);

      return;
    }
    int off;
    if (Engine.abs(off = targetX - posX) <= Config.snapDistance) {
      velX = 0;
      return;
    }
    velX = Config.snapSpeed * (off < 0 ? -1 : 1);
  }

  private static int wrapIndex(int index, int amount) {
    // This adds half of amount and then masks, so amount must be a power of two. With 16, index 3
    // becomes 11 (the opposite one) and -1 becomes 7, since the mask also folds negatives into
    // range.
    index += amount / 2;
    return index & (amount - 1);
  }

  private static int crossSign(int x, int y, int dirX, int dirY, int toX, int toY) {
    // This is the sign of the cross product of (dirX, dirY) with the vector from (x+dirX, y+dirY)
    // to (toX, toY). It tells which side of the line through (x, y) along that direction the point
    // lies on, and is zero on the line. Each product is scaled down by 1024 before the
    // subtraction, in a long: a car's velocity times a map distance passes the int range.
    int midX = x + dirX;
    int midY = y + dirY;
    return Engine.multiply(x - midX, toY - midY) - Engine.multiply(y - midY, toX - midX);
  }

  static int computeTurnScore(int x, int y, int dx, int dy, int toX, int toY) {
    // This line starts at (x+dy, y-dx), runs along (-2dy, 2dx) and passes through (x, y), so it is
    // perpendicular to (dx, dy). The sign separates points ahead of the unit from points behind
    // it.
    return crossSign(x + dy, y - dx, -(dy << 1), dx << 1,
                     toX, toY);
  }




  private static int chooseTurnDir(int unitX, int unitY, int dx, int dy, int speed, int toX,
                          int toY, int turnAngle) {
    // This divides by speed, so speed must not be zero. The target is tested against two lines
    // parallel to (dx, dy), shifted sideways by step each way. The result is -1 or 1 when the
    // target lies outside that band on one side or the other, and 0 inside it.
    int step = Engine.mul1KTo(turnAngle >> 1) / speed;
    int hDirX = -Engine.div1K(dy * step);
    int hDirY = Engine.div1K(dx * step);
    int r1 = crossSign(unitX - hDirX, unitY - hDirY, dx, dy, toX, toY);
    if (r1 >= 0) {
      return -1;
    }
    r1 = crossSign(unitX + hDirX, unitY + hDirY, dx, dy, toX, toY);
    if (r1 < 0) {
      return 1;
    }
    return 0;
  }


  private void updateChase() {

    target = Game.player;

    if (Game.chaseMode == 0) {
      setAction((byte) 13, null);
      return;
    }

    int speed = this.speed;

    int ddx = this.velX;
    int ddy = velY;

    if (this.speed == 0) {
      // With no speed, a heading vector is built from the 16-way direction in attrs[1]. This keeps
      // chooseTurnDir from dividing by zero and still gives the turn tests a direction.
      speed = Engine.mul1KTo(1);
      ddx = Engine.mul1KTo(Engine.cos(256 - 16 * attrs[1]));
      ddy = Engine.mul1KTo(Engine.sin(256 - 16 * attrs[1]));

      ddx /= Game.speedDivisor;
      ddy /= Game.speedDivisor;
    }
    // chooseTurnDir's band is turnAngle wide when speed is the length of (ddx, ddy): a velocity
    // is Engine.unit / Game.speedDivisor times its speed long.
    speed = speed * Engine.unit / Game.speedDivisor;

    int maxD = attrs[17];

    // An attrs[17] of -1 reverses the reference direction used for steering.
    if (maxD == -1) {
      ddx = -ddx;
      ddy = -ddy;
    }


    int dist = approxDistanceTo(target);

    // The unit stops when the target is not moving, or holdPosition is set, and the target is
    // within 36000 approxDistanceTo units. stopPending ends the pursuit only once. Steering and
    // the step below still run in this frame.
    if ((target.speed == 0 || target.velX == 0 && target.velY == 0 || Game.holdPosition) && dist / 10 <= 3600) {
      this.speed = 0;
      updateVelocity();
      updateSprite();
      if (stopPending) {
        summonHelper();
        attrs[0] = 3;
        stopPending = false;
      }
    }

    // frameCount throttles re-steering; steerToward resets it.
    if (frameCount > 250) {
      steerToward(ddx, ddy, speed);
    }

    stepAlong(moveDir2);
    updateVelocity();
    // The car's frame follows its new heading (updatePosition is the airborne arc).
    updateSprite();

  }

  private void steerToward(int ddx, int ddy, int speed) {
    if (computeTurnScore(
        posX, posY, ddx, ddy, target.posX, target.posY) <= 0) {
      // On the non-positive side the lead is the target velocity shifted by 8 (x256); in the other
      // branch it is shifted by 2 (x4).
      targetX = target.posX + (target.velX<<8);
      targetY = target.posY + (target.velY<<8);
      final int turnAngle;
      // the reversal depends on the unit's current speed, not on the passed one
      if (attrs[17] == -1 || this.speed < chaseRange) {
        turnAngle = chooseTurnDir(posX, posY, ddx, ddy, speed, targetX,
                                  targetY, Engine.mul1KTo(32));
      } else {
        turnAngle = -chooseTurnDir(posX, posY, ddx, ddy, speed, targetX,
                                   targetY, Engine.mul1KTo(32));
      }
      // Here attrs[1] holds one of 16 directions. The mask wraps 15+1 to 0 and 0-1 to 15, and
      // heading follows as mul1KTo(256 - 16*attrs[1]).
      attrs[1] += turnAngle;
      attrs[1] &= 0xF;
      moveDir2 = -1;
    } else {
      targetX = target.posX + (target.velX<<2);
      targetY = target.posY + (target.velY<<2);
      attrs[1] -= chooseTurnDir(posX, posY, ddx, ddy, speed, targetX,
                                targetY, Engine.mul1KTo(32));
      attrs[1] &= 0xF;
      moveDir2 = 1;
    }
    heading = Engine.mul1KTo(256 - attrs[1] * 16);
    frameCount = 0;
  }


  public static void advanceFlash() {
    flashTimer += Engine.frameTime;
    // The state toggles every 8000 of accumulated frameTime. Resetting to 0 drops any overshoot.
    if (flashTimer >= 8000) {
      flashState = !flashState;
      flashTimer = 0;
    }
  }


  private static void drawEntity(Unit tempP) {

    if (tempP.attrs[0] != 5 || tempP.unitGroup != 5) {
      return;
    }

    final DrawContext cc = Game.spriteSets[tempP.spriteId];

    final int[] cords = Game.anchorPoints(tempP.spriteId, tempP.unitId);

    int deltaX = 0;
    int deltaY = 0;

    boolean flag = flashState;

    // Units 3, 21 and 28 flash in the opposite phase and use frame base 25 instead of 22.
    if (tempP.unitId == 3 || tempP.unitId == 21 || tempP.unitId == 28) {
      flag = !flag;
    }
    for (int i = 4; i < cords.length; i += 2) {

      // The rewrite is stored into the array returned by anchorPoints.
      if (cords[i + 1] == 0x56) {
        cords[i + 1] = -0xAA;
      }

      deltaX = Engine.div1K(tempP.posX) + cords[i];
      deltaY = Engine.div1K(tempP.posY) + cords[i + 1];

      // Flag bit 1 mirrors X and flag bit 2 mirrors Y.
      if ((tempP.flags & 0x1) == 0x1) {
        deltaX = Engine.div1K(tempP.posX) - cords[i];
      }
      if ((tempP.flags & 0x2) == 0x2) {
        deltaY = Engine.div1K(tempP.posY) - cords[i + 1];
      }

      deltaX -= World.viewX(0);
      deltaY -= World.viewY(0);

      int upgrade = 22;

      if (tempP.unitId == 3 || tempP.unitId == 21 || tempP.unitId == 28) {
        upgrade = 25;
      }

      // In the off phase the frame is base+2, switching to base+1 for the last 1000 before the
      // toggle.
      if (!flag) {
        if (flashTimer > 7000) {
          upgrade++;
        }
        else {
          upgrade += 2;
        }
      }

      cc.drawFrame(Engine.graphics, upgrade, deltaX, deltaY, tempP.flags);
    }
  }



  final void advanceAnimFrame() {
    if (attrs[2] == -1) {
      return;
    }

    if (attrs[16] == -1) {
      attrs[16] = 0;
    } else {
      // attrs[2] selects the script and attrs[16] is its byte offset, with -1 meaning not started.
      // The step comes from opcodeLengths for the current opcode, so offsets stay on instruction
      // boundaries only if that table matches the operands read below.
      attrs[16] += Game.opcodeLengths[Game.scripts[attrs[2]][attrs[16] + 0]];
    }

    setAnimLocation();
  }

  final void setAnimLocation() {
    if (attrs[2] == -1) {
      return;
    }

    if (attrs[16] == -1) {
      attrs[16] = 0;
    }

    targetX = -1;
    targetY = -1;

    // Running past the end of the script stops all motion and leaves targetX and targetY at -1.
    if (attrs[16] >= Game.scripts[attrs[2]].length) {
      speed = 0;
      velY = 0;
      velX = 0;
      return;
    }

    byte data = Game.scripts[attrs[2]][attrs[16] + 1];

    switch (Game.scripts[attrs[2]][attrs[16] + 0]) {
      case 15:
      case 12:
        target = Game.findUnit(4, data);
        if (target == null) {
          target = Game.findUnit(-1, data);
        }
        setAction((byte) 9, target);
        break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 20:

        byte swapW;
        int swapH;

        // When both operands are negative, the goal is a tile offset relative to a world object.
        // Otherwise it is the centre of an area; for example, an area width of 40 adds
        // mul1KTo(20).
        if ((swapW = Game.scripts[attrs[2]][attrs[16] + 1 + 1]) < 0 && data < 0) {
          swapH = World.objectLayers[-swapW] & 0x1F;
          targetX = tileOffsetX(swapH, -data) + Engine.mul1KTo(World.objectX(-swapW));
          targetY = tileOffsetY(swapH, -data) + Engine.mul1KTo(World.objectY(
              -swapW));
          attrs[4] = (byte)-data;
          attrs[5] = (byte)swapH;
        }
        else {
          swapH = World.objectLayers[swapW] & 0x1f;
          // An unloaded layer leaves targetX and targetY at -1.
          if (Game.scriptAreas[World.objectLayers[swapW] & 0x1f] == null) {
            return;
          }

          targetX = Game.areaX(swapW, data) + Engine.mul1KTo(Game.areaWidth(swapW, data) / 2);
          targetY = Game.areaY(swapW, data) + Engine.mul1KTo(Game.areaHeight(swapW, data) / 2);
          attrs[4] = data;
          attrs[5] = (byte)swapH;
        }

        turnToward(targetX, targetY);

        if (Game.scripts[attrs[2]][attrs[16] + 0] == 5) {
          setPose(this, 167, attrs[1], -1);
        } else if (Game.scripts[attrs[2]][attrs[16] + 0] == 3 ||
                   Game.scripts[attrs[2]][attrs[16] + 0] == 4) {
          setPose(this, 166, attrs[1], -1);
        } else if (Game.scripts[attrs[2]][attrs[16] + 0] == 20) {
          // Opcode 20 faces the opposite of the four-way direction, so 3 becomes 1.
          setPose(this, 166, (byte)((attrs[1] + 2) & 0x3), -1);
        } else {
          setPose(this, 1, attrs[1], -1);
        }

        break;
      case 21:
        target = Game.findUnit(2, data);
        if (target == null) {
          target = Game.findUnit(-1, data);
        }
        // Here baseCost is the time budget that handleInteract counts down with frameTime.
        baseCost = 10000;
        break;
      case 16:
        final byte direction = Game.scripts[attrs[2]][attrs[16] + 1 + 2];
        final byte offset = Game.scripts[attrs[2]][attrs[16] + 1 + 1];
        setSpeed(0);
        spriteId = 0xE + data;
        sprite.setFrames(Game.spriteSets[spriteId]);
        // data indexes ANIM_STEP, so it must be 0 to 4; it also picks sprite set 0xE + data.
        int sprite1 = offset + Unit.ANIM_STEP[data] * attrs[1];
        sprite.setFrame(0);
        sprite.start(sprite1, direction);
        break;
      case 8:
        // This is the wait length that updateNpcAction counts down; a data value of 3 gives 3000.
        baseCost = data * 1000;
        time = 0;
        setSpeed(0);
        break;
      case 19:
        setAction(data, Game.player);
        canAttack = true;
        // Both paths advance, so consecutive opcode 19 instructions are chained by recursion
        // within this call.
        if (data == 0x9) {
          advanceAnimFrame();
          return;
        }
        advanceAnimFrame();
    }
  }

  private void updateNpcAction() {

    // While the unit is moving, the script is re-evaluated only once time reaches 200.
    if (time < 200 && speed != 0) {
      moveStep();
      return;
    }

    time = 0;

    int dist;
    // States 7 and 8 drop the script once the player is closer than 80 or 100 (6400 and 10000
    // squared). A distance of exactly 0 does not count.
    if ((attrs[6] == 7 || attrs[6] == 8) &&
        (dist = distanceSqTo(Game.player)) > 0 &&
        ((attrs[6] == 7 && dist < 6400) || (attrs[6] == 8 && dist < 10000))) {
      attrs[2] = -1;
    }
    else if (attrs[16] < Game.scripts[attrs[2]].length) {
      final byte data = Game.scripts[attrs[2]][attrs[16] + 1];
      switch (Game.scripts[attrs[2]][attrs[16] + 0]) {
        case 5:
        case 7:
        case 3:
        case 4:
        case 20:

          startAnim(Game.scripts[attrs[2]]);

          if (isApproaching()) {

            // This clears 0x10000000, which startAnim sets for opcode 7.
            flags &= 0xEFFFFFFF;

            if (Game.scripts[attrs[2]][attrs[16] + 0] == 20) {
              attrs[1] = (byte)((attrs[1] + 2) & 3);
            }

            setPose(this, 0, (byte)(attrs[1] % 4), -1);
            advanceAnimFrame();
          }

          break;
        case 12:
          if (handleFollow()) {
            return;
          }
          updateVelocity();
          break;
        case 2:
          attrs[1] = (byte) (data / 4);
          setPose(this, 0, attrs[1], -1);
          advanceAnimFrame();
          return;
        case 18:
          updateMovement();
          if (!hasMoved) {
            advanceAnimFrame();
          }
          break;
        case 13:
          dispatchEvent(1, Game.findUnit(-1, data));
          advanceAnimFrame();
          break;
        case 8:
          baseCost -= Engine.frameTime;
          if (baseCost > 0) {
            break;
          }
          advanceAnimFrame();
          return;
        case 6:
          attrs[1] = attrs[4];
          target = null;
          moveStep();
          break;
        case 14:
          if (data == 1) {
            flags |= 0x40000000;
            stats[0] = 1;
            attrs[1] = 0;
            setPose(this, 29, attrs[1], -1);
          } else {
            // This clears the 0x40000000 set in the branch above.
            flags &= 0xBFFFFFFF;
          }
          advanceAnimFrame();
          break;
        case 16:
          if (sprite.isDone()) {
            advanceAnimFrame();
          }
          break;
        case 17:
          startJumpTick();
          if (!isBusy) {
            advanceAnimFrame();
          }
          break;
        case 15:
          if (target != null) {
            target.dispatchEvent(7, null);
          }
          advanceAnimFrame();
          return;
        case 21:
          if (handleInteract()) {
            return;
          }
          break;
        case 10:
          // This jumps to instruction number data, counted in instructions rather than bytes.
          // setAnimLocation also executes each instruction passed on the way.
          attrs[16] = 0;
          for (int i = 0; i < data; i++) {
            advanceAnimFrame();
          }
          break;
        case 11:
          if (Game.scriptMode && (flags & 0x800) != 0) {
            Game.endSequence();
            return;
          }
          release();
          advanceAnimFrame();
          return;
      }
    } else {
      if (Game.scriptMode) {
        // In script mode, the next script is chosen from the direction as attrs[1] >> 2.
        attrs[2] = (byte)(0 + (attrs[1] >> 2));
        attrs[16] = 0;
        Game.assignScript(this, -1);
      } else {
        attrs[2] = -1;
      }
    }

    if (attrs[6] == 18) {
      // State 18 attacks when facing the player within range. It also attacks when both player
      // flags 0x18 are set, attrs[3] is not 2, and the player is within alertRange.
      if (isFacingTarget() || Game.player.attrs[3] != 2 && (Game.player.flags & 0x18) == 0x18 && approxDistanceTo(Game.player) <= Game.alertRange) {
        triggerAttack();
      }
    }

    time = 0;
  }

  private void startAnim(byte[] ub) {
    moveStep();
    if (ub[attrs[16] + 0] == 5) {
      setPose(this, 167, attrs[1], -1);
      setSpeed(Game.runSpeed);
    } else {
      setPose(this, 166, attrs[1], -1);
      setSpeed((short) Game.walkSpeed);
    }
    if (ub[attrs[16] + 0] == 7) {
      flags |= 0x10000000;
    }
    if (ub[attrs[16] + 0] == 4) {
      flags |= 0x10000;
    }
  }


  private boolean handleFollow() {
    if (target == null ||  target.stats[0] <= 0) {
      setAction((byte) 0, Game.player);
      advanceAnimFrame();
      return true;
    }

    turnTowardTarget();
    int n2;
    // The unit stops inside 50 (2500 squared) and otherwise accelerates. Above runSpeed it uses
    // the running pose 167.
    if ((n2 = distanceSqTo(target)) > 0 && n2 < 2500) {
      if (speed >= 0) {
        decelerate(speed - 0);
        stopMoving();
      }
    } else {
      if (speed <= Game.runSpeed) {
        accelerate(stats[6]);
        setPose(this, 166, attrs[1], -1);
      } else {
        setPose(this, 167, attrs[1], -1);
      }
      idleTime = 0;
    }

    return false;

  }

  private boolean handleInteract() {
    if (baseCost > 0) {
      baseCost -= Engine.frameTime;
    }
    if (baseCost <= 0) {
      target = null;
      speed = 0;
      updateVelocity();
      advanceAnimFrame();
      return true;
    }
    if (target != null && target.attrs[0] != 6) {
      walkTo(target.posX, target.posY);
      int n = Engine.div1K(approxLength(target.posX - posX, target.posY - posY));
      // The interaction is done when within 48 or when blocked by the target itself; baseCost acts
      // as the timeout.
      if ((flags & 0x200000) != 0x200000 || blockedBy != target) {
        if (n > 48) {
          return false;
        }
      }
      target = null;
      speed = 0;
      updateVelocity();
      advanceAnimFrame();
    } else {
      target = null;
      speed = 0;
      updateVelocity();
      advanceAnimFrame();
      return true;
    }

    return false;
  }

  private void updatePath() {
    final int testedPosX = posX;
    final int testedPosY = posY;
    final int testedAltitude = altitude;
    int steps = 0;

    if (inactive || (flags & 0x200000) == 0x200000) {
      // This path keeps attrs[1] to four directions (&3), unlike the 16 used while chasing. Every
      // probe moves with moveAndCollide and then restores position and altitude, so only flag
      // 0x200000 records whether the probe was blocked.
      if ((flags & 0x200000) == 0x200000) {
        attrs[1] += turnStep;
        attrs[1] &= 3;
        updateVelocity();
        updateBounds(this);
        moveAndCollide(false);
        posX = testedPosX;
        posY = testedPosY;
        altitude = testedAltitude;
      }
      inactive = false;
      // Each attempt rotates back one step, and four attempts cover every direction. inactive
      // stays true only if all of them were blocked, and the unit then waits for the next call.
      for (int attempt = 0; attempt < 4 && (flags & 0x200000) == 0x200000;
        attempt++) {
        inactive = true;
        attrs[1] -= turnStep;
        attrs[1] &= 3;
        updateVelocity();
        updateBounds(this);
        moveAndCollide(false);
        posX = testedPosX;
        posY = testedPosY;
        altitude = testedAltitude;
      }
      if (inactive) {
        return;
      }
    }
    final byte tested_heading = attrs[1];
    final int testedDegRollTemp = heading;
    final int tested_velX = velX;
    final int tested_velY = velY;
    heading = Engine.div1K(bearingBits(targetX - posX, targetY - posY));
    velX = Engine.cos(heading) * (speed / Game.speedDivisor);
    velY = Engine.sin(heading) * (speed / Game.speedDivisor);
    if (Engine.abs(velX) > Engine.abs(velY)) {
      if (velX > 0) {
        attrs[1] = 0;
      } else {
        attrs[1] = 2;
      }
    } else if (velY > 0) {
      attrs[1] = 3;
    } else {
      attrs[1] = 1;
    }
    moveAndCollide(false);
    posX = testedPosX;
    posY = testedPosY;
    altitude = testedAltitude;
    // A blocked direct probe restores heading, direction and velocity and sets inactive, so the
    // next call starts with the rotation search.
    if ((flags & 0x200000) == 0x200000) {
      heading = testedDegRollTemp;
      attrs[1] = (byte)tested_heading;
      velX = tested_velX;
      velY = tested_velY;
      inactive = true;
    } else {
      turnStep = Engine.random(0, 2);
      // A result of 0 is replaced by -1 so turnStep is never zero.
      if (turnStep == 0) {
        turnStep = -1;
      }
    }
  }

  private boolean isFacingTarget() {

    if (activeControlled != null && 60 >= Engine.div1K(approxDistanceTo(activeControlled)) && checkLineOfFire(activeControlled)) {
      return true;
    }

    int v2;
    int direction;

    v2 = Game.player.posY - posY;
    int dx = Game.player.posX - posX;

    direction =
        -1;
    // Ties go to the vertical axis: 0 is +x, 1 is -y, 2 is -x and 3 is +y. Zero offsets leave -1,
    // which never matches.
    if (Engine.abs(v2) < Engine.abs(dx)) {
      if (dx < 0) {
        direction = 2;
      } else if (dx > 0) {
        direction = 0;
      }
    } else if (v2 < 0) {
      direction = 1;
    } else if (v2 > 0) {
      direction = 3;
    }
    if (direction == attrs[1]) {
      target = Game.player;

      if (60 >= Engine.div1K
          (approxDistanceTo(Game.player)) && checkLineOfFire(target)) {
        return true;
      }
    }
    return false;
  }

  private void triggerAttack() {
    attrs[2] = -1;
    canAttack = true;
    reloadPenalty = 100;

    // attackOrder is a one-shot override and is reset to -1 afterwards.
    if (attackOrder != -1) {
      setAction((byte)attackOrder, Game.player);
    } else
    {
      setAction((byte)9, Game.player);
    }

    if (Game.sequenceId != -1 && Game.sequenceActive) {
      Game.endSequence();
    }

    attackOrder = -1;
  }


  private void finishStep() {
    if (speed != 0) {
      moveStep();
    }
    runOrder();
  }

  // Prepares a Bresenham walk from (x1, y1) to (x2, y2) over a grid whose rows are mapWidth cells wide.
  private static void setLine(int x1, int y1, int x2, int y2, int mapWidth) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    if (Engine.abs(dx) > Engine.abs(dy)) {
      if (dx < 0) {
        cacheCount = -dx;
        lineStepStuff = -1;
      } else {
        cacheCount = dx;
        lineStepStuff = 1;
      }
      if (dy < 0) {
        cacheStamp = -dy;
        lineStepStuff2 = -mapWidth;
      } else {
        cacheStamp = dy;
        lineStepStuff2 = mapWidth;
      }
    } else {
      if (dy < 0) {
        cacheCount = -dy;
        lineStepStuff = -mapWidth;
      } else {
        cacheCount = dy;
        lineStepStuff = mapWidth;
      }
      if (dx < 0) {
        cacheStamp = -dx;
        lineStepStuff2 = -1;
      } else {
        cacheStamp = dx;
        lineStepStuff2 = 1;
      }
    }
    // Both deltas are doubled so the error term stays whole; lineError starts at 2*minor - major.
    // Walking from (0,0) to (4,1) with mapWidth 10 gives major 4, minor 1, error -2, and the cells
    // 0, 1, 12, 13.
    cacheStamp <<= 1;
    lineError = cacheStamp - cacheCount;
    lineRemaining = cacheCount;
    cacheCount <<= 1;
    frameCounter = x1 + y1 * mapWidth;
  }

  // Advances the walk by one cell; false once the end has been reached.
  private static boolean stepLine() {
    // The count is decremented before the test, so a major delta of N gives N-1 true steps. In the
    // example above, the fourth call returns false while the index is 13.
    if (--lineRemaining < 1) {
      return false;
    }
    if (lineError > -1) {
      lineError -= cacheCount;
      frameCounter += lineStepStuff2;
    }
    lineError += cacheStamp;
    frameCounter += lineStepStuff;
    return true;
  }

  // Current cell index of the walk (x + y * mapWidth).
  private static int lineTileIndex() {
    return frameCounter;
  }



  private void queueAction(Unit target, int hitNum, int delay) {
    if (baseAmmo > 0) {
      return;
    }
    // A new action is ignored while baseAmmo is still pending, and flag 0x20 forces a delay of 1.
    if ((flags & 0x20) == 0x20) {
      delay = 1;
    }
    setState(hitNum);
    this.target = target;
    nodeTable = -1;
    baseAmmo = delay;
  }

  private void clearAction() {
    baseAmmo = 0;
    auxC = -1;
  }

  private void setGoal(int hitCleared, int arcDeltaX) {
    nodeTable = hitCleared;
    nodeIndex = arcDeltaX;
  }

  private void setState(int hitNum) {
    // Re-entering the current state keeps its timers. Otherwise the old state moves to attrs[7].
    if (attrs[6] == hitNum) {
      return;
    }
    attrs[7] = attrs[6];
    attrs[6] = (byte)hitNum;
    frameDelay = 0;
    delay = 0;
    stateTime = 0;
    burstCount = 0;
  }



    // current walking speed
    /**
     * Bits tested here: 0x18 (both bits), 0x20, 0x800 and 0x200000.
     */
    // packed behaviour bits
    /**
     * state[1] is the facing: 0 +x, 1 -y, 2 -x, 3 +y. state[6] is the current order and state[7]
     * the order to return to.
     */

    /** Next unit in the global list that starts at {@link #firstUnit}. */
    /** Head of the global linked list of units. */

    public Unit lastTarget;

    /** Point the unit is currently walking to. */
    /** Direction to resume once the way is free again; -1 when none. */
    int savedDirection;
    Unit rallyUnit;
    /** Path node table and offset of the node in use. */
    int nodeTable;
    int nodeIndex;
    /** Waypoint chosen by {@link #tryPlanStep}, in pixels. */
    int arrivalMode;
    /** Distance to the unit last returned by {@link #findNearestUnit}. */
    static int nearestDistance;
    /** Point to walk to while fleeing or chasing. */

    // ---- ranges ----
    static final int ATTACK_RANGE_FAR    = Util.toFixed(420);
    static       int ATTACK_RANGE_MID    = Util.toFixed(380);




    static final int hoverRange    = Util.toFixed(128);

    static final int closeDist    = Util.toFixed(20);
    static final int engageDist   = Util.toFixed(60);

    public static final int burstWidth    = Util.toFixed(4);
    public static final int burstHeight   = Util.toFixed(1) / 2;
    public static final int twoStep = Util.toFixed(2);
    public static final int thirdStep = Util.toFixed(1) / 3;

    static int mapSeedA = 0;
    static int endDist = 0;
    public int envelope = 0;
    public static int bestAxisX;
    static int[] bounds = new int[4];

    // ---- pathfinding ----

    private boolean tryPlanStep() {
        if (Game.pathNodes == null) return false;
        int tileW = TileMap.layerWidth(0)/TileMap.cellsX;
        int tileH = TileMap.layerHeight(0)/TileMap.cellsY;
        int cellX = Util.fromFixed(posX)/tileW;
        int cellY = Util.fromFixed(posY)/tileH;
        int cellIndex = cellX + cellY* TileMap.cellsX;
        int kind = TileMap.cellKinds[cellIndex]&0x1f;
        if (Game.pathNodes[kind]==null) return false;
        short[] ss = Game.pathNodes[kind];

        int bestIndex = -1;
        int bestCost  = 0;
        int baseX = cellX*tileW;
        int baseY = cellY*tileH;
        // Each node takes five shorts: x, y, taken flag, direction, alternate direction.
        for (int k = 0; k < ss.length; ) {
            // The node the unit already holds is never chosen again while it stands on it.
            if ((auxC != -1) && (kind == nodeTable) && (k == nodeIndex)) {
                k += 5;
                continue;
            }
            int startK = k;
            short s = ss[k++];
            short s1 = ss[k++];
            short s2 = ss[k++];
            short s3 = ss[k++];
            // The fifth short, the alternate direction, is not used here.
            k++;
            // Nodes another unit has taken are skipped.
            if (s2 > 0) continue;
            int stepX = s + baseX;
            int stepY = s1 + baseY;
            if (!canPassTowards(s3, Util.toFixed(stepX), Util.toFixed(stepY), target.posX, target.posY)) continue;
            int cost = approxLength(stepX - Util.fromFixed(posX), stepY - Util.fromFixed(posY));
            // Cost is in pixels. Nodes 400 px or more away are never chosen.
            if (cost >= 400) continue;
            if (auxC != -1) {
                // Skip nodes that lie closer to the target than we already are.
                int oldCost = approxLength(target.posX - posX, target.posY - posY);
                int newCost = approxLength(target.posX - Util.toFixed(stepX), target.posY - Util.toFixed(stepY));
                if (newCost < oldCost) continue;
            }
            if (bestIndex == -1 || cost < bestCost) {
                bestIndex = startK;
                bestCost  = cost;
                waypointX = stepX;
                waypointY = stepY;
            }
        }
        // Returns false when the cell kind has no node table or no node qualified. waypointX/Y are
        // then only valid after a true result.
        if (bestIndex == -1) return false;
        setGoal(kind, bestIndex);
        return true;
    }

    final int relativeDir(int x, int y) {
        return directionBetween(posX, posY, x, y);
    }

    /**
     * Direction code (low four bits of the bearing) for walking from
     * (x1,y1) towards (x2,y2).
     */
    public static int directionBetween(int x1, int y1, int x2, int y2) {
        return quantizeDirection(x2 - x1, y2 - y1) & 0xf;
    }

    // ===================================================================
    //  Movement primitives
    // ===================================================================

    private void walkTo(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        speed = Game.walkSpeed;
        if (velX == 0 && velY == 0) updateVelocity();
        updatePath();
        setPose(this, 167, state[1], 1);
    }

    private static boolean canPassTowards(int dir, int x1, int y1, int x2, int y2) {
        int dx, dy;
        // Direction codes: 0 is +x, 1 is -y, 2 is -x, any other value is +y. A zero difference
        // counts as positive.
        if (dir == 2 || dir == 0) {
            dy = 0;
            dx = (dir == 2) ? -1 : 1;
        } else {
            dx = 0;
            dy = (dir == 1) ? -1 : 1;
        }
        int sgnX = (x2 - x1 < 0) ? -1 : 1;
        if (sgnX == -dx) return false;
        int sgnY = (y2 - y1 < 0) ? -1 : 1;
        if (sgnY == -dy) return false;
        // The target must lie ahead along the node's axis by at least 10 px. For dir 0 with the
        // node at x=100 px, a target at x=105 fails, x=120 passes and x=90 fails. The cross axis
        // is never tested because its step is 0.
        if ((Util.abs(Util.fromFixed(x2 - x1)) < 10) && (sgnX == dx)) return false;
        if ((Util.abs(Util.fromFixed(y2 - y1)) < 10) && (sgnY == dy)) return false;
        return true;
    }

    private boolean canReachTarget() {
        return checkPathClear(Util.fromFixed(target.posX), Util.fromFixed(target.posY));
    }

    private boolean checkPathClear(int x, int y) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);

        int reach = 2;
        int meldCeil = 15;
        // The line starts 32 px above the unit's position. Tiles are masked to their low five bits
        // and compared with the unit's altitude.
        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y), span);
        // A target standing on a path node tightens the test. Any rise of 2 blocks, and the line
        // ends 16 px beyond the target along its facing, only when the unit is on that side. That
        // setLine replaces the first one.
        if (target != null && target.auxC == 0 && (flags & 0x18) != 24) {
            reach = 1;
            meldCeil = 16;
            int dir = target.auxB;
            switch (dir) {
                case 0:
                    if (posX > target.posX)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x + 16, span), TileMap.toRow(0, y), span);
                    break;
                case 1:
                    if (posY < target.posY)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y - 16), span);
                    break;
                case 2:
                    if (posX < target.posX)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x - 16, span), TileMap.toRow(0, y), span);
                    break;
                case 3:
                    if (posY > target.posY)
                        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(x, span), TileMap.toRow(0, y + 16), span);
                    break;
            }
        }

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            // With altitude 3 and reach 2, tile 6 blocks while tile 5 does not. Tiles at or above
            // meldCeil never block.
            if (tile - altitude > reach && tile < meldCeil) return false;
        }
        return true;
    }

    private boolean checkRangeClear(int x, int y) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);

        int reach = 2;
        if ((flags & 0x20) == 32 && Game.rank <= 3) reach = 1;
        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY), TileMap.toColumn(x, span), TileMap.toRow(0, y), span);

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            // The 0x40 bit is cleared by the mask above, so it is read again from the raw tile.
            // Tiles with that bit set never block this line.
            int flag = (Game.tileAt(0, lineTileIndex()) & 0x40) == 0 ? 1 : 0;
            // Unlike checkPathClear, the line runs from the unit's own row with no 32 px lift, and
            // 15 is included.
            if (tile - altitude > reach && tile <= 15 && flag != 0) return false;
        }
        return true;
    }

    private boolean checkLineOfFire(Unit other) {
        int planeIdx = TileMap.layers[0][2];
        int span = planeIdx * TileMap.cellsX;
        if (other == null) return false;
        int otherX = Util.fromFixed(other.posX);
        // Aims 16 px above the other unit, from 32 px above this one. The ceiling is inclusive
        // here.
        int otherY = Util.fromFixed(other.posY) - 16;
        int startTileX = Util.fromFixed(posX);
        int startTileY = Util.fromFixed(posY);
        int reach = 2;
        int meldCeil = 15;

        setLine(TileMap.toColumn(startTileX, span), TileMap.toRow(0, startTileY - 32), TileMap.toColumn(otherX, span), TileMap.toRow(0, otherY), span);
        // The tighter reach applies only when the target is the player standing on a node.
        if (target != null && target == Game.player && target.auxC == 0 && (flags & 0x18) != 24) {
            reach = 1;
            meldCeil = 16;
        }

        while (stepLine()) {
            int tile = Game.tileAt(0, lineTileIndex()) & ~0xe0;
            if (tile - altitude > reach && tile <= meldCeil) return false;
        }
        return true;
    }

    private void startMove() {
        target = lastTarget = target;
        short[] ss = Game.pathNodes[nodeTable];
        // state[1] takes the node's direction code (0 +x, 1 -y, 2 -x, 3 +y).
        state[1] = (byte) ss[nodeIndex + 3];
        updateVelocity();
        steps = 0;
        int dx = 0, dy = 0;
        switch (state[1]) {
            case 0: dx = 1;  break;
            case 1: dy = -1; break;
            case 2: dx = -1; break;
            case 3: dy = 1;  break;
        }
        // For direction 3 the unit is moved 16 px down before the tile under it is read.
        if (state[1] == 3)
            posY += Util.toFixed(16);

        int tile = TileMap.tileIndexAt(0, Util.fromFixed(posX), Util.fromFixed(posY));
        canTurnAt(tile, dx, dy);
        chooseDirection(dx, dy);
        // The pose uses the opposite direction, for example 1 gives 3.
        setPose(this, actionParam, (byte) (state[1] + 2 & 3), 1);
    }

    private void clearPathTile() {
        // -1 marks the unit as off every node. The node's taken flag is cleared below so others
        // may pick it.
        auxC = -1;
        short s = Game.pathNodes[nodeTable][nodeIndex + 3];
        int dx = 0, dy = 0;
        if (s == 2 || s == 0) {
            dy = (s == 2) ? 1 : -1;
        } else {
            dx = (s == 1) ? 1 : -1;
        }
        // Steps 16 px off the node: direction 0 moves x by -16, 2 by +16, 1 moves y by +16, others
        // y by -16.
        posX += Util.toFixed(16 * dy);
        posY += Util.toFixed(16 * dx);
        Game.pathNodes[nodeTable][nodeIndex + 2] = 0;
    }

    private Unit findNearestUnit(int minState, int maxState) {
        Unit nearest = null;
        for (Unit other = firstUnit; other != null; other = other.next) {
            if (other.state[0] != 7) continue;
            // Only units in state 7 whose state[8] lies in [minState, maxState) count.
            // nearestDistance is left unchanged when none matches.
            if (other.state[8] < minState || other.state[8] >= maxState) continue;
            int dist = approxLength(other.posX - posX, other.posY - posY);
            if (nearest == null || dist < nearestDistance) {
                nearest = other;
                nearestDistance = dist;
            }
        }
        return nearest;
    }

    private void stopMoving() {
        setPose(this, 0, state[1], -1);
        speed = 0;
        updateVelocity();
    }

    // ===================================================================
    //  Order executors
    // ===================================================================
    //
    // state[6] holds the current order; runOrder dispatches it.

    private void followRally() {
        // Hands control back to the order saved in state[7]. rallyUnit must be non-null.
        if (rallyUnit.state[0] == 6 ||
                rallyUnit.state[0] == 3   ||
                rallyUnit == Game.player) {
            setState(state[7]);
            return;
        }
        walkTo(rallyUnit.posX, rallyUnit.posY);
        // With flag 0x200000, bumping into the rally unit makes both act: the rally unit is set to
        // state 3 and given action 9.
        if ((0x200000 & flags) == 2097152 && blockedBy == rallyUnit) {
            setAction((byte) 0x02, rallyUnit);
            rallyUnit.state[0] = 3;
            rallyUnit.setAction((byte) 9, target);
        }
    }

    private void runOrder() {
        // With the alert running and flag 0x800 set, the player overrides any target before
        // dispatch. Order codes outside 26..41 do nothing.
        if (Game.alertTimer >= 0 && (0x800 & flags) == 2048) target = Game.player;
        switch (state[6]) {
            case 26: orderApproach(); break;
            case 27: orderFollow();  break;
            case 28: orderFlee();    break;
            case 29: orderGather();   break;
            case 30: orderWait();    break;
            case 31: orderMoveTo();  break;
            case 32: orderRepair();    break;
            case 33: chooseAction();   break;
            case 34: approachPickup();   break;
            case 35: resumePursuit();   break;
            case 36: checkTargetRange();   break;
            case 37: orderAttack();   break;
            case 38: orderIdle();   break;
            case 39: followRally();  break;
            case 40: orderChase(); break;
            case 41: faceAndAttack(); break;
        }
    }

    // Order 26: wait until the player comes in range, then follow.
    private void orderApproach() {
        // The range is measured to the player, not to the target.
        int dist = approxLength(Game.player.posX - posX, Game.player.posY - posY);
        if (dist < ATTACK_RANGE_FAR) {
            target = target;
            setState(27);
        }
    }
    private void retryOrder() { orderIdle(); }

    // Order 27: follow the target.
    private void orderFollow() {
        int dist = approxLength(target.posX - posX, target.posY - posY);
        if (dist >= ATTACK_RANGE_MID) {
            // Far from the target -> close the gap.
            walkTo(target.posX, target.posY);
            return;
        }
        // Near the target: start chasing it or fall back to idle.
        if (state[3] == 0) {
            goalX = target.posX;
            goalY = target.posY;
            setState(40);
        } else {
            orderIdle();
        }
    }

    // Order 28: flee.
    private void orderFlee() {
        // Measured before chooseFleePoint, so the stop test below uses the previous goal.
        int dist = approxLength(goalX - posX, goalY - posY);
        int extra = 0;
        if (rank >= 2) {
            // Grows with lost stats. stats[1]=100 and stats[0]=25 add three quarters of
            // SEPARATION.
            extra = ((stats[1] - stats[0]) * SEPARATION) / stats[1];
        }
        // idleTime -1 is set by orderIdle when fleeing starts. That first tick walks to the goal
        // already chosen.
        if (idleTime < 0) {
            idleTime = 0;
            walkTo(goalX, goalY);
            return;
        }
        // Pick a fresh fleeing point, then walk to it.
        chooseFleePoint();
        walkTo(goalX, goalY);
        if (dist < (fleeDistance() / 4 + extra)) {
            stopMoving();
            idleTime = 0;
            orderIdle();
        }
    }

    // Order 29: stop, face the target and decide what to do next.
    private void orderGather() {
        speed = 0;
        updateVelocity();
        if (auxC == -1) {
            // The 16-way code shifted right by 2 gives one of the four facings.
            state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
            tryAttack(false);
            orderIdle();
            return;
        }
        state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
        tryAttack(false);
        orderAttack();
        if (canReachTarget() || tryPlanStep()) return;
        setState(38);
    }

    // Order 30: walk to the chosen waypoint.
    private void orderWait() {
        if (canReachTarget()) {
            lastAttacker = null;
            orderIdle();
            return;
        }
        // Zero velocity with nonzero speed means the walk was blocked, so the unit falls back to
        // order 38.
        if (velX == 0 && velY == 0 && speed != 0) {
            setState(38);
            return;
        }
        walkTo(Util.toFixed(waypointX), Util.toFixed(waypointY));
    }

    // Order 32: take the path node that was reached.
    private void orderRepair() {
        if ((0x200000 & flags) == 0) return;
        // Short 2 marks the node taken so tryPlanStep in other units skips it.
        Game.pathNodes[nodeTable][nodeIndex+2] = 1;
        stopMoving();
        startMove();
        // Otherwise the action is dropped once the target is beyond ATTACK_RANGE_FAR or in state
        // 6.
        if (arrivalMode == 1) {
            orderAttack();
        } else {
            int dist = approxLength(target.posX - posX, target.posY - posY);
            if (dist > ATTACK_RANGE_FAR || target.state[0] == 6) {
                setAction((byte) 0, null);
                clearAction();
            }
        }
    }

    // Order 31: move to the waypoint of the chosen path node.
    private void orderMoveTo() {
        // Pixel distance: waypoints are in pixels while posX/posY are fixed-point.
        int dist = approxLength(
                waypointX - Util.fromFixed(posX),
                waypointY - Util.fromFixed(posY));
        if (dist <= 16) {
            // Arrived. Snap to the node and face its direction.
            savedDirection = -1;
            posX = Util.toFixed(waypointX);
            posY = Util.toFixed(waypointY);
            state[1] = (byte) Game.pathNodes[nodeTable][nodeIndex+3];
            updateVelocity();
            updateSprite();
            setState(32);
            return;
        }
        if (velX == 0 && velY == 0 && speed != 0) {
            // Stuck: remember the direction and turn around the obstacle.
            savedDirection = state[1];
            short[] ss = Game.pathNodes[nodeTable];
            short s = ss[nodeIndex+3];
            short s1 = ss[nodeIndex+4];
            // Moving on the same axis as the node uses the node's alternate direction. Otherwise
            // it reverses the node direction, so 1 becomes 3.
            if (state[1] == 1 || state[1] == 3) {
                if (s == 1 || s == 3) state[1] = (byte) s1;
                else                  state[1] = (byte) (s + 2 & 3);
            } else {
                if (s == 2 || s == 0) state[1] = (byte) s1;
                else                  state[1] = (byte) (s + 2 & 3);
            }
            if (!tryPlanStep()) { setState(38); return; }
        } else if (savedDirection == -1) {
            // walkTo takes fixed-point coordinates, hence the conversion.
            walkTo(Util.toFixed(waypointX), Util.toFixed(waypointY));
            return;
        } else if (isDirectionFree(savedDirection)) {
            state[1] = (byte) savedDirection;
            savedDirection = -1;
        }
        setPose(this, 166, state[1], -1);
        speed = Game.walkSpeed;
        updateVelocity();
    }

    // Order 38: idle; after waiting long enough the unit may start to flee.
    private void orderIdle() {
        if (target == null) {
            setAction((byte) 0, null);
            return;
        }
        int saved = state[6];
        // Gathering is the default next order. The flee branch below overrides it.
        setState(29);
        // Rank 2 must be idle for at least 400 ticks, then a roll from 0 to 100 must be at most
        // 80.
        if (idleTime >= 200 + 100 * rank &&
                Util.randomRange(0, 100) <= 80) {
            chooseFleePoint();
            setState(28);
            // idleTime -1 tells orderFlee that a flee has just started.
            baseCost  = 2000;
            idleTime = -1;
            return;
        }
        // idleTime resets only when the unit was gathering and setState left another order in
        // state[6].
        if (saved == 29 && saved != state[6]) idleTime = 0;
    }

    // Order 37: attack.
    private void orderAttack() {
        // Player state 2 stops any attack.
        if (Game.player.state[0] == 2) { setState(38); return; }
        if (auxC != -1) {
            if (target == null) { setAction((byte) 13, null); return; }
            int dist = approxLength(target.posX - posX, target.posY - posY);
            // Within aggroRange the unit engages from the node. A node whose direction no longer
            // faces the target is left and planning restarts.
            if (dist < aggroRange) { setState(33); return; }
            short[] ss = Game.pathNodes[nodeTable];
            short s = ss[nodeIndex+3];
            if (!canPassTowards(s, Util.toFixed(waypointX),
                    Util.toFixed(waypointY),
                    target.posX, target.posY)) {
                clearPathTile();
                retryOrder();
                return;
            }
            setState(29);
            return;
        }
        // Releases the node held before, when the table index is in range, so it can be re-chosen.
        if (nodeTable >= 0 && nodeTable < Game.pathNodes.length) {
            Game.pathNodes[nodeTable][nodeIndex+2] = 0;
        }
        if (!tryPlanStep()) { setState(38); return; }
        setState(31);
    }

    // Flee distance: shrinks from ATTACK_RANGE_CLOSE to DETECT_RANGE as the
    // rank grows, and stays at DETECT_RANGE above rank 4.
    private int fleeDistance() {
        // Rank 0 gives ATTACK_RANGE_CLOSE, 4 gives DETECT_RANGE and 2 the midpoint. A negative
        // rank goes beyond ATTACK_RANGE_CLOSE.
        if (rank > 4) return DETECT_RANGE;
        return ATTACK_RANGE_CLOSE - ((ATTACK_RANGE_CLOSE - DETECT_RANGE) * rank) / 4;
    }

    // Picks a fleeing point around the target and stores it in goalX/goalY.
    private void chooseFleePoint() {
        int spread = 0;
        int fleeDist = fleeDistance();
        if (target.state[0] == 1 &&
                mode == 5 &&
                target.auxC != -1) {
            // Flee to the side opposite the target's facing.
            switch (target.auxB + 2 & 3) {
                case 0:
                    goalX = target.posX + Util.randomRange(fleeDist / 4, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    break;
                case 1:
                    goalX = target.posX + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    goalY = target.posY - Util.randomRange(fleeDist / 4, fleeDist / 2);
                    break;
                case 2:
                    goalX = target.posX - Util.randomRange(fleeDist / 4, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    break;
                case 3:
                    goalX = target.posX + Util.randomRange(-fleeDist / 2, fleeDist / 2);
                    goalY = target.posY + Util.randomRange(fleeDist / 4, fleeDist / 2);
                    break;
            }
            return;
        }
        // Otherwise pick a point depending on which side of the target we are.
        if (target.posX - posX < 0)
            goalX = target.posX + Util.randomRange(fleeDist / 8, fleeDist / 4);
        else
            goalX = target.posX - Util.randomRange(fleeDist / 6, fleeDist / 3);
        if (target.posY - posY < 0)
            goalY = target.posY + Util.randomRange(fleeDist / 6, fleeDist / 3);
        else
            goalY = target.posY - Util.randomRange(fleeDist / 8, fleeDist / 4);

        int edge = Game.tileAt(0, TileMap.tileIndexAt(0, Util.fromFixed(goalX), Util.fromFixed(goalY)));
        edge &= ~0xe0;
        // A goal more than 2 above the unit's altitude is replaced by the target's own position.
        if (Util.abs(edge) - altitude > 2) {
            goalX = target.posX;
            goalY = target.posY;
        }
    }

    // Order 40: chase the target and strike it when close.
    private void orderChase() {
        if (Game.paused) return;
        if (target.state[0] == 2 || target.state[0] == 3) {
            setAction((byte) 7, target);
            return;
        }
        sprite.setFlip(0);
        int dist = approxLength(target.posX - posX, target.posY - posY);
        // Poses loop 133 (wind-up) to 134 (strike) to 135 (recover) and back to 0. Each step waits
        // for the sprite to finish.
        if (dist <= Util.toFixed(30)) {
            // Close enough - run the wind-up / strike / recover loop.
            if (posX > target.posX) sprite.setFlip(2);
            else                       sprite.setFlip(0);
            int cmd = getPose(this);
            switch (cmd) {
                default:
                    speed = 0;
                    updateVelocity();
                    setPose(this, 133, state[1], 1);
                    break;
                case 133:
                    if (sprite.isFinished()) {
                        // The wind-up repeats while the altitude gap exceeds 1.
                        if (Util.abs(target.altitude - altitude) > 1) {
                            setPose(this, 133, state[1], 1);
                        } else {
                            setPose(this, 134, state[1], 1);
                        }
                    }
                    break;
                case 134:
                    if (sprite.isFinished()) {
                        setPose(this, 135, state[1], 1);
                        if (dist <= Util.toFixed(30)) {
                            // Event 525 reaches the target only when it is within 30 px, less than
                            // 2 apart in altitude and reachable.
                            if (Util.abs(altitude - target.altitude) < 2 && canReachTarget()) {
                                target.dispatchEvent(525, this);
                            }
                        }
                    }
                    break;
                case 135:
                    if (sprite.isFinished()) {
                        setPose(this, 0, state[1], 1);
                        // After recovering, the unit walks to a new spot within half of 30 px of
                        // the target on each axis.
                        goalX = target.posX + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
                        goalY = target.posY + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
                        walkTo(goalX, goalY);
                    }
                    break;
            }
            // Runs every close-range tick, whichever pose is active.
            canMove(this, true);
            return;
        }
        // Not close - set up a new local goal then walk toward it.
        goalX = target.posX + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
        goalY = target.posY + Util.randomRange(-Util.toFixed(30)/2, Util.toFixed(30)/2);
        walkTo(goalX, goalY);
    }

    private void resetStatus() {
        combatState = 0;
        comboStep = 0;
        if (state[1] == 2) sprite.setFlip(2);
    }

    /**
     * Starts melee (mode 7) on target2, the unit picked when the attack key was pressed: the
     * melee code follows target, and its first tick chooses to strike, lunge or approach.
     */
    private void beginApproach() {
        target = target2;
        updateMelee();
    }

    /**
     * Picks the next action from the pressed inputs: picks or drops a
     * target and strikes, charges or attacks depending on its distance.
     */
    private void updateIdle() {
        comboStep = 0;
        // Any of these inputs hands control back through setMode(0) without touching the camera.
        if (Util.isPressed(6) || Util.isPressed(3) || Util.isPressed(10) ||
                Util.isPressed(4) || Util.isPressed(12) ||
                Util.isPressed(1) || Util.isPressed(8) ||
                Util.isPressed(2) || Util.isPressed(14)) {
            sprite.setFlip(0);
            setAction(0);
            return;
        }

        int activeCount = Util.pressCounts[11] + Util.pressCounts[5];
        // Without input 11 or 5 and fewer than 10 presses, the unit only holds pose 133.
        if (!Util.isPressed(11) && !Util.isPressed(5) &&
                activeCount < 10) {
            setPose(this, 133, state[1], -1);
            Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
            return;
        }

        // A new target is picked when the current one is this unit, missing, out of stats[0], or
        // in state 6.
        if (target == this || target == null ||
                target.stats[0] <= 0  ||
                target.state[0] == 6) {
            target = findTarget(this, false);
        }
        if (target == null) {
            if (activeCount <= 1) {
                combatState = 1;
                actionParam = 134;
                actionArg = 1;
                setPose(this, actionParam, state[1], actionArg);
                timer = 0;
                updateMelee();
            } else {
                setPose(this, 133, state[1], -1);
            }
            Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
            return;
        }

        // Targets more than 2 above the unit, or in state 2 or 3, are dropped.
        if (target.altitude > altitude + 2 ||
                target.state[0] == 2   ||
                target.state[0] == 3) {
            target = null;
            combatState = 1;
            actionParam = 134;
            actionArg = 1;
            setPose(this, actionParam, state[1], actionArg);
            timer = 0;
            updateMelee();
            return;
        }

        turnTowardTarget();
        int dist = Util.fromFixed(approxDistanceTo(target));
        // Pixel bands: up to 30 strikes and up to 70 charges, both only while 11 or 5 is held.
        // Farther targets go to attackInRange.
        if (dist <= 30) {
            if (Util.isPressed(11) ||
                    Util.isPressed(5)) {
                closeIn();
            }
        } else if (dist <= 70) {
            if (Util.isPressed(11) ||
                    Util.isPressed(5)) {
                beginLunge();
            }
        } else {
            startCombat(activeCount);
        }
        Game.focusCamera(Util.fromFixed(posX), Util.fromFixed(posY), 0, 0);
    }


    int velocityX = 0;
    int velocityY = 0;
    static Unit tail;
    public int width;
    public static short[] directionTable;
    static int[] tmpVec = new int[2];
    boolean active;
    static final int[] DIRECTION_ORDER = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    public int jumpTargetX;
    public int jumpTargetY;
    public int animId;
    public int animLoop;
    public static final int[] COLORS = {16711680, 16776960, 65280};
    Unit pickupTarget;
    static final int ATTACK_RANGE = Engine.toFixed(420);
    static final int PICKUP_LIMIT = Engine.toFixed(80);
    public byte combatState;
    public byte comboStep;
    public boolean comboQueued;
    /** Set on a unit each time one of the hero's melee hits or holds lands on it. */
    boolean hitFlag;
    public static int comboStride = 3;
    public static int comboTimer;
    public static byte[] rankHits = new byte[6];
    public static int hitTotal;
    public static byte[] rankSpecialHits = new byte[6];
    public static int specialTotal;
    static final int LOCK_RANGE = Engine.toFixed(128);
    static final int LOCK_RATE_SLOW = Engine.toFixed(20);
    static final int LOCK_RATE = Engine.toFixed(60);
    static int lockProgress;
    public static int totalKills;
    public static int totalHits;
    public static int totalDamage;
    public static int totalCombos;
    public static int bestCombo;
    public static int playTime;
    int originX;
    int originY;
    int originZ;
    int rangeX;
    int rangeY;
    int rangeZ;
    static int sceneX = 0;
    static int sceneY = 0;
    public static int markerX;
    public static int markerY;
    public static byte[] comboData;
    public static int[] palette;
    public static int[] presetValues = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};
    public static byte[] rankHitDecay;
    public static byte[] rankSpecialDecay;

    // Entra en combate cuerpo a cuerpo: lejos (>= 10) se acerca, cerca golpea
    private void startCombat(int range) {
        // From range 10 up the unit approaches in state 6. Closer, the target is cleared, so the
        // first strike steps forward instead of hitting.
        if (range >= 10) {
            combatState = 6;
            animId = 167;
            animLoop = -1;
            setPose(this, 167, state[1], animLoop);
            updateMelee();
            return;
        }
        target = null;
        combatState = 1;
        animId = 134;
        animLoop = 1;
        setPose(this, animId, state[1], animLoop);
        timer = 0;
        updateMelee();
    }

    private void beginLunge() {
        combatState = 4;
        animId = 130;
        animLoop = 1;
        timer = 0;
        setPose(this, 130, state[1], animLoop);
        if (target.posX < posX) {
            sprite.setTransform(2);
            return;
        }
        sprite.setTransform(0);
    }

    // Se coloca junto al objetivo para el primer golpe
    private void closeIn() {
        combatState = 1;
        if ((target.flags & 0x400) == 1024) {
            comboStep = 5;
            animId = 149;
        } else {
            animId = 134;
        }
        setPose(this, animId, state[1], 1);
        timer = 0;
        if (target.posX < posX) {
            sprite.setTransform(2);
            // The unit is placed 24 pixels from the target on its own side. If that tile is
            // blocked, it keeps its previous X.
            posX = target.posX + Engine.toFixed(24);
            if (Game.isBlocked(0, Engine.fromFixed(posX), Engine.fromFixed(posY), altitude, 2)) {
                posX = prevX;
            }
        } else {
            sprite.setTransform(0);
            posX = target.posX - Engine.toFixed(24);
            if (Game.isBlocked(0, Engine.fromFixed(posX), Engine.fromFixed(posY), altitude, 2)) {
                posX = prevX;
            }
        }
        if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == altitude) {
            posY = target.posY + Engine.toFixed(1);
            return;
        }
        combatState = 0;
        animId = 0;
        animLoop = -1;
        setPose(this, animId, state[1], animLoop);
    }

    private void updateStrike() {
        // Mientras la animación no termina, el objetivo queda sujeto
        if (!sprite.isFinished()) {
            timer = 0;
            if (target != null && target.stats[0] > 0) {
                pushTarget();
            }
        }
        // The combo table holds comboStride bytes per step. Index 0 is the wait before the hit
        // lands, 1 is the extra stun and the recovery wait, and 2 is the forward step. With the
        // default stride of 3, step 2 reads bytes 6, 7 and 8.
        if (timer >= comboData[comboStep * comboStride]) {
            if (target != null && target.stats[0] > 0) {
                int savedX = this.posX;
                updateBounds(this);
                int shift = 0;
                // Step 3 reaches further. The hitbox is pushed toward the target by the next
                // step's forward distance, read from row comboStep + 1, offset 2.
                if (comboStep == 3) {
                    if (target.posX < this.posX) {
                        shift = -comboData[(comboStep + 1) * comboStride + 2];
                    } else {
                        shift = comboData[(comboStep + 1) * comboStride + 2];
                    }
                    pathPoints[0] += shift;
                    pathPoints[2] += shift;
                    pathPoints[4] += shift;
                    pathPoints[6] += shift;
                }
                // If the unit ends up inside a wall, the saved X is restored. On step 3 it is also
                // moved back by the shift, converted to fixed point.
                if (canMove(this, true)) {
                    this.posX = savedX;
                    if (comboStep == 3) {
                        this.posX -= Engine.toFixed(shift);
                    }
                }
                // This undoes the step 3 shift, so the hitbox goes back to the unit's own position
                // before the next collision test.
                if (comboStep == 3) {
                    pathPoints[0] -= shift;
                    pathPoints[2] -= shift;
                    pathPoints[4] -= shift;
                    pathPoints[6] -= shift;
                }
                updateAltitude(this);
                Game.scrollTo(Engine.fromFixed(this.posX), Engine.fromFixed(posY), 0, 0);
                sprite.setPosition(Engine.fromFixed(this.posX) - TileMap.scrollX(0), Engine.fromFixed(posY) - TileMap.scrollY(0));
                if ((target.flags & 3) != 3) {
                    spawnHitEffect();
                }
                // The opening hit clears any stun left on the target, so stun builds up only
                // within one combo.
                if (comboStep == 0) {
                    target.attackTimer = 0;
                }
                // Each hit adds its table stun plus 100. For example, a table value of 50 adds
                // 150.
                target.attackTimer += comboData[comboStep * comboStride + 1] + 100;
                if (target != null && target.stats[0] > 0) {
                    applyHitStun();
                }
            } else {
                moveBy(state[1] != 2 ? 1 : -1, 0);
            }
            combatState = 2;
            comboQueued = false;
            // Each combo step owns three consecutive animation ids: 134 + 3n for the strike, then
            // +1 and +2. Step 0 uses 134, 135 and 136. This is the +1 id.
            animId = comboStep * 3 + 134 + 1;
            animLoop = 1;
            timer = 0;
            setPose(this, animId, state[1], animLoop);
            if (target != null) {
                playTargetReaction();
            }
        }
    }

    private void playTargetReaction() {
        int shift = 0;
        int reactionAnim;
        if (comboStep < 3) {
            if (comboStep == 0) {
                reactionAnim = 28;
            } else if ((target.flags & 0x80000000) == Integer.MIN_VALUE) {
                reactionAnim = 28;
            } else {
                reactionAnim = 28;
            }
        } else {
            // Later steps pick a two-id reaction: step 3 gives 159, step 4 gives 161 and step 5
            // gives 163.
            reactionAnim = 157 + (comboStep - 2) * 2;
        }
        // Targets already flagged 0x400 get no reaction animation, and neither do steps above 5.
        if ((target.flags & 0x400) != 1024 && comboStep <= 5) {
            setPose(target, reactionAnim, target.state[1], 1);
            // The sign of the direction table entry at index state[1] * 8 decides mirroring.
            // Reaction 28 is never mirrored.
            if ((directionTable[target.state[1] * 4 * 2] > 0 ? 1 : directionTable[target.state[1] * 4 * 2] == 0 ? 0 : -1) < 0 || reactionAnim == 28) {
                target.sprite.setTransform(0);
                return;
            }
            target.sprite.setTransform(2);
        }
    }

    private void applyHitStun() {
        target.setAction((byte) 16, this);
        // Step 4 always knocks the target down. Targets with the sign-bit flag are knocked down
        // from step 2 on. onKnockdown runs only when 0x800 is clear.
        if (comboStep == 4 || (target.flags & 0x80000000) == Integer.MIN_VALUE && comboStep >= 2) {
            target.flags |= 0x400;
            if ((target.flags & 0x800) != 2048) {
                registerHit((target.flags & 0x20) == 32);
            }
        }
        timer = 0;
        target.hitFlag = true;
    }

    private void spawnHitEffect() {
        // The event code keeps 0xd in the low byte and the effect id in bits 8 to 15.
        target.dispatchEvent(0xd | (Game.punchDamage & 0xff) << 8, this);
        int offX = 0;
        int offY = 0;
        if (comboStep < 5 && target != null) {
            // The effect sits 8 units toward the attacker's side and 32 units up. From step 5 on,
            // or with no target, no offset is used.
            offX = (posX - target.posX < 0 ? -1 : 1) * Engine.toFixed(8);
            offY = -Engine.toFixed(32);
        }
        if (target != null) {
            Game.spawnEffect(target.posX + offX, target.posY + offY, 16, 0, 0, -1);
        }
    }

    private void pushTarget() {
        target.knockBackFromPoint(posX, posY);
        target.setAction((byte) 16, this);
        target.hitFlag = true;
    }

    private void updateComboRecovery() {
        // Pressing key 11 or 5 during recovery buffers the next hit, so it is not lost before the
        // combo window opens.
        if (Engine.keyPressed(11) || Engine.keyPressed(5)) {
            comboQueued = true;
        }
        if (sprite.isFinished()) {
            combatState = 3;
            timer = 0;
        }
    }

    // Ventana para encadenar el siguiente golpe del combo
    private void updateComboWindow() {
        if (Engine.keyPressed(11) || Engine.keyPressed(5) || comboQueued) {
            if (target == null || target.stats[0] <= 0) {
                combatState = 0;
                comboStep = 0;
                return;
            }
            // Normal combos stop growing at step 5. The chain that starts at animation 149, which
            // is step 5, can grow to step 7.
            if (animId >= 149 && animId < 152 && comboStep < 7 || comboStep < 5) {
                comboStep++;
            }
            if (animId >= 149 && animId < 154 && comboStep < 7 || comboStep < 5) {
                nextStrike();
                return;
            }
        }
        // Ids 136, 139 and so on up to 154 are the +2 (last) animation of each step 0 to 6. While
        // any other id is playing, the animation moves on one id once the window wait passes, or
        // at once from step 5 onward.
        if (animId != 136 && animId != 139 && animId != 142 && animId != 145 && animId != 148 && animId != 151 && animId != 154) {
            if (comboStep >= 5 || timer >= comboData[comboStep * comboStride + 1]) {
                animId++;
                setPose(this, animId, state[1], 1);
                if (target != null && target.stats[0] > 0) {
                    target.setAction((byte) 16, this);
                    target.hitFlag = true;
                }
            }
        } else if (sprite.isFinished()) {
            timer = 0;
            comboStep = 0;
            combatState = 0;
            return;
        }
    }

    private void nextStrike() {
        // A target with the sign-bit flag that is already down skips straight to step 5.
        if ((target.flags & 0x80000000) == Integer.MIN_VALUE && (target.flags & 0x400) == 1024 && target.stats[0] > 0 && comboStep < 5) {
            comboStep = 5;
        }
        combatState = 1;
        animId = comboStep * 3 + 134;
        animLoop = 1;
        timer = 0;
        setPose(this, animId, state[1], animLoop);
        if (target.posX < posX) {
            // The unit steps toward the target by the table distance, and the sprite is mirrored
            // to face it.
            posX -= Engine.toFixed(comboData[comboStep * comboStride + 2]);
            sprite.setTransform(2);
        } else {
            posX += Engine.toFixed(comboData[comboStep * comboStride + 2]);
            sprite.setTransform(0);
        }
        Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
    }

    private void updateLunge() {
        // The lunge uses three animations: 130 winds up, 131 is the flight and 132 is the landing.
        // Finishing 132 ends the state.
        if (getPose(this) == 132 && sprite.isFinished()) {
            combatState = 0;
            if (target != null && (Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == altitude) {
                posY = target.posY + Engine.toFixed(1);
            }
            return;
        }
        if (getPose(this) == 130) {
            timer = 0;
            if (sprite.isFinished()) {
                // Velocidad para alcanzar al objetivo en 250 unidades de tiempo
                jumpTargetX = target.posX;
                jumpTargetY = target.posY;
                // Integer division truncates, so up to 249 fixed units per axis may be left short
                // after 250 time units.
                velocityX = (jumpTargetX - posX) / 250;
                velocityY = (jumpTargetY - posY) / 250;
                timer = 0;
                setPose(this, 131, state[1], 1);
                return;
            }
        } else if (timer >= 250) {
            landLunge();
            return;
        }
        if (getPose(this) == 131) {
            posX += velocityX * Engine.delta;
            posY += velocityY * Engine.delta;
            updateBounds(this);
            Unit hit;
            // Flight stops early when the unit overlaps any unit other than its target, or hits
            // the map.
            if ((hit = findFirstCollider(this, firstUnit, true, false)) != null && hit != target || canMove(this, true)) {
                combatState = 0;
            }
        }
        Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
    }

    private void landLunge() {
        // The landing hit counts only within 60 pixels of the target.
        if (target != null && target.stats[0] > 0 && Engine.fromFixed(approxDistanceTo(target)) < 60) {
            if ((target.flags & 3) != 3) {
                target.dispatchEvent(0xd | (Game.lungeDamage & 0xff) << 8, this);
                int offX = (this.posX - target.posX < 0 ? -1 : 1) * Engine.toFixed(8);
                int offY = -Engine.toFixed(32);
                Game.spawnEffect(target.posX + offX, target.posY + offY, 16, 0, 0, -1);
            }
            target.attackTimer = 800;
            if (target.stats[0] > 0) {
                int savedX = target.posX;
                // The target is thrown 24 pixels ahead in the direction of travel. If that spot
                // collides, it stays where it was.
                if (velocityX < 0) {
                    target.posX = this.posX - Engine.toFixed(24);
                } else {
                    target.posX = this.posX + Engine.toFixed(24);
                }
                updateBounds(target);
                if (canMove(target, true)) {
                    target.posX = savedX;
                }
                updateAltitude(target);
                target.setAction((byte) 16, this);
                timer = 0;
                target.hitFlag = true;
            }
        }
        setPose(this, 132, state[1], 1);
    }

    private void updateApproach() {
        sprite.setTransform(0);
        // Holding key 11 or 5 cancels the approach and returns to idle.
        if (!Engine.keyDown(11) && !Engine.keyDown(5)) {
            if (target != null && target.stats[0] > 0) {
                int dist;
                // Within 70 pixels the approach turns into a lunge.
                if ((dist = Engine.fromFixed(approxDistanceTo(target))) <= 70) {
                    startLunge();
                    return;
                }
                // tmpVec is shared static scratch. It is zeroed before routeStep fills it.
                int[] vec = tmpVec;
                tmpVec[1] = 0;
                vec[0] = 0;
                animId = 167;
                animLoop = -1;
                turnTowardTarget();
                directionFromState(tmpVec);
                moveBy(tmpVec[0], tmpVec[1]);
                setPose(this, animId, state[1], animLoop);
                return;
            }
            combatState = 0;
            animId = 0;
            animLoop = -1;
            setPose(this, animId, state[1], animLoop);
            return;
        }
        combatState = 0;
        animId = 0;
        animLoop = -1;
        setPose(this, animId, state[1], 1);
    }

    private void startLunge() {
        combatState = 4;
        animId = 130;
        animLoop = 1;
        timer = 0;
        setPose(this, 130, state[1], 1);
        if (target.posX < posX) {
            sprite.setTransform(2);
        } else {
            sprite.setTransform(0);
        }
        // The unit snaps to the target's row only when the tile there is at the same height as
        // altitude, ignoring bits 0xe0. Otherwise the attack is dropped.
        if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == altitude) {
            posY = target.posY + Engine.toFixed(1);
        } else {
            combatState = 0;
            animId = 0;
            animLoop = -1;
            setPose(this, animId, state[1], -1);
        }
        updateMelee();
    }

    private void updateMelee() {
        // timer is the time spent in the current combat state: every state change sets it to 0,
        // and the combo waits in comboData are measured against it.
        timer += Engine.delta;
        if (target != null) {
            // The direction is divided by 4 and not masked, unlike faceAndAttack, which masks with
            // & 3.
            state[1] = (byte) (relativeDir(target.posX, target.posY) / 4);
            // A target flagged 0x20 whose state[6] is 7 is released, and the unit returns to idle.
            if ((target.flags & 0x20) == 32 && target.state[6] == 7) {
                target = null;
                combatState = 0;
            }
        }
        switch (combatState) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateStrike();
                break;
            case 2:
                updateComboRecovery();
                break;
            case 3:
                updateComboWindow();
                break;
            case 4:
                updateLunge();
                break;
            case 6:
                updateApproach();
                break;
            default:
                break;
        }
        // States 1 to 3 keep the unit on the target's row every frame for as long as the height
        // still matches.
        if (target != null && (combatState == 1 || combatState == 2 || combatState == 3)) {
            if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == altitude) {
                posY = target.posY + Engine.toFixed(1);
            } else {
                combatState = 0;
                animId = 0;
                animLoop = -1;
                setPose(this, animId, state[1], -1);
            }
        }
        // After the state update, any collision reverts the whole position, including Z, to the
        // previous frame. The target is reverted the same way.
        updateBounds(this);
        if (canMove(this, false)) {
            posX = prevX;
            posY = prevY;
            altitude = prevAltitude;
            Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
        }
        if (target != null && canMove(target, false)) {
            target.posX = target.prevX;
            target.posY = target.prevY;
            target.altitude = target.prevAltitude;
        }
    }

    private void chooseAction() {
        int dist;
        if ((dist = approxLength(target.posX - posX, target.posY - posY)) < ATTACK_RANGE) {
            if (state[3] == 0) {
                pickupTarget = findNearestUnit(0, 9);
                if (pickupTarget != null && nearestDistance < PICKUP_LIMIT) {
                    setState(34);
                    return;
                }
                if (state[8] != -1) {
                    spawnChildUnit();
                }
                setState(35);
                return;
            }
            if (tryPlanStep()) {
                setState(31);
                return;
            }
            setState(36);
            return;
        }
        setAction((byte) 0, null);
    }

    private void approachPickup() {
        int dist;
        // Closer than 16 pixels, or once state[3] is non-zero, the pickup starts.
        if ((dist = approxLength(pickupTarget.posX - posX, pickupTarget.posY - posY)) >= Engine.toFixed(16) && state[3] == 0) {
            walkTo(pickupTarget.posX, pickupTarget.posY);
            return;
        }
        state[6] = 33;
        setState(41);
        stateTime = 0;
    }

    private void resumePursuit() {
        orderFollow();
    }

    private void checkTargetRange() {
        int dist;
        // Targets beyond ATTACK_RANGE, or with state[0] equal to 6, are dropped, and the unit goes
        // back to state 7.
        if ((dist = approxLength(target.posX - posX, target.posY - posY)) <= ATTACK_RANGE && target.state[0] != 6) {
            if (stateTime < 0) {
                if (tryPlanStep()) {
                    setState(31);
                    return;
                }
                setState(41);
                stateTime = 0;
                return;
            }
            orderFollow();
            return;
        }
        setState(7);
        target = null;
    }

    private void faceAndAttack() {
        if (state[3] == 0) {
            setState(33);
            return;
        }
        if (stateTime <= 800) {
            speed = 0;
            stopMoving();
            state[1] = (byte) (relativeDir(target.posX, target.posY) >> 2 & 3);
            tryAttack(false);
            return;
        }
        setState(state[7]);
    }

    public static void resetCombo() {
        comboTimer = 0;
        Game.rank = 0;
        specialTotal = 0;
        hitTotal = 0;
        Game.rankFlash = -1;
        for (int slot = 0; slot < rankHits.length; slot++) {
            byte[] hits = rankHits;
            rankSpecialHits[slot] = 0;
            hits[slot] = 0;
        }
    }

    private static void raiseRank() {
        // Rank is capped at 5.
        if (Game.rank == 5) {
            return;
        }
        setRank(Game.rank + 1);
    }

    public static void lowerRank(boolean force) {
        // Without force, decay only happens at rank 3 or below.
        if (Game.rank > 3 && !force) {
            return;
        }
        if (Game.rank > 4) {
            hitTotal -= hitTotal - 8;
        } else if (rankHits[Game.rank] > 0) {
            hitTotal -= rankHits[Game.rank];
        } else {
            hitTotal -= rankHitDecay[Game.rank];
        }
        if (hitTotal <= 0) {
            hitTotal = 0;
        }
        if (Game.rank > 4) {
            specialTotal -= specialTotal - 10;
        } else if (rankHits[Game.rank] > 0) {
            specialTotal -= rankSpecialHits[Game.rank];
        } else {
            specialTotal -= rankSpecialDecay[Game.rank];
        }
        if (specialTotal <= 0) {
            specialTotal = 0;
        }
        // Rank never drops below 0, and each drop restarts the combo timer.
        if (--Game.rank < 0) {
            Game.rank = 0;
        }
        comboTimer = 0;
    }

    public static void setRank(int rank) {
        // setRank never lowers the rank. Even the same rank clears that rank's hit counters and
        // the timer. The flash starts only on a rise.
        if (rank < Game.rank) {
            return;
        }
        if (rank > Game.rank) {
            Game.rankFlash = 0;
        }
        byte[] hits = rankHits;
        rankSpecialHits[rank] = 0;
        hits[rank] = 0;
        Game.rank = rank;
        comboTimer = 0;
    }

    static void updateRank() {
        if (Game.inCutscene) {
            Game.rank = 0;
            return;
        }
        comboTimer += Engine.delta;
        // The warning appears after 25000 time units. The rank drops at 30000.
        if (comboTimer > 25000 && !Game.rankWarning) {
            Game.rankWarning = true;
        }
        if (Game.rank <= 3) {
            Game.highRank = false;
        } else {
            Game.highRank = true;
        }
        // Con un enemigo visible el rango no baja
        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
            if ((unit.flags & 0x20) == 32 && Game.isVisible(unit)) {
                if (comboTimer >= 30000) {
                    // Subtracting the delta just added stops the timer at the drop point while an
                    // enemy flagged 0x20 is visible.
                    comboTimer -= Engine.delta;
                }
                Game.highRank = true;
                return;
            }
        }
        if (comboTimer < 30000) {
            return;
        }
        Game.rankWarning = false;
        lowerRank(false);
    }

    private static void registerHit(boolean special) {
        rankHits[Game.rank]++;
        hitTotal++;
        if (special) {
            rankSpecialHits[Game.rank]++;
            specialTotal++;
        }
        // Promotion has three tiers: total hits, then special hits, then hits at the current rank.
        // A later tier runs only if the earlier ones left the rank unchanged. Because setRank
        // cannot lower, thresholds below the current rank do nothing. For example, 13 total hits
        // give rank 3.
        int previousRank = Game.rank;
        if (hitTotal >= 25) {
            setRank(5);
        } else if (hitTotal >= 19) {
            setRank(4);
        } else if (hitTotal >= 13) {
            setRank(3);
        } else if (hitTotal >= 8) {
            setRank(2);
        } else if (hitTotal >= 4) {
            setRank(1);
        }
        if (previousRank != Game.rank) {
            return;
        }
        if (specialTotal >= 10) {
            setRank(5);
        } else if (specialTotal >= 7) {
            setRank(4);
        } else if (specialTotal >= 5) {
            setRank(3);
        } else if (specialTotal >= 3) {
            setRank(2);
        } else if (specialTotal >= 1) {
            setRank(1);
        }
        if (previousRank != Game.rank) {
            return;
        }
        // Hits at the current rank promote after 5, 6, 7 or 8 hits at ranks 1 to 4.
        if (Game.rank == 1 && rankHits[Game.rank] >= 5) {
            setRank(2);
            return;
        }
        if (Game.rank == 2 && rankHits[Game.rank] >= 6) {
            setRank(3);
            return;
        }
        if (Game.rank == 3 && rankHits[Game.rank] >= 7) {
            setRank(4);
            return;
        }
        if (Game.rank == 4 && rankHits[Game.rank] >= 8) {
            setRank(5);
        }
    }

    private boolean handlePursuit() {
        // Rank 0 sends no event.
        if (Game.rank == 0) {
            return false;
        }
        setAction((byte) 9, Game.player);
        return true;
    }

    // Busca el enemigo visible más cercano dentro del alcance
    final Unit findLockTarget(int range) {
        int best = range;
        Unit found = null;
        int markedOnly = 0;
        // For these weapon types, while aiming, only units flagged 0x4000 qualify. This applies
        // only to the player.
        if (Game.weaponSlot != -1 && (Game.weaponType == 4 || Game.weaponType == 62 || Game.weaponType == 13 || Game.weaponType == 9 || Game.weaponType == 59 || Game.weaponType == 49 || Game.weaponType == 41
                || Game.weaponType == 1 || Game.weaponType == 79) && ((Game.weaponFlags & 2) == 2 || Game.weaponType == 9 || Game.weaponType == 79 || Game.weaponType == 49) && Game.aiming) {
            markedOnly = 1;
        }
        if (this != Game.player) {
            markedOnly = 0;
        }
        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
            // Candidates have state[0] of 2 or 3, lack flag 4, are alive, are within one Z level
            // and are on screen.
            if ((unit.state[0] == 2 || unit.state[0] == 3) && (unit.flags & 4) != 4 && unit.stats[0] > 0
                    && Engine.abs(unit.altitude - altitude) < 2 && Game.isOnScreen(unit)) {
                int dist = approxLength(unit.posX - posX, unit.posY - posY);
                // Weapon 61 returns the marked unit as soon as it is within range, even if a
                // nearer unit exists.
                if (Game.weaponType == 61 && dist <= range && unit == Game.markedUnit) {
                    return unit;
                }
                // A distance of 0 is skipped, which includes the unit itself. A strict less-than
                // excludes the range limit and keeps the first unit found on ties.
                if (dist > 0 && dist < best && (markedOnly == 0 || (unit.flags & 0x4000) == 16384)) {
                    best = dist;
                    found = unit;
                }
            }
        }
        return found;
    }

    private void startLockOn() {
        target = findLockTarget(LOCK_RANGE);
        if (target == null) {
            return;
        }
        // The locked car is the one setAction(6) gets into once completeCarjack has taken it.
        owner = target;
        mode = 11;
        cooldownCounter = 0;
        // Keys are cleared so the press that started the lock-on does not also trigger something
        // in mode 11.
        Engine.resetKeys();
        if ((target.flags & 0x20) == 32 && Game.rank == 0) {
            raiseRank();
        }
    }

    private void updateLockOn() {
        if (target.state[0] == 3) {
            // Units with state[0] equal to 3 lock on at LOCK_RATE_SLOW. Exposed units lock on at
            // 1.5 times LOCK_RATE.
            cooldownCounter += Engine.fromFixed(LOCK_RATE_SLOW * Engine.delta);
        } else if (target.isActive) {
            cooldownCounter += Engine.fromFixed(LOCK_RATE * (Engine.delta + Engine.delta / 2));
        } else {
            cooldownCounter += Engine.fromFixed(LOCK_RATE * Engine.delta);
        }
        // Progress is capped at 100 in fixed point before finishing.
        if (cooldownCounter >= Engine.toFixed(100)) {
            cooldownCounter = Engine.toFixed(100);
            completeCarjack();
        }
    }


    public int tileIndex;
    public int[] xStarts;
    public int lastMoveX = -1;
    public static int lastHeading = 0;
    int headingDelta;
    int swayX;
    int swayY;
    public int cooldown4;
    public static int turnTarget;
    public static int stunTimer;
    public int color;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int shakeDuration;
    int shakePhase;
    public boolean collided = false;
    public int actionState2;
    public int ammo3;
    public static int anchorX3;
    public static int anchorY3;
    public static int anchorDir;
    public static byte[] tileMap;
    public static int[] colorLookup;
    /**
     * Twelve rows of three entries, indexed as tableRow * 3 + column.
     */

    private void updateTargeting() {
        if (MathUtil.requiredUnitCount() > 0) {
            setAction(0);
            cooldownCounter = 0;
            if (owner.state[0] == 3) {
                // When required units remain, targeting stops and a target in mode 3 goes back to
                // mode 0.
                owner.setAction((byte) 0, null);
            }
            return;
        }
        if (target == null || target.state[0] == 6) {
            target = null;
            clearTarget();
            return;
        }
        if (target == null) {
            clearTarget();
        }
        int dist = approxLength(target.posX - this.posX, target.posY - this.posY);
        // A moving target is dropped at twice hoverRange, and one in state 7 is kept only as the
        // player during event 61.
        if (target.speed > 0) {
            if (dist >= hoverRange * 2) {
                clearTarget();
                return;
            }
            if (target.state[6] == 7) {
                if (Game.eventCode != 61 || target != Game.player) {
                    clearTarget();
                    return;
                }
            }
        }
        if (dist > hoverRange) {
            clearTarget();
            return;
        }
        // From 48 units out, the unit walks toward the target unless resolveCollision reports
        // contact.
        if (dist >= MathUtil.toFixed(48)) {
            if (!resolveCollision(this, target, false)) {
                cooldownCounter = 0;
                int targetX = target.posX;
                int targetY = target.posY;
                speed = stats[7];
                heading = MathUtil.toInt(bearingBits(targetX - this.posX, targetY - this.posY));
                velX = MathUtil.cos(heading) * (speed / Game.timeScale);
                velY = MathUtil.sin(heading) * (speed / Game.timeScale);
                // Divides the 16-direction index by 4 for the pose.
                state[1] = (byte) (quantizeHeading(heading) / 4);
                moveStep();
                setPose(this, 167, state[1], -1);
                syncCamera();
                Game.focusCamera(MathUtil.toInt(this.posX), MathUtil.toInt(this.posY), 0, 0);
                return;
            }
        }
        if (target.state[0] == 3 && target.state[6] != 17 && target.state[6] != 9 && target.state[6] != 7) {
            // Ammo of 95 or more gives mode 9, 2 to 94 gives mode 17, and below 2 gives mode 7
            // with ammo redrawn up to 95.
            if (target.ammo >= 95) {
                target.setAction((byte) 9, Game.player);
            }
            else if (target.ammo >= 2) {
                target.setAction((byte) 17, null);
            }
            else {
                target.setAction((byte) 7, Game.player);
                target.ammo = MathUtil.randomRange(target.ammo, 95);
            }
        }
        setPose(this, 0, state[1], -1);
        updateLockOn();
    }
    public final void completeCarjack() {
        cooldownCounter = 0;
        // Speed and level are cleared before updateVelocity so the new velocity reflects the stop.
        target.setSpeed(0);
        target.state[17] = 0;
        target.updateVelocity();
        if (target.state[0] == 3) { registerHit((target.flags & 0x20) == 0x20); }
        if (target.state[0] == 3) {
            target.state[0] = 2;
            // pendingCount never goes below zero.
            if (--Game.activeCount < 0) {
                Game.activeCount = 0;
            }
            target.ejectDriver(posX, posY);
        }
        if (!target.isActive) {
            // Checked before isActive is set below, so only an inactive target draws a new
            // driverReaction.
            Game.driverReaction = MathUtil.randomRange(0, 2);
        }
        target.isActive = true;
        // Clears flag bits 0x200000 and 0x400000.
        target.flags &= ~0x600000;
        target.baseFrame = 0;
        target.state[2] = -1;
        setAction(6);
        target.locateSegment();
        target = null; // Releases the reference.
    }
    private void clearTarget() {
        setAction(0);
        cooldownCounter = 0;
        target = null; // Releases the reference.
    }

    private void drawHint() {
        if (cooldownCounter <= 0) {
            return;
        }
        int x1 = MathUtil.toInt(posX) - TileMap.originX(0);
        int y1 = MathUtil.toInt(posY) - TileMap.originY(0);
        int color1, color2;
        if (target.state[0] == 3) {
            color1 = 0x00FFFF00;
            color2 = 0xf0;
        }
        else {
            color1 = 0x0000FF00;
            color2 = 0xef;
        }
        Game.drawStatusBar(cooldownCounter, x1, y1, color1, color2);
    }

    private static void setPaletteColors(int r, int g, int b) {
        // Only positive values overwrite; the entries belong to the current unit's row, not this
        // one.
        if (r > 0) {
            frameData[Game.player.tableRow * 3 + 0] = r;
        }
        if (g > 0) {
            frameData[Game.player.tableRow * 3 + 1] = g;
        }
        if (b > 0) {
            frameData[Game.player.tableRow * 3 + 2] = b;
        }
    }

    private int computeSpeedCap() {
        short base = sizeTable[tableRow][0];
        if (this.speed < 0) {
            base = base;
        }
        // Cap is one and a half times the row's base: a base of 200 gives 300, plus a share of the
        // current sway, wrapped below 256 units and limited by the row's third frameData column.
        int cap1 = (base * 3) / 2;
        int cap2 = cap1 + (MathUtil.toFixed(MathUtil.abs(swayX + swayY)) / 724);
        cap2 = cap2 & (MathUtil.toFixed(256) - 1);
        int result = frameData[tableRow * 3 + 2] < cap2 ? frameData[tableRow * 3 + 2] : cap2;
        // While reversing, the cap is cut to two thirds.
        if (state[17] == -1) {
            result = result * 2 / 3;
        }
        return result;
    }

    private int accelerationStep() {
        short hi = sizeTable[tableRow][2];
        short lo = sizeTable[tableRow][3];
        short range = speedTable[tableRow][6];
        if (this.speed < 0) {
            range = speedTable[tableRow][0];
        }
        // Divides by range, so a zero entry in this row of speedTable throws ArithmeticException;
        // negative speed takes range from column 0 instead of column 6.
        return (hi - MathUtil.toInt(
                MathUtil.toFixed(range - this.speed) / range * (hi - lo)
        ));
    }

    private void decelerate() {
        // Returns at zero speed because stepCount below divides by speed.
        if (this.speed == 0) {
            return;
        }
        if ((effectMask & 1) == 1) {
            return;
        }
        freezeTicks -= accelerationStep();
        animIndex = computeSpeedCap();
        // Keeps freezeTicks within minus the current speed cap.
        if (freezeTicks <= -animIndex) {
            freezeTicks = -animIndex;
        }
        stepCount = (4 * MathUtil.toFixed(freezeTicks)) / speed;
    }

    private void accelerate() {
        // Returns at zero speed because stepCount below divides by speed.
        if (speed == 0) {
            return;
        }
        if ((effectMask & 2) == 2) {
            return;
        }
        freezeTicks += accelerationStep();
        animIndex = computeSpeedCap();
        // Keeps freezeTicks within the current speed cap.
        if (freezeTicks >= animIndex) {
            freezeTicks = animIndex;
        }
        stepCount = (4 * MathUtil.toFixed(freezeTicks)) / speed;
    }

    private void advanceSpeedUp() {
        if ((effectMask & 4) == 4) {
            return;
        }
        if (state[17] == 0) {
            state[17] = 1;
        }
        // state[17] is the speed level and indexes speedTable columns as level + 1; -1 means
        // reverse.
        int level = state[17] + 1;
        int delta1 = 0, delta2 = 0;
        if (level > 1) {
            short cur = speedTable[tableRow][level];
            short prev = speedTable[tableRow][level - 1];
            delta2 = (MathUtil.frameStep * (cur - prev)) / (accelTimes[tableRow][level]);
        }
        else {
            short cur = speedTable[tableRow][level];
            short prev = 0;
            delta1 = (MathUtil.frameStep * (prev - cur)) / (-accelTimes[tableRow][level]);
        }
        // From reverse, speed climbs to column 1 and the level resets to 0.
        if (state[17] == -1) {
            this.speed += MathUtil.toInt(delta1 * Game.decelRate);
            if (this.speed >= speedTable[tableRow][level + 1]) {
                this.speed = speedTable[tableRow][level + 1];
                state[17] = 0;
            }
            return;
        }
        this.speed += MathUtil.toInt(delta2 * Game.accelRate);
        if (this.speed >= speedTable[tableRow][level]) {
            // On reaching the level's top speed, shifts up only while allowPlacement is set and
            // the level is below 5, otherwise holds speed at that column.
            if (state[17] < 5 && allowPlacement) {
                state[17]++;
                return;
            }
            this.speed = speedTable[tableRow][level];
        }
    }

    private void advanceSpeedDown() {
        if ((effectMask & 8) == 8) {
            return;
        }
        int localSpeed = this.speed;
        if (state[17] == 0) {
            state[17] = -1;
        }
        int level = state[17] + 1;
        int delta1 = 0, delta2 = 0;
        if (level > 1) {
            short cur = speedTable[tableRow][level];
            short prev = speedTable[tableRow][level - 1];
            delta1 = (MathUtil.frameStep * (cur - prev)) / (accelTimes[tableRow][level]);
        }
        else {
            short cur = speedTable[tableRow][level];
            short prev = 0;
            delta2 = (MathUtil.frameStep * (prev - cur)) / (accelTimes[tableRow][level]);
        }
        // Reverse, or standing at level 0: speed moves toward column 0, is held there, and the
        // level stays -1.
        if (state[17] == -1 || (state[17] == 0 && this.speed == 0)) {
            this.speed += MathUtil.toInt(delta2 * Game.accelRate);
            if (this.speed <= speedTable[tableRow][0]) {
                this.speed = speedTable[tableRow][0];
            }
            state[17] = -1;
            return;
        }
        // The active unit brakes twice as hard while aiState is 2.
        if (aiState == 2 && activeUnit == this) {
            this.speed -= (2 * MathUtil.toInt(delta1 * Game.decelRate));
        }
        else {
            this.speed -= MathUtil.toInt(delta1 * Game.decelRate);
        }
        if (this.speed < 0) {
            this.speed = 0;
        }
        // Falling to the previous column's speed drops one level.
        if (level >= 1 && this.speed <= speedTable[tableRow][level - 1]) {
            this.speed = speedTable[tableRow][level - 1];
            state[17]--;
        }
        // Only a forward-to-standstill transition in this call sets frozen.
        if (localSpeed > 0 && this.speed <= 0) {
            frozen = true;
        }
    }

    // Maps a heading to one of 16 direction indices.
    private static int quantizeHeading(int angle) {
        // For example, an angle of 64 gives (256 - 64) / 16 & 15 = 12, so the index rises as the
        // angle falls.
        int bits = MathUtil.toFixed((256 - angle) / 16 & 15);
        int floorBits = MathUtil.toInt(bits);
        int nextBits = floorBits + 1;
        int result = (bits - MathUtil.toFixed(floorBits)) > (MathUtil.toFixed(nextBits) - bits) ? nextBits : floorBits;
        return result & 15;
    }

    // Maps a direction index back to a heading.
    public static int quantizeHeadingByte(int angle) {
        // For example, index 12 gives (192 - 256) & 255 = 192 before negation.
        int neg = -MathUtil.toFixed((angle * 16 - 256) & 255);
        int floorBits = MathUtil.toInt(neg);
        int nextBits = floorBits + 1;
        int result = (neg - MathUtil.toFixed(floorBits)) > (MathUtil.toFixed(nextBits) - neg) ? nextBits : floorBits;
        return result & 255;
    }

    private void moveFreely() {
        // Normal steering runs only on tiles 13 and below or when dead2 is set; otherwise the unit
        // drops along Y until the tile is below 14.
        if (dead2 || tileIndex <= 13) {
            int freq = 0;
            lastMoveX = posX;
            lastMoveY = posY;
            if (gameSpeed != 0) {
                // A pending turn ends once the direction index, or burnTicks with flag 0x400000
                // set, reaches turnTarget.
                if ((flags & 0x400000) == 4194304 && burnTicks == turnTarget) {
                    gameSpeed = 0;
                    return;
                }
                if (state[1] == turnTarget) {
                    gameSpeed = 0;
                    return;
                }
                setSpeed2(gameSpeed);
            }
            updateSurfaceIndex();
            stepCount = computeSpeedCap() * speedCode;
            if (state[17] == -1) {
                // Reversing steers four times as hard in the opposite sense.
                stepCount *= -4;
            }
            int turn = (stepCount * MathUtil.frameStep) / Game.timeScale;
            // While stunned the turn is zero and the direction index is left unchanged until the
            // stun runs out.
            if (stunTimer > 0) {
                stunTimer -= MathUtil.frameStep;
                turn = 0;
            }
            int moved = MathUtil.toInt(speed * MathUtil.cos(MathUtil.toInt(turn / 2)));
            int minSpeed = speedTable[tableRow][2] / 2;
            // Above half the column 2 speed, turning bleeds speed down to at least minSpeed + 1
            // and can drop a level; below it, steering is halved instead.
            if (speed > minSpeed) {
                speed = moved > minSpeed + 1 ? moved : minSpeed + 1;
                if (state[17] >= 0) {
                    if (speed <= speedTable[tableRow][state[17]]) {
                        speed = speedTable[tableRow][state[17]];
                        state[17]--;
                    }
                }
            }
            else {
                stepCount /= 2;
                turn = (stepCount * MathUtil.frameStep) / Game.timeScale;
            }
            // An actionState2 of 1 blocks heading changes.
            if (actionState2 != 1) {
                heading += turn;
                heading &= (MathUtil.toFixed(256) - 1);
            }
            if (stunTimer < 1) {
                state[1] = (byte) (quantizeHeading(MathUtil.toInt(heading)) & 15);
            }
            stepCount = 0;
            applyHeadingAndVelocity();
            return;
        }
        posY += MathUtil.toInt(16800 * MathUtil.frameStep);
        tileIndex = Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(posX), MathUtil.toInt(posY))) & ~(0x20 | 0x40 | 0x80);
        Game.focusCamera(MathUtil.toInt(posX), MathUtil.toInt(posY), 0, 0);
        if (tileIndex < 14) {
            canMove(this, true);
        }
    }

    private void applyHeadingAndVelocity() {
        int localSpeed = this.speed;
        setPaletteColors(-1, -1, -1);
        // With speedCode 0 and not dying, heading snaps to the nearest of the 16 directions
        // through a round trip of the two quantizers.
        if (speedCode == 0 && !dying) {
            this.heading = MathUtil.toFixed(quantizeHeadingByte(quantizeHeading(MathUtil.toInt(this.heading))));
        }
        int turnDelta = this.heading - this.baseHeading;
        // Wraps the turn to the shorter way round a 256-unit circle: a difference of +200 units
        // becomes (200 - 256) = -56, so the unit never turns the long way.
        if (MathUtil.abs(turnDelta) >= MathUtil.toFixed(128)) {
            turnDelta = (MathUtil.abs(turnDelta) - MathUtil.toFixed(256)) * (turnDelta > 0 ? 1 : (turnDelta == 0 ? 0 : -1));
        }
        if (state[17] == -1) {
            turnDelta = -turnDelta;
        }
        int row = tableRow * 3;
        headingDelta = turnDelta;
        int step1 = MathUtil.toInt(localSpeed * frameData[row + 0]);
        int step2;
        // Zero speed gives no turn step; baseHeading snaps to heading, which also keeps step1 out
        // of the divisor below.
        if (step1 == 0) {
            turnDelta = 0;
            step2 = 0;
            this.baseHeading = this.heading;
        }
        else {
            step2 = (int) ((long) MathUtil.frameStep * MathUtil.toFixed(turnDelta) / step1);
        }
        this.baseHeading += step2;
        this.baseHeading &= (MathUtil.toFixed(256) - 1);
        int hd = this.heading;
        velX = (localSpeed * MathUtil.cos(MathUtil.toInt(hd))) / Game.timeScale;
        velY = (localSpeed * MathUtil.sin(MathUtil.toInt(hd))) / Game.timeScale;
        int cC = this.baseHeading;
        // Sideways push along baseHeading, scaled by speed times the absolute turn and divided by
        // the row's second frameData column; computeSpeedCap reads it back through swayX and
        // swayY.
        int vx = MathUtil.toInt(MathUtil.cos(MathUtil.toInt(cC)) * MathUtil.toInt((localSpeed * MathUtil.abs(turnDelta)) / 2) / frameData[row + 1]);
        int vy = MathUtil.toInt(MathUtil.sin(MathUtil.toInt(cC)) * MathUtil.toInt((localSpeed * MathUtil.abs(turnDelta)) / 2) / frameData[row + 1]);
        swayX = vx;
        swayY = vy;
        velX = vx + velX;
        velY = vy + velY;
        // updateTrail compares heading with lastHeading, so lastHeading must only be overwritten
        // after it has run.
        updateSprite();
        updateBounds(this);
        updateTile();
        updateMovement3();
        moveStep();
        completeStep();
        updateTrail();
        tickEffect();
        lastHeading = this.heading;
    }

    /**
     * Ends the car's step on the tile it reached: tileIndex takes that tile's level (bits 0x20 to
     * 0x80 cleared), which moveFreely compares with 13 to start a fall and drawTrail compares
     * with the tiles under the skid marks.
     */
    private void completeStep() {
        tileIndex = Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(posX), MathUtil.toInt(posY))) & ~(0x20 | 0x40 | 0x80);
    }

    private void updateTrail() {
        int x1 = heading + ((speedCode > 0 ? 1 : (speedCode == 0 ? 0 : -1)) * MathUtil.toFixed(32));
        int y1 = lastHeading + ((speedCode > 0 ? 1 : (speedCode == 0 ? 0 : -1)) * MathUtil.toFixed(32));
        if (lastMoveX != -1 && lastMoveY != -1) {
            // A trail needs a previous position (-1 means none) and is drawn on a turn sharper
            // than 40 units, spareCounter of 400 or more, cooldown4 in 1 to 1000 while not paused,
            // or aiState 2.
            if (MathUtil.abs(headingDelta) > MathUtil.toFixed(40) || spareCounter >= 400 || (!Game.paused && cooldown4 > 0 && cooldown4 <= 1000) || aiState == 2) {
                drawTrail(x1, y1);
            }
        }
        // Above 1000, cooldown4 counts down here; at or below it, it counts down only when
        // drawTrail runs.
        if (cooldown4 > 0) {
            if (cooldown4 > 1000) {
                cooldown4 -= MathUtil.frameStep;
            }
        }
        lastHeading = heading;
    }

    private void drawTrail(int x1, int y1) {
        int f1 = MathUtil.cos(MathUtil.toInt(y1));
        int e1 = MathUtil.sin(MathUtil.toInt(y1));
        int f2 = MathUtil.cos(MathUtil.toInt(x1));
        int e2 = MathUtil.sin(MathUtil.toInt(x1));
        // Rotates the offset from stats[8] and stats[9] by each heading and takes a third, giving
        // one trail on each side of the unit.
        int p1 = MathUtil.toInt((stats[8] * f1 - stats[9] * e1) / 3);
        int q1 = MathUtil.toInt((stats[9] * f1 + stats[8] * e1) / 3);
        int p2 = MathUtil.toInt((stats[8] * f2 - stats[9] * e2) / 3);
        int q2 = MathUtil.toInt((stats[9] * f2 + stats[8] * e2) / 3);
        int p3 = MathUtil.toInt((stats[8] * f1 + stats[9] * e1) / 3);
        int q3 = MathUtil.toInt((-stats[9] * f1 + stats[8] * e1) / 3);
        int p4 = MathUtil.toInt((stats[8] * f2 + stats[9] * e2) / 3);
        int q4 = MathUtil.toInt((-stats[9] * f2 + stats[8] * e2) / 3);
        int lx = lastMoveX;
        int ly = lastMoveY;
        int px = this.posX;
        int py = this.posY;
        int trailColor = this.color;
        if (!Game.paused && cooldown4 > 0) {
            trailColor = 14423556;
            cooldown4 -= MathUtil.frameStep;
        }
        if (spareCounter >= 400 || flipped) {
            Game.markScreenX = MathUtil.toInt(lx - p3) - TileMap.originX(0);
            Game.markScreenY = MathUtil.toInt(ly - q3) - TileMap.originY(0);
        }
        int dx1 = lx - p3;
        int dy1 = ly - q3;
        int dx2 = px - p4;
        int dy2 = py - q4;
        // A segment is drawn only when both its ends lie on tiles, ignoring flag bits 0x20 to
        // 0x80, no higher than the unit's own.
        if ((Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx1), MathUtil.toInt(dy1))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex &&
            (Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx2), MathUtil.toInt(dy2))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex) {
            Game.addSkidMark(dx1, dy1, dx2, dy2, 3, trailColor);
        }
        int dx3 = lx - p1;
        int dy3 = ly - q1;
        int dx4 = px - p2;
        int dy4 = py - q2;
        if ((Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx3), MathUtil.toInt(dy3))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex &&
            (Game.getTileFlags(0, TileMap.cellIndex(0, MathUtil.toInt(dx4), MathUtil.toInt(dy4))) & ~(0x20 | 0x40 | 0x80)) <= tileIndex) {
            Game.addSkidMark(dx3, dy3, dx4, dy4, 3, trailColor);
        }
    }

    private static void setEffect(int duration, int mode, int param) {
        switch (mode) {
            // Mode 1 sets every bit, blocking decelerate, accelerate, advanceSpeedUp and
            // advanceSpeedDown.
            case 1:
                effectMask = 255;
                break;
            case 2:
                // Mode 2 never sets bits 4 and 8, so shifting up and down stays allowed.
                effectMask = ~(param | 4 | 8) & 0xff;
                break;
            case 3:
                effectMask = param;
                break;
        }
        // Any other mode keeps the old mask but still restarts the timer.
        effectTimer = duration;
    }

    private static void tickEffect() {
        // The mask clears only when a running timer expires; a timer already at zero leaves it as
        // is.
        if (effectTimer > 0) {
            effectTimer -= MathUtil.frameStep;
            if (effectTimer <= 0) {
                effectMask = 0;
            }
        }
    }

    private void chooseTurnLeft() {
        int dir = quantizeHeading(MathUtil.toInt(heading));
        int lo = (dir / 4) * 4;
        int hi = lo + 4;
        // Diagonals 2, 6, 10 and 14 turn by two steps; any other index snaps to the nearer
        // multiple of 4 and turns four beyond it, so 3 picks 4 and aims at 8.
        if (dir == 2 || dir == 6 || dir == 10 || dir == 14) {
            turnTarget = (dir + 2) & 15;
            gameSpeed = -1;
            return;
        }
        int pick = (dir - lo) > (hi - dir) ? hi : lo;
        turnTarget = (pick + 4) & 15;
        gameSpeed = -1;
    }

    private void chooseTurnRight() {
        int dir = quantizeHeading(MathUtil.toInt(heading));
        int lo = (dir / 4) * 4;
        int hi = lo + 4;
        if (dir == 2 || dir == 6 || dir == 10 || dir == 14) {
            turnTarget = (dir - 2) & 15;
            gameSpeed = 1;
            return;
        }
        int pick = (dir - lo) > (hi - dir) ? hi : lo;
        turnTarget = (pick - 4) & 15;
        gameSpeed = 1;
    }

    private void updateTile() {
        if (shakeTimer > 0) {
            return;
        }
        int tile;
        // -1 means no tile recorded yet; the first call only records it.
        if (lastCode == -1) {
            lastCode = Game.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY));
            return;
        }
        tile = Game.tileIndexAt(0, MathUtil.toInt(posX), MathUtil.toInt(posY));
        color = colorLookup[tile];
        if (lastCode == tile) {
            return;
        }
        // tileMap has five entries per tile; an index past its end returns early and leaves
        // lastCode unchanged.
        int idx = tile * 5 + lastCode;
        if (idx >= tileMap.length) {
            return;
        }
        switch (tileMap[idx]) {
            case 1:
                fireBurst();
                break;
            case 2:
                fireVolley();
                break;
        }
        lastCode = tile;
    }

    private void setShake(int shakeXArg, int shakeYArg, int duration) {
        this.shakeX = shakeXArg;
        this.shakeY = shakeYArg;
        this.shakeDuration = duration;
        shakeTimer = duration;
        shakePhase = MathUtil.randomRange(0, 256);
    }

    private void updateCarShake() {
        if (shakeTimer <= 0) {
            // The draw offset (tick adds it) goes back to 0 once the shake is over.
            offsetX = 0;
            offsetY = 0;
            return;
        }
        // Shake amplitude falls linearly as shakeTimer runs down to zero, while the phase steps by
        // 81 modulo 256.
        offsetX = (MathUtil.toInt(MathUtil.sin(shakePhase) * shakeX) * shakeTimer) / shakeDuration;
        offsetY = (MathUtil.toInt(MathUtil.cos(-shakePhase & 0xff) * shakeY) * shakeTimer) / shakeDuration;
        shakePhase += 81;
        shakePhase &= 255;
        shakeTimer -= MathUtil.frameStep;
    }

    private void drawBurst(int w, int h) {
        int bw, bh;
        // Axis directions use full width and height, diagonals half, and the in-between directions
        // split the width three quarters to one quarter.
        switch (state[1]) {
            case 0:
            case 8:
                bw = w;
                bh = h;
                break;
            case 1:
            case 7:
            case 9:
            case 15:
                bw = w * 3 / 4;
                bh = w * 1 / 4;
                break;
            case 2:
            case 6:
            case 10:
            case 14:
                bw = bh = w / 2;
                break;
            case 3:
            case 5:
            case 11:
            case 13:
                bw = w * 1 / 4;
                bh = w * 3 / 4;
                break;
            default:
                bw = h;
                bh = w;
                break;
        }
        // Shake lasts 225 plus a share scaled by speed against the row's column 6 speed.
        setShake(bw, bh, 225 + MathUtil.toFixed(MathUtil.toInt(275 * (this.speed)) / (speedTable[tableRow][6])));
        updateDrawRect();
        Game.addEffect(Unit.boundX[0] + Unit.bufferA[0] + MathUtil.toFixed(8), Unit.boundY[1], 68);
        Game.addEffect(Unit.boundX[0] - MathUtil.toFixed(8), Unit.boundY[1], 68);
    }

    private void fireBurst() {
        drawBurst(burstWidth, burstHeight);
        setEffect(100, 1, 0);
    }
    private void fireVolley() {
        drawBurst(twoStep, thirdStep);
        setEffect(80, 1, 0);
    }

    private void resetAttributes() {
        short[] st = this.stats;
        this.stats[1] = 150;
        st[0] = 150;
    }

    private void allocateBuffers() {
        if (pathTiles == null) {
            pathTiles = new int[4];
        }
        if (pathPoints == null) {
            pathPoints = new int[8];
        }
        // updateDriving reads the same four corners under the name cornerPoints.
        cornerPoints = pathPoints;
        if (cellY == null) {
            cellY = new int[8];
        }
        // Only units in state 2 or 3 get cellX, and copyHistory needs it together with eight-entry
        // pathPoints.
        if (state[0] == 2 || state[0] == 3) {
            if (cellX == null) {
                cellX = new int[8];
            }
        }
    }

    private void clearMoved() {
        collided = false;
    }

    private static void copyHistory(Unit lh) {
        for (int i = 0; i < 8; i++) {
            lh.cellX[i] = lh.pathPoints[i];
        }
    }



    public static final int[] DEFAULT_STATS = {34, 96, 0, 0, 3};
    int tick = 0;
    final short[] properties = new short[10];
    public int height;
    /**
     * Scratch storage shared by every unit. Whatever one call leaves here is overwritten by the
     * next call.
     */
    static final int[] rectTmp = new int[4];
    static int[] pointTmp = new int[2];
    /**
     * Four corners as x,y pairs in whole units. It must hold 8 entries because the collision loops
     * assume exactly four edges.
     */
    /**
     * Edge vectors from each corner to the next one, with the same 8-entry layout as pathPoints.
     * They are rebuilt by updateEdges.
     */
    /**
     * Outputs of the projection helpers. Read them right after each call, because the next
     * projection overwrites both.
     */
    static int projectionMin = 0;
    public boolean isFrozen = false;
    public int armor3 = 0;
    static int[] axisTmp = new int[2];
    /**
     * Push vector chosen by the most recent resolve call, kept after it returns.
     */
    public static int lastPushX;
    public static int lastPushY;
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
        int bbFrame = unit.sprite.context.getFrame(imageId, 0);
        int[] bbBox = Game.getBoundingBox(unit.spriteId, bbFrame);
        if (bbBox != null) {
            if (!Options.simpleBounds) {
                fillBoundsWithFlip(unit, unit.sprite.context, out, bbBox);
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
        short currentFrame = dc.frameIds[unit.sprite.frame];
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
            int imageId = unit.sprite.frame;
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
        // A unit released earlier this frame (a pickup just taken) stays linked until the next
        // frame, with stats[0] -1.
        return unit != another && another.stats[0] != -1 &&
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
    private static void pickUpItem(Unit unit, Unit another) {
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
                        pickUpItem(unit, another);
                    }
                    else if (unit.state[0] == 1 ||
                            (unit.state[0] == 2 &&
                                    unit == Game.player)) {
                        collectPickup(another);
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
                Game.missionScore += 4;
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
                    Game.missionScore += 3;
                    return;
                }
            } else {
                if (applyVelocity) {
                    applyContactEffects(unit, another);
                }

                unit.desiredVelX = 0;
                another.desiredVelX = 0;
                if (Game.missionId != -1 && Game.objectiveType == 62 && unit == Game.player) {
                    Game.missionScore += 3;
                    if (another.state[0] == 4) {
                        Game.missionScore += 5;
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
                    Game.missionScore += 3;
                    if (unit.state[0] == 4) {
                        Game.missionScore += 5;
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
                unit.bounceDrift();
            }
        }
    }


	Unit prev;
	public int bounceCount;
	public static int rCount;
	boolean selected;
	public int layer = -1;
	public int baseLayer = -1;
	int helperCount;
	int stage;
	static int projMin = 0;
	static int projMax = 0;
	public static int bestAxisY;
	public static int[] paletteBuf = new int[16];
	static int[] hitCoords = new int[16];

	private static void applyImpact(Unit a, Unit b) {
		if (b.state[0] == 6 || (b.flags & 0x400) != 0) {
			// Contact with a state-6 or 0x400 unit costs a cooldown instead of damage, unless
			// Game.noPenalty is set.
			if (!Game.noPenalty)
				a.cooldown = 1400;
		} else {
			if ((b.flags & 0x100) == 0 || b.state[0] == 4) {
				b.dispatchEvent(11, a);
				if (a == activeUnit && b.stats[0] < 1)
					Game.recordKill(1);
				else if (b == Game.player && b.stats[0] < 1)
					Game.recordPlayerLoss(1);
				// Strikes start at the threshold speed, but the effect below needs strictly more
				// than it.
				if (a.speed >= speedTable[a.tableRow][2])
					b.knockBackFrom(a);
			}
			if (a.speed > speedTable[a.tableRow][2]) {
				int str = b.state[1];
				if (b.dead)
					str /= 4;
				Game.spawnEffect(b.posX, b.posY, 2, 0, 0, str);
			}
		}
	}

	private void bounceDrift() {
		int length;
		int dirX;
		int dirY;
		// A zero drift would divide by zero, so the axis falls back to (0, 0).
		if ((length = FixedMath.length(desiredVelX, armor3)) != 0) {
			dirX = FixedMath.div(desiredVelX, length);
			dirY = FixedMath.div(armor3, length);
		} else {
			dirX = 0;
			dirY = 0;
		}
		projectSegments(dirX, dirY, velX, velY);
		int span = endDist - projectionMin;
		int alongX = FixedMath.mul(dirX, span);
		int alongY = FixedMath.mul(dirY, span);
		// perpendicular axis
		int perpX = -dirY;
		int perpY = dirX;
		projectSegments(perpX, perpY, velX, velY);
		int perpSpan = endDist - projectionMin;
		// Keeps the span along the drift and negates the span across it, so the drift bounces off
		// the contact.
		int acrossX = -FixedMath.mul(perpX, perpSpan);
		int acrossY = -FixedMath.mul(perpY, perpSpan);
		pushX = acrossX + alongX;
		pushY = acrossY + alongY;
		bounceCount = 0;
	}

	private static void updateAltitude(Unit u) {
		int here = Game.tileFlags(0, GameMap.tileAt(0, FixedMath.toInt(u.posX), FixedMath.toInt(u.posY)));
		int before = Game.tileFlags(0, GameMap.tileAt(0, FixedMath.toInt(u.prevX), FixedMath.toInt(u.prevY)));
		int level = here & ~0xe0;
		int prevLevel;
		// Altitude keeps its old value when stepping onto a 0x40 tile from a tile whose level
		// differs from this unit's layer.
		if ((prevLevel = before & ~0xe0) != u.altitude && (here & 0x40) != 0)
			return;
		// Also keeps it when rising above the layer while the 0x40 bit changes between the two
		// tiles.
		if (level > u.altitude && (here & 0x40) != (before & 0x40))
			return;
		u.altitude = level;
	}

	private static void moveBy(Unit u, int dx, int dy) {
		u.posX += dx;
		u.posY += dy;
		updateAltitude(u);
		updateBounds(u);
	}

	private static void sumSegmentMoves() {
		lastUnitId = 0;
		moveDy = 0;
		// Sums only the end fields (2 and 3) of each stored segment into lastUnitId/moveDy, which
		// are then used as the move offset.
		for (int i = 0, len = markX * 4; i < len; i += 4) {
			lastUnitId += paletteBuf[i + 2];
			moveDy += paletteBuf[i + 3];
		}
	}

	private static void addSegment(int sx, int sy, int ex, int ey) {
		// paletteBuf has 16 ints, so at most 4 segments of (sx, sy, ex, ey). Extra segments are
		// dropped silently.
		if (markX >= paletteBuf.length / 4)
			return;
		int base = markX * 4;
		paletteBuf[base + 0] = sx;
		paletteBuf[base + 1] = sy;
		paletteBuf[base + 2] = ex;
		paletteBuf[base + 3] = ey;
		markX++;
	}

	private static void advanceVehicle(Unit u) {
		if (u.state[0] == 3 &&
				(u.flags & 0x800) != 2048 &&
				(u.flags & 0x20) != 32)
			u.summonHelper();
		u.baseHeading = u.heading;
		if (FixedMath.abs(u.speed) >= speedTable[u.tableRow][2])
			for (int i = 0, len = markX * 4; i < len; i += 4)
				Game.spawnSparks(FixedMath.toFixed(paletteBuf[i + 0]),
						FixedMath.toFixed(paletteBuf[i + 1]), 4);
		sumSegmentMoves();
		if (markX == 1) {
			int newD;
			int mD = quantizeHeadingByte(u.sprite.frame & 0xf),
					desD;
			// Wraps the turn into the -128..127 range of a 256-step circle. Example: newD=250,
			// mD=10 gives 240, which becomes 1*(240-256) = -16.
			if (FixedMath.abs(desD = (newD = FixedMath.toInt(bearingBits(lastUnitId, moveDy))) -
					mD) >= 128)
				desD = (desD > 0 ? 1 : (desD == 0 ? 0 : -1)) *
						(FixedMath.abs(desD) - 256);
			int fX = 128 * FixedMath.cos(FixedMath.toInt(u.heading)),
					fY = 128 * FixedMath.sin(FixedMath.toInt(u.heading));
			if (u.state[17] == -1 ||
					computeTurnScore(FixedMath.toInt(u.posX), FixedMath.toInt(u.posY), fX, fY, flashTimer2,
							focusY) < 0)
				desD = -desD;
			// 70% of the speed scaled by the row's stat 8.
			int adjSpeed = FixedMath.toInt(u.speed * unitStats[u.tableRow][8]) * 70 / 100,
					bD;
			// Past a quarter turn (64) the damage counts only the excess, so a head-on bounce
			// scales from 0 again.
			if (FixedMath.abs(desD) > 64)
				bD = FixedMath.abs(desD) - 64;
			else
				bD = FixedMath.abs(desD);
			u.takeDamage(FixedMath.toInt(adjSpeed * bD * 100 / 64));
			// An exact quarter turn leaves the heading alone. Otherwise the unit steps one of 16
			// directions, and the 0x0F mask wraps it.
			if (FixedMath.abs(desD) != 64) {
				u.state[1] -= desD > 0 ? 1 : (desD == 0 ? 0 : -1);
				u.state[1] &= 0x0F;
				u.heading = FixedMath.toFixed(quantizeHeadingByte(u.state[1]));
				u.updateSprite();
				updateBounds(u);
				if (!canMove(u, false))
					return;
			}
		}
		// Each step keeps three quarters of the speed, e.g. 100 becomes 75.
		u.speed -= u.speed / 4;
		sumSegmentMoves();
		u.posX += lastUnitId;
		u.posY += moveDy;
		updateBounds(u);
		if (!canMove(u, false))
			return;
		if (tryAlternateMove(u))
			return;
		// Both fallbacks failed, so the unit goes back to the last position recorded as clear.
		u.posX = u.lastGoodX;
		u.posY = u.lastGoodY;
	}

	// Returns false when neither axis could be restored on its own.
	private static boolean tryAlternateMove(Unit u) {
		u.heading = u.baseHeading;
		u.state[1] = (byte) quantizeHeading(FixedMath.toInt(u.heading));
		u.updateSprite();
		updateBounds(u);
		if (!canMove(u, false))
			return true;
		// Undoes the summed segment offset applied in advanceVehicle before trying one axis at a
		// time.
		u.posX -= lastUnitId;
		u.posY -= moveDy;
		updateBounds(u);
		if (!canMove(u, false))
			return true;
		int fDX = u.posX - u.lastGoodX,
				fDY = u.posY - u.lastGoodY;
		if (FixedMath.abs(fDX) > FixedMath.abs(fDY)) {
			u.posX = u.lastGoodX;
			updateBounds(u);
			if (!canMove(u, false))
				return true;
			u.posY = u.lastGoodY;
		} else if (FixedMath.abs(fDX) < FixedMath.abs(fDY)) {
			u.posY = u.lastGoodY;
			updateBounds(u);
			if (!canMove(u, false))
				return true;
			u.posX = u.lastGoodX;
		} else
			return false;
		return true;
	}

	private void updateSurfaceIndex() {
		if (dying && state[17] == -1)
			return;
		if (speed >= 0) {
			// Picks the highest row entry from index 1 up that speed reaches, and stores one below
			// its index. If none is reached, the index stays at length-2.
			state[17] = (byte) (speedTable[tableRow].length - 2);
			for (int i = speedTable[tableRow].length - 1; i > 0; i--) {
				if (speed >= speedTable[tableRow][i]) {
					state[17] = (byte) (i - 1);
					break;
				}
			}
			// A moving unit never reports index 0.
			if (state[17] == 0 && speed > 0)
				state[17] = 1;
		} else {
			// -1 marks reverse; updateCar relies on it to flip a positive speed negative.
			state[17] = -1;
		}
	}

	private static void copyCorners(Unit a, Unit b) {
		computeContactPoint(a.pathPoints, b.pathPoints);
	}

	// Intersects the edges of both polygons; the mean of the hits goes to flashTimer2/focusY (-1 if none).
	private static void computeContactPoint(int[] poly1, int[] poly2) {
		int n = 0;
		for (int i = 0; i < poly1.length; i += 2) {
			int aX1 = poly1[i],
					aY1 = poly1[i + 1];
			int aX2, aY2;
			if (i + 2 < poly1.length) {
				aX2 = poly1[i + 2];
				aY2 = poly1[i + 3];
			} else {
				aX2 = poly1[0];
				aY2 = poly1[1];
			}
			for (int j = 0; j < poly2.length; j += 2) {
				int bX1 = poly2[j],
						bY1 = poly2[j + 1];
				int bX2, bY2;
				if (j + 2 < poly1.length) {
					bX2 = poly2[j + 2];
					bY2 = poly2[j + 3];
				} else {
					bX2 = poly2[0];
					bY2 = poly2[1];
				}
				if (FixedMath.intersect(aX2, aY2, aX1, aY1, bX2, bY2, bX1, bY1) == 1) {
					hitCoords[n] = FixedMath.hitX;
					hitCoords[n + 1] = FixedMath.hitY;
					n += 2;
				}
			}
		}
		if (n == 0) {
			flashTimer2 = focusY = -1;
		} else if (n == 2) {
			flashTimer2 = hitCoords[0];
			focusY = hitCoords[1];
		} else if (n == 4) {
			// Two hits give their midpoint. hitCoords holds 16 ints, so at most 8 hits fit.
			flashTimer2 = hitCoords[0] + (hitCoords[2] - hitCoords[0]) / 2;
			focusY = hitCoords[1] + (hitCoords[3] - hitCoords[1]) / 2;
		} else {
			flashTimer2 = focusY = 0;
			for (int k = 0; k < n; k += 2) {
				flashTimer2 += hitCoords[k];
				focusY += hitCoords[k + 1];
			}
			// n counts ints, so n/2 is the number of hits being averaged.
			flashTimer2 /= n / 2;
			focusY /= n / 2;
		}
	}

	private void updateCar() {
		dying = false;
		moveStep();
		if (Game.player == this) {
			updateActive();
			if (state[17] == -1 && speed > 0)
				speed = -speed;
			if (!Game.cameraHeld && !Game.inCutscene) {
				Game.centerCamera(FixedMath.toInt(posX), FixedMath.toInt(posY), 0, 0);
				Game.updateCamera();
			}
		} else if (!dying) {
			if (dead2)
				resetPosition();
			else {
				// Coasting loses 1/16 per step. Below 16, dS is 0 and the unit stops outright; for
				// example, 15/16 = 0.
				int dS = speed / 16;
				dying = true;
				speed -= dS;
				if (dS <= 0 || speed <= 0) {
					dying = false;
					speed = 0;
				}
				velX = speed * FixedMath.cos(FixedMath.toInt(backSteps)) / Game.speedDivisor;
				velY = speed * FixedMath.sin(FixedMath.toInt(backSteps)) / Game.speedDivisor;
			}
		}
	}

	private static void resolveContact(Unit a, Unit b) {
		a.flags |= 0x200000;
		b.flags |= 0x200000;
		if (a.speed > speedTable[a.tableRow][2] ||
				b.speed > speedTable[b.tableRow][2])
			applyContactForces(a, b);
		short mA = unitStats[a.tableRow][6],
				mB = unitStats[b.tableRow][6];
		int spA = FixedMath.abs(a.speed),
				spB = FixedMath.abs(b.speed),
				sm = mA + mB;
		int weightedSpeed = mA * spA + mB * spB;
		if (weightedSpeed != 0) {
			int spAfter = weightedSpeed / sm;
			// The two shares add back to about spAfter, losing up to one unit to truncation.
			// Example: mA=2, mB=3, spA=10, spB=20 gives 80/5=16, then 16*2/5 + 16*3/5 = 6+9 = 15.
			// Both units leave with that same speed.
			int diff = spAfter * mA / sm + spAfter * mB / sm;
			a.speed = diff;
			b.speed = diff;
			int vX = a.velX + b.velX,
					vY = a.velY + b.velY;
			int angle = bearingBits(vX, vY);
			a.backSteps = b.backSteps = angle;
			int adjust;
			// The player is only turned by contact when its shared speed has dropped to 0.
			if ((adjust = chooseTurnDir(FixedMath.toInt(a.posX), FixedMath.toInt(a.posY), vX, vY, 4096, flashTimer2, focusY, 12)) != 0 &&
					(a != Game.player || a.speed == 0))
				if (adjust < 0)
					a.heading += diff;
				else
					a.heading -= diff;
			if ((adjust = chooseTurnDir(FixedMath.toInt(b.posX), FixedMath.toInt(b.posY), vX, vY, 4096, flashTimer2, focusY, 12)) != 0 &&
					(b != Game.player || b.speed == 0))
				if (adjust < 0)
					b.heading += diff;
				else
					b.heading -= diff;
			// Keeps the headings inside one 256-step turn in fixed point.
			a.heading &= FixedMath.toFixed(256) - 1;
			b.heading &= FixedMath.toFixed(256) - 1;
			a.state[1] = (byte) quantizeHeading(FixedMath.toInt(a.heading));
			b.state[1] = (byte) quantizeHeading(FixedMath.toInt(b.heading));
			a.updateSprite();
			b.updateSprite();
			a.dying = b.dying = true;
			a.velX = a.speed * FixedMath.cos(FixedMath.toInt(a.backSteps)) / Game.speedDivisor;
			a.velY = a.speed * FixedMath.sin(FixedMath.toInt(a.backSteps)) / Game.speedDivisor;
			b.velX = b.speed * FixedMath.cos(FixedMath.toInt(b.backSteps)) / Game.speedDivisor;
			b.velY = b.speed * FixedMath.sin(FixedMath.toInt(b.backSteps)) / Game.speedDivisor;
		}
	}

	private static void applyContactForces(Unit a, Unit b) {
		Game.spawnSparks(FixedMath.toFixed(flashTimer2), FixedMath.toFixed(focusY), 4);
		if ((a.flags & 0x20) == 32 &&
				b == Game.player)
			a.setAction((byte) 9, Game.player);
		if ((b.flags & 0x20) == 32 &&
				a == Game.player)
			b.setAction((byte) 9, Game.player);
		if (a == Game.player && (b.flags & 0x20) == 32 &&
				Game.rank == 0)
			raiseRank();
		int dX = 2 * a.velX - 2 * b.velX,
				dY = 2 * a.velY - 2 * b.velY,
				dam;
		// The relative velocity is doubled, its squared length is taken in whole units, and 60% of
		// that goes to each unit.
		dam = (dam = FixedMath.toInt(FixedMath.toInt(dX) * FixedMath.toInt(dX) + FixedMath.toInt(dY) * FixedMath.toInt(dY))) * 60 / 100;
		a.takeDamage(dam);
		b.takeDamage(dam);
	}

	/**
	 * Returns true when the unit is blocked and false when the position is free, so callers test
	 * !canMove to keep a move.
	 */
	private static boolean canMove(Unit u, boolean stop) {
		int flag = u.altitude;
		pairBuffer[0] = pairBuffer[1] = 0;
		u.collided = false;
		int colX = 0,
				colY = 0;
		for (int i = 0; i < 4; i++)
			animTimers[i] = 0;
		for (int co = 0; co < 4; co++) {
			int x = u.pathPoints[co * 2],
					y = u.pathPoints[co * 2 + 1];
			// dead2 units test blocking without the facing angle.
			if ((u.dead2 && Game.isBlocked(0, x, y, flag,
					(u.state[0] == 2 || u.state[0] == 3) ? 3 : 2)) ||
					(!u.dead2 && Game.isBlockedFacing(0, x, y, flag, (u.state[0] == 2 || u.state[0] == 3) ? 3 : 2, u.facingAngle)) ||
					x < 0 || y < 0 || x >= GameMap.width(0) || y >= GameMap.height(0)) {
				if (u == Game.player && u.interactsAt(FixedMath.toFixed(x), FixedMath.toFixed(y))) {
					Game.triggerEvent((byte) 5, (byte) 1);
					return false;
				}
				if (u == Game.player && u.checkCollision(FixedMath.toFixed(x), FixedMath.toFixed(y)))
					if (Game.doorTarget != -1) {
						Game.eventPending = true;
						Game.eventId = 30;
						Game.showEvent(Game.eventId);
					} else {
						Game.eventPending = true;
						Game.eventId = 31;
						Game.showEvent(Game.eventId);
					}
				if (u.state[0] == 4 && stop) {
					u.blockedBy = u;
					u.flags |= 0x200000;
				}
				if (u.state[0] != 2 && u.state[0] != 3) {
					u.collided = true;
					if (stop)
						resetToStart(u, x, y, co);
					return true;
				}
				// For states 2 and 3, the corner scan stops at the first blocked corner and the
				// segment slide decides instead.
				break;
			}
		}
		if (u.state[0] == 2 || u.state[0] == 3)
			return u.collided | trySegmentSlide(u, stop);
		return u.collided | resolveCollisions(u);
	}

	private static void computeBounds(Unit a) {
		// The min bounds start above any corner so the first corner replaces them.
		int left = 268435455, top = 268435455, right = 0, down = 0;
		updateBounds(a);
		updateEdges(a);
		for (int i = 0; i < 4; i++) {
			if (left > a.pathPoints[i * 2])
				left = a.pathPoints[i * 2];
			if (top > a.pathPoints[i * 2 + 1])
				top = a.pathPoints[i * 2 + 1];
			if (right < a.pathPoints[i * 2])
				right = a.pathPoints[i * 2];
			if (down < a.pathPoints[i * 2 + 1])
				down = a.pathPoints[i * 2 + 1];
		}
		// Widens the scan by 16 on every side before converting to a tile range.
		Game.tileRange(left - 16, top - 16, right + 16, down + 16, bounds);
	}

	private static boolean tryMoveSegment(Unit u, boolean stop, int x1, int y1, int x2, int y2) {
		boolean hit = false;
		Game.quad[0] = x1;
		Game.quad[1] = y1;
		Game.quad[2] = x2;
		Game.quad[3] = y1;
		Game.quad[4] = x2;
		Game.quad[5] = y2;
		Game.quad[6] = x1;
		Game.quad[7] = y2;
		for (int i = 0; i < Game.quad.length; i += 2) {
			if (i + 2 < Game.quad.length) {
				Game.quadEdges[i] = Game.quad[i + 2] - Game.quad[i];
				Game.quadEdges[i + 1] = Game.quad[i + 3] - Game.quad[i + 1];
			} else {
				Game.quadEdges[i] = Game.quad[0] - Game.quad[i];
				Game.quadEdges[i + 1] = Game.quad[1] - Game.quad[i + 1];
			}
		}
		int ix = FixedMath.toFixed(x1 + (x2 - x1) / 2),
				iy = FixedMath.toFixed(y1 + (y2 - y1) / 2);
		if (resolveAgainstTiles(u, ix, iy, stop)) {
			hit = true;
			if (stop) {
				if (u.speed > speedTable[u.tableRow][2])
					Game.spawnSparks(FixedMath.toFixed(flashTimer2), FixedMath.toFixed(focusY), 4);
				updateBounds(u);
				updateEdges(u);
			}
		}
		return hit;
	}

	private static boolean trySegmentSlide(Unit u, boolean stop) {
		if (u.actionState2 == 1)
			return false;
		boolean hit = false;
		int segCount = buildBlockedSpans(u);
		// bounds holds origin and extent; scaling by 16 matches the coordinates stored in
		// cachedBoxes.
		int x1 = bounds[0] * 16,
				y1 = bounds[1] * 16;
		int x2 = x1 + bounds[2] * 16,
				y2 = y1 + bounds[3] * 16;
		// widen boxes that touch the edge of the scanned area
		for (int i = 0; i < segCount; i += 4)
			if (cachedBoxes[i] != -1) {
				if (cachedBoxes[i] == x1)
					cachedBoxes[i] -= 48;
				if (cachedBoxes[i + 1] == y1)
					cachedBoxes[i + 1] -= 48;
				if (cachedBoxes[i + 2] == x2)
					cachedBoxes[i + 2] += 48;
				if (cachedBoxes[i + 3] == y2)
					cachedBoxes[i + 3] += 48;
			}
		// addSegment appends from markX, so the list must start empty for this slide.
		markX = 0;
		for (int i = 0; i < segCount; i += 4)
			if (cachedBoxes[i] != -1)
				if (tryMoveSegment(u, false, cachedBoxes[i], cachedBoxes[i + 1], cachedBoxes[i + 2], cachedBoxes[i + 3]))
				{
					hit = true;
					// Matches the 4-segment capacity of paletteBuf.
					if (markX < 4) {
						// A successful leap ends the slide as unblocked. dead2 is set only when
						// actionState2 is 0.
						if (u.tryLeap(GameMap.tileAt(0, flashTimer2, focusY), u.altitude)) {
							if (u.actionState2 == 0)
								u.dead2 = true;
							return false;
						}
						addSegment(flashTimer2, focusY, lastPushX, lastPushY);
					}
				}
		if (resolveCollisions(u))
			hit = true;
		if (hit && stop)
			advanceVehicle(u);
		return hit;
	}



    public static final int[] INIT_VALUES = {34, 96, 0, 0, 3};





    // state variables


    /**
     * 128 ints hold 32 boxes of four ints, the first four boxes being the map-border strips.
     */
    public static int[][] projectiles;

    static int shotCount = 0;
    static int circleRadius = maxHealth;
    static int circleSlot = -1;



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

        setCellsForRect(Util.fromFixed(unit.posX), Util.fromFixed(unit.posY), 48, 48);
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
                        addSegment(flashTimer2, focusY, lastPushX, lastPushY);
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
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, i, j);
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
        if(unit.sprite.frame < 0) {
            return;
        }
        // Centres the two halves horizontally on i and the icon vertically on j.
        i -= icons[k].getWidth();
        j -= icons[k].getHeight() / 2;
        int l = -1;
        DrawContext context;
        int i1 = (context = unit.sprite.context).getFrame(unit.sprite.frame, unit.sprite.frameIndex);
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
        lastShotFrame = -1;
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
     * check. In modes 4 and 5 one projectile spawns per new animation frame. lastShotFrame holds the last
     * frame used and resets to -1 when a frame has fewer than two hotspot pairs, so that frame can
     * spawn again later.
     */
    private void updateProjectiles() {
        if(mode == 4 || mode == 5) {
            DrawContext context = sprite.context;
            int[] info = null;
            int frame = context.getFrame(sprite.frame, sprite.frameIndex);

            if((info = Game.getHotspots(spriteId, frame)) != null && info.length >= 4 && frame != lastShotFrame) {
                lastShotFrame = frame;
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
                lastShotFrame = -1;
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
        int diff = Util.abs((unit.sprite.frame & 0xf) - state[1] * 4);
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
            if((Game.getTileInfo(0, lineTileIndex()) & ~0xe0) - altitude > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waypoint, slot, radius and shot count are static, shared by every Unit. With no waypoint
     * (-1, -1), tries bitmap offset pairs scaled by circleRadius around the player, starting at a
     * random slot or the one after the last. If none is reachable, the radius halves and the next
     * call retries. Otherwise the unit heads for the slot until within 32 pixels or animLimit
     * reaches 4000, then picks action 50 or 49 by whether the player is at least PLAYER_SPRITE
     * away.
     */
    private void chaseTarget3() {
        if(waypointX == -1 && waypointY == -1) {
            int i = Util.randomRange(0, bitmap.length / 2);
            if(circleSlot != -1) {
                i = (circleSlot + 1) % (bitmap.length / 2);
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
            if(!canReachTarget(waypointX, waypointY)) {
                waypointX = -1;
                waypointY = -1;
                circleRadius /= 2;
                return;
            }
            circleSlot = (j == 0 ? bitmap.length / 2 : j) - 1;
            return;
        }
        if(circleSlot != -1) {
            waypointX = Game.player.posX + bitmap[circleSlot * 2 + 0] * circleRadius;
            waypointY = Game.player.posY + bitmap[circleSlot * 2 + 1] * circleRadius;
        }
        int k = approxLength(waypointX - posX, waypointY - posY);
        int l = approxLength(Game.player.posX - posX, Game.player.posY - posY);
        if(k > Util.toFixed(32) && animLimit < 4000) {
            walkTo(waypointX, waypointY);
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
        setPose(this, 0, state[1], -1);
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



    public static final int[] DEFAULTS = {34, 96, 0, 0, 3};










    public static int colorMask = 0x50000000;


    public static short[][] tileGrid;



    // Direction offsets tried in turn, four per variant
    static final int[] DIRECTION_OFFSETS_V2 =
            {
                    0, -1, 1, 2,
                    0, 1, -1, 2,
                    1, -1, 0, 2,
                    -1, 1, 0, 2
            };


    int[] history = new int[8];
    static int lineStepMajor;
    static int lineStepMinor;



    public static int[] COLOR_PATTERN = {15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120};

    private void updateMovement4() {
        // Launch speed scales the current speed against speedTable[6][6], times 384. When speed
        // equals that entry, baseSpeed is 384. The blocker's heat is added, so blocker must be
        // non-null here, and the result never drops below 96.
        int baseSpeed = speed * 3 * 128 / speedTable[6][6];
        int speedOut = baseSpeed + blocker.heat;
        if (speedOut < 96) {
            speedOut = 96;
        }
        // This clamp runs after baseSpeed is taken, so only minStep and later moves see the raised
        // speed.
        if (speed < tileGrid[tableRow][2]) {
            speed = tileGrid[tableRow][2];
        }
        // This is half the scale of baseSpeed, with a floor of 64. It becomes the arc's elapsed
        // value.
        int minStep = speed * 3 * 64 / speedTable[6][6];
        if (minStep < 64) {
            minStep = 64;
        }
        int angle = quantizeHeadingByte(((blocker.state[1] + 2) & 3) * 4);
        if (angle > 128) {
            speedOut *= 2;
        }
        int stepDx = Core.fromFixed(speedOut * Core.cos(angle));
        int stepDy = Core.fromFixed(speedOut * Core.sin(angle));
        anchorX2 = posX;
        anchorY2 = posY;
        pendingB = stepDx;
        pendingC = stepDy;
        heightOffset = -32 - baseOffset;
        // This keeps two thirds of the step. Integer division truncates toward zero: 90 gives 60,
        // and -10 gives -7.
        stepX = stepDx - stepDx / 3;
        stepY = stepDy - stepDy / 3;
        elapsed = minStep;
        pendingF = 0;
        pendingG = Core.toFixed(60);
        // The landing frame follows the step's dominant sign: 0 for +x, 8 for -x, 12 for +y, and 4
        // for -y or no motion. This matches the state[15] facings used by the route code.
        if (stepDx > 0) {
            frame = 0;
        } else if (stepDx < 0) {
            frame = 8;
        } else if (stepDy > 0) {
            frame = 12;
        } else {
            frame = 4;
        }
        // This marks the arc as in flight. updatePathing clears it only on landing or when the arc
        // time runs out.
        dead2 = true;
    }

    private void updatePosition() {
        resetCombatState();
        Core.computeArc(0, 0, 0,
                stepX, stepY, elapsed, pendingB, pendingC,
                heightOffset, Core.fromFixed(pendingF));
        posX = anchorX2 + Core.toFixed(Core.arcX);
        // Screen Y is half the arc's ground Y, lifted by its height. baseY below uses heightOffset
        // instead of arcZ, so it tracks the ground line rather than the actor.
        posY = anchorY2 + Core.toFixed(Core.arcY / 2 - Core.arcZ);
        pendingE = Core.arcZ - heightOffset + baseOffset;
        // Sixteen height units make one level, the same scale as tile height * 16 in
        // updatePathing.
        altitude = pendingE / 16;
        if (jumpPhase == 2
                && state[1] != 12
                && state[1] != 8
                && state[1] != 7
                && state[1] != 0
                && state[1] != 1) {
            // blocker is dereferenced without a check, so it must be set whenever jumpPhase is 2.
            altitude -= blocker.altitude;
        }
        baseY = anchorY2 + Core.toFixed(Core.arcY / 2 - heightOffset);
        if (this == Game.player) {
            Game.followPlayer(Core.fromFixed(posX), Core.fromFixed(posY), 0, 0);
        }
        // buildScaledOutline reads the pendingE and baseY just computed. updatePathing may end the
        // arc, so it must come last.
        updateFrame();
        updateSprite();
        buildScaledOutline();
        updatePathing();
    }

    private void updatePathing() {
        int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
        int tileBottom = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(posY));
        int cellTile;
        // Masking off bits 5 to 7 leaves the tile's height level. Times 16 puts it on pendingE's
        // scale.
        int cellHeight = (cellTile = Game.tileFlags(0, tileTop) & ~0xe0) * 16;
        updateBounds(this);
        if (blocker != null) {
            int angle = quantizeHeadingByte((blocker.state[1] + 2 & 3) * 4);
            if (jumpPhase == 2) {
                if (angle == 0 || angle == 128) {
                    int step = TileMap.widthPixels(0) / 16;
                    int probe = tileTop;
                    // Look up to eight rows above for a ledge to land on
                    for (int row = 0; probe > -1 && probe <= tileBottom && row < 8; row++, probe -= step) {
                        if ((cellTile = Game.tileFlags(0, probe) & ~0xe0) < 14 && altitude <= cellTile) {
                            posY -= Core.toFixed(row * 16);
                            altitude = cellTile;
                            dead2 = false;
                            break;
                        }
                    }
                }
            }
        }
        // The actor lands once it cannot move and has reached cell height. Phase 1 needs to be
        // strictly below it; phase 2 may be level with it. Otherwise arc time advances, clamped to
        // arcTimeLimit, and reaching that limit forces a landing.
        if (dead2) {
            if (!canMove(this, false)
                    && (jumpPhase == 1
                    && pendingE < cellHeight
                    || jumpPhase == 2
                    && pendingE <= cellHeight)) {
                altitude = cellTile;
                dead2 = false;
            } else if (pendingF < Core.toFixed(Core.arcTimeLimit)) {
                pendingF += Core.fromFixed(pendingG * Core.frameTime);
                if (pendingF > Core.toFixed(Core.arcTimeLimit))
                    pendingF = Core.toFixed(Core.arcTimeLimit);
            } else {
                dead2 = false;
                altitude = cellTile;
                dead2 = false;
            }
        }
        // On landing, the facing takes the frame picked at launch, and the heading and sprite are
        // rebuilt from it.
        if (!dead2) {
            jumpPhase = 0;
            if (blocker != null) {
                blocker.checkGoalReached(this);
            }
            actionState2 = 0;
            state[1] = (byte) frame;
            heading = Core.toFixed(quantizeHeadingByte(state[1]));
            updateSprite();
            locateSegment();
        }
    }

    private void loadHitbox() {
        fillWorldBounds(
                this,
                this.sprite.frame,
                this.history
        );

        for (int k2 = 0; k2 < history.length; k2 += 2) {
            // The four outline corners are stored as fixed-point offsets from the actor, in x/y
            // pairs.
            history[k2 + 0] = Core.toFixed(history[k2 + 0]) - posX;
            history[k2 + 1] = Core.toFixed(history[k2 + 1]) - posY;
        }

        // The shadow is drawn 6 pixels left of and 6 pixels below the actor.
        burstCount = -Core.toFixed(6);
        cooldownMax = Core.toFixed(6);
    }

    private void buildScaledOutline() {
        int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
        int cellTile = Game.tileFlags(0, tileTop) & ~0xe0;
        // The outline shrinks with height above ground. With pendingE 160 over level 2 (32), the
        // divisor is 128 / 32 = 4, a quarter size. It never drops below 1.
        cellTile = (pendingE - cellTile * 16) / 32;
        if (cellTile < 1) {
            cellTile = 1;
        }
        // The outline is taken for the landing frame, then state[1] is restored. The second
        // updateSprite puts the sprite back on the real facing.
        byte savedState = state[1];
        state[1] = (byte) frame;
        updateSprite();
        fillWorldBounds(this, sprite.frame, history);
        state[1] = savedState;
        updateSprite();
        for (int k2 = 0; k2 < history.length; k2 += 2) {
            history[k2 + 0] = (Core.toFixed(history[k2 + 0]) - posX) / cellTile;
            history[k2 + 1] = (Core.toFixed(history[k2 + 1]) - posY) / cellTile;
        }
        burstCount = -Core.toFixed(6);
        cooldownMax = Core.toFixed(6);
    }

    private void drawSprite4() {
        int drawY;
        drawY = posY;
        // In flight, the shadow sits on the ground under the actor, but it is never drawn higher
        // on screen than posY.
        if (dead2) {
            int tileTop = TileMap.tileAt(0, Core.fromFixed(posX), Core.fromFixed(baseY));
            int cellTile = Game.tileFlags(0, tileTop) & ~0xe0;
            cellTile = cellTile * 16 - baseOffset;
            drawY = baseY - Core.toFixed(cellTile);
            if (drawY < posY) {
                drawY = posY;
            }
        }
        int baseX0 = burstCount + posX;
        int baseY0 = cooldownMax + drawY;
        int x0, y0, x1, y1, x2, y2, x3, y3;
        if (Game.useCameraOffset) {
            x0 = Core.fromFixed(baseX0 + history[0]) - TileMap.viewX(0) - Game.cx;
            y0 = Core.fromFixed(baseY0 + history[1]) - TileMap.viewY(0) - Game.cy;
            x1 = Core.fromFixed(baseX0 + history[2]) - TileMap.viewX(0) - Game.cx;
            y1 = Core.fromFixed(baseY0 + history[3]) - TileMap.viewY(0) - Game.cy;
            x2 = Core.fromFixed(baseX0 + history[4]) - TileMap.viewX(0) - Game.cx;
            y2 = Core.fromFixed(baseY0 + history[5]) - TileMap.viewY(0) - Game.cy;
            x3 = Core.fromFixed(baseX0 + history[6]) - TileMap.viewX(0) - Game.cx;
            y3 = Core.fromFixed(baseY0 + history[7]) - TileMap.viewY(0) - Game.cy;
        } else {
            x0 = Core.fromFixed(baseX0 + history[0]) - TileMap.viewX(0);
            y0 = Core.fromFixed(baseY0 + history[1]) - TileMap.viewY(0);
            x1 = Core.fromFixed(baseX0 + history[2]) - TileMap.viewX(0);
            y1 = Core.fromFixed(baseY0 + history[3]) - TileMap.viewY(0);
            x2 = Core.fromFixed(baseX0 + history[4]) - TileMap.viewX(0);
            y2 = Core.fromFixed(baseY0 + history[5]) - TileMap.viewY(0);
            x3 = Core.fromFixed(baseX0 + history[6]) - TileMap.viewX(0);
            y3 = Core.fromFixed(baseY0 + history[7]) - TileMap.viewY(0);
        }
        // Screen bounding box of the four corners. The corners are drawn relative to its top-left.
        int minX = (x0 < x1 ? x0 : x1) < (x2 < x3 ? x2 : x3) ? x0 < x1 ? x0 : x1 : x2 < x3 ? x2 : x3;
        int maxX = (x0 > x1 ? x0 : x1) > (x2 > x3 ? x2 : x3) ? x0 > x1 ? x0 : x1 : x2 > x3 ? x2 : x3;
        int minY = (y0 < y1 ? y0 : y1) < (y2 < y3 ? y2 : y3) ? y0 < y1 ? y0 : y1 : y2 < y3 ? y2 : y3;
        int maxY = (y0 > y1 ? y0 : y1) > (y2 > y3 ? y2 : y3) ? y0 > y1 ? y0 : y1 : y2 > y3 ? y2 : y3;
        Game.setRenderTarget(pixelBuffer, 96, 96);
        Game.clearRenderTarget();
        // Two triangles, 0-1-2 and 2-3-0, fill the quad.
        Game.fillTriangle(
                x0 - minX,
                y0 - minY,
                x1 - minX,
                y1 - minY,
                x2 - minX,
                y2 - minY,
                colorMask
        );
        Game.fillTriangle(
                x2 - minX,
                y2 - minY,
                x3 - minX,
                y3 - minY,
                x0 - minX,
                y0 - minY,
                colorMask
        );
        Core.setClipRect(minX, minY, maxX - minX, maxY - minY);
        Game.blitRenderTarget(0, minX, minY, 96,
                96,
                true
        );
        // The clip goes back to the full 240x320 area that setClipRect narrowed.
        Core.graphics.setClip(0, 0, 240, 320);
    }

    private void refreshVisuals() {
        updateAI();
    }

    private static boolean canSkipIdle() {
        return false;
    }

    private void updateAI() {
        if (Game.nodes == null) return;

        // Racers (state[6] 14) hold still while the start countdown runs.
        if (state[6] == 14
                && Game.raceMode
                && Game.startCountdown > 0)
            return;

        if (state[6] == 14
                && Game.raceMode
                && tryFleeStep())
            return;

        if (hitByOther && state[6] != 7)
            if (!Game.raceMode || (flags & 2048) != 2048) {
                // The decrement is larger than any speed set in this class. reachesTarget runs
                // only once speed is actually zero.
                decelerate(61439);
                updateVelocity();
                if (speed == 0)
                    reachesTarget();
            }

        if (state[6] != 7)
            moveStep();

        if ((!hitByOther || state[6] == 7) && (state[6] != 14 || Game.raceMode)) {
            // A new decision waits until idleTicks2 reaches 200, unless a racer is out of range.
            if (!Game.raceMode || !hasReachedTarget()) {
                if (idleTicks2 < 200)
                    return;
            }

            if (state[2] == -1 && canSkipIdle()) {
            } else {
                if (Game.raceMode && state[2] != -1)
                    Game.onRouteStep(this);

                if (hasReachedTarget()) {
                    if (checkEncounter())
                        return;
                } else if (state[1] == state[15])
                    approachTarget();
                else if (moveToPatrolPoint())
                    return;

                // The idle counter resets only when no branch returned early.
                idleTicks2 = 0;
            }
        }
    }

    // ----------------------------------------------------------------
// Moves to next patrolling point
// ----------------------------------------------------------------
    private boolean moveToPatrolPoint() {
        // Route followers in race mode keep between 1000 and 1800. Everyone else keeps between 800
        // and 1000. Acceleration aims at the top of the band.
        int speedMax = 1800;
        int speedMin = 1000;
        if (!Game.raceMode || state[2] < 0) {
            speedMax = 1000;
            speedMin = 800;
        }

        if (speed > speedMax) {
            decelerate(speed - speedMax);
        } else if (speed < speedMin) {
            accelerate(speedMax - speed);
        }

        // anchorX -1 means there is no waypoint. The actor turns by the sign of state[3]. The idle
        // counter restarts at 66 instead of 0, so the next decision comes sooner.
        if (anchorX == -1) {
            if (state[3] > 0)
                turnRight(false, flags);
            else
                turnLeft(false, flags);

            idleTicks2 = 66;
            return true;
        }

        // The waypoint counts as reached once the actor passes it along its facing: 0 is +x, 4 is
        // -y, 8 is -x and 12 is +y.
        switch (state[1]) {
            case 0:
                if (posX >= anchorX)
                    anchorX = -1;
                break;
            case 4:
                if (posY <= anchorY)
                    anchorX = -1;
                break;
            case 8:
                if (posX <= anchorX)
                    anchorX = -1;
                break;
            case 12:
                if (posY >= anchorY)
                    anchorX = -1;
        }
        return false;
    }

    // ----------------------------------------------------------------
    // Make the character move towards the target
    private void approachTarget() {
        short speedMax = 2050;
        if (Game.eventIndex >= 0 && Game.eventType == 13 && this == Game.escorted
                || Game.raceMode && state[2] >= 0)
        {
            // Escorted actors in event 13 and route followers use their own top speed from
            // stats[7] instead of 2050.
            speedMax = stats[7];
        }
        if (speed < speedMax) {
            accelerate(speedMax - speed);
            if (state[2] >= 0)
                updateVelocity();
        }
        updateTurnDir();
    }

    // Advance to next step in path or finish movement
// ----------------------------------------------------------------
    private void advancePath() {
        int unused1 = 0, unused2 = 0, unused3 = 0;

        // Route entries are (x, y) byte pairs, so progress moves in steps of 2 and stops at the
        // route length.
        if (state[16] < Game.routes[state[2]].length)
            state[16] += 2;

        if (Game.raceMode) {
            int slot;
            // The scan has no bound, so this actor must be present in Game.actors.
            for (slot = 0; Game.actors[slot] != this; slot++) ;
            Game.routeProgress[slot] = state[16];
        }

        if (state[16] >= Game.routes[state[2]].length) {
            // At the end of a route, a racer keeps braking and is marked finished (state[0] 4,
            // flag 4) only once stopped. A patrol actor drops the route instead.
            if (Game.raceMode) {
                decelerate(61439);
                if (speed == 0) {
                    state[0] = 4;
                    flags |= 4;
                    return;
                }
            } else {
                state[2] = -1;
                decelerate(speed);
            }
            return;
        }

        short sx = (short) Game.routes[state[2]][state[16] + 0];
        byte sy = Game.routes[state[2]][state[16] + 1];

        int dx, dy;
        // Non-negative entries name a cell. Negative ones name a node by their negated values.
        if (sx >= 0 && sy >= 0) {
            dx = waypointX(sy, sx) - posX;
            dy = waypointY(sy, sx) - posY;
        } else {
            dx = Game.nodeX(-sy, -sx) - posX;
            dy = Game.nodeY(-sy, -sx) - posY;
        }

        // The facing follows the larger axis. Ties go to the vertical facings.
        if (Core.abs(dx) > Core.abs(dy))
            state[15] = dx > 0 ? (byte) 0 : (byte) 8;
        else
            state[15] = dy > 0 ? (byte) 12 : (byte) 4;

        int dir = state[15] >> 2;
        int distance = 0;

        // Packed edge length on the opposite side of the node
        switch (sx >= 0 && sy >= 0 ? dir ^ 2 : -1) {
            case 0:
                distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                break;
            case 1:
                distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] & 0xFFFF));
                break;
            case 2:
                distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                break;
            case 3:
                distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] & 0xFFFF));
                break;
        }

        // The target step is half the edge length, at least 1. An edge of -40 gives 20.
        int step = distance >> 1;
        if (step == 0)
            step = 1;
        setTarget(sy, sx, dir ^ 2, step);
        idleTicks2 = 133;
    }

    //  Set next cell as target and calculate index for the neighbor target
// ----------------------------------------------------------------
    private boolean tryPatrolMove(int map) {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;

        int cellInfo = Game.nodes[map][state[4] * 7 + 4];
        int animFlag = 0;

        // Two random draws pick one of four rows in DIRECTION_OFFSETS_V2. Each row tries reversing
        // (offset 2) last.
        if (Core.random(0, 100) < 25)
            animFlag = 2;

        if (Core.random(0, 100) > 50)
            animFlag += 1;

        int cyclesDone = 0;
        int dir;

        do {
            dir = state[1] / 4 + DIRECTION_OFFSETS_V2[animFlag * 4 + cyclesDone++];
            // dir ranges from -1 to 5 before wrapping. Negatives add 4, and the rest wrap with &
            // 3.
            if (dir < 0)
                dir += 4;
            else
                dir &= 3;

            // cellInfo holds two bits per direction. Any set bit means that exit is open. If none
            // is open, dir stays on the last offset tried, which is the reverse.
            if ((cellInfo & 3 << dir * 2) != 0)
                break;
        } while (cyclesDone < 4);

        short cellField;
        // The high byte holds the neighbour's sy and the low byte its sx. sy -1 means there is no
        // neighbour, and the caller stops for this tick.
        byte sy = (byte) ((cellField = neighbourIndex(map, state[4], dir)) >>> 8);
        short sx = (short) (cellField & 0xFF);

        if (sy == -1) {
            return true;
        } else {
            state[15] = (byte) (dir << 2);

            int distance = 0;
            int step;
            switch (dir ^ 2) {
                case 0:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] & 0xFFFF));
                    break;
            }

            if ((step = distance >> 1) == 0)
                step = 1;
            setTarget(sy, sx, dir ^ 2, step);
        }
        return false;
    }

    // Moves a route follower that trails too far behind up to four steps
    // behind the lead progress.
    private boolean tryFleeStep() {
        int slot;
        for (slot = 0; Game.actors[slot] != this; slot++) ;
        Game.routeProgress[slot] = state[16];

        // Only actors after frontIndex are pulled up. progress is stored as a byte.
        if (slot > Game.frontIndex && Game.routeProgress[slot] < Game.leadProgress - 4) {
            Game.routeProgress[slot] = (byte) (Game.leadProgress - 4);
            state[16] = Game.routeProgress[slot];

            byte sx = Game.routes[state[2]][state[16] + 0];
            byte sy = Game.routes[state[2]][state[16] + 1];
            int dx, dy;
            if (sx >= 0 && sy >= 0) {
                dx = waypointX(sy, sx) - posX;
                dy = waypointY(sy, sx) - posY;
            } else {
                dx = Game.nodeX(-sy, -sx) - posX;
                dy = Game.nodeY(-sy, -sx) - posY;
            }

            if (Core.abs(dx) > Core.abs(dy))
                state[15] = dx > 0 ? (byte) 0 : (byte) 8;
            else
                state[15] = dy > 0 ? (byte) 12 : (byte) 4;

            int dir = state[15] >> 2;
            int distance = 0;
            switch (sx >= 0 && sy >= 0 ? dir ^ 2 : -1) {
                case 0:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] >> 16 & 0xFFFF));
                    break;
                case 1:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 2] & 0xFFFF));
                    break;
                case 2:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] >> 16 & 0xFFFF));
                    break;
                case 3:
                    distance = Core.abs((short) (Game.nodes[sy][sx * 7 + 3] & 0xFFFF));
                    break;
            }

            int step;
            if ((step = distance >> 1) == 0)
                step = 1;
            // The actor is placed on the edge first, then aimed back along the opposite direction.
            placeAt(sy, sx, dir, step);
            setTarget(sy, sx, dir ^ 2, step);
            idleTicks2 = 133;
            return true;
        }
        return false;
    }

    // Validates the current node, may stop the character, then picks the next cell
// ----------------------------------------------------------------
    private boolean checkEncounter() {
        byte cell = state[5];
        // A node index outside the node table ends the task through action 17.
        if (cell >= Game.nodes.length) {
            setAction((byte) 17, null);
            return true;
        }

        if (state[4] * 7 >= Game.nodes[cell].length) {
            setAction((byte) 17, null);
            return true;
        }

        short tx0 = (short) (Game.nodes[cell][state[4] * 7 + 2] & 0xFFFF);
        short tx2 = (short) (Game.nodes[cell][state[4] * 7 + 3] & 0xFFFF);
        short tx1 = (short) (Game.nodes[cell][state[4] * 7 + 2] >> 16);
        short tx3 = (short) (Game.nodes[cell][state[4] * 7 + 3] >> 16);

        boolean outOfTile = false;
        // A negative edge length in any direction marks the node as outside the tile.
        if (tx0 < 0 || tx2 < 0
                || tx1 < 0 || tx3 < 0)
            outOfTile = true;

        if (!outOfTile
                && Game.redLightStops != 0
                && !Game.spawnLock && !Game.scripted
                && state[6] != 7
                && (state[2] < 0 || state[6] != 14 && state[6] != 9)
                && ((flags & 2048) == 0 || Game.eventType != 13)
                && (flashState != ((state[1] & 4) == 0) || flashTimer > 7200))
        {
            speed = 0;
            updateVelocity();
            return true;
        }

        if (state[2] == -1
                && Game.nodes != null && Game.nodes[cell] != null) {
            if (tryPatrolMove(cell))
                return true;
        } else if (state[2] >= 0) {
            advancePath();
            return true;
        }
        return false;
    }

    private void tickDecideStep() {
        if (hitByOther && state[6] != 9 && state[6] != 7 && (!Game.raceMode || (flags & 2048) != 2048)) {
            decelerate(61439);
            updateVelocity();

            if (speed == 0)
                reachesTarget();
        }

        if (state[6] == 12) {
            resetPosition();
        } else {
            moveStep();
        }

        if (idleTicks2 >= 100 && (!hitByOther || state[6] == 7)) {
            if (Game.playerBusy || Game.inputLocked) {
                if (target == Game.player) {
                    setAction((byte) 0, null);
                    return;
                }
            }

            switch (state[6]) {
                case 7:
                    if (target == null) {
                        setAction((byte) 13, null);
                        return;
                    }
                    if (speed == 0) {
                        speed = speedTable[tableRow][4];
                        updateVelocity();
                        updateSprite();
                    }
                    updateAI();
                    return;
                case 9:
                    if ((flags & 32) == 32) {
                        if (Game.rank <= 0) {
                            setAction((byte) 13, null);
                            return;
                        }
                    }
                    updateChase();
                    return;
                case 11:
                    // The random departure is checked only on the tick actionTimer crosses 500,
                    // with one chance in twenty.
                    if ((flags & 2048) == 0 && actionTimer >= 500)
                        if (actionTimer - Core.frameTime < 500 && Core.random(0, 100) >= 95) {
                            speed = 2050;
                            updateVelocity();
                            setAction((byte) 13, null);
                            return;
                        }
                    decelerate(speed);
                    return;
                case 25:
                    handleRecovery();
                    return;
                case 12:
                    tryAttack();
                    return;
                case 13:
                    updateMovement5();
                    return;
                case 17:
                    finishTask();
                    return;
            }

            return;
        }
    }

    private void finishTask() {
        speed = 0;
        updateVelocity();
        updateSprite();
        if (Game.rank >= 3
                && (flags & 32) != 0) {
            if (Game.eventIndex >= 0)
                flags |= 2048;
            setAction((byte) 9, Game.player);
        }
    }

    private void handleRecovery() {
        if (hasReachedTarget()) {
            speed = 0;
            updateVelocity();
            summonHelper();
            // Arrival marks state[0] 3, counts the actor, and moves its target to
            // offsetLimitX/maxCapacity before it goes idle.
            state[0] = 3;
            Game.arrivedCount++;
            targetX = offsetLimitX;
            targetY = maxCapacity;
            setAction((byte) 0, null);
            return;
        }

        speed = 2050;
        updateVelocity();

        if (state[15] == state[1]) {
            updateTurnDir();
            return;
        }

        // Turns are retried only after actionTimer passes 250, and the timer restarts after each
        // turn.
        if (actionTimer > 250) {
            computeFacing();
            if (state[3] < 0)
                turnRight(false, flags);
            else
                turnLeft(false, flags);
            actionTimer = 0;
        }
    }

}
