package com.zennotor.igneous.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import androidx.core.app.NotificationCompat;

import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.ToastUtils;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.NotificationActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.util.SynchronizeUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import settings.Prefs;

import app.process.ProcessFactory;
import app.process.ProcessEntry;

import classmodel.ProjectManager;
import classmodel.ProjectSession;

import app.viewmodel.ProcessViewModel;

/**
 * This service handles background processes and displays an ongoing notification to the user.
 */
public class ProcessService extends Service {
    /** The service TAG.*/
    public static final String tag = ProcessService.class.getSimpleName();
    /** The service store. */
    public static final ViewModelStore viewModelStore = new ViewModelStore();
    /** Supplies the service store to the {@link ViewModelProvider}. */
    public static final ViewModelStoreOwner viewModelFactory = ProcessService::getViewModelStore;
    /** This process output manager. */
    public static final ProcessOutputManager outputManager = new ProcessOutputManager();
    /** The current run session ID. */
    public static int runSessionId = -1;
    /** The current command session ID. */
    public static int cmdSessionId = -1;
    /** The current Gradle session ID. */
    public static int gradleSessionId = -1;
    public static final AtomicInteger runCounter = new AtomicInteger(-1);
    public static final AtomicInteger sessionCounter = new AtomicInteger();
    /** Holds the console update frequency, in milliseconds. */
    public static long readDelay;
    /** Holds the read buffer size. */
    public static int bufferSize;
    /** Holds the last session ID. */
    public static int lastSessionId = 0;
    /** The binder returned to bound clients. */
    public final LocalBinder binder = new LocalBinder();
    /** The looper thread of this service. */
    public Looper looper;
    /** The handler instance. */
    public ServiceHandler handler;
    /** The primary color. */
    public int primaryColor;
    /** A synchronized list containing process entries. */
    public final List<ProcessEntry> processes = SynchronizeUtils.synchronizedList();
    /**
     * These counts drive the notification title, text and icon. stopIfIdle zeroes the error and
     * finished counts once runningCount is 0.
     */
    public int erroCount;
    public int finishedCount;
    public int runningCount;
    public final Object lock = new Object();
    /**
     * Volatile so threads waiting on lock see the value set by setOutputCallback after they wake.
     */
    public volatile boolean callbackReady;
    /** Set once an {@link OutputStreamProvider} has been assigned. */
    public boolean streamSet;
    public OutputStreamProvider streamProvider;
    public OutputCallback outputCallback;
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    public final Set<ProcessListener> listeners = new HashSet<>();

    /**
     * Returns the {@link ProcessOutputManager}.
     *
     * @return The manager used for tracking process output.
     */
    public ProcessOutputManager getOutputManager(){
        return outputManager;
    }

    /**
     * Destroys the given process and kills it by its pid if it is still running afterwards.
     *
     * @param process The Process.
     */
    public static void destroyProcess(Process process){
        // A null process is ignored.
        if(process == null) return;
        process.destroy();
        // exitValue throws IllegalThreadStateException while the process still runs, so the pid
        // kill happens only when destroy did not end it at once.
        try{
            process.exitValue();
        }catch(IllegalThreadStateException e){
            killPid(process);
        }
    }

    /**
     * Checks if the given {@link Process} is alive.
     *
     * @param process The Process.
     * @return Alive.
     */
    public static boolean isAlive(Process process){
        // Same exitValue test as destroyProcess. The process must not be null.
        try{
            DebugLog.logInfo("STREAM", "EXIT\t" + process.exitValue());
            return false;
        }catch(IllegalThreadStateException ignore ){
            return true;
        }
    }

    /**
     * Attempts to get the native process ID and kill the process using the method {@link android.os.Process#killProcess(int)}.
     */
    public static void killPid(Process process){
        Class<?> cl = process.getClass();
        // The pid is read reflectively only for these two implementation class names. Any other
        // class, or any reflection failure, returns without killing.
        if(cl.getName().equals("java.lang.UNIXProcess") || cl.getName().equals("java.lang.ProcessManager$ProcessImpl"))
            try{
                Field f = cl.getDeclaredField("pid");
                f.setAccessible(true);
                int pid = f.getInt(process);
                f.setAccessible(false);
                android.os.Process.killProcess(pid);
            }catch(Exception ignore){}
    }

