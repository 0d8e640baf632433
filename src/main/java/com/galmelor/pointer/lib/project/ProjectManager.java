package com.galmelor.pointer.lib.project;

import android.content.Context;

/**
 * Gives the app's project store, made on first use by the factory the application set.
 */
public class ProjectManager {

    private static final ProjectManager instance = new ProjectManager();
    private static ProjectStoreFactory factory;
    private ProjectStore store;

    public static ProjectManager getInstance() {
        return instance;
    }

    /**
     * The next getStore makes its store through this factory.
     */
    public static void setFactory(ProjectStoreFactory storeFactory) {
        factory = storeFactory;
        instance.store = null;
    }

    public synchronized ProjectStore getStore(Context context) {
        if (store == null) {
            store = factory.create(context);
        }
        return store;
    }
}
