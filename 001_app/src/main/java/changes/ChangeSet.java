/*
 * Pairs the added and removed file lists, keeping the exact list references passed in.
 */
package changes;

import java.util.List;

public class ChangeSet {

    public List<ChangedFile> added;
    public List<ChangedFile> removed;

    public ChangeSet(List<ChangedFile> added, List<ChangedFile> removed){
        this.added = added;
        this.removed = removed;
    }
}
