/*
 * No-argument callback; implementers act when onResult is invoked.
 */
package mobi.calrono.appsv2;

public interface ResultListener {
    void onResult();
}
