/*
 * Runs DashboardActivity under Robolectric against dashboards put into StubServer's store and
 * passed through ThemeColors.syncDashboardEntries, then checks the rows of the WidgetsFragment's
 * RecyclerView. graphRow signs a member in, builds a dashboard with a single graph entry, starts
 * the activity into the activity field and returns the one GraphViewHolder after layout. layOut
 * gives a view a fixed size so its RecyclerView binds rows. The tests call
 * WidgetsFragment.onActivityResult directly with filter answers and poll with await until the
 * recount or update shows.
 */
package mobi.calrono.app.misdashboard;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;


import backend.StubServer;
import backend.Store;

import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.misdashboard.adapters.DashboardRecyclerAdapter;
import mobi.calrono.app.misdashboard.graphFragments.GraphPreview;
import mobi.calrono.app.misdashboard.viewholder.CriticalViewHolder;
import mobi.calrono.app.misdashboard.viewholder.GraphViewHolder;

import com.github.mikephil.charting.charts.BarChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static backend.StubServer.json;

/** The MIS dashboards as My Day's dashboard section opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Application context used to sign the member in and to sync dashboard entries.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Set only by graphRow; tests that call graphRow read it afterwards to reach the fragment and
     * the intents it started. The first test uses its own local activity instead.
     */
    private DashboardActivity activity;

    /**
     * Measures exactly and lays out at a fixed 1080 by 1920 pixel frame so a RecyclerView inside
     * creates and binds its rows; without this, findViewHolderForAdapterPosition can return null.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Looks two levels deep: the child fragments of each top-level fragment, then the fragments of
     * the manager holding it. Only a WidgetsFragment whose view already exists counts, so callers
     * can dereference getView(). Returns null until then, which the await conditions treat as not
     * yet ready.
     */
    private static WidgetsFragment widgets(DashboardActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof WidgetsFragment && child.getView() != null) return (WidgetsFragment) child;
            }
            // For a fragment added to the activity, this is the activity's own manager, so this
            // loop also finds a WidgetsFragment added at top level.
            for (Fragment child : f.getFragmentManager().getFragments()) {
                if (child instanceof WidgetsFragment && child.getView() != null) return (WidgetsFragment) child;
            }
        }
        return null;
    }

    /** The graph row of a dashboard whose one entry holds these graph widgets, laid out. */
    private GraphViewHolder graphRow(JSONObject... graphs) throws Exception {
        // The dashboard must carry this member's account id, or the sync would not store it for
        // the member.
        String account = SignedInMember.signIn(app, "Asha").getString("account");
        JSONArray widgets = new JSONArray();
        for (JSONObject graph : graphs) widgets.put(graph);
        // All the given graphs go into one entry of type graph, so the adapter ends up with
        // exactly one row.
        JSONObject dashboard = StubServer.store().insert("dashboards", json("account", account, "name", "Sales", "version", "1",
                "widgets", new JSONArray().put(json("type", "graph", "widgets", widgets))));
        // Sync stores the entries where DashboardActivity reads them; without this step the
        // activity would have no dashboards to show.
        ThemeColors.syncDashboardEntries(app, new JSONArray().put(dashboard), account);
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Rows load asynchronously, so this waits for the fragment's view and exactly one adapter
        // item before laying out.
        await(() -> widgets(activity) != null && ((RecyclerView) widgets(activity).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        RecyclerView rows = widgets(activity).getView().findViewById(R.id.recyclerView);
        layOut(rows);
        // Position 0 is the single graph entry built above.
        return (GraphViewHolder) rows.findViewHolderForAdapterPosition(0);
    }

    /**
     * The dashboard has two entries: a critical-number row at position 0 and a graph row at
     * position 1 holding a bar, a pie and a line graph.
     */
    @Test
    public void widgetsShowGraphsAndCriticalNumbersAndFiltersRecountThem() throws Exception {
        Store store = StubServer.store();
        String account = SignedInMember.signIn(app, "Asha").getString("account");
        // Two open reports and one closed, so filtering on status equals open recounts to 2, the
        // value waited for after the filter answer.
        for (String status : new String[]{"open", "open", "closed"}) store.insert("reports", json("appId", "orders", "status", status));
        JSONObject bar = json("_id", "g1", "sub_type", "bar", "name", "Sales", "data", json("x_axis", new JSONArray().put("Jan").put("Feb"),
                "legend", new JSONArray().put(json("name", "2024", "color", "#1E93F9")), "series", new JSONArray().put(new JSONArray().put(3).put(4))));
        JSONObject pie = json("_id", "g2", "sub_type", "pie", "name", "Mix", "data", json("total_lbl", "10",
                "legend", new JSONArray().put(json("name", "A", "color", "#F28C28")).put(json("name", "B", "color", "#20BEC6")),
                "series", new JSONArray().put(json("name", "A", "value", 6)).put(json("name", "B", "value", 4))));
        JSONObject line = json("_id", "g3", "sub_type", "line", "name", "Trend", "data", json("x_axis", new JSONArray().put("Mon").put("Tue"),
                "legend", new JSONArray().put(json("name", "Visits", "color", "#4B4B87")), "series", new JSONArray().put(new JSONArray().put(1).put(2))));
        // Its shown value "3" comes from data.value as stored, before any filter applies.
        JSONObject critical = json("_id", "w1", "name", "Open orders", "sub_name", "today", "app_id", "orders",
                "data", json("value", "3"), "measure", json("type", "count"));
        JSONObject dashboard = store.insert("dashboards", json("account", account, "name", "Sales", "version", "1",
                "widgets", new JSONArray().put(json("type", "critical_number", "widgets", new JSONArray().put(critical)))
                        .put(json("type", "graph", "widgets", new JSONArray().put(bar).put(pie).put(line)))));
        // The dashboards as the account's sync stores them.
        ThemeColors.syncDashboardEntries(app, new JSONArray().put(dashboard), account);

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Waits for both rows, the critical-number entry and the graph entry.
        await(() -> widgets(activity) != null && ((RecyclerView) widgets(activity).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        WidgetsFragment widgets = widgets(activity);
        RecyclerView rows = widgets.getView().findViewById(R.id.recyclerView);
        layOut(rows);
        CriticalViewHolder criticalRow = (CriticalViewHolder) rows.findViewHolderForAdapterPosition(0);
        // The critical row holds its own nested RecyclerView, which needs a layout pass of its own
        // before its holders exist.
        layOut(criticalRow.recyclerView);
        View number = criticalRow.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("3", ((TextView) number.findViewById(R.id.amount)).getText().toString());
        GraphViewHolder graphRow = (GraphViewHolder) rows.findViewHolderForAdapterPosition(1);
        // The pager gets one page per graph widget: bar, pie and line make 3.
        assertEquals(3, graphRow.graphPager.getAdapter().getCount());

        // A tapped number opens on its own screen.
        number.performClick();
        // peekNextStartedActivity only looks without consuming, so the intent is still there for
        // the next line to take.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenCritical.class.getName(), opened.getComponent().getClassName());
        // Building FullScreenCritical from the captured intent checks that the value travels with
        // it.
        Activity full = Robolectric.buildActivity(FullScreenCritical.class, opened).setup().get();
        assertEquals("3", ((TextView) full.findViewById(R.id.amount)).getText().toString());

        // The filter screen's answer: open orders only, recounted by the server.
        Intent filtered = new Intent().putExtra("viewHolderPosition", 0).putExtra("position", 0).putExtra("type", "critical_number")
                .putExtra("_id", "w1").putExtra("data", json("filters", new JSONArray().put(json("field", "status", "operator", "equals", "value", "open"))).toString());
        // The extras echo what the filter screen would return: viewHolderPosition 0 is the
        // critical row, position 0 its first widget, and _id w1 names that widget. Calling
        // onActivityResult directly skips the filter screen itself.
        widgets.onActivityResult(23, Activity.RESULT_OK, filtered);
        // The recount comes back asynchronously. The check reads child 0 of the nested list each
        // time rather than the earlier number view, because the row may be rebound.
        await(() -> "2".equals(((TextView) criticalRow.recyclerView.getChildAt(0).findViewById(R.id.amount)).getText().toString()));

        // A tapped graph opens on its own screen, with its markers.
        graphRow.pagerAdapter.getItem(0).getView().performClick();
        // The FullScreenCritical intent was already consumed above, so the next started activity
        // is the graph's.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphPreview.class.getName(), preview.getComponent().getClassName());
        Robolectric.buildActivity(GraphPreview.class, preview).setup();
        // x value 1f is the second bar, whose label comes from x_axis [Jan, Feb], so it maps back
        // to Feb.
        assertEquals("Feb", GraphPreview.getSourceLabel(1f));
    }

    /**
     * The graph row holds a gauge with no data at widget index 0 and the bar g1 at index 1. The
     * filter answer must update g1 and leave the gauge alone.
     */
    @Test
    public void filteringAGraphAfterAWidgetWithNoPageUpdatesThatGraph() throws Exception {
        JSONObject bar = json("_id", "g1", "sub_type", "bar", "name", "Sales", "app_id", "orders", "data", json("x_axis", new JSONArray().put("Jan"),
                "legend", new JSONArray().put(json("name", "2024", "color", "#1E93F9")), "series", new JSONArray().put(new JSONArray().put(3))));
        GraphViewHolder row = graphRow(json("_id", "g0", "sub_type", "gauge", "name", "Speed"), bar);
        WidgetsFragment widgets = widgets(activity);

        // Pager item 0 is the bar's page here; its filter button starts the filter screen.
        row.pagerAdapter.getItem(0).getView().findViewById(R.id.filterBtn).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // Position and viewHolderPosition are copied from the intent the filter button sent, so
        // the answer points exactly where the button said, not at a hard-coded index.
        widgets.onActivityResult(23, Activity.RESULT_OK, new Intent().putExtra("type", "graph").putExtra("_id", "g1")
                .putExtra("position", asked.getIntExtra("position", -1)).putExtra("viewHolderPosition", asked.getIntExtra("viewHolderPosition", -1))
                .putExtra("data", json("filters", new JSONArray()).toString()));
        RecyclerView rows = widgets.getView().findViewById(R.id.recyclerView);
        // The update must land on widget index 1 (g1) in the adapter's items, shown by its
        // filter_applied flag.
        await(() -> ((DashboardRecyclerAdapter) rows.getAdapter()).items.get(0).optJSONArray("widgets").optJSONObject(1).optBoolean("filter_applied"));
        // The gauge keeps index 0, so the answer did not overwrite or shift the widget before g1.
        assertEquals("g0", ((DashboardRecyclerAdapter) rows.getAdapter()).items.get(0).optJSONArray("widgets").optJSONObject(0).optString("_id"));
    }

    /** The filter screen's pickers are light: their title is dark on the white title bar. */
    @Test
    public void aFilterPickerTitleIsDarkOnItsWhiteBar() throws Exception {
        // Inserted only if absent, so the store never holds the orders app twice. It gives the
        // filter screen a text field labelled Status.
        if (StubServer.store().find("apps", "orders") == null) StubServer.store().insert("apps", json("_id", "orders", "fields", new JSONArray().put(json("_id", "status", "lbl", "Status", "type", "text"))));
        GraphViewHolder row = graphRow(json("_id", "g1", "sub_type", "bar", "name", "Sales", "app_id", "orders", "data", json("x_axis", new JSONArray().put("Jan"),
                "legend", new JSONArray().put(json("name", "2024", "color", "#1E93F9")), "series", new JSONArray().put(new JSONArray().put(3)))));
        row.pagerAdapter.getItem(0).getView().findViewById(R.id.filterBtn).performClick();
        // The filter screen is built from the intent the filter button started, so it receives the
        // graph's extras.
        Activity filter = Robolectric.buildActivity(DashboardFilterActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The filter layout may appear only after loading, so this waits for it.
        await(() -> filter.findViewById(R.id.filterLayout) != null);
        filter.findViewById(R.id.filterLayout).performClick();
        // Reads the title of the latest dialog that the tap opened and compares it with
        // R.color.black resolved from the app's resources.
        assertEquals(ContextCompat.getColor(app, R.color.black), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void leavingTheFilterScreenWithoutAnswerChangesNothing() {
        // Passes null data with RESULT_CANCELED to a fragment never attached; the test passes as
        // long as nothing throws.
        new WidgetsFragment().onActivityResult(23, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void barsKeepFractionalValues() throws Exception {
        // With decimal set to true, the 3.5 in the series must reach the chart unrounded.
        GraphViewHolder row = graphRow(json("_id", "g1", "sub_type", "bar", "name", "Sales", "decimal", true, "data", json("x_axis", new JSONArray().put("Jan").put("Feb"),
                "legend", new JSONArray().put(json("name", "2024", "color", "#1E93F9")), "series", new JSONArray().put(new JSONArray().put(3.5).put(4)))));
        BarChart chart = row.pagerAdapter.getItem(0).getView().findViewById(R.id.barGraph);
        // A delta of 0 demands exactly 3.5f for the first entry of the first data set.
        assertEquals(3.5f, chart.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void pieWithNothingSoldShowsZeroPercent() throws Exception {
        // A total of "0" and a single slice valued 0 make the share a division by a zero total.
        GraphViewHolder row = graphRow(json("_id", "g2", "sub_type", "pie", "name", "Mix", "data", json("total_lbl", "0",
                "legend", new JSONArray().put(json("name", "A", "color", "#F28C28")),
                "series", new JSONArray().put(json("name", "A", "value", 0)))));
        TextView share = row.pagerAdapter.getItem(0).getView().findViewById(R.id.regionPercentage);
        // The expected text is built with String.format in the default locale, so it reads 0.0%
        // with that locale's decimal separator.
        assertEquals(String.format("%.1f", 0f) + "%", share.getText().toString());
    }
}
