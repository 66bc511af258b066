/*
 * Holds shared constants for projects and tasks: a storage path prefix picked from the base URL,
 * and the task statuses.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.helpers.AppConstants;

public class Constants {
    /**
     * Exact string comparison, so any other base URL selects the "huddlesProd/" prefix.
     */
    public static final String huddlesPathPrefix = AppConstants.baseUrl.equals("https://sandconsole.example/") ? "huddlesDev/" : "huddlesProd/";

    /**
     * Each status pairs a lowercase value with a string id; OPENED's value matches the "opened"
     * status CreateProjectActivity writes.
     */
    public enum TaskStatuses{
        PAUSED("paused","500"),
        CREATED("created","201"),
        CLOSED("closed","400"),
        OPENED("opened","200");

        String val;
        String id;

        TaskStatuses(String val,String id){
            this.val = val;
            this.id = id;
        }

        public String getId(){
            return id;
        }

        public String getVal(){
            return val;
        }

    }
}
