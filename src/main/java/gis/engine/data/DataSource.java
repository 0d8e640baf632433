package gis.engine.data;

/**
 * The data a database is read from.
 */
public interface DataSource {
}
