package com.galmelor.pointer.lib.project.track;

/**
 * A track held on the server.
 */
public class RemoteTrack {
    private final int id;
    private final long localId;
    private final String name;
    private final String fileName;
    private final String style;
    private final long projectTag;

    /**
     * @param id        the store's id of the track
     * @param localId   its project's id and its id in that project, joined by TagFactory.create
     * @param fileName  its file under the downloads folder
     * @param style     its line colour as KML writes it (aabbggrr), or null
     */
    public RemoteTrack(int id, long localId, String name, String fileName, String style, long projectTag) {
        this.id = id;
        this.localId = localId;
        this.name = name;
        this.fileName = fileName;
        this.style = style;
        this.projectTag = projectTag;
    }

    public int getId() {
        return id;
    }

    public long getLocalId() {
        return localId;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStyle() {
        return style;
    }

    public long getProjectTag() {
        return projectTag;
    }
}
