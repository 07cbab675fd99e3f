package unnamed;

/** Reports a failed object creation by throwing it. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
