/*
 * Installs a bundled demo project in a background job. It announces the start with a local
 * broadcast and checks a preference flag so the work runs only once. It then hashes the packaged
 * asset with SHA-256, compares the digest to an expected value, and unpacks the zip. The first
 * entry is read as project metadata into a private preferences file, the other entries are
 * extracted under the app's demo directory, and layer colors and draw order are copied from the
 * extracted database. The project store is then reloaded, point layers stored as text data are
 * converted to labels, and the installed flag is set, while the outer finally sends the end
 * broadcast carrying the result.
 */
package com.galmelor.pointer.demo.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import gis.core.data.label.LabelState;
import gis.core.data.store.file.FileTypeKind;
import gis.core.map.layer.format.FormatDetector;
import gis.core.util.io.StreamUtils;

import com.galmelor.pointer.demo.data.DemoProject;
import com.galmelor.pointer.demo.data.DemoProjectProvider;
import com.galmelor.pointer.demo.data.DemoExtents;
import com.galmelor.pointer.lib.labelfile.LabelFile;
import com.galmelor.pointer.lib.map.source.LabelSource;
import com.galmelor.pointer.lib.project.ProjectManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * As a JobIntentService, queued jobs are handled one at a time on a background thread, so
 * onHandleWork may block on file and database I/O.
 */
public class InstallDemoProject extends JobIntentService {

    /**
     * Each exit, including the early returns, passes through the outer finally, so the end_install
     * broadcast goes out whatever happens, carrying whatever result the exiting branch set.
     */
    @Override
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void onHandleWork(Intent intent) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Created before any work so every branch can set the result extra before the finally
        // sends it.
        Intent localIntent = new Intent("com.galmelor.pointer.end_install");

        manager.sendBroadcast(new Intent("com.galmelor.pointer.begin_install"));

