package com.galmelor.pointer.lib.util;

/**
 * An id with its name, as the server lists them.
 */
public class IdName {
}
