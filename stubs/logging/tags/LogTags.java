// Stand-in for the logging.tags library (no registry serves it): the app's log tag.
package logging.tags;

public class LogTags {
    public static final String TAG = "calrono";
}
