// Stand-in for the backend's attendance and tracking endpoints: punch actions, history, team views, locations, tracking points, check-ins, visits and trip timelines.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Collections (each record carries "account" and "user"):
 *   attendance_actions: the punch actions as the app sends them (action login, pause, resume,
 *     logout; action_sequence; action_time "dd-MM-yyyy HH:mm:ss.SSS"; latitude, longitude,
 *     display_location, office, is_auto_logout);
 *   tracking_points: the points of TrackingService and the attendance/trip starts and ends (event
 *     such as tracking.started, location.changed, stop.started, tracking.ended; trackingType;
 *     location.coordinates [lng, lat]; at "dd-MM-yyyy HH:mm:ss.SSS"; temp_id);
 *   checkins, visits: the check-ins and geofence visits, as sent.
 * Read from the other parts: users (members; "manager" names a member's manager) and leaves (user,
 * status, applied_from/applied_to {date dd-MM-yyyy}, session, type).
 *
 * History is worked out from the stored actions: a day at work is a day with actions, grouped by
 * the day of its login; "not at work" are the past working days (Monday to Friday) of the month
 * without any; "on leave" are the days of approved leaves.
 */
public class AttendanceRoutes implements StubServer.Routes {

    static final String ACTION_TIME = "dd-MM-yyyy HH:mm:ss.SSS";
    static final String DAY = "dd-MM-yyyy";
    static final String DISPLAY_DAY = "dd MMM yyyy";

    private Store store;

    @Override
    public void register(StubServer server) {
        store = server.store;
        server.post("attendance/store-attendance-details/", this::storeActions);
        server.post("attendance/last-session/", this::lastSession);
        server.post("attendance/get-attendance-history/", this::monthHistory);
        server.post("attendance/manager-attendance-details/", this::teamDay);
        server.post("attendance/get-location/", this::memberLocation);
        server.post("tracking/store-users-location-data/", this::storePoints);
        server.post("checks/store-checkin-checkout-data/", this::storeCheckins);
        server.post("tracking/store-visit-location/", this::storeVisits);
        server.post("tracking/get-timeline-activity/", this::timeline);
        server.post("tracking/last-known-location/", this::teamLocations);
    }

    // ---- punch actions ----

