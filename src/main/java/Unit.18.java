final class Unit {

  public static final int[] ANIM_STEP = new int[] { 34, 96, 0, 0, 3 };
  public int speed = 0;
  int velX = 0;
  int velY = 0;
  int flags = 0;
  final byte[] attrs = new byte[19];
  final short[] stats = new short[10];
  int heading = 0;
  public Unit target;
  static int[] activeIds = new int[9];
  Unit next;
  Unit prevUnit;
  static Unit listHead;
  public int posX;
  public int posY;
  public int altitude;
  public int unitGroup;
  public int spriteId;
  public int unitId;
  public Sprite sprite;
  public int tempCurrI;
  public int degRoll;
  public int[] tempModX;
  public int range;
  public int testedNumOptions;
  public int tempCurrIte;
  public static Unit tempAttackU;
  public static short[] shortTable;
  public Unit blockedBy;
  public int currentOption;
  public static int maxSpeedMod = 0;
  static int[] tempVec = new int[3];
  public static int MA_tempModX;
  public static boolean trackingOn = false;
  public static boolean lockedOn = false;
  static int[] tempPair = new int[2];
  static Unit activeControlled;
  boolean stopPending;
  boolean inactive;
  int turnStep;
  public int slotIndex = -1;
  public int reloadPenalty;
  public int attackOrder = -1;
  public boolean canAttack = false;
  static int[] dirSteps = { 1, 0, -1, 0 };
  public int targetX;
  public int targetY;
  int time = 0;
  int frameCount = 0;
  boolean hasMoved = false;
  public boolean isBusy;
  int useIdle;
  public int idleTime;
  public int visibleDir;
  int toX;
  int toY;
  int reloading;

  public static int chaseRange = 400;
  public int moveDir2 = 0;

  static boolean flashState;
  static int flashTimer;
  int baseCost;
  int moveGrid;
  int hitCleared;
  int arcDeltaX;
  int baseAmmo;
  int stateTime;
  int delay;
  int frameDelay;
  int burstCount;

  static int cacheStamp;
  static int cacheCount;
  static int lineStepStuff;
  static int lineStepStuff2;
  static int frameCounter;
  static int lineError;
  static int lineRemaining;


  int scale = 0;
  static int ATTACK_RANGE_CLOSE = Engine.mul1KTo(340);
  static int DETECT_RANGE = Engine.mul1KTo(180);
  static int SEPARATION = Engine.mul1KTo(40);
  static final int MAX_SPEED = Engine.mul1KTo(80);
  static final int aggroRange = Engine.mul1KTo(100);


  public static int defaultSpeed = 3;
  public static int killCount;



  public static int frameSkip;

  public static byte[] rawBuf;
  public static int lastFrameTime;
  static int timerCounter;
  static int[] normalTmp;
  public static int[] paletteBuf;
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
    // lies on, and is zero on the line. Each product is scaled by div1K before the subtraction.
    int midX = x + dirX;
    int midY = y + dirY;
    return Engine.div1K((x - midX) * (toY - midY)) - Engine.div1K((y - midY) * (toX - midX));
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
      updatePosition();
      if (stopPending) {
        endPursuit();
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
    updatePosition();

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
          if (Game.layers[World.objectLayers[swapW] & 0x1f] == null) {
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
        brake(false);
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
      setGoal2(target.posX, target.posY);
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


  private void stopMoving() {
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
  private static int getLineX() {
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
    hitCleared = -1;
    baseAmmo = delay;
  }

  private void clearAction() {
    baseAmmo = 0;
    moveGrid = -1;
  }

  private void setGoal(int hitCleared, int arcDeltaX) {
    this.hitCleared = hitCleared;
    this.arcDeltaX = arcDeltaX;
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




}
