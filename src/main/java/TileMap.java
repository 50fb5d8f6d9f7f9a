import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The city map: a grid of blocks, each block a grid of tiles, with the camera and the drawing of
 * the tiles in view.
 * <p>
 * Two sizes of cell are in use. A tile is 16 pixels (layers[l][0..1]) and carries an attribute
 * byte (bits 0-4 height, 0x40 roof or bridge that walkers pass under, height 15 a wall face) and a
 * kind of ground (0 road, 1 pavement, 2 grass, 3 water, 4 roof, 5 wall, 6 low wall, 7 stairs).
 * Tile lookups take a layer and pixel coordinates and give the tile index row * tileStride() +
 * column, or -1 off the map; Game.tileAttribute and Game.tileKindAt read the tile. A block is
 * layers[l][2] by layers[l][3] tiles (tileWidth by tileHeight pixels); its byte in blocks holds
 * its type in the low five bits, which selects the per-type tables of Game (sidewalk and cover
 * nodes, doors, portals, slopes, areas). Block lookups take fixed-point coordinates.
 * <p>
 * The level file (load) gives the block grid, the tile pattern of each block type, and the tables
 * of Game and Unit.
 */
class TileMap {

    /** Block bytes, row by row; the low five bits are the block type. */
    static byte[] blocks;
    /** Blocks across and down the map. */
    static int columns;
    static int rows;
    /** Number of blocks. */
    static int tileCount;
    /** Size of a block in pixels. */
    static int tileWidth;
    static int tileHeight;
    /** blocks, columns, rows, tileCount, tileWidth and tileHeight under other names; set by load. */
    static byte[] tiles, cellKinds;
    static int cellColumns, cellsX, cellsY, cellTotal, cellWidth, cellHeight;
    /** Per layer: tile width and height in pixels, block width and height in tiles. */
    static int[][] layers;
    /** Per layer, the attribute byte and the kind of ground of each tile. */
    static byte[][] attrs;
    static byte[][] kinds;
    /** Colour drawn for each kind of ground. */
    static int[] kindColors;
    /** Spawn records closer than this many pixels to the hero spawn their unit. */
    static int maxDistance;
    /** Units farther than this many pixels from the selected unit are released. */
    static int despawnDistance;
    /** The hero's start, in pixels. */
    static int startX;
    static int startY;

    /** Camera: the map pixel shown at the top-left corner of the screen. */
    private static int viewLeft;
    private static int viewTop;
    /** Tiles drawn last, kept in an image: its top-left tile and size in tiles. */
    private static Image cache;
    private static int cacheColumn;
    private static int cacheRow;
    private static int cacheColumns;
    private static int cacheRows;
    private static boolean cacheValid;

    /** Sections of the level file being loaded: name -> Vector of lines. */
    private static Hashtable sections;

    // ---- tiles

    /** Index of the tile under pixel (px, py) of the layer, or -1 off the map. */
    static int tileIndexAt(int layer, int px, int py) {
        // Checked before dividing, so a pixel just left of or above the map does not round into
        // tile 0.
        if (px < 0 || py < 0 || px >= pixelWidth(layer) || py >= pixelHeight(layer)) {
            return -1;
        }
        // With 16-pixel tiles and 40 tiles a row, pixel (35, 20) is row 1, column 2, so tile 42.
        return py / layers[layer][1] * tileColumns(layer) + px / layers[layer][0];
    }

    static int tileAt(int layer, int px, int py) {
        return tileIndexAt(layer, px, py);
    }

    static int indexAt(int layer, int px, int py) {
        return tileIndexAt(layer, px, py);
    }

    static int tileIndex(int layer, int px, int py) {
        return tileIndexAt(layer, px, py);
    }

    static int cellIndex(int layer, int px, int py) {
        return tileIndexAt(layer, px, py);
    }

    private static int tileColumns(int layer) {
        return columns * layers[layer][2];
    }

