final class Unit {

    public static final int[] initialValues = new int[]{34, 96, 0, 0, 3};
    public int speed = 0;
    int pathStep = 0;
    int velY = 0;
    int flags = 0;
    // the attribute list
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    public Unit target;

    public static Unit[] units;
    Unit next;
    static Unit current;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    public int spriteId;
    public Sprite sprite;
    public Unit target2;
    public short ammoCount;
    public int phase;
    public int[] frameHeight;
    public int attackPower2;
    public int dirX;
    public int steps;
    public int rank;
    static int pendingCount;
    static public Unit focus;
    public static short[] DIR_OFFSETS;
    public static final int[] boundX = new int[3];
    public static final int[] boundY = new int[3];
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public static final int[] animBuffer = new int[4];
    public static final int[] boundsY = new int[4];
    public Unit blockedBy;
    static final int[] animTimers = new int[4];
    public static Unit secondTarget = null;
    public static int sharedCounter;
    static int[] pathScratch = new int[2];
    int maxStep = 3;
    boolean marked = false;
    public boolean canAttack2;
    public boolean dead = false;
    public int attackRange = -1;
    public int aiTimer;
    public int ammo;
    public int attackOrder = -1;
    public boolean canCounter = false;
    public int actionPhase = 0;
    public int targetX;
    public int targetY;
    int moveCounter = 0;
    int actionTimer = 0;
    int anchorX;
    int anchorY;
    public int rallyX;
    public int rallyY;
    public int pathCounter;
    int homeX;
    int homeY;
    int homeCell;
    int homeDir;
    int patrolIndex;
    int patrolCount;
    int patrolTimer;
    int patrolDelay;
    int patrolRange;
    int lastAction = -1;
    public int actionParam;
    public int actionArg;
    public int auxA;
    public int auxD;
    int baseCost;
    Unit closestEnemy;
    int ammo2;
    static Unit lastAttacker;
    int animRate;
    int animLimit;
    int hitCount = 0;

    static int slowSpeed = MathUtil.toFixed(40);
    final static int fastSpeed = MathUtil.toFixed(80);

    public byte attackLevel;
    public static int defaultSpeed = 3;
    public static int killCount;
    public static int lastFrameTime;
    static int cooldownCounter;
    public static int selectionCount;
    static int lastHitB = -1;
    static int lastHitC = -1;

    public static byte[] axisRing;
    public static int[] frameData = new int[] { 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120,
            15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360,
            15, 5120 };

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
                attackUnit2(unit );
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

    private void attackUnit2(Unit unit) {
        calcVelocity(unit, false );
        if ( unit == Game.player )
        {
            onPlayerImpact();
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
        animLimit = -10000;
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
            onFriendlyFire();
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
                target2 = null;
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
            onTrackedDeath((flags & 32) == 32);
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
        attackRange = altitude;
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
                faceHero();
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
                if ( tickReturn() )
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
                patrol();
                break;
            }
            case 17: {
                if (((flags & 2048) != 2048) && trySwapWithEnemy()) {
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
                if ( tickPursuit( ) )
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

    private void patrol() {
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
            setGoal2( target.posX, target.posY );
        }
        if ( ( flags & 2097152 ) == 2097152 && ( blockedBy == closestEnemy ) ) {
            // Cell index is column + row * cellColumns, built from pixel coordinates.
            final int cell = MathUtil.fromFixed(posX ) / TileMap.cellWidth + MathUtil.fromFixed(posY ) / TileMap.cellHeight * TileMap.cellColumns;
            if ( Game.cellData[cell ] != null ) {
                final int startIndex = 0;
                // Each slot takes 7 entries of the cell's data.
                final int count = Game.cellData[cell ].length / 7;
                final int variant = MathUtil.randomRange(0, 4);
                int bestDist = 268435455;
                int bestIndex = -1;
                // nearest slot of this cell at a non-zero distance
                for ( int i = 0; i < count; ++i) {
                    final int dist;
                    // A slot at distance 0 is skipped, so bestIndex stays -1 when no slot
                    // qualifies, and that value is passed on.
                    if ( ( dist = distanceSqToPoint( getCellX( cell, i), getCellX( cell, i) ) ) < bestDist && dist > 0) {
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
                target.state[15] = (byte) relativeDir( getCellX( cell, index), getCellX( cell, index) );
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
                Game.overlay.trigger(3, 1);
                return;
            }
            setAction((byte) 0, null);
        }
    }
}
