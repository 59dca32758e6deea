package app.util;

import java.io.File;
import java.net.URI;

public class PathUtils {

    /**
     * A file: URI whose getPath() gives the absolute path back.
     */
    public static URI toUri(String path) {
        return new File(path).toURI();
    }
}
