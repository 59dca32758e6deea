/*
 * Holds per-project build settings: program, compiler and VM argument lists, libraries, modules,
 * main class, pages and the show-all flag. Each change is written to shared preferences under keys
 * that start with getPrefix(), the static workspace path plus the project name. Static members
 * manage the workspace itself: restoreWorkspace reads the stored path at start-up, registers the
 * listener and sets bootClassPath, and applyWorkspace stores a new path and notifies the listener.
 * Argument lists and pages are read from storage lazily, when their in-memory copy is empty.
 * Because keys include the workspace, changing it makes every instance read and write a different
 * set of keys.
 */
package com.zennotor.igneous.project;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.StatusHub;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import settings.Prefs;

public class ProjectProperties implements Serializable {

    /**
     * Shared by every instance and set only by restoreWorkspace, so module defaults built from it
     * lack their prefix until that method has run.
     */
    public static String bootClassPath = "";
    public static String workspace = "";
    private final String name;
    private String mainClass;
    private List<java.io.File> library;
    /**
     * args, args1 and args2 cache the lists for kinds PROGRAM_ARGUMENT (0), ARG_JAVAC (1) and
     * TYPE_VM (2); getArguments and setArguments pick one by that byte.
     */
    private List<String> args;
    private List<String> args1;
    private List<String> args2;
    private boolean showAll;
    private String[] module;
    private ArrayList<String> classes;
    /**
     * Keeps insertion order and rejects duplicates, so the joined preference string lists pages in
     * the order they were added.
     */
    private LinkedHashSet<String> page;


    @Deprecated
    public static String touch(String argument) {
        StatusHub.removeByCode(0);
        return argument;
    }

    public static String setWorkspace(String path) {
        return applyWorkspace(path, false);
    }

    /**
     * With b true the path is stored again and the listener notified even when it equals the
     * current workspace; otherwise an unchanged path does nothing. Either way the argument is
     * returned.
     */
    public static String applyWorkspace(String path, boolean b) {
        if (!workspace.equals(path) || b) {
            workspace = path;
            storeWorkspace(path);
            Prefs.get().edit().putString(BaseActivity.appContext.getString(R.string.pref_workspace), path).apply();
            // Clears status code 1, the code restoreWorkspace posts when no usable stored
            // workspace exists.
            StatusHub.removeByCode(1);
            if (listener != null) listener.onWorkspaceChanged(path);
            return path;

        }
        return path;
    }

