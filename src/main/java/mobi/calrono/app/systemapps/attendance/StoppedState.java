/*
 * Extends SwipeController with a stop handler that ResumeState calls after clearing busy, and
 * overrides the service-stop and swipe-completion hooks.
 */
package mobi.calrono.app.systemapps.attendance;

class StoppedState extends SwipeController {

    void handleStop() {
        throw null;
    }

    @Override
    protected void notifyServiceStop() {
        throw new AbstractMethodError();
    }

    @Override
    protected void completeSwipe() {
        throw new AbstractMethodError();
    }
}
