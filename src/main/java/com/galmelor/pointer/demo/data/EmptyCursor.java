package com.galmelor.pointer.demo.data;

import android.database.MatrixCursor;

/**
 * A cursor with no columns and no rows. One instance is shared, so closing it does nothing.
 */
class EmptyCursor extends MatrixCursor {

	EmptyCursor() {
		super(new String[0]);
	}

	@Override
	public void close() {
	}
}
