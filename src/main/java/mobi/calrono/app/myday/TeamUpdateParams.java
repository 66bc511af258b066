/*
 * A mutable holder for one filter string, handed to every team-update data source.
 */
package mobi.calrono.app.myday;

public class TeamUpdateParams {
    String filter;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;

    }

    public void notifyChanged(String filter) {
    }
}
