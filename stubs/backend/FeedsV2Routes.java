// Stand-in for the backend's channels, groups, events (answers, check-in, team, attendance), member lists and leaderboards.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Collections (each record carries its organisation in "account"):
 *   channels  name, description, privacy, type, category, pins, profile and cover pictures,
 *             admins [user ids], followers [user ids] (StartRoutes reads them for suggestions)
 *   groups    name, description, group_type (open/close), join_type (request_join/direct_join),
 *             feed_create_scope (admin/everyone), pins, admins, members, invited, requested [ids]
 *   events    the event as the app sends it (name, description, start_date, end_date as
 *             dd-MM-yyyy HH:mm:ss, location, images, checkin_enabled, attendance_enabled,
 *             attendance_owners, ...), owner, canceled, answers {user id: going/ngoing/maybe},
 *             checkins [user ids], participants [guests {_id, name}], attendance {attendee id: status}
 *   leaderboards  topic, period, entries [{user, value, trend}] (ranked here by value)
 * Each record goes out as the asking member sees it: a channel with its followers count,
 * following and admin; a group with member_count, admin and join_status; an event with the
 * member's answer (status), the answer counts and user_checkin_status. Lists page by offset: the
 * request's seq_id (or offset) is where the page starts, and "pagination" where the next one does.
 */
public class FeedsV2Routes implements StubServer.Routes {

    static final int PAGE = 20;
    static final String STAMP = "dd-MM-yyyy HH:mm:ss";

    private Store store;

