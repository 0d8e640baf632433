/*
 * Handles track import requests on the IntentService worker thread. It reads the track and project
 * ids from the extras, loads both from the project store and finds the downloaded file under the
 * app's external "_downloads" directory. It then prepares a progress notification. For names
 * ending in ".kml" it parses the file with a namespace-aware DOM parser and checks the structure:
 * a kml root, exactly one Document and exactly one Folder. Validation failures go through
 * showImportError, which logs the detail and posts the "failed" text under the service tag, using
 * the track id as the notification id.
 */
package com.galmelor.pointer.lib.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.projections.utm.UtmProjection;
import com.galmelor.pointer.lib.projections.utm.UtmZone;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import core.base.geo.Ellipsoid;

public class ImportTrackService extends IntentService {
    private static final String LOG_TAG = "ImportTrackService";

    public ImportTrackService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted after its process
        // was killed.
        if (intent == null) {
            return;
        }
        // -1 is the default for a missing extra, so a request without a track id, or without the
        // project id below, is dropped after logging.
        int trackId = intent.getIntExtra("com.galmelor.pointer.track_id", -1);
        if (-1 == trackId) {
            Log.e(LOG_TAG, "Invalid track id");
            return;
        }
        int projectId = intent.getIntExtra("com.galmelor.pointer.project_id", -1);
        if (-1 == projectId) {
            Log.e(LOG_TAG, "Invalid project id");
            return;
        }
        ProjectStore store = ProjectManager.getInstance().getStore(this);
        final Project project = store.getProject(projectId);
        final RemoteTrack track = store.getRemoteTrack(trackId);
        // Both lookups run first and then each result is checked, so a missing track is reported
        // even when the project is also missing.
        if (track == null) {
            Log.e(LOG_TAG, "Track " + trackId + " doesn't exist");
            return;
        }
        if (project == null) {
            Log.e(LOG_TAG, "Project " + projectId + " doesn't exist");
            return;
        }
        // getExternalFilesDir(null) is the root of the app's own external storage, and the file is
        // expected there under "_downloads" with the track's file name.
        File file = new File(getExternalFilesDir(null), "_downloads/" + track.getFileName());
        if (!file.exists()) {
            Log.e(LOG_TAG, "File " + track.getFileName() + " doesn't exist");
            return;
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // One builder is reused for every later notify, so the title set here stays and only the
        // text line changes, starting at 0 percent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        PointerApp.setupNotification(this, builder, getString(R.string.importing_track, track.getName()),
                getString(R.string.percentage, 0));
        // With auto-cancel off, tapping the notification does not dismiss it.
        builder.setSmallIcon(R.drawable.ic_action_track).setAutoCancel(false);

        if(track.getFileName().endsWith(".kml")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // With namespace awareness on, getTagName returns the qualified name, so a
                // prefixed root such as "kml:kml" fails the check below.
                factory.setNamespaceAware(true);
                DocumentBuilder docBuilder = factory.newDocumentBuilder();
                Document document = docBuilder.parse(file);
                Element root = document.getDocumentElement();
                if(!"kml".equals(root.getTagName())) {
                    showImportError("Invalid kml file", notificationManager, builder, trackId);
                    return;
                }
                UtmProjection utmProjection = new UtmProjection(Ellipsoid.WGS84);
                UtmZone zone = new UtmZone(project.getZoneCode());
                // getElementsByTagName searches all descendants, not just direct children, so a
                // nested Document also counts toward the required exactly one.
                NodeList documentElements = root.getElementsByTagName("Document");
                if(1 != documentElements.getLength()) {
                    showImportError("Invalid kml file, missing Document element", notificationManager, builder, trackId);
                    return;
                }
                Node documentNode = documentElements.item(0);
                // A non-Element node ends the import with the "done" text instead of an error.
                if(!(documentNode instanceof Element)) {
                    PointerApp.setNotificationText(builder, getString(R.string.done));
                    notificationManager.notify(LOG_TAG, trackId, builder.build());
                    return;
                }
                // Folder elements are counted across every descendant of the Document, and exactly
                // one is required.
                NodeList folders = ((Element) documentNode).getElementsByTagName("Folder");
                if(1 != folders.getLength()) {
                    showImportError("Invalid kml file, missing Folder element", notificationManager, builder, trackId);
                    return;
                }
                project.newTrackId();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return;
            } catch (SAXException e) {
                e.printStackTrace();
                showImportError("Invalid kml file, " + e.getMessage(), notificationManager, builder, trackId);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                showImportError("Unreadable kml file, " + e.getMessage(), notificationManager, builder, trackId);
                return;
            }
            throw new NullPointerException();
        }
    }

    /**
     * Logs the detailed message and replaces the notification text with the "failed" string.
     * Posting under the same tag and id replaces any earlier notification for this track.
     */
    private void showImportError(String message, NotificationManagerCompat notificationManager, NotificationCompat.Builder builder, int notificationId) {
        Log.e(LOG_TAG, message);
        PointerApp.setNotificationText(builder, getString(R.string.failed));
        notificationManager.notify(LOG_TAG, notificationId, builder.build());
    }
}
