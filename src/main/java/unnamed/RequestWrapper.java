package unnamed;

/** The text that a page posted. */
public final class RequestWrapper {
    private final String payload;

    public RequestWrapper(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
