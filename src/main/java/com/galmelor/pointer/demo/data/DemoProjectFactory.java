/*
 * Supplies the demo's project store by returning the single shared DemoProjectProvider for the
 * given context.
 */
package com.galmelor.pointer.demo.data;

import android.content.Context;

import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.ProjectStoreFactory;

public class DemoProjectFactory implements ProjectStoreFactory {

	@Override
	public ProjectStore create(Context context) {
		return DemoProjectProvider.getInstance(context);
	}

}
