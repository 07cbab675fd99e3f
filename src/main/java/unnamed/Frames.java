package unnamed;

import android.view.View;

/** Runs a task after a view's next frame, then hands its result to a completion. */
public final class Frames {
    /** One step of work; its result goes to the next step. */
    public interface Task {
        Object invoke(Object argument);
    }

    public static void afterDraw(Task task, Task completion, View view) {
        view.invalidate();
        view.post(() -> completion.invoke(task.invoke(view)));
    }

    /** The session's frame scheduler form of afterDraw. */
    public void invoke(View view, Task task, Task completion) {
        afterDraw(task, completion, view);
    }
}
