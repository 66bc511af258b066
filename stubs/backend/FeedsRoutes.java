// Stand-in for the backend's social wall: posts, polls, comments, likes, votes, follows, search, uploaded media and the org chart.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Collections (each record carries its organisation in "account"):
 *   posts    type "post" or "poll"; owner (the author as the app shows people), text or question,
 *            images (media URLs), docs, videos, tags (people named), pins (its tags), postedIn with channel/group/event, options
 *            [{text}], votes {user id: [option indexes]}, likes [user ids], comment_count,
 *            createdAt (UTC, dd-MM-yyyy HH:mm:ss), seq (a counter: newer posts have larger ones)
 *   comments post, owner, comment, tags, createdAt
 *   follows  user, target (a followed member)
 *   pins     type (what the tags are picked for, e.g. "channel"), pin (the tag's name): the tags the app's tag picker lists and adds to
 *   feedback feedback_type, text, name, deviceInfo, user, audios (a voice note's media URL), createdAt
 *            (the app sends it to AppConstants.sandboxUrl, which start() points at this server)
 *   interest_groups  name, min, max, values [{_id, name}]: what members pick their interests from
 *            (one group, "Interests", is made for an organisation when it has none); a member's
 *            picks are kept on the "users" record as interests {group id: [value ids]}
 * A post goes out with the caller's view of it: liked, liked_count, voted, each option's votes and
 * voted, total_votes, can_vote, time_left, seq_id. Lists are newest first, PAGE posts a page; the
 * next page is asked for with the last post's seq_id (or _id). Uploaded files are kept in memory
 * and served under media/{id}/. A video goes to the S3 stand-in (AwsStandIn) with the keys that
 * feeds/get-cognito-login-details/ hands out; the post then names it by its key, which becomes the
 * object's URL.
 */
public class FeedsRoutes implements StubServer.Routes {

    static final int PAGE = 10;
    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final Map<String, byte[]> MEDIA = new ConcurrentHashMap<>();

    private StubServer server;
    private Store store;
    private long seq;

    @Override
    public void register(StubServer server) {
        this.server = server;
        this.store = server.store;

        server.post("feeds/post/", req -> createPost(req, "post"));
        server.post("feeds/poll/", req -> createPost(req, "poll"));
        server.post("feeds/audio/", req -> createPost(req, "post"));
        server.post("feeds/{accountId}/{userId}/post/", req -> createPost(req, "post"));
        server.post("feeds/wall/", this::wall);
        server.any("feeds/{accountId}/{userId}/wall/", this::wall);
        server.any("feeds/{accountId}/{userId}/polls/", req -> page(req, p -> p.optString("type").equals("poll")));
        server.post("feeds/profile-data/", this::profileData);
        server.post("feeds/profile/images/get/", this::profileImages);
        server.post("feeds/pin/get/", this::pins);
        server.post("feeds/pin/create/", this::createPin);
        server.post("feeds/search/", this::search);
        server.any("feeds/{accountId}/{userId}/{id}/get/", this::getPost);
        server.any("feeds/{accountId}/{userId}/{id}/{action}/", this::postAction);
        server.any("feeds/{accountId}/{userId}/{id}/comments/", this::comments);
        server.any("feeds/{accountId}/{userId}/{id}/comments/{before}/", this::comments);
        server.post("feeds/{accountId}/{userId}/{id}/comment/", this::comment);
        server.post("feeds/{accountId}/{userId}/{id}/comment/{commentId}/", this::comment);
        server.post("feeds/likes/", this::likes);
        server.post("feeds/poll/multi/vote/", req -> vote(req, req.json().optString("_id"), req.json().optJSONArray("indexes")));
        server.any("feeds/{accountId}/{userId}/{id}/{index}/vote/", req ->
                vote(req, req.param("id"), new JSONArray().put(Integer.parseInt(req.param("index")))));
        server.any("feeds/{accountId}/{userId}/follow/{id}/", this::follow);
        server.any("feeds/{accountId}/{userId}/followers/{id}/", req -> followList(req, true));
        server.any("feeds/{accountId}/{userId}/following/{id}/", req -> followList(req, false));
        server.post("feeds/profile/", this::profile);
        server.post("feeds/my-profile/", this::updateBio);
        server.post("feeds/user/update/", this::updateProfile);
        server.post("profile-picture/{accountId}/{userId}/", req -> setPicture(req, "profile_pic_thumbnail"));
        server.post("feeds/{accountId}/{userId}/cover-picture/", req -> setPicture(req, "cover_pic"));
        server.any("delete-profile-picture/{accountId}/{userId}/", req -> clearPicture(req, "profile_pic_thumbnail"));
        server.any("feeds/{accountId}/{userId}/delete-cover-picture/", req -> clearPicture(req, "cover_pic"));
        server.post("feeds/{accountId}/{userId}/suggestions/", this::interestGroups);
        server.post("feeds/social-interests/", this::saveInterests);
        server.post("feeds/get-cognito-login-details/", req -> ok("result", AwsStandIn.start().login(req.requireUser())));
        server.get("media/{id}/", this::media);
        server.get("s3/{bucket}/*", req -> {
            String key = req.param("bucket") + "/" + req.param("*");
            byte[] bytes = AwsStandIn.start().objects.get(key);
            // A key with no stored object gets a 404 with this server's JSON failure body, unlike
            // Amazon S3, which answers a missing key with an XML NoSuchKey error.
            if (bytes == null) return new StubServer.Reply(404, fail("No such object"));
            // The content type here comes only from the key's ending: image/jpeg for keys ending
            // in ".jpg" and video/mp4 for every other key. Amazon S3 instead serves each object
            // with the Content-Type that was stored when it was uploaded.
            return new StubServer.Reply(200, key.endsWith(".jpg") ? "image/jpeg" : "video/mp4", bytes);
        });
        server.post("calrono/organization/", this::organization);
        server.post("sparkfeed/{accountId}/{userId}/feedback/", this::feedback);
    }

    // ---- posts ----

    Object createPost(Request req, String type) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject post = StubServer.parse(data.toString());
        put(post, "type", type);
        put(post, "account", user.optString("account"));
        put(post, "owner", owner(user));
        put(post, "createdAt", now());
        put(post, "seq", nextSeq());
        put(post, "likes", new JSONArray());
        put(post, "votes", new JSONObject());
        put(post, "comment_count", 0);
        post.remove("_id");
        post.remove("liked");
        post.remove("voted");
        post.remove("isLocal");
        JSONArray videos = post.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            for (String key : new String[]{"filepath", "thumbnail"}) {
                String path = videos.optJSONObject(i).optString(key);
                if (!path.isEmpty() && !path.contains("://")) put(videos.optJSONObject(i), key, AwsStandIn.start().url(path));
            }
        }
        JSONArray images = new JSONArray();
        for (int i = 0; req.file("file" + i) != null; i++) images.put(saveMedia(req, req.file("file" + i).bytes));
        if (images.length() > 0) put(post, "images", images);
        voiceNote(req, post);
        JSONArray options = post.optJSONArray("options");
        if (options != null) {
            JSONArray texts = new JSONArray();
            for (int i = 0; i < options.length(); i++) {
                Object o = options.opt(i);
                texts.put(json("text", o instanceof JSONObject ? ((JSONObject) o).optString("text") : String.valueOf(o)));
            }
            put(post, "options", texts);
        }
        JSONObject stored = store.insert("posts", post);
        return ok("result", view(stored, user));
    }

    /** A recorded voice note comes as the "audio" part: kept, and named by its URL in place of the device's path. */
    void voiceNote(Request req, JSONObject record) {
        if (req.file("audio") == null) return;
        put(record, "audios", new JSONArray().put(saveMedia(req, req.file("audio").bytes)));
        record.remove("voice");
        record.remove("tempAudio");
    }

    /** A member's feedback (feedback_type, text, name, deviceInfo, a voice note), kept for the organisation. */
    Object feedback(Request req) {
        JSONObject user = req.requireUser();
        JSONObject feedback = StubServer.parse(req.json().toString());
        put(feedback, "account", user.optString("account"));
        put(feedback, "user", user.optString("_id"));
        put(feedback, "createdAt", now());
        voiceNote(req, feedback);
        return ok("result", store.insert("feedback", feedback));
    }

    /** The wall, or with "pins" (a tag search) the posts that carry any of those tags; channelId, eventId or group_id keeps it to those posted there. */
    Object wall(Request req) {
        JSONObject data = req.json();
        JSONArray pins = data.optJSONArray("pins");
        Predicate<JSONObject> filter = p -> pins == null || pins.length() == 0 || hasAnyTag(p, pins);
        for (String[] key : new String[][]{{"channelId", "channelId"}, {"eventId", "eventId"}, {"group_id", "groupId"}}) {
            if (!data.isNull(key[0])) filter = filter.and(p -> data.optString(key[0]).equals(p.optString(key[1])));
        }
        return page(req, filter);
    }

    /** The posts of one person, channel, group or event, of one kind, or carrying given tags. */
    Object profileData(Request req) {
        return page(req, ofProfile(req.json()));
    }

    /** The posts with pictures of one person or group, each with its author's colour (the app tiles the pictures on it). */
    Object profileImages(Request req) {
        JSONObject answer = (JSONObject) page(req, ofProfile(req.json()).and(p -> p.optJSONArray("images") != null && p.optJSONArray("images").length() > 0));
        JSONArray posts = answer.optJSONArray("result");
        for (int i = 0; posts != null && i < posts.length(); i++) {
            put(posts.optJSONObject(i), "pic_color", posts.optJSONObject(i).optJSONObject("owner").optString("pic_color", "#7986CB"));
        }
        return answer;
    }

    Predicate<JSONObject> ofProfile(JSONObject data) {
        String type = data.optString("type");
        String id = data.optString("_id", data.optString("value"));
        JSONArray pins = data.optJSONArray("pins");
        Predicate<JSONObject> filter;
        switch (type) {
            case "user":
                filter = p -> p.optJSONObject("owner") != null && p.optJSONObject("owner").optString("_id").equals(id);
                break;
            case "poll":
            case "global_search_poll":
                filter = p -> p.optString("type").equals("poll");
                break;
            case "channel":
            case "group":
            case "event":
                filter = p -> type.equals(p.optString("postedIn")) && id.equals(p.optString(type + "Id"));
                break;
            default:
                filter = p -> true;
        }
        if (pins != null && pins.length() > 0) filter = filter.and(p -> hasAnyTag(p, pins));
        return filter;
    }

    /** The organisation's tags of the asked type, by name, narrowed by search_key; offset and limit page them. */
    Object pins(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String search = data.isNull("search_key") ? "" : data.optString("search_key").trim().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        JSONArray pins = store.list("pins", p -> p.optString("account").equals(user.optString("account"))
                && p.optString("type").equals(data.optString("type")) && p.optString("pin").toLowerCase(Locale.ROOT).contains(search));
        for (int i = 0; i < pins.length(); i++) names.add(pins.optJSONObject(i).optString("pin"));
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int from = Math.min(data.optInt("offset"), names.size());
        List<String> page = names.subList(from, Math.min(names.size(), from + data.optInt("limit", 50)));
        return ok("result", new JSONArray(page), "next_offset", from + page.size());
    }

    /** A new tag of the given type for the organisation; a name it already has is kept once. */
    Object createPin(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String name = data.optString("pin").trim();
        if (name.isEmpty()) return json("success", false, "reason", "Enter a tag");
        if (store.count("pins", p -> p.optString("account").equals(user.optString("account")) && p.optString("type").equals(data.optString("type"))
                && p.optString("pin").equalsIgnoreCase(name)) == 0) {
            store.insert("pins", json("account", user.optString("account"), "type", data.optString("type"), "pin", name));
        }
        return ok();
    }

    Object search(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String name = data.optString("name").toLowerCase(Locale.ROOT);
        String kind = data.optString("search", "all");
        Predicate<JSONObject> matches = p -> (p.optString("text") + " " + p.optString("question")).toLowerCase(Locale.ROOT).contains(name);
        if (kind.equals("post") || kind.equals("poll")) {
            return page(req, matches.and(p -> p.optString("type").equals(kind)));
        }
        JSONArray people = store.list("users", u -> u.optString("account").equals(user.optString("account"))
                && displayName(u).toLowerCase(Locale.ROOT).contains(name));
        if (kind.equals("people")) {
            // The people tab pages by offset: seq_id is how many were sent before.
            int from = data.optString("seq_id").matches("\\d+") ? Integer.parseInt(data.optString("seq_id")) : 0;
            JSONArray shown = new JSONArray();
            for (int i = from; i < people.length() && i < from + PAGE; i++) shown.put(person(people.optJSONObject(i), user));
            return ok("result", shown, "seq_id", String.valueOf(from + shown.length()));
        }
        if (kind.equals("channel") || kind.equals("group") || kind.equals("event")) {
            return ok("result", store.list(kind + "s", c -> c.optString("account").equals(user.optString("account"))
                    && c.optString("name").toLowerCase(Locale.ROOT).contains(name)));
        }
        JSONArray groups = new JSONArray();
        for (String t : new String[]{"post", "poll"}) {
            JSONArray found = posts(user, matches.and(p -> p.optString("type").equals(t)));
            groups.put(json("type", t, "data", first(found, 3), "has_more", found.length() > 3));
        }
        JSONArray shown = new JSONArray();
        for (int i = 0; i < people.length(); i++) shown.put(owner(people.optJSONObject(i)));
        groups.put(json("type", "people", "data", first(shown, 3), "has_more", shown.length() > 3));
        return ok("result", groups, "accountId", user.optString("account"));
    }

    Object getPost(Request req) {
        JSONObject user = req.requireUser();
        JSONObject post = store.find("posts", req.param("id"));
        if (post == null || post.optBoolean("deleted")) return json("success", false, "reason", "This post is no longer available");
        return ok("result", view(post, user));
    }

    /** like, unlike, disable, enable and delete. */
    Object postAction(Request req) {
        JSONObject user = req.requireUser();
        JSONObject post = store.find("posts", req.param("id"));
        if (post == null) return fail("No such post");
        JSONArray likes = post.optJSONArray("likes") == null ? new JSONArray() : post.optJSONArray("likes");
        String me = user.optString("_id");
        switch (req.param("action")) {
            case "like":
                if (!contains(likes, me)) likes.put(me);
                break;
            case "unlike":
                likes = without(likes, me);
                break;
            case "disable":
            case "enable":
                store.update("posts", post.optString("_id"), json("disabled", req.param("action").equals("disable")));
                return ok("result", view(store.find("posts", post.optString("_id")), user));
            case "delete":
                if (!post.optJSONObject("owner").optString("_id").equals(me)) return fail("Only the author can delete a post");
                store.update("posts", post.optString("_id"), json("deleted", true));
                return ok("_id", post.optString("_id"));
            default:
                return fail("Unknown action " + req.param("action"));
        }
        JSONObject updated = store.update("posts", post.optString("_id"), json("likes", likes));
        return ok("result", view(updated, user));
    }

    // ---- comments ----

    Object comments(Request req) {
        JSONObject user = req.requireUser();
        String postId = req.param("id");
        JSONArray all = store.list("comments", c -> c.optString("post").equals(postId));
        int end = all.length();
        String before = req.param("before");
        if (before != null) {
            for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("_id").equals(before)) end = i;
        }
        // The newest page comes first; an earlier page ends just before the given comment.
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, end - 20); i < end; i++) page.put(all.optJSONObject(i));
        JSONObject post = store.find("posts", postId);
        return ok("result", page, "total_count", all.length(),
                "owner_id", post == null ? "" : post.optJSONObject("owner").optString("_id"),
                "disabled", post != null && post.optBoolean("disabled"));
    }

    /** A new comment; with commentId an edit, or with action "delete" a removal. */
    Object comment(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String postId = req.param("id");
        String commentId = req.param("commentId") != null ? req.param("commentId") : data.optString("commentId");
        if (!commentId.isEmpty()) {
            JSONObject existing = store.find("comments", commentId);
            if (existing == null || !existing.optJSONObject("owner").optString("_id").equals(user.optString("_id"))) {
                return fail("Only the author can change a comment");
            }
            if ("delete".equalsIgnoreCase(data.optString("action"))) {
                store.delete("comments", commentId);
                countComments(postId);
                return ok("deleted", true, "comment_id", commentId);
            }
            JSONObject fields = json("comment", data.optString("comment"));
            if (data.has("tags")) put(fields, "tags", data.optJSONArray("tags"));
            return ok("updated", true, "result", store.update("comments", commentId, fields));
        }
        JSONObject comment = json("post", postId, "account", user.optString("account"), "owner", owner(user),
                "comment", data.optString("comment"), "temp_id", data.optString("temp_id"), "createdAt", now());
        if (data.has("tags")) put(comment, "tags", data.optJSONArray("tags"));
        JSONObject stored = store.insert("comments", comment);
        countComments(postId);
        return ok("result", stored);
    }

    private void countComments(String postId) {
        if (store.find("posts", postId) != null) {
            store.update("posts", postId, json("comment_count", store.count("comments", c -> c.optString("post").equals(postId))));
        }
    }

    /** The people who liked a post. */
    Object likes(Request req) {
        JSONObject user = req.requireUser();
        JSONObject post = store.find("posts", req.json().optString("_id"));
        JSONArray people = new JSONArray();
        if (post != null) {
            JSONArray likes = post.optJSONArray("likes");
            for (int i = 0; likes != null && i < likes.length(); i++) {
                JSONObject liker = store.find("users", likes.optString(i));
                if (liker != null) people.put(person(liker, user));
            }
        }
        return ok("result", people);
    }

    // ---- polls ----

    Object vote(Request req, String postId, JSONArray indexes) {
        JSONObject user = req.requireUser();
        JSONObject post = store.find("posts", postId);
        if (post == null || !post.optString("type").equals("poll")) return fail("No such poll");
        if (expired(post)) return fail("This poll has expired");
        JSONObject votes = post.optJSONObject("votes") == null ? new JSONObject() : post.optJSONObject("votes");
        JSONArray chosen = indexes == null ? new JSONArray() : indexes;
        if (!post.optBoolean("allow_multiple_options") && chosen.length() > 1) return fail("Only one option may be chosen");
        put(votes, user.optString("_id"), chosen);
        return ok("result", view(store.update("posts", postId, json("votes", votes)), user));
    }

    // ---- people ----

    Object follow(Request req) {
        JSONObject user = req.requireUser();
        String target = req.param("id");
        JSONObject existing = store.list("follows", f -> f.optString("user").equals(user.optString("_id"))
                && f.optString("target").equals(target)).optJSONObject(0);
        if (existing != null) {
            store.delete("follows", existing.optString("_id"));
            return ok("following", false);
        }
        store.insert("follows", json("user", user.optString("_id"), "target", target, "account", user.optString("account")));
        return ok("following", true);
    }

    Object followList(Request req, boolean followers) {
        JSONObject user = req.requireUser();
        String id = req.param("id");
        JSONArray result = new JSONArray();
        JSONArray follows = store.list("follows", f -> (followers ? f.optString("target") : f.optString("user")).equals(id));
        for (int i = 0; i < follows.length(); i++) {
            JSONObject person = store.find("users", follows.optJSONObject(i).optString(followers ? "user" : "target"));
            if (person != null) result.put(person(person, user));
        }
        return ok("result", result);
    }

    /** A member's profile page: who they are, their counts, and whether the caller follows them. */
    Object profile(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject member = store.find("users", data.optString("userId", user.optString("_id")));
        if (member == null || !member.optString("account").equals(user.optString("account"))) return fail("No such member");
        return ok("profile", profileOf(member, user));
    }

    JSONObject profileOf(JSONObject member, JSONObject viewer) {
        JSONObject p = person(member, viewer);
        String id = member.optString("_id");
        put(p, "type", "user");
        put(p, "email", member.optString("email"));
        put(p, "mobile", member.optString("mobile"));
        put(p, "bio", member.optString("bio"));
        put(p, "cover_pic", member.optString("cover_pic"));
        put(p, "profile_pic_original", member.optString("profile_pic_thumbnail"));
        put(p, "followers", store.count("follows", f -> f.optString("target").equals(id)));
        put(p, "following_count", store.count("follows", f -> f.optString("user").equals(id)));
        put(p, "active", true);
        put(p, "profile_data", json("_id", "default", "name", "Default", "template", 0, "enable_bio", true, "cover_pic_editable", true));
        JSONArray about = new JSONArray();
        if (!member.optString("email").isEmpty()) about.put(json("lbl", "Email", "value", member.optString("email"), "email", "true"));
        if (!member.optString("mobile").isEmpty()) about.put(json("lbl", "Mobile", "value", member.optString("mobile"), "mobile", "true",
                "dialing_code", member.optString("country_code")));
        JSONArray tabs = new JSONArray().put(json("_id", "info", "name", "about", "type", "info", "fields", about))
                .put(json("_id", "feeds", "name", "posts", "type", "feeds")).put(json("_id", "photos", "name", "photos", "type", "photos"));
        JSONArray groups = interestGroupsOf(member.optString("account"));
        JSONObject chosen = member.optJSONObject("interests");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray ids = chosen == null ? null : chosen.optJSONArray(group.optString("_id"));
            JSONArray values = new JSONArray();
            JSONArray options = group.optJSONArray("values");
            for (int j = 0; options != null && j < options.length(); j++) {
                if (contains(ids, options.optJSONObject(j).optString("_id"))) values.put(options.optJSONObject(j));
            }
            tabs.put(json("_id", group.optString("_id"), "name", group.optString("name"), "type", "suggestions", "values", values));
        }
        put(p, "tabs", tabs);
        // The header's contact buttons: message, and call or email where the member has them.
        JSONArray actions = new JSONArray().put(json("_id", "message", "lbl", "Message", "type", "calrono_message"));
        if (!member.optString("mobile").isEmpty()) actions.put(json("_id", "phone", "lbl", "Call", "type", "phone"));
        if (!member.optString("email").isEmpty()) actions.put(json("_id", "email", "lbl", "Email", "type", "email"));
        put(p, "quick_actions", actions);
        if (id.equals(viewer.optString("_id"))) {
            put(p, "profile_edit_fields", editFields(member));
            put(p, "completion_percentage", StartRoutes.completion(member));
        }
        return p;
    }

    /**
     * What the edit-profile form shows: each field by its key on the member's record. A new
     * picture comes back as a file part under its field's id, which updateProfile stores.
     */
    static JSONArray editFields(JSONObject member) {
        JSONArray fields = new JSONArray();
        String[][] editable = {{"firstname", "First name"}, {"lastname", "Last name"}, {"designation", "Designation"}};
        for (String[] f : editable) {
            fields.put(json("_id", f[0], "name", f[1], "type", "text", "value", member.optString(f[0]), "editable", true,
                    "required", f[0].equals("firstname"), "completion_field", true));
        }
        fields.put(json("_id", "profile_pic_thumbnail", "name", "Profile picture", "type", "profile_pic",
                "value", member.optString("profile_pic_thumbnail"), "editable", true));
        fields.put(json("_id", "cover_pic", "name", "Cover picture", "type", "cover_pic", "value", member.optString("cover_pic"), "editable", true));
        return fields;
    }

    /** The organisation's interest groups (name, min, max, values [{_id, name}]) that members pick from. */
    Object interestGroups(Request req) {
        JSONObject user = req.requireUser();
        return ok("result", json("suggestions", interestGroupsOf(user.optString("account"))));
    }

    /** An organisation gets one group, "Interests", the first time its groups are read. */
    JSONArray interestGroupsOf(String account) {
        JSONArray groups = store.list("interest_groups", g -> g.optString("account").equals(account));
        if (groups.length() > 0) return groups;
        JSONArray values = new JSONArray();
        String[] names = {"Reading", "Music", "Travel", "Sports", "Cooking", "Photography"};
        for (int i = 0; i < names.length; i++) values.put(json("_id", "interest" + (i + 1), "name", names[i]));
        return new JSONArray().put(store.insert("interest_groups",
                json("account", account, "name", "Interests", "min", 1, "max", 3, "values", values)));
    }

    /** {group id: [value ids]}: the member's picks replace what they had in those groups. */
    Object saveInterests(Request req) {
        JSONObject user = req.requireUser();
        JSONObject picks = req.json();
        JSONObject interests = user.optJSONObject("interests") == null ? new JSONObject() : user.optJSONObject("interests");
        for (java.util.Iterator<String> groups = picks.keys(); groups.hasNext(); ) {
            String group = groups.next();
            put(interests, group, picks.optJSONArray(group));
        }
        store.update("users", user.optString("_id"), json("interests", interests));
        return ok("result", interests);
    }

    Object updateBio(Request req) {
        JSONObject user = req.requireUser();
        JSONObject updated = store.update("users", user.optString("_id"), json("bio", req.json().optString("bio").trim()));
        return ok("result", profileOf(updated, updated));
    }

    /** The fields of the edit-profile form, each under its field id, and any new pictures. */
    Object updateProfile(Request req) {
        JSONObject user = req.requireUser();
        JSONObject fields = req.json();
        fields.remove("_id");
        fields.remove("account");
        for (String name : new String[]{"profile_pic_thumbnail", "cover_pic"}) {
            if (req.file(name) != null) put(fields, name, saveMedia(req, req.file(name).bytes));
        }
        JSONObject updated = store.update("users", user.optString("_id"), fields);
        return ok("result", profileOf(updated, updated));
    }

    Object setPicture(Request req, String key) {
        JSONObject user = req.requireUser();
        StubServer.Part part = req.file(key);
        if (part == null && !req.files().isEmpty()) part = req.files().values().iterator().next();
        if (part == null) return fail("No picture was sent");
        String url = saveMedia(req, part.bytes);
        store.update("users", user.optString("_id"), json(key, url));
        return ok("result", json(key, url), key, url);
    }

    Object clearPicture(Request req, String key) {
        JSONObject user = req.requireUser();
        store.update("users", user.optString("_id"), json(key, ""));
        return ok("pic", key.equals("cover_pic") ? "cover" : "profile");
    }

    /** Managers above the focused member, colleagues beside them and reportees below, from "manager_id". */
    Object organization(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String focusedId = data.optString("focused_user", user.optString("_id"));
        JSONObject focused = store.find("users", focusedId);
        if (focused == null) focused = user;
        JSONObject f = focused;
        String account = user.optString("account");
        JSONArray managers = new JSONArray();
        JSONObject manager = store.find("users", f.optString("manager_id"));
        if (manager != null) managers.put(person(manager, user));
        JSONArray colleagues = new JSONArray();
        JSONArray sameManager = store.list("users", u -> u.optString("account").equals(account)
                && u.optString("manager_id").equals(f.optString("manager_id")));
        for (int i = 0; i < sameManager.length(); i++) colleagues.put(person(sameManager.optJSONObject(i), user));
        JSONArray reportees = new JSONArray();
        JSONArray below = store.list("users", u -> u.optString("manager_id").equals(f.optString("_id")));
        for (int i = 0; i < below.length(); i++) reportees.put(person(below.optJSONObject(i), user));
        return ok("result", json("managers", managers, "colleagues", colleagues, "reportees", reportees));
    }

    Object media(Request req) {
        byte[] bytes = MEDIA.get(req.param("id"));
        if (bytes == null) return new StubServer.Reply(404, fail("No such file"));
        return new StubServer.Reply(200, "image/jpeg", bytes);
    }

    // ---- helpers ----

    /** One page of the caller's organisation's posts that pass the filter, newest first. */
    Object page(Request req, Predicate<JSONObject> filter) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        long before = Long.MAX_VALUE;
        String cursor = data.optString("seq_id");
        if (!cursor.isEmpty()) {
            JSONObject byId = store.find("posts", cursor);
            if (byId != null) before = byId.optLong("seq");
            else try {
                before = Long.parseLong(cursor);
            } catch (NumberFormatException e) {
                return fail("Bad seq_id " + cursor);
            }
        }
        long b = before;
        JSONArray found = posts(user, filter.and(p -> p.optLong("seq") < b));
        JSONArray page = first(found, PAGE);
        JSONObject answer = ok("result", page);
        if (page.length() > 0) put(answer, "seq_id", page.optJSONObject(page.length() - 1).optString("seq_id"));
        return answer;
    }

    /** The caller's organisation's live posts that pass the filter, newest first, as the caller sees them. */
    JSONArray posts(JSONObject user, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = store.list("posts", p -> p.optString("account").equals(user.optString("account")) && !p.optBoolean("deleted"));
        for (int i = 0; i < all.length(); i++) if (filter.test(all.optJSONObject(i))) list.add(all.optJSONObject(i));
        list.sort((x, y) -> Long.compare(y.optLong("seq"), x.optLong("seq")));
        JSONArray result = new JSONArray();
        for (JSONObject p : list) result.put(view(p, user));
        return result;
    }

    JSONObject view(JSONObject post, JSONObject user) {
        JSONObject out = StubServer.parse(post.toString());
        String me = user.optString("_id");
        JSONArray likes = post.optJSONArray("likes") == null ? new JSONArray() : post.optJSONArray("likes");
        put(out, "liked", contains(likes, me));
        put(out, "liked_count", likes.length());
        // Zero-padded: the app sorts the wall by seq_id as text (and reads it as an int).
        put(out, "seq_id", String.format(Locale.US, "%010d", post.optLong("seq")));
        put(out, "account_id", post.optString("account"));
        out.remove("likes");
        out.remove("seq");
        if (post.optString("type").equals("poll")) {
            JSONObject votes = post.optJSONObject("votes") == null ? new JSONObject() : post.optJSONObject("votes");
            JSONArray mine = votes.optJSONArray(me);
            JSONArray options = post.optJSONArray("options") == null ? new JSONArray() : post.optJSONArray("options");
            JSONArray counted = new JSONArray();
            int total = 0;
            for (int i = 0; i < options.length(); i++) {
                int count = 0;
                for (java.util.Iterator<String> voters = votes.keys(); voters.hasNext(); ) if (containsIndex(votes.optJSONArray(voters.next()), i)) count++;
                total += count;
                counted.put(json("text", options.optJSONObject(i).optString("text"), "votes", count, "voted", containsIndex(mine, i)));
            }
            put(out, "options", counted);
            put(out, "total_votes", total);
            put(out, "voted", mine != null && mine.length() > 0);
            put(out, "can_vote", !expired(post));
            put(out, "time_left", expired(post) ? "expired" : timeLeft(post));
            out.remove("votes");
        }
        return out;
    }

    boolean expired(JSONObject post) {
        Date end = parse(post.optString("end_date"));
        return end != null && end.before(new Date());
    }

    String timeLeft(JSONObject post) {
        Date end = parse(post.optString("end_date"));
        if (end == null) return "";
        long minutes = (end.getTime() - System.currentTimeMillis()) / 60000;
        if (minutes >= 24 * 60) return (minutes / (24 * 60)) + " days left";
        if (minutes >= 60) return (minutes / 60) + " hours left";
        return minutes + " minutes left";
    }

    /** A poll's end date is written in the device's own form: local time. */
    static Date parse(String text) {
        try {
            return text.isEmpty() ? null : new SimpleDateFormat(STAMP, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat(STAMP, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Above every stored post's, and small: the app reads a page's seq_id as an int. */
    synchronized long nextSeq() {
        JSONArray all = store.list("posts", p -> true);
        for (int i = 0; i < all.length(); i++) seq = Math.max(seq, all.optJSONObject(i).optLong("seq"));
        return ++seq;
    }

    String saveMedia(Request req, byte[] bytes) {
        String id = store.newId();
        MEDIA.put(id, bytes);
        return System.getProperty("calrono.baseUrl") + "media/" + id + "/";
    }

    static JSONObject owner(JSONObject user) {
        return json("_id", user.optString("_id"), "name", displayName(user),
                "profile_pic_thumbnail", user.optString("profile_pic_thumbnail"),
                "designations", StubServer.designation(user), "gender", user.optString("gender"),
                "pic_color", user.optString("pic_color", "#7986CB"));
    }

    JSONObject person(JSONObject other, JSONObject viewer) {
        JSONObject p = owner(other);
        put(p, "following", store.count("follows", f -> f.optString("user").equals(viewer.optString("_id"))
                && f.optString("target").equals(other.optString("_id"))) > 0);
        return p;
    }

    static String displayName(JSONObject user) {
        String name = (user.optString("firstname") + " " + user.optString("lastname")).trim();
        return name.isEmpty() ? user.optString("name") : name;
    }

    /** Whether the post's own tags ("pins"; its "tags" are the people it names) include any of the asked ones. */
    static boolean hasAnyTag(JSONObject post, JSONArray pins) {
        JSONArray tags = post.optJSONArray("pins");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            Object tag = tags.opt(i);
            String id = tag instanceof JSONObject ? ((JSONObject) tag).optString("_id") : String.valueOf(tag);
            for (int j = 0; j < pins.length(); j++) {
                Object pin = pins.opt(j);
                if (id.equals(pin instanceof JSONObject ? ((JSONObject) pin).optString("_id") : String.valueOf(pin))) return true;
            }
        }
        return false;
    }

    static JSONArray first(JSONArray array, int n) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length() && i < n; i++) out.put(array.opt(i));
        return out;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    static boolean containsIndex(JSONArray array, int index) {
        for (int i = 0; array != null && i < array.length(); i++) if (array.optInt(i, -1) == index) return true;
        return false;
    }

    static JSONArray without(JSONArray array, String value) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length(); i++) if (!value.equals(array.optString(i))) out.put(array.opt(i));
        return out;
    }
}
