/*
 * Feeds the base scan loop from one jar. Names and streams both come from the given entry list, so
 * an index is a position in that list and the task's size is its length.
 */
package scan;

import classmodel.ClassInfo;

import com.zennotor.igneous.builder.ProjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans one group of a library jar's entries.
 */
public class JarScanTask extends ScanTask {
    public final List<ZipEntry> entries;
    /**
     * The jar must stay open until run has read every entry, because open streams from it.
     */
    public final ZipFile jar;

    public JarScanTask(Map<String, ClassInfo> typeMap, List<ZipEntry> entries, ZipFile jar, ProjectBuilder monitor) {
        super(typeMap, entries.size(), monitor);
        this.entries = entries;
        this.jar = jar;
    }

    @Override
    public String nameOf(int index) {
        // Entry names are paths inside the jar, such as java/lang/Object.class; the base loop
        // keeps only those ending in .class.
        return entries.get(index).getName();
    }

    @Override
    public InputStream open(int index) throws IOException {
        return jar.getInputStream(entries.get(index));
    }
}
