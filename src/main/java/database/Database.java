package database;

import gis.engine.data.DataSource;
import gis.core.data.label.LabelState;
import gis.core.data.store.geometry.Filter;
import spatial.store.Query;

import java.util.regex.Pattern;

public interface Database {
	/**
	 * Anchored only at the start. matches() checks the whole name, but find() or lookingAt()
	 * accept any name that starts with a valid character.
	 */
	public static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9\\-_]+");

	public DataSource getData();

	public int getCount();

	public Query.Condition getRecordAt(int columnIndex);

	public String getColumnName(int columnIndex);

	public String getTableName(int columnIndex);

	public int getSize(int columnIndex);

	public boolean isNull(int columnIndex);

	public int getColumnType(int columnIndex);

	public int getFlags(int columnIndex);

	public long getOffset(int columnIndex);

	public String getLabel();

	public double[] getValues();

	public String getTitle();

	public LabelState getNodeAt(int i);

	enum State {
		PRESENT(0),
		LOCKED(1);

		/**
		 * Explicit code, independent of ordinal(), so reordering constants does not change it.
		 */
		public final int code;

		State(int code) {
			this.code = code;
		}
	}

	public State getState();

	public void setBounds(int dataBounds, int indexBounds);

	public void setState(State state);

	public void setOffsets(int index, int handle);

	public void setFlag(int columnIndex, boolean flag);

	public long getTag();

	public LabelState getNode(int i);

	public int search(Query.Condition levelConditions, Filter.GeometryType geometry);

	public String getName();

	public String getPath();

}
