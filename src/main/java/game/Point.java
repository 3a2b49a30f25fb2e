/*
 * A mutable integer x/y pair with in-place setters, equality checks, and static add and subtract
 * that write their result into a caller-supplied point.
 */
package game;

public final class Point {
	
    public int x, y;
    
    public Point () {
        x = 0;
        y = 0;
    }

    public Point (int px, int py) {
        x = px;
        y = py;
    }
    
    public Point (Point point) {
        x = point.x;
        y = point.y;
    }

    public final void setXY (int px, int py) {
        x = px;
        y = py;
    }

	public final void copyFrom(Point p) {
		this.x = p.x;
		this.y = p.y;
	}

    public final boolean equalsXY (int px, int py) {
        return (x == px && y == py);
    }

    public final boolean equalsPoint(Point aPt) {
        return (aPt.x == x && aPt.y == y);
    }

    /**
     * destPt may be pt1 or pt2, because each coordinate reads both of its inputs before it is
     * written.
     */
    public static void add (Point pt1, Point pt2, Point destPt) {
        destPt.x = pt1.x + pt2.x;
        destPt.y = pt1.y + pt2.y;
    }

    public static void subtract (Point pt1, Point pt2, Point destPt) {
        destPt.x = pt1.x - pt2.x;
        destPt.y = pt1.y - pt2.y;
    }
}
