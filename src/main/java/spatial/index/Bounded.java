package spatial.index;

/**
 * Marker interface for shapes an index can hold.
 */
public interface Bounded {
}
