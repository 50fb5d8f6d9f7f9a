import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the game's static state and flow.
 * <p>
 * startApp shows the canvas (MathUtil), whose loop calls update() once a frame and draw(g) from
 * paint. The game runs through these states (gameState): the title, a level loading, a level in
 * play. A life ends in death (gameOver) or arrest (busted) and the level starts again; a won
 * stage (Game.nextStage, from the mission services) loads the next level, or the title after
 * the last.
 * <p>
 * Units: hero is the man the player plays; player is the unit under control, the hero or the car
 * he drives; driver is the hero while he drives (null on foot).
 */
public class Game extends MIDlet {

    // ---- Game states (gameState) ----

    /** Title screen: fire starts the game. */
    static final int STATE_TITLE = 1;
    /** A level is being loaded: the next update loads it. */
    static final int STATE_LOADING = 2;
    /** A level in play; Unit.renderLayer shows the arrest progress only in this state. */
    static final int STATE_PLAY = 16;

    /** Milliseconds the end of a life shows before the level starts again. */
    static final int ENDING_TIME = 3000;
    /** Milliseconds the HUD takes to slide in or out (hudTimer). */
    static final int HUD_SLIDE = 500;
    /** Pixels the camera looks ahead per step of lead given to focusCamera. */
    static final int CAMERA_LEAD = 40;
    /** Milliseconds a race start counts down. */
    static final int RACE_COUNTDOWN = 3000;

    /** The running MIDlet (its Display vibrates) and the canvas that runs the game loop. */
    static Game instance;
    static Display canvas;

    /** STATE_TITLE, STATE_LOADING or STATE_PLAY. */
    static int gameState = STATE_TITLE;
    /** The screen in front while a level runs (the canvas), null otherwise. Unit.updateAll spawns
     * the map's records only while it is set. */
    static Displayable activeMenu;
    /** Index of the level loaded (collectedFlags and the level file). */
    static int levelIndex;
    /**
     * The hero's top speed, which his spawn puts in stats[7]: the speed he walks up to a car he
     * takes at (Unit.updateTargeting), 26 like his walk (Unit.baseSpeedX).
     */
    static int heroTopSpeed = 26 * Game.SPEED_UNIT;
    /** Frame time of the last Unit.updateAll, in MathUtil ticks. */
    static int deltaTime;
    /** True while the player has paused the game: nothing moves. */
    static boolean paused;
    /** Milliseconds during which keys are ignored (setDelay). */
    static int inputDelay;

    // ---- End of a life ----

    /** The hero died (Unit: endLifeInDeath). */
    static boolean gameOver;
    /** The hero was busted (Unit: endLifeInArrest, event 10 after a cop's arrest). */
    static boolean busted;
    /** Set with busted by Unit: the life ends in an arrest. */
    static boolean stageEnding;
    /** Set once the mission is over: no more leaving the car for it. */
    static boolean missionEnded;
    /** Milliseconds since the end of a life began. */
    static int stageTimer;
    /** 1 once Unit started the end of a life (death or arrest); 8 while a pickup panel shows. */
    static int screenState;
    /** Not 0 while the game is busy with something other than free play (an ending, a menu). */
    static int busyState;
    /** True while the end of a life runs: AI cars stop chasing the player. */
    static boolean playerBusy;
    /** The unit that killed the hero. */
    static Unit lastAttacker;

    // ---- Units ----

    /** The hero, on foot or at the wheel. */
    static Unit hero;
    /** The unit under control: the hero, or the car he drives. */
    static Unit player;
    /** The hero while he drives a car, else null. */
    static Unit driver;
    /** A friendly unit that follows the hero: never a target, and its attackers turn on the hero. */
    static Unit companion;
    /** When set, units fighting the hero's target turn on the hero. */
    static boolean partnerLinked;
    /** True while the hero is on foot, false while he drives. */
    static boolean playerOnFoot = true;
    /** True while the hero drives. */
    static boolean inVehicle;
    /** True while the hero aims (Unit.mode 4 or 5). */
    static boolean aiming;
    /** Unit the hero fights with (event 4 from the item menu). */
    static Unit eventArg;
    /** Item the hero carries (it adds to his blows), null for none. */
    static Unit carriedItem;
    /**
     * Set by svcTakeItem for a mission item; clearSlot clears it together with carriedItem.
     */
    static boolean carrying;
    /** Armour: damage from shots goes to it first. */
    static int shieldPoints;
    /** Lethal damage heals the hero instead. */
    static boolean invincible;
    /** Uses left of the item menu's action. */
    static int actionsLeft;

    // ---- Counts of units, kept by the code that spawns and removes them ----

    /** Cars with an AI driver. */
    static int activeCount;
    /** People spawned by the game (not from the map). */
    static int activeSpawns;
    /** Bodies of people knocked flat (flags & 3 is 1 or 2) lying around. */
    static int knockedFlatCount;
    /** Other bodies and wrecks lying around. */
    static int wreckCount;
    /** Drivers spawned for cars. */
    static int spawnCount;
    /** Stunt landing zones paid. */
    static int collectedCount;

    // ---- Mission: the current objective ----

    /** Index of the current objective, -1 for none. */
    static int eventIndex = -1;
    /**
     * Kind of the current objective, read with eventIndex: 1/41/59 use a given weapon, 13 escort,
     * 27/37/58 free shots (58: catch the target in the viewfinder), 57 ram the target, 61 take out
     * the marked unit, 62 ram points, 66 stunt on the target.
     */
    static int eventType;
    /** Bits of the current objective: 2 shows the marker over the mission car. */
    static int eventFlags;
    /** The objective's unit: to escort, to ram, to take out, to catch in the viewfinder. */
    static Unit objectiveUnit;
    /** Weapon slot + 1 the objective asks for, 0 for any. */
    static int requiredType;
    /** The objective is done. */
    static boolean objectiveDone;
    /** Points scored for the objective (rams, stunts). */
    static int missionScore;
    /** The objective's unit was seen in the viewfinder this frame. */
    static boolean targetHighlighted;
    /** Door or portal event (30 / 31) raised by the hero, and whether one is pending. */
    static int eventId;
    /**
     * fireEvent clears it when it runs the event.
     */
    static boolean eventPending;
    /** Group (state[8]) of the units the mission tracks, -1 for none. */
    static int trackedType = -1;
    /** Item id the mission wants, -1 for none. */
    static int wantedItem = -1;
    /**
     * The level's objectives, met in order (TileMap.load): type (eventType: 13 catch the target,
     * ramming its car with a car or walking into the person; 0 take the item), the pixel x, y
     * of the map record (spawn or pickup) its unit comes from and, for a car to catch, its top
     * speed; and the text shown as each starts.
     */
    static int[][] objectives;
    /**
     * Indexed like objectives: startObjective shows objectiveTexts[nextObjective].
     */
    static String[] objectiveTexts;
    /** The first objective not met yet. */
    static int nextObjective;

    /*
     * The current objective under the other names Unit reads it by. update copies
     * eventIndex, eventType, objectiveUnit, requiredType, eventFlags, trackedType and wantedItem
     * into them each frame (shareObjective), before the units run.
     */
    static int scriptId = -1, scenarioIndex = -1, missionId = -1, objectiveState = -1,
            activeTool = -1, activeEffect = -1, weaponSlot = -1, pendingEvent = -1;
    /**
     * Like the names above, these are written over by shareObjective each frame, so a value set
     * here directly holds only until the next update.
     */
    static int scriptStep, scenarioId, actionType, activeToolType, eventKind, objective,
            objectiveType, missionType, weaponType, effectType, eventCode, stageId;
    static Unit scriptUnit, actionTarget, toolTarget, targetUnit, markedUnit, escorted;
    static int scenarioSkill, lockedSlot, targetLock, inputFlags, weaponFlags;
    /**
     * Copies of trackedType and wantedItem, where -1 means none.
     */
    static int trackedItem = -1, keyItemId = -1;
    /** Copies of item 10 that may still be taken. */
    static int itemLimit;
    /** Pickups are taken on contact. */
    static boolean pickupEnabled = true;
    /** Pending object of the pickup panel (screenState 8). */
    static Unit pendingObject;
    /** A trace runs (Game.beginTrace): no focus indicator, traced units are followed. */
    static boolean tracing;
    /**
     * Frames of play at which Unit.tickCounter marks a threshold as reached in the bits from 24 of
     * Unit.cooldown2 (at most eight; nothing reads the bits).
     */
    static final int[] unlockThresholds = {25, 50, 100, 200};
    /** Rises each frame the targeting cursor's marker is drawn: the tone of its colour. */
    static int markerTone;
    /** Driver reaction drawn when a car is taken (0 fight, 1 stop, 2 flee). */
    static int driverReaction;
    /** Mission variants: 4 makes AI cars stop. */
    static int gameMode;
    /** 0 while crimes count (hitting a cop raises the rank). */
    static int playMode;
    /** Hits carry no damage, only knock people down. */
    static boolean knockdownMode;
    /** Cops that die get back up. */
    static boolean reviveMode;
    /** Idle people flee. */
    static boolean panicMode;
    /** Police cars stop next to a standing target. */
    static boolean holdPosition;
    /** 0: police cars cruise instead of chasing. */
    static int chaseMode = 1;
    /** Touching bodies costs no time. */
    static boolean noPenalty;
    /** Only units flagged 0x4000 carry the action marker. */
    static boolean restrictedTargets;
    /** The arrest progress stops (it is not reset between frames). */
    static boolean timerFrozen;
    /** Milliseconds a cop has been arresting the hero; 1500 busts him. */
    static int chargeTimer;

    // ---- Wanted level ----

    /** Wanted level 0-5 (Unit: setRank, lowerRank). */
    static int rank;
    /** The level is about to drop (stars blink). */
    static boolean rankWarning;
    /** Milliseconds since the level rose, -1 when not flashing. */
    static int rankFlash = -1;
    /** Level above 3, or police in sight. */
    static boolean highRank;
    /** An alarm is on (Game.clearAlarm ends it). */
    static boolean alarmActive;
    /** Milliseconds left of the alert that sends tracked units at the player, -1 for none. */
    static int alertTimer = -1;
    /** Guards hear the player's gunfire within this distance. */
    static int alertRange = MathUtil.toFixed(160);

    // ---- Scripts and cutscenes ----

    /** Length in bytes of each opcode of the script VM (Unit: advanceAnimFrame), operands included. */
    static final byte[] opcodeLengths = {2, 2, 2, 3, 3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 2, 2, 3, 2};
    /** The hero and cars are under script control. */
    static boolean scripted;
    /** Milliseconds the script holds the player's car. */
    static int scriptTimer;
    /** The script waits for the escorted unit. */
    static boolean scriptWaiting;
    /** Scripted people pick their next script by their facing. */
    static boolean scriptMode;
    /** The running sequence, -1 for none, and whether it still runs. */
    static int sequenceId = -1;
    /**
     * endSequence clears it together with sequenceId.
     */
    static boolean sequenceActive;
    /** A cutscene plays: no wanted level, no camera moves from the units. */
    static boolean inCutscene;
    /** No traffic-light stops while spawning is locked. */
    static boolean spawnLock;
    /** Traffic stops at red lights unless 0. */
    static int redLightStops = 1;
    /** The world is held; in phase 2 the player's car still moves. */
    static boolean suspended;
    static int suspendPhase;

    // ---- Races ----

    /** A race runs. */
    static boolean raceMode;
    /** The route cars race on (the level's race line), -1 for none: its cars get action 14. */
    static int raceRoute = -1;
    /** The racers; routeProgress[i] is the route step of actors[i]. */
    static Unit[] actors;
    /**
     * Same length as actors. updateRace always grows or shrinks the two together, so slot i of one
     * matches slot i of the other.
     */
    static byte[] routeProgress;
    /** The best route step of all racers, and the index of that racer. */
    static int leadProgress;
    /**
     * Slot in actors of the racer holding leadProgress. onRouteStep only ever raises leadProgress.
     */
    static int frontIndex;
    /** Milliseconds before the racers start. */
    static int startCountdown;
    /** Racers that finished. */
    static int arrivedCount;

    // ---- Speeds of people on foot, in the speed unit of the cars (SPEED_UNIT a pixel a second,
    // about; the hero walks at 26 pixels a second; Unit casts walkSpeed to a short) ----

    static int walkSpeed = 20 * Game.SPEED_UNIT;
    static int runSpeed = 40 * Game.SPEED_UNIT;
    /** walkSpeed and runSpeed under the names Unit reads. */
    static int hoverSpeed = walkSpeed;
    /**
     * hoverSpeed and knockbackSpeed copy walkSpeed and runSpeed once, when Game is initialised. A
     * later change to walkSpeed or runSpeed does not reach them.
     */
    static int knockbackSpeed = runSpeed;
    static int chaseSpeed = 48 * Game.SPEED_UNIT;
    static int chargeSpeed = 80 * Game.SPEED_UNIT;
    /**
     * Speed of the targeting cursor, fixed-point pixels a second: Unit.updateInput multiplies it
     * by a direction (1024) and the frame time (at most 100 ms) in an int, so it stays below 20971.
     */
    static int cursorSpeed = MathUtil.toFixed(20);
    /** Gear acceleration and braking factors of the player's car (fixed point). */
    static int accelRate = MathUtil.toFixed(1);
    static int decelRate = MathUtil.toFixed(1);
    /** Damage factor while the objective's action targets a unit (fixed point). */
    static int damageScale = MathUtil.toFixed(1);
    /** Damage of a punch and of a lunge. */
    static int punchDamage = 10;
    static int lungeDamage = 20;
    /** Box of people and pickups without a frame box (fixed point). */
    static int defaultWidth = MathUtil.toFixed(16);
    /**
     * 16 by 12 pixels, in fixed point.
     */
    static int defaultHeight = MathUtil.toFixed(12);
    /** Divides 400 into the margin around a route checkpoint (200 pixels). */
    static int zoom = 2;
    /** Sound played when the hero gets into a car. */
    static int engineSound = 4;

    // ---- Hero's moves ----

    /** The hero climbs; climbType is the kind of climb, scanSteps/scanExtra the steps scanned. */
    static boolean climbing;
    static int climbType;
    static int scanSteps;
    static int scanExtra;
    /** Direction the hero steps along in cover, -1 for none. */
    static int currentStep = -1;
    /** The hero stands idle in cover. */
    static boolean unitIdle;
    /** Milliseconds without a key pressed. */
    static int inactivityTicks;
    /** Set once the hero gets up after lying down. */
    static int idleFlag;
    /** Holds the hero in the lying pose. */
    static boolean poseEnabled;
    /** Fire keys aim only while false; set while the hero keeps attack priority in cover. */
    static boolean manualControl;
    /** The hero's way to his target was blocked on the last aim step. */
    static boolean pathBlocked;
    /** 8 directions even when knocked down. */
    static boolean precisionMode;
    /** Doors and portals take only the 4 straight directions: while the player is on foot. */
    static boolean fourWayMode;
    /** Touch/drag step of the last frame. */
    static int clickDx;
    /**
     * clearInput zeroes it together with clickDx.
     */
    static int clickDy;
    /** Where the splash effect shows: {x, y} in pixels, 0 for none. */
    static int[] widths = new int[2];
    /** Where the last pickup was taken and the last item was removed, in pixels. */
    static int dropX;
    static int dropY;
    static int lastRemovedX;
    static int lastRemovedY;

    // ---- Targeting cursor (Unit.mode 8 and 9) ----

    /** The cursor is shown; its box on screen; the unit under it. */
    static boolean cursorActive;
    static int cursorX;
    /**
     * Top-left of the cursor box in screen pixels; updateCursor centres the box on Unit.cursor.
     */
    static int cursorY;
    static int cursorWidth = 16;
    static int cursorHeight = 16;
    static Unit cursorUnit;
    /**
     * True exactly when cursorUnit is set (updateCursor).
     */
    static boolean cursorOnTarget;

    // ---- Camera and view ----

    /** View origin on the map, in pixels. */
    static int cameraX;
    /**
     * applyView keeps the view origin between 0 and the map size minus the view size.
     */
    static int cameraY;
    /** Point the camera heads for (the view's centre), in pixels. */
    static int goalX;
    static int goalY;
    /** Divides the gap to the goal each frame: 1 snaps (car), 8 glides (on foot). */
    static int cameraSpeed = 8;
    /** The camera is held by the targeting cursor: units do not move it. */
    static boolean cameraHeld;
    /** The camera leads toward an aim. */
    static boolean following;
    /** View origin in fixed point. */
    static int viewX;
    /**
     * Always toFixed(cameraX) and toFixed(cameraY): applyView sets them together.
     */
    static int viewY;
    /** The view: its place on the screen, its size, and whether it is a viewfinder. */
    static boolean viewOffsetActive;
    static int viewOffsetX;
    static int viewOffsetY;
    static int viewWidth;
    /**
     * Set from the screen size by measureView each time the camera moves.
     */
    static int viewHeight;
    /** Half the screen's diagonal, in pixels. */
    static int viewRadius;
    /** Graphics the viewfinder draws into. */
    static Graphics offsetGraphics;
    /** Sprites are drawn moved by (cx, cy). */
    static boolean useCameraOffset;
    /** Which tile layer set shows; toggled through doors and portals. */
    static boolean layerToggle;
    /** Full redraws still due; needsRedraw asks for one. */
    static int redrawFrames;
    /**
     * draw clears it after one full redraw.
     */
    static boolean needsRedraw;
    /** Frame the camera last moved in. */
    private static int cameraFrame = -1;

    // ---- HUD, text and menus ----

