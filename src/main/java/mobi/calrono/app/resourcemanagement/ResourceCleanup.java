/*
 * Contract for releasing resources through one no-argument cleanup call.
 */
package mobi.calrono.app.resourcemanagement;

public interface ResourceCleanup {
    void cleanup();
}
