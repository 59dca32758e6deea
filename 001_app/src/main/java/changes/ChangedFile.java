/*
 * Describes one changed file by a uri and a name, both public and mutable.
 */
package changes;

public class ChangedFile {

    public String uri;
    public String name;

    public ChangedFile(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

}
