package com.galmelor.pointer.lib.map.paint;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one shared paint per distinct style; callers must not change the paints.
 */
public class PaintProvider {
    private static PaintProvider instance;
    private final Map<String, StylePaint> paints = new HashMap<String, StylePaint>();

    public static synchronized PaintProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PaintProvider();
        }
        return instance;
    }

    /**
     * An anti-aliased fill paint for text of this size that also strokes lines of this width.
     */
    public synchronized StylePaint getPaint(int color, float textSize, float strokeWidth, boolean bold) {
        String key = color + "/" + textSize + "/" + strokeWidth + "/" + bold;
        StylePaint style = paints.get(key);
        if (style == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setTextSize(textSize);
            paint.setStrokeWidth(strokeWidth);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            style = new StylePaint(paint);
            paints.put(key, style);
        }
        return style;
    }
}
