package scan;

import app.jdt.JdtManager;
import app.ui.SizedRunnable;

import com.zennotor.igneous.BaseActivity;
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
        JdtManager jdt = JdtManager.getInstance();
        if (jdt.isRunning() && project.getPath().equals(jdt.projectName)) {
            jdt.notifyStartedAsync(project.getPath());
        } else if (!jdt.isBusy() || !project.getPath().equals(jdt.projectName)) {
            // The language server starts with the project's first scan, and again for another project.
            jdt.restart(project, BaseActivity.appContext);
        }
        ProjectBuilder.getInstance().postTaskMessage(this, 1);
    }

    @Override
    public int size() {
        return size;
    }
}
