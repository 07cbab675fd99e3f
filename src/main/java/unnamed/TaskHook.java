package unnamed;

import java.io.IOException;

/** A task run once, such as the response-started notice. */
public interface TaskHook {
    void run() throws IOException;
}
