final class Unit {
    public static final int[] initialValues = {34, 96, 0, 0, 3};
    int velX = 0;
    int velY = 0;
    int flags=0;
    final byte[] state = new byte[19];
    static Unit current;
    public int posX;
    public int posY;
    public int altitude;
    public int hitPoints;
    public Sprite sprite;
    public Unit target2;
    public int blockCount;
    public int[] cellYs;
    public int[] frameHeight;
    public int moveDx;
    public int moveDy;
    public int goalX;
    public static int lastSelected=-1;
    static int pendingCount;
    static int createdCount;

    static int countA;
    static int countB;

    public int lastDirection=-1;
    public static int baseSpeedX=MathUtil.toFixed(26);
    public static int baseSpeedY=MathUtil.toFixed(22);
    public static Unit secondTarget=null;
    public static int globalCount;
    public static int globalOffsetY;
    static int[] gradient=new int[2];
    static int stepCounter;
    int animTick=0;
    int baseHeight;
    public int rallyX;
    public int rallyY;
    public int pathCounter;

    public int actionParam;
    public int actionArg;

    public int auxA;
    public int auxB;
    public int auxC;
    public int auxD;

    public static int globalTick;
    public int idleTime;
    public int goldCarried;
    public static boolean chasing=false;
    public int armor;
    int frameDelay;
    public static int lastMenuChoice=-1;
    public static int lastTargetChoice=-1;

    static boolean suppressFocus=false;
    public static int actionState;
    int[] history = new int[8];

    int attackTicks;
    int boundsY1;
    int stepX;
    int elapsed;
    int pendingB;
    int pendingC;
    int heightOffset;
    int pendingE;
    int pendingF;
    int pendingG;
    int frame;
    int jumpPhase;

    public static int maxVelocity=342;
    public int offsetLimitX;
    public int maxCapacity;
    public static int chaseDistance=400;
    public int moveDir2=0;
    static int flashTimer;

    int baseCost;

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
            Game.runCounter=8;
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
        Game.runCounter=8;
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
            Game.runCounter=8;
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
        this.idleTime=-1;this.goldCarried=-1;Game.runCounter=8;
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
        Game.runCounter=8;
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
        if(this.target2==null||this.target2.health[0]<=0) {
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
        steer(gradient[0],gradient[1]);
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
            Game.runCounter=8;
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

    private void onDeath() {
        startJumpTick();
        Game.afterUnitReset();
    }

    private void onCaught() {
        updateMovement();
        Game.afterUnitReset();
    }

    /** Reset pose and restart movement */
    private void resetToStart() {
        resetPose();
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
        // While the unit is in action state 0 and the input matches globalCount/globalOffsetY,
        // movement waits until 400 units of frame time have built up.
        if(this.actionState==0) {
            if(offsets[0]==globalCount&&offsets[1]==globalOffsetY) {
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
        Game.runCounter=8;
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

}