    /**
     * Returns the session counter.
     *
     * @return The session counter.
     */
    public static AtomicInteger getSessionCounter(){
        return sessionCounter;
    }

    /**
     * Returns the run counter.
     *
     * @return The run counter.
     */
    public static AtomicInteger getRunCounter(){
        return runCounter;
    }

    /**
     * @return The read delay of a stream.
     */
    public static long getReadDelay() {
        return readDelay;
    }

    /**
     * @return The current buffer size.
     */
    public static int getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns the <code>ProcessService</code> log tag.
     *
     * @return The tag.
     */
    public static String getTag(){
        return tag;
    }

    /**
     * Returns the service store.
     *
     * @return The store.
     */
    public static ViewModelStore getViewModelStore(){
        return viewModelStore;
    }

    /**
     * Returns the current run session ID.
     *
     * @return The run session ID.
     */
    public static int getRunSessionId(){
        return runSessionId;
    }

    /**
     * Sets the new run session ID.
     */
    public static int setRunSessionId(int id){
        runSessionId = id;
        return id;
    }

    /**
     * Returns the current command session ID.
     *
     * @return The command session ID.
     */
    public static int getCmdSessionId(){
        return cmdSessionId;
    }

    /**
     * Sets the new command session ID.
     */
    public static int setCmdSessionId(int id){
        cmdSessionId = id;
        return id;
    }

    /**
     * Returns the current Gradle session ID.
     *
     * @return The Gradle session ID.
     */
    public static int getGradleSessionId(){
        return gradleSessionId;
    }

    /**
     * Sets the new Gradle session ID.
     */
    public static int setGradleSessionId(int id){
        gradleSessionId = id;
        return id;
    }

    /**
     * Returns the last session ID.
     *
     * @return The last session ID.
     */
    public static int getLastSessionId(){
        return lastSessionId;
    }

    /**
     * Sets the last session ID.
     */
    public static int setLastSessionId(int id){
        lastSessionId = id;
        return id;
    }

    /**
     * Gets the available processes.
     *
     * @return A thread-safe list containing the {@link ProcessEntry} instances.
     */
    public List<ProcessEntry> getProcesses(){
        return processes;
    }

    /**
     * Checks if the language is English, the only language whose texts get plural forms inserted.
     *
     * @return <code>true</code>, is the language code is <code>en</code>.
     */
    public final boolean isEnglish(){
        return Locale.getDefault().getLanguage().equals("en");
    }

