/*
 * Exercises mail linked to customers against the stub store. Each test starts from a signed-in
 * member whose cached details carry a connected mailbox, plus one stored thread holding an unread
 * received message with a PDF attachment. Screens are driven in order: the customer Email tab or a
 * notification intent opens EmailListActivity, and its reply or forward actions start
 * NewMailActivity. Outcomes are read back from the mail_threads collection, where the tests expect
 * sent messages to be appended to thread_messages.
 */
package mobi.calrono.app.email;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.newfeeds.VoiceFeedbackTest;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.CustomerEmailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Mail linked to a customer record: the customer's Email tab lists its threads, a thread opens
 * and its unread messages turn read on the server, a reply and a forward written from the thread
 * join it, and a new mail to a customer's address starts the customer's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailJobTest {

    /**
     * Robolectric's application context, used for resources, the cache and building intents.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Handle on the stub server's data, read and written directly by the tests.
     */
    private final Store store = StubServer.store();
    /**
     * Account id from the sign-in in setup; cache keys and thread ids are built from it.
     */
    private String account;
    /**
     * The stored thread as it was inserted; its _id locates it in mail_threads.
     */
    private JSONObject thread;

    @Before
    public void mailboxWithACustomerThread() throws Exception {
        // Signs in a member named Asha and keeps the account id for the rest of the setup.
        account = SignedInMember.signIn(app, "Asha").getString("account");
        // The mailbox that the user connected, as the sign-in keeps it.
        CacheStore.put(app, "userDetails_" + account, CacheStore.getJsonObject(app, "userDetails_" + account).put(
                "email_integrations", new JSONArray().put(StubServer.json("provider", "google",
                        "user_authenticated_mail_ids", new JSONArray().put("asha@acme.test")))));
        // Dates are written with this pattern in UTC, so the received message reads as sent now
        // whatever the machine's zone.
        SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The received message is unread, and its id m1 also appears in the thread's unread list.
        // Its attachment URL points at the stub's integrations path.
        JSONObject received = StubServer.json("message_id", "m1", "message-id", "<m1@mehta.test>", "from", "buyer@mehta.test",
                "to", new JSONArray().put("asha@acme.test"), "date", stamp.format(new Date()),
                "html_body", "Please send the quote", "text_body", "Please send the quote", "snippet", "Please send the quote",
                "sender", StubServer.json("name", "Mehta Traders"), "unread_message", true, "attachments", new JSONArray().put(
                        StubServer.json("file_url", System.getProperty("calrono.baseUrl") + "integrations/google/device/files/f1",
                                "mime_type", "application/pdf", "filename", "chairs.pdf", "file_extension", "pdf", "file_size", 1200)));
        // The thread ties the mail to customer record r1 in app2, and its thread_id is "t-" plus
        // the account, which the notification intents below use.
        thread = store.insert("mail_threads", StubServer.json("Subject", "Quote for 40 chairs", "thread_id", "t-" + account,
                "report_id", "r1", "app_id", "app2", "app_code", "customers", "account_id", account,
                "thread_emails", new JSONArray().put("buyer@mehta.test").put("asha@acme.test"),
                "unread_message_ids", new JSONArray().put("m1"), "has_attachment", false, "receiver_open_mail_count", 0,
                "thread_messages", new JSONArray().put(received)));
    }

    @Test
    public void customerTabListsTheThreadWhichOpensAndTurnsRead() throws Exception {
        // The customer page's Email tab, with the arguments CustomerDetailFragment gives it.
        Bundle arguments = new Bundle();
        // These are the keys CustomerDetailFragment passes. _id matches the thread's report_id,
        // and app_ids is a JSON array held as a string.
        arguments.putString("accountId", account);
        arguments.putString("app_code", "customers");
        arguments.putString("_id", "r1");
        arguments.putString("app_ids", new JSONArray().put("app2").toString());
        arguments.putString("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        CustomerEmailFragment tab = new CustomerEmailFragment();
        tab.setArguments(arguments);
        FragmentActivity customer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView is available to the awaits
        // that follow.
        customer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        await(() -> shows(tab.getView(), "Quote for 40 chairs"));
        // Tapping the subject starts the next activity, which must be the thread screen.
        tap(tab.getView(), "Quote for 40 chairs");
        Intent open = next(customer);
        assertEquals(EmailListActivity.class.getName(), open.getComponent().getClassName());

        EmailListActivity mail = Robolectric.buildActivity(EmailListActivity.class, open).setup().get();
        await(() -> shows(mail.findViewById(R.id.recyclerView), "Please send the quote"));
        // Opening the thread clears m1 from the server's unread list; this is polled because the
        // update is asynchronous.
        await(() -> store.find("mail_threads", thread.optString("_id")).optJSONArray("unread_message_ids").length() == 0);
    }

    @Test
    public void replyAndForwardFromTheThreadJoinIt() throws Exception {
        // A new-mail notification opens the thread.
        Intent notified = new Intent(app, EmailListActivity.class).putExtra("notification", true)
                .putExtra("notification_data", StubServer.json("thread_id", "t-" + account, "message_id", "m1").toString());
        EmailListActivity mail = Robolectric.buildActivity(EmailListActivity.class, notified).setup().get();
        await(() -> shows(mail.findViewById(R.id.recyclerView), "Please send the quote"));

        // Taps the reply action on the message row, found by its label text.
        tap(mail.findViewById(R.id.recyclerView), getString(R.string.reply));
        Intent reply = next(mail);
        NewMailActivity compose = Robolectric.buildActivity(NewMailActivity.class, reply).setup().get();
        // Reply fills the recipient with the original sender and prefixes the subject with "Re: ".
        assertEquals("buyer@mehta.test", ((EditText) compose.findViewById(R.id.to)).getText().toString());
        assertEquals("Re: Quote for 40 chairs", ((EditText) compose.findViewById(R.id.subject)).getText().toString());
        ((EditText) compose.findViewById(R.id.body)).setText("Quote attached below");
        // Sending goes through the options menu; the activity then finishes with result code
        // RESULT_OK.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        await(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

        // The reply follows the received message. It is sent from the connected mailbox to the
        // sender, with the typed text first and the original quoted below.
        JSONArray messages = store.find("mail_threads", thread.optString("_id")).getJSONArray("thread_messages");
        assertEquals(2, messages.length());
        JSONObject sent = messages.getJSONObject(1);
        assertEquals("asha@acme.test", sent.getString("from"));
        assertEquals("buyer@mehta.test", sent.getJSONArray("to").getString(0));
        assertTrue(sent.getString("html_body"), sent.getString("html_body").startsWith("Quote attached below"));
        assertTrue(sent.getString("html_body"), sent.getString("html_body").contains("Please send the quote"));

        // The received message forwarded to a colleague, with its attachment.
        tap(mail.findViewById(R.id.recyclerView), getString(R.string.forward));
        NewMailActivity forward = Robolectric.buildActivity(NewMailActivity.class, next(mail)).setup().get();
        assertEquals("Fw: Quote for 40 chairs", ((EditText) forward.findViewById(R.id.subject)).getText().toString());
        ((EditText) forward.findViewById(R.id.to)).setText("owner@acme.test");
        shadowOf(forward).clickMenuItem(R.id.action_send);
        await(forward::isFinishing);
        // Index 2 comes after the received message and the reply.
        JSONObject forwarded = store.find("mail_threads", thread.optString("_id")).getJSONArray("thread_messages").getJSONObject(2);
        assertEquals("owner@acme.test", forwarded.getJSONArray("to").getString(0));
        assertTrue(forwarded.getString("html_body"), forwarded.getString("html_body").contains("Forwarded message"));
        assertTrue(forwarded.getString("html_body"), forwarded.getString("html_body").contains("Please send the quote"));
        // The forward carries the original chairs.pdf attachment.
        assertEquals("chairs.pdf", forwarded.getJSONArray("attachments").getJSONObject(0).getString("filename"));
    }

    @Test
    public void forwardOfAPlainTextMessageCarriesItsText() throws Exception {
        // The received message came as plain text only.
        JSONArray messages = store.find("mail_threads", thread.optString("_id")).getJSONArray("thread_messages");
        // Removing html_body leaves only text_body, and writing the array back makes the stub
        // serve a plain-text message.
        messages.getJSONObject(0).remove("html_body");
        store.update("mail_threads", thread.optString("_id"), StubServer.json("thread_messages", messages));
        Intent notified = new Intent(app, EmailListActivity.class).putExtra("notification", true)
                .putExtra("notification_data", StubServer.json("thread_id", "t-" + account, "message_id", "m1").toString());
        EmailListActivity mail = Robolectric.buildActivity(EmailListActivity.class, notified).setup().get();
        await(() -> shows(mail.findViewById(R.id.recyclerView), "Please send the quote"));

        tap(mail.findViewById(R.id.recyclerView), getString(R.string.forward));
        NewMailActivity forward = Robolectric.buildActivity(NewMailActivity.class, next(mail)).setup().get();
        ((EditText) forward.findViewById(R.id.to)).setText("owner@acme.test");
        shadowOf(forward).clickMenuItem(R.id.action_send);
        await(forward::isFinishing);
        // Index 1, because this test sends only the forward.
        JSONObject forwarded = store.find("mail_threads", thread.optString("_id")).getJSONArray("thread_messages").getJSONObject(1);
        // The forwarded body still quotes the original words, which can only come from text_body
        // here.
        assertTrue(forwarded.getString("html_body"), forwarded.getString("html_body").contains("Please send the quote"));
    }

    @Test
    public void newMailToTheCustomerStartsItsThread() throws Exception {
        // The envelope beside a customer's address, with the mailbox connected.
        FragmentActivity customer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Opens compose directly with the cached mailbox integration. r2 is the customer record,
        // and the address array becomes the recipient.
        ActivityLauncher.openNewMailNoAuth(customer, "customers", "app2", null, "r2", new JSONArray().put("accounts@patel.test"),
                CalronoHelper.getEmailIntegrations(app, account).getJSONObject(0), CalronoHelper.buildAccountJson(app, account));
        NewMailActivity compose = Robolectric.buildActivity(NewMailActivity.class, next(customer)).setup().get();
        ((EditText) compose.findViewById(R.id.subject)).setText("Your order");
        ((EditText) compose.findViewById(R.id.body)).setText("It ships on Monday");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        await(compose::isFinishing);

        // The first mail to this customer creates a thread keyed to record r2 in app2.
        JSONObject started = store.findBy("mail_threads", "Subject", "Your order");
        assertEquals("r2", started.getString("report_id"));
        assertEquals("app2", started.getString("app_id"));
        JSONObject sent = started.getJSONArray("thread_messages").getJSONObject(0);
        assertEquals("accounts@patel.test", sent.getJSONArray("to").getString(0));
        // A new mail carries its body exactly, with no quoted text.
        assertEquals("It ships on Monday", sent.getString("html_body"));
    }

    /** A file attached from another app is read when the mail goes out, not on the main thread. */
    @Test
    public void anAttachedFileIsReadOffTheMainThread() throws Exception {
        VoiceFeedbackTest.DriveStandIn.serve("%PDF minutes");
        FragmentActivity customer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityLauncher.openNewMailNoAuth(customer, "customers", "app2", null, "r2", new JSONArray().put("accounts@patel.test"),
                CalronoHelper.getEmailIntegrations(app, account).getJSONObject(0), CalronoHelper.buildAccountJson(app, account));
        NewMailActivity compose = Robolectric.buildActivity(NewMailActivity.class, next(customer)).setup().get();
        ((EditText) compose.findViewById(R.id.subject)).setText("Minutes");
        // The attach action starts a picker; its result is delivered by hand with a Drive content
        // URI.
        shadowOf(compose).clickMenuItem(R.id.action_attach);
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.google.android.apps.docs.storage/document/7")));
        shadowOf(compose).clickMenuItem(R.id.action_send);
        await(compose::isFinishing);

        JSONObject sent = store.findBy("mail_threads", "Subject", "Minutes").getJSONArray("thread_messages").getJSONObject(0);
        assertEquals("minutes.pdf", sent.getJSONArray("attachments").getJSONObject(0).getString("filename"));
        assertEquals(12, sent.getJSONArray("attachments").getJSONObject(0).getInt("file_size"));
        assertTrue(VoiceFeedbackTest.DriveStandIn.asked.isEmpty());
    }

    @Test
    public void aMailboxNotYetConnectedOpensItsSessionPageWithTheWholeToken() throws Exception {
        // The envelope beside a customer's address before the mailbox is connected: the session page
        // gets "account#user" in Base64 as its token parameter, which the server decodes as it is.
        FragmentActivity customer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Builds the session URL from user id u1 and the account; the token query parameter is the
        // Base64 of "account#u1".
        ActivityLauncher.openTokenUrl(customer, "u1", account, "integrations/google/session/");
        String token = next(customer).getData().getQueryParameter("token");
        // Decoding must give the whole "account#u1" string, separator included.
        assertEquals(account + "#u1", new String(java.util.Base64.getDecoder().decode(token), "UTF-8"));
    }

    @Test
    public void replyWithTwoFilesAndTwoLinesShowsThemInTheThread() throws Exception {
        // The date is copied from the setup message, so it uses the same UTC format.
        JSONObject asked = StubServer.json("message_id", "m-crates", "message-id", "<m-crates@mehta.test>", "from", "buyer@mehta.test",
                "to", new JSONArray().put("asha@acme.test"), "date", thread.getJSONArray("thread_messages").getJSONObject(0).getString("date"),
                "html_body", "Which dates are free?", "text_body", "Which dates are free?", "snippet", "Which dates are free?",
                "sender", StubServer.json("name", "Mehta Traders"), "unread_message", false, "attachments", new JSONArray());
        // A second thread on record r1 with nothing unread.
        store.insert("mail_threads", StubServer.json("Subject", "Crates booking", "thread_id", "t-crates-" + account,
                "report_id", "r1", "app_id", "app2", "app_code", "customers", "account_id", account,
                "thread_emails", new JSONArray().put("buyer@mehta.test").put("asha@acme.test"), "unread_message_ids", new JSONArray(),
                "has_attachment", false, "receiver_open_mail_count", 0, "thread_messages", new JSONArray().put(asked)));
        Intent notified = new Intent(app, EmailListActivity.class).putExtra("notification", true)
                .putExtra("notification_data", StubServer.json("thread_id", "t-crates-" + account, "message_id", "m-crates").toString());
        EmailListActivity mail = Robolectric.buildActivity(EmailListActivity.class, notified).setup().get();
        await(() -> shows(mail.findViewById(R.id.recyclerView), "Which dates are free?"));

        tap(mail.findViewById(R.id.recyclerView), getString(R.string.reply));
        Intent reply = next(mail);
        NewMailActivity compose = Robolectric.buildActivity(NewMailActivity.class, reply).setup().get();
        ((EditText) compose.findViewById(R.id.body)).setText("Booked for 6 Jan.\nOne more on 9 Jan.");
        // Creates the FileProvider from its manifest entry so that getUriForFile below can resolve
        // the authority.
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", 0));
        // Each file is written to the cache directory and returned as the picker's result, giving
        // two attachments.
        for (String name : new String[]{"booking-form.pdf", "crates.csv"}) {
            java.io.File file = new java.io.File(app.getCacheDir(), name);
            java.nio.file.Files.write(file.toPath(), ("contents of " + name).getBytes());
            shadowOf(compose).clickMenuItem(R.id.action_attach);
            shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", file)));
        }
        shadowOf(compose).clickMenuItem(R.id.action_send);
        await(compose::isFinishing);

        // The thread shows the sent reply open, with its files.
        shadowOf(mail).receiveResult(reply, shadowOf(compose).getResultCode(), null);
        await(() -> shows(mail.findViewById(R.id.recyclerView), "crates.csv"));
        assertTrue(shows(mail.findViewById(R.id.recyclerView), "booking-form.pdf"));
        assertTrue(shows(mail.findViewById(R.id.recyclerView), "Booked for 6 Jan.\nOne more on 9 Jan."));
    }

    @Test
    public void searchListsTheMatchingThreads() throws Exception {
        // Two threads on record r-search, whose subjects are told apart by the search below.
        for (String subject : new String[]{"Pallets for March", "Invoice 22"}) {
            JSONObject message = StubServer.json("message_id", "m-" + subject, "from", "buyer@mehta.test",
                    "to", new JSONArray().put("asha@acme.test"), "date", thread.getJSONArray("thread_messages").getJSONObject(0).getString("date"),
                    "html_body", "About " + subject, "text_body", "About " + subject, "snippet", "About " + subject,
                    "sender", StubServer.json("name", "Mehta Traders"), "attachments", new JSONArray());
            store.insert("mail_threads", StubServer.json("Subject", subject, "thread_id", "t-" + subject + account,
                    "report_id", "r-search", "app_id", "app2", "app_code", "customers", "account_id", account,
                    "thread_emails", new JSONArray().put("buyer@mehta.test"), "unread_message_ids", new JSONArray(),
                    "thread_messages", new JSONArray().put(message)));
        }
        Bundle arguments = new Bundle();
        arguments.putString("accountId", account);
        arguments.putString("app_code", "customers");
        arguments.putString("_id", "r-search");
        arguments.putString("app_ids", new JSONArray().put("app2").toString());
        arguments.putString("accountDetailsDto", CalronoHelper.buildAccountJson(app, account).toString());
        CustomerEmailFragment tab = new CustomerEmailFragment();
        tab.setArguments(arguments);
        FragmentActivity customer = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        customer.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // Waiting for Invoice 22 makes sure both threads are listed before the search runs.
        await(() -> shows(tab.getView(), "Invoice 22"));

        // What the customer page's search box passes on as the user types.
        tab.setSearchQuery("pallets");
        await(() -> shows(tab.getView(), "Pallets for March") && !shows(tab.getView(), "Invoice 22"));
    }

    /**
     * Resolves a string resource through the application context.
     */
    private String getString(int id) {
        return app.getString(id);
    }
}
