/*
 * Contract for releasing resources through one no-argument dispose call.
 */
package mobi.calrono.app.resourcemanagement;

public interface ResourceDisposer {
    void dispose();
}
