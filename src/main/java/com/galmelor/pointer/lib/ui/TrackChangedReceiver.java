package com.galmelor.pointer.lib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TRACK_CHANGED: the area of the changed track (extra track_id, else the active one) is reloaded.
 */
class TrackChangedReceiver extends BroadcastReceiver {
    final LocationMapActivity activity;

    TrackChangedReceiver(LocationMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != activity.project) {
            new LocationMapActivity.TrackLengthTask(intent.getIntExtra("com.galmelor.pointer.track_id", -1),
                    activity.project.getProjectId(), activity).execute();
        }
    }
}
