/*
 * Keeps one DiagnosticOverlay per file path in a process-wide map. init must run before any other
 * static method, since each reads instance. Opening a path already present releases the old
 * overlay before replacing it, and close and closeAll release every overlay they drop, so its
 * listeners are unregistered.
 */
package com.zennotor.igneous.screen.main;

import app.binding.CodeEditorFragmentBinding;

import java.util.HashMap;
import java.util.Map;

public class EditorSessions {

    public static EditorSessions instance;
    public final HashMap<String, DiagnosticOverlay> sessions = new HashMap<>();

    public static DiagnosticOverlay open(String filePath, CodeEditorFragmentBinding editorView) {
        DiagnosticOverlay existing = instance.sessions.get(filePath);
        if (existing != null) {
            existing.release();
        }
        DiagnosticOverlay session = new DiagnosticOverlay(filePath, editorView);
        instance.sessions.put(filePath, session);
        return session;
    }

    public static void closeAll() {
        for (Map.Entry<String, DiagnosticOverlay> entry : instance.sessions.entrySet()) {
            entry.getValue().release();
        }
        instance.sessions.clear();
    }

    public static void close(String filePath) {
        DiagnosticOverlay session = instance.sessions.remove(filePath);
        if (session != null) {
            session.release();
        }
    }

    public static DiagnosticOverlay get(String filePath) {
        return instance.sessions.get(filePath);
    }

    public static void init() {
        // Repeated calls keep the existing instance and its sessions.
        if (instance != null) return;
        instance = new EditorSessions();
    }
}
