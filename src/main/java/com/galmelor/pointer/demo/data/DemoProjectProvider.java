/*
 * Serves one demo project through the ProjectStore interface from a single process-wide provider
 * that holds the application context. The project object is built on the first getProject(1) call
 * and cached, and reload and release act on it only once it exists. Most track, area, download and
 * sync queries return null, zero, false or an empty list, and most setters do nothing, but
 * setSyncState throws.
 */
package com.galmelor.pointer.demo.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.galmelor.pointer.lib.project.RemoteProject;
import com.galmelor.pointer.lib.project.ProjectStore;
import com.galmelor.pointer.lib.project.Project;
import com.galmelor.pointer.lib.project.ProjectItem;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.util.IdName;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Local-only project store holding the single demo project; remote operations are no-ops.
 */
public class DemoProjectProvider implements ProjectStore {
	
	/**
	 * Lazily created in getInstance, which stores only the application context rather than the
	 * caller's context.
	 */
	@SuppressLint("StaticFieldLeak")
	private static DemoProjectProvider instance;
	
	protected final Context context;
	/**
	 * Null until getProject(1) first builds it; reload and release skip their work while it is
	 * null.
	 */
	private DemoProject project = null;


	private DemoProjectProvider(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Only the first call's context is used; later calls ignore their argument and return the same
	 * instance.
	 */
	public static DemoProjectProvider getInstance(Context context){
		if(null == instance){
			instance = new DemoProjectProvider(context.getApplicationContext());
		}
		return instance;
	}
	
	Context getContext() {
		return context;
	}


	@Override
	public int getActivePosition() {
		return 0;
	}

	@Override
	public String getProjectTitle(int position) {
		// The position is ignored, and the result is null until getProject(1) has run.
		return project == null ? null : project.getTitle();
	}

	@Override
	public int getProjectState(int position) {
		return 0;
	}

	@Override
	public void setItems(
			List<? extends ProjectItem> items,
			int position) {
	}

	@Override
	public RemoteProject findRemoteProjectByDownload(long downloadId) {
		return null;

	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public void setSyncState(int position, RemoteProject.SyncState state) {
		// Callers get an UnsupportedOperationException here rather than a silent no-op, unlike the
		// other setters.
		throw new UnsupportedOperationException();
	}

	@Override
	public Project getProject(int position) {
		// Only position 1 holds the demo project, created lazily.
		if(1 != position){
			return null;
		}
		
		if(project == null) {
			// Kept after this, so later calls return the same object; release closes it but leaves
			// the field set.
			project = new DemoProject(this, "demo_project");
		}
		
		return project;
	}

	@Override
	public String getProjectDirName(int position) {
		// Same name for every position, unlike getProjectPath, which answers only for position 1.
		return "demo";
	}


	/**
	 * Created once when the class loads and visible within the package.
	 */
	static final Cursor emptyCursor = new EmptyCursor();
	

	@Override
	public Double getTrackArea(long tag) {
		return null;
	}

	@Override
	public void setAccessList(List<com.galmelor.pointer.lib.auth.remote.dto.AccessEntry> access) {}
	

	@Override
	public RemoteTrack getRemoteTrack(long id) {
		return null;
	}

	@Override
	public RemoteTrack getActiveTrack(int position) {
		return null;
	}

	@Override
	public RemoteTrack getTrack(int position) {
		return null;
	}

	/**
	 * The demo keeps no tracks.
	 */
	@Override
	public List<RemoteTrack> getTracks(int projectId) {
		return Collections.emptyList();
	}

	@Override
	public void putArea(long tag, Double area) {
	}

	@Override
	public boolean hasGeometry(long id) {

		return false;
	}


	@Override
	public void setProjectDownloadId(int position, Long id) {
	}


	@Override
	public void setTrackDownloadId(int position, Long id) {
	}


	@Override
	public void setNames(List<IdName> names) {
	}

	@Override
	public RemoteTrack findRemoteTrackByDownload(long downloadId) {
		return null;
	}

	@Override
	public void removeTag(long tag) {
	}

	@Override
	public int deleteTrackPoints(int trackId) {
		return 0;
	}

	public String getProjectPath(int position){
		// For position 1 this yields the app's files directory, a separator, then demo, as in
		// filesDir/demo; any other position yields null.
		return 1 == position ? getContext().getFilesDir() + File.separator + "demo" : null;
	}

	public void reload() {
		if(project != null) {
			project.reloadPrefs();
		}
	}

	public void release() {
		if(project != null) {
			project.close();
		}
	}

}
