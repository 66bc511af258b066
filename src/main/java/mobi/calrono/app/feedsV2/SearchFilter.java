/*
 * Mutable holder for one search filter's title, name, subtitle, description, user array and
 * selected flag, with a getter and setter for each. getUsers returns the stored JSONArray itself,
 * so a caller that changes it changes this filter.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public class SearchFilter {

    String title;
    String name;
    JSONArray users;
    String subtitle;
    String description;

    /**
     * Defaults to false until setSelected is called.
     */
    boolean selected;

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public JSONArray getUsers() {
        return users;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsers(JSONArray users) {
        this.users = users;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
