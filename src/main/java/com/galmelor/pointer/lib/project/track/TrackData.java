package com.galmelor.pointer.lib.project.track;

/**
 * One recorded track point.
 */
public class TrackData {
}
