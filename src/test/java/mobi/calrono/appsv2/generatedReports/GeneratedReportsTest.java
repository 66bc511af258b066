/*
 * Drives a custom app's MIS reports tab end to end under Robolectric. A report query and one
 * generated CSV are seeded in the stub server's store, linked by the query's _id. The test taps
 * the tab and the query, then builds the files screen from the intent that tap started. The shadow
 * download manager only records requests, so the test fetches the request's URI itself, writes the
 * file under the request's title, marks the request successful and broadcasts completion. A later
 * tap on the file row must then start a view intent for the saved CSV.
 */
package mobi.calrono.appsv2.generatedReports;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Store;
import backend.StubServer;

import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;
import mobi.calrono.appsv2.generatedReports.ui.GeneratedFilesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** An app's MIS reports tab: a report's generated files, one downloaded and opened. */
@RunWith(RobolectricTestRunner.class)
public class GeneratedReportsTest {

    @Test
    public void aReportsGeneratedFileIsDownloadedAndOpened() throws Exception {
        new WorkflowAppTest().organisation();
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        Store store = StubServer.store();
        // The returned _id is stored as the generated report's "query", which ties the file to
        // this query. The app_id matches the appId extra the activity is started with below.
        String query = store.insert("report_queries", new JSONObject().put("account", "acc1").put("app_id", "app1").put("name", "Monthly visits")).getString("_id");
        store.insert("generated_reports", new JSONObject().put("account", "acc1").put("query", query).put("name", "visits-november")
                .put("extension", "csv").put("content", "customer,amount\nMehta Traders,1200\n"));
        Context context = ApplicationProvider.getApplicationContext();
        Activity app = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(context, AppFieldDisplyActivity.class)
                .putExtra("appId", "app1").putExtra("customApp", true).putExtra("app_name", "Site visits")).setup().get();
        await(() -> shows(app.getWindow().getDecorView(), "MIS reports"));
        ((View) find(app.getWindow().getDecorView(), "MIS reports").getParent()).performClick();
        await(() -> shows(app.getWindow().getDecorView(), "Monthly visits"));
        tap(app.getWindow().getDecorView(), "Monthly visits");

        // Robolectric records started activities without launching them, so the files screen is
        // built by hand from the intent the query tap started.
        Activity files = Robolectric.buildActivity(GeneratedFilesActivity.class, next(app)).setup().get();
        View screen = files.getWindow().getDecorView();
        await(() -> shows(screen, "visits-november"));
        tap(screen, "visits-november");

        // The system's download manager fetches the file and says so.
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        // The request is awaited because the tap on the file may only queue it after some delay.
        await(() -> shadow.getRequestCount() == 1);
        long id = 0;
        while (shadow.getRequest(id) == null) id++;
        DownloadManager.Request request = shadow.getRequest(id);
        // The file name comes from the request's title, so the assertions below also check that
        // the title carries the name and extension.
        File saved = new File(context.getExternalFilesDir("CalronoDocs"), shadowOf(request).getTitle().toString());
        saved.getParentFile().mkdirs();
        // The test performs the fetch itself, because the shadow does not download anything.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(saved.toPath(), in.readAllBytes());
        }
        // The status is set before the broadcast, so a query made while handling the broadcast
        // already sees the download as successful.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        // Once the download has finished, a tap opens the file.
        View row = find(screen, "visits-november");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // A copy that is effectively final, because the lambda below cannot capture row, which the
        // loop reassigns.
        View file = row;
        await(() -> {
            // The click is repeated on each poll. The completion broadcast may be handled after
            // the first click, and a click made before then starts nothing.
            file.performClick();
            return shadowOf(files).peekNextStartedActivity() != null;
        });
        Intent open = next(files);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Compares against the content seeded in the store, which shows the request's URI served
        // that generated report's bytes.
        assertEquals("customer,amount\nMehta Traders,1200\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("visits-november.csv", open.getData().getLastPathSegment());
    }
}
