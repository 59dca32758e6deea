/*
 * Holds one symbol entry of a response, with its name, numeric kind, location and container name,
 * and turns the kind into a SymbolKind on demand.
 */
package app.lsp2;

import protocol.Location;
import zallevia.ResultMethod;

import com.zennotor.igneous.jdt.request.textDocument.documentSymbol.response.SymbolKind;

public class SymbolInformationResponse extends ResultMethod {

    public String name;
    public int kind;
    public Location location;
    public String containerName;

    private SymbolKind symbolKind;

    /**
     * Resolves kind on the first call and caches the result, so a later change to kind is not
     * reflected.
     */
    public SymbolKind getSymbolKind() {
        if (symbolKind == null) {
            symbolKind = SymbolKind.resolveSymbolKind(kind);
        }
        return symbolKind;
    }

    @Override
    public String toString() {
        return "SymbolInformationResponse{" +
                "name='" + name + '\'' +
                ", kind=" + getSymbolKind().name() +
                ", location=" + location +
                ", containerName='" + containerName + '\'' +
                '}';
    }

}
