/*
 * Builds one style per template element in the constructor, in template order. Each style comes
 * from the provider using that element's color, size, width and bold, so getStyle's index matches
 * getElement's index.
 */
package com.galmelor.pointer.lib.labeltemplate;

import com.galmelor.pointer.lib.map.paint.PaintProvider;

/**
 * The paint of each element of a template, by element index.
 */
public class TemplateStyles {
    private final ElementStyle[] styles;

    public TemplateStyles(LabelTemplate template, PaintProvider provider) {
        styles = new ElementStyle[template.getElementCount()];
        for (int i = 0; i < styles.length; i++) {
            LabelElement element = template.getElement(i);
            styles[i] = provider.getPaint(element.color, element.size, element.width, element.bold);
        }
    }

    public ElementStyle getStyle(int index) {
        return styles[index];
    }
}
