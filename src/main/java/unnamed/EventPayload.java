/*
 * Wraps one event value for a Handler.
 */
package unnamed;

/** One event's value. */
public final class EventPayload {
    public final Object value;

    public EventPayload(Object value) {
        this.value = value;
    }
}
