/*
 * Screen for creating a new event or editing a stored one. It keeps the working copy in event and
 * a snapshot in originalEvent that decides whether leaving needs a discard prompt. onCreate binds
 * views and reads the mode. It then either fills defaults (the current user as posting target and
 * first attendance owner, a start five minutes ahead) or observes the stored feed and binds it.
 * Meanwhile the cached event configuration loads in the background and decides which type,
 * attendance and recurring sections show. Text watchers, switches and picker results write
 * straight into event. The done action validates the form, posts event as JSON to a create or
 * update endpoint, and on success stores the returned event locally before closing.
 */
package mobi.calrono.app.feedsV2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feedsV2.models.AttendanceOwners;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.EventTypeModel;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.LocationModel;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.CachedTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewEventActivity extends BaseActivity {

    /**
     * Request codes are matched in onActivityResult. Keep them distinct from each other, from the
     * literal 20 used for the event-type picker, and from RecordDetailFragment.REQUEST_LOCATION.
     */
    static int CAMERA_REQUEST = 3;
    static int CROP_REQUEST = 4;
    static int SEARCH_REQUEST = 5;
    static int TAGS_REQUEST = 7;
    static int OWNERS_REQUEST = 8;

    SimpleDateFormat fromDateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm a", Locale.US);


    ImageView arrowPostIn;
    ImageView arrowType;
    Group typeGroup;
    EditText seatLimitEdit;
    TextView seatsLabel;
    TextView eventTypeText;
    View typeRow;

    Switch seatLimitSwitch;

    ImageView profilePic;
    ImageView closeButton;
    TextView postInName;
    TextView postInDesignation;
    ImageView clearNameButton;
    ImageView clearDateButton;
    TextView fromTimeText;
    TextView fromDateText;
    TextView toTimeText;
    TextView toDateText;

    EditText eventNameEdit;
    TextView locationText;
    EditText descriptionEdit;
    ImageView coverButton;
    ImageView posterImage;
    Toolbar toolbar;

    Group fromDateGroup;
    Group toDateGroup;
    Group whereGroup;
    Group tagGroup;

    View postInRow;
    FlexboxLayout tagsFlexbox;

    TextView whereLabel;
    TextView eventNameLabel;
    TextView descriptionLabel;
    TextView whenLabel;
    TextView seatsTypeLabel;
    TextView intervalLabel;
    TextView occurrenceLabel;
    View attendanceSection;
    Switch attendanceSwitch;
    Switch recurringSwitch;
    ConstraintLayout recurringLayout;
    Group recurringDetailGroup;
    EditText intervalEdit;
    EditText occurrenceEdit;
    Group attendanceGroup;
    Group recurringGroup;
    FlexboxLayout ownersLayout;
    ImageView addUserButton;

    public GoogleMap googleMap;
    JSONObject selectedLocation;

    /**
     * Index into eventTypes of the chosen type; 0 for a new event, then whatever position the type
     * picker returns.
     */
    int selectedEventTypeIndex;
    /**
     * Event types from the cached configuration; each entry is read for its name, type and _id,
     * and the picker relies on this array's order.
     */
    private JSONArray eventTypes;

    /**
     * Working copy of the event; watchers, switches and picker results all write here, and
     * submitEvent serializes it.
     */
    BaseFeeds event;

    CachedTheme actionBarHelper;

    PermissionHelper permissionHelper;

    /**
     * Stays "new" unless the intent carries a mode; eventId and source are read only when a mode
     * is given.
     */
    String mode = "new";
    String eventId;
    String source;

    /**
     * Gson round-trip copy of event taken after defaults or after binding, so later edits to event
     * do not reach it; handleExit compares the two with equals.
     */
    BaseFeeds originalEvent;

    private ProgressDialog progressDialog;
    /**
     * JSON objects holding _id and name. When built by loadAttendanceOwners with isForFirst true,
     * index 0 is the logged-in user. Null while attendance is switched off.
     */
    private JSONArray attendanceOwners;
    /**
     * The event_conf object from the cached metadata; null until loadEventConfig finishes, and
     * until then openUserSelection skips its count check.
     */
    private JSONObject eventConf;

    @Override
    public String getScreenName() {
        return null;
    }

    private void showPosterMenu(View view) {
        showImageMenu(view, posterImage);
    }

    /**
     * Offers camera capture (through the permission check) or gallery pick plus crop, and
     * full-screen viewing of the given image.
     */
    private boolean showImageMenu(View view, ImageView imageView) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.take_picture:
                        requestCameraPermission();
                        return true;
                    case R.id.update_picture:
                        openImagePicker();
                        return true;
                    case R.id.delete_picture:
                        return true;
                    case R.id.view_image:
                        FeedViewUtils.openFullScreenImage(NewEventActivity.this, false, imageView);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.inflate(R.menu.profile_popup);
        // Entries are hidden by position (0, 1 and 4), so reordering the profile_popup menu
        // changes which entries are shown.
        popup.getMenu().getItem(0).setVisible(false);
        popup.getMenu().getItem(1).setVisible(false);
        popup.getMenu().getItem(4).setVisible(false);
        popup.show();
        return false;
    }

    /**
     * Opens the user picker for extra attendance owners, capped by no_of_attendance_takers from
     * the configuration (default 1). Example: with a cap of 3 and two owners, one remains and the
     * picker opens with users_count 2; with three owners nothing remains and only the validation
     * toast shows.
     */
    private void openUserSelection() {
        Intent intent = new Intent(this, UserSelectionActivity.class);

        if (eventConf != null && eventConf.optJSONObject("attendance_conf") != null) {
            JSONObject attendanceConf = eventConf.optJSONObject("attendance_conf");
            int requiredUsers = attendanceConf.optInt("no_of_attendance_takers", 1);

            int remaining;
            // A null list is counted as holding just the current user, the same as a one-entry
            // list.
            if (attendanceOwners != null)
                remaining = requiredUsers - attendanceOwners.length();
            else
                remaining = requiredUsers - 1;

            if (remaining > 0) {
                // users_count is the cap minus the current user, not the number still free.
                intent.putExtra("users_count", requiredUsers - 1);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.user_selection_validation, requiredUsers), Toast.LENGTH_LONG).show();
                return;
            }
        }

        ArrayList<String> selectedIds = CalronoHelper.extractStringField(attendanceOwners, "_id");
        // the first owner is the current user, who is always included
        selectedIds.remove(0);
        intent.putStringArrayListExtra("selected_users", selectedIds);

        // With no posting target the picker lists the user's profile. For a new event it uses the
        // ids set from the search result; in edit mode it uses the channel or group objects loaded
        // with the stored event.
        if (event.getPostedIn() == null) {
            intent.putExtra("type", "profile");
            intent.putExtra("sub_type", "all");
            intent.putExtra("_id", getUserId());
        } else {
            if ("channel".equals(event.getPostedIn())) {
                intent.putExtra("type", "channel");
                intent.putExtra("_id", mode.equals("new") ? event.getChannelId() : event.getChannel().getId());
            } else if ("group".equals(event.getPostedIn())) {
                intent.putExtra("type", "group");
                intent.putExtra("_id", mode.equals("new") ? event.getGroupId() : event.getGroup().getId());
            }
        }

        intent.putExtra("icon_text", "");
        intent.putExtra("singleSelect", false);
        intent.putExtra("source", "attndOwners");
        intent.putExtra("icon_text", "Add");
        startActivityForResult(intent, OWNERS_REQUEST);
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * With read-storage permission it opens the cropper's own image source chooser. Without it, it
     * only requests the permission under code 181, and this call opens no picker.
     */
    private void openImagePicker() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {
                CropImage.ActivityBuilder croppField = CropImage.activity();
                croppField.setGuidelines(CropImageView.Guidelines.ON);
                croppField.setFixAspectRatio(true);
                // A fixed 3:2 rectangle, the same shape startCropper uses, so gallery and camera
                // covers match.
                croppField.setAspectRatio(3, 2);
                croppField.setCropShape(CropImageView.CropShape.RECTANGLE);
                Intent cropIntent = croppField.getIntent(getApplicationContext());
                startActivityForResult(cropIntent, CROP_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 181);
        }
    }

    /**
     * The chosen channel or group comes back in the SEARCH_REQUEST branch of onActivityResult with
     * result code 1.
     */
    private void openSearch() {
        Intent intent = new Intent(this, CalronoSearchActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("action", "select");
        startActivityForResult(intent, SEARCH_REQUEST);
    }

    private void submitEvent() {

        // The model is turned into a JSONObject so request-only keys can be added without changing
        // the model class.
        final JSONObject eventJson = CalronoHelper.parseJson(new Gson().toJson(event));


        CalronoHelper.putSafe(eventJson, "privacy", "public");
        // A fresh random temp_id is generated on every submission.
        CalronoHelper.putSafe(eventJson, "temp_id", UUID.randomUUID().toString());
        JSONObject data = new JSONObject();

        String progressText;
        // Any mode other than "new" updates and keeps _id so the server can identify the event;
        // create removes _id and switches check-in on.
        if (!mode.equals("new")) {
            CalronoHelper.putSafe(data, "url", AppConstants.baseUrl + "feeds/event/update/");
            progressText = getString(R.string.updating_event);
        } else {
            CalronoHelper.putSafe(data, "url", AppConstants.baseUrl + "feeds/event/create/");
            eventJson.remove("_id");
            CalronoHelper.putSafe(eventJson, "checkin_enabled", true);
            progressText = getString(R.string.create_event);
        }
        // The end is held as the parseDateToMillis value, so it is replaced here with the
        // formatted date string; the start is already a string.
        CalronoHelper.putSafe(eventJson, "end_date", FeedViewUtils.formatDate(event.getEnd_date()));
        CalronoHelper.putSafe(eventJson, "attendance_enabled", attendanceSwitch.isChecked());
        CalronoHelper.putSafe(eventJson, "recurring_enabled", recurringSwitch.isChecked());
        // Owners are sent only while the attendance switch is on.
        if (attendanceSwitch.isChecked())
            CalronoHelper.putSafe(eventJson, "attendance_owners", attendanceOwners);

        if (recurringSwitch.isChecked()) {
            JSONObject recurringConf = new JSONObject();
            // validateForm has already checked that both fields are present and within 1 to 366
            // before onDoneClick calls this.
            CalronoHelper.putSafe(recurringConf, "interval", Integer.parseInt(intervalEdit.getText().toString()));
            CalronoHelper.putSafe(recurringConf, "occurrence", Integer.parseInt(occurrenceEdit.getText().toString()));

            CalronoHelper.putSafe(eventJson, "recurring_conf", recurringConf);
        }

        CalronoHelper.putSafe(data, "data", eventJson);

        // The dialog cannot be cancelled; dismissProgress in the callback closes it whatever the
        // outcome.
        showProgress(progressText);

        new PostToServerTask(getApplicationContext(), new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                // Only a 200 response is parsed; any other code shows the network-problem message
                // and the form stays open for another try.
                if (responseCode == 200) {

                    final JSONObject json = CalronoHelper.parseJson(result);
                    if (json.optBoolean("success")) {
                        // The database writes run on the thread pool; onPostExecute then returns
                        // to the main thread to finish the screen.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... voids) {
                                // A new event is parsed from result, tagged with source type
                                // "event", inserted, and its id is returned for the detail screen.
                                // An update refreshes the stored copies through cacheEventResponse
                                // and returns null.
                                if (mode.equals("new")) {
                                    Events event = new Gson().fromJson(String.valueOf(json.optJSONObject("result")), new TypeToken<Events>() {
                                    }.getType());
                                    event.setSourceType("event");
                                    CalronoDBTools.getInstance(getApplicationContext()).getChannelDao().insertEvent(event);
                                    return event.getId();
                                } else {
                                    cacheEventResponse(result);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                super.onPostExecute(s);
                                // The form closes first; only a non-edit submission then opens
                                // EventDetailsActivity with the id returned above.
                                finish();

                                if (!mode.equals("edit")) {
                                    Intent intent = new Intent(NewEventActivity.this, EventDetailsActivity.class);
                                    intent.putExtra("_id", s);
                                    intent.putExtra("source", "event");
                                    startActivity(intent);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // The server's reason text is shown as is when present, otherwise a
                        // generic error.
                        if (json.has("reason")) {
                            Toast.makeText(NewEventActivity.this, json.optString("reason"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(NewEventActivity.this, getString(R.string.errorToast), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(NewEventActivity.this, getString(R.string.network_conn_problems), Toast.LENGTH_LONG).show();
                }
                dismissProgress();
            }
        }, 2, getAccountId())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }

    /**
     * Makes a channel the posting target and clears the group id, so only one target is set. The
     * labels change only if the channel is in the local store, but event is updated either way.
     */
    private void applyChannelSelection(Intent data) {
        event.setPostedIn("channel");
        event.setChannelId(data.getStringExtra("_id"));
        event.setGroupId(null);

        ChannelModel channel = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getChannelNow(data.getStringExtra("_id"));
        if (channel != null) {
            postInName.setText(channel.getName());
            postInDesignation.setText(channel.getHashtag() == null ? "" : channel.getHashtag());
            FeedViewUtils.bindPicByType(1, postInRow, CalronoHelper.parseJson(new Gson().toJson(channel).toString()));
        }
    }

    /**
     * Loads a stored event into the form. It can run once per change the live query reports, and
     * each call replaces event and takes a new originalEvent snapshot.
     */
    private void bindFeed(BaseFeeds feed) {
        event = feed;
        // Serializing and parsing again gives an independent copy, so later edits to event do not
        // change the snapshot.
        originalEvent = new Gson().fromJson(new Gson().toJson(event), Events.class);
        locationText.setVisibility(View.VISIBLE);
        locationText.setText(buildLocationText(feed));
        if (feed.getImages() != null && feed.getImages().size() > 0)
            ImageLoader.loadMedium(feed.getImages().get(0), posterImage);

        eventNameEdit.setText(feed.getName());
        descriptionEdit.setText(feed.getDescription());
        showPins();
        showEventType();
        // The limit is shown only when it is enabled and above zero. The listener is detached
        // while the switch is set, so seatLimitListener cannot clear the text, which would reset
        // seat_limit to 0 through the watcher.
        if (feed.getSeat_limit_enabled() && feed.getSeat_limit() > 0) {
            seatLimitEdit.setVisibility(View.VISIBLE);
            seatLimitEdit.setText("" + feed.getSeat_limit());
            seatLimitSwitch.setOnCheckedChangeListener(null);
            seatLimitSwitch.setChecked(true);
            seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
            findViewById(R.id.txt_lbltype_seats).setVisibility(View.VISIBLE);
        } else {
            seatLimitEdit.setVisibility(View.GONE);
            seatLimitSwitch.setOnCheckedChangeListener(null);
            seatLimitSwitch.setChecked(false);
            seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
            findViewById(R.id.txt_lbltype_seats).setVisibility(View.GONE);
        }
        // A date that fails to parse leaves the date and time labels as they were instead of
        // stopping the binding.
        try {

            Date fromDate = DateUtils2.parseDate(feed.getStart_date(), "dd-MM-yyyy HH:mm:ss");
            Date toDate = DateUtils2.parseDate(FeedViewUtils.formatDate(feed.getEnd_date()), "dd-MM-yyyy HH:mm:ss");
            fromDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(fromDate));
            fromTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(fromDate));
            toDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(toDate));
            toTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(toDate));


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The posting target shown is the channel if present, else the group, else the user's own
        // profile.
        if (feed.getChannel() != null) {
            postInName.setText(feed.getChannel().getName());
            postInDesignation.setVisibility(View.GONE);
            FeedViewUtils.bindPicByType(1, postInRow, CalronoHelper.parseJson(new Gson().toJson(feed.getChannel()).toString()));
        } else if (feed.getGroup() != null) {
            postInName.setText(feed.getGroup().getName());
            postInDesignation.setVisibility(View.GONE);
            FeedViewUtils.bindPicByType(3, postInRow, CalronoHelper.parseJson(new Gson().toJson(feed.getGroup()).toString()));
        } else {
            showDefaultPostIn();
        }

        // In edit mode the type and posting-target arrows and the whole recurring section are
        // hidden; the matching click handlers also ignore edit mode.
        if (mode.equals("edit")) {

            arrowType.setVisibility(View.GONE);
            arrowPostIn.setVisibility(View.GONE);
            recurringLayout.setVisibility(View.GONE);

        }


        // If this changes the switch state, attendanceListener runs and rebuilds the list with
        // only the current user; the stored owners below then replace that list.
        attendanceSwitch.setChecked(feed.getAttendance_enabled());
        if (feed.getAttendance_enabled() && feed.getAttendance_owners() != null && feed.getAttendance_owners().size() > 0) {
            attendanceOwners = CalronoHelper.parseJsonArray(new Gson().toJson(feed.getAttendance_owners(), new TypeToken<List<AttendanceOwners>>() {
            }.getType()));
            showAttendanceOwners();
        }


    }

    /**
     * isForFirst starts a new list holding only the logged-in user; otherwise the given owners are
     * appended to the existing list. Ids already in the list are not checked. The owner views are
     * rebuilt in both cases.
     */
    private void loadAttendanceOwners(List<Owner> owners, boolean isForFirst) {
        if (isForFirst) {
            JSONObject loginUser = FeedViewUtils.buildUserJson(getApplicationContext(), getAccountId());

            JSONObject owner = new JSONObject();
            CalronoHelper.putSafe(owner, "_id", loginUser.optString("_id"));
            CalronoHelper.putSafe(owner, "name", loginUser.optString("name"));

            attendanceOwners = new JSONArray();
            attendanceOwners.put(owner);
        }


        if (owners != null && owners.size() > 0) {
            for (Owner ownersData : owners) {
                JSONObject owner = new JSONObject();
                CalronoHelper.putSafe(owner, "_id", ownersData.get_id());
                CalronoHelper.putSafe(owner, "name", ownersData.getName());

                attendanceOwners.put(owner);
            }
        }

        showAttendanceOwners();
    }

    /**
     * Start is now plus 5 minutes and end is 30 minutes after that, because both adds act on the
     * same Calendar. Example: at 10:00 the form shows 10:05 to 10:35, which passes the 5-minute
     * minimum in isDurationValid.
     */
    private void setDefaultDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        Date fromDate = calendar.getTime();
        fromDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(fromDate));
        fromTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(fromDate));
        event.setStart_date(DateUtils2.formatDefault(fromDate));

        calendar.add(Calendar.MINUTE, 30);
        Date endDate = calendar.getTime();
        toDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(endDate));
        toTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(endDate));
        event.setEnd_date(FeedViewUtils.parseDateToMillis(DateUtils2.formatDefault(endDate)));
    }

    /**
     * Only type and _id go into the model from the first configured entry; the name appears only
     * in the label.
     */
    private void applyDefaultEventType(BaseFeeds event) {
        if (eventTypes != null && eventTypes.length() > 0) {
            eventTypeText.setText(eventTypes.optJSONObject(0).optString("name"));
            EventTypeModel eventType = new EventTypeModel();
            eventType.setType(eventTypes.optJSONObject(0).optString("type"));
            eventType.set_id(eventTypes.optJSONObject(0).optString("_id"));

            event.setEvent_type(eventType);
        }
    }

    /**
     * source picks the table. "event" and "global_search" read the channel store's event by id and
     * source; "main_feed" reads the feed store. Other non-null values bind nothing. The observers
     * follow this activity's lifecycle, and null emissions are ignored.
     */
    private void loadExistingFeed() {

        switch (source) {
            case "event":
            case "global_search":

                CalronoDBTools.getInstance(getApplicationContext()).getChannelDao().getEventLive(eventId, source)
                        .observe(this, new Observer<Events>() {
                            @Override
                            public void onChanged(Events feed) {
                                if (feed != null)
                                    bindFeed(feed);
                            }
                        });

                break;
            case "main_feed":
                CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getFeedLive(eventId)
                        .observe(this, new Observer<Feeds>() {
                            @Override
                            public void onChanged(Feeds feed) {
                                if (feed != null)
                                    bindFeed(feed);
                            }
                        });

                break;
        }
    }

    private void showEventType() {
        if (event.getEvent_type() != null) {
            eventTypeText.setText(event.getEvent_type().getName());

        }
    }

    /**
     * Makes a group the posting target and clears the channel id; like the channel case, labels
     * change only when the group is stored locally.
     */
    private void applyGroupSelection(Intent data) {
        event.setPostedIn("group");
        event.setGroupId(data.getStringExtra("_id"));
        event.setChannelId(null);
        profilePic.setImageBitmap(null);


        GroupModel groupModel = CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getGroupNow(data.getStringExtra("_id"));
        if (groupModel != null) {
            postInName.setText(groupModel.getName());
            postInDesignation.setText("");
            FeedViewUtils.bindPicByType(3, postInRow, CalronoHelper.parseJson(new Gson().toJson(groupModel).toString()));
        }
    }

    private void setupListeners() {
        seatLimitEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field stores 0, which validateForm rejects while the seat limit is on.
                if (s.length() > 0)
                    event.setSeat_limit(Long.parseLong(s.toString()));
                else
                    event.setSeat_limit(0);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The event-type picker is reachable only when creating; an edited event keeps its type.
        if (mode.equals("new")) {

            typeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (eventTypes != null && eventTypes.length() > 0) {
                        Intent intent = new Intent(NewEventActivity.this, PickItemListActivity.class);
                        intent.putExtra("value", "Event Type");
                        intent.putExtra("lbl", getResources().getString(R.string.select_event_Type));

                        // Only names are sent; the returned position maps back into eventTypes by
                        // index, so the order here must match that array.
                        JSONArray stringArray = new JSONArray();
                        for (int index = 0; index < eventTypes.length(); index++) {
                            stringArray.put(eventTypes.optJSONObject(index).optString("name"));
                        }
                        intent.putExtra("source", stringArray.toString());
                        intent.putExtra("action", "email");
                        startActivityForResult(intent, 20);
                    }
                }
            });
        }

        clearNameButton.setOnClickListener(this::onClearNameClick);

        clearDateButton.setOnClickListener(v -> {

        });

        postInRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The posting target is fixed once the event exists.
                if (!mode.equals("edit")) {
                    openSearch();
                }

            }
        });

        // Each view referenced by the constraint group gets its own listener instance; a Group is
        // not clicked as a single view.
        int ids[] = fromDateGroup.getReferencedIds();

        for (int id : ids) {
            findViewById(id).setOnClickListener(createDateListener(true));
        }

        int toDateIds[] = toDateGroup.getReferencedIds();

        for (int id : toDateIds) {
            findViewById(id).setOnClickListener(createDateListener(false));
        }

        eventNameEdit.addTextChangedListener(nameWatcher);

        descriptionEdit.addTextChangedListener(descriptionWatcher);

        int whereIds[] = whereGroup.getReferencedIds();

        for (int id : whereIds) {
            findViewById(id).setOnClickListener(this::onLocationClick);
        }

        int tagIds[] = tagGroup.getReferencedIds();

        for (int id : tagIds) {
            findViewById(id).setOnClickListener(this::onTagsClick);
        }

        coverButton.setOnClickListener(this::showPosterMenu);

        // The switches get their listeners only at the end of onCreate, after the new-event
        // defaults are applied.
        seatLimitSwitch.setOnCheckedChangeListener(seatLimitListener);
        attendanceSwitch.setOnCheckedChangeListener(attendanceListener);
        recurringSwitch.setOnCheckedChangeListener(recurringListener);

        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserSelection();
            }
        });
    }

    /**
     * Only controls visibility; interval and occurrence are read from their fields at validation
     * and submit time.
     */
    CompoundButton.OnCheckedChangeListener recurringListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                recurringDetailGroup.setVisibility(View.VISIBLE);
            } else {
                recurringDetailGroup.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Turning attendance on resets the list to the current user alone. Turning it off rebuilds the
     * views with that single entry and then clears the field, so no owners are sent.
     */
    CompoundButton.OnCheckedChangeListener attendanceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                attendanceSection.setVisibility(View.VISIBLE);
                loadAttendanceOwners(null, true);
            } else {
                attendanceSection.setVisibility(View.GONE);
                loadAttendanceOwners(null, true);
                attendanceOwners = null;
            }
        }
    };

    /**
     * Turning it on clears the field, which through the watcher sets seat_limit to 0, so a fresh
     * number must be typed before validateForm accepts it. Turning it off disables the limit and
     * zeroes it.
     */
    CompoundButton.OnCheckedChangeListener seatLimitListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                seatLimitEdit.setVisibility(View.VISIBLE);
                seatLimitEdit.setText("");
                seatsLabel.setVisibility(View.VISIBLE);
                event.setSeat_limit_enabled(true);
            } else {
                seatLimitEdit.setVisibility(View.GONE);
                event.setSeat_limit_enabled(false);
                seatsLabel.setVisibility(View.GONE);
                event.setSeat_limit(0);
            }
        }
    };

    /**
     * The trimmed name goes into event; the clear button uses INVISIBLE so its layout space is
     * kept.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            event.setName(s.toString().trim());
            // The length is taken before trimming, so whitespace alone still shows the clear
            // button while the stored name is empty.
            if (s.length() > 0)
                clearNameButton.setVisibility(View.VISIBLE);
            else
                clearNameButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            event.setDescription(s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Shows the logged-in user as the posting target, with the forward arrow icon that a search
     * result later swaps for the close icon.
     */
    private void showDefaultPostIn() {
        JSONObject profile = FeedViewUtils.buildUserJson(getApplicationContext(), getAccountId());
        closeButton.setImageResource(R.drawable.next_btn_vector);
        FeedViewUtils.bindProfilePic(findViewById(R.id.postInRowItem), profile, CalronoHelper.dpToPx(35, getApplicationContext()));
        postInName.setText(profile.optString("name"));
        postInDesignation.setText(profile.optString("designations"));
    }

    /**
     * Rebuilds the tag chips from event's pins; with no pins the chips are removed but the
     * container's visibility is left unchanged.
     */
    private void showPins() {
        List<String> pins = event.getPins();

        tagsFlexbox.removeAllViews();

        if (pins != null && pins.size() > 0) {
            tagsFlexbox.setVisibility(View.VISIBLE);
            for (int i = 0; i < pins.size(); i++) {
                View view = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                TextView textView = view.findViewById(R.id.tagTxt);
                textView.setText(pins.get(i));

                tagsFlexbox.addView(view);
            }
        }
    }

    /**
     * Views are added in array order, so view index and list index match; removeOwner relies on
     * this.
     */
    private void showAttendanceOwners() {
        ownersLayout.removeAllViews();

        if (attendanceOwners != null && attendanceOwners.length() > 0) {
            for (int j = 0; j < attendanceOwners.length(); j++) {
                addOwnerView(attendanceOwners.optJSONObject(j));
            }
        }
    }

    /**
     * Uses one index for both the list and the layout, which works while showAttendanceOwners
     * keeps them in the same order. Index 0 means not found or the current user, and nothing is
     * removed.
     */
    private void removeOwner(View clearBtn) {
        int index = findOwnerIndex((String) clearBtn.getTag());
        if (index != 0) {
            attendanceOwners.remove(index);
            ownersLayout.removeViewAt(index);
        }

    }

    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Runtime permission is checked only from Android M up; earlier versions open the camera
     * directly.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions
                        (this, new String[]{Manifest.permission.CAMERA},
                                121);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * The first view added to an empty layout gets no clear button, so callers clear the layout
     * before rebuilding. Other views carry the owner's _id as tag for removeOwner.
     */
    private void addOwnerView(JSONObject owner) {
        View child = getLayoutInflater()
                .inflate(R.layout.user_list_item, ownersLayout, false);

        TextView labelTxt = child.findViewById(R.id.tv_label);
        labelTxt.setText(owner.optString("name").trim());

        ImageView clearBtn = child.findViewById(R.id.iv_clear);
        // the first owner (the current user) cannot be removed
        if (ownersLayout.getFlexItemCount() == 0) {
            clearBtn.setVisibility(View.GONE);
        } else {
            clearBtn.setTag(owner.optString("_id"));
            clearBtn.setOnClickListener(v -> removeOwner(v));
        }

        ownersLayout.addView(child);
    }

    /**
     * Runs on the background thread after an update. The server result is parsed into three models
     * and each stored copy is refreshed, including the name columns of the feed and post tables.
     */
    private void cacheEventResponse(String result) {

        JSONObject data = CalronoHelper.parseJson(result);

        JSONObject resultObj = data.optJSONObject("result");

        String rawJson = String.valueOf(resultObj);

        Events event = new Gson().fromJson(rawJson, new TypeToken<Events>() {
        }.getType());
        // The local Events variable shadows the field, so this.event is the form's copy; its
        // source is kept, falling back to "event".
        event.setSourceType(this.event != null && this.event.getSource() != null
                ? this.event.getSource()
                : "event");

        CalronoDBTools.getInstance(getApplicationContext()).getChannelDao().updateEvent(event);


        Feeds feed_Event = new Gson().fromJson(rawJson, new TypeToken<Feeds>() {
        }.getType());

        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeed(feed_Event);

        OtherPosts group = new Gson().fromJson(rawJson, new TypeToken<OtherPosts>() {
        }.getType());

        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updatePost(group);

        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().updateFeedName(feed_Event.getId(), event.getName());

        CalronoDBTools.getInstance(getApplicationContext()).getGroupDao().updatePostName(group.getId(), event.getName());


    }

    /**
     * Crops a camera capture into a new cache file; the timestamp suffix gives each crop its own
     * name. The result arrives under CROP_REQUEST like a gallery pick.
     */
    private void startCropper(Uri url, int requestType) {
        if (requestType == CROP_REQUEST) {
            Uri uri = Uri.fromFile(new File(getApplicationContext().getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile()));

            CropImage.ActivityBuilder croppField = CropImage.activity(url);
            croppField.setFixAspectRatio(true);
            croppField.setAspectRatio(3, 2);
            croppField.setCropShape(CropImageView.CropShape.RECTANGLE);

            croppField.setOutputUri(uri);
            Intent cropIntent = croppField.getIntent(getApplicationContext());
            startActivityForResult(cropIntent, requestType);
        }
    }

    /**
     * When the posting target changes, owners beyond the current user, chosen under the previous
     * target, are dropped with a notice and the list restarts with the user alone.
     */
    private void clearExtraOwners() {
        if (attendanceOwners != null && attendanceOwners.length() > 1) {
            attendanceOwners = null;
            Toast.makeText(getApplicationContext(), getString(R.string.clear_attnd_owners), Toast.LENGTH_LONG).show();
            loadAttendanceOwners(null, true);
        }
    }

    /**
     * Requires at least 5 whole minutes between start and end; toMinutes truncates, so 4 min 59 s
     * gives 4 and fails, while 5:00 passes. Unparsable or null dates give false.
     */
    private boolean isDurationValid(String fromDateText, String toDateText) {
        try {
            Date fromDate = DateUtils2.parseDate(fromDateText, "dd-MM-yyyy HH:mm:ss");
            Date toDate = DateUtils2.parseDate(toDateText, "dd-MM-yyyy HH:mm:ss");

            if (fromDate != null && toDate != null) {
                long diff = toDate.getTime() - fromDate.getTime();

                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                return minutes >= 5L;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    // true when the end lies after the start; dates that cannot be parsed are accepted
    final boolean isStartBefore(String fromDateText, String toDateText) {
        try {
            Date fromDate = DateUtils2.parseDate(fromDateText, "dd-MM-yyyy HH:mm:ss");
            Date toDate = DateUtils2.parseDate(toDateText, "dd-MM-yyyy HH:mm:ss");

            // Equal moments return false because after is strict.
            if (toDate.after(fromDate)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Builds "name, address", or only the address when the name is empty; with no location it
     * returns an empty string.
     */
    private String buildLocationText(BaseFeeds event) {
        LocationModel location = event.getLocation();
        String name = "";
        if (location != null) {
            if (location.getName() != null && !location.getName().equals("")) {
                name += location.getName() + ", ";
            }
            name += location.getAddress();

        }
        return name;
    }

    /**
     * Reads the cached feeds metadata on the thread pool and applies it on the main thread. It may
     * finish before or after bindFeed runs.
     */
    private void loadEventConfig() {
        new AsyncTask<String, String, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... strings) {
                return fetchEventConfig();
            }

            @Override
            protected void onPostExecute(JSONObject eventConf) {
                super.onPostExecute(eventConf);
                if (eventConf != null) {
                    NewEventActivity.this.eventConf = eventConf.optJSONObject("event_conf");
                    // Event types count as enabled only when event_conf exists and has
                    // event_types_enabled set to true.
                    applyEventTypes(eventConf.optJSONArray("event_types"), NewEventActivity.this.eventConf != null && NewEventActivity.this.eventConf.optBoolean("event_types_enabled", false));
                    applyAttendanceVisibility();
                    applyRecurringVisibility();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private JSONObject fetchEventConfig() {
        return AppDatabase.getInstance(getApplicationContext())
                .findAppMetaData("feeds", getApplicationContext(), getAccountId());
    }

    // index 0 holds the current user and is never returned for removal
    private int findOwnerIndex(String _id) {
        int index = 0;
        if (attendanceOwners != null && attendanceOwners.length() > 0) {
            for (int i = 1; i < attendanceOwners.length(); i++) {
                String id = attendanceOwners.optJSONObject(i).optString("_id");
                if (_id.equals(id)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Without a mode extra the screen creates a new event and neither _id nor source is read.
     */
    private void readIntentExtras() {
        if (getIntent().getStringExtra("mode") == null) {
            mode = "new";
        } else {
            mode = getIntent().getStringExtra("mode");
            eventId = getIntent().getStringExtra("_id");
            source = getIntent().getStringExtra("source");

        }
    }

    /**
     * Does nothing until the configuration is loaded; when disabled, the owner section is hidden
     * along with the switch row.
     */
    private void applyAttendanceVisibility() {
        if (eventConf != null) {
            if (eventConf.optBoolean("attendance_enabled")) {
                attendanceGroup.setVisibility(View.VISIBLE);
            } else {
                attendanceGroup.setVisibility(View.GONE);
                attendanceSection.setVisibility(View.GONE);
            }
        }
    }

    private void applyRecurringVisibility() {
        if (eventConf != null) {
            if (eventConf.optBoolean("recurring_enabled")) {
                recurringGroup.setVisibility(View.VISIBLE);
            } else {
                recurringGroup.setVisibility(View.GONE);
                recurringDetailGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An unchanged form closes at once; anything else, including an edit form whose stored event
     * has not loaded, goes through the discard dialog.
     */
    private void handleExit() {
        if (originalEvent != null && originalEvent.equals(event))
            finish();
        else
            FeedViewUtils.showDiscardDialog(this);

    }

    /**
     * For a new event the first type is applied to both event and originalEvent, so this default
     * alone does not count as a change when leaving. When types are disabled or empty, the type
     * row is hidden.
     */
    private void applyEventTypes(JSONArray eventTypes, boolean isEnabled) {
        this.eventTypes = eventTypes;
        if (isEnabled && eventTypes != null && eventTypes.length() > 0) {
            if (mode.equals("new")) {
                selectedEventTypeIndex = 0;
                applyDefaultEventType(event);

                applyDefaultEventType(originalEvent);

            }

        } else {
            typeGroup.setVisibility(View.GONE);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Must run after setContentView. Required-field labels get the red asterisk string appended
     * once here.
     */
    private void bindViews() {
        arrowPostIn = findViewById(R.id.arrow_postin);
        arrowType = findViewById(R.id.arrow_type);
        typeGroup = findViewById(R.id.grp_type);
        seatLimitEdit = findViewById(R.id.text_seat_limit);
        seatsLabel = findViewById(R.id.txt_lbltype_seats);
        eventTypeText = findViewById(R.id.type_textview);
        typeRow = findViewById(R.id.typeView);
        seatLimitSwitch = findViewById(R.id.switch_seat_limit);
        Switch shareSwitch = findViewById(R.id.switch_share);
        profilePic = findViewById(R.id.profilePic);
        findViewById(R.id.shareview);
        closeButton = findViewById(R.id.ivClose);
        postInName = findViewById(R.id.txt_name);
        postInDesignation = findViewById(R.id.txt_designation);
        clearNameButton = findViewById(R.id.img_eventNameClear);
        clearDateButton = findViewById(R.id.img_dateClear);
        fromTimeText = findViewById(R.id.txt_fromTime);
        toTimeText = findViewById(R.id.txt_ToTime);
        toDateText = findViewById(R.id.toDate);
        fromDateText = findViewById(R.id.fromDate);
        eventNameEdit = findViewById(R.id.eventName);
        locationText = findViewById(R.id.eventLocation);
        descriptionEdit = findViewById(R.id.eventDescription);
        coverButton = findViewById(R.id.updateCoverPic);
        posterImage = findViewById(R.id.img_event_poster);
        toolbar = findViewById(R.id.tool_bar);
        fromDateGroup = findViewById(R.id.grp_fromDateTime);
        toDateGroup = findViewById(R.id.grp_toDateTime);
        whereGroup = findViewById(R.id.grp_where);
        tagGroup = findViewById(R.id.grp_tag);
        postInRow = findViewById(R.id.postInRowItem);
        TextView txt_lbltag = findViewById(R.id.txt_lbltag);
        tagsFlexbox = findViewById(R.id.tagsHolder);
        whereLabel = findViewById(R.id.txt_lblwhere);
        eventNameLabel = findViewById(R.id.txt_lbleventName);
        eventNameLabel.setText(String.format("%s %s", eventNameLabel.getText(), getString(R.string.asteriskred)));
        descriptionLabel = findViewById(R.id.txt_lblDescription);
        descriptionLabel.setText(String.format("%s %s", descriptionLabel.getText(), getString(R.string.asteriskred)));
        whereLabel = findViewById(R.id.txt_lblwhere);
        whereLabel.setText(String.format("%s %s", whereLabel.getText(), getString(R.string.asteriskred)));
        whenLabel = findViewById(R.id.txtlbl_when);
        whenLabel.setText(String.format("%s %s", whenLabel.getText(), getString(R.string.asteriskred)));

        seatsTypeLabel = findViewById(R.id.txt_lbltype_seats);
        seatsTypeLabel.setText(String.format("%s %s", seatsTypeLabel.getText(), getString(R.string.asteriskred)));

        attendanceSwitch = findViewById(R.id.switch_mark_attendance);
        attendanceSection = findViewById(R.id.attendanceUserSection);

        recurringLayout = findViewById(R.id.cl_reccuring);
        recurringDetailGroup = findViewById(R.id.group_recurring_detail);

        recurringSwitch = findViewById(R.id.switch_recurring_event);
        intervalEdit = findViewById(R.id.et_interval);
        occurrenceEdit = findViewById(R.id.et_occurrence);
        intervalLabel = findViewById(R.id.tv_interval);
        intervalLabel.setText(String.format("%s %s", intervalLabel.getText(), getString(R.string.asteriskred)));

        occurrenceLabel = findViewById(R.id.tv_occurrence);
        occurrenceLabel.setText(String.format("%s %s", occurrenceLabel.getText(), getString(R.string.asteriskred)));

        attendanceGroup = findViewById(R.id.group_attendance);
        recurringGroup = findViewById(R.id.group_recurring);

        ownersLayout = findViewById(R.id.user_list);
        addUserButton = findViewById(R.id.iv_add);
    }

    /**
     * Validation and submission happen only when a network is available.
     */
    private void onDoneClick(View view) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (validateForm()) submitEvent();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void onNavigationClick(View view) {
        handleExit();
    }

    private void onClearNameClick(View v) {
        eventNameEdit.setText("");
    }

    private void onLocationClick(View view) {
        // The location picker opens only when the helper reports the permission as already
        // granted.
        if (permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 102) == true) {
            openLocationPicker();
        }
    }

    private void onTagsClick(View view) {
        // Current pins go to the tags picker as a JSON array, or null when there are none.
        ActivityLauncher.openTagsPicker(this, "event", event.getPins() != null ? CalronoHelper.parseJsonArray(new Gson().toJson(event.getPins())) : null, TAGS_REQUEST);
    }


    public void openLocationPicker() {
        Intent intent = new Intent(this, FeedMapActivity.class);
        intent.putExtra("action", "create");

        // isEnabled reflects whether googleMap has been set.
        if (googleMap != null) {
            intent.putExtra("isEnabled", true);
        } else {
            intent.putExtra("isEnabled", false);
        }

        if (selectedLocation != null)
            intent.putExtra("location", selectedLocation.toString());


        startActivityForResult(intent, RecordDetailFragment.REQUEST_LOCATION);
    }

    public View.OnClickListener createDateListener(boolean isStart) {

        return new DateTimeClickListener(this, isStart);
    }

    /**
     * Checks in a fixed order and stops at the first failure with a single toast: name, start, end
     * after start, 5-minute minimum, occurrence and interval when recurring, location,
     * description, seat count, attendance owners. Example: start 10:00 and end 10:04 passes the
     * ordering check but fails the duration check.
     */
    public boolean validateForm() {
        if (event.getName() == null || event.getName().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.name_mandatory_msg), Toast.LENGTH_LONG).show();
            eventNameEdit.requestFocus();
            return false;
        } else if (event.getStart_date() == null || event.getStart_date().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.valid_event_date_msg), Toast.LENGTH_LONG).show();
            return false;
        } else if (!isStartBefore(event.getStart_date(), FeedViewUtils.formatDate(event.getEnd_date()))) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.from_date_should_be_before_to_date), Toast.LENGTH_LONG).show();
            return false;
        } else if (!isDurationValid(event.getStart_date(), FeedViewUtils.formatDate(event.getEnd_date()))) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.event_min_duration), Toast.LENGTH_LONG).show();
            return false;
        } else if (recurringSwitch.isChecked() && (occurrenceEdit.getText() == null || occurrenceEdit.getText().toString().trim().equals(""))) {
            Toast.makeText(getApplicationContext(), getString(R.string.occurrence_mandatory), Toast.LENGTH_LONG).show();
            return false;
        } else if (recurringSwitch.isChecked() && (Integer.parseInt(occurrenceEdit.getText().toString()) <= 0 || Integer.parseInt(occurrenceEdit.getText().toString()) > 366)) {
            Toast.makeText(getApplicationContext(), getString(R.string.validate_occurrence,
                    Integer.parseInt(occurrenceEdit.getText().toString()), 366), Toast.LENGTH_LONG).show();
            occurrenceEdit.requestFocus();
            return false;
        } else if (recurringSwitch.isChecked() && (intervalEdit.getText() == null || intervalEdit.getText().toString().trim().equals(""))) {
            Toast.makeText(getApplicationContext(), getString(R.string.interval_mandatory), Toast.LENGTH_LONG).show();
            return false;
        } else if (recurringSwitch.isChecked() && (Integer.parseInt(intervalEdit.getText().toString()) <= 0 || Integer.parseInt(intervalEdit.getText().toString()) > 366)) {
            Toast.makeText(getApplicationContext(), getString(R.string.validate_interval, Integer.parseInt(intervalEdit.getText().toString()), 366), Toast.LENGTH_LONG).show();
            intervalEdit.requestFocus();
            return false;
        } else if (event.getLocation() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.location_field_required), Toast.LENGTH_LONG).show();
            return false;
        } else if (event.getDescription() == null || event.getDescription().trim().equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.description_mandatory_msg), Toast.LENGTH_LONG).show();
            descriptionEdit.requestFocus();
            return false;
        } else if (seatLimitSwitch.isChecked() && event.getSeat_limit() < 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.seats_validation), Toast.LENGTH_LONG).show();
            return false;
        } else if (attendanceSwitch.isChecked() && (attendanceOwners == null || (attendanceOwners != null && attendanceOwners.length() == 0))) {
            Toast.makeText(getApplicationContext(), getString(R.string.attend_validation), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Sets contentHelper, which onCreateOptionsMenu uses, so this must run in onCreate before the
     * menu is built.
     */
    public void setupToolbar() {
        actionBarHelper = CachedTheme.getInstance(getApplicationContext(), 1);

        contentHelper = new ToolbarStyler(toolbar, actionBarHelper);
        applyStatusBarStyle(actionBarHelper.surfaceColor);
        setSupportActionBar(toolbar);
    }

    /**
     * The location, search and event-type pickers report success with result code 1; camera, crop,
     * tags and owners use RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RecordDetailFragment.REQUEST_LOCATION) {
            if (resultCode == 1) {
                selectedLocation = CalronoHelper.parseJson(data.getStringExtra("data"));
                locationText.setVisibility(View.VISIBLE);
                event.setLocation(new LocationModel(selectedLocation.optString("location"), selectedLocation.optString("name"),
                        selectedLocation.optDouble("latitude"), selectedLocation.optDouble("longitude"), null));
                locationText.setText(buildLocationText(event));
                whereLabel.setError(null);
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // The captured image goes through the cropper before it becomes the cover.
            startCropper(data.getData(), CROP_REQUEST);
        } else if (requestCode == CROP_REQUEST && resultCode == Activity.RESULT_OK) {
            List<String> images = new ArrayList<>();
            // The cropped image replaces any earlier images as the only cover.
            String imagePath = CropImage.getActivityResult(data).getUri().toString();

            images.add(imagePath);
            event.setImages(images);

            ImageLoader.loadMedium(event.getImages().get(0), posterImage);
        } else if (requestCode == SEARCH_REQUEST && resultCode == 1) {
            closeButton.setImageResource(R.drawable.icon_audio_close);
            String source = data.getStringExtra("activity");

            if (source.equals("channel")) {
                applyChannelSelection(data);
            } else if (source.equals("group")) {
                applyGroupSelection(data);
            }
            // A new target makes owners chosen under the old one invalid, so extra owners are
            // cleared.
            clearExtraOwners();
        } else if (requestCode == TAGS_REQUEST && resultCode == RESULT_OK) {
            JSONArray tagsArray = CalronoHelper.parseJsonArray(data.getStringExtra("tags"));

            List<String> pins = new ArrayList<>();

            if (tagsArray != null) {
                if (tagsArray.length() > 0) {
                    tagsFlexbox.setVisibility(View.VISIBLE);
                    tagsFlexbox.removeAllViews();
                    for (int i = 0; i < tagsArray.length(); i++) {
                        View view = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                        TextView textView = view.findViewById(R.id.tagTxt);
                        textView.setText(tagsArray.optString(i));
                        tagsFlexbox.addView(view);
                        pins.add(tagsArray.optString(i));
                    }
                }
            }
            // A missing or empty tags result leaves pins as an empty list, which clears the tags.
            event.setPins(pins);

            showPins();
        } else if (requestCode == 20 && resultCode == 1) {
            String value = data.getStringExtra("selected");
            // The position indexes eventTypes in the same order as the names sent to the picker.
            selectedEventTypeIndex = data.getIntExtra("position", 0);
            eventTypeText.setText(value);
            EventTypeModel eventType = new EventTypeModel();
            eventType.setName(value);
            eventType.setType(eventTypes.optJSONObject(selectedEventTypeIndex).optString("type"));
            eventType.set_id(eventTypes.optJSONObject(selectedEventTypeIndex).optString("_id"));

            event.setEvent_type(eventType);
            showEventType();
        } else if (requestCode == OWNERS_REQUEST && resultCode == RESULT_OK) {
            String selectUsersRaw = data.getStringExtra("selected_users");
            List<Owner> users = new Gson().fromJson(selectUsersRaw, new TypeToken<List<Owner>>() {
            }.getType());
            if (users != null && users.size() > 0) {
                // Chosen users are appended after the owners already in the list.
                loadAttendanceOwners(users, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }


    /**
     * Order matters: views before toolbar and listeners, mode before the new/edit branch, and
     * event created before loadEventConfig, whose callback writes into it. In new mode the
     * snapshot follows the defaults, and listeners come last so the defaults do not trigger them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_event);

        bindViews();


        setupToolbar();

        permissionHelper = new PermissionHelper(this);

        readIntentExtras();

        event = new Events("events");

        loadEventConfig();

        if (mode.equals("new")) {
            showDefaultPostIn();

            loadAttendanceOwners(null, true);


            setDefaultDateTime();

            originalEvent = new Gson().fromJson(new Gson().toJson(event), Events.class);

        } else {
            loadExistingFeed();
        }

        setupListeners();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);

        // The done action is a custom action view, so its click is wired to the text view instead
        // of going through onOptionsItemSelected.
        View actionView = menu.findItem(R.id.action_done).getActionView();
        TextView menuText = actionView.findViewById(R.id.menuItemText);
        menuText.setText(getString(mode.equals("new") ? R.string.create : R.string.update));

        menuText.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ripple_menu_item));
        menuText.setOnClickListener(this::onDoneClick);

        toolbar.setTitle(getString(mode.equals("new") ? R.string.new_event : R.string.edit_event));

        // contentHelper was created in setupToolbar.
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_form_close));
        contentHelper.tintMenuIcons(menu);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 121) {
            for (int i : grantResults) {

            }
        }
    }


}
