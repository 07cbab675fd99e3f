package unnamed;

/** Geometry flags of native views. */
public final class ViewGeometry {
    public static final int FLAGS = 0;

    private ViewGeometry() {
    }
}
