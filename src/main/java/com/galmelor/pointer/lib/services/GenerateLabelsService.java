/*
 * Turns the polygon features of one project layer into bitmap labels drawn from a chosen label
 * template, and writes them through the layer's label writer while a notification shows progress.
 * onHandleWork takes the project, layer and template ids from the intent. It opens up to two
 * cursors on the layer's "_data" table, both ordered by _id: one for label positions and one for
 * text columns that have no default value. It then walks features 1..count. For each one it finds
 * a location, measures every text element, draws the text and line elements onto a tile and writes
 * the tile as feature j. The label state moves to LOCKED before the loop, to PRESENT after it and
 * to NOT_PRESENT when an IOException escapes.
 */
package com.galmelor.pointer.lib.services;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.labeltemplate.ElementStyle;
import com.galmelor.pointer.lib.labeltemplate.LabelElement;
import com.galmelor.pointer.lib.labeltemplate.LabelTemplate;
import com.galmelor.pointer.lib.labeltemplate.LabelTemplateLoader;
import com.galmelor.pointer.lib.labeltemplate.LineElement;
import com.galmelor.pointer.lib.labeltemplate.TemplateStyles;
import com.galmelor.pointer.lib.labeltemplate.TextElement;
import com.galmelor.pointer.lib.layer.BaseLayer;
import com.galmelor.pointer.lib.map.paint.PaintProvider;
import com.galmelor.pointer.lib.map.paint.StylePaint;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;

import gis.core.data.store.geometry.Filter;
import gis.core.data.store.spatial.feature.polygon.PolygonFeature;
import base.common.geo.data.storage.SpatialWriter;
import gis.core.data.label.LabelState;
import base.common.geo.label.errors.TemplateException;

import java.io.IOException;
import java.util.ArrayList;

