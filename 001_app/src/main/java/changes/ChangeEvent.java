/*
 * Wraps one ChangeSet as an event in a public, mutable field.
 */
package changes;

public class ChangeEvent {

    public ChangeSet event;

    public ChangeEvent(ChangeSet event) {
        this.event = event;
    }

}
