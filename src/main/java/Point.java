/**
 * A pair of coordinates, in map cells or in pixels.
 */
final class Point {

    int x, y;

    Point() {
    }

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the values, so later changes to p leave this point alone.
     */
    final void set(Point p) {
        this.x = p.x;
        this.y = p.y;
    }
}
