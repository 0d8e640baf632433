/*
 * Exports one stored track to a temporary GPX or KML file in the public Downloads directory,
 * reporting progress through a single notification. onHandleIntent reads the track id, extension
 * and upload flag from the intent and looks up the track and its project in the project store. It
 * then reads the project's point cursor. GPX output unprojects each UTM point to
 * latitude/longitude here, while KML output is handed to KmlWriter with a progress listener. When
 * not uploading, it finishes by turning the notification into a share chooser. Exceptions caught
 * after the temp file is requested are routed to notifyFailure, which reuses the same notification
 * tag and id.
 */
package com.galmelor.pointer.lib.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.util.Xml;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.PointTableColumns;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.track.KmlWriter;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.project.track.TrackData;
import com.galmelor.pointer.lib.projections.utm.UtmPointInt;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import core.base.geo.Ellipsoid;
import gis.core.util.tag.TagFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Сервис для экспорта трека в gpx или kml.
 * <p>Параметры интента:
 * <ul>
 * <li><b>com.galmelor.pointer.track_id</b> - ID трека
 * <li><b>com.galmelor.pointer.type</b> - расширение, по которому можно определить тип файла
 * <li><b>com.galmelor.pointer.upload</b> - признак того, экспортировать ли файл для выгрузки
 * </ul>
 */

public abstract class ExportTrackServiceBase extends IntentService {
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Device-locale, device-zone format, set up alongside the UTC one.
     */
    public static final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
    static {
        localFormat.setTimeZone(TimeZone.getDefault());
    }
    /**
     * Serves as worker thread name, log tag and notification tag; together with the track id it
     * identifies the notification, so progress, done and failure posts replace one another.
     */
    final static String TAG = "ExportTrackService";
    /**
     * Last percentage posted to the notification, kept so updates fire only when the integer
     * percentage changes.
     */
    int lastPercent = 0;
    protected ExportTrackServiceBase() {
        super(TAG);
    }

