/*
 * Step +1 swaps the row with the one below it.
 */
package com.galmelor.pointer.demo.ui.fragments;

class MoveDownClickListener extends MoveClickListener {
    MoveDownClickListener(LayersFragment.LayerListAdapter adapter, int position) {
        super(adapter, position, 1);
    }
}
