package mobi.calrono.appsv2.rx;

/**
 * Made once by the application at start; nothing reads from it yet.
 */
public class SubjectHolder {
}
