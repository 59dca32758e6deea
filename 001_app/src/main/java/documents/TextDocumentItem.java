package documents;

/**
 * A document with its whole text, as sent when it is opened.
 */
public class TextDocumentItem {

    public String uri;
    public String languageId;
    public int version;
    public String text;

    public TextDocumentItem(String uri, String languageId, int version, String text) {
        this.uri = uri;
        this.languageId = languageId;
        this.version = version;
        this.text = text;
    }
}