    /** Tiles in a row of the map: the step between a tile and the one below it. */
    static int tileStride() {
        return tileColumns(0);
    }

    static int columns() {
        return tileStride();
    }

    static int width() {
        return tileStride();
    }

    /** Rows of tiles. */
    static int tileRows() {
        return rows * layers[0][3];
    }

    /** Tile column of pixel x, kept within a map span tiles wide. */
    static int toColumn(int px, int span) {
        int column = px / layers[0][0];
        if (column < 0) {
            return 0;
        }
        return column >= span ? span - 1 : column;
    }

    /** Tile row of pixel y in the layer, kept within the map. */
    static int toRow(int layer, int py) {
        int row = py / layers[layer][1];
        if (row < 0) {
            return 0;
        }
        int last = rows * layers[layer][3] - 1;
        return row > last ? last : row;
    }

    /** Width and height of the map in pixels. */
    static int pixelWidth(int layer) {
        return columns * layers[layer][2] * layers[layer][0];
    }

    static int pixelHeight(int layer) {
        return rows * layers[layer][3] * layers[layer][1];
    }

    static int width(int layer) {
        return pixelWidth(layer);
    }

    static int height(int layer) {
        return pixelHeight(layer);
    }

    static int widthPixels(int layer) {
        return pixelWidth(layer);
    }

    static int layerWidth(int layer) {
        return pixelWidth(layer);
    }

    static int layerHeight(int layer) {
        return pixelHeight(layer);
    }

    /** Width and height of a block in tiles. */
    static int cellWidth(int layer) {
        return layers[layer][2];
    }

    static int cellHeight(int layer) {
        return layers[layer][3];
    }

    // ---- blocks

    /** Index of the block under fixed-point (fx, fy), or -1 off the map. */
    static int cellIndexAt(int fx, int fy) {
        int x = MathUtil.fromFixed(fx);
        int y = MathUtil.fromFixed(fy);
        // Compared in pixels after the conversion from fixed point.
        if (x < 0 || y < 0 || x >= columns * tileWidth || y >= rows * tileHeight) {
            return -1;
        }
        return y / tileHeight * columns + x / tileWidth;
    }

    static int indexOf(int fx, int fy) {
        return cellIndexAt(fx, fy);
    }

    static int sectorAt(int fx, int fy) {
        return cellIndexAt(fx, fy);
    }

    static int tileIndex(int fx, int fy) {
        return cellIndexAt(fx, fy);
    }

    /** Type of the block under fixed-point (fx, fy), or -1 off the map. */
    static int tileType(int fx, int fy) {
        int block = cellIndexAt(fx, fy);
        // Bits above the low five are not part of the type.
        return block < 0 ? -1 : blocks[block] & 0x1f;
    }

    /** Pixel x and y of a block's top-left corner. */
    static int columnOf(int block) {
        // With 10 blocks across and 64-pixel blocks, block 12 has its corner at (128, 64).
        return block % columns * tileWidth;
    }

    static int rowOf(int block) {
        return block / columns * tileHeight;
    }

    static int tilePixelX(int block) {
        return columnOf(block);
    }

    static int tilePixelY(int block) {
        return rowOf(block);
    }

    // ---- camera

    /** Map pixel at the left (top) edge of the screen. All layers scroll together. */
    static int scrollX(int layer) {
        return viewLeft;
    }

    static int scrollY(int layer) {
        return viewTop;
    }

    static int viewX(int layer) {
        return scrollX(layer);
    }

    static int viewY(int layer) {
        return scrollY(layer);
    }

    static int cameraX(int layer) {
        return scrollX(layer);
    }

    static int cameraY(int layer) {
        return scrollY(layer);
    }

    static int originX(int layer) {
        return scrollX(layer);
    }

    static int originY(int layer) {
        return scrollY(layer);
    }

    static int offsetX(int layer) {
        return scrollX(layer);
    }

