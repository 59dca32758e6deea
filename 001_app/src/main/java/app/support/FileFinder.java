package app.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive file search.
 */
public class FileFinder {

    /**
     *
     * Files with given extension only.
     *
     * @param dir file directory
     * @param extension file extension
     * @return list of found absolute file paths
     */
    public static List<String> findFiles(String dir, String extension) {
      List<String> files = new ArrayList<>();
      // list() returns null for a path that is not a directory or cannot be read, and that case
      // yields an empty list.
      String[] names = new File(dir).list();
      if (names != null) {
        for (String name : names) {
          if (new File(dir + "/" + name).isDirectory()) {
            files.addAll(findFiles(dir + "/" + name, extension));
          } else {
            // The match is case-sensitive, and an empty extension matches every file.
            if (name.endsWith(extension)) {
              // Backslashes become forward slashes, so every returned path uses '/'.
              files.add(new File(dir + "/" + name).getAbsolutePath().replaceAll("\\\\", "/"));
            }
          }
        }
      }
      return files;
    }

}
