/*
 * Lets the user edit their profile fields, loaded from the local Room database, and send them to
 * the server as a multipart request. onCreate reads the user id, then loadUserProfile fetches the
 * cached UserProfileModel in the background. bindProfile turns its edit fields into a JSONArray,
 * puts a header row at index 0, keeps a copy as originalFields and hands the live array to
 * ProfileFieldAdapter. The adapter and the results of other activities (contact pick, location
 * pick, image pick and crop) change entries of profileFields in place. On back, hasUnsavedChanges
 * compares the live array with the copy. The Update action validates the fields, then
 * submitProfile posts them, saves the returned profile and closes the screen.
 */
package mobi.calrono.appsv2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.theme.CachedTheme;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserProfileActivity extends BaseActivity {

    CachedTheme layoutConfig;
    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    String userId;
    public boolean isFromMyDay;
    /**
     * Live field list that this class and the adapter edit in place. bindProfile puts a header row
     * with only a "type" at index 0, so the loops over real fields start at 1.
     */
    public JSONArray profileFields;
    /**
     * Copy of profileFields taken right after binding, made by a string round trip so later edits
     * don't reach it. While it is null, hasUnsavedChanges reports no changes.
     */
    public JSONArray originalFields = null;
    /**
     * Field that a contact pick (request 201) fills in; it is not assigned anywhere in this class.
     */
    public JSONObject currentField;
    /**
     * Slot in a repeating field's "value" array that a picked phone number is written into.
     */
    public int repeatIndex = 0;
    public ProfileFieldAdapter adapter;

    /**
     * Format that date values are sent in. Dates typed in a field's own date_format are
     * reformatted to this before upload.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

    /**
     * Re-encodes the image at src as JPEG at quality 75 into a cache file named after key, then
     * adds that file as a binary part whose name is key and whose filename is key plus ".jpeg".
     * Any exception is only printed, so the request is still sent, just without that image.
     */
    private void addImagePart(String src, MultipartEntityBuilder builder, String key) {
        try {

            Uri photoUri = Uri.parse(src);
            File file = new File(getCacheDir(), key);
            Bitmap photo = FeedViewUtils.loadResizedBitmap(getApplicationContext(), photoUri);
            // If the file already exists, the FileOutputStream below truncates it, so an earlier
            // upload file with the same key is overwritten.
            file.createNewFile();

            //Convert bitmap to byte array
            Bitmap bitmap = photo;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();

            // The part points at the file, not at the bytes, so the cache file has to stay in
            // place until the request has been sent.
            builder.addBinaryBody(key, file, ContentType.create("image/jpeg", Consts.ISO_8859_1), key + ".jpeg");
            fos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The requestCode is reused as the crop activity's request code, so onActivityResult sends the
     * crop result on to onCropResult. Code 1 (cover) gets a fixed 3:2 rectangle. Code 2 and any
     * other code get a 1:1 aspect ratio.
     */
    private void startImageCrop(Uri uri, int requestCode) {
        if (requestCode == 1) {
            // The timestamp gives each crop its own output file, so a newer crop never overwrites
            // an earlier one.
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cover_cropped" + FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(uri);
            cropBuilder.setFixAspectRatio(true);
            cropBuilder.setAspectRatio(3,2);
            cropBuilder.setCropShape(CropImageView.CropShape.RECTANGLE);
            cropBuilder.setOutputUri(destinationUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), requestCode);

        } else if (requestCode == 2) {
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(uri);
            cropBuilder.setAspectRatio(1,1);
            cropBuilder.setOutputUri(destinationUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), requestCode);
        } else {
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped" + FeedViewUtils.getTimestampForFile()));
            CropImage.ActivityBuilder cropBuilder = CropImage.activity(uri);
            cropBuilder.setAspectRatio(1,1);
            cropBuilder.setOutputUri(destinationUri);
            startActivityForResult(cropBuilder.getIntent(getApplicationContext()), requestCode);
        }
    }

    /**
     * Compares two arrays of values and ignores their order. Two nulls are equal, and a difference
     * in length counts as a change. Example: ["a","b"] against ["b","a"] sorts to the same list
     * and gives false, while ["a"] against ["a","a"] gives true from the length check.
     */
    private boolean arraysDiffer(JSONArray a, JSONArray b) {
        if (a == null && b == null) return false;
        if (a == null && b.length() > 0) return true;
        if (b == null && a.length() > 0) return true;
        if (a != null && b != null) {
            if (a.length() != b.length()) return true;
        }
        if(a.length() == b.length()){ // same length: compare the sorted string values
            return sortedArraysDiffer(a, b);
        }
        return false;
    }

    /**
     * Sorts copies of the string forms. Order is ignored but duplicates still count, and nested
     * objects are compared by their string text.
     */
    private boolean sortedArraysDiffer(JSONArray a, JSONArray b) {
        ArrayList<String> listA = toStringList(a);
        ArrayList<String> listB = toStringList(b);
        Collections.sort(listA);
        Collections.sort(listB);
        return !listA.equals(listB);
    }

    private static ArrayList<String> toStringList(JSONArray arr) {
        int n = arr.length();
        ArrayList<String> res = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            res.add(arr.optString(i));
        }
        return res;
    }

    /**
     * Both the back key and the toolbar's navigation icon end up here. If there are changes, a
     * dialog is shown: its first listener closes the screen and throws the edits away, and its
     * second only dismisses the dialog held in FeedViewUtils.currentDialog.
     */
    private void confirmDiscardOrFinish(){
        if(hasUnsavedChanges()){
            FeedViewUtils.showAlertDialogWithButtons(this,getResources().getString(R.string.discard_changes), R.drawable.icon_discard_header, getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedViewUtils.currentDialog.dismiss();
                }
            },getResources().getString(R.string.cancel), getResources().getString(R.string.discard));


        } else{
            finish();
        }
    }

    /**
     * Crop code 1 writes the cropped URI into the cover_pic field and code 2 writes it into the
     * profile_pic field. A cancelled crop leaves all fields as they were.
     */
    private void onCropResult(int resultCode, int requestCode, Intent result) {
        if(resultCode == RESULT_OK) {
            Uri resultUri = CropImage.getActivityResult(result).getUri();
            if (requestCode == 1) {
                updateProfileImage(false, resultUri.toString());
                adapter.notifyDataSetChanged();
            } else if (requestCode == 2) {
                updateProfileImage(true, resultUri.toString());
                adapter.notifyDataSetChanged();
            }

        }
    }
    /**
     * On a background thread, queries the picked contact's URI and reads its phone numbers through
     * ContactImporter. The first number goes into selectedProfile: at repeatIndex of the "value"
     * array for a repeating field, or as the plain value otherwise. With no field, no cursor or no
     * numbers it returns null and nothing changes. onPostExecute runs on the main thread and swaps
     * the field into profileFields by _id.
     */
    private void handlePickedImage(Intent data, JSONObject selectedProfile){

            Uri uri = data.getData();
            final ContactImporter importer = new ContactImporter(this);
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... voids) {
                        if (selectedProfile != null) {
                            Cursor cur = getContentResolver().query(uri, null, null, null, null);
                            if (cur != null) {
                                JSONArray phones = importer.fetchPhones(cur, uri);
                                if (selectedProfile.optBoolean("repeating")) {
                                    if (phones != null && phones.length() > 0) {
                                        try {
                                            // Android's JSONArray.put(index, value) fills the
                                            // array with nulls up to index when index is past its
                                            // end.
                                            selectedProfile.optJSONArray("value").put(repeatIndex, phones.optString(0));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return selectedProfile;
                                    }
                                } else if (phones != null && phones.length() > 0) {
                                    CalronoHelper.putSafe(selectedProfile,"value", phones.optString(0));
                                    return selectedProfile;
                                }

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(JSONObject result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            replaceField(result);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        /**
         * The picker sends back the field and its result as JSON strings in the "field" and "data"
         * extras. The location text is copied only into non-repeating fields. If the "field" extra
         * is missing, an empty object goes to replaceField.
         */
        private void handleLocationResult(Intent data) {
            JSONObject selectedProfile = new JSONObject();
            if( data != null && data.getStringExtra("field") != null){
                selectedProfile = CalronoHelper.parseJson(data.getStringExtra("field"));
                JSONObject gmResult = CalronoHelper.parseJson(data.getStringExtra("data"));
                if(gmResult.has("location")){
                    if(!selectedProfile.optBoolean("repeating")){
                        CalronoHelper.putSafe(selectedProfile,"value", gmResult.optString("location"));

                    }

                }
            }
            replaceField(selectedProfile);
        }

    /**
     * Walks the copy and the live list in parallel by index, so both must keep the same order. A
     * field whose key count has changed counts as changed. Strings are compared with a missing new
     * value read as "", Booleans with equals, and arrays through arraysDiffer. Values of other
     * types, such as numbers or nested objects, are not compared.
     */
    private boolean hasUnsavedChanges(){
        if(originalFields != null && originalFields.length() >0 && profileFields != null && profileFields.length() > 0) {
            for (int fieldIndex = 0; fieldIndex < originalFields.length(); fieldIndex++) {
                JSONObject originalField = originalFields.optJSONObject(fieldIndex);
                JSONObject newField = profileFields.optJSONObject(fieldIndex);
                if(originalField.length() != newField.length()) return true;
                Iterator<String> keys = originalField.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (originalField.opt(key) instanceof String) {
                        String originalFieldValue = (String) originalField.opt(key);
                        String newFieldValue = (String) newField.opt(key);
                        // Example: original "" and new "x" count as a change right away.
                        if (CalronoHelper.isEmpty(originalFieldValue) && !CalronoHelper.isEmpty(newFieldValue)) {
                            return true;
                        }
                        // A key missing from the new field reads as "", so an original "" with no
                        // new value is still equal.
                        if (newFieldValue == null) {
                            newFieldValue = "";
                        }
                        if (!newFieldValue.equals(originalFieldValue)) {
                            return true;
                        }
                    }
                    else if (originalField.opt(key) instanceof Boolean){
                        Boolean checked = originalField.opt(key).equals((Boolean)newField.opt(key));
                        if(!checked){
                            return true;
                        }
                    }
                    else  if (originalField.opt(key) instanceof JSONArray ){
                        if(arraysDiffer((JSONArray)originalField.opt(key), (JSONArray)newField.opt(key))){
                            return true;
                        }
                    }
                }
            }
        }
        return  false;
    }


    /**
     * Reads only the cached profile, through the Room DAO, off the main thread. The data is bound
     * on the main thread in onPostExecute.
     */
    private void loadUserProfile(){
        new AsyncTask<Void, Void, UserProfileModel>() {
            @Override
            protected UserProfileModel doInBackground(Void... voids) {
                return CalronoDBTools.getInstance(getApplicationContext()).getEventDao().getUserProfile(userId);
            }

            @Override
            protected void onPostExecute(final UserProfileModel cachedUserProfile) {
                super.onPostExecute(cachedUserProfile);
                bindProfile(cachedUserProfile);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Only the layout manager and animator are set here. The adapter is attached later in
     * bindProfile, once the profile has loaded.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_update_profile);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
    }

    /**
     * Gson serialises the model's edit fields, and the result is parsed again as org.json, so the
     * adapter works on JSONObjects. The copy is taken after the header is inserted, so its indexes
     * line up with profileFields.
     */
    private void bindProfile(UserProfileModel userProfile) {
        Gson gson = new Gson();
        profileFields = CalronoHelper.parseJsonArray(gson.toJson(userProfile.getProfile_edit_fields()));
        JSONObject fieldAtZeroIndex = new JSONObject();
        CalronoHelper.putSafe(fieldAtZeroIndex,"type","header");
        profileFields = CalronoHelper.insertAt(profileFields,fieldAtZeroIndex, 0);
        // save the profile fields for detecting changes later
        originalFields = CalronoHelper.parseJsonArray(profileFields.toString());
        adapter = new ProfileFieldAdapter(this, profileFields, isFromMyDay);
        recyclerView.setAdapter(adapter);

    }

    /**
     * The dialog can't be cancelled, which blocks input while the request runs. It is dismissed in
     * the submit callback.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Replaces the first field whose _id matches with the given object, then redraws every row. If
     * no _id matches, nothing is replaced but the list is still refreshed.
     */
    private void replaceField(JSONObject contactJson){
        if(profileFields != null && profileFields.length() > 0){
            for(int p=0; p< profileFields.length(); p++){
                if(profileFields.optJSONObject(p).optString("_id").equals(contactJson.optString("_id"))){
                    try {
                        profileFields.put(p, contactJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }


            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the first field of the cover or profile picture type and sets its value to the cropped
     * image's URI. It also removes "delete", so an earlier delete request is not sent with the new
     * image. After the break, fieldIndex points at that field for notifyItemChanged.
     */
    private void updateProfileImage(boolean isProfilePic, String resultUri){
        if(profileFields != null && profileFields.length() >0){
            int fieldIndex =0;
            for(fieldIndex = 0; fieldIndex< profileFields.length(); fieldIndex++){
                JSONObject field = profileFields.optJSONObject(fieldIndex);
                String type = isProfilePic ? "profile_pic" : "cover_pic";
                if(field.optString("type").equals(type)){
                    CalronoHelper.putSafe(field,"value", resultUri);
                    field.remove("delete");
                    break;
                }
            }
            adapter.notifyItemChanged(fieldIndex);
        }
    }

    /**
     * Builds the form from every field after the header. An image field with a value becomes a
     * file part keyed by its _id. An empty image field marked "delete" becomes delete_cover_pic or
     * delete_profile_pic set to true. A date is parsed with the field's date_format (default
     * dd-MM-yyyy) and sent as dd-MM-yyyy; one that fails to parse is left out. Repeating fields
     * are sent as arrays and the rest as strings.
     */
    private void submitProfile(){
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        JSONObject formData = new JSONObject();
        JSONObject payload = new JSONObject();
        if(profileFields != null && profileFields.length() >0){
            // index 0 holds the header row
            for(int fieldIndex = 1; fieldIndex< profileFields.length(); fieldIndex++){
                JSONObject field = profileFields.optJSONObject(fieldIndex);
                if(field.optString("type").equals("cover_pic")){
                    if(!field.optString("value").equals("")) {
                        addImagePart(field.optString("value"), builder, field.optString("_id"));
                    } else if(field.optBoolean("delete")){
                        CalronoHelper.putSafe(formData, "delete_cover_pic", true);
                    }
                } else if(field.optString("type").equals("profile_pic")){
                    if(!field.optString("value").equals("")) {
                        addImagePart(field.optString("value"), builder, field.optString("_id"));
                    } else if(field.optBoolean("delete")){
                        CalronoHelper.putSafe(formData, "delete_profile_pic", true);
                    }
                } else if(field.optString("type").equals("date") && !field.optString("value").equals("")){
                    SimpleDateFormat dateParser = new SimpleDateFormat(field.optString("date_format", "dd-MM-yyyy"), Locale.US);
                    try {
                        Date dateValue = dateParser.parse(field.optString("value"));
                        CalronoHelper.putSafe(formData,field.optString("_id"), dateFormat.format(dateValue));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else{
                    if(field.optBoolean("repeating")){
                        CalronoHelper.putSafe(formData,field.optString("_id"), field.optJSONArray("value"));
                    } else {
                        CalronoHelper.putSafe(formData,field.optString("_id"), field.optString("value"));
                    }

                }
            }
            // The URL and the form travel in the payload, while the image parts travel in the
            // builder that is passed to HttpRequestTask with it.
            CalronoHelper.putSafe(payload,"url", AppConstants.baseUrl + "feeds/user/update/");
            CalronoHelper.putSafe(payload,"data", formData);
            showProgress();
            new HttpRequestTask(getApplicationContext(), new PostCallback() {
                @Override
                public void onResult(String response, int statusCode) {
                    // The dialog is dismissed whatever the outcome. A status other than 200, or
                    // "success" false, leaves the screen open without any message.
                    progressDialog.dismiss();
                    if(statusCode == 200 && response != null){
                        JSONObject result = CalronoHelper.parseJson(response);
                        // The server's updated profile replaces the cached one in Room, and the
                        // new cover and thumbnail URLs are stored through FeedViewUtils.
                        if(result.optBoolean("success")){
                            UserProfileModel usr = new Gson().fromJson(result.optJSONObject("result").toString(), UserProfileModel.class);
                            CalronoDBTools.getInstance(getApplicationContext()).getEventDao().saveUserProfile(usr);
                            finish();
                            FeedViewUtils.setCoverPicUrl(getApplicationContext(), result.optJSONObject("result").optString("cover_pic"));
                            FeedViewUtils.setProfilePicThumbnailUrl(getApplicationContext(), result.optJSONObject("result").optString("profile_pic_thumbnail"));
                        }
                    }
                }
            }, 2, builder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload);
        }
    }

    /**
     * Checks only fields marked "required" and skips the header row. It keeps going after a
     * failure, so every invalid field is marked in one pass. A repeating field needs a non-empty
     * array. An empty profile or cover picture shows a Toast instead of an inline error. Any other
     * field needs a value that is not blank after trimming, so "  " fails. A failing field gets an
     * "errorMessage" for the adapter to show, and the message is removed once the field passes.
     */
    private boolean validateFields() {
        boolean isValidated = true;
        if(profileFields != null && profileFields.length() >0) {
            for (int i = 1; i < profileFields.length(); i++) {
                JSONObject field = profileFields.optJSONObject(i);
                if (field.optBoolean("required")) {
                    if (field.optBoolean("repeating")) {
                        JSONArray arrayv = field.optJSONArray("value");
                        if (arrayv == null || arrayv.length() == 0) {
                            isValidated = false;
                            CalronoHelper.putSafe(field, "errorMessage", getString(R.string.field_required));
                        } else {
                            field.remove("errorMessage");
                        }
                    } else {
                        if( field.optString("type").equals("profile_pic") && field.optString("value").equals("")){
                            isValidated = false;
                            Toast.makeText(getApplicationContext(), getString(R.string.profile_picture_mandatory), Toast.LENGTH_SHORT).show();

                        } else if(field.optString("type").equals("cover_pic") && field.optString("value").equals("")){
                            isValidated = false;
                            Toast.makeText(getApplicationContext(), getString(R.string.cover_picture_mandatory), Toast.LENGTH_SHORT).show();

                        } else {
                            String v = field.optString("value");
                            if (v == null || v.trim().equals("")) {
                                isValidated = false;
                                CalronoHelper.putSafe(field, "errorMessage", getString(R.string.field_required));
                            } else {
                                field.remove("errorMessage");
                            }
                        }
                    }
                }
            }
        }
        return isValidated;
    }


    /**
     * Applies the cached theme to the toolbar through ToolbarStyler and colours the status bar
     * with the theme's surfaceColor.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        layoutConfig = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, layoutConfig);
        applyStatusBarStyle(layoutConfig.surfaceColor);
    }




    /**
     * Routes results by request code. 201 is a contact pick and 202 a location pick, which
     * succeeds with result code 1 rather than RESULT_OK. 204 is a profile image, which goes to
     * square crop code 2, and 205 is a cover image, which goes to 3:2 crop code 1. 1 and 2 are the
     * results of those crops.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 201 &&  resultCode == RESULT_OK){
            handlePickedImage(data, currentField);
        } else if(requestCode == 202 && resultCode == 1){
            handleLocationResult(data);
        } else if(requestCode == 204 && resultCode == RESULT_OK && data != null){
            startImageCrop(data.getData(), 2);

        }else if(requestCode == 205 && resultCode == RESULT_OK && data != null){
            startImageCrop(data.getData(), 1);

        }else if(requestCode == 1 || requestCode == 2){
            onCropResult(resultCode, requestCode, data);
        }
    }



    @Override
    public void onBackPressed() {
        confirmDiscardOrFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the toolbar is looked up before setupToolbar uses it, and the
        // RecyclerView is set up before loadUserProfile, because bindProfile attaches the adapter
        // to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_user_profile);
        userId = getIntent().getStringExtra("userId");
        isFromMyDay  = getIntent().getBooleanExtra("is_from_myday", false);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setupToolbar();
        setupRecyclerView();
        loadUserProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        // The Update text in the action view checks the network, then validates. If validation
        // fails, it refreshes the list so the new error messages show. Otherwise it submits.
        View actionView = menu.findItem(R.id.action_done).getActionView();
        TextView menuItemText = ((TextView) actionView.findViewById(R.id.menuItemText));
        menuItemText.setText(getString(R.string.update));
        menuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(UpdateUserProfileActivity.this)) {
                    if(validateFields()) {
                        submitProfile();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(UpdateUserProfileActivity.this, R.string.no_connectivity, Toast.LENGTH_LONG).show();
                }
            }
        });



        getContentHelper().setStyledTitle(getString(R.string.update_profile));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.abc_ic_ab_back_material));

        getContentHelper().tintMenuIcons(menu);
        // Navigation goes through the same discard check as the back key.
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDiscardOrFinish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getScreenName() {
        // No screen name is given for this activity.
        return null;
    }
}