    /** The on-foot HUD shows; it slides in or out during hudTimer: hudDirection -1 in, 1 out. */
    static boolean hudVisible = true;
    /**
     * Counts down from HUD_SLIDE in updateTimers and may end just below 0.
     */
    static int hudTimer;
    static int hudDirection = -1;
    /** Where the bar stood when last drawn: a slide moves it on from there. */
    private static int hudTop;
    /** No shouts over cops. */
    static boolean hudHidden;
    /** Direction of the last hit on the hero (0 from the left, 1 right, 2 above, 3 below). */
    static int hitDirection = -1;
    /**
     * showHitDirection sets 600 ms, and the wedge shows while it is above 0.
     */
    static int hitTimer;
    /** Selection marks over units show unless -1. */
    static int markerMode;
    /** Attack hints show on every surface. */
    static boolean showAllHints;
    /** Points the headlight guide shows at, in screen pixels; guideShown while set this frame. */
    static int guideX1 = Integer.MIN_VALUE;
    /**
     * guideX1 at Integer.MIN_VALUE means no guide this frame. drawGuide puts it back after
     * drawing, so Unit must set the points in every frame the headlights show.
     */
    static int guideY1;
    static int guideX2;
    static int guideY2;
    /** Sprites of the hints, the splash effect and the headlights (set 61). */
    static Sprite hintSprite;
    /**
     * All three use set 61; loadLevel makes them after DrawContext.loadAll.
     */
    static Sprite cursorSprite;
    static Sprite guideSprite;
    /** Screen point where the last skid mark began. */
    static int markScreenX;
    static int markScreenY;
    /** Text shown at the bottom of the screen, "" for none. */
    static String message = "";
    /** Index of the dialog shown, -1 for none; inDialog while there is one; it has the focus. */
    static int activeDialog = -1;
    /**
     * Both are copied from activeDialog at the start of each update.
     */
    static boolean inDialog;
    static int focusIndex = -1;
    /** Dialogs: [0] a story dialog that holds the world (kind 2), [1] a hint, [2] shouts. */
    static final Bubble[] dialogs = {new Bubble(2), new Bubble(1), new Bubble(0)};
    /** The bubble of people chatting. */
    static final Bubble menu = new Bubble(0);
    /** Number or bonus floating on screen. */
    private static int textValue;
    private static int textX;
    private static int textY;
    private static int textColor;
    private static int textTimer;
    /**
     * bonusValue shows while bonusTimer is above 0; showBonus sets both.
     */
    private static int bonusValue;
    private static int bonusTimer;
    /** Texts of the weapons and items: texts[type][line], filled by the level loader. */
    static String[][] texts;
    /** The item menu (Unit.mode 10): -1 when closed, else the open menu's number. */
    static int openMenu = -1;
    /**
     * True while openMenu is not -1; openMenu() and closeMenu set the two together.
     */
    static boolean menuOpen;
    /** The menu takes no keys (a script drives it). */
    static boolean menuLocked;
    private static int menuX;
    private static int menuY;
    private static int menuW;
    private static int menuH;
    private static String menuTitle = "";
    private static String menuText = "";
    /**
     * Milliseconds since openMenu; drawMenu grows the panel over the first 200.
     */
    private static int menuTime;
    /** Weapon menu selection. */
    static int selectedSlot = -1;
    static int hoveredSlot = -1;
    static int selectedOption = -1;
    static boolean selecting;
    static int inputMode;
    /** Keys reach the hero only while false. */
    static boolean inputLocked;
    /** After leaving a wrecked car: 1. */
    static int ejectState;

    // ---- Weapons ----

    /** Per weapon slot: spare clips << 16 | rounds in the clip (Unit: setStat). */
    static final int[] ammoSlots = new int[11];
    /** ammoSlots under the names Unit reads. */
    static final int[] skillCharges = ammoSlots, unitStock = ammoSlots, statFlags = ammoSlots;
    /** The clip is empty and reloads. */
    static boolean cameraLocked;

    // ---- Second draw list (Unit: render) ----

    private static Unit[] drawList = new Unit[16];
    /**
     * Parallel to drawList and kept in ascending order by addToDrawList.
     */
    private static int[] drawKeys = new int[16];
    /**
     * Number of queued units. drawQueued puts it back to 0 after drawing them.
     */
    private static int drawCount;

    // ---- Software rasteriser (car shadows) ----

    private static int[] target;
    private static int targetW;
    /**
     * Size of target in pixels. target must hold at least targetW * targetH ints, row by row.
     */
    private static int targetH;

    // =====================================================================================
    // MIDlet
    // =====================================================================================

