/*
 * Lists the kinds of push notification, each tied to the string that toString returns in place of
 * the constant's name.
 */
package mobi.calrono.app;

public enum PushNotyType {

    APP_UPDATE("app_update"),
    TASK_UPDATE("task update"),
    LOGOUT("logout"),
    CLEAR_CACHE_ITEMS("clear_cache_items"),
    CLEAR_CACHE_ALL("clear_cache_all"),
    NEW_CALRONO_VERSION("new_calrono_version"),
    INFO("info"),

    FEED("feed"),
    LEAVE("leave"),
    HUDDLES("huddles"),
    UNCATEGORIZED("others"),
    ATTENDANCE("attendance"),
    REIMBURSEMENT("reimbursement"),
    MESSAGES("message"),
    TASK("task"),
    REPORT("report"),
    DASHBOARD("dashboard"),

    ;

    private String type;

    PushNotyType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored string, not the constant name; for example MESSAGES gives "message" and
     * UNCATEGORIZED gives "others".
     */
    @Override
    public String toString() {
        return type;
    }
}
