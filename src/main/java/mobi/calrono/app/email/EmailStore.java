package mobi.calrono.app.email;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.room.dao.EmailDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes mail threads as the server sends them (a thread with its "thread_messages") into the
 * local mail tables, so the thread screen, the customer mail list and My Day read them from there.
 * Each message is tied to its thread by thread_parent_id; saving a thread again replaces it.
 */
public class EmailStore {

    private final EmailDao emailDao;
    private final Gson gson = new Gson();

    public EmailStore(Context context) {
        emailDao = CalronoDBTools.getInstance(context.getApplicationContext()).getEmailDao();
    }

    /**
     * One thread, as returned by the thread fetch or the read-status update. Null is ignored.
     */
    public void saveThread(JSONObject thread) {
        if (thread == null) return;
        JSONArray threads = new JSONArray();
        threads.put(thread);
        insertEmails(threads);
    }

    public void saveEmails(JSONArray threads) {
        insertEmails(threads);
    }

    public void insertEmails(JSONArray threads) {
        List<EmailModel> mails = new ArrayList<>();
        List<ThreadMessage> messages = new ArrayList<>();
        collect(threads, mails, messages);
        emailDao.insertEmailsAndThreads(mails, messages);
    }

    /**
     * A full load of one report: its stored threads are replaced by the response's "result".
     */
    public void saveReportResponse(String accountId, String reportId, JSONObject response) {
        List<EmailModel> mails = new ArrayList<>();
        List<ThreadMessage> messages = new ArrayList<>();
        collect(response.optJSONArray("result"), mails, messages);
        emailDao.replaceReportEmails(accountId, reportId, mails, messages);
    }

    private void collect(JSONArray threads, List<EmailModel> mails, List<ThreadMessage> messages) {
        if (threads == null) return;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null || thread.optString("_id").isEmpty()) continue;
            mails.add(gson.fromJson(thread.toString(), EmailModel.class));
            JSONArray threadMessages = thread.optJSONArray("thread_messages");
            if (threadMessages == null) continue;
            for (int j = 0; j < threadMessages.length(); j++) {
                ThreadMessage message = gson.fromJson(threadMessages.optJSONObject(j).toString(), ThreadMessage.class);
                message.setThread_parent_id(thread.optString("_id"));
                messages.add(message);
            }
        }
    }
}
