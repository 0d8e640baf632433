package gis.engine.shape;

/**
 * Base of the engine's shapes.
 */
public abstract class Shape {
    public abstract float getX1();

    public abstract float getY1();

    public abstract float getX2();

    public abstract float getY2();
}
