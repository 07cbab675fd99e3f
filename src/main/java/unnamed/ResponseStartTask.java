package unnamed;

/** The response-started notice of one URL request. */
public final class ResponseStartTask {
    public final UrlRequestState request;
    public final UrlRequestState.Callback callback;

    public ResponseStartTask(UrlRequestState request, UrlRequestState.Callback callback) {
        this.request = request;
        this.callback = callback;
    }
}