    /**
     * Sets the static field without saving the workspace preference; it also marks setup done when
     * the JDK-installed flag is already true.
     */
    public static String storeWorkspace(String path) {
        if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jdk_installed), false)) {
            Prefs.get().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_setup), true).apply();

        }
        ProjectProperties.workspace = path;
        return path;

    }


    /**
     * A missing storage permission reports false instead of propagating.
     */
    public static boolean workspaceExists() {
        try {
            return FileUtils.fileOf(workspace).exists();
        } catch (StoragePermissionNotGrantedException e) {
            return false;
        }
    }

    public static void clearListener() {
        listener = null;
    }

    public static WorkspaceListener listener;

    public interface WorkspaceListener {

        void onWorkspaceChanged(String path);
    }

    /**
     * Appends the separator after every item and then cuts off one final character; an empty input
     * gives an empty string.
     */
    public final String join(Iterable<String> args) {
        String result = "";
        for (String s : args) {
            result += s + LocalizedStrings.listSeparator;

        }
        if (!result.isEmpty()) result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * name is assigned first because every getPrefix() call below depends on it; default compiler
     * and VM arguments are then written only when none are stored.
     */
    public ProjectProperties(Project p) {
        name = p.getName();
        mainClass = "";
        module = getModuleString().split(LocalizedStrings.colon);
        library = new ArrayList<>();

        args = new ArrayList<>();
        args1 = new ArrayList<>();
        args2 = new ArrayList<>();

        classes = new ArrayList<>();
        page = new LinkedHashSet<>();
        // A stored flag wins; without one, structured projects default to showing all and plain
        // ones do not. Passing false keeps the default from being written back.
        applyShowAll(Prefs.get().getBoolean(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_show_all)
                , p instanceof StructuredProject), false);
        if (getArguments(ARG_JAVAC).isEmpty()) {
            // The compiler defaults are two option/value pairs whose value is "1." plus the API
            // level, so the default level 9 gives "1.9".
            byte api = getApi();
            List<String> list = Arrays.asList(BaseActivity.appContext.getString(R.string.compiler_source),
                    "1." + api, BaseActivity.appContext.getString(R.string.compiler_target), "1." + api);
            setArguments(list, ARG_JAVAC);
        }
        // The first getArguments(TYPE_VM) call for this project returns empty, so the two 64m heap
        // options are stored then; later calls read the stored list.
        if (getArguments(TYPE_VM).isEmpty()) {

            List<String> list =
                    Arrays.asList(BaseActivity.appContext.getString(R.string.misc_vm_argument_xms) + "64m",
                            BaseActivity.appContext.getString(R.string.misc_vm_argument_xmx) + "64m");
            this.setArguments(list, TYPE_VM);
        }
    }

    /**
     * Persists the joined list, then replaces the cached list for the kind; any kind other than 0
     * or 1 is treated as VM arguments.
     */
    public void setArguments(List<String> arg, byte kind) {

        Prefs.get().edit().putString(this.getPrefix() + argumentKey(kind), join(arg)).apply();
        if (kind == PROGRAM_ARGUMENT) {
            // An ArrayList is kept as given, so later changes by the caller show through; other
            // lists, such as Arrays.asList results, are copied into a new ArrayList.
            args = arg instanceof ArrayList<?> ? arg : new ArrayList<>(arg);
        } else if (kind == (ARG_JAVAC)) {
            args1 = arg instanceof ArrayList<?> ? arg : new ArrayList<>(arg);
        } else {
            args2 = arg instanceof ArrayList<?> ? arg : new ArrayList<>(arg);

        }

    }

    /**
     * A stored name is used only if it is among the scanned classes; otherwise the stored key is
     * removed and the first scanned class becomes the main class and is stored. classes must be
     * filled before the call for any class to be chosen.
     */
    public void resolveMainClass() {
        if (mainClass.isEmpty()) {
            mainClass = Prefs.get().getString(this.getPrefix() + BaseActivity.appContext
                    .getString(R.string.pref_main_class), "");
            if (classes.contains(mainClass)) return;
            Prefs.get().edit().remove(this.getPrefix() + BaseActivity.appContext
                    .getString(R.string.pref_main_class)).apply();
        }
        // A non-empty mainClass already in memory is re-saved and re-added here; a rejected stored
        // name falls through to the first scanned class when there is one.
        if (!mainClass.isEmpty() && classes.contains(mainClass)) {
            selectMainClass(mainClass);
        } else if (!classes.isEmpty()) {
            mainClass = classes.get(0);

            Prefs.get().edit().putString(this.getPrefix() + BaseActivity.appContext
                    .getString(R.string.pref_main_class), mainClass).apply();

        }
    }

    public void selectMainClass(String kind) {
        saveMainClass(kind);
        addClass(kind);
    }

    /**
     * The assignment inside putString updates the field and the stored value in the same step.
     */
    public void saveMainClass(String kind) {
        Prefs.get().edit().putString(this.getPrefix() + BaseActivity.appContext
                .getString(R.string.pref_main_class), mainClass = kind).apply();
    }


    /**
     * Makes sure the base module path, bootClassPath plus the base module name, is in the list by
     * appending it when missing, then stores the list joined by colons.
     */
    public void setModules(String[] arg) {
        String self = bootClassPath + LocalizedStrings.backslash + BaseActivity.appContext.getString(R.string.misc_base_java);
        boolean contains = false;
        for (String s : arg) {
            contains = s.equals(self);
            if (contains) break;
        }
        if (!contains) {
            arg = Arrays.copyOf(arg, arg.length + 1);
            arg[arg.length - 1] = self;
        }
        module = arg;
        StringBuilder builder = new StringBuilder();
        for (String s : arg) {
            builder.append(s);
            builder.append(LocalizedStrings.colon);
        }
        // The base entry guarantees at least one element, so there is always a trailing colon to
        // trim here.
        builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        // This key has an extra underscore after the prefix, the same key getModuleString reads.
        Prefs.get().edit().putString(this.getPrefix() + LocalizedStrings.underscore + BaseActivity.appContext
                .getString(R.string.pref_module), builder.toString()).apply();
    }

    public void savePageSelected(String value) {
        Prefs.get().edit().putString(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_page_selected), value).apply();
    }

    /**
     * Registers the listener and restores a stored workspace whose directory still exists,
     * notifying the listener with it; otherwise it clears a stale stored path and posts status
     * code 1. It also posts code 0 while the JDK-installed flag is false and computes
     * bootClassPath. A missing storage permission ends the method early, leaving bootClassPath
     * unchanged.
     */
    public static void restoreWorkspace(WorkspaceListener wl) {
        try {
            listener = wl;
            String ws = Prefs.get().getString(BaseActivity.appContext.getString(R.string.pref_workspace), "");
            if (!ws.isEmpty() && FileUtils.fileOf(ws).exists()) {
                if (wl != null) {
                    workspace = ws;
                    wl.onWorkspaceChanged(storeWorkspace(ws));
                } else {
                    workspace = ws;
                    storeWorkspace(ws);
                }
            } else {
                // Only a non-empty stale value needs clearing; an empty one already equals the
                // default.
                if (!ws.isEmpty())
                    Prefs.get().edit().putString(BaseActivity.appContext.getString(R.string.pref_workspace), "").apply();
                StatusHub.postCode(1);
            }
            if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jdk_installed), false))
                StatusHub.postCode(0);
            bootClassPath = LocalizedStrings.filesDir + BaseActivity.appContext.getString(R.string.compiler_boot_class_path);

            Prefs.get().getInt(BaseActivity.appContext.getString(R.string.pref_api), 7);


        } catch (StoragePermissionNotGrantedException e) {
            return;
        }

    }


    private static final byte TYPE_VM = 2;

    private static final byte PROGRAM_ARGUMENT = 0;

    private static final byte ARG_JAVAC = 1;

    /**
     * Maps a kind to its preference key; unknown kinds fall through to the VM key.
     */
    public final String argumentKey(byte type) {
        if (type == PROGRAM_ARGUMENT) {
            return BaseActivity.appContext.getString(R.string.pref_arguments);
        } else if (type == ARG_JAVAC) {
            return BaseActivity.appContext.getString(R.string.pref_javac_arguments);
        } else {
            return BaseActivity.appContext.getString(R.string.pref_vm_arguments);
        }
    }

    public void setShowAll(boolean showAll) {
        applyShowAll(showAll, true);
    }

    /**
     * Passing false for saveShowAll sets the field without a preference write, as the constructor
     * does with a loaded or default value.
     */
    public final void applyShowAll(boolean showAll, boolean saveShowAll) {
        this.showAll = showAll;
        if (saveShowAll) {
            Prefs.get().edit().putBoolean(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_show_all), showAll).apply();
        }
    }

    /**
     * Existence is checked only later, when getLibrary is called.
     */
    public void addLibrary(String path) {
        library.add(FileUtils.fileOf(path));
    }

    public void addClass(String className) {
        if (!classes.contains(className)) {
            classes.add(className);
        }
    }

    /**
     * Writes the joined set only when the name was new, so repeated adds cost no preference write.
     */
    public synchronized void addPage(String pageName) {
        if (page.add(pageName)) {
            Prefs.get().edit().putString(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_pages), join(page)).apply();
        }
    }

    public void clearClasses() {
        classes.clear();
    }

    // The first request for the VM arguments of a project marks them as set and yields an empty list.
    public List<String> getArguments(byte kind) {
        if (kind == TYPE_VM && !Prefs.get().getBoolean(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_vm_set), false)) {
            Prefs.get().edit().putBoolean(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_vm_set), true).apply();
            return new ArrayList<>();
        }
        // The cached list for the kind is reloaded from preferences only while it is empty, so an
        // emptied list is read from storage again on the next call.
        List<String> res = kind == PROGRAM_ARGUMENT ? this.args : (kind == (ARG_JAVAC) ? args1 : args2);
        if (res.size() == 0) {
            String s = Prefs.get().getString(this.getPrefix() + argumentKey(kind), "");
            String[] ss = s.split("\\|");
            // Splitting an empty stored string yields one empty element, which counts as no
            // arguments.
            if (ss.length != 0 && !(ss.length == 1 && ss[0].equals("")))
                res = new ArrayList<>(Arrays.asList(ss));
            else res = new ArrayList<>();
            if (kind == PROGRAM_ARGUMENT) this.args = res;
            else if (kind == ARG_JAVAC)
                this.args1 = res;
            else this.args2 = res;
        }
        return res;
    }


    /**
     * Removes entries whose file no longer exists, editing the list in place; the index steps back
     * after each removal so the element shifted into that slot is checked too. The live list is
     * returned, and scanProject clears it directly.
     */
    public List<java.io.File> getLibrary() {
        for (int i = 0; i < library.size(); i++) {
            if (!library.get(i).exists()) {
                library.remove(i);
                i--;
            }
        }
        return library;
    }


    public String getMainClass() {
        return mainClass;
    }

    public ArrayList<String> getClasses() {
        return classes;
    }

    /**
     * When nothing is stored, the default is the base module path alone, built from bootClassPath
     * at call time.
     */
    public String getModuleString() {
        return Prefs.get().getString(this.getPrefix() + LocalizedStrings.underscore + BaseActivity
                .appContext.getString(R.string.pref_module), bootClassPath +
                LocalizedStrings.backslash + BaseActivity.appContext.getString(R.string.misc_base_java));
    }

    public String[] getModules() {
        return module;
    }

    /**
     * Re-reads storage on every call and replaces the in-memory set when something is stored; with
     * nothing stored, the current set is returned as it is.
     */
    public synchronized Set<String> getPages() {
        String[] ss = Prefs.get().getString(this.getPrefix() + BaseActivity.appContext
                .getString(R.string.pref_pages), "").split("\\|");
        if (!isEmptyPages(ss)) {
            page = new LinkedHashSet<>(Arrays.asList(ss));
        }
        return page;
    }

    /**
     * Every per-project key starts with this, e.g. workspace "/w" and project "demo" give "/w",
     * the underscore string, then "demo".
     */
    public String getPrefix() {
        return workspace + LocalizedStrings.underscore + name;
    }

    public String getSelectedPage() {
        return Prefs.get().getString(this.getPrefix() + BaseActivity.appContext
                .getString(R.string.pref_page_selected), "");
    }

    /**
     * True for no elements, or for the single empty element that splitting an empty string
     * produces.
     */
    public final boolean isEmptyPages(String[] ss) {
        return ss.length == 0 || (ss.length == 1 && ss[0].isEmpty());
    }

    public boolean isShowAll() {
        return showAll;
    }

    /**
     * Global API level, 9 when unset, narrowed to a byte.
     */
    public static byte getApi() {
        return (byte) Prefs.get().getInt(BaseActivity.appContext.getString(R.string.pref_api), 9);
    }

    public static byte setApi(byte api) {
        Prefs.get().edit().putInt(BaseActivity.appContext.getString
                (R.string.pref_api), api).apply();
        return api;
    }

    /**
     * Writes back only when the page was actually present.
     */
    public synchronized void removePage(String s) {
        if (!page.contains(s)) return;
        page.remove(s);
        Prefs.get().edit().putString(this.getPrefix() + BaseActivity.appContext.getString(R.string.pref_pages), join(page)).apply();
    }
}
