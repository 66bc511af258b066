/*
 * Single no-argument callback telling an implementer to refresh.
 */
package mobi.calrono.appsv2;

public interface RefreshListener {
    public void onRefresh();
}
