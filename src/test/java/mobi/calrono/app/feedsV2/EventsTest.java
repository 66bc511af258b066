/*
 * Robolectric tests drive the event screens end to end against a stub server. Each test seeds the
 * StubServer store with users, events or posts, signs a user in through FeedsV2TestSupport, and
 * builds each activity with Robolectric. The intent that each screen starts is taken with
 * next(...) and used to build the following screen. Loads finish asynchronously, so the tests poll
 * with await and then check the store's documents or the text on screen. The helpers at the end
 * insert a default upcoming "Offsite" event for Ravi and open its page only once that name has
 * loaded.
 */
package mobi.calrono.app.feedsV2;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.test.core.app.ApplicationProvider;

import backend.Store;
import backend.StubServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.squareup.picasso.PicassoProvider;

import mobi.calrono.app.JobTestSupport;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.eventAttendace.AddUserDialog;
import mobi.calrono.app.eventAttendace.EventAttendanceActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Events: created from the list, listed, answered and checked in; the team told who else goes; attendance marked and guests added. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * The application context. It is used to build intents, read string resources, grant shadow
     * permissions and reach the database singleton.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void eventIsListedAnsweredAndCheckedIn() throws Exception {
        // The store is kept in a variable so that later awaits can poll the event documents that
        // the screens write.
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        // Dates are stored as text in this day-first pattern. The US locale keeps the formatting
        // independent of the host machine's locale.
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        // One day in milliseconds is 24 × 3,600,000 = 86,400,000. The L suffix makes the product a
        // long.
        long day = 24 * 3600_000L;
        // The event starts one day ahead and ends two days ahead, with check-in enabled and
        // attendance off. The answers object and checkins array start empty, so any entry found
        // later was written by the screens.
        JSONObject event = store.insert("events", StubServer.json("name", "Offsite", "description", "Team day",
                "account", ravi.getString("account"), "owner", StubServer.json("_id", ravi.getString("_id"), "firstname", "Ravi"),
                "start_date", stamp.format(new Date(System.currentTimeMillis() + day)),
                "end_date", stamp.format(new Date(System.currentTimeMillis() + 2 * day)),
                "checkin_enabled", true, "checkin_open", 10 * 24 * 60, "attendance_enabled", false,
                "answers", new JSONObject(), "checkins", new JSONArray()));
        // A second event is inserted through the helper with its name and end date overridden. The
        // upcoming list must then show two names.
        event(ravi, "name", "Picnic", "end_date", stamp.format(new Date(System.currentTimeMillis() + 3 * day)));
        // The answer and check-in below are asserted under Asha's id, so she is the user acting on
        // the screens from here on.
        JSONObject me = FeedsV2TestSupport.join(app, ravi.getString("account"), "Asha");
        String id = event.getString("_id"), myId = me.getString("_id");

        // The list's first fragment is taken as the upcoming events list.
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        EventsListFragment upcoming = (EventsListFragment) list.getSupportFragmentManager().getFragments().get(0);
        // Both names must appear, which shows that the list loaded both inserted events.
        await(() -> shows(upcoming.getView(), "Offsite") && shows(upcoming.getView(), "Picnic"));

        // The page is opened with the event id and source "event", which are the same extras the
        // open helper sends.
        Intent open = new Intent(app, EventDetailsActivity.class).putExtra("_id", event.getString("_id")).putExtra("source", "event");
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        // Waiting for the name means the event has loaded. The last test shows that after a failed
        // load the status view opens no menu.
        await(() -> "Offsite".contentEquals(details.nameView.getText()));
        details.statusView.performClick();
        Menu answers = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup's click listener is called directly with the going item, instead of tapping a
        // rendered menu row.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(answers.findItem(R.id.going));
        // The answer is stored in the event's answers object, keyed by the answering user's id.
        await(() -> "going".equals(store.find("events", id).optJSONObject("answers").optString(myId)));
        await(() -> details.checkinButton.isShown());
        details.checkinButton.performClick();
        // The checkins array started empty. Once it is non-empty, its first entry is the one
        // written by this check-in.
        await(() -> store.find("events", id).optJSONArray("checkins").length() > 0);
        assertEquals(me.getString("_id"), store.find("events", event.getString("_id")).getJSONArray("checkins").getString(0));
        await(() -> app.getString(R.string.checked_in).contentEquals(details.statusView.getText()));
        // Once the await returns, this assertion checks the status text again as an explicit test
        // result.
        assertTrue(app.getString(R.string.checked_in).contentEquals(details.statusView.getText()));
    }

    /** With the server out of reach (a closed local port), the first load ends: the spinner stops and the empty view shows. */
    @Test
    public void eventsFirstLoadEndsWhenTheServerIsOutOfReach() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        // baseUrl is a static field. It is restored in finally so that later tests do not keep
        // pointing at the closed port.
        String stub = AppConstants.baseUrl;
        AppConstants.baseUrl = "http://127.0.0.1:9/";
        try {
            EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
            View upcoming = list.getSupportFragmentManager().getFragments().get(0).getView();
            // The swipe layout's spinner stopping marks the end of the first load, whether that
            // load succeeded or failed.
            await(() -> !((SwipeRefreshLayout) upcoming.findViewById(R.id.swipeRefresh)).isRefreshing());
            assertTrue(upcoming.findViewById(R.id.empty).isShown());
        } finally {
            AppConstants.baseUrl = stub;
        }
    }

    /** The list's + button opens the form; a named, described and placed event is stored, its page opens, and its owner edits it. */
    @Test
    public void eventIsCreatedAndEdited() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        // The fine-location permission is granted before the form opens, so no permission request
        // comes between the steps.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        list.fab.performClick();
        // next(list) returns the intent that the + button started, and the form is built from it.
        NewEventActivity form = Robolectric.buildActivity(NewEventActivity.class, next(list)).setup().get();
        ((EditText) form.findViewById(R.id.eventName)).setText("Townhall");
        ((EditText) form.findViewById(R.id.eventDescription)).setText("All hands");
        // The Where row is reached through the first view id that the grp_where group references,
        // and that view is clicked.
        form.findViewById(((androidx.constraintlayout.widget.Group) form.findViewById(R.id.grp_where)).getReferencedIds()[0]).performClick();
        Intent picker = next(form);
        // A picker result is simulated with request code 1 and a "data" extra that carries the
        // chosen place as JSON text.
        shadowOf(form).receiveResult(picker, 1, new Intent().putExtra("data",
                StubServer.json("name", "Head office", "location", "MG Road", "latitude", 12.97, "longitude", 77.6).toString()));
        ((TextView) form.toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        // Done is a text view inside the action item's custom view, so it is clicked directly.
        // Saving starts the new event's page, whose intent is read here.
        Intent opened = next(form);
        JSONObject stored = StubServer.store().findBy("events", "name", "Townhall");
        // The id passed to the page must equal the _id that the store gave the new event.
        assertEquals(stored.getString("_id"), opened.getStringExtra("_id"));
        assertEquals("All hands", stored.getString("description"));

        // Its owner edits it from the page's options.
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, opened).setup().get();
        await(() -> "Townhall".contentEquals(details.nameView.getText()));
        shadowOf(details).clickMenuItem(R.id.menu_item_more);
        // The options sheet is added under the tag "event_options" after the menu click, so the
        // test waits for the tag.
        await(() -> details.getSupportFragmentManager().findFragmentByTag("event_options") != null);
        details.getSupportFragmentManager().findFragmentByTag("event_options").requireView().findViewById(R.id.edit).performClick();
        NewEventActivity edit = Robolectric.buildActivity(NewEventActivity.class, next(details)).setup().get();
        EditText name = edit.findViewById(R.id.eventName);
        // The edit form fills asynchronously. Waiting for the stored name keeps the load from
        // overwriting the new text set next.
        await(() -> "Townhall".contentEquals(name.getText()));
        name.setText("Townhall, Q4");
        ((TextView) edit.toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        // The form finishing after done is taken as the sign that the save completed.
        await(edit::isFinishing);
        assertEquals("Townhall, Q4", StubServer.store().find("events", stored.getString("_id")).getString("name"));
    }

    /** Saving an edit updates the stored event only: an event the device holds no row for is not added by it. */
    @Test
    public void editedEventNotStoredIsNotAdded() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        // Gson builds an Events model holding only an id and a name. No row with that id has been
        // written to the device database.
        mobi.calrono.app.feedsV2.models.Events edited = new com.google.gson.Gson().fromJson(
                StubServer.json("_id", "e-not-stored", "name", "Offsite, moved").toString(), mobi.calrono.app.feedsV2.models.Events.class);
        edited.setSourceType("event");
        mobi.calrono.app.room.CalronoDBTools db = mobi.calrono.app.room.CalronoDBTools.getInstance(app);
        // updateEvent is called directly on the DAO, outside any screen.
        db.getChannelDao().updateEvent(edited);
        try (android.database.Cursor rows = db.query("SELECT id FROM events WHERE id = ?", new Object[]{"e-not-stored"})) {
            // Zero rows means that the update did not insert the missing event.
            assertEquals(0, rows.getCount());
        }
    }

    /** The device's geocoder, which Robolectric leaves without addresses. */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class MillRoadGeocoder {
        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int most) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "4 Mill Road, Bengaluru");
            return java.util.Collections.singletonList(address);
        }
    }

    /**
     * The form's Where opens the map: its my-location button centres it on the device's fix and shows its address, a search picks
     * "Mill yard, Gate 2", and the event is created at that place and shows it.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = MillRoadGeocoder.class)
    public void eventsWhereIsPickedOnTheMap() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and a fix near the given coordinates is simulated, so the
        // map's my-location button has a position to use.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        list.fab.performClick();
        NewEventActivity form = Robolectric.buildActivity(NewEventActivity.class, next(list)).setup().get();
        ((EditText) form.findViewById(R.id.eventName)).setText("Shift meeting");
        ((EditText) form.findViewById(R.id.eventDescription)).setText("Night shift");
        form.findViewById(((androidx.constraintlayout.widget.Group) form.findViewById(R.id.grp_where)).getReferencedIds()[0]).performClick();
        Intent picker = next(form);
        // The map is built from the intent that the Where row started.
        FeedMapActivity map = Robolectric.buildActivity(FeedMapActivity.class, picker).setup().get();
        ArrayList<View> myLocation = new ArrayList<>();
        await(() -> {
            // The button is found by its content description. Each poll appends any matches to
            // myLocation, and the first match is used once it is shown.
            map.getWindow().getDecorView().findViewsWithText(myLocation, "My location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !myLocation.isEmpty() && myLocation.get(0).isShown();
        });
        myLocation.get(0).performClick();
        // The address comes from the MillRoadGeocoder shadow and appears in the map's search area.
        await(() -> shows(map.findViewById(R.id.searchTextView).getRootView(), "4 Mill Road, Bengaluru"));

        // Clicking the search field starts the Places autocomplete screen, whose intent is taken
        // next.
        map.findViewById(R.id.searchTextView).performClick();
        Intent search = next(map);
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        ((EditText) ((ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).setText("Mill yard, Gate 2");
        // The query is typed into the first child of the content view's first child, and then the
        // view showing "Choose" is tapped.
        JobTestSupport.tap(places.getWindow().getDecorView(), "Choose");
        // The autocomplete screen's result code and intent are handed back to the map under the
        // same intent.
        shadowOf(map).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        ((androidx.appcompat.widget.Toolbar) map.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_done).getActionView().performClick();
        // The map's result is then handed to the form under the intent that opened the map.
        shadowOf(form).receiveResult(picker, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ((TextView) form.toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        Intent opened = next(form);
        JSONObject stored = StubServer.store().findBy("events", "name", "Shift meeting");
        // The stored address is the searched place, not the geocoded "4 Mill Road" fix, because
        // the later pick replaced it.
        assertEquals("Mill yard, Gate 2", stored.getJSONObject("location").getString("address"));
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, opened).setup().get();
        // The event's page must show the chosen place's address.
        await(() -> shows(details.getWindow().getDecorView(), "Mill yard, Gate 2"));
    }

    /** With the Wall open, the owner renames an event: the Wall stays up and Events lists the new name. */
    @Test
    public void editedEventKeepsTheWallAndShowsItsNewName() throws Exception {
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        // Picasso's content provider is registered under this authority before the Wall loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
        // A post is seeded so that the Wall has a known line to wait for and recheck at the end.
        StubServer.store().insert("posts", StubServer.json("type", "post", "text", "Agenda is out", "account", ravi.getString("account"),
                "owner", StubServer.json("_id", ravi.getString("_id"), "name", "Ravi"), "seq", 1, "createdAt", "01-12-2026 09:00:00"));
        // The event ends 48 hours ahead: 48 × 3,600,000 = 172,800,000 ms. It carries a named
        // location with an address.
        String id = event(ravi, "description", "Team day", "location", StubServer.json("name", "Head office", "address", "MG Road"),
                "end_date", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 48 * 3600_000L))).getString("_id");
        // The landing activity opens on the feed, with the account details built as JSON from
        // Ravi's account.
        Intent wallIntent = new Intent(app, CalronoLandingFragmentActivity.class).putExtra("calronoLandingPage", true).putExtra("type", "feed")
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, ravi.getString("account")).toString());
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, wallIntent).setup().get();
        // The Wall is confirmed to be up before the edit starts.
        await(() -> shows(landing.getWindow().getDecorView(), "Agenda is out"));

        EventDetailsActivity details = open(id);
        shadowOf(details).clickMenuItem(R.id.menu_item_more);
        await(() -> details.getSupportFragmentManager().findFragmentByTag("event_options") != null);
        details.getSupportFragmentManager().findFragmentByTag("event_options").requireView().findViewById(R.id.edit).performClick();
        NewEventActivity edit = Robolectric.buildActivity(NewEventActivity.class, next(details)).setup().get();
        EditText name = edit.findViewById(R.id.eventName);
        await(() -> "Offsite".contentEquals(name.getText()));
        name.setText("Offsite, moved");
        ((TextView) edit.toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        await(edit::isFinishing);

        // A fresh events list has to show the renamed event, which proves the edit reached the
        // store.
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        await(() -> shows(list.getSupportFragmentManager().getFragments().get(0).getView(), "Offsite, moved"));
        // The Wall activity still shows its post after the edit flow.
        assertTrue(shows(landing.getWindow().getDecorView(), "Agenda is out"));
    }

    /** On the event's page, "who else is going" answers going for a colleague. */
    @Test
    public void teamIsAnsweredForFromTheEvent() throws Exception {
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        // Meera is inserted into Ravi's account so that she appears in the team list.
        String meera = StubServer.store().insert("users", StubServer.json("firstname", "Meera", "account", ravi.getString("account"))).getString("_id");
        // Attendance is off for this event.
        String id = event(ravi, "attendance_enabled", false).getString("_id");
        EventDetailsActivity details = open(id);
        details.teamButton.performClick();
        // The team button's intent opens the screen that lists the account's users.
        EventUsersCheckinActivity team = Robolectric.buildActivity(EventUsersCheckinActivity.class, next(details)).setup().get();
        RecyclerView users = team.findViewById(R.id.usersList);
        await(() -> shows(users, "Meera"));
        // The first row's yes button marks that user as going. Meera is the one awaited in the
        // list.
        users.getChildAt(0).findViewById(R.id.yesBtn).performClick();
        ((TextView) team.toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText)).performClick();
        await(team::isFinishing);
        // The answer is saved under Meera's id only after done is pressed and the screen finishes.
        assertEquals("going", StubServer.store().find("events", id).optJSONObject("answers").optString(meera));
    }

    /** The attendance owner marks a colleague who goes as attended and adds a guest by name. */
    @Test
    public void attendanceIsMarkedAndGuestAdded() throws Exception {
        Store store = StubServer.store();
        JSONObject ravi = FeedsV2TestSupport.signIn(app, "Ravi");
        String meera = store.insert("users", StubServer.json("firstname", "Meera", "account", ravi.getString("account"))).getString("_id");
        // Meera already answers going. Ravi is the only attendance owner, and "attended" is the
        // only status.
        String id = event(ravi, "attendance_enabled", true, "answers", StubServer.json(meera, "going"),
                "attendance_owners", new JSONArray().put(StubServer.json("_id", ravi.getString("_id"), "name", "Ravi")),
                "attendance_statuses", new JSONArray().put(StubServer.json("_id", "attended", "lbl", "Attended"))).getString("_id");
        EventDetailsActivity details = open(id);
        // The attendance button is clicked only once it is shown, after the event has loaded.
        await(details.attendanceButton::isShown);
        details.attendanceButton.performClick();
        // The controller is kept so that the screen can be recreated later.
        ActivityController<EventAttendanceActivity> controller = Robolectric.buildActivity(EventAttendanceActivity.class, next(details)).setup();
        EventAttendanceActivity attendance = controller.get();
        RecyclerView list = attendance.findViewById(R.id.list);
        await(() -> shows(list, "Meera"));
        // A search's page of attendees reaches the list as inserted rows.
        int[] inserted = {0};
        // The observer counts the inserted rows, so the assertion can check how the search results
        // arrived.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { inserted[0] += count; }
        });
        ((EditText) shadowOf(attendance).getOptionsMenu().findItem(R.id.action_search).getActionView().findViewById(R.id.search_src_text)).setText("mee");
        await(() -> list.getAdapter().getItemCount() == 1);
        // The filtered list holds one item, and exactly one row arrived as an insert.
        assertEquals(1, inserted[0]);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.status)).getChildAt(0).performClick();
        // Attendance is stored per user id in the event's attendance object.
        await(() -> "attended".equals(store.find("events", id).optJSONObject("attendance").optString(meera)));

        shadowOf(attendance).getOptionsMenu().findItem(R.id.done).getActionView().performClick();
        // The done action opens the add-user sheet under the tag "new_user".
        await(() -> attendance.getSupportFragmentManager().findFragmentByTag("new_user") instanceof AddUserDialog);
        // The screen is recreated (a rotation) with the sheet open: the sheet comes back and still adds the guest.
        EventAttendanceActivity rotated = controller.recreate().get();
        RecyclerView rotatedList = rotated.findViewById(R.id.list);
        await(() -> rotated.getSupportFragmentManager().findFragmentByTag("new_user") instanceof AddUserDialog);
        // The restored sheet's view is used, not the one from the destroyed activity.
        View dialog = rotated.getSupportFragmentManager().findFragmentByTag("new_user").requireView();
        ((EditText) dialog.findViewById(R.id.name)).setText("Kiran (guest)");
        dialog.findViewById(R.id.addUser).performClick();
        await(() -> shows(rotatedList, "Kiran (guest)"));
        // The guest is stored as the first entry of the event's participants array.
        assertEquals("Kiran (guest)", store.find("events", id).optJSONArray("participants").optJSONObject(0).optString("name"));
    }

    /** An event that is no longer on the server opens empty, and its answer button asks nothing. */
    @Test
    public void anEventThatFailedToLoadAsksNoAnswer() throws Exception {
        FeedsV2TestSupport.signIn(app, "Ravi");
        // The id "gone" matches no stored event, so the load fails.
        Intent open = new Intent(app, EventDetailsActivity.class).putExtra("_id", "gone").putExtra("source", "event");
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        // A toast appearing marks that the failed load has been handled.
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        details.statusView.performClick();
        // No popup menu was created by the status click.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    /** Ravi's upcoming event, with the fields given. */
    private static JSONObject event(JSONObject ravi, Object... fields) throws Exception {
        // Every event built here starts one day ahead and has empty answers and attendance
        // objects.
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        JSONObject event = StubServer.json("name", "Offsite", "account", ravi.getString("account"),
                "owner", StubServer.json("_id", ravi.getString("_id"), "firstname", "Ravi"),
                "start_date", stamp.format(new Date(System.currentTimeMillis() + 24 * 3600_000L)), "answers", new JSONObject(), "attendance", new JSONObject());
        // fields are read as key and value pairs, and later pairs overwrite the defaults. For
        // example, "name", "Picnic" replaces "Offsite". An odd count fails on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
        // The inserted document is returned, so callers can read the _id the store assigned.
        return StubServer.store().insert("events", event);
    }

    /**
     * Waits for "Offsite", so it fits only events that keep the default name.
     */
    private EventDetailsActivity open(String id) throws Exception {
        Intent open = new Intent(app, EventDetailsActivity.class).putExtra("_id", id).putExtra("source", "event");
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        await(() -> "Offsite".contentEquals(details.nameView.getText()));
        return details;
    }
}
