final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    public int speed = 0;
    int velX = 0;
    int velY = 0;
    int flags = 0;
    final byte[] state = new byte[19];
    final short[] stats = new short[10];
    public Unit target;
    static int[] pools = new int[4];
    Unit next;
    Unit chaser;
    static Unit current;
    public int posX;
    public int posY;
    public int altitude;
    public int speed2;
    public int spriteId;
    public Sprite sprite;
    public Unit target2;
    public int[] cellXs;
    public int[] frameHeight;
    public int cooldown5;
    public int steps;
    public int timer;
    public static int lastSelected = -1;
    public int rank;
    static int[] bearingTable = new int[8];
    int[] bearingCache = new int[4];
    public static short[] DIR_OFFSETS;
    public int savedX;
    public int savedY;
    public static final int[] boundY = new int[3];
    public static int[] bufferA = new int[3];
    public static int[] bufferB = new int[3];
    public static int baseTick = 0;
    public static final int[] animBuffer = new int[4];
    public static final int[] boundsY = new int[4];
    public Unit blockedBy;
    static final int[] animTimers = new int[4];
    public int facingAngle;
    public static int stage;
    public static short[][] speedTable;
    int tableRow = 3;
    boolean blocked;
    public int attackTimer;
    public boolean dead = false;
    public int attackRange = -1;
    public int aiTimer;
    public int attackRange2;
    public boolean alerted;
    public int ammo;
    public int targetX;
    public int targetY;
    int idleTicks2 = 0;
    int actionTimer = 0;
    int anchorX;
    int anchorY;
    public int moveSpeed;
    public int pathCounter;
    int arcDeltaX;
    int arcHeight;
    static int aiState;
    static int markerCount;
    public static int mode = 0;
    public int actionParam;
    public int actionArg;
    public int auxA;
    public int auxB;
    public int auxC;
    public int auxD;
    public static int globalTick;
    public int idleTime;
    public int armor;
    int stepX;
    int animTicks;
    int animRate;
    int scale = 0;
    static final int MAX_SPEED = Engine.toFixed(80);
    public byte animFrame;
    public byte animPhase;
    public static int defaultSpeed = 3;
    public static byte[] dirBytes = new byte[6];
    public static byte[] rawBuf = new byte[6];
    public int facing;
    public static int[] frameData = new int[]{15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15,
                                              5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15, 5120, 15360, 15,
                                              5120};

    private boolean tickPursuit() {
        // An untracked unit drops the pursuit, and both it and its target go back to action 0.
        if (!Game.isTracked(this)) {
            this.turnToward(this.target.targetX, this.target.targetY);
            this.setAction((byte)0, (Unit)null);
            if (this.target != null) {
                this.target.setAction((byte)0, (Unit)null);
                this.target.turnToward(this.target.targetX, this.target.targetY);
            }

            return true;
        } else if (this.trySwapWithEnemy()) {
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
                // set to 8000, ending the pursuit.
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

    private boolean tickReturn() {
        if (!Game.isTracked(this)) {
            this.turnToward(this.targetX, this.targetY);
            this.setAction((byte)0, (Unit)null);
            return true;
        } else if (this.trySwapWithEnemy()) {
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
        if (this.target.stats[0] > 0 && ((this.flags & 32) == 0 || Game.stage != 0 && !Game.inDialog)) {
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

    private void tickIntercept() {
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
            this.attackRange = this.altitude;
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
                if (this.target == Game.hero && this.target.animPhase == 5) {
                    this.target.animFrame = 0;
                    this.target.animPhase = 0;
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

    private void refreshTarget() {
        if (this.target == Game.partner) {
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
            if (--Game.activeEnemies < 0) {
                Game.activeEnemies = 0;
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
        if ((this.flags & 32) == 0 || Game.stage > 3) {
            if (this.state[3] <= 0 && (this.flags & 32) == 0) {
                this.tickWander();
                return true;
            }
            if ((this.flags & 32) == 0 || this.state[3] > 0) {
                this.queueAction(this.target, 26, 1);
                return false;
            }
        }
        if (this.target.stats[0] > 0 && ((this.flags & 32) == 0 || Game.stage != 0 && !Game.inDialog)) {
            int dist = this.distanceSqTo(this.target);
            // 2500 is 50 squared. The 3600 below is 60 squared.
            if ((this.target.flags & 3) != 3 && Game.stage > 3 || dist > 2500 || this.target.stats[0] <= 0) {
                this.targetX = this.target.posX;
                this.targetY = this.target.posY;
                this.updatePath();
                if (!Game.inCutscene && (this.target.flags & 3) < 3 && (this.flags & 32) == 0 && Game.stage > 2 && dist <= 3600) {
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
                this.tickIntercept();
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

    public final void aimAt(int worldX, int worldY) {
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
    private void beginStrike(Unit other) {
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
        this.posX += Engine.fromFixed(this.velX * Game.tickScale) * 24 / 16;
        this.posY += Engine.fromFixed(this.velY * Game.tickScale) * 24 / 16;
        updateFacing(this);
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
        // attackRange holds the pre-move altitude that the else branch restores.
        if (this.altitude - this.attackRange <= 1 && !canMove(this, false)) {
            int tile;
            // Tiles with bit 64 set leave the altitude unchanged.
            if (((tile = Game.tileInfo(0, World.tileAt(0, Engine.fromFixed(this.posX), Engine.fromFixed(this.posY)))) & 64) == 0) {
                this.altitude = tile & -225;
            }
        } else {
            // Blocked: step back and lose half the speed.
            this.posX = this.savedX;
            this.posY = this.savedY;
            this.altitude = this.attackRange;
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
            if (Game.hero == this && !Game.inCutscene && !Game.cameraLocked) {
                Game.centerCamera(Engine.fromFixed(this.posX), Engine.fromFixed(this.posY), 0, 0);
                Game.refreshView();
            }

            if (this.sprite != null && this.sprite.imageId != -1) {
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
            Game.cameraDelay = 8;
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

    private void faceHero() {
        int dx = Game.hero.posX - this.posX;
        int dy = Game.hero.posY - this.posY;
        // The dominant axis is tried first. Codes 0 and 2 mean negative and positive x; 3 and 1
        // mean negative and positive y. If none match, the heading falls back to 1 or 2.
        if (Engine.abs(dx) > Engine.abs(dy)) {
            if (dx < 0 && this.isMoveBlocked(0)) {
                this.state[1] = 0;
                return;
            }

            if (dx > 0 && this.isMoveBlocked(2)) {
                this.state[1] = 2;
                return;
            }

            if (dy < 0 && this.isMoveBlocked(3)) {
                this.state[1] = 3;
                return;
            }

            this.state[1] = 1;
        } else {
            if (dy < 0 && this.isMoveBlocked(3)) {
                this.state[1] = 3;
                return;
            }

            if (dy > 0 && this.isMoveBlocked(1)) {
                this.state[1] = 1;
                return;
            }

            if (dx < 0 && this.isMoveBlocked(0)) {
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
                    Game.hero.faceUnit(Game.hero.target2);
                    Game.hero.setMode(5);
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
            this.prepareAttack();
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

                    this.beginStrike(this.knockbackSource());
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

    private boolean isInLeash() {
        if (this.facing != -1 && Game.stage == 5) {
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
        if (this.facing != -1 && Game.stage == 5) {
            return this.posX >= 0 && this.posY >= 0 && this.posX < Engine.toFixed(World.width(0)) && this.posY < Engine.toFixed(World.height(0));
        } else if ((this.flags & 2048) == 0 && !Game.isTracked(this)) {
            if (this.posX >= 0 && this.posY >= 0 && this.posX < Engine.toFixed(World.width(0)) && this.posY < Engine.toFixed(World.height(0))) {
                int engageRange = Engine.engageRange();
                int nearRange = World.viewDistance / 2;
                int dist = this.approxLength(Engine.fromFixed(this.posX - Game.hero.posX), Engine.fromFixed(this.posY - Game.hero.posY));
                // The angle is the hero's heading times 64 subtracted from 256, so heading 1 gives
                // 192.
                int dirX = Engine.toFixed(Engine.cos(256 - 16 * Game.hero.state[1] * 4)) / Game.speedScale;
                int dirY = Engine.toFixed(Engine.sin(256 - 16 * Game.hero.state[1] * 4)) / Game.speedScale;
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


}
