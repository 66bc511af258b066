/*
 * Card for the "new_member" type, listing UserDetailsModel entries with a message type.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.UserDetailsModel;

public class MyDayNewUserModel extends MyDayBaseModel {
    public List<UserDetailsModel> results;
    public String message_type;
}
