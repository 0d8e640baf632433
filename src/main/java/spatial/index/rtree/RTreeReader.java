/*
 * Walks an R-tree serialised in a ByteBuffer, starting with the root at offset 0. The walk skips
 * any node whose bounds miss the search box. From each matching leaf it collects a little-endian
 * IntBuffer view over that leaf's feature ids.
 */
package spatial.index.rtree;

import spatial.index.SpatialReader;
import gis.core.geometry.BoundingBox;

import org.jetbrains.annotations.NotNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class RTreeReader implements SpatialReader
{
	private final ByteBuffer buffer;

	public RTreeReader(@NotNull ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public List<IntBuffer> getFeatures(@NotNull BoundingBox searchBox) {
		ArrayList<IntBuffer> features = new ArrayList<>();
		int searchResult = searchNode(0, searchBox, features);
		if (searchResult < 0) {
			// Malformed data gives null, not a partial list.
			features = null;
		}
		return features;
	}

	/**
	 * Node layout: total length (int), bounds (4 floats), node type (byte), entry count (int),
	 * then either feature ids (type 0) or child nodes (type 1).
	 *
	 * @return offset after the node, or a negative value on malformed data
	 */
	private int searchNode(int nodeOffset, @NotNull BoundingBox searchBox, @NotNull ArrayList<IntBuffer> result)
	{
		// Offsets are widened to long before adding, so a node near Integer.MAX_VALUE cannot wrap
		// around and pass the bounds checks.
		int bufferLimit = this.buffer.limit();
		if (nodeOffset < 0 || (long) nodeOffset + 4 > bufferLimit) {
			return -1;
		}
		int length = this.buffer.getInt(nodeOffset);
		if (length == 0)
		{
			// A zero length marks an empty node. At the root this returns 0, so the result is an
			// empty list.
			return 0;
		}
		// The header takes 25 bytes: length (4), bounds (16), type (1) and entry count (4).
		if (length < 0 || (long) nodeOffset + 21 + 4 > bufferLimit || (long) nodeOffset + length > bufferLimit) {
			return -1;
		}
		BoundingBox boundingBox = new BoundingBox();
		boundingBox.minX = this.buffer.getFloat(nodeOffset + 4);
		boundingBox.minY = this.buffer.getFloat(nodeOffset + 8);
		boundingBox.maxX = this.buffer.getFloat(nodeOffset + 12);
		boundingBox.maxY = this.buffer.getFloat(nodeOffset + 16);
		if (!boundingBox.intersects(searchBox, false)) {
			// Return the end of the node, so the parent carries on with the next sibling without
			// reading this subtree.
			return nodeOffset + length;
		}

		byte nodeType = this.buffer.get(nodeOffset + 20);
		int entryCount = this.buffer.getInt(nodeOffset + 4 + 16 + 1);
		if (entryCount < 0) {
			return -1;
		}
		if (nodeType == 0) {
			if (entryCount == 0) {
				return nodeOffset + length;
			}
			int idsOffset = nodeOffset + 21 + 4;
			// Divides rather than multiplying entryCount by 4, which could overflow. For example,
			// a limit of 37 with ids at 25 allows at most 3 ids.
			if (entryCount > (bufferLimit - idsOffset) / 4) {
				return -1;
			}
			// The duplicate leaves the shared buffer's position and limit untouched. Ids are read
			// little-endian, whatever order the header uses.
			ByteBuffer dup = this.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			dup.limit(idsOffset + entryCount * 4);
			dup.position(idsOffset);
			result.add(dup.asIntBuffer());
			return nodeOffset + length;
		}
		else if (1 == nodeType) {
			int cursor = nodeOffset + 21 + 4;
			for (int i = 0; i < entryCount; ++i)
			{
				// Each child must end past this node's start. Otherwise a zero or backward offset
				// would read the same bytes again.
				if (cursor <= nodeOffset)
				{
					return -1;
				}
				cursor = searchNode(cursor, searchBox, result);
				if (cursor < 0)
				{
					return cursor;
				}
			}
			return cursor;
		}

		// -2 marks an unknown node type.
		return -2;
	}

	@Override
	@NotNull
	public BoundingBox getBoundingBox() {
		// This moves the shared buffer's position, but searchNode uses only absolute reads, so it
		// is unaffected.
		this.buffer.position(4);
		return new BoundingBox(this.buffer);
	}
}
