/*
 * Immutable point record holding an integer index, float x and y coordinates and a double weight,
 * all read back through getters.
 */
package com.talratec.android.tracker.views.utils;

public final class PointData {
    private final int index;
    private final float x, y;
    private final double weight;

    public PointData(int index, float x, float y) {
        this.index = index;
        this.x = x;
        this.y = y;
        // Without a weight argument the weight is set to -1.
        this.weight = -1;
    }

    public PointData(int index, float x, float y, double weight) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.weight = weight;
    }

    public final int getIndex() {
        return index;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final double getWeight() {
        return weight;
    }
}
