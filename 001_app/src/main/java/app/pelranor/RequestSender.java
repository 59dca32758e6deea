/*
 * Builds request envelopes for document events, queries, initialize and exit, and writes each as a
 * Content-Length-framed JSON-RPC message to a PrintWriter set once the connection is made. Each
 * send method wraps its params with a method name and an id; paths get the jdtFileAbsolute prefix
 * to form the document URI. send chooses the thread: calls from the Android main thread are queued
 * to a one-thread executor, others write at once.
 */
package app.pelranor;

import android.os.Looper;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import app.lsp.TextDocumentParams;

import app.support.MapUtils;

import changes.ChangeEvent;
import changes.ChangeSet;
import changes.ChangedFile;

import com.google.gson.Gson;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.jdt.model.Position;
import com.zennotor.igneous.jdt.request.RequestKind;
import com.zennotor.igneous.jdt.response.ResultResponseKind;

import documents.TextDocumentIdentifier;
import documents.TextDocumentItem;
import documents.VersionedTextDocumentIdentifier;

import didchange.DidChangeTextDocumentParams;
import didchange.TextDocumentContentChangeEvent;

import didclose.DidCloseTextDocumentParams;

import didopen.DidOpenTextDocumentParams;

import didsave.DidSaveTextDocumentParams;

import symbols.DocumentSymbolParams;

import references.ReferenceContext;
import references.ReferenceParams;

import rename.RenameParams;

import initialize.InitializeParams;
import initialize.InitializeWorkspace;

import messages.RequestEnvelope;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static app.io.SafeRunner.reportError;
import static app.support.StringResources.compilerJrePath;
import static app.support.StringResources.jdtDidChange;
import static app.support.StringResources.jdtDidChangeWorkspace;
import static app.support.StringResources.jdtDidClose;
import static app.support.StringResources.jdtDidOpen;
import static app.support.StringResources.jdtDidSave;
import static app.support.StringResources.jdtDocumentSymbol;
import static app.support.StringResources.jdtExit;
import static app.support.StringResources.jdtFileAbsolute;
import static app.support.StringResources.jdtHover;
import static app.support.StringResources.jdtId;
import static app.support.StringResources.jdtInitialize;
import static app.support.StringResources.jdtJava;
import static app.support.StringResources.jdtReferences;
import static app.support.StringResources.jdtRename;

public class RequestSender {

