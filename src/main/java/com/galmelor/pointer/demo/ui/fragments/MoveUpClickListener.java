/*
 * Step -1 swaps the row with the one above it.
 */
package com.galmelor.pointer.demo.ui.fragments;

class MoveUpClickListener extends MoveClickListener {
    MoveUpClickListener(LayersFragment.LayerListAdapter adapter, int position) {
        super(adapter, position, -1);
    }
}
