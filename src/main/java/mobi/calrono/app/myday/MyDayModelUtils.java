/*
 * Turns "My Day" JSON cards into typed models and stores some of their contents in the local
 * database. parseMyDayModel reads each object's "type" string and has Gson build the matching
 * MyDayBaseModel subclass. Gson also copies that string into the inherited type field.
 * saveMyDayResults later switches on that same field and casts each model back to its subclass.
 * The type strings in both switches must therefore agree, or a cast will fail.
 */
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

public class MyDayModelUtils {

    /**
     * Returns at once; the loop runs later on AsyncTask.THREAD_POOL_EXECUTOR, and the caller gets
     * no signal when the inserts finish. The models list is read from that background thread, so
     * the caller should leave it unchanged after the call.
     */
    public static void saveMyDayResults(Context context, List<MyDayBaseModel> models) {
        new AsyncTask<String, String, String>() {
            protected String doInBackground(String... params) {
                for (int i = 0; i < models.size(); i++) {
                    MyDayBaseModel modelBase = models.get(i);
                    // Only post, poll, event and channel_suggestion models are stored. Any other
                    // type, for example "quote" or "shortcut", matches no case and is skipped
                    // without effect.
                    switch (modelBase.type) {
                        case "post":
                            MyDayPostModel postModel = (MyDayPostModel) modelBase;
                            for (int j = 0; j < postModel.results.size(); j++) {
                                OtherPosts otherPosts = postModel.results.get(j);
                                // The source type is set on the object inside the model, so the
                                // OtherPosts instance held by the caller's model also carries
                                // "myday" afterwards.
                                otherPosts.setSourceType("myday");
                                CalronoDBTools.getInstance(context).getGroupDao().insertPost(otherPosts);
                            }
                            break;

                        // A poll holds OtherPosts just like a post, so it goes through the same
                        // group DAO insertPost call and gets the same "myday" tag.
                        case "poll":
                            MyDayPollModel pollModel = (MyDayPollModel) modelBase;
                            for (int j = 0; j < pollModel.results.size(); j++) {
                                OtherPosts otherPosts = pollModel.results.get(j);
                                otherPosts.setSourceType("myday");
                                CalronoDBTools.getInstance(context).getGroupDao().insertPost(otherPosts);
                            }
                            break;

                        // Events and channel suggestions are inserted through their own DAOs, and
                        // unlike posts they get no source tag first.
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
                // The task's String result is never used; returning null just ends the background
                // work.
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Each branch turns the JSONObject back into text and lets a new Gson instance fill the chosen
     * subclass, inherited base fields included. optString returns an empty string when "type" is
     * missing. That matches no case, so missing and unknown types both end in null.
     */
    public static MyDayBaseModel parseMyDayModel(JSONObject object) {
        switch (object.optString("type")) {
            case "shortcut":
                return new Gson().fromJson(object.toString(), new TypeToken<ShortcutModel>() {
                        }.getType());

            case "quote":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayQuoteModel>() {
                        }.getType());

            case "workflow":
                return new Gson().fromJson(object.toString(), new TypeToken<MydayWorkflowModel>() {
                        }.getType());

            case "dashboard":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayDashBoardModel>() {
                        }.getType());

            case "email_inbox":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayEmailModel>() {
                        }.getType());

            // Two type values share one class, so a returned MyDayBirthdayModel keeps type
            // "birthday" or "celebration", whichever the JSON had.
            case "birthday":
            case "celebration":

                return new Gson().fromJson(object.toString(), new TypeToken<MyDayBirthdayModel>() {
                        }.getType());

            case "new_member":

                return new Gson().fromJson(object.toString(), new TypeToken<MyDayNewUserModel>() {
                        }.getType());

            case "post":

                return new Gson().fromJson(object.toString(), new TypeToken<MyDayPostModel>() {
                        }.getType());

            case "event":

                return new Gson().fromJson(object.toString(), new TypeToken<MyDayEventModel>() {
                        }.getType());

            case "poll":

                return new Gson().fromJson(object.toString(), new TypeToken<MyDayPollModel>() {
                        }.getType());

            case "channel_suggestion":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayChannelModel>() {
                        }.getType());

            case "project":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayProjectModel>() {
                        }.getType());

            case "task":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayTasksModel>() {
                        }.getType());

            case "reimbursement":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayReimbursementModel>() {
                        }.getType());
            case "leave":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayLeaveModel>() {
                        }.getType());
            case "user_profile_completion":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayEditProfileModel>() {
                        }.getType());
            case "team_update":
                return new Gson().fromJson(object.toString(), new TypeToken<MydayTeamUpdatesModel>() {
                        }.getType());
            case "attendance_notification":
                return new Gson().fromJson(object.toString(), new TypeToken<MyDayAttendenceModel>() {
                        }.getType());
        }
        // Null means the type was absent or not recognized; callers must check for it before using
        // the result.
        return null;
    }

}
