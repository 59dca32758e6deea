/*
 * Stands in for the Eclipse JDT language server, which is not served. The build jars this package
 * as the server's launcher jar in the app's assets, so the app starts it with its own command line
 * (R.array.args_jdt: "-DCLIENT_PORT=<port> ... -jar <jdt>/plugins/org.eclipse.equinox.launcher_*.jar
 * -configuration ... -data ..."). It connects back to the app's loopback port, speaks JSON-RPC with
 * Content-Length framing and answers from the documents' real text (JavaSources).
 */
package jdtls;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Content-Length framed JSON-RPC messages in serve and passes each to handle, which answers
 * through reply, error and notify; all three build a JSON object and write it with send to the one
 * output stream. The sources field is null until initialize runs, so a document request that
 * arrives earlier throws a NullPointerException, which handle turns into an error reply.
 */
public class LanguageServer {

    /**
     * Text of the open documents by path; closed documents are read from disk.
     */
    public final Map<String, String> open = new HashMap<>();
    /**
     * Every reply and notification is written and flushed here; in main's use, serve calls handle
     * on one thread, so messages go out one at a time.
     */
    public final OutputStream out;
    public JavaSources sources;

    public LanguageServer(OutputStream out) {
        this.out = out;
    }

    /**
     * The CLIENT_PORT property must be set: Integer.getInteger returns null without it, and
     * unboxing that null throws before any connection is tried.
     */
    public static void main(String[] args) throws Exception {
        // The app listens before it starts the process; the retries cover a slow bind.
        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(System.getProperty("CLIENT_HOST") == null ? InetAddress.getLoopbackAddress()
                        : InetAddress.getByName(System.getProperty("CLIENT_HOST")), Integer.getInteger("CLIENT_PORT"));
            } catch (ConnectException e) {
                // Attempts run for i = 0 to 100, so there are 101 tries with 100 ms sleeps between
                // them, about ten seconds in all, before the last ConnectException is rethrown.
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        new LanguageServer(socket.getOutputStream()).serve(socket.getInputStream());
        // Reached once readHeaders reports the end of the stream, that is, when the client has
        // closed its end.
        System.exit(0);
    }

