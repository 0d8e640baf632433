/*
 * Draws a project's layers, track layers and location overlays on a Canvas, and turns touches into
 * pans, pinch zooms, zoom-button taps and feature selection. setLayers reads every feature, text
 * label and bitmap label of the new layers into caches keyed by layer id. onDraw and select read
 * only those caches, so they must be rebuilt whenever the layers change. Screen and map
 * coordinates convert through centerX, centerY and scale, the same triple that getMapState and
 * setMapState exchange. Detaching closes and forgets the layers, and reattaching asks the host
 * through onLayersChanged to set them again.
 */
package com.galmelor.pointer.lib.drawing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.layer.TrackLayer;
import com.galmelor.pointer.lib.map.label.LabelData;
import com.galmelor.pointer.lib.map.layer.label.text.TextLabelFeature;

import base.core.geometry.Point;
import geo.core.geometry.shape.Polygon;

import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.geometry.Filter;
import gis.core.geometry.BoundingBox;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The project's map view, drawn on a plain Canvas, north up. Layers are drawn in list order, so
 * later layers lie on top. The map state is {x, y, scale}: the map point at the view's centre and
 * the half-lengths of the view's shorter side per map unit (a scale of 1 shows 2 map units across
 * it). One finger pans, two fingers zoom, a tap selects.
 */
public class DrawingView extends View {

