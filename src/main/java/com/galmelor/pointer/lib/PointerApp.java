/*
 * Base application that each edition's subclass completes with its providers, scale factor,
 * edition, item limit, launch intent and notification builders. On creation it registers the two
 * notification channels that API level O and later need. setupNotification fills a builder with a
 * title, text and a tap action that opens the edition's launch intent. setNotificationText changes
 * only the text. setCurrentProject passes the project to Project's static setter.
 */
package com.galmelor.pointer.lib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.util.Provider;

/**
 * The application of an edition: its limits, notifications and the current project.
 */
public abstract class PointerApp extends Application {

    public enum Edition {
        DEMO, EDU, FULL, ORG, EXP
    }

    public abstract Provider createProvider(Context context, Provider.ProviderType providerType);

    public abstract float getScaleFactor();

    public abstract Edition getEdition();

    public abstract int getItemLimit();

    public abstract NotificationCompat.Builder createForegroundNotification(Project activeProject);

    public abstract NotificationCompat.Builder createNotificationBuilder();

    public abstract NotificationCompat.Builder createLabelingNotification(Project activeProject, String layerNames);

    public abstract Intent getLaunchIntent();

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from O on, so older versions skip registration and show
        // notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("default",
                    getString(R.string.notification_channel_default), NotificationManager.IMPORTANCE_DEFAULT));
            // Low importance makes foreground-service notifications appear without sound.
            manager.createNotificationChannel(new NotificationChannel("foreground",
                    getString(R.string.notification_channel_foreground), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void setCurrentProject(Project project) {
        Project.setCurrent(project);
    }

    /**
     * Only the text changes; the title and tap action set by setupNotification stay.
     */
    public static void setNotificationText(NotificationCompat.Builder builder, String text) {
        builder.setContentText(text);
    }

    /**
     * Titles the notification and makes a tap on it open the app.
     */
    public static void setupNotification(Context context, NotificationCompat.Builder builder, String title, String text) {
        // The application context must be a PointerApp subclass, or this cast throws
        // ClassCastException.
        Intent launch = ((PointerApp) context.getApplicationContext()).getLaunchIntent();
        // Request code 0 with an equal launch intent returns the same PendingIntent for every
        // notification. FLAG_IMMUTABLE keeps the intent from being altered when it is sent.
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    }
}
