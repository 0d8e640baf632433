/*
 * Declares the store behind the project list. Projects and tracks are reached by list position or
 * by id, downloads are tied to them by download id, and areas and geometry are looked up by tag.
 * ProjectStoreFactory creates the store.
 */
package com.galmelor.pointer.lib.project;

import com.galmelor.pointer.lib.auth.remote.dto.AccessEntry;
import com.galmelor.pointer.lib.project.track.RemoteTrack;
import com.galmelor.pointer.lib.util.IdName;

import java.util.List;

/**
 * The projects the app knows, local and remote, by position.
 */
public interface ProjectStore {

    int getActivePosition();

    String getProjectTitle(int position);

    int getProjectState(int position);

    void setItems(List<? extends ProjectItem> items, int position);

    RemoteProject findRemoteProjectByDownload(long downloadId);

    RemoteTrack findRemoteTrackByDownload(long downloadId);

    int getCount();

    void setSyncState(int position, RemoteProject.SyncState state);

    Project getProject(int position);

    String getProjectDirName(int position);

    /**
     * The area is a boxed Double, so it can be null; putArea takes a Double in the same way.
     */
    Double getTrackArea(long tag);

    void putArea(long tag, Double area);

    boolean hasGeometry(long tag);

    void removeTag(long tag);

    void setAccessList(List<AccessEntry> access);

    RemoteTrack getRemoteTrack(long id);

    RemoteTrack getActiveTrack(int position);

    RemoteTrack getTrack(int position);

    /**
     * The tracks the store keeps for the project.
     */
    List<RemoteTrack> getTracks(int projectId);

    int deleteTrackPoints(int trackId);

    /**
     * The download id is a boxed Long, so null can be passed here. findRemoteProjectByDownload and
     * findRemoteTrackByDownload look entries up by a long download id.
     */
    void setProjectDownloadId(int position, Long downloadId);

    void setTrackDownloadId(int position, Long downloadId);

    void setNames(List<IdName> names);
}
