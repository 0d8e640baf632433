/*
 * Holds the settings for one layer. The id, name, geometry type, role and four byte blobs are
 * fixed at construction. Color, visibility, the label flag, the label state and an optional
 * per-style visibility map can change. load fills the mutable values from SharedPreferences. The
 * style map stays null until loadStyles finds a stored style list, and StyleCursor reads it
 * directly.
 */
package com.galmelor.pointer.lib.layer;

import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import gis.core.data.label.LabelState;
import gis.core.data.store.geometry.Filter;
import spatial.store.Query.Condition;

public class LayerSettings {
    private final int id;
    private final String name;
    private final Filter.GeometryType geometryType;
    private final Condition role;
    private final byte[] headerBlob;
    private final byte[] indexBlob;
    private final byte[] labelBlob;
    private final byte[] extraBlob;
    private int color;
    private boolean visible = true;
    private boolean showLabels = false;
    private LabelState labelState = LabelState.NOT_PRESENT;
    /**
     * This field is package-private so StyleCursor can read it. Null means no style list has been
     * loaded.
     */
    SparseBooleanArray styles = null;

    public LayerSettings(int id, String name, Filter.GeometryType geometryType, Condition role, byte[] headerBlob, byte[] indexBlob, byte[] labelBlob, byte[] extraBlob) {
        this.id = id;
        this.name = name;
        this.geometryType = geometryType;
        this.role = role;
        this.headerBlob = headerBlob;
        this.indexBlob = indexBlob;
        this.labelBlob = labelBlob;
        this.extraBlob = extraBlob;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getHeaderBlob() {
        return headerBlob;
    }

    public int getId() {
        return this.id;
    }

    public byte[] getIndexBlob() {
        return indexBlob;
    }

    public LabelState getLabelState() {
        return labelState;
    }

    public String getName() {
        return this.name;
    }

    public Condition getCondition() {
        return role;
    }

    public byte[] getLabelBlob() {
        return labelBlob;
    }

    public Filter.GeometryType getGeometryType() {
        return geometryType;
    }

    public boolean hasStyles() {
        return this.styles != null;
    }

    public boolean isShowLabels() {
        return this.showLabels;
    }

    public boolean isVisible() {
        return visible;
    }

    public byte[] getExtraBlob() {
        return extraBlob;
    }

    public int getColor() {
        return this.color;
    }

    public void setLabelState(LabelState labelState) {
        this.labelState = labelState;
    }

    /**
     * Does nothing until loadStyles has created the map, so a style cannot be added before that.
     */
    public void setStyleVisible(int styleId, boolean isVisible) {
        SparseBooleanArray styles = this.styles;
        if (styles != null) {
            styles.put(styleId, isVisible);
        }
    }

    /**
     * Reads "<id>.styles" as a comma-separated list of style ids. For example, with layer id 5 and
     * the list "3,7" it reads "5.style.3" and "5.style.7", each defaulting to true. An empty or
     * non-numeric entry throws NumberFormatException. A second call adds to the existing map
     * without clearing it.
     */
    public void loadStyles(SharedPreferences prefs) {
        final String styles = prefs.getString(id + ".styles", null);
        if (styles != null) {
            String[] ids = styles.split(",");
            if (this.styles == null) {
                this.styles = new SparseBooleanArray(ids.length);
            }
            for (String style : ids) {
                final int styleId = Integer.parseInt(style);
                this.styles.put(styleId, prefs.getBoolean(id + ".style." + styleId, true));
            }
        }
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Color is read from the name-based ".color" key. The other keys use the numeric id. Styles
     * are loaded only for point layers.
     */
    public void load(SharedPreferences preferences) {
        setColor(preferences.getInt(name + ".color", 0x7F007F00));
        setVisible(preferences.getBoolean(Integer.toString(id) + ".visible", true));
        // A missing key falls back to the NOT_PRESENT code, so the state matches the field's
        // initial value.
        setLabelState(LabelState.fromCode(preferences.getInt(Integer.toString(id) + ".label_state", LabelState.NOT_PRESENT.value)));
        setShowLabels(preferences.getBoolean(Integer.toString(id) + ".show_labels", false));
        if (Filter.GeometryType.POINT.equals(getGeometryType())) {
            loadStyles(preferences);
        }
    }

}
