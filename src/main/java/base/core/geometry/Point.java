/*
 * A map point, read as float x and y coordinates.
 */
package base.core.geometry;

public interface Point {
    float getX();

    float getY();
}
