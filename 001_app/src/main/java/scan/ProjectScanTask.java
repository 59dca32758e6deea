package scan;

import app.jdt.JdtManager;
import app.ui.SizedRunnable;

import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.project.Project;

/**
 * Has the language server scan the project again: its workspace folder is removed and added back.
 */
public class ProjectScanTask implements SizedRunnable<Void> {
    public final Project project;
    public final int size;

    public ProjectScanTask(Project project, int size) {
        this.project = project;
        this.size = size;
    }

    @Override
    public void run() {
        if (JdtManager.getInstance().isRunning()) {
            JdtManager.getInstance().notifyStartedAsync(project.getPath());
        }
        ProjectBuilder.getInstance().postTaskMessage(this, 1);
    }

    @Override
    public int size() {
        return size;
    }
}
