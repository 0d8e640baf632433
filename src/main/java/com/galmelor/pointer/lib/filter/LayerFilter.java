package com.galmelor.pointer.lib.filter;

/**
 * A filter over a layer's features.
 */
public class LayerFilter {
}
