/*
 * Drives the newer channel screens against the stub store. Each test signs in first and seeds
 * channels or posts directly. Flows run from the list to the form to the details page: the form's
 * name check and done button write channels, and the details page edits, deletes, opens pins and
 * removes followers. Every outcome is checked by reading the store back. Further tests cover the
 * older channel form, privacy kept on edit, and the pins picker with no server reachable.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** From the channel list: the followed channel shows; create (name check), details, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Robolectric's application context, used for intents, resources and the cache.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void channelsAreListedCreatedEditedAndDeleted() throws Exception {
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        Store store = StubServer.store();
        // Asha follows News without administering it, so it shows in her Following tab and its
        // name counts as taken.
        store.insert("channels", StubServer.json("name", "News", "account", me.getString("account"),
                "admins", new JSONArray(), "followers", new JSONArray().put(me.getString("_id"))));
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        // The adapter is built once the list loads, so both its existence and its count are
        // polled.
        await(() -> activity.followingFragment.adapter != null && activity.followingFragment.adapter.getItemCount() > 0);
        assertEquals(1, activity.followingFragment.adapter.getItemCount());

        // The + button opens the form; a taken name is refused, a free one creates the channel.
        activity.fab.performClick();
        // The + button starts the channel form; the form is built from the intent it started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        NewChannelActivity form = Robolectric.buildActivity(NewChannelActivity.class, next).setup().get();
        ChannelFormFragment fragment = form.channelFragment;
        EditText name = form.findViewById(R.id.txt_channelName);
        // News already exists, so the name check sets an error on the field.
        name.setText("News");
        await(() -> name.getError() != null);
        name.setText("Sports");
        // A free name sets nameValid; the test waits for it before pressing done.
        await(() -> fragment.nameValid);
        // Done is an action view on the menu item, so its text view is clicked rather than the
        // item itself.
        TextView create = shadowOf(form).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        create.performClick();
        // Either starting another screen or finishing the form ends the wait.
        await(() -> shadowOf(form).getNextStartedActivity() != null || form.isFinishing());
        JSONObject sports = store.findBy("channels", "name", "Sports");
        // The creator becomes the channel's only admin.
        assertEquals(new JSONArray().put(me.getString("_id")).toString(), sports.getJSONArray("admins").toString());

        // Its details show it to its admin, who edits it and then deletes it.
        Intent details = new Intent(app, ChannelDetailsActivity.class).putExtra("_id", sports.getString("_id"));
        ChannelDetailsActivity detailsActivity = Robolectric.buildActivity(ChannelDetailsActivity.class, details).setup().get();
        await(() -> "Sports".contentEquals(detailsActivity.nameView.getText()));
        // Edit, from the details menu, opens the form filled with the current name.
        shadowOf(detailsActivity).clickMenuItem(R.id.edit);
        NewChannelActivity edit = Robolectric.buildActivity(NewChannelActivity.class, shadowOf(detailsActivity).getNextStartedActivity()).setup().get();
        EditText editName = edit.findViewById(R.id.txt_channelName);
        await(() -> "Sports".contentEquals(editName.getText()));
        editName.setText("Cricket");
        await(() -> edit.channelFragment.nameValid);
        ((TextView) shadowOf(edit).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        await(edit::isFinishing);
        // The rename is stored under the same _id.
        assertEquals("Cricket", store.find("channels", sports.getString("_id")).getString("name"));

        // The form is opened directly in edit mode by _id to reach its delete button.
        NewChannelActivity delete = Robolectric.buildActivity(NewChannelActivity.class,
                new Intent(app, NewChannelActivity.class).putExtra("mode", "edit").putExtra("_id", sports.getString("_id"))).setup().get();
        View deleteButton = delete.findViewById(R.id.deleteBtn);
        // The wait covers the delete button becoming shown.
        await(deleteButton::isShown);
        deleteButton.performClick();
        // Delete asks for confirmation through the dialog held in FeedViewUtils.currentDialog, and
        // btDone confirms it.
        FeedViewUtils.currentDialog.findViewById(R.id.btDone).performClick();
        await(delete::isFinishing);
        // Once deleted, find returns null for the channel.
        assertNull(store.find("channels", sports.getString("_id")));
    }

    /** A channel whose post carries a pin opens with the post and its pin; the pin opens its tag search, as on a group's page. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void aChannelWithAPinnedPostOpens() throws Exception {
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        Store store = StubServer.store();
        JSONArray mine = new JSONArray().put(me.getString("_id"));
        String news = store.insert("channels", StubServer.json("name", "Harbour news", "account", me.getString("account"),
                "admins", mine, "followers", mine)).getString("_id");
        // The post carries the pin "docks", and its embedded channel object repeats the channel's
        // id and name.
        store.insert("posts", StubServer.json("type", "post", "account", me.getString("account"), "text", "Dock two reopens",
                "owner", StubServer.json("_id", me.getString("_id"), "name", "Asha"), "createdAt", "01-12-2026 10:00:00", "seq", 1,
                "postedIn", "channel", "channelId", news, "channel", StubServer.json("_id", news, "name", "Harbour news"),
                "pins", new JSONArray().put("docks")));
        ChannelDetailsActivity channel = Robolectric.buildActivity(ChannelDetailsActivity.class,
                new Intent(app, ChannelDetailsActivity.class).putExtra("_id", news)).setup().get();
        View screen = channel.getWindow().getDecorView();
        await(() -> shows(screen, "Dock two reopens") && shows(screen, "docks"));
        tap(screen, "docks");
        Intent search = next(channel);
        // The search intent carries the pin as tag and the channel's id as source_id.
        assertEquals(TagSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("docks", search.getStringExtra("tag"));
        assertEquals(news, search.getStringExtra("source_id"));
    }

    /** The channel's admin removes a follower from its People tab: the follower is no longer stored nor listed on reopening. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void anAdminRemovesAFollower() throws Exception {
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        Store store = StubServer.store();
        // Asha exists only as a user row in Ravi's account and follows the channel; Ravi, who is
        // signed in, is its admin.
        String asha = store.insert("users", StubServer.json("firstname", "Asha", "account", ravi.getString("account"))).getString("_id");
        String news = store.insert("channels", StubServer.json("name", "Quay news", "account", ravi.getString("account"),
                "admins", new JSONArray().put(ravi.getString("_id")), "followers", new JSONArray().put(ravi.getString("_id")).put(asha))).getString("_id");
        Intent details = new Intent(app, ChannelDetailsActivity.class).putExtra("_id", news);
        ChannelDetailsActivity channel = Robolectric.buildActivity(ChannelDetailsActivity.class, details).setup().get();
        // The pager's adapter is set once the channel loads; page 2 is the People tab.
        await(() -> channel.viewPager.getAdapter() != null);
        channel.viewPager.setCurrentItem(2);
        View screen = channel.getWindow().getDecorView();
        await(() -> shows(screen, "Asha"));
        // find returns the text view; climbing up to the RecyclerView's direct child reaches the
        // row that takes the long click.
        View row = find(screen, "Asha");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        // Invokes the popup's listener directly with the delete item, as a tap on that item would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete));
        await(() -> !store.find("channels", news).optJSONArray("followers").toString().contains(asha));

        // Reopening reloads from the store; waiting for Ravi makes sure the list has loaded before
        // checking that Asha is absent.
        ChannelDetailsActivity reopened = Robolectric.buildActivity(ChannelDetailsActivity.class, details).setup().get();
        await(() -> reopened.viewPager.getAdapter() != null);
        reopened.viewPager.setCurrentItem(2);
        await(() -> shows(reopened.getWindow().getDecorView(), "Ravi"));
        assertNull(find(reopened.getWindow().getDecorView(), "Asha"));
    }

    /** With organisation channels on (a permission sign-in caches), its admin renames an organisation channel: it stays one. */
    @Test
    public void anEditKeepsTheChannelsPrivacy() throws Exception {
        JSONObject me = FeedsV2TestSupport.signIn(app, "Asha");
        String key = "userDetails_" + me.getString("account");
        // Puts the org_channel permission into the cached user details under the same key that
        // sign-in uses.
        CacheStore.put(app, key, CacheStore.getJsonObject(app, key).put("permissions", new JSONArray().put("org_channel")));
        JSONArray mine = new JSONArray().put(me.getString("_id"));
        // A fixed _id lets the test read this organization channel back.
        StubServer.store().insert("channels", StubServer.json("_id", "hF1", "name", "Staff news", "privacy", "organization",
                "account", me.getString("account"), "admins", mine, "followers", mine));
        ChannelDetailsActivity details = Robolectric.buildActivity(ChannelDetailsActivity.class,
                new Intent(app, ChannelDetailsActivity.class).putExtra("_id", "hF1")).setup().get();
        await(() -> "Staff news".contentEquals(details.nameView.getText()));
        shadowOf(details).clickMenuItem(R.id.edit);
        NewChannelActivity edit = Robolectric.buildActivity(NewChannelActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.txt_channelName);
        await(() -> "Staff news".contentEquals(name.getText()));
        name.setText("Staff notices");
        await(() -> edit.channelFragment.nameValid);
        ((TextView) shadowOf(edit).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        await(edit::isFinishing);
        assertEquals("Staff notices", StubServer.store().find("channels", "hF1").getString("name"));
        // The privacy stays "organization" after the rename is saved.
        assertEquals("organization", StubServer.store().find("channels", "hF1").getString("privacy"));
    }

    /** The older channel form, opened to edit a stored organization channel, offers no delete. */
    @Test
    public void anOrganizationChannelsEditOffersNoDelete() throws Exception {
        FeedsV2TestSupport.signIn(app, "Asha");
        // The older form is given the channel through the local ChannelStore, marked admin true.
        new mobi.calrono.app.feeds.ChannelStore(app).insert(new mobi.calrono.app.feeds.FeedChannel(
                StubServer.json("_id", "org1", "name", "Staff news", "privacy", "organization", "admin", true)));
        // This form takes the id as channel_id, unlike the newer form's _id.
        mobi.calrono.app.feeds.NewChannelActivity edit = Robolectric.buildActivity(mobi.calrono.app.feeds.NewChannelActivity.class,
                new Intent(app, mobi.calrono.app.feeds.NewChannelActivity.class).putExtra("mode", "edit").putExtra("channel_id", "org1")).setup().get();
        assertEquals("Staff news", ((EditText) edit.findViewById(R.id.etChannel)).getText().toString());
        // Even for an admin, the delete button is GONE on an organization channel.
        assertEquals(View.GONE, edit.findViewById(R.id.deleteBtn).getVisibility());
    }

    /** With the server out of reach, the pins picker that the channel form opens stops its loader. */
    @Test
    public void pinsPickerStopsLoadingWhenTheServerIsOutOfReach() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        // Keeps the stub URL so the finally block can restore it for later tests.
        String stub = AppConstants.baseUrl;
        // Points the app at a local address that this test treats as out of reach.
        AppConstants.baseUrl = "http://127.0.0.1:9/";
        try {
            // Type "channel" with an empty tags array opens the picker with no pins chosen.
            CalronoTagsActivity pins = Robolectric.buildActivity(CalronoTagsActivity.class,
                    new Intent(app, CalronoTagsActivity.class).putExtra("type", "channel").putExtra("tags", "[]")).setup().get();
            // After the failed request the loader must be hidden, not left showing.
            await(() -> pins.findViewById(R.id.loader).getVisibility() == View.GONE);
        } finally {
            AppConstants.baseUrl = stub;
        }
    }
}
