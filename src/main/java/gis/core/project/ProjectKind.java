package gis.core.project;

import java.util.Locale;

/**
 * The kind of a project's data; code goes into the high half of its tags.
 */
public enum ProjectKind {
    ZEM(1);

    public final int code;

    ProjectKind(int code) {
        this.code = code;
    }

    /**
     * By name, case ignored; an unknown name throws IllegalArgumentException.
     */
    public static ProjectKind parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
