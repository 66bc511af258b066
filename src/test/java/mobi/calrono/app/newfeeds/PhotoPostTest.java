/*
 * Opens the wall, clicks the gallery entry in its first row and builds the new-post screen from
 * the intent the landing screen started. The photo picker that screen starts is answered with a
 * small JPEG served as a content URI through the app's own FileProvider. After the text is typed
 * and done is tapped, the test waits until the stub store holds the post, checks it has one image
 * and Asha as owner, and then waits for the wall to list the stored post exactly once. The
 * FileProvider root cache cleared by reset matters here, since each test gets its own cache
 * folder.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;

import mobi.calrono.app.R;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The wall header's gallery entry: a picked photo goes up with the post, is kept by the server and the post shows on the wall once. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPostTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void aPostWithAPhotoIsStoredWithItsImage() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // Robolectric's application holds no runtime permissions unless granted, so storage read
        // is granted before the flow that reads the picked photo.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CalronoLandingFragmentActivity landing = WallTest.openLanding(app, org.account);
        FeedListFragment wall = WallTest.wallOf(landing);
        // The gallery entry sits in the first row; the wait covers the list not yet being laid
        // out.
        await(() -> wall.recyclerView.getChildCount() > 0 && wall.recyclerView.getChildAt(0).findViewById(R.id.gallery) != null);
        wall.recyclerView.getChildAt(0).findViewById(R.id.gallery).performClick();
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, next(landing)).setup().get();

        // The picker that the gallery entry opens answers with one photo.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps the started picker request; a one-element
        // array is used because a lambda can only capture effectively final locals.
        await(() -> (picker[0] = shadowOf(newPost).getNextStartedActivityForResult()) != null);
        File photo = new File(app.getCacheDir(), "office.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 40 by 30 JPEG so whatever decodes the picked file gets valid image
            // data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A picker hands back a content URI (the app's own file provider stands in for the gallery's).
        Robolectric.buildContentProvider(FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", PackageManager.GET_META_DATA));
        // GET_META_DATA above matters: FileProvider builds its path roots from the provider's
        // meta-data, and without them getUriForFile cannot map this cache file.
        Uri picked = FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", photo);
        // Hands the photo back as the result of the exact request the screen started, so its
        // result handler matches it.
        shadowOf(newPost).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(picked));

        ((EditText) newPost.findViewById(R.id.postText)).setText("Our new office");
        Toolbar toolbar = newPost.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        // Uploading is asynchronous, so the test polls the store rather than checking once.
        await(() -> org.store.count("posts", p -> p.optString("text").equals("Our new office")) > 0);
        JSONObject stored = org.store.list("posts", p -> p.optString("text").equals("Our new office")).optJSONObject(0);
        assertEquals(1, stored.optJSONArray("images").length());
        assertEquals(org.me.getString("_id"), stored.optJSONObject("owner").optString("_id"));

        await(() -> shows(wall.getView(), "Our new office"));
        // Waiting for the store's _id in the adapter ensures the wall holds the server's copy of
        // the post.
        await(() -> wall.adapter.getCurrentList().stream().anyMatch(f -> stored.optString("_id").equals(f.getId())));
        // Exactly one entry with this text: a second copy of the same post on the wall would make
        // the count 2.
        assertEquals(1, wall.adapter.getCurrentList().stream().filter(f -> "Our new office".equals(f.getText())).count());
    }
}
