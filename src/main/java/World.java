/**
 * The map under the name World (see TileMap): the names that are called on World alone. Its
 * blocks are the regions or objects of its callers.
 */
class World extends TileMap {

    /** Pedestrians farther than this many pixels from the hero are out of their leash. */
    static int viewDistance;
    /** Room of each block: 0 outdoors, otherwise the number of the interior the block is part of. */
    static byte[] rooms;
    /** TileMap.blocks, columns and rows under the names read on World; set by load. */
    static byte[] regionTypes, objectLayers;
    static int regionColumns, regionRows;

    /** Index of the tile under pixel (px, py), or -1 off the map. */
    static int cellAt(int layer, int px, int py) {
        // Pixels here, not the fixed point that roomAt takes.
        return tileIndexAt(layer, px, py);
    }

    /** Tiles across a block. */
    static int cellsPerRegion(int layer) {
        return cellWidth(layer);
    }

    /** Tiles in a row of the map. */
    static int rowStride() {
        return tileStride();
    }

    /** Pixel x and y of a block's corner. */
    static int objectX(int block) {
        return columnOf(block);
    }

    static int objectY(int block) {
        return rowOf(block);
    }

    /** Repaints the whole map on the next draw (after a door). */
    static void rebuild() {
        refresh();
    }

    /** Room of the block under fixed-point (fx, fy): 0 outdoors or off the map. */
    static int roomAt(int fx, int fy) {
        // cellIndexAt takes fixed point, unlike cellAt, which takes pixels.
        int block = cellIndexAt(fx, fy);
        // Two cases count as outdoors: a negative block (off the map), and any query before load
        // has set rooms. Without this test, both would throw.
        return block < 0 || rooms == null ? 0 : rooms[block];
    }
}
