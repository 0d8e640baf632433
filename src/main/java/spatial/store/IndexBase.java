package spatial.store;

import database.Database;
import gis.core.data.store.geometry.Filter;
import gis.core.geometry.BoundingBox;

import java.io.File;
import java.nio.IntBuffer;
import java.util.List;

/**
 * A layer of a database, kept in the folder "<database path>/<name>/".
 */
public abstract class IndexBase
{
	protected final int id;
	protected final Database database;
	protected final String name;

	protected IndexBase(int id, Database database, String name)
	{
		this.id = id;
		this.database = database;
		this.name = name;
	}

	/**
	 * The layer's folder with a trailing separator; its files start with the layer name.
	 */
	public String getDirectory()
	{
		return database.getPath() + File.separator + name + File.separator;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public abstract List<IntBuffer> query(BoundingBox box);

	public abstract BoundingBox getExtent();

	public abstract Filter.GeometryType getGeometryType();
}
