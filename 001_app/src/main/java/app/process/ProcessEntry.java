package app.process;

/**
 * A process the service runs, listed while it is alive: the process, the name of its console
 * output (also its title and tag in the stop dialog) and what it runs for.
 */
public class ProcessEntry {

    public final Process process;
    public final String name;
    public final Target target;

    public ProcessEntry(Process process, String name, Target target) {
        this.process = process;
        this.name = name;
        this.target = target;
    }

    public Process getProcess() {
        return process;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getTag() {
        return name;
    }

    public Target getTarget() {
        return target;
    }

    /**
     * A build (Maven or Gradle) of the project at projectPath, or another run; done is set once the
     * process has ended.
     */
    public static class Target {
        public final boolean isBuild;
        public final String projectPath;
        public volatile boolean done;

        public Target(boolean isBuild, String projectPath) {
            this.isBuild = isBuild;
            this.projectPath = projectPath;
        }
    }
}
