/*
 * Edits the signed-in member's own profile and checks that only the changed field is saved on the
 * server. FeedsTestSupport builds the organisation and opens UserProfileActivity. Two bottom
 * sheets are shown and committed, and the activity is recreated while they are attached. The test
 * then opens UpdateUserProfileActivity with the extras My Day's card uses, rewrites the field
 * whose value is "Engineer", and taps the toolbar's done action. It polls the stub store until the
 * designation changes, then checks that firstname is unchanged. @Config sets a screen height of
 * 1200dp, and @After calls FeedsTestSupport.reset after every test.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One's own profile, opened from My Day's card, is edited and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ProfileEditTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    @Test
    public void editOwnProfile() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        String me = org.me.getString("_id");
        UserProfileActivity own = org.openProfile(app, me);
        await(() -> shows(own.getWindow().getDecorView(), "Asha"));
        // Sheets open when the screen is recreated (as on a rotation) are made again.
        new UserProfileBioSheet(me, "").show(own.getSupportFragmentManager(), "bio");
        new QuickActionsSheet(org.me.toString()).show(own.getSupportFragmentManager(), "more");
        // Commits both pending show transactions now, so the sheets are in the fragment manager
        // before recreate runs.
        own.getSupportFragmentManager().executePendingTransactions();
        own.recreate();

        // As My Day's profile card opens the editor.
        Intent intent = new Intent(app, UpdateUserProfileActivity.class);
        intent.putExtra("userId", me);
        intent.putExtra("is_from_myday", true);
        // is_from_myday is set to true, matching how My Day's card opens the editor.
        UpdateUserProfileActivity editor = Robolectric.buildActivity(UpdateUserProfileActivity.class, intent).setup().get();
        RecyclerView fields = editor.findViewById(R.id.rv_update_profile);
        await(() -> shows(fields, "Engineer"));
        // Only the RecyclerView's currently attached children are scanned, so the target field
        // must be laid out on screen.
        for (int i = 0; i < fields.getChildCount(); i++) {
            EditText value = fields.getChildAt(i).findViewById(R.id.et_val);
            // Matches the exact text, so only the field that shows "Engineer" is rewritten.
            if (value != null && value.getText().toString().equals("Engineer")) value.setText("Lead engineer");
        }
        Toolbar toolbar = editor.findViewById(R.id.tool_bar);
        // The done item is drawn as an action view, so the click goes to its menuItemText child
        // rather than through the menu item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        await(() -> org.store.find("users", me).optString("designation").equals("Lead engineer"));
        // The failure message includes editor.profileFields, so a mismatch shows what the editor
        // held when it sent.
        assertEquals("sent " + editor.profileFields, "Lead engineer", org.store.find("users", me).optString("designation"));
        // firstname must be untouched, so saving one edited field leaves the others as they were.
        assertEquals("Asha", org.store.find("users", me).optString("firstname"));
    }
}
