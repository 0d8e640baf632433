/*
 * Holds one anti-aliased paint whose text size is set once; label size and text width both come
 * from it. fromContext converts 14 sp to pixels with the display metrics, for example 28 px at a
 * scaled density of 2.
 */
package com.galmelor.pointer.lib.map.source;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * How text labels are sized on this device.
 */
public class LabelSource {
    /**
     * Label text size in scaled pixels.
     */
    private static final float TEXT_SIZE_SP = 14f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelSource(float textSize) {
        paint.setTextSize(textSize);
    }

    public static LabelSource fromContext(Context context) {
        return new LabelSource(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public float measureText(String text) {
        return paint.measureText(text);
    }
}
