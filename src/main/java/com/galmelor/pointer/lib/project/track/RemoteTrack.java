package com.galmelor.pointer.lib.project.track;

/**
 * A track held on the server.
 */
public class RemoteTrack {
    private final int id;
    private final long projectTag;
    private final String fileName;

    public RemoteTrack(int id, long projectTag, String fileName) {
        this.id = id;
        this.projectTag = projectTag;
        this.fileName = fileName;
    }

    public int getId() {
        return id;
    }

    /**
     * TagFactory.create(project id, track id).
     */
    public long getProjectTag() {
        return projectTag;
    }

    /**
     * The track's name in the downloads folder.
     */
    public String getFileName() {
        return fileName;
    }
}
