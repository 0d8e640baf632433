package com.galmelor.pointer.lib.content.cursor;

/**
 * A cursor whose subclass reads its row from position.
 */
public abstract class AbstractCursor extends android.database.AbstractCursor {
    /**
     * The current row, -1 before the first; follows each successful move.
     */
    protected int position = -1;

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        position = newPosition;
        return true;
    }
}
