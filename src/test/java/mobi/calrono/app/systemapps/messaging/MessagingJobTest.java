package mobi.calrono.app.systemapps.messaging;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.time.Instant;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in member opens the message inbox as the More page does, sees a colleague's
 * conversation, opens it and sends a reply, which the server stores and the thread shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void inboxListsConversationAndReplyComesBackInTheThread() throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        String me = store.insert("users", StubServer.json("firstname", "Asha", "lastname", "Rao", "account", account)).getString("_id");
        String ravi = store.insert("users", StubServer.json("firstname", "Ravi", "lastname", "Nair", "account", account)).getString("_id");
        store.insert("tokens", StubServer.json("mtoken", "messaging-token", "user", me, "account", account, "expired", false));
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", "messaging-token", "accountId", account,
                "userid", me, "firstName", "Asha", "lastName", "Rao", "designations", "[]"));
        String conversation = store.insert("conversations", StubServer.json("members", new JSONArray().put(me).put(ravi),
                "account", account, "at", Instant.now().toString())).getString("_id");
        store.insert("messages", StubServer.json("conversation_id", conversation, "account", account, "from", ravi, "to", me,
                "text", "Lunch at one?", "type", "text", "at", Instant.now().toString(), "read", false));

        // The More page opens the inbox with the account as JSON text.
        Intent open = new Intent(app, MessagesInbox.class)
                .putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        MessagesInbox inbox = Robolectric.buildActivity(MessagesInbox.class, open).setup().get();
        await(() -> inbox.findViewById(R.id.inbox_list) != null);
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        await(() -> list.getChildCount() > 0);
        assertTrue(shows(list, "Ravi"));
        assertTrue(shows(list, "Lunch at one?"));

        list.getChildAt(0).performClick();
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(conversation, thread.getStringExtra("conversation_id"));
        DetailedConversation chat = Robolectric.buildActivity(DetailedConversation.class, thread).setup().get();
        RecyclerView messages = chat.findViewById(R.id.conversation_list);
        await(() -> shows(messages, "Lunch at one?"));

        ((EditText) chat.findViewById(R.id.message)).setText("Yes, see you there");
        chat.findViewById(R.id.send_btn).performClick();
        await(() -> store.findBy("messages", "text", "Yes, see you there") != null);
        JSONObject sent = store.findBy("messages", "text", "Yes, see you there");
        assertEquals(me, sent.optString("from"));
        assertEquals(ravi, sent.optString("to"));
        assertEquals(conversation, sent.optString("conversation_id"));

        // Opened again, the thread loads the reply from the server.
        DetailedConversation again = Robolectric.buildActivity(DetailedConversation.class, thread).setup().get();
        RecyclerView reloaded = again.findViewById(R.id.conversation_list);
        await(() -> shows(reloaded, "Yes, see you there") && shows(reloaded, "Lunch at one?"));
    }
}
