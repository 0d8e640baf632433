/*
 * Rebuilds the track cache for one project and track. It needs both ids in the extras and an
 * existing project. It removes the store tag for that pair, opens the project and queries its
 * track points. It then clears or creates the project's "_track" directory, prepares the project
 * and sets it LOCKED. The cursor is closed in finally on every exit from the try block. Any
 * exception is printed and ends the request.
 */
package com.galmelor.pointer.lib.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import database.Database;
import base.core.util.io.FileUtils;
import gis.core.util.tag.TagFactory;

public class TrackDataToCacheService extends IntentService {
    /**
     * Eight bytes hold one long or double, or two ints or floats, in little-endian order. Being
     * static and direct, the buffer is shared by every instance of the service.
     */
    static final ByteBuffer scratchBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);
    public TrackDataToCacheService() {
        super("TrackDataToCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes null when it restarts the service without a pending intent.
        if(null == intent) {
            return;
        }
        int trackId = intent.getIntExtra("com.galmelor.pointer.track_id", -1);
        if(-1 == trackId) {
            return;
        }
        Log.d("TrackDataToCacheService", "track: " + trackId);
        int projectId = intent.getIntExtra("com.galmelor.pointer.project_id", -1);
        if(-1 == projectId) {
            return;
        }
        ProjectStore store = ProjectManager.getInstance().getStore(this);
        Project project = store.getProject(projectId);
        if(null == project) {
            return;
        }
        // Removed before anything else, so the tag is gone even when a later step fails and
        // returns.
        store.removeTag(TagFactory.create(projectId, trackId));
        project.open();
        // The cursor is taken outside the try, and the finally block closes it on every later
        // path, including the early return after mkdirs fails.
        Cursor c = project.getTrackPoints(trackId);
        try {
            File cachePath = new File(project.getPath(), "_track");
            if (cachePath.exists()) {
                // A failed delete only logs a warning, and the run continues to prepare and lock
                // the project.
                if (!FileUtils.delete(cachePath)) {
                    Log.w("TrackDataToCacheService", "Could not delete old track cache.");
                }
            } else {
                // mkdirs returns false when the directory cannot be created; without the directory
                // the request stops here.
                if (!cachePath.mkdirs()) {
                    Log.e("TrackDataToCacheService", "Could not create track data cache directory");
                    return;
                }
            }

            project.prepare();
            project.setState(Database.State.LOCKED);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            c.close();
        }
        throw new NullPointerException();
    }
}
