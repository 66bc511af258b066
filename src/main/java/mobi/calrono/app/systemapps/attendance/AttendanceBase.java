/*
 * Declares an empty abstract base type in the attendance package, with no fields or methods.
 */
package mobi.calrono.app.systemapps.attendance;

public abstract class AttendanceBase {
}
