/*
 * Keeps one static javac setup per project and runs parses and compile tasks against it. init
 * builds the session. It rewrites and extends the option list, empties the output directory, sets
 * the file manager's source, platform, class and output locations, and collects the project's
 * .java files. createTaskWithOptions makes a fresh Context through createContext, which registers
 * the diagnostic collector, a FilteringLog and replacement Attr and Annotate factories. compile
 * parses files against that context, so init must run first and a task must exist before compile.
 */
package app.ui;

import analysis.AttrFactory;

import app.io.FileUtils;
import app.io.SafeRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.DiagnosticOverlay;
import com.zennotor.igneous.screen.main.ProjectWatcher;
import com.sun.tools.javac.api.ClientCodeWrapper;
import com.sun.tools.javac.api.JavacTaskImpl;
import com.sun.tools.javac.api.JavacTool;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.comp.Attr;
import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.tree.EndPosTable;
import com.sun.tools.javac.util.Options;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

import app.util.PathUtils;
import logging.Logger;

/**
 * Holds the javac tool, file manager and compilation context of a project.
 */
public class JavacSession {

    /**
     * Parses the named files, each found through findSourceFile, using the compiler of the current
     * context. Each file's stored diagnostics are cleared just before it is parsed, so a reparse
     * replaces them. Each parsed file is then added to the FilteringLog's ignore list, which the
     * cast can rely on because createContext installs a FilteringLog. Any throwable is reported
     * and gives an empty list.
     */
    public static List<JCTree.JCCompilationUnit> compile(Iterable<String> fileNames) {
        try {
            List<JavaFileObject> sourceFiles = new ArrayList<>();
            for (String fileName : fileNames) {
                sourceFiles.add(findSourceFile(fileName));
            }

            compiler = JavaCompiler.instance(getContext());
            List<JCTree.JCCompilationUnit> trees = new ArrayList<>();
            for (JavaFileObject sourceFile : sourceFiles) {
                // useSource points the log at this file so that parse diagnostics are attributed
                // to it.
                compiler.log.useSource(sourceFile);
                instance.diagnostics.clearFile(sourceFile.getName());
                JCTree.JCCompilationUnit tree = compiler.parse(sourceFile);
                trees.add(tree);
            }

            List<JCTree.JCCompilationUnit> result = new ArrayList<>(trees);
            for (JavaFileObject source : sourceFiles) {
                FilteringLog.addIgnoredFile((FilteringLog) compiler.log, source);
            }
            return result;
        } catch (Throwable e) {
            SafeRunner.reportError(e);
            return new ArrayList<>();
        }
    }

    /**
     * Set by init; most static methods read it, so they need init to have run first.
     */
    public static JavacSession instance;

    /**
     * The project's .java files, gathered once in the constructor and given to every task as its
     * compilation units.
     */
    public List<SourceFileObject> sourceFiles;

    /**
     * Replaced on each createTaskWithOptions call; getContext, getLog and compile read whichever
     * context was made last.
     */
    public Context context;

    public final JavacTool tool;
    public final Iterable<String> options;

    public final Project project;

    private final JavacFileManager fileManager;

    private final DiagnosticCollector diagnostics;

    /**
     * Static and reassigned by each compile call, so it reflects the context that was current
     * during the last parse.
     */
    public static JavaCompiler compiler;

    /**
     * Caches findSourceFile results by name. It is cleared whenever a session is constructed,
     * because its entries point at the previous session's file objects.
     */
    private static final Map<String, JavaFileObject> sourceFileCache = new HashMap<>();

