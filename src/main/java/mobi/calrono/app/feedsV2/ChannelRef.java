/*
 * Plain holder for a channel's id and name, each with a getter and setter; both stay null until
 * set.
 */
package mobi.calrono.app.feedsV2;

public class ChannelRef {

    String id;
    String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
