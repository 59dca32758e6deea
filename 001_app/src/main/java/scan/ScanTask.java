package scan;

import app.classgraph.ClassGraphBuilder;
import app.ui.SizedRunnable;

import classmodel.ClassInfo;

import com.zennotor.igneous.builder.ProjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.bcel.classfile.ClassParser;

/**
 * Reads a group of class files with BCEL into the class graph, then reports itself done to the
 * build.
 */
public abstract class ScanTask implements SizedRunnable<Void> {
    public final ClassGraphBuilder builder;
    public final ProjectBuilder monitor;
    public final int size;

    public ScanTask(Map<String, ClassInfo> entries, int size, ProjectBuilder monitor) {
        this.builder = new ClassGraphBuilder(entries);
        this.size = size;
        this.monitor = monitor;
    }

    public abstract String nameOf(int index);

    public abstract InputStream open(int index) throws IOException;

    @Override
    public void run() {
        for (int i = 0; i < size; i++) {
            String name = nameOf(i);
            if (!name.endsWith(".class")) continue;
            // A file BCEL can't read is kept in the build's errors and the rest are still read.
            try (InputStream in = open(i)) {
                builder.registerClass(new ClassParser(in, name).parse());
            } catch (Exception e) {
                synchronized (monitor.errors) {
                    monitor.errors.add(e);
                }
            }
        }
        // Code 1 adds this task's size to the progress and counts it as finished.
        monitor.postTaskMessage(this, 1);
    }

    @Override
    public int size() {
        return size;
    }
}
