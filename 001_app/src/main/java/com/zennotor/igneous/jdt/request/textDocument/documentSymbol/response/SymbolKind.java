/*
 * Maps numeric symbol kind codes to constants by scanning the declared values for a matching code.
 */
package com.zennotor.igneous.jdt.request.textDocument.documentSymbol.response;

/**
 * Codes 1 to 26. resolveSymbolKind returns null for any other code.
 */
public enum SymbolKind {

    /**
     * Each code equals the ordinal plus one, e.g. Class is 5 and TypeParameter is 26.
     */
    File(1), Module(2), Namespace(3), Package(4), Class(5), Method(6), Property(7), Field(8),
    Constructor(9), Enum(10), Interface(11), Function(12), Variable(13), Constant(14), String(15),
    Number(16), Boolean(17), Array(18), Object(19), Key(20), Null(21), EnumMember(22), Struct(23),
    Event(24), Operator(25), TypeParameter(26);

    private final int kind;

    SymbolKind(int kind) {
        this.kind = kind;
    }

    public static SymbolKind resolveSymbolKind(int kind) {
        for (SymbolKind e : values()) {
            // For example, 27 matches nothing and reaches the null return.
            if (e.kind == kind) {
                return e;
            }
        }
        return null;
    }

}
