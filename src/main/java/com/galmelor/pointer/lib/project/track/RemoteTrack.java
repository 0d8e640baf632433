package com.galmelor.pointer.lib.project.track;

/**
 * A track held on the server.
 */
public class RemoteTrack {
}
