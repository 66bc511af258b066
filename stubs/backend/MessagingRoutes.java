// Stand-in for the backend's messaging, mail integration, member directory and resource booking endpoints.
package backend;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import backend.StubServer.Reply;
import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Collections (records carry their organisation in "account"):
 *   conversations (members: the two user ids, at), messages (conversation_id, from, to, text,
 *   images, type "text"/"image", url_metadata, at in ISO-8601 UTC, read);
 *   message_files and mail_files (uploaded bytes, served back by their URL);
 *   mail_threads (a mail thread as the app stores it: Subject, thread_id, report_id, app_id,
 *   app_code, account_id, thread_emails, unread_message_ids, has_attachment,
 *   receiver_open_mail_count and thread_messages, whose dates are "dd-MM-yyyy HH:mm:ss");
 *   users (the members, from StartRoutes: firstname, lastname, designations, mobile, location,
 *   interests, created_on); resources (name, type_id, ...) and resource_bookings (resource, from, to).
 *
 * Identity is the request's token (req.requireUser()); conversations, mail and members are the
 * caller's organisation's.
 */
public class MessagingRoutes implements StubServer.Routes {

    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final int MESSAGE_PAGE = 20;
    static final int MAIL_PAGE = 10;
    static final int MEMBER_PAGE = 20;

    private Store store;

    @Override
    public void register(StubServer server) {
        store = server.store;

        // ---- messages ----
        server.post("messages/users/", this::users);
        server.post("messages/send/", this::send);
        server.post("messages/conversations/", this::inbox);
        server.post("messages/conversations/{id}/", this::conversation);
        server.post("messages/user-conversation/", this::userConversation);
        server.post("messages/get-messages/", this::getMessages);
        server.get("messages/files/{id}", req -> file("message_files", req.param("id")));

        // ---- mail ----
        server.post("integrations/google/device/threads/get/", this::threads);
        server.get("integrations/google/device/thread/{threadId}/get/", req -> {
            JSONObject me = req.requireUser();
            JSONObject thread = mailThread(me, req.param("threadId"));
            return thread == null ? fail("Thread not found") : ok("result", thread);
        });
        server.post("integrations/google/device/gmails/update-read-status/", this::readStatus);
        server.post("integrations/google/device/gmails/send/", this::sendMail);
        server.get("integrations/google/device/files/{id}", req -> file("mail_files", req.param("id")));

        // ---- member directory ----
        server.post("members-directory/landing/", this::directoryLanding);
        server.post("members-directory/grid-details/", this::gridDetails);

        // ---- resource booking ----
        server.post("resource/drop-down/", this::resources);
    }

    // ---------------------------------------------------------------- messages

    /** The caller's colleagues, optionally those whose name contains "name". */
    private Object users(Request req) {
        JSONObject me = req.requireUser();
        String name = req.json().optString("name").toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        for (JSONObject user : list(store.list("users", u -> u.optString("account").equals(me.optString("account"))
                && !u.optString("_id").equals(me.optString("_id"))))) {
            if (name.isEmpty() || fullName(user).toLowerCase(Locale.ROOT).contains(name)) result.put(person(user));
        }
        return ok("result", result);
    }

