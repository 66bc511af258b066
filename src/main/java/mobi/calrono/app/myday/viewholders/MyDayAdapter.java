/*
 * Builds and keeps current the list of My Day cards: JSON card records become typed models, a
 * model's type string picks a view type, and the view type picks both a layout and a view holder.
 * parseModels turns a JSON array into a list and registers each kept model in modelsById by _id;
 * setItems installs a list as items, and every later update edits these two collections. Firestore
 * snapshot listeners and multipart requests through postBulkData fill model data afterward, then
 * redraw the list. Cards whose data comes back empty are removed or marked disabled, which draws
 * the empty layout. removeListeners detaches the three Firestore listeners.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.email.EmailStore;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.MyDayModelUtils;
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
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.systemapps.attendance.AutoLogoutHelper;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view type numbers are only keys shared by getItemViewType, getLayoutForType and
 * createViewHolder, so a new card type must be added to all three switches to get its own layout
 * and holder; anything missing from one of them falls through to the empty layout or
 * EmptyViewHolder.
 */
public class MyDayAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Stays null until setItems is called, and getItemCount reports zero for null. removeModel,
     * the Firestore listeners and updateModel add to or remove from this list in place, so it must
     * be a mutable list.
     */
    public ArrayList<MyDayBaseModel> items;

    /**
     * Supplies accountId and userId for every Firestore path, cache key and local database query,
     * and is handed to many of the holders. The load and listener methods call optString on it
     * without a null check, so they need it set.
     */
    public JSONObject profile = null;
    /**
     * Maps a card's _id to its model. parseModels reuses entries already here, so a reparse keeps
     * state that was loaded earlier. Some lookups use the literal keys "email_inbox" and
     * "dashboard", so they only find cards whose _id equals that string.
     */
    public HashMap<String, MyDayBaseModel> modelsById = new HashMap<>();
    CalronoMyDayFragment fragment;

    /**
     * Set by startMyDayListener to the user's myDay collection under the account path.
     */
    CollectionReference collectionRef;
    /**
     * Replaced on each loadTasks call; the previous registration is removed first, so at most one
     * tasks query listens at a time.
     */
    ListenerRegistration tasksListener;
    /**
     * Replaced on each loadProjects call after removing the previous registration, so only one
     * projects query listens at a time.
     */
    ListenerRegistration projectsListener;
    ListenerRegistration myDayListener;

    /**
     * items is not set here, so the adapter shows nothing until setItems is called and the
     * RecyclerView is notified.
     */
    public MyDayAdapter(Context context, CalronoMyDayFragment fragment, JSONObject calronoProfile) {
        this.context = context;
        profile = calronoProfile;
        this.fragment = fragment;

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // items must be non-null here; the RecyclerView only asks for positions below
        // getItemCount.
        MyDayBaseModel model = items.get(position);
        holder.bind(model);

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the value getItemViewType returned, and it picks both the layout and the holder
        // class, so the two must agree on which views the layout holds.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(getLayoutForType(i), viewGroup, false);
        return createViewHolder(i, v);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        // Runs each time the holder comes back on screen, so the sync card's animation restarts
        // after scrolling out and back in.
        super.onViewAttachedToWindow(holder);
        if (holder instanceof SyncViewHolder) {
            ((SyncViewHolder) holder).startSyncAnimation();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * The lookup goes by model._id, so the removed object is the one stored under that id, which
     * may be a different instance from the argument. The whole list is redrawn afterward.
     */
    public void removeModel(MyDayBaseModel model) {
        if (items != null && modelsById != null) {
            items.remove(modelsById.get(model._id));
            modelsById.remove(model._id);
            notifyDataSetChanged();
        }
    }
    /**
     * The values only need to be distinct; TYPE_UNKNOWN (-1) matches no case below and so always
     * gets EmptyViewHolder and empty_layout.
     */
    private static final int TYPE_FEED = 1;
    private static final int TYPE_EVENT = 2;
    private static final int TYPE_POLL = 4;
    private static final int TYPE_LEAVE = 6;
    private static final int TYPE_REIMBURSEMENT = 7;
    private static final int TYPE_TASK = 8;
    private static final int TYPE_NEW_USER = 9;
    private static final int TYPE_BIRTHDAY = 10;
    private static final int TYPE_QUOTE = 11;
    private static final int TYPE_DASHBOARD = 12;
    private static final int TYPE_PROJECT = 13;
    private static final int TYPE_ATTENDANCE = 14;
    private static final int TYPE_WORKFLOW = 15;
    private static final int TYPE_EDIT_PROFILE = 16;
    private static final int TYPE_OFFLINE_SYNC = 17;
    private static final int TYPE_TEAMUPDATES = 18;
    private static final int TYPE_EMAIL = 19;
    private static final int TYPE_UNKNOWN = -1;
    private static final int TYPE_CHANNEL = 3;
    private static final int TYPE_SHORTCUT = 5;
    /**
     * ProjectsSectionViewHolder, MyDayTasksViewHolder and EditProfileViewHolder receive this
     * adapter, so they can call back into it, for example through setItemEmpty or removeModel. Any
     * view type not listed, including TYPE_UNKNOWN, yields EmptyViewHolder.
     */
    private BaseViewHolder createViewHolder(int viewType, View view) {
        switch (viewType) {
            case TYPE_FEED:
                return new FeedsSectionViewHolder(view, fragment, profile);
            case TYPE_BIRTHDAY:
                return new BirthdayViewHolder(view, profile);
            case TYPE_NEW_USER:
                return new NewUserViewHolder(view, profile);
            case TYPE_LEAVE:
                return new LeaveViewHolder(view, profile, fragment);
            case TYPE_EVENT:
                return new EventViewHolder(view);
            case TYPE_POLL:
                return new PollViewHolder(view, fragment, profile);
            case TYPE_REIMBURSEMENT:
                return new ReimbursementViewHolder(view, profile, fragment);
            case TYPE_QUOTE:
                return new QuoteViewHolder(view);
            case TYPE_PROJECT:
                return new ProjectsSectionViewHolder(view, profile, this);
            case TYPE_TASK:
                return new MyDayTasksViewHolder(view, this);
            case TYPE_EMAIL:
                return new EmailViewHolder(view, fragment, profile);
            case TYPE_EDIT_PROFILE:
                return new EditProfileViewHolder(view, profile, fragment, this);
            case TYPE_CHANNEL:
                return new ChannelViewHolder(view, profile, fragment);
            case TYPE_SHORTCUT:
                return new ShortcutsSectionViewHolder(view);
            case TYPE_TEAMUPDATES:
                return new MyDayTeamUpdatesViewHolder(view);
            case TYPE_WORKFLOW:
                return new WorkflowViewHolder(view);
            case TYPE_ATTENDANCE:
                return new AttendanceViewHolder(view, profile, fragment);
            case TYPE_DASHBOARD:
                return new DashboardViewHolder(view);
            case TYPE_OFFLINE_SYNC:
                return new SyncViewHolder(view);
            default:
                return new EmptyViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        MyDayBaseModel model = items.get(position);
        // A disabled model becomes TYPE_UNKNOWN whatever its type, so setting disabled and
        // notifying redraws the card with the empty layout; clearing it brings the card's own
        // layout back.
        if (model.disabled) return TYPE_UNKNOWN;
        // Both "birthday" and "celebration" share the birthday card. Any type string not listed,
        // for example "leave_request", falls to TYPE_UNKNOWN below.
        switch (model.type) {
            case "dashboard":
                return TYPE_DASHBOARD;
            case "post":
                return TYPE_FEED;
            case "birthday":
            case "celebration":
                return TYPE_BIRTHDAY;
            case "quote":
                return TYPE_QUOTE;
            case "workflow":
                return TYPE_WORKFLOW;
            case "poll":
                return TYPE_POLL;
            case "email_inbox":
                return TYPE_EMAIL;
            case "reimbursement":
                return TYPE_REIMBURSEMENT;
            case "new_member":
                return TYPE_NEW_USER;
            case "event":
                return TYPE_EVENT;
            case "leave":
                return TYPE_LEAVE;
            case "attendance_notification":
                return TYPE_ATTENDANCE;
            case "task":
                return TYPE_TASK;
            case "user_profile_completion":
                return TYPE_EDIT_PROFILE;
            case "team_update":
                return TYPE_TEAMUPDATES;
            case "project":
                return TYPE_PROJECT;
            case "channel_suggestion":
                return TYPE_CHANNEL;
            case "shortcut":
                return TYPE_SHORTCUT;
            case "offline_sync":
                return TYPE_OFFLINE_SYNC;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Ten card types share generic_recyclerview_row, and their holders tell them apart. Example: a
     * "poll" model gives type 4, which yields generic_recyclerview_row here and PollViewHolder in
     * createViewHolder.
     */
    public int getLayoutForType(int type) {
        switch (type) {
            case TYPE_FEED:
            case TYPE_BIRTHDAY:
            case TYPE_NEW_USER:
            case TYPE_EVENT:
            case TYPE_POLL:
            case TYPE_PROJECT:
            case TYPE_TEAMUPDATES:
            case TYPE_CHANNEL:
            case TYPE_EMAIL:
            case TYPE_DASHBOARD:
                return R.layout.generic_recyclerview_row;
            case TYPE_EDIT_PROFILE:
                return R.layout.myday_edit_profile;
            case TYPE_LEAVE:
                return R.layout.myday_leave;
            case TYPE_WORKFLOW:
                return R.layout.myday_workflow;
            case TYPE_ATTENDANCE:
                return R.layout.myday_attendence;
            case TYPE_SHORTCUT:
                return R.layout.generic_recyclerview_row_shortcuts;
            case TYPE_REIMBURSEMENT:
                return R.layout.myday_reimbursement;
            case TYPE_QUOTE:
                return R.layout.quote_layout;
            case TYPE_TASK:
                return R.layout.myday_tasks;
            case TYPE_OFFLINE_SYNC:
                return R.layout.myday_offline_sync;
        }
        return R.layout.empty_layout;
    }

    /**
     * Registrations that were never started are skipped. The fields keep their references after
     * remove, so a later load call removes them again before replacing them.
     */
    public void removeListeners() {
        if (tasksListener != null)
            tasksListener.remove();
        if (projectsListener != null)
            projectsListener.remove();
        if (myDayListener != null)
            myDayListener.remove();
    }

    /**
     * Finds the card stored under the id "email_inbox"; when none is stored, nothing is redrawn.
     * An adapterPosition of -1 (NO_POSITION) redraws the whole list instead of one row, and any
     * exception also falls back to a full redraw.
     */
    public void setEmailInboxDisabled(boolean disable, int adapterPosition) {
        try {
            MyDayBaseModel model = modelsById.get("email_inbox");
            if (model != null) {
                model.disabled = disable;
                if (adapterPosition != -1) {
                    notifyItemChanged(adapterPosition);
                } else {
                    notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            notifyDataSetChanged();
            e.printStackTrace();
        }
    }

    public String getAccountId() {
        // Without a profile this returns null, and the cache key built from it in parseModels then
        // ends in the text "null".
        if (profile != null)
            return profile.optString("accountId");
        return null;
    }

    /**
     * Used for cache reads, the local databases, string resources and building the Retrofit
     * client; the constructor sets it.
     */
    private Context context;

    /**
     * Synchronized on the adapter, so two parses cannot interleave their reads and writes of
     * modelsById. Returns a new list and does not set items; requests started here finish later
     * and change models that are already in the returned list. The email, task, project and
     * workflow cases swap in a model already stored under the same _id, so a reparse keeps what
     * was loaded before.
     */
    public synchronized ArrayList<MyDayBaseModel> parseModels(JSONArray jsonArray, Context context, boolean offlineEnabled) {
        ArrayList<MyDayBaseModel> localItems = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int count = 0; count < jsonArray.length(); count++) {
                MyDayBaseModel model = MyDayModelUtils.parseMyDayModel(jsonArray.optJSONObject(count));
                // Records that MyDayModelUtils cannot turn into a model are skipped entirely and
                // never reach modelsById.
                if (model == null) continue;
                // Branches on the raw JSON "type" value rather than on model.type.
                switch (jsonArray.optJSONObject(count).optString("type")) {
                    case "dashboard":
                        MyDayDashBoardModel dashboardModel = (MyDayDashBoardModel) model;
                        // Copies the results of a dashboard already stored under this _id, so the
                        // card keeps its content while the new request is in flight.
                        MyDayBaseModel existing_dashboardModel = modelsById.get(model._id);
                        if (existing_dashboardModel != null)
                            dashboardModel.results = ((MyDayDashBoardModel) existing_dashboardModel).results;
                        // Only dashboards whose result_type is "api" are fetched; any other
                        // dashboard keeps the results it came with plus any copied above.
                        if (dashboardModel.result_type.equals("api"))
                            postBulkData(dashboardModel._id, dashboardModel.type, new Callback<ResponseBody>() {
                                @Override
                                public void onSuccess(ResponseBody responseBody) {
                                    JSONObject jsonObject;
                                    try {
                                        // A body that cannot be read or parsed becomes an empty
                                        // object, whose "success" is false, so the card is left
                                        // unchanged.
                                        JSONObject res = CalronoHelper.parseJson(responseBody.string());
                                        jsonObject = res;
                                    } catch (Exception e) {
                                        jsonObject = new JSONObject();
                                    }
                                    if (jsonObject.optBoolean("success")) {
                                        MyDayDashBoardModel mailModel = new Gson().fromJson(jsonObject.optJSONObject("result").toString(), new TypeToken<MyDayDashBoardModel>() {
                                        }.getType());
                                        dashboardModel.results = mailModel.results;
                                        // An empty result removes the card stored under the id
                                        // "dashboard", which is this card only when its _id is
                                        // that string.
                                        if (dashboardModel.results == null || dashboardModel.results.size() == 0) {
                                            if (items != null && modelsById != null) {
                                                items.remove(modelsById.get("dashboard"));
                                                modelsById.remove("dashboard");
                                            }
                                        }
                                        notifyDataSetChanged();

                                    }
                                }

                                @Override
                                public void onNetworkError(IOException e) {

                                }

                                @Override
                                public void onFailure(Throwable e) {

                                }

                                @Override
                                public void onError(String errorMessage) {

                                }
                            });
                        break;
                    case "user_profile_completion":
                        MyDayEditProfileModel model_b = (MyDayEditProfileModel) model;
                        // Holds the dd-MM-yyyy date on which the profile card was last dismissed
                        // for this account; it is compared with todayKey below.
                        String checkDate = CacheStore.getString(context, "myday_profile_updated_date_" + getAccountId());
                        if (model_b.results != null && model_b.results.size() > 0) {
                            // Online, the first result is written to the local database; offline,
                            // the results are swapped for the profile stored there under the
                            // user's id, when one exists.
                            if (!offlineEnabled) {
                                CalronoDBTools.getInstance(context).getEventDao().insertUserProfile(model_b.results.get(0));
                            } else {
                                UserProfileModel p = CalronoDBTools.getInstance(context).getEventDao().getUserProfile(profile.optString("userId"));
                                if (p != null) {
                                    ArrayList<UserProfileModel> results = new ArrayList<>();
                                    results.add(p);
                                    model_b.results = results;
                                }
                            }
                            // The card is hidden when the stored date equals today's key or the
                            // first profile is already 100 percent complete. Example: a completion
                            // of 80 with no date stored for today keeps the card.
                            if (checkDate != null && checkDate.equals(todayKey()))
                                model.deleted = true;
                            if (model_b.results.get(0).getCompletion_percentage() == 100)
                                model.deleted = true;
                        }
                        break;
                    case "attendance_notification":
                        MyDayAttendenceModel attendenceModel = (MyDayAttendenceModel) model;
                        // Runs synchronously and may set deleted, which the check at the end of
                        // the loop then applies.
                        loadAttendance(attendenceModel);
                        break;
                    case "leave":
                        MyDayLeaveModel leaveModel = (MyDayLeaveModel) model;
                        // The leave, reimbursement and team update cards take the raw "results"
                        // array straight from the record, with no other processing.
                        leaveModel.leaves = jsonArray.optJSONObject(count).optJSONArray("results");
                        break;
                    case "reimbursement":
                        MyDayReimbursementModel reimbursementModel = (MyDayReimbursementModel) model;
                        reimbursementModel.reports = jsonArray.optJSONObject(count).optJSONArray("results");
                        break;
                    case "email_inbox":
                        // An inbox card already stored is kept in place of the new one, and the
                        // email fetch runs again either way.
                        MyDayBaseModel existingMail = modelsById.get(model._id);
                        if (existingMail != null)
                            model = existingMail;
                        loadEmails((MyDayEmailModel) model);
                        break;
                    case "task":
                        MyDayBaseModel newTasks = modelsById.get(model._id);
                        // A new tasks card starts disabled, so it shows the empty layout until the
                        // listener finds tasks; a card already stored is reused and no new
                        // listener is started.
                        if (newTasks == null) {
                            MyDayTasksModel assetModel = (MyDayTasksModel) model;
                            assetModel.disabled = true;
                            loadTasks(assetModel);
                        } else {
                            model = newTasks;
                        }
                        break;
                    case "project":
                        MyDayBaseModel newProjects = modelsById.get(model._id);
                        // Same pattern as tasks: a new projects card starts disabled and gets a
                        // listener, while an existing one is reused without restarting the
                        // listener.
                        if (newProjects == null) {
                            MyDayProjectModel Tasks = (MyDayProjectModel) model;
                            Tasks.disabled = true;
                            loadProjects(Tasks);
                        } else {
                            model = newProjects;
                        }
                        break;
                    case "workflow":
                        MyDayBaseModel workflows = modelsById.get(model._id);
                        if (workflows != null)
                            model = workflows;
                        // The workflow request runs on every parse; its reply is written into the
                        // model stored under the reply's _id.
                        loadWorkflow(model);
                        break;
                    case "shortcut":
                        ShortcutModel shortcutModel = (ShortcutModel) model;
                        // The shortcut list comes from the apps loaded for the current account,
                        // not from the record itself.
                        List<JSONObject> installedApps = CalronoLandingFragmentActivity.loadAppList(CalronoHelper.getEirisPrefs(context, FeedViewUtils.getCurrentAccountId(context)), context, FeedViewUtils.getCurrentAccountId(context));
                        shortcutModel.apps = installedApps;
                        break;

                    case "team_update":
                        MydayTeamUpdatesModel updatesModel = (MydayTeamUpdatesModel) model;
                        updatesModel.teamUpdates = jsonArray.optJSONObject(count).optJSONArray("results");
                        break;
                }
                // A model marked deleted is neither listed nor stored; any entry already in
                // modelsById under its id is left as it was.
                if (!model.deleted) {
                    modelsById.put(model._id, model);
                    localItems.add(model);
                }
            }
        }
        return localItems;
    }

    private String todayKey() {
        // Uses the device's current local date in the same dd-MM-yyyy form as the stored dismissal
        // date, so the two strings compare directly.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        return format.format(new Date());
    }

    public void setItems(ArrayList<MyDayBaseModel> parseModels) {
        // Stores the reference without notifying, so the RecyclerView does not redraw until a
        // notify call follows.
        items = parseModels;
    }

    /**
     * Draws the card at position with the empty layout (or its own again) by its disabled flag.
     * A holder no longer in the list reports NO_POSITION, which changes nothing.
     */
    public void setItemEmpty(boolean isEmpty, int position) {
        // Skipping when the flag already matches avoids a needless rebind.
        if (position < 0 || position >= items.size() || items.get(position).disabled == isEmpty) return;
        items.get(position).disabled = isEmpty;
        notifyItemChanged(position);
    }

    public HashMap<String, MyDayBaseModel> getModelsById() {
        // Returns the map itself, not a copy, so a caller that changes it changes the lookups used
        // here.
        return modelsById;
    }

    /**
     * Clears the card's current projects, then listens to the account's projects that are not
     * deleted, are opened, list the user in "users", newest created first, at most 100. Each
     * snapshot's changes are applied by index to the card's list, then the card is shown, or
     * removed when the list ends up empty.
     */
    public void loadProjects(MyDayProjectModel projectModel) {
        if (projectModel != null) {
            if (projectModel.projects != null)
                projectModel.projects.clear();

        }
        if (projectsListener != null)
            projectsListener.remove();
        projectsListener = FirebaseFirestore.getInstance().collection((TaskDisplayUtils
                .buildActivityPath(profile.optString("accountId"))) + "projects/")
                .whereEqualTo("deleted", false).whereEqualTo("status", "opened").orderBy("createdDate", Query.Direction.DESCENDING).whereArrayContains("users", profile.optString("userId"))
                .limit(100L)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot v, FirebaseFirestoreException e) {
                        // A query error returns without touching the list or the card.
                        if (e != null)
                            return;
                        if (v != null) {
                            // The model's own list is reused so each snapshot applies on top of
                            // the last. Example: the first snapshot reports three ADDED changes at
                            // new indexes 0, 1 and 2, building the list in query order.
                            ArrayList<Projects> Tasks = (projectModel != null && projectModel.projects != null) ? projectModel.projects : new ArrayList<>();
                            for (DocumentChange dv : v.getDocumentChanges()) {
                                Log.i("IDP", dv.getDocument().getId() + " " + dv.getDocument().getData().toString());
                                try {
                                    Projects upcomingTasks = dv.getDocument().toObject(Projects.class);
                                    if (upcomingTasks != null)
                                        switch (dv.getType()) {
                                            case ADDED:
                                                Tasks.add(dv.getNewIndex(), upcomingTasks);
                                                break;
                                            case MODIFIED:
                                                // A modified project replaces the entry at its old
                                                // index in place.
                                                Tasks.set(dv.getOldIndex(), upcomingTasks);
                                                break;
                                            case REMOVED:
                                                Tasks.remove(dv.getOldIndex());
                                                break;
                                        }
                                } catch (Exception exception) {
                                    Log.d("HUDDLESPARSING", exception.getMessage() + " " + exception.getLocalizedMessage() + " " + dv.getDocument().getId());
                                    continue;
                                }
                            }
                            // Without a model the list is built but nothing is stored or redrawn.
                            if (projectModel != null) {
                                if (Tasks.size() > 0) {
                                    projectModel.projects = Tasks;
                                    projectModel.disabled = false;
                                } else {
                                    // An empty result removes the card from both collections and
                                    // marks it disabled, so a holder still bound to it draws the
                                    // empty layout.
                                    if (items != null) {
                                        items.remove(modelsById.get(projectModel._id));
                                        modelsById.remove(projectModel._id);
                                    }
                                    projectModel.disabled = true;

                                }
                                notifyDataSetChanged();
                            }
                        }

                    }
                });

    }

    public void loadTasks(MyDayTasksModel tasksModel) {
        // The cutoff is five years before now. Example: tasks ending after that cutoff, not
        // deleted, not closed and assigned to the user are taken in ascending endDate order, at
        // most five, so the card shows the five earliest-ending matches.
        DateTime today = new DateTime();
        today = today.minusYears(5);
        Timestamp timestamp = new Timestamp(today.toDate());
        if (tasksModel != null) {
            if (tasksModel.tasks != null)
                tasksModel.tasks.clear();

        }
        if (tasksListener != null)
            tasksListener.remove();
        tasksListener = FirebaseFirestore.getInstance().collection((TaskDisplayUtils
                .buildActivityPath(profile.optString("accountId"))) + "tasks/")
                .whereGreaterThan("endDate", timestamp).orderBy("endDate", Query.Direction.ASCENDING)
                .whereEqualTo("deleted", false).whereEqualTo("closed", false).whereArrayContains("assignees", profile.optString("userId"))
                .limit(5L)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot v, FirebaseFirestoreException e) {
                        if (e != null)
                            return;
                        if (v != null) {
                            ArrayList<Tasks> tasks = (tasksModel != null && tasksModel.tasks != null) ? tasksModel.tasks : new ArrayList<>();
                            for (DocumentChange dv : v.getDocumentChanges())
                                try {
                                    Tasks upcomingTasks = dv.getDocument().toObject(Tasks.class);
                                    switch (dv.getType()) {
                                        case ADDED:
                                            tasks.add(dv.getNewIndex(), upcomingTasks);
                                            break;
                                        case MODIFIED:
                                            // A modified task that moved is removed at its old
                                            // index and inserted at its new one, keeping query
                                            // order. Example: a task moving from index 3 to 0 is
                                            // removed at 3, then inserted at 0.
                                            if (dv.getOldIndex() == dv.getNewIndex()) {
                                                tasks.set(dv.getOldIndex(), upcomingTasks);
                                            } else {
                                                tasks.remove(dv.getOldIndex());
                                                tasks.add(dv.getNewIndex(), upcomingTasks);
                                            }
                                            break;
                                        case REMOVED:
                                            tasks.remove(dv.getOldIndex());
                                            break;
                                    }
                                } catch (Exception exception) {
                                    Log.d("HUDDLESPARSING", exception.getMessage() + " " + exception.getLocalizedMessage());
                                }

                            if (tasksModel != null) {
                                if (tasks.size() > 0) {
                                    tasksModel.tasks = tasks;
                                    tasksModel.disabled = false;
                                } else {
                                    // The card is removed and disabled only while items is set;
                                    // otherwise it is left as it was.
                                    if (items != null) {
                                        items.remove(modelsById.get(tasksModel._id));
                                        modelsById.remove(tasksModel._id);
                                        tasksModel.disabled = true;

                                    }

                                }

                                notifyDataSetChanged();
                            }
                        }
                    }
                });

    }

    // Requests the full content of one My Day card from the server.
    public void postBulkData(String _id, String type, Callback<ResponseBody> callback) {
        // The form has one part, "bulkData", holding a JSON object with the card's _id and type;
        // enqueue runs the request asynchronously and reports to the callback.
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "_id", _id);
        CalronoHelper.putSafe(data, "type", type);
        MultipartBody
                .Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("bulkData", data.toString());
        MultipartBody requestBody = multipartBuilder.build();
        RetrofitFactory
                .createRetrofit(context)
                .create(ApiService.class)
                .getMyDayDetails(requestBody)
                .enqueue(callback);
    }

    /**
     * Listens to the user's myDay documents that are not deleted, at most 200. Each change whose
     * document has synced set to false fetches that card from the server; on success the result
     * goes through updateModel and the document is written back with synced set to true. Documents
     * without a synced field are ignored.
     */
    public void startMyDayListener() {
        collectionRef = FirebaseFirestore.getInstance().collection((TaskDisplayUtils
                .buildActivityPath(profile.optString("accountId"))) + "users/" +
                profile.optString("userId") + "/myDay");
        myDayListener = collectionRef.whereEqualTo("deleted", false).limit(200L)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot v, FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }
                        if (v == null) {
                            return;
                        }
                        for (DocumentChange dv : v.getDocumentChanges()) {
                            if (dv.getDocument().contains("synced") && !dv.getDocument().getBoolean("synced")) {
                                String type = ((String) dv.getDocument().getData().get("type"));
                                String _id = (String) dv.getDocument().getData().get("_id");
                                // A document without a type is skipped and stays unsynced.
                                if (type == null) continue;
                                postBulkData(_id, type, new Callback<ResponseBody>() {
                                    @Override
                                    public void onSuccess(ResponseBody responseBody) {
                                        JSONObject jsonObject;
                                        try {
                                            JSONObject res = CalronoHelper.parseJson(responseBody.string());
                                            jsonObject = res;
                                        } catch (Exception e) {
                                            jsonObject = new JSONObject();
                                        }
                                        if (jsonObject.optBoolean("success") && jsonObject.optJSONObject("result") != null) {
                                            // When the fragment is no longer added the result is
                                            // dropped and the document stays unsynced, so a later
                                            // snapshot that includes it sends the request again.
                                            if (fragment.isAdded()) {
                                                updateModel(jsonObject.optJSONObject("result"));
                                                // Writes the full document data back with synced set
                                                // to true; the change event that follows carries
                                                // synced true and is skipped by the check above.
                                                Map<String, Object> data = dv.getDocument().getData();
                                                data.put("synced", true);
                                                dv.getDocument().getReference().update(data);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(IOException e) {

                                    }

                                    @Override
                                    public void onFailure(Throwable e) {

                                    }

                                    @Override
                                    public void onError(String errorMessage) {

                                    }
                                });

                            }
                        }
                    }
                });

    }

    /**
     * Reads the account's attendance actions from the local database; the last one decides whether
     * the card is shown and when attendance stops. Any exception, such as an unparsable
     * action_time, is printed and leaves the model with whatever was set before it.
     */
    public void loadAttendance(MyDayAttendenceModel model) {
        try {
            JSONArray attendanceLogs = AppDatabase.getInstance(context).getAttendanceActions(profile.optString("accountId"));
            model.lastSessionBreakup = attendanceLogs;

            if (attendanceLogs != null && attendanceLogs.length() > 0) {
                JSONObject lastAction = model.lastSessionBreakup.optJSONObject(model.lastSessionBreakup.length() - 1);
                // action_time is expected in dd-MM-yyyy HH:mm:ss.SSS form.
                Date currentAttendanceDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US).parse(lastAction.optString("action_time"));
                // After a login the card is shown, and the stop time is built from the first
                // workday profile's schedule for the weekday of that login.
                if (lastAction.optString("action").equals("login")) {
                    model.deleted = false;
                    JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + profile.optString("accountId"));
                    if (workdayProfiles != null && workdayProfiles.length() > 0) {
                        JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
                        JSONObject schedule = AutoLogoutHelper.findWorkday(workdayProfile, new SimpleDateFormat("EEEE", Locale.US).format(currentAttendanceDate));
                        if (schedule != null) {
                            model.attendanceStopTime = AutoLogoutHelper.buildCutoffDateString(currentAttendanceDate, schedule, AutoLogoutHelper.isSameDayShift(schedule));
                        }
                    }
                } else {
                    // After any other action: a holiday today hides the card; so does a single
                    // approved full-day leave when the last action was not today. Otherwise the
                    // leave text is set and today's schedule decides.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

                        JSONArray leaves = AppDatabase.getInstance(context).getLeaveSessions(profile.optString("accountId"));
                        if (isTodayHoliday()) {
                            model.deleted = true;
                        } else if (isFullDayApproved(leaves) && !dateFormatter.format(currentAttendanceDate).equals(dateFormatter.format(Calendar.getInstance().getTime()))) {
                            model.deleted = true;
                        } else {
                            String leaveText = getLeaveText(leaves);
                            model.leaveText = leaveText;
                            JSONArray workdayProfiles = CacheStore.getJsonArray(context, "workdayProfiles_" + profile.optString("accountId"));
                            if (workdayProfiles != null && workdayProfiles.length() > 0) {
                                JSONObject workdayProfile = workdayProfiles.optJSONObject(0);
                                JSONObject scheduleForToday = AutoLogoutHelper.findWorkday(workdayProfile, new SimpleDateFormat("EEEE", Locale.US).format(Calendar.getInstance().getTime()));
                                JSONObject schedule = AutoLogoutHelper.findWorkday(workdayProfile, new SimpleDateFormat("EEEE", Locale.US).format(currentAttendanceDate));
                                // With no schedule for today and a last action on another day, the
                                // card is hidden.
                                if (scheduleForToday == null && !dateFormatter.format(currentAttendanceDate).equals(dateFormatter.format(Calendar.getInstance().getTime()))
                                ) {
                                    model.deleted = true;

                                } else {
                                    model.attendanceStopTime = AutoLogoutHelper.buildCutoffDateString(currentAttendanceDate, schedule, AutoLogoutHelper.isSameDayShift(schedule));
                                    // When the last action was today, the card hides once more
                                    // than an hour has passed after today's end time; otherwise it
                                    // hides while it is still more than an hour before today's
                                    // start. With no schedule for today both checks return false,
                                    // so the card stays.
                                    if (new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(currentAttendanceDate).equals(
                                            new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()))) {
                                        boolean shouldStop = isAfterEndTime(scheduleForToday);
                                        model.deleted = shouldStop;
                                    } else {
                                        boolean shouldStop = isBeforeStartTime(scheduleForToday);
                                        model.deleted = shouldStop;

                                    }
                                }
                            }

                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the workflow card's content; on success the model stored under the reply's _id takes
     * its "results" array and "total_count" as the pending count, then the list is redrawn. Failed
     * requests and network errors change nothing.
     */
    private void loadWorkflow(MyDayBaseModel model) {
        postBulkData(model._id, model.type, new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                JSONObject jsonObject;
                try {
                    JSONObject res = CalronoHelper.parseJson(responseBody.string());
                    jsonObject = res;
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }
                if (jsonObject.optBoolean("success")) {
                    JSONObject workflowResponse = jsonObject.optJSONObject("result");
                    MyDayBaseModel existing_dashboardModel = modelsById.get(workflowResponse.optString("_id"));
                    if (existing_dashboardModel != null) {
                        MydayWorkflowModel workflowModel = (MydayWorkflowModel) existing_dashboardModel;
                        workflowModel.result = workflowResponse.optJSONArray("results");
                        workflowModel.pendingCount = workflowResponse.optInt("total_count");
                        notifyDataSetChanged();
                    }
                }
            }


            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        });

    }

    /**
     * Fetches the inbox. Non-empty results are saved to EmailStore in the background; this
     * callback sets no field on the model, and the redraw lets the holder bind again. On every
     * failure path, and on an unsuccessful reply, the list is redrawn only when the card stored
     * under "email_inbox" has no results.
     */
    private void loadEmails(MyDayEmailModel model) {
        postBulkData(model._id, model.type, new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {

                JSONObject jsonObject;
                try {
                    JSONObject res = CalronoHelper.parseJson(responseBody.string());
                    jsonObject = res;
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }

                if (jsonObject.optBoolean("success")) {
                    // All three levels must be present and the results array non-empty before
                    // anything is saved.
                    if (jsonObject.optJSONObject("result") != null && jsonObject.optJSONObject("result").optJSONArray("results") != null && jsonObject.optJSONObject("result").optJSONArray("results").length() > 0) {
                        JSONObject response = jsonObject;
                        new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {
                            @Override
                            public Boolean runInBackground(Void... params) {
                                EmailStore store = new EmailStore(context);
                                store.saveEmails(response.optJSONObject("result").optJSONArray("results"));
                                return true;
                            }

                            @Override
                            public void onError(Throwable error) {

                            }

                            @Override
                            public void onResult(Boolean result) {

                            }
                        });
                    } else {

                        if (items != null && modelsById != null) {
                            MyDayBaseModel existing_dashboardModel = modelsById.get("email_inbox");
                            if (existing_dashboardModel != null) {
                                MyDayEmailModel mailModel = (MyDayEmailModel) existing_dashboardModel;
                                if (mailModel.results == null || mailModel.results.size() == 0) {
                                    ;
                                }
                            }
                        }
                    }
                    notifyDataSetChanged();
                } else {

                    if (items != null && modelsById != null) {
                        MyDayBaseModel existing_dashboardModel = modelsById.get("email_inbox");
                        if (existing_dashboardModel != null) {
                            MyDayEmailModel mailModel = (MyDayEmailModel) existing_dashboardModel;
                            if (mailModel.results == null || mailModel.results.size() == 0)
                                notifyDataSetChanged();
                        }
                    }

                }
            }


            @Override
            public void onNetworkError(IOException e) {
                if (items != null && modelsById != null) {
                    MyDayBaseModel existing_dashboardModel = modelsById.get("email_inbox");
                    if (existing_dashboardModel != null) {
                        MyDayEmailModel mailModel = (MyDayEmailModel) existing_dashboardModel;
                        if (mailModel.results == null || mailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }


            }

            @Override
            public void onFailure(Throwable e) {

                if (items != null && modelsById != null) {
                    MyDayBaseModel existing_dashboardModel = modelsById.get("email_inbox");
                    if (existing_dashboardModel != null) {
                        MyDayEmailModel mailModel = (MyDayEmailModel) existing_dashboardModel;
                        if (mailModel.results == null || mailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }

            }

            @Override
            public void onError(String errorMessage) {

                if (items != null && modelsById != null) {
                    MyDayBaseModel existing_dashboardModel = modelsById.get("email_inbox");
                    if (existing_dashboardModel != null) {
                        MyDayEmailModel mailModel = (MyDayEmailModel) existing_dashboardModel;
                        if (mailModel.results == null || mailModel.results.size() == 0) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    private boolean isTodayHoliday() throws ParseException {
        // Only the first cached holiday profile is consulted; without one, no day is a holiday.
        // Its "holidays" value is a JSON array held as a string.
        JSONArray holidayProfiles = CacheStore.getJsonArray(context, "holidayProfiles_" + profile.optString("accountId"));
        if (holidayProfiles == null || holidayProfiles.length() == 0) return false;
        // The holidays value is parsed as a JSON array of records with from_date and to_date in
        // dd-MM-yyyy form.
        String holidays = holidayProfiles.optJSONObject(0).optString("holidays");
        JSONArray holidayArray = CalronoHelper.parseJsonArray(holidays);
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String currentDate = formatter.format(new java.util.Date());

        for (int i = 0; i < holidayArray.length(); i++) {
            JSONObject holidayRecord = holidayArray.optJSONObject(i);
            // A date that will not parse throws ParseException, which reaches the catch in
            // loadAttendance.
            Date start = formatter.parse(holidayRecord.optString("from_date"));
            Date end = formatter.parse(holidayRecord.optString("to_date"));
            // The end date is added to the days before it, so a one-day holiday is its end date.
            List<Date> lists = getDatesBetween(start, end);
            lists.add(end);
            // Dates are compared as dd-MM-yyyy strings, so the whole day matches whatever the
            // time. Example: a range from day 10 to day 12 of a month yields days 10 and 11, then
            // 12 is added, and today matches any of the three.
            for (int j = 0; j < lists.size(); j++) {
                String startDate = formatter.format(lists.get(j));
                if (startDate.equals(currentDate))
                    return true;
            }
        }

        return false;
    }

    // Every day from startDate up to, but not including, endDate.
    public static List<Date> getDatesBetween(
            Date startDate, Date endDate)

    {
        List<Date> datesInRange = new ArrayList<>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);

        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endDate);

        // Compares exact instants: a start equal to or after the end yields an empty list, and
        // each step adds one calendar day, keeping the start's time of day.
        while (calendar.before(endCalendar)) {
            Date result = calendar.getTime();
            datesInRange.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        return datesInRange;
    }

    private boolean isFullDayApproved(JSONArray leaves) {
        // Only exactly one leave record counts; with two records this is false. A status of
        // "approved-canceled" counts the same as "approved".
        if (leaves.length() == 1) {
            JSONObject leave = leaves.optJSONObject(0);
            if (leave.optString("session").equals("full") && (leave.optString("status").equals("approved") || leave.optString("status").equals("approved-canceled"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With one record that record is used; with two, the first that is "approved"; with any other
     * count, or two with neither approved, the result is null.
     */
    private String getLeaveText(JSONArray leaves) {
        JSONObject leave = null;
        if (leaves.length() == 1) {
            leave = leaves.optJSONObject(0);
        } else if (leaves.length() == 2) {
            if (leaves.optJSONObject(0).optString("status").equals("approved")) {
                leave = leaves.optJSONObject(0);
            } else if (leaves.optJSONObject(1).optString("status").equals("approved")) {
                leave = leaves.optJSONObject(1);
            }
        }


        if (leave != null) {
            String leaveText = null;
            // A pending leave gives the applied text for its session; an approved leave gives the
            // on-leave text plus a half-day suffix; any other status, or a pending leave with an
            // unknown session, gives null. Example: two records, the second approved with session
            // "second", give the on-leave text, a space and the second-half key.
            if (leave.optString("status").equals("pending")) {
                switch (leave.optString("session")) {
                    case "full":
                        leaveText = context.getString(R.string.applied_leave_session_text);
                        break;
                    case "first":
                        leaveText = context.getString(R.string.applied_leave_first_half);
                        break;
                    case "second":
                        leaveText = context.getString(R.string.applied_leave_second_half);
                        break;
                }
            } else if (leave.optString("status").equals("approved")) {
                StringBuilder leaveBuilder = new StringBuilder();
                leaveBuilder.append(context.getString(R.string.on_leave_session_text));
                switch (leave.optString("session")) {
                    case "full":

                        break;

                    case "second":
                        leaveBuilder.append(" ");
                        leaveBuilder.append(context.getString(R.string.second_half_session_key));
                        break;

                    case "first":
                        leaveBuilder.append(" ");
                        leaveBuilder.append(context.getString(R.string.first_half_session_key));
                        break;

                }
                leaveText = leaveBuilder.toString();
            }

            return leaveText;
        }


        return null;
    }

    // True while it is still more than an hour before today's shift starts.
    private boolean isBeforeStartTime(JSONObject schedule) {
        if (schedule != null) {
            try {
                // Builds today's date plus from_time and parses it as a 12-hour time with AM or
                // PM. Example: a from_time of "09:00 AM" returns true until 8:00 AM today. A time
                // that fails to parse returns false.
                String checkDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()) + " " + schedule.optString("from_time");
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                Date formatCheckDate = formatter.parse(checkDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(formatCheckDate);
                cal.add(Calendar.HOUR, -1);
                if (Calendar.getInstance().getTime().before(cal.getTime())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    // True once more than an hour has passed since today's shift ended.
    private boolean isAfterEndTime(JSONObject schedule) {
        if (schedule != null) {
            try {
                // Same parsing with to_time. Example: a to_time of "06:00 PM" returns true after
                // 7:00 PM today and false at 6:45 PM. A parse failure or a missing schedule
                // returns false.
                String checkDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Calendar.getInstance().getTime()) + " " + schedule.optString("to_time");
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
                Date formatCheckDate = formatter.parse(checkDate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(formatCheckDate);
                cal.add(Calendar.HOUR, 1);
                if (Calendar.getInstance().getTime().after(cal.getTime())) {
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Applies one server reply from the myDay listener. The existing card is looked up by the
     * reply's "type", not its _id, so only cards whose id equals their type string are found. A
     * found card takes the new data and is removed when that data is empty; if nothing is found,
     * the new model is appended unless its _id is already stored. The list is redrawn in both
     * cases.
     */
    private void updateModel(JSONObject jsonObject) {
        MyDayBaseModel existing_dashboardModel = modelsById.get(jsonObject.optString("type"));
        MyDayBaseModel newModel = MyDayModelUtils.parseMyDayModel(jsonObject);

        if (newModel == null || items == null) return;
        if (existing_dashboardModel != null) {
            // Types not listed here, such as workflow or task, leave the existing card unchanged
            // apart from the redraw.
            switch (jsonObject.optString("type")) {
                case "dashboard":
                    MyDayDashBoardModel dashboardModel = (MyDayDashBoardModel) existing_dashboardModel;
                    dashboardModel.results = ((MyDayDashBoardModel) newModel).results;
                    if (dashboardModel.results == null || dashboardModel.results.size() == 0) {
                        removeModel(dashboardModel);

                    }
                    break;
                case "reimbursement":
                    MyDayReimbursementModel reimbursementModel = (MyDayReimbursementModel) existing_dashboardModel;
                    reimbursementModel.reports = ((MyDayReimbursementModel) newModel).reports;
                    if (reimbursementModel.reports == null || reimbursementModel.reports.length() == 0) {
                        removeModel(reimbursementModel);
                    }
                    break;
                case "channel_suggestion":
                    MyDayChannelModel channelModel = (MyDayChannelModel) existing_dashboardModel;
                    channelModel.results = ((MyDayChannelModel) newModel).results;
                    if (channelModel.results == null || channelModel.results.size() == 0) {
                        removeModel(channelModel);
                    }
                    break;
                case "shortcut":
                    ShortcutModel shortcutModel = (ShortcutModel) existing_dashboardModel;
                    // The shortcut card ignores the reply's data and reloads the installed app
                    // list, removing the card when that list is empty.
                    List<JSONObject> installedApps = CalronoLandingFragmentActivity.loadAppList(CalronoHelper.getEirisPrefs(context, FeedViewUtils.getCurrentAccountId(context)), context, FeedViewUtils.getCurrentAccountId(context));
                    shortcutModel.apps = installedApps;
                    if (shortcutModel.apps == null || shortcutModel.apps.size() == 0) {
                        removeModel(shortcutModel);
                    }
                    break;
                case "poll":
                    MyDayPollModel pollModel = (MyDayPollModel) existing_dashboardModel;
                    pollModel.results = ((MyDayPollModel) newModel).results;
                    if (pollModel.results == null || pollModel.results.size() == 0) {
                        removeModel(pollModel);
                    }

                    break;
                case "post":
                    MyDayPostModel postModer = (MyDayPostModel) existing_dashboardModel;
                    postModer.results = ((MyDayPostModel) newModel).results;
                    if (postModer.results == null || postModer.results.size() == 0) {
                        removeModel(postModer);
                    }
                    break;
                case "email_inbox":
                    // Email replies change no card; non-empty results are saved to EmailStore on
                    // the thread-pool executor.
                    if (jsonObject.optJSONArray("results") != null && jsonObject.optJSONArray("results").length() > 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                EmailStore store = new EmailStore(context);
                                store.saveEmails(jsonObject.optJSONArray("results"));
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case "new_member":
                    MyDayNewUserModel newUserModel = (MyDayNewUserModel) existing_dashboardModel;
                    newUserModel.results = ((MyDayNewUserModel) newModel).results;
                    if (newUserModel.results == null || newUserModel.results.size() == 0) {
                        removeModel(newUserModel);
                    }
                    break;
                case "birthday":
                    MyDayBirthdayModel celebrationModel = (MyDayBirthdayModel) existing_dashboardModel;
                    celebrationModel.results = ((MyDayBirthdayModel) newModel).results;
                    if (celebrationModel.results == null || celebrationModel.results.size() == 0) {
                        removeModel(celebrationModel);
                    }
                    break;
                case "quote":
                    MyDayQuoteModel quoteModel = (MyDayQuoteModel) existing_dashboardModel;
                    quoteModel.results = ((MyDayQuoteModel) newModel).results;
                    if (quoteModel.results == null || quoteModel.results.size() == 0) {
                        removeModel(quoteModel);
                    }
                    break;
                case "event":
                    MyDayEventModel eventModel = (MyDayEventModel) existing_dashboardModel;
                    eventModel.results = ((MyDayEventModel) newModel).results;
                    if (eventModel.results == null || eventModel.results.size() == 0) {
                        removeModel(eventModel);
                    }
                    break;
                case "leave":
                    MyDayLeaveModel leaveModel = (MyDayLeaveModel) existing_dashboardModel;
                    leaveModel.leaves = ((MyDayLeaveModel) newModel).leaves;
                    if (leaveModel.leaves == null || leaveModel.leaves.length() == 0) {
                        removeModel(leaveModel);
                    }
                    break;
            }
        } else {
            // A reply whose _id is already stored but under another type key is not added a second
            // time.
            if (!modelsById.containsKey(newModel._id)) {
                items.add(newModel);
                modelsById.put(newModel._id, newModel);
            }
        }
        notifyDataSetChanged();

    }
}
