/*
 * Stores a width, a height and a SparseArray of points keyed by integer. putPoint() wraps x and y
 * in a new Point, replacing any point under that key. getPoints() returns the array itself, so
 * callers see later additions.
 */
package app.touch.model;

import android.graphics.Point;
import android.util.SparseArray;

public class TouchPointTable {
    private int width;
    private SparseArray<Point> points = new SparseArray<>();
    private int height;

    public TouchPointTable(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public SparseArray<Point> getPoints() {
        return this.points;
    }

    public int getHeight() {
        return this.height;
    }

    public void putPoint(int key, int x, int y) {
        this.points.put(key, new Point(x, y));
    }
}
