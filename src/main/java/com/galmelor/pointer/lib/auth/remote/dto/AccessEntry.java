package com.galmelor.pointer.lib.auth.remote.dto;

/**
 * One entry of the server's access list.
 */
public class AccessEntry {
}
