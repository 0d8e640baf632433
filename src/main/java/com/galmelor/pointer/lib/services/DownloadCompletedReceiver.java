/*
 * Passes each DownloadManager broadcast it receives to HandleCompletedDownloadService as
 * JobIntentService work.
 */
package com.galmelor.pointer.lib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * Hands DownloadManager's completion and notification-click broadcasts to HandleCompletedDownloadService.
 */
public class DownloadCompletedReceiver extends BroadcastReceiver {
    /**
     * JobIntentService needs all work for one service to be enqueued under the same job id.
     */
    static final int JOB_ID = 9998;

    @Override
    public void onReceive(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, HandleCompletedDownloadService.class, JOB_ID, intent);
    }
}
