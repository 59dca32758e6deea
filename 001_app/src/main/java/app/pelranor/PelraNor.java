/*
 * Runs one session with a language server over a loopback socket: start listens on a new thread,
 * and once a client connects, a reader thread feeds MessageReader, then MessageDispatcher, then
 * onResult, while initialize is sent. Messages go to handleStatus until the server reports ready,
 * then to handleResponse. On ready, each Java file found under the project is opened; each
 * diagnostics publication triggers a close, and matching close log messages count pendingFiles
 * down to finish. After finish, messages are forwarded to the caller's ResponseHandler.
 */
package app.pelranor;

import com.zennotor.igneous.jdt.model.LogMessageMethod;
import com.zennotor.igneous.jdt.response.MethodType;
import com.zennotor.igneous.jdt.response.ResultResponseKind;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import zallevia.ResponseMethod;

import org.json.JSONException;
import org.json.JSONObject;

import diagnostics.DiagnosticsRegistry;

import messages.DiagnosticsMessage;
import messages.StatusMethod;

import app.io.DebugLog;
import app.support.FileFinder;

import static app.support.StringResources.compilerBootClassPath;
import static app.support.StringResources.compilerJavaExtension;
import static app.support.StringResources.jdtDidClose1;

public final class PelraNor implements ResponseHandler, JsonMessageListener {

    public final RequestSender requestSender;
    public final String projectRoot;
    public final MessageReader messageReader;
    public final MessageDispatcher dispatcher;

    public ServerSocket serverSocket;
    public BufferedReader reader;
    public PrintWriter writer;
    public ResponseHandler responseHandler;
    public CompletionCallback completionCallback;
    public boolean running;
    public boolean finished;
    /**
     * Files opened but not yet confirmed closed; it may go below zero on extra matching messages,
     * but finish runs only on the step to zero.
     */
    public int pendingFiles;
    public boolean stopped, initialized;

    public PelraNor(String buildRoot, String projectRoot) {
        this.projectRoot = projectRoot;
        this.messageReader = new MessageReader(this);
        this.dispatcher = new MessageDispatcher(this);
        this.requestSender = new RequestSender(buildRoot, projectRoot);
    }

    /**
     * Waits ten seconds after a startup error log, then shuts down only if the session has neither
     * become ready nor been stopped meanwhile; an interrupt just shortens the wait.
     */
    private void finishAfterDelay() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException ignored) {

        }
        DebugLog.logInfo("JDT", "Failed & Finishing " + initialized + " " + stopped);
        if (initialized || stopped) return;
        shutdown();
    }

    /**
     * accept blocks until a client connects on the loopback address, port 1045; if binding or
     * accepting fails, the trace is printed and the session never connects.
     */
    private void acceptConnection() {
        try {
            serverSocket = new ServerSocket(1045, 50, InetAddress.getLoopbackAddress());
            Socket socket = serverSocket.accept();
            DebugLog.logInfo("JDT", "Connected. I'm the " + socket.getLocalPort());
            this.writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            messageReader.setReader(reader);
            requestSender.setWriter(writer);
            // Both helpers get their streams before these threads start, since readLoop and
            // sendInitialize use them at once.
            new Thread(messageReader::readLoop).start();
            new Thread(requestSender::sendInitialize).start();
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
        }
    }

    @Override
    public void onMessage(JSONObject json) {
        try {
            dispatcher.dispatch(json);
        } catch (JSONException ignored) {

        }
    }

    @Override
    public void onStreamEnd() {

    }

    public void shutdown() {
        // Exit is sent only when a writer exists, that is after a client connected.
        if (requestSender != null && requestSender.getWriter() != null) {
            requestSender.sendExit();
        }
        if (messageReader != null) messageReader.stop();
        closeConnections();
    }

    public RequestSender getRequestSender() {
        return requestSender;
    }

    /**
     * Each diagnostics publication gets a close request for its uri whether or not it is kept; it
     * is kept in DiagnosticsRegistry only with at least one diagnostic.
     */
    public final void handleResponse(ResponseMethod response) {
        if (response == null) return;
        MethodType methodType = response.methodType;
        if (methodType == MethodType.PUBLISH_DIAGNOSTICS) {

            DiagnosticsMessage dm = (DiagnosticsMessage) response;
            requestSender.sendDidClose(dm.uri);
            if (!dm.diagnostics.isEmpty()) {
                DiagnosticsRegistry.entries.add(dm);
            }

        } else if (methodType == MethodType.LOG_MESSAGE) {

            LogMessageMethod msg = (LogMessageMethod) response;
            // Only INFO messages containing jdtDidClose1 count; e.g. with 3 files opened, the
            // third such message takes pendingFiles from 1 to 0 and calls finish.
            if (msg.messageType == LogMessageMethod.MessageType.INFO &&
                    msg.message.contains(jdtDidClose1)) {
                DebugLog.logInfo("JDT", "Finished " + pendingFiles);
                if (--pendingFiles == 0) {
                    finish();
                }
            }

        }
    }

    public final void handleStatus(ResponseMethod response) {
        if (response.methodType == MethodType.STATUS && ((StatusMethod) response).isReady()) {
            // initialized is set before opening files so every later message goes to
            // handleResponse instead of here.
            initialized = true;
            List<String> files = FileFinder.findFiles(projectRoot + compilerBootClassPath, compilerJavaExtension);
            pendingFiles = files.size();
            DebugLog.logInfo("JDT", "File Count " + pendingFiles);
            for (String file : files) {
                requestSender.sendDidOpen(file, 0);
            }
            // With no files no close message will come, so finish runs here.
            if (pendingFiles == 0) {
                DebugLog.logInfo("JDT", "Finished Early");
                finish();
            }
        } else if (response.methodType == MethodType.LOG_MESSAGE) {
            LogMessageMethod logMessageResponse = (LogMessageMethod) response;
            if (logMessageResponse.getMessageType() == LogMessageMethod.MessageType.ERROR) {
                // Each error log before ready starts its own delayed shutdown check.
                new Thread(this::finishAfterDelay).start();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onResult(ResponseMethod response, ResultResponseKind kind) {

        // Until the server reports it is ready, messages go to the status handler.
        if (!initialized && response != null) {
            handleStatus(response);
        } else {

            // After ready, nothing is handled unless start got a non-null handler; messages are
            // consumed here until finish and forwarded only afterwards.
            if (responseHandler != null) {
                if (!finished) {
                    handleResponse(response);
                } else {
                    responseHandler.onResult(response, kind);
                }
            }
        }
    }

    /**
     * The callback is cleared after its call, so repeated finish calls don't repeat it.
     */
    public final void finish() {
        finished = true;
        running = false;
        if (completionCallback != null) {
            completionCallback.onComplete();
            completionCallback = null;
        }
    }

    public void start(CompletionCallback completionCallback, ResponseHandler responseHandler) {
        this.completionCallback = completionCallback;
        this.responseHandler = responseHandler;
        running = true;
        finished = false;
        stopped = false;
        new Thread(this::acceptConnection).start();
    }

    /**
     * Each close runs even if an earlier one fails; stopped is set last, and finishAfterDelay
     * checks it.
     */
    public void closeConnections() {
        try {
            running = false;
            initialized = false;
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {

        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {

            }
        }
        if (writer != null) {
            writer.close();
        }
        stopped = true;
    }

}
