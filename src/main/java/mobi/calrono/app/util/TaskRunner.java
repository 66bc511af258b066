package mobi.calrono.app.util;

/**
 * Runs a task's work off the main thread and hands the result or error back on the main thread.
 */
public class TaskRunner {

    private final AsyncRunner runner = new AsyncRunner();

    public <T, V> void execute(TaskCallback<T, V> task, V... params) {
        runner.execute(task, params);
    }
}
