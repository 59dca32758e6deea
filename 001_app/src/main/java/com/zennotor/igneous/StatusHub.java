/*
 * Keeps a process-wide, lazily created queue of status messages that feeds a KeyMessageAdapter and
 * the badge count. postStatus posts to the main looper, and handleStatus then drops duplicates,
 * stores the message in one of two lists under lock, notifies the adapter and increments the
 * badge. removeByCode deletes every message with a code and decrements the badge once.
 * StatusMessages defines the message types, including BuildReport with its compiler diagnostics,
 * builds a message from an exception and turns a code into display text.
 */
package com.zennotor.igneous;

import android.os.Handler;
import android.os.Looper;

import com.zennotor.igneous.builder.exception.ProjectBuildFailedException;

import java.util.ArrayList;
import java.util.List;

import javax.tools.Diagnostic;

import app.ui.BadgeManager;

public class StatusHub {
    /**
     * handleStatus and removeByCode change the lists and badge only while holding this lock.
     */
    public static final Object lock = new Object();
    // Index 0 holds general messages, index 1 holds code 5 messages.
    public final ArrayList<StatusMessages.StatusMessage>[] messages = new ArrayList[]{new ArrayList<>(), new ArrayList<>()};
    /**
     * Created on first access through ensureInstance.
     */
    public static StatusHub instance;
    public KeyMessageAdapter statusListener;

    public static StatusHub getInstance(){
        ensureInstance();
        return instance;
    }

    /**
     * Returns the live lists rather than a copy, so callers see later additions and removals.
     */
    public static ArrayList<? extends StatusMessages.StatusMessage>[] getMessages(){
        synchronized (lock){
            return getInstance().messages;
        }
    }
    public static void ensureInstance(){
        if (instance == null){
            instance = new StatusHub();
        }
    }
    // Stores the message unless a duplicate is already queued, then notifies the listener and the badge.
    public static void handleStatus(StatusMessages.StatusMessage message, boolean forced){
        synchronized (lock){
            StatusHub instance = getInstance();
            // Code 5 messages are never deduplicated. Any other message is dropped when a queued
            // one has the same code, except that code -1 messages are dropped only when code and
            // text both match; for example, two code -1 messages with different texts are both
            // kept.
            if (message.code == 5){
                instance.messages[1].add(message);
            }else {
                for (StatusMessages.StatusMessage status : instance.messages[0]){
                    if (message.code != -1 && status.code == message.code){
                        return;
                    }
                    if (status.equals(message)){
                        return;
                    }
                }
                instance.messages[0].add(message);
            }
            if (instance.statusListener != null){
                instance.statusListener.updateLabelVisibility();
                instance.statusListener.notifyDataSetChanged();
            }
            // Runs once per stored message, because duplicates return before this point.
            BadgeManager.incrementBadge(0, forced);
        }
    }
    public static void notifyListener(){
        if (getInstance().statusListener != null){
            getInstance().statusListener.notifyDataSetChanged();
        }
    }
    public static void removeByCode(int code){
        synchronized (lock){
            boolean removed = false;
            StatusHub instance = getInstance();
            for (int i = 0; i < 2; i++){
                for (int j = 0; j < instance.messages[i].size(); j++){
                    StatusMessages.StatusMessage message = instance.messages[i].get(j);
                    if (message.code == code){
                        instance.messages[i].remove(message);
                        removed = true;
                        // Stepping j back rechecks the element that moved into position j after
                        // the removal.
                        j--;
                    }
                }
            }
            if (!removed){
                return;
            }
            if (instance.statusListener != null){
                instance.statusListener.removeItemsByKind(code);
                instance.statusListener.notifyDataSetChanged();
            }
            // Decremented once per call, however many messages were removed.
            BadgeManager.decrementBadge(0);
        }
    }

    public static void setListener(KeyMessageAdapter listener) {
        getInstance().statusListener = listener;
    }

    public static void clearListener(){
        getInstance().statusListener = null;
    }
    public static void postStatus(StatusMessages.StatusMessage message, Runnable runnable, boolean forced){
        // Posting to the main looper makes the adapter updates run on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> handleStatus(message, forced));
    }
    public static void postCode(int code){
        postStatus(new StatusMessages.StatusMessage(code), null, true);
    }

    public static class StatusMessages {
        public static class StatusMessage {
            public final int code;
            public final String message;

            public StatusMessage(int code) {
                this.code = code;
                this.message = "";
            }
            public StatusMessage(int code, String message) {
                this.code = code;
                this.message = message;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof StatusMessage){
                    return code == ((StatusMessage) obj).code &&
                            message.equals(((StatusMessage) obj).message);
                }
                return super.equals(obj);
            }
        }
        /**
         * Counts change only through addDiagnostic, so diagnostics already in the list passed to
         * the constructor are not counted, and the list must accept add.
         */
        public static class BuildReport extends StatusMessage{
            public int warningCount, errorCount;
            public String source;
            public String label;
            public List<Diagnostic> diagnostics;
            public BuildReport(int code, String label, List<Diagnostic> diagnostics,
                               String source, String message) {
                super(code, message);
                this.label = label;
                this.diagnostics = diagnostics;
                this.source = source;
            }
            public void addDiagnostic(Diagnostic diagnostic){
                diagnostics.add(diagnostic);
                // Every kind other than ERROR, such as WARNING or NOTE, counts as a warning.
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR){
                    errorCount++;
                }else {
                    warningCount++;
                }
            }
            public Diagnostic getDiagnostic(int position){
                return diagnostics.get(position);
            }
            public int getDiagnosticCount(){
                return diagnostics.size();
            }
        }
        public static StatusMessage fromException(Exception exception){
            // Unmatched exceptions keep code -1. The text is a newline plus the cause's message
            // when there is a cause, otherwise the exception's own message.
            int type = -1;
            if (exception instanceof JavacInitializationFailed){
                type = 3;
            }
            if (exception instanceof ProjectBuildFailedException){
                type = 4;
            }
            return new StatusMessage(type, "\n" +
                    (exception.getCause() == null ? exception.getMessage() : exception.getCause().getMessage()));
        }
        /**
         * Appends the message text to the code's resource string. Code 5 returns the text alone,
         * and unknown codes use the generic unknown-error string.
         */
        public static String describe(StatusMessage status){
            int id = -1;
            switch (status.code){
                case 0:
                    id = R.string.message_boot_class_path_missing;
                    break;
                case 1:
                    id = R.string.message_workspace_path_missing;
                    break;
                case 2:
                    id = R.string.message_storage_permission_required;
                    break;
                case 3:
                    id = R.string.message_javac_error;
                    break;
                case 4:
                    id = R.string.message_project_build_failed;
                    break;
                case 5:
                    return status.message;
                case 6:
                    id = R.string.message_project_name_invalid;
                    break;
                case 7:
                    id = R.string.message_project_path_invalid;
                    break;
                default:
                    id = R.string.message_unknown_error;
            }
            String extend = status.message; // Might be empty.
            return BaseActivity.appContext.getString(id) + extend;
        }
    }
}