    @Override
    public void register(StubServer server) {
        this.store = server.store;

        server.post("feeds/channel/", this::saveChannel);
        server.post("feeds/channel/name/validate/", this::validateChannelName);
        server.post("feeds/channels/", this::channels);
        server.get("feeds/channel/{id}/", req -> withChannel(req, (c, me) -> ok("result", channelView(c, me))));
        server.get("feeds/follow/channel/{id}/", this::followChannel);
        server.get("feeds/{accountId}/{userId}/follow/channel/{id}/", this::followChannel);
        server.get("feeds/{accountId}/{userId}/delete-channel/{id}/", req -> withChannel(req, (c, me) -> {
            if (!contains(c.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can delete the channel");
            store.delete("channels", c.optString("_id"));
            return ok();
        }));
        server.post("feeds/channel/delete-profile-picture/", req -> clearChannelPicture(req, "profile_pic_thumbnail", "profile_pic_original"));
        server.post("feeds/channel/delete-cover-picture/", req -> clearChannelPicture(req, "cover_pic"));

        server.post("feeds/groups/", this::groups);
        server.post("feeds/group/", this::createGroup);
        server.post("feeds/group/rest/", this::updateGroup);
        server.get("feeds/group/{id}/", req -> withGroup(req, req.param("id"), (g, me) -> ok("result", groupView(g, me))));
        server.post("feeds/group/join/", req -> withGroup(req, req.json().optString("_id"), this::joinGroup));
        server.post("feeds/group/exit/", req -> withGroup(req, req.json().optString("group_id"), this::exitGroup));
        server.post("feeds/group/process/join-request/", this::processJoinRequest);

        server.post("feeds/add-members/", req -> changeMembers(req, true));
        server.post("feeds/{accountId}/{userId}/add-members/", req -> changeMembers(req, true));
        server.post("feeds/{accountId}/{userId}/remove-members/", req -> changeMembers(req, false));
        server.post("feeds/members/", this::members);
        server.post("feeds/choose-members/", this::chooseMembers);

        server.post("feeds/events/get/", this::events);
        server.post("feeds/event/create/", req -> saveEvent(req, true));
        server.post("feeds/event/update/", req -> saveEvent(req, false));
        server.get("feeds/{accountId}/{userId}/event/{id}/", req -> withEvent(req, req.param("id"), (e, me) -> ok("result", eventView(e, me))));
        server.get("feeds/{accountId}/{userId}/event/{id}/{action}/", req -> withEvent(req, req.param("id"), (e, me) -> changeEvent(e, me, req.param("action"))));
        server.post("feeds/event/action/", req -> withEvent(req, req.json().optString("_id"), (e, me) -> answer(e, me, req.json().optString("status"))));
        server.post("feeds/event/checkin/", req -> withEvent(req, req.json().optString("_id"), this::checkIn));
        server.post("feeds/event/team/status/", this::teamStatus);
        server.post("feeds/event/team/action/", req -> withEvent(req, req.json().optString("_id"), (e, me) -> teamAnswers(e, req.json().optJSONArray("users"))));
        server.post("feeds/event/attendance/action/", req -> withEvent(req, req.json().optString("event_id"), (e, me) -> markAttendance(e, req.json())));

        server.post("calrono/leader-boards/", this::leaderboards);
    }

    interface Action {
        Object apply(JSONObject record, JSONObject me);
    }

    // ---- channels ----

    Object withChannel(Request req, Action action) {
        JSONObject me = req.requireUser();
        JSONObject channel = store.find("channels", req.param("id"));
        if (channel == null || !channel.optString("account").equals(me.optString("account"))) return fail("No such channel");
        return action.apply(channel, me);
    }

    JSONObject channelView(JSONObject channel, JSONObject me) {
        JSONObject view = StubServer.parse(channel.toString());
        JSONArray followers = array(channel, "followers");
        JSONArray admins = array(channel, "admins");
        put(view, "followers", followers.length());
        put(view, "following", contains(followers, me.optString("_id")));
        put(view, "admin", contains(admins, me.optString("_id")));
        put(view, "admin_count", admins.length());
        put(view, "account_id", channel.optString("account"));
        view.remove("admins");
        return view;
    }

    /** A new channel (its creator is its admin and first follower) or, with action "update", an edit by an admin. */
    Object saveChannel(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String name = data.optString("name").trim();
        if (name.isEmpty()) return fail("Enter a channel name");
        boolean update = "update".equals(data.optString("action"));
        String id = update ? data.optString("_id") : "";
        if (!nameFree(me, name, id)) return fail("A channel with this name already exists");
        JSONObject fields = json("name", name, "description", data.optString("description"),
                "privacy", data.optString("privacy", "public"), "type", data.optString("type"),
                "category", data.optString("category"), "pins", data.optJSONArray("pins") == null ? new JSONArray() : data.optJSONArray("pins"));
        for (String picture : new String[]{"cover_pic", "profile_pic_thumbnail", "profile_pic_original", "pic_color"}) {
            if (!data.optString(picture).isEmpty()) put(fields, picture, data.optString(picture));
        }
        JSONObject channel;
        if (update) {
            JSONObject old = store.find("channels", id);
            if (old == null || !contains(old.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can edit the channel");
            channel = store.update("channels", id, fields);
        } else {
            put(fields, "account", me.optString("account"));
            put(fields, "user_id", me.optString("_id"));
            put(fields, "admins", new JSONArray().put(me.optString("_id")));
            put(fields, "followers", new JSONArray().put(me.optString("_id")));
            put(fields, "pic_color", data.optString("pic_color", "#4DB6AC"));
            channel = store.insert("channels", fields);
        }
        return ok("result", channelView(channel, me));
    }

    boolean nameFree(JSONObject me, String name, String id) {
        return store.count("channels", c -> c.optString("account").equals(me.optString("account"))
                && c.optString("name").trim().equalsIgnoreCase(name) && !c.optString("_id").equals(id)) == 0;
    }

    Object validateChannelName(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String name = data.optString("name").trim();
        return ok("result", json("is_valid", !name.isEmpty() && nameFree(me, name, data.optString("_id"))));
    }

    /** type following, suggested (not followed), admin or all (with pins: channels carrying one of them); phrase narrows by name. */
    Object channels(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String type = data.optString("type", "following");
        String phrase = data.optString("phrase", data.optString("name")).toLowerCase(Locale.ROOT);
        JSONArray pins = data.optJSONArray("pins");
        String uid = me.optString("_id");
        JSONArray found = store.list("channels", c -> c.optString("account").equals(me.optString("account"))
                && c.optString("name").toLowerCase(Locale.ROOT).contains(phrase)
                && (type.equals("following") ? contains(c.optJSONArray("followers"), uid)
                : type.equals("suggested") ? !contains(c.optJSONArray("followers"), uid)
                : type.equals("admin") ? contains(c.optJSONArray("admins"), uid)
                : pins == null || pins.length() == 0 || sharesAny(c.optJSONArray("pins"), pins)));
        return page(data, sortedBy(found, "name", true), c -> channelView(c, me));
    }

    Object followChannel(Request req) {
        return withChannel(req, (c, me) -> {
            JSONArray followers = array(c, "followers");
            String uid = me.optString("_id");
            boolean following = contains(followers, uid);
            if (following && contains(c.optJSONArray("admins"), uid) && array(c, "admins").length() <= 1) {
                return fail("You are the only admin of this channel");
            }
            JSONArray now = following ? without(followers, uid) : followers.put(uid);
            store.update("channels", c.optString("_id"), json("followers", now));
            return ok("result", json("following", !following, "followers", now.length()), "followers_count", now.length());
        });
    }

    Object clearChannelPicture(Request req, String... keys) {
        JSONObject me = req.requireUser();
        JSONObject channel = store.find("channels", req.json().optString("_id"));
        if (channel == null || !contains(channel.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can change the channel");
        JSONObject fields = new JSONObject();
        for (String key : keys) put(fields, key, JSONObject.NULL);
        return ok("result", channelView(store.update("channels", channel.optString("_id"), fields), me));
    }

    // ---- groups ----

    Object withGroup(Request req, String id, Action action) {
        JSONObject me = req.requireUser();
        JSONObject group = store.find("groups", id);
        if (group == null || !group.optString("account").equals(me.optString("account"))) return fail("No such group");
        return action.apply(group, me);
    }

    static String joinStatus(JSONObject group, String uid) {
        if (contains(group.optJSONArray("members"), uid)) return "joined";
        if (contains(group.optJSONArray("invited"), uid)) return "invited";
        if (contains(group.optJSONArray("requested"), uid)) return "requested";
        return "none";
    }

    JSONObject groupView(JSONObject group, JSONObject me) {
        JSONObject view = StubServer.parse(group.toString());
        String uid = me.optString("_id");
        put(view, "member_count", array(group, "members").length());
        put(view, "admin", contains(group.optJSONArray("admins"), uid));
        put(view, "admin_count", array(group, "admins").length());
        put(view, "join_status", joinStatus(group, uid));
        put(view, "account_id", group.optString("account"));
        for (String key : new String[]{"admins", "members", "invited", "requested"}) view.remove(key);
        return view;
    }

    /** explore lists the open groups the member is not in; otherwise the member's groups. */
    Object groups(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String uid = me.optString("_id");
        boolean explore = data.optBoolean("explore");
        String phrase = data.optString("phrase", data.optString("name")).toLowerCase(Locale.ROOT);
        JSONArray found = store.list("groups", g -> g.optString("account").equals(me.optString("account"))
                && g.optString("name").toLowerCase(Locale.ROOT).contains(phrase)
                && (explore ? "open".equals(g.optString("group_type")) && !contains(g.optJSONArray("members"), uid)
                : contains(g.optJSONArray("members"), uid) || contains(g.optJSONArray("invited"), uid)));
        JSONObject answer = page(data, sortedBy(found, "name", true), g -> groupView(g, me));
        put(answer, "seq_id", answer.optInt("pagination"));
        put(answer, "accountId", me.optString("account"));
        return answer;
    }

    Object createGroup(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String name = data.optString("name").trim();
        if (name.isEmpty()) return fail("Enter a group name");
        String uid = me.optString("_id");
        JSONArray members = new JSONArray().put(uid);
        JSONArray chosen = array(data, "members");
        for (int i = 0; i < chosen.length(); i++) if (!contains(members, chosen.optString(i))) members.put(chosen.optString(i));
        JSONObject group = json("account", me.optString("account"), "name", name, "description", data.optString("description"),
                "group_type", data.optString("group_type", "open"), "join_type", data.optString("join_type", "direct_join"),
                "feed_create_scope", data.optString("feed_create_scope", "everyone"), "pins", array(data, "pins"),
                "profile_pic_thumbnail", data.optString("profile_pic_thumbnail", null), "pic_color", "#9575CD",
                "user_id", uid, "admins", new JSONArray().put(uid), "members", members,
                "invited", new JSONArray(), "requested", new JSONArray());
        return ok("result", groupView(store.insert("groups", group), me));
    }

    Object updateGroup(Request req) {
        JSONObject data = req.json();
        return withGroup(req, data.optString("_id"), (g, me) -> {
            if (!contains(g.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can edit the group");
            JSONObject fields = new JSONObject();
            for (String key : new String[]{"name", "description", "join_type", "feed_create_scope", "pins", "profile_pic_thumbnail"}) {
                if (data.has(key)) put(fields, key, data.opt(key));
            }
            return ok("result", groupView(store.update("groups", g.optString("_id"), fields), me));
        });
    }

    /** Joins an open group (or asks to, when it takes requests) or accepts an invitation. */
    Object joinGroup(JSONObject group, JSONObject me) {
        String uid = me.optString("_id");
        JSONObject fields = new JSONObject();
        if (contains(group.optJSONArray("invited"), uid) || "direct_join".equals(group.optString("join_type"))) {
            put(fields, "invited", without(array(group, "invited"), uid));
            if (!contains(group.optJSONArray("members"), uid)) put(fields, "members", array(group, "members").put(uid));
        } else if ("open".equals(group.optString("group_type"))) {
            if (!contains(group.optJSONArray("requested"), uid)) put(fields, "requested", array(group, "requested").put(uid));
        } else {
            return fail("This group is closed");
        }
        JSONObject now = store.update("groups", group.optString("_id"), fields);
        return ok("join_status", joinStatus(now, uid), "member_count", array(now, "members").length());
    }

    Object exitGroup(JSONObject group, JSONObject me) {
        String uid = me.optString("_id");
        if (!contains(group.optJSONArray("members"), uid)) return fail("You are not a member of this group");
        if (contains(group.optJSONArray("admins"), uid) && array(group, "admins").length() <= 1 && array(group, "members").length() > 1) {
            return fail("Make another member admin before you exit");
        }
        store.update("groups", group.optString("_id"), json("members", without(array(group, "members"), uid),
                "admins", without(array(group, "admins"), uid)));
        return ok();
    }

    Object processJoinRequest(Request req) {
        JSONObject data = req.json();
        return withGroup(req, data.optString("group_id"), (g, me) -> {
            if (!contains(g.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can answer requests");
            JSONArray requested = array(g, "requested");
            JSONArray members = array(g, "members");
            JSONArray ids = array(data, "requested_user_ids");
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                if (!contains(requested, id)) continue;
                requested = without(requested, id);
                if ("approve".equals(data.optString("action")) && !contains(members, id)) members.put(id);
            }
            JSONObject now = store.update("groups", g.optString("_id"), json("requested", requested, "members", members));
            return ok("member_count", array(now, "members").length());
        });
    }

    // ---- members ----

    /**
     * add-members / remove-members: a group's members or invitations, a group's or channel's admins
     * (action "admin"), a poll's invited people (by its owner), or an event's guests (action "participants", members as {name}).
     */
    Object changeMembers(Request req, boolean add) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String type = data.optString("type");
        String action = data.optString("action", "member");
        JSONArray ids = array(data, "members");
        if (type.equals("event")) {
            return withEvent(req, data.optString("_id"), (e, owner) -> addGuests(e, ids));
        }
        String collection = type.equals("channel") ? "channels" : type.equals("poll") ? "posts" : "groups";
        JSONObject record = store.find(collection, data.optString("_id"));
        if (record == null || !record.optString("account").equals(me.optString("account"))) return fail("No such " + type);
        boolean pollOwner = type.equals("poll") && record.optJSONObject("owner").optString("_id").equals(me.optString("_id"));
        if (!pollOwner && !contains(record.optJSONArray("admins"), me.optString("_id"))) return fail("Only an admin can change the members");
        String key = action.equals("admin") ? "admins" : action.equals("invited") || pollOwner ? "invited" : type.equals("channel") ? "followers" : "members";
        JSONArray list = array(record, key);
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if (add && !contains(list, id)) list.put(id);
            if (!add) list = without(list, id);
        }
        JSONObject fields = json(key, list);
        if (!add && (key.equals("members") || key.equals("followers"))) put(fields, "admins", minus(array(record, "admins"), ids));
        JSONObject now = store.update(collection, record.optString("_id"), fields);
        return ok("users_count", array(now, type.equals("channel") ? "followers" : "members").length());
    }

    /** A page of people: a channel's followers, a group's members (sub_type invited/requested), a poll's voters, an event's answers or attendees. */
    Object members(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String type = data.optString("type");
        String subType = data.optString("sub_type");
        String search = (data.isNull("search_key") ? data.isNull("name") ? "" : data.optString("name") : data.optString("search_key")).toLowerCase(Locale.ROOT);
        if (type.equals("event") && subType.equals("event_attendees")) {
            return attendees(me, data, search);
        }
        JSONArray ids;
        JSONArray admins = new JSONArray();
        if (type.equals("channel")) {
            JSONObject c = store.find("channels", data.optString("_id"));
            ids = c == null ? new JSONArray() : array(c, "followers");
            if (c != null) admins = array(c, "admins");
        } else if (type.equals("group")) {
            JSONObject g = store.find("groups", data.optString("_id"));
            ids = g == null ? new JSONArray() : array(g, subType.equals("invited") || subType.equals("requested") ? subType : "members");
            if (g != null) admins = array(g, "admins");
        } else if (type.equals("event")) {
            JSONObject e = store.find("events", data.optString("_id"));
            ids = new JSONArray();
            JSONObject answers = e == null ? new JSONObject() : e.optJSONObject("answers");
            for (String id : answers == null ? new ArrayList<String>() : keys(answers)) {
                if (subType.isEmpty() || subType.equals(answers.optString(id))) ids.put(id);
            }
        } else if (type.equals("poll")) {
            // voted / not_voted: the organisation's people by whether they have voted; invited: those asked to vote
            JSONObject poll = store.find("posts", data.optString("_id"));
            JSONObject votes = poll == null || poll.optJSONObject("votes") == null ? new JSONObject() : poll.optJSONObject("votes");
            ids = subType.equals("invited") && poll != null ? array(poll, "invited") : new JSONArray();
            JSONArray all = subType.equals("invited") ? new JSONArray() : store.list("users", u -> u.optString("account").equals(me.optString("account")));
            for (int i = 0; i < all.length(); i++) {
                String id = all.optJSONObject(i).optString("_id");
                if (array(votes, id).length() > 0 == subType.equals("voted")) ids.put(id);
            }
        } else if (type.isEmpty() || type.equals("profile")) {
            // no list named: the organisation's people (tagging searches by name)
            ids = new JSONArray();
            JSONArray all = store.list("users", u -> u.optString("account").equals(me.optString("account")));
            for (int i = 0; i < all.length(); i++) ids.put(all.optJSONObject(i).optString("_id"));
        } else {
            return fail("Unknown list " + type);
        }
        JSONArray people = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject user = store.find("users", ids.optString(i));
            if (user != null && displayName(user).toLowerCase(Locale.ROOT).contains(search)) {
                JSONObject p = person(user);
                put(p, "admin", contains(admins, user.optString("_id")));
                people.put(p);
            }
        }
        return page(data, people, p -> p);
    }

    /** The organisation's people, except those already in the list being chosen for. */
    Object chooseMembers(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String search = (data.isNull("name") ? data.isNull("search_key") ? "" : data.optString("search_key") : data.optString("name")).toLowerCase(Locale.ROOT);
        JSONObject group = data.optString("type").equals("group") ? store.find("groups", data.optString("_id")) : null;
        JSONArray found = store.list("users", u -> u.optString("account").equals(me.optString("account"))
                && !u.optString("_id").equals(me.optString("_id"))
                && (group == null || !contains(group.optJSONArray("members"), u.optString("_id")))
                && displayName(u).toLowerCase(Locale.ROOT).contains(search));
        return page(data, sortedBy(found, "firstname", true), FeedsV2Routes::person);
    }

    // ---- events ----

    Object withEvent(Request req, String id, Action action) {
        JSONObject me = req.requireUser();
        JSONObject event = store.find("events", id);
        if (event == null || event.optBoolean("deleted") || !event.optString("account").equals(me.optString("account"))) {
            return fail("This event is no longer available");
        }
        return action.apply(event, me);
    }

    JSONObject eventView(JSONObject event, JSONObject me) {
        JSONObject view = StubServer.parse(event.toString());
        String uid = me.optString("_id");
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        int going = 0, notGoing = 0, maybe = 0;
        for (String id : keys(answers)) {
            switch (answers.optString(id)) {
                case "going": going++; break;
                case "ngoing": notGoing++; break;
                case "maybe": maybe++; break;
            }
        }
        put(view, "status", answers.optString(uid));
        put(view, "going_count", going);
        put(view, "not_going_count", notGoing);
        put(view, "maybe_count", maybe);
        put(view, "user_checkin_status", contains(event.optJSONArray("checkins"), uid) ? "checkin" : "");
        put(view, "expired", isPast(event));
        put(view, "type", "event");
        put(view, "account_id", event.optString("account"));
        for (String key : new String[]{"answers", "checkins", "participants", "attendance", "account"}) view.remove(key);
        return view;
    }

    static boolean isPast(JSONObject event) {
        Date end = parse(event.optString("end_date"));
        return end != null && end.before(new Date());
    }

    /** upcoming (not yet ended, soonest first), past (ended, latest first) or all (with pins: those tagged with one). */
    Object events(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String type = data.optString("type", "upcoming");
        String name = data.optString("name").toLowerCase(Locale.ROOT);
        JSONArray pins = data.optJSONArray("pins");
        JSONArray found = store.list("events", e -> e.optString("account").equals(me.optString("account")) && !e.optBoolean("deleted")
                && e.optString("name").toLowerCase(Locale.ROOT).contains(name)
                && (type.equals("upcoming") ? !isPast(e) : type.equals("past") ? isPast(e)
                : pins == null || pins.length() == 0 || sharesAny(e.optJSONArray("pins"), pins)));
        List<JSONObject> list = toList(found);
        list.sort((a, b) -> {
            Date da = parse(a.optString("start_date")), db = parse(b.optString("start_date"));
            int c = (da == null ? new Date(0) : da).compareTo(db == null ? new Date(0) : db);
            return type.equals("past") ? -c : c;
        });
        return page(data, new JSONArray(list), e -> eventView(e, me));
    }

    /** Creates (the creator is its owner and goes) or, for the owner, updates an event. */
    Object saveEvent(Request req, boolean create) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        if (data.optString("name").trim().isEmpty()) return fail("Enter the event name");
        Date start = parse(data.optString("start_date")), end = parse(data.optString("end_date"));
        if (start == null || end == null) return fail("Select the event dates");
        if (!start.before(end)) return fail("The start must be before the end");
        JSONObject fields = StubServer.parse(data.toString());
        for (String key : new String[]{"_id", "temp_id", "status", "going_count", "not_going_count", "maybe_count",
                "user_checkin_status", "owner", "canceled", "account", "answers", "checkins", "participants", "attendance"}) {
            fields.remove(key);
        }
        if (fields.optBoolean("attendance_enabled") && !fields.has("attendance_statuses")) {
            put(fields, "attendance_statuses", new JSONArray()
                    .put(json("_id", "fully_attended", "lbl", "Attended", "color", "#2E7D32"))
                    .put(json("_id", "partially_attended", "lbl", "Partially attended", "color", "#EF6C00"))
                    .put(json("_id", "attended_permission", "lbl", "Attended with permission", "color", "#1565C0")));
        }
        JSONObject event;
        if (create) {
            put(fields, "account", me.optString("account"));
            put(fields, "owner", person(me));
            put(fields, "createdAt", format(new Date()));
            put(fields, "answers", json(me.optString("_id"), "going"));
            put(fields, "checkins", new JSONArray());
            put(fields, "participants", new JSONArray());
            put(fields, "attendance", new JSONObject());
            event = store.insert("events", fields);
        } else {
            JSONObject old = store.find("events", data.optString("_id"));
            if (old == null || old.optBoolean("deleted")) return fail("This event is no longer available");
            if (!old.optJSONObject("owner").optString("_id").equals(me.optString("_id"))) return fail("Only the owner can edit the event");
            event = store.update("events", old.optString("_id"), fields);
        }
        return ok("result", eventView(event, me));
    }

    Object changeEvent(JSONObject event, JSONObject me, String action) {
        if (!event.optJSONObject("owner").optString("_id").equals(me.optString("_id"))) return fail("Only the owner can change the event");
        JSONObject now;
        if (action.equals("cancel")) {
            now = store.update("events", event.optString("_id"), json("canceled", true));
        } else if (action.equals("delete")) {
            now = store.update("events", event.optString("_id"), json("deleted", true));
        } else {
            return fail("Unknown action " + action);
        }
        return ok("result", eventView(now, me));
    }

    Object answer(JSONObject event, JSONObject me, String status) {
        if (!status.equals("going") && !status.equals("ngoing") && !status.equals("maybe")) return fail("Unknown answer " + status);
        if (event.optBoolean("canceled")) return fail("This event is cancelled");
        if (isPast(event)) return fail("This event is over");
        String uid = me.optString("_id");
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        if (status.equals("going") && !"going".equals(answers.optString(uid)) && event.optBoolean("seat_limit_enabled")
                && goingCount(answers) >= event.optLong("seat_limit")) {
            return fail("No seats are left");
        }
        put(answers, uid, status);
        return ok("result", eventView(store.update("events", event.optString("_id"), json("answers", answers)), me));
    }

    static int goingCount(JSONObject answers) {
        int n = 0;
        for (String id : keys(answers)) if ("going".equals(answers.optString(id))) n++;
        return n;
    }

    /**
     * Check-in is open from checkin_open minutes before the start (30 when unset) until
     * checkin_close minutes after the end (30 when unset), for members who go.
     */
    Object checkIn(JSONObject event, JSONObject me) {
        String uid = me.optString("_id");
        if (!event.optBoolean("checkin_enabled")) return fail("Check-in is not enabled for this event");
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        if (!"going".equals(answers.optString(uid))) return fail("Only people who go can check in");
        Date start = parse(event.optString("start_date")), end = parse(event.optString("end_date"));
        long now = System.currentTimeMillis();
        long opens = start.getTime() - 60_000L * (event.optInt("checkin_open") == 0 ? 30 : event.optInt("checkin_open"));
        long closes = end.getTime() + 60_000L * (event.optInt("checkin_close") == 0 ? 30 : event.optInt("checkin_close"));
        if (now < opens || now > closes) return fail("Check-in is closed");
        JSONArray checkins = array(event, "checkins");
        if (!contains(checkins, uid)) checkins.put(uid);
        return ok("result", eventView(store.update("events", event.optString("_id"), json("checkins", checkins)), me));
    }

    /** The member's team (the rest of the organisation) with each one's answer, paged by the last one's _id. */
    Object teamStatus(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject event = store.find("events", data.optString("_id"));
        if (event == null) return fail("This event is no longer available");
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        List<JSONObject> team = toList(sortedBy(store.list("users", u -> u.optString("account").equals(me.optString("account"))
                && !u.optString("_id").equals(me.optString("_id"))), "_id", true));
        String after = data.optString("seq_id");
        JSONArray result = new JSONArray();
        for (JSONObject u : team) {
            if (!after.isEmpty() && u.optString("_id").compareTo(after) <= 0) continue;
            if (result.length() == PAGE) break;
            JSONObject p = person(u);
            put(p, "event_user_status", answers.optString(u.optString("_id")));
            result.put(p);
        }
        return ok("result", result);
    }

    /** Answers for members of the team at once: {_id, status} each. */
    Object teamAnswers(JSONObject event, JSONArray users) {
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            String status = u.optString("status");
            if (status.equals("going") || status.equals("ngoing") || status.equals("maybe")) put(answers, u.optString("_id"), status);
        }
        store.update("events", event.optString("_id"), json("answers", answers));
        return ok("going_count", goingCount(answers));
    }

    /** Guests added while marking attendance; the answer lists the new guest first. */
    Object addGuests(JSONObject event, JSONArray guests) {
        JSONArray participants = array(event, "participants");
        JSONArray added = new JSONArray();
        for (int i = 0; i < guests.length(); i++) {
            String name = guests.optJSONObject(i) == null ? "" : guests.optJSONObject(i).optString("name").trim();
            if (name.isEmpty()) continue;
            JSONObject guest = json("_id", store.newId(), "name", name, "type", "participants");
            participants.put(guest);
            added.put(attendee(guest, event));
        }
        store.update("events", event.optString("_id"), json("participants", participants));
        return attendanceAnswer(added, "", event);
    }

    JSONObject attendee(JSONObject person, JSONObject event) {
        JSONObject a = StubServer.parse(person.toString());
        JSONObject attendance = event.optJSONObject("attendance") == null ? new JSONObject() : event.optJSONObject("attendance");
        put(a, "status", attendance.optString(person.optString("_id")));
        if (!a.has("type")) put(a, "type", "users");
        return a;
    }

    JSONObject attendanceAnswer(JSONArray result, String next, JSONObject event) {
        return ok("result", result, "total_count", result.length(), "pagination", next,
                "accountId", event.optString("account"), "userId", "", "register_fcm_token", "");
    }

    /** Who goes, then the guests; for an attendance owner. Paged by position (seq_id). */
    Object attendees(JSONObject me, JSONObject data, String search) {
        JSONObject event = store.find("events", data.optString("_id"));
        if (event == null) return fail("This event is no longer available");
        if (!isAttendanceOwner(event, me)) return fail("Only the attendance owners can mark attendance");
        JSONArray all = new JSONArray();
        JSONObject answers = event.optJSONObject("answers") == null ? new JSONObject() : event.optJSONObject("answers");
        for (String id : keys(answers)) {
            JSONObject user = store.find("users", id);
            if (user != null && "going".equals(answers.optString(id))) all.put(attendee(person(user), event));
        }
        JSONArray guests = array(event, "participants");
        for (int i = 0; i < guests.length(); i++) all.put(attendee(guests.optJSONObject(i), event));
        int from = data.isNull("seq_id") || data.optString("seq_id").isEmpty() ? 0 : Integer.parseInt(data.optString("seq_id"));
        JSONArray result = new JSONArray();
        int matched = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (!a.optString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
            if (matched++ < from || result.length() == PAGE) continue;
            put(a, "seq_id", String.valueOf(matched));
            result.put(a);
        }
        return attendanceAnswer(result, String.valueOf(from + result.length()), event);
    }

    static boolean isAttendanceOwner(JSONObject event, JSONObject me) {
        JSONArray owners = event.optJSONArray("attendance_owners");
        for (int i = 0; owners != null && i < owners.length(); i++) {
            if (owners.optJSONObject(i) != null && owners.optJSONObject(i).optString("_id").equals(me.optString("_id"))) return true;
        }
        return event.optJSONObject("owner") != null && event.optJSONObject("owner").optString("_id").equals(me.optString("_id"));
    }

    /** An attendance owner's mark for one attendee; an empty status clears it. */
    Object markAttendance(JSONObject event, JSONObject data) {
        JSONObject attendance = event.optJSONObject("attendance") == null ? new JSONObject() : event.optJSONObject("attendance");
        String status = data.optString("status");
        JSONArray statuses = event.optJSONArray("attendance_statuses");
        boolean known = status.isEmpty();
        for (int i = 0; statuses != null && i < statuses.length(); i++) {
            if (statuses.optJSONObject(i).optString("_id").equals(status)) known = true;
        }
        if (!known) return fail("Unknown attendance status " + status);
        if (status.isEmpty()) attendance.remove(data.optString("_id"));
        else put(attendance, data.optString("_id"), status);
        store.update("events", event.optString("_id"), json("attendance", attendance));
        return ok();
    }

    // ---- leaderboards ----

    /**
     * Each leaderboard of the organisation (name, subName as its period): its people ranked by
     * value, highest first, each with {value, trend, sNo}, and the asking member's rank as yourSNo.
     */
    Object leaderboards(Request req) {
        JSONObject me = req.requireUser();
        JSONArray boards = store.list("leaderboards", b -> b.optString("account").equals(me.optString("account")));
        JSONArray result = new JSONArray();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject board = boards.optJSONObject(i);
            List<JSONObject> entries = toList(array(board, "entries"));
            entries.sort((x, y) -> Double.compare(y.optDouble("value"), x.optDouble("value")));
            JSONObject view = json("_id", board.optString("_id"), "name", board.optString("name"), "subName", board.optString("subName"));
            JSONArray ranked = new JSONArray();
            for (JSONObject entry : entries) {
                JSONObject user = store.find("users", entry.optString("user"));
                if (user == null) continue;
                JSONObject row = person(user);
                put(row, "data", json("value", entry.opt("value"), "trend", entry.optString("trend", "NA"), "sNo", ranked.length() + 1));
                ranked.put(row);
                if (user.optString("_id").equals(me.optString("_id"))) put(view, "yourSNo", ranked.length());
            }
            put(view, "data", ranked);
            if (ranked.length() > 0) result.put(view);
        }
        return ok("result", result);
    }

    // ---- helpers ----

    /** {"success": false, "reason": message}: the feeds screens show "reason" to the user. */
    static JSONObject fail(String message) {
        return json("success", false, "reason", message);
    }

    /** A member as the app's people lists show one; without a picture the app draws initials. */
    static JSONObject person(JSONObject user) {
        JSONObject p = json("_id", user.optString("_id"), "name", displayName(user),
                "designations", StubServer.designation(user), "pic_color", user.optString("pic_color", "#7986CB"),
                "type", "users", "admin", false, "deletedUser", false);
        if (!user.optString("profile_pic_thumbnail").isEmpty()) put(p, "profile_pic_thumbnail", user.optString("profile_pic_thumbnail"));
        return p;
    }

    static String displayName(JSONObject user) {
        if (user.has("firstname") || user.has("lastname")) return (user.optString("firstname") + " " + user.optString("lastname")).trim();
        return user.optString("name");
    }

    interface View {
        JSONObject of(JSONObject record);
    }

    /** A page of the list from the request's offset (seq_id or offset); "pagination" is the next page's offset. */
    static JSONObject page(JSONObject data, JSONArray all, View view) {
        int from = data.optInt("offset", data.optInt("seq_id", 0));
        int limit = data.optInt("limit", PAGE);
        JSONArray result = new JSONArray();
        for (int i = from; i < all.length() && result.length() < limit; i++) result.put(view.of(all.optJSONObject(i)));
        return ok("result", result, "pagination", from + result.length());
    }

    static JSONArray sortedBy(JSONArray list, String key, boolean ascending) {
        List<JSONObject> items = toList(list);
        items.sort((a, b) -> (ascending ? 1 : -1) * a.optString(key).compareToIgnoreCase(b.optString(key)));
        return new JSONArray(items);
    }

    static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    static List<String> keys(JSONObject json) {
        List<String> list = new ArrayList<>();
        json.keys().forEachRemaining(list::add);
        return list;
    }

    static JSONArray array(JSONObject json, String key) {
        JSONArray a = json.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    static JSONArray without(JSONArray array, String value) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++) if (!value.equals(array.optString(i))) out.put(array.opt(i));
        return out;
    }

    static JSONArray minus(JSONArray array, JSONArray values) {
        JSONArray out = array;
        for (int i = 0; i < values.length(); i++) out = without(out, values.optString(i));
        return out;
    }

    static boolean sharesAny(JSONArray a, JSONArray b) {
        for (int i = 0; a != null && i < a.length(); i++) if (contains(b, a.optString(i))) return true;
        return false;
    }

    static Date parse(String stamp) {
        try {
            return new SimpleDateFormat(STAMP, Locale.US).parse(stamp);
        } catch (ParseException e) {
            return null;
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat(STAMP, Locale.US).format(date);
    }
}
