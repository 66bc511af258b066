/*
 * Callback that reports a single position.
 */
package mobi.calrono.app.myday;

public interface PositionListener {
    void onPosition(int position);
}
