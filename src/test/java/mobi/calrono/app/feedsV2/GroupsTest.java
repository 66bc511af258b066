/*
 * Drives the group screens through Robolectric, seeding groups with StubServer's store.insert and
 * then checking both the views and the stored records after each action. Each test first signs a
 * member in through FeedsV2TestSupport. It then starts GroupsListActivity or GroupsDetailActivity
 * and waits on adapter, fragment or store state before acting. Three helpers find the RecyclerView
 * row that holds a view, a list tab's root view by fragment position, and a popup menu item by its
 * title. Membership is checked by searching the stored members array's JSON text for an _id.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** From the group list: the groups show; a new group is made with a chosen member; join and exit; an admin approves a join request. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The application context that sign-in, the intents and the string lookups in every test
     * share.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Ravi signs in and the open Walkers group is seeded before Asha joins the same account, so
     * the later join and exit steps act for Asha, whose _id is what Walkers' members are checked
     * for.
     */
    @Test
    public void groupsAreListedCreatedJoinedAndLeft() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        String account = ravi.getString("account");
        // Walkers is open with direct_join and Ravi as its only admin and member, so Asha's Join
        // click is expected to add her to members straight away.
        JSONObject open = store.insert("groups", StubServer.json("name", "Walkers", "account", account, "group_type", "open",
                "join_type", "direct_join", "feed_create_scope", "everyone", "admins", new JSONArray().put(ravi.getString("_id")),
                "members", new JSONArray().put(ravi.getString("_id"))));
        JSONObject me = FeedsV2TestSupport.join(app, account, "Asha");
        String myId = me.getString("_id"), openId = open.getString("_id");
        // Runners is a close group that already lists both Ravi and Asha, which gives the first
        // list tab's adapter a group to show.
        store.insert("groups", StubServer.json("name", "Runners", "account", account, "group_type", "close",
                "admins", new JSONArray().put(ravi.getString("_id")),
                "members", new JSONArray().put(ravi.getString("_id")).put(me.getString("_id"))));

        // setup() takes the activity through create, start and resume so its fragments exist, and
        // the first fragment is taken as the member's own group list.
        GroupsListActivity list = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        GroupListFragment mine = (GroupListFragment) list.getSupportFragmentManager().getFragments().get(0);
        // The adapter can still be null or empty right after setup, so both are checked inside the
        // await before the count is asserted.
        await(() -> mine.adapter != null && mine.adapter.getItemCount() > 0);
        assertTrue(mine.adapter.getItemCount() >= 1);

        // New group: name, then Next chooses the members, then the group is made and opened.
        list.fab.performClick();
        // The fab's click recorded a started NewGroupActiviy intent, and building the form from
        // that intent passes along any extras it carries.
        NewGroupActiviy form = Robolectric.buildActivity(NewGroupActiviy.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.groupName)).setText("Readers");
        // rbClose chooses the close group type before Next is pressed.
        form.findViewById(R.id.rbClose).performClick();
        ((TextView) shadowOf(form).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        // The first done click acts as Next, and the fragment tagged select, which lists the
        // members to choose from, must appear.
        await(() -> form.getSupportFragmentManager().findFragmentByTag("select") != null);
        // The member rows arrive after the select fragment is attached, so they are awaited before
        // the first row is clicked. The members check below expects Ravi to be among the chosen.
        await(() -> form.findViewById(R.id.usersList) != null && ((RecyclerView) form.findViewById(R.id.usersList)).getChildCount() > 0);
        ((RecyclerView) form.findViewById(R.id.usersList)).getChildAt(0).performClick();
        ((TextView) shadowOf(form).getOptionsMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        // The second done click submits, and the form finishing is the sign that the group was
        // made.
        await(form::isFinishing);
        // findBy looks the new group up by name, so Readers must be the only group with that name
        // in the store.
        JSONObject readers = store.findBy("groups", "name", "Readers");
        assertTrue(readers.getJSONArray("members").toString().contains(ravi.getString("_id")));
        // After finishing, the form started one more activity, and its _id extra must be the new
        // group's id.
        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(readers.getString("_id"), opened.getStringExtra("_id"));

        // Ravi's open group: join, then exit, from its menu.
        Intent details = new Intent(app, GroupsDetailActivity.class).putExtra("_id", open.getString("_id")).putExtra("type", "group");
        // group.group is awaited because the detail screen sets it once the group is loaded.
        GroupsDetailActivity group = Robolectric.buildActivity(GroupsDetailActivity.class, details).setup().get();
        await(() -> group.group != null);
        // clickMenu opens the more popup and clicks the item whose title is the localized Join
        // string.
        clickMenu(group, app.getString(R.string.join));
        // Membership is read as the members array's JSON text, so a substring match on Asha's _id
        // is enough.
        await(() -> store.find("groups", openId).optJSONArray("members").toString().contains(myId));
        assertTrue(store.find("groups", open.getString("_id")).getJSONArray("members").toString().contains(me.getString("_id")));
        // Waiting on the screen's own join_status as well as the store keeps the exit step from
        // running before the screen shows the member as joined.
        await(() -> "joined".equals(group.group.getJoin_status()));
        // Exit opens exitDialog, and its positive button confirms leaving.
        clickMenu(group, app.getString(R.string.exit_from_group));
        group.exitDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !store.find("groups", openId).optJSONArray("members").toString().contains(myId));
        // An exact comparison: after exit the members array is Ravi alone again, with Asha's entry
        // removed entirely.
        assertEquals(new JSONArray().put(ravi.getString("_id")).toString(), store.find("groups", open.getString("_id")).getJSONArray("members").toString());
    }

    /** My groups lists the member's groups and Explore the open ones the member is not in. */
    @Test
    public void myGroupsAndExploreListTheirOwnGroups() throws Exception {
        Store store = StubServer.store();
        JSONObject meena = FeedsV2TestSupport.signIn(app, "Meena");
        // One single-element array serves as both admins and members, so Meena runs and belongs to
        // Chess club.
        JSONArray members = new JSONArray().put(meena.getString("_id"));
        store.insert("groups", StubServer.json("name", "Chess club", "account", meena.getString("account"), "group_type", "open",
                "admins", members, "members", members));
        // Cyclists is open but has no admins or members, making it a group Meena is not in.
        store.insert("groups", StubServer.json("name", "Cyclists", "account", meena.getString("account"), "group_type", "open",
                "admins", new JSONArray(), "members", new JSONArray()));
        GroupsListActivity list = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        // More than one fragment means both tabs exist. Tab 0 is the member's groups and tab 1 is
        // Explore, by fragment order.
        await(() -> list.getSupportFragmentManager().getFragments().size() > 1
                && find(tab(list, 0), "Chess club") != null && find(tab(list, 1), "Cyclists") != null);
        // Each group must appear in one tab only: Cyclists not in the member's tab, and Chess club
        // not in Explore.
        assertNull(find(tab(list, 0), "Cyclists"));
        assertNull(find(tab(list, 1), "Chess club"));
    }

    /** The admin of an open group that members ask to join approves a request from its Requested tab. */
    @Test
    public void joinRequestIsApproved() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        // Asha exists only as a users row and is not signed in; her id is what goes into the
        // group's requested list.
        String asha = store.insert("users", StubServer.json("firstname", "Asha", "account", ravi.getString("account"))).getString("_id");
        // request_join with Asha in requested gives Ravi, the only admin, a pending request to act
        // on.
        String hikers = store.insert("groups", StubServer.json("name", "Hikers", "account", ravi.getString("account"), "group_type", "open",
                "join_type", "request_join", "admins", new JSONArray().put(ravi.getString("_id")),
                "members", new JSONArray().put(ravi.getString("_id")), "requested", new JSONArray().put(asha))).getString("_id");
        Intent details = new Intent(app, GroupsDetailActivity.class).putExtra("_id", hikers).putExtra("type", "group");
        GroupsDetailActivity group = Robolectric.buildActivity(GroupsDetailActivity.class, details).setup().get();
        // Both the fragment and its view must exist before the pager is moved to it.
        await(() -> group.requestedFragment != null && group.requestedFragment.getView() != null);
        // Page 5 of the pager is the tab that requestedFragment shows.
        group.viewPager.setCurrentItem(5);
        await(() -> find(group.requestedFragment.getView(), "Asha") != null);
        // A long press on Asha's row opens a popup menu, and its itemApprove entry is passed
        // straight to the popup's click listener.
        row(find(group.requestedFragment.getView(), "Asha")).performLongClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.itemApprove));
        // Approval is complete once requested is empty, and members must then include Asha.
        await(() -> store.find("groups", hikers).optJSONArray("requested").length() == 0);
        assertTrue(store.find("groups", hikers).optJSONArray("members").toString().contains(asha));
    }

    /** In the admin's members list a member's long press opens the member menu, and the admin's own row has no follow button. */
    @Test
    public void adminOpensMemberMenuAndCannotFollowSelf() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        String asha = store.insert("users", StubServer.json("firstname", "Asha", "account", ravi.getString("account"))).getString("_id");
        // Ravi is the only admin and Asha a plain member, so Ravi's long press on Asha's row is
        // expected to show the admin item.
        String painters = store.insert("groups", StubServer.json("name", "hG1 Painters", "account", ravi.getString("account"), "group_type", "open",
                "join_type", "direct_join", "admins", new JSONArray().put(ravi.getString("_id")),
                "members", new JSONArray().put(ravi.getString("_id")).put(asha))).getString("_id");
        Intent details = new Intent(app, GroupsDetailActivity.class).putExtra("_id", painters).putExtra("type", "group");
        GroupsDetailActivity group = Robolectric.buildActivity(GroupsDetailActivity.class, details).setup().get();
        await(() -> group.membersFragment != null && group.membersFragment.getView() != null);
        // Page 3 of the pager holds the members list.
        group.viewPager.setCurrentItem(3);
        await(() -> find(group.membersFragment.getView(), "Asha") != null && find(group.membersFragment.getView(), "Ravi") != null);
        // Ravi's own row must hide followBtn fully, with GONE rather than INVISIBLE.
        assertEquals(android.view.View.GONE, row(find(group.membersFragment.getView(), "Ravi")).findViewById(R.id.followBtn).getVisibility());
        row(find(group.membersFragment.getView(), "Asha")).performLongClick();
        // item_admin being visible in Asha's menu is what the admin sees for another member.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_admin).isVisible());
    }

    /** The list row that holds the view. */
    private static android.view.View row(android.view.View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (android.view.View) view.getParent();
        // The loop stops at the child directly under the RecyclerView, which is the whole row. The
        // view passed in must lie inside a RecyclerView, or the climb runs out of parents.
        return view;
    }

    /**
     * Fragment order is tab order, so position 0 is the first tab. getView is null until that
     * fragment has made its view.
     */
    private static android.view.View tab(GroupsListActivity list, int position) {
        return list.getSupportFragmentManager().getFragments().get(position).getView();
    }

    /**
     * Matches items by shown title, using contentEquals because getTitle returns a CharSequence
     * that need not be a String.
     */
    private static void clickMenu(GroupsDetailActivity group, String title) {
        shadowOf(group).clickMenuItem(R.id.menu_item_more);
        android.view.Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Only the first item with a matching title is clicked, and the method returns right
        // after.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        // The failure message gives the menu's size to show how many options were offered.
        throw new AssertionError("no " + title + " in " + menu.size() + " options");
    }
}
