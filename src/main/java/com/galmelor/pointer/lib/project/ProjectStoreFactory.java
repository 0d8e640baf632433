/*
 * Builds the ProjectStore that ProjectManager hands out, given a Context.
 */
package com.galmelor.pointer.lib.project;

import android.content.Context;

public interface ProjectStoreFactory {

    ProjectStore create(Context context);
}
