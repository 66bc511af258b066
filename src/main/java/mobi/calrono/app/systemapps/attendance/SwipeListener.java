/*
 * Single-method callback interface called with no arguments on a swipe.
 */
package mobi.calrono.app.systemapps.attendance;

public interface SwipeListener {
    void onSwipe();
}