    /**
     * setLayers calls onLoadingStarted before it reads the new layers and onLoadingFinished after
     * all their features and labels are cached.
     */
    public interface OnLoadingStateListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }

    /**
     * onDrawingStarted and onDrawingFinished bracket each onDraw. onMapUpdated follows each
     * setLayers, and onLayersChanged fires on reattach after layers were closed. onDrawingChanged
     * fires on every pan or pinch step.
     */
    public interface OnDrawingEventListener {
        void onDrawingStarted();

        void onMapUpdated();

        void onLayersChanged();

        void onDrawingChanged();

        void onDrawingFinished();
    }

    /**
     * Pan and zoom callbacks come from finger gestures, and zoom ones also from the zoom buttons.
     * This view never calls the rotation callbacks.
     */
    public interface OnTouchPanZoomEventsListener {
        void onPanStarted();

        void onPanFinished();

        void onZoomStarted();

        void onZoomFinished();

        void onRotationStarted();

        void onRotationFinished();
    }

    /**
     * A selected feature: its layer and its record number in the layer's data file.
     */
    public static class Feature {
        public final int layerId;
        public final String layerName;
        public final int featureId;

        public Feature(int layerId, String layerName, int featureId) {
            this.layerId = layerId;
            this.layerName = layerName;
            this.featureId = featureId;
        }

        @Override
        public String toString() {
            // Gives, for example, "Roads #12".
            return layerName + " #" + featureId;
        }
    }

    /**
     * One colour for the track layers, the recorded track, the area being recorded and the tagged
     * points.
     */
    private static final int TRACK_COLOR = Color.RED;

    /**
     * Converts dp to pixels: 1.5 dp stroke, 4 dp point radius, 8 dp tap slop, 48 dp zoom buttons.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * The three paints are shared by all drawing calls, and each call sets their colour or size
     * before use.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SelectionOverlay selectionOverlay = new SelectionOverlay(density);

    /**
     * Draw order, bottom first; select walks it from the end so the top layer wins.
     */
    private List<? extends BaseLayer> layers = Collections.emptyList();
    /**
     * Per layer id, the layer's features by record number, read when the layers are set.
     */
    private final SparseArray<SparseArray<Filter>> features = new SparseArray<>();
    /**
     * Per text-label point layer id, its text labels.
     */
    private final SparseArray<List<TextLabelFeature>> textLabels = new SparseArray<>();
    /**
     * Per layer id, the bitmap labels of its open label file (its own or the active thematic map's).
     */
    private final SparseArray<List<Pair<LabelData, Bitmap>>> bitmapLabels = new SparseArray<>();
    /**
     * Drawn in array order fill, line, label; any entry may be null and is then skipped.
     */
    private TrackLayer[] trackLayers = new TrackLayer[0];
    private boolean showTrack;
    /**
     * Null means every text style of every layer is shown.
     */
    private SparseArrayCompat<SparseArrayCompat<Integer>> textStylesVisibility;
    /**
     * Set when a detach closed a non-empty layer list, so the next attach asks for fresh layers.
     */
    private boolean layersClosed;

    /**
     * Map point at the view's centre and the zoom; pixels per map unit are scale times half the
     * shorter view side.
     */
    private float centerX, centerY, scale = 1f;

    private OnLoadingStateListener loadingStateListener;
    private OnDrawingEventListener drawingEventListener;
    private OnTouchPanZoomEventsListener panZoomListener;

    /**
     * lastX/lastY hold the previous finger position for pan steps, and downX/downY the touch-down
     * point for the tap slop. startSpan and startScale are the finger distance and scale when a
     * pinch began.
     */
    private float lastX, lastY, downX, downY, startSpan, startScale;
    /**
     * gestureDone turns true once a second finger lands, so the rest of that gesture neither pans
     * nor counts as a tap.
     */
    private boolean panning, zooming, gestureDone;

    // The location screen's overlays: the fix with its accuracy, the live track and the area
    // being recorded, and the zoom buttons.
    private boolean hasLocation, showZoomControls;
    private float locationX, locationY;
    /**
     * Null means the accuracy is unknown and no accuracy circle is drawn.
     */
    private Float locationAccuracy;
    private Polygon area;
    private List<Polygon> currentTrack = Collections.emptyList();
    private List<Point> trackPoints = Collections.emptyList();

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke style is set once; only the stroke colour changes afterwards.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f * density);
    }

    public void setOnLoadingStateListener(OnLoadingStateListener listener) {
        loadingStateListener = listener;
    }

    public void setOnDrawingEventListener(OnDrawingEventListener listener) {
        drawingEventListener = listener;
    }

    public void setOnTouchPanZoomEventsListener(OnTouchPanZoomEventsListener listener) {
        panZoomListener = listener;
    }

    public void setOnSelectionChangedListener(SelectionOverlay.OnSelectionChangedListener listener) {
        selectionOverlay.setListener(listener);
    }

    /**
     * A fresh array each call, so callers can keep or change it freely.
     */
    public float[] getMapState() {
        return new float[]{centerX, centerY, scale};
    }

    /**
     * Ignores a null or short state, and a scale that is not positive.
     */
    public void setMapState(float[] state) {
        // Writing the test as !(scale > 0) also rejects a NaN scale, because NaN > 0 is false.
        if (null == state || state.length < 3 || !(state[2] > 0)) {
            return;
        }
        centerX = state[0];
        centerY = state[1];
        scale = state[2];
        requestRender();
    }

    /**
     * Centres the map on the map point.
     */
    public void setLocation(float x, float y) {
        // Only recentres the map; the location marker is left as it was.
        centerX = x;
        centerY = y;
        requestRender();
    }

    /**
     * Marks the fix at the map point, with a circle of its accuracy in map units when known.
     */
    public void setLocation(float x, float y, Float accuracy) {
        // Marks the fix without recentring. No method here sets hasLocation back to false, so the
        // marker stays once shown.
        hasLocation = true;
        locationX = x;
        locationY = y;
        locationAccuracy = accuracy;
        requestRender();
    }

    /**
     * The area being recorded, or null for none.
     */
    public void setArea(Polygon area) {
        this.area = area;
        requestRender();
    }

    /**
     * The recorded track's lines and its tagged points; null for none.
     */
    public void setCurrentTrack(ArrayList<Polygon> lines, ArrayList<Point> points) {
        // Null becomes an empty list so drawing can always iterate. Given lists are kept, not
        // copied, so later changes to them appear on the next draw.
        currentTrack = null == lines ? Collections.<Polygon>emptyList() : lines;
        trackPoints = null == points ? Collections.<Point>emptyList() : points;
        requestRender();
    }

    /**
     * Shows a "+" and a "-" button in the bottom right corner, each tap zooming by two.
     */
    public void setShowZoomControls(boolean show) {
        showZoomControls = show;
        requestRender();
    }

    public void setShowTrack(boolean showTrack) {
        this.showTrack = showTrack;
        requestRender();
    }

    /**
     * Replaces the drawn layers, closing the previous ones, and reads the new layers' features.
     */
    public void setLayers(List<? extends BaseLayer> layers, TrackLayer labelLayer, TrackLayer lineLayer,
                          TrackLayer fillLayer) {
        if (null != loadingStateListener) {
            loadingStateListener.onLoadingStarted();
        }
        // Runs before this.layers is replaced, so it closes the old layers that are not in the new
        // list. Layers kept across calls stay open.
        closeLayers(layers);
        this.layers = null == layers ? Collections.<BaseLayer>emptyList() : layers;
        // This order makes fills draw first, then lines, then labels on top.
        trackLayers = new TrackLayer[]{fillLayer, lineLayer, labelLayer};
        // The caches are emptied so layers that were removed leave no features or labels behind.
        features.clear();
        textLabels.clear();
        bitmapLabels.clear();
        for (BaseLayer layer : this.layers) {
            SparseArray<Filter> layerFeatures = new SparseArray<>();
            boolean hasText = FileTypeKind.Type.TEXTLABEL == layer.getFileType();
            List<TextLabelFeature> labels = new ArrayList<>();
            List<Pair<LabelData, Bitmap>> bitmaps = new ArrayList<>();
            // Record numbers run from 1 to the feature count, and the same number keys features
            // and selections.
            for (int i = 1; i <= layer.getFeatureCount(); i++) {
                Filter feature = layer.createFeature(i);
                // Records with no geometry are left out of the cache, so they are neither drawn
                // nor selectable.
                if (null != feature) {
                    layerFeatures.put(i, feature);
                }
                // Text labels are read only for TEXTLABEL layers; other layers get an empty list.
                gis.core.data.store.spatial.feature.Feature label = hasText ? layer.getLabelFeature(i) : null;
                if (label instanceof TextLabelFeature) {
                    labels.add((TextLabelFeature) label);
                }
                LabelData data = layer.readLabel(i);
                if (null != data) {
                    // copyPixelsFromBuffer needs width × height × 4 bytes in pixels for ARGB_8888,
                    // or it throws.
                    Bitmap bitmap = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(data.pixels);
                    bitmaps.add(Pair.create(data, bitmap));
                }
            }
            // Every listed layer gets an entry, even an empty one, so onDraw and select never read
            // null for it.
            features.put(layer.getId(), layerFeatures);
            textLabels.put(layer.getId(), labels);
            bitmapLabels.put(layer.getId(), bitmaps);
        }
        layersClosed = false;
        // Old selections referred to the replaced layers' record numbers, so they are dropped.
        selectionOverlay.clear();
        if (null != loadingStateListener) {
            loadingStateListener.onLoadingFinished();
        }
        if (null != drawingEventListener) {
            drawingEventListener.onMapUpdated();
        }
        requestRender();
    }

    /**
     * Closes each current layer absent from kept, compared with contains, so a null list closes
     * them all.
     */
    private void closeLayers(List<? extends BaseLayer> kept) {
        for (BaseLayer layer : layers) {
            if (null == kept || !kept.contains(layer)) {
                layer.close();
            }
        }
    }

    /**
     * Per text-label layer id, the visibility (0 hidden) of each text style id; styles not listed
     * are shown.
     */
    public void setLayersTextStylesVisibility(SparseArrayCompat<SparseArrayCompat<Integer>> visibility) {
        textStylesVisibility = visibility;
        requestRender();
    }

    public void requestRender() {
        // postInvalidate can be called from any thread; the redraw happens later on the UI thread.
        postInvalidate();
    }

    /**
     * Centres the map on all layers' extent and scales it to fit the view.
     */
    public void showAll() {
        BoundingBox all = null;
        // Unions the layer extents into one box; with no layers the box stays null and nothing
        // changes.
        for (BaseLayer layer : layers) {
            BoundingBox box = layer.getExtent();
            if (null == all) {
                all = new BoundingBox(box.minX, box.minY, box.maxX, box.maxY);
            } else {
                all = new BoundingBox(Math.min(all.minX, box.minX), Math.min(all.minY, box.minY),
                        Math.max(all.maxX, box.maxX), Math.max(all.maxY, box.maxY));
            }
        }
        // Before layout the view is 0 wide or high and no scale can be fitted.
        if (null == all || 0 == getWidth() || 0 == getHeight()) {
            return;
        }
        // The 1e-3 floor keeps a single-point or zero-width extent from dividing by zero.
        float width = Math.max(all.maxX - all.minX, 1e-3f);
        float height = Math.max(all.maxY - all.minY, 1e-3f);
        // Fits the box in both directions. For a 1000×500 view and a 100×50 extent, both ratios
        // give 10 pixels per unit, so scale = 2·10/500 = 0.04, and pixelsPerUnit gives 0.04·500/2
        // = 10 back.
        setMapState(new float[]{(all.minX + all.maxX) / 2, (all.minY + all.maxY) / 2,
                2 * Math.min(getWidth() / width, getHeight() / height) / Math.min(getWidth(), getHeight())});
    }

    public List<Feature> getSelectedFeatures() {
        return selectionOverlay.getSelected();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layers closed while detached are stale: the host is asked for new ones.
        if (layersClosed && null != drawingEventListener) {
            drawingEventListener.onLayersChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeLayers(null);
        // Records whether anything was closed before the list is emptied; an empty list needs no
        // reload.
        layersClosed = !layers.isEmpty();
        layers = Collections.emptyList();
        features.clear();
        textLabels.clear();
        bitmapLabels.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != drawingEventListener) {
            drawingEventListener.onDrawingStarted();
        }
        canvas.drawColor(Color.WHITE);
        for (BaseLayer layer : layers) {
            float[] c = layer.getColor();
            // Layer colour channels run from 0 to 1 as RGBA. For example, {1, 0, 0, 0.5} gives
            // alpha round(127.5) = 128, which is 0x80FF0000.
            int color = Color.argb(Math.round(c[3] * 255), Math.round(c[0] * 255),
                    Math.round(c[1] * 255), Math.round(c[2] * 255));
            SparseArray<Filter> layerFeatures = features.get(layer.getId());
            // SparseArray keeps keys sorted, so features draw in ascending record number, later
            // records on top.
            for (int i = 0; i < layerFeatures.size(); i++) {
                drawFeature(canvas, layerFeatures.valueAt(i), layer.getGeometryType(), color);
            }
            SparseArrayCompat<Integer> styles = null == textStylesVisibility ? null : textStylesVisibility.get(layer.getId());
            // Text is always opaque in the layer's colour, whatever the layer's alpha.
            textPaint.setColor(color | 0xFF000000);
            for (TextLabelFeature label : textLabels.get(layer.getId())) {
                // Styles missing from the layer's map default to 1 and are shown; only an explicit
                // 0 hides one.
                if (null == styles || 0 != styles.get(label.id, 1)) {
                    // A label size of 0 or less falls back to 12 dp.
                    textPaint.setTextSize(label.size > 0 ? label.size : 12 * density);
                    canvas.drawText(label.text, toScreenX(label.x), toScreenY(label.y), textPaint);
                }
            }
            // Each bitmap's top left lies at its offset in pixels from its anchor on the map.
            for (Pair<LabelData, Bitmap> label : bitmapLabels.get(layer.getId())) {
                // Offsets are screen pixels and do not scale with zoom, so the label keeps its
                // size and position relative to its anchor.
                canvas.drawBitmap(label.second, toScreenX(label.first.x) + label.first.offsetX,
                        toScreenY(label.first.y) + label.first.offsetY, null);
            }
        }
        if (showTrack) {
            // Track layers are queried for just the visible map box instead of being cached like
            // the project layers.
            BoundingBox box = toMapBox(0, 0, getWidth(), getHeight());
            for (TrackLayer track : trackLayers) {
                if (null != track) {
                    for (int id : ids(track.query(box))) {
                        Filter feature = track.getFeature(id);
                        if (null != feature) {
                            drawFeature(canvas, feature, track.getGeometryType(), TRACK_COLOR);
                        }
                    }
                }
            }
        }
        // Location overlays and then the selection are drawn last, so they lie above every layer.
        drawLocationOverlays(canvas);
        selectionOverlay.draw(canvas, this);
        if (null != drawingEventListener) {
            drawingEventListener.onDrawingFinished();
        }
    }

    private void drawLocationOverlays(Canvas canvas) {
        strokePaint.setColor(TRACK_COLOR);
        // Area fill uses the track colour at alpha 0x40, about a quarter opacity.
        fillPaint.setColor(0x40000000 | (TRACK_COLOR & 0xFFFFFF));
        for (Polygon line : currentTrack) {
            canvas.drawPath(toPath(line, false), strokePaint);
        }
        if (null != area) {
            Path path = toPath(area, true);
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
        for (Point point : trackPoints) {
            canvas.drawCircle(toScreenX(point.getX()), toScreenY(point.getY()), 4 * density, strokePaint);
        }
        if (hasLocation) {
            // Translucent blue accuracy circle; its radius converts accuracy from map units to
            // pixels at the current zoom.
            fillPaint.setColor(0x400000FF);
            if (null != locationAccuracy) {
                canvas.drawCircle(toScreenX(locationX), toScreenY(locationY), locationAccuracy * pixelsPerUnit(), fillPaint);
            }
            fillPaint.setColor(Color.BLUE);
            canvas.drawCircle(toScreenX(locationX), toScreenY(locationY), 5 * density, fillPaint);
        }
        if (showZoomControls) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(24 * density);
            for (int i = 0; i < 2; i++) {
                // i = 0 puts "-" two button widths from the right edge, and i = 1 puts "+" in the
                // corner; zoomButtonTapped uses the same split.
                float left = getWidth() - (2 - i) * zoomButtonSize();
                float top = getHeight() - zoomButtonSize();
                canvas.drawRect(left, top, left + zoomButtonSize(), getHeight(), strokePaint);
                // The glyph starts a third of the button in from its left edge and sits a third up
                // from the bottom.
                canvas.drawText(0 == i ? "-" : "+", left + zoomButtonSize() / 3, getHeight() - zoomButtonSize() / 3, textPaint);
            }
        }
    }

    private float zoomButtonSize() {
        return 48 * density;
    }

    /**
     * Opens a subpath at the first point and draws lines to the rest; an empty polygon gives an
     * empty path.
     */
    private Path toPath(Polygon polygon, boolean closed) {
        Path path = new Path();
        for (int i = 0; i < polygon.size(); i++) {
            Point point = polygon.get(i);
            if (0 == i) {
                path.moveTo(toScreenX(point.getX()), toScreenY(point.getY()));
            } else {
                path.lineTo(toScreenX(point.getX()), toScreenY(point.getY()));
            }
        }
        if (closed) {
            path.close();
        }
        return path;
    }

    /**
     * A tap on a shown zoom button zooms in ("+") or out ("-") by two.
     *
     * @return whether the tap was on one
     */
    private boolean zoomButtonTapped(float x, float y) {
        // The hit area is the bottom-right strip two buttons wide and one button high.
        if (!showZoomControls || y < getHeight() - zoomButtonSize() || x < getWidth() - 2 * zoomButtonSize()) {
            return false;
        }
        if (null != panZoomListener) {
            panZoomListener.onZoomStarted();
        }
        // Left button halves the scale (zoom out), right doubles it. With density 3 on a 1080-wide
        // view, buttons are 144 px; a tap at x 1000 is past 936, so it doubles.
        scale *= x < getWidth() - zoomButtonSize() ? 0.5f : 2f;
        requestRender();
        if (null != panZoomListener) {
            panZoomListener.onZoomFinished();
        }
        return true;
    }

    private void drawFeature(Canvas canvas, Filter feature, Filter.GeometryType type, int color) {
        // The outline is always opaque, while the fill keeps the layer's alpha.
        strokePaint.setColor(color | 0xFF000000);
        fillPaint.setColor(color);
        if (Filter.GeometryType.POINT == type) {
            for (float[] part : feature.parts) {
                // Coordinates come as x, y pairs, and a trailing odd value is ignored.
                for (int j = 0; j + 1 < part.length; j += 2) {
                    canvas.drawCircle(toScreenX(part[j]), toScreenY(part[j + 1]), 4 * density, fillPaint);
                }
            }
            return;
        }
        // Polygons close each ring and are filled as well as stroked; lines stay open and are only
        // stroked.
        Path path = toPath(feature, Filter.GeometryType.POLYGON == type);
        if (Filter.GeometryType.POLYGON == type) {
            canvas.drawPath(path, fillPaint);
        }
        canvas.drawPath(path, strokePaint);
    }

    Path toPath(Filter feature, boolean closed) {
        Path path = new Path();
        // Each part starts its own subpath, and even-odd filling turns a ring inside another into
        // a hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        for (float[] part : feature.parts) {
            for (int j = 0; j + 1 < part.length; j += 2) {
                if (0 == j) {
                    path.moveTo(toScreenX(part[j]), toScreenY(part[j + 1]));
                } else {
                    path.lineTo(toScreenX(part[j]), toScreenY(part[j + 1]));
                }
            }
            if (closed) {
                path.close();
            }
        }
        return path;
    }

    float toScreenX(float x) {
        // Example: on a 1000×500 view centred at (0, 0) with scale 1, pixelsPerUnit is 250, so map
        // x 1 lands at screen x 750.
        return getWidth() / 2f + (x - centerX) * pixelsPerUnit();
    }

    float toScreenY(float y) {
        // Minus because screen y grows downward and map y upward; in the same example, map y 1
        // lands at screen y 0.
        return getHeight() / 2f - (y - centerY) * pixelsPerUnit();
    }

    private float pixelsPerUnit() {
        return scale * Math.min(getWidth(), getHeight()) / 2f;
    }

    private BoundingBox toMapBox(float left, float top, float right, float bottom) {
        final float ppu = pixelsPerUnit();
        // The screen bottom gives the map's minimum y and the top its maximum, because the y axis
        // is flipped.
        return new BoundingBox(centerX + (left - getWidth() / 2f) / ppu,
                centerY - (bottom - getHeight() / 2f) / ppu,
                centerX + (right - getWidth() / 2f) / ppu,
                centerY - (top - getHeight() / 2f) / ppu);
    }

    private static List<Integer> ids(List<IntBuffer> hits) {
        List<Integer> ids = new ArrayList<>();
        if (null != hits) {
            for (IntBuffer leaf : hits) {
                // Reads through a duplicate, so the hit buffers' positions stay unchanged for any
                // other reader. Null hits give an empty list.
                IntBuffer b = leaf.duplicate();
                while (b.hasRemaining()) {
                    ids.add(b.get());
                }
            }
        }
        return ids;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts from the down point with gestureDone cleared.
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                gestureDone = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger changes nothing.
                if (2 == event.getPointerCount()) {
                    endPan();
                    zooming = true;
                    // Marks the gesture so that the finger left after a pinch neither pans nor
                    // ends as a tap.
                    gestureDone = true;
                    startSpan = span(event);
                    startScale = scale;
                    if (null != panZoomListener) {
                        panZoomListener.onZoomStarted();
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A pinch needs two pointers; moves after a pinch that are not pinching are
                // ignored.
                if (zooming && event.getPointerCount() >= 2) {
                    zoom(event);
                } else if (!zooming && !gestureDone) {
                    pan(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the pinch, even when two or more remain down.
                if (zooming) {
                    zooming = false;
                    if (null != panZoomListener) {
                        panZoomListener.onZoomFinished();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    endPan();
                } else if (!gestureDone && !zoomButtonTapped(event.getX(), event.getY())) {
                    select(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endPan();
                return true;
        }
        // Other actions go to View's default handling.
        return super.onTouchEvent(event);
    }

    private void pan(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (!panning) {
            // A finger that stays within the tap slop is a tap, not a pan.
            if (Math.hypot(x - downX, y - downY) < 8 * density) {
                return;
            }
            panning = true;
            if (null != panZoomListener) {
                panZoomListener.onPanStarted();
            }
        }
        // Dragging right moves the centre left in map units. For example, a 100 px drag at 10 px
        // per unit moves centerX by −10.
        centerX -= (x - lastX) / pixelsPerUnit();
        centerY += (y - lastY) / pixelsPerUnit();
        lastX = x;
        lastY = y;
        if (null != drawingEventListener) {
            drawingEventListener.onDrawingChanged();
        }
        requestRender();
    }

    private void endPan() {
        if (panning) {
            panning = false;
            if (null != panZoomListener) {
                panZoomListener.onPanFinished();
            }
        }
    }

    /**
     * Scales by the change of the fingers' span, keeping the map point under their midpoint.
     */
    private void zoom(MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2f;
        float midY = (event.getY(0) + event.getY(1)) / 2f;
        // Map point under the fingers' midpoint, taken at the old scale.
        float mapX = centerX + (midX - getWidth() / 2f) / pixelsPerUnit();
        float mapY = centerY - (midY - getHeight() / 2f) / pixelsPerUnit();
        // A zero starting span would divide by zero, so the scale is then left as is.
        if (startSpan > 0) {
            // Scale follows the span ratio from the pinch start; fingers spreading from 100 to 200
            // px double startScale.
            scale = startScale * span(event) / startSpan;
        }
        // Recentres at the new scale so the same map point is again under the midpoint.
        centerX = mapX - (midX - getWidth() / 2f) / pixelsPerUnit();
        centerY = mapY + (midY - getHeight() / 2f) / pixelsPerUnit();
        if (null != drawingEventListener) {
            drawingEventListener.onDrawingChanged();
        }
        requestRender();
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Selects the features under the screen point, the top layer's first; a tap on empty ground
     * selects none.
     */
    void select(float x, float y) {
        float tolerance = 8 * density;
        // A 16 dp square around the finger, in map units, preselects candidates from each layer's
        // index.
        BoundingBox box = toMapBox(x - tolerance, y - tolerance, x + tolerance, y + tolerance);
        List<Feature> selected = new ArrayList<>();
        List<Filter> shapes = new ArrayList<>();
        // From the last layer to the first, so features of the topmost layer come first in the
        // selection.
        for (int l = layers.size() - 1; l >= 0; l--) {
            BaseLayer layer = layers.get(l);
            SparseArray<Filter> layerFeatures = features.get(layer.getId());
            List<IntBuffer> hits;
            try {
                hits = layer.query(box);
            } catch (IllegalArgumentException e) {
                // A layer whose query throws IllegalArgumentException is skipped and adds nothing.
                continue;
            }
            for (int id : ids(hits)) {
                // Ids missing from the cache, such as records without geometry, are skipped.
                Filter feature = layerFeatures.get(id);
                // The overlay's precise hit test on screen coordinates decides among the box
                // candidates.
                if (null != feature && selectionOverlay.hits(this, feature, layer.getGeometryType(), x, y)) {
                    selected.add(new Feature(layer.getId(), layer.getName(), id));
                    shapes.add(feature);
                }
            }
        }
        // Replaces the whole selection; an empty list clears it.
        selectionOverlay.setSelection(selected, shapes);
        requestRender();
    }
}