    protected void startApp() {
        instance = this;
        // Only the first start builds the canvas and starts its loop. After pauseApp the same
        // canvas is shown again, so a second loop thread is never started.
        if (canvas == null) {
            canvas = new Display();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // Only a level in play is paused. It stays paused until fire or a soft key (update).
        if (gameState == STATE_PLAY) {
            paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        // unloadLevel returns early when no level is loaded.
        unloadLevel();
    }

    // =====================================================================================
    // Flow
    // =====================================================================================

    /** One frame of the game; the canvas calls it after reading keys and time. */
    static void update() {
        // The title and the loading state run nothing else in their frame.
        if (gameState == STATE_TITLE) {
            updateTitle();
            return;
        }
        if (gameState == STATE_LOADING) {
            // The level's first frame of play is the next update.
            loadLevel(levelIndex);
            return;
        }
        // Keys 5 and 11 both count as fire.
        boolean fire = MathUtil.keyPressed(5) || MathUtil.keyPressed(11);
        if (paused) {
            // Fire or a soft key goes on with the game.
            paused = !fire && !MathUtil.keyPressed(16) && !MathUtil.keyPressed(18);
            // Keys are cleared so the key that ends the pause does nothing else.
            MathUtil.clearKeys();
            return;
        }
        // Keys 16 and 18 pause; they are the same keys that end the pause.
        if (MathUtil.keyPressed(16) || MathUtil.keyPressed(18)) {
            paused = true;
            MathUtil.clearKeys();
            return;
        }
        int dt = MathUtil.frameDelta;
        if (inputDelay > 0) {
            // inputDelay counts down by the frame time and may end below 0. While it is above 0,
            // every key is dropped each frame.
            inputDelay -= dt;
            MathUtil.clearKeys();
        }
        if (gameOver || busted) {
            // The hero takes no keys while his life ends.
            MathUtil.clearKeys();
            playerBusy = true;
        }
        // Any held key from 1 up resets the count; key 0 does not.
        inactivityTicks += dt;
        for (int k = 1; k < MathUtil.KEY_COUNT; k++) {
            if (MathUtil.keyHeld(k)) {
                inactivityTicks = 0;
            }
        }
        // Derived from Unit.mode each frame, before the units run.
        aiming = Unit.mode == 4 || Unit.mode == 5;
        cameraHeld = Unit.mode == 8 || Unit.mode == 9;
        inVehicle = driver != null;
        playerOnFoot = !inVehicle;
        // Doors and portals compare their side (0-3) with the player's facing: the hero on foot
        // faces 4 ways (state[1] 0-3), a car 16 (Unit.checkDoorAt, checkPortalAt).
        fourWayMode = playerOnFoot;
        inDialog = activeDialog != -1;
        focusIndex = activeDialog;
        // Cleared before the units run; a unit sets it again when it is in the viewfinder this
        // frame.
        targetHighlighted = false;
        if (driver != null && player != driver) {
            // The hero in the car (mode 6) is neither drawn nor run into (Unit.drawHero,
            // isCollisionCandidate), and his exit puts him beside it; he goes where it goes, so
            // the units kept and spawned near him (Unit.isInLeash, the map's records) stay
            // around the car.
            driver.posX = player.posX;
            driver.posY = player.posY;
            driver.altitude = player.altitude;
        }
        // startObjective runs before shareObjective, so an objective that starts this frame
        // reaches the other names before the units read them.
        startObjective();
        shareObjective();
        try {
            // Exceptions in the units are printed, and the rest of the frame still runs.
            Unit.updateAll(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pickups spawn after the units have run, from the cells Unit.activeIds names this frame.
        spawnPickups();
        Unit.updateRank();
        Unit.advanceFlash();
        Unit.alertCopsToHero();
        Unit.tickCounter();
        updateEffects();
        updateRace(dt);
        updateCursor();
        // The camera moves after the units, toward the goal they set this frame.
        updateCamera();
        updateHud();
        updateTimers(dt);
        // Runs last, so an ending that restarts the level does so after the rest of this frame.
        updateEnding(dt, fire);
    }

    /** Copies the current objective into the other names it is read by. */
    static void shareObjective() {
        // Chained assignments: every name gets the same value, read once from eventIndex.
        scriptId = scenarioIndex = missionId = objectiveState = activeTool = activeEffect
                = weaponSlot = pendingEvent = eventIndex;
        scriptStep = scenarioId = actionType = activeToolType = eventKind = objective
                = objectiveType = missionType = weaponType = effectType = eventCode = stageId
                = eventType;
        scriptUnit = actionTarget = toolTarget = targetUnit = markedUnit = escorted = objectiveUnit;
        scenarioSkill = lockedSlot = targetLock = requiredType;
        inputFlags = weaponFlags = eventFlags;
        trackedItem = trackedType;
        keyItemId = wantedItem;
    }

    /** The title: fire starts the first level. */
    private static void updateTitle() {
        if (MathUtil.keyPressed(5) || MathUtil.keyPressed(11)) {
            MathUtil.clearKeys();
            // Keys are cleared first, so the fire that started the game does not act in the first
            // frame.
            startGame();
        }
    }

    /** A new game from the first level. */
    static void startGame() {
        for (int i = 0; i < ammoSlots.length; i++) {
            // A new game starts with empty weapon slots and no armour; restarting a level keeps
            // both.
            ammoSlots[i] = 0;
        }
        shieldPoints = 0;
        levelIndex = 0;
        // The level loads on the next update, not here.
        gameState = STATE_LOADING;
    }

    /**
     * Loads level `index`: its map and tables, the sprite sets, the HUD sprites, Unit's icons and
     * effect sprites, and the hero at the level's start. The map's other units spawn from their
     * cell records as the hero comes near (Unit.updateAll).
     */
    static void loadLevel(int index) {
        // Whatever level was loaded goes first. On the first load there is no hero, and
        // unloadLevel returns at once.
        unloadLevel();
        levelIndex = index;
        // The map and level tables come before the sprite sets and units, which read them.
        TileMap.load(levelName(index));
        // The sprite sets load once for the whole run; later levels reuse them.
        DrawContext.loadAll();
        // These need set 61 of sprites.txt, so they come after loadAll.
        hintSprite = new Sprite(drawContexts[61], 0, 0);
        cursorSprite = new Sprite(drawContexts[61], 0, 0);
        guideSprite = new Sprite(drawContexts[61], 0, 0);
        Unit.initIcons();
        Unit.initSprites();
        Unit.resetCounter();
        Unit.resetCombo();
        // The per-level state is reset before the hero spawns, so his counts and flags start from
        // zero.
        resetLevelState();
        // Kind 1 is the hero; param 0 faces him in direction 0.
        hero = spawnUnit(TileMap.startX, TileMap.startY, 1, 0, 0);
        player = hero;
        // The targeting cursor of weapons 8 and 9 (Unit.mode 8/9): a bare point that the hero
        // aims at, in no list; Unit.placeCursorAtPlayer puts it in front of him.
        if (Unit.cursor == null) {
            Unit.cursor = new Unit();
        }
        // The view is put straight onto the hero, with no glide from the last level's camera.
        centerOn(hero.posX, hero.posY);
        // Map records spawn only while activeMenu is set. Setting it near the end keeps them from
        // spawning during the load.
        activeMenu = canvas;
        gameState = STATE_PLAY;
        // Keys held through the load do nothing in the first frame.
        MathUtil.clearKeys();
        // The first frame's time step leaves out the time spent loading.
        MathUtil.restartClock();
    }

    /** Clears what a level leaves behind: its units and effect sprites. */
    static void unloadLevel() {
        // Cleared first, so no map records spawn even when no level was loaded.
        activeMenu = null;
        if (hero == null) {
            // No hero means no level is loaded, so there is nothing else to release and a second
            // call does nothing.
            return;
        }
        // The units are released before the references to them are dropped below.
        Unit.destroyAll();
        Unit.releaseSprites();
        clearEffects();
        hero = null;
        player = null;
        driver = null;
        companion = null;
        lastAttacker = null;
        objectiveUnit = null;
        cursorUnit = null;
        carriedItem = null;
        pendingObject = null;
        eventArg = null;
        actors = null;
        drawCount = 0;
        // The skid marks of the old level go with it.
        skidCount = 0;
    }

    /** The per-level state back to the start of a level. */
    private static void resetLevelState() {
        // This leaves armour, the weapon slots and the wanted level as they are; startGame clears
        // the first two.
        gameOver = false;
        busted = false;
        stageEnding = false;
        missionEnded = false;
        stageTimer = 0;
        screenState = 0;
        busyState = 0;
        playerBusy = false;
        paused = false;
        chargeTimer = 0;
        eventIndex = -1;
        eventType = 0;
        eventFlags = 0;
        requiredType = 0;
        objectiveDone = false;
        missionScore = 0;
        nextObjective = 0;
        trackedType = -1;
        wantedItem = -1;
        raceMode = false;
        arrivedCount = 0;
        activeCount = 0;
        activeSpawns = 0;
        knockedFlatCount = 0;
        wreckCount = 0;
        message = "";
        activeDialog = -1;
        hudVisible = true;
        hudTimer = 0;
        hitTimer = 0;
        textTimer = 0;
        bonusTimer = 0;
        inVehicle = false;
        playerOnFoot = true;
        cameraLocked = false;
        cursorActive = false;
        // closeMenu also zeroes menuTime.
        closeMenu();
        clearInput();
        cameraSpeed = 8;
        // Three full redraws, as after a door or a portal.
        redrawFrames = 3;
    }

    /**
     * The end of a life, by death (gameOver) or arrest (busted): after ENDING_TIME, fire (or the
     * time running twice as long) starts the level again.
     */
    private static void updateEnding(int dt, boolean fire) {
        if (!gameOver && !busted) {
            return;
        }
        // busyState stays 1 until resetLevelState clears it at the next load.
        busyState = 1;
        hudHidden = true;
        stageTimer += dt;
        // For the first ENDING_TIME (3000 ms) fire does nothing. After that fire restarts the
        // level, and at 6000 ms it restarts on its own.
        if (stageTimer < ENDING_TIME) {
            return;
        }
        if (!fire && stageTimer < 2 * ENDING_TIME) {
            return;
        }
        hudHidden = false;
        // restartLevel only sets STATE_LOADING; the load itself runs on the next update.
        restartLevel();
    }

    /** The stage is won: loads the next level, or goes back to the title after the last. */
    static void nextStage() {
        // The next level exists when its resource opens. The stream is only closed again here;
        // TileMap.load reads the level.
        InputStream next = Game.class.getResourceAsStream(levelName(levelIndex + 1));
        if (next == null) {
            // After the last level the game goes back to the title.
            mainMenu();
            return;
        }
        try {
            next.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        levelIndex++;
        gameState = STATE_LOADING;
    }

    /** Resource of level `index`. */
    static String levelName(int index) {
        // Level 0 is /level0.txt and level 1 is /level1.txt.
        return "/level" + index + ".txt";
    }

    /** Loads the level again. */
    static void restartLevel() {
        gameState = STATE_LOADING;
    }

    /** Leaves the level for the title screen. */
    static void mainMenu() {
        // Back at the title no one carries over: the hero and his companion are released too.
        Unit.resetAll();
        unloadLevel();
        gameState = STATE_TITLE;
    }

    /** Timers of the HUD and of the hint texts. */
    private static void updateTimers(int dt) {
        // These timers count down by the frame time and may end below 0. Readers test for above 0,
        // or for 0 and below.
        if (hudTimer > 0) {
            hudTimer -= dt;
        }
        if (hitTimer > 0) {
            hitTimer -= dt;
        }
        if (textTimer > 0) {
            textTimer -= dt;
        }
        if (bonusTimer > 0) {
            bonusTimer -= dt;
        }
        // rankFlash counts up instead, and goes back to -1 after 2000 ms.
        if (rankFlash >= 0) {
            rankFlash += dt;
            if (rankFlash > 2000) {
                rankFlash = -1;
            }
        }
        // alertTimer ends below 0. updateEffects, which runs before this, ends the alarm in the
        // next frame.
        if (alertTimer >= 0) {
            alertTimer -= dt;
        }
        if (scriptTimer > 0) {
            scriptTimer -= dt;
        }
        if (openMenu != -1) {
            // The item menu's opening runs here, and only while a menu is open.
            updateMenu();
        }
    }

    // =====================================================================================
    // Draw
    // =====================================================================================

    /** Draws a frame: the map, the units in depth order, their effects, then the HUD. */
    static void draw(Graphics g) {
        int w = MathUtil.screenWidth();
        int h = MathUtil.screenHeight();
        // Outside play the screen is just black with one line of text; the map and units are not
        // drawn.
        if (gameState != STATE_PLAY) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawString(gameState == STATE_TITLE ? "PRESS FIRE" : "LOADING", w / 2, h / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        if (redrawFrames > 0 || needsRedraw) {
            // A full redraw starts from a blank screen, so nothing of the old view stays.
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            // After a needsRedraw, redrawFrames may end below 0; any value of 0 or less means no
            // redraw is due.
            redrawFrames--;
            needsRedraw = false;
        }
        offsetGraphics = g;
        // Drawn back to front: tiles, skid marks on the ground, units, effects, queued units,
        // headlights, chat bubble, crosshair, and the HUD on top of all.
        TileMap.draw(g);
        drawSkidMarks(g);
        Unit.renderLayer(-1);
        Unit.drawSprites();
        // Unit's effects update here, once a paint, not in update.
        Unit.updateEffects();
        drawEffects(g);
        drawQueued(g);
        drawGuide();
        menu.draw(g);
        drawCrosshair(g);
        drawHud(g, w, h);
    }

    /** Units queued by addToDrawList, back to front. */
    private static void drawQueued(Graphics g) {
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i].sprite != null) {
                drawList[i].sprite.draw(g);
            }
            // Slots are nulled so the list holds no unit between frames.
            drawList[i] = null;
        }
        drawCount = 0;
    }

    /** The headlights of the player's car, at the guide points Unit set this frame. */
    private static void drawGuide() {
        if (guideSprite == null || guideX1 == Integer.MIN_VALUE) {
            return;
        }
        guideSprite.setPosition(guideX1, guideY1);
        guideSprite.draw();
        guideSprite.setPosition(guideX2, guideY2);
        guideSprite.draw();
        // The headlight animation advances only in frames where it is drawn.
        guideSprite.tick(MathUtil.frameDelta);
        // Reset, so the headlights show only in frames where Unit sets the guide points again.
        guideX1 = Integer.MIN_VALUE;
    }

    /** The crosshair of the targeting cursor. */
    private static void drawCrosshair(Graphics g) {
        if (!cursorActive) {
            return;
        }
        // (cx, cy) is the box's centre. The four lines leave a 4-pixel gap round it and reach one
        // box size beyond it.
        int cx = cursorX + cursorWidth / 2;
        int cy = cursorY + cursorHeight / 2;
        // Red while a unit is under the cursor.
        g.setColor(cursorUnit != null ? 0xff0000 : 0xffffff);
        g.drawRect(cursorX, cursorY, cursorWidth, cursorHeight);
        g.drawLine(cx - cursorWidth, cy, cx - 2, cy);
        g.drawLine(cx + 2, cy, cx + cursorWidth, cy);
        g.drawLine(cx, cy - cursorHeight, cx, cy - 2);
        g.drawLine(cx, cy + 2, cx, cy + cursorHeight);
    }

    /**
     * The HUD: the hero's health and armour, the weapon and its rounds, the wanted stars, the car's
     * health while driving; the hit direction, floating texts, the item menu, the message, and the
     * end of a life.
     */
    private static void drawHud(Graphics g, int w, int h) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        // The bar's height is the font's line plus 2 pixels above and below.
        int bar = font.getHeight() + 4;
        // During hudTimer (HUD_SLIDE down to 0) the bar slides in (hudDirection -1) or out (1),
        // from where it stands: a bar that is in stays in, one that is out stays out.
        int slide = hudTimer * bar / HUD_SLIDE;
        // Example: with bar 16 and hudTimer 250, slide is 8. Sliding in, top is the higher of -8
        // and where the bar stood, so the bar only moves down toward 0.
        int top = hudTimer <= 0 ? (hudVisible ? 0 : -bar)
                : hudDirection < 0 ? Math.max(-slide, hudTop) : Math.min(slide - bar, hudTop);
        // Kept so that the next slide starts from where the bar is now.
        hudTop = top;
        // Drawn only while some of the bar is on screen.
        if (hero != null && top > -bar) {
            g.setColor(0x000000);
            g.fillRect(0, top, w, bar);
            // Health is out of 100; a value outside 0-100 draws the bar empty or full.
            drawMeter(g, 4, top + 3, 50, bar - 6, hero.stats[0], 100, 0xff2020);
            if (shieldPoints > 0) {
                drawMeter(g, 58, top + 3, 20, bar - 6, shieldPoints, 100, 0x40a0ff);
            }
            int slot = hero.state[3];
            // Slot 0, bare fists, shows no rounds.
            if (slot > 0 && slot < ammoSlots.length) {
                // Slots 2 and 3 share the store of slot 1, slot 5 that of slot 4 (Unit.setStat).
                int store = ammoSlots[slot == 2 || slot == 3 ? 1 : slot == 5 ? 4 : slot];
                g.setColor(cameraLocked ? 0x808080 : 0xffffff);
                // store & 0xffff is the rounds in the clip and store >> 16 the spare clips, so
                // 0x00020007 shows 7/2.
                g.drawString(unitText(slot, 5) + " " + (store & 0xffff) + "/" + (store >> 16), 84,
                        top + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The car's health takes the top-left corner only once the on-foot bar is all but out,
        // within 2 pixels.
        if (driver != null && player != null && player.stats[1] > 0 && top <= -bar + 2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 60, bar);
            drawMeter(g, 4, 3, 52, bar - 6, player.stats[0], player.stats[1], 0xffa000);
        }
        drawStars(g, w, bar);
        drawHitDirection(g, w, h);
        if (textTimer > 0) {
            g.setColor(textColor);
            // textValue is fixed point and only its whole part shows, 40 pixels above the point
            // given.
            g.drawString(MathUtil.fromFixed(textValue) + "%", textX, textY - 40,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
        if (bonusTimer > 0) {
            g.setColor(0xffff00);
            g.drawString("BONUS " + bonusValue, w / 2, h / 3, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (raceMode && startCountdown > 0) {
            g.setColor(0xffffff);
            // Counts 3, 2, 1: 2500 ms left shows 3 and 999 shows 1. At 0 or less the count is
            // hidden.
            g.drawString(String.valueOf(startCountdown / 1000 + 1), w / 2, h / 3,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
        if (openMenu != -1) {
            drawMenu(g, font);
        }
        // A reference test: message must be set to the literal "" to hide it, as resetLevelState
        // and updateEffects do. Any other empty string still draws an empty box.
        if (message != "") {
            drawTextBox(g, font, message, 4, h - bar - 4, w - 8, bar);
        }
        if (paused) {
            // The pause box takes the place of the ending text. The ending text waits half of
            // ENDING_TIME (1500 ms) before it shows.
            drawTextBox(g, font, "PAUSED", w / 4, h / 2 - bar, w / 2, bar);
        } else if ((gameOver || busted) && stageTimer >= ENDING_TIME / 2) {
            drawTextBox(g, font, gameOver ? "WASTED" : "BUSTED", w / 4, h / 2 - bar, w / 2, bar);
        }
    }

    /** A bar filled to value / max. */
    private static void drawMeter(Graphics g, int x, int y, int w, int h, int value, int max,
            int color) {
        // A value at or above max fills the bar before any division, so max 0 with a positive
        // value never divides. Value 30, max 100 and w 50 fill 15 pixels.
        int fill = value <= 0 ? 0 : value >= max ? w : value * w / max;
        g.setColor(0x404040);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, fill, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w, h);
    }

    /** The wanted level as stars at the top right; they blink while rising or about to drop. */
    private static void drawStars(Graphics g, int w, int top) {
        if (rank <= 0) {
            return;
        }
        // frameCount & 4 hides the stars for 4 frames in every 8 while they blink.
        boolean blink = (rankFlash >= 0 || rankWarning) && (MathUtil.frameCount & 4) != 0;
        if (blink) {
            return;
        }
        g.setColor(highRank ? 0xff4040 : 0xffff00);
        for (int i = 0; i < rank; i++) {
            // Stars run leftward from the right edge, 12 pixels apart, and two triangles make each
            // one.
            int x = w - 10 - i * 12;
            int y = top + 8;
            g.fillTriangle(x, y - 5, x - 5, y + 4, x + 5, y + 4);
            g.fillTriangle(x, y + 7, x - 5, y - 2, x + 5, y - 2);
        }
    }

    /** A red wedge at the side of the screen the last hit came from. */
    private static void drawHitDirection(Graphics g, int w, int h) {
        if (hitTimer <= 0 || hitDirection < 0) {
            return;
        }
        g.setColor(0xff0000);
        int cx = w / 2;
        int cy = h / 2;
        switch (hitDirection) {
            case 0:
                g.fillTriangle(2, cy, 14, cy - 12, 14, cy + 12);
                break;
            case 1:
                g.fillTriangle(w - 3, cy, w - 15, cy - 12, w - 15, cy + 12);
                break;
            case 2:
                g.fillTriangle(cx, 2, cx - 12, 14, cx + 12, 14);
                break;
            // Direction 3 (below), and any other value, draws at the bottom.
            default:
                g.fillTriangle(cx, h - 3, cx - 12, h - 15, cx + 12, h - 15);
                break;
        }
    }

    /** The item menu: a panel with the item's name and text that opens over menuTime. */
    private static void drawMenu(Graphics g, Font font) {
        // The panel grows from its middle: menuH 40 at 100 ms gives 20 pixels, drawn from menuY +
        // 10.
        int grow = menuTime >= 200 ? menuH : menuH * menuTime / 200;
        int y = menuY + (menuH - grow) / 2;
        g.setColor(0x202040);
        g.fillRect(menuX, y, menuW, grow);
        g.setColor(0xffffff);
        g.drawRect(menuX, y, menuW, grow);
        // The text shows only once the panel is fully open.
        if (grow == menuH) {
            g.drawString(menuTitle, menuX + menuW / 2, menuY + 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString(menuText, menuX + menuW / 2, menuY + 4 + font.getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawTextBox(Graphics g, Font font, String text, int x, int y, int w,
            int h) {
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w, h);
        g.drawString(text, x + w / 2, y + (h - font.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    // =====================================================================================
    // Camera
    // =====================================================================================

    /**
     * Points the camera at map pixel (x, y), looking ahead dx, dy steps of CAMERA_LEAD in the
     * direction of a move or aim; it moves there on updateCamera, by 1/cameraSpeed of the gap.
     */
    static void focusCamera(int x, int y, int dx, int dy) {
        // dx and dy count steps, not pixels: x 100 with dx 1 puts the goal at 140.
        goalX = x + dx * CAMERA_LEAD;
        goalY = y + dy * CAMERA_LEAD;
        following = dx != 0 || dy != 0;
    }

    static void centerCamera(int x, int y, int dx, int dy) {
        focusCamera(x, y, dx, dy);
    }

    static void followCamera(int x, int y, int dx, int dy) {
        focusCamera(x, y, dx, dy);
    }

    static void scrollTo(int x, int y, int dx, int dy) {
        focusCamera(x, y, dx, dy);
    }

    static void requestMove(int x, int y, int dx, int dy) {
        focusCamera(x, y, dx, dy);
    }

    static void followPlayer(int x, int y, int dx, int dy) {
        focusCamera(x, y, dx, dy);
    }

    /** Points the camera at a fixed-point map position, with no lead. */
    static void setCameraTarget(int fx, int fy) {
        // Turned into pixels, which focusCamera takes.
        focusCamera(MathUtil.fromFixed(fx), MathUtil.fromFixed(fy), 0, 0);
    }

    /** Puts the view straight onto a fixed-point map position. */
    static void centerOn(int fx, int fy) {
        setCameraTarget(fx, fy);
        snapCamera();
    }

    /** Puts the view straight onto the camera's goal. */
    static void snapCamera() {
        // measureView runs first, so the centring uses the current screen size.
        measureView();
        cameraX = goalX - viewWidth / 2;
        cameraY = goalY - viewHeight / 2;
        applyView();
    }

    /**
     * Moves the view toward the camera's goal, once a frame however often it is called: units
     * call it to have the view settled before they place their sprites on screen.
     */
    static void updateCamera() {
        // cameraFrame starts at -1, so the first call of a run always moves the view.
        if (cameraFrame == MathUtil.frameCount) {
            return;
        }
        cameraFrame = MathUtil.frameCount;
        measureView();
        // The goal minus half the view is the origin that centres the goal.
        cameraX += cameraStep(goalX - viewWidth / 2 - cameraX);
        cameraY += cameraStep(goalY - viewHeight / 2 - cameraY);
        applyView();
    }

    /** 1/cameraSpeed of the gap, at least a pixel, so the view always settles. */
    private static int cameraStep(int gap) {
        // A cameraSpeed below 1 counts as 1, which is a snap. A gap of 20 at speed 8 moves 2; a
        // gap of 5 moves 0, which is raised to 1.
        int step = gap / (cameraSpeed < 1 ? 1 : cameraSpeed);
        return step != 0 ? step : gap > 0 ? 1 : gap < 0 ? -1 : 0;
    }

    static void updateView() {
        updateCamera();
    }

    static void refreshView() {
        updateCamera();
    }

    /** The view is the screen. */
    private static void measureView() {
        viewWidth = MathUtil.screenWidth();
        viewHeight = MathUtil.screenHeight();
        // Half the screen's diagonal, by Unit.approxLength.
        viewRadius = Unit.approxLength(viewWidth, viewHeight) / 2;
    }

    /** Keeps the view on the map and hands it to the map. */
    private static void applyView() {
        int maxX = TileMap.width(0) - viewWidth;
        int maxY = TileMap.height(0) - viewHeight;
        // The upper bound goes first, so on a map smaller than the view the origin ends at 0.
        cameraX = cameraX > maxX ? maxX : cameraX;
        cameraY = cameraY > maxY ? maxY : cameraY;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        viewX = MathUtil.toFixed(cameraX);
        viewY = MathUtil.toFixed(cameraY);
        TileMap.setView(cameraX, cameraY);
    }

    /** True when a fixed-point map position is in the view. */
    static boolean isOnScreen(int fx, int fy) {
        int x = MathUtil.fromFixed(fx) - cameraX;
        int y = MathUtil.fromFixed(fy) - cameraY;
        // The left and top edges are in the view; the right and bottom edges are out.
        return x >= 0 && y >= 0 && x < viewWidth && y < viewHeight;
    }

    static boolean isOnScreen(Unit u) {
        return isOnScreen(u.posX, u.posY);
    }

    static boolean isVisible(Unit u) {
        return isOnScreen(u);
    }

    /**
     * Clips the screen rectangle (left, top, right, bottom) to the view; out gets the visible
     * part, out[0] stays as it was when nothing shows.
     */
    static void queryRegion(int left, int top, int right, int bottom, int[] out) {
        // A rectangle wholly outside leaves out untouched, so the caller presets out[0] to tell.
        if (right <= 0 || bottom <= 0 || left >= viewWidth || top >= viewHeight) {
            return;
        }
        out[0] = left < 0 ? 0 : left;
        out[1] = top < 0 ? 0 : top;
        out[2] = right > viewWidth ? viewWidth : right;
        out[3] = bottom > viewHeight ? viewHeight : bottom;
    }

    /**
     * Queues a unit to draw after the units' pass, ordered by altitude, then by row: lower and
     * nearer the top goes first.
     */
    static void addToDrawList(Unit u, Graphics g, int[] region, int altitude, int row) {
        // Full arrays double in size. Both grow together, so their slots stay matched.
        if (drawCount == drawList.length) {
            Unit[] units = new Unit[drawCount * 2];
            int[] keys = new int[drawCount * 2];
            System.arraycopy(drawList, 0, units, 0, drawCount);
            System.arraycopy(drawKeys, 0, keys, 0, drawCount);
            drawList = units;
            drawKeys = keys;
        }
        // altitude << 16 puts altitude first while rows stay within 0-65535: altitude 1, row 10
        // gives 65546, which sorts after every row at altitude 0.
        int key = (altitude << 16) + row;
        int i = drawCount++;
        // Insertion from the end. Only larger keys move up, so equal keys keep the order they were
        // added in.
        for (; i > 0 && drawKeys[i - 1] > key; i--) {
            drawList[i] = drawList[i - 1];
            drawKeys[i] = drawKeys[i - 1];
        }
        drawList[i] = u;
        drawKeys[i] = key;
    }

    // =====================================================================================
    // Control and input
    // =====================================================================================

    /** True while keys do not reach the hero. */
    static boolean isInputLocked() {
        return inputLocked;
    }

    static boolean isPaused() {
        return paused;
    }

    /** True while the game is busy with an ending or a menu. */
    static boolean isBusy() {
        return busyState != 0 || openMenu != -1;
    }

    /** Drops the keys held and the touch step. */
    static void clearInput() {
        MathUtil.clearKeys();
        clickDx = 0;
        clickDy = 0;
        inputDelay = 0;
    }

    /** Keys are ignored for ms milliseconds. */
    static void setDelay(int ms) {
        inputDelay = ms;
    }

    /** The weapon menu's selection. */
    static void setSelection(int slot, int option, boolean active) {
        selectedSlot = slot;
        hoveredSlot = slot;
        selectedOption = option;
        selecting = active;
    }

    /** The hero no longer drives: the on-foot HUD slides back in. */
    static void releaseControl() {
        driver = null;
        inVehicle = false;
        playerOnFoot = true;
        hudVisible = true;
        // hudVisible is set here too, so updateHud does not start the slide a second time.
        hudTimer = HUD_SLIDE;
        hudDirection = -1;
    }

    /** The pending action lost its unit: it is dropped. */
    static void cancelAction() {
        // eventType stays as it was; only eventIndex -1 marks that there is no objective.
        eventIndex = -1;
        objectiveUnit = null;
        targetHighlighted = false;
    }

    /**
     * A unit leaves the world: Game lets go of it wherever it holds it, and a pickup from a map
     * record (armor5 set) is marked taken (onItemTaken), as the hero's walk collects it.
     */
    static void clearSlot(Unit u) {
        // onItemTaken runs first, while u still holds its record number and position.
        onItemTaken(u);
        if (cursorUnit == u) {
            cursorUnit = null;
        }
        if (carriedItem == u) {
            carriedItem = null;
            carrying = false;
        }
        if (pendingObject == u) {
            pendingObject = null;
        }
        if (eventArg == u) {
            eventArg = null;
        }
        if (player != null && player.target2 == u) {
            player.target2 = null;
        }
    }

    /** The hero left the targeting cursor: the camera goes back to him. */
    static void endTargeting(Unit u) {
        cursorActive = false;
        cursorUnit = null;
        cursorOnTarget = false;
        focusCamera(MathUtil.fromFixed(u.posX), MathUtil.fromFixed(u.posY), 0, 0);
    }

    /**
     * In the targeting modes the cursor's box follows Unit.cursor on screen, and cursorUnit is the
     * person or car under it.
     */
    private static void updateCursor() {
        Unit c = Unit.cursor;
        // Outside modes 8 and 9 the cursor is off and nothing is under it.
        if ((Unit.mode != 8 && Unit.mode != 9) || c == null) {
            cursorActive = false;
            cursorUnit = null;
            cursorOnTarget = false;
            return;
        }
        cursorActive = true;
        // Screen pixels, centred on Unit.cursor.
        cursorX = MathUtil.fromFixed(c.posX) - cameraX - cursorWidth / 2;
        cursorY = MathUtil.fromFixed(c.posY) - cameraY - cursorHeight / 2;
        cursorUnit = null;
        // best starts at toFixed(cursorWidth). Only a unit whose distance is below that can be
        // picked, and the nearest one wins.
        int best = MathUtil.toFixed(cursorWidth);
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Only live cars and people (kinds 2, 3 and 4) count; the cursor and the hero never
            // do.
            if (u != c && u != hero && u.stats[0] > 0
                    && (u.state[0] == 2 || u.state[0] == 3 || u.state[0] == 4)) {
                int d = u.approxDistanceTo(c);
                if (d < best) {
                    best = d;
                    cursorUnit = u;
                }
            }
        }
        cursorOnTarget = cursorUnit != null;
    }

    // =====================================================================================
    // HUD, text and menus
    // =====================================================================================

    /** The HUD follows the hero's state: it hides while he drives. */
    static void updateHud() {
        boolean onFoot = driver == null;
        // A slide starts only when being on foot changes. A change mid-slide restarts hudTimer,
        // and drawHud goes on from where the bar stands.
        if (hudVisible != onFoot) {
            hudVisible = onFoot;
            hudTimer = HUD_SLIDE;
            hudDirection = onFoot ? -1 : 1;
        }
    }

    /** A hit came at the hero from direction dir (0 left, 1 right, 2 above, 3 below). */
    static void showHitDirection(int dir) {
        hitDirection = dir;
        hitTimer = 600;
    }

    /** Shows a fixed-point number at screen point (x, y) in color for ms milliseconds. */
    static void showText(int value, int x, int y, int color, int ms) {
        textValue = value;
        textX = x;
        textY = y;
        textColor = color;
        textTimer = ms;
    }

    /** Shows a bonus of points; kind 0 is a stunt. */
    static void showBonus(int points, int kind) {
        bonusValue = points;
        // Kind 0 shows for 2000 ms, and each kind up adds 500.
        bonusTimer = 2000 + kind * 500;
    }

    /**
     * The carjack progress bar over the car at screen point (x, y): value 0 to 100 in fixed point
     * (Unit.cooldownCounter), filled in color, framed in frame.
     */
    static void drawStatusBar(int value, int x, int y, int color, int frameColor) {
        Graphics g = MathUtil.graphics;
        int w = 32;
        int full = MathUtil.toFixed(100);
        // Filled within the frame's 30 inner pixels: a value of toFixed(50) fills 15.
        int fill = value <= 0 ? 0 : value >= full ? w - 2 : value * (w - 2) / full;
        g.setColor(0x000000);
        // A 32 by 6 frame, 30 pixels above the point.
        g.fillRect(x - w / 2, y - 30, w, 6);
        g.setColor(color);
        g.fillRect(x - w / 2 + 1, y - 29, fill, 4);
        g.setColor(frameColor);
        g.drawRect(x - w / 2, y - 30, w, 6);
    }

    /** The last SKID_MARKS skid marks on the ground: map pixels x1 y1 x2 y2, width, colour. */
    static final int SKID_MARKS = 160;
    static final int[] skidMarks = new int[SKID_MARKS * 6];
    /** Marks laid since the level loaded; the oldest give way to new ones. */
    static int skidCount;

    /**
     * A skid mark width pixels wide between two fixed-point map points (Unit.drawTrail, while the
     * car is driven): it stays on the ground, drawn over the tiles, until newer marks replace it.
     */
    static void addSkidMark(int fx1, int fy1, int fx2, int fy2, int width, int color) {
        // A ring of SKID_MARKS slots: mark 165 goes to slot 5, index 30, over mark 5.
        int i = skidCount % SKID_MARKS * 6;
        skidMarks[i] = MathUtil.fromFixed(fx1);
        skidMarks[i + 1] = MathUtil.fromFixed(fy1);
        skidMarks[i + 2] = MathUtil.fromFixed(fx2);
        skidMarks[i + 3] = MathUtil.fromFixed(fy2);
        skidMarks[i + 4] = width;
        skidMarks[i + 5] = color;
        skidCount++;
    }

    /** The skid marks in view, oldest first. */
    private static void drawSkidMarks(Graphics g) {
        // Oldest first, so newer marks lie on top.
        int count = Math.min(skidCount, SKID_MARKS);
        for (int n = skidCount - count; n < skidCount; n++) {
            int i = n % SKID_MARKS * 6;
            int x1 = skidMarks[i] - cameraX;
            int y1 = skidMarks[i + 1] - cameraY;
            int x2 = skidMarks[i + 2] - cameraX;
            int y2 = skidMarks[i + 3] - cameraY;
            int width = skidMarks[i + 4];
            // Skipped when it lies wholly outside the view by more than its width.
            if (Math.max(x1, x2) < -width || Math.max(y1, y2) < -width
                    || Math.min(x1, x2) > viewWidth + width || Math.min(y1, y2) > viewHeight + width) {
                continue;
            }
            g.setColor(skidMarks[i + 5]);
            // Steep lines widen along x, flat ones along y.
            boolean steep = MathUtil.abs(y2 - y1) > MathUtil.abs(x2 - x1);
            // One line per pixel of width: width 3 draws offsets -1 to 1, width 4 draws -2 to 1,
            // and width 0 draws nothing.
            for (int k = -(width / 2); k < width - width / 2; k++) {
                if (steep) {
                    g.drawLine(x1 + k, y1, x2 + k, y2);
                } else {
                    g.drawLine(x1, y1 + k, x2, y2 + k);
                }
            }
        }
    }

    /** Hints (the car's target arrow) hide during cutscenes and endings. */
    static boolean hintsHidden() {
        return inCutscene || hudHidden || gameOver || busted;
    }

    /** Kind of dialog i: while a kind 2 dialog has the focus, the map's records do not spawn. */
    static int focusKind(int i) {
        // An index outside dialogs gives -1.
        return i >= 0 && i < dialogs.length ? dialogs[i].kind : -1;
    }

    /** Line `line` of the texts of weapon or item `type` (4 its text, 5 its name). */
    static String unitText(int type, int line) {
        // Any missing table, row or line gives "".
        if (texts == null || type < 0 || type >= texts.length || texts[type] == null
                || line >= texts[type].length || texts[type][line] == null) {
            return "";
        }
        return texts[type][line];
    }

    /** Opens the item menu: a w x h panel at (x, y) with a title and a text. */
    static void openMenu(int x, int y, int w, int h, String title, String text) {
        menuX = x;
        menuY = y;
        menuW = w;
        menuH = h;
        menuTitle = title;
        menuText = text;
        menuTime = 0;
        // The menu's number is always 0.
        openMenu = 0;
        menuOpen = true;
    }

    /** The item menu opens over 200 ms. */
    static void updateMenu() {
        // menuTime stops growing once it reaches 200 or more.
        if (menuTime < 200) {
            menuTime += MathUtil.frameDelta;
        }
    }

    static void closeMenu() {
        openMenu = -1;
        menuOpen = false;
        menuTime = 0;
    }

    /** The item menu cannot open during scripts, cutscenes and endings. */
    static boolean isMenuDisabled() {
        return scripted || inCutscene || gameOver || busted;
    }

    /** The pickup panel changed: it closes with its object, and the map redraws. */
    static void refreshScreen() {
        // The pickup panel closes only when it has no object left.
        if (pendingObject == null && screenState == 8) {
            screenState = 0;
        }
        redrawFrames = 3;
    }

    // =====================================================================================
    // Races
    // =====================================================================================

    /**
     * A race runs while some AI car on a route has the race action (14) and has not finished.
     * Every car on a route then takes a slot in actors (a unit looks itself up there), newcomers
     * too. The start counts down first.
     */
    private static void updateRace(int dt) {
        // A car at the end of its route in a race stops and is marked finished (Unit.advancePath:
        // kind 4, flag 4): a racer shows its place and leaves the race and the streets, so that
        // it blocks no one at the finish; another route follower (a patrol) goes on as traffic.
        for (int i = 0; actors != null && i < actors.length; i++) {
            Unit u = actors[i];
            // Kind 4 with flag 4 is a car at the end of its route, as Unit.advancePath leaves it.
            if (u.state[0] == 4 && (u.flags & 4) != 0) {
                // Back to a car with a driver, with its flag cleared and no route (state[2] -1).
                u.state[0] = 3;
                u.flags &= ~4;
                u.state[2] = -1;
                if (u.state[6] == 14) {
                    arrivedCount++;
                    svcShowMessage("FINISH " + arrivedCount, 2000);
                    svcUntrack(u);
                    // Its map record keeps the spawned mark: it races once a level.
                    u.triggerList = -1;
                    u.release();
                    // actors and routeProgress shrink by this slot together. i-- makes the loop
                    // check the racer that moved into slot i.
                    int n = actors.length - 1;
                    Unit[] rest = new Unit[n];
                    byte[] progress = new byte[n];
                    System.arraycopy(actors, 0, rest, 0, i);
                    System.arraycopy(actors, i + 1, rest, i, n - i);
                    System.arraycopy(routeProgress, 0, progress, 0, i);
                    System.arraycopy(routeProgress, i + 1, progress, i, n - i);
                    actors = rest;
                    routeProgress = progress;
                    i--;
                }
            }
        }
        // The race runs while any live racer on a route has action 14 and no finish flag.
        boolean racing = false;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] == 3 && u.state[2] >= 0 && u.state[6] == 14 && (u.flags & 4) == 0
                    && u.stats[0] > 0) {
                racing = true;
            }
        }
        if (!racing) {
            // With no racers left, the race ends at once and the racer table is dropped.
            raceMode = false;
            actors = null;
            return;
        }
        // Runs in the first frame of a race only.
        if (!raceMode) {
            // The streets are cleared for the race: in race mode Unit.hasReachedTarget takes every AI
            // car for a route follower, so the other AI cars leave (and none comes while it runs,
            // svcPlaceCar).
            for (Unit u = Unit.firstUnit, next; u != null; u = next) {
                // next is read before the release, because the loop goes on from it.
                next = u.next;
                if (u.state[0] == 3 && u.state[6] != 14 && !svcIsListed(u) && u != objectiveUnit) {
                    u.release();
                }
            }
            // A fresh race starts with no racers, no lead, no finishers and the full countdown.
            actors = new Unit[0];
            routeProgress = new byte[0];
            leadProgress = 0;
            frontIndex = 0;
            arrivedCount = 0;
            startCountdown = RACE_COUNTDOWN;
            raceMode = true;
        }
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // (A unit released this frame, stats[0] -1, is still in the list.)
            if ((u.state[0] == 2 || u.state[0] == 3) && u.state[2] >= 0 && u.stats[0] != -1
                    && racerSlot(u) < 0) {
                int n = actors.length;
                Unit[] more = new Unit[n + 1];
                byte[] progress = new byte[n + 1];
                System.arraycopy(actors, 0, more, 0, n);
                System.arraycopy(routeProgress, 0, progress, 0, n);
                more[n] = u;
                // Its progress starts at the route step it is on now.
                progress[n] = u.state[16];
                actors = more;
                routeProgress = progress;
            }
        }
        if (startCountdown > 0) {
            // May end below 0; drawHud shows the count only while it is above 0.
            startCountdown -= dt;
        }
    }

    private static int racerSlot(Unit u) {
        // -1 when u has no slot. actors must not be null.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == u) {
                return i;
            }
        }
        return -1;
    }

    /** A racer moved on along its route: the lead follows the best of them. */
    static void onRouteStep(Unit racer) {
        int slot = racerSlot(racer);
        if (slot >= 0) {
            routeProgress[slot] = racer.state[16];
        }
        // leadProgress only rises: the lead goes to a racer on the same route that passes it.
        for (int i = 0; i < actors.length; i++) {
            // Only racers lead; other route followers (a patrol) keep a slot for Unit.advancePath.
            if (actors[i].state[6] == 14 && actors[i].state[2] == racer.state[2]
                    && routeProgress[i] > leadProgress) {
                leadProgress = routeProgress[i];
                frontIndex = i;
            }
        }
    }

    // =====================================================================================
    // Software rasteriser: shapes drawn into an ARGB buffer, then onto the screen
    // =====================================================================================

    static void setRenderTarget(int[] pixels, int w, int h) {
        // pixels must hold at least w * h ints, row by row.
        target = pixels;
        targetW = w;
        targetH = h;
    }

    /** Clears the buffer to transparent. */
    static void clearRenderTarget() {
        for (int i = targetW * targetH - 1; i >= 0; i--) {
            // 0 is a fully transparent ARGB pixel.
            target[i] = 0;
        }
    }

    /** Fills a triangle with an ARGB colour, clipped to the buffer. */
    static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int argb) {
        int t;
        // Sort the corners by y: (x0, y0) top, (x2, y2) bottom.
        if (y1 < y0) {
            t = y0; y0 = y1; y1 = t;
            t = x0; x0 = x1; x1 = t;
        }
        if (y2 < y0) {
            t = y0; y0 = y2; y2 = t;
            t = x0; x0 = x2; x2 = t;
        }
        if (y2 < y1) {
            t = y1; y1 = y2; y2 = t;
            t = x1; x1 = x2; x2 = t;
        }
        // A flat triangle, with all corners on one row, draws nothing; this also keeps the
        // divisions below from dividing by 0.
        if (y2 == y0) {
            return;
        }
        int top = y0 < 0 ? 0 : y0;
        // Rows are clipped to the buffer, top and bottom inclusive.
        int bottom = y2 >= targetH ? targetH - 1 : y2;
        for (int y = top; y <= bottom; y++) {
            // The long edge 0-2 and the short edge 0-1 or 1-2 bound the row.
            int xa = x0 + (x2 - x0) * (y - y0) / (y2 - y0);
            int xb;
            if (y < y1) {
                // Here y < y1, so y1 > y0 and the division is by a positive number.
                xb = x0 + (x1 - x0) * (y - y0) / (y1 - y0);
            } else {
                // When y1 == y2 the short edge is the flat bottom, and x1 is used as it is.
                xb = y2 == y1 ? x1 : x1 + (x2 - x1) * (y - y1) / (y2 - y1);
            }
            if (xa > xb) {
                t = xa; xa = xb; xb = t;
            }
            // A row wholly left or right of the buffer gets a start past its end, and the loop
            // draws nothing.
            xa = xa < 0 ? 0 : xa;
            xb = xb >= targetW ? targetW - 1 : xb;
            // Both ends of the row are inclusive.
            for (int i = y * targetW + xa, end = y * targetW + xb; i <= end; i++) {
                target[i] = argb;
            }
        }
    }

    /**
     * Draws w x h of the buffer, from offset, at screen point (x, y), within the clip. It goes
     * through an image: MicroEmulator's drawRGB copies the pixels as they are, with no blending
     * and no clip, so a shadow's transparent buffer came out as a black square.
     */
    static void blitRenderTarget(int offset, int x, int y, int w, int h, boolean alpha) {
        Graphics g = MathUtil.graphics;
        // The clip is saved and put back, so the caller's clip is the same after the draw.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so only the part of w x h at (x, y) inside
        // the caller's clip is drawn.
        g.clipRect(x, y, w, h);
        // offset splits into a column and a row of the buffer. Offset 130 with targetW 64 is
        // column 2, row 2, so the image starts 2 pixels left of and above (x, y).
        g.drawImage(javax.microedition.lcdui.Image.createRGBImage(target, targetW, targetH, alpha),
                x - offset % targetW, y - offset / targetW, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // =====================================================================================
    // Speech bubbles
    // =====================================================================================

    /**
     * A speech bubble over a unit. As a chat bubble (Game.menu) it shows an icon chosen with
     * choose(icon, n) for n turns, and is open for the next choice once they are over; as a text
     * bubble (Game.dialogs) it shows a line of text where drawText puts it.
     */
    static final class Bubble {
        /** Milliseconds one chosen icon shows. */
        static final int TURN = 1200;

        /** 0 chat or shout, 1 hint, 2 story dialog. */
        final int kind;
        int x;
        int y;
        int icon;
        int timer;
        /** Frame of the last open() or setVisible(1); the bubble shows in that frame only. */
        int shownFrame = -1;

        Bubble(int kind) {
            this.kind = kind;
        }

        private boolean shown() {
            return shownFrame == MathUtil.frameCount;
        }

        /** Shows the bubble over screen point (x, y) this frame. */
        void open(int x, int y) {
            this.x = x;
            this.y = y;
            shownFrame = MathUtil.frameCount;
        }

        /** Shows icon (1 talk, 2 laugh, 3 question) for n turns. */
        void choose(int icon, int n) {
            this.icon = icon;
            // Example: n 2 shows the icon for 2400 ms.
            timer = n * TURN;
        }

        /** True when the shown icon's turns are over and the next may be chosen. */
        boolean isOpen() {
            // Also true before the first choice, while timer is 0.
            return timer <= 0;
        }

        /** The shown icon's time runs on by dt. */
        void moveCursor(int dt) {
            timer -= dt;
        }

        /** A bubble nobody opened for a few frames is over: the next chat starts afresh. */
        void update() {
            // After more than 2 frames without being opened, the icon is cleared so the next chat
            // starts with none.
            if (icon != 0 && MathUtil.frameCount - shownFrame > 2) {
                icon = 0;
                timer = 0;
            }
        }

        void setVisible(int v) {
            shownFrame = v != 0 ? MathUtil.frameCount : -1;
        }

        /** Draws text in the bubble at (x, y) with a Graphics anchor, if shown this frame. */
        void drawText(Graphics g, String text, int x, int y, int anchor) {
            if (!shown()) {
                return;
            }
            Font font = g.getFont();
            int w = font.stringWidth(text) + 6;
            int h = font.getHeight() + 2;
            // HCENTER centres the box on x; any other anchor puts its left edge at x.
            int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
            g.setColor(0xffffff);
            g.fillRoundRect(left, y - h, w, h, 6, 6);
            g.setColor(0x000000);
            g.drawRoundRect(left, y - h, w, h, 6, 6);
            g.drawString(text, left + 3, y - h + 1, Graphics.LEFT | Graphics.TOP);
        }

        /** Draws the chat icon over the last place it was opened, if shown this frame. */
        void draw(Graphics g) {
            if (!shown() || icon <= 0) {
                return;
            }
            // The icon sits 44 pixels above the point, with its pointer below it.
            int top = y - 44;
            g.setColor(0xffffff);
            g.fillRoundRect(x - 10, top, 20, 14, 6, 6);
            g.fillTriangle(x - 3, top + 13, x + 3, top + 13, x, top + 18);
            g.setColor(0x000000);
            g.drawRoundRect(x - 10, top, 20, 14, 6, 6);
            g.drawString(icon == 1 ? "..." : icon == 2 ? "!" : "?", x, top + 1,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ---- Map and level tables. TileMap.load fills them from the level file; the map
    // itself (blocks, tiles, camera) is in TileMap. "Block" is a cell of TileMap's block grid,
    // "type" its type (TileMap.blocks[b] & 0x1f); x and y are map pixels unless said otherwise.

    /**
     * Spawn records of each block: 7 shorts each: x, y, unit kind (Unit state[0]: 2 parked car,
     * 3 car with a driver, 4 pedestrian, 5 prop), heading (0-15), arg (cars: model, 0 police;
     * pedestrians: 0 civilian, 1 police; props: 0 stunt ramp), route (-1 none), spawned mark.
     * Unit.checkTileTriggers spawns spawnUnit(x, y, kind, 2, arg) and sets the mark to 1.
     */
    static short[][] tileFlags;
    /**
     * Pickup records of each block: 8 shorts each: x, y, item (0-9 weapons 1-10, 12 health),
     * amount, image, animation (-1 none), altitude, mark (1 while its unit, kind 7 with armor5 =
     * record number, spawned by spawnPickups, is out; Unit.removeFromGrid clears it; 2 taken).
     */
    static short[][] tileFlagsMap;
    /**
     * Road nodes of each block, 7 ints each: x, y; lanes of the east (high half) and north (low)
     * arms; lanes of the west (high) and south (low) arms; exit mask (2 bits a direction, east
     * first); links east (high) and north (low); links west (high) and south (low). A link is
     * block << 8 | node, 0xffff none. Also read as waypoints, tileData, cellData.
     */
    static int[][] nodes;
    /** Routes: (node, block) byte pairs that route followers and racers drive through. */
    static byte[][] routes;
    /** One byte per route byte: at an even index, the action of that route step (0 none). */
    static byte[][] waypointActions;
    /**
     * Sidewalk nodes of each block type, 5 shorts each: x, y (in the block), next node east (low
     * byte) and north, next node west (low byte) and south (0xff: the way leaves the block), exit
     * mask (bit per direction: 0 east, 1 north, 2 west, 3 south).
     */
    static short[][] tileNodes;
    /** Cover nodes of each block type, 5 shorts: x, y (in the block), taken, direction, other
     * direction (0 +x, 1 -y, 2 -x, 3 +y: where the wall is). */
    static short[][] pathNodes;
    /** Doors of each block type, 7 shorts: x, y (in the block), side, target block (-1 none),
     * width, height, the one block it applies to (-1 all). */
    static short[][] doorTable;
    /** Target block of the door last touched (Unit.checkDoorAt), -1 none; enterDoor goes there. */
    static int doorTarget = -1;
    /** Portals of each block type, 9 shorts: x, y, side, exit block, exit portal, enabled,
     * width, height, reach. */
    static short[][] portalTable;
    /** Script areas of each block type, 4 shorts: x, y (in the block), width, height. */
    static short[][] scriptAreas;
    /** Slope segments of each block type, 5 shorts: x, y (in the block), width, height, linked
     * segment. */
    static short[][] slopeTables;
    /** Stunt landing zones by group, 5 shorts: x, y, width, height, bonus bit. */
    static short[][] zones;
    /** Stunt bonuses taken, a bit per zone, per level index. */
    static final int[] collectedFlags = new int[32];
    /** Level of the unit types 32 to 39. */
    static int[] typeLevels;
    /**
     * Weapon stats of weapons 0-10 (weaponStat reads weaponTable[w][i]): 0 range px, 1 shots or
     * blast power, 2 accuracy, 3 damage, 4 ms between shots, 5 reload ms, 6 clips held, 7 rounds
     * a clip, 8 miss roll.
     */
    static int[][] weaponTable;
    /** Width of a traffic lane in pixels. */
    static int cellSize;
    /** 1.0 of the direction table Unit.DIR_OFFSETS and of MathUtil.sin/cos. */
    static int trigScale;
    /** trigScale under the name Unit divides directions by; set with it at level load. */
    static int directionScale;
    /**
     * The speed unit, under the names Unit divides speeds by: a unit at speed s (Unit.speed)
     * has a velocity of direction * (s / SPEED_UNIT) and goes about 3/2 * s / SPEED_UNIT pixels a
     * second (Unit.applyMovement steps by 3/2 of it); Unit turns velocities back into speeds with
     * it. Traffic turns at 800 to 1000 (25 to 30 pixels a second) and runs straight at 2050 (60),
     * racers turn at up to 1800 (55) and run at their top speed (3300, 100), a car that flees or
     * chases goes at 2050; people walk at walkSpeed. The player's car (timeScale) goes by
     * the same unit, as crashes trade speeds between it and other cars. At 48 an AI car's turn (a
     * step each 133 ms, four to a corner) fits into a junction, at 32 a racer's does not.
     */
    static final int SPEED_UNIT = 48;
    /**
     * Four names for the same number. They are not final, so changing one leaves the others at
     * SPEED_UNIT.
     */
    static int speedDivisor = SPEED_UNIT, speedScale = SPEED_UNIT, tickRate = SPEED_UNIT,
            timeScale = SPEED_UNIT;
    /** Level tables under the names Unit reads them by; set at level load. */
    static byte[][] scripts, animScripts, battlePoints;
    static short[] dirVectors;
    static short[][] spawnTable;
    /** Number of the map loaded. */
    static int mapId;
    /** Set by Unit while the tile a thrown weapon lands on is a wall face. */
    static boolean specialTile;
    /** Spawn data handed to Unit.allocate: 0 kind, 2 and 3 x and y, 4 image, 5 animation, 6 and
     * 7 altitude, 8 flags, 10 altitude, 11 speed2, 12 route. */
    static final int[] spawnParams = new int[13];
    /** The tile polygon (four corners x, y) and its edges, for the separating-axis tests. */
    static final int[] tilePolygon = new int[8];
    static final int[] tileEdges = new int[8];
    /** tilePolygon and tileEdges under the names Unit reads. */
    static final int[] quad = tilePolygon, quadEdges = tileEdges;
    /** Shake offset of the view in pixels, applied while useCameraOffset is set. */
    static int cx;
    static int cy;

    /** Attribute byte of a tile (height in bits 0-4, 0x40 roof or bridge), -1 off the map. */
    static int tileAttribute(int layer, int index) {
        if (layer < 0 || layer >= TileMap.attrs.length || index < 0
                || index >= TileMap.attrs[layer].length) {
            return -1;
        }
        // & 0xff turns the byte into 0-255, so only an index off the map gives -1.
        return TileMap.attrs[layer][index] & 0xff;
    }

    static int tileAt(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int tileInfo(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int tileProp(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int tileValue(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int tileFlags(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int getTileFlags(int layer, int index) {
        return tileAttribute(layer, index);
    }

    /**
     * Attribute of map tile `index` of a block of type `type` (Unit's blocked-span scan): the map
     * holds the tiles of every block already, so the type adds nothing.
     */
    static int getTileInfo(int type, int index) {
        // type is not used; layer 0 is read.
        return tileAttribute(0, index);
    }

    static int tileAltitude(int layer, int index) {
        return tileAttribute(layer, index);
    }

    static int cellFlags(int layer, int index) {
        return tileAttribute(layer, index);
    }

    /** Kind of ground under pixel (px, py): 0 road (also off the map), 1 pavement, 2 grass,
     * 3 water, 4 roof, 5 wall, 6 low wall, 7 stairs. */
    static int tileKindAt(int layer, int px, int py) {
        int index = TileMap.tileIndexAt(layer, px, py);
        // An index off the map counts as road (0).
        return index < 0 ? 0 : TileMap.kinds[layer][index];
    }

    static int cellType(int layer, int px, int py) {
        return tileKindAt(layer, px, py);
    }

    static int cellTypeAt(int layer, int px, int py) {
        return tileKindAt(layer, px, py);
    }

    static int tileIndexAt(int layer, int px, int py) {
        return tileKindAt(layer, px, py);
    }

    /**
     * True when a unit at altitude alt may not stand on pixel (px, py): off the map, or the tile's
     * height differs from alt by step or more (2 on foot, 3 for cars). A roof or bridge tile
     * (0x40) is open to units below its height.
     */
    static boolean isBlocked(int layer, int px, int py, int alt, int step) {
        int attr = tileAttribute(layer, TileMap.tileIndexAt(layer, px, py));
        if (attr < 0) {
            return true;
        }
        // A bridge of height 4 is open to a unit at altitude 0. The same unit at altitude 4 goes
        // on to the height test.
        if ((attr & 0x40) != 0 && alt < (attr & 0x1f)) {
            return false;
        }
        // Example: at altitude 2 with step 2, a tile of height 3 is open and one of height 4 is
        // blocked.
        return MathUtil.abs((attr & 0x1f) - alt) >= step;
    }

    /**
     * isBlocked for a unit whose own tile has attribute here: a roof or bridge tile is open to it
     * unless it stands on top of a roof or bridge itself.
     */
    static boolean isBlockedFacing(int layer, int px, int py, int alt, int step, int here) {
        int attr = tileAttribute(layer, TileMap.tileIndexAt(layer, px, py));
        if (attr < 0) {
            return true;
        }
        // onTop: the unit's own tile is a roof or bridge, and it stands at or above that tile's
        // height.
        boolean onTop = (here & 0x40) != 0 && alt >= (here & 0x1f);
        if ((attr & 0x40) != 0 && !onTop) {
            return false;
        }
        return MathUtil.abs((attr & 0x1f) - alt) >= step;
    }

    /** Tiles under a pixel rectangle, kept on the map: out = first column, first row, columns,
     * rows. */
    static void tileRange(int left, int top, int right, int bottom, int[] out) {
        int lastColumn = TileMap.tileStride() - 1;
        int lastRow = TileMap.tileRows() - 1;
        int c0 = clampTile(left / TileMap.layers[0][0], lastColumn);
        int r0 = clampTile(top / TileMap.layers[0][1], lastRow);
        int c1 = clampTile(right / TileMap.layers[0][0], lastColumn);
        int r1 = clampTile(bottom / TileMap.layers[0][1], lastRow);
        out[0] = c0;
        out[1] = r0;
        // Both ends are clamped before the count, so a rectangle wholly off the map still gives
        // one column and one row, at the nearest edge.
        out[2] = c1 - c0 + 1;
        out[3] = r1 - r0 + 1;
    }

    private static int clampTile(int value, int last) {
        return value < 0 ? 0 : value > last ? last : value;
    }

    /**
     * Takes the player through the door last touched (doorTarget) when he is the unit at
     * fixed-point (fx, fy): he comes out of the door of the target block, one tile in front of
     * it (a car Unit.checkDoorAt has already turned round). The caller repaints the map
     * (World.rebuild).
     */
    static void enterDoor(int fx, int fy) {
        int target = doorTarget;
        // Cleared first, so a door is used once whatever happens below.
        doorTarget = -1;
        // Only the player goes through, and only within 16 pixels of the point given.
        if (target < 0 || target >= TileMap.tileCount || player == null
                || MathUtil.abs(MathUtil.fromFixed(player.posX - fx)) > 16
                || MathUtil.abs(MathUtil.fromFixed(player.posY - fy)) > 16) {
            return;
        }
        short[] doors = doorTable[TileMap.blocks[target] & 0x1f];
        // Entries are 7 shorts; the first entry that applies to the target block wins.
        for (int e = 0; doors != null && e + 7 <= doors.length; e += 7) {
            if (doors[e + 6] == -1 || doors[e + 6] == target) {
                // The door is entered facing its side; the way out is the opposite side.
                int out = doors[e + 2] + 2 & 3;
                // Starts at the door's centre in the target block.
                int x = TileMap.columnOf(target) + doors[e] + doors[e + 4] / 2;
                int y = TileMap.rowOf(target) + doors[e + 1] + doors[e + 5] / 2;
                // Then it moves half the door's size plus 16 pixels further to the way-out side:
                // out 0 is +x, 2 is -x, 3 is +y and 1 is -y.
                x += (out == 0 ? 1 : out == 2 ? -1 : 0) * (doors[e + 4] / 2 + 16);
                y += (out == 3 ? 1 : out == 1 ? -1 : 0) * (doors[e + 5] / 2 + 16);
                player.posX = MathUtil.toFixed(x);
                player.posY = MathUtil.toFixed(y);
                return;
            }
        }
    }

    /** True when the map has interiors (World.rooms). */
    static boolean hasRooms() {
        for (int i = 0; World.rooms != null && i < World.rooms.length; i++) {
            if (World.rooms[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the player can walk straight to the unit: no tile on the way rises more than one
     * level above his altitude (roofs and bridges above him do not count) and the way stays on
     * the map.
     */
    static boolean canReach(Unit target) {
        if (target == null || player == null) {
            return false;
        }
        int x0 = MathUtil.fromFixed(player.posX);
        int y0 = MathUtil.fromFixed(player.posY);
        int dx = MathUtil.fromFixed(target.posX) - x0;
        int dy = MathUtil.fromFixed(target.posY) - y0;
        // One check every 8 pixels along the longer axis. A target under 8 pixels away needs no
        // check and is reachable.
        int steps = (MathUtil.abs(dx) > MathUtil.abs(dy) ? MathUtil.abs(dx) : MathUtil.abs(dy)) / 8;
        // Example: a target 40 pixels away checks 5 points, the last at the target itself.
        for (int i = 1; i <= steps; i++) {
            int attr = tileAttribute(0, TileMap.tileIndexAt(0, x0 + dx * i / steps,
                    y0 + dy * i / steps));
            if (attr < 0) {
                return false;
            }
            int height = attr & 0x1f;
            // A tile counts only when it is not a roof or bridge above him. A rise of 2 or more
            // then blocks the way.
            if (((attr & 0x40) == 0 || player.altitude >= height) && height - player.altitude > 1) {
                return false;
            }
        }
        return true;
    }

    /** Fixed-point position of sidewalk node slot of a block (the negative route and script
     * entries name one by their negated block and slot). */
    static int nodeX(int block, int slot) {
        return MathUtil.toFixed(TileMap.columnOf(block) + nodeOffset(block, slot, 0));
    }

    static int nodeY(int block, int slot) {
        return MathUtil.toFixed(TileMap.rowOf(block) + nodeOffset(block, slot, 1));
    }

    private static int nodeOffset(int block, int slot, int axis) {
        short[] n = tileNodes[TileMap.blocks[block] & 0x1f];
        // A block type without nodes, or a slot past its end, gives an offset of 0.
        return n == null || slot * 5 + axis >= n.length ? 0 : n[slot * 5 + axis];
    }

    static int pointX(int block, int slot) {
        return nodeX(block, slot);
    }

    static int pointY(int block, int slot) {
        return nodeY(block, slot);
    }

    static int offsetToWorldX(int block, int slot) {
        return nodeX(block, slot);
    }

    static int offsetToWorldY(int block, int slot) {
        return nodeY(block, slot);
    }

    // Sprite sets and frame data (Sprite, DrawContext). DrawContext.loadAll() fills
    // drawContexts from /sprites.txt; the level load must call it before spawning units. The
    // lookups below give points of a frame relative to its hotspot, unflipped, in new arrays
    // (callers change them): frame = a frame id of the set, e.g. ctx.getFrame(anim, aframe).

    /** Sprite sets by id: walker poses 14-21, cars 22/25/26, props 29-46, effects 47/55/61/62/70. */
    static final DrawContext[] drawContexts = new DrawContext[DrawContext.MAX_SETS];
    /** drawContexts under the names Unit reads it by: one table of sprite sets. */
    static final DrawContext[] animations = drawContexts, images = drawContexts,
            spriteSets = drawContexts, frameSets = drawContexts, spriteData = drawContexts,
            sprites = drawContexts;

    /** The sprite set with this id, or null when there is none. */
    private static DrawContext spriteSet(int id) {
        return id >= 0 && id < drawContexts.length ? drawContexts[id] : null;
    }

    /**
     * Points of a frame, null when there is none: [4..11] its corners clockwise from top-left
     * (guide points 4-7), [12..15] two attachment points beside its long sides, [16..19] the
     * middles of its left and right edges (hint points).
     */
    static int[] frameOffsets(int set, int frame) {
        DrawContext c = spriteSet(set);
        return c == null ? null : c.points(frame);
    }

    static int[] attachmentOffsets(int set, int frame) {
        return frameOffsets(set, frame);
    }

    static int[] getBoundingBox(int set, int frame) {
        return frameOffsets(set, frame);
    }

    /** A frame's corners as x, y pairs from bottom-left, clockwise; null when there is none. */
    static int[] getHotspots(int set, int frame) {
        DrawContext c = spriteSet(set);
        return c == null ? null : c.hotspots(frame);
    }

    /**
     * Two places to step out of a car: {x1, y1, x2, y2}, 10 pixels beyond the long sides of the
     * frame. Null when there is no frame.
     */
    static int[] exitPoints(int set, int frame) {
        DrawContext c = spriteSet(set);
        return c == null ? null : c.beside(frame, 10);
    }

    /** Where a frame touches the ground: {x, y}. Null when there is no frame. */
    static int[] footPoint(int set, int frame) {
        DrawContext c = spriteSet(set);
        return c == null ? null : c.footPoint(frame);
    }

    /** Lights of a prop: x, y pairs from index 4 on, at the corners of frame `frame`; never null. */
    static int[] anchorPoints(int set, int frame) {
        int[] points = frameOffsets(set, frame);
        // Only the box and the corners (12 numbers) are copied. With no frame the result is 4
        // zeros.
        int[] lights = new int[points == null ? 4 : 12];
        if (points != null) {
            System.arraycopy(points, 0, lights, 0, 12);
        }
        return lights;
    }

    // ==== Game services: spawning, items, weapons, effects, alarm, objectives, scripts, events,
    // ==== sound and vibration. Per frame the game calls updateEffects() once,
    // ==== and drawEffects(g) after the units are drawn.

    /** Scratch spawn record for spawnUnit (layout of Game.spawnParams, see Unit.initFromArray). */
    private static final int[] svcRecord = new int[13];
    /**
     * One generator shared by looks, particles, shots and flames.
     */
    private static final java.util.Random svcRnd = new java.util.Random();
    /** Units the game keeps an eye on (mission items, scripted characters). */
    private static final Unit[] svcTracked = new Unit[8];
    /**
     * Next slot to overwrite when all eight tracked slots hold live units.
     */
    private static int svcTrackNext;
    private static int svcScore;
    /**
     * Counts down in updateEffects. The message clears at 0, and startObjective waits until then.
     */
    private static int svcMessageTimer;
    /** Milliseconds left before the stage ends after its objective was met (svcEndWin) or failed. */
    private static int svcEndTimer;
    private static boolean svcEndWin;
    /** Game events waiting for the next updateEffects: kind << 8 | arg. */
    private static final int[] svcEvents = new int[4];
    /**
     * postEvent drops any event beyond svcEvents.length in one frame.
     */
    private static int svcEventCount;
    private static int svcTraceColor;
    /**
     * svcSoundUntil is when the current sound ends; svcSoundPriority is its priority, which the
     * next sound is compared with.
     */
    private static long svcSoundUntil;
    private static int svcSoundPriority = -1;
    /**
     * Set after the first failed tone; from then on no tone is tried.
     */
    private static boolean svcSoundBroken;
    /** The MIDlet, for vibration: set when MicroEmulator constructs Game. */
    private static Game svcMidlet;

    {
        // An instance initializer: it runs for every Game constructed, so svcMidlet is the latest
        // one.
        svcMidlet = this;
    }

    // Effect pool. Positions are fixed-point world coordinates; velocities are pixels a second.
    private static final int SVC_FX = 48;
    /**
     * Negative, so these never clash with the effect kinds (1 to 320) passed to spawnEffect.
     */
    private static final int SVC_PARTICLE = -2;
    private static final int SVC_SPRITE = -3;
    private static final int SVC_STAIN = -4;
    private static final int[] svcFxType = new int[SVC_FX];
    private static final int[] svcFxX = new int[SVC_FX];
    private static final int[] svcFxY = new int[SVC_FX];
    private static final int[] svcFxVX = new int[SVC_FX];
    private static final int[] svcFxVY = new int[SVC_FX];
    private static final int[] svcFxZ = new int[SVC_FX];
    private static final int[] svcFxVZ = new int[SVC_FX];
    private static final int[] svcFxAge = new int[SVC_FX];
    private static final int[] svcFxLife = new int[SVC_FX];
    private static final int[] svcFxArg = new int[SVC_FX];
    private static final int[] svcFxArg2 = new int[SVC_FX];
    /**
     * The effect follows its owner and ends once the owner is no longer a wreck.
     */
    private static final Unit[] svcFxOwner = new Unit[SVC_FX];
    private static final DrawContext[] svcFxCtx = new DrawContext[SVC_FX];
    /**
     * Next slot to reuse when every slot is busy; it wraps round at SVC_FX.
     */
    private static int svcFxNext;

    // MIDI notes and lengths (ms) of the sounds: 0 jingle (death, arrest, mission), 1 explosion,
    // 2 bonus or yelp, 3 a person confronts the hero, 4 engine, 5 door, 14 pickup. Other ids get a
    // note from their number.
    private static final byte[] SVC_SOUND_NOTE = {72, 36, 84, 55, 60, 62, 64, 65, 67, 69, 71, 48, 50, 52, 88, 40};
    /**
     * One length per entry of SVC_SOUND_NOTE; both tables have 16 entries.
     */
    private static final short[] SVC_SOUND_MS = {600, 400, 250, 120, 100, 100, 100, 100, 100, 100, 100, 150, 150, 150, 120, 300};
    // Shot sound of weapons 0 (fists) to 10.
    private static final byte[] SVC_WEAPON_NOTE = {45, 70, 66, 64, 58, 62, 60, 56, 40, 42, 76};
    // 16 directions of 22.5 degrees, x and y times 64 (direction 0 is +x, 4 is up).
    private static final byte[] SVC_DIR = {64, 0, 59, -24, 45, -45, 24, -59, 0, -64, -24, -59, -45, -45, -59, -24,
            -64, 0, -59, 24, -45, 45, -24, 59, 0, 64, 24, 59, 45, 45, 59, 24};

    // ---- spawning

    /**
     * Spawns a unit from a map spawn record (Game.tileFlags) at pixel (x, y). kind is the unit kind
     * (1 hero, 2/3 car, 4 person, 5 prop, 7 pickup). param is the facing of a car (0-15) or of the
     * hero (0-3), or the amount of a pickup; a person takes his record's heading. arg is the model
     * of a car (0 police), 1 for a police officer, the image of a prop (0 a stunt ramp), or the item
     * of a pickup.
     */
    static Unit spawnUnit(int x, int y, int kind, int param, int arg) {
        // svcAllocate takes pixels. For a pickup, arg is the item and param the amount.
        Unit u = svcAllocate(x, y, kind, param, arg);
        if (kind == 4) {
            svcDress(u, x, y, arg == 1, true, -1);
            // He faces the way his record's heading (0-15) points (Unit.checkTileTriggers passes
            // 2 for every record): setDir keeps a quarter of it.
            u.setDir((byte) svcRecordField(x, y, kind, 3));
            // A passer-by may be drawn into a chat (Unit.tryStartChat), as a driver who left
            // his car may (Unit.summonHelper).
            u.canCounter = true;
            // arg 2 and up: a gunman (soldier, guard) armed with weapon arg - 1.
            if (arg >= 2) {
                u.state[3] = (byte) (arg - 1);
            }
            // The record's route is the person's script (a row of Game.scripts), -1 none.
            assignScript(u, svcRecordField(x, y, kind, 5));
        }
        if (kind == 1) {
            // The hero faces one of 4 ways.
            u.state[1] = (byte) (param & 3);
        }
        if (kind == 2 || kind == 3) {
            svcPlaceCar(u, x, y, kind);
        }
        return u;
    }

    /**
     * A car from a map record (Unit.checkTileTriggers passes neither the record's heading nor its
     * route): it takes the record's heading; with a driver it follows the record's route (Unit.
     * reinit sets a routed car up; on the race route it races, action 14), or else it joins the
     * traffic: its target is the road node ahead (Unit.setTarget), and Unit.updateAI drives it
     * there and on through the road network.
     */
    private static void svcPlaceCar(Unit u, int x, int y, int kind) {
        int heading = svcRecordField(x, y, kind, 3);
        // -1 means the map has no record of this car here, and the car keeps the facing it was
        // built with.
        if (heading < 0) {
            return;
        }
        u.setHeading(heading & 0xf);
        int route = svcRecordField(x, y, kind, 5);
        // A parked car (kind 2) takes only the heading.
        if (kind != 3) {
            return;
        }
        if (raceMode && route != raceRoute && !svcObjectiveRecord(x, y)) {
            // No other AI car (but an objective's) while a race runs: the unit is ready at once
            // (Unit.isReady), so Unit.checkTileTriggers puts it back and tries its record later.
            u.stuckCount = 1;
            u.speed2 = 3;
            return;
        }
        if (route >= 0 && routes != null && route < routes.length) {
            // The top health from before reinit becomes both the current and the top health after
            // it.
            short health = u.stats[1];
            u.reinit((byte) 3, x, y, u.state[14], u.flags, u.stats[7], u.stats[6], 0, route);
            u.stats[0] = u.stats[1] = health;
            if (route == raceRoute) {
                u.setAction((byte) 14, null);
                // A racer stays in the game far from the hero until it finishes, and as a mission
                // car (flag 0x800) it pushes on in a race instead of braking for what is ahead
                // (Unit.updateAI) and keeps its driver in a crash (Unit.advanceVehicle).
                u.flags |= 0x800;
                trackUnit(u);
            }
            return;
        }
        int block = TileMap.cellIndexAt(u.posX, u.posY);
        int[] n = nodes == null ? null : nodes[block];
        if (n == null) {
            return;
        }
        // Node records are 7 ints. best starts at the first record, and the loop compares the rest
        // with it.
        int best = 0;
        for (int i = 7; i + 6 < n.length; i += 7) {
            if (Unit.approxLength(n[i] - x, n[i + 1] - y) < Unit.approxLength(n[best] - x, n[best + 1] - y)) {
                best = i;
            }
        }
        // Quarters and sides: 0 east, 1 north, 2 west, 3 south. The car heads for the node ahead
        // of it, the nearest one or, behind the car, that one's neighbour the way the car faces.
        int q = (u.state[1] + 2 & 0xf) >> 2;
        // Dot product of the node's offset with the facing; below 0 the node is behind the car.
        int ahead = (n[best] - x) * (q == 0 ? 1 : q == 2 ? -1 : 0)
                + (n[best + 1] - y) * (q == 3 ? 1 : q == 1 ? -1 : 0);
        int node = best / 7;
        // -1 from neighbourIndex keeps the nearest node.
        int link = ahead < 0 ? Unit.neighbourIndex(block, node, q) : -1;
        if (link != -1) {
            block = link >> 8;
            node = link & 0xff;
        }
        // It drives on along its facing into the lane of the node's arm it comes in by, as
        // Unit.updateAI then drives from node to node.
        u.state[15] = (byte) (q * 4);
        // A car going east comes in by the west arm: q ^ 2 turns a quarter into the opposite one.
        u.setTarget(block, node, q ^ 2, 1);
    }

    /** Builds a unit of kind at pixel (x, y) through Unit.allocate (record as Game.spawnParams). */
    private static Unit svcAllocate(int x, int y, int kind, int param, int arg) {
        // Masking 0xe0 off leaves the height bits 0-4 of an on-map tile's attribute.
        int alt = Game.tileAltitude(0, TileMap.tileAt(0, x, y)) & ~0xe0;
        // svcRecord is shared scratch, zeroed here; Unit.allocate reads it before the next spawn
        // uses it.
        int[] r = svcRecord;
        for (int i = 0; i < r.length; i++) {
            r[i] = 0;
        }
        r[0] = kind;
        r[2] = x;
        r[3] = y;
        // Pickups all use image 0 (29 in Game.images); their item is ammoCount.
        r[4] = kind == 7 ? 0 : arg;
        r[5] = 0;
        // Cars take their facing in field 6; everything else takes the altitude.
        r[6] = (kind == 2 || kind == 3) ? param : alt;
        r[7] = alt;
        // Prop 0 is a stunt ramp (flag 0x100), whose box is its ramp (Unit.updateBounds); any
        // other prop blocks walkers and cars with its whole frame (flag 0x80, Unit.drawSprite; of
        // the other box flags, 0x20 also marks a cop, and Unit.accelerate and updateIdleAI clear
        // 0x10 and 0x40).
        r[8] = kind != 5 ? 0 : arg == 0 ? 0x100 : 0x80;
        r[10] = alt;
        // -1 keeps props in the main list, and no route group.
        r[11] = -1;
        r[12] = -1;
        int group = kind == 5 ? svcRecordField(x, y, kind, 5) : -1;
        if (group >= 0) {
            // A prop of a group (its record's route; 5 traffic lights, Unit.drawEntity) stands in
            // the table of its map cell and shows the still frame its record's heading names.
            r[5] = -1;
            r[6] = svcRecordField(x, y, kind, 3);
            r[11] = group;
        }
        Unit u = Unit.allocate(r);
        if (kind == 7) {
            u.ammoCount = (short) arg;
            // An amount of 0 or less counts as 1.
            u.stats[9] = (short) (param > 0 ? param : 1);
        }
        return u;
    }

    /**
     * Gives a person its look (Unit.reinit): cops look 31 (police flag 0x20); others a random
     * look from 2 to 26 when anyLook is set (looks 0, 1 and 27 are key characters), else look 2.
     */
    private static void svcDress(Unit u, int x, int y, boolean cop, boolean anyLook, int group) {
        // nextInt(25) is 0 to 24, so the looks run from 2 to 26.
        int look = cop ? 31 : anyLook ? 2 + svcRnd.nextInt(25) : 2;
        // Top speed walkSpeed, gained in two steps of the idle walk.
        u.reinit((byte) 4, x, y, look, 0, walkSpeed, walkSpeed / 2, 40, group);
        // His courage, which reinit leaves to initAnimation for every kind but a person's.
        u.ammo = MathUtil.randomRange(0, 100);
        // A cop carries a pistol (weapon 1), which he shoots with as a soldier (Unit.tickDecide,
        // wanted level above 3) and drops when he dies; anyone else carries cash (item 11,
        // Unit.spawnChildUnit), which he drops when he is robbed or killed.
        u.state[3] = (byte) (cop ? 1 : 0);
        u.state[8] = (byte) (cop ? -1 : 11);
        // Its AI runs from now on (Unit.updateBehavior), starting on the nearest sidewalk node.
        u.canAttack2 = true;
        u.setAction((byte) 0, null);
    }

    /** A person (cop when cop is set) at fixed-point (x, y), for example a driver leaving a car. */
    static Unit spawnUnit(int x, int y, boolean cop, boolean anyLook, int group) {
        return spawnGroundUnit(x, y, cop, anyLook, group);
    }

    static Unit spawnUnit(int x, int y, boolean cop, int group) {
        return spawnGroundUnit(x, y, cop, true, group);
    }

    /** A person on foot at fixed-point (x, y) in route group group (-1 none). */
    static Unit spawnGroundUnit(int x, int y, boolean cop, boolean anyLook, int group) {
        // Fixed point comes in; svcAllocate and svcDress take pixels.
        int px = MathUtil.fromFixed(x);
        int py = MathUtil.fromFixed(y);
        Unit u = svcAllocate(px, py, 4, 0, 0);
        svcDress(u, px, py, cop, anyLook, group);
        return u;
    }

    /** Look 40 (Unit.applyType): the hero's companion, who follows him. */
    static void prepareUnit(Unit u) {
        Game.companion = u;
        u.setAction((byte) 3, Game.hero);
    }

    /** Look 41 (Unit.applyType): a runner carrying cash, who takes off from the hero at once. */
    static void launchUnit(Unit u) {
        // With no hero, the runner flees from his own spot.
        u.targetX = Game.hero != null ? Game.hero.posX : u.posX;
        u.targetY = Game.hero != null ? Game.hero.posY : u.posY;
        u.setAction((byte) 7, null);
        trackUnit(u);
    }

    /** Takes a unit out of the game (never the hero or the controlled unit). */
    static void removeUnit(Unit u) {
        if (u == null || u == Game.hero || u == Game.player) {
            return;
        }
        // Untracked and dropped by Game before the release, so Game holds no reference to it
        // afterwards.
        svcUntrack(u);
        Game.clearSlot(u);
        if (u == Game.companion) {
            Game.companion = null;
        }
        u.release();
    }

    /** The pickup u was collected: its map record (Game.tileFlagsMap) is marked 2, taken for good. */
    static void detachUnit(Unit u) {
        onItemTaken(u);
    }

    static void onItemTaken(Unit u) {
        // armor5 -1 means not from a map record, or already marked, so a second call for the same
        // unit does nothing.
        if (u.armor5 < 0 || Game.tileFlagsMap == null) {
            return;
        }
        // Same cell as Unit.removeFromGrid. It resets only a mark of 1, so 2 stays.
        int column = MathUtil.toPixels(u.posX) / (TileMap.cellWidth(0) * 16);
        int row = MathUtil.toPixels(u.posY) / (TileMap.cellHeight(0) * 16);
        int cell = row * TileMap.columns + column;
        // Field 7 of record armor5 is its mark.
        int slot = u.armor5 * 8 + 7;
        if (cell >= 0 && cell < Game.tileFlagsMap.length && Game.tileFlagsMap[cell] != null
                && slot < Game.tileFlagsMap[cell].length) {
            Game.tileFlagsMap[cell][slot] = 2;
        }
        u.armor5 = -1;
    }

    /**
     * Spawns the pickups of the cells around the hero (Unit.activeIds) whose record
     * (Game.tileFlagsMap) is free (mark 0) and nearer than the spawn radius: a unit of kind 7 with
     * the record's image and animation, item (ammoCount), amount (stats[9]) and record number
     * (armor5); the mark becomes 1 while it is out.
     */
    static void spawnPickups() {
        // Nothing spawns while no level is in play (activeMenu null).
        if (Game.tileFlagsMap == null || Game.hero == null || Game.activeMenu == null) {
            return;
        }
        for (int i = 0; i < Unit.activeIds.length; i++) {
            int cell = Unit.activeIds[i];
            short[] r = cell >= 0 && cell < Game.tileFlagsMap.length ? Game.tileFlagsMap[cell] : null;
            // Records are 8 shorts; a partial record at the end is never read.
            for (int k = 0; r != null && k + 7 < r.length; k += 8) {
                // Only mark 0 spawns (1 is out, 2 taken), and only nearer than
                // TileMap.maxDistance.
                if (r[k + 7] != 0 || Unit.approxLength(r[k] - MathUtil.toPixels(Game.hero.posX),
                        r[k + 1] - MathUtil.toPixels(Game.hero.posY)) >= TileMap.maxDistance) {
                    continue;
                }
                int[] p = svcRecord;
                for (int j = 0; j < p.length; j++) {
                    p[j] = 0;
                }
                p[0] = 7;
                p[2] = r[k];
                p[3] = r[k + 1];
                p[4] = r[k + 4];
                p[5] = r[k + 5];
                // Fields 6, 7 and 10 all get the record's altitude.
                p[6] = r[k + 6];
                p[7] = r[k + 6];
                p[10] = r[k + 6];
                p[12] = -1;
                Unit u = Unit.allocate(p);
                u.ammoCount = r[k + 2];
                u.stats[9] = r[k + 3];
                u.armor5 = k / 8;
                // Marked out at once, so the next frame does not spawn it again.
                r[k + 7] = 1;
            }
        }
    }

    /** The first unit of the given kind (-1 any) whose carryId is id. */
    static Unit findUnit(int kind, int id) {
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            // Kind 0 units are skipped even when kind is -1.
            if (u.carryId == id && (kind < 0 || u.state[0] == kind) && u.state[0] != 0) {
                return u;
            }
        }
        return null;
    }

    /** After each frame of the hero's climb or jump: the camera and his sprite follow him. */
    static void afterUnitReset() {
        Unit h = Game.hero;
        int x = MathUtil.fromFixed(h.posX);
        int y = MathUtil.fromFixed(h.posY);
        Game.focusCamera(x, y, 0, 0);
        if (h.sprite != null) {
            // The sprite is placed in screen pixels, relative to the view as it is now.
            h.sprite.setPosition(x - Game.cameraX, y - Game.cameraY);
        }
    }

    /** The hero walked to pixel (x, y) in direction (dx, dy): the camera leads that way. */
    static void unitMoved(int x, int y, int dx, int dy) {
        Game.focusCamera(x, y, dx, dy);
    }

    static void onUnitMoved(int x, int y, int dx, int dy) {
        unitMoved(x, y, dx, dy);
    }

    // ---- tracking and trace

    static void trackUnit(Unit u) {
        // svcIsListed runs first, so a unit is never in two slots.
        if (u == null || svcIsListed(u)) {
            return;
        }
        for (int i = 0; i < svcTracked.length; i++) {
            Unit t = svcTracked[i];
            // A slot is free when it is empty or holds a released unit (stats[0] -1) or a kind 0
            // unit.
            if (t == null || t.stats[0] == -1 || t.state[0] == 0) {
                svcTracked[i] = u;
                return;
            }
        }
        // With all 8 slots live, slots are overwritten in turn.
        svcTracked[svcTrackNext] = u;
        svcTrackNext = (svcTrackNext + 1) % svcTracked.length;
    }

    private static boolean svcIsListed(Unit u) {
        for (int i = 0; i < svcTracked.length; i++) {
            if (svcTracked[i] == u) {
                // a released unit (stats[0] -1) drops out
                if (u.stats[0] == -1) {
                    svcTracked[i] = null;
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private static void svcUntrack(Unit u) {
        for (int i = 0; i < svcTracked.length; i++) {
            if (svcTracked[i] == u) {
                svcTracked[i] = null;
            }
        }
    }

    /**
     * True for a unit the game follows: a tracked one, the objective's units, or one on screen.
     * Untracked units leave stares, chats and their leash, and despawn when far.
     */
    static boolean isTracked(Unit u) {
        if (u == null || u.state[0] == 0) {
            return false;
        }
        // svcIsListed may drop a released unit from the table as it checks.
        return svcIsListed(u) || u == Game.objectiveUnit || Game.isOnScreen(u.posX, u.posY);
    }

    /** Debug trace (Game.tracing): keeps the colour, each traced unit gets a box drawn over it. */
    static void beginTrace() {
        if (MathUtil.graphics != null) {
            svcTraceColor = MathUtil.graphics.getColor();
        }
    }

    static void traceUnit(Unit u) {
        Graphics g = MathUtil.graphics;
        if (g == null) {
            return;
        }
        int sx = MathUtil.fromFixed(u.posX) - Game.cameraX;
        int sy = MathUtil.fromFixed(u.posY) - Game.cameraY;
        // Cars yellow, cops blue, other people green.
        g.setColor(u.state[0] != 4 ? 0xffff00 : (u.flags & 0x20) != 0 ? 0x3060ff : 0x30ff30);
        g.drawRect(sx - 8, sy - 8, 16, 16);
        if (u.target != null) {
            g.drawLine(sx, sy, MathUtil.fromFixed(u.target.posX) - Game.cameraX,
                    MathUtil.fromFixed(u.target.posY) - Game.cameraY);
        }
        // The colour is put back, so drawing after the trace is not affected.
        g.setColor(svcTraceColor);
    }

    // ---- items

    /** The player takes a pickup: item (Unit.ammoCount), amount (stats[9]), mission flag 0x800. */
    static void collectItem(int item, int amount, boolean tracked) {
        svcTakeItem(item, amount, tracked);
        playSound(14, 1, false);
    }

    /** Same as collectItem; its caller plays the pickup sound (14) itself. */
    static void takeItem(int item, int amount, boolean tracked) {
        svcTakeItem(item, amount, tracked);
    }

    /**
     * Items 0-9 are weapons 1-10 with amount clips, 10 armour (Game.itemLimit of them), 11 cash,
     * 12 health. A mission item (flag 0x800) is carried and meets the objective, except objective 8,
     * which Unit fails when its unit is taken.
     */
    private static void svcTakeItem(int item, int amount, boolean tracked) {
        if (amount <= 0) {
            // An amount of 0 or less counts as 1.
            amount = 1;
        }
        // Health goes to the unit under control, which is the car while he drives.
        Unit p = Game.player != null ? Game.player : Game.hero;
        if (item >= 0 && item <= 9) {
            int w = item + 1;
            // Several weapons can share one slot of ammoSlots (see drawHud).
            int slot = Unit.normalizeType(w);
            int cap = weaponStat(w, 6);
            int held = Game.ammoSlots[slot];
            if (held <= 0) {
                // An empty slot gets amount clips, the one loaded full (Unit.setStat).
                Unit.setStat(w, amount);
            } else {
                // Packed as spare clips << 16 | rounds in the clip; the loaded clip stays as it is.
                int spare = (held >> 16) + amount;
                // A cap of 0 or less means no cap; otherwise spare clips stop at cap - 1. Example:
                // held 0x00010005 (1 spare, 5 loaded) plus 2 with cap 3 gives spare 3, cut to 2,
                // so the slot becomes 0x00020005.
                if (cap > 0 && spare > cap - 1) {
                    spare = cap - 1;
                }
                Game.ammoSlots[slot] = spare << 16 | held & 0xffff;
            }
            // The hero takes the weapon in hand only when he holds none.
            if (Game.hero != null && Game.hero.state[3] == 0) {
                Game.hero.state[3] = (byte) w;
            }
        } else if (item == 10) {
            // A negative value counts as 0 first. 95 armour plus one piece gives 100, not 105.
            Game.shieldPoints = Math.min(100, Math.max(0, Game.shieldPoints) + 10 * amount);
            if (Game.itemLimit > 0) {
                Game.itemLimit--;
            }
        } else if (item == 11) {
            addScore(amount);
        } else if (item == 12 && p != null) {
            // 10 health for each unit of amount, at most 100.
            p.stats[0] = (short) Math.min(100, p.stats[0] + 10 * amount);
        }
        if (tracked) {
            Game.carrying = true;
            // Objective 8 is not completed here.
            if (Game.eventType != 8) {
                completeObjective();
            }
        }
    }

    // ---- weapons

    /**
     * Weapon stat i of weapon w (Game.weaponTable): 0 range px, 1 blast size, 2 accuracy, 3 damage,
     * 4 time between shots, 5 reload time, 6 clips cap, 7 rounds a clip, 8 hit threshold.
     */
    static int weaponStat(int w, int i) {
        // Any missing table, row or stat gives 0.
        if (Game.weaponTable == null || w < 0 || w >= Game.weaponTable.length
                || Game.weaponTable[w] == null || i < 0 || i >= Game.weaponTable[w].length) {
            return 0;
        }
        return Game.weaponTable[w][i];
    }

    static int skillStat(int w, int i) {
        return weaponStat(w, i);
    }

    static int statValue(int w, int i) {
        return weaponStat(w, i);
    }

    /** After the player fires weapon w (ammo is spent by the fire cycle): the bang and the panic. */
    static void useSkill(int w) {
        // Weapon 0 and below make no sound and alert no one.
        if (w <= 0) {
            return;
        }
        playWeaponSound(w);
        Unit p = Game.player;
        if (p != null) {
            // People hear the shot within the weapon's range plus 32 pixels.
            alertNearby(p.posX, p.posY, weaponStat(w, 0) + 32);
        }
    }

    static void useWeapon(int w) {
        useSkill(w);
    }

    /** A blast of weapon 8/9 at fixed-point (x, y): damage power, size count, fired by src. */
    static void launchShot(int x, int y, int power, int count, Unit src) {
        spawnBlast(x, y, power, count, src);
    }

    /** Area damage at fixed-point (x, y): damage falls to half at the edge of size * 16 px. */
    static void spawnBlast(int x, int y, int damage, int size, Unit src) {
        // A size of 0 or less counts as 1, which is 16 pixels.
        svcDamageArea(x, y, damage, (size > 0 ? size : 1) * 16, src);
        spawnEffect(x, y, 8);
    }

    /** An explosion at fixed-point (x, y) that hurts by damage within rangeSq (px squared). */
    static void explode(int x, int y, int damage, int rangeSq, Unit src) {
        // rangeSq is squared, so its root is the radius.
        svcDamageArea(x, y, damage, (int) Math.sqrt(rangeSq), src);
        playSound(1, 5, true);
    }

    private static void svcDamageArea(int x, int y, int damage, int radius, Unit src) {
        Unit u = Unit.firstUnit;
        while (u != null) {
            // the event may release u
            Unit next = u.next;
            // the hero at the wheel is hurt through his car
            if (u != src && u != Game.driver && u.state[0] >= 1 && u.state[0] <= 4 && u.stats[0] > 0) {
                int d = Unit.approxLength(MathUtil.fromFixed(u.posX - x), MathUtil.fromFixed(u.posY - y));
                if (d <= radius) {
                    // Full damage at the centre, half at the radius: damage 100, radius 32 and
                    // distance 16 hurt 75.
                    int hurt = damage - damage * d / (2 * radius);
                    // Event 9 carries the damage in bits 8-15.
                    u.dispatchEvent(9 | (Math.min(255, hurt) & 0xff) << 8, src);
                    if (u.state[0] == 4) {
                        u.knockBackFromPoint(x, y);
                    }
                }
            }
            u = next;
        }
        // The noise reaches four times the blast's radius.
        alertNearby(x, y, radius * 4);
    }

    /** Weapon 9 thrown by src toward the offset (dx, dy): it bursts where it lands. */
    static void castTowards(int dx, int dy, Unit src) {
        playSound(1, 5, true);
        spawnBlast(src.posX + dx, src.posY + dy, weaponStat(9, 3), weaponStat(9, 1), src);
    }

    /**
     * src shoots at the player, who is at offset (dx, dy). Beyond the weapon's range it misses;
     * within it the chance falls from 100% near to 50% at the range, plus the accuracy stat.
     */
    static void fireAt(int dx, int dy, Unit src) {
        int w = src.state[3];
        Unit p = Game.player;
        playWeaponSound(w);
        int d = Unit.approxLength(MathUtil.fromFixed(dx), MathUtil.fromFixed(dy));
        int range = weaponStat(w, 0);
        // The hit chance in percent is 100 - 50 * d / range + accuracy: range 100, distance 50 and
        // accuracy 10 hit 85 times in 100. max(1, range) keeps a range of 0 from dividing by 0.
        // With no player every shot misses.
        if (p == null || d > range || svcRnd.nextInt(100) >= 100 - 50 * d / Math.max(1, range) + weaponStat(w, 2)) {
            // A miss puffs within 16 pixels of the aim point.
            spawnEffect(src.posX + dx + MathUtil.toFixed(svcRnd.nextInt(33) - 16),
                    src.posY + dy + MathUtil.toFixed(svcRnd.nextInt(33) - 16), 1);
            return;
        }
        if (p == Game.hero) {
            // Same sides as Unit.tryAttack: 0 hit from the left, 1 right, 2 above, 3 below.
            if (Math.abs(dx) > Math.abs(dy)) {
                Game.showHitDirection(dx > 0 ? 0 : 1);
            } else {
                Game.showHitDirection(dy > 0 ? 2 : 3);
            }
        }
        // The damage goes in bits 8-15, cut to 8 bits.
        p.dispatchEvent(6 | (weaponStat(w, 3) & 0xff) << 8, src);
        // The hero's death is reported here as a shot (cause 0).
        if (p == Game.hero && p.stats[0] < 1) {
            onHeroDefeated(0);
        }
    }

    /** True when attacker is hostile to the hero: a cop, armed, or after him. */
    static boolean isEnemy(Unit attacker) {
        if (attacker == null || attacker == Game.hero || attacker == Game.companion || attacker.stats[0] <= 0) {
            return false;
        }
        return attacker.target == Game.hero || attacker.target2 == Game.hero
                || (attacker.flags & 0x20) != 0 || attacker.state[3] > 0;
    }

    // ---- alarm and the wanted level

    /** A noise at fixed-point (x, y): people within r px flee it, cops there chase a wanted hero. */
    static void alertNearby(int x, int y, int r) {
        Game.alarmActive = true;
        // Each noise restarts the alarm's 10 seconds.
        Game.alertTimer = 10000;
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            if (u.state[0] != 4 || u.stats[0] <= 0 || u.dead
                    || Unit.approxLength(MathUtil.fromFixed(u.posX - x), MathUtil.fromFixed(u.posY - y)) > r) {
                continue;
            }
            if ((u.flags & 0x20) != 0) {
                // Cops give chase only while the hero is wanted; a cop already chasing (action 9)
                // keeps on.
                if (Game.rank > 0 && u.state[6] != 9) {
                    u.setAction((byte) 9, Game.hero);
                }
            } else if (u.state[6] == 0 || u.state[6] == 21 || u.state[6] == 22) {
                // flee from the point, as Unit.applyDamage does with no source
                u.targetX = x;
                u.targetY = y;
                u.setAction((byte) 7, null);
            }
        }
    }

    /** A cop who spots the wanted hero: alive, not chasing yet, on screen within 160 px. */
    static boolean checkFlagged(Unit cop) {
        Unit h = Game.hero;
        return Game.rank > 0 && h != null && cop.stats[0] > 0 && !cop.dead && cop.state[6] != 9
                && Game.isOnScreen(cop.posX, cop.posY)
                && Unit.approxLength(MathUtil.fromFixed(cop.posX - h.posX), MathUtil.fromFixed(cop.posY - h.posY)) <= 160;
    }

    static void clearAlarm() {
        Game.alarmActive = false;
        Game.alertTimer = -1;
    }

    // ---- score and kills

    static void addScore(int points) {
        svcScore += points;
    }

    /** The score so far (cash, bonuses, kills, missions). */
    static int score() {
        return svcScore;
    }

    /** A kill by the player pays: 0 on foot and 1 run over 10 points, 2 a cop 50. */
    static void reportKill(int kind) {
        addScore(kind == 2 ? 50 : 10);
    }

    static void recordKill(int kind) {
        reportKill(kind);
    }

    /** The player was killed (0 shot, 1 run over): the cause shows; the death ends the life. */
    static void recordPlayerLoss(int kind) {
        svcShowMessage(kind == 1 ? "RUN OVER" : "SHOT DOWN", 3000);
    }

    static void onHeroDefeated(int cause) {
        recordPlayerLoss(cause);
    }

    // ---- the objective (Game.eventIndex, eventType, objectiveUnit)

    /**
     * A step of the objective is done. Objectives have one step, so this completes it; the names
     * are those of the callers (the bump of objective 13, the door of event 30).
     */
    static void advanceObjective() {
        completeObjective();
    }

    /** The objective step of a script (the escorted car shot, the car to destroy destroyed). */
    static void advanceScript() {
        completeObjective();
    }

    /** The free-shots objective (27/37/58) ran out of shots: it is over with its score. */
    static void advanceScenario() {
        completeObjective();
    }

    /** True for the map record at pixel (x, y) of an objective not met yet. */
    private static boolean svcObjectiveRecord(int x, int y) {
        // Starts at nextObjective, so records of objectives already met no longer count.
        for (int i = nextObjective; objectives != null && i < objectives.length; i++) {
            if (objectives[i][1] == x && objectives[i][2] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the next objective once its unit is in play, spawned from its map record as the hero
     * came near: the unit becomes the objective's unit (tracked, and flag 0x800 of mission units)
     * and the objective's text shows. While no objective runs, doors open and stunts pay
     * (Unit.checkDoorAt, checkGoalReached). An objective whose unit is lost before it is met (an
     * item a passer-by walked off with, a unit gone from the game) fails.
     */
    static void startObjective() {
        // stats[0] -1 marks a released unit, so an objective whose unit is gone fails here.
        if (Game.eventIndex >= 0 && Game.objectiveUnit != null && Game.objectiveUnit.stats[0] == -1) {
            failObjective();
        }
        // The next one waits until the message of the last one has been read.
        if (Game.eventIndex >= 0 || Game.missionEnded || gameOver || busted || objectives == null
                || nextObjective >= objectives.length || svcMessageTimer > 0) {
            return;
        }
        int[] o = objectives[nextObjective];
        for (Unit u = Unit.firstUnit; u != null; u = u.next) {
            short[] r = null;
            int k = 0;
            // A pickup's record is in tileFlagsMap for its cell, at armor5 * 8; any other unit's
            // record is in tileFlags at triggerList and triggerOffset.
            if (u.state[0] == 7 && u.armor5 >= 0 && tileFlagsMap != null) {
                r = tileFlagsMap[TileMap.cellIndexAt(u.posX, u.posY)];
                k = u.armor5 * 8;
            } else if (u.state[0] != 7 && u.triggerList >= 0 && tileFlags != null) {
                r = tileFlags[u.triggerList];
                k = u.triggerOffset;
            }
            // The objective's x and y (o[1], o[2]) must match the record's first two fields, and
            // the unit must be alive.
            if (r != null && k + 1 < r.length && r[k] == o[1] && r[k + 1] == o[2]
                    && u.stats[0] > 0) {
                Game.eventIndex = nextObjective;
                Game.eventType = o[0];
                Game.objectiveDone = false;
                Game.objectiveUnit = u;
                u.flags |= 0x800;
                // A car to catch drives at the top speed its objective names (Unit.approachTarget
                // gives it its stats[7]), not the 3300 of every car (Unit.loadState).
                if (o.length > 3 && (u.state[0] == 2 || u.state[0] == 3)) {
                    u.stats[7] = (short) o[3];
                }
                trackUnit(u);
                // Shows for 3 s, and the next objective waits for it (svcMessageTimer).
                svcShowMessage(objectiveTexts[nextObjective], 3000);
                return;
            }
        }
    }

    /**
     * The objective is met: its points (missionScore) are paid, and the next objective waits for
     * its unit (startObjective); after the last, 3 s later, the next stage loads (Game.nextStage).
     */
    static void completeObjective() {
        // objectiveDone and missionEnded keep an objective from being paid twice.
        if (Game.eventIndex < 0 || Game.objectiveDone || Game.missionEnded) {
            return;
        }
        Game.objectiveDone = true;
        addScore(Game.missionScore);
        svcUntrack(Game.objectiveUnit);
        if (Game.objectiveUnit != null) {
            Game.objectiveUnit.flags &= ~0x800;
        }
        // nextObjective moves on before the test. With 3 objectives, meeting the third makes it 3
        // and ends the mission.
        if (objectives != null && ++nextObjective < objectives.length) {
            // The next objective starts once its unit is in play (startObjective).
            Game.eventIndex = -1;
            Game.objectiveUnit = null;
            Game.missionScore = 0;
            svcShowMessage("OBJECTIVE COMPLETE", 2000);
            playSound(2, 1, false);
            return;
        }
        Game.missionEnded = true;
        svcShowMessage("MISSION COMPLETE", 3000);
        playSound(0, 4, true);
        svcEndWin = true;
        // updateEffects loads the next stage when this runs out.
        svcEndTimer = 3000;
    }

    /** The objective can no longer be met: 3 s later the level starts again. */
    static void failObjective() {
        if (Game.eventIndex < 0 || Game.missionEnded) {
            return;
        }
        Game.objectiveDone = false;
        // missionEnded stops any later completeObjective of this mission.
        Game.missionEnded = true;
        svcUntrack(Game.objectiveUnit);
        Game.cancelAction();
        svcShowMessage("MISSION FAILED", 3000);
        playSound(0, 4, true);
        svcEndWin = false;
        // updateEffects restarts the level when this runs out.
        svcEndTimer = 3000;
    }

    /** A protected or escorted unit died. */
    static void onKeyUnitDeath() {
        failObjective();
    }

    /** Drops the objective (the weapon menu was opened in its step 0x25). */
    static void cancelScript() {
        svcUntrack(Game.objectiveUnit);
        Game.cancelAction();
        Game.scriptWaiting = false;
    }

    // ---- unit scripts (Game.waypointActions) and sequences

    /** Gives u script n (-1: the one already in its state[2]) from its start. */
    static void assignScript(Unit u, int n) {
        // n -1 restarts the script already in state[2]. An index with no row of waypointActions
        // leaves state[2] at -1.
        u.startScript(n >= 0 ? n : u.state[2]);
        if (u.state[2] < 0 || Game.waypointActions == null || u.state[2] >= Game.waypointActions.length
                || Game.waypointActions[u.state[2]] == null) {
            u.state[2] = -1;
            return;
        }
        // A scripted character stays alive off screen.
        trackUnit(u);
        // Sets up the first instruction (the goal of a walk), as advanceAnimFrame does for the next.
        u.setAnimLocation();
    }

    /**
     * Field f of the map's spawn record of kind at pixel (x, y) (Game.tileFlags: x y kind heading
     * arg route), -1 when there is none: Unit.checkTileTriggers passes only x, y, kind and arg.
     */
    private static int svcRecordField(int x, int y, int kind, int f) {
        // The cell comes from the pixel point, and the first record there with the same x, y and
        // kind wins. Here f 3 is the heading and f 5 the route.
        short[] r = tileFlags == null ? null
                : tileFlags[TileMap.cellIndexAt(MathUtil.toFixed(x), MathUtil.toFixed(y))];
        for (int k = 0; r != null && k + 6 < r.length; k += 7) {
            if (r[k] == x && r[k + 1] == y && r[k + 2] == kind) {
                return r[k + f];
            }
        }
        return -1;
    }

    /** Ends the running sequence (cutscene or stealth): control and the camera return to the hero. */
    static void endSequence() {
        Game.sequenceActive = false;
        Game.sequenceId = -1;
        Game.inCutscene = false;
        Game.scripted = false;
        Game.scriptMode = false;
        if (Game.hero != null) {
            Game.focusCamera(MathUtil.fromFixed(Game.hero.posX), MathUtil.fromFixed(Game.hero.posY), 0, 0);
        }
    }

    // Areas of a map object (a block): Game.scriptAreas[block type] holds 4 numbers an area, x, y,
    // width, height in pixels from the block's corner (World.objectX/Y). areaX/Y are fixed-point.
    static int areaX(int object, int area) {
        return MathUtil.toFixed(World.objectX(object) + svcArea(object, area, 0));
    }

    static int areaY(int object, int area) {
        return MathUtil.toFixed(World.objectY(object) + svcArea(object, area, 1));
    }

    static int areaWidth(int object, int area) {
        return svcArea(object, area, 2);
    }

    static int areaHeight(int object, int area) {
        return svcArea(object, area, 3);
    }

    private static int svcArea(int object, int area, int field) {
        // 4 shorts per area: area 2, field 1 is index 9.
        return Game.scriptAreas[TileMap.blocks[object] & 0x1f][area * 4 + field];
    }

    // ---- unit and game events

    /**
     * u reports event code (7 = died): its tracking ends, and if it is the objective's unit the
     * objective is met (9 destroy, 61 take out) or lost (escort, ram, stunt...).
     */
    static void notifyUnit(Unit u, int code) {
        // Only code 7 (died) is handled.
        if (code != 7) {
            return;
        }
        svcUntrack(u);
        if (u == Game.companion) {
            Game.companion = null;
        }
        if (u == Game.objectiveUnit && Game.eventIndex >= 0) {
            if (Game.eventType == 9 || Game.eventType == 61) {
                completeObjective();
            } else {
                failObjective();
            }
        }
    }

    /** A mission car (flag 0x800) got event b8: 6 shot, it flees; 7 destroyed. */
    static void onUnitEvent(Unit u, int b8) {
        // Only the low byte names the event.
        if ((b8 & 0xff) == 7) {
            notifyUnit(u, 7);
        } else if ((b8 & 0xff) == 6 && u.stats[0] > 0) {
            u.setAction((byte) 7, Game.player);
        }
    }

    /**
     * Queues a game event for the next updateEffects. Kind 5: arg 1 (the player, else the hero)
     * went through a door or portal.
     */
    static void postEvent(byte kind, byte arg) {
        if (svcEventCount < svcEvents.length) {
            // kind goes in the high byte and arg in the low, both masked to 8 bits. Events beyond
            // four in a frame are dropped.
            svcEvents[svcEventCount++] = (kind & 0xff) << 8 | (arg & 0xff);
        }
    }

    static void triggerEvent(byte kind, byte arg) {
        postEvent(kind, arg);
    }

    private static void svcRunEvent(int kind, int arg) {
        if (kind == 5) {
            Unit u = arg == 1 ? Game.player : Game.hero;
            // A portal leaves its move pending in state[15] (Unit.commitMove).
            if (u != null && u.state[15] != -1) {
                u.commitMove();
            }
            Game.refreshView();
            Game.redrawFrames = 3;
            playSound(5, 1, false);
        }
    }

    /**
     * A door event: 30 the door touched has a target (doorTarget): the player goes through it to
     * the target block's door, and the map is rebuilt around him (a held key stops there, as at a
     * portal); it may be the objective's place. 31 a door that leads nowhere.
     */
    static void fireEvent(int id) {
        Game.eventPending = false;
        if (id == 30) {
            // The order matters: the player is moved, the map is rebuilt around his new place,
            // then the view is snapped there.
            enterDoor(player.posX, player.posY);
            World.rebuild();
            centerOn(player.posX, player.posY);
            redrawFrames = 3;
            // A held key stops at the door.
            MathUtil.clearKeys();
            svcShowMessage("ENTER", 1000);
            advanceObjective();
        } else if (id == 31) {
            svcShowMessage("LOCKED", 1000);
            playSound(5, 0, false);
        }
    }

    static void showEvent(int id) {
        fireEvent(id);
    }

    static void notifyEvent(int id, int priority, boolean force) {
        playSound(id, priority, force);
    }

    static void applyEffect(int id, int priority, boolean force) {
        playSound(id, priority, force);
    }

    private static void svcShowMessage(String text, int ms) {
        Game.message = text;
        svcMessageTimer = ms;
    }

    // ---- effects

    /** A short effect at fixed-point (x, y): 1 puff, 2 blood, 4 sparks, 8 explosion, 16 hit, 68 dust, 320 splash. */
    static void spawnEffect(int x, int y, int type) {
        spawnEffect(x, y, type, svcLifeOf(type), null);
    }

    static void addEffect(int x, int y, int type) {
        spawnEffect(x, y, type);
    }

    /** An effect lasting ms; with an owner it follows it while the owner is a wreck (25 fire). */
    static void spawnEffect(int x, int y, int type, int ms, Unit owner) {
        int i = svcAddFx(type, x, y, ms);
        svcFxOwner[i] = owner;
        if (type == 4) {
            // Sparks spawned this way draw 4 lines.
            svcFxArg[i] = 4;
        }
    }

    /** An animation frame of ctx left at fixed-point (x, y), like wreck smoke; one per spot. */
    static void spawnEffect(DrawContext ctx, int anim, int frame, int x, int y, int flags) {
        for (int i = 0; i < SVC_FX; i++) {
            // An effect already at exactly this point is refreshed (age 0, new frame) instead of
            // taking a second slot.
            if (svcFxLife[i] > 0 && svcFxType[i] == SVC_SPRITE && svcFxX[i] == x && svcFxY[i] == y) {
                svcFxAge[i] = 0;
                svcFxCtx[i] = ctx;
                svcFxArg[i] = anim;
                svcFxArg2[i] = frame;
                return;
            }
        }
        int i = svcAddFx(SVC_SPRITE, x, y, 600);
        svcFxCtx[i] = ctx;
        svcFxArg[i] = anim;
        svcFxArg2[i] = frame;
    }

    static void spawnEffect(int x, int y, int kind, int lift, int mark, int dir) {
        spawnParticles(x, y, kind, lift, mark, dir);
    }

    /**
     * A spray of 5 particles of kind (2 blood, 16 hit, other dust) from fixed-point (x, y), lift
     * px above the ground, toward dir (0 right, 1 up, 2 left, 3 down; -1 all round). With mark >= 0
     * blood leaves a stain where it lands.
     */
    static void spawnParticles(int x, int y, int kind, int lift, int mark, int dir) {
        if (kind == 16) {
            spawnEffect(x, y, 16);
        }
        for (int n = 0; n < 5; n++) {
            // Around dir, within two of the 16 directions on either side: dir 0 picks 14, 15, 0, 1
            // or 2, and -1 picks any direction.
            int d = dir < 0 ? svcRnd.nextInt(16) : ((dir & 3) * 4 + svcRnd.nextInt(5) + 14) & 15;
            // Speeds run from 30 to 89 pixels a second and lives from 400 to 699 ms.
            int speed = 30 + svcRnd.nextInt(60);
            int i = svcAddFx(SVC_PARTICLE, x, y, 400 + svcRnd.nextInt(300));
            svcFxVX[i] = SVC_DIR[d * 2] * speed / 64;
            svcFxVY[i] = SVC_DIR[d * 2 + 1] * speed / 64;
            // Starts 8 pixels above the given lift.
            svcFxZ[i] = lift + 8;
            svcFxVZ[i] = 40 + svcRnd.nextInt(60);
            svcFxArg[i] = kind;
            svcFxArg2[i] = mark;
        }
    }

    /** n sparks from a crash at fixed-point (x, y). */
    static void spawnSparks(int x, int y, int n) {
        int i = svcAddFx(4, x, y, svcLifeOf(4));
        svcFxArg[i] = n;
    }

    private static int svcLifeOf(int type) {
        switch (type) {
            case 1: return 300;
            case 2: return 500;
            case 4: return 250;
            case 8: return 700;
            case 16: return 200;
            case 320: return 600;
            default: return 400;
        }
    }

    /** A free slot (else the next one round) set up for an effect; returns it. */
    private static int svcAddFx(int type, int x, int y, int ms) {
        int i = -1;
        // The first free slot (life 0 or less) wins.
        for (int k = 0; k < SVC_FX && i < 0; k++) {
            if (svcFxLife[k] <= 0) {
                i = k;
            }
        }
        if (i < 0) {
            // With every slot busy, slots are overwritten in turn, live effects included.
            i = svcFxNext;
            svcFxNext = (svcFxNext + 1) % SVC_FX;
        }
        svcFxType[i] = type;
        svcFxX[i] = x;
        svcFxY[i] = y;
        svcFxVX[i] = 0;
        svcFxVY[i] = 0;
        svcFxZ[i] = 0;
        svcFxVZ[i] = 0;
        svcFxAge[i] = 0;
        // A life of 0 or less becomes 1 ms, so the slot counts as live for a frame.
        svcFxLife[i] = ms > 0 ? ms : 1;
        svcFxArg[i] = 0;
        svcFxArg2[i] = 0;
        svcFxOwner[i] = null;
        svcFxCtx[i] = null;
        return i;
    }

    /** Clears the effects, tracking, events and a pending stage end (level load and unload). */
    static void clearEffects() {
        // A pending stage end is dropped, so a load during it does not start another.
        svcEndTimer = 0;
        svcMessageTimer = 0;
        for (int i = 0; i < SVC_FX; i++) {
            svcFxLife[i] = 0;
            svcFxOwner[i] = null;
            svcFxCtx[i] = null;
        }
        for (int i = 0; i < svcTracked.length; i++) {
            svcTracked[i] = null;
        }
        svcEventCount = 0;
    }

    /**
     * Once a frame: ages and moves the effects, runs queued events, times the message, ends the
     * alarm when its time is out, and moves on to the next stage or a restart after an objective.
     */
    static void updateEffects() {
        int dt = MathUtil.frameDelta;
        for (int i = 0; i < SVC_FX; i++) {
            if (svcFxLife[i] <= 0) {
                continue;
            }
            svcFxAge[i] += dt;
            Unit o = svcFxOwner[i];
            if (o != null) {
                // fire burns while its owner stays a wreck
                if (o.state[0] != 6 || o.stats[0] == -1) {
                    svcFxLife[i] = 0;
                    svcFxOwner[i] = null;
                    continue;
                }
                svcFxX[i] = o.posX;
                svcFxY[i] = o.posY;
            }
            if (svcFxType[i] == SVC_PARTICLE) {
                // Velocities are in pixels a second: 60 px/s over 50 ms moves 3 pixels, in fixed
                // point.
                svcFxX[i] += MathUtil.toFixed(svcFxVX[i]) * dt / 1000;
                svcFxY[i] += MathUtil.toFixed(svcFxVY[i]) * dt / 1000;
                // Gravity of 300 pixels a second squared acts on the height, which is kept in
                // plain pixels.
                svcFxVZ[i] -= 300 * dt / 1000;
                svcFxZ[i] += svcFxVZ[i] * dt / 1000;
                // On landing the particle stops; blood with a mark becomes a stain for 4 s.
                if (svcFxZ[i] <= 0) {
                    svcFxZ[i] = 0;
                    svcFxVX[i] = 0;
                    svcFxVY[i] = 0;
                    if (svcFxArg[i] == 2 && svcFxArg2[i] >= 0) {
                        svcFxType[i] = SVC_STAIN;
                        svcFxAge[i] = 0;
                        svcFxLife[i] = 4000;
                    }
                }
            }
            if (svcFxAge[i] >= svcFxLife[i]) {
                svcFxLife[i] = 0;
                svcFxOwner[i] = null;
                svcFxCtx[i] = null;
            }
        }
        int n = svcEventCount;
        // The count is reset before the events run.
        svcEventCount = 0;
        for (int k = 0; k < n; k++) {
            svcRunEvent(svcEvents[k] >> 8, svcEvents[k] & 0xff);
        }
        if (svcMessageTimer > 0 && (svcMessageTimer -= dt) <= 0) {
            Game.message = "";
        }
        // Game.updateTimers runs alertTimer down; the alarm ends with it.
        if (Game.alarmActive && Game.alertTimer < 0) {
            clearAlarm();
        }
        // A won stage loads the next; a failed one restarts the level.
        if (svcEndTimer > 0 && (svcEndTimer -= dt) <= 0) {
            if (svcEndWin) {
                Game.nextStage();
            } else {
                Game.restartLevel();
            }
        }
    }

    /** Draws the effects over the units (call after Unit.renderLayer). */
    static void drawEffects(Graphics g) {
        for (int i = 0; i < SVC_FX; i++) {
            if (svcFxLife[i] <= 0) {
                continue;
            }
            int x = MathUtil.fromFixed(svcFxX[i]) - cameraX;
            // Height lifts the effect up the screen.
            int y = MathUtil.fromFixed(svcFxY[i]) - cameraY - svcFxZ[i];
            // t runs from 0 to 15 over the effect's life
            int t = svcFxAge[i] * 16 / svcFxLife[i];
            int r;
            switch (svcFxType[i]) {
                case SVC_SPRITE:
                    if (svcFxCtx[i] != null) {
                        svcFxCtx[i].draw(g, svcFxArg[i], svcFxArg2[i], x, y, 0, 0, 0);
                    } else {
                        g.setColor(0x707070);
                        g.fillArc(x - 3 - t / 4, y - 8 - t, 6 + t / 2, 6 + t / 2, 0, 360);
                    }
                    break;
                case SVC_PARTICLE:
                    g.setColor(svcFxArg[i] == 2 ? 0xc00000 : svcFxArg[i] == 16 ? 0xffffff : 0xa09080);
                    g.fillRect(x - 1, y - 1, 2, 2);
                    break;
                case SVC_STAIN:
                    g.setColor(0x800000);
                    g.fillRect(x - 1, y, 3, 2);
                    break;
                case 2:
                    g.setColor(0xc00000);
                    g.fillArc(x - 2 - t / 4, y - 2 - t / 4, 4 + t / 2, 4 + t / 2, 0, 360);
                    break;
                case 4:
                    g.setColor(t < 8 ? 0xffff80 : 0xffa000);
                    // svcFxArg lines, at least 1, spread by the slot number so two spark effects
                    // look different.
                    for (int k = 0; k < Math.max(1, svcFxArg[i]); k++) {
                        int d = ((i + k * 5) & 15) * 2;
                        r = 3 + t / 2;
                        // Each line runs from r / 2 to r out from the centre, since SVC_DIR is
                        // times 64.
                        g.drawLine(x + SVC_DIR[d] * r / 128, y + SVC_DIR[d + 1] * r / 128,
                                x + SVC_DIR[d] * r / 64, y + SVC_DIR[d + 1] * r / 64);
                    }
                    break;
                case 8:
                    r = 6 + t * 2;
                    g.setColor(t < 6 ? 0xffff60 : t < 11 ? 0xff8000 : 0x604030);
                    g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
                    if (t < 10) {
                        g.setColor(0xffffff);
                        g.fillArc(x - r / 3, y - r / 3, 2 * r / 3, 2 * r / 3, 0, 360);
                    }
                    break;
                case 16:
                    r = 4 + t / 2;
                    g.setColor(0xffffff);
                    g.drawLine(x - r, y, x + r, y);
                    g.drawLine(x, y - r, x, y + r);
                    g.drawLine(x - r / 2, y - r / 2, x + r / 2, y + r / 2);
                    g.drawLine(x - r / 2, y + r / 2, x + r / 2, y - r / 2);
                    break;
                case 25:
                    // flames flicker above the wreck
                    for (int k = 0; k < 3; k++) {
                        // Three flames at random places within 6 pixels of the centre, drawn anew
                        // each paint, so they flicker.
                        int flameX = x - 6 + svcRnd.nextInt(13);
                        int h = 4 + svcRnd.nextInt(7);
                        g.setColor(k == 0 ? 0xff2000 : k == 1 ? 0xff8000 : 0xffe040);
                        g.fillTriangle(flameX - 3, y, flameX + 3, y, flameX, y - h);
                    }
                    break;
                case 320:
                    r = 3 + t;
                    g.setColor(0x80c0ff);
                    g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
                    break;
                default:
                    // 1 puff, 68 dust and any other kind
                    r = 2 + t / 3;
                    g.setColor(svcFxType[i] == 68 ? 0xb0a080 : 0xc0c0c0);
                    g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
                    break;
            }
        }
    }

    // ---- sound and vibration (MMAPI tones through javax.microedition.media.Manager)

    /** Sound id (see SVC_SOUND_NOTE); a lower priority waits for a playing sound unless forced. */
    static void playSound(int id, int priority, boolean force) {
        long now = System.currentTimeMillis();
        // While a sound plays, a lower priority is dropped unless forced; an equal or higher one
        // cuts in.
        if (!force && now < svcSoundUntil && priority < svcSoundPriority) {
            return;
        }
        // Ids past the tables get note 48 + (id & 31) and 120 ms.
        int note = id >= 0 && id < SVC_SOUND_NOTE.length ? SVC_SOUND_NOTE[id] : 48 + (id & 31);
        int ms = id >= 0 && id < SVC_SOUND_MS.length ? SVC_SOUND_MS[id] : 120;
        svcSoundUntil = now + ms;
        svcSoundPriority = priority;
        svcTone(note, ms, 80);
    }

    /** Sound id played times times in a row (14 pickup, 3 a person confronts the hero). */
    static void playSound(int id, int times) {
        long now = System.currentTimeMillis();
        // Only a playing sound above priority 1 blocks it. It plays at priority 1 for times
        // lengths, at least 1.
        if (now < svcSoundUntil && svcSoundPriority > 1) {
            return;
        }
        int note = id >= 0 && id < SVC_SOUND_NOTE.length ? SVC_SOUND_NOTE[id] : 48 + (id & 31);
        int ms = (id >= 0 && id < SVC_SOUND_MS.length ? SVC_SOUND_MS[id] : 120) * Math.max(1, times);
        svcSoundUntil = now + ms;
        svcSoundPriority = 1;
        svcTone(note, ms, 80);
    }

    /** The engine starting (Game.engineSound): a low note. */
    static void playSound(int id) {
        long now = System.currentTimeMillis();
        // Any sound still playing blocks it.
        if (now < svcSoundUntil) {
            return;
        }
        svcSoundUntil = now + 200;
        svcSoundPriority = 0;
        // id & 15 keeps the note between 30 and 45.
        svcTone(30 + (id & 15), 200, 60);
    }

    static void playSfx(int id) {
        playSound(id, 0, false);
    }

    static void playWeaponSound(int w) {
        long now = System.currentTimeMillis();
        // Weapons outside 0-10 are silent, and a playing sound above priority 1 blocks the shot.
        if (w < 0 || w >= SVC_WEAPON_NOTE.length || (now < svcSoundUntil && svcSoundPriority > 1)) {
            return;
        }
        svcSoundUntil = now + 60;
        svcSoundPriority = 1;
        svcTone(SVC_WEAPON_NOTE[w], 60, 90);
    }

    private static void svcTone(int note, int ms, int volume) {
        if (svcSoundBroken) {
            return;
        }
        try {
            // Any throw, even an error, silences sound for the rest of the run.
            javax.microedition.media.Manager.playTone(note, ms, volume);
        } catch (Throwable e) {
            // no audio device: stay silent from now on
            svcSoundBroken = true;
        }
    }

    static void vibrate(int ms) {
        if (svcMidlet == null) {
            return;
        }
        try {
            javax.microedition.lcdui.Display.getDisplay(svcMidlet).vibrate(ms);
        } catch (Throwable e) {
            // a device without vibration
        }
    }
}
