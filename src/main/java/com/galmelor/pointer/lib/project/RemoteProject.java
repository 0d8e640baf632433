package com.galmelor.pointer.lib.project;

/**
 * A project held on the server.
 */
public class RemoteProject {

    public enum SyncState {
        READY_TO_DOWNLOAD,
        IN_SYNC
    }

    private final int id;
    private final String name;
    private final String fileName;
    private final String checksum;

    public RemoteProject(int id, String name, String fileName, String checksum) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.checksum = checksum;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The package's name in the downloads folder.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The package's SHA-256 in hex.
     */
    public String getChecksum() {
        return checksum;
    }
}
