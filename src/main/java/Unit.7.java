import javax.microedition.lcdui.Image;

/**
 * A unit on the map. state[0] picks the event handler in dispatchEvent, state[3] is the skill
 * index passed to Game.skillStat and the charge table, and stats[0] is what damage subtracts from.
 * Events carry their code in the low byte and an amount in bits 8 to 15.
 */
final class Unit {

  public static final int[] BASE_VALUES = {34, 96, 0, 0, 3};

  public int speed = 0;

  int velX = 0;
  int velY = 0;
  int flags = 0;
  final byte[] state = new byte[19];
  final short[] stats = new short[10];
  public Unit target;
  Unit next;
  Unit chaser;
  static Unit current;
  static Unit activeUnit;

  public int posX;
  public int posY;
  public int altitude;

  public int dir;

  public int speed2;
  public int enemy;

  public Sprite sprite;

  public Unit target2;

  public short ammoCount;

  public int attackPower2;

  public int attack;
  public int armor5;
  public static short[] spriteFrames;
  public static Unit secondTarget;
  public int velocityResult;
  public static Unit cursor;
  public static boolean canAttack;
  public static boolean attackBlocked;
  public static short[][] accelTimes;
  int tableRow = 3;
  int idleTicks;
  boolean frozen;
  int animTick;
  boolean moving;
  int damageTaken;
  int healAmount;
  public int baseFrame;
  int attackTimer;
  public int attackRange;
  public int aiTimer = -1;
  public int ammo;
  public boolean canCounter;
  int idleTicks2;
  static Sprite randomSource = new Sprite();
  int arcFrame;
  public static int mode;
  public int actionParam;
  public int actionArg;
  public int auxC;
  public int auxD;
  public int idleTime;
  public int goldCarried;
  public int armor;
  int bestX;
  static int lineRemaining;
  int scale;
  public static Image[] icons = new Image[3];
  public byte animFrame;
  public byte animPhase;
  static int cooldownCounter;
  static int moveDy;
  int chargeTicks;
  public static byte[] cellMap;

  // The upper three bits of a tile value are flags; masking them off leaves the tile height.
  private int[] scanRight(int step, int margin) {
    // Steps right, counting in Game.scanSteps, until the tile height rises more than 2 above
    // altitude or the view edge minus margin is passed. Game.scanSteps and Game.scanExtra must be
    // 0 on entry, and both are cleared again before returning.
    int limit = Game.mapOriginX + Util.toFixed(Util.viewWidth()) - margin;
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
    int limit = Game.mapOriginY + margin;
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
    int x = Game.mapOriginX + margin;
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
    if (Game.skillLocked && this.state[0] != 2) {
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
        clearSelection();
      }

      if (this.target2 != null) {
        planMoveWithTarget();
      } else if (Game.cursorActive) {
        showCursorSelection();
      } else {
        returnToIdle();
      }
    }

    else if (this.target2 != null && this.target2.stats[0] > 0 &&
        this.target2.state[0] == 4) {
      cancelOpposingAction();
    }
  }

  /**
   * Acts on the last planMoveWithTarget result. It stops a state-4 primary target and, for skills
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

  private void planMoveWithTarget() {
    Game.useSkill(this.state[3]);
    // && binds tighter than ||, so the auxC/auxD clause alone allows the attack. Otherwise the
    // target needs line of sight to a point 32 above it or must be closer than 32. It must also
    // not be lower when canSeeTarget(target2) holds, nor higher when canSeeTarget(this) holds.
    canAttack = (hasLineOfSight(Util.toInt(this.target2.posX),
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
      returnToIdle();
    } else {
      attackUnit(this.target2);
    }

    // Skills 3 and 5 test secondTarget by the same rule and call Game.useSkill a second time.
    if (this.state[3] == 3 || this.state[3] == 5) {
      if (secondTarget != null) {
        attackBlocked = (hasLineOfSight(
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
          returnToIdle();
        } else {
          attackUnit(secondTarget);
        }
      } else if (!canAttack) {
        returnToIdle();
      } else {
        attackUnit(this.target2);
      }

      Game.useSkill(this.state[3]);
    }
  }

  private void showCursorSelection() {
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
    int charges = Game.skillCharges[skillIndex(this.state[3])];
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

        Game.skillCharges[skillIndex(this.state[3])] = 0;
        setAction((byte) 0);
        this.state[3] = 0;
      }

      // A negative balance is never stored.
      if (charges < 0) {
        return;
      }

      Game.skillCharges[skillIndex(this.state[3])] = charges;
      // A stored value whose low 16 bits are 0 but upper bits are not sets the skill lock.
      // Example: 65537 - 1 = 65536.
      if ((charges & '\uffff') == 0 && (charges & -65536) != 0) {
        Game.skillLocked = true;
      }
    }
  }

  private void attackUnit(Unit other) {
    int distance;
    if ((distance = this.distanceTo(other)) <= 0) {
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
        offsetY = (-(dx < 0 ? -1 : 1)) * Util.toFixed(8);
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
        this.drawMarkerEvent(event, other);
    }

  }

  private void handleCommand(int event, Unit other) {
    switch (event & 255) {
      case 4:
        this.resetAll();
        break;
      case 6:
      case 13:
        this.receiveDamage(other, event);
        break;
      case 7:
        // enterNextStage sets gameOver, so later code 7 events are ignored while it stays set.
        if (Game.gameOver) {
          break;
        }

        this.enterNextStage(other);
        return;
      case 9:
        this.applyPoison(other, event);
        break;
      case 10:
        this.returnToMainMenu();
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

  private void returnToMainMenu() {
    Game.clearInput();
    Game.selectedSlot = -1;
    Game.hoveredSlot = -1;
    Game.stageEnding = true;
    Game.setSelection(-1, -1, false);
    Game.statusText = "";
    Game.selectedOption = -1;
    this.speed = 0;
    this.flags = 1;
    this.flags |= 1024;
    Game.inputMode = 0;
    Game.focusCamera(Util.toInt(this.posX), Util.toInt(this.posY), 0, 0);
    Game.screenState = 1;
    Game.victory = true;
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

  private void enterNextStage(Unit other) {
    Game.selectedSlot = -1;
    Game.hoveredSlot = -1;
    Game.clearInput();
    if (mode == 11) {
      clearTarget();
    }

    Game.gameOver = true;
    Game.pendingAction = -1;
    Game.setSelection(-1, -1, false);
    Game.statusText = "";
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

  private void resetAll() {
    this.tickAction();
    // Same exemption test as decrementSkillCooldown. An exhausted non-zero skill moves on through
    // cycleState.
    if (Game.skillCharges[skillIndex(this.state[3])] <= 0 &&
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
        if (!Game.lastAttacker.tryMoveTo(Game.player, true)) {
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

}
