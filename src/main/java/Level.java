/**
 * The map under the name Level (see TileMap): the names that are called on Level alone.
 */
class Level extends TileMap {

    /** TileMap.blocks, columns, rows and layers under the names read on Level; set by load. */
    static byte[] blockLayout;
    static int blocksWide, blocksHigh;
    static int[][] blockSizes;

    /** Pixel x and y of a block's corner. */
    static int blockX(int block) {
        // Level adds no arithmetic: each accessor below returns TileMap's value unchanged, so
        // clamping and edge behaviour are TileMap's.
        return columnOf(block);
    }

    static int blockY(int block) {
        return rowOf(block);
    }

    /** Width and height of a block in tiles. */
    static int tileWidth(int layer) {
        return cellWidth(layer);
    }

    static int tileHeight(int layer) {
        return cellHeight(layer);
    }

    /** Tile column and row of a pixel, kept within the map. */
    static int toTileX(int px, int span) {
        return toColumn(px, span);
    }

    /**
     * Arguments come layer first here, the reverse of toTileX, which takes the pixel first.
     */
    static int toTileY(int layer, int py) {
        return toRow(layer, py);
    }

    static int getCameraX(int layer) {
        return scrollX(layer);
    }

    static int getCameraY(int layer) {
        return scrollY(layer);
    }

    static int getPixelWidth(int layer) {
        return pixelWidth(layer);
    }

    static int getPixelHeight(int layer) {
        return pixelHeight(layer);
    }
}
