package mobi.calrono.app.myday;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.myday.data.models.MyDayAttendenceModel;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayBirthdayModel;
import mobi.calrono.app.myday.data.models.MyDayChannelModel;
import mobi.calrono.app.myday.data.models.MyDayDashBoardModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.app.myday.data.models.MyDayEmailModel;
import mobi.calrono.app.myday.data.models.MyDayEventModel;
import mobi.calrono.app.myday.data.models.MyDayLeaveModel;
import mobi.calrono.app.myday.data.models.MyDayNewUserModel;
import mobi.calrono.app.myday.data.models.MyDayPollModel;
import mobi.calrono.app.myday.data.models.MyDayPostModel;
import mobi.calrono.app.myday.data.models.MyDayProjectModel;
import mobi.calrono.app.myday.data.models.MyDayQuoteModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.app.myday.data.models.MyDayTasksModel;
import mobi.calrono.app.myday.data.models.MydayTeamUpdatesModel;
import mobi.calrono.app.myday.data.models.MydayWorkflowModel;
import mobi.calrono.app.myday.data.models.ShortcutModel;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

/**
 * Turns My Day JSON cards into typed models and writes the storable ones to the local database.
 */
public class MyDayModelUtils {

    /**
     * Returns at once. The inserts run later on the shared thread pool, so the data is not stored
     * yet when this returns.
     */
    public static void saveMyDayResults(Context context, List<MyDayBaseModel> models) {
        new AsyncTask<String, String, String>() {
            protected String doInBackground(String... params) {
                // The list is read from a background thread, so the caller must not change it
                // after handing it over.
                for (int i = 0; i < models.size(); i++) {
                    MyDayBaseModel modelBase = models.get(i);
                    // Only post, poll, event and channel_suggestion cards are stored; every other
                    // type is skipped. Each cast depends on parseMyDayModel having built the
                    // matching class for that type string, or it throws ClassCastException on the
                    // worker thread.
                    switch (modelBase.type) {
                        case "post":
                            MyDayPostModel postModel = (MyDayPostModel) modelBase;
                            // results must be non-null here. Gson leaves a list null when the key
                            // is absent, and this loop would then throw.
                            for (int j = 0; j < postModel.results.size(); j++) {
                                OtherPosts otherPosts = postModel.results.get(j);
                                // Posts and polls share the post table, and this tag is what marks
                                // rows that came from My Day.
                                otherPosts.setSourceType("myday");
                                CalronoDBTools.getInstance(context).getGroupDao().insertPost(otherPosts);
                            }
                            break;

                        case "poll":
                            MyDayPollModel pollModel = (MyDayPollModel) modelBase;
                            for (int j = 0; j < pollModel.results.size(); j++) {
                                OtherPosts otherPosts = pollModel.results.get(j);
                                otherPosts.setSourceType("myday");
                                CalronoDBTools.getInstance(context).getGroupDao().insertPost(otherPosts);
                            }
                            break;

                        // Events and channel suggestions are inserted as they are, with no source
                        // tag.
                        case "event":
                            MyDayEventModel eventModel = (MyDayEventModel) modelBase;
                            for (int j = 0; j < eventModel.results.size(); j++) {
                                CalronoDBTools.getInstance(context).getEventDao().insertEvent(eventModel.results.get(j));
                            }
                            break;

                        case "channel_suggestion":
                            MyDayChannelModel channelModel = (MyDayChannelModel) modelBase;
                            for (int j = 0; j < channelModel.results.size(); j++) {
                                CalronoDBTools.getInstance(context).getChannelDao().insertChannel(channelModel.results.get(j));
                            }

                            break;
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Maps one card to its subclass, chosen by the "type" key. A missing or unknown type returns
     * null, so callers must handle null.
     */
    public static MyDayBaseModel parseMyDayModel(JSONObject object) {
        switch (object.optString("type")) {
            case "shortcut":
                Gson gson1 = new Gson();
                // The object is serialised back to text so Gson can fill fields by their JSON key
                // names. That includes "type", which saveMyDayResults later switches on.
                ShortcutModel shortcutModel =
                        gson1.fromJson(object.toString(), new TypeToken<ShortcutModel>() {
                        }.getType());
                return shortcutModel;

            case "quote":
                Gson gson2 = new Gson();
                MyDayQuoteModel model =
                        gson2.fromJson(object.toString(), new TypeToken<MyDayQuoteModel>() {
                        }.getType());
                return model;

            case "workflow":
                Gson gson5 = new Gson();
                MydayWorkflowModel model1 =
                        gson5.fromJson(object.toString(), new TypeToken<MydayWorkflowModel>() {
                        }.getType());
                return model1;

            case "dashboard":
                Gson gson9 = new Gson();
                MyDayDashBoardModel model9 =
                        gson9.fromJson(object.toString(), new TypeToken<MyDayDashBoardModel>() {
                        }.getType());
                return model9;

            case "email_inbox":
                Gson gson11 = new Gson();
                MyDayEmailModel model11 =
                        gson11.fromJson(object.toString(), new TypeToken<MyDayEmailModel>() {
                        }.getType());
                return model11;

            // Both types map to one class. The type field keeps whichever of the two strings
            // arrived.
            case "birthday":
            case "celebration":

                Gson gson12 = new Gson();
                MyDayBirthdayModel model12 =
                        gson12.fromJson(object.toString(), new TypeToken<MyDayBirthdayModel>() {
                        }.getType());
                return model12;

            case "new_member":

                Gson gson21 = new Gson();
                MyDayNewUserModel model21 =
                        gson21.fromJson(object.toString(), new TypeToken<MyDayNewUserModel>() {
                        }.getType());
                return model21;

            case "post":

                Gson gson13 = new Gson();
                MyDayPostModel model13 =
                        gson13.fromJson(object.toString(), new TypeToken<MyDayPostModel>() {
                        }.getType());
                return model13;

            case "event":

                Gson gson14 = new Gson();
                MyDayEventModel model14 =
                        gson14.fromJson(object.toString(), new TypeToken<MyDayEventModel>() {
                        }.getType());
                return model14;

            case "poll":

                Gson gson15 = new Gson();
                MyDayPollModel model15 =
                        gson15.fromJson(object.toString(), new TypeToken<MyDayPollModel>() {
                        }.getType());
                return model15;

            case "channel_suggestion":
                Gson gson16 = new Gson();
                MyDayChannelModel model16 =
                        gson16.fromJson(object.toString(), new TypeToken<MyDayChannelModel>() {
                        }.getType());
                return model16;

            case "project":
                Gson gson17 = new Gson();
                MyDayProjectModel model17 =
                        gson17.fromJson(object.toString(), new TypeToken<MyDayProjectModel>() {
                        }.getType());
                return model17;

            case "task":
                Gson gson18 = new Gson();
                MyDayTasksModel model18 =
                        gson18.fromJson(object.toString(), new TypeToken<MyDayTasksModel>() {
                        }.getType());
                return model18;

            case "reimbursement":
                Gson gson19 = new Gson();
                MyDayReimbursementModel reimbursementModel =
                        gson19.fromJson(object.toString(), new TypeToken<MyDayReimbursementModel>() {
                        }.getType());
                return reimbursementModel;
            case "leave":
                Gson gson20 = new Gson();
                MyDayLeaveModel leaveModel =
                        gson20.fromJson(object.toString(), new TypeToken<MyDayLeaveModel>() {
                        }.getType());
                return leaveModel;
            case "user_profile_completion":
                Gson gson22 = new Gson();
                MyDayEditProfileModel myDayEditProfileModel =
                        gson22.fromJson(object.toString(), new TypeToken<MyDayEditProfileModel>() {
                        }.getType());
                return myDayEditProfileModel;
            case "team_update":
                Gson gson31 = new Gson();
                MydayTeamUpdatesModel teamUpdateModel =
                        gson31.fromJson(object.toString(), new TypeToken<MydayTeamUpdatesModel>() {
                        }.getType());
                return teamUpdateModel;
            case "attendance_notification":
                Gson gson41 = new Gson();
                MyDayAttendenceModel attendenceModel =
                        gson41.fromJson(object.toString(), new TypeToken<MyDayAttendenceModel>() {
                        }.getType());

                return attendenceModel;
        }
        return null;
    }

}
