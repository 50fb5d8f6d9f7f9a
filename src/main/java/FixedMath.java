/**
 * MathUtil under the name FixedMath, with the members that are called on FixedMath alone.
 */
class FixedMath extends MathUtil {

    /** Crossing point found by the last intersect that returned 1. */
    static int hitX;
    static int hitY;

    static int mul(int a, int b) {
        return multiply(a, b);
    }

    static int div(int a, int b) {
        return divide(a, b);
    }

    /** Dot product of two fixed-point vectors. */
    static int dot(int ax, int ay, int bx, int by) {
        // The products are summed in long before the shift, so two large fixed-point vectors do
        // not overflow int.
        return (int) (((long) ax * bx + (long) ay * by) >> SHIFT);
    }

    /** Length of (x, y), in the units of x and y. */
    static int length(int x, int y) {
        // Computed in double, so x * x cannot overflow; the root is cut toward zero.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /**
     * 1 when segment (x1, y1)-(x2, y2) meets segment (x3, y3)-(x4, y4), with the meeting point
     * left in hitX and hitY; 0 when they miss or are parallel.
     */
    static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long ax = x2 - x1;
        long ay = y2 - y1;
        long bx = x4 - x3;
        long by = y4 - y3;
        // d is 0 for parallel or collinear segments, and both count as a miss.
        long d = ax * by - ay * bx;
        if (d == 0) {
            return 0;
        }
        long cx = x3 - x1;
        long cy = y3 - y1;
        // The meeting point is at t/d along the first segment and u/d along the second.
        long t = cx * by - cy * bx;
        long u = cx * ay - cy * ax;
        // d is made positive, and t and u with it, so one range test covers both signs.
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        // t and u must lie between 0 and d, ends included, so segments that only touch at an end
        // still meet.
        if (t < 0 || t > d || u < 0 || u > d) {
            return 0;
        }
        // hitX and hitY change only on a hit.
        hitX = (int) (x1 + ax * t / d);
        hitY = (int) (y1 + ay * t / d);
        return 1;
    }
}
