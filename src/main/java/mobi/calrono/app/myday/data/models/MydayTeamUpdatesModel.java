/*
 * Team update card holding its entries as a raw JSONArray.
 */
package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

public class MydayTeamUpdatesModel extends MyDayBaseModel {
    public JSONArray teamUpdates;
}