    /**
     * Leaves the foreground state and resets the counters if nothing is running.
     */
    public void stopIfIdle(){
        // Only when nothing runs: stopForeground(true) also removes the notification.
        if(runningCount == 0){
            erroCount = 0;
            finishedCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Creates the ongoing notification.
     *
     * @param id If {@code close == true}, this is the process ID, otherwise this parameter is not used.
     * @param keep If <code>true</code>, the notification will be forced to use the playing icon.
     * @param close If <code>true</code>, the notification intent carries the close flag and the process ID.
     * @return The new notification.
     */
    public final Notification createNotification(int id, boolean keep, boolean close){
        return createNotificationBuilder(id, keep, close).build();
    }

    /**
     * Creates the ongoing notification builder.
     *
     * @param id If {@code close == true}, this is the process ID, otherwise this parameter is not used.
     * @param keep If <code>true</code>, the notification will be forced to use the playing icon.
     * @param close If <code>true</code>, the notification intent carries the close flag and the process ID.
     * @return The new notification builder.
     */
    @SuppressWarnings("deprecation")
    public final NotificationCompat.Builder createNotificationBuilder(int id, boolean keep, boolean close){
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(getResources().getString(R.string.bundle_notification), true);
        if(close){
            intent.putExtra(getResources().getString(R.string.bundle_close), true);
            intent.putExtra(getResources().getString(R.string.bundle_id), id);
            id += 1;
        }
        int flag;
        // FLAG_IMMUTABLE only exists from API 23, so older versions pass no mutability flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flag = PendingIntent.FLAG_IMMUTABLE;
        }else{
            flag = 0;
        }
        // Request code is id + 1, or id + 2 when close is set. For example, id 4 gives 5, or 6
        // with close. PendingIntents that match in request code and intent are reused, and
        // FLAG_UPDATE_CURRENT replaces their extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id + 1, intent, flag | PendingIntent.FLAG_UPDATE_CURRENT);
        // Channels exist only from Oreo. Creating the "service" channel again when it already
        // exists is harmless, and the builder below posts to that ID.
        if(BaseActivity.isOreoOrLater){
            NotificationChannel channel = new NotificationChannel("service", getResources().getString(R.string.bundle_notification),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
        // Icon choice: play while keep is set or runningCount > 0, otherwise error if erroCount >
        // 0, otherwise done.
        return new NotificationCompat.Builder(this, "service")
                .setContentTitle(buildTitle())
                .setContentText(buildErrorText())
                .setSmallIcon(keep || runningCount > 0 ? R.drawable.ic_stat_play_arrow : erroCount > 0 ?
                        R.drawable.ic_stat_error : R.drawable.ic_stat_done)
                .setContentIntent(pendingIntent);
    }

    /**
     * Builds the notification "error detected" text.
     *
     * @return The error text.
     */
    public final String buildErrorText(){
        StringBuilder error = new StringBuilder(getResources().getString(R.string.notification_message_error_detected));
        boolean eng = isEnglish();
        // With no errors only the open-console text remains. In English with two or more errors an
        // 's' is inserted at offset 5, so that offset is tied to the English resource text. One
        // error, or any other language, uses the text unchanged.
        return (erroCount > 0 ? (erroCount == 1 || !eng ? error.toString() : error.insert(5, 's').toString()) : "") +
                getResources().getString(R.string.notification_message_open_console);
    }

    /**
     * Builds the notification "thread running(s)" & "thread(s)" finished text.
     *
     * @return The title text.
     */
    public final String buildTitle(){
        boolean running = runningCount > 0;
        boolean finished = finishedCount > 0;
        StringBuilder threadPlural = new StringBuilder(LocalizedStrings.space + getResources().getString(
                R.string.notification_title_thread_finished));
        boolean eng = isEnglish();
        StringBuilder threadRunning = new StringBuilder(LocalizedStrings.space + getResources().getString(
                R.string.notification_title_thread_running));
        // Running takes precedence over finished for the first part. The English plural offsets 16
        // and 17 count the prefixed space and are tied to the resource texts. When both counts are
        // nonzero, ", N finished" is appended.
        String first = running ? (
                runningCount + (runningCount == 1 || !eng ? threadRunning.toString() : threadRunning.insert(16, "es").toString())) : (
                finishedCount + (finishedCount == 1 || !eng ? threadPlural.toString() : threadPlural.insert(17, "es").toString()));
        return running && finished ? (first + getResources().getString(R.string.misc_comma) + LocalizedStrings.space + finishedCount
                + LocalizedStrings.space + getResources().getString(R.string.notification_message_finished)) : first;
    }

    /**
     * Registers the {@link ProcessListener} used to listen for {@link ProcessEntry} operations in a thread-safe manner.
     *
     * @param listener The listener to add.
     */
    public void addListener(ProcessListener listener){
        synchronized(listeners){
            listeners.add(listener);
        }
    }

    /**
     * Unregisters the {@link ProcessListener} used to listen for {@link ProcessEntry} events in a thread-safe manner.
     *
     * @param listener The listener to unregister.
     */
    public void removeListener(ProcessListener listener){
        synchronized(listeners){
            listeners.remove(listener);
        }
    }

    /**
     * Sets the {@link OutputStreamProvider}.
     *
     * @param provider The provider used to retrieve the new {@link InputStream}.
     */
    public void setStreamProvider(OutputStreamProvider provider){
        streamProvider = provider;
        // Set to true even when the provider is null.
        streamSet = true;
    }

    /**
     * Sets the {@link OutputCallback} and wakes up the threads waiting on the lock.
     */
    public void setOutputCallback(OutputCallback callback){
        DebugLog.logInfo("TTTT", "SET");
        // The callback and callbackReady are set before notifyAll, so woken waiters find the new
        // state. notifyAll must hold the lock's monitor, otherwise it throws
        // IllegalMonitorStateException.
        outputCallback = callback;
        callbackReady = callback != null;
        synchronized(lock){
            lock.notifyAll();
        }
    }

    /**
     * Applies the console update rate setting to the buffer size and read delay.
     */
    public final void applySettings(int val){
        // Values outside 0 to 2 leave both settings unchanged. For example, rate 1 gives a buffer
        // of 2048 and a 500 ms delay.
        switch(val){
            case 0:
                bufferSize = 1024;
                readDelay = 1000L;
                break;
            case 1:
                bufferSize = 2048;
                readDelay = 500L;
                break;
            case 2:
                bufferSize = 2048;
                readDelay = 250L;
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent arg0){
        return binder;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(){
        // Falls back to this service's application context when none was set before.
        if(BaseActivity.appContext == null) BaseActivity.appContext = this.getApplicationContext();
        // Retrieve colors from the resource.
        TypedValue typedValue = new TypedValue();
        BaseActivity.appContext.getTheme().resolveAttribute(R.attr.primary, typedValue, true);
        primaryColor = typedValue.data;
        // getLooper blocks until the thread's looper exists, so the thread must be started first.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_LOWEST);
        thread.start();
        DebugLog.logInfo("SERVICE","CREATE");
        callbackReady = false;
        // Both fields are static and outlive a service instance, so a buffer size of 0 means
        // settings were never applied in this process. Rate 1 is the default.
        if(bufferSize == 0) applySettings(Prefs.getPreferences().getInt(getString(R.string.pref_console_update_rate), 1));
        looper = thread.getLooper();
        handler = new ServiceHandler(looper, this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy(){
        // Holds the list's monitor for the whole loop rather than only per call.
        synchronized(processes){
            for(ProcessEntry entry : processes) destroyProcess(entry.getProcess());
        }
        ToastUtils.showToast(this, "service done", Toast.LENGTH_SHORT);
        // Unregisters the listener registered in onStartCommand.
        if(Prefs.getPreferences() != null) Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
        if(looper != null) looper.quit();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        ToastUtils.showToast(this, "service starting", Toast.LENGTH_SHORT);
        // arg1 carries startId unless the intent requests a run, in which case it is replaced by
        // the session kind.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        if(intent != null && intent.getBooleanExtra(getString(R.string.bundle_run), false)){
            msg.what = 1;
            // 1: extra, 2: command, 3: Gradle, 0: otherwise.
            msg.arg1 = !intent.getBooleanExtra(getString(R.string.bundle_extra), false)
                    ? intent.getBooleanExtra(getString(R.string.bundle_cmd), false) ? 2
                    : intent.getBooleanExtra(getString(R.string.bundle_gradle), false) ? 3 : 0 : 1;
            // arg2 is set only when a project session with a project exists. Otherwise it stays 0
            // and maven reads false.
            ProjectSession session = ProjectSession.getInstance();
            if(session != null && session.getProject() != null){
                msg.arg2 = intent.getBooleanExtra(getString(R.string.misc_maven), false) ? 1 : 0;
            }
            // The handler reads only the message data, so every extra it needs is copied here.
            Bundle data = new Bundle();
            data.putBoolean(getString(R.string.bundle_cmd),
                    intent.getBooleanExtra(getString(R.string.bundle_cmd), false));
            data.putBoolean(getString(R.string.bundle_gradle),
                    intent.getBooleanExtra(getString(R.string.bundle_gradle), false));
            data.putString(getString(R.string.bundle_args), intent.getStringExtra(getString(R.string.bundle_args)));
            data.putString(getString(R.string.bundle_args1), intent.getStringExtra(getString(R.string.bundle_args1)));
            data.putBoolean(getString(R.string.bundle_args2),
                    intent.getBooleanExtra(getString(R.string.bundle_args2), false));
            msg.setData(data);
            handler.sendMessage(msg);
        }
        // Registered once per instance. SharedPreferences keeps listeners weakly, so the field
        // reference keeps this one alive.
        if(prefListener == null && Prefs.getPreferences() != null){
            // Apply the console update rate whenever it changes.
            Prefs.getPreferences().registerOnSharedPreferenceChangeListener(prefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key){
                    if(!key.equals(getString(R.string.pref_console_update_rate))) return;
                    int rate = preferences.getInt(key, 1);
                    applySettings(rate);
                }
            });
        }
        // START_NOT_STICKY: if killed, the system does not recreate the service unless start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * The handler used to set process information and run applications.
     */
    public final class ServiceHandler extends Handler {
        /**
         * These flags feed the session ID reuse check in handleMessage.
         */
        public boolean cmdActive, gradleActive, cmdRunning;

        /**
         * Constructor.
         *
         * @param looper The looper.
         * @param context The context.
         */
        public ServiceHandler(Looper looper, Context context){
            super(looper);
            context.getApplicationContext();
        }

        /** Returns the service this handler runs for. */
        public ProcessService getService(){
            return ProcessService.this;
        }

        /** Builds the process name from the given argument. */
        public final String buildProcessName(String arg){
            return "Process-" + ProcessFactory.normalizeName(arg);
        }

        @Override
        public void handleMessage(Message msg){
            DebugLog.logInfo("SERVICE", "HANDLE" + msg.arg1);
            ProcessViewModel viewModel = new ViewModelProvider(viewModelFactory).get(ProcessViewModel.class);
            // Copies the message, because the looper recycles msg once handleMessage returns,
            // while sub is handed to the runner thread.
            Message sub = Message.obtain(msg);
            boolean cmd = msg.getData().getBoolean(getString(R.string.bundle_cmd));
            boolean gradle = msg.getData().getBoolean(getString(R.string.bundle_gradle));
            String name = msg.getData().getString(getString(R.string.bundle_args));
            AtomicReference<String> args = new AtomicReference<>(msg.getData().getString(getString(R.string.bundle_args1)));
            boolean attach = msg.getData().getBoolean(getString(R.string.bundle_args2));
            boolean run = msg.arg1 == 1;
            boolean maven = msg.arg2 == 1;
            int id;
            // Reuse the ID of a session that already exists.
            if(msg.arg1 != 0 && (cmdRunning || getRunSessionId() != -1
                    || cmdActive || getCmdSessionId() != -1 || gradleActive || getGradleSessionId() != -1))
                id = msg.arg1 == 1 ? (getRunSessionId() == -1 ? ProcessOutputManager.nextId() : getRunSessionId()) :
                    msg.arg1 == 2 ? (getCmdSessionId() == -1 ? ProcessOutputManager.nextId() : getCmdSessionId()) :
                            msg.arg1 == 3 ? (getGradleSessionId() == -1 ? ProcessOutputManager.nextId() : getGradleSessionId()) : 0;
            else
                id = ProcessOutputManager.nextId();
            // The first session of each kind records its ID, and later messages of that kind reuse
            // it through the branch above.
            if(run && getRunSessionId() == -1) setRunSessionId(id);
            if(cmd && getCmdSessionId() == -1) setCmdSessionId(id);
            if(gradle && getGradleSessionId() == -1) setGradleSessionId(id);
            // Create the console list; adding lines is synchronized on the outputs map.
            ArrayList<SpannableString> list = new ArrayList<SpannableString>(){
                /** Set once a line has been added. */
                private boolean added;
                private int count;
                private boolean cleared;
                private final ArrayList<Pair<Integer, SpannableString>> input = new ArrayList<>();

                @Override
                public synchronized Iterator<SpannableString> iterator(){
                    DebugLog.logInfo("ARRAY", "ITERATOR");
                    return super.iterator();
                }

                @Override
                public SpannableString get(int index){
                    return super.get(index);
                }

                @Override
                public boolean add(SpannableString span){
                    synchronized(outputManager.getOutputs()){
                        if(!added) added = true;
                        return super.add(span);
                    }
                }

                @Override
                public void add(int index, SpannableString span){
                    synchronized(outputManager.getOutputs()){
                        super.add(index, span);
                    }
                }
            };
            ProcessRunner runner;
            Thread thread = new Thread(runner = new ProcessRunner(this, gradle, args, sub, attach, name, id,
                    list, cmd, maven, run, viewModel));
            // Start the thread and build the notification.
            if(msg.what != 1 || thread.getState() != Thread.State.NEW) return;
            // Only plain runs count toward runningCount and put the service in the foreground.
            // sub.arg1 is passed, but close is false, so it is not used.
            if(!run && !cmd && !gradle){
                // Start the service in the foreground.
                runningCount++;
                startForeground(1, createNotification(sub.arg1, true, false));
            }
            thread.start();
        }
    }

    /**
     * Handles direct communication between the service and the activity.
     */
    public class LocalBinder extends Binder {
        /**
         * Return this instance so the client can call public methods.
         *
         * @return The service instance.
         */
        public ProcessService getService(){
            return ProcessService.this;
        }
    }

    /**
     * Provides the input stream of a process.
     */
    public interface OutputStreamProvider {

        InputStream openStream(int procId, boolean shouldFree);
    }

    public interface OutputCallback {
        void onFinished(int procId, String name, ArrayList<SpannableString> lines);
        void updateOutput(int procId, String name, ArrayList<SpannableString> lines);
        void onSelectThread(int procId);
        /** Called when the output of procId is added or replaced, so its item shows. */
        void onError(int procId);
    }

    /**
     * Listens for the adding and removing of {@link ProcessEntry} instances.
     */
    public interface ProcessListener {
        /** Called when a {@link ProcessEntry} is added. */
        void onProcessAdded(ProcessEntry entry);

        /** Called when a {@link ProcessEntry} is removed. */
        void onProcessRemoved(ProcessEntry entry);
    }

    /**
     * An {@link InputStream} over a growing buffer of chars.
     */
    public static class CharInputStream extends InputStream {
        public int length;
        public boolean closed;
        public char[] buffer = new char[0];
        public int position = 0;
        public final Object lock = new Object();
        public final AtomicBoolean written = new AtomicBoolean();
        public boolean trackWrites;

        public CharInputStream(boolean trackWrites){
            this.trackWrites = trackWrites;
        }

        /**
         * Waits for data unless the stream is closed, then copies the unread chars into the given array.
         *
         * @param chars The destination array.
         * @return The number of chars copied, or -1 if the stream is closed and fully read.
         */
        public int readChars(char[] chars){
            synchronized(lock){
                // Waits once. A wake-up without new data returns 0, not -1. -1 only comes once the
                // stream is closed and fully read, or when the wait is interrupted.
                if(position == buffer.length && !closed){
                    try{
                        lock.wait();
                    }catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }
                if(closed && position == buffer.length){
                    return -1;
                }
                int count = 0;
                // read() advances position, so the loop stops at the destination size or the end
                // of the buffered chars.
                for(int index = position; count < chars.length && index < buffer.length; index++, count++){
                    chars[count] = (char) read();
                }
                return count;
            }
        }

        /**
         * Appends the first <code>count</code> chars of the given array and wakes up a waiting reader.
         */
        public void append(char[] chars, int offset, int count){
            synchronized(lock){
                char[] old = buffer;
                // The buffer grows by count on every append and is copied each time. For example,
                // 10 buffered chars plus 4 gives 14, and length ends equal to buffer.length.
                buffer = Arrays.copyOf(old, (length = old.length) + count);
                for(int i = 0; i < count; i++){
                    buffer[length++] = chars[i];
                }
                // notify wakes a single waiting reader.
                lock.notify();
                if(trackWrites){
                    written.set(true);
                }
            }
        }

        @Override
        public void close(){
            synchronized(lock){
                closed = true;
                lock.notifyAll();
            }
        }

        @Override
        public int read(){
            return buffer[position++];
        }
    }
}
