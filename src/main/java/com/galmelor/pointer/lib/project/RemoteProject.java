package com.galmelor.pointer.lib.project;

/**
 * A project held on the server.
 */
public class RemoteProject {

    public enum SyncState {
        READY_TO_DOWNLOAD,
        IN_SYNC
    }
}
