/*
 * Loads level0.txt once and checks, on its real data, the map's sizes, the pixel and fixed-point
 * lookups that turn a position into a tile or block, what a tile gives for height, kind and
 * blocking, and how the loader packs road nodes, spawn records and the tables Unit and Game read.
 * Every test relies on the static tables filled by that one load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tile and block lookups of TileMap, on the shipped level, and what its loader fills. */
public class TileMapTest {

    @BeforeClass
    public static void loadLevel() {
        TileMap.load("/level0.txt");
    }

    /**
     * Block lookups take fixed-point positions while tile lookups take pixels; this converts
     * between them.
     */
    private static int fixed(int px) {
        return MathUtil.toFixed(px);
    }

    @Test
    public void mapIsFourByFourBlocksOfSixteenTiles() {
        // A block is 16 tiles of 16 pixels, 256 pixels wide; four blocks a row make 64 tiles and
        // 1024 pixels.
        assertEquals(4, TileMap.columns);
        assertEquals(4, TileMap.rows);
        assertEquals(16, TileMap.tileCount);
        assertEquals(256, TileMap.tileWidth);
        assertEquals(64, TileMap.tileStride());
        assertEquals(64, TileMap.tileRows());
        assertEquals(1024, TileMap.pixelWidth(0));
        assertEquals(16, Level.tileWidth(0));
    }

    @Test
    public void tileIndexIsRowTimesStridePlusColumn() {
        assertEquals(0, TileMap.tileIndexAt(0, 0, 0));
        // x 17 is tile column 1 and y 33 tile row 2, so 2 * 64 + 1 = 129; x 1024 is one past the
        // edge and gives -1, while toColumn clamps 5000 to the last column, 63.
        assertEquals(2 * 64 + 1, TileMap.indexAt(0, 17, 33));
        assertEquals(-1, TileMap.tileIndex(0, 1024, 0));
        assertEquals(-1, TileMap.cellIndex(0, -1, 5));
        assertEquals(3, TileMap.toColumn(50, 64));
        assertEquals(63, TileMap.toColumn(5000, 64));
    }

    @Test
    public void blockLookupsTakeFixedPoint() {
        // 300 pixels is block column 1, row 1, so block 1 * 4 + 1 = 5; 511 stays in block 5, whose
        // origin is x 256, and block 9 is row 2, at y 512.
        assertEquals(5, TileMap.cellIndexAt(fixed(300), fixed(300)));
        assertEquals(5, TileMap.indexOf(fixed(511), fixed(511)));
        assertEquals(-1, TileMap.sectorAt(fixed(-1), fixed(10)));
        assertEquals(256, TileMap.columnOf(5));
        assertEquals(512, Level.blockY(9));
        assertEquals(2, TileMap.tileType(fixed(300), fixed(300)));
    }

    @Test
    public void tilesCarryHeightAndKind() {
        // Block 1 is a building: roof at height 4 above a wall face of height 15.
        assertEquals(4, Game.tileAt(0, TileMap.tileIndexAt(0, 256 + 100, 90)));
        // Lower down the same building the tile gives its wall height; tileKindAt reads the roof
        // tile straight from pixels.
        assertEquals(15, Game.tileInfo(0, TileMap.tileIndexAt(0, 256 + 100, 180)));
        assertEquals(4, Game.tileKindAt(0, 256 + 100, 90));
        // Block 2 is the petrol station: its canopy is a roof (0x40) at height 4.
        assertEquals(0x44, Game.tileAttribute(0, TileMap.tileIndexAt(0, 512 + 120, 110)));
        // Road, pavement, grass and water.
        assertEquals(0, Game.cellType(0, 10, 10));
        assertEquals(1, Game.cellTypeAt(0, 68, 68));
        assertEquals(2, Game.tileIndexAt(0, 90, 90));
        assertEquals(3, Game.tileKindAt(0, 140, 140));
        // A negative tile index gives -1.
        assertEquals(-1, Game.tileProp(0, -1));
    }

