/*
 * Spatial index kinds, each tied to a fixed int code that fromCode maps back.
 */
package spatial.index;

public enum IndexType
{
	NONE(0),
	RTREE(1),
	QTREE(2);

	public final int code;

	IndexType(int code)
	{
		this.code = code;
	}

	public static IndexType fromCode(int code)
	{
		switch (code)
		{
			case 2:
				return QTREE;
			case 1:
				return RTREE;

		}
		// Any unknown code, including 0, gives NONE.
		return NONE;
	}
}
