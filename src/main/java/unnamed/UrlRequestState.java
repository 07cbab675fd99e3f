package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** A URL request's state (1 started, 4 response started) and its response info. */
public final class UrlRequestState {
    public final AtomicInteger state = new AtomicInteger();
    public Object responseInfo;

    /** Told when the response has started. */
    public interface Callback {
        void onResponseStarted(UrlRequestState request, Object responseInfo);
    }
}
