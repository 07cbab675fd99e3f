package unnamed;

import com.google.gson.internal.UnsafeAllocator;

/** Gson's allocator, which creates an object without running its constructor. */
public final class InstanceAllocator {
    public static final UnsafeAllocator INSTANCE = UnsafeAllocator.INSTANCE;

    private InstanceAllocator() {
    }
}
