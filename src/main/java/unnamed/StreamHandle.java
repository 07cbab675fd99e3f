package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** Holds an open stream until it is closed. */
public final class StreamHandle {
    private final Closeable stream;

    public StreamHandle(Closeable stream) {
        this.stream = stream;
    }

    public void close() throws IOException {
        stream.close();
    }
}
