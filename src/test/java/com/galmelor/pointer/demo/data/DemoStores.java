package com.galmelor.pointer.demo.data;

import com.galmelor.pointer.lib.project.ProjectManager;

import java.lang.reflect.Field;

/**
 * Drops the provider an earlier test's application made (statics outlive a Robolectric test) and
 * sets the demo factory as PointerDemo.onCreate does.
 */
public final class DemoStores {

    public static void reset() {
        try {
            Field instance = DemoProjectProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            DemoProjectProvider old = (DemoProjectProvider) instance.get(null);
            if (old != null) {
                old.release();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ProjectManager.setFactory(new DemoProjectFactory());
    }
}
