/*
 * Turns one picked phone contact into a JSON object whose keys come from the "import_conf" section
 * of the hosting AppFormActivity's summary JSON. toContactJson loads those keys first, resolves
 * the contact id from the contact URI, then fills the instance fields with the display name,
 * normalized phone numbers, email addresses and a saved copy of the photo, and finally writes them
 * into a new object under the configured keys. The phones and emails arrays belong to the instance
 * and are only ever appended to, so calling toContactJson or fetchPhones again on the same
 * instance adds to the entries already collected. fetchPhones reuses the id lookup and phone
 * loader without reading the configuration.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.validation.PhoneNumberParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactImporter {

    /**
     * Used for the content resolver, the application context, permission checks and the cast to
     * AppFormActivity, so it must be an AppFormActivity whenever toContactJson runs.
     */
    Activity activity;

    private String displayName = "";
    /**
     * Holds the string form of the MediaStore URI from loadContactPhoto; it stays empty when no
     * photo was saved, and addName then leaves out the image entry.
     */
    private String imagePath = "";
    private JSONArray phones = new JSONArray();

    private JSONArray emails = new JSONArray();

    /**
     * Filled by loadImportConfig from the "firstname" path; it is the outer key that holds first
     * name, last name and image together.
     */
    private String nameKey = "";
    private String firstNameKey = "";

    private String lastNameKey = "";
    private String phoneKey = "";
    private String emailKey = "";
    private String imageKey = "";

    private String contactId = "";

    public ContactImporter(Activity activity){
        this.activity = activity;
    }

    @SuppressLint("LongLogTag")
    private void addName(JSONObject obj) {

        // When a photo exists, the name object starts out holding the image key mapped to a
        // one-element array describing the saved file; the first and last names are then added to
        // that same object.
        JSONObject imageValue = null;
        if (!imagePath.equals("")) {
            imageValue = new JSONObject();

            JSONArray imageArray = new JSONArray();
            JSONObject imageObject = new JSONObject();
            CalronoHelper.putSafe(imageObject, "type", "image");
            CalronoHelper.putSafe(imageObject, "mode", "new");
            CalronoHelper.putSafe(imageObject, "filepath", imagePath);

            imageArray.put(imageObject);

            CalronoHelper.putSafe(imageValue, imageKey, imageArray);
        }

        JSONObject nameObj = imageValue;
        if (!displayName.equals("") && nameObj == null) {
            nameObj = new JSONObject();
        }
        // Splitting on single spaces: "Ana Lopez" gives first "Ana", last "Lopez"; "Ana Maria
        // Lopez" has three parts, so every part but the last is joined with no separator, giving
        // first "AnaMaria" and last "Lopez"; a single word fills only the first name and leaves
        // the last name "".
        String[] splitName = displayName.split(" ");
        if (splitName.length > 0) {
            String firstName = "";
            String lastName = "";

            if (splitName.length > 2){
                for(int i=0;i<splitName.length;i++){
                    if (i == splitName.length-1){
                        lastName = splitName[i];
                        break;
                    }
                    firstName = firstName + splitName[i];
                }
            }else{
                firstName = splitName[0];
                if (splitName.length > 1){
                    lastName = splitName[1];
                }
            }

            CalronoHelper.putSafe(nameObj, firstNameKey, firstName);
            CalronoHelper.putSafe(nameObj, lastNameKey, lastName);
        }

        // The name object is attached only when it exists, which needs either a non-empty display
        // name or a saved image.
        if (nameObj != null) {
            CalronoHelper.putSafe(obj, nameKey, nameObj);
        }
    }

    @SuppressLint("LongLogTag")
    private void addPhonesAndEmails(JSONObject obj) {
        // Each key is written only when at least one entry was collected, so a contact with no
        // emails produces no email key.
        if (phones.length() > 0) {
            JSONObject phonesObj = new JSONObject();
            CalronoHelper.putSafe(phonesObj, "data", phones);
            CalronoHelper.putSafe(obj, phoneKey, phonesObj);
        }

        if (emails.length() > 0) {
            JSONObject emailsObj = new JSONObject();
            CalronoHelper.putSafe(emailsObj, "data", emails);

            CalronoHelper.putSafe(obj, emailKey, emailsObj);
        }
    }

    @SuppressLint("LongLogTag")
    private Uri saveImageToUri(Bitmap bitmap) {
        // The photo is written as a PNG into a file from FeedViewUtils and then registered with
        // MediaStore; if the write fails, an empty Uri is returned and the caller treats it as "no
        // image".
        File imageFile = FeedViewUtils.createImageFile(activity.getApplicationContext());
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();

            }

        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(imageFile);
            // For PNG, which is lossless, the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {

            e.printStackTrace();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return Uri.parse("");
        }


        Log.e("file", "" + imageFile);

        ContentResolver cr = activity.getContentResolver();
        String path = null;
        try {
            // insertImage copies the file into the shared image collection and returns the new
            // entry's URI as a string, which becomes imagePath.
            path = MediaStore.Images.Media.insertImage(cr, imageFile.getAbsolutePath(), null, null);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return Uri.parse(path);
    }

    /**
     * Each config value is a dotted path; with a firstname value of "name.first", nameKey becomes
     * "name" and firstNameKey "first". For lastname and image only the segment after the first dot
     * is used, so both land inside the object named by the firstname path. These three values must
     * each contain a dot, or index 1 is out of range. Phone and email values are used whole as
     * top-level keys.
     */
    private void loadImportConfig(){

        JSONObject summaryJson = ((AppFormActivity) activity).getSummaryJson();
        JSONObject contactObj = summaryJson.optJSONObject("contacts");
        JSONObject confJson = contactObj.optJSONObject("import_conf");

        nameKey = confJson.optString("firstname").split("\\.")[0];
        firstNameKey = confJson.optString("firstname").split("\\.")[1];
        lastNameKey = confJson.optString("lastname").split("\\.")[1];
        imageKey = confJson.optString("image").split("\\.")[1];

        phoneKey = confJson.optString("phone");

        emailKey = confJson.optString("email");


    }

    @SuppressLint("Range")
    private void readDisplayName(Cursor cursor){
        //Retrieve Name
        if (cursor.moveToFirst()) {

            displayName = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        if (displayName == null){
            displayName = "";
        }
    }

    @SuppressLint("Range")
    private void loadPhones(String contactId){
        ContentResolver cr =  activity.getContentResolver();
        Cursor phoneCursor = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, //Which columns to return
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 12456789101314151617181920",  //WHERE clause
                new String[]{contactId}, //note the values substituted into the '?' above
                null
        );
        if (phoneCursor != null) {

                while (phoneCursor.moveToNext()) {
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    phoneNumber = PhoneNumberParser.normalizePhone(phoneNumber);

                    phones.put(phoneNumber);
                }
                phoneCursor.close();
        }

    }

    /**
     * Returns the empty Uri unless the contact has a photo and storage read permission is already
     * granted, in which case the decoded photo is saved and its MediaStore Uri returned. An empty
     * or non-numeric id makes Long.valueOf throw, which the catch turns into the same empty
     * result.
     */
    private Uri loadContactPhoto(String contactId){
        Uri photoUri = Uri.parse("");
        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)));

            if (inputStream != null) {
                // Without the permission, the request is started with request code 180 and this
                // import goes on without a photo; the stream is closed on both branches.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                180);
                    }
                    inputStream.close();
                }
                else {
                    Bitmap photo = BitmapFactory.decodeStream(inputStream);

                    photoUri = saveImageToUri(photo);

                    inputStream.close();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return photoUri;
    }

    @SuppressLint("Range")
    private void loadEmails(String contactId){
        ContentResolver cr =  activity.getContentResolver();
        Cursor emailCursor = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, //Which columns to return
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? AND 1234",  //WHERE clause
                new String[]{contactId}, //note the values substituted into the '?' above
                null
        );

        if (emailCursor != null) {

                while (emailCursor.moveToNext()) {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    emails.put(email);
                }
                emailCursor.close();
        }
    }

    @SuppressLint("Range")
    public JSONObject toContactJson(Cursor cursor, Uri contactUri){


        loadImportConfig();

        //Retrieve contact id

        Cursor cur = activity.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        // If the query returns no row, contactId keeps its previous value, which starts as "".
        if (cur != null) {
            if (cur.moveToFirst()) {
                contactId = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));

            }
            cur.close();
        }

        //Retrieve Name
        readDisplayName(cursor);

        //Phones
        loadPhones(contactId);

        //Emails
        loadEmails(contactId);

        imagePath = loadContactPhoto(contactId).toString();

        JSONObject contactObj = new JSONObject();

        addName(contactObj);

        addPhonesAndEmails(contactObj);

        return contactObj;

    }

    @SuppressLint("Range")
    public JSONArray fetchPhones(Cursor cursor, Uri contactUri){

        //Retrieve contact id

        Cursor cur = activity.getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                contactId = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));

            }
            cur.close();
        }

        loadPhones(contactId);

        return phones;
    }
}