public class GenerateLabelsService extends JobIntentService {
  @Override protected void onHandleWork(Intent intent) {
    int projectId;
    int layerId;
    int selectedTemplateId;
    // Each of the three ids is required, and -1 marks it as absent. A missing id ends the work
    // before any project state or notification is touched.
    if (-1 == (projectId = intent.getIntExtra("com.galmelor.pointer.project_id", -1))) {
      return;
    }

    if (-1 == (layerId = intent.getIntExtra("com.galmelor.pointer.layer_id", -1))) {
      return;
    }

    if (-1 == (selectedTemplateId = intent.getIntExtra("com.galmelor.pointer.selected_template", -1))) {
      return;
    }

    ProjectStore store = ProjectManager.getInstance().getStore(this);

    Project project = store.getProject(projectId);
    if (project == null) {
      Log.e("GenerateLabelsService", "Could not find project " + projectId);
      return;
    }
    // Every later notify call uses the tag "GenerateLabelsService" with layerId as its id, so
    // progress, done and failed all replace this one notification for the layer.
    NotificationCompat.Builder builder = ((PointerApp)getApplication()).createLabelingNotification(project, project.getLayerName(layerId));
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    LabelTemplate template;
    Cursor cursor   = null;
    Cursor dbCursor = null;
    int percentage;

    SpatialWriter writer;
    BaseLayer layer;

    try {
      template = new LabelTemplateLoader(this).loadTemplate(selectedTemplateId);
      // A missing template or a non-polygon layer returns before the state is set to LOCKED and
      // before anything is posted.
      if (null == template) {
        return;
      }

      layer = project.getLayer(layerId);
      if (null == layer || Filter.GeometryType.POLYGON != layer.getGeometryType()) {
        return;
      }

      // The layer stays LOCKED while labels are written. It becomes PRESENT after the loop, or
      // NOT_PRESENT on an IOException or a template that cannot take the database columns.
      project.setLabelState(layerId, LabelState.LOCKED);

      percentage = 0;
      PointerApp.setNotificationText(builder, "" + percentage + "%");
      notificationManager.notify("GenerateLabelsService", layerId, builder.build());

      // Styles are indexed like the template elements: getStyle(k) belongs to getElement(k) in
      // both drawing passes.
      TemplateStyles  styles = new TemplateStyles(template, PaintProvider.getInstance(this));

      // When columns is given, the first two values of each row are read as x and y. The reference
      // point is subtracted from them.
      String[] columns = intent.getStringArrayExtra("com.galmelor.pointer.columns");
      String[] dbColumns = intent.getStringArrayExtra("com.galmelor.pointer.database_columns");
      // defValues has one entry per text element, in template order, parallel to dbColumns. Both
      // drawing passes index it for every text element, so it has to be present whenever the
      // template has text elements.
      String[] defValues = intent.getStringArrayExtra("com.galmelor.pointer.default_values");

      int percentageDone;

      double[] xlateOffset;

      Integer[] colIds = null;
      ArrayList<String>  actualDbColumns = null;
      xlateOffset      = project.getReferencePoint();

      // colIds maps a text element's index to its column in dbCursor. Only elements with a null
      // default get an entry. For example, defValues {"A", null, null} gives colIds {null, 0, 1}
      // and actualDbColumns {dbColumns[1], dbColumns[2]}.
      if (null != dbColumns) {
        int                counter = 0;
        colIds = new Integer[dbColumns.length];

        actualDbColumns = new ArrayList<>(dbColumns.length);
        // only columns without a default value are read from the database
        for (int j = 0; j < colIds.length; j++) {
          if (null == defValues[j]) {
            colIds[j] = counter;
            actualDbColumns.add(dbColumns[j]);
            counter++;
          }
        }
      }

      writer = layer.createLabelWriter(layer.getFeatureCount());

      // Both queries sort by _id, so cursor row j-1 is taken to belong to feature j.
      String tableName     = layer.getName() + "_data";
      String idColumn      = "_id";

      if (null != columns) {
        cursor = project.getDatabase().query(tableName, columns, null, null, null, null, idColumn);
      }

      if (null != actualDbColumns && actualDbColumns.size() > 0) {
        try {
          String selectColumns = template.buildColumnList(actualDbColumns.toArray(new String[0]));
          dbCursor = project.getDatabase().rawQuery("SELECT " + selectColumns + " FROM " + tableName + " ORDER BY " + idColumn, null);
        } catch (TemplateException ex) {
          ex.printStackTrace();
          // Fails as an IOException does, with the position cursor and the writer closed.
          if (null != cursor) {
            cursor.close();
          }
          writer.close();
          throw new IOException(ex);
        }
      }

      try {
        features:
        for (int j = 1; j <= layer.getFeatureCount(); j++) {
          float[] location = null;

          if (null != cursor) {
            // If row j-1 is past the end, isAfterLast is true and location stays null, so the
            // feature is only logged as having no centroid.
            cursor.moveToPosition(j - 1);
            if (!cursor.isAfterLast()) {
              location = new float[2];
              location[0] = (float) (cursor.getDouble(0) - xlateOffset[0]);
              location[1] = (float) (cursor.getDouble(1) - xlateOffset[1]);
            }
          }
          else {
            try {
              // Without position columns the centroid of the label feature is used. An
              // IllegalStateException is treated the same as having no centroid.
              PolygonFeature  polygonFeature = (PolygonFeature)layer.getLabelFeature(j);
              if (null != polygonFeature) {
                location = polygonFeature.getCentroid();
              }
            }
            catch (IllegalStateException ex) {
              location = null;
            }
          }

          if (null != location) {
            // The bounds start with zero width and the template's height. The width grows to cover
            // the widest glyph extent. When the template height is 0, the height is instead built
            // up from each text line.
            Rect                  bounds        = new Rect(0, 0, 0, (int) template.getHeight());
            Rect                  glyphBounds;
            String                text;
            ArrayList<Rect>       wordBounds    = new ArrayList<>(template.getElementCount());
            Bitmap                tile          = null;
            Canvas                canvas;
            int                   j1 = 0, j2 = 0;

            for (; j1 < template.getElementCount(); j1++) {
              if (template.getElement(j1) instanceof TextElement) {
                StylePaint stylePaint = (StylePaint) styles.getStyle(j1);
                glyphBounds = new Rect();

                Paint.FontMetricsInt fontMetrics = stylePaint.getPaint().getFontMetricsInt();

                // j2 counts only text elements. It indexes defValues, colIds and wordBounds, not
                // the template's element index j1.
                if (null != defValues[j2]) {
                  text = defValues[j2];
                }
                else {
                  dbCursor.moveToPosition(j - 1);
                  if (!dbCursor.isAfterLast()) {
                    text = dbCursor.getString(colIds[j2]);
                  }
                  else {
                    text = null;
                  }
                }

                // a label with an empty text is skipped entirely
                if (null == text || "".equals(text)) {
                  continue features;
                }

                // The text bounds are measured from the drawing origin, so left can be negative.
                // For example, glyph bounds of -2..40 widen the bounds to -2..40, a width of 42.
                stylePaint.getPaint().getTextBounds(text, 0, text.length(), glyphBounds);
                if (glyphBounds.right > bounds.right) {
                  bounds.right = glyphBounds.right;
                }
                if (glyphBounds.left < bounds.left) {
                  bounds.left = glyphBounds.left;
                }
                if (template.getHeight() > 0) {
                  //do nothing fixed dimension is given
                }
                else {
                  // ascent is negative, so each text line adds its full height. For example,
                  // ascent -20 and descent 5 add 25 pixels.
                  bounds.bottom += (fontMetrics.descent - fontMetrics.ascent);
                }

                wordBounds.add(glyphBounds);
                j2++;
              }
            }

            // A zero width or height gives no tile. The feature is then only logged, and progress
            // is not updated for it.
            if (bounds.width() > 0 && bounds.height() > 0) {
              tile      = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
              canvas    = new Canvas(tile);

              // The second pass walks the same text elements in the same order, so k1 meets the
              // same defValues, colIds and wordBounds entries as j2 did. dbCursor is still on row
              // j-1 from the first pass.
              for (int k  = 0, k1 = 0; k  < template.getElementCount(); k++) {
                LabelElement element = template.getElement(k);
                ElementStyle style      = styles.getStyle(k);

                if (element instanceof TextElement) {
                  if (null != defValues[k1]) {
                    text = defValues[k1];
                  }
                  else {
                    text = dbCursor.getString(colIds[k1]);
                  }

                  glyphBounds = wordBounds.get(k1);
                  // x follows the alignment inside the tile. With a tile width of 100 and a glyph
                  // width of 60, CENTER draws at 20, RIGHT at 40 and the default at 0. Subtracting
                  // ascent puts the text's top at padding plus the element's y.
                  switch (((TextElement) element).getAlignment()) {
                    case CENTER: {
                      canvas.drawText(text, (bounds.width() - glyphBounds.width()) / 2.0F, template.getPadding() + element.getY() - style.getPaint().ascent(), style.getPaint());
                      break;
                    }
                    case RIGHT: {
                      canvas.drawText(text, bounds.width() - glyphBounds.width(), template.getPadding() + element.getY() - style.getPaint().ascent(), style.getPaint());
                      break;
                    }
                    default: {
                      canvas.drawText(text, 0, template.getPadding() + element.getY() - style.getPaint().ascent(), style.getPaint());
                      break;
                    }
                  }
                  k1++;
                }
                else if (element instanceof LineElement) {
                  // A line element spans the full tile width at padding plus the element's y.
                  canvas.drawLine(0, template.getPadding() + element.getY(), bounds.width(), template.getPadding() + element.getY(), style.getPaint());
                }
              }
              MappedBitmapWriter label = new MappedBitmapWriter(this, tile, location, template);
              try {
                // A failed write is only printed. The loop goes on, and that feature is left
                // without a label.
                writer.write(j, label, xlateOffset[0], xlateOffset[1]);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }

              // The percentage uses integer division and triggers a notify only when it changes.
              // For example, feature 3 of 7 gives 42.
              if (percentage != (percentageDone = (j * 100) / layer.getFeatureCount())) {
                percentage = percentageDone;
                PointerApp.setNotificationText(builder, getString(R.string.percentage, percentageDone));
                notificationManager.notify("GenerateLabelsService", layerId, builder.build());
              }
            }
            else {
              Log.w("GenerateLabelsService", String.format("Couldn't determine label dimension for %d", j));
            }
          }
          else {
            Log.w("GenerateLabelsService", "Polygon " + j + " without centroid!");
          }
        }

        // This step is reached only when the loop ends without an exception. The labels are then
        // shown and marked PRESENT, and the "done" notification can be dismissed.
        project.setShowLabels(layerId, true);
        project.setLabelState(layerId, LabelState.PRESENT);
        PointerApp.setNotificationText(builder, getString(R.string.done));
        builder.setAutoCancel(true);
        notificationManager.notify("GenerateLabelsService", layerId, builder.build());
      }
      finally {
        // This closes both cursors and the writer on success and on every exception.
        if (null != cursor) {
          cursor.close();
        }
        if (null != dbCursor) {
          dbCursor.close();
        }
        writer.close();
      }
    }
    catch (IOException ex) {
      // Reached when writer creation, a query or a TemplateException (wrapped as an IOException)
      // fails. The layer is marked NOT_PRESENT and the notification shows "failed".
      project.setLabelState(layerId, LabelState.NOT_PRESENT);
      PointerApp.setNotificationText(builder, getString(R.string.failed));
      builder.setAutoCancel(true);
      notificationManager.notify("GenerateLabelsService", layerId, builder.build());
    }
  }
}
