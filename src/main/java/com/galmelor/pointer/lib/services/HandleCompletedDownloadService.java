/*
 * Handles download-complete broadcasts from DownloadManager. It reads the download's status and
 * URIs, then decides which of three things the download is. If the "update" preference is set and
 * the id matches the stored update id, it is an app update APK: the file is copied to the external
 * cache, its checksum is checked, and an install or invalid-APK notification is posted. Otherwise,
 * outside the demo edition, the id is looked up first as a remote project and then as a remote
 * track. Projects are marked IN_SYNC or reset for another download, and successful tracks are
 * passed to ImportTrackService.
 */
package com.galmelor.pointer.lib.services;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galmelor.pointer.R;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.RemoteProject;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.util.ByteArrays;
import com.galmelor.pointer.lib.util.Preferences;

import gis.core.util.io.StreamUtils;
import gis.core.util.tag.TagFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.regex.Pattern;

public class HandleCompletedDownloadService extends JobIntentService {

  /**
   * substring(0, 23) needs the simple name to have at least 23 characters.
   * HandleCompletedDownloadService has 30, so the tag is its first 23.
   */
  private static final String  TAG            = HandleCompletedDownloadService.class.getSimpleName().
                                                substring(0, 23);
  
  private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
  
  /**
   * From Android N on, the APK is shared as a FileProvider content URI with a read grant and
   * ACTION_INSTALL_PACKAGE, because file URIs passed to other apps are refused there. Older
   * versions open a file URI with the APK MIME type in a new task.
   */
  public static PendingIntent createInstallPendingIntent(File apkFile, Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Uri fileUri = FileProvider.getUriForFile(
          context,
          context.getString(R.string.file_provider_authority),
          apkFile
      );
      return PendingIntent.getActivity(
          context,
          0,
          new Intent(Intent.ACTION_INSTALL_PACKAGE)
              .setData(fileUri)
              .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          0
      );
    }
    else {
      return PendingIntent.getActivity(
          context.getApplicationContext(),
          0,
          new Intent(Intent.ACTION_VIEW).
              setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive").
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          0
      );
    }
  }

  @Override protected void onHandleWork(Intent intent) {
    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
      ProjectStore            store = ProjectManager.getInstance().getStore(this);
      long                          id   = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
      DownloadManager.Query   query;
      DownloadManager         dm;
      Cursor                  c;
      String                  uri;
      String                  localUri;
      int                     status;

      // 0 is the default when the extra is missing, so such broadcasts are ignored.
      if (0 == id) {
        return;
      }
      Log.v(TAG, "Download of " + id + " completed");

      query = new DownloadManager.Query();
      query.setFilterById(id);
      dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      if (null == dm) {
        Log.e(TAG, "Could not get DownloadManager");
        return;
      }
      c = dm.query(query);
      try {
        // If the download has no row, the work returns. The finally block closes the cursor on
        // every path, so all needed values are copied out first.
        if (!c.moveToFirst()) {
          Log.e(TAG, "Can't find 'completed' download " + id);
          return;
        }
        status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
        localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
      } finally {
        c.close();
      }

      try {
        Preferences settings = Preferences.getInstance(this);
        if (settings.getBoolean("update", false)) {
          long updateId = settings.getLong("id", 0l);
          Log.v(TAG, "update id " + updateId + " " + status + " " + uri);

          // The update path runs only when the stored id is positive and equal to this download's
          // id.
          if (0 < updateId && updateId == id) {
            // The stored id is cleared before the status is checked. It is committed on normal
            // exit and also in the catch below, so a failure still persists the cleared id.
            settings.putLong("id", 0l);
            // Only STATUS_SUCCESSFUL produces an update notification. Any other status just persists
            // the cleared id.
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
              NotificationCompat.Builder builder = null;
              try {
                Uri localUriParsed = Uri.parse(localUri);
                String apkName = settings.getString("name", "");
                if (!"".equals(apkName)) {
                  File apkFileInTmp = new File(getExternalCacheDir(), apkName);
                  // Any earlier copy with the same name is deleted before the download is copied
                  // over it.
                  apkFileInTmp.delete();
                  InputStream is = getContentResolver().openInputStream(localUriParsed);
                  if (null != is) {
                    FileOutputStream os = new FileOutputStream(apkFileInTmp);
                    try {
                      StreamUtils.copy(is, os);
                    } finally {
                      os.close();
                      is.close();
                    }
                  }
                  String apkChecksum = settings.getString("checksum");
                  String apkVersion = settings.getString("version", "");

                  // If openInputStream returned null, nothing was copied and no checksum is
                  // computed. That ends in the invalid-APK branch.
                  byte[] actualChecksumBytes = is == null ? null : ByteArrays.computeChecksum(apkFileInTmp);

                  // The checksum is valid only if a stored checksum exists, the copy exists, and
                  // the hex string of the computed bytes equals the stored string. Any other case
                  // clears downloaded_version and reports an invalid APK.
                  if (apkChecksum != null
                      && apkFileInTmp.exists()
                      && actualChecksumBytes != null
                      && apkChecksum.equals(ByteArrays.toHexString(actualChecksumBytes))) {

                    builder = new NotificationCompat.Builder(getApplicationContext(), "default").
                        setAutoCancel(true).
                        setContentTitle(getString(R.string.update_notification_title)).
                        setSmallIcon(R.drawable.ic_launcher).
                        setContentText(getString(R.string.update_notification_tap_here, apkVersion)).
                        setContentIntent(createInstallPendingIntent(apkFileInTmp, this));
                    // On success the cached path and version are saved, and a local
                    // "apk_downloaded" broadcast is sent.
                    settings.putString("apk_in_cache_path", apkFileInTmp.getAbsolutePath());
                    settings.putString("downloaded_version", apkVersion);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("apk_downloaded"));
                  }
                  else {
                    builder = ((PointerApp) getApplication()).createNotificationBuilder().
                        setAutoCancel(true).
                        setContentTitle(getString(R.string.update_notification_title)).
                        setContentText(getString(R.string.update_invalid_apk));
                    settings.putString("downloaded_version", "");
                  }
                }
                else {
                  builder = ((PointerApp) getApplication()).createNotificationBuilder().
                      setAutoCancel(true).
                      setContentTitle(getString(R.string.update_notification_title)).
                      setContentText(getString(R.string.update_invalid_apk));
                }
                // The fixed tag and id 1 make each update notification replace the previous one.
                NotificationManagerCompat.from(getApplicationContext()).notify("com.galmelor.pointer.update",
                    1, builder.build());
              } catch (Throwable t) {
                settings.commit();
                // Rethrowing lets the outer catch print the failure and end the work.
                throw t;
              }
            }
            settings.commit();
            // A handled update download ends here and is never looked up as a project or track.
            return;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }

      // The demo edition stops before project and track handling.
      if (PointerApp.Edition.DEMO.equals(((PointerApp)getApplication()).getEdition())) {
        return;
      }
      // A download is first looked up as a project and then as a track. If it is neither, it is
      // logged and ignored.
      RemoteProject           rp   = store.findRemoteProjectByDownload(id);
      RemoteTrack             rt   = null;

      if (null == rp) {
          rt   = store.findRemoteTrackByDownload(id);
          if (null == rt) {
            Log.e(TAG, "Download with id " + id + " is not ours");
            return;
          }
      }

      if (null != rt) {
        File downloadedTrack = new File(getExternalFilesDir(null), "_downloads/" + rt.getFileName());

        // A missing file or a failed status clears the track's download id and removes the entry
        // from DownloadManager.
        if (!downloadedTrack.exists() || DownloadManager.STATUS_FAILED == status) {
            Log.e(TAG, "Downloaded file for '" + rt.getFileName() + "' doesn't exists ");
            store.setTrackDownloadId(rt.getId(), null);
            dm.remove(id);
            return;
          }
          // For a track, only a successful download starts an import. Any other status returns
          // without action.
          if (DownloadManager.STATUS_SUCCESSFUL == status) {
            Intent i = new Intent(this, ImportTrackService.class);
            i.putExtra("com.galmelor.pointer.track_id", rt.getId());
            i.putExtra("com.galmelor.pointer.project_id", TagFactory.toProjectId(rt.getProjectTag()));
            startService(i);
          }
        return;
      }

      File downloadedFile = new File(getExternalFilesDir(null), "_downloads/" + rp.getFileName());

      // A missing file or a failed status resets the project to READY_TO_DOWNLOAD with no download
      // id.
      if (!downloadedFile.exists() || DownloadManager.STATUS_FAILED == status) {
        Log.e(TAG, "Downloaded file for '" + rp.getName() + "' doesn't exists ");
        store.setProjectDownloadId(rp.getId(), null);

        store.setSyncState(rp.getId(), RemoteProject.SyncState.READY_TO_DOWNLOAD);
        return;
      }

      Log.v(TAG, "project " + rp.getFileName());
      if (DownloadManager.STATUS_SUCCESSFUL == status) {
        byte[] checksum;
        String expectedChecksum;

        checksum = ByteArrays.computeChecksum(downloadedFile);

        expectedChecksum = rp.getChecksum();

        // A matching checksum marks the project IN_SYNC. A mismatch resets it just as a failed
        // download does. An existing file with a status other than failed or successful changes
        // nothing.
        if (ByteArrays.matches(checksum, expectedChecksum))  {
          Log.v(TAG, "Checksum matches for " + downloadedFile.getName());
          store.setSyncState(rp.getId(), RemoteProject.SyncState.IN_SYNC);
          return;
        }
        else {
          Log.e(TAG, "Checksum mismatch for " + rp.getName());
          store.setProjectDownloadId(rp.getId(), null);
          store.setSyncState(rp.getId(), RemoteProject.SyncState.READY_TO_DOWNLOAD);
          return;
        }
      }
    }
    else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
      // A click on the download notification is only logged.
      Log.v(TAG, "Notification clicked");
    }
  }

}
