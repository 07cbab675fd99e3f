package unnamed;

/** Receives one event payload. */
public interface Handler {
    void handle(EventPayload payload);
}
