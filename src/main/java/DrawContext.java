import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite set: frames and animations.
 * <p>
 * A frame is a rectangle placed around a hotspot. An animation is a run of animation frames
 * ("aframes"), each showing one frame for some milliseconds, moved by an offset and flipped by
 * its flags: bit 1 mirrors x, bit 2 mirrors y. Aframes are numbered across the whole set;
 * animation a starts at aframe frameIds[a]. The set also keeps the colour variant and palette
 * that the next draws use.
 * <p>
 * The art is a placeholder: every frame is a plain rectangle in the set's colour. The sets come
 * from /sprites.txt (see loadAll).
 */
final class DrawContext {
    /** Slots of Game.drawContexts: sprite set ids run from 0 to MAX_SETS - 1. */
    static final int MAX_SETS = 80;

    /** Colours that setPalette(p) mixes in, picked by p & 7. */
    private static final int[] PALETTE = {0xffffff, 0x000000, 0xff0000, 0x00c000,
            0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};

    /** Rectangle of the last bounds or draw call; the draws are single threaded. */
    private static final int[] box = new int[4];

    /**
     * loadAll fills the shared Game.drawContexts once for the whole run, and later levels reuse
     * them.
     */
    private static boolean loaded;

    /** Per animation: the aframe it starts at. */
    public short[] frameIds;
    /** Per aframe: flip flags, bit 1 mirrors x and bit 2 mirrors y. */
    public byte[] frameFlags;
    /** Number of colour variants; setVariant takes 0 to variantCount - 1. */
    public int variantCount;

    /** Per animation: its number of aframes. */
    private short[] animLength;
    /** Per aframe: the frame shown, for how many milliseconds, and moved by how much. */
    private short[] afFrame;
    private short[] afTime;
    private short[] afX;
    private short[] afY;
    /** Per frame: left and top edge relative to the hotspot, width and height. */
    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;

    private int colour;
    private int variant;
    private int palette = -1;

    /**
     * Builds a set from one line of sprites.txt: frame f gets size pair f % (sizes.length / 2),
     * centred on the hotspot and moved down by dy; aframe j of animation a shows frame
     * (a * perAnim + j) % frames for time milliseconds, with no offset and no flip.
     */
    DrawContext(int colour, int frames, int anims, int perAnim, int time, int variants, int dy,
            int[] sizes) {
        this.colour = colour;
        variantCount = variants;
        frameX = new short[frames];
        frameY = new short[frames];
        frameW = new short[frames];
        frameH = new short[frames];
        for (int f = 0; f < frames; f++) {
            // f % (sizes.length / 2) picks a pair and * 2 gives its index. Sizes {16, 8, 24, 12}
            // give frame 3 pair 1, which is 24 by 12. load always passes at least one pair.
            int s = f % (sizes.length / 2) * 2;
            frameW[f] = (short) sizes[s];
            frameH[f] = (short) sizes[s + 1];
            // The frame is centred on the hotspot. Width 16 gives left -8; an odd width 15 gives
            // left -7 and right 8. Top is dy - h / 2, so dy 0 and height 12 give -6.
            frameX[f] = (short) -(sizes[s] / 2);
            frameY[f] = (short) (dy - sizes[s + 1] / 2);
        }
        int count = anims * perAnim;
        frameIds = new short[anims];
        animLength = new short[anims];
        frameFlags = new byte[count];
        afFrame = new short[count];
        afTime = new short[count];
        afX = new short[count];
        afY = new short[count];
        for (int a = 0; a < anims; a++) {
            // The aframes of an animation are contiguous: animation a runs from a * perAnim for
            // perAnim aframes.
            frameIds[a] = (short) (a * perAnim);
            animLength[a] = (short) perAnim;
        }
        for (int i = 0; i < count; i++) {
            // Frames cycle across the whole set. With 4 frames and perAnim 3, animation 1's
            // aframes 3, 4 and 5 show frames 3, 0 and 1.
            afFrame[i] = (short) (i % frames);
            afTime[i] = (short) time;
        }
    }

    // --- Loading ---

