/*
 * Holds one event read from JSON by Gson: its id, name, start and end dates as raw strings, and a
 * nested location holding an address. Nothing can be changed after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class EventModel {
    /**
     * The dates are kept as the JSON strings; nothing here parses them.
     */
    private String end_date;

    @SerializedName("_id")
    private String id;
    private Location location;
    private String name;
    private String start_date;

    public final String getEnd_date() {
        return this.end_date;
    }

    public final String getId() {
        return this.id;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final String getName() {
        return this.name;
    }

    public final String getStart_date() {
        return this.start_date;
    }

    /**
     * Maps the nested "location" object. Only its "address" is read.
     */
    public final class Location {
        private String address;

        public final String getAddress() {
            return this.address;
        }
    }
}