    static int offsetY(int layer) {
        return scrollY(layer);
    }

    /** Border around the view, one tile wide, within which units still count as near. */
    static int margin(int layer) {
        return layers[layer][0];
    }

    /** Moves the camera: (x, y) is the map pixel at the screen's top-left corner. */
    static void setView(int x, int y) {
        viewLeft = x;
        viewTop = y;
    }

    /** Drops the drawn tiles, so the next draw paints all of them again (the map changed). */
    static void refresh() {
        cacheValid = false;
    }

    /**
     * Draws the tiles in view: one plain rectangle per tile in the colour of its kind of ground.
     * The tiles are painted into an image that is kept while the camera stays over it, shifted by
     * Game.cx, Game.cy while the camera offset is on.
     */
    static void draw(Graphics g) {
        if (attrs == null) {
            return;
        }
        int tw = layers[0][0];
        int th = layers[0][1];
        int left = viewLeft;
        int top = viewTop;
        if (Game.useCameraOffset) {
            left += Game.cx;
            top += Game.cy;
        }
        int column = floorDiv(left, tw);
        int row = floorDiv(top, th);
        // Two extra tiles each way cover the partial tiles at both edges when the camera is not on
        // a tile boundary. A 176-pixel screen with 16-pixel tiles needs 13 across.
        int across = MathUtil.screenWidth() / tw + 2;
        int down = MathUtil.screenHeight() / th + 2;
        // The image only ever grows; a smaller screen keeps the larger image and still paints all
        // of it.
        if (cache == null || across > cacheColumns || down > cacheRows) {
            cacheColumns = across;
            cacheRows = down;
            cache = Image.createImage(across * tw, down * th);
            cacheValid = false;
        }
        // Tiles are repainted only when the top-left tile changes or refresh was called. Moves
        // within a tile only shift the image.
        if (!cacheValid || column != cacheColumn || row != cacheRow) {
            paintTiles(cache.getGraphics(), column, row);
            cacheColumn = column;
            cacheRow = row;
            cacheValid = true;
        }
        // The offset lies between -tw + 1 and 0, also for negative camera positions, since
        // floorDiv keeps column * tw at or below left.
        g.drawImage(cache, column * tw - left, row * th - top, Graphics.TOP | Graphics.LEFT);
    }

    private static void paintTiles(Graphics g, int column, int row) {
        int tw = layers[0][0];
        int th = layers[0][1];
        int stride = tileStride();
        int lastRow = tileRows();
        for (int r = 0; r < cacheRows; r++) {
            for (int c = 0; c < cacheColumns; c++) {
                int tx = column + c;
                int ty = row + r;
                int color = 0;
                // Tiles off the map are painted in colour 0.
                if (tx >= 0 && ty >= 0 && tx < stride && ty < lastRow) {
                    color = kindColors[kinds[0][ty * stride + tx]];
                }
                g.setColor(color);
                g.fillRect(c * tw, r * th, tw, th);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward minus infinity, where / rounds toward zero: -5 over 16 gives -1, not 0. A
        // camera left of or above the map so gets the tile that really holds the screen edge.
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }

    // ---- the level file

    /**
     * Loads a level file (a resource such as "/level0.txt"): the block grid and the tiles of each
     * block type, then the tables of Game and Unit. The format is lines of text; ';' starts a
     * comment. A line whose first word ends in ':' starts a section of that name, and the rest of
     * the line is its first line. Table lines are numbers (decimal, 0x hex, or seg:idx for a road
     * link, packed seg << 8 | idx).
     */
    static void load(String name) {
        InputStream in = TileMap.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no level " + name);
        }
        try {
            sections = readSections(in);
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + name + ": " + e.getMessage());
        }
        try {
            loadMap();
            loadGameTables();
            loadUnitTables();
        } finally {
            sections = null;
        }
    }

