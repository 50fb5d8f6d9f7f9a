final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int moveStep = 0;
    int velocityX = 0;
    int velocityY = 0;
    int flags = 0;
    final byte[] attrs = new byte[19];
    final short[] stats = new short[10];
    public Unit target;
    Unit next;
    static Unit first;
    static Unit tail;
    public int posX;
    public int posY;
    public int posZ;
    public int kind;
    public Animation anim;
    public int counter;
    public int[] extraData;
    public int width;
    static int globalCount;
    public static short[] directionTable;
    public int prevX;
    public int prevY;
    public static int level;
    static int[] tmpVec = new int[2];
    int tier = 3;
    boolean active;
    public int prevZ = -1;
    int timer = 0;
    int subTimer = 0;
    static final int[] DIRECTION_ORDER = {0, -1, 1, 2, 0, 1, -1, 2, 1, -1, 0, 2, -1, 1, 0, 2};
    public int jumpTargetX;
    public int jumpTargetY;
    int pathX;
    int pathY;
    public static int globalMode = 0;
    public int animId;
    public int animLoop;
    public int heldItem;
    public static final int[] COLORS = {16711680, 16776960, 65280};
    Unit pickupTarget;
    int targetDistance;
    static int pickupCount;
    static final int ATTACK_RANGE = Engine.toFixed(420);
    static final int PICKUP_LIMIT = Engine.toFixed(80);
    public byte combatState;
    public byte comboStep;
    public boolean comboQueued;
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
    Unit lockTarget;
    public int facing;
    public static int totalKills;
    public static int totalHits;
    public static int totalDamage;
    public static int totalCombos;
    public static int bestCombo;
    public static int playTime;
    public static int score;
    public int cooldown;
    int originX;
    int originY;
    int originZ;
    int rangeX;
    int rangeY;
    int rangeZ;
    int radius;
    public int[] hitbox;
    static int sceneX = 0;
    static int sceneY = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public static int markerX;
    public static int markerY;
    int homeX;
    int homeY;
    public static int waveCount;
    static int[] scratch = new int[4];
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
            setAnimation(this, 167, attrs[1], animLoop);
            updateMelee();
            return;
        }
        target = null;
        combatState = 1;
        animId = 134;
        animLoop = 1;
        setAnimation(this, animId, attrs[1], animLoop);
        timer = 0;
        updateMelee();
    }

    private void beginLunge() {
        combatState = 4;
        animId = 130;
        animLoop = 1;
        timer = 0;
        setAnimation(this, 130, attrs[1], animLoop);
        if (target.posX < posX) {
            anim.setTransform(2);
            return;
        }
        anim.setTransform(0);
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
        setAnimation(this, animId, attrs[1], 1);
        timer = 0;
        if (target.posX < posX) {
            anim.setTransform(2);
            // The unit is placed 24 pixels from the target on its own side. If that tile is
            // blocked, it keeps its previous X.
            posX = target.posX + Engine.toFixed(24);
            if (Game.isBlocked(0, Engine.fromFixed(posX), Engine.fromFixed(posY), posZ, 2)) {
                posX = prevX;
            }
        } else {
            anim.setTransform(0);
            posX = target.posX - Engine.toFixed(24);
            if (Game.isBlocked(0, Engine.fromFixed(posX), Engine.fromFixed(posY), posZ, 2)) {
                posX = prevX;
            }
        }
        if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == posZ) {
            posY = target.posY + Engine.toFixed(1);
            return;
        }
        combatState = 0;
        animId = 0;
        animLoop = -1;
        setAnimation(this, animId, attrs[1], animLoop);
    }

    private void updateStrike() {
        // Mientras la animación no termina, el objetivo queda sujeto
        if (!anim.isFinished()) {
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
                updateHitbox(this);
                int shift = 0;
                // Step 3 reaches further. The hitbox is pushed toward the target by the next
                // step's forward distance, read from row comboStep + 1, offset 2.
                if (comboStep == 3) {
                    if (target.posX < this.posX) {
                        shift = -comboData[(comboStep + 1) * comboStride + 2];
                    } else {
                        shift = comboData[(comboStep + 1) * comboStride + 2];
                    }
                    hitbox[0] += shift;
                    hitbox[2] += shift;
                    hitbox[4] += shift;
                    hitbox[6] += shift;
                }
                // If the unit ends up inside a wall, the saved X is restored. On step 3 it is also
                // moved back by the shift, converted to fixed point.
                if (collides(this, true)) {
                    this.posX = savedX;
                    if (comboStep == 3) {
                        this.posX -= Engine.toFixed(shift);
                    }
                }
                // This undoes the step 3 shift, so the hitbox goes back to the unit's own position
                // before the next collision test.
                if (comboStep == 3) {
                    hitbox[0] -= shift;
                    hitbox[2] -= shift;
                    hitbox[4] -= shift;
                    hitbox[6] -= shift;
                }
                snapToGround();
                Game.scrollTo(Engine.fromFixed(this.posX), Engine.fromFixed(posY), 0, 0);
                anim.setPosition(Engine.fromFixed(this.posX) - TileMap.scrollX(0), Engine.fromFixed(posY) - TileMap.scrollY(0));
                if ((target.flags & 3) != 3) {
                    spawnHitEffect();
                }
                // The opening hit clears any stun left on the target, so stun builds up only
                // within one combo.
                if (comboStep == 0) {
                    target.stunTime = 0;
                }
                // Each hit adds its table stun plus 100. For example, a table value of 50 adds
                // 150.
                target.stunTime += comboData[comboStep * comboStride + 1] + 100;
                if (target != null && target.stats[0] > 0) {
                    applyHitStun();
                }
            } else {
                move(attrs[1] != 2 ? 1 : -1, 0);
            }
            combatState = 2;
            comboQueued = false;
            // Each combo step owns three consecutive animation ids: 134 + 3n for the strike, then
            // +1 and +2. Step 0 uses 134, 135 and 136. This is the +1 id.
            animId = comboStep * 3 + 134 + 1;
            animLoop = 1;
            timer = 0;
            setAnimation(this, animId, attrs[1], animLoop);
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
            setAnimation(target, reactionAnim, target.attrs[1], 1);
            // The sign of the direction table entry at index attrs[1] * 8 decides mirroring.
            // Reaction 28 is never mirrored.
            if ((directionTable[target.attrs[1] * 4 * 2] > 0 ? 1 : directionTable[target.attrs[1] * 4 * 2] == 0 ? 0 : -1) < 0 || reactionAnim == 28) {
                target.anim.setTransform(0);
                return;
            }
            target.anim.setTransform(2);
        }
    }

    private void applyHitStun() {
        target.handleEvent((byte) 16, this);
        // Step 4 always knocks the target down. Targets with the sign-bit flag are knocked down
        // from step 2 on. onKnockdown runs only when 0x800 is clear.
        if (comboStep == 4 || (target.flags & 0x80000000) == Integer.MIN_VALUE && comboStep >= 2) {
            target.flags |= 0x400;
            if ((target.flags & 0x800) != 2048) {
                onKnockdown();
            }
        }
        timer = 0;
        target.hitFlag = true;
    }

    private void spawnHitEffect() {
        // The event code keeps 0xd in the low byte and the effect id in bits 8 to 15.
        target.handleEvent(0xd | (Game.hitEffect & 0xff) << 8, this);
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
        target.pushFrom(posX, posY);
        target.handleEvent((byte) 16, this);
        target.hitFlag = true;
    }

    private void updateRecovery() {
        // Pressing key 11 or 5 during recovery buffers the next hit, so it is not lost before the
        // combo window opens.
        if (Engine.keyPressed(11) || Engine.keyPressed(5)) {
            comboQueued = true;
        }
        if (anim.isFinished()) {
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
                setAnimation(this, animId, attrs[1], 1);
                if (target != null && target.stats[0] > 0) {
                    target.handleEvent((byte) 16, this);
                    target.hitFlag = true;
                }
            }
        } else if (anim.isFinished()) {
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
        setAnimation(this, animId, attrs[1], animLoop);
        if (target.posX < posX) {
            // The unit steps toward the target by the table distance, and the sprite is mirrored
            // to face it.
            posX -= Engine.toFixed(comboData[comboStep * comboStride + 2]);
            anim.setTransform(2);
        } else {
            posX += Engine.toFixed(comboData[comboStep * comboStride + 2]);
            anim.setTransform(0);
        }
        Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
    }

    private void updateLunge() {
        // The lunge uses three animations: 130 winds up, 131 is the flight and 132 is the landing.
        // Finishing 132 ends the state.
        if (getAnimation(this) == 132 && anim.isFinished()) {
            combatState = 0;
            if (target != null && (Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == posZ) {
                posY = target.posY + Engine.toFixed(1);
            }
            return;
        }
        if (getAnimation(this) == 130) {
            timer = 0;
            if (anim.isFinished()) {
                // Velocidad para alcanzar al objetivo en 250 unidades de tiempo
                jumpTargetX = target.posX;
                jumpTargetY = target.posY;
                // Integer division truncates, so up to 249 fixed units per axis may be left short
                // after 250 time units.
                velocityX = (jumpTargetX - posX) / 250;
                velocityY = (jumpTargetY - posY) / 250;
                timer = 0;
                setAnimation(this, 131, attrs[1], 1);
                return;
            }
        } else if (timer >= 250) {
            landLunge();
            return;
        }
        if (getAnimation(this) == 131) {
            posX += velocityX * Engine.delta;
            posY += velocityY * Engine.delta;
            updateHitbox(this);
            Unit hit;
            // Flight stops early when the unit overlaps any unit other than its target, or hits
            // the map.
            if ((hit = findOverlap(this, first, true, false)) != null && hit != target || collides(this, true)) {
                combatState = 0;
            }
        }
        Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
    }

    private void landLunge() {
        // The landing hit counts only within 60 pixels of the target.
        if (target != null && target.stats[0] > 0 && Engine.fromFixed(distanceTo(target)) < 60) {
            if ((target.flags & 3) != 3) {
                target.handleEvent(0xd | (Game.lungeEffect & 0xff) << 8, this);
                int offX = (this.posX - target.posX < 0 ? -1 : 1) * Engine.toFixed(8);
                int offY = -Engine.toFixed(32);
                Game.spawnEffect(target.posX + offX, target.posY + offY, 16, 0, 0, -1);
            }
            target.stunTime = 800;
            if (target.stats[0] > 0) {
                int savedX = target.posX;
                // The target is thrown 24 pixels ahead in the direction of travel. If that spot
                // collides, it stays where it was.
                if (velocityX < 0) {
                    target.posX = this.posX - Engine.toFixed(24);
                } else {
                    target.posX = this.posX + Engine.toFixed(24);
                }
                updateHitbox(target);
                if (collides(target, true)) {
                    target.posX = savedX;
                }
                target.snapToGround();
                target.handleEvent((byte) 16, this);
                timer = 0;
                target.hitFlag = true;
            }
        }
        setAnimation(this, 132, attrs[1], 1);
    }

    private void updateApproach() {
        anim.setTransform(0);
        // Holding key 11 or 5 cancels the approach and returns to idle.
        if (!Engine.keyDown(11) && !Engine.keyDown(5)) {
            if (target != null && target.stats[0] > 0) {
                int dist;
                // Within 70 pixels the approach turns into a lunge.
                if ((dist = Engine.fromFixed(distanceTo(target))) <= 70) {
                    startLunge();
                    return;
                }
                // tmpVec is shared static scratch. It is zeroed before routeStep fills it.
                int[] vec = tmpVec;
                tmpVec[1] = 0;
                vec[0] = 0;
                animId = 167;
                animLoop = -1;
                planRoute();
                routeStep(tmpVec);
                move(tmpVec[0], tmpVec[1]);
                setAnimation(this, animId, attrs[1], animLoop);
                return;
            }
            combatState = 0;
            animId = 0;
            animLoop = -1;
            setAnimation(this, animId, attrs[1], animLoop);
            return;
        }
        combatState = 0;
        animId = 0;
        animLoop = -1;
        setAnimation(this, animId, attrs[1], 1);
    }

    private void startLunge() {
        combatState = 4;
        animId = 130;
        animLoop = 1;
        timer = 0;
        setAnimation(this, 130, attrs[1], 1);
        if (target.posX < posX) {
            anim.setTransform(2);
        } else {
            anim.setTransform(0);
        }
        // The unit snaps to the target's row only when the tile there is at the same height as
        // posZ, ignoring bits 0xe0. Otherwise the attack is dropped.
        if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == posZ) {
            posY = target.posY + Engine.toFixed(1);
        } else {
            combatState = 0;
            animId = 0;
            animLoop = -1;
            setAnimation(this, animId, attrs[1], -1);
        }
        updateMelee();
    }

    private void updateMelee() {
        if (target != null) {
            // The direction is divided by 4 and not masked, unlike faceAndAttack, which masks with
            // & 3.
            attrs[1] = (byte) (directionTo(target.posX, target.posY) / 4);
            // A target flagged 0x20 whose attrs[6] is 7 is released, and the unit returns to idle.
            if ((target.flags & 0x20) == 32 && target.attrs[6] == 7) {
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
                updateRecovery();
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
            if ((Game.tileAt(0, TileMap.indexAt(0, Engine.fromFixed(posX), Engine.fromFixed(target.posY) + 1)) & ~0xe0) == posZ) {
                posY = target.posY + Engine.toFixed(1);
            } else {
                combatState = 0;
                animId = 0;
                animLoop = -1;
                setAnimation(this, animId, attrs[1], -1);
            }
        }
        // After the state update, any collision reverts the whole position, including Z, to the
        // previous frame. The target is reverted the same way.
        updateHitbox(this);
        if (collides(this, false)) {
            posX = prevX;
            posY = prevY;
            posZ = prevZ;
            Game.scrollTo(Engine.fromFixed(posX), Engine.fromFixed(posY), 0, 0);
        }
        if (target != null && collides(target, false)) {
            target.posX = target.prevX;
            target.posY = target.prevY;
            target.posZ = target.prevZ;
        }
    }

    private void chooseAction() {
        int dist;
        if ((dist = magnitude(target.posX - posX, target.posY - posY)) < ATTACK_RANGE) {
            if (attrs[3] == 0) {
                pickupTarget = findNearby(0, 9);
                if (pickupTarget != null && pickupCount < PICKUP_LIMIT) {
                    setAiState(34);
                    return;
                }
                if (heldItem != -1) {
                    dropItem();
                }
                setAiState(35);
                return;
            }
            if (canUseSpecial()) {
                setAiState(31);
                return;
            }
            setAiState(36);
            return;
        }
        handleEvent((byte) 0, null);
    }

    private void approachPickup() {
        int dist;
        // Closer than 16 pixels, or once attrs[3] is non-zero, the pickup starts.
        if ((dist = magnitude(pickupTarget.posX - posX, pickupTarget.posY - posY)) >= Engine.toFixed(16) && attrs[3] == 0) {
            walkTo(pickupTarget.posX, pickupTarget.posY);
            return;
        }
        attrs[6] = 33;
        setAiState(41);
        subTimer = 0;
    }

    private void resumePursuit() {
        pursue();
    }

    private void checkTargetRange() {
        int dist;
        // Targets beyond ATTACK_RANGE, or with attrs[0] equal to 6, are dropped, and the unit goes
        // back to state 7.
        if ((dist = magnitude(target.posX - posX, target.posY - posY)) <= ATTACK_RANGE && target.attrs[0] != 6) {
            if (targetDistance < 0) {
                if (canUseSpecial()) {
                    setAiState(31);
                    return;
                }
                setAiState(41);
                subTimer = 0;
                return;
            }
            pursue();
            return;
        }
        setAiState(7);
        clearTarget();
    }

    private void faceAndAttack() {
        if (attrs[3] == 0) {
            setAiState(33);
            return;
        }
        if (targetDistance <= 800) {
            moveStep = 0;
            stopMoving();
            attrs[1] = (byte) (directionTo(target.posX, target.posY) >> 2 & 3);
            beginAttack(false);
            return;
        }
        setAiState(attrs[7]);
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
            specialTotal -= hitTotal - 10;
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

    private static void updateRank() {
        if (Game.cutscene) {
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
        for (Unit unit = first; unit != null; unit = unit.next) {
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

    private boolean notifyRank() {
        // Rank 0 sends no event.
        if (Game.rank == 0) {
            return false;
        }
        handleEvent((byte) 9, Game.player);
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
        for (Unit unit = first; unit != null; unit = unit.next) {
            // Candidates have attrs[0] of 2 or 3, lack flag 4, are alive, are within one Z level
            // and are on screen.
            if ((unit.attrs[0] == 2 || unit.attrs[0] == 3) && (unit.flags & 4) != 4 && unit.stats[0] > 0
                    && Engine.abs(unit.posZ - posZ) < 2 && isOnScreen(Engine.fromFixed(unit.posX), Engine.fromFixed(unit.posY))) {
                int dist = magnitude(unit.posX - posX, unit.posY - posY);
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
        lockTarget = findLockTarget(LOCK_RANGE);
        if (lockTarget == null) {
            return;
        }
        globalMode = 11;
        lockProgress = 0;
        // Keys are cleared so the press that started the lock-on does not also trigger something
        // in mode 11.
        Engine.resetKeys();
        if ((lockTarget.flags & 0x20) == 32 && Game.rank == 0) {
            raiseRank();
        }
    }

    private void updateLockOn() {
        if (lockTarget.attrs[0] == 3) {
            // Units with attrs[0] equal to 3 lock on at LOCK_RATE_SLOW. Exposed units lock on at
            // 1.5 times LOCK_RATE.
            lockProgress += Engine.fromFixed(LOCK_RATE_SLOW * Engine.delta);
        } else if (lockTarget.exposed) {
            lockProgress += Engine.fromFixed(LOCK_RATE * (Engine.delta + Engine.delta / 2));
        } else {
            lockProgress += Engine.fromFixed(LOCK_RATE * Engine.delta);
        }
        // Progress is capped at 100 in fixed point before finishing.
        if (lockProgress >= Engine.toFixed(100)) {
            lockProgress = Engine.toFixed(100);
            finishLockOn();
        }
    }
}
