/*
 * Maps numeric response IDs to the class each result should be parsed into. Every kind after
 * Unknown takes its ID from the shared ResultMethod.ID counter in declaration order, while Unknown
 * is fixed at -1 with no class.
 */
package com.zennotor.igneous.jdt.response;

import zallevia.ResultMethod;

import lsp.completion.CompletionItem;
import lsp.completion.CompletionList;

import app.command.Command;
import workspace.WorkspaceEdit;
import app.highlight.DocumentHighlight;
import app.hover.HoverResponse;
import app.lens.CodeLens;
import protocol.Location;
import app.lsp2.SymbolInformationResponse;

public enum ResultResponseKind {

    Unknown(-1, null),

    Hover(ResultMethod.ID++, HoverResponse.class),
    Definition(ResultMethod.ID++, Location.class),
    Reference(ResultMethod.ID++, Location.class),
    DocumentHighlight(ResultMethod.ID++, DocumentHighlight.class),
    SymbolInformation(ResultMethod.ID++, SymbolInformationResponse.class),
    CodeAction(ResultMethod.ID++, Command.class),
    Completion(ResultMethod.ID++, CompletionList.class),
    CompletionItemResolve(ResultMethod.ID++, CompletionItem.class),
    Codelens(ResultMethod.ID++, CodeLens.class),
    CodelensResolve(ResultMethod.ID++, CodeLens.class),
    Rename(ResultMethod.ID++, WorkspaceEdit.class),
    WillRenameFiles(ResultMethod.ID++, WorkspaceEdit.class)
    ;

    public final int ID;
    /**
     * This is the class the result is parsed into. Definition and Reference share Location, the
     * two Codelens kinds share CodeLens, and Rename and WillRenameFiles share WorkspaceEdit.
     */
    public final Class<? extends ResultMethod> cls;

    ResultResponseKind(int id, Class<? extends ResultMethod> cls) {
        this.ID = id;
        this.cls = cls;
    }

    public static ResultResponseKind resolveResultResponseKind(int id) {

        // Every ID of 100 or more resolves to Hover without searching the table.
        if(id >= 100) {
            return Hover;
        }

        for(ResultResponseKind e : values()) {
            if(e.ID == id)  {
                return e;
            }
        }

        // Unmatched IDs below 100 fall back to Unknown rather than null, unlike RequestKind.
        return Unknown;
    }

}
