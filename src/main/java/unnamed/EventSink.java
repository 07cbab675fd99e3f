package unnamed;

/** Takes an event value and up to three extra arguments. */
public interface EventSink {
    void send(Object value, Object first, Object second, Object third);
}