    /**
     * Edits the options list in place, and init passes in a copy. When the value after the source
     * or target flag is 1.9 it becomes 1.8. The lint-all and lint-overrides flags are appended if
     * absent, followed by a max-errors flag with 1500. For Maven projects the dependency files are
     * appended to classpath, which the caller owns.
     */
    public JavacSession(Project project, List<String> options, List<File> classpath) throws Exception {
        tool = JavacTool.create();
        diagnostics = new DiagnosticCollector();
        this.project = project;
        sourceFileCache.clear();

        // One file per configured module path; they become the platform class path only when the
        // first one exists.
        File[] javaApiModules = new File[project.getProperties().getModules().length];
        int i = 0;
        for (String module : project.getProperties().getModules()) {
            javaApiModules[i++] = FileUtils.fileOf(module);
        }

        String sourceOption = BaseActivity.appContext.getString(R.string.compiler_source);
        String releaseOption = BaseActivity.appContext.getString(R.string.compiler_target);
        boolean includesLintAll = false;
        boolean includesLintOverrides = false;
        for (int j = 0; j < options.size(); j++) {
            // j > 0 protects the look-back at the previous option. For example, options
            // [source-flag, "1.9"] rewrite index 1.
            if (j > 0 && (options.get(j - 1).equals(sourceOption) || options.get(j - 1).equals(releaseOption)) && options.get(j).equals(String.valueOf(1.9))) {
                // 1.9 is passed on as 1.8
                options.set(j, String.valueOf(1.8));
            } else if (options.get(j).equals(BaseActivity.appContext.getString(R.string.compiler_lint_all))) {
                includesLintAll = true;
            } else if (options.get(j).equals(BaseActivity.appContext.getString(R.string.compiler_lint_overrides))) {
                includesLintOverrides = true;
            }
        }

        if (!includesLintAll) {
            options.add(BaseActivity.appContext.getString(R.string.compiler_lint_all));
        }
        if (!includesLintOverrides) {
            options.add(BaseActivity.appContext.getString(R.string.compiler_lint_overrides));
        }
        final int MAX_ERRORS = 1500;
        options.add(BaseActivity.appContext.getString(R.string.compiler__lint_max_errors));
        options.add(String.valueOf(MAX_ERRORS));
        final File outputDirectory = prepareOutputDir(project);

        if (project instanceof MavenProject) {
            classpath.addAll(((MavenProject)project).getDependencyFiles());
        }

        // The file manager gets its own new Context, separate from the per-task contexts.
        // inferBinaryName logs a failure and returns null instead of throwing. isSameFile relies
        // on equals, which SourceFileObject defines by URI path.
        fileManager = new JavacFileManager(new Context(), true, null) {
            @Override
            public String inferBinaryName(javax.tools.JavaFileManager.Location location, JavaFileObject file) {
                try {
                    return super.inferBinaryName(location, file);
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                    return null;
                }
            }

            @Override
            public boolean isSameFile(javax.tools.FileObject a, javax.tools.FileObject b) {
                return a.equals(b);
            }
        };
        // The source path is the project's source directory alone.
        List<File> sourcePath = Arrays.asList(new File[]{FileUtils.fileOf(project.getSourceDirectory().getPath())});
        fileManager.setLocation(StandardLocation.SOURCE_PATH, sourcePath);
        // Until setup has extracted the JDK modules, javac compiles against the running JDK's classes.
        if (javaApiModules.length > 0 && javaApiModules[0].exists())
            fileManager.setLocation(StandardLocation.PLATFORM_CLASS_PATH, Arrays.asList(javaApiModules));
        fileManager.setLocation(StandardLocation.CLASS_PATH, classpath);
        fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(new File[]{outputDirectory}));

        this.options = options;

