/*
 * Runs project builds on a fixed-size thread pool and reports their progress to a progress view
 * and to registered listeners. A build splits the project's library jars and module paths into
 * scan tasks, adds a JavacTask, and runs them all on the pool. Each task posts a message to a
 * main-looper Handler, which advances the progress bar and percentage and passes completed tasks
 * to a worker thread. That thread analyzes parsed trees; once the finished-task count reaches the
 * expected total, it either starts a follow-up build or posts the finish step that notifies
 * listeners and hides the view. The static entry points dereference sInstance, so replaceInstance
 * must create it and setCurrentProject must set the project before a build runs.
 */
package com.zennotor.igneous.builder;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import app.io.ViewAnimations;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.exception.ProjectBuildFailedException;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectInfo;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.project.StructuredProject;
import com.zennotor.igneous.project.visitor.AutoCompleteTreeVisitor;
import com.sun.tools.javac.tree.JCTree;

import com.sun.source.tree.CompilationUnitTree;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import logging.Logger;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;
import app.ui.SizedRunnable;

import settings.Prefs;

import classmodel.ClassInfo;
import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.TaskRunner;

import app.classgraph.ClassGraphBuilder;

import scan.JarScanTask;
import scan.ProjectScanTask;
import scan.ScanTask;
import scan.SourceScanTask;

/**
 * Listens for preference changes so that edits to the CPU count and thread priority settings reach
 * the pool it owns.
 */
