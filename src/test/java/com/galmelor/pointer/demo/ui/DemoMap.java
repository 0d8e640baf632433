package com.galmelor.pointer.demo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.galmelor.pointer.demo.data.DemoStores;
import com.galmelor.pointer.demo.services.InstallDemoProject;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The installed demo project made current, as opening it from the start screen does.
 */
public final class DemoMap {
    private DemoMap() {
    }

    /**
     * Installs the demo project and opens it anew; AsyncTasks run on the calling thread.
     */
    public static Project open(boolean install) throws ReflectiveOperationException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DemoStores.reset();
        if (install) {
            Method work = InstallDemoProject.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            work.invoke(Robolectric.buildService(InstallDemoProject.class).create().get(), new Intent());
            ShadowLooper.idleMainLooper();
        }
        Project project = ProjectManager.getInstance().getStore(RuntimeEnvironment.getApplication()).getProject(1);
        Project.setCurrent(project);
        return project;
    }

    /**
     * The sum of the two colours' differences in red, green and blue.
     */
    public static int distance(int colour, int other) {
        return Math.abs(Color.red(colour) - Color.red(other)) + Math.abs(Color.green(colour) - Color.green(other))
                + Math.abs(Color.blue(colour) - Color.blue(other));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A finger put down and lifted at each of the points in turn (a tap when there is one).
     */
    public static void touch(View view, float... xy) {
        long t = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, ++t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, ++t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }
}