    @Test
    public void wallsBlockAndRoofsLetWalkersUnder() {
        // A wall blocks, the canopy lets a walker through, and a point off the map's left edge
        // blocks.
        assertTrue(Game.isBlocked(0, 256 + 100, 180, 0, 2));
        assertFalse(Game.isBlocked(0, 512 + 120, 110, 0, 2));
        assertTrue(Game.isBlocked(0, -5, 10, 0, 2));
        // The terrace (height 2) needs a climb on foot; a car's step of 3 takes it.
        assertTrue(Game.isBlocked(0, 256 + 110, 256 + 115, 0, 2));
        assertFalse(Game.isBlocked(0, 256 + 110, 256 + 115, 0, 3));
        // Standing on the canopy itself, its edge is no longer open from below.
        assertFalse(Game.isBlockedFacing(0, 512 + 120, 110, 0, 2, 0));
        int[] range = new int[4];
        Game.tileRange(-16, 20, 40, 70, range);
        assertArrayEquals(new int[]{0, 1, 3, 4}, range);
    }

    @Test
    public void roadNodesArePackedAsUnitReadsThem() {
        // Halves are read as signed shorts, so an unsigned shift followed by a short cast brings
        // back -1 for an empty link.
        int[] node = Game.nodes[5];
        assertEquals(7, node.length);
        assertEquals(288, node[0]);
        assertEquals(4, (short) (node[2] >> 16));
        assertEquals(4, (short) (node[3] & 0xffff));
        assertEquals(6 << 8, node[5] >>> 16);
        assertEquals(9 << 8, node[6] & 0xffff);
        assertEquals(-1, (short) (Game.nodes[3][5] >>> 16));
        assertEquals(0, Game.routes[0][0]);
        assertEquals(1, Game.routes[0][1]);
    }

    @Test
    public void perTypeTablesAreFilled() {
        for (int type = 0; type < 8; type++) {
            assertEquals(4 * 5, Game.tileNodes[type].length);
        }
        // Node 0 goes east to node 1 and south to node 3; north and west cross the road.
        assertEquals(1, Game.tileNodes[0][2] & 0xff);
        // The byte cast makes 0xff read as -1, no link.
        assertEquals(-1, (byte) (Game.tileNodes[0][2] >>> 8));
        assertEquals(3, Game.tileNodes[0][3] >>> 8 & 0xff);
        assertEquals(5 * 7, Game.doorTable[1].length);
        assertNull(Game.doorTable[0]);
        assertEquals(12, Game.portalTable[5][3]);
        assertNotNull(Game.pathNodes[2]);
        assertEquals(10, Game.slopeTables[2].length);
        // Block 5's origin is x 256, so its node 0 lies 68 pixels in; block 4 is row 1, at y 256.
        assertEquals(fixed(256 + 68), Game.nodeX(5, 0));
        assertEquals(fixed(256 + 252), Game.pointY(4, 2));
    }

    @Test
    public void spawnRecordsAreFiledUnderTheirBlock() {
        // Each record is 7 shorts: x, y, a type, and at offset 6 a spawned mark that starts at 0;
        // block 0 holds 3 of them.
        short[] records = Game.tileFlags[0];
        assertEquals(3 * 7, records.length);
        assertEquals(68, records[0]);
        assertEquals(4, records[2]);
        assertEquals(0, records[6]);
        // tileFlagsMap entries take 8 values each; block 5 has 3 entries.
        assertEquals(3 * 8, Game.tileFlagsMap[5].length);
        assertEquals(0, Game.tileFlagsMap[5][2]);
        assertEquals(5, Game.zones[0].length);
    }

    @Test
    public void unitAndGameTablesAreFilled() {
        assertEquals(12, Unit.speedTable.length);
        assertTrue(Unit.speedTable[6][6] > 0 && Unit.speedTable[0][0] < 0);
        assertTrue(Unit.accelTimes[0][0] < 0 && Unit.accelTimes[0][1] > 0);
        // 16 directions stored as x, y pairs: direction 0's x is +trigScale and direction 4's y is
        // -trigScale, up the screen.
        assertEquals(32, Unit.DIR_OFFSETS.length);
        assertEquals(Game.trigScale, Unit.DIR_OFFSETS[0]);
        assertEquals(-Game.trigScale, Unit.DIR_OFFSETS[4 * 2 + 1]);
        assertEquals(24, Unit.comboData.length);
        assertEquals(8, Unit.colorLookup.length);
        assertEquals(40, Unit.tileMap.length);
        assertEquals(16, Unit.bitmap.length);
        assertEquals(11, Game.weaponTable.length);
        assertEquals(16, Game.cellSize);
        assertEquals(6, Game.typeLevels[39]);
        assertFalse(Game.hasRooms());
        // The hero starts at pixel x 392.
        assertEquals(392, TileMap.startX);
    }
}
