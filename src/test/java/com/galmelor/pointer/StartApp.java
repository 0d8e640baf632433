/*
 * Drives the app end to end under Robolectric. It binds a started location service the way the
 * system would and opens the main screen. It runs the demo install job by hand, clicks the second
 * entry of the list and builds whatever activity that click starts. After each screen, show prints
 * the window's visible texts and saves a PNG of it under target/. Each step is read only after the
 * work before it has been idled through the main looper.
 */
package com.galmelor.pointer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelor.pointer.demo.services.InstallDemoProject;
import com.galmelor.pointer.lib.services.UtmLocationService;
import com.galmelor.pointer.lib.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The start: runs the app as a user meets it (README: mvn -B test -Dtest=StartApp). Its name is
 * outside Surefire's test patterns, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What the system does for MainActivity: start the location service and hand it to bindService.
        UtmLocationService service = Robolectric.buildService(UtmLocationService.class).create().startCommand(0, 1).get();
        // From here on, a bindService call for this component gets the running service's binder,
        // with no real connection made.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UtmLocationService.class), service.onBind(null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper before the install job is run.
        ShadowLooper.idleMainLooper();
        // The job MainActivity enqueued, run as the job scheduler would.
        InstallDemoProject installer = Robolectric.buildService(InstallDemoProject.class).create().get();
        // getDeclaredMethod with setAccessible reaches onHandleWork from outside the service's
        // package; the job gets only an empty Intent.
        Method work = InstallDemoProject.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(installer, new Intent());
        ShadowLooper.idleMainLooper();
        show("start-screen", main);

        ListView recent = (ListView) main.findViewById(android.R.id.list);
        // Clicks position 1, passing its laid-out child and id as a real tap would.
        recent.performItemClick(recent.getChildAt(1), 1, recent.getItemIdAtPosition(1));
        Intent next = null;
        // The started activity may appear only after work off the main thread, so this polls up to
        // 200 times at 50 ms, about 10 seconds, idling the main looper each round.
        for (int i = 0; i < 200 && null == next; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(screen, next).setup().get();
        ShadowLooper.idleMainLooper();
        show("map-screen", map);
    }

    /**
     * Prints the window title and every visible non-empty text, then renders the decor view into a
     * bitmap and writes it as target/<name>.png.
     */
    private static void show(String name, Activity activity) throws Exception {
        // Lets the pending frames (menus, layout) run, as a second on the device would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(root);
        // createBitmap rejects a zero width or height, so the root must be laid out by now, which
        // the idle above allows; its size follows the 360 by 720 dp screen set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped with its whole subtree, so only text a user could
        // see is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
