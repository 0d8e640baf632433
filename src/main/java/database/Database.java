/*
 * Contract for a stored data set made of layers and tables. Callers read counts, names,
 * conditions, flags and label settings for each layer, and get or set a lock state. A layer id can
 * be found from a query condition plus geometry type. Layers are addressed by id and tables by
 * their own ids.
 */
package database;

import gis.engine.data.DataSource;
import gis.core.data.label.LabelState;
import gis.core.data.store.geometry.Filter;
import spatial.store.Query;

import java.util.regex.Pattern;

public interface Database {
	/**
	 * One or more ASCII letters, digits, hyphens or underscores, anchored at the start only.
	 */
	public static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9\\-_]+");

	public DataSource getData();

	public int getCount();

	public Query.Condition getLayerCondition(int layerId);

	public String getLayerName(int layerId);

	public String getTableName(int tableId);

	public int getFeatureCount(int layerId);

	public boolean isShowLabels(int layerId);

	public int getColumnType(int layerId);

	public int getFlags(int layerId);

	public long getTag(int tableId);

	public String getLabel();

	public double[] getReferencePoint();

	public String getTitle();

	public LabelState getTableStateAt(int position);

	/**
	 * PRESENT has code 0 and LOCKED has code 1, giving each state a fixed int value.
	 */
	enum State {
		PRESENT(0),
		LOCKED(1);

		public final int code;

		State(int code) {
			this.code = code;
		}
	}

	public State getState();

	public void saveQuery(int tableId, int rowId);

	public void setState(State state);

	public void updateLayer(int index, int value);

	public void setLayerVisible(int layerId, boolean value);

	public long getTag();

	public LabelState getLabelState(int layerId);

	public int getLayerId(Query.Condition condition, Filter.GeometryType geometryType);

	public String getName();

	public String getPath();

}
