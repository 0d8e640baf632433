package geo.core.geometry.shape;

import base.core.geometry.Point;

import java.util.ArrayList;

/**
 * A ring of points, open (a line) or closed (an area), whose coordinates are in units of scale
 * metres.
 */
public class Polygon {
    private final ArrayList<Point> points = new ArrayList<Point>();
    private final float scale;
    private final boolean closed;

    Polygon(float scale, boolean closed) {
        this.scale = scale;
        this.closed = closed;
    }

    public static class Builder {
        private final float scale;
        private boolean closed = false;

        public Builder(float scale) {
            this.scale = scale;
        }

        public Builder setClosed(boolean closed) {
            this.closed = closed;
            return this;
        }

        public Polygon build() {
            return new Polygon(scale, closed);
        }
    }

    public void add(Point point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    /**
     * @return the vertex, or null when the index is outside the polygon
     */
    public Point get(int index) {
        return 0 <= index && index < points.size() ? points.get(index) : null;
    }

    /**
     * Enclosed area in square metres (shoelace formula, either winding); 0 for an open polygon or
     * fewer than three vertices.
     */
    public double getArea() {
        if (!closed || points.size() < 3) {
            return 0;
        }
        double twice = 0;
        Point prev = points.get(points.size() - 1);
        for (Point p : points) {
            twice += (double) prev.getX() * p.getY() - (double) p.getX() * prev.getY();
            prev = p;
        }
        return Math.abs(twice) / 2 * scale * scale;
    }
}
