/*
 * Runs a javac parse of the open project as a background runnable and turns the result into
 * autocomplete data, class lists and build reports. run creates a compiler task under
 * JavacSession.diagnosticLock. It either parses every source or only the pending file plus the
 * sources that depend on it or refer to it. It then drops the cached data for those paths and
 * scans each parsed tree with a SourceTreeChecker and a TypeInfoVisitor. After that it wakes
 * threads waiting on ProjectBuilder.LOCK and posts scheduleDiagnostics to the main thread, which
 * clears old reports and starts a thread that groups diagnostics per class. Static fields hold the
 * compiler task, the trees, the pending file and the error count, and all instances share them.
 */
package com.zennotor.igneous.builder;

import android.os.Handler;
import android.os.Looper;

import app.io.DebugLog;
import app.io.LocalizedStrings;

import com.zennotor.igneous.KeyMessageAdapter;
import com.zennotor.igneous.MessageActivity;
import com.zennotor.igneous.StatusHub;
import com.zennotor.igneous.builder.exception.ProjectBuildFailedException;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.JavaFile;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectInfo;
import com.zennotor.igneous.project.visitor.AutoCompleteTreeVisitor;
import com.zennotor.igneous.project.visitor.TypeInfoVisitor;
import com.zennotor.igneous.screen.main.AutoCompleteCodeAnalyzer;
import com.zennotor.igneous.screen.main.AutoCompletePresenter;
import com.zennotor.igneous.screen.main.TabBadges;
import com.sun.tools.javac.api.JavacTaskImpl;
import com.sun.tools.javac.tree.JCTree;

import app.classgraph.SourceTreeChecker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import logging.Logger;

import app.ui.BadgeManager;
import app.ui.JavacSession;
import app.ui.SizedRunnable;

import classmodel.ClassInfo;
import classmodel.ProjectSession;

public class JavacTask<T> implements SizedRunnable
{
    public static final String tag = JavacTask.class.getSimpleName();
    /**
     * Returned unchanged by size().
     */
    public final int size;
    /**
     * true parses all sources and clears every cache; false parses only the pending file and what
     * depends on it.
     */
    public final boolean fullParse;

    /**
     * Static and shared. Each PARSE run replaces it with a new task from JavacSession.
     */
    public static com.sun.tools.javac.api.JavacTaskImpl javacTask;
    /**
     * Trees from the latest parse. If an incremental run finds no pending file, these are kept and
     * bound and scanned again.
     */
    public static List<JCTree.JCCompilationUnit> parsedTrees;
    public final Map<String, ClassInfo> elements;
    /**
     * Static, so each new instance replaces the monitor seen by all instances.
     */
    public static ProjectBuilder monitor;
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public final Handler handler;

    public final Project project;
    public final Type type;

    public final TypeInfoVisitor visitor;

    /**
     * Empty means no file is pending, and then an incremental run parses nothing.
     */
    public static String pendingFileName = "";

    /**
     * Number of errors currently added to badge 0. It is subtracted before each new count is
     * applied.
     */
    public static int errorCount;

    public JavacTask(Map<String, ClassInfo> elements, ProjectBuilder monitor, Type type, int size, Project project, boolean fullParse)
    {
        this.elements = elements;
        this.handler = new Handler(Looper.getMainLooper());
        this.size = size;
        this.type = type;
        this.monitor = monitor;
        this.project = project;
        this.visitor = new TypeInfoVisitor(this.elements);
        this.fullParse = fullParse;
        DebugLog.logInfo(tag, "init " + fullParse);
        // Created only once because the list is static; later instances keep the trees of earlier
        // runs.
        if(parsedTrees == null)
        {
            parsedTrees = new ArrayList<>();
        }
    }

    /* Clears the pending file, the error badge and the build messages */
    public static void reset()
    {
        synchronized (StatusHub.lock)
        {
            pendingFileName = "";
            // With no counted errors the badge and the messages are left as they are, but the
            // pending file is still cleared.
            if (errorCount == 0) return;
            BadgeManager.decrementBadgeBy(0, errorCount);
            errorCount = 0;
            StatusHub.getMessages()[1].clear();
            StatusHub.notifyListener();
            MessageActivity.refreshAdapter();
        }
    }