    /**
     * Экспорт трека в gpx или kml файл.
     *
     * @param intent интент с описанием экспортируемого трека, конечного формата и т.п. параметров
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The lookups below each return silently, before any notification has been posted.
        if (null == intent) {
            return;
        }
        int track_id = intent.getIntExtra("com.galmelor.pointer.track_id", -1);
        if (-1 == track_id) {
            return;
        }
        ProjectStore store = com.galmelor.pointer.lib.project.ProjectManager.getInstance().getStore(this);
        RemoteTrack track = store.getTrack(track_id);
        if (null == track) {
            return;
        }
        // The owning project id is derived from the track's local id through TagFactory.
        Project project = store.getProject(TagFactory.toProjectId(track.getLocalId()));
        if (null == project) {
            return;
        }
        // Extension with its leading dot, e.g. ".gpx": substring(1) turns it into "GPX" for the
        // title, and later it both suffixes the temp file and selects the format.
        String type = intent.getStringExtra("com.galmelor.pointer.type");
        if (null == type) {
            Log.e(TAG, "Export track service called without passing extension");
            return;
        }
        boolean upload = intent.getBooleanExtra("com.galmelor.pointer.upload", false);
        XmlSerializer serializer;
        FileOutputStream fos;
        Intent shareIntent;
        // The local id, narrowed to int, is the key for reading the project's track points.
        final int local_track_id = (int) track.getLocalId();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        // Title shows an upload note only when uploading, "unnamed" for a null track name, and the
        // upper-cased format; the text starts at 0%.
        PointerApp.setupNotification(this, builder,
                getString(R.string.title_notification_exporting_track, (upload ? getString(R.string.and_uploading) : ""),
                        track.getName() == null ? "unnamed" : track.getName(), type.substring(1).toUpperCase()), getString(R.string.percentage, 0));
        builder.setSmallIcon(R.drawable.ic_stat_track)
                .setAutoCancel(false);
        File output_file;
        try {
            // createTempFile appends the extension as the suffix, e.g. track<random>.gpx; an
            // IOException here reaches the outer catch.
            output_file = File.createTempFile("track", type,
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            serializer = Xml.newSerializer();
            // Получаем список точек в заданном треке, если он есть
            Cursor cursor = project.getTrackPoints(local_track_id);
            try {
                // An empty track reports failure, and the temp file already created is deleted.
                if (cursor.getCount() < 1) {
                    output_file.delete();
                    notifyFailure(builder, track_id, notificationManager);
                    return;
                }
                // Non-zero thanks to the check above, so it is safe as the percentage divisor.
                final int point_count = cursor.getCount();
                shareIntent = new Intent(Intent.ACTION_SEND);

                // The progress notification is first posted only once the cursor is known to hold
                // points.
                notificationManager.notify(TAG, track_id, builder.build());
                // getPackageInfo can throw NameNotFoundException, which the outer catch turns into
                // a failure notification.
                final String creator = getString(R.string.app_name) + " " +
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // Every point is unprojected in the project's zone on WGS84.
                final UtmProjection projection = new UtmProjection(Ellipsoid.WGS84);
                final UtmZone utmZone = new UtmZone(project.getZoneCode());
                // Reused by every unproject call so points cost no allocation.
                final double[] wgsPoint = new double[2];
                fos = new FileOutputStream(output_file);
                try {
                    serializer.setOutput(fos, "UTF-8");
                    serializer.startDocument("UTF-8", false);
                    // Indentation is enabled after startDocument, so the XML declaration is
                    // written before it takes effect.
                    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    // An extension that is neither .gpx nor .kml leaves a file holding only the
                    // XML declaration and a share intent with no MIME type.
                    if (".gpx".equalsIgnoreCase(type)) {
                        shareIntent.setType("application/gpx").
                                putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output_file)).
                                putExtra(Intent.EXTRA_SUBJECT, "GPX track");
                        // Сериализация в формат GPX, проброс через UTM -> Lat/Lon
                        serializer.startTag(null, "gpx").
                                attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1").
                                attribute(null, "creator", creator).
                                attribute(null, "version", "1.1").
                                attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance").
                                attribute(null, "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd").
                                startTag(null, "trk").
                                startTag(null, "name").
                                text("TRACK_" + String.valueOf(track_id)).
                                endTag(null, "name");
                        // One point object is mutated per row; its zone stays fixed for the whole
                        // export.
                        final UtmPointInt utmPoint = new UtmPointInt();
                        utmPoint.zone = utmZone;

                        int index = 0;
                        // Each true result opens a trkseg, and the inner loop writes rows starting
                        // from the cursor's current position.
                        while (TrackData.nextSegment(cursor)) {
                            serializer.startTag(null, "trkseg");
                            while (true) {
                                // Точка без координат завершает сегмент
                                if (cursor.isNull(PointTableColumns.NORTHING_COLUMN) || cursor.isNull(PointTableColumns.EASTING_COLUMN)) {
                                    // The cursor is not advanced here, so the row without
                                    // coordinates is still current when nextSegment is called
                                    // again.
                                    break;
                                }
                                serializer.startTag(null, "trkpt");
                                // Coordinates are stored as whole metres.
                                utmPoint.northing = cursor.getInt(PointTableColumns.NORTHING_COLUMN);
                                utmPoint.easting = cursor.getInt(PointTableColumns.EASTING_COLUMN);
                                projection.unproject(utmPoint, wgsPoint);
                                // Locale.US keeps a dot decimal separator in the six-decimal
                                // coordinates; TIME_COLUMN is read as epoch milliseconds.
                                serializer
                                        .attribute(null, "lat", String.format(Locale.US, "%.6f", wgsPoint[0]))
                                        .attribute(null, "lon", String.format(Locale.US, "%.6f", wgsPoint[1]))
                                        .startTag(null, "time")
                                        .text(isoUtcFormat.format(new Date(cursor.getLong(PointTableColumns.TIME_COLUMN))))
                                        .endTag(null, "time")
                                        .endTag(null, "trkpt");
                                ++index;
                                // Нотификация проводится не чаще чем 1 раз на процент
                                final int percentage = index * 100 / point_count;
                                if (lastPercent != percentage) {
                                    lastPercent = percentage;
                                    PointerApp.setNotificationText(builder, getString(R.string.percentage, percentage));
                                    notificationManager.notify(TAG, track_id, builder.build());
                                }
                                // Reaching the last row ends both the segment and, through the
                                // next nextSegment call, the export.
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                            serializer.endTag(null, "trkseg");
                        }
                        serializer.endTag(null, "trk");
                        serializer.endTag(null, "gpx");
                    } else if (".kml".equalsIgnoreCase(type)) {
                        shareIntent.setType("application/vnd.google-earth.kml+xml").
                                putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output_file));
                        // KmlWriter receives its own zone instance and a listener carrying the
                        // builder, manager and track id, so its progress reuses the same
                        // notification.
                        KmlWriter.write(serializer, cursor, "TRACK_" + String.valueOf(track_id), "Created with " + creator, new UtmZone(project.getZoneCode()),
                                new ExportProgressListener(this, builder, notificationManager, track_id), track.getStyle());
                    }
                    serializer.endDocument();
                } finally {
                    // The stream is closed even when serialization throws; the exception then
                    // propagates to the outer catch.
                    fos.close();
                }
                // Reuses the builder, so the notification keeps its icon and identity while its
                // text switches to "done" and a tap opens the share chooser and dismisses it.
                if (!upload) {
                    // Обновляем нотификацию перед показом самой нотификации
                    PointerApp.setupNotification(this, builder,
                            getString(R.string.tap_to_share_the_track), getString(R.string.done));
                    builder.setContentIntent(PendingIntent.getActivity(this, 0,
                            Intent.createChooser(shareIntent,
                                    getString(R.string.share_track_through)), PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true);
                    notificationManager.notify(TAG, track_id, builder.build());
                } else {
                    // Upload path asks the project to prepare its upload.
                    project.prepareUpload();
                    throw null;
                }
            } finally {
                // Also runs on the empty-track early return, so the cursor is closed on every path
                // out of this block.
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception after the temp file is requested, from I/O, serialization or package
            // lookup, ends as the failure notification.
            e.printStackTrace();
            notifyFailure(builder, track_id, notificationManager);
        }
    }

    /**
     * Replaces the progress notification under the same tag and id with the "failed" text; tapping
     * it starts the app's launch intent and dismisses it.
     */
    private void notifyFailure(NotificationCompat.Builder builder, int notification_id, NotificationManagerCompat notificationManager) {
        Intent startIntent = ((PointerApp) getApplication()).getLaunchIntent();
        startIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, startIntent, 0))
                .setAutoCancel(true);
        PointerApp.setNotificationText(builder, getString(R.string.failed));
        notificationManager.notify(TAG, notification_id, builder.build());
    }
}
