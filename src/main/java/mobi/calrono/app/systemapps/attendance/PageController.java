/*
 * Base for the start and stop pages: each supplies showPage and tick, and shares a lazily built
 * 200 ms fade-in plus slots for its swipe controller.
 */
package mobi.calrono.app.systemapps.attendance;

import android.view.animation.AlphaAnimation;

abstract class PageController {

    private AlphaAnimation fadeIn = null;
    public StoppedState helper;
    public LoginSwipeController loginSwipe;
    public LogoutSwipeController logoutSwipe;

    abstract void showPage();
    abstract void tick();

    AlphaAnimation getFadeIn() {
        if(fadeIn == null) {
            fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(200);
        }
        return fadeIn;
    }

    /**
     * action must not be null; an unknown action, or a slot this page never filled, gives null.
     */
    public SwipeController getSwipeController(String action) {
        switch (action) {
            case "login"  : return loginSwipe;
            case "logout" : return logoutSwipe;
        }
        return null;
    }
}
