/*
 * Drives MainActivity under Robolectric, with the demo stores reset and async tasks run inline,
 * and checks what the start screen starts, shows and stores. setUp creates and starts
 * UtmLocationService itself and registers its binder for bindService, so the activity binds to
 * that real instance and the tests can read its foreground notification. start() sets up an
 * activity, records its controller for tearDown and idles the main looper. The helpers install the
 * demo project, fetch a fragment's list, read a notification's text and write a stored user row.
 * The tests cover the demo install, opening the map from the recent list, the service actions and
 * menu, login and subscription states, the link dialogs, the update flag and stopping the service
 * on back.
 */
package com.galmelor.pointer.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelor.pointer.R;
import com.galmelor.pointer.demo.data.DemoStores;
import com.galmelor.pointer.demo.services.InstallDemoProject;
import com.galmelor.pointer.demo.ui.MapActivity;
import com.galmelor.pointer.lib.auth.AuthUtils;
import com.galmelor.pointer.lib.auth.UserDatabaseHelper;
import com.galmelor.pointer.lib.auth.ui.AppPreferencesActivity;
import com.galmelor.pointer.lib.auth.ui.AuthenticatorActivity;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;
import com.galmelor.pointer.lib.services.UtmLocationService;
import com.galmelor.pointer.lib.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private UtmLocationService service;
    /**
     * Every activity started by a test, so tearDown can destroy them all.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DemoStores.reset();
        // AsyncTasks then run on the calling thread, so their results are in place by the time
        // start or a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The system's part: the started service is created and its binder handed to bindService.
        service = Robolectric.buildService(UtmLocationService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UtmLocationService.class), service.onBind(null));
    }

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // Work that onCreate and onStart posted to the main looper runs before the activity is
        // used.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Stops the started screens, so no install receiver of theirs outlives the test in the
     * process-wide LocalBroadcastManager.
     */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started)
            controller.pause().stop().destroy();
    }

    /**
     * Calls onHandleWork through reflection, as installDemo does in the label service test. It
     * then idles so the install's results reach the activities already started.
     */
    private static void install() throws Exception {
        InstallDemoProject installer = Robolectric.buildService(InstallDemoProject.class).create().get();
        Method work = InstallDemoProject.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(installer, new Intent());
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(MainActivity activity, int fragmentId) {
        // Each of these fragments keeps its list under android.R.id.list.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(fragmentId)
                .getView().findViewById(android.R.id.list);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void storeUser(Application app, int subscription) {
        SQLiteDatabase db = new UserDatabaseHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("_id", 1);
        row.put("subscription", subscription);
        // replace overwrites user row 1, so later calls within a test change the same user.
        db.replace("users", null, row);
        db.close();
    }

    private Intent nextActivity() {
        // Returns and consumes the next started activity, or null when none is left; the login
        // test relies on that null.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartInstallsTheDemoProjectAndASecondStartSkipsIt() throws Exception {
        MainActivity first = start();
        // The first start starts the location service, and with no current project its foreground
        // notification asks to pick one.
        assertEquals(UtmLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.select_active_project), text(shadowOf(service).getLastForegroundNotification()));

        install();
        // The latest dialog is the install's progress dialog, which must be dismissed once the
        // install ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(progress).hasBeenDismissed());
        ListView recent = list(first, R.id.fragmentRecentProjects);
        String title = ProjectManager.getInstance().getStore(app).getProject(1).getTitle();
        // The installed project's title is expected at position 1 of the recent list.
        assertEquals(title, recent.getItemAtPosition(1));

        // Filled at once by onStart, with no install run.
        MainActivity second = start();
        // The second activity finds the project already in the store and shows it without another
        // install.
        assertEquals(title, list(second, R.id.fragmentRecentProjects).getItemAtPosition(1));
    }

    @Test
    public void tappingTheDemoProjectLoadsItSetsItCurrentAndOpensTheMapScreen() throws Exception {
        MainActivity activity = start();
        install();
        ListView recent = list(activity, R.id.fragmentRecentProjects);
        // The click passes the child view at position 1, with 1 as both position and id.
        recent.performItemClick(recent.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(MapActivity.class.getName(), nextActivity().getComponent().getClassName());
        Project.setInitialized(true); // as the map screen does on start
        Project project = ProjectManager.getInstance().getStore(app).getProject(1);
        // The project the store returns is the same instance the click made current.
        assertSame(project, Project.getCurrent());
        // Notification 1 names the active project.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.active_project_name, project.getName()), text(n));
    }

    @Test
    public void serviceActionsOpenTheirScreensAndDialogs() {
        MainActivity activity = start();
        ListView actions = list(activity, R.id.fragmentStartServiceActions);
        // Action positions: 1 shows a toast, 2 opens preferences like the settings menu item, 3
        // opens help as a view intent, and 4 shows the about dialog.
        actions.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.available_only_in_full_version), ShadowToast.getTextOfLatestToast());
        actions.performItemClick(null, 2, 2);
        assertEquals(AppPreferencesActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals(AppPreferencesActivity.class.getName(), nextActivity().getComponent().getClassName());
        actions.performItemClick(null, 3, 3);
        Intent help = nextActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://docs.example/help", help.getDataString());
        actions.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        // The about dialog is found through its fragment tag "about".
        Dialog about = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about")).getDialog();
        assertTrue(about.isShowing());
        String version = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertEquals(app.getString(R.string.about_version, AuthUtils.getVersionName(app)), version);
    }

    @Test
    public void loginOpensTheSignInScreenUnlessAStoredUserHasAToken() {
        MainActivity activity = start();
        // Position 0 with no account opens the sign-in screen.
        list(activity, R.id.fragmentStartServiceActions).performItemClick(null, 0, 0);
        assertEquals(AuthenticatorActivity.class.getName(), nextActivity().getComponent().getClassName());

        // An account holding a token plus a stored user makes position 0 show a toast instead, and
        // no screen is started.
        Account account = new Account("user", AuthUtils.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, AuthUtils.ACCOUNT_TYPE, "token");
        storeUser(app, 0);
        list(activity, R.id.fragmentStartServiceActions).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.already_logged_in), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextActivity());
    }

    @Test
    public void subscriptionBelowMinusOneMeansLoggedOut() {
        // With subscription −2 the first action shows the first service_actions entry. With −1 it
        // shows the logged-in text, so only values below −1 count as logged out.
        storeUser(app, -2);
        ListView actions = list(start(), R.id.fragmentStartServiceActions);
        assertEquals(app.getResources().getStringArray(R.array.service_actions)[0], actions.getItemAtPosition(0));

        storeUser(app, -1);
        actions = list(start(), R.id.fragmentStartServiceActions);
        assertEquals(app.getString(R.string.logged_in), actions.getItemAtPosition(0));
    }

    @Test
    public void moreInformationButtonsShowTheirLinkDialogs() {
        MainActivity activity = start();
        // Buttons and texts are paired by index. Each click shows a dialog whose message holds
        // exactly one link span.
        int[] buttons = {R.id.buttonOpenProject, R.id.buttonNewProject, R.id.buttonImportZem,
                R.id.buttonLibrary, R.id.buttonRemoteFiles};
        int[] texts = {R.string.open_project_more_information, R.string.new_project_more_information,
                R.string.import_zem_more_information, R.string.library_more_information,
                R.string.remote_files_more_information};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(app.getString(texts[i]), message.getText().toString());
            assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        }
    }

    @Test
    public void startClearsTheUpdateFlagOnlyWhenTheStoredVersionIsThisOne() {
        // Only the third value, the app name plus this version name, clears the flag; the empty
        // value and a different version keep it set.
        String[] versions = {"", "Pointer Demo 0.9", app.getString(R.string.app_name) + " " + AuthUtils.getVersionName(app)};
        boolean[] flagAfter = {true, true, false};
        for (int i = 0; i < versions.length; i++) {
            Preferences prefs = Preferences.getInstance(app);
            prefs.putBoolean("update", true);
            prefs.putString("version", versions[i]);
            prefs.commit();
            // Each pass starts a new activity that reads the values just committed; all of them
            // are destroyed in tearDown.
            start();
            assertEquals(versions[i], flagAfter[i], Preferences.getInstance(app).getBoolean("update", false));
        }
    }

    @Test
    public void backStopsTheLocationService() {
        // Back on the start screen stops the location service.
        start().onBackPressed();
        assertEquals(UtmLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
