final class Unit {

    public static final int  initialValues[] = { 34, 96, 0, 0, 3 };
    public int speed = 0;
    int velX = 0;
    final byte state[] = new byte[19];
    final short stats[] = new short[10];
    int heading = 0;
    public Unit target;
    Unit        next;
    static Unit current;
    public int          posX;                    // fixed-point X coordinate
    public int          posY;                    // fixed-point Y coordinate
    public int          altitude;
    public int          speed2;
    public Sprite       sprite;                  // unit image
    public short        ammoCount;
    public int[]        clickPosition;
    public int     steps;
    public int      armor5;
    static int[]   slotFlags = new int[3];
    static int[]   slotTiles = new int[3];
    static int[]   slotGoalX = new int[3];
    public static int globalCount;
    public static int globalDirY;
    public static short[][]    speedTable;
    public static short[][]    accelTimes;
    int       maxStep = 3;
    boolean   frozen = false;
    boolean   flipped;
    public int        targetX;
    public int        targetY;
    int        anchorX;
    int        anchorY;
    public int        auxA;
    public int        auxB;
    public static int globalTick;
    public static boolean chasing = false;
    public long[]      masks = new long[24];
    public static int actionState;
    private static Sprite[] effectPool = new Sprite[32];
    private static int loadedIconCount;          // bit mask of effect pool slots in use
    boolean  dead2;
    public int          maxHitPoints;            // remaining shake steps
    public int          maxEnergy;
    public int          armor2;
    int        moveState;                        // 0: looking for a slope segment, 1: following one
    int        boundsX0;
    int        boundsY0;
    int        attackTicks;
    int        boundsY1;
    int        idleTicks3;
    int        blockState;                       // vertical offset applied by the current slope
    int        restTicks;                        // slope gradient
    int   maxTurnSteps = 8;
    int        baseY;
    int        baseOffset;
    int        anchorX2;
    int        anchorY2;
    int        stepX;
    int        stepY;
    int elapsed;
    int        pendingB;
    int        pendingC;
    int        heightOffset;
    int        pendingF;
    int        pendingG;
    int        frame;
    int        jumpPhase;                        // 0: on the ground, 1: jumping, 2: falling
    public static int maxVelocity = 342;
    int      hitPoints2;
    int        aiState2;
    int        fallTimer;
    int        bestX;
    int        attackCooldown;
    int        ammo2;
    int        animPos;
    int        animTicks;
    int        animRate;
    static     int frameCounter;

    public boolean      isActive;

    static int flashTimer2;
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
	    Unit.globalCount = dx;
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
	Unit.globalCount = dx;
	Unit.globalDirY = dy;
	Unit.globalTick = 0;
    }

    static void initSprites() {
	for( int i = 0; i < 32; i++ ) {
	    Unit.effectPool[i] = new Sprite();
	    effectPool[i].setImage( Game.images[55] );
	    Unit.effectPool[i].setAnimation( 24, 1 );
	}
	Unit.loadedIconCount = 0;
    }

    static void releaseSprites() {
	for( int i = 0; i < 32; i++ )
	    Unit.effectPool[i] = null;
	Unit.loadedIconCount = 0;
	Util.freeMemory();
    }

    static void drawSprites() {
	for( int i = 0; i < 32; i++ ) {
	    // Only slots whose bit is set in loadedIconCount are updated and drawn.
	    if( ( Unit.loadedIconCount & 1 << i ) != 0 ) {
		int savedX = Unit.effectPool[i].x;
		int savedY = Unit.effectPool[i].y;
		// switch to screen coordinates for the update, then restore
		Unit.effectPool[i].x
		    = Util.fromFixed( savedX ) - World.viewX( 0 );
		Unit.effectPool[i].y
		    = Util.fromFixed( savedY ) - World.viewY( 0 );
		Unit.effectPool[i].update();
		// The pool keeps fixed-point world coordinates between frames, so they are put back after
		// update.
		Unit.effectPool[i].x = savedX;
		Unit.effectPool[i].y = savedY;
		Unit.effectPool[i].draw( Util.graphics );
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
	    if( ( Unit.loadedIconCount & 1 << i ) == 0 ) {
		Unit.effectPool[i].x
		    = unit.posX
		      + (  Util.fromFixed( unit.stats[8] / 3 )
			   * Util.cos( Util.fromFixed( unit.heading ) ) );
		Unit.effectPool[i].y
		    = unit.posY
		      + (  Util.fromFixed( unit.stats[8] / 3 )
			   * Util.sin( Util.fromFixed( unit.heading ) ) );
		Unit.loadedIconCount |= 1 << i;
		return i;
	    }
	}
	return -1;
    }

    public static void freeSprite( int i ) {
	// Shift binds tighter than XOR, so this is ~(1 << i) and clears only bit i; for i = 3 the mask
	// is 0xfffffff7.
	Unit.loadedIconCount &= 1 << i ^ 0xffffffff;
    }

    private void updateFrame2() { drawSprite4(); }

    private void updateShake() {
	if( maxHitPoints > 0 ) {
	    // The shake range shrinks as the remaining steps count down to zero. With maxEnergy 256
	    // and 5 steps left the range is ±3840, about ±15 after the shift by 8.
	    int rangeX = maxEnergy * ( maxHitPoints + 10 );
	    int rangeY = armor2 * ( maxHitPoints + 10 );
	    int shakeX = Util.randomRange( -rangeX, rangeX );
	    int shakeY = Util.randomRange( -rangeY, rangeY );
	    posX += shakeX >> 8;
	    posY += shakeY >> 8;
	    maxHitPoints--;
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
		int nextW = cells[k + 2];
		int nextH = cells[k + 3];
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
	    int nextW = cells[k + 2];
	    int nextH = cells[k + 3];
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
	return Util.toFixed( Game.waypoints[path][point * 7 + 0] );
    }

    public static int waypointY( int path, int point ) {
	return Util.toFixed( Game.waypoints[path][point * 7 + 1] );
    }

    private boolean isOutOfRange() {
	if( Game.battleMode ) {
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
	int width1 = Util.fromShort( (short) (Game.waypoints[path][point * 7 + 2] & 0xffff) );
	int width2 = Util.fromShort( (short) (Game.waypoints[path][point * 7 + 3] & 0xffff) );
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
	int height1 = Util.fromShort( (short) (Game.waypoints[path][point * 7 + 2] >> 16) );
	int height2 = Util.fromShort( (short) (Game.waypoints[path][point * 7 + 3] >> 16) );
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
	    link = (short) (Game.waypoints[path][point * 7 + 5] >>> 16);
	    break;
	case 1:
	    link = (short) (Game.waypoints[path][point * 7 + 5] & 0xffff);
	    break;
	case 2:
	    link = (short) (Game.waypoints[path][point * 7 + 6] >>> 16);
	    break;
	case 3:
	    link = (short) (Game.waypoints[path][point * 7 + 6] & 0xffff);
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
	posX = placementX( path, point, side,
		     Util.fromFixed( stats[4] ), lane );
	posY = placementY( path, point, side,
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
	int angle = facingToAngle( state[1] );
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
	    Game.effectBonus += 5;
	baseY = posY;
	// Uses the same scale of 16 per height step that startJump stores in heightOffset.
	baseOffset = altitude * 16;
	jumpPhase = 2;
    }
}
