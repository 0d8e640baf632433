/*
 * Wraps one Paint as an ElementStyle. getPaint returns the instance it was built with, not a copy.
 */
package com.galmelor.pointer.lib.map.paint;

import android.graphics.Paint;

import com.galmelor.pointer.lib.labeltemplate.ElementStyle;

public class StylePaint implements ElementStyle {
    private final Paint paint;

    StylePaint(Paint paint) {
        this.paint = paint;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }
}