    /**
     * Loads every sprite set of /sprites.txt into Game.drawContexts, once. Game's level load
     * calls it before the first unit is spawned: units take their sets from Game.drawContexts.
     */
    static void loadAll() {
        if (loaded) {
            return;
        }
        load(readResource("/sprites.txt"), Game.drawContexts);
        // Set only after load returns. A load that throws leaves it false, and the next call reads
        // the file again.
        loaded = true;
    }

    /**
     * Puts the set of each line of text into into[id] and returns how many there were. A line
     * is "id colour frames anims perAnim time variants dy WxH..." (colour in hex); empty lines
     * and lines starting with # are skipped.
     */
    static int load(String text, DrawContext[] into) {
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            // The last line needs no newline.
            if (end < 0) {
                end = text.length();
            }
            // trim also takes off a trailing carriage return.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector t = tokens(line);
            // A line needs eight fields and at least one size.
            if (t.size() < 9) {
                throw new IllegalArgumentException("sprites.txt: short line: " + line);
            }
            int[] sizes = new int[(t.size() - 8) * 2];
            for (int i = 8; i < t.size(); i++) {
                String size = (String) t.elementAt(i);
                // A size token without 'x' makes indexOf return -1, and substring then throws.
                int cross = size.indexOf('x');
                sizes[(i - 8) * 2] = Integer.parseInt(size.substring(0, cross));
                sizes[(i - 8) * 2 + 1] = Integer.parseInt(size.substring(cross + 1));
            }
            into[number(t, 0)] = new DrawContext(Integer.parseInt((String) t.elementAt(1), 16),
                    number(t, 2), number(t, 3), number(t, 4), number(t, 5), number(t, 6),
                    number(t, 7), sizes);
            // A repeated id replaces the earlier set and is counted again. An id outside into
            // throws ArrayIndexOutOfBoundsException.
            count++;
        }
        return count;
    }

    /** The whole text of a resource of the jar. */
    static String readResource(String name) {
        InputStream in = DrawContext.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are turned into text with the platform's default encoding.
            return new String(out.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e.getMessage());
        }
    }

    private static Vector tokens(String line) {
        Vector tokens = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any char up to ' ' separates tokens: space, tab and carriage return included.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                tokens.addElement(line.substring(start, i));
            }
        }
        return tokens;
    }

    private static int number(Vector tokens, int index) {
        return Integer.parseInt((String) tokens.elementAt(index));
    }

    // --- Frames and animations ---

    /** Number of aframes of animation anim, 0 for an animation the set does not have. */
    int frameCount(int anim) {
        // An animation outside the set has 0 aframes, so every aframe test against frameCount
        // fails for it too.
        if (anim < 0 || anim >= animLength.length) {
            return 0;
        }
        return animLength[anim];
    }

    /** The frame shown by aframe `aframe` of animation anim, or -1 when there is none. */
    int getFrame(int anim, int aframe) {
        if (aframe < 0 || aframe >= frameCount(anim)) {
            return -1;
        }
        // frameIds[anim] + aframe is the aframe's number across the whole set.
        return afFrame[frameIds[anim] + aframe];
    }

    int frameData(int anim, int aframe) {
        return getFrame(anim, aframe);
    }

    int frameByte(int anim, int aframe) {
        return getFrame(anim, aframe);
    }

    /** How many milliseconds aframe i (numbered across the set) is shown. */
    int frameTime(int i) {
        return afTime[i];
    }

    /** x offset of aframe i (numbered across the set, e.g. frameIds[anim]). */
    int getOffsetX(int i) {
        return afX[i];
    }

    /** y offset of aframe i (numbered across the set, e.g. frameIds[anim]). */
    int getOffsetY(int i) {
        return afY[i];
    }

    int offsetX(int i) {
        return getOffsetX(i);
    }

    int offsetY(int i) {
        return getOffsetY(i);
    }

    // --- Bounds: out[0] left, out[1] top, out[2] right, out[3] bottom, in pixels ---

    /**
     * Bounds of frame `frame` with its hotspot at (x, y); flags bit 1 mirrors it about the
     * hotspot in x, bit 2 in y. A frame the set does not have gives the empty box x, y, x, y.
     */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameW.length) {
            out[0] = x;
            out[1] = y;
            out[2] = x;
            out[3] = y;
            return;
        }
        int left = frameX[frame];
        int top = frameY[frame];
        int right = left + frameW[frame];
        int bottom = top + frameH[frame];
        // Mirroring about the hotspot swaps the two edges and negates them: left -2 and right 10
        // become left -10 and right 2.
        if ((flags & 1) != 0) {
            int mirrored = -right;
            right = -left;
            left = mirrored;
        }
        if ((flags & 2) != 0) {
            int mirrored = -bottom;
            bottom = -top;
            top = mirrored;
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = x + right;
        out[3] = y + bottom;
    }

    void getBounds(int[] out, int frame, int x, int y, int flags) {
        getFrameBounds(out, frame, x, y, flags);
    }

    void getFrameBox(int[] out, int frame, int x, int y, int flags) {
        getFrameBounds(out, frame, x, y, flags);
    }

    /**
     * Bounds of aframe `aframe` of animation anim drawn at (x, y): the aframe's offset is added
     * and its frame flipped by the aframe's flags; flags (bit 1 x, bit 2 y) then mirror the
     * whole, offset included. No such aframe gives the empty box x, y, x, y.
     */
    void getBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        if (aframe < 0 || aframe >= frameCount(anim)) {
            getFrameBounds(out, -1, x, y, 0);
            return;
        }
        int i = frameIds[anim] + aframe;
        int dx = afX[i];
        int dy = afY[i];
        // The caller's mirror flips the offset as well, so the whole aframe mirrors about (x, y).
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        // XOR: a flip already in the aframe and the caller's flip on the same axis cancel out.
        getFrameBounds(out, afFrame[i], x + dx, y + dy, frameFlags[i] ^ flags);
    }

    void computeBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        getBounds(out, anim, aframe, x, y, flags);
    }

    /** Bounds covering every aframe of animation anim at (x, y); empty when it has none. */
    void getAnimationBounds(int[] out, int anim, int x, int y, int flags) {
        // Starts from aframe 0. An animation with no aframes leaves the empty box x, y, x, y, as
        // the loop does not run.
        getBounds(out, anim, 0, x, y, flags);
        // A new array on each call.
        int[] next = new int[4];
        for (int aframe = 1; aframe < frameCount(anim); aframe++) {
            getBounds(next, anim, aframe, x, y, flags);
            out[0] = Math.min(out[0], next[0]);
            out[1] = Math.min(out[1], next[1]);
            out[2] = Math.max(out[2], next[2]);
            out[3] = Math.max(out[3], next[3]);
        }
    }

    // --- Points of a frame, relative to its hotspot, unflipped (new arrays: callers change them) ---

    /**
     * Points of frame `frame`, or null when the set does not have it: [0..3] its box (left, top,
     * right, bottom); [4..11] its corners, clockwise from top-left; [12..15] two attachment
     * points 4 pixels beyond its long sides; [16..19] the middles of its left and right edges.
     */
    int[] points(int frame) {
        if (frame < 0 || frame >= frameW.length) {
            return null;
        }
        int[] p = new int[20];
        // The box is taken at hotspot (0, 0) unflipped, so every point is relative to the hotspot.
        getFrameBounds(p, frame, 0, 0, 0);
        int left = p[0];
        int top = p[1];
        int right = p[2];
        int bottom = p[3];
        int[] corners = {left, top, right, top, right, bottom, left, bottom};
        System.arraycopy(corners, 0, p, 4, 8);
        // Never null here, as frame was checked above.
        int[] sides = beside(frame, 4);
        System.arraycopy(sides, 0, p, 12, 4);
        p[16] = left;
        // Middle row, with integer division rounding toward zero: top -6 and bottom 5 give 0.
        p[17] = (top + bottom) / 2;
        p[18] = right;
        p[19] = (top + bottom) / 2;
        return p;
    }

    /**
     * Two points `gap` pixels beyond the long sides of frame `frame`, level with the hotspot:
     * above and below a wide frame, left and right of a tall one. Null when there is no frame.
     */
    int[] beside(int frame, int gap) {
        if (frame < 0 || frame >= frameW.length) {
            return null;
        }
        int[] b = new int[4];
        getFrameBounds(b, frame, 0, 0, 0);
        // A square frame counts as wide.
        if (frameW[frame] >= frameH[frame]) {
            // Example: a 16 by 8 frame centred on the hotspot with gap 4 gives (0, -8) and (0, 8).
            return new int[] {0, b[1] - gap, 0, b[3] + gap};
        }
        return new int[] {b[0] - gap, 0, b[2] + gap, 0};
    }

    /**
     * The corners of frame `frame` as hotspots, bottom-left first then clockwise: (left,
     * bottom), (left, top), (right, top), (right, bottom). Null when there is no frame.
     */
    int[] hotspots(int frame) {
        int[] p = points(frame);
        if (p == null) {
            return null;
        }
        // p[0] is left, p[1] top, p[2] right and p[3] bottom.
        return new int[] {p[0], p[3], p[0], p[1], p[2], p[1], p[2], p[3]};
    }

    /** Where frame `frame` touches the ground: the middle of its bottom edge. Null when none. */
    int[] footPoint(int frame) {
        int[] p = points(frame);
        if (p == null) {
            return null;
        }
        // The box's bottom is one past its last row, hence - 1: top -6 and height 12 give bottom 6
        // and a foot at row 5.
        return new int[] {(p[0] + p[2]) / 2, p[3] - 1};
    }

    // --- Colour ---

    /** Picks the colour variant of the next draws (0 is the set's own colour). */
    void setVariant(int v) {
        variant = v;
    }

    void setFrame(int v) {
        setVariant(v);
    }

    /** Picks the palette mixed into the next draws; -1 for none. */
    void setPalette(int p) {
        palette = p;
    }

    /**
     * Colour of the next draws: variants 1 and 2 rotate the set colour's red, green and blue,
     * every third variant halves it, and a palette mixes one of eight colours in by half.
     */
    int currentColour() {
        int c = colour;
        if (variant > 0) {
            // Each turn moves red to the low byte: 0x112233 becomes 0x223311, then 0x331122.
            // Variant 4 is one turn plus one halving.
            for (int i = 0; i < variant % 3; i++) {
                c = (c << 8 | c >>> 16) & 0xffffff;
            }
            for (int i = 0; i < variant / 3; i++) {
                // Halves each channel. The mask drops the bit each channel shifts into its lower
                // neighbour: 0x808080 becomes 0x404040.
                c = c >> 1 & 0x7f7f7f;
            }
        }
        if (palette >= 0) {
            // The average of the two colours. Each half is at most 0x7f, so a channel sums to at
            // most 0xfe and nothing carries into the next. palette & 7 keeps the index inside the
            // table.
            c = (c >> 1 & 0x7f7f7f) + (PALETTE[palette & 7] >> 1 & 0x7f7f7f);
        }
        return c;
    }

    // --- Drawing (the placeholder art: a filled rectangle per frame) ---

    /** Draws frame `frame` with its hotspot at (x, y), flipped by flags (bit 1 x, bit 2 y). */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        getFrameBounds(box, frame, x, y, flags);
        fill(g);
    }

    /** As drawFrame, with the hotspot moved to (hx, hy) in the frame. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        // The point (hx, hy) of the frame lands on (x, y).
        drawFrame(g, frame, x - hx, y - hy, flags);
    }

    void drawTile(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    /**
     * Draws aframe `aframe` of animation anim at (x, y), flags (bit 1 x, bit 2 y) mirroring it,
     * with the hotspot moved to (hx, hy).
     */
    void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        getBounds(box, anim, aframe, x - hx, y - hy, flags);
        fill(g);
    }

    void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, anim, aframe, x, y, flags, hx, hy);
    }

    void drawAt(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    private void fill(Graphics g) {
        // Nothing is drawn with no Graphics or with an empty box, that is a missing frame or a
        // width or height of 0.
        if (g == null || box[2] <= box[0] || box[3] <= box[1]) {
            return;
        }
        g.setColor(currentColour());
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }
}
