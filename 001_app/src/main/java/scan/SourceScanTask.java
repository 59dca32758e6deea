package scan;

import classmodel.ClassInfo;

import com.zennotor.igneous.builder.ProjectBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Scans one group of class files from the JDK module directories.
 */
public class SourceScanTask extends ScanTask {
    public final List<String> paths;

    public SourceScanTask(Map<String, ClassInfo> typeMap, List<String> paths, ProjectBuilder monitor) {
        super(typeMap, paths.size(), monitor);
        this.paths = paths;
    }

    @Override
    public String nameOf(int index) {
        return paths.get(index);
    }

    @Override
    public InputStream open(int index) throws IOException {
        return new FileInputStream(paths.get(index));
    }
}
