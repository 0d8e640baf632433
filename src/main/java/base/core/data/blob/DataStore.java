package base.core.data.blob;

/**
 * The store a ChannelWriter writes into.
 */
public interface DataStore {
}
