// Stand-in for the backend's sign-in (OTP, sign-up, SSO, token renewal), account sync, My Day, notification, web-session, push-token and bug-report endpoints.
package backend;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * The paths of util.ApiUrls served here: getLoginUrl() = baseUrl + "calrono/login/" (asks for an
 * OTP), getAppUrl() = baseUrlNoSlash + AppConstants.verifyOtpPath ("/verify-otp-and-sync/": checks
 * the OTP, a sign-up or an SSO token and answers the accounts), getServiceUrl() = baseUrl +
 * "calrono/services/".
 *
 * Sign-in is a plain stand-in: any number or mail address signs in. The OTP goes out as a stand-in
 * SMS: printed on stdout and kept in the "otps" record ("sms", in the SMS Retriever's format, the
 * code at characters 4-9). A person with no membership yet gets an organisation of their own. An
 * SSO request answers the stand-in identity provider's page, baseUrl + "sso/authorize/?token=...",
 * which signs the mail in and redirects (302) to the app's deep link calrono://sso?token=...; the
 * app then sends that token to the app URL.
 *
 * Collections (each record of an organisation carries its id in "account"):
 *   accounts (organisations), users (members: firstname, lastname, mobile, country_code, email,
 *   account, ...), tokens, otps, signups, sso_requests, releases (version_code, compulsory),
 *   push_tokens, bug_reports, notifications (user, type, message, read, share_id), web_logins,
 *   web_sessions, myday_orders;
 *   synced to the app by vendor/update-cache/ and at sign-in: apps (version), lists (sourceId,
 *   version), leaveProfiles, holidayProfiles, workdayProfiles, reimbursementProfiles, dashboards;
 *   read for My Day: leaves (user, status, applied_from/applied_to {date dd-MM-yyyy, half}),
 *   reimbursement_reports (user), posts (type "poll" for polls), events, channels (followers),
 *   quotes, users (created_on, dob, doj), workdayProfiles, reports (open nodes held by the member),
 *   mail_threads (unread, in the member's mailbox), and Firestore's tasks and projects.
 */
public class StartRoutes implements StubServer.Routes {

    static final String[] PROFILE_KINDS = {"leaveProfiles", "holidayProfiles", "workdayProfiles", "reimbursementProfiles"};
    static final String[] SYNCED = {"apps", "lists", "leaveProfiles", "holidayProfiles", "workdayProfiles",
            "reimbursementProfiles", "dashboards"};
    static final String DAY = "dd-MM-yyyy";
    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    /** The colour of a member who has none of their own, as members created at first sign-in get. */
    static final String COLOR = "#3F51B5";

    private final SecureRandom random = new SecureRandom();
    private StubServer server;
    private Store store;

    @Override
    public void register(StubServer server) {
        this.server = server;
        this.store = server.store;

        server.get("calrono/services/", req -> ok("result", new JSONArray().put(
                json("type", "signup", "mission", json("is_signup_enabled", true)))));
        server.post("calrono/login/", this::requestOtp);
        server.post("verify-otp-and-sync/", this::signIn);
        server.get("signup/", req -> signupPage(""));
        server.post("signup/", this::signup);
        server.post("calrono/login/sso/", this::requestSso);
        server.get("sso/authorize/", this::authorizeSso);
        server.post("mtokens/renew/", this::renewToken);

        server.post("vendor/update-cache/", this::updateCache);
        server.decorate(this::extras);

        server.get("my-day/landing/", req -> ok("result", myDay(req.requireUser())));
        server.post("my-day/details/", this::myDayDetails);
        server.get("my-day/userconfig/get/", this::myDayOrder);
        server.post("my-day/userconfig/", this::saveMyDayOrder);
        server.post("leave/onleave-users/get/", this::onLeaveUsers);

        server.post("calrono/notifications/", this::notifications);
        server.post("calrono/mark-notification-read/", this::markNotificationRead);
        server.get("links/fetch/", this::fetchLink);
        server.post("calrono/url-metadata/", this::urlMetadata);

        server.get("web/login/", this::webLoginPage);
        server.post("app/qr-login/", this::qrLogin);
        server.post("example/login-device-info/", this::webSessions);
        server.post("calrono/logout-device-info/", this::logoutWebSessions);

        server.post("gcm/register-gcm-token/", req -> registerPushToken(req, "gcm", "token"));
        server.post("projects-tasks/mobile/register-fcm-token/", req -> registerPushToken(req, "fcm", "fcm_token"));
        server.post("gcm/unregister-gcm-token/", this::unregisterPushToken);

        server.post("calrono/report-bug/", this::reportBugs);
    }

    // ---- sign-in ----

    private JSONObject requestOtp(Request req) {
        JSONObject data = req.json();
        String mobile = digits(data.optString("mobile"));
        if (mobile.isEmpty()) return fail("Enter your mobile number");
        StringBuilder otp = new StringBuilder();
        for (int i = data.optInt("digits", 4); i > 0; i--) otp.append(random.nextInt(10));
        String sms = "<#> " + otp + " is your sign-in code.";
        store.insert("otps", json("mobile", mobile, "country_code", data.optString("country_code"),
                "otp", otp.toString(), "sms", sms, "used", false));
        System.out.println("stand-in SMS to " + data.optString("country_code") + " " + mobile + ": " + sms);
        return ok();
    }

    /** The app URL: an OTP, a self-service sign-up or an SSO token in; the person's accounts out. */
    private JSONObject signIn(Request req) {
        JSONObject data = req.json();
        List<JSONObject> members;
        if (data.has("otp")) {
            String mobile = digits(data.optString("mobile"));
            JSONObject otp = last(store.list("otps", o -> o.optString("mobile").equals(mobile)
                    && o.optString("country_code").equalsIgnoreCase(data.optString("country_code")) && !o.optBoolean("used")));
            if (otp == null || !otp.optString("otp").equals(data.optString("otp"))) {
                return fail("The code is not the one we sent");
            }
            store.update("otps", otp.optString("_id"), json("used", true));
            members = membersOf(json("mobile", mobile, "country_code", data.optString("country_code")),
                    "Team " + mobile, mobile);
        } else if (data.optBoolean("isSelfServiceLogin")) {
            JSONObject signup = store.find("signups", data.optString("signup_id"));
            if (signup == null || !signup.optString("mobile").equals(digits(data.optString("mobile")))) {
                return fail("No sign-up matches this number");
            }
            JSONObject person = json("mobile", signup.optString("mobile"), "country_code", signup.optString("country_code"),
                    "email", signup.optString("email"));
            if (signup.optString("account").isEmpty()) {
                JSONObject member = join(merge(json("lastname", signup.optString("lastname"), "web_admin", true), person),
                        signup.optString("org_name"), signup.optString("firstname"));
                store.update("signups", signup.optString("_id"), json("account", member.optString("account")));
            }
            members = membersOf(person, signup.optString("org_name"), signup.optString("firstname"));
        } else if (data.has("token")) {
            JSONObject sso = store.findBy("sso_requests", "token", data.optString("token"));
            if (sso == null || sso.optBoolean("used")) return fail("The sign-in link has expired");
            store.update("sso_requests", sso.optString("_id"), json("used", true));
            String email = sso.optString("email");
            members = membersOf(json("email", email), email.substring(email.indexOf('@') + 1), email.substring(0, email.indexOf('@')));
        } else {
            return fail("Nothing to sign in with");
        }
        JSONArray result = new JSONArray();
        for (JSONObject member : members) {
            JSONObject account = accountObject(member, server.issueToken(member));
            JSONObject sync = syncData(member.optString("account"), new JSONObject());
            put(sync, "menu", new JSONArray());
            put(account, "sync", sync);
            markSynced(account.optString("mtoken"));
            result.put(account);
            if (member.optBoolean("first_login")) store.update("users", member.optString("_id"), json("first_login", false));
        }
        return ok("result", result);
    }

    /**
     * The person's memberships: "users" records with the same mobile (and country code) or mail.
     * Someone who has none gets a new organisation with them as its first member.
     */
    private List<JSONObject> membersOf(JSONObject person, String orgName, String firstname) {
        List<JSONObject> members = new ArrayList<>();
        JSONArray all = store.list("users", u -> samePerson(u, person) && !u.optString("status").equals("demised"));
        for (int i = 0; i < all.length(); i++) members.add(all.optJSONObject(i));
        if (members.isEmpty()) members.add(join(person, orgName, firstname));
        return members;
    }

    /** A new organisation with the person as its first member; returns the member. */
    private JSONObject join(JSONObject person, String orgName, String firstname) {
        JSONObject account = store.insert("accounts", json("org_name", orgName, "org_logo", "", "url_root", orgName,
                "modules", json("feeds", true, "messages", true),
                "account_settings", json("files_upload_count_limit", 5, "files_upload_size_limit", 5120)));
        JSONObject member = json("account", account.optString("_id"), "firstname", firstname, "lastname", "",
                "gender", "", "designations", new JSONArray(), "departments", new JSONArray(), "is_manager", false,
                "web_admin", false, "permissions", new JSONArray(), "pic_color", COLOR, "locale", "en",
                "first_login", true, "created_on", now(STAMP));
        merge(member, person);
        return store.insert("users", member);
    }

    static boolean samePerson(JSONObject a, JSONObject b) {
        return (!a.optString("mobile").isEmpty() && a.optString("mobile").equals(b.optString("mobile"))
                && a.optString("country_code").equalsIgnoreCase(b.optString("country_code")))
                || (!a.optString("email").isEmpty() && a.optString("email").equalsIgnoreCase(b.optString("email")))
                || (!a.optString("_id").isEmpty() && a.optString("_id").equals(b.optString("_id")));
    }

    /** A member as the app's AccountLoginTask and SyncManager read an account. */
    private JSONObject accountObject(JSONObject member, String mtoken) {
        JSONObject account = store.find("accounts", member.optString("account"));
        JSONObject o = json("account", member.optString("account"), "accountId", member.optString("account"),
                "org_name", account.optString("org_name"), "org_logo", account.optString("org_logo"),
                "url_root", account.optString("url_root"), "modules", account.optJSONObject("modules"),
                "account_settings", account.optJSONObject("account_settings"), "email_enabled", false,
                "attendance_history_present", false, "settings", new JSONObject(), "versions", new JSONObject());
        for (Iterator<String> keys = member.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("account")) put(o, key, member.opt(key));
        }
        if (mtoken != null) put(o, "mtoken", mtoken);
        return o;
    }

    private String signupPage(String note) {
        return "<html><body><h3>Sign up your organisation</h3><p>" + escape(note) + "</p>"
                + "<form method='post' action='/signup/'>"
                + "<p>Organisation <input name='org_name'></p><p>First name <input name='firstname'></p>"
                + "<p>Last name <input name='lastname'></p><p>Mail <input name='email'></p>"
                + "<p>Country code <input name='country_code' value='IN'></p><p>Mobile <input name='mobile'></p>"
                + "<p><button>Sign up</button></p></form></body></html>";
    }

    /** Stores a sign-up and hands its id to the app, which reads it from the page's console. */
    private String signup(Request req) {
        JSONObject form = req.json();
        String mobile = digits(form.optString("mobile"));
        if (form.optString("org_name").trim().isEmpty() || form.optString("firstname").trim().isEmpty() || mobile.isEmpty()) {
            return signupPage("Organisation, first name and mobile are needed.");
        }
        JSONObject signup = store.insert("signups", json("org_name", form.optString("org_name").trim(),
                "firstname", form.optString("firstname").trim(), "lastname", form.optString("lastname").trim(),
                "email", form.optString("email").trim(), "country_code", form.optString("country_code").trim(),
                "mobile", mobile, "created_on", now(STAMP)));
        JSONObject message = json("signup_id", signup.optString("_id"), "mobile", mobile,
                "country_code", signup.optString("country_code"));
        return "<html><body><p>Welcome, " + escape(signup.optString("firstname")) + ". Your organisation is ready.</p>"
                + "<script>console.log(" + JSONObject.quote(message.toString()) + ");</script></body></html>";
    }

    private JSONObject requestSso(Request req) {
        String email = req.json().optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Enter a valid mail address");
        String token = UUID.randomUUID().toString().replace("-", "");
        store.insert("sso_requests", json("email", email, "token", token, "used", false));
        return ok("result", json("redirect", baseUrl(req) + "sso/authorize/?token=" + token));
    }

    /** The stand-in identity provider: a pending request's mail is signed in and sent back to the app. */
    private Object authorizeSso(Request req) {
        JSONObject sso = store.findBy("sso_requests", "token", String.valueOf(req.query("token")));
        if (sso == null || sso.optBoolean("used")) return page("Sign-in link expired", "Ask the app for a new one.");
        return StubServer.Reply.redirect("calrono://sso?token=" + sso.optString("token"));
    }

    /** A new token for the member of the token sent, expired or not; that token stops working. */
    private JSONObject renewToken(Request req) {
        JSONObject token = req.tokenRecord();
        JSONObject member = token == null ? null : store.find("users", token.optString("user"));
        if (member == null || member.optString("status").equals("demised")) return fail("Sign in again");
        store.delete("tokens", token.optString("_id"));
        return ok("mtoken", server.issueToken(member));
    }

    // ---- account and app sync ----

    private JSONObject updateCache(Request req) {
        JSONObject me = req.requireUser();
        JSONArray snapshots = req.json().optJSONArray("accounts");
        if (snapshots == null) snapshots = new JSONArray();
        JSONArray result = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject snapshot = snapshots.optJSONObject(i);
            String accountId = snapshot.optString("accountId");
            seen.add(accountId);
            JSONObject member = store.find("users", snapshot.optString("userId"));
            if (member == null || !member.optString("account").equals(accountId)
                    || member.optString("status").equals("demised") || !samePerson(member, me)) {
                result.put(json("accountId", accountId, "status", "demised"));
                continue;
            }
            result.put(merge(accountObject(member, null), syncData(accountId, snapshot)));
        }
        // Memberships that the device does not hold yet come as new accounts.
        JSONArray others = store.list("users", u -> samePerson(u, me) && !seen.contains(u.optString("account"))
                && !u.optString("status").equals("demised"));
        for (int i = 0; i < others.length(); i++) {
            JSONObject member = others.optJSONObject(i);
            result.put(merge(accountObject(member, null), syncData(member.optString("account"), new JSONObject())));
        }
        markSynced(req.token());
        return ok("result", result);
    }

    /**
     * What the device lacks, from the versions it reports: records it does not have come "new",
     * other versions "updated", and what the store no longer has "demised".
     */
    private JSONObject syncData(String accountId, JSONObject snapshot) {
        JSONObject cached = snapshot.optJSONObject("cachedResources");
        JSONObject sync = json("apps", diff("apps", accountId, snapshot.optJSONArray("appData"), "_id"),
                "lists", diff("lists", accountId, snapshot.optJSONArray("listData"), "sourceId"),
                "dashboards", store.list("dashboards", d -> d.optString("account").equals(accountId)));
        for (String kind : PROFILE_KINDS) {
            put(sync, kind, diff(kind, accountId, cached == null ? null : cached.optJSONArray(kind), "_id"));
        }
        return sync;
    }

    private JSONArray diff(String collection, String accountId, JSONArray held, String idKey) {
        Map<String, String> versions = new HashMap<>();
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONObject h = held.optJSONObject(i);
            if (h == null) continue;
            String id = h.optString(idKey, h.optString("appid", h.optString("listId", h.optString("_id"))));
            if (!id.isEmpty()) versions.put(id, h.optString("version"));
        }
        JSONArray out = new JSONArray();
        JSONArray records = store.list(collection, r -> r.optString("account").equals(accountId));
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            String id = record.optString(idKey);
            String held_ = versions.remove(id);
            if (held_ == null) {
                out.put(put(record, "status", "new"));
            } else if (!held_.equals(record.optString("version"))) {
                out.put(put(record, "status", "updated"));
            }
        }
        for (String id : versions.keySet()) out.put(json(idKey, id, "_id", id, "status", "demised"));
        return out;
    }

    private long syncStamp() {
        long stamp = 0;
        for (String c : SYNCED) stamp = Math.max(stamp, store.modified(c));
        return stamp;
    }

    private void markSynced(String mtoken) {
        JSONObject token = mtoken == null ? null : store.findBy("tokens", "mtoken", mtoken);
        if (token != null) store.update("tokens", token.optString("_id"), json("synced", syncStamp()));
    }

    /**
     * The "extras" that the app's request helpers read from every answer: the latest release
     * against the app's APPVERSIONNO, whether synced data changed since the device last synced,
     * and whether the member has no push token yet.
     */
    private void extras(Request req, JSONObject answer) {
        String version = req.header("APPVERSIONNO");
        if (version == null || answer.has("extras")) return;
        int current;
        try {
            current = Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return;
        }
        JSONObject extras = new JSONObject();
        JSONArray releases = store.list("releases");
        int latest = 0;
        boolean compulsory = false;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.optJSONObject(i);
            latest = Math.max(latest, release.optInt("version_code"));
            compulsory |= release.optInt("version_code") > current && release.optBoolean("compulsory");
        }
        if (latest > 0) {
            put(extras, "android_latest_version_code", latest);
            put(extras, "app_update_available", latest > current);
            put(extras, "app_update_compulsory", compulsory);
        }
        JSONObject token = req.tokenRecord();
        if (token != null && !token.optBoolean("expired")) {
            if (token.optLong("synced") < syncStamp()) put(extras, "sync_data", true);
            if (store.findBy("push_tokens", "user", token.optString("user")) == null) put(extras, "register_fcm_token", true);
        }
        if (extras.length() > 0) put(answer, "extras", extras);
    }

    // ---- My Day ----

    static final String[] CARDS = {"shortcut", "user_profile_completion", "leave", "reimbursement", "team_update",
            "birthday", "new_member", "quote", "event", "post", "poll", "channel_suggestion", "dashboard",
            "attendance_notification", "workflow", "task", "project", "email_inbox", "celebration"};

    /** The cards that have something to show for this member, in the default order. */
    private JSONArray myDay(JSONObject me) {
        JSONArray cards = new JSONArray();
        for (String type : CARDS) {
            JSONObject card = card(me, type);
            if (card != null) cards.put(card);
        }
        return cards;
    }

    private JSONObject myDayDetails(Request req) {
        JSONObject card = card(req.requireUser(), req.json().optString("type"));
        return card == null ? fail("Nothing to show") : ok("result", card);
    }

    /** One card computed from the store, or null when it would be empty. */
    private JSONObject card(JSONObject me, String type) {
        String account = me.optString("account");
        String userId = me.optString("_id");
        String id = type;
        String name;
        JSONObject card = new JSONObject();
        JSONArray results;
        switch (type) {
            case "shortcut":
                if (store.count("apps", a -> a.optString("account").equals(account)) == 0) return null;
                name = "Shortcuts";
                results = new JSONArray();
                break;
            case "user_profile_completion":
                name = "Complete your profile";
                results = new JSONArray().put(profile(me));
                put(card, "completion_percentage", results.optJSONObject(0).optInt("completion_percentage"));
                break;
            case "leave":
                id = "leaves";
                name = "My leaves";
                results = new JSONArray();
                JSONArray own = newestFirst(store.list("leaves", l -> mine(l, userId)));
                for (int i = 0; i < own.length(); i++) {
                    JSONObject l = own.optJSONObject(i);
                    results.put(merge(l, json("user", json("_id", userId, "name", name(me), "profile_pic_thumbnail",
                            me.optString("profile_pic_thumbnail")), "user_id", userId, "pic_color", me.optString("pic_color", COLOR),
                            "duration", l.optString("duration", "1"))));
                }
                put(card, "app_code", "leave");
                put(card, "total_count", results.length());
                break;
            case "reimbursement":
                id = "reimbursements";
                name = "My claims";
                results = newestFirst(store.list("reimbursement_reports", r -> mine(r, userId)));
                put(card, "app_code", "reimbursement");
                put(card, "total_count", results.length());
                break;
            case "team_update":
                name = "Team updates";
                JSONArray leaves = onLeave(me, 0);
                JSONArray users = new JSONArray();
                for (int i = 0; i < leaves.length(); i++) users.put(leaves.optJSONObject(i).optJSONObject("user"));
                results = users.length() == 0 ? new JSONArray()
                        : new JSONArray().put(json("_id", "today", "name", "On leave today", "type", "leave", "count", users.length(), "users", users));
                break;
            case "birthday":
                name = "Birthdays";
                String today = now(DAY).substring(0, 5);
                results = celebrating(store.list("users", u -> u.optString("account").equals(account)
                        && u.optString("dob").startsWith(today)), "dob", "Happy birthday, %s!");
                put(card, "message_type", "birthday");
                break;
            case "celebration":
                name = "Work anniversaries";
                String day = now(DAY);
                results = celebrating(store.list("users", u -> u.optString("account").equals(account) && u.optString("doj").startsWith(day.substring(0, 6))
                        && u.optString("doj").substring(6).compareTo(day.substring(6)) < 0), "doj", "Happy work anniversary, %s!");
                put(card, "message_type", "celebration");
                break;
            case "new_member":
                name = "New members";
                long week = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
                JSONArray joined = store.list("users", u -> u.optString("account").equals(account)
                        && !u.optString("_id").equals(userId) && time(u.optString("created_on"), STAMP) > week);
                results = new JSONArray();
                for (int i = 0; i < joined.length(); i++) {
                    JSONObject u = joined.optJSONObject(i);
                    results.put(json("_id", u.optString("_id"), "name", name(u), "designations", StubServer.designation(u),
                            "profile_pic_thumbnail", u.optString("profile_pic_thumbnail"), "pic_color", u.optString("pic_color", COLOR),
                            "mobile", u.optString("mobile"), "message", "Welcome to the team, " + u.optString("firstname") + "!",
                            "following", store.count("follows", f -> f.optString("user").equals(userId) && f.optString("target").equals(u.optString("_id"))) > 0));
                }
                put(card, "message_type", "new_member");
                break;
            case "quote":
                name = "Quote of the day";
                JSONArray quotes = store.list("quotes", q -> q.optString("account").equals(account));
                results = quotes.length() == 0 ? quotes
                        : new JSONArray().put(quotes.optJSONObject((int) (System.currentTimeMillis() / 86400000L % quotes.length())));
                break;
            case "event":
                name = "Events";
                results = newestFirst(store.list("events", e -> e.optString("account").equals(account)));
                break;
            case "post":
            case "poll":
                name = type.equals("post") ? "Posts" : "Polls";
                JSONArray posts = newestFirst(store.list("posts", p -> p.optString("account").equals(account)
                        && p.optString("type").equals("poll") == type.equals("poll")));
                // A poll goes out as the member sees it on the wall: question, time_left, voted, can_vote.
                results = new JSONArray();
                FeedsRoutes feeds = new FeedsRoutes();
                for (int i = 0; i < posts.length(); i++) results.put(type.equals("poll") ? feeds.view(posts.optJSONObject(i), me) : posts.optJSONObject(i));
                break;
            case "channel_suggestion":
                name = "Channels to follow";
                results = store.list("channels", c -> c.optString("account").equals(account)
                        && !contains(c.optJSONArray("followers"), userId));
                for (int i = 0; i < results.length(); i++) {
                    JSONArray followers = results.optJSONObject(i).optJSONArray("followers");
                    put(results.optJSONObject(i), "followers", followers == null ? 0 : followers.length());
                }
                break;
            case "attendance_notification":
                // Today's punch-in reminder, for an organisation that keeps workdays; the app fills it from its own attendance log.
                if (store.count("workdayProfiles", w -> w.optString("account").equals(account)) == 0) return null;
                name = "Attendance";
                results = new JSONArray();
                break;
            case "workflow":
                name = "Waiting on you";
                results = new JSONArray();
                JSONArray open = store.list("reports", r -> r.optString("account").equals(account) && !r.optString("status").equals("closed"));
                for (int i = 0; i < open.length(); i++) {
                    JSONObject r = open.optJSONObject(i);
                    JSONObject nodes = r.optJSONObject("nodes");
                    JSONArray leafIds = r.optJSONArray("leafNodes");
                    for (int l = 0; nodes != null && leafIds != null && l < leafIds.length(); l++) {
                        JSONObject node = nodes.optJSONObject(leafIds.optString(l));
                        if (node == null || !node.optString("status").equals("open") || node.optJSONObject("user") == null
                                || !node.optJSONObject("user").optString("_id").equals(userId)) continue;
                        JSONObject parent = nodes.optJSONObject(node.optString("parentId"));
                        results.put(json("report_id", r.optString("_id"), "app_id", r.optString("appId"), "at", node.optString("modified_on"),
                                "by", parent != null && parent.optJSONObject("user") != null ? parent.optJSONObject("user") : r.optJSONObject("user")));
                    }
                }
                put(card, "total_count", results.length());
                break;
            case "task":
            case "project":
                // Tasks assigned to the member and the member's projects live in Firestore, where the app reads them itself.
                name = type.equals("task") ? "My tasks" : "My projects";
                results = new JSONArray();
                for (com.google.firebase.firestore.DocumentSnapshot d : com.google.firebase.firestore.FirebaseFirestore.getInstance()
                        .collection(ProjectsRoutes.ROOT + account + "/" + type + "s/").whereArrayContains(type.equals("task") ? "assignees" : "users", userId)
                        .whereEqualTo("deleted", false).whereEqualTo(type.equals("task") ? "closed" : "status", type.equals("task") ? (Object) false : "opened")
                        .get().getResult().getDocuments()) {
                    // The task card lists only what its own query finds: tasks due after five years back.
                    if (type.equals("task") && !(d.get("endDate") instanceof com.google.firebase.Timestamp
                            && d.getDate("endDate").after(new org.joda.time.DateTime().minusYears(5).toDate()))) continue;
                    results.put(d.getId());
                }
                break;
            case "email_inbox":
                name = "Unread mail";
                results = newestFirst(store.list("mail_threads", t -> t.optString("account_id").equals(account)
                        && contains(t.optJSONArray("thread_emails"), me.optString("email"))
                        && t.optJSONArray("unread_message_ids") != null && t.optJSONArray("unread_message_ids").length() > 0));
                break;
            case "dashboard":
                name = "Dashboards";
                results = new JSONArray();
                JSONArray dashboards = store.list("dashboards", d -> d.optString("account").equals(account));
                for (int d = 0; d < dashboards.length(); d++) {
                    JSONArray entries = dashboards.optJSONObject(d).optJSONArray("widgets");
                    for (int e = 0; entries != null && e < entries.length(); e++) {
                        JSONArray widgets = entries.optJSONObject(e).optJSONArray("widgets");
                        if (!entries.optJSONObject(e).optString("type").equals("critical_number") || widgets == null) continue;
                        for (int w = 0; w < widgets.length(); w++) {
                            JSONObject widget = widgets.optJSONObject(w);
                            results.put(json("dashboard_id", dashboards.optJSONObject(d).optString("_id"), "name", widget.optString("name"),
                                    "sub_name", widget.optString("sub_name"), "data", widget.optJSONObject("data"), "unit", widget.optJSONObject("unit")));
                        }
                    }
                }
                break;
            default:
                return null;
        }
        if (results.length() == 0 && !type.equals("shortcut") && !type.equals("attendance_notification")) return null;
        put(card, "_id", id);
        put(card, "type", type);
        put(card, "name", name);
        put(card, "order", java.util.Arrays.asList(CARDS).indexOf(type));
        put(card, "result_type", type);
        put(card, "results", results);
        return card;
    }

    /** The members as the birthday card reads them (BirthdayModel), celebrating this year on the day and month of their date field. */
    private static JSONArray celebrating(JSONArray members, String field, String wish) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
            JSONObject u = members.optJSONObject(i);
            out.put(json("_id", u.optString("_id"), "name", name(u), "designations", StubServer.designation(u),
                    "profile_pic_thumbnail", u.optString("profile_pic_thumbnail"), "picColor", u.optString("pic_color", COLOR),
                    "mobile", u.optString("mobile"), "message", String.format(wish, u.optString("firstname")),
                    "celebration_date", u.optString(field).substring(0, 6) + now(DAY).substring(6) + " 00:00:00"));
        }
        return out;
    }

    /** The member as the profile card shows it, with how much of the profile is filled in. */
    private JSONObject profile(JSONObject me) {
        return json("_id", me.optString("_id"), "type", "user",
                "name", (me.optString("firstname") + " " + me.optString("lastname")).trim(),
                "email", me.optString("email"), "mobile", me.optString("mobile"), "gender", me.optString("gender"),
                "designations", StubServer.designation(me),
                "pic_color", me.optString("pic_color", COLOR), "profile_pic_thumbnail", me.optString("profile_pic_thumbnail"),
                "profile_pic_original", me.optString("profile_pic_original"), "cover_pic", me.optString("cover_pic"),
                "bio", me.optString("bio"), "location", me.optString("location"),
                "completion_percentage", completion(me), "profile_edit_fields", FeedsRoutes.editFields(me));
    }

    /** How much of the member's profile is filled in, in percent. */
    static int completion(JSONObject me) {
        String[] fields = {"firstname", "lastname", "email", "mobile", "gender", "dob", "profile_pic_thumbnail", "bio", "location"};
        int filled = 0;
        for (String f : fields) if (!me.optString(f).isEmpty()) filled++;
        return filled * 100 / fields.length;
    }

    private JSONObject myDayOrder(Request req) {
        JSONObject me = req.requireUser();
        JSONObject saved = store.findBy("myday_orders", "user", me.optString("_id"));
        return ok("accountId", me.optString("account"), "userId", me.optString("_id"),
                "result", saved == null ? new JSONArray() : saved.optJSONArray("result"));
    }

    private JSONObject saveMyDayOrder(Request req) {
        JSONObject me = req.requireUser();
        JSONArray fields = req.json().optJSONArray("fields");
        if (fields == null) return fail("No order given");
        JSONArray result = new JSONArray();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            result.put(json("_id", f.optString("_id"), "name", f.optString("name"), "order", i));
        }
        JSONObject saved = store.findBy("myday_orders", "user", me.optString("_id"));
        if (saved == null) {
            store.insert("myday_orders", json("user", me.optString("_id"), "account", me.optString("account"), "result", result));
        } else {
            store.update("myday_orders", saved.optString("_id"), json("result", result));
        }
        return ok("accountId", me.optString("account"), "userId", me.optString("_id"), "result", result);
    }

    private static final int LEAVE_PAGE = 20;

    /** Colleagues on approved leave today, a page at a time from "seq_id". */
    private JSONObject onLeaveUsers(Request req) {
        JSONObject me = req.requireUser();
        int from = req.json().optInt("seq_id");
        JSONArray all = onLeave(me, from);
        JSONArray page = new JSONArray();
        for (int i = 0; i < Math.min(LEAVE_PAGE, all.length()); i++) page.put(all.optJSONObject(i));
        return ok("leaves", page, "seq_id", from + page.length());
    }

    private JSONArray onLeave(JSONObject me, int skip) {
        long today = time(now(DAY), DAY);
        JSONArray leaves = store.list("leaves", l -> {
            JSONObject user = store.find("users", owner(l));
            return user != null && user.optString("account").equals(me.optString("account"))
                    && !user.optString("_id").equals(me.optString("_id"))
                    && l.optString("status").equalsIgnoreCase("approved")
                    && time(date(l, "applied_from"), DAY) <= today && today <= time(date(l, "applied_to"), DAY);
        });
        JSONArray out = new JSONArray();
        for (int i = skip; i < leaves.length(); i++) {
            JSONObject l = leaves.optJSONObject(i);
            JSONObject user = store.find("users", owner(l));
            JSONObject type = l.optJSONObject("type") == null ? json("type", l.optString("type")) : l.optJSONObject("type");
            out.put(json("user", json("_id", user.optString("_id"), "firstname", user.optString("firstname"),
                            "lastname", user.optString("lastname"), "name", name(user),
                            "pic_color", user.optString("pic_color", COLOR), "profile_pic_thumbnail", user.optString("profile_pic_thumbnail")),
                    "type", json("_id", type.optString("_id"), "type", type.optString("type", type.optString("name"))),
                    "applied_from", stamp(l.optJSONObject("applied_from")), "applied_to", stamp(l.optJSONObject("applied_to")),
                    "duration", l.optDouble("duration", 1)));
        }
        return out;
    }

    /** A leave's day as the team-update rows read it: its date as a stamp (dd-MM-yyyy HH:mm:ss) and its half. */
    private static JSONObject stamp(JSONObject day) {
        return json("date", new SimpleDateFormat(STAMP, Locale.US).format(new Date(time(day.optString("date"), DAY))),
                "half", day.optString("half", "full"));
    }

    private static String name(JSONObject user) {
        return (user.optString("firstname") + " " + user.optString("lastname")).trim();
    }

    private static String owner(JSONObject record) {
        return record.optString("user", record.optString("user_id"));
    }

    private static boolean mine(JSONObject record, String userId) {
        return userId.equals(record.optString("user")) || userId.equals(record.optString("user_id"));
    }

    private static String date(JSONObject leave, String key) {
        JSONObject d = leave.optJSONObject(key);
        return d == null ? "" : d.optString("date");
    }

    // ---- notifications and links ----

    private JSONObject notifications(Request req) {
        JSONObject me = req.requireUser();
        JSONArray mine = newestFirst(store.list("notifications", n -> n.optString("user").equals(me.optString("_id"))));
        int unread = store.count("notifications", n -> n.optString("user").equals(me.optString("_id")) && !n.optBoolean("read"));
        return ok("result", mine, "unread", unread);
    }

    private JSONObject markNotificationRead(Request req) {
        JSONObject me = req.requireUser();
        JSONObject n = store.find("notifications", req.json().optString("_id"));
        if (n == null || !n.optString("user").equals(me.optString("_id"))) return fail("No such notification");
        return ok("result", store.update("notifications", n.optString("_id"), json("read", true)));
    }

    /** A shared link: the notification that carries the share id, for members of its organisation. */
    private JSONObject fetchLink(Request req) {
        JSONObject me = req.requireUser();
        String shareId = req.query("share_id");
        JSONObject n = shareId == null ? null : store.findBy("notifications", "share_id", shareId);
        if (n == null) return fail("This link is no longer available");
        JSONObject owner = store.find("users", n.optString("user"));
        if (owner == null || !owner.optString("account").equals(me.optString("account"))) {
            return fail("This link belongs to another organisation");
        }
        return ok("result", n);
    }

    private static final Pattern META = Pattern.compile(
            "<meta[^>]+(?:property|name)=[\"'](og:title|og:description|og:image|description)[\"'][^>]+content=[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    /** Reads the page at the url and answers its title, description and image. */
    private JSONObject urlMetadata(Request req) {
        String address = req.json().optString("url").trim();
        if (!address.matches("(?i)https?://.*")) address = "http://" + address;
        String html;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return fail("The page did not answer");
            html = new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fail("The page cannot be read");
        }
        JSONObject meta = json("url", address, "root_url", root(address));
        Matcher t = TITLE.matcher(html);
        if (t.find()) put(meta, "title", t.group(1).trim());
        Matcher m = META.matcher(html);
        while (m.find()) {
            String key = m.group(1).toLowerCase(Locale.ROOT);
            put(meta, key.equals("og:image") ? "image" : key.equals("og:title") ? "title" : "description", m.group(2));
        }
        return ok("result", meta);
    }

    /** The host part of a URL, as the link card shows it. */
    private static String root(String address) {
        try {
            return new URL(address).getHost();
        } catch (Exception e) {
            return address;
        }
    }

    // ---- web sessions ----

    /** The web console's sign-in page stand-in: a code to scan (shown as text) for a browser. */
    private String webLoginPage(Request req) {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        store.insert("web_logins", json("code", code, "agent", String.valueOf(req.header("User-Agent")), "used", false));
        return page("Sign in to the web console", "Scan this code from the app (Settings, Web sessions): " + code);
    }

    private JSONObject qrLogin(Request req) {
        JSONObject me = req.requireUser();
        JSONObject login = store.findBy("web_logins", "code", req.json().optString("code"));
        if (login == null || login.optBoolean("used")) return fail("Unable to login, Please refresh the web page and try again");
        store.update("web_logins", login.optString("_id"), json("used", true));
        String agent = login.optString("agent");
        JSONObject session = store.insert("web_sessions", json("user", me.optString("_id"), "account", me.optString("account"),
                "os_name", browser(agent) + " on " + os(agent), "image", "", "last_visit", now(STAMP),
                "mtoken", server.issueToken(me)));
        return ok("result", json("_id", session.optString("_id")));
    }

    private JSONObject webSessions(Request req) {
        JSONObject me = req.requireUser();
        JSONArray sessions = store.list("web_sessions", s -> s.optString("user").equals(me.optString("_id")));
        for (int i = 0; i < sessions.length(); i++) sessions.optJSONObject(i).remove("mtoken");
        return ok("status", sessions);
    }

    /** Ends one web session by its id, or all of the member's with "all"; their tokens stop working. */
    private JSONObject logoutWebSessions(Request req) {
        JSONObject me = req.requireUser();
        String which = req.json().optString("sessionid");
        JSONArray sessions = store.list("web_sessions", s -> s.optString("user").equals(me.optString("_id"))
                && (which.equals("all") || s.optString("_id").equals(which)));
        if (sessions.length() == 0) return fail("No such session");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.optJSONObject(i);
            JSONObject token = store.findBy("tokens", "mtoken", s.optString("mtoken"));
            if (token != null) store.delete("tokens", token.optString("_id"));
            store.delete("web_sessions", s.optString("_id"));
        }
        return ok("count", sessions.length());
    }

    private static String browser(String agent) {
        for (String b : new String[]{"Edg", "OPR", "Chrome", "Firefox", "Safari"}) {
            if (agent.contains(b + "/")) return b.equals("Edg") ? "Edge" : b.equals("OPR") ? "Opera" : b;
        }
        return "Browser";
    }

    private static String os(String agent) {
        for (String o : new String[]{"Windows", "Android", "iPhone", "Mac OS", "Linux"}) {
            if (agent.contains(o)) return o;
        }
        return "another system";
    }

    // ---- push tokens and bug reports ----

    private JSONObject registerPushToken(Request req, String kind, String key) {
        JSONObject me = req.requireUser();
        String token = req.json().optString(key);
        if (token.isEmpty()) return fail("No token given");
        JSONObject held = store.findBy("push_tokens", "token", token);
        if (held != null) store.delete("push_tokens", held.optString("_id"));
        store.insert("push_tokens", json("user", me.optString("_id"), "account", me.optString("account"),
                "token", token, "kind", kind, "registered_on", now(STAMP)));
        return ok();
    }

    private JSONObject unregisterPushToken(Request req) {
        JSONObject data = req.json();
        JSONObject held = store.findBy("push_tokens", "token", data.optString("token"));
        if (held == null || !held.optString("user").equals(data.optString("userId"))) return fail("No such token");
        store.delete("push_tokens", held.optString("_id"));
        return ok();
    }

    private JSONObject reportBugs(Request req) {
        JSONObject me = req.user();
        JSONArray reports = req.json().optJSONArray("reports");
        if (reports == null) return fail("No reports given");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = json("report", reports.opt(i), "received_on", now(STAMP),
                    "user", me == null ? "" : me.optString("_id"), "account", me == null ? "" : me.optString("account"));
            ids.put(store.insert("bug_reports", report).optString("_id"));
        }
        return ok("result", ids);
    }

    // ---- small helpers ----

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private static JSONObject last(JSONArray array) {
        return array.length() == 0 ? null : array.optJSONObject(array.length() - 1);
    }

    private static JSONArray newestFirst(JSONArray array) {
        JSONArray out = new JSONArray();
        for (int i = array.length() - 1; i >= 0; i--) out.put(array.opt(i));
        return out;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            Object o = array.opt(i);
            if (value.equals(o instanceof JSONObject ? ((JSONObject) o).optString("_id") : String.valueOf(o))) return true;
        }
        return false;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
        return into;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Milliseconds of a date in the given pattern (or, for days, yyyy-MM-dd); 0 when it does not parse. */
    static long time(String text, String pattern) {
        for (String p : pattern.equals(DAY) ? new String[]{DAY, "yyyy-MM-dd"} : new String[]{pattern}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(p, Locale.US);
                format.setLenient(false);
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return 0;
    }

    private static String baseUrl(Request req) {
        return "http://" + req.header("Host") + "/";
    }

    private static String page(String title, String text) {
        return "<html><head><title>" + escape(title) + "</title></head><body><h3>" + escape(title) + "</h3><p>"
                + escape(text) + "</p></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