    /**
     * Sends the "messages" of the body to the "to" user (a new conversation) or into
     * "conversation_id". Images come as file parts named after their source; each is stored and its
     * URL replaces the source in the message.
     */
    private Object send(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        JSONObject conversation;
        if (body.has("conversation_id")) {
            conversation = store.find("conversations", body.optString("conversation_id"));
            if (conversation == null || !members(conversation).contains(me.optString("_id"))) return fail("Conversation not found");
        } else {
            JSONArray to = body.optJSONArray("to");
            if (to == null || to.length() == 0 || store.find("users", to.optString(0)) == null) return fail("Recipient not found");
            conversation = conversationBetween(me.optString("_id"), to.optString(0));
        }
        String other = otherMember(conversation, me.optString("_id"));
        JSONArray sent = new JSONArray();
        JSONArray messages = body.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject in = messages.optJSONObject(i);
            JSONObject message = json("conversation_id", conversation.optString("_id"), "account", me.optString("account"),
                    "from", me.optString("_id"), "to", other, "text", in.optString("text"), "at", Instant.now().toString(),
                    "read", false, "temp_id", in.optString("temp_id"));
            JSONArray images = in.optJSONArray("images");
            if (images != null && images.length() > 0) {
                JSONArray urls = new JSONArray();
                for (int j = 0; j < images.length(); j++) {
                    StubServer.Part part = req.file(images.optString(j));
                    if (part == null) continue;
                    JSONObject stored = store.insert("message_files", json("type", "image/jpeg",
                            "data", java.util.Base64.getEncoder().encodeToString(part.bytes)));
                    urls.put(baseUrl(req) + "messages/files/" + stored.optString("_id"));
                }
                put(message, "images", urls);
                put(message, "type", "image");
            } else {
                put(message, "type", "text");
                if (in.has("url_metadata")) put(message, "url_metadata", in.optJSONObject("url_metadata"));
            }
            sent.put(store.insert("messages", message));
        }
        if (sent.length() == 0) return fail("Nothing to send");
        store.update("conversations", conversation.optString("_id"), json("at", sent.optJSONObject(sent.length() - 1).optString("at")));
        return ok("result", json("_id", conversation.optString("_id"), "messages", sent));
    }

    /** The caller's conversations, newest first, each with the other member, its last message and the unread count. */
    private Object inbox(Request req) {
        JSONObject me = req.requireUser();
        String myId = me.optString("_id");
        List<JSONObject> mine = list(store.list("conversations", c -> members(c).contains(myId)));
        mine.sort((a, b) -> b.optString("at").compareTo(a.optString("at")));
        JSONArray conversations = new JSONArray();
        for (JSONObject conversation : mine) {
            List<JSONObject> messages = messagesOf(conversation.optString("_id"));
            if (messages.isEmpty()) continue;
            int unread = 0;
            for (JSONObject m : messages) if (m.optString("to").equals(myId) && !m.optBoolean("read")) unread++;
            JSONObject other = store.find("users", otherMember(conversation, myId));
            conversations.put(json("_id", conversation.optString("_id"), "user", other == null ? new JSONObject() : person(other),
                    "at", conversation.optString("at"), "unread", unread, "message", messages.get(messages.size() - 1)));
        }
        return ok("result", json("conversations", conversations));
    }

    /**
     * One page of a conversation, newest first: the latest messages, or with "sequence" (the id of
     * the oldest message the app holds) the ones before it. Messages to the caller count as read.
     */
    private Object conversation(Request req) {
        JSONObject me = req.requireUser();
        JSONObject conversation = store.find("conversations", req.param("id"));
        if (conversation == null || !members(conversation).contains(me.optString("_id"))) return fail("Conversation not found");
        return ok("result", page(conversation, req.json().optString("sequence", null), me.optString("_id")));
    }

    /** The conversation with the one user in "users"; an empty result when there is none yet. */
    private Object userConversation(Request req) {
        JSONObject me = req.requireUser();
        JSONArray users = req.json().optJSONArray("users");
        String other = users == null ? "" : users.optString(0);
        for (JSONObject conversation : list(store.list("conversations", c -> members(c).contains(me.optString("_id"))))) {
            if (members(conversation).contains(other)) return ok("result", page(conversation, null, me.optString("_id")));
        }
        return ok("result", new JSONObject());
    }

    private Object getMessages(Request req) {
        JSONObject me = req.requireUser();
        JSONArray ids = req.json().optJSONArray("message_ids");
        JSONArray result = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject message = store.find("messages", ids.optString(i));
            if (message == null) continue;
            if (!message.optString("from").equals(me.optString("_id")) && !message.optString("to").equals(me.optString("_id"))) continue;
            markRead(message, me.optString("_id"));
            result.put(message);
        }
        return ok("result", json("messages", result));
    }

    private JSONObject page(JSONObject conversation, String before, String myId) {
        List<JSONObject> messages = messagesOf(conversation.optString("_id"));
        int end = messages.size();
        if (before != null) {
            end = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).optString("_id").equals(before)) end = i;
            }
        }
        JSONArray page = new JSONArray();
        for (int i = end - 1; i >= 0 && i >= end - MESSAGE_PAGE; i--) {
            markRead(messages.get(i), myId);
            page.put(messages.get(i));
        }
        return json("_id", conversation.optString("_id"), "messages", page);
    }

    private void markRead(JSONObject message, String myId) {
        if (message.optString("to").equals(myId) && !message.optBoolean("read")) {
            store.update("messages", message.optString("_id"), json("read", true));
            put(message, "read", true);
        }
    }

    /** A conversation's messages, oldest first. */
    private List<JSONObject> messagesOf(String conversationId) {
        List<JSONObject> messages = list(store.list("messages", m -> m.optString("conversation_id").equals(conversationId)));
        messages.sort((a, b) -> a.optString("at").compareTo(b.optString("at")));
        return messages;
    }

    private JSONObject conversationBetween(String a, String b) {
        for (JSONObject conversation : list(store.list("conversations", c -> members(c).contains(a)))) {
            if (members(conversation).contains(b)) return conversation;
        }
        JSONObject user = store.find("users", a);
        return store.insert("conversations", json("account", user.optString("account"), "members", new JSONArray().put(a).put(b),
                "at", Instant.now().toString()));
    }

    private static List<String> members(JSONObject conversation) {
        List<String> ids = new ArrayList<>();
        JSONArray members = conversation.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) ids.add(members.optString(i));
        return ids;
    }

    private static String otherMember(JSONObject conversation, String myId) {
        for (String id : members(conversation)) if (!id.equals(myId)) return id;
        return myId;
    }

    // ---------------------------------------------------------------- mail

    /**
     * The threads of a customer record (app_code, "_id" or "report_id", app_id) or of several
     * records ("app_ids"), matching "search_key", newest first, a page at "offset".
     */
    private Object threads(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        String reportId = body.optString("report_id", body.optString("_id"));
        JSONArray appIds = body.optJSONArray("app_ids");
        String search = body.optString("search_key").toLowerCase(Locale.ROOT);
        List<JSONObject> threads = list(store.list("mail_threads", t -> {
            if (!t.optString("account_id").equals(me.optString("account"))) return false;
            if (appIds != null) {
                if (!contains(appIds, t.optString("app_id"))) return false;
            } else if (!t.optString("report_id").equals(reportId)
                    || (body.has("app_id") && !t.optString("app_id").equals(body.optString("app_id")))) {
                return false;
            }
            return search.isEmpty() || t.optString("Subject").toLowerCase(Locale.ROOT).contains(search)
                    || lastMessage(t).optString("snippet").toLowerCase(Locale.ROOT).contains(search);
        }));
        threads.sort((a, b) -> Long.compare(time(lastMessage(b).optString("date")), time(lastMessage(a).optString("date"))));
        int offset = Math.max(0, body.optInt("offset", 0));
        JSONArray page = new JSONArray();
        for (int i = offset; i < threads.size() && i < offset + MAIL_PAGE; i++) page.put(threads.get(i));
        return ok("result", page, "next_offset", offset + page.length());
    }

    /** Marks "message_ids" of "thread_id" as read by the caller's mailbox "mail". */
    private Object readStatus(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        JSONObject thread = mailThread(me, body.optString("thread_id"));
        if (thread == null) return fail("Thread not found");
        JSONArray ids = body.optJSONArray("message_ids");
        JSONArray unread = new JSONArray();
        JSONArray before = thread.optJSONArray("unread_message_ids");
        for (int i = 0; before != null && i < before.length(); i++) {
            if (!contains(ids, before.optString(i))) unread.put(before.optString(i));
        }
        JSONArray messages = thread.optJSONArray("thread_messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            if (contains(ids, messages.optJSONObject(i).optString("message_id"))) put(messages.optJSONObject(i), "unread_message", false);
        }
        return ok("result", store.update("mail_threads", thread.optString("_id"), json("unread_message_ids", unread, "thread_messages", messages)));
    }

    /**
     * Sends a mail from the caller's mailbox: into the thread "thread_id" when there is one (a
     * reply), else as a new thread of the customer record. Forwarded attachments come in
     * "attachments"; new files as parts named "attachment", stored and served from their file_url.
     */
    private Object sendMail(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        JSONArray to = body.optJSONArray("to");
        if (to == null || to.length() == 0) return fail("Add at least one recipient");
        if (body.optString("mail").isEmpty()) return fail("Connect your mailbox first");
        JSONArray attachments = body.optJSONArray("attachments") == null ? new JSONArray() : body.optJSONArray("attachments");
        for (StubServer.Part part : req.uploads()) {
            String type = part.filename == null ? null : java.net.URLConnection.guessContentTypeFromName(part.filename);
            if (type == null) type = "application/octet-stream";
            JSONObject stored = store.insert("mail_files", json("type", type,
                    "data", java.util.Base64.getEncoder().encodeToString(part.bytes)));
            String name = part.filename == null ? stored.optString("_id") : part.filename;
            attachments.put(json("file_url", baseUrl(req) + "integrations/google/device/files/" + stored.optString("_id"),
                    "mime_type", type, "filename", name,
                    "file_extension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "",
                    "file_size", part.bytes.length, "is_forwarded", false));
        }
        String html = body.optString("body");
        String text = html.replaceAll("<br>", "\n").replaceAll("<[^>]+>", "").trim();
        String messageId = store.newId();
        JSONObject message = json("message_id", messageId, "message-id", "<" + messageId + "@mail.stand-in>",
                "from", body.optString("mail"), "to", to, "cc", new JSONArray(), "date", now(), "html_body", html,
                "text_body", text, "snippet", text.length() > 100 ? text.substring(0, 100) : text,
                "sender", json("_id", me.optString("_id"), "name", fullName(me), "profile_pic_thumbnail", me.optString("profile_pic_thumbnail")),
                "attachments", attachments, "unread_message", false, "labelIds", new JSONArray().put("SENT"));
        JSONObject thread = body.optString("thread_id").isEmpty() ? null : mailThread(me, body.optString("thread_id"));
        if (thread == null) {
            thread = store.insert("mail_threads", json("Subject", body.optString("subject"), "thread_id", store.newId(),
                    "report_id", body.optString("report_id"), "app_id", body.optString("app_id"), "app_code", body.optString("app_code"),
                    "account_id", me.optString("account"), "thread_emails", new JSONArray(), "unread_message_ids", new JSONArray(),
                    "has_attachment", false, "receiver_open_mail_count", 0, "thread_messages", new JSONArray()));
        }
        JSONArray emails = thread.optJSONArray("thread_emails");
        if (!contains(emails, body.optString("mail"))) emails.put(body.optString("mail"));
        for (int i = 0; i < to.length(); i++) if (!contains(emails, to.optString(i))) emails.put(to.optString(i));
        JSONArray messages = thread.optJSONArray("thread_messages");
        messages.put(message);
        return ok("result", store.update("mail_threads", thread.optString("_id"), json("thread_emails", emails, "thread_messages", messages,
                "has_attachment", thread.optBoolean("has_attachment") || attachments.length() > 0)));
    }

    private JSONObject mailThread(JSONObject me, String id) {
        JSONObject thread = store.find("mail_threads", id);
        if (thread == null) thread = store.findBy("mail_threads", "thread_id", id);
        return thread != null && thread.optString("account_id").equals(me.optString("account")) ? thread : null;
    }

    private static JSONObject lastMessage(JSONObject thread) {
        JSONArray messages = thread.optJSONArray("thread_messages");
        return messages == null || messages.length() == 0 ? new JSONObject() : messages.optJSONObject(messages.length() - 1);
    }

    // ---------------------------------------------------------------- member directory

    /** The directory's sections: members who joined in the last 30 days, and the member groups with their sizes. */
    private Object directoryLanding(Request req) {
        JSONObject me = req.requireUser();
        List<JSONObject> members = colleagues(me);
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        JSONArray newcomers = new JSONArray();
        for (JSONObject user : members) {
            if (time(user.optString("created_on")) >= monthAgo) newcomers.put(profile(user));
        }
        JSONArray cards = new JSONArray().put(json("_id", "all", "name", "All members", "type", "all",
                "background_color", "#E3F2FD", "value", members.size()));
        List<String> designations = new ArrayList<>();
        for (JSONObject user : members) for (String d : StubServer.designations(user)) if (!designations.contains(d)) designations.add(d);
        for (String designation : designations) {
            int count = 0;
            for (JSONObject user : members) if (StubServer.designations(user).contains(designation)) count++;
            cards.put(json("_id", designation, "name", designation, "type", "designation", "background_color", "#FFF3E0", "value", count));
        }
        JSONArray result = new JSONArray();
        if (newcomers.length() > 0) result.put(json("_id", "new_user", "name", "New members", "order", 0, "type", "new_user", "results", newcomers));
        result.put(json("_id", "members_grid", "name", "Members", "order", 1, "type", "members_grid", "results", cards));
        return ok("result", result);
    }

    /** One page of a group ("type" and "_id"), by name, after the member whose "sequence" is given, matching "searchKey". */
    private Object gridDetails(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        String type = body.optString("type");
        String group = body.optString("_id");
        String search = body.optString("searchKey").toLowerCase(Locale.ROOT);
        List<JSONObject> members = new ArrayList<>();
        for (JSONObject user : colleagues(me)) {
            if (type.equals("designation") && !StubServer.designations(user).contains(group)) continue;
            if (!search.isEmpty() && !fullName(user).toLowerCase(Locale.ROOT).contains(search)) continue;
            members.add(user);
        }
        members.sort((a, b) -> (fullName(a) + a.optString("_id")).compareToIgnoreCase(fullName(b) + b.optString("_id")));
        String after = body.optString("sequence");
        int start = 0;
        for (int i = 0; !after.isEmpty() && i < members.size(); i++) {
            if (members.get(i).optString("_id").equals(after)) start = i + 1;
        }
        JSONArray result = new JSONArray();
        for (int i = start; i < members.size() && i < start + MEMBER_PAGE; i++) {
            JSONObject user = members.get(i);
            JSONObject item = person(user);
            put(item, "sequence", user.optString("_id"));
            put(item, "location", user.optString("location"));
            put(item, "interests", user.optJSONArray("interests") == null ? new JSONArray() : user.optJSONArray("interests"));
            result.put(item);
        }
        return ok("result", result);
    }

    private List<JSONObject> colleagues(JSONObject me) {
        return list(store.list("users", u -> u.optString("account").equals(me.optString("account"))
                && !u.optString("status").equals("demised")));
    }

    private static JSONObject profile(JSONObject user) {
        String created = user.optString("created_on");
        return json("_id", user.optString("_id"), "name", fullName(user), "designations", StubServer.designation(user),
                "doj", user.optString("doj", created.length() >= 10 ? created.substring(0, 10) : ""),
                "employee_id", user.optString("employee_id"), "pic_color", user.optString("pic_color", StartRoutes.COLOR),
                "profile_pic_thumbnail", user.optString("profile_pic_thumbnail"), "type", "user");
    }

    // ---------------------------------------------------------------- resources

    /**
     * The resources of the type that "custom_nodes" names, each with the asked "booking_dates" that
     * no stored booking of it overlaps; resources with none of them free are left out. A page at
     * skip/limit.
     */
    private Object resources(Request req) {
        JSONObject me = req.requireUser();
        JSONObject body = req.json();
        JSONObject nodes = body.optJSONObject("custom_nodes");
        String typeId = nodes == null || nodes.length() == 0 ? "" : nodes.optString(nodes.keys().next());
        JSONArray dates = body.optJSONArray("booking_dates") == null ? new JSONArray() : body.optJSONArray("booking_dates");
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject resource : list(store.list("resources", r -> r.optString("account").equals(me.optString("account"))
                && r.optString("type_id").equals(typeId) && !r.optBoolean("deactivate")))) {
            JSONArray slots = new JSONArray();
            for (int i = 0; i < dates.length(); i++) {
                JSONObject slot = dates.optJSONObject(i);
                long from = time(slot.optString("from")), to = time(slot.optString("to"));
                boolean taken = store.count("resource_bookings", b -> b.optString("resource").equals(resource.optString("_id"))
                        && time(b.optString("from")) < to && from < time(b.optString("to"))) > 0;
                if (!taken) slots.put(json("from", slot.optString("from"), "to", slot.optString("to")));
            }
            if (dates.length() == 0 || slots.length() > 0) {
                JSONObject item = StubServer.parse(resource.toString());
                put(item, "slots", slots);
                free.add(item);
            }
        }
        int skip = Math.max(0, body.optInt("skip")), limit = body.optInt("limit", 8);
        JSONArray page = new JSONArray();
        for (int i = skip; i < free.size() && i < skip + limit; i++) page.put(free.get(i));
        return ok("accountId", me.optString("account"), "userId", me.optString("_id"), "total", free.size(), "result", page);
    }

    // ---------------------------------------------------------------- helpers

    private Object file(String collection, String id) {
        JSONObject stored = store.find(collection, id);
        if (stored == null) throw new Reply(404, fail("File not found"));
        return new Reply(200, stored.optString("type", "application/octet-stream"),
                java.util.Base64.getDecoder().decode(stored.optString("data")));
    }

    private static JSONObject person(JSONObject user) {
        return json("_id", user.optString("_id"), "name", fullName(user), "designations", StubServer.designation(user),
                "pic_color", user.optString("pic_color", StartRoutes.COLOR), "profile_pic_thumbnail", user.optString("profile_pic_thumbnail"),
                "mobile", user.optString("mobile"), "type", "user");
    }

    private static String fullName(JSONObject user) {
        String name = (user.optString("firstname") + " " + user.optString("lastname")).trim();
        return name.isEmpty() ? user.optString("name") : name;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    private static String baseUrl(Request req) {
        return System.getProperty("calrono.baseUrl", "http://" + req.header("Host") + "/");
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A "dd-MM-yyyy HH:mm:ss" time in UTC, in milliseconds; 0 when it does not parse. */
    static long time(String text) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
