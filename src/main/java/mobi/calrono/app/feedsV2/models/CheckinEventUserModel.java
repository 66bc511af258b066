/*
 * An Owner that also carries the user's status for an event and a waiting-list count.
 */
package mobi.calrono.app.feedsV2.models;

public final class CheckinEventUserModel extends Owner {

    public final String getEvent_user_status() {
        return this.event_user_status;
    }

    public final Integer getWaiting_list_count() {
        return this.waiting_list_count;
    }

    public final void setEvent_user_status(String event_user_status) {
        this.event_user_status = event_user_status;
    }

    public final void setWaiting_list_count(Integer waiting_list_count) {
        this.waiting_list_count = waiting_list_count;
    }

    /**
     * Starts as an empty string, so the getter returns non-null until something sets null.
     */
    private String event_user_status = "";
    /**
     * A boxed Integer that stays null until it is set, so unboxing it before then throws a
     * NullPointerException.
     */
    private Integer waiting_list_count;
}
