/*
 * Runs one JDT session for the app: start opens a PelraNor session and, on a new thread, launches
 * the external JDT process and waits for it to exit. Editor events become RequestSender calls;
 * those sent through queueRunnable wait in pendingTasks, keyed by project path, until isRunning
 * turns true, when the session's ready callback replays them and reopens every file in
 * pendingFiles. Plain send methods such as notifyRange drop the event instead. When the process
 * exits, runJdt lowers the stored heap limit after an out-of-memory exit and stops the session.
 * The queues are guarded by this instance's monitor, listeners by its own.
 */
package app.jdt;

import android.content.Context;
import android.content.SharedPreferences;

import logging.Logger;
import app.process.ProcessFactory;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;

import app.pelranor.PelraNor;
import app.pelranor.RequestSender;
import app.pelranor.ResponseHandler;

import didchange.TextDocumentContentChangeEvent;
import zallevia.ResponseMethod;
import settings.Prefs;

import app.support.MemoryUtils;
import app.support.StringResources;

import com.zennotor.igneous.R;
import com.zennotor.igneous.jdt.model.Range;
import com.zennotor.igneous.jdt.response.ResultResponseKind;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JdtManager {

	/**
	 * Eagerly created singleton; the private constructor keeps it the only instance.
	 */
	public static final JdtManager instance = new JdtManager();

	public PelraNor session;
	public RequestSender listener;
	/**
	 * Tasks deferred while the session is not up, in arrival order, per project path.
	 */
	public final Map<String, List<Runnable>> pendingTasks = new HashMap<String, List<Runnable>>();
	/**
	 * Files that get an open notice each time the session comes up; clearPending keeps them while
	 * dropping the tasks.
	 */
	public final Map<String, Set<String>> pendingFiles = new HashMap<String, Set<String>>();
	public final Set<ResponseHandler> listeners = new HashSet<ResponseHandler>();
	public Process process;
	/**
	 * Heap limit in MB read from or written to app preferences; 0 means none is stored.
	 */
	public static int ramMax;
	public volatile boolean outOfMemory;
	/**
	 * False from the start of runJdt until it has handled the process exit; stop waits on it when
	 * called with run false.
	 */
	public volatile boolean ready = true;
	/**
	 * Set while stop runs, so a second stop call returns at once.
	 */
	public volatile boolean stopping;

	/**
	 * Path of the project last started; used as the key whenever a caller passes a null project
	 * path.
	 */
	public String projectName;

	private JdtManager() {
	}

	public static JdtManager getInstance() {
		return instance;
	}

	/**
	 * Called by the session once it is up. Runs the project's queued tasks, then sends an open
	 * notice with cursor 0 for each pending file, passing add false so the file set is not added
	 * to, and finally drops the task list while keeping the files.
	 */
	private void flushPending(final Project project) {
		synchronized (this) {
			List<Runnable> list = pendingTasks.get(project.getPath());
			if (list != null) {
				for (Runnable runnable : list) {
					runnable.run();
				}
			}
			Set<String> set = pendingFiles.get(project.getPath());
			if (set != null) {
				for (String path : set) {
					scheduleTask(path, projectName, 0, false);
				}
			}
			clearPending(project);
		}
	}

	/**
	 * Fans each session result out to every handler while holding the listeners monitor, which
	 * addListener and removeListener also take.
	 */
	private void notifyResult(final ResponseMethod response, final ResultResponseKind responseKind) {
		synchronized (listeners) {
			for (final ResponseHandler handler : listeners) {
				handler.onResult(response, responseKind);
			}
		}
	}

	/**
	 * Blocks its thread for the life of the JDT process. The heap comes from the manual
	 * preference, default 300 MB, unless auto sizing is on, where a stored ramMax wins over the
	 * memory tiers.
	 */
	private void runJdt(Context context, String[] args, Project project) {
		ready = false;
		int jdtRam;
		ramMax = Prefs.getAppPreferences().getInt(context.getString(R.string.pref_ram_max), 0);
		SharedPreferences autoPrefs = Prefs.getDefaultPreferences(context);
		if (!autoPrefs.getBoolean(context.getString(R.string.pref_jdt_ram_auto), false)) {
			jdtRam = Prefs.getDefaultPreferences(context).getInt(context.getString(R.string.pref_jdt_ram), 300);
		} else {
			if (ramMax != 0) {
				jdtRam = ramMax;
			} else {
				// heap size follows the device's total memory
				double gigs = MemoryUtils.getTotalMemoryGb(context);
				// Tiers by total device memory: 4.5 GB fails the first two tests and gets 768 MB;
				// 8 GB or more gets 2560 MB.
				if (gigs < 3.0) {
					jdtRam = 300;
				} else if (gigs < 4.0) {
					jdtRam = 512;
				} else if (gigs < 5.0) {
					jdtRam = 768;
				} else if (gigs < 6.0) {
					jdtRam = 1024;
				} else if (gigs < 7.0) {
					jdtRam = 1536;
				} else if (gigs < 8.0) {
					jdtRam = 2048;
				} else {
					jdtRam = 2560;
				}
			}
		}
		Logger.getInstance().log("jdt_ram_" + jdtRam + "_" + ramMax);
		// Needs at least 21 entries in args; entry 1 gets 1045 appended, entry 8 the heap size
		// such as 768m, and entries 10, 12 and 14 are prefixed with the files directory.
		Process process = ProcessFactory.exec(new String[]{
				args[0],
				args[1] + "1045",
				args[2],
				args[3],
				args[4],
				args[5],
				args[6],
				args[7],
				args[8] + jdtRam + "m",
				args[9],
				LocalizedStrings.filesDir + args[10],
				args[11],
				LocalizedStrings.filesDir + args[12],
				args[13],
				LocalizedStrings.filesDir + args[14],
				args[15],
				args[16],
				args[17],
				args[18],
				args[19],
				args[20]
		});
		this.process = process;
		// Waiting, output handling and the stop below all need a created process.
		if (process != null) {
			int threadId = ProcessFactory.getPid(process.toString());
			DebugLog.logInfo("JDT", "PID=" + threadId);
			// Runs the JDT process at default priority, using the id parsed from its toString.
			android.os.Process.setThreadPriority(threadId, android.os.Process.THREAD_PRIORITY_DEFAULT);
			// Stays Integer.MAX_VALUE if waitFor is interrupted, so that case counts as a nonzero
			// exit.
			int exitValue = Integer.MAX_VALUE;
			// Array slots let the reader lambda hand back stdout and stderr text; both start
			// empty.
			final String[] streams = {"", ""};
			// stderr is drained on its own thread while this thread drains stdout, so neither pipe
			// can fill up and stall the process.
			Thread errReader = new Thread(() -> {
				try {
					streams[1] = FileUtils.readText(process.getErrorStream());
				} catch (Exception ignored) {
				}
			});
			errReader.start();
			try {
				// Output is read while the process runs; stderr is still read if reading stdout
				// fails.
				streams[0] = FileUtils.readText(process.getInputStream());
			} catch (Exception ignored) {
			}
			try {
				exitValue = this.process.waitFor();
				// Joining makes sure streams[1] holds all of stderr before it is logged.
				errReader.join();
			} catch (InterruptedException ignored) {
			}
			try {
				Logger.getInstance().log("jdt_exit_" + exitValue);
				String out = streams[0];
				String err = streams[1];
				// on a heap overflow the next start gets a smaller heap
				if (exitValue != 0 && out.contains(context.getString(R.string.misc_jvm_out_of_memory)) && jdtRam > 300) {
					// Lowers the stored cap by 300 MB but not below 300: 768 becomes 468, 512
					// becomes 300. Only auto sizing reads it back as the heap on the next start.
					ramMax = Math.max(300, jdtRam - 300);
					// commit writes synchronously, so the new cap is stored before the session is
					// stopped.
					Prefs.getAppPreferences().edit().putInt(context.getString(R.string.pref_ram_max), ramMax).commit();
					Logger.getInstance().log("jdt_decrement_" + jdtRam);
					DebugLog.logError("JDT", "Decrementing\t" + jdtRam + "\t" + ramMax);
					outOfMemory = true;
				} else {
					outOfMemory = false;
					if (exitValue != 0) {
						// Other failed exits are reported with stdout and stderr joined.
						Logger.getInstance().recordException(new Exception(out + "\n" + err));
					}
				}
				DebugLog.logError("JDT", "EXIT: " + exitValue + "\t" + out + "\n" + err);
			} catch (Exception e) {
				// Any failure while inspecting the output counts as no out-of-memory.
				outOfMemory = false;
			}
			// Drops tasks queued for this project while pending files stay, stops with run true so
			// stop waits only on the process and not on ready, then marks the manager ready for
			// another start.
			clearPending(project);
			stop(true, outOfMemory);
			ready = true;
		}
	}

	/**
	 * Sends the open notice even with a null project path; that case is only recorded as an
	 * exception.
	 */
	private void notifyFile(String projectPath, String path, int cursor) {
		if (projectPath == null) {
			Logger.getInstance().recordException(new RuntimeException());
		}
		// Works on a local copy so the null check and the call see the same sender; the other send
		// methods do the same.
		final RequestSender listener = this.listener;
		if (listener != null) {
			listener.sendDidOpen(path, cursor);
		}
	}

	private void removeListener(ResponseHandler handler) {
		synchronized (listeners) {
			listeners.remove(handler);
		}
	}

	private void notifyCompleted(String path) {
		final RequestSender listener = this.listener;
		if (listener != null) {
			listener.sendDidSave(path);
		}
	}

	private void notifyInfo(String path) {
		final RequestSender listener = this.listener;
		if (listener != null) {
			// The close notice puts jdtFileAbsolute before the path; open and save send the path
			// unchanged.
			listener.sendDidClose(StringResources.jdtFileAbsolute + path);
		}
	}

	/**
	 * Wraps the edit in a single change event; seq is passed through as given.
	 */
	private void notifyProblems(String path, int seq, Range range, Integer value, String content) {
		final RequestSender listener = this.listener;
		if (listener != null) {
			listener.sendDidChange(path, seq, Collections.singletonList(new TextDocumentContentChangeEvent(range, value, content)));
		}
	}

	private void notifyStarted(String path) {
		final RequestSender listener = this.listener;
		if (listener != null) {
			listener.sendWorkspaceChange(path);
		}
	}

	/**
	 * Records the file as pending, so it is reopened each time the session comes up, then sends or
	 * queues its open notice.
	 */
	public synchronized void scheduleFile(final String path, final String projectPath, final int cursor) {
		scheduleTask(path, projectPath, cursor, true);
	}

	public synchronized void scheduleTask(final String path, final String projectPath, final int cursor, final boolean add) {
		if (add) {
			// A null project path files the entry under the current project name.
			addPendingFile(projectPath == null ? projectName : projectPath, path);
		}
		queueRunnable(() -> notifyFile(projectPath, path, cursor), projectPath);
	}

	/**
	 * Sent only when the session is up; otherwise the request is dropped, not queued. notifyRange,
	 * notifyDone and notifyCounts behave the same way.
	 */
	public synchronized void notifyProgress(final String path, final int start, final int end) {
		if (isRunning()) {
			final RequestSender listener = this.listener;
			if (listener != null) {
				listener.sendReferences(path, start, end);
			}
		}
	}

	/**
	 * Removal runs on a new thread, which waits on the listeners monitor until any notifyResult
	 * loop ends, so a handler may call this from onResult without the set changing under that
	 * loop.
	 */
	public void removeListenerAsync(final ResponseHandler handler) {
		new Thread(() -> removeListener(handler)).start();
	}

	public final synchronized void removePendingFile(String projectPath, String path) {
		final Set<String> set = pendingFiles.get(projectPath);
		if (set != null) {
			set.remove(path);
		}
	}

	/**
	 * Keeps pendingFiles, so those files are reopened on the next start; clearPendingFor with true
	 * drops them too.
	 */
	public synchronized void clearPending(Project project) {
		clearPendingFor(project, false);
	}

	public synchronized void clearPendingFor(Project project, boolean clearFiles) {
		pendingTasks.remove(project.getPath());
		if (clearFiles) {
			pendingFiles.remove(project.getPath());
		}
	}

	public synchronized void notifyRange(final String path, final int start, final int end, final String content) {
		if (isRunning()) {
			final RequestSender listener = this.listener;
			if (listener != null) {
				listener.sendRename(path, start, end, content);
			}
		}
	}

	/**
	 * Uses the current project name as the queue key.
	 */
	public final synchronized void runOrQueue(final Runnable task) {
		queueRunnable(task, projectName);
	}

	// runs the task now if the session is up, otherwise keeps it for the project
	public final synchronized void queueRunnable(final Runnable task, String projectPath) {
		if (isRunning()) {
			// The task runs on the caller's thread while this monitor is held.
			task.run();
		} else {
			// A null path falls back to projectName; tasks under one key keep their order.
			if (projectPath == null) {
				projectPath = projectName;
			}
			List<Runnable> list = pendingTasks.get(projectPath);
			if (list == null) {
				list = new ArrayList<Runnable>();
			}
			list.add(task);
			pendingTasks.put(projectPath, list);
		}
	}

	public synchronized void notifyCompletedAsync(String path) {
		runOrQueue(() -> notifyCompleted(path));
	}

	public void addListener(ResponseHandler handler) {
		synchronized (listeners) {
			listeners.add(handler);
		}
	}

	/**
	 * Duplicate paths collapse, since the set keeps one entry per path.
	 */
	public final synchronized void addPendingFile(String projectPath, String path) {
		Set<String> set = pendingFiles.get(projectPath);
		if (set == null) {
			set = new HashSet<String>();
		}
		set.add(path);
		pendingFiles.put(projectPath, set);
	}

	/**
	 * Takes the file off the pending set, so later startups stop reopening it, and sends or queues
	 * a close notice.
	 */
	public synchronized void notifyFileChanged(String path, String projectPath) {
		removePendingFile(projectPath == null ? projectName : projectPath, path);
		queueRunnable(() -> notifyInfo(path), projectPath);
	}

	public synchronized void notifyProblemsAsync(String path, int seq, String content, Range range, Integer value) {
		runOrQueue(() -> notifyProblems(path, seq, range, value, content));
	}

	public synchronized void notifyStartedAsync(String path) {
		runOrQueue(() -> notifyStarted(path));
	}

	public synchronized void notifyDone(String path) {
		if (isRunning()) {
			final RequestSender listener = this.listener;
			if (listener != null) {
				listener.sendSymbolRequest(path);
			}
		}
	}

	/**
	 * Does nothing while another stop is in progress. With run false it also waits until runJdt
	 * has finished; with run true, as from runJdt itself, it waits only on the process.
	 */
	public void stop(boolean run, boolean memoryError) {
		try {
			if (!stopping) {
				stopping = true;
				synchronized (this) {
					if (session != null) {
						session.shutdown();
					}
				}
				if (this.process != null) {
					// wait up to 100 rounds for the process to end
					int count = 0;
					// && binds tighter than ||; at most 100 sleeps of 100 ms, about ten seconds,
					// before the loop gives up.
					while (!run && !ready || ProcessService.isAlive(this.process)) {
						if (count++ >= 100) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ignored) {
						}
					}
				}
				synchronized (this) {
					if (process != null && ProcessService.isAlive(this.process)) {
						Logger.getInstance().log("jdt_kill_" + run);
						// A process still alive after the wait is destroyed.
						ProcessService.destroyProcess(process);
					}
					session = null;
					process = null;
					stopping = false;
					// Records the caller's out-of-memory result; restart passes false and so
					// clears it.
					outOfMemory = memoryError;
				}
			}
		} catch (Exception ex) {
			SafeRunner.reportError(ex);
		}
	}

	public synchronized void notifyCounts(final String path, final int line, final int character, final int endCharacter) {
		if (isRunning()) {
			final RequestSender listener = this.listener;
			if (listener != null) {
				listener.sendHover(path, line, character, endCharacter);
			}
		}
	}

	/**
	 * stop with run false waits for the previous runJdt to finish before the new start.
	 */
	public void restart(final Project project, final Context context) {
		stop(false, false);
		start(project, context);
	}

	/**
	 * Returns without waiting for the JDT process, which runJdt starts on a new thread. The
	 * session's first callback replays pending work for this project once it is up; the second
	 * forwards each result to the listeners.
	 */
	public synchronized void start(final Project project, final Context context) {
		StringResources.loadStrings(context.getResources());
		projectName = project.getPath();
		session = new PelraNor(project.getPath(), project.getPath());
		listener = session.getRequestSender();
		session.start(() -> flushPending(project), (response, kind) -> notifyResult(response, kind));
		final String[] args = context.getResources().getStringArray(R.array.args_jdt);
		new Thread(() -> runJdt(context, args, project)).start();
	}

	/**
	 * True only once a session exists and reports isFinished; this decides between sending and
	 * queueing.
	 */
	public boolean isRunning() {
		final PelraNor session = this.session;
		return session != null && session.isFinished();
	}

	/**
	 * Unlike isRunning, reports the session's own isRunning state.
	 */
	public boolean isBusy() {
		final PelraNor session = this.session;
		return session != null && session.isRunning();
	}

	public boolean wasOutOfMemory() {
		return outOfMemory;
	}
}
