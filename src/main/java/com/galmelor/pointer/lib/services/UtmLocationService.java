package com.galmelor.pointer.lib.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.Project;

/**
 * Location service, started in the foreground by the start screen; its notification names the
 * active project.
 */
public class UtmLocationService extends Service {

    private static final int NOTIFICATION_ID = 1;

    public class LocalBinder extends Binder {
        public UtmLocationService getService() {
            return UtmLocationService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    Project project;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setProject(Project project) {
        this.project = project;
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, createNotification());
    }

    private Notification createNotification() {
        return ((PointerApp) getApplication()).createForegroundNotification(project).build();
    }
}
