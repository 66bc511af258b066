/*
 * One item of the paged list in TeamUpdatesViewModel: a user, a Type, applied-from and applied-to
 * values and a duration stored as a double.
 */
package mobi.calrono.app.myday.data.models;

import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.leavemanagement.model.Type;
import mobi.calrono.app.myday.data.pojo.LeaveWrapper;

public class TeamUpdateUserModel {
    public Owner user;
    public Type type;
    public LeaveWrapper.LeaveModel.FromToModel applied_from;
    public LeaveWrapper.LeaveModel.FromToModel applied_to;
    public double duration;

}
