/*
 * Mutable holder for the app id and subject id that TimelineFragment reads from its arguments and
 * TimelineViewModel sends as request parameters.
 */
package mobi.calrono.appsv2.activityTimeline;

public class SubjectArgs {
    String appId;
    String subjectId;

    public String getAppId() {
        return appId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
