package gis.core.map.layer.format;

import gis.core.data.store.file.FileTypeKind;

import java.io.IOException;

/**
 * Tells the type of a layer's label file from its header.
 */
public class FormatDetector {
    private final String basePath;

    public FormatDetector(String basePath) {
        this.basePath = basePath;
    }

    /**
     * UNKNOWN when the layer has no label file.
     */
    public FileTypeKind.Type detect() throws IOException {
        if (!FileTypeKind.exists(basePath)) {
            return FileTypeKind.Type.UNKNOWN;
        }
        FileTypeKind file = FileTypeKind.open(basePath);
        try {
            return file.getType();
        } finally {
            file.close();
        }
    }
}
