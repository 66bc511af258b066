// Stand-in for the backend's leave endpoints: the landing page, balances, applying and cancelling leaves and comp-offs, the manager's decisions, team lists and comp-off work dates.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Collections (each record carries "account"):
 *   leaveProfiles (synced to the app by StartRoutes): the organisation's leave policy, with "from"
 *     and "to" of the business year ("dd-MM-yyyy HH:mm:ss") and "leaves", its leave types ({_id,
 *     type, sub_type "compensatory" | "optional" | "", quota in days a year, no_balance,
 *     custom_date_allowed});
 *   holidayProfiles and workdayProfiles (synced too): "holidays" ({_id, name, from_date,
 *     from_session, to_date, to_session, type [{_id, name, is_optional_holiday}]}) and "workdays"
 *     ({day "monday", session});
 *   leaves: the applications: user, type {_id, type}, applied_from/applied_to {date dd-MM-yyyy,
 *     half first|second|full}, duration, leave_reason, status (pending, approved, rejected,
 *     canceled, or approved-canceled while a withdrawal waits for the manager), version,
 *     applied_on, last_updated_on, reject_reason; a comp-off request has compensatory 1 and
 *     compensatory_dates [{date, session}].
 * Read from the other parts: users (name or firstname and lastname, designation, and "manager",
 * the member's manager) and attendance_actions (the days worked, for the comp-off dates).
 *
 * A type's balance is its yearly quota plus the approved comp-off days credited to it, less the
 * leaves of that type that are pending, approved or waiting for withdrawal.
 */
public class LeaveRoutes implements StubServer.Routes {

    static final String DAY = "dd-MM-yyyy";
    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final List<String> HOLDING = Arrays.asList("pending", "approved", "approved-canceled");
    static final int PAGE = 20;

    private Store store;

    @Override
    public void register(StubServer server) {
        store = server.store;
        server.post("leave/landing/", this::landing);
        server.post("leave/get-applied-leaves/", this::appliedLeaves);
        server.post("leave/apply-leaves/", this::apply);
        server.post("leave/update-leave/", this::decide);
        server.post("leave/cancel-leave/", this::cancel);
        server.post("leave/get-leave/", this::getLeave);
        server.post("leave/manager/get-applied-leaves/", this::teamRequests);
        server.post("leave/reportee/get-applied-leaves/", this::memberLeaves);
        server.post("leave/team-users/", this::teamUsers);
        server.post("leave/compensatory-dates/", this::compensatoryDates);
    }

    // ---- the landing page ----

    /**
     * Who is on leave this week (approved leaves, by day and session), the user's balances, the top
     * leave takers of the business year, the request counts, the coming holidays and the business
     * year itself.
     */
    private JSONObject landing(Request req) {
        JSONObject me = req.requireUser();
        String account = me.optString("account");
        JSONObject onLeave = new JSONObject(), users = new JSONObject();
        JSONArray byDate = new JSONArray();
        Calendar day = today();
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
            JSONObject sessions = json("first", new JSONArray(), "second", new JSONArray(), "full", new JSONArray());
            int count = 0;
            for (JSONObject leave : leaves(l -> l.optString("account").equals(account) && l.optString("status").startsWith("approved"))) {
                String session = sessionOn(leave, day.getTime());
                if (session == null) continue;
                JSONObject member = store.find("users", owner(leave));
                sessions.optJSONArray(session).put(json("user_id", owner(leave), "leave_id", leave.optString("_id"), "session", session));
                put(onLeave, leave.optString("_id"), leaveJson(leave, me));
                if (member != null) put(users, member.optString("_id"), userJson(member));
                count++;
            }
            if (count > 0) byDate.put(json(format(day.getTime(), "yyyy-MM-dd"), sessions));
        }
        JSONObject profile = profile(account, "leaveProfiles");
        JSONObject result = json("on_leave_users", onLeave, "on_leave_user_data", users, "leave_by_date", byDate,
                "leaves", balances(me), "top_leave_takers", topLeaveTakers(account), "leave_count_data", requestCounts(me),
                "holidays", comingHolidays(account));
        if (profile != null) put(result, "leaves_date_range", json("from", profile.optString("from"), "to", profile.optString("to")));
        return ok("result", result);
    }

    /** The members with the most approved leave days, at most five. */
    private JSONArray topLeaveTakers(String account) {
        Map<String, Double> taken = new LinkedHashMap<>();
        for (JSONObject leave : leaves(l -> l.optString("account").equals(account) && l.optString("status").equals("approved")
                && l.optInt("compensatory") != 1)) {
            taken.merge(owner(leave), leave.optDouble("duration", 0), Double::sum);
        }
        List<Map.Entry<String, Double>> ranked = new ArrayList<>(taken.entrySet());
        ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        JSONArray top = new JSONArray();
        for (Map.Entry<String, Double> entry : ranked.subList(0, Math.min(5, ranked.size()))) {
            JSONObject member = store.find("users", entry.getKey());
            if (member != null) top.put(json("user", userJson(member), "total_leave", entry.getValue()));
        }
        return top;
    }

    private JSONArray requestCounts(JSONObject me) {
        String id = me.optString("_id");
        int mine = leaves(l -> owner(l).equals(id) && waiting(l)).size();
        int team = leaves(l -> waiting(l) && isManagerOf(me, owner(l))).size();
        return new JSONArray()
                .put(json("_id", "my_request", "type", "My Request", "value", mine))
                .put(json("_id", "teams_request", "type", "Team's Request", "value", team))
                .put(json("_id", "my_team", "type", "My Team", "value", team(me, "my_team").size()))
                .put(json("_id", "organization", "type", "Organization", "value", team(me, "organization").size()));
    }

    private JSONArray comingHolidays(String account) {
        JSONObject profile = profile(account, "holidayProfiles");
        List<JSONObject> coming = new ArrayList<>();
        JSONArray holidays = profile == null ? new JSONArray() : profile.optJSONArray("holidays");
        for (int i = 0; holidays != null && i < holidays.length(); i++) {
            JSONObject holiday = holidays.optJSONObject(i);
            String last = holiday.optString("to_date", holiday.optString("from_date"));
            if (!parse(last, DAY).before(today().getTime())) coming.add(holiday);
        }
        coming.sort((a, b) -> parse(a.optString("from_date"), DAY).compareTo(parse(b.optString("from_date"), DAY)));
        return new JSONArray(coming);
    }

    // ---- the user's own leaves ----

    private JSONObject appliedLeaves(Request req) {
        JSONObject me = req.requireUser();
        return ok("result", leavesOf(me, me.optString("_id"), null), "leaves", balances(me));
    }

    /**
     * A leave or a comp-off request, stored as pending. A leave needs enough balance of its type
     * unless the type has none to keep.
     */
    private JSONObject apply(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject type = leaveType(me.optString("account"), data.optJSONObject("type") == null ? "" : data.optJSONObject("type").optString("_id"));
        if (type == null) return fail("Unknown leave type");
        boolean compOff = data.optInt("compensatory") == 1;
        double duration = data.optDouble("duration", 0);
        if (!compOff && !type.optBoolean("no_balance") && duration > balance(me, type)) return fail("Not enough " + type.optString("type") + " balance");
        String now = format(new Date(), STAMP);
        JSONObject leave = json("account", me.optString("account"), "user", me.optString("_id"), "user_id", me.optString("_id"),
                "type", json("_id", type.optString("_id"), "type", type.optString("type"), "name", type.optString("type")),
                "duration", duration, "leave_reason", data.optString("leave_reason"), "status", "pending", "version", 1,
                "applied_on", data.optString("applied_on", now), "last_updated_on", now, "reject_reason", "");
        if (compOff) {
            put(leave, "compensatory", 1);
            put(leave, "compensatory_dates", data.optJSONArray("compensatory_dates"));
        } else {
            put(leave, "applied_from", data.optJSONObject("applied_from"));
            put(leave, "applied_to", data.optJSONObject("applied_to"));
        }
        put(leave, "leaveProfiles", data.optJSONArray("leaveProfiles"));
        leave = store.insert("leaves", leave);
        JSONObject result = put(leaveJson(leave, me), "leave_type", balanceJson(me, type));
        return ok("result", result, "temp_id", data.optString("temp_id"), "_id", leave.optString("_id"), "version", 1);
    }

    /**
     * The owner cancels a pending leave at once; an approved one waits for the manager as
     * approved-canceled.
     */
    private JSONObject cancel(Request req) {
        JSONObject me = req.requireUser();
        JSONObject leave = store.find("leaves", req.json().optString("leave_id"));
        if (leave == null || !owner(leave).equals(me.optString("_id"))) return fail("No such leave");
        String status;
        switch (leave.optString("status")) {
            case "pending":
                status = "canceled";
                break;
            case "approved":
                status = "approved-canceled";
                break;
            default:
                return fail("This leave can't be cancelled");
        }
        leave = change(leave, status, "", me);
        JSONObject type = leaveType(me.optString("account"), leave.optJSONObject("type").optString("_id"));
        return ok("result", json("leave_id", leave.optString("_id"), "status", status, "version", leave.optInt("version"),
                "last_updated_on", leave.optString("last_updated_on"), "leave", leaveJson(leave, me),
                "leave_type", type == null ? null : balanceJson(me, type)));
    }

    private JSONObject getLeave(Request req) {
        JSONObject me = req.requireUser();
        JSONObject leave = store.find("leaves", req.json().optString("leave_id"));
        if (leave == null || !leave.optString("account").equals(me.optString("account"))) {
            return json("success", false, "reason", "This leave does not exist any more");
        }
        return ok("result", leaveJson(leave, me));
    }

    // ---- the manager ----

    private JSONObject teamRequests(Request req) {
        JSONObject me = req.requireUser();
        JSONArray result = new JSONArray();
        for (JSONObject leave : newestFirst(leaves(l -> isManagerOf(me, owner(l))))) result.put(leaveJson(leave, me));
        return ok("result", result);
    }

    /**
     * The manager approves or rejects pending requests, and accepts (canceled) or refuses
     * (approved) a withdrawal; an approved comp-off credits its days to the comp-off type. Leaves of
     * other members' teams stay as they are.
     */
    private JSONObject decide(Request req) {
        JSONObject me = req.requireUser();
        JSONArray decisions = req.json().optJSONArray("leaves");
        JSONArray result = new JSONArray();
        for (int i = 0; decisions != null && i < decisions.length(); i++) {
            JSONObject decision = decisions.optJSONObject(i);
            JSONObject leave = store.find("leaves", decision.optString("leave_id"));
            if (leave == null) continue;
            String from = leave.optString("status"), to = decision.optString("status");
            boolean allowed = isManagerOf(me, owner(leave)) && (from.equals("pending") && (to.equals("approved") || to.equals("rejected"))
                    || from.equals("approved-canceled") && (to.equals("canceled") || to.equals("approved")));
            if (allowed) leave = change(leave, to, decision.optString("reject_reason"), me);
            result.put(json("leave_id", leave.optString("_id"), "status", leave.optString("status"),
                    "version", leave.optInt("version"), "last_updated_on", leave.optString("last_updated_on")));
        }
        return ok("result", result);
    }

    /** One member's leaves and balances, filtered by "status" and "type" (names) when given. */
    private JSONObject memberLeaves(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject member = store.find("users", data.optString("userId"));
        if (member == null || !member.optString("account").equals(me.optString("account"))) return fail("No such member");
        return ok("result", leavesOf(me, member.optString("_id"), data.optJSONObject("filters")), "leaves", balances(member));
    }

    // ---- team lists ----

    /**
     * "my_team" (the members whose manager is the user) or "organization", by name, filtered by
     * "search_key" and paged after "seq_id".
     */
    private JSONObject teamUsers(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String search = data.optString("search_key").toLowerCase(Locale.US);
        List<JSONObject> members = team(me, data.optString("type"));
        members.removeIf(m -> !name(m).toLowerCase(Locale.US).contains(search));
        members.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
        int after = data.optString("seq_id").isEmpty() ? 0 : Integer.parseInt(data.optString("seq_id"));
        JSONArray page = new JSONArray();
        for (int i = after; i < Math.min(after + PAGE, members.size()); i++) {
            page.put(put(userJson(members.get(i)), "sequence", String.valueOf(i + 1)));
        }
        return ok("result", page, "total_count", members.size());
    }

    private List<JSONObject> team(JSONObject me, String type) {
        JSONArray all = store.list("users", u -> u.optString("account").equals(me.optString("account"))
                && (type.equals("organization") || u.optString("manager").equals(me.optString("_id"))));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.optJSONObject(i));
        return list;
    }

    // ---- comp-off ----

    /**
     * The non-working days of the business year (weekly days off and full-day holidays) on which
     * the user was at work, by the attendance actions, and that no comp-off request holds yet.
     */
    private JSONObject compensatoryDates(Request req) {
        JSONObject me = req.requireUser();
        String account = me.optString("account");
        List<String> claimed = new ArrayList<>();
        for (JSONObject request : leaves(l -> owner(l).equals(me.optString("_id")) && l.optInt("compensatory") == 1 && HOLDING.contains(l.optString("status")))) {
            JSONArray dates = request.optJSONArray("compensatory_dates");
            for (int i = 0; dates != null && i < dates.length(); i++) claimed.add(dates.optJSONObject(i).optString("date"));
        }
        Map<String, long[]> worked = new LinkedHashMap<>();
        JSONArray actions = store.list("attendance_actions", a -> a.optString("account").equals(account) && a.optString("user").equals(me.optString("_id")));
        for (int i = 0; i < actions.length(); i++) {
            String time = actions.optJSONObject(i).optString("action_time");
            if (time.length() < 19) continue;
            long at = parse(time.substring(0, 19), STAMP).getTime();
            long[] span = worked.computeIfAbsent(time.substring(0, 10), k -> new long[]{at, at});
            span[0] = Math.min(span[0], at);
            span[1] = Math.max(span[1], at);
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, long[]> day : worked.entrySet()) {
            if (claimed.contains(day.getKey()) || isWorkingDay(account, parse(day.getKey(), DAY))) continue;
            long minutes = (day.getValue()[1] - day.getValue()[0]) / 60000;
            result.put(json("date", day.getKey(), "working_time_display", (minutes / 60) + "h " + (minutes % 60) + "m"));
        }
        return ok("result", result);
    }

    private boolean isWorkingDay(String account, Date date) {
        JSONObject workdays = profile(account, "workdayProfiles");
        String weekday = format(date, "EEEE").toLowerCase(Locale.US);
        boolean working = false;
        JSONArray days = workdays == null ? null : workdays.optJSONArray("workdays");
        for (int i = 0; days != null && i < days.length(); i++) {
            if (days.optJSONObject(i).optString("day").equalsIgnoreCase(weekday)) working = true;
        }
        JSONObject holidays = profile(account, "holidayProfiles");
        JSONArray list = holidays == null ? null : holidays.optJSONArray("holidays");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject holiday = list.optJSONObject(i);
            JSONArray types = holiday.optJSONArray("type");
            boolean optional = types != null && types.length() > 0 && types.optJSONObject(0).optBoolean("is_optional_holiday");
            if (!optional && !date.before(parse(holiday.optString("from_date"), DAY))
                    && !date.after(parse(holiday.optString("to_date", holiday.optString("from_date")), DAY))) working = false;
        }
        return working;
    }

    // ---- balances ----

    private JSONArray balances(JSONObject member) {
        JSONObject profile = profile(member.optString("account"), "leaveProfiles");
        JSONArray types = profile == null ? null : profile.optJSONArray("leaves");
        JSONArray result = new JSONArray();
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            result.put(balanceJson(member, type));
        }
        return result;
    }

    /** The type as the app shows it in the balances: with the member's balance and the days available in all. */
    private JSONObject balanceJson(JSONObject member, JSONObject type) {
        return put(put(typeJson(type), "balance", balance(member, type)), "available", type.optDouble("quota", 0) + credited(member, type));
    }

    private double balance(JSONObject member, JSONObject type) {
        double used = 0;
        for (JSONObject leave : leaves(l -> owner(l).equals(member.optString("_id")) && l.optInt("compensatory") != 1
                && HOLDING.contains(l.optString("status")) && ofType(l, type))) {
            used += leave.optDouble("duration", 0);
        }
        return type.optDouble("quota", 0) + credited(member, type) - used;
    }

    /** The days of the member's approved comp-off requests for this type. */
    private double credited(JSONObject member, JSONObject type) {
        double days = 0;
        for (JSONObject request : leaves(l -> owner(l).equals(member.optString("_id")) && l.optInt("compensatory") == 1
                && l.optString("status").equals("approved") && ofType(l, type))) {
            days += request.optDouble("duration", 0);
        }
        return days;
    }

    private static boolean ofType(JSONObject leave, JSONObject type) {
        return leave.optJSONObject("type") != null && leave.optJSONObject("type").optString("_id").equals(type.optString("_id"));
    }

    private static JSONObject typeJson(JSONObject type) {
        double quota = type.optDouble("quota", 0);
        return json("_id", type.optString("_id"), "type", type.optString("type"), "name", type.optString("type"),
                "sub_type", type.optString("sub_type"), "no_balance", type.optBoolean("no_balance"),
                "custom_date_allowed", type.optBoolean("custom_date_allowed"),
                "display_days", type.optString("display_days", (quota == Math.floor(quota) ? String.valueOf((long) quota) : String.valueOf(quota)) + " days a year"));
    }

    private JSONObject leaveType(String account, String id) {
        JSONObject profile = profile(account, "leaveProfiles");
        JSONArray types = profile == null ? null : profile.optJSONArray("leaves");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.optJSONObject(i).optString("_id").equals(id)) return types.optJSONObject(i);
        }
        return null;
    }

    // ---- leaves ----

    private JSONObject change(JSONObject leave, String status, String rejectReason, JSONObject by) {
        return store.update("leaves", leave.optString("_id"), json("status", status, "reject_reason", rejectReason,
                "version", leave.optInt("version") + 1, "last_updated_on", format(new Date(), STAMP), "action_by", by.optString("_id")));
    }

    private JSONArray leavesOf(JSONObject viewer, String userId, JSONObject filters) {
        JSONArray statuses = filters == null ? null : filters.optJSONArray("status");
        JSONArray types = filters == null ? null : filters.optJSONArray("type");
        JSONArray result = new JSONArray();
        for (JSONObject leave : newestFirst(leaves(l -> owner(l).equals(userId)
                && (statuses == null || statuses.length() == 0 || contains(statuses, l.optString("status")))
                && (types == null || types.length() == 0 || contains(types, l.optJSONObject("type").optString("type")))))) {
            result.put(leaveJson(leave, viewer));
        }
        return result;
    }

    /** The leave as the app lists it: with its owner's name and picture and whether the viewer manages them. */
    private JSONObject leaveJson(JSONObject leave, JSONObject viewer) {
        JSONObject json = StubServer.parse(leave.toString());
        JSONObject member = store.find("users", owner(leave));
        if (member != null) {
            put(json, "name", name(member));
            put(json, "designations", StubServer.designation(member));
            put(json, "profile_pic_thumbnail", member.optString("profile_pic_thumbnail"));
            put(json, "pic_color", member.optString("pic_color", "#7E57C2"));
            put(json, "gender", member.optString("gender"));
            put(json, "manager_id", member.optString("manager"));
        }
        put(json, "user_id", owner(leave));
        put(json, "is_reportee", isManagerOf(viewer, owner(leave)));
        return json;
    }

    private static JSONObject userJson(JSONObject member) {
        return json("_id", member.optString("_id"), "name", name(member), "designations", StubServer.designation(member),
                "profile_pic_thumbnail", member.optString("profile_pic_thumbnail"), "pic_color", member.optString("pic_color", "#7E57C2"),
                "employee_id", member.optString("employee_id"), "gender", member.optString("gender"), "type", "user");
    }

    /** The leave's session on this day ("full", "first" or "second"), or null when it does not cover the day. */
    static String sessionOn(JSONObject leave, Date day) {
        JSONObject from = leave.optJSONObject("applied_from"), to = leave.optJSONObject("applied_to");
        if (from == null || to == null) return null;
        Date start = parse(from.optString("date"), DAY), end = parse(to.optString("date"), DAY);
        if (day.before(start) || day.after(end)) return null;
        boolean first = !day.after(start), last = !day.before(end);
        if (first && from.optString("half").equals("second")) return "second";
        if (last && to.optString("half").equals("first")) return "first";
        return "full";
    }

    private List<JSONObject> leaves(java.util.function.Predicate<JSONObject> filter) {
        JSONArray all = store.list("leaves", filter);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.optJSONObject(i));
        return list;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> leaves) {
        leaves.sort((a, b) -> parse(b.optString("applied_on"), STAMP).compareTo(parse(a.optString("applied_on"), STAMP)));
        return leaves;
    }

    private static boolean waiting(JSONObject leave) {
        return leave.optString("status").equals("pending") || leave.optString("status").equals("approved-canceled");
    }

    private boolean isManagerOf(JSONObject manager, String userId) {
        JSONObject member = store.find("users", userId);
        return member != null && member.optString("manager").equals(manager.optString("_id"));
    }

    private JSONObject profile(String account, String kind) {
        JSONArray profiles = store.list(kind, p -> p.optString("account").equals(account));
        return profiles.length() == 0 ? null : profiles.optJSONObject(0);
    }

    private static String owner(JSONObject record) {
        return record.optString("user", record.optString("user_id"));
    }

    private static String name(JSONObject member) {
        return member.optString("name", (member.optString("firstname") + " " + member.optString("lastname")).trim());
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equalsIgnoreCase(value)) return true;
        return false;
    }

    private static Calendar today() {
        Calendar day = Calendar.getInstance();
        day.setTime(parse(format(day.getTime(), DAY), DAY));
        return day;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The date, or the epoch for text that is not one (so it sorts first and covers nothing). */
    private static Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