    /**
     * One result per action: "exist" when that sequence was stored before, else the stored copy
     * under "attendance" (what the app keeps as the synced report).
     */
    private Object storeActions(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONArray actions = data.optJSONArray("actions");
        if (actions == null) return fail("no actions");
        JSONArray results = new JSONArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            final int sequence = action.optInt("action_sequence");
            boolean exists = store.count("attendance_actions", a -> mine(a, user)
                    && a.optInt("action_sequence") == sequence) > 0;
            JSONObject result = json("action_sequence", sequence, "exist", exists);
            if (!exists) {
                put(action, "account", user.optString("account"));
                put(action, "user", user.optString("_id"));
                put(action, "synced", true);
                put(result, "attendance", store.insert("attendance_actions", action));
            }
            results.put(result);
        }
        return ok("result", results);
    }

    /**
     * The actions of the user's latest session (from its last login), so a new device can go on
     * with it.
     */
    private Object lastSession(Request req) {
        JSONObject user = req.requireUser();
        List<JSONObject> actions = actionsOf(user.optString("account"), user.optString("_id"));
        int from = 0;
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).optString("action").equals("login")) from = i;
        }
        JSONArray session = new JSONArray();
        for (int i = from; i < actions.size(); i++) session.put(actions.get(i));
        return ok("accountId", user.optString("account"), "result", json(
                "attendance_history_present", !actions.isEmpty(),
                "attendance_data", json("break_ups", session)));
    }

    // ---- history ----

    private Object monthHistory(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String userId = data.optString("user", me.optString("_id"));
        int month = data.optInt("month"), year = data.optInt("year");
        Map<String, List<JSONObject>> days = groupByDay(actionsOf(me.optString("account"), userId));

        JSONArray working = new JSONArray();
        List<String> keys = new ArrayList<>(days.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) {
            Calendar day = parse(keys.get(i), DAY);
            if (day.get(Calendar.MONTH) + 1 == month && day.get(Calendar.YEAR) == year) {
                working.put(dayRecord(days.get(keys.get(i))));
            }
        }
        JSONArray onLeave = new JSONArray();
        JSONArray notWorking = new JSONArray();
        Calendar day = Calendar.getInstance();
        day.set(year, month - 1, 1, 0, 0, 0);
        Calendar today = Calendar.getInstance();
        while (day.get(Calendar.MONTH) == month - 1 && day.before(today)) {
            String key = format(day.getTime(), DAY);
            JSONObject leave = leaveOn(userId, key);
            if (leave != null) {
                onLeave.put(json("date", format(day.getTime(), DISPLAY_DAY), "type", leave.optJSONObject("type").optString("type"),
                        "session", LeaveRoutes.sessionOn(leave, parse(key, DAY).getTime())));
            } else if (!days.containsKey(key) && day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                    && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                notWorking.put(json("date", format(day.getTime(), DISPLAY_DAY)));
            }
            day.add(Calendar.DATE, 1);
        }
        return ok("result", json("month", month, "year", year, "working_days", working,
                "not_working_days", notWorking, "on_leave", onLeave));
    }

    /** The manager's team on one day: at work (with their latest action), not at work, on leave. */
    private Object teamDay(Request req) {
        JSONObject me = req.requireUser();
        String date = req.json().optString("date", format(new Date(), DAY));
        JSONArray atWork = new JSONArray(), notAtWork = new JSONArray(), onLeave = new JSONArray();
        for (JSONObject member : team(me)) {
            List<JSONObject> day = groupByDay(actionsOf(me.optString("account"), member.optString("_id"))).get(date);
            JSONObject leave = leaveOn(member.optString("_id"), date);
            if (day != null) {
                JSONObject record = dayRecord(day);
                put(record, "author", author(member));
                atWork.put(record);
            } else if (leave != null) {
                onLeave.put(json("author", author(member), "leave", json("type", leave.optJSONObject("type").optString("type"),
                        "session", LeaveRoutes.sessionOn(leave, parse(date, DAY).getTime()))));
            } else {
                notAtWork.put(json("author", author(member)));
            }
        }
        return ok("result", json("attendance_date", date, "at_work", atWork, "not_at_work", notAtWork, "on_leave", onLeave));
    }

    /** A member's last known position: the latest tracking point, else the latest punch. */
    private Object memberLocation(Request req) {
        JSONObject me = req.requireUser();
        String userId = req.json().optString("user");
        JSONObject point = latest(store.list("tracking_points", p -> p.optString("account").equals(me.optString("account"))
                && p.optString("user").equals(userId) && p.optJSONObject("location") != null), "at");
        if (point != null) {
            return ok("result", json("location", point.optJSONObject("location"), "address", point.optString("address"), "at", point.optString("at")));
        }
        List<JSONObject> actions = actionsOf(me.optString("account"), userId);
        if (actions.isEmpty()) return ok("result", new JSONObject());
        JSONObject last = actions.get(actions.size() - 1);
        return ok("result", json("location", json("coordinates", pair(last.optDouble("longitude"), last.optDouble("latitude"))),
                "address", last.optString("display_location"), "at", last.optString("action_time")));
    }

    // ---- tracking ----

    /** Stores the points (once per temp_id) and answers their temp_ids, which the app then deletes locally. */
    private Object storePoints(Request req) {
        JSONObject user = req.requireUser();
        JSONArray points = req.json().optJSONArray("points");
        JSONArray result = new JSONArray();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            if (point == null) continue;
            String tempId = point.optString("temp_id");
            put(point, "account", user.optString("account"));
            put(point, "user", user.optString("_id"));
            // A point sent again (two syncs racing) is answered but kept once
            synchronized (store) {
                if (tempId.isEmpty() || store.count("tracking_points", p -> mine(p, user) && p.optString("temp_id").equals(tempId)) == 0) {
                    store.insert("tracking_points", point);
                }
            }
            result.put(json("temp_id", tempId));
        }
        return ok("result", result);
    }

    /** "exists" marks a check-in sent before; the others are stored and marked synced by the app. */
    private Object storeCheckins(Request req) {
        JSONObject user = req.requireUser();
        JSONArray checkins = req.json().optJSONArray("checked_data");
        JSONArray result = new JSONArray();
        for (int i = 0; checkins != null && i < checkins.length(); i++) {
            JSONObject checkin = checkins.optJSONObject(i);
            if (checkin == null) continue;
            String tempId = checkin.optString("temp_id", checkin.optString("_id"));
            boolean exists = store.findBy("checkins", "temp_id", tempId) != null;
            if (!exists) {
                put(checkin, "temp_id", tempId);
                put(checkin, "account", user.optString("account"));
                put(checkin, "user", user.optString("_id"));
                store.insert("checkins", checkin);
            }
            result.put(json("temp_id", tempId, "exists", exists));
        }
        return ok("result", result);
    }

    private Object storeVisits(Request req) {
        JSONObject user = req.requireUser();
        JSONArray visits = req.json().optJSONArray("visit_locations");
        for (int i = 0; visits != null && i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            if (visit == null) continue;
            put(visit, "account", user.optString("account"));
            put(visit, "user", user.optString("_id"));
            store.insert("visits", visit);
        }
        return ok("result", visits == null ? 0 : visits.length());
    }

    /**
     * The trip meter's days, newest first: each tracking session of a day becomes a start (or
     * login), a trip with its distance and duration, and a stop (or logout) once it has ended; the
     * day carries its trips' total distance and duration.
     */
    private Object timeline(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String userId = data.optString("userId", me.optString("_id"));
        Calendar from = parse(data.optString("fromDate"), DAY);
        Calendar to = data.has("toDate") ? parse(data.optString("toDate"), DAY) : (Calendar) from.clone();
        JSONArray points = store.list("tracking_points", p -> p.optString("account").equals(me.optString("account"))
                && p.optString("user").equals(userId) && p.optJSONObject("location") != null);
        Map<String, List<JSONObject>> byDay = new LinkedHashMap<>();
        for (JSONObject p : sorted(points, "at")) {
            byDay.computeIfAbsent(p.optString("at").substring(0, 10), k -> new ArrayList<>()).add(p);
        }
        JSONArray days = new JSONArray();
        for (Calendar day = (Calendar) to.clone(); !day.before(from); day.add(Calendar.DATE, -1)) {
            String key = format(day.getTime(), DAY);
            List<JSONObject> dayPoints = byDay.get(key);
            if (dayPoints == null) continue;
            JSONArray trips = chunks(dayPoints);
            long distance = 0, duration = 0;
            for (int i = 0; i < trips.length(); i++) {
                distance += trips.optJSONObject(i).optLong("total_distance");
                duration += trips.optJSONObject(i).optLong("duration");
            }
            days.put(json("trip_date", key, "trips", trips, "total_distance", distance, "duration", duration));
        }
        return ok("result", days);
    }

    /** The manager's team, each with the last tracked position when there is one. */
    private Object teamLocations(Request req) {
        JSONObject me = req.requireUser();
        String query = req.json().optString("searchQuery").toLowerCase(Locale.US);
        JSONArray result = new JSONArray();
        for (JSONObject member : team(me)) {
            JSONObject author = author(member);
            if (!query.isEmpty() && !author.optString("name").toLowerCase(Locale.US).contains(query)) continue;
            JSONObject entry = json("user", author);
            JSONObject point = latest(store.list("tracking_points", p -> p.optString("user").equals(member.optString("_id"))
                    && p.optJSONObject("location") != null), "at");
            if (point != null) {
                JSONArray c = point.optJSONObject("location").optJSONArray("coordinates");
                put(entry, "tracking", json("coordinates", pair(c.optDouble(1), c.optDouble(0)),
                        "address", point.optString("address"), "local_time", point.optString("at").substring(0, 19)));
            }
            result.put(entry);
        }
        return ok("result", result);
    }

    private JSONArray chunks(List<JSONObject> points) {
        JSONArray chunks = new JSONArray();
        JSONObject start = null, previous = null;
        double distance = 0;
        for (JSONObject p : points) {
            String event = p.optString("event");
            boolean attendance = p.optString("trackingType").equals("attendance");
            if (event.equals("tracking.started")) {
                start = p;
                distance = 0;
                chunks.put(json("type", attendance ? "login" : "start", "start_point", point(p), "start_date", p.optString("at")));
            } else if (start != null && previous != null) {
                distance += meters(previous, p);
            }
            if (event.equals("tracking.ended") && start != null) {
                chunks.put(trip(start, p, distance));
                chunks.put(json("type", attendance ? "logout" : "stop", "end_point", point(p), "end_date", p.optString("at"),
                        "is_auto_logout", p.optBoolean("is_auto_logout")));
                start = null;
            }
            previous = p;
        }
        if (start != null && previous != start) chunks.put(trip(start, previous, distance));
        return chunks;
    }

    private JSONObject trip(JSONObject start, JSONObject end, double distance) {
        long seconds = (parse(end.optString("at"), ACTION_TIME).getTimeInMillis()
                - parse(start.optString("at"), ACTION_TIME).getTimeInMillis()) / 1000;
        return json("type", "trip", "activity", "automotive", "total_distance", Math.round(distance), "duration", seconds,
                "start_point", point(start), "end_point", point(end), "start_date", start.optString("at"), "end_date", end.optString("at"));
    }

    private static JSONObject point(JSONObject p) {
        return json("location", p.optJSONObject("location"), "address", p.optString("address"), "at", p.optString("at"));
    }

    private static JSONArray pair(double first, double second) {
        return new JSONArray().put((Object) first).put((Object) second);
    }

    private static double meters(JSONObject a, JSONObject b) {
        JSONArray ca = a.optJSONObject("location").optJSONArray("coordinates");
        JSONArray cb = b.optJSONObject("location").optJSONArray("coordinates");
        double lat1 = Math.toRadians(ca.optDouble(1)), lat2 = Math.toRadians(cb.optDouble(1));
        double dLat = lat2 - lat1, dLng = Math.toRadians(cb.optDouble(0) - ca.optDouble(0));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---- shared ----

    private static boolean mine(JSONObject record, JSONObject user) {
        return record.optString("account").equals(user.optString("account")) && record.optString("user").equals(user.optString("_id"));
    }

    private List<JSONObject> actionsOf(String account, String userId) {
        JSONArray all = store.list("attendance_actions", a -> a.optString("account").equals(account) && a.optString("user").equals(userId));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) list.add(all.optJSONObject(i));
        list.sort((a, b) -> Integer.compare(a.optInt("action_sequence"), b.optInt("action_sequence")));
        return list;
    }

    /** Actions grouped by the day ("dd-MM-yyyy") of the login that opened their session. */
    private static Map<String, List<JSONObject>> groupByDay(List<JSONObject> actions) {
        Map<String, List<JSONObject>> days = new LinkedHashMap<>();
        String day = null;
        for (JSONObject action : actions) {
            if (day == null || action.optString("action").equals("login")) day = action.optString("action_time").substring(0, 10);
            days.computeIfAbsent(day, k -> new ArrayList<>()).add(action);
        }
        return days;
    }

    /** A day as the history lists show it: the latest action with its time and the time worked. */
    private static JSONObject dayRecord(List<JSONObject> actions) {
        JSONObject last = actions.get(actions.size() - 1);
        JSONArray breakUps = new JSONArray();
        long worked = 0;
        for (int i = 0; i < actions.size(); i++) {
            breakUps.put(actions.get(i));
            String a = actions.get(i).optString("action");
            if (i > 0 && (a.equals("pause") || a.equals("logout"))) {
                worked += millis(actions.get(i)) - millis(actions.get(i - 1));
            }
        }
        String action = last.optString("action");
        if (!action.equals("pause") && !action.equals("logout")) worked += System.currentTimeMillis() - millis(last);
        long minutes = worked / 60000;
        return json("date", format(parse(actions.get(0).optString("action_time"), ACTION_TIME).getTime(), DISPLAY_DAY),
                "break_ups", breakUps, "display_action", action, "is_auto_logout", last.optBoolean("is_auto_logout"),
                "display_time", format(parse(last.optString("action_time"), ACTION_TIME).getTime(), "hh:mm aa"),
                "working_time", minutes, "total_time", minutes / 60 == 0 ? minutes + "m" : (minutes / 60) + "h " + (minutes % 60) + "m",
                "display_location", last.optString("display_location"), "office", last.optJSONObject("office"),
                "latitude", last.opt("latitude"), "longitude", last.opt("longitude"), "checkin", new JSONArray());
    }

    private List<JSONObject> team(JSONObject manager) {
        JSONArray members = store.list("users", u -> u.optString("account").equals(manager.optString("account"))
                && u.optString("manager").equals(manager.optString("_id")));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) list.add(members.optJSONObject(i));
        return list;
    }

    private static JSONObject author(JSONObject member) {
        String name = member.optString("name", (member.optString("firstname") + " " + member.optString("lastname")).trim());
        return json("_id", member.optString("_id"), "name", name, "firstname", member.optString("firstname"),
                "lastname", member.optString("lastname"), "designations", StubServer.designation(member),
                "employee_id", member.optString("employee_id"), "mobile", member.optString("mobile"));
    }

    /** The user's approved leave that covers the day ("dd-MM-yyyy"), or null. */
    private JSONObject leaveOn(String userId, String day) {
        long time = parse(day, DAY).getTimeInMillis();
        JSONArray leaves = store.list("leaves", l -> l.optString("user").equals(userId) && l.optString("status").startsWith("approved"));
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.optJSONObject(i);
            JSONObject from = leave.optJSONObject("applied_from"), to = leave.optJSONObject("applied_to");
            if (from == null) continue;
            long start = parse(from.optString("date"), DAY).getTimeInMillis();
            long end = parse((to != null ? to : from).optString("date"), DAY).getTimeInMillis();
            if (time >= start && time <= end) return leave;
        }
        return null;
    }

    private static JSONObject latest(JSONArray records, String timeKey) {
        List<JSONObject> list = sorted(records, timeKey);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static List<JSONObject> sorted(JSONArray records, String timeKey) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) list.add(records.optJSONObject(i));
        list.sort((a, b) -> Long.compare(parse(a.optString(timeKey), ACTION_TIME).getTimeInMillis(),
                parse(b.optString(timeKey), ACTION_TIME).getTimeInMillis()));
        return list;
    }

    private static long millis(JSONObject action) {
        return parse(action.optString("action_time"), ACTION_TIME).getTimeInMillis();
    }

    private static Calendar parse(String text, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
        } catch (ParseException | NullPointerException e) {
            calendar.setTimeInMillis(0);
        }
        return calendar;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
