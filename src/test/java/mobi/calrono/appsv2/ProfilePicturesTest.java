/*
 * Changes the signed-in member's profile and cover pictures through the profile editor and the
 * cropper, and checks the result on the server and on the open profile page. The main test opens
 * UpdateUserProfileActivity from the profile's edit button. It then uses pickAndCrop twice, once
 * with a wide photo and once with a square one: the editor starts CropImageActivity for a result,
 * the test delivers a content URI through the cropper's own picker request, taps Crop, and returns
 * the result to the editor. After the done action, the test waits for the stub store to hold the
 * new URLs and for the profile page to show them. The second test cancels the camera opened from
 * the picture menu and checks that the editor stays open.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/** One's profile and cover pictures, changed from one's profile page: picked, cropped, uploaded, stored and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfilePicturesTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void changeProfileAndCoverPictures() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // Granted on the shadow application before the editor opens the gallery path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String me = org.me.getString("_id");
        UserProfileActivity own = org.openProfile(app, me);
        await(() -> shows(own.getWindow().getDecorView(), "Asha") && own.editButton.isShown());
        own.editButton.performClick();
        UpdateUserProfileActivity editor = Robolectric.buildActivity(UpdateUserProfileActivity.class, next(own)).setup().get();
        RecyclerView fields = editor.findViewById(R.id.rv_update_profile);
        // Both picture controls sit in the first row, so the wait is for that row's change button
        // to be shown.
        await(() -> fields.getChildCount() > 0 && fields.getChildAt(0).findViewById(R.id.btn_change).isShown());

        // A 60x30 photo comes back from the profile crop with equal width and height.
        Bitmap profile = pickAndCrop(editor, fields.getChildAt(0).findViewById(R.id.profilePic), 60, 30);
        assertEquals(profile.getWidth(), profile.getHeight());
        Bitmap cover = pickAndCrop(editor, fields.getChildAt(0).findViewById(R.id.btn_change), 60, 60);
        // The cover crop comes back in a 3:2 width-to-height ratio: for example, a 60-wide crop
        // must be 40 high, since 3*40 == 2*60 == 120.
        assertEquals(3 * cover.getHeight(), 2 * cover.getWidth());

        Toolbar toolbar = editor.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        // Both pictures are saved by the same done tap; the test waits for cover_pic and then
        // reads profile_pic_thumbnail from the same stored row.
        await(() -> !org.store.find("users", me).optString("cover_pic").isEmpty());
        JSONObject stored = org.store.find("users", me);
        assertTrue(stored.optString("profile_pic_thumbnail").contains("/media/"));

        // The profile page watches the stored profile that the editor saves: it shows the new pictures at once.
        await(() -> own.userProfile != null && stored.optString("cover_pic").equals(own.userProfile.getCover_pic()));
        assertEquals(stored.optString("profile_pic_thumbnail"), own.userProfile.getProfile_pic_thumbnail());
    }

    /** Backing out of the camera, opened from the profile picture's menu in the editor, leaves the editor open. */
    @Test
    public void backingOutOfTheCameraKeepsTheEditor() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // Camera permission is granted so the take-picture item goes on to start the camera for a
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UserProfileActivity own = org.openProfile(app, org.me.getString("_id"));
        await(() -> shows(own.getWindow().getDecorView(), "Asha") && own.editButton.isShown());
        own.editButton.performClick();
        UpdateUserProfileActivity editor = Robolectric.buildActivity(UpdateUserProfileActivity.class, next(own)).setup().get();
        RecyclerView fields = editor.findViewById(R.id.rv_update_profile);
        await(() -> fields.getChildCount() > 0 && fields.getChildAt(0).findViewById(R.id.btn_change).isShown());

        fields.getChildAt(0).findViewById(R.id.profilePic).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's own listener is called with the take_picture item, as a tap on that entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.take_picture));
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        // A canceled result with no data is what backing out of the camera returns.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertFalse(editor.isFinishing());
    }

    /** Taps the picture, chooses "update picture", picks a width x height photo in the cropper and crops it; returns the crop. */
    private Bitmap pickAndCrop(Activity editor, View picture, int width, int height) throws Exception {
        picture.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem update = menu.getMenu().findItem(R.id.update_picture);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(update);
        // Choosing update picture makes the editor start the cropper for a result; the intent must
        // name CropImageActivity.
        ShadowActivity.IntentForResult cropping = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), cropping.intent.getComponent().getClassName());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        // The cropper starts its own image picker for a result during setup, and that request is
        // taken so a result can be delivered against it.
        ShadowActivity.IntentForResult picker = shadowOf(cropper).getNextStartedActivityForResult();
        // The size is part of the file name, so the two calls in the main test write separate
        // files.
        File photo = new File(app.getCacheDir(), "photo" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank ARGB bitmap compressed as JPEG at quality 90; only its dimensions matter to
            // the checks.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A picker hands back a content URI (the app's own file provider stands in for the gallery's).
        Robolectric.buildContentProvider(FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", PackageManager.GET_META_DATA));
        Uri picked = FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", photo);
        shadowOf(cropper).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        tap(cropper.getWindow().getDecorView(), "Crop");
        // Tapping Crop makes the cropper set its result and finish.
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();
        // Hands the cropper's result code and intent back to the editor against the original
        // cropping request, as Android does when the cropper returns.
        shadowOf(editor).receiveResult(cropping.intent, shadowOf(cropper).getResultCode(), result);
        // CropImage.getActivityResult reads the cropped file's URI from the result; that path is
        // decoded so the caller can check the crop's ratio.
        return BitmapFactory.decodeFile(CropImage.getActivityResult(result).getUri().getPath());
    }
}
