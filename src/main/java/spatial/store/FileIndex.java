package spatial.store;

import database.Database;
import gis.core.data.store.file.FileStore;
import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.file.StoredRecord;

import org.jetbrains.annotations.NotNull;

import java.io.Closeable;
import java.io.IOException;

public abstract class FileIndex extends IndexBase implements Closeable
{
	/**
	 * File format handle
	 */
	protected FileTypeKind handle;

	/**
	 * File format store
	 */
	protected FileStore store;

	protected FileIndex(int id, @NotNull Database database, @NotNull String name)
	{
		super(id, database, name);
		// A failure opening the store is only printed, so store can stay null.
		open();
	}

	private void open()
	{
		try
		{
			this.store = new FileStore(getDirectory() + name);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The handle is reopened even when the store failed to open.
		reopenHandle();
	}

	/**
	 * Read a record by index
	 *
	 * @param recordIndex record index
	 * @return a record
	 */
	public StoredRecord readRecord(int recordIndex)
	{
		StoredRecord record = null;
		try {
			// Any failure, including a bad index, yields null instead of an exception.
			record = StoredRecord.read(getDirectory() + name, recordIndex);
		} catch (Exception exception) { record = null; }
		return record;
	}

	/**
	 * [re-]open spatial data file handle in specific format
	 */
	public void reopenHandle() {
		// The old handle is closed before reopening. A close failure is only printed, and the
		// replacement goes ahead.
		if (this.handle != null) {
			try {
				this.handle.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// When no file exists, or it cannot be opened, handle becomes null.
		if (FileTypeKind.exists(getDirectory() + name))
			try {
				this.handle = FileTypeKind.open(getDirectory() + name);
			}
			catch (Exception e) {
				e.printStackTrace();
				this.handle = null;
			}
		else
			this.handle = null;
	}
}
