/*
 * Exercises HandleCompletedDownloadService against Robolectric's DownloadManager. setUp writes a
 * small file as the downloaded package and listens for the local apk_downloaded broadcast.
 * completedUpdate enqueues a download, marks it successful and stores the update preferences that
 * point at it. complete hands a completion intent straight to onHandleWork and drains the main
 * looper. The tests then read the preferences, the cached copy, the broadcast flag and the update
 * notification to tell the matching, mismatching and other-download paths apart. The last test
 * goes through the broadcast receiver instead and checks that it schedules a job.
 */
package com.galmelor.pointer.lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.galmelor.pointer.lib.util.ByteArrays;
import com.galmelor.pointer.lib.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HandleCompletedDownloadServiceTest {
    private Application app;
    private DownloadManager downloads;
    private File apk;
    /**
     * Set only when the service sends apk_downloaded; it stays false otherwise.
     */
    private boolean apkDownloaded;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        apk = new File(app.getFilesDir(), "download.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("the new version".getBytes("UTF-8"));
        out.close();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                apkDownloaded = true;
            }
        }, new IntentFilter("apk_downloaded"));
    }

    /**
     * A completed download and the stored update made for it.
     */
    private long completedUpdate(String checksum) {
        // DownloadManager's ids start at 0, which the service takes for no id at all.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/first")));
        // Made second so its id is not 0. Its destination is the file written in setUp, whose
        // checksum the first test stores.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/pointer.apk"))
                .setDestinationUri(Uri.fromFile(apk)));
        // The status is set on the shadow of this request so the service's query sees a successful
        // download.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Preferences settings = Preferences.getInstance(app);
        settings.putBoolean("update", true);
        // id ties the stored update to this download; the third test completes a different id to
        // check that tie.
        settings.putLong("id", id);
        settings.putString("name", "pointer-2.0.apk");
        settings.putString("checksum", checksum);
        settings.putString("version", "2.0");
        // Stored versions 2.0 and 1.9 differ so the tests can see whether downloaded_version was
        // advanced, cleared or left alone.
        settings.putString("downloaded_version", "1.9");
        settings.commit();
        return id;
    }

    private void complete(long id) {
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        Robolectric.buildService(HandleCompletedDownloadService.class).create().get().onHandleWork(intent);
        // LocalBroadcastManager delivers on the main thread, so the looper is idled before the
        // receiver's flag is read.
        ShadowLooper.idleMainLooper();
    }

    private Notification updateNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("com.galmelor.pointer.update", 1);
    }

    @Test
    public void matchingDownloadOffersTheCachedApkForInstall() {
        // The hex checksum of the file itself, so the stored and computed values match.
        long id = completedUpdate(ByteArrays.toHexString(ByteArrays.computeChecksum(apk)));
        complete(id);

        Preferences settings = Preferences.getInstance(app);
        // The id is reset to 0, the value the service takes for no pending download.
        assertEquals(0, settings.getLong("id", -1));
        // The copy is placed in the external cache dir under the stored name.
        File cached = new File(app.getExternalCacheDir(), "pointer-2.0.apk");
        assertEquals(cached.getAbsolutePath(), settings.getString("apk_in_cache_path"));
        assertTrue(cached.isFile());
        assertEquals("2.0", settings.getString("downloaded_version"));
        assertTrue(apkDownloaded);

        Notification notification = updateNotification();
        assertTrue(shadowOf(notification).getContentText().toString().contains("2.0"));
        // The notification's content intent asks to install the cached copy.
        Intent install = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getData().toString().endsWith("pointer-2.0.apk"));
    }

    @Test
    public void mismatchingDownloadIsReportedInvalid() {
        // A checksum that does not match the file's contents.
        long id = completedUpdate("00ff");
        complete(id);

        Preferences settings = Preferences.getInstance(app);
        // On a mismatch downloaded_version is emptied, no cache path is stored and no broadcast is
        // sent.
        assertEquals("", settings.getString("downloaded_version"));
        assertNull(settings.getString("apk_in_cache_path"));
        assertFalse(apkDownloaded);
        assertEquals("The downloaded update is not valid.", shadowOf(updateNotification()).getContentText().toString());
    }

    @Test
    public void anotherDownloadLeavesTheUpdateAlone() {
        long id = completedUpdate("00ff");
        // id + 1 belongs to no stored update, so the id, version and notification are all left
        // untouched.
        complete(id + 1);

        Preferences settings = Preferences.getInstance(app);
        assertEquals(id, settings.getLong("id", -1));
        assertEquals("1.9", settings.getString("downloaded_version"));
        assertNull(updateNotification());
    }

    @Test
    public void completionBroadcastEnqueuesTheJob() {
        // The broadcast goes to the app's completion receiver, which should schedule a job under
        // DownloadCompletedReceiver.JOB_ID. Id 5 need not name a real download for the job to be
        // queued.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        ShadowLooper.idleMainLooper();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(DownloadCompletedReceiver.JOB_ID));
    }
}
