/*
 * Starts AsyncTasks on one of AsyncTask's two standard executors. When rush is true the task goes
 * to the shared thread pool and can run alongside other tasks. Otherwise it goes to the serial
 * executor, where tasks run one at a time in submission order. Each public method forwards to a
 * private helper that picks the executor.
 */
package mobi.calrono.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public class TaskExecutor {

    public static void executeJson(AsyncTask<JSONObject, Void, String> task, JSONObject request, boolean rush) {
        runJsonOnExecutor(task, request, rush);
    }

    /**
     * The raw AsyncTask type lets any task that takes String parameters be passed in.
     */
    public static void executeStrings(AsyncTask task, String[] params, boolean rush) {
        runStringsOnExecutor(task, params, rush);
    }

    private static void runJsonOnExecutor(AsyncTask<JSONObject, Void, String> task,
            JSONObject request, boolean rush) {
        task.executeOnExecutor(rush
                        ? AsyncTask.THREAD_POOL_EXECUTOR
                        : AsyncTask.SERIAL_EXECUTOR,
                        request);
    }

    private static void runStringsOnExecutor(AsyncTask task,
            String[] params, boolean rush) {
        task.executeOnExecutor(rush
                        ? AsyncTask.THREAD_POOL_EXECUTOR
                        : AsyncTask.SERIAL_EXECUTOR,
                        params);
    }
}
