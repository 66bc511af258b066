/*
 * Holds one dashboard tile read from JSON by Gson: its id, name, sub-name and a nested data object
 * that carries a single string value. Nothing can be changed after parsing.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class DashboardModel {

    /**
     * Filled from the JSON key "dashboard_id".
     */
    @SerializedName("dashboard_id")
    private String dashboardId;
    private Data data;
    private String name;

    @SerializedName("sub_name")
    private String subName;

    /**
     * Maps the nested "data" object, whose only field read here is "value".
     */
    public final class Data {
        private String value;

        public final String getValue() {
            return this.value;
        }
    }

    public final String getDashboardId() {
        return this.dashboardId;
    }

    public final Data getData() {
        return this.data;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSubName() {
        return this.subName;
    }
}
