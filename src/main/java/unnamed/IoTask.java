package unnamed;

import java.io.IOException;

/** A task doing I/O, such as closing a stream. */
public interface IoTask {
    void run() throws IOException;
}