    private static void loadMap() {
        int[] layer = ints(line("layer", 0));
        layers = new int[][]{layer};
        int[] size = ints(line("blocks", 0));
        columns = size[0];
        rows = size[1];
        tileCount = columns * rows;
        tileWidth = layer[0] * layer[2];
        tileHeight = layer[1] * layer[3];
        blocks = new byte[tileCount];
        for (int r = 0; r < rows; r++) {
            int[] types = ints(line("blocks", r + 1));
            for (int c = 0; c < columns; c++) {
                blocks[r * columns + c] = (byte) types[c];
            }
        }
        // The legend: a character, its kind of ground and its attribute byte.
        Vector legend = section("tiles");
        // Indexed by the legend character, so legend characters must be below 128. A character
        // missing from the legend gives kind 0 and attribute 0.
        byte[] kindOf = new byte[128];
        byte[] attrOf = new byte[128];
        for (int i = 0; i < legend.size(); i++) {
            String entry = (String) legend.elementAt(i);
            int[] values = ints(entry.substring(1));
            kindOf[entry.charAt(0)] = (byte) values[0];
            attrOf[entry.charAt(0)] = (byte) values[1];
        }
        kindColors = ints(line("colors", 0));
        int stride = tileColumns(0);
        attrs = new byte[][]{new byte[stride * rows * layer[3]]};
        kinds = new byte[][]{new byte[attrs[0].length]};
        for (int b = 0; b < tileCount; b++) {
            Vector pattern = section("type" + (blocks[b] & 0x1f));
            // Index of the block's top-left tile. With 10 blocks across and 4 by 4 tiles per block
            // (40 tiles a row), block 12 is block row 1, column 2: 1 * 4 * 40 + 2 * 4 = 168.
            int first = b / columns * layer[3] * stride + b % columns * layer[2];
            for (int r = 0; r < layer[3]; r++) {
                String tiles = (String) pattern.elementAt(r);
                for (int c = 0; c < layer[2]; c++) {
                    char ch = tiles.charAt(c);
                    attrs[0][first + r * stride + c] = attrOf[ch];
                    kinds[0][first + r * stride + c] = kindOf[ch];
                }
            }
        }
        int[] start = ints(line("start", 0));
        startX = start[0];
        startY = start[1];
        maxDistance = ints(line("spawnRadius", 0))[0];
        despawnDistance = ints(line("despawnRadius", 0))[0];
        World.viewDistance = ints(line("leashRadius", 0))[0];
        // The block grid under its other names.
        tiles = cellKinds = World.regionTypes = World.objectLayers = Level.blockLayout = blocks;
        cellColumns = cellsX = World.regionColumns = Level.blocksWide = columns;
        cellsY = World.regionRows = Level.blocksHigh = rows;
        cellTotal = tileCount;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        Level.blockSizes = layers;
        World.rooms = bytes(ints(line("rooms", 0)));
        // A new map puts the camera at the origin and has the next draw paint every tile.
        viewLeft = 0;
        viewTop = 0;
        cacheValid = false;
    }