    public static void onParseFinished()
    {
        StatusHub.notifyListener();

        // By this point errorCount holds the fresh total set by the runnable in reportDiagnostics.
        if (errorCount > 0)
        {
            BadgeManager.incrementBadgeBy(0, errorCount, true);
        }
        /* refresh tab badges */
        TabBadges.refresh();
    }


    private void reportDiagnostics(Project project, ArrayList<StatusHub.StatusMessages.BuildReport> buildMessages)
    {
        // Runs on a background thread. The count is kept locally and handed to the main thread,
        // where it replaces errorCount and is added back to the badge in onParseFinished.
        int count = 0;
        // Holding the javac lock keeps run from creating a new task while the diagnostics are
        // being read.
        synchronized (JavacSession.diagnosticLock)
        {
            boolean found = false;
            for (Map.Entry<String, List<Diagnostic<? extends JavaFileObject>>> d : JavacSession.getDiagnostics().entrySet())
            {
                for (Diagnostic diagnostic : d.getValue())
                {
                    /* ignore diagnostics without a position or a project source */
                    if (KeyMessageAdapter.getDiagnosticPosition(diagnostic) != -1
                            && diagnostic.getSource() != null && project.isSourcePath(((JavaFileObject) diagnostic.getSource()).getName()))
                    {
                        /* Avoid NPE when diagnostic file not found in project tree */
                        JavaFile file = project.findDescendant(JavaFile.class, ((JavaFileObject) diagnostic.getSource()).getName());
                        // The file name passes isSourcePath but has no element in the tree. The
                        // code logs whether the name starts with '/' and skips the diagnostic.
                        if (file == null)
                        {
                            Logger.getInstance().debug("" + (((JavaFileObject) diagnostic.getSource()).getName().length() > 0 && ((JavaFileObject) diagnostic.getSource()).getName().charAt(0) == '/'));
                            Logger.getInstance().error(new Exception("" + (((JavaFileObject) diagnostic.getSource()).getName().length() > 0 && ((JavaFileObject) diagnostic.getSource()).getName().charAt(0) == '/')));
                            continue;
                        }
                        // Drops the extension at the last dot, e.g. "Foo.java" becomes "Foo". It
                        // then swaps the LocalizedStrings.backslash pattern for
                        // LocalizedStrings.point, giving the key that reports are matched on.
                        String className = file.getDisplayPath().substring(0, file.getDisplayPath().lastIndexOf('.')).replaceAll(LocalizedStrings.backslash, LocalizedStrings.point);
                        /* create classname filtered reports */
                        synchronized (StatusHub.lock)
                        {
                            for (StatusHub.StatusMessages.BuildReport report : buildMessages)
                            {
                                // found is reset for each report. The loop stops at the first
                                // match, so each diagnostic goes into one report.
                                found = report.message.equals(className);
                                if (found)
                                {
                                    // Only errors are counted and raise the tab badge; other kinds
                                    // are stored without counting.
                                    if (diagnostic.getKind() == Diagnostic.Kind.ERROR)
                                    {
                                        count++;
                                        TabBadges.increment(((JavaFileObject) diagnostic.getSource()).getName());
                                        report.addDiagnostic(diagnostic);
                                    } else
                                    {
                                        report.addDiagnostic(diagnostic);
                                    }
                                }
                                if (found) break;
                            }

                            if (!found)
                            {
                                // A report is created on the first diagnostic for a class. Its
                                // kind text is "null" when the file has no kind.
                                StatusHub.StatusMessages.BuildReport report = new StatusHub.StatusMessages.BuildReport(
                                        5, file.getKind() == null ? "null" : file.getKind().name(),
                                        new ArrayList<>(), file.getPath(), className);
                                buildMessages.add(report);
                                if (diagnostic.getKind() == Diagnostic.Kind.ERROR)
                                {
                                    count++;
                                    TabBadges.increment(((JavaFileObject) diagnostic.getSource()).getName());
                                    report.addDiagnostic(diagnostic);
                                } else
                                {
                                    report.addDiagnostic(diagnostic);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Copied into a final local so the lambda can use it.
        final int total = count;
        handler.post(() ->
        {
            // Takes the old count off the badge first, so the badge does not add up across parses.
            if (errorCount > 0)
            {
                BadgeManager.decrementBadgeBy(0, errorCount);
            }
            errorCount = total;
            onParseFinished();
        });
    }


    /**
     * Runs on the main thread by way of the handler post in run.
     */
    private void scheduleDiagnostics(ArrayList<StatusHub.StatusMessages.BuildReport> buildMessages, Project project)
    {
        // Clears the old error count at once, so the badge is not stale while the new count is
        // worked out.
        if (errorCount > 0)
        {
            BadgeManager.decrementBadgeBy(0, errorCount);
            errorCount = 0;
        }

        synchronized (StatusHub.lock)
        {
            // Emptied under the status lock because the worker thread adds to the same list under
            // that lock.
            buildMessages.clear();
        }

        MessageActivity.refreshAdapter();

        // Tab counts are zeroed before the worker starts incrementing them again.
        TabBadges.clearCounts();
        // The grouping runs off the main thread; its result comes back through handler.post.
        new Thread(() -> reportDiagnostics(project, buildMessages)).start();
    }


    public static boolean setPrivateField(Object target, String fieldName, Object newValue)
    {
        // Starts at the runtime class and walks up the superclasses, so fields declared in a
        // parent are found too.
        Class<?> klass = target.getClass();
        while (klass != null)
        {
            try
            {
                Field field = klass.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, newValue);
                return true;

            } catch (NoSuchFieldException e)
            {
                // Only a missing field moves the search to the parent. Other reflection failures
                // end it with an IllegalStateException.
                klass = klass.getSuperclass();   // search in parent class and repeat

            } catch (Exception e)
            {
                /*  Could be IllegalAccessException, we probably don't know what to do;
                    maybe not a simple String field, e.g. different type of value */
                throw new IllegalStateException(e);
            }
        }

        // No class in the hierarchy declares the field.
        return false;
    }

    /** paths of nested sources to parse */
    public final Set<String> collectDependencies(Set<String> paths, String path, boolean filterNull)
    {
        // Gathers both the sources recorded as dependents of path and those that refer to it.
        Set<String> compilePaths = new HashSet<>();
        Set<String> affectedSources = AutoCompleteTreeVisitor.dependentsByName.get(path);
        Set<String> referrers = AutoCompleteTreeVisitor.referencesByName.get(path);
        if (affectedSources != null && !affectedSources.isEmpty())
        {
            compilePaths.addAll(affectedSources);
        }

        if (referrers != null && !referrers.isEmpty())
        {
            compilePaths.addAll(referrers);
        }

        // Returns the same set object unchanged when path has no dependents or referrers.
        if (compilePaths.isEmpty()) return paths;

        for (String p : compilePaths)
        {
            // Paths already in the set are not followed again, which ends the recursion on cycles.
            // For example, if A and B refer to each other, A adds B, B finds A already present,
            // and the walk stops.
            if (!paths.contains(p))
            {
                paths.add(p);
                // Nested calls pass false, so null entries are filtered only once, at the
                // outermost call.
                paths = collectDependencies(paths, p, false);
            }
        }

        /* remove nested null paths */
        if (filterNull)
        {
            // The filtered result is a new set, so the caller gets a different object from the one
            // it passed in.
            Set<String> temp = new HashSet<>();
            for (String p : paths)
            {
                if (p == null) continue;
                temp.add(p);
            }
            paths = temp;
        }

        return paths;
    }

    @Override
    public void run()
    {

        // PARSE is the only case; any other type does nothing.
        switch (type)
        {

            case PARSE:
                try
                {
                    /* files that have been updated since last compile + nested references */
                    Set<String> paths = new HashSet<>();
                    /* synchronize on javac lock */
                    synchronized (JavacSession.diagnosticLock)
                    {
                        /* create javac instance */
                        javacTask = JavacSession.createTask();
                        if (fullParse)
                        {
                            /* unlink cached elements before a full parse */
                            for (Map.Entry<String, ClassInfo> e : elements.entrySet())
                            {
                                // Cached class entries are unlinked before the map is cleared, and
                                // the scans below refill it.
                                e.getValue().unlinkAll();
                            }
                            elements.clear();
                            // Parses every source, then enters and analyzes the trees in one pass.
                            parsedTrees = (List<JCTree.JCCompilationUnit>) javacTask.parse();
                            javacTask.analyze(javacTask.enter(parsedTrees));
                        } else
                        {
                            /* parse only class or interface that has been updated */
                            if (!pendingFileName.isEmpty() && project.isInSourceTree(project.findDescendant(Element.class, pendingFileName)))
                            {
                                paths.add(pendingFileName);
                                /* this section deals with creating a source tree to compile along with pendingFileName
                                    we must also recompile any classes that are dependent on pendingFileName
                                 * */
                                paths = collectDependencies(paths, pendingFileName, true);
                                // Compiles the pending file together with every dependent and
                                // referring path that was collected.
                                parsedTrees = JavacSession.compile(paths);
                                Iterable<? extends javax.lang.model.element.Element> trees = javacTask.enter(parsedTrees);

                                /* reset javac's 'notYetEntered' map before analyzing */
                                setPrivateField(javacTask, "notYetEntered", new HashMap<JavaFileObject, JCTree.JCCompilationUnit>());
                                javacTask.analyze(trees);
                            }
                            else
                            {
                                parsedTrees = parsedTrees == null ? new ArrayList<JCTree.JCCompilationUnit>() : parsedTrees;
                            }
                        }

                    }

                    // Runs outside the javac lock with whatever trees this run left in
                    // parsedTrees.
                    AutoCompletePresenter.bindUnits(JavacTask.parsedTrees);

                   if(fullParse)
                   {
                       AutoCompleteCodeAnalyzer.treeCache.clear();
                       AutoCompleteTreeVisitor.clearAll();
                       project.getProperties().clearClasses();
                       project.getInfo().resetDirectoryCounts();
                   }
                   else
                    {
                        // An incremental run removes cached trees, autocomplete sources and class
                        // entries only for the paths it reparsed.
                        for(String p : paths)
                        {
                            AutoCompleteCodeAnalyzer.treeCache.remove(p);
                            AutoCompleteTreeVisitor.removeSource(p);
                            // Assumes each collected path is a JavaFile in the project tree.
                            JavaFile f = (JavaFile) project.findDescendant(Element.class, p);
                            String className = f.getDisplayPath().substring(0, f.getDisplayPath().lastIndexOf('.')).replaceAll(LocalizedStrings.backslash, LocalizedStrings.point);
                            project.getProperties().getClasses().remove(className);
                            // CLASS and INTERFACE map to their own counter; any other kind resets
                            // the ENUM count.
                            project.getInfo().resetCount(f.getKind() == JavaFile.Kind.CLASS ? ProjectInfo.Type.CLASS : f.getKind() == JavaFile.Kind.INTERFACE ? ProjectInfo.Type.INTERFACE : ProjectInfo.Type.ENUM);
                        }
                    }

                    for (Iterator<? extends JCTree> iterator = parsedTrees.iterator(); iterator.hasNext(); )
                    {
                        JCTree tree = iterator.next();

                        JCTree declarationTree = tree;
                        // Each tree is checked against the project before the visitor scans it
                        // into elements.
                        declarationTree.accept(new SourceTreeChecker(), project);

                        visitor.scan(declarationTree);
                    }

                    // Resolved only after all trees are scanned, so it sees the full class list.
                    project.getProperties().resolveMainClass();



                    DebugLog.logInfo("VVVV", "");
                } catch (Throwable any)
                {
                    monitor.errors.add(new ProjectBuildFailedException(any));
                    Logger.getInstance().error(any);
                }

                // Clears the deferred flag and wakes every thread waiting on the lock, whether or
                // not the parse succeeded.
                synchronized (ProjectBuilder.LOCK)
                {
                    ProjectBuilder.buildDeferred = false;
                    ProjectBuilder.LOCK.notifyAll();
                }

                // Diagnostics use the session's current project, not the project passed to the
                // constructor.
                Project project = ProjectSession.getManager().getCurrentProject();
                // Slot 1 of the status messages is the same list that reset and
                // scheduleDiagnostics clear.
                final ArrayList<StatusHub.StatusMessages.BuildReport> buildMessages = (ArrayList<StatusHub.StatusMessages.BuildReport>) StatusHub.getMessages()[1];

                handler.post(() -> scheduleDiagnostics(buildMessages, project));

                // Tells the builder that this task has finished, passing the value 1.
                monitor.postTaskMessage(this, 1);
                break;

            default:
                break;
        }
    }



    @Override
    public int size()
    {
        return this.size;
    }

    public enum Type
    {
        PARSE
    }

}
