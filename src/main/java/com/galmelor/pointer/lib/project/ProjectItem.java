package com.galmelor.pointer.lib.project;

/**
 * An entry of a project list handed to a store.
 */
public interface ProjectItem {
}
