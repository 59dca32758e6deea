/*
 * Maps numeric completion kind codes to constants by a linear search over the declared values.
 */
package com.zennotor.igneous.jdt.request.textDocument.completion.response;

/**
 * Codes 1 to 25. resolveCompletionItemKind returns null for any other code.
 */
public enum CompletionItemKind {

    /**
     * Each code is the constant's ordinal plus one, e.g. Class is 7.
     */
    Text(1), Method(2), Function(3), Constructor(4), Field(5), Variable(6), Class(7), Interface(8),
    Module(9), Property(10), Unit(11), Value(12), Enum(13), Keyword(14), Snippet(15), Color(16),
    File(17), Reference(18), Folder(19), EnumMember(20), Constant(21), Struct(22), Event(23),
    Operator(24), TypeParameter(25);

    private final int kind;

    CompletionItemKind(int kind) {
        this.kind = kind;
    }

    public static CompletionItemKind resolveCompletionItemKind(int kind) {
        // For example, 7 stops the scan at Class, while 0 scans every constant and falls through.
        for (CompletionItemKind e : values()) {
            if (e.kind == kind) {
                return e;
            }
        }
        return null;
    }

}
