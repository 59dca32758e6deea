/*
 * Feeds the base scan loop from a list of paths. Each path is either a jrt: URI into the running
 * JDK's image or a plain file path. runtimeClasses builds the jrt: kind from a module directory's
 * name.
 */
package scan;

import classmodel.ClassInfo;

import com.zennotor.igneous.builder.ProjectBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Scans one group of class files from the JDK module directories.
 */
public class SourceScanTask extends ScanTask {
    public final List<String> paths;

    public SourceScanTask(Map<String, ClassInfo> typeMap, List<String> paths, ProjectBuilder monitor) {
        super(typeMap, paths.size(), monitor);
        this.paths = paths;
    }

    /**
     * The class files (jrt: URIs) of the running JDK's module named like the module directory.
     */
    public static List<String> runtimeClasses(String moduleDir) throws IOException {
        // Only the last element of the directory path is used: a directory ending in java.base
        // gives jrt:/java.base, which names that module in the runtime's own image.
        Path module = Paths.get(URI.create("jrt:/" + new File(moduleDir).getName()));
        // Closing the walk stream after collecting releases the directory handles it holds.
        try (Stream<Path> files = Files.walk(module)) {
            // Directories are dropped but every regular file is kept, class or not; the base loop
            // later skips names that don't end in .class.
            return files.filter(Files::isRegularFile).map(f -> f.toUri().toString()).collect(Collectors.toList());
        }
    }

    @Override
    public String nameOf(int index) {
        return paths.get(index);
    }

    @Override
    public InputStream open(int index) throws IOException {
        String path = paths.get(index);
        // The prefix picks the opener: jrt: URIs are read through the jrt file system, and
        // anything else is read as a local file.
        return path.startsWith("jrt:") ? Files.newInputStream(Paths.get(URI.create(path))) : new FileInputStream(path);
    }
}
