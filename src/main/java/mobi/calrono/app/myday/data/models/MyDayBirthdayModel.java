/*
 * Card for both "birthday" and "celebration" types, listing BirthdayModel entries with a message
 * type.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.myday.data.pojo.BirthdayModel;

public class MyDayBirthdayModel extends MyDayBaseModel {
    public List<BirthdayModel> results;
    public String message_type;
}
