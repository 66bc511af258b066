/*
 * Drives a screen for creating a new feed event or editing an existing one, chosen by the "action"
 * extra. onCreate binds the views and attaches the date, privacy, invite, location, cover image
 * and posting-context listeners. Each picker is started with startActivityForResult, and
 * onActivityResult writes its answer into shared fields such as imageUri, locationJson,
 * selectedInviteeIds and postedIn. The menu's done text calls submitEvent, which reads those
 * fields after validateForm passes. When editing, it sends the update through PostToServerTask.
 * When creating, it returns the assembled post to the caller without sending it.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.permissions.PermissionCallback;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.ViewAnimUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEventActivity extends FeedBaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * CREATED_REQUEST is used the other way round, as the result code handed back when a new event
     * is built. These values must stay distinct from each other and from the literal 10 and 102
     * used further down.
     */
    static int CREATED_REQUEST=2;
    static int PICK_IMAGE_REQUEST=3;
    static int PICK_LOCATION_REQUEST=4;
    static int INVITE_REQUEST=5;
    static int SELECT_CONTEXT_REQUEST=6;

    RelativeLayout profileSection;
    ImageView nextButton;
    /**
     * The id and user arrays are always replaced together, from the invite picker result or by
     * resetInvitees. Only the ids go into a private event's "invited" field. The users array is
     * only sent back to the picker so it can preselect people.
     */
    JSONArray selectedInviteeIds=new JSONArray();
    JSONArray selectedInviteeUsers=new JSONArray();
    /**
     * Display format shared by both date inputs, the pickers, the end-date watcher and
     * submitEvent. Text in startDateInput and endDateInput must parse with it, or submitEvent
     * stops with a ParseException. Locale.US keeps day and month names in English on any device.
     */
    private SimpleDateFormat dateFormat;
    EditText nameInput;
    LinearLayout mainEventLayout;
    TextView nameText;
    TextView designationText;
    TextView inviteText;
    ImageView closeButton;
    Uri imageUri;
    ImageView coverImage3;
    TextView locationText;
    EditText startDateInput;
    EditText endDateInput;
    /**
     * Holds "profile", "channel" or "group". submitEvent reads selectedChannel or selectedGroup
     * only for the matching value, so applyChannel and applyGroup set the object together with
     * this flag.
     */
    String postedIn="profile";
    JSONObject currentUser;
    GroupItem selectedGroup;
    FeedChannel selectedChannel;
    EditText descriptionInput;
    EditText websiteInput;
    CheckBox mapToggle;
    Fragment mapContainer;
    /**
     * Replaced as a whole by the map picker result, or rebuilt by populateEditFields. It stays
     * null until one of these runs. openMapPicker only forwards it when it is non-null.
     */
    JSONObject locationJson;
    RadioButton publicRadio;
    RadioButton privateRadio;
    RelativeLayout inviteLayout;
    SupportMapFragment mapFragment;
    public GoogleMap googleMap;
    /**
     * "edit" (any case) loads existingEvent and switches the submit path, the validation rules,
     * the menu label and the title. Any other value creates a new event. onCreate calls
     * equalsIgnoreCase on it, so the launching intent has to supply it.
     */
    String action;
    JSONObject existingEvent;
    JSONObject eventJson;
    /**
     * Snapshot of the end date taken in beforeTextChanged, so onTextChanged can put the old value
     * back when a new end date falls before the start.
     */
    String previousEndDate;

    PermissionHelper permissionHelper;
    private Drawable errorIcon;

    public NewEventActivity() {
        this.dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm a", Locale.US);
    }

    /**
     * Swaps in fresh empty arrays instead of clearing the old ones. It also restores the invite
     * label and the arrow icon, undoing what a positive INVITE_REQUEST result sets.
     */
    private void resetInvitees() {
        selectedInviteeIds=new JSONArray();
        selectedInviteeUsers=new JSONArray();
        inviteText.setText(getString(R.string.invite_people));
        nextButton.setImageResource(R.drawable.feed_arrow);
    }


    /**
     * Does nothing but show a toast when there is no network. In edit mode it validates, builds a
     * partial update and sends it to the event's own URL. In create mode it builds the complete
     * event, including owner data and counters, and wraps it with the target URL in postObject. It
     * passes that string back under "data" with result code CREATED_REQUEST and finishes, leaving
     * the upload to the caller.
     */
    private void submitEvent() {

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            if(action.equalsIgnoreCase("edit")){
                if(validateForm()){
                    eventJson=new JSONObject();
                    JSONArray imageArray=new JSONArray();
                    JSONObject locationObj = new JSONObject();
                    try{
                        // An edit only includes "images" when a new cover was picked during this
                        // session. Otherwise the key is left out, and the cover shown by
                        // populateEditFields is not sent again.
                        if(imageUri!=null){
                            imageArray.put(imageUri);
                            eventJson.put("images", imageArray);
                        }
                        eventJson.put("name", nameInput.getText().toString().trim());
                        // Turns the display text back into the server format. A 12-hour "03:30 PM"
                        // becomes "15:30:00", and day and month names become numbers. A
                        // ParseException on either date skips the whole update and flags the
                        // end date field.
                        eventJson.put("start_date", (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).format(dateFormat.parse(startDateInput.getText().toString()))));
                        eventJson.put("end_date", (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).format(dateFormat.parse(endDateInput.getText().toString()))));

                        locationObj.put("address", locationText.getText().toString());
                        // Coordinates are copied only when the chosen location has a latitude, so
                        // an address-only place is sent with just "address". The address itself
                        // always comes from the label text, not from locationJson. org.json's
                        // optDouble also parses numeric strings, so the string coordinates stored
                        // by populateEditFields come out as doubles.
                        if (locationJson.has("latitude")) {
                            locationObj.put("longitude", locationJson.optDouble("longitude"));
                            locationObj.put("latitude", locationJson.optDouble("latitude"));
                        }
                        eventJson.put("location", locationObj);
                        // In edit mode both radios are disabled but keep the state
                        // populateEditFields gave them, so the stored privacy is sent back
                        // unchanged.
                        if(publicRadio.isChecked()){
                            eventJson.put("privacy","public");
                        }else if(privateRadio.isChecked()){
                            eventJson.put("privacy","private");
                        }
                        if(!websiteInput.getText().toString().equalsIgnoreCase("")){
                            eventJson.put("website",websiteInput.getText().toString());
                        }
                        eventJson.put("description", descriptionInput.getText().toString().trim());

                        JSONObject postObject = new JSONObject();
                        // Update target is baseUrl + "feeds/{accountId}/{userId}/event/{event
                        // _id}/". The create path below uses the same URL without the id.
                        postObject.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/"+"event"+"/"+existingEvent.optString("_id")+"/");
                        postObject.put("data",eventJson);

                        // Runs once the request finishes. A non-200 status shows a generic error
                        // toast. A 200 whose body has success false does nothing, so the screen
                        // stays open with its input. The trailing 2 and the account id are passed
                        // to PostToServerTask as given.
                        PostToServerTask postTask=new PostToServerTask(getApplicationContext(), new PostCallback() {
                            @Override
                            public void onResult(String responseBody, int statusCode) {
                                if (statusCode == 200) {
                                    JSONObject response = CalronoHelper.parseJson(responseBody);
                                    if(response.optBoolean("success")){
                                        Intent intent=new Intent();
                                        intent.putExtra("data",response.optJSONObject("result").toString());
                                        // Result code 1 carries the server's updated event as a
                                        // JSON string. The toast after finish still appears
                                        // because it uses the application context, not this
                                        // activity.
                                        setResult(1,intent);
                                        finish();
                                        Toast.makeText(getApplicationContext(), getString(R.string.event_updated), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.technical_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        },2,accountDetails.optString("accountId"));
                        postTask.execute(postObject);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // Only a date parse failure flags a field, and it is always the end date
                        // field, even when the start date failed. A JSONException is only logged,
                        // and the activity stays open.
                        endDateInput.setError(getString(R.string.field_required), errorIcon);
                    }
                }
            }else{
                if(validateForm()){
                    eventJson=new JSONObject();
                    JSONArray imageArray=new JSONArray();
                    JSONObject locationObj = new JSONObject();

                    try{
                        final Calendar c = Calendar.getInstance();
                        if(imageUri!=null){
                            imageArray.put(imageUri);
                            // "isLocal" is set only in create mode and only when a cover was
                            // picked, next to an images array that holds the device content Uri.
                            eventJson.put("isLocal", true);
                            eventJson.put("images", imageArray);

                        }
                        // For a channel or group target, both the full object and its id are
                        // added. For "profile", neither postedIn nor any target is written.
                        if(postedIn.equals("channel")){
                            eventJson.put("postedIn", "channel");
                            eventJson.put("channel", selectedChannel.getJson());
                            eventJson.put("channelId", selectedChannel.getChannelId());
                        }else if(postedIn.equals("group")){
                            eventJson.put("postedIn", "group");
                            eventJson.put("group", selectedGroup.getJson());
                            eventJson.put("groupId", selectedGroup.getId());
                        }
                        // The creator is recorded as going. A public event starts its counters at
                        // going 1, invited 0 and maybe 0, counting only the creator. A private
                        // event carries the invitee id list instead of counters.
                        eventJson.put("status", "going");
                        eventJson.put("type", "event");
                        eventJson.put("timezone", FeedViewUtils.getTimeZoneId());
                        eventJson.put("name", nameInput.getText().toString());
                        // createdAt comes from the device clock at the moment of submit. The time
                        // zone id written above is the device's zone as reported by FeedViewUtils.
                        eventJson.put("createdAt",DateStringConverter.format(c.getTime()));
                        eventJson.put("start_date", (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).format(dateFormat.parse(startDateInput.getText().toString()))));
                        eventJson.put("end_date", (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).format(dateFormat.parse(endDateInput.getText().toString()))));

                        locationObj.put("address", locationText.getText().toString());
                        if (locationJson.has("latitude")) {
                            locationObj.put("longitude", locationJson.optDouble("longitude"));
                            locationObj.put("latitude", locationJson.optDouble("latitude"));
                        }
                        eventJson.put("location", locationObj);
                        if(publicRadio.isChecked()){
                            eventJson.put("privacy","public");
                            eventJson.put("invited_count",0);
                            eventJson.put("going_count",1);
                            eventJson.put("maybe_count",0);
                        }else if(privateRadio.isChecked()){
                            eventJson.put("privacy","private");
                            eventJson.put("invited",selectedInviteeIds);
                        }
                        if(!websiteInput.getText().toString().equalsIgnoreCase("")){
                            eventJson.put("website",websiteInput.getText().toString());
                        }
                        eventJson.put("description", descriptionInput.getText().toString());
                        eventJson.put("user_id", accountDetails.optString("userId"));

                        // Owner details come from the cached currentUser and account helpers. The
                        // name is built as first name, one space, last name. If either part is
                        // missing, optString yields an empty string, leaving a leading or trailing
                        // space.
                        JSONObject ownerJson=new JSONObject();
                        ownerJson.put("profile_pic_thumbnail", FeedViewUtils.getProfilePicThumbnailUrl(getApplicationContext()));
                        ownerJson.put("_id", currentUser.optString("userid"));
                        ownerJson.put("gender", currentUser.optString("gender"));
                        ownerJson.put("name", currentUser.optString("firstName")+" "+currentUser.optString("lastName"));
                        ownerJson.put("designations", FeedViewUtils.getDesignationsSummary(getApplicationContext(), accountDetails.optString("accountId")));
                        eventJson.put("owner",ownerJson);
                        Log.v("post",eventJson.toString());
                        JSONObject postObject = new JSONObject();
                        postObject.put("url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/"+"event"+"/");
                        postObject.put("data",eventJson);

                        Intent intent=new Intent();
                        intent.putExtra("data",postObject.toString());
                        // CREATED_REQUEST (2) is used here as a result code. This keeps a created
                        // event apart from an edit, which returns code 1.
                        setResult(CREATED_REQUEST, intent);
                        finish();
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                    }
                    catch ( ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.feedsModule;
    }

    /**
     * Hides the soft keyboard using the tapped view's window token, then applies the same rule as
     * onBackPressed. An untouched form closes with RESULT_CANCELED, while any entered content asks
     * through the discard dialog first.
     */
    private View.OnClickListener createDoneClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (isFormEmpty()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    FeedViewUtils.showDiscardDialog(NewEventActivity.this);
                }
            }
        };
    }

    /**
     * Passed to permissionHelper from onRequestPermissionsResult. On denial it still calls
     * enableMyLocation, whose map callback returns early without permission, leaving googleMap
     * null. For request 102 it opens the picker anyway, with "isEnabled" false.
     */
    private class LocationPermissionHandler extends PermissionCallback {
        @Override
        public void onPermissionDenied(int requestCode) {
            enableMyLocation();

            if (requestCode == 102) {
                openMapPicker();
            }
        }
    }

    /**
     * Waits for the map asynchronously. The early return needs both fine and coarse to be missing,
     * so either permission is enough. googleMap is assigned only after that check passes. A
     * non-null googleMap therefore means the map is ready and location is permitted, and
     * openMapPicker and onActivityResult rely on that.
     */
    private void enableMyLocation() {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                if (map != null) {
                    if (ContextCompat.checkSelfPermission(NewEventActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(NewEventActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap = map;
                    map.setMyLocationEnabled(true);
                    // Reads the last known fix on a background thread. getBestProvider with true
                    // considers only enabled providers and gives null when there are none.
                    // onPostExecute runs on the main thread. It zooms to level 15 only when a fix
                    // exists, so no permission, no provider or no cached fix all leave the camera
                    // where it was.
                    new AsyncTask<Void, Void, Location>() {
                        @Override
                        protected Location doInBackground(Void... voids) {
                            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                            String provider = locationManager.getBestProvider(new Criteria(), true);
                            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return null;
                            }
                            // no enabled provider available
                            if (provider == null) {
                                return null;
                            }
                            return locationManager.getLastKnownLocation(provider);
                        }

                        @Override
                        protected void onPostExecute(Location result) {
                            try {
                                if (result != null) {
                                    LatLng latLong = new LatLng(result.getLatitude(), result.getLongitude());
                                    CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom(latLong, 15f);
                                    if (googleMap != null && updateCamera != null) {
                                        googleMap.animateCamera(updateCamera);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * True only when name, description and start date are blank, the location label still shows
     * the placeholder and no cover was picked. Website, end date, privacy, invitees and posting
     * target are not checked, so changing only those closes the screen without the discard dialog.
     */
    public boolean isFormEmpty(){

        return (nameInput.getText().toString().trim().equals("")
                &&descriptionInput.getText().toString().trim().equals("")
                &&startDateInput.getText().toString().trim().equals("")
                &&locationText.getText().toString().equals(getString(R.string.select_location))
                &&imageUri==null
        );
    }

    private void pickCoverImage(){
        FeedViewUtils.openImagePicker(this, PICK_IMAGE_REQUEST, false);
    }

    /**
     * Tells FeedMapActivity, through "isEnabled", whether this screen's map is ready with location
     * access. It also hands over the current locationJson so the picker can start from it. The
     * answer returns as PICK_LOCATION_REQUEST.
     */
    public void openMapPicker(){
        Intent mapIntent=new Intent(this, FeedMapActivity.class);
        mapIntent.putExtra("action","create");
        if(googleMap!=null){
            mapIntent.putExtra("isEnabled",true);
        }else{
            mapIntent.putExtra("isEnabled",false);
        }

        if(locationJson!=null){
            mapIntent.putExtra("location",locationJson.toString());
        }

        startActivityForResult(mapIntent,PICK_LOCATION_REQUEST);
    }

    /**
     * Switches the target to the channel whose id came back from the context picker. It shows the
     * channel's name and hashtag, with its picture, in the header.
     */
    private void applyChannel(Intent intent){
        postedIn="channel";
        ChannelStore channelStore=new ChannelStore(getApplicationContext());
        selectedChannel=channelStore.findById(intent.getStringExtra("channel_id"));

        nameText.setText(selectedChannel.getName());
        designationText.setText(selectedChannel.getHashtag());
        designationText.setVisibility(View.VISIBLE);
        View profileSec=findViewById(R.id.profileSec);
        FeedViewUtils.bindProfilePicOnly(profileSec, selectedChannel.getJson());
    }

    /**
     * Fills the form from existingEvent and disables both privacy radios, so privacy cannot change
     * while editing. Server dates use "dd-MM-yyyy HH:mm:ss", so "15:30:00" is displayed as "03:30
     * PM". A single catch surrounds everything, so the first failure, such as an unparsable date
     * or a missing location object, leaves every later field unfilled.
     */
    private void populateEditFields(){
        try {
            privateRadio.setEnabled(false);
            publicRadio.setEnabled(false);
            nameInput.setText(existingEvent.optString("name"));
            descriptionInput.setText(existingEvent.optString("description"));
            startDateInput.setText(dateFormat.format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).parse(existingEvent.optString("start_date"))));
            endDateInput.setText(dateFormat.format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",Locale.US).parse(existingEvent.optString("end_date"))));

            JSONObject eventLocation=existingEvent.optJSONObject("location");
            // Rebuilds locationJson with an "address" key and string coordinates. It clears any
            // error and turns the label black, which also lets validateForm's placeholder check
            // pass.
            locationJson= new JSONObject();
            locationText.setError(null);
            locationText.setTextColor(Color.parseColor("#000000"));
            locationText.setText(eventLocation.optString("address"));
            CalronoHelper.putSafe(locationJson, "address", eventLocation.optString("address"));
            if (eventLocation.has("latitude")) {
                CalronoHelper.putSafe(locationJson, "latitude", eventLocation.optString("latitude"));
            }
            if (eventLocation.has("longitude")) {
                CalronoHelper.putSafe(locationJson, "longitude", eventLocation.optString("longitude"));
            }
            if(existingEvent.has("website")){
                websiteInput.setText(existingEvent.optString("website"));
            }

            if(existingEvent.optString("privacy").equalsIgnoreCase("public")){
                publicRadio.setChecked(true);
            }else{
                privateRadio.setChecked(true);
            }
            if(existingEvent.has("images")){
                // Only the first image URL is loaded into the cover view.
                ImageLoader.loadMedium(existingEvent.optJSONArray("images").optString(0), coverImage3);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same flow as applyChannel, but a group has no hashtag, so the designation line is emptied
     * and hidden.
     */
    private void applyGroup(Intent intent){
        postedIn="group";
        GroupStore groupStore=new GroupStore(getApplicationContext());
        selectedGroup=groupStore.getGroup(intent.getStringExtra("group_id"));

        nameText.setText(selectedGroup.getName());
        designationText.setText("");
        designationText.setVisibility(View.GONE);

        View profileSec=findViewById(R.id.profileSec);
        FeedViewUtils.bindProfilePicOnly(profileSec, selectedGroup.getJson());
    }

    /**
     * Reverts the target to the user's own profile and restores the add icon. selectedGroup and
     * selectedChannel are left as they were, but submitEvent ignores them while postedIn is
     * "profile".
     */
    public void clearPostedIn(){
        closeButton.setImageResource(R.drawable.icon_add_feeds);
        postedIn="profile";
        showCurrentUserProfile();
    }

    /**
     * Designations are stored as a JSON array string in the cached user. The header shows the
     * first one plus a count of the rest, so three designations show as "<first> +2". An empty
     * array leaves the line visible with its text unchanged. An unparsable value hides it.
     */
    private void showCurrentUserProfile() {
        View profileSec=findViewById(R.id.profileSec);
        FeedViewUtils.bindProfilePic(profileSec, currentUser, CalronoHelper.dpToPx(35, getApplicationContext()));
        nameText.setText(currentUser.optString("firstName"));

        JSONArray designations=CalronoHelper.parseJsonArray(currentUser.optString("designations"));

        if(designations!=null){
            designationText.setVisibility(View.VISIBLE);
            if(designations.length()>1){
                designationText.setText(designations.optJSONObject(0).optString("name")+" +"+(designations.length()-1));
            }else if(designations.length()==1){
                designationText.setText(designations.optJSONObject(0).optString("name"));
            }
        }else{
            designationText.setVisibility(View.GONE);
        }
    }

    /**
     * Both fields are made non-focusable so a tap opens a picker instead of the keyboard. The
     * start picker gets the current time, and the end picker gets the chosen start time, in the
     * argument the note below treats as the earliest allowed pick. The end picker refuses to open
     * until a start date exists.
     */
    public void setupDatePickers(Activity activity, final EditText start, final EditText end) {
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar base=null;
                if(!start.getText().toString().equals("")) {
                    Date stDate = ThemeColors.parseDate(dateFormat, start.getText().toString().trim());
                    base = Calendar.getInstance();
                    base.setTime(stDate);
                }
                if(end.getText().toString().trim().equals("")){
                    // With no end date yet, the picked start value is copied into the end field,
                    // so a single pick fills both.
                    ThemeColors.showDatePicker(base, start, activity, true,(new Date()).getTime(), -1L, dateFormat, new ThemeColors.ValueCallback () {
                        @Override
                        public void onValue(String formattedDate) {
                            end.setText(formattedDate);
                        }
                    });
                }else{
                    // With an end date already set, the end is moved to the new start only when
                    // the start now falls after it. This keeps end at or after start.
                    ThemeColors.showDatePicker(base, start, activity, true, (new Date()).getTime(), -1L, dateFormat, new ThemeColors.ValueCallback() {
                        @Override
                        public void onValue(String formattedDate) {
                            Date startDate=ThemeColors.parseDate(dateFormat, start.getText().toString().trim());
                            Date endDate=ThemeColors.parseDate(dateFormat, end.getText().toString().trim());
                            if(startDate.after(endDate)) {
                                end.setText(formattedDate);
                            }
                        }
                    });
                }
            }
        });

        start.setFocusable(false);
        end.setFocusable(false);
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar base=null;
                if(!end.getText().toString().equals("")) {
                    Date endDate = ThemeColors.parseDate(dateFormat, end.getText().toString().trim());
                    base = Calendar.getInstance();
                    base.setTime(endDate);
                }
                if(!start.getText().toString().trim().equals("")){
                    //should pick only from start date selected
                    Date stDate = ThemeColors.parseDate(dateFormat, start.getText().toString().trim());
                    ThemeColors.showDatePicker(base, end, activity, true,stDate.getTime(), -1L, dateFormat,null);
                }else{
                    Toast.makeText(activity,activity.getString(R.string.select_star_date_first),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each radio reacts only when it becomes checked. Private expands the invite row over 200 ms,
     * and public collapses it. Switching to public keeps any invitees, but submitEvent writes them
     * only for private events.
     */
    public void setupPrivacyListeners(){
        privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ViewAnimUtils.expand(inviteLayout,200);
                    privateRadio.setButtonDrawable(R.drawable.feed_radiobutton);
                }
            }
        });

        publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ViewAnimUtils.collapse(inviteLayout,200);
                }

            }
        });
    }

    /**
     * Checks every field instead of stopping at the first problem, so all errors show at once.
     * Focus moves only to the first failing field among name, description and location. The start
     * date gets no focus request because it is not focusable. Invitees are required only for a new
     * private event, because editing locks privacy.
     */
    public boolean validateForm() {

        boolean valid = true;
        if (nameInput.getText().toString().trim().equalsIgnoreCase("")) {
            valid = false;
            nameInput.requestFocus();
            nameInput.setError(getString(R.string.field_required), errorIcon);
        }

        if (descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
            if(valid){
                descriptionInput.requestFocus();
            }
            descriptionInput.setError(getString(R.string.field_required), errorIcon);
            valid = false;
        }

        if(startDateInput.getText().toString().trim().equalsIgnoreCase("")){
            valid = false;
            startDateInput.setError(getString(R.string.field_required), errorIcon);
        }

        if(locationText.getText().toString().trim().equalsIgnoreCase("select location")){
            if(valid) {
                locationText.requestFocus();
            }
            locationText.setError(getString(R.string.field_required), errorIcon);
            valid = false;
        }

       if(privateRadio.isChecked() && !action.equalsIgnoreCase("edit")){
           if(selectedInviteeIds.length()==0){
               valid=false;
               Toast.makeText(getApplicationContext(), getString(R.string.add_invitees), Toast.LENGTH_LONG)
                       .show();
           }
       }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        JSONObject selectedLocation;
        int selectedCount;

        // Any result other than cancel is accepted. The Uri is kept for submitEvent and
        // isFormEmpty, and a scaled bitmap is loaded into the cover in the background.
        if (requestCode==PICK_IMAGE_REQUEST && resultCode!=RESULT_CANCELED) {
            imageUri = data.getData();

            if(imageUri!=null) {
                new FeedViewUtils.ScaledBitmapLoader(getApplicationContext(),coverImage3).execute(imageUri);
            }

        }
        else if(requestCode == 10){
            try {
                Bitmap bitmap=ImageLoader.loadBitmap(getApplicationContext(),imageUri);
                coverImage3.setImageBitmap(bitmap);

            }catch(Exception e){
                e.printStackTrace();
            }

        }
        else if(requestCode==PICK_LOCATION_REQUEST){
            // Only result code 1 is handled, and the returned JSON replaces locationJson whole.
            // This object names the place under "location", while populateEditFields uses
            // "address". That mismatch does not matter to submitEvent, which takes the address
            // from the label text. A blank name resets the label to the placeholder and clears the
            // markers only when the map is ready. Otherwise the old label stays.
            if(resultCode==1){
                try {
                    locationText.setError(null);
                    selectedLocation = new JSONObject(data.getStringExtra("data"));
                    locationJson=selectedLocation;
                    if(!locationJson.optString("location").trim().equalsIgnoreCase("")){
                        locationText.setText(locationJson.optString("location"));
                        locationText.setTextColor(Color.parseColor("#000000"));

                    }else if(googleMap!=null){
                        locationText.setText(R.string.select_location);
                        locationText.setTextColor(Color.parseColor("#bdc1c9"));
                        googleMap.clear();
                    }
                    if(selectedLocation.has("latitude")){
                        // A marker and an instant camera move at zoom 15 happen only when
                        // coordinates came back and the map is ready. Earlier markers are removed
                        // only in the blank-name branch above.
                        CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom((new LatLng(locationJson.optDouble("latitude"), locationJson.optDouble("longitude"))), 15f);
                        if(googleMap!=null){
                            MarkerOptions markerOptions=new MarkerOptions();
                            markerOptions.position(new LatLng(locationJson.optDouble("latitude"), locationJson.optDouble("longitude")));
                            markerOptions.title(locationJson.optString("location"));
                            googleMap.addMarker(markerOptions);
                            googleMap.moveCamera(updateCamera);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(requestCode==INVITE_REQUEST){

            // The count arrives as a string extra. A count of 0 leaves the previous selection
            // untouched. A positive count replaces both arrays, shows "N selected" and swaps the
            // arrow for a cancel icon, so the next tap on nextButton clears the invitees.
            if(resultCode==1){
                selectedCount=Integer.parseInt(data.getStringExtra("count"));
                if(selectedCount>0){
                    try {
                        selectedInviteeIds=new JSONArray(data.getStringExtra("selectedId"));
                        selectedInviteeUsers=new JSONArray(data.getStringExtra("selectedUsers"));
                        if(selectedCount==1){
                            inviteText.setText(selectedCount+" "+"selected");
                        }else{
                            inviteText.setText(selectedCount+" "+"selected");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nextButton.setImageResource(R.drawable.ic_cancel_black_24dp);
                }
            }
        }else if(requestCode==SELECT_CONTEXT_REQUEST){
            // Sets the close icon whenever a context is returned, so a tap on it reverts to the
            // profile. The "activity" extra then picks the channel or group path. Any other value
            // changes only the icon.
            if(resultCode==1){
                closeButton.setImageResource(R.drawable.icon_audio_close);
                String selectornActivity=data.getStringExtra("activity");
                if(selectornActivity.equals("channel")){
                    applyChannel(data);
                }else if(selectornActivity.equals("group")){
                    applyGroup(data);
                }
            }
        }
    }


    /**
     * Same rule as the toolbar's done listener. Only an untouched form leaves directly, and
     * anything else goes through the discard dialog.
     */
    @Override
    public void onBackPressed() {

        if (isFormEmpty()) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            FeedViewUtils.showDiscardDialog(NewEventActivity.this);
        }
    }

    /**
     * Finishes before inflating anything when feeds are disabled for this account, so none of the
     * views or listeners below exist in that case.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DocumentHelper.hasFeedsDisabled(getApplicationContext(),getAccountId())) {
            finish();
            return;
        }

        setContentView(R.layout.feed_new_event);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // setError with an icon draws nothing unless the drawable has bounds, so they are set once
        // here to 50 by 50 pixels.
        errorIcon = getResources().getDrawable(R.drawable.dialog_error_icon);
        errorIcon.setBounds(0, 0, 50, 50);

        Display d = getWindowManager().getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        nextButton = (ImageView)findViewById(R.id.next);

        inviteLayout=(RelativeLayout)findViewById(R.id.inviteLayout);

        inviteText=(TextView)findViewById(R.id.clickToUpload);

        ScrollView scrollLayout = (ScrollView)findViewById(R.id.scrollView);

        privateRadio = (RadioButton) findViewById(R.id.rdPrivate);
        publicRadio = (RadioButton) findViewById(R.id.rdPublic);

        mapToggle=(CheckBox) findViewById(R.id.checkBox);

        nameInput = (EditText) findViewById(R.id.etName);
        descriptionInput = (EditText) findViewById(R.id.etDescription);
        websiteInput= (EditText) findViewById(R.id.etWeb);

        CircularImageView profilePic = (CircularImageView) findViewById(R.id.profile_pic);
        nameText=(TextView)findViewById(R.id.name);
        designationText=(TextView)findViewById(R.id.desig);
        closeButton=(ImageView)findViewById(R.id.ivClose);

        coverImage3 = (ImageView) findViewById(R.id.ivCoverPage);
        locationText = (TextView) findViewById(R.id.location);
        startDateInput = (EditText) findViewById(R.id.tvStartDate);
        endDateInput = (EditText) findViewById(R.id.tvEndDate);
        LinearLayout toDateLayout=(LinearLayout)findViewById(R.id.todate);
        profileSection=(RelativeLayout)findViewById(R.id.profileSection);
        LinearLayout secondLayout=(LinearLayout)findViewById(R.id.eventDetails);
        mainEventLayout=(LinearLayout)findViewById(R.id.mainEventLayout);

        startDateInput.setTag("startDate");
        endDateInput.setTag("endDate");

        startDateInput.setFocusable(false);
        endDateInput.setFocusable(false);

        setupDatePickers(NewEventActivity.this, startDateInput, endDateInput);

        previousEndDate="";
        // Any end-date change that parses earlier than the start is undone using the snapshot from
        // beforeTextChanged, and a toast is shown. Putting the old value back triggers the watcher
        // again, and that value passes the check. Empty text is skipped. The watcher is attached
        // before populateEditFields runs, so edit dates pass through it too. The start date is
        // filled first, so that comparison has a start to compare against.
        endDateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousEndDate=endDateInput.getText().toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence newDate, int start, int before, int count) {

                if(!String.valueOf(newDate).equals("")){

                    Date startDate = ThemeColors.parseDate(dateFormat, startDateInput.getText().toString().trim());
                    Date endDate = ThemeColors.parseDate(dateFormat, String.valueOf(newDate));
                    if(endDate.before(startDate)){
                        endDateInput.setText(previousEndDate);
                        Toast.makeText(getApplicationContext(),"End can't be before start.",Toast.LENGTH_SHORT).show();

                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setupPrivacyListeners();

        // Sends the account details and any current selection so the invite picker can preselect
        // people. The answer returns as INVITE_REQUEST.
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(NewEventActivity.this, InviteSelectionActivity.class);
                intent.putExtra("accountDetailsDto",accountDetails.toString());
                intent.putExtra("action","poll");
                intent.putExtra("title",getString(R.string.select_users));
                intent.putExtra("doneBtn",getString(R.string.select));
                if(selectedInviteeIds.length()>0){
                    intent.putExtra("selectedUserId",selectedInviteeIds.toString());
                    intent.putExtra("selectedUsers",selectedInviteeUsers.toString());
                }
                startActivityForResult(intent, INVITE_REQUEST);
            }
        });

        // nextButton works as both clear and open. With invitees present it only calls
        // resetInvitees. Otherwise it starts the invite picker, but without the account details
        // extra that inviteLayout sends.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((selectedInviteeIds!=null&&selectedInviteeIds.length()>0)
                        ||(selectedInviteeUsers!=null&&selectedInviteeUsers.length()>0)){
                    resetInvitees();
                }else{
                    Intent intent= new Intent(NewEventActivity.this, InviteSelectionActivity.class);
                    intent.putExtra("action","poll");
                    intent.putExtra("title",getString(R.string.select_users));
                    intent.putExtra("doneBtn",getString(R.string.select));
                    if(selectedInviteeIds.length()>0){
                        intent.putExtra("selectedUserId",selectedInviteeIds.toString());
                        intent.putExtra("selectedUsers",selectedInviteeUsers.toString());
                    }
                    startActivityForResult(intent, INVITE_REQUEST);
                }
            }
        });

        // mapContainer and mapFragment point to the same fragment. One is used to hide or show its
        // view, and the other to reach the GoogleMap.
        mapContainer=getSupportFragmentManager().findFragmentById(R.id.map);
        Calendar calendar = Calendar.getInstance();

        mainEventLayout.setLayoutTransition(new LayoutTransition());

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        permissionHelper=new PermissionHelper(this);
        // Permission is checked once here. If it is already granted, the map starts tracking
        // location right away. Otherwise the request waits until the location label is tapped.
        boolean accessGranted=permissionHelper.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

        // The cached user for this account is needed before showCurrentUserProfile and later for
        // the owner block in submitEvent.
        currentUser = CacheStore.getJsonObject(this, "userDetails_"+accountDetails.optString("accountId"));
        showCurrentUserProfile();

        action=getIntent().getStringExtra("action");
        // In edit mode the event is parsed and the fields are filled before the toolbar is set up.
        // The toolbar title differs by mode.
        if(action.equalsIgnoreCase("edit")){
            existingEvent=CalronoHelper.parseJson(getIntent().getStringExtra("data"));
            populateEditFields();
            setupToolbar(getString(R.string.event), createDoneClickListener());
        }else{
            setupToolbar(getString(R.string.new_event), createDoneClickListener());
        }

        locationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 102 ties this request to the result handling below. If permission
                // is already held, the picker opens at once. Otherwise it opens from
                // onRequestPermissionsResult or the denial handler.
                if (permissionHelper.requestIfNotGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                        102)) {
                    openMapPicker();
                }
            }
        });

        if (accessGranted) {
            enableMyLocation();
        }

        coverImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCoverImage();
            }
        });

        // Checked hides the map's view, and unchecked shows it again.
        mapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // TO HIDE//
                    mapContainer.getView().setVisibility(View.GONE);
                } else {
                    // TO SHOW//
                    mapContainer.getView().setVisibility(View.VISIBLE);
                }

            }
        });

        profileSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contextIntent=new Intent(NewEventActivity.this, GlobalSearchFragmentActivity.class);
                contextIntent.putExtra("accountDetailsDto",accountDetails.toString());
                contextIntent.putExtra("action","select");
                startActivityForResult(contextIntent,SELECT_CONTEXT_REQUEST);
            }
        });

        // Acts only while a channel or group is the target. When the target is the profile, the
        // icon shows add and tapping it does nothing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!postedIn.equals("profile")){
                    clearPostedIn();
                }

            }
        });

        // Runs after the listener is attached, so if this changes the box's state the listener
        // fires and the map starts hidden.
        mapToggle.setChecked(true);

    }

    /**
     * The action view's text works as the submit button. It reads Update or Create by mode, uses
     * the theme's primary text color, and calls submitEvent on tap. The styled title is set again
     * here to match the mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        final TextView menuItem = (TextView)menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        if(action.equalsIgnoreCase("edit")){
            menuItem.setText(getString(R.string.update));
        }else{
            menuItem.setText(getString(R.string.create));
        }

        menuItem.setTextColor(themeConfig.primaryTextColor);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvent();
            }
        });

        getContentHelper().setStyledTitle(getString(action.equalsIgnoreCase("edit") ? R.string.event : R.string.new_event));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Forwards every result to permissionHelper with the denial handler. When request 102 is
     * granted, it enables location and then queues the map picker behind a second map-ready
     * callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        PermissionCallback callback = new LocationPermissionHandler();

        permissionHelper.onRequestPermissionsResult(requestCode, callback, permissions, grantResults);

        if (requestCode == 102
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation();
            // googleMap is set in enableMyLocation's map callback, so the picker opens after it.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    openMapPicker();
                }
            });
        }
    }
}