public class ProjectBuilder implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Listeners clients should use to receive build notifications.
	 */
	public interface BuildListener {
		/**
		 * Called by registerListener during a running build with processedItems and lastPercent,
		 * and at build start with zeros.
		 */
		void onProgress(Project mProject, int progress, int percent);

		/**
		 * Receives null when no ProjectManager has been set.
		 */
		void onFinished(Project mProject);

		/**
		 * Delivered on the main thread after each completed task, through notifyProgressUpdate.
		 */
		void onUpdate(Project mProject, int progress, int percent);
	}

	public static final String TAG = ProjectBuilder.class.getSimpleName();
	/**
	 * Core and maximum size both equal cpuThreads and the queue is unbounded, so at most
	 * cpuThreads tasks run at once and the rest wait in FIFO order.
	 */
	public final ThreadPoolExecutor executor;
	public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
	/**
	 * Guards the reset of finishedTasks and the last-task check, so only one worker thread takes
	 * the completion path.
	 */
	public static final Object LOCK = new Object();
	public boolean isBuilding;
	public Handler messageHandler;
	public boolean buildRequested;
	public Handler mainHandler;
	/**
	 * Field initializers run before the constructor body, so the pool is sized from this value; it
	 * defaults to the number of available processors.
	 */
	public int cpuThreads = Prefs.get().getInt(BaseActivity.appContext.getString(R.string.pref_cpu), Runtime.getRuntime().availableProcessors());
	/**
	 * Shared with every JarScanTask and SourceScanTask of a build, cleared when library loading
	 * starts, and read by ClassGraphBuilder.collectTypes when the last task completes.
	 */
	public final Map<String, ClassInfo> sourceEntries;
	public final Map<String, ClassInfo> libraryEntries;
	/**
	 * Sum of the build's work items: project file count, plus the project scan size, plus every
	 * jar entry and module path; it is the progress bar's maximum.
	 */
	public int totalItems;
	public int processedItems;
	/**
	 * Whole percent last shown; within a build it only rises.
	 */
	public int lastPercent;
	public WeakReference<View> viewRef;
	public WeakReference<ProgressBar> progressBarRef;
	public double loadAverage;
	/**
	 * Number of completed tasks, offset at build start so that it equals progressTotal exactly
	 * when every task, including the JavacTask, has finished.
	 */
	public int finishedTasks;
	private boolean completionHandled;
	public static long buildStartNanos;
	/**
	 * Number of equal groups each jar or module list is split into: cpuThreads * 4 for incremental
	 * builds and 1 otherwise.
	 */
	public int partitionCount;
	/**
	 * Copy of partitionCount taken in the constructor, where it is still 0; partitionCount and
	 * extraProgress are reset to this value when a build ends.
	 */
	public int initialPartitions;
	public WeakReference<TextView> percentageRef;
	public WeakReference<TextView> titleRef;
	public final ArrayList<BuildListener> listeners = new ArrayList<>();
	public boolean rebuildRequested;
	public ProjectManager mCurrentProject;
	/**
	 * Expected final value of finishedTasks: one per scan partition plus extraProgress.
	 */
	public int progressTotal;
	/**
	 * Set when a non-incremental run is scheduled; cleared when the run is skipped because a build
	 * is active or when it fails.
	 */
	public static boolean buildDeferred;
	public boolean progressHidden;
	/**
	 * 1 when a ProjectScanTask was added, so that task is counted in progressTotal.
	 */
	public int extraProgress;
	/**
	 * Set by queueBuild when a request arrives during a build, or by tree analysis; when the build
	 * ends it triggers a follow-up build using fullRebuild and forceRebuild.
	 */
	public boolean wasBuilding;
	public boolean fullRebuild;
	public boolean forceRebuild;
	public static ProjectBuilder sInstance;
	/**
	 * Cleared at each build start; unreadable jars add their IOException here.
	 */
	public final ArrayList<Exception> errors;

	/**
	 * Registers for preference changes, creates the pool and handlers, and keeps only weak
	 * references to the progress views so the builder does not keep the view hierarchy alive.
	 */
	public ProjectBuilder(View view) {
		Prefs.get().registerOnSharedPreferenceChangeListener(this);
		LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
		this.executor = new ThreadPoolExecutor(cpuThreads, cpuThreads, 1L, KEEP_ALIVE_UNIT, taskQueue, ProjectBuilder::newBuildThread);
		initHandlers();
		sourceEntries = new HashMap<>();
		libraryEntries = new HashMap<>();
		errors = new ArrayList<>();
		viewRef = new WeakReference<>(view);
		progressBarRef = new WeakReference<>((ProgressBar) view.findViewById(R.id.main_progress_bar));
		percentageRef = new WeakReference<>((TextView) view.findViewById(R.id.main_progress_percentage));
		titleRef = new WeakReference<>((TextView) view.findViewById(R.id.main_progress_title));
		initialPartitions = partitionCount;
	}

	public boolean isReady() {
		return !isBuilding;
	}

	/**
	 * Only the codes 0 (failed), 1 (completed) and 2 (one step) are forwarded; any other code is
	 * dropped. The task may be null for a failure.
	 */
	public void postTaskMessage(SizedRunnable task, int taskType) {
		switch (taskType) {
			case 0:
			case 1:
			case 2:
				Message message = messageHandler.obtainMessage(taskType, task);
				message.sendToTarget();
				break;
		}
	}

	/**
	 * Both handlers use the main looper, so handleMessage and finishBuild run on the UI thread and
	 * may touch views. Calling this again replaces both handlers; messages already sent keep the
	 * handler they were sent to.
	 */
	public final void initHandlers() {
		mainHandler = new Handler(Looper.getMainLooper());
		messageHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message message) {
				SizedRunnable task = (SizedRunnable) message.obj;
				// 0: task failed, 1: task completed, 2: single progress step
				switch (message.what) {
					case 0:
						DebugLog.logInfo(TAG, "Task Failed");
						// A failure resets the partition bookkeeping and finishes at once, without
						// waiting for tasks still running.
						partitionCount = extraProgress = initialPartitions;
						isBuilding = false;
						finishBuild();
						break;
					case 1:
						// Adds the items the task covered. The percentage text changes only when
						// it rises: for example, 37 of 120 items gives 30.8, which is shown as 30.
						if (progressBarRef.get() != null)
							progressBarRef.get().setProgress(processedItems += task.size());
						if (percentageRef.get() != null) {
							float currentPercent = ((float) processedItems / totalItems) * 100;
							if (currentPercent > lastPercent) {
								percentageRef.get().setText((lastPercent = (int) ((float) processedItems / totalItems * 100)) + LocalizedStrings.percentage);
							}
						}

						// The pre-increment here counts the completed task. When the count reaches
						// partitionCount, the seconds since buildStartNanos are added to
						// loadAverage and logged.
						DebugLog.logInfo(TAG, "TASK Complete\t" + lastPercent + "\t" + processedItems + "\t" + totalItems + "\t" + (++finishedTasks == partitionCount ? "\nElapsed:\t" + (loadAverage += ((System.nanoTime() - buildStartNanos) / 1E09)) : ""));
						if (finishedTasks == partitionCount) {
							DebugLog.logInfo(TAG, "Average:\t" + (loadAverage / 1.0));
						}
						// Tree analysis and the completion check run on a new thread for each
						// completed task, keeping them off the UI thread.
						new Thread(() -> handleTaskComplete(task)).start();

						break;
					case 2:
						DebugLog.logInfo(TAG, "Task Update");
						progressBarRef.get().incrementProgressBy(1);

						// A single step adds one item and refreshes the percentage with the same
						// rising-only rule as a completed task.
						if ((processedItems += 1) / (float) totalItems * 100 > lastPercent) {
							percentageRef.get().setText(String.valueOf(lastPercent = (int) ((float) processedItems / totalItems * 100)) + LocalizedStrings.percentage);
						}
						break;
					default:
						super.handleMessage(message);
				}
			}

			// Notifies every listener under the listeners lock, then clears rebuildRequested. If
			// the progress view has been collected, it returns without hiding anything; otherwise
			// a visible view fades out frame by frame or is set GONE at once.
			public final void finishBuild() {
				DebugLog.logInfo(TAG, "Finish");
				synchronized (listeners) {
					for (BuildListener buildListener : listeners) {
						DebugLog.logInfo(TAG, "Finish Iterate");
						buildListener.onFinished(mCurrentProject == null ? null : mCurrentProject.getCurrentProject());
					}
				}
				rebuildRequested = false;
				View myProgressView = viewRef.get();
				if (myProgressView == null) {
					DebugLog.logInfo(TAG, "Finish View is null");
					return;
				}
				if (myProgressView.getVisibility() == View.VISIBLE) {
					if (Prefs.isAnimationEnabled()) {
						Animation fadeOutAnimation = new Animation() {
							@Override
							public void applyTransformation(float interpolatedTime, Transformation t) {
								ViewAnimations.fadeOut(myProgressView, interpolatedTime);
							}
						};
						DebugLog.logInfo(TAG, "Finish Animation");
						fadeOutAnimation.setDuration(myProgressView.getResources().getInteger(android.R.integer.config_shortAnimTime));
						myProgressView.startAnimation(fadeOutAnimation);
					} else {
						myProgressView.setVisibility(View.GONE);
					}
				}
			}

			// Posts a listener update first, then analyzes trees if the task was the JavacTask,
			// and finally decides whether this was the build's last task.
			private void handleTaskComplete(SizedRunnable task) {
				Logger.getInstance().record("project_builder_create_thread");
				mainHandler.post(ProjectBuilder.this::notifyProgressUpdate);
				if (task instanceof JavacTask) {
					DebugLog.logInfo(TAG, "Task Complete JavacTask " + JavacTask.parsedTrees.size());
					boolean rebuild = false;
					for (CompilationUnitTree tree : JavacTask.parsedTrees) {
						try {
							// Each parsed tree is analyzed against the project's source directory.
							// A Throwable from one tree is recorded, and the remaining trees are
							// still analyzed.
							if (new AutoCompleteTreeVisitor(FileUtils.absolutePathOf(((JCTree.JCCompilationUnit) tree).sourcefile.getName()),
									mCurrentProject.getCurrentProject().getSourceDirectory().getPath()).analyze((JCTree) tree)) {
								rebuild = true;
								DebugLog.logInfo(TAG, "Task Complete Rebuild");
							}
						} catch (Throwable t) {
							Logger.getInstance().recordError(t);
						}
					}
					// A rebuild is asked for only if some tree requested it and the visitor's
					// running flag was not already set. The flag then stores the result, so a set
					// flag blocks further requests until it is cleared.
					rebuild = rebuild && !AutoCompleteTreeVisitor.running;
					AutoCompleteTreeVisitor.running = rebuild;
					// A wasBuilding value recorded by queueBuild is kept; the visitor's result can
					// only set it.
					setWasBuilding(getInstance(), getWasBuilding(getInstance()) || rebuild);
					DebugLog.logInfo(TAG, "Task Complete Rebuild=" + rebuild);
					synchronized (getListeners(getInstance())) {
					}
				}
				DebugLog.logInfo(TAG, "Task Complete Compare " + finishedTasks + " " + partitionCount + " " + progressTotal + " " + wasBuilding);
				boolean lastTask;
				synchronized (LOCK) {
					// completionHandled lets only one thread pass, even when several threads
					// observe the final count.
					lastTask = finishedTasks == progressTotal && !completionHandled;
					if (lastTask) completionHandled = true;
				}
				if (lastTask) {
					DebugLog.logInfo(TAG, "Task Enter");
					// collectTypes returning false forces a follow-up build with both rebuild
					// flags set.
					boolean valid = ClassGraphBuilder.collectTypes(getSourceEntries(ProjectBuilder.this));

					DebugLog.logInfo(TAG, "Task Enter 1");
					partitionCount = extraProgress = initialPartitions;
					isBuilding = false;
					// A follow-up build clears wasBuilding first and returns without finishBuild,
					// so listeners see no finish between the two builds. If starting it throws,
					// the finish step runs instead.
					if (wasBuilding || !valid) {
						try {
							wasBuilding = false;
							startIncrementalBuild(fullRebuild || !valid, forceRebuild || !valid, false);
							return;
						} catch (Exception ignored) {

						}
					}
					DebugLog.logInfo(TAG, "Task Enter 2");
					mainHandler.post(this::finishBuild);
				}
			}

		};
	}

	/**
	 * Runs on the main thread through mainHandler and reports processedItems and lastPercent to
	 * every listener.
	 */
	private void notifyProgressUpdate() {
		synchronized (getListeners(this)) {
			for (BuildListener buildListener : (ArrayList<BuildListener>) getListeners(this)) {
				buildListener.onUpdate(getCurrentProject(this) == null ? null : getCurrentProject(this).getCurrentProject(), getProcessedItems(this), getLastPercent(this));
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(BaseActivity.appContext.getString(R.string.pref_cpu))) {
			cpuThreads = sharedPreferences.getInt(BaseActivity.appContext.getString(R.string.pref_cpu), Runtime.getRuntime().availableProcessors());
			executor.setCorePoolSize(cpuThreads);
			executor.setMaximumPoolSize(cpuThreads);
		}
		if (key.equals(BaseActivity.appContext.getString(R.string.pref_thread_priority))) {
			executor.setThreadFactory((Runnable task) -> newPriorityThread(sharedPreferences, key, task));
		}
	}

	public boolean isRebuildRequested() {
		return rebuildRequested;
	}

	/**
	 * Points the weak references at a new view hierarchy and restores the progress max, position
	 * and percent. Unless progress is hidden, it fades the view out when idle or fades it in
	 * during a build.
	 */
	public final void rebindView(View view) {
		viewRef = new WeakReference<>(view);
		progressBarRef = new WeakReference<>((ProgressBar) view.findViewById(R.id.main_progress_bar));
		percentageRef = new WeakReference<>((TextView) view.findViewById(R.id.main_progress_percentage));
		titleRef = new WeakReference<>((TextView) view.findViewById(R.id.main_progress_title));
		progressBarRef.get().setMax(sInstance.totalItems);
		progressBarRef.get().setProgress(processedItems);
		percentageRef.get().setText(lastPercent + LocalizedStrings.percentage);
		DebugLog.logInfo("YY2", progressHidden + "\t" + isBuilding);
		if (!progressHidden) {
			if (!isBuilding) {
				if (Prefs.isAnimationEnabled()) {
					Animation fadeOutAnimation = new Animation() {
						@Override
						public void applyTransformation(float interpolatedTime, Transformation t) {
							ViewAnimations.fadeOut((View) getViewRef(ProjectBuilder.this).get(), interpolatedTime);
						}
					};
					fadeOutAnimation.setDuration(viewRef.get().getResources().getInteger(android.R.integer.config_mediumAnimTime));
					viewRef.get().startAnimation(fadeOutAnimation);
				} else {
					viewRef.get().setVisibility(View.GONE);
				}
			} else if (Prefs.isAnimationEnabled()) {
				Animation fadeInAnimation = new Animation() {
					@Override
					public void applyTransformation(float interpolatedTime, Transformation t) {
						((View) getViewRef(ProjectBuilder.this).get()).setAlpha(interpolatedTime);
					}
				};
				fadeInAnimation.setDuration(viewRef.get().getResources().getInteger(android.R.integer.config_mediumAnimTime));
				viewRef.get().setVisibility(View.VISIBLE);
				viewRef.get().startAnimation(fadeInAnimation);
			} else {
				viewRef.get().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Registers a listener and immediately reports the current build state to it.
	 */
	public static void registerListener(BuildListener listener) {
		if (sInstance == null) {
			return;
		}
		synchronized (sInstance.listeners) {
			sInstance.listeners.add(listener);
			if (listener != null) {
				if (!sInstance.isBuilding) {
					listener.onFinished(sInstance.mCurrentProject != null ? sInstance.mCurrentProject.getCurrentProject() : null);
				} else {
					listener.onProgress(sInstance.mCurrentProject != null ? sInstance.mCurrentProject.getCurrentProject() : null, sInstance.processedItems, sInstance.lastPercent);
				}
			}
		}
	}

	/**
	 * Setting buildRequested first lets addProjectScanTask include a project scan. The request is
	 * dropped while exploring; otherwise it becomes an incremental build with progress shown.
	 */
	public static void requestBuild() {
		sInstance.buildRequested = true;
		if (!ExploreCoordinator.isExploring())
			scheduleBuild(true, true, true);
	}

	/**
	 * Schedules a project build on a background task.
	 */
	public static void scheduleBuild(boolean incremental, boolean canExit, boolean deferring) {
		scheduleBuildTask(incremental, canExit, false, deferring);
	}

	/**
	 * Arguments reach runBuildSafely in a different order: treeBuild is passed second.
	 */
	public static void scheduleBuildTask(boolean incremental, boolean canExit, boolean treeBuild, final boolean deferral) {
		TaskRunner.submit(() -> runBuildSafely(incremental, treeBuild, canExit, deferral), ProjectBuilder.class);
	}

	/**
	 * Any Throwable posts a failure message with a null task, which finishes the build and resets
	 * its counters, and then shows a snackbar. Returns null only to satisfy TaskRunner.
	 */
	public static Object runBuildSafely(boolean incremental, boolean treeBuild, boolean canExit, boolean deferral) {
		DebugLog.logInfo(TAG, "build Scheduler");
		try {
			buildDeferred = !incremental;
			sInstance.buildRequested |= treeBuild;
			runBuild(incremental, canExit, treeBuild, deferral);
		} catch (Throwable t) {
			buildDeferred = false;
			sInstance.postTaskMessage(null, 0);
			SnackbarHelper.postSnackbar(new ProjectBuildFailedException().getMessage(), Snackbar.LENGTH_LONG);
		}
		return null;
	}

	/**
	 * Returns at once if a build is running; queueBuild has already recorded a follow-up request
	 * in that case. deferral decides whether the progress view is shown or hidden.
	 */
	public static void runBuild(boolean incremental, boolean canExit, boolean treeBuild, boolean deferral) throws ProjectBuildFailedException {
		if (sInstance.isBuilding) {
			buildDeferred = false;
			return;
		}
		if (sInstance.mCurrentProject.getCurrentProject().getSourceDirectory() == null) {
			throw new ProjectBuildFailedException(BaseActivity.appContext.getString(R.string.message_exception_source_directory));
		}
		boolean showProgress = deferral;
		if (showProgress) {
			if (sInstance.viewRef.get().getVisibility() == View.GONE) {
				View myProgressView = sInstance.viewRef.get();
				if (Prefs.isAnimationEnabled()) {
					Animation fadeInAnimation = new Animation() {
						@Override
						public void applyTransformation(float interpolatedTime, Transformation t) {
							myProgressView.setAlpha(interpolatedTime);
						}
					};
					fadeInAnimation.setDuration(myProgressView.getResources().getInteger(android.R.integer.config_mediumAnimTime));
					myProgressView.post(() -> showWithAnimation(myProgressView, fadeInAnimation));
				} else {
					myProgressView.post(() -> showView(myProgressView));
				}
			}
		} else {
			if (sInstance.viewRef.get().getVisibility() == View.VISIBLE) {
				sInstance.viewRef.get().post(() -> hideProgress());
			}
		}
		sInstance.errors.clear();
		sInstance.isBuilding = true;
		int fileCount = sInstance.mCurrentProject.getCurrentProject().getInfo().getCount(ProjectInfo.Type.FILE);
		sInstance.totalItems = fileCount;
		// Starting at -1 accounts for the JavacTask, which progressTotal does not count. Example:
		// an incremental build with no project scan, one jar of 100 entries and partitionCount 16
		// gives progressTotal 16 and tasks of 16 groups of 6, plus a remainder of 4 (finishedTasks
		// becomes -2), plus the JavacTask. That is 18 tasks, and -2 + 18 = 16.
		synchronized (LOCK) {
			sInstance.finishedTasks = -1;
			sInstance.completionHandled = false;
		}
		if (showProgress) {
			sInstance.progressBarRef.get().setProgress(0);
			sInstance.percentageRef.get().post(ProjectBuilder::showProgressTitle);
		}
		List<SizedRunnable<?>> loadTasks = new ArrayList<>();
		if (incremental) {
			addProjectScanTask(loadTasks, canExit, treeBuild, true, 500);
			addLibraryLoadTasks(loadTasks);
		} else {
			// The non-incremental path restarts the count at 0 with progressTotal 1 +
			// extraProgress. Its tasks are an optional project scan plus the JavacTask, so with a
			// project scan two completions reach progressTotal 2.
			sInstance.finishedTasks = sInstance.lastPercent = sInstance.processedItems = sInstance.extraProgress = 0;
			sInstance.progressTotal = 1;
			sInstance.partitionCount = 1;
			addProjectScanTask(loadTasks, canExit, treeBuild, false, fileCount * 3);
			sInstance.progressTotal += sInstance.extraProgress;
			sInstance.progressBarRef.get().setMax(sInstance.totalItems);
		}
		for (SizedRunnable<?> task : loadTasks) {
			sInstance.executor.execute(task);
		}
		// Cleared only after the tasks are queued, because addProjectScanTask reads it.
		sInstance.buildRequested = false;
		sInstance.mainHandler.post(ProjectBuilder::notifyStartOnUiThread);
		// Queued last, so the FIFO queue hands it out after every scan task. It receives
		// libraryEntries and the project file count.
		sInstance.executor.execute(new JavacTask<>(sInstance.libraryEntries, sInstance, JavacTask.Type.PARSE, fileCount, sInstance.mCurrentProject.getCurrentProject(), canExit));
	}

	/**
	 * A project scan is added only when a build was requested, canExit holds, the build is
	 * incremental or a tree build, the pref_jdt_installed flag is true, and the current project
	 * exists and is not a StructuredProject.
	 */
	public static void addProjectScanTask(List<SizedRunnable<?>> loadTasks, boolean canExit, boolean treeBuild, boolean incremental, int totalTasks) {
		if (sInstance.buildRequested && canExit && (incremental || treeBuild) && Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jdt_installed), false)) {
			if (sInstance.mCurrentProject != null && sInstance.mCurrentProject.getCurrentProject() != null && !(sInstance.mCurrentProject.getCurrentProject() instanceof StructuredProject)) {
				addProjectTask(loadTasks, totalTasks);
			}
		}
	}

	/**
	 * Setting extraProgress to 1 makes the caller count this task in progressTotal, and its size
	 * is added to totalItems and the bar maximum.
	 */
	public static void addProjectTask(List<SizedRunnable<?>> loadTasks, int partialTotal) {
		SizedRunnable<?> projectScanTask = new ProjectScanTask(sInstance.mCurrentProject.getCurrentProject(), partialTotal);
		sInstance.extraProgress = 1;
		sInstance.totalItems += projectScanTask.size();
		sInstance.progressBarRef.get().setMax(sInstance.totalItems);
		loadTasks.add(projectScanTask);
	}


	/**
	 * Resets the class graph and sourceEntries, then starts progressTotal from extraProgress. With
	 * 4 CPU threads, partitionCount is 16, and each library jar and the module list each add 16 to
	 * progressTotal.
	 */
	public static void addLibraryLoadTasks(List<SizedRunnable<?>> loadTasks) {
		try {
			ClassGraphBuilder.reset();
			sInstance.sourceEntries.clear();
			sInstance.progressTotal = sInstance.extraProgress;
			sInstance.rebuildRequested = true;
			sInstance.partitionCount = sInstance.cpuThreads * 4;
			DebugLog.logInfo(TAG, "Load Library " + sInstance.partitionCount + " " + sInstance.progressTotal);
			sInstance.lastPercent = sInstance.processedItems = 0;
			for (File jar : sInstance.mCurrentProject.getCurrentProject().getProperties().getLibrary()) {
				loadTasks.addAll(loadJarEntries(jar.getAbsolutePath()));
			}
			loadTasks.addAll(loadDirectoryEntries(sInstance.mCurrentProject.getCurrentProject().getProperties().getModules()));
		} catch (RuntimeException e) {
			throw e;
		}
	}

	/**
	 * Collects every path under the given module roots, then splits them like a jar. For example,
	 * 100 paths with 16 partitions gives 16 groups of 6 and one extra task holding the last 4.
	 */
	public static List<ScanTask> loadDirectoryEntries(String[] path) {
		List<ScanTask> tasks = new ArrayList<>();
		try {
			List<String> allPaths = new ArrayList<>();
			for (String p : path) {
				allPaths.addAll(FileUtils.listFilePaths(p));
				// Until setup has extracted the JDK modules, the running JDK's module of that name is read.
				if (!new File(p).exists()) allPaths.addAll(SourceScanTask.runtimeClasses(p));
			}
			int allTotal = allPaths.size();
			sInstance.progressTotal += sInstance.partitionCount;
			sInstance.totalItems += allTotal;
			sInstance.progressBarRef.get().setMax(sInstance.totalItems);
			int count;
			int index = 0;
			List<String> group;
			// With fewer paths than partitions, subTotal is 0, so every partition task is empty
			// and the extra task holds all paths.
			int subTotal = allTotal / sInstance.partitionCount;
			for (int i = 0; i < sInstance.partitionCount; ) {
				group = new ArrayList<>();
				for (count = 0; count < subTotal; count++) {
					group.add(allPaths.get(index++));
				}
				// On the last partition, leftover paths mean one extra task, so finishedTasks is
				// lowered by one to keep the final count equal to progressTotal.
				if (++i >= sInstance.partitionCount && index < allPaths.size()) {
					--sInstance.finishedTasks;
				}
				tasks.add(new SourceScanTask(sInstance.sourceEntries, group, sInstance));
			}
			group = new ArrayList<>();
			while (index < allPaths.size()) {
				group.add(allPaths.get(index++));
			}
			if (!group.isEmpty()) {
				tasks.add(new SourceScanTask(sInstance.sourceEntries, group, sInstance));
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		return tasks;
	}

	/**
	 * Resets the elapsed-time clock and loadAverage for each jar. An unreadable jar adds nothing
	 * to progressTotal or totalItems.
	 */
	public static List<ScanTask> loadJarEntries(String path) {
		DebugLog.logInfo(TAG, "Load Started " + path);
		ArrayList<ScanTask> baseTasks = new ArrayList<>();
		buildStartNanos = System.nanoTime();
		sInstance.loadAverage = 0;
		ZipFile jar;
		try {
			jar = new ZipFile(path);
		} catch (IOException e) {
			// An unreadable jar is recorded in errors and contributes no tasks.
			sInstance.errors.add(e);
			return new ArrayList<>();
		}
		int jTotal = jar.size();
		sInstance.progressTotal += sInstance.partitionCount;
		sInstance.progressBarRef.get().setMax(sInstance.totalItems += jTotal);
		Enumeration<? extends ZipEntry> allEntries = jar.entries();
		DebugLog.logInfo("QQQQ", "" + sInstance.partitionCount);
		int groupTotal = jTotal / sInstance.partitionCount;
		for (int i = 0; i < sInstance.partitionCount; ) {
			ArrayList<ZipEntry> group = new ArrayList<>();
			int count = 0;
			// hasMoreElements is checked before count++, so each group takes at most groupTotal
			// entries and stops early when the jar runs out.
			while (allEntries.hasMoreElements() && count++ < groupTotal) {
				group.add(allEntries.nextElement());
			}
			i++;
			if (i >= sInstance.partitionCount && allEntries.hasMoreElements()) {
				sInstance.finishedTasks--;
			}
			// The open ZipFile is shared by every task created for this jar.
			baseTasks.add(new JarScanTask(sInstance.sourceEntries, group, jar, sInstance));
		}

		ArrayList<ZipEntry> group = new ArrayList<>();
		while (allEntries.hasMoreElements()) {
			group.add(allEntries.nextElement());
		}
		if (!group.isEmpty()) {
			baseTasks.add(new JarScanTask(sInstance.sourceEntries, group, jar, sInstance));
		}
		return baseTasks;
	}

	/**
	 * Returns the live list; the callers here synchronize on it before iterating or changing it.
	 */
	public static ArrayList getListeners(ProjectBuilder project) {
		return project.listeners;
	}

	public static void notifyListenersStart() {
		for (BuildListener buildListener : sInstance.listeners) {
			buildListener.onProgress(sInstance.mCurrentProject.getCurrentProject(), 0, 0);
		}
	}

	/**
	 * Posted to the main thread by runBuild. It holds the listeners lock while SafeRunner runs the
	 * start notifications.
	 */
	public static void notifyStartOnUiThread() {
		synchronized (sInstance.listeners) {
			SafeRunner.runSafely(ProjectBuilder::notifyListenersStart);
		}
	}

	/**
	 * Threads whose runnable is a JavacTask get priority 5; all others use the thread-priority
	 * preference, which also defaults to 5.
	 */
	public static Thread newBuildThread(Runnable r) {
		Thread thread = new Thread(r);
		if (r instanceof JavacTask) {
			thread.setPriority(5);
		} else {
			thread.setPriority(Prefs.get().getInt(BaseActivity.appContext.getString(R.string.pref_thread_priority), 5));
		}
		return thread;
	}

	public static Thread newPriorityThread(SharedPreferences pref, String key, Runnable task) {
		Thread thread = new Thread(task);
		thread.setPriority(pref.getInt(key, 5));
		return thread;
	}

	/**
	 * Returns the live maps, with source entries at index 0 and library entries at index 1.
	 */
	public static Map<String, ClassInfo>[] getEntryMaps() {
		return new Map[]{sInstance.sourceEntries, sInstance.libraryEntries};
	}

	/**
	 * Builds a new set, so a name present in both maps appears once and later changes to the maps
	 * do not affect it.
	 */
	public static Set<String> getAllEntryKeys() {
		Set<String> keys = new HashSet<>(sInstance.sourceEntries.keySet());
		keys.addAll(sInstance.libraryEntries.keySet());
		return keys;
	}

	public static List<Exception> getErrors() {
		return sInstance.errors;
	}

	public static ProjectBuilder getInstance() {
		return sInstance;
	}

	/**
	 * Unlike getInstance, this throws instead of returning null when no builder has been created.
	 */
	public static ProjectBuilder requireInstance() throws InstantiationException {
		if (sInstance == null) {
			throw new InstantiationException(BaseActivity.appContext.getString(R.string.message_exception_not_initiated));
		}
		return sInstance;
	}


	public static Map getSourceEntries(ProjectBuilder project) {
		return project.sourceEntries;
	}

	public static Handler getMainHandler(ProjectBuilder project) {
		return project.mainHandler;
	}

	public static double getLoadAverage(ProjectBuilder project) {
		return project.loadAverage;
	}

	public static int getProgressTotal(ProjectBuilder project) {
		return project.progressTotal;
	}

	public static int getFinishedTasks(ProjectBuilder project) {
		return project.finishedTasks;
	}

	public static int getPartitionCount(ProjectBuilder project) {
		return project.partitionCount;
	}

	public static int setPartitionCount(ProjectBuilder project, int partitionCount) {
		return project.partitionCount = partitionCount;
	}

	public static boolean getWasBuilding(ProjectBuilder project) {
		return project.wasBuilding;
	}

	public static boolean getForceRebuild(ProjectBuilder project) {
		return project.forceRebuild;
	}

	public static boolean getFullRebuild(ProjectBuilder project) {
		return project.fullRebuild;
	}

	public static double addLoadTime(ProjectBuilder project, double time) {
		return project.loadAverage += time;
	}

	public static int getInitialPartitions(ProjectBuilder project) {
		return project.initialPartitions;
	}

	public static int getProcessedItems(ProjectBuilder project) {
		return project.processedItems;
	}

	public static void setProgressHidden(boolean progressHidden) {
		sInstance.progressHidden = progressHidden;
	}

	public static int advanceProcessed(ProjectBuilder project, int delta) {
		return project.processedItems += delta;
	}

	public static int setExtraProgress(ProjectBuilder project, int extraProgress) {
		return project.extraProgress = extraProgress;
	}

	public static boolean setBuilding(ProjectBuilder project, boolean building) {
		return project.isBuilding = building;
	}

	public static WeakReference getViewRef(ProjectBuilder project) {
		return project.viewRef;
	}

	public static WeakReference getProgressBarRef(ProjectBuilder project) {
		return project.progressBarRef;
	}

	public static WeakReference getPercentageRef(ProjectBuilder project) {
		return project.percentageRef;
	}

	public static boolean setRebuildRequested(ProjectBuilder project, boolean b) {
		return project.rebuildRequested = b;
	}

	public static ProjectManager getCurrentProject(ProjectBuilder project) {
		return project.mCurrentProject;
	}

	public static int getLastPercent(ProjectBuilder project) {
		return project.lastPercent;
	}

	public static int setLastPercent(ProjectBuilder project, int i) {
		return project.lastPercent = i;
	}

	public static int getTotalItems(ProjectBuilder project) {
		return project.totalItems;
	}

	/**
	 * Pre-increments and returns the new count.
	 */
	public static int incrementFinishedTasks(ProjectBuilder project) {
		return ++project.finishedTasks;
	}

	public static boolean setWasBuilding(ProjectBuilder project, boolean wasBuilding) {
		return project.wasBuilding = wasBuilding;
	}

	/**
	 * Posted to the percentage view, so it runs on the UI thread before progress appears.
	 */
	public static void showProgressTitle() {
		sInstance.titleRef.get().setText(R.string.other_building);
		sInstance.percentageRef.get().setText("0%");
		sInstance.percentageRef.get().setVisibility(View.VISIBLE);
		sInstance.progressBarRef.get().setVisibility(View.VISIBLE);
	}

	public static void showWithAnimation(View myProgressView, Animation fadeInAnimation) {
		myProgressView.setVisibility(View.VISIBLE);
		myProgressView.startAnimation(fadeInAnimation);
	}

	public static void showView(View myProgressView) {
		myProgressView.setAlpha(1);
		myProgressView.setVisibility(View.VISIBLE);
	}

	public static void hideProgress() {
		sInstance.viewRef.get().setVisibility(View.GONE);
	}


	public static void setCurrentProject(ProjectManager current) {
		sInstance.mCurrentProject = current;

	}


	/**
	 * Traced through the calls below, this ends in a non-incremental runBuild with the progress
	 * view shown.
	 */
	public static void startBuild() {
		startIncrementalBuild(false, false, false);
	}

	/**
	 * Arguments shift by position: the flag given here arrives as runBuild's deferral, so it only
	 * decides whether progress is shown in a non-incremental build.
	 */
	public static void startQuietBuild(boolean treeBuild) {
		startBuildOptions(false, false, false, treeBuild);
	}

	/**
	 * Traced through queueBuild and scheduleBuildTask, canExit becomes runBuild's incremental
	 * flag, treeBuild becomes its canExit, and deferral only ORs into rebuildRequested; progress
	 * is always shown.
	 */
	public static void startIncrementalBuild(boolean canExit, boolean treeBuild, boolean deferral) {
		startBuildOptions(canExit, treeBuild, deferral, true);
	}

	public static void startBuildOptions(boolean canExit, boolean treeBuild, boolean deferral, boolean quietBuild) {
		queueBuild(canExit, treeBuild, false, deferral, quietBuild);
	}

	/**
	 * Does nothing while exploring. During a running build, it records wasBuilding and its first
	 * two flags; the scheduled run then returns early, and handleTaskComplete starts the
	 * follow-up.
	 */
	public static void queueBuild(boolean canExit, boolean treeBuild, boolean incremental, boolean deferral, boolean quietBuild) {
		if (ExploreCoordinator.isExploring())
			return;
		sInstance.wasBuilding = sInstance.isBuilding;
		if (sInstance.wasBuilding) {
			sInstance.fullRebuild = canExit;
			sInstance.forceRebuild = treeBuild;
		}
		sInstance.rebuildRequested |= deferral;
		scheduleBuildTask(canExit, treeBuild, incremental, quietBuild);
	}


	/**
	 * Removes the listener on a new thread, so the caller never waits for the lock while a
	 * notification holds it.
	 */
	public static void removeListenerAsync(final BuildListener listener) {
		if (sInstance == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (getListeners(getInstance())) {
					DebugLog.logInfo("SYNC", "REMOVE");
					getListeners(getInstance()).remove(listener);
				}
			}
		}).start();
	}

	/**
	 * Rebinds the views before creating new handlers, so later messages update the new views.
	 */
	public static void reattachView(View progressViewRef) {
		sInstance.rebindView(progressViewRef);
		sInstance.initHandlers();
	}

	/**
	 * shutdown lets tasks already queued on the old pool finish but accepts no new ones. The new
	 * instance starts with empty listeners, entries and errors.
	 */
	public static ProjectBuilder replaceInstance(View progressViewRef) {
		if (sInstance != null) {
			Prefs.get().unregisterOnSharedPreferenceChangeListener(sInstance);
			sInstance.executor.shutdown();

		}
		return (sInstance = new ProjectBuilder(progressViewRef));
	}

	public static int getTotalWork() {
		return sInstance.totalItems;
	}


}