    public PrintWriter writer;
    public final String projectName;
    public final String projectRoot;
    /**
     * One worker and an unbounded queue, so main-thread sends are written one at a time in submit
     * order.
     */
    private final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    {
        // Lets the single worker thread exit after 10 idle seconds; the next task starts a new
        // one.
        sendExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * The first argument becomes projectRoot and the second projectName. PelraNor passes its
     * build root and then its project root.
     */
    public RequestSender(String buildRoot, String projectName) {
        this.projectRoot = buildRoot;
        this.projectName = projectName;
    }

    private void sendNow(RequestEnvelope request, int requestId) {
        this.write(request, requestId);
    }

    public void sendDidChange(String absolutePath, int version, List<TextDocumentContentChangeEvent> events) {
        send(
                new RequestEnvelope(
                        jdtDidChange,
                        new DidChangeTextDocumentParams(
                                new VersionedTextDocumentIdentifier(jdtFileAbsolute + absolutePath, version), events
                        )),
                RequestKind.didChangeTextDocument.ID
        );
    }

    /**
     * Reports one changed file, its URI used for both fields of the ChangedFile, in both lists of
     * the ChangeSet.
     */
    public void sendWorkspaceChange(String absolutePath) {
        send(
                new RequestEnvelope(
                        jdtDidChangeWorkspace,
                        new ChangeEvent(new ChangeSet(Collections.singletonList(new ChangedFile(jdtFileAbsolute + absolutePath, jdtFileAbsolute + absolutePath)),
                                Collections.singletonList(new ChangedFile(jdtFileAbsolute + absolutePath, jdtFileAbsolute + absolutePath)))
                        )),
                RequestKind.didChangeWorkspaceFolders.ID
        );
    }

    /**
     * Takes a ready URI, not a path, so no prefix is added; PelraNor passes the uri from a
     * diagnostics message.
     */
    public void sendDidClose(String uri) {
        send(new RequestEnvelope(jdtDidClose, new DidCloseTextDocumentParams(new TextDocumentIdentifier(uri))), RequestKind.didClose.ID);
    }

    /**
     * The whole file is read from disk on the caller's thread, even the main thread, and sent as
     * text with the jdtJava language id.
     */
    public void sendDidOpen(String absolutePath, int version) {
        send(new RequestEnvelope(jdtDidOpen, new DidOpenTextDocumentParams(new TextDocumentItem(jdtFileAbsolute + absolutePath, jdtJava, version, FileUtils.readFile(absolutePath)))), RequestKind.didOpen.ID);
    }

    public void sendDidSave(String absolutePath) {
        send(new RequestEnvelope(jdtDidSave, new DidSaveTextDocumentParams(new TextDocumentIdentifier(jdtFileAbsolute + absolutePath))), RequestKind.didSave.ID);
    }

    /**
     * The id is a ResultResponseKind id, which MessageDispatcher resolves back to a kind when a
     * reply carries it; references and rename do the same.
     */
    public void sendSymbolRequest(String path) {
        send(new RequestEnvelope(jdtDocumentSymbol, new DocumentSymbolParams(new TextDocumentIdentifier(jdtFileAbsolute + path))), ResultResponseKind.SymbolInformation.ID);
    }

    /**
     * exit carries null params; Gson leaves null fields out by default, so no params value is
     * written.
     */
    public void sendExit() {
        send(new RequestEnvelope(jdtExit, null), RequestKind.exit.ID);
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /**
     * Unlike the other queries, the caller picks the id, which decides how the reply is resolved.
     */
    public void sendHover(String path, int line, int character, int requestId) {
        send(new RequestEnvelope(jdtHover,
                new TextDocumentParams(new TextDocumentIdentifier(jdtFileAbsolute + path), new Position(line, character))
        ), requestId);
    }

    /**
     * args_jdt_init is read as alternating keys and values: args[0] is the key for the JRE path
     * under the app's files dir, and args[9] and args[11] map to one-element arrays of args[10]
     * and args[12]. The workspace folder is the URI of projectName, while root path and URI use
     * projectRoot.
     */
    public void sendInitialize() {
        String[] args = BaseActivity.appContext.getResources().getStringArray(R.array.args_jdt_init);
        send(new RequestEnvelope(jdtInitialize, new InitializeParams(null, this.projectRoot, jdtFileAbsolute + this.projectRoot,
                new InitializeWorkspace(null, new String[]{jdtFileAbsolute + projectName}, MapUtils.mapOf(
                        args[0], LocalizedStrings.filesDir + compilerJrePath,
                        args[1], args[2],
                        args[3], false,
                        args[4], false,
                        args[5], false,
                        args[6], true,
                        args[7], args[8],
                        args[9], new String[]{args[10]},
                        args[11], new String[]{args[12]}
                ), null)
        )), RequestKind.initialize.ID);
    }

    public void sendReferences(String path, int line, int character) {
        send(new RequestEnvelope(jdtReferences,
                new ReferenceParams(new ReferenceContext(true),
                        new TextDocumentIdentifier(jdtFileAbsolute + path),
                        new Position(line, character))
        ), ResultResponseKind.Reference.ID);
    }

    public void sendRename(String path, int line, int character, String name) {
        send(new RequestEnvelope(jdtRename,
                new RenameParams(
                        new TextDocumentIdentifier(jdtFileAbsolute + path),
                        new Position(line, character), name)
        ), ResultResponseKind.Rename.ID);
    }

    public final void send(RequestEnvelope request, int requestId) {
        try {
            // On the main thread the write moves to a single background thread, in call order, so
            // socket I/O never runs there. Other threads write directly, in call order.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Any failure in the later write is caught and reported by write itself.
                sendExecutor.execute(() -> sendNow(request, requestId));
            } else {
                this.write(request, requestId);
            }
        } catch (Exception exception) {
            // Catches submission failures, such as a rejected task, so callers never see an
            // exception.
            reportError(exception);
        }
    }

    public final void write(RequestEnvelope request, int requestId) {
        try {
            // Serializes with Gson, reparses into a JSONObject to add the jsonrpc version and the
            // id under jdtId, then appends a newline and prefixes the header. E.g. a body of 30
            // ASCII characters plus the newline gives "Content-Length: 31" followed by two CRLFs;
            // an é in it would add one more byte.
            Gson gson = new Gson();
            String data = gson.toJson(request);
            JSONObject json = new JSONObject(data);
            json.put("jsonrpc", "2.0");
            json.put(jdtId, requestId);
            data = json + "\n";
            // Content-Length counts bytes, not characters
            int len = data.getBytes(StandardCharsets.UTF_8).length;
            String preface = "Content-Length: " + len + "\r\n\r\n";
            data = preface + data;
            // With no writer set yet this throws, the error is reported below, and the request is
            // lost.
            writer.write(data);
            writer.flush();
        } catch (Exception exception) {
            reportError(exception);
        }
    }

    /**
     * Must be called before any send; PelraNor sets it right after a client connects.
     */
    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }
}