    private static void loadGameTables() {
        int types = 0;
        // Block types are counted from type0 up to the first missing number. The tables are sized
        // to that count, so a row keyed by a higher type is dropped.
        while (sections.get("type" + types) != null) {
            types++;
        }
        Game.mapId = ints(line("mapId", 0))[0];
        Game.cellSize = ints(line("cellSize", 0))[0];
        Game.trigScale = ints(line("trigScale", 0))[0];
        Game.directionScale = Game.trigScale;
        Game.typeLevels = ints(line("typeLevels", 0));
        Game.weaponTable = table("weapons");
        Game.routes = byteTable(table("routes"));
        Game.waypointActions = byteTable(table("actions"));
        Game.scripts = Game.animScripts = Game.waypointActions;
        Game.battlePoints = Game.routes;
        Game.raceRoute = ints(line("race", 0))[0];
        // Objectives: "type x y text" lines, or "type x y speed text" (the top speed of a car to
        // catch): the text starts at the first word that is not a number.
        Vector goals = section("objectives");
        Game.objectives = new int[goals.size()][];
        Game.objectiveTexts = new String[goals.size()];
        for (int i = 0; i < goals.size(); i++) {
            String entry = (String) goals.elementAt(i);
            int at = 0;
            // Only digits and spaces count as numbers. A minus sign, hex or seg:idx ends the
            // numbers there, and text that starts with a digit is read as numbers.
            while (at < entry.length() && " 0123456789".indexOf(entry.charAt(at)) >= 0) {
                at++;
            }
            Game.objectives[i] = ints(entry.substring(0, at));
            Game.objectiveTexts[i] = entry.substring(at).trim();
        }
        Game.tileNodes = grouped(sidewalkRows(table("sidewalks")), types, 5);
        Game.pathNodes = grouped(table("cover"), types, 5);
        Game.doorTable = grouped(table("doors"), types, 7);
        Game.portalTable = grouped(table("portals"), types, 9);
        Game.slopeTables = grouped(table("slopes"), types, 5);
        Game.scriptAreas = grouped(table("areas"), types, 4);
        // Zones are keyed by their own groups, not by block types.
        Game.zones = grouped(table("zones"), groups(table("zones")), 5);
        // Spawn records go to the block they stand in; the last short is the spawned mark.
        Game.tileFlags = placed("spawns", 6, 7);
        Game.spawnTable = Game.tileFlags;
        Game.tileFlagsMap = placed("pickups", 7, 8);
        // Road nodes: block x y, lanes east north west south, exit mask, links east north west
        // south. Ints 2 and 3 pack the lanes (east/west high, north/south low), 5 and 6 the links.
        int[][] rowsOfNodes = table("nodes");
        Game.nodes = new int[tileCount][];
        for (int i = 0; i < rowsOfNodes.length; i++) {
            int[] n = rowsOfNodes[i];
            // & binds before |, so the second value keeps only its low 16 bits: lanes 2 and 3 pack
            // to 0x20003. A block can have several nodes; each adds seven ints to its array.
            Game.nodes[n[0]] = append(Game.nodes[n[0]], new int[]{n[1], n[2],
                    n[3] << 16 | n[4] & 0xffff, n[5] << 16 | n[6] & 0xffff, n[7],
                    n[8] << 16 | n[9] & 0xffff, n[10] << 16 | n[11] & 0xffff});
        }
    }

    private static void loadUnitTables() {
        Unit.speedTable = shortTable(table("speedTable"));
        Unit.tileGrid = Unit.speedTable;
        Unit.accelTimes = shortTable(table("accelTimes"));
        Unit.DIR_OFFSETS = shorts(ints(line("dirOffsets", 0)));
        Game.dirVectors = Unit.DIR_OFFSETS;
        Unit.DIR_COSINES = Unit.DIR_OFFSETS;
        Unit.directionTable = Unit.DIR_OFFSETS;
        Unit.comboData = bytes(ints(line("combo", 0)));
        Unit.axisRing = Unit.comboData;
        Unit.rankHitDecay = bytes(ints(line("rankHitDecay", 0)));
        Unit.rankSpecialDecay = bytes(ints(line("rankSpecialDecay", 0)));
        Unit.colorLookup = ints(line("skidColors", 0));
        Unit.tileMap = bytes(ints(line("surfaceChange", 0)));
        Unit.bitmap = bytes(ints(line("flankOffsets", 0)));
        // Texts by number (MathUtil.lookup): "number text" lines; a level may have none.
        Vector texts = (Vector) sections.get("texts");
        MathUtil.texts = new Hashtable();
        for (int i = 0; texts != null && i < texts.size(); i++) {
            String entry = ((String) texts.elementAt(i)).trim();
            // The number is everything before the first space; the rest of the line is the text.
            int space = entry.indexOf(' ');
            MathUtil.texts.put(new Integer(Integer.parseInt(entry.substring(0, space))), entry.substring(space + 1));
        }
        // Name and text of the weapons (Game.unitText lines 5 and 4, shown by the weapon menu):
        // "weapon name text" lines.
        Vector names = (Vector) sections.get("weaponTexts");
        Game.texts = new String[Game.ammoSlots.length][];
        for (int i = 0; names != null && i < names.size(); i++) {
            String entry = ((String) names.elementAt(i)).trim();
            int space = entry.indexOf(' ');
            int next = entry.indexOf(' ', space + 1);
            String[] lines = new String[6];
            lines[5] = entry.substring(space + 1, next);
            lines[4] = entry.substring(next + 1).trim();
            Game.texts[Integer.parseInt(entry.substring(0, space))] = lines;
        }
    }

