/*
 * Accepts file names made of the layer's name taken literally, one or more digits, then .cq. For
 * layer roads, roads12.cq matches but roads.cq does not.
 */
package com.galmelor.pointer.lib.layer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts a layer's thematic label files, "<name><N>.cq".
 */
public class LayerFileFilter implements FilenameFilter {
    private final Pattern pattern;

    public LayerFileFilter(BaseLayer layer) {
        pattern = Pattern.compile(Pattern.quote(layer.getName()) + "\\d+\\.cq");
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