    /**
     * Content-Length counts bytes, so the body is read as exactly that many bytes and only then
     * decoded as UTF-8; a stream that ends inside a body makes readFully throw EOFException.
     */
    public void serve(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int length;
        while ((length = readHeaders(in)) >= 0) {
            byte[] body = new byte[length];
            in.readFully(body);
            // A body that is not a JSON object, such as a batch array, makes getAsJsonObject
            // throw, and serve does not catch it.
            handle(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }

    /**
     * Returns the Content-Length of the next message, or -1 at the end of the stream.
     */
    private static int readHeaders(InputStream in) throws IOException {
        // Stays 0 when no Content-Length header comes before the blank line.
        int length = 0;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            // Bytes are gathered up to each '\n' and every '\r' is dropped, so CRLF and bare LF
            // both end a line; "Content-Length: 52\r\n\r\n" gives the header "Content-Length: 52",
            // then an empty line, and the result is 52.
            if (c != '\n') {
                if (c != '\r') line.write(c);
                continue;
            }
            String header = line.toString(StandardCharsets.US_ASCII.name());
            line.reset();
            if (header.isEmpty()) return length;
            // The match ignores case, and 15 is the length of "content-length:"; if the header
            // repeats, the last value wins, and a value that is not a number throws
            // NumberFormatException.
            if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        // A stream that ends before the blank line, even in the middle of a header, drops that
        // partial message.
        return -1;
    }

    public void handle(JsonObject message) throws IOException {
        // These three lines run before the try, so a message with no method throws out of handle
        // and ends serve.
        String method = message.get("method").getAsString();
        JsonElement id = message.get("id");
        JsonObject params = message.has("params") && message.get("params").isJsonObject() ? message.getAsJsonObject("params") : new JsonObject();
        String path = params.has("textDocument") ? JavaSources.path(params.getAsJsonObject("textDocument").get("uri").getAsString()) : null;
        try {
            switch (method) {
                case "initialize":
                    // Needs rootPath in the params and hands JavaSources the same open map that
                    // the didOpen, didChange and didClose cases update.
                    sources = new JavaSources(params.get("rootPath").getAsString(), open);
                    JsonObject capabilities = new JsonObject();
                    // In LSP, sync kind 2 means incremental, so didChange carries edits with
                    // ranges instead of the whole text.
                    capabilities.addProperty("textDocumentSync", 2);
                    for (String provider : new String[]{"hoverProvider", "documentSymbolProvider", "referencesProvider", "renameProvider"}) {
                        capabilities.addProperty(provider, true);
                    }
                    JsonObject result = new JsonObject();
                    result.add("capabilities", capabilities);
                    // The reply goes out first so that the client has its capabilities before the
                    // status notification arrives.
                    reply(id, result);
                    JsonObject status = new JsonObject();
                    status.addProperty("type", "Started");
                    status.addProperty("message", "Ready");
                    notify("language/status", status);
                    break;
                case "textDocument/didOpen":
                    open.put(path, params.getAsJsonObject("textDocument").get("text").getAsString());
                    publish(params, path);
                    break;
                case "textDocument/didChange":
                    // Starts from the current text and applies the changes in order, because each
                    // change's range refers to the text left by the changes before it.
                    String text = sources.text(path);
                    for (JsonElement change : params.getAsJsonArray("contentChanges")) {
                        text = JavaSources.apply(text, change.getAsJsonObject());
                    }
                    open.put(path, text);
                    publish(params, path);
                    break;
                case "textDocument/didClose":
                    // After removal the document is read from disk again; its last published
                    // diagnostics are not cleared.
                    open.remove(path);
                    JsonObject log = new JsonObject();
                    log.addProperty("type", 3);
                    log.addProperty("message", ">> document/didClose");
                    notify("window/logMessage", log);
                    break;
                case "textDocument/documentSymbol":
                    reply(id, sources.symbols(path));
                    break;
                case "textDocument/hover":
                    reply(id, sources.hover(path, params.getAsJsonObject("position")));
                    break;
                case "textDocument/references":
                    reply(id, sources.references(path, params.getAsJsonObject("position"),
                            params.getAsJsonObject("context").get("includeDeclaration").getAsBoolean()));
                    break;
                case "textDocument/rename":
                    reply(id, sources.rename(path, params.getAsJsonObject("position"), params.get("newName").getAsString()));
                    break;
                case "shutdown":
                    reply(id, JsonNull.INSTANCE);
                    break;
                case "exit":
                    System.exit(0);
                    break;
                default:
                    // Notifications (the app numbers them too) get no reply; the saved and the
                    // changed workspace files are read again on the next request.
                    if (!method.contains("/did") && !method.equals("initialized")) error(id, -32601, "Unsupported method " + method);
            }
        } catch (RuntimeException | AssertionError | StackOverflowError e) {
            // A failing request becomes a JSON-RPC internal error (-32603), and the loop in serve
            // keeps running; an exception with no message, such as a bare NullPointerException, is
            // reported by its toString.
            error(id, -32603, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void publish(JsonObject params, String path) throws IOException {
        JsonObject diagnostics = new JsonObject();
        diagnostics.add("uri", params.getAsJsonObject("textDocument").get("uri"));
        diagnostics.add("diagnostics", sources.diagnostics(path));
        notify("textDocument/publishDiagnostics", diagnostics);
    }

    private void reply(JsonElement id, JsonElement result) throws IOException {
        JsonObject message = new JsonObject();
        // The id goes back unchanged, whether the client sent a number or a string.
        message.add("id", id);
        message.add("result", result);
        send(message);
    }

    public void error(JsonElement id, int code, String text) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", text);
        JsonObject message = new JsonObject();
        message.add("id", id);
        message.add("error", error);
        send(message);
    }

    private void notify(String method, JsonObject params) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("method", method);
        message.add("params", params);
        send(message);
    }

    private void send(JsonObject message) throws IOException {
        message.addProperty("jsonrpc", "2.0");
        // Content-Length must count UTF-8 bytes and not chars: a body holding "é" adds 2 to the
        // count. jsonrpc is added to the caller's object, so that object is changed.
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