    /**
     * Rows keyed by their first number (a block type or a group), gathered into one short array
     * per key holding the next width numbers of each of its rows. Key -1 puts a row in every
     * group.
     */
    private static short[][] grouped(int[][] rowsOf, int groups, int width) {
        // A group with no rows stays null.
        short[][] out = new short[groups][];
        for (int i = 0; i < rowsOf.length; i++) {
            int[] record = new int[width];
            // Each row needs at least width + 1 numbers, the key and then the record; numbers past
            // that are left out.
            System.arraycopy(rowsOf[i], 1, record, 0, width);
            for (int g = 0; g < groups; g++) {
                if (rowsOf[i][0] == g || rowsOf[i][0] == -1) {
                    out[g] = shorts(append(toInts(out[g]), record));
                }
            }
        }
        return out;
    }

    /**
     * Sidewalk nodes as written (type x y and the next node east, north, west and south, -1 where
     * the way leaves the block, then the exit mask) to the record Unit reads: x, y, the east and
     * north bytes in one short (east low), the west and south bytes in the next, the exit mask.
     */
    private static int[][] sidewalkRows(int[][] rowsOf) {
        int[][] out = new int[rowsOf.length][];
        for (int i = 0; i < out.length; i++) {
            int[] r = rowsOf[i];
            // Each direction keeps 8 bits, so -1 becomes 0xff: east -1 and north 2 give 0x02ff.
            out[i] = new int[]{r[0], r[1], r[2], r[3] & 0xff | (r[4] & 0xff) << 8,
                    r[5] & 0xff | (r[6] & 0xff) << 8, r[7]};
        }
        return out;
    }

    /** Number of groups in keyed rows: one more than the largest key. */
    private static int groups(int[][] rowsOf) {
        int n = 0;
        for (int i = 0; i < rowsOf.length; i++) {
            // A key of -1 adds no group.
            n = rowsOf[i][0] >= n ? rowsOf[i][0] + 1 : n;
        }
        return n;
    }

    /** Records placed by pixel position: each goes to its block with a 0 mark appended. */
    private static short[][] placed(String name, int width, int stored) {
        short[][] out = new short[tileCount][];
        int[][] rowsOf = table(name);
        for (int i = 0; i < rowsOf.length; i++) {
            int[] record = new int[stored];
            // Only the first width numbers are copied; the rest of the stored record stays 0,
            // which is the mark. The first two numbers are the pixel x and y that pick the block.
            System.arraycopy(rowsOf[i], 0, record, 0, width);
            int block = cellIndexAt(MathUtil.toFixed(record[0]), MathUtil.toFixed(record[1]));
            out[block] = shorts(append(toInts(out[block]), record));
        }
        return out;
    }

    // ---- reading the file

