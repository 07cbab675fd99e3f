package unnamed;

import java.util.logging.Logger;

/** The logger of Gson's constructor handling. */
public final class GsonLogger {
    public final Logger logger;

    public GsonLogger(Logger logger) {
        this.logger = logger;
    }
}
