/*
 * Clones a Git repository with JGit from positional arguments, printing progress on stdout and
 * error lines on stderr, each prefixed with args[0]. A background thread reads stdin, and an
 * "exit" line sets a shared volatile flag that the progress monitor's isCancelled returns to JGit.
 * The process exits with 0 on success or 54 on any Throwable.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ProgressMonitor;

public class Main {

	private static volatile boolean isAlive = true;
	
	/**
	 * Volatile because the stdin thread writes it while JGit's thread reads it.
	 */
	private static volatile boolean isCancelled = false;
	
	public static void main(String[] args) {
		// Watches stdin for an "exit" line to cancel the running clone
		new Thread(() -> {
			var bufferedReader = new BufferedReader(new InputStreamReader(System.in));
			while(isAlive) {
				try {
					var line = bufferedReader.readLine();
					// readLine returns null at end of stream, so the loop keeps polling until
					// isAlive is cleared.
					if (line != null) {
						if (line.equals("exit")) {
							isAlive = false;
							isCancelled = true;
						}
					}
					Thread.sleep(10);
				} catch (InterruptedException | IOException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
		var exitCode = 0;
		try {
			// Progress lines are "<id> <event> ...": 0 start, 1 task begin, 2 progress, 3 task end
			Git.cloneRepository().setURI(args[1]).setProgressMonitor(new ProgressMonitor() {

				// Running total for the current task, since update receives increments: updates of
				// 5 then 3 print 5 then 8.
				int update = 0;
				
				@Override
			    public void start(int totalTasks) {
					System.out.println(args[0] + " 0 " + totalTasks);
			    }

			    @Override
			    public void beginTask(String title, int totalWork) {
			    	update = 0;
			    	System.out.println(args[0] + " 1 " + totalWork + " " + title);
			    }

			    @Override
			    public void update(int completed) {
			    	update += completed;
			    	System.out.println(args[0] + " 2 " + update);
			    }

			    @Override
			    public void endTask() {
			    	System.out.println(args[0] + " 3");
			    }

			    @Override
			    public boolean isCancelled() {
			        return isCancelled;
			    }
			}).setDirectory(new File(args[2])).setNoCheckout(Boolean.parseBoolean(args[3])).setCloneAllBranches(Boolean.parseBoolean(args[4]))
			.setBare(Boolean.parseBoolean(args[5])).setMirror(Boolean.parseBoolean(args[6])).call();
		}catch(Throwable e) {
			// Splitting lets every message line carry the args[0] prefix.
			var split = (e.getMessage() != null ? e.getMessage() : e.toString()).split("\n");
			for (var s : split) {
				System.err.println(args[0] + " " + s);
			}
			exitCode = 54;
		}
		isAlive = false;
		// Needed because the non-daemon stdin thread may stay blocked in readLine and keep the JVM
		// alive.
		System.exit(exitCode);
	}
}