    private static Hashtable readSections(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read gives -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        // The bytes are decoded with the platform's default encoding.
        String text = new String(bytes.toByteArray());
        Hashtable out = new Hashtable();
        Vector current = null;
        int start = 0;
        while (start < text.length()) {
            // Lines end at '\n'; a trailing '\r' goes with the trim below.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String lineText = text.substring(start, end);
            start = end + 1;
            int comment = lineText.indexOf(';');
            if (comment >= 0) {
                lineText = lineText.substring(0, comment);
            }
            lineText = lineText.trim();
            if (lineText.length() == 0) {
                continue;
            }
            int space = lineText.indexOf(' ');
            String first = space < 0 ? lineText : lineText.substring(0, space);
            // A header starts a new section, replacing any earlier section of the same name.
            if (first.endsWith(":")) {
                current = new Vector();
                out.put(first.substring(0, first.length() - 1), current);
                lineText = space < 0 ? "" : lineText.substring(space + 1).trim();
                if (lineText.length() == 0) {
                    continue;
                }
            }
            // Lines before the first header belong to no section and are dropped.
            if (current != null) {
                current.addElement(lineText);
            }
        }
        return out;
    }

    private static Vector section(String name) {
        Vector lines = (Vector) sections.get(name);
        if (lines == null) {
            throw new IllegalArgumentException("level has no " + name);
        }
        return lines;
    }

    private static String line(String name, int index) {
        return (String) section(name).elementAt(index);
    }

    /** Every line of a section as numbers; a line "-" is a null row. */
    private static int[][] table(String name) {
        Vector lines = section(name);
        int[][] out = new int[lines.size()][];
        for (int i = 0; i < out.length; i++) {
            String text = (String) lines.elementAt(i);
            // A '-' line keeps its place as a null row, so the rows after it keep their numbers.
            out[i] = text.equals("-") ? null : ints(text);
        }
        return out;
    }

    /** The numbers of a line, separated by spaces or commas. */
    static int[] ints(String text) {
        Vector values = new Vector();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == ',' || ch == '\t') {
                i++;
                continue;
            }
            int end = i;
            while (end < text.length() && " ,\t".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            values.addElement(new Integer(number(text.substring(i, end))));
            i = end;
        }
        int[] out = new int[values.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = ((Integer) values.elementAt(k)).intValue();
        }
        return out;
    }

    private static int number(String token) {
        int colon = token.indexOf(':');
        if (colon > 0) {
            // seg:idx puts the segment above an 8-bit index: 3:5 gives 3 << 8 | 5 = 773. Since
            // colon must be above 0, a token starting with ':' is not read as a link.
            return number(token.substring(0, colon)) << 8 | number(token.substring(colon + 1));
        }
        // The sign is taken off before the 0x test, so a signed hex number still parses.
        boolean negative = token.startsWith("-");
        String digits = negative ? token.substring(1) : token;
        int value;
        if (digits.startsWith("0x")) {
            // Parsed as a long and cast, so eight hex digits wrap into the sign: 0xffffffff gives
            // -1. The minus sign is stripped first, so -0x10 gives -16.
            value = (int) Long.parseLong(digits.substring(2), 16);
        } else {
            value = Integer.parseInt(digits);
        }
        return negative ? -value : value;
    }

    private static int[] append(int[] head, int[] tail) {
        if (head == null) {
            return tail;
        }
        int[] out = new int[head.length + tail.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    private static int[] toInts(short[] values) {
        if (values == null) {
            return null;
        }
        int[] out = new int[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = values[i];
        }
        return out;
    }

    private static short[] shorts(int[] values) {
        short[] out = new short[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) values[i];
        }
        return out;
    }

    private static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static short[][] shortTable(int[][] values) {
        short[][] out = new short[values.length][];
        for (int i = 0; i < out.length; i++) {
            out[i] = values[i] == null ? null : shorts(values[i]);
        }
        return out;
    }

    private static byte[][] byteTable(int[][] values) {
        byte[][] out = new byte[values.length][];
        for (int i = 0; i < out.length; i++) {
            out[i] = values[i] == null ? null : bytes(values[i]);
        }
        return out;
    }
}
