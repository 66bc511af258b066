/*
 * Drives the wall's new-post flow, and the request and upload classes behind it, against the stub
 * server. openLanding builds the landing activity for an account, and wallOf picks the wall
 * fragment out of it; WallListTest uses both. Each test builds its own FeedsTestSupport, acts
 * through views or the upload classes, then polls with await until the store or a view shows the
 * outcome. The after-hook resets that shared state. The two upload-failure tests make the server
 * refuse by marking the member's token expired in the store.
 */
package mobi.calrono.app.newfeeds;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import backend.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.appsv2.NewPostActivity;
import mobi.calrono.appsv2.u4.UploadListener;
import mobi.calrono.appsv2.u4.UploadManager;
import mobi.calrono.appsv2.u4.UploadTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A post written from the wall's header is stored by the server and shows on the landing page's wall tab. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * Application context, used for intents, the content resolver and the cache directory.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Resets the shared feed test state after every test, whether it passed or failed.
     */
    @After
    public void signOut() throws Exception {
        FeedsTestSupport.reset();
    }

    /**
     * Returns the first FeedListFragment the landing activity's fragment manager holds. Throwing
     * AssertionError rather than returning null makes a missing tab fail the test here, not as a
     * later NullPointerException.
     */
    static FeedListFragment wallOf(CalronoLandingFragmentActivity landing) {
        for (Fragment f : landing.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedListFragment) return (FeedListFragment) f;
        }
        throw new AssertionError("no wall tab");
    }

    /**
     * The intent carries the account JSON built for the given account id, the landing-page flag
     * and type "feed". Robolectric's setup() runs create, start and resume, so the returned
     * activity's views are live.
     */
    static CalronoLandingFragmentActivity openLanding(Application app, String account) {
        Intent intent = new Intent(app, CalronoLandingFragmentActivity.class);
        intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        intent.putExtra("calronoLandingPage", true);
        intent.putExtra("type", "feed");
        return Robolectric.buildActivity(CalronoLandingFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void aNewPostIsStoredAndShowsOnTheWall() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        CalronoLandingFragmentActivity landing = openLanding(app, org.account);
        FeedListFragment wall = wallOf(landing);
        // The wall's first row is the "new post" header.
        await(() -> wall.recyclerView.getChildCount() > 0 && wall.recyclerView.getChildAt(0).findViewById(R.id.photos) != null);
        wall.recyclerView.getChildAt(0).findViewById(R.id.content).performClick();
        // Robolectric records started activities without launching them, so the test reads the
        // intent and builds NewPostActivity from it below.
        Intent opened = shadowOf(landing).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), opened.getComponent().getClassName());

        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, opened).setup().get();
        ((EditText) newPost.findViewById(R.id.postText)).setText("Team outing on Friday");
        Toolbar toolbar = newPost.findViewById(R.id.tool_bar);
        // The done item uses a custom action view, so the click goes to its menuItemText child
        // rather than through the menu item.
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        // The post is sent off the main thread, so the store is polled until a post with this text
        // exists. Its owner must then be the signed-in member and its account the organisation's
        // account.
        await(() -> org.store.count("posts", p -> p.optString("text").equals("Team outing on Friday")) > 0);
        JSONObject stored = org.store.list("posts", p -> p.optString("text").equals("Team outing on Friday")).optJSONObject(0);
        assertEquals(org.me.getString("_id"), stored.optJSONObject("owner").optString("_id"));
        assertEquals(org.account, stored.optString("account"));

        // The same text must then appear somewhere in the wall's views.
        await(() -> shows(wall.getView(), "Team outing on Friday"));
        assertTrue(shows(wall.getView(), "Team outing on Friday"));
    }

    /** A Drive document whose stream has no bytes ready at first is still copied and kept on the post. */
    @Test
    public void aDriveDocumentStreamedLateIsKeptOnThePost() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        VoiceFeedbackTest.DriveStandIn.serve("%PDF minutes");
        // Maps the pdf extension to application/pdf so the attached document's type can be
        // resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        CalronoLandingFragmentActivity landing = openLanding(app, org.account);
        FeedListFragment wall = wallOf(landing);
        await(() -> wall.recyclerView.getChildCount() > 0 && wall.recyclerView.getChildAt(0).findViewById(R.id.photos) != null);
        wall.recyclerView.getChildAt(0).findViewById(R.id.content).performClick();
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        // Granted up front so attachFiles goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        newPost.findViewById(R.id.attachFiles).performClick();
        Uri drive = Uri.parse("content://com.google.android.apps.docs.storage/document/acc%3D1%3Bdoc%3D7");
        // As from a provider's pipe, no bytes are ready when the stream is first asked.
        shadowOf(app.getContentResolver()).registerInputStream(drive, new ByteArrayInputStream("%PDF minutes".getBytes("UTF-8")) {
            // available() always reports zero here, so the copy has to keep reading until read()
            // returns -1 for the bytes to arrive.
            @Override public synchronized int available() { return 0; }
        });
        // Answers the picker that attachFiles started with RESULT_OK and the content URI as its
        // data.
        shadowOf(newPost).receiveResult(shadowOf(newPost).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(drive));
        ViewGroup docs = newPost.findViewById(R.id.docsHolder);
        View progress = docs.getChildAt(0).findViewById(R.id.download_progress_bar);
        // The first document row's progress bar going GONE marks the copy as finished; the row
        // must then show the file name "minutes.pdf".
        await(() -> progress.getVisibility() == View.GONE);
        assertTrue(shows(docs, "minutes.pdf"));
    }

    /** A request that the server refuses with an error status hands that status and the server's error to its callback. */
    @Test
    public void aRefusedRequestHandsOnItsStatusAndError() throws Exception {
        // Only the setup that the constructor performs is needed; the instance is not kept.
        new FeedsTestSupport(app);
        // answer[0] receives the response body and answer[1] the status code as text. The array is
        // a holder the lambda can write to, and answer[1] stays null until the callback runs,
        // which await polls for.
        String[] answer = new String[2];
        new HttpRequestTask(app, (result, code) -> { answer[0] = result; answer[1] = "" + code; }, 1)
                .execute(StubServer.json("url", AppConstants.baseUrl + "feeds/no-such-page/"));
        await(() -> answer[1] != null);
        assertEquals("404", answer[1]);
        // The error body is JSON whose "error" field must begin with "no route".
        assertTrue(new JSONObject(answer[0]).getString("error").startsWith("no route"));
    }

    /** A channel chosen as the post's target and cleared again with the close button is not sent with the post. */
    @Test
    public void aClearedChannelIsNotSentWithThePost() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        CalronoLandingFragmentActivity landing = openLanding(app, org.account);
        FeedListFragment wall = wallOf(landing);
        await(() -> wall.recyclerView.getChildCount() > 0 && wall.recyclerView.getChildAt(0).findViewById(R.id.photos) != null);
        wall.recyclerView.getChildAt(0).findViewById(R.id.content).performClick();
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, shadowOf(landing).getNextStartedActivity()).setup().get();
        // The first close click starts an activity for result. The test answers it with result
        // code 1 and a channel with id "ch7".
        newPost.findViewById(R.id.ivClose).performClick();
        shadowOf(newPost).receiveResult(shadowOf(newPost).getNextStartedActivityForResult().intent, 1,
                new Intent().putExtra("activity", "channel").putExtra("_id", "ch7").putExtra("data", "{}"));
        // The second close click clears the channel that was just chosen.
        newPost.findViewById(R.id.ivClose).performClick();
        ((EditText) newPost.findViewById(R.id.postText)).setText("Canteen closed today");
        Toolbar toolbar = newPost.findViewById(R.id.tool_bar);
        toolbar.getMenu().findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText).performClick();
        await(() -> org.store.count("posts", p -> p.optString("text").equals("Canteen closed today")) > 0);
        // optString returns "" both for a missing key and for an empty value, so this passes
        // whether channelId is left out or sent empty.
        assertEquals("", org.store.list("posts", p -> p.optString("text").equals("Canteen closed today")).optJSONObject(0).optString("channelId"));
    }

    /** A video upload that the server refuses to start (the session has expired) is reported failed to its row. */
    @Test
    public void aVideoUploadTheServerRefusesIsReportedFailed() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // Marks the signed-in member's token as expired, so the server refuses the upload's first
        // request.
        org.store.update("tokens", org.store.findBy("tokens", "user", org.me.getString("_id")).getString("_id"), StubServer.json("expired", true));
        boolean[] failed = {false};
        UploadTask task = new UploadTask("feeds");
        task.setListener(new UploadListener() {
            public void onUploadTaskReady(UploadTask ready) {}
            public void onResponseReceived(JSONObject response) {}
            public void onProgressUpdated(int percent) {}
            public void onUploadFailed() { failed[0] = true; }
        });
        // The task is registered under "clip-1" before begin is called with that same key, which
        // ties the started upload to this task and its listener.
        UploadManager.register("clip-1", task);
        UploadManager.begin(app, "file:///sdcard/clip.mp4", "clip-1");
        // The test passes once onUploadFailed has set the flag.
        await(() -> failed[0]);
    }
    /** A video that reached storage, whose post the server then refuses (the session expired meanwhile), is reported failed to its row. */
    @Test
    public void aVideoPostTheServerRefusesAfterTheUploadIsReportedFailed() throws Exception {
        FeedsTestSupport org = new FeedsTestSupport(app);
        // A small file in the cache directory, so the FileProvider URI below points at real
        // content.
        File clip = new File(app.getCacheDir(), "walk.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        boolean[] failed = {false};
        UploadTask task = new UploadTask("feeds");
        // The task starts with its post data (text, type and one video whose fileUuid matches the
        // key "clip-2"), a storage response and a thumbnail already set.
        task.setUploadData(StubServer.json("text", "Site walk", "type", "post",
                "videos", new JSONArray().put(StubServer.json("filename", "walk.mp4", "fileUuid", "clip-2"))));
        task.setResponse(StubServer.json("filename", "walk.mp4"));
        task.setThumbnail(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        task.setListener(new UploadListener() {
            public void onUploadTaskReady(UploadTask ready) {
                // The token is expired only when the task reports ready, so the storage step goes
                // through and only the later post request is refused.
                org.store.update("tokens", org.store.findBy("tokens", "user", org.me.optString("_id")).optString("_id"), StubServer.json("expired", true));
            }
            public void onResponseReceived(JSONObject response) {}
            public void onProgressUpdated(int percent) {}
            public void onUploadFailed() { failed[0] = true; }
        });
        UploadManager.register("clip-2", task);
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        UploadManager.begin(app, FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", clip).toString(), "clip-2");
        await(() -> failed[0]);
        // Besides the failure report, no post with the text "Site walk" may reach the store.
        assertEquals(0, org.store.count("posts", p -> p.optString("text").equals("Site walk")));
    }
}
