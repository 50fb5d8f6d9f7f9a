final class Unit {
   public static final int[] DEFAULT_PARAMS = {34, 96, 0, 0, 3};
   public int speed = 0;
   int pathStep = 0;
   int velY = 0;
   int flags = 0;
   final byte[] state = new byte[19];
   final short[] stats = new short[10];
   int heading = 0;
   public int variant;
   static int[] tempValues = new int[4];
   Unit prevUnit;
   Unit nextUnit;
   Unit pairedUnit;
   static Unit current;
   public int posX;
   public int posY;
   public int altitude;
   public int unitType;
   int[] waypoints;
   int[] orders;
   public int spriteId;
   public int layer;
   public Sprite sprite;
   public Unit target2;
   public int mode;
   public short ammoCount;
   public int phase;
   public int[] route;
   public int counter;
   public int timer;
   public int tier;
   public int radius;
   public int score;
   public static short[] DIR_OFFSETS;
   public int groupId = -1;
   public int order;
   public boolean exiting = false;
   public static Unit cursor = null;
   public static int cooldown2 = 0;
   public static boolean confirmed = false;
   private static int[] pathScratch = new int[2];
   static Unit activeUnit;
   int tableRow = 3;
   int stepCount = 0;
   int animTick = 0;
   boolean hasMoved;
   int damageTaken;
   int healAmount;
   boolean blocked;
   public boolean dead = false;
   public int rank;
   public int ammo;
   public int ownerId = -1;
   int aimX;
   int aimY;
   int delay = 0;
   int lastHit;
   public int targetX;
   public int targetY;
   int idleTicks2 = 0;
   static byte[] tmpBytes = new byte[3];
   public int actionParam;
   public int actionArg;
   int attackPriority;
   int effectTimer;
   int chargeTicks = 0;
   public boolean isActive;
   static int globalFlag;
   int baseHeading;
   int markY;
   int cooldownLeft;
   int burstCount2;
   int cmdMode;
   public int freezeTicks;
   public int animIndex;
   public static int lastCode;
   public static int speedCode;
   public int[] extraData;
   static int sharedCount;
   int stepX;
   int stepY;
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

   private boolean canUseDoorAt(int x, int y) {
      return this.checkDoorAt(x, y);
   }

   private boolean canUseDoorHere() {
      return this.checkDoorAt(this.posX, this.posY);
   }

   private boolean canUsePortalAt(int x, int y) {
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

   private boolean canUsePortalHere() {
      return this.checkPortalAt(this.posX, this.posY);
   }

   // Reads the direction keys and maps them to one of eight headings, or -1 when none is held.
   public static int getDirection() {
      // The static scratch array is shared, so both axes are cleared before each read. The result
      // is an even 16-step heading, for example +x gives 0 and +x with -y gives 2.
      pathScratch[1] = 0;
      pathScratch[0] = 0;
      readDirectionInput(pathScratch);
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
               resetToStart(this, this.actionParam, this.state[1], this.actionArg);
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
               resetToStart(this, this.actionParam, this.state[1], this.actionArg);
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
         this.issueCommand((byte)17, null);
      }

      this.ammo = Core.randomRange(0, 100);
      if (this.state[0] == 3 && this.sprite.animation.variantCount > 2) {
         this.variant = Core.randomRange(0, this.sprite.animation.variantCount - 1);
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
      this.updateBounds();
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

   private void updateAction2() {
      this.updateBounds();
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
         int frame = (ctx = this.sprite.animation).frameAt(this.sprite.frame, this.sprite.frameTick);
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
      int sprIdx = (ctx = this.sprite.animation).frameAt(this.state[1], 0) & 255;
      int[] offsets = Game.attachmentOffsets(this.spriteId, sprIdx);
      int drawX;
      int drawY;
      if (!Settings.lowDetail) {
         short entry = ctx.frames[this.sprite.frame];
         int dx = ctx.offsetX(entry) + fieldW;
         int dy = ctx.offsetY(entry) + fieldH;
         int slot = 12;
         int offsetX = Core.toFixed(Core.cos(256 - 16 * this.state[1])) / Game.trigScale;
         int offsetY = Core.toFixed(Core.sin(256 - 16 * this.state[1])) / Game.trigScale;
         boolean facingTarget;
         // Picks attachment offset slot 12 or 14 from the side the target lies on, swapped when
         // the frame is mirrored (flag bit 1). Flag bit 2 flips the vertical offset.
         if ((facingTarget = this.chooseTurnDir(this.posX, this.posY, offsetX, offsetY, Core.toFixed(1), this.target2.posX, this.target2.posY, 1) > 0) != false) {
            if ((ctx.flags[entry] & 1) == 1) {
               slot = 14;
            }
         } else if ((ctx.flags[entry] & 1) != 1) {
            slot = 14;
         }

         if ((ctx.flags[entry] & 1) != 1) {
            drawX = this.sprite.x + offsets[slot] + dx;
         } else {
            drawX = this.sprite.x - offsets[slot] + dx;
         }

         if ((ctx.flags[entry] & 2) != 2) {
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
}
