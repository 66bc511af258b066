/*
 * Shows one email thread as a list of messages and launches replies and forwards. onCreate wires
 * the views and toolbar, reads the intent extras, then handleIntent loads the thread in one of
 * three ways. A notification launch fetches it from the server, stores it through EmailStore and
 * rereads it from the local database. Otherwise it is taken from thread JSON passed in the intent,
 * or read from the database by thread id. bindThread expands one message, sends the unread ids to
 * the server to mark them read, reverses the messages and hands them to the MessageAdapter. Row
 * actions come back through an ItemChangeListener whose three callbacks mean expand, reply and
 * forward.
 */
package mobi.calrono.app.email;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.myday.ItemChangeListener;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailListActivity extends BaseActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    CachedTheme actionBarHelper;
    EmailThread currentThread;
    /**
     * After selectAndMarkRead this holds the 1-based stored position of the message matching
     * messageId, or the message count if none matched. It stays 0 when no Message-ID was given or
     * the thread has no messages.
     */
    int messagePosition=0;
    LinearLayoutManager layoutManager;
    MessageAdapter messageAdapter;
    /**
     * Database key of the thread. It is set from the "_id" extra and replaced by the server's
     * "_id" after a notification fetch.
     */
    String threadId;
    /**
     * Message-ID of the message to expand; null means the last stored message.
     */
    String messageId;

    /**
     * Ids sent by markAsRead; replaced from the intent extra or from the server result.
     */
    List<String> unreadMessageIds = new ArrayList<>();

    /**
     * Static, so it outlives this activity within the process. It maps an attachment's file id to
     * its DownloadManager id. AttachmentViewHolder adds an entry on enqueue, removes it when the
     * download finishes, and reads it in bind to resume the progress display.
     */
    public static HashMap<String,Long> downloadIds = new HashMap<>();

    /**
     * The callbacks carry message actions, not list changes: insert toggles expansion, remove
     * starts a reply and change starts a forward. Positions index the adapter's list, which
     * bindThread has reversed.
     */
    ItemChangeListener messageActionListener = new ItemChangeListener() {

        @Override
        public void onItemInserted(int position) {
            // Keeps at most one message expanded (view type 1). Tapping the expanded message
            // collapses it; tapping another expands that one and collapses the rest. For example,
            // with position 2 open, a tap on 2 leaves none open and a tap on 3 leaves only 3 open.
            if (messageAdapter != null && messageAdapter.messages != null && messageAdapter.messages.size() > 0) {
                for (int i=0;i<messageAdapter.messages.size();i++) {
                    ThreadMessage threadMessage = messageAdapter.messages.get(i);
                    if (i==position) {
                        if (threadMessage.getViewType() == 1) {
                            threadMessage.setViewType(0);
                        } else {
                            threadMessage.setViewType(1);
                        }
                    } else {
                        threadMessage.setViewType(0);
                    }

                }
                messageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRemoved(int position) {
            {
                ThreadMessage threadMessage = messageAdapter.messages.get(position);
                // Adds the "Re: " prefix only once: "Hello" becomes "Re: Hello", while "Re: Hello"
                // is kept as is. The check is case-sensitive.
                String replySubject = currentThread.emailModel.getSubject().startsWith("Re: ")?currentThread.emailModel.getSubject():"Re: " + currentThread.emailModel.getSubject();
                // The HTML body is preferred; the plain text body is used only when the HTML is
                // null.
                String body = threadMessage.getHtml_body()!=null?threadMessage.getHtml_body():threadMessage.getText_body();
                StringBuilder quoteHeader = new StringBuilder();
                // The timestamp is formatted, passed through DateStringConverter and parsed back,
                // then written as "On <weekday, month day, year> at <hh:mm AM/PM>". If any step
                // throws, the header stays empty and the reply still opens.
                try {
                    SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(threadMessage.getDate());
                    Date date = inputFormat.parse(DateStringConverter.convert(inputFormat.format(cal.getTime())));
                    SimpleDateFormat outFormatDate = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
                    SimpleDateFormat outFormatTime = new SimpleDateFormat("hh:mm a", Locale.US);
                    String formatDate =outFormatDate.format(date);
                    String formatTime = outFormatTime.format(date);
                    quoteHeader.append("On ").append(formatDate).append(" at ").append(formatTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Replies go from the integration account that owns one of the thread's addresses;
                // this is null when no integration matches.
                JSONObject authenticatedAccount = findAuthenticatedAccount(currentThread.emailModel.getThread_emails());
                JSONArray to = buildRecipients(authenticatedAccount, threadMessage);
                ActivityLauncher.replyEmail(
                        EmailListActivity.this,
                        threadMessage.getMessage_reply_id(),
                        currentThread.emailModel,
                        replySubject,
                        quoteHeader.toString(),
                        body,
                        threadMessage.getFrom_mail(),
                        to, authenticatedAccount, accountDetails
                );

            }
        }

        @Override
        public void onItemChanged(int position) {
            {
                ThreadMessage threadMessage = messageAdapter.messages.get(position);
                    // Same one-time prefix rule as replies, with "Fw: ".
                    String forwardSubject = currentThread.emailModel.getSubject().startsWith("Fw: ")?currentThread.emailModel.getSubject():"Fw: " + currentThread.emailModel.getSubject();
                    String forwardDate = "";
                    // On failure the date stays empty; otherwise it reads like "<weekday>, <day>
                    // <month>, <year> <hh:mm AM/PM>".
                    try {
                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(threadMessage.getDate());
                        Date date = inputFormat.parse(DateStringConverter.convert(inputFormat.format(cal.getTime())));
                        SimpleDateFormat outFormatDate = new SimpleDateFormat("EEE, dd MMM, yyyy hh:mm a", Locale.US);
                        forwardDate = outFormatDate.format(date);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike replies, forwards take the first email integration without matching
                    // it to the thread's addresses, or null when there is none.
                    JSONArray authenticatedAccounts = CalronoHelper.getEmailIntegrations(getApplicationContext(), getAccountId());
                    JSONObject authenticatedAccount = null;
                    if (authenticatedAccounts != null && authenticatedAccounts.length() > 0) {
                        authenticatedAccount = authenticatedAccounts.optJSONObject(0);
                    }
                    // The original recipients are joined with a comma and space; for example, x
                    // and y give "x, y".
                    String to = TextUtils.join(", ", threadMessage.getTo());
                    ActivityLauncher.forwardEmail(
                            EmailListActivity.this,
                            forwardSubject,
                            threadMessage.getHtml_body()!=null?threadMessage.getHtml_body():threadMessage.getText_body(),
                            forwardDate,
                            threadMessage.getFrom_mail(),
                            to,
                            currentThread.emailModel,
                            threadMessage.getAttachments(),
                            authenticatedAccount,
                            accountDetails);

            }
        }
    };

    /**
     * Expands the message matching the requested Message-ID, or the last message if none was given,
     * and marks the unread messages of the thread as read
     *
     * @param thread Thread containing messages to process upon
     */
    private void selectAndMarkRead(EmailThread thread) {
        // Reset on every call, so a reload after onActivityResult counts from the start.
        messagePosition = 0;
        List<ThreadMessage> threadMessages = thread.thread_messages;
        if (threadMessages != null && threadMessages.size() > 0) {
            if (messageId != null) {
                // Stops at the first matching Message-ID. Only that message is set expanded; the
                // other view types are left as stored.
                for (ThreadMessage threadMessage : threadMessages) {
                    messagePosition++;
                    if (threadMessage.getMessage_id().equals(messageId)) {
                        threadMessage.setViewType(1);
                        break;
                    }
                }
            } else  {
                // Runs before bindThread reverses the list, so this last stored message ends up at
                // position 0 of the adapter.
                threadMessages.get(threadMessages.size()-1).setViewType(1);
            }
        }
        // The server call is skipped when there are no unread ids.
        if (unreadMessageIds != null && unreadMessageIds.size()>0) {
            markAsRead(thread.emailModel.getThread_emails(), thread.emailModel.getThread_id());

        }
    }

    /**
     * Returns the first email integration whose "user_authenticated_mail_ids" contains any of the
     * thread's addresses, or null. For example, thread addresses [x, y], integration 0 listing [z]
     * and integration 1 listing [y] give integration 1.
     */
    private JSONObject findAuthenticatedAccount(List<String> threadEmails) {
        JSONArray mailAccounts = CalronoHelper.getEmailIntegrations(getApplicationContext(),getAccountId());
        if (threadEmails != null  && threadEmails.size() > 0) {
            if (mailAccounts != null && mailAccounts.length() > 0) {
                for (int i = 0; i < mailAccounts.length(); i++) {
                    JSONObject accountInfo = mailAccounts.optJSONObject(i);
                    if (accountInfo != null && accountInfo.has("user_authenticated_mail_ids")) {
                        JSONArray authenticatedAccounts = accountInfo.optJSONArray("user_authenticated_mail_ids");
                        if (authenticatedAccounts!=null && authenticatedAccounts.length() > 0) {
                            for(int j=0;j<authenticatedAccounts.length();j++) {
                                String authenticatedAccount = authenticatedAccounts.optString(j);
                                if (threadEmails.contains(authenticatedAccount)) {
                                    return accountInfo;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }



    /**
     * Must run before handleIntent, which loads by threadId and selects by messageId. The unread
     * list keeps its empty default when the extra is absent.
     */
    private void readIntentExtras() {
        threadId = getIntent().getStringExtra("_id");
        messageId = getIntent().getStringExtra("message-id");
        if (getIntent().hasExtra("unread_message_ids")) {
            unreadMessageIds = getIntent().getStringArrayListExtra("unread_message_ids");
        }
    }

    /**
     * Builds the reply recipients: when the message was sent from the account's first mail id,
     * its recipients are used, otherwise its sender.
     *
     * @param authenticatedAccount The account which is used to authenticate for the thread
     * @param threadMessage        The message to process upon
     * @return JSONArray containing the recipient list to reply to
     */
    private JSONArray buildRecipients(JSONObject authenticatedAccount, ThreadMessage threadMessage) {
        // An account without mail ids yields an empty array. Only the first mail id is compared,
        // so a message sent from the account's second address is answered to its sender alone.
        JSONArray jsonArray = new JSONArray();
        JSONArray userMails = CalronoHelper.getMailIds(authenticatedAccount);
        if (userMails != null && userMails.length() > 0) {
            if (userMails.optString(0).equals(threadMessage.getFrom_mail())) {
                jsonArray = new JSONArray(threadMessage.getTo());
            } else {
                jsonArray.put(threadMessage.getFrom_mail());
            }
        }

        return jsonArray;
    }


    /**
     * Must run first in onCreate: setupToolbar needs the toolbar, and handleIntent needs the
     * progress bar and adapter.
     */
    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progress_bar);
        messageAdapter = new MessageAdapter(this, messageActionListener);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
    }

    /**
     * Load model data into UI
     *
     * @param emailThread to load data from
     */
    private void bindThread(EmailThread emailThread) {
        List<ThreadMessage> threadMessages = null;
        if (emailThread != null) {
            // contentHelper is created in setupToolbar, which onCreate runs before any thread is
            // bound.
            if (contentHelper != null) {
                contentHelper.setStyledTitle(emailThread.emailModel.getSubject());
            }
            threadMessages = emailThread.thread_messages;
            selectAndMarkRead(emailThread);
        }
        // Reverses in place, so the thread object's own list is reversed too. The message
        // selectAndMarkRead expanded as the last one is now first.
        Collections.reverse(threadMessages);

        messageAdapter.setMessages(threadMessages);
        progressBar.setVisibility(View.GONE);


    }


    /**
     * Fetches a thread from the server, stores it locally and loads it from the cache;
     * closes the screen when the request fails
     *
     * @param threadId Thread item's object Id
     */
    private void fetchThreadFromServer(String threadId) {
        // Without a network only a toast is shown, and the screen stays open.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            RetrofitFactory.getInstance(EmailListActivity.this).create(ApiService.class).getGoogleThread(threadId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody response) {
                    JSONObject jsonObject;
                    try {
                        // An unreadable body becomes an empty object, whose missing "success" flag
                        // closes the screen below.
                        jsonObject = CalronoHelper.parseJson(response.string());
                    } catch (Exception e) {
                        jsonObject = new JSONObject();
                    }
                    JSONObject finalJsonObject = jsonObject;
                    if (finalJsonObject.optBoolean("success")) {
                        // The result is stored before the database is read, because
                        // loadThreadFromDb looks the thread up by the id taken from this result.
                        new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {

                            @Override
                            public Boolean runInBackground(Void... voids) {
                                new EmailStore(getApplicationContext()).saveThread(finalJsonObject.optJSONObject("result"));
                                return true;
                            }

                            @Override
                            public void onResult(Boolean result) {
                                // Without a "result" object nothing is reloaded and no thread is
                                // shown.
                                if (finalJsonObject.optJSONObject("result") != null) {
                                    EmailListActivity.this.threadId = finalJsonObject.optJSONObject("result").optString("_id");
                                    unreadMessageIds = CalronoHelper.toStringList(finalJsonObject.optJSONObject("result").optJSONArray("unread_message_ids"));
                                    loadThreadFromDb();
                                }
                            }

                            @Override
                            public void onError(Throwable error) {

                            }
                        });
                    } else {
                        finish();
                    }
                }

                // Every request failure closes the screen; error and network failures also show a
                // toast.
                @Override
                public void onError(String error) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onFailure(Throwable error) {
                    finish();
                }

                @Override
                public void onNetworkError(IOException throwable) {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load a cached email thread asynchronously
     * Nothing is shown if the item was not cached yet
     */
    private void loadThreadFromDb() {
        // The lookup runs on the shared thread pool. A thread not yet cached leaves the current
        // display unchanged.
        new AsyncTask<Void, Void, EmailThread>() {
            @Override
            protected EmailThread doInBackground(Void... voids) {
                return CalronoDBTools.getInstance(getApplicationContext()).getEmailDao().getThread(threadId);
            }

            @Override
            protected void onPostExecute(EmailThread emailThread) {
                super.onPostExecute(emailThread);
                if (emailThread != null) {
                    currentThread = emailThread;
                    bindThread(currentThread);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the thread from notification data, from the passed thread JSON or from the local cache
     */
    private void handleIntent() {
        // A notification launch fetches from the server using the notification's thread and
        // message ids. Its message id overrides the one read from the intent extras.
        if (getIntent().getBooleanExtra("notification", false)) {
            progressBar.setVisibility(View.VISIBLE);
            JSONObject notificationData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
            messageId = notificationData.optString("message_id");
            fetchThreadFromServer(notificationData.optString("thread_id"));
            return;
        }
        if (getIntent().getStringExtra("emailThread") != null && !getIntent().getStringExtra("emailThread").equals("")) {
            // The same JSON is parsed twice, once as the model and once as the thread. The model
            // is then attached to the thread, so both come from one object.
            EmailModel emailModel = new Gson().fromJson(getIntent().getStringExtra("emailThread"), EmailModel.class);
            currentThread =  new Gson().fromJson(getIntent().getStringExtra("emailThread"), EmailThread.class);
            currentThread.emailModel = emailModel;
            bindThread(currentThread);
        } else {
            loadThreadFromDb();
        }
    }

    /**
     * Posts a form field "bulkData" holding thread_id, message_ids and the matching mail address.
     * When findMatchingMailId returns null, nothing is sent.
     */
    private void markAsRead(List<String> threadEmails, String threadId) {
        JSONObject jsonObject = new JSONObject();
        JSONArray messageIdArray = new JSONArray(unreadMessageIds);
        CalronoHelper.putSafe(jsonObject, "thread_id", threadId);
        CalronoHelper.putSafe(jsonObject, "message_ids", messageIdArray);
        String mailId = CalronoHelper.findMatchingMailId(getApplicationContext(), getAccountId(), threadEmails);
        if (mailId==null) {
            return;
        }
        CalronoHelper.putSafe(jsonObject, "mail", mailId);
        MultipartBody.Builder formBody = new MultipartBody.Builder();
        formBody.setType(MultipartBody.FORM);
        formBody.addFormDataPart("bulkData", jsonObject.toString());
        MultipartBody requestBody = formBody.build();
        RetrofitFactory.getInstance(EmailListActivity.this).create(ApiService.class).updateGmailReadStatus(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                JSONObject jsonObject;
                try {
                    jsonObject = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }
                // On success the returned result is saved in the background; the displayed list is
                // not refreshed.
                if (jsonObject.optBoolean("success")) {
                    JSONObject finalJsonObject = jsonObject;
                    new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {

                        @Override
                        public Boolean runInBackground(Void... voids) {
                            new EmailStore(getApplicationContext()).saveThread(finalJsonObject.optJSONObject("result"));
                            return true;
                        }

                        @Override
                        public void onResult(Boolean result) {
                        }

                        @Override
                        public void onError(Throwable error) {

                        }
                    });

                } else {
                    Toast.makeText(getApplicationContext(), jsonObject.optString("error"), Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onError(String error) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }

            // Transport failures and network errors are silent here.
            @Override
            public void onFailure(Throwable error) {
            }

            @Override
            public void onNetworkError(IOException throwable) {

            }
        });

    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Creates contentHelper, which bindThread uses for the title. It needs the toolbar found in
     * initViews.
     */
    public void setupToolbar() {
        actionBarHelper = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, actionBarHelper);
        applyStatusBarStyle(actionBarHelper.surfaceColor);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result under request code 200 clears messageId, so the reload expands the last
        // stored message instead of the earlier selection.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                messageId = null;
                loadThreadFromDb();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_list);
        initViews();
        setupToolbar();
        readIntentExtras();
        handleIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Navigation taps close the screen. The title is applied again here because the thread may
        // already be bound when the menu is created.
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (currentThread != null && currentThread.emailModel != null) {
            getContentHelper().setStyledTitle(currentThread.emailModel.getSubject());
        }
        return super.onCreateOptionsMenu(menu);
    }
}
