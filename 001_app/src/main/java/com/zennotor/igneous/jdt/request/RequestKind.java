/*
 * Request kinds whose IDs are drawn from the shared ResultMethod.ID counter as the constants
 * initialise, in declaration order, so their values depend on the counter's value when this enum
 * is first initialised. resolveRequestKind maps an ID back to its kind, or returns null if none
 * matches.
 */
package com.zennotor.igneous.jdt.request;

import zallevia.ResultMethod;

public enum RequestKind {

    initialize(ResultMethod.ID++),
    exit(ResultMethod.ID++),
    shutdown(ResultMethod.ID++),
    didOpen(ResultMethod.ID++),
    didSave(ResultMethod.ID++),
    didClose(ResultMethod.ID++),
    didChangeConfiguration(ResultMethod.ID++),
    didChangeWatchedFiles(ResultMethod.ID++),
    didChangeWorkspaceFolders(ResultMethod.ID++),
    didChangeTextDocument(ResultMethod.ID++)
    ;

    public final int ID;

    RequestKind(int id) {
        this.ID = id;
    }

    public static RequestKind resolveRequestKind(int id) {

        for(RequestKind e : values()) {
            if(e.ID == id) {
                return e;
            }
        }

        return null;
    }
}