        sourceFiles = new ArrayList<>();
        for (String sourceFile : FileUtils.listFilePaths(project.getSourceDirectory().getPath())) {
            // Keeps a path when the text from its last dot equals the java extension resource
            // string; a path with no dot is skipped.
            if (sourceFile.indexOf('.') != -1 && sourceFile.substring(sourceFile.lastIndexOf('.')).equals(BaseActivity.appContext.getString(R.string.compiler_java_extension))) {
                sourceFiles.add(new SourceFileObject(PathUtils.toUri(sourceFile), JavaFileObject.Kind.SOURCE));
            }
        }
    }

    /**
     * Deletes the project's bin directory and creates it again empty. The mkdirs call sits between
     * ProjectWatcher.markPendingWrite and recordWrite, and a failed mkdirs throws with the
     * initialization-failed message.
     */
    public static File prepareOutputDir(Project project) throws Exception {
        File outputDirectory = FileUtils.fileOf(project.getBinPath());
        if (outputDirectory.exists()) {
            FileUtils.deleteDirectory(outputDirectory.getAbsolutePath());
        }
        ProjectWatcher.markPendingWrite(outputDirectory.getAbsolutePath());
        boolean success = outputDirectory.mkdirs();
        ProjectWatcher.recordWrite(outputDirectory.getAbsolutePath());
        if (!success) {
            throw new Exception(BaseActivity.appContext.getString(R.string.message_exception_javac_initialization_failed));
        }
        return outputDirectory;
    }

    /**
     * Builds a fresh Context for one task. The options, factories and listener are put in before
     * any javac component is created from this context, so those components pick them up.
     * Constructing FilteringLog here registers it as this context's Log, and compile later casts
     * to it.
     */
    public static Context createContext() {
        Context context = new Context();
        Options options = Options.instance(context);
        options.put(BaseActivity.appContext.getString(R.string.compiler_suppressAbortOnBadClassFile), "");
        options.put(BaseActivity.appContext.getString(R.string.compiler_shouldStopPolicyIfError), BaseActivity.appContext.getString(R.string.compiler_generate));
        context.put(AttrFactory.attrKey, new Context.Factory<Attr>() {
            @Override
            public Attr make(Context context) {
                return new AttrFactory(context);
            }
        });

        // Reads instance, so init must come before any task is created; reset has an empty body.
        instance.diagnostics.reset();
        context.put(javax.tools.DiagnosticListener.class, instance.diagnostics);
        new FilteringLog(context);
        context.put(Log.outKey, (java.io.PrintWriter) null);
        context.put(SafeAttr.getKey(), new Context.Factory<com.sun.tools.javac.comp.Annotate>() {
            @Override
            public com.sun.tools.javac.comp.Annotate make(Context context) {
                return new SafeAttr(context);
            }
        });

        return context;
    }

    public static Context getContext() {
        return instance.context;
    }

    /**
     * Returns a synchronized wrapper over the collector's live map, not a copy. If the session or
     * its collector is missing, it sets logger flags showing which one was null, logs an exception
     * and returns an empty map.
     */
    public static Map<String, List<Diagnostic<? extends JavaFileObject>>> getDiagnostics() {
        if (instance != null && instance.diagnostics != null) {
            return Collections.synchronizedMap(instance.diagnostics.getDiagnostics());
        }
        Logger.getInstance().setFlag(BaseActivity.appContext.getString(R.string.bundle_extra), instance == null);
        if (instance != null) {
            Logger.getInstance().setFlag(BaseActivity.appContext.getString(R.string.bundle_path), instance.diagnostics == null);
        }
        Logger.getInstance().logException(new Exception());
        return new HashMap<>();
    }

    /**
     * Empties the output directory before every task, then creates it using the options fixed at
     * init.
     */
    public static JavacTaskImpl createTask() throws Exception {
        prepareOutputDir(instance.project);
        return createTaskWithOptions(instance.options);
    }

    public static JavacTaskImpl createTaskWithOptions(Iterable<String> options) {
        JavacTaskImpl task;
        instance.context = createContext();
        // The fresh context is passed to getTask, so the task uses the factories and the collector
        // registered in createContext.
        task = (JavacTaskImpl) instance.tool.getTask(null, instance.fileManager, null, options, null, instance.sourceFiles, getContext());
        SafeCheck check = new SafeCheck(instance.context);
        return task;
    }

    public static Log getLog() {
        return Log.instance(JavacSession.getContext());
    }

    public static void init(Project project, List<String> options, List<File> classpath) throws Exception {
        // The options are copied so the constructor's in-place edits never reach the caller's
        // list; classpath is passed through unchanged.
        instance = new JavacSession(project, new ArrayList<>(options), classpath);
    }

    /**
     * Scans sourceFiles linearly and compares getName(). A hit is cached; a miss returns null and
     * is not cached.
     */
    public static JavaFileObject findSourceFile(String fileName) {
        if (sourceFileCache.containsKey(fileName)) {
            return sourceFileCache.get(fileName);
        }
        for (JavaFileObject sourceFile : instance.sourceFiles) {
            if (sourceFile.getName().equals(fileName)) {
                sourceFileCache.put(sourceFile.getName(), sourceFile);
                return sourceFile;
            }
        }
        return null;
    }

    /**
     * DiagnosticCollector.report holds this lock while it checks for duplicates and updates its
     * map.
     */
    public static final Object diagnosticLock = new Object();

    private static final class DiagnosticCollector implements javax.tools.DiagnosticListener<JavaFileObject> {

        /**
         * Keyed by source file name; diagnostics without a source are stored under the null key.
         */
        private final HashMap<String, List<Diagnostic<? extends JavaFileObject>>> diagnosticsByFile = new HashMap<>();
        private String currentFile;

        // called each time a new compilation context is created
        public void reset() {
        }

        public Map<String, List<Diagnostic<? extends JavaFileObject>>> getDiagnostics() {
            return diagnosticsByFile;
        }

        // drops the diagnostics collected for the given file
        public void clearFile(String fileName) {
            diagnosticsByFile.remove(fileName);
        }

        // Stores each diagnostic under its source file name, skipping one already
        // reported at the same position with the same message.
        public void report(Diagnostic<? extends JavaFileObject> diagnostic) {
            synchronized (diagnosticLock) {
                // Diagnostics with no source, or with the version-warning code, skip the duplicate
                // check but are still stored below.
                if (diagnostic.getSource() != null && !diagnostic.getCode().equals(BaseActivity.appContext.getString(R.string.misc_compiler_warn_version))) {
                    if (diagnosticsByFile.containsKey(currentFile = diagnostic.getSource().getName())) {
                        for (Diagnostic<? extends JavaFileObject> existingError : diagnosticsByFile.get(currentFile)) {
                            if ((existingError.getLineNumber() == diagnostic.getLineNumber()) && (existingError.getColumnNumber() == diagnostic.getColumnNumber()) && existingError.getMessage(Locale.ENGLISH).equals(diagnostic.getMessage(Locale.ENGLISH))) {
                                return;
                            }
                        }
                    }
                }
                // The first diagnostic for a file creates its list; later ones are appended to it.
                if (diagnosticsByFile.get(diagnostic.getSource() == null ? null : diagnostic.getSource().getName()) == null) {
                    List<Diagnostic<? extends JavaFileObject>> fileDiagnostics = new ArrayList<>();
                    fileDiagnostics.add(diagnostic);
                    diagnosticsByFile.put(diagnostic.getSource() != null ? diagnostic.getSource().getName() : null, fileDiagnostics);
                } else {
                    diagnosticsByFile.get(diagnostic.getSource() != null ? diagnostic.getSource().getName() : null).add(diagnostic);
                }
            }
        }
    }

    /**
     * Wraps the check for equals and hashCode overrides so that any Exception it throws is dropped
     * instead of ending compilation.
     */
    private static class SafeCheck extends com.sun.tools.javac.comp.Check {

        public SafeCheck(Context context) {
            super(context);
        }

        @Override
        public void checkClassOverrideEqualsAndHashIfNeeded(JCDiagnostic.DiagnosticPosition pos, Symbol.ClassSymbol msym) {
            try {
                super.checkClassOverrideEqualsAndHashIfNeeded(pos, msym);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Only AssertionError from flush() is swallowed; other throwables propagate.
     */
    private static class SafeAttr extends com.sun.tools.javac.comp.Annotate {

        public static Context.Key<com.sun.tools.javac.comp.Annotate> getKey() {
            return attrKey;
        }

        /**
         * Reuses Annotate's own context key, so the factory that createContext puts under it makes
         * javac use SafeAttr as its Annotate.
         */
        private static final Context.Key<com.sun.tools.javac.comp.Annotate> attrKey = annotateKey;

        public SafeAttr(Context context) {
            super(context);
        }

        @Override
        public void flush() {
            try {
                super.flush();
            } catch (AssertionError e) {
                // ignored
            }
        }
    }

    /**
     * A Log that skips setEndPosTable for files on its ignore list; compile adds each file it
     * parses to that list.
     */
    private static class FilteringLog extends Log {
        protected FilteringLog(Context context) {
            super(context);
        }

        private JavaFileObject[] ignoredFiles = new JavaFileObject[0];

        private static void addIgnoredFile(FilteringLog logger, JavaFileObject source) {
            logger.appendIgnored(source);
        }

        private void appendIgnored(JavaFileObject source) {
            // Grows the array by one slot for each added file.
            ignoredFiles = Arrays.copyOf(ignoredFiles, ignoredFiles.length + 1);
            ignoredFiles[ignoredFiles.length - 1] = source;
        }

        private boolean ok;

        @Override
        public void setEndPosTable(JavaFileObject fileObject, EndPosTable diagnostic) {
            ok = false;
            for (JavaFileObject ignoredFile : ignoredFiles) {
                // Matching uses equals, which for SourceFileObject compares URI paths.
                if (ignoredFile.equals(fileObject)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                super.setEndPosTable(fileObject, diagnostic);
            }
        }
    }

    /**
     * Marked Trusted so javac uses this file object directly instead of wrapping it as client
     * code.
     */
    @ClientCodeWrapper.Trusted
    private static class SourceFileObject extends javax.tools.SimpleJavaFileObject {

        public SourceFileObject(URI uri, Kind kind) {
            super(uri, kind);
        }

        @Override
        public boolean equals(Object object) {
            // Two objects are equal only when both are SourceFileObjects and their URI paths
            // match.
            if (!(object instanceof SourceFileObject)) {
                return false;
            }
            javax.tools.SimpleJavaFileObject simpleFileObject = (SourceFileObject) object;
            return uri.getPath().equals(simpleFileObject.toUri().getPath());
        }

        /**
         * DiagnosticOverlay.lastSnapshot holds a path at index 0 and its text at index 1. When the
         * path does not match this file, the file is read from disk in chunks of 1024.
         */
        @Override
        public CharSequence getCharContent(boolean b) {
            // the buffered file's content takes precedence over the file on disk
            if (uri.getPath().equals(DiagnosticOverlay.lastSnapshot[0])) {
                return DiagnosticOverlay.lastSnapshot[1];
            }
            return FileUtils.readFileChunked(uri.getPath(), 1024);
        }
    }
}
