/*
 * Wraps a pair of float coordinates as a Point; getX and getY return the values fixed at
 * construction.
 */
package com.galmelor.pointer.lib.services;

import base.core.geometry.Point;

class FixedPoint implements Point {
    final UtmLocationService service;
    final float x;
    final float y;

    FixedPoint(UtmLocationService utmLocationService, float x, float y) {
        this.service = utmLocationService;
        this.x = x;
        this.y = y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }
}
