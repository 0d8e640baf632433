/*
 * Runs the start screen. It starts the location service in the foreground, binds to it while the
 * screen is resumed, unbinds on pause, and stops it when Back leaves the screen. On the first
 * start it installs a demo project through a queued background job and shows a blocking progress
 * dialog driven by local begin and end broadcasts, refreshing the recent-projects list when the
 * install ends. Two AsyncTasks hold the activity weakly. One loads the demo project and opens the
 * map with it, and the other reads the stored subscription from the on-device user database to
 * mark the service actions as logged in or out.
 */
package com.galmelor.pointer.lib.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.PointerDemo;
import com.galmelor.pointer.demo.services.InstallDemoProject;
import com.galmelor.pointer.demo.ui.MapActivity;
import com.galmelor.pointer.lib.PointerApp;
import com.galmelor.pointer.lib.auth.AuthUtils;
import com.galmelor.pointer.lib.auth.UserDatabaseHelper;
import com.galmelor.pointer.lib.auth.ui.AppPreferencesActivity;
import com.galmelor.pointer.lib.auth.ui.AuthenticatorActivity;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.services.UtmLocationService;
import com.galmelor.pointer.lib.ui.fragments.AboutFragment;
import com.galmelor.pointer.lib.ui.fragments.RecentProjectsFragment;
import com.galmelor.pointer.lib.ui.fragments.ServiceActionsFragment;
import com.galmelor.pointer.lib.ui.fragments.StartButtonsFragment;
import com.galmelor.pointer.lib.util.Preferences;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseMainActivity implements 
    StartButtonsFragment.StartButtonsListener,
    ServiceActionsFragment.ServiceActionsListener,
    RecentProjectsFragment.RecentProjectsListener  {

    /**
     * Loads the project stored under id 1 and makes it current in the application and in the bound
     * service, then opens the map.
     */
    private static class DemoProjectLoadTask extends AsyncTask<Void, Void, Project> {

        private final WeakReference<MainActivity> activityRef;

        private DemoProjectLoadTask(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
            // The progress dialog appears as soon as the task is created, before execute.
            // onPostExecute dismisses it on both the no-project path and the success path.
            activity.progressDialog.show();
        }

        @Override
        protected Project doInBackground(Void... params) {
            Activity activity = activityRef.get();
            if (null == activity)
                return null;

            ProjectManager manager = ProjectManager.getInstance();
            ProjectStore store = manager.getStore(activity);
            return store.getProject(1);
        }

        @Override
        protected void onPostExecute(Project result) {
            MainActivity activity = activityRef.get();
            if (null == activity)
                return;

            if (null == result) {
                activity.progressDialog.dismiss();
                return;
            }

            // The service may not be bound yet. In that case only the application's current
            // project is set.
            if (null != activity.locationService)
                activity.locationService
                    .setProject(result);
            ((PointerApp) activity.getApplication()).setCurrentProject(result);
            activity.startActivity(new Intent(activity, MapActivity.class));
            activity.progressDialog.
                dismiss();
        }
    }

    private static class SubscriptionCheckTask extends AsyncTask<Void, Void, Integer> {

        /**
         * True for a check the user started, which opens the login screen or shows an
         * already-logged-in toast. False only updates the fragment's logged-in state.
         */
        private final boolean showFeedback;
        private final WeakReference<MainActivity> activityRef;

        private SubscriptionCheckTask(MainActivity activity,
                                      boolean showFeedback) {
            this.showFeedback = showFeedback;
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected Integer doInBackground(Void... paramVarArgs) {
            final MainActivity activity = activityRef.get();
            if (null == activity)
                return null;
            
            SQLiteDatabase dbDevice = new UserDatabaseHelper(activity).getReadableDatabase();
            // -3 when no user is stored on the device
            int subscription = -3;

            try {
                Cursor cursor = null;
                String selection = "_id = 1";
                        // Only the row with _id 1 is read. If no such row exists, subscription
                        // stays -3.
                        cursor = dbDevice.query("users",
                                                                   new String[] { "subscription" }, 
                                                                   selection, null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        subscription = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                dbDevice.close();
            }
            return subscription;
        }
        
        @Override
        protected void onPostExecute(Integer subscTypeMaybe) {
            MainActivity activity = activityRef.get();
            if (null == activity)
                return;

            // doInBackground returns null only when the activity was gone. A cleared weak
            // reference stays cleared, so the early return above always comes first and this
            // unboxing never sees null.
            int subscriptionType = subscTypeMaybe;

            ServiceActionsFragment f = (ServiceActionsFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentStartServiceActions);

            // Values below -1, such as the default -3, count as not logged in. -1 and above count
            // as logged in.
            if (subscriptionType < -1) { // Nothing is granted ON DEVICE
                if (showFeedback)
                    activity.startActivity(new Intent(activity, AuthenticatorActivity.class));

                if (null != f)
                    f.setLoggedIn(false);
            } else {
                if (showFeedback)
                    Toast.makeText(activity, activity.getString(R.string.already_logged_in), Toast.LENGTH_LONG).show();
                
                if (null != f)
                    f.setLoggedIn(true);
            }
        }
        
    }
    
    /**
     * Set when onResume binds the service, or the connection delivers it. onPause unbinds only
     * when it is true.
     */
    boolean isBound = false;
    /**
     * Set from the binder once the connection is made, and null until then, so every user checks
     * it before use.
     */
    UtmLocationService locationService = null;
    /**
     * A non-cancelable dialog built in onCreate. It is shared by the demo task and the install
     * receiver.
     */
    private AlertDialog progressDialog;
    
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UtmLocationService.LocalBinder binder = (UtmLocationService.LocalBinder) service;
            locationService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    @Override
    public void onImportZemMoreInformation() {
        PointerDemo.showLinkDialog(this, getString(R.string.import_zem_more_information));
    }

    @Override
    public void onBackPressed() {
        // Stops the service started in onCreate, so leaving the start screen with Back ends it.
        getApplicationContext().stopService(new Intent(getApplicationContext(), UtmLocationService.class));
        super.onBackPressed(); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View progressView = inflater.inflate(R.layout.layout_progress_dialog, null);
        progressDialog = builder
            .setView(progressView).setCancelable(false).create();

        // Started as a foreground service so that it keeps running outside this activity's bind
        // and unbind cycle.
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), UtmLocationService.class));
        
        try {
            Preferences prefs = Preferences.getInstance(this);
            prefs.open();
            boolean isUpdate = prefs.getBoolean(
                    "update", false);
            // The update flag is cleared only when the stored version equals the app name, a space
            // and the current version name. An empty stored version never clears it, and any
            // preference failure is only printed.
            if (isUpdate) {
                // Switch off the update icon
                String prevVer = prefs.getString(
                        "version", "");
                if (!"".equals(prevVer) 
                    && prevVer.equals(getString(R.string.app_name) + " " + AuthUtils.getVersionName(this))) {
                    prefs.putBoolean("update",
                                                        false);
                    prefs.commit();
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_startup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, AppPreferencesActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (isBound) {
            getApplicationContext().unbindService(connection);
            isBound = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Bind to the location service
        isBound = getApplicationContext().bindService(new Intent(getApplicationContext(), UtmLocationService.class), connection, Context.BIND_AUTO_CREATE);

        super.onResume();

        // A silent check that refreshes the service actions' login state without opening screens
        // or showing a toast.
        new SubscriptionCheckTask(this, false).execute();

        try {
            ServiceActionsFragment f = (ServiceActionsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentStartServiceActions);
            if (null != f) 
                f.setUpdateAvailable(Preferences.getInstance(this).getBoolean("update", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Until the demo flag is set, each start listens for the install's begin and end
        // broadcasts and queues the install job under job id 9999. The list is then refreshed on
        // the end broadcast instead of here.
        if (!appPreferences.getBoolean("demo_project_installed", false)) {
            IntentFilter filter = new IntentFilter("com.galmelor.pointer.begin_install");
            filter.addAction("com.galmelor.pointer.end_install");
            LocalBroadcastManager.getInstance(this).registerReceiver(installReceiver, filter);
            JobIntentService.enqueueWork(this, InstallDemoProject.class, 9999, new Intent()); 
        } else {
            refreshRecentProjects();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(installReceiver);
        super.onStop();
    }

    @Override
    public void onNewProjectMoreInformation() {
        PointerDemo.showLinkDialog(this, getString(R.string.new_project_more_information));
    }

    @Override
    public void onServiceActionSelected(int which) {
        switch (which) {
        case 0:
            // For login, a missing account or a missing cached auth token opens the login screen.
            // With both present, a check with feedback runs.
            Account account = AuthUtils.getAccount(this, null);
            if (null == account) {
                startActivity(new Intent(this, AuthenticatorActivity.class));
            } else {
                AccountManager accountManager = AccountManager.get(this);
                // peekAuthToken returns only a cached token and does not contact the
                // authenticator, so null means that none is cached.
                String authToken = accountManager.peekAuthToken(account, "com.galmelor.pointer");
                if (null == authToken)
                    startActivity(new Intent(this, AuthenticatorActivity.class));
                else
                    new SubscriptionCheckTask(this, true).execute();
            }

            break;

        case 1:
            Toast.makeText(this, getString(R.string.available_only_in_full_version), Toast.LENGTH_SHORT).show();
            break;

        case 2:
            startActivity(new Intent(this, AppPreferencesActivity.class));
            break;

        case 3: // Help
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/help")));
            break;
        case 4: // About
            {
                new AboutFragment().show(getSupportFragmentManager(), "about");
            }
            break;
        default:
            break;
        }
    }

    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
            
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The begin broadcast shows the progress dialog. The end broadcast dismisses it and
            // reloads the recent projects.
            if ("com.galmelor.pointer.begin_install".equals(action)) {
                progressDialog.show();
            } else if ("com.galmelor.pointer.end_install".equals(action)) {
                progressDialog.dismiss();
                refreshRecentProjects();
            }
        }
    };

    final void refreshRecentProjects() {
        RecentProjectsFragment recentProjects = (RecentProjectsFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragmentRecentProjects);
        if (null != recentProjects)
            recentProjects.refresh();
    }

    @Override
    public void onRecentProjectSelected(int position) {
        // Only position 1 starts the demo project. Every other position is ignored.
        if (1 != position) /* Start demo project */
            return;

        new DemoProjectLoadTask(this).execute();
    }
    
    @Override
    public void onLibraryMoreInformation() {
        PointerDemo.showLinkDialog(this, getString(R.string.library_more_information));
    }
    
    @Override
    public void onRemoteFilesMoreInformation() {
        PointerDemo.showLinkDialog(this, getString(R.string.remote_files_more_information));
    }
    
    @Override
    public void onOpenProjectMoreInformation(){ 
        PointerDemo.showLinkDialog(this, getString(R.string.open_project_more_information));
    }
}
