/*
 * Reports KML export progress as a percentage in a notification. The last shown percentage lives
 * on the export service, not here, so it carries across callbacks. The notification is rebuilt and
 * re-posted under the service's tag and the given id only when that whole-number percentage
 * changes.
 */
package com.galmelor.pointer.lib.services;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.track.KmlWriter;

class ExportProgressListener implements KmlWriter.ProgressListener {
    final ExportTrackServiceBase service;
    final NotificationCompat.Builder notificationBuilder;
    final NotificationManagerCompat notificationManager;
    final int notificationId;

    ExportProgressListener(ExportTrackServiceBase service, NotificationCompat.Builder builder, NotificationManagerCompat notificationManager, int notificationId) {
        this.service = service;
        notificationBuilder = builder;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    @Override
    public boolean onProgress(int step, int total) {
        // Integer math truncates: step 37 of total 200 gives 3700 / 200 = 18, and 18 stays shown
        // until step 38 reaches 19.
        int percent = step * 100 / total;
        // Skips the rebuild and notify for steps that leave the percentage unchanged, so the
        // notification is posted at most about once per percent.
        if (service.lastPercent != percent) {
            service.lastPercent = percent;
            PointerApp.setNotificationText(notificationBuilder, service.getString(R.string.percentage,
                    percent));
            notificationManager.notify(ExportTrackServiceBase.TAG, notificationId,
                    notificationBuilder.build());

        }
        return true;
    }

}
