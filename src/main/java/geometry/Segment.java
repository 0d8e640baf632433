package geometry;

import spatial.index.Bounded;
import gis.engine.shape.Shape;

import org.jetbrains.annotations.NotNull;

import java.nio.FloatBuffer;

/**
 * Segment between two points stored in a shared coordinate buffer.
 * Assume the buffer is made of X,Y coordinates of P1,P2 points
 */
public class Segment extends Shape implements Bounded
{
	/**
	 * Both indices point at an X value; the matching Y is at index + 1.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	private final FloatBuffer coords;

	public Segment(@NotNull FloatBuffer coords, int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.coords = coords;
	}

	public void setEndIndex(int index)
	{
		this.endIndex = index; }

	@Override
	public float getX1() {
		return this.coords.get(startIndex); }

	@Override
	public float getX2() {
		return this.coords.get(endIndex); }

	@Override
	public float getY1() {
		return this.coords.get(1 + startIndex); }

	@Override
	public float getY2() {
		return this.coords.get(1 + endIndex); }

	public int getEndIndex() {
		return this.endIndex; }

	/**
	 * Packs both point indices (halved) into one int: start in the high 16 bits, end in the low 16 bits
	 */
	public int getPacked() {
		// Each point takes two floats, so indices are halved to fit 16 bits. Indices must be even,
		// and halves must be 0..32767, or the short cast turns negative. Example: start 10, end 24
		// gives (5 << 16) | 12 = 327692.
		return ((short)(65535 & this.startIndex / 2) << 16 | (short)(65535 & this.endIndex / 2));
	}

	public int getStartIndex() {
		return this.startIndex; }

	@Override
	@NotNull
	public String toString() {
		if (this.coords == null) {
			return super.toString(); }
		return String.format("%d %d %f %f %f %f", this.startIndex, this.endIndex, getX1(), getY1(), getX2(), getY2());
	}

	public void setPacked(int packed)
	{
		// This inverts getPacked, so both indices always come back even.
		this.startIndex = (((65535 & packed >> 16) * 2));
		this.endIndex = (((packed & 0xFFFF) * 2));
	}

	public void setStartIndex(int index)
	{
		this.startIndex = index; }

	/**
	 * Takes one int in the format produced by getPacked.
	 */
	public Segment(@NotNull FloatBuffer coords, int packed) {
		this.coords = coords;
		setPacked(packed);
	}

	/**
	 * A free-standing segment from (x1, y1) to (x2, y2), held in its own four-float buffer.
	 */
	public Segment(float x1, float y1, float x2, float y2) {
		this(FloatBuffer.wrap(new float[] { x1, y1, x2, y2 }), 0, 2);
	}

	/**
	 * True when the two segments share at least one point, touching ends and collinear overlaps
	 * included.
	 */
	public boolean intersects(@NotNull Segment other) {
		final float d1 = side(other.getX1(), other.getY1(), other.getX2(), other.getY2(), getX1(), getY1());
		final float d2 = side(other.getX1(), other.getY1(), other.getX2(), other.getY2(), getX2(), getY2());
		final float d3 = side(getX1(), getY1(), getX2(), getY2(), other.getX1(), other.getY1());
		final float d4 = side(getX1(), getY1(), getX2(), getY2(), other.getX2(), other.getY2());
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
			return true; }
		return (d1 == 0 && other.covers(getX1(), getY1())) || (d2 == 0 && other.covers(getX2(), getY2()))
				|| (d3 == 0 && covers(other.getX1(), other.getY1())) || (d4 == 0 && covers(other.getX2(), other.getY2()));
	}

	// Cross product sign: which side of the line (ax, ay)-(bx, by) the point (px, py) lies on.
	private static float side(float ax, float ay, float bx, float by, float px, float py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax); }

	// For a point known to be on this segment's line: whether it lies within the segment's box.
	private boolean covers(float px, float py) {
		return Math.min(getX1(), getX2()) <= px && px <= Math.max(getX1(), getX2())
				&& Math.min(getY1(), getY2()) <= py && py <= Math.max(getY1(), getY2());
	}
}
