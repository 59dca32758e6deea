package support;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import launcher.CompilerLauncher;

import viewmodels.StatusViewModel;

/**
 * Clones a repository through the git helper (002_main's main.Main) in a child VM, on the
 * caller's thread. The helper prints "<package> <event> ..." lines: 1 begins a task (its size
 * and title), 2 reports the task's progress; these drive the StatusViewModel the progress dialog
 * observes. The dialog's cancel (the model's flag) sends "exit" to the helper.
 */
public class GitCloner {

    public static void cloneRepository(String url, String directory, StatusViewModel model, MainActivity activity,
                                       boolean checkout, boolean allBranches, boolean bare, boolean mirror) throws Exception {
        Process process = CompilerLauncher.launchCompiler(url, directory, model, checkout, allBranches, bare, mirror);
        if (process == null) {
            throw new IOException("The git helper could not be started");
        }
        String prefix = BaseActivity.appContext.getPackageName() + " ";
        List<String> errors = new ArrayList<>();
        Thread errorReader = new Thread(() -> readErrors(process, prefix, errors));
        errorReader.start();
        Thread canceller = new Thread(() -> cancelWhenFlagged(process, model));
        canceller.start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(prefix)) continue;
                String[] parts = line.substring(prefix.length()).split(" ", 3);
                if (parts[0].equals("1") && parts.length > 1) {
                    model.getLabel().postValue(parts.length > 2 ? parts[2] : "");
                    model.getCount().postValue(Integer.parseInt(parts[1]));
                    model.getTotal().postValue(0);
                } else if (parts[0].equals("2") && parts.length > 1) {
                    model.getTotal().postValue(Integer.parseInt(parts[1]));
                }
            }
        }
        int exitCode = process.waitFor();
        canceller.interrupt();
        errorReader.join();
        if (exitCode != 0) {
            throw new Exception(errors.isEmpty() ? "git exited with code " + exitCode : String.join("\n", errors));
        }
    }

    private static void readErrors(Process process, String prefix, List<String> errors) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The helper marks its own error lines; the rest (SLF4J's notices) is not the clone's.
                if (line.startsWith(prefix)) errors.add(line.substring(prefix.length()));
            }
        } catch (IOException ignored) {
        }
    }

    private static void cancelWhenFlagged(Process process, StatusViewModel model) {
        try {
            while (process.isAlive()) {
                if (Boolean.TRUE.equals(model.getFlag().getValue())) {
                    OutputStream input = process.getOutputStream();
                    input.write("exit\n".getBytes());
                    input.flush();
                    return;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
