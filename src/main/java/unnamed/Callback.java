package unnamed;

/** Answers a pending web permission request. */
public interface Callback {
    void resolvePermission(Boolean granted);
}
