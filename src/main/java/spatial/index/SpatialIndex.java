/*
 * Declares no members; implementors share it only as a type.
 */
package spatial.index;

public abstract interface SpatialIndex
{
}
