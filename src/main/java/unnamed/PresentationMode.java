package unnamed;

/** VIEW moves the native views themselves; CAPTURE shows captured bitmaps over the web view. */
public enum PresentationMode {
    VIEW,
    CAPTURE
}