        try {
            // Extraction target in internal storage; if it is missing and cannot be created, the
            // job ends with result false.
            File demoRoot = new File(this.getFilesDir(), "demo");
            if (!demoRoot.exists()) {
                if (!demoRoot.mkdirs()) {
                    Log.e("InstallDemoProject", "Failed to create demo project directory");
                    localIntent.putExtra("result", false);
                    return;
                }
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is written only after the reloaded store returns a project, so a failed or
            // partial install is attempted again on the next job.
            if (preferences.getBoolean("demo_project_installed", false)) {
                Log.v(this.getClass().getSimpleName(), "Demo project already installed");
                localIntent.putExtra("result", true);
                return;
            }
            File file;
            InputStream input;
            AssetManager assets = this.getApplicationContext().getAssets();
            try {
                // The editor is committed in the finally, so project settings collected before a
                // failure are still written synchronously.
                SharedPreferences.Editor editor = this.getSharedPreferences("demo_project", MODE_PRIVATE).edit();
                try {
                    input = assets.open("demo.xmcz");
                    try {
                        // Verify the package checksum before extracting anything
                        try {
                            // The whole asset is hashed in 4 KB chunks and the digest must match
                            // the expected bytes exactly; a mismatch ends the job with result
                            // false before anything is extracted.
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            byte[] buffer = new byte[4096];
                            int r;
                            while (-1 != (r = input.read(buffer))) {
                                digest.update(buffer, 0, r);
                            }
                            final byte[] digestBytes = digest.digest();
                            if (!java.util.Arrays.equals(digestBytes, DemoExtents.get(36))) {
                                localIntent.putExtra("result", false);
                                Log.e("InstallDemoProject", "Invalid demo package");
                                return;
                            }
                        } catch (final NoSuchAlgorithmException ex) {
                            return;
                        }
                        // Rewind the asset stream after hashing it
                        input.reset();
                        // The rewound asset stream is read again, this time as a zip archive.
                        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
                        try {
                            ZipEntry entry = zip.getNextEntry();
                            // The archive must start with the project.xmc entry; any other first
                            // entry ends the job with result false before files are extracted.
                            if (!"project.xmc".equals(entry.getName())) {
                                localIntent.putExtra("result", false);
                                return;
                            }
                            // The metadata entry is copied to a temporary file in the cache
                            // directory because ProjectInfo is built from a File; the finally
                            // deletes it whether parsing succeeds or fails.
                            file = File.createTempFile("project", ".xmc", this.getCacheDir());
                            try {
                                if (StreamUtils.copyToFile(zip, file)) {
                                    final com.galmelor.pointer.lib.project.track.ProjectInfo projectInfo = new com.galmelor.pointer.lib.project.track.ProjectInfo(file);
                                    editor.putLong("tag", projectInfo.getTag());
                                    // SharedPreferences has no double type, so the reference
                                    // coordinates are kept as raw long bits and restore exactly
                                    // through Double.longBitsToDouble.
                                    editor.putLong("rx", Double.doubleToLongBits(projectInfo.getRefX()));
                                    editor.putLong("ry", Double.doubleToLongBits(projectInfo.getRefY()));

                                    editor.putInt("ekatte", projectInfo.getEkatte());
                                    editor.putString("description", projectInfo.getDescription());
                                    editor.putString("cs_zone", projectInfo.getZone().toString());
                                    editor.putInt("6.label_state", LabelState.PRESENT.value);
                                    editor.putBoolean("6.show_labels", true);
                                }
                                else {
                                    localIntent.putExtra("result", false);
                                    return;
                                }
                            } catch (final Exception ex) {
                                ex.printStackTrace();
                                localIntent.putExtra("result", false);
                                return;
                            }
                            finally {
                                file.delete();
                            }
                            StringBuilder order = new StringBuilder();
                            // Remaining entries are written relative to demoRoot. Directories are
                            // created with mkdir, one level at a time, so a directory entry must
                            // come after its parent's entry or the job ends with result false.
                            while (null != (entry = zip.getNextEntry())) {
                                if (entry.isDirectory()) {
                                    File directory = new File(demoRoot, entry.getName());
                                    if (!directory.exists()) {
                                        if (!directory.mkdir()) {
                                            localIntent.putExtra("result", false);
                                            return;
                                        }
                                        else {
                                            directory.setLastModified(entry.getTime());
                                        }
                                    }
                                }
                                else {
                                    String fileName = entry.getName();
                                    File target = new File(demoRoot, fileName);
                                    // Files that already exist are skipped, so a rerun after a
                                    // partial install keeps earlier output; new files get the
                                    // entry's timestamp.
                                    if (!target.exists()) {
                                        StreamUtils.copyToFile(zip, target);
                                        target.setLastModified(entry.getTime());
                                    }
                                }
                            }
                            // The layer table comes from the database just extracted, so demo.db
                            // must be among the archive entries.
                            com.galmelor.pointer.lib.project.ProjectDatabaseHelper helper = new com.galmelor.pointer.lib.project.ProjectDatabaseHelper(this, new File(demoRoot, "demo.db").getAbsolutePath());
                            SQLiteDatabase database = helper.getReadableDatabase();
                            try {
                                // Rows arrive highest z_order first, which fixes the order of ids
                                // in the saved list.
                                Cursor cursor = database.query("layers", new String[]{"name", "color", "_id"}, null, null, null, null, "z_order DESC");
                                try {
                                    while (cursor.moveToNext()) {
                                        // Each layer's color is stored under its name plus
                                        // ".color". Ids are joined with commas, and isLast
                                        // prevents a trailing comma: ids 4, 2, 7 in that order
                                        // give "4,2,7".
                                        editor.putInt(cursor.getString(0) + ".color", cursor.getInt(1));
                                        order.append(cursor.getInt(2));
                                        if (!cursor.isLast())
                                            order.append(',');
                                    }
                                    editor.putString("order", order.toString());
                                }
                                finally {
                                    cursor.close();
                                }
                            }
                            finally {
                                database.close();
                            }
                        }
                        finally {
                            zip.close();
                        }
                    }
                    finally {
                        input.close();
                    }
                }
                finally {
                    // commit writes synchronously, so the settings are on disk before the store is
                    // reloaded below.
                    editor.commit();
                }

                // The store is reloaded so it picks up the freshly extracted files and saved
                // settings; project id 1 is then fetched, and a null result leaves the installed
                // flag unset.
                DemoProjectProvider provider = (DemoProjectProvider) ProjectManager.getInstance().getStore(this);
                provider.reload();
                DemoProject project = (DemoProject) provider.getProject(1);
                if (project != null) {
                    project.loadLayerSettings();
                    // Only point layers are examined; each layer's data file is expected at
                    // project path, then layer name as a directory, then layer name again.
                    int[] pointLayerIds = project.layerIdsOfType(gis.core.data.store.geometry.Filter.GeometryType.POINT);
                    for (int i = 0, pointLayerCount = pointLayerIds.length; i < pointLayerCount; i++) {
                        int id = pointLayerIds[i];
                        String layerName = project.getLayerName(id);
                        File layerDir = new File(project.getPath() + File.separator + layerName);
                        try {
                            final FormatDetector formatDetector = new FormatDetector(layerDir.getAbsolutePath() + File.separator + layerName);
                            // Only layers the detector reports as text data are converted into
                            // labels, and the label file is closed even if the conversion throws.
                            if (FileTypeKind.Type.TEXTDATA.equals(formatDetector.detect())) {
                                LabelFile labelFile = LabelFile.open(layerDir.getAbsolutePath() + File.separator + layerName);
                                try {
                                    labelFile.convertToLabels(LabelSource.fromContext(this));
                                }
                                finally {
                                    labelFile.close();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // apply writes asynchronously, which is enough because the flag is only read
                    // when a later job starts.
                    preferences.edit().putBoolean("demo_project_installed", true).apply();
                    localIntent.putExtra("result", true);
                }
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                localIntent.putExtra("result", false);
            }
        } finally {
            // Sent from the finally so listeners waiting on begin_install always receive a
            // matching end broadcast.
            manager.sendBroadcast(localIntent);
        }

    }
}
