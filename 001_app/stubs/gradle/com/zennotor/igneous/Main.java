/*
 * Stands in for Gradle and the helper jar the app runs for it (neither is served). The build jars
 * it with the project model classes as assets/gradle/gradle.jar, and GradleLauncher runs it under
 * the main class it names: java ... com.zennotor.igneous.Main <gradle home> <project folder>
 * <data folder> <send output> <tasks...>. It runs no real build: for "build_project" it writes the
 * model the app reads (<data folder>/project-idea: the modules with their tasks and source
 * folders) from the project's own settings.gradle and build.gradle files; for any other task it
 * reports the task as Gradle does, or fails when no module has it. Like Gradle, it keeps its
 * caches in the Gradle home and in the project's .gradle folder.
 */
package com.zennotor.igneous;

import com.zennotor.igneous.gradle.project.GradleInternalProject;
import com.zennotor.igneous.gradle.project.Module;
import com.zennotor.igneous.gradle.project.SourceDirectory;
import com.zennotor.igneous.gradle.project.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {

    private static final Pattern ROOT_NAME = Pattern.compile("rootProject\\.name\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern INCLUDE = Pattern.compile("include\\s*\\(?((\\s*,?\\s*['\"][^'\"]+['\"])+)");
    private static final Pattern QUOTED = Pattern.compile("['\"]([^'\"]+)['\"]");
    private static final Pattern PLUGIN = Pattern.compile("(?:\\bid|apply\\s+plugin\\s*:)\\s*\\(?\\s*['\"]([\\w.-]+)['\"]");
    private static final Pattern TASK = Pattern.compile("(?:^|\\s)(?:task\\s+(\\w+)|task\\s*\\(\\s*['\"](\\w+)|tasks\\.register\\s*\\(\\s*['\"](\\w+))");
    private static final Pattern DESCRIPTION = Pattern.compile("description\\s*=\\s*['\"]([^'\"]*)['\"]");

    // Tasks of every project (%s: the project), of the java plugins, and of the application plugin.
    private static final String[][] HELP = {
            {"dependencies", "Displays all dependencies declared in %s."},
            {"help", "Displays a help message."},
            {"projects", "Displays the sub-projects of %s."},
            {"properties", "Displays the properties of %s."},
            {"tasks", "Displays the tasks runnable from %s."}};
    private static final String[][] JAVA = {
            {"assemble", "Assembles the outputs of this project."},
            {"build", "Assembles and tests this project."},
            {"check", "Runs all checks."},
            {"classes", "Assembles main classes."},
            {"clean", "Deletes the build directory."},
            {"compileJava", "Compiles main Java source."},
            {"compileTestJava", "Compiles test Java source."},
            {"jar", "Assembles a jar archive containing the main classes."},
            {"javadoc", "Generates Javadoc API documentation for the main source code."},
            {"processResources", "Processes main resources."},
            {"processTestResources", "Processes test resources."},
            {"test", "Runs the unit tests."},
            {"testClasses", "Assembles test classes."}};
    private static final String[][] APPLICATION = {
            {"distTar", "Bundles the project as a distribution."},
            {"distZip", "Bundles the project as a distribution."},
            {"installDist", "Installs the project as a distribution as-is."},
            {"run", "Runs this project as a JVM application"},
            {"startScripts", "Creates OS specific scripts to run the project as a JVM application."}};

    public static void main(String[] args) throws IOException {
        File project = new File(args[1]);
        new File(args[0], "caches").mkdirs();
        new File(project, ".gradle").mkdirs();
        List<Module> modules = readModules(project);
        if (args.length > 4 && args[4].equals("build_project")) {
            GradleInternalProject model = new GradleInternalProject();
            model.modules = modules;
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(args[2], "project-idea")))) {
                out.writeObject(model);
            }
            System.out.println("> Configure project :" + "\n\nBUILD SUCCESSFUL in 0s");
            return;
        }
        int executed = 0;
        for (int i = 4; i < args.length; i++) {
            // "app:build" names the task of one module, ":build" the root's; "build" runs in every
            // module that has it.
            int colon = args[i].lastIndexOf(':');
            String path = colon < 0 ? null : args[i].substring(args[i].startsWith(":") ? 1 : 0, Math.max(colon, 0));
            String name = args[i].substring(colon + 1);
            int found = 0;
            for (Module module : modules) {
                boolean root = module == modules.get(0);
                if (path != null && !(path.isEmpty() ? root : module.name.equals(path))) continue;
                for (Task task : module.tasks) {
                    if (task.name.equals(name)) {
                        System.out.println("> Task :" + (root ? "" : module.name + ":") + name);
                        found++;
                    }
                }
            }
            if (found == 0) {
                System.err.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:\nTask '" + name + "' not found in "
                        + (path == null || path.isEmpty() ? "root project '" + modules.get(0).name + "'" : "project ':" + path + "'")
                        + ".\n\nBUILD FAILED in 0s");
                System.exit(1);
            }
            executed += found;
        }
        System.out.println("\nBUILD SUCCESSFUL in 0s\n" + executed + " actionable task" + (executed == 1 ? "" : "s") + ": " + executed + " executed");
    }

    /** The root project, then each project settings.gradle includes. */
    static List<Module> readModules(File project) throws IOException {
        String settings = read(new File(project, "settings.gradle"));
        Matcher root = ROOT_NAME.matcher(settings);
        List<Module> modules = new ArrayList<>();
        modules.add(readModule(root.find() ? root.group(1) : project.getName(), project, true));
        Matcher include = INCLUDE.matcher(settings);
        while (include.find()) {
            Matcher name = QUOTED.matcher(include.group(1));
            while (name.find()) {
                String path = name.group(1).startsWith(":") ? name.group(1).substring(1) : name.group(1);
                modules.add(readModule(path, new File(project, path.replace(':', File.separatorChar)), false));
            }
        }
        return modules;
    }

    static Module readModule(String name, File dir, boolean root) throws IOException {
        String build = read(new File(dir, "build.gradle"));
        Module module = new Module();
        module.name = name;
        module.build = new File(dir, "build");
        module.tasks = new ArrayList<>();
        module.dependencies = new ArrayList<>();
        module.sourceDirectories = new ArrayList<>();
        List<String> plugins = new ArrayList<>();
        Matcher plugin = PLUGIN.matcher(build);
        while (plugin.find()) plugins.add(plugin.group(1));
        boolean application = plugins.contains("application");
        if (application || plugins.contains("java") || plugins.contains("java-library")) {
            addTasks(module, JAVA, name);
            for (String source : new String[]{"src/main/java", "src/main/resources", "src/test/java", "src/test/resources"}) {
                SourceDirectory directory = new SourceDirectory();
                directory.directory = new File(dir, source);
                module.sourceDirectories.add(directory);
            }
        }
        if (application) addTasks(module, APPLICATION, name);
        addTasks(module, HELP, root ? "root project '" + name + "'" : "project ':" + name + "'");
        Matcher declared = TASK.matcher(build);
        while (declared.find()) {
            Task task = new Task();
            task.name = declared.group(declared.group(1) != null ? 1 : declared.group(2) != null ? 2 : 3);
            // A block opened on the same line may set the description.
            int brace = build.indexOf('{', declared.end());
            int end = build.indexOf('\n', declared.end());
            if (brace >= 0 && (end < 0 || brace < end)) {
                Matcher description = DESCRIPTION.matcher(block(build, brace));
                task.description = description.find() ? description.group(1) : null;
            }
            module.tasks.add(task);
        }
        return module;
    }

    private static void addTasks(Module module, String[][] tasks, String project) {
        for (String[] entry : tasks) {
            Task task = new Task();
            task.name = entry[0];
            task.description = String.format(entry[1], project);
            module.tasks.add(task);
        }
    }

    /** The text between the brace at start and the brace that closes it. */
    private static String block(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '{') depth++;
            else if (text.charAt(i) == '}' && --depth == 0) return text.substring(start + 1, i);
        }
        return text.substring(start + 1);
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath())) : "";
    }
}
