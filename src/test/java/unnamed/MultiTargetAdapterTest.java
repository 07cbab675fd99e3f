/*
 * Tests MultiTargetAdapter, which is built around one target plus a byte and passes handle,
 * hasPendingState, createInstance, run and onSuccess on to that target. Each test supplies its own
 * target and records the effects in local lists or arrays. The createInstance failures are checked
 * against the messages from Gson's constructor and allocation helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The adapter's public calls made with the caller's own target. */
public class MultiTargetAdapterTest {
    /**
     * Records whether its constructor ran, so a built instance shows true and an allocated one
     * keeps the default false.
     */
    public static class Plain {
        public boolean built;

        public Plain() {
            built = true;
        }
    }

    /**
     * Its public constructor can be looked up, but invoking it fails because the class is
     * abstract.
     */
    public abstract static class Abstract {
        public Abstract() {
        }
    }

    /**
     * The exception thrown here must come back as the cause of the adapter's exception.
     */
    public static class Throwing {
        public Throwing() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * The private constructor is fetched without being made accessible, so invoking it raises
     * IllegalAccessException.
     */
    private static class Hidden {
        private Hidden() {
        }
    }

    @Test
    public void handleSendsOnlyTheValueAndPendingStateReadsBothFlags() {
        List<Object> sent = new ArrayList<>();
        new MultiTargetAdapter((EventSink) (value, a, b, c) -> {
            sent.add(value);
            // Records true only when all three extra arguments are null, so the list must be
            // exactly "tick" then true.
            sent.add(a == null && b == null && c == null);
        }, (byte) 0).handle(new EventPayload("tick"));
        assertEquals(List.of("tick", true), sent);

        PendingState state = new PendingState();
        MultiTargetAdapter query = new MultiTargetAdapter(state, (byte) 0);
        // With neither flag set the answer is false; setting either running or queued alone makes
        // it true.
        assertFalse(query.hasPendingState());
        state.running = true;
        assertTrue(query.hasPendingState());
        state.running = false;
        state.queued = true;
        assertTrue(query.hasPendingState());
    }

    @Test
    public void createInstanceInvokesOrAllocatesWithGsonsMessages() throws Exception {
        assertTrue(((Plain) new MultiTargetAdapter(Plain.class.getConstructor(), (byte) 2).createInstance()).built);
        Plain allocated = (Plain) new MultiTargetAdapter(Plain.class, (byte) 0).createInstance();
        // Allocation skips the constructor, so built stays false.
        assertFalse(allocated.built);

        try {
            new MultiTargetAdapter(Abstract.class.getConstructor(), (byte) 2).createInstance();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Failed to invoke constructor 'unnamed.MultiTargetAdapterTest$Abstract()'"));
        }
        try {
            new MultiTargetAdapter(Throwing.class.getConstructor(), (byte) 2).createInstance();
            fail();
        } catch (RuntimeException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
        try {
            new MultiTargetAdapter(Hidden.class.getDeclaredConstructor(), (byte) 2).createInstance();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unexpected IllegalAccessException occurred (Gson 2.13.2)"));
            assertTrue(e.getCause() instanceof IllegalAccessException);
        }
        try {
            // Class cannot be allocated, and Gson reports it with this message.
            new MultiTargetAdapter(Class.class, (byte) 0).createInstance();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unable to create instance of class java.lang.Class."));
        }
        try {
            // Gson's allocator refuses an interface with an Error, which the adapter leaves as it is.
            new MultiTargetAdapter(Runnable.class, (byte) 0).createInstance();
            fail();
        } catch (AssertionError e) {
            assertTrue(e.getMessage().contains("Interfaces can't be instantiated!"));
        }
    }

    @Test
    public void runClosesTheStreamOrNotifiesTheFirstResponseStartOnly() throws Exception {
        boolean[] closed = {false};
        // The Closeable sets the flag, which proves that run closed the stream.
        new MultiTargetAdapter(new StreamHandle((Closeable) () -> closed[0] = true), (byte) 5).run();
        assertTrue(closed[0]);

        UrlRequestState request = new UrlRequestState();
        request.responseInfo = "info";
        List<Object> notices = new ArrayList<>();
        MultiTargetAdapter notice = new MultiTargetAdapter(new ResponseStartTask(request,
                (state, info) -> notices.add(info)), (byte) 0);
        notice.run();
        // While state is 0, run sends nothing.
        assertTrue(notices.isEmpty());
        request.state.set(1);
        // The first run after state 1 notifies once and moves state to 4, so the second run sends
        // nothing more.
        notice.run();
        notice.run();
        assertEquals(List.of("info"), notices);
        assertEquals(4, request.state.get());
        // No assertion follows, so this call only has to return without throwing.
        notice.onSuccess(null);
    }
}
