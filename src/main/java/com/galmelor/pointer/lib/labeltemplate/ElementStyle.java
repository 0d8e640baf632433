/*
 * Gives access to the Paint used to draw one label template element.
 */
package com.galmelor.pointer.lib.labeltemplate;

import android.graphics.Paint;

public interface ElementStyle {
    Paint getPaint();
}
