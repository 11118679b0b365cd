/*
 * Clips a line segment to an axis-aligned rectangle with the Cohen–Sutherland method, where the
 * top edge has the larger y value. clipLine codes each endpoint's position with computeOutcode,
 * then repeatedly moves one outside endpoint onto a rectangle edge and recodes it until both
 * endpoints lie inside. It returns the clipped endpoints as floats in the order x0, y0, x1, y1, or
 * null when the segment lies wholly beyond one edge.
 */
package com.talratec.android.tracker.views.utils;

public final class LineClipper {

    public static float[] clipLine(double x0, double y0, double x1, double y1, double clipVolumeLeft,
                                   double clipVolumeBottom, double clipVolumeRight, double clipVolumeTop) {
        byte outcode0 = computeOutcode(x0, y0, clipVolumeLeft, clipVolumeBottom, clipVolumeRight, clipVolumeTop);
        byte outcode1 = computeOutcode(x1, y1, clipVolumeLeft, clipVolumeBottom, clipVolumeRight, clipVolumeTop);

        while (outcode0 != 0 || outcode1 != 0) {
            // If both endpoints share an outside bit, the segment lies entirely beyond that edge
            // and cannot cross the rectangle.
            if ((outcode0 & outcode1) > 0) return null;

            double x, y;
            byte outcode;
            if (outcode0 != 0) {
                outcode = outcode0;
            } else {
                outcode = outcode1;
            }

            // Edges are tried in the order top, bottom, right, left; e.g. with a box from 0 to 10
            // on both axes and the segment (-5,5)-(5,5), endpoint 0 has only the left bit, so it
            // moves to (0,5) and the result is [0, 5, 5, 5].
            if ((outcode & 0x8) > 0) {
                x = x0 + (x1 - x0) * (clipVolumeTop - y0) / (y1 - y0);
                y = clipVolumeTop;
            } else if ((outcode & 0x1) > 0) {
                x = x0 + (x1 - x0) * (clipVolumeBottom - y0) / (y1 - y0);
                y = clipVolumeBottom;
            } else if ((outcode & 0x4) > 0) {
                y = y0 + (y1 - y0) * (clipVolumeRight - x0) / (x1 - x0);
                x = clipVolumeRight;
            } else {
                y = y0 + (y1 - y0) * (clipVolumeLeft - x0) / (x1 - x0);
                x = clipVolumeLeft;
            }

            // When endpoint 0 is already inside, outcode was taken from endpoint 1, so this test
            // picks out the endpoint that was moved.
            if (outcode == outcode0) {
                x0 = x;
                y0 = y;

                outcode0 = computeOutcode(x0, y0, clipVolumeLeft, clipVolumeBottom, clipVolumeRight, clipVolumeTop);
            } else {
                x1 = x;
                y1 = y;

                outcode1 = computeOutcode(x1, y1, clipVolumeLeft, clipVolumeBottom, clipVolumeRight, clipVolumeTop);
            }
        }
        float[] out = new float[4];
        out[0] = (float) x0;
        out[1] = (float) y0;
        out[2] = (float) x1;
        out[3] = (float) y1;
        return out;
    }

    /**
     * Bits are 8 above top, 4 right of right, 2 left of left and 1 below bottom; points exactly on
     * an edge count as inside.
     */
    private static byte computeOutcode(double x, double y, double clipVolumeLeft, double clipVolumeBottom,
                                       double clipVolumeRight, double clipVolumeTop) {
        if (y > clipVolumeTop) {
            if (x > clipVolumeRight) {
                return (1 << 3) | (1 << 2);
            } else if (x < clipVolumeLeft) {
                return (1 << 3) | (1 << 1);
            } else {
                return 1 << 3;
            }
        } else if (y < clipVolumeBottom) {
            if (x > clipVolumeRight) {
                return 1 | (1 << 2);
            } else if (x < clipVolumeLeft) {
                return 1 | (1 << 1);
            } else {
                return 1;
            }
        } else {
            if (x > clipVolumeRight) {
                return 1 << 2;
            } else if (x < clipVolumeLeft) {
                return (1 << 1);
            }
        }
        return 0;
    }
}
