/*
 * Plain holder for an id, a name and a JSONArray of pins, with a getter and setter for each.
 */
package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

public class TagSelection {

    String id;
    String name;
    JSONArray pins;

    public String getId() {
        return id;
    }

    public JSONArray getPins() {
        return pins;
    }

    public String getName() {
        return name;
    }

    public void setId(String id){
        this.id = id;
    }
    public void setPins(JSONArray pins){
        this.pins = pins;
    }
    public void setName(String name){
        this.name = name;
    }
}
