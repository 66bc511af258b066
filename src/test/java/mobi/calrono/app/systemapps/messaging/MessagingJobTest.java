package mobi.calrono.app.systemapps.messaging;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Base64;

import com.squareup.picasso.PicassoProvider;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.NetworkChangeReceiver;
import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages between colleagues, against the stand-in server: the inbox and a conversation, a
 * gallery picture and a drawing sent into it, the offline queue sent on reconnect, and a first
 * message to a colleague chosen from the user list.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final Store store = StubServer.store();
    private String account, me, ravi, conversation;

    @Before
    public void colleaguesWithAConversation() throws Exception {
        JSONObject asha = SignedInMember.signIn(app, "Asha");
        account = asha.getString("account");
        me = asha.getString("_id");
        // Ravi is inserted only on the server; the app sees him through the conversation and the
        // user list.
        ravi = store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Nair", "account", account)).getString("_id");
        // Picasso's provider from the manifest, which Robolectric does not start.
        Robolectric.setupContentProvider(PicassoProvider.class, "mobi.calrono.app.com.squareup.picasso");
        // The conversation and its message are stamped with the current instant as ISO-8601 text.
        conversation = store.insert("conversations", StubServer.json("members", new JSONArray().put(me).put(ravi),
                "account", account, "at", Instant.now().toString())).getString("_id");
        // An unread text from Ravi to Asha gives the inbox and the thread a line to look for.
        store.insert("messages", StubServer.json("conversation_id", conversation, "account", account, "from", ravi, "to", me,
                "text", "Lunch at one?", "type", "text", "at", Instant.now().toString(), "read", false));
    }

    /** The message inbox, as the More page opens it with the account as JSON text. */
    private MessagesInbox openInbox() {
        Intent open = new Intent(app, MessagesInbox.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        return Robolectric.buildActivity(MessagesInbox.class, open).setup().get();
    }

    /** The conversation with Ravi, as a tap on it in the inbox opens it. */
    private DetailedConversation openConversation() throws Exception {
        // The extras name the conversation and Ravi as the other party, with entry_point_inbox
        // saying the thread was opened from the inbox.
        Intent open = new Intent(app, DetailedConversation.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString())
                .putExtra("user", StubServer.json("_id", ravi, "name", "Ravi Nair").toString())
                .putExtra("conversation_id", conversation).putExtra("conversation_page_entry_point", "entry_point_inbox");
        DetailedConversation chat = Robolectric.buildActivity(DetailedConversation.class, open).setup().get();
        // Returning only after Ravi's message shows means the thread has loaded before a test acts
        // on it.
        await(() -> shows(chat.findViewById(R.id.conversation_list), "Lunch at one?"));
        return chat;
    }

    /** The picture message that reached the conversation on the server, with its file. */
    private JSONObject sentPicture() throws Exception {
        // Waits for any image message in this conversation, then takes the first such record.
        await(() -> store.count("messages", m -> m.optString("conversation_id").equals(conversation)
                && m.optString("type").equals("image")) > 0);
        JSONObject sent = store.list("messages", m -> m.optString("type").equals("image")
                && m.optString("conversation_id").equals(conversation)).getJSONObject(0);
        assertEquals(me, sent.optString("from"));
        // The picture's URL ends in the id of its record in message_files. That record holds the
        // file as Base64 text, which must decode to at least one byte.
        String url = sent.getJSONArray("images").getString(0);
        JSONObject file = store.find("message_files", url.substring(url.lastIndexOf('/') + 1));
        assertTrue(Base64.getDecoder().decode(file.getString("data")).length > 0);
        return sent;
    }

    @Test
    public void inboxListsConversationAndReplyComesBackInTheThread() throws Exception {
        MessagesInbox inbox = openInbox();
        await(() -> inbox.findViewById(R.id.inbox_list) != null);
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        await(() -> list.getChildCount() > 0);
        assertTrue(shows(list, "Ravi"));
        assertTrue(shows(list, "Lunch at one?"));

        // Clicking the first row starts the thread activity; the test builds the activity itself
        // from the started intent, since Robolectric does not launch it.
        list.getChildAt(0).performClick();
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(conversation, thread.getStringExtra("conversation_id"));
        DetailedConversation chat = Robolectric.buildActivity(DetailedConversation.class, thread).setup().get();
        RecyclerView messages = chat.findViewById(R.id.conversation_list);
        await(() -> shows(messages, "Lunch at one?"));

        ((EditText) chat.findViewById(R.id.message)).setText("Yes, see you there");
        chat.findViewById(R.id.send_btn).performClick();
        // The lookup by text finds the reply once the send reaches the server; its from, to and
        // conversation are then checked.
        await(() -> store.findBy("messages", "text", "Yes, see you there") != null);
        JSONObject sent = store.findBy("messages", "text", "Yes, see you there");
        assertEquals(me, sent.optString("from"));
        assertEquals(ravi, sent.optString("to"));
        assertEquals(conversation, sent.optString("conversation_id"));

        // Opened again, the thread loads the reply from the server.
        DetailedConversation again = Robolectric.buildActivity(DetailedConversation.class, thread).setup().get();
        RecyclerView reloaded = again.findViewById(R.id.conversation_list);
        // A second instance built from the same intent must show both messages, so the reply came
        // back from the server and is not held only in the first screen's list.
        await(() -> shows(reloaded, "Yes, see you there") && shows(reloaded, "Lunch at one?"));
    }

    @Test
    public void messagesLeftPendingAreSentOnReconnect() throws Exception {
        // What the conversation screen keeps before its send goes out, as a lost connection leaves it.
        JSONObject pending = StubServer.json("user_id", me, "conversation_id", conversation, "messages",
                new JSONArray().put(StubServer.json("text", "Sent from the lift", "temp_id", "1700000000000")));
        AppDatabase db = AppDatabase.getInstance(app);
        // The queued record names the sender and the conversation but no recipient.
        db.insertPendingConversation(pending, account);
        // Exactly one message is pending before the reconnect.
        assertEquals(1, db.getPendingConversationMessages().length());

        // The receiver is called directly with a connectivity intent, as the system would deliver
        // it on reconnect.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> store.findBy("messages", "text", "Sent from the lift") != null);
        // The server record is addressed to Ravi, the other member of the queued conversation.
        assertEquals(ravi, store.findBy("messages", "text", "Sent from the lift").optString("to"));
        // The local queue drains once the send has gone out.
        await(() -> db.getPendingConversationMessages().length() == 0);
    }

    @Test
    public void firstMessageToAColleagueChosenFromTheList() throws Exception {
        // Meera has no conversation with Asha, so the first message must start a new one.
        String meera = store.insert("users", StubServer.json("firstname", "Meera", "lastname", "Iyer", "account", account)).getString("_id");
        // The landing page's Messages tab, whose + button starts a new chat.
        CalronoLandingFragmentActivity landing = Robolectric.buildActivity(CalronoLandingFragmentActivity.class, new Intent(app, CalronoLandingFragmentActivity.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString()).putExtra("calronoLandingPage", true)).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Tab index 3 is the Messages tab; the inbox fragment is found among the landing page's
        // fragments, and its + button is read from that fragment's view.
        View fab = landing.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MessageInboxFragment)
                .findFirst().get().requireView().findViewById(R.id.fab_btn);
        // The button is clicked only once it is visible.
        await(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        SelectUserToMessage select = Robolectric.buildActivity(SelectUserToMessage.class, next(landing)).setup().get();
        View users = select.findViewById(R.id.user_list);
        await(() -> shows(users, "Meera Iyer"));
        // Tapping Meera's row leads to the conversation screen, which is built from the activity
        // the selection starts.
        tap(users, "Meera Iyer");

        DetailedConversation chat = Robolectric.buildActivity(DetailedConversation.class, next(select)).setup().get();
        ((EditText) chat.findViewById(R.id.message)).setText("Welcome aboard");
        chat.findViewById(R.id.send_btn).performClick();
        await(() -> store.findBy("messages", "text", "Welcome aboard") != null);
        JSONObject sent = store.findBy("messages", "text", "Welcome aboard");
        assertEquals(meera, sent.optString("to"));
        assertEquals(me, sent.optString("from"));
        // The message went into a new conversation, not the one with Ravi.
        assertTrue(!sent.optString("conversation_id").equals(conversation));
    }

    @Test
    public void galleryPictureWithCaptionIsSent() throws Exception {
        // A 40 by 30 solid blue PNG in the app's cache directory is the picture the gallery
        // returns.
        File picture = new File(app.getCacheDir(), "site.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage write permission is granted before the conversation opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailedConversation chat = openConversation();

        chat.findViewById(R.id.galleryImagePick).performClick();
        // The gallery pick starts an activity for a result, and that result is delivered by hand
        // with the file's URI.
        Intent picker = next(chat);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picked image then opens the caption preview, built from the intent the chat started.
        Intent preview = next(chat);
        MsgImageActivity captioned = Robolectric.buildActivity(MsgImageActivity.class, preview).setup().get();
        ((EditText) captioned.findViewById(R.id.captionText)).setText("Site photo");
        captioned.findViewById(R.id.sendBtn).performClick();
        // The preview's own result code and intent are handed back to the chat, which then sends
        // the picture.
        shadowOf(chat).receiveResult(preview, shadowOf(captioned).getResultCode(), shadowOf(captioned).getResultIntent());

        // The caption travels as the picture message's text.
        assertEquals("Site photo", sentPicture().optString("text"));
    }

    @Test
    public void drawingIsSentAsAPicture() throws Exception {
        DetailedConversation chat = openConversation();
        // After the draw pad opens, a down, a move and an up from (10,10) to (60,40) make one
        // stroke, so the drawing is not empty when sent.
        chat.findViewById(R.id.freeDrawPick).performClick();
        View pad = chat.findViewById(R.id.freedraw);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        chat.findViewById(R.id.send_btn).performClick();

        // Passing sentPicture is the whole check: the drawing arrived as an image message with a
        // stored file.
        sentPicture();
    }

    @Test
    public void penSizeTakesTheChosenColour() throws Exception {
        DetailedConversation chat = openConversation();
        chat.findViewById(R.id.freeDrawPick).performClick();
        ImageView thin = chat.findViewById(R.id.thin);
        // Tapping the thin pen tints its icon with the orange pen colour in SRC_ATOP mode.
        thin.performClick();
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(app, R.color.freedraw_orange), PorterDuff.Mode.SRC_ATOP),
                thin.getColorFilter());
    }

    /** Opened again without a network, the thread shows the messages it cached when last open. */
    @Test
    public void offlineTheThreadShowsItsCachedMessages() throws Exception {
        openConversation();
        // Waits until the first open has cached the thread locally before the network goes.
        await(() -> AppDatabase.getInstance(app).getCachedConversation(conversation).size() > 0);
        // A null active network makes the phone look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The second open passes only if Ravi's message shows, since openConversation waits for
        // it; with no network, the message can come only from the cache.
        openConversation();
    }
}
