/*
 * Static helpers on top of JsonHelper, for device queries, Crashlytics reporting, drawables,
 * distances, background reverse geocoding, Locale.US number formatting, a check for entered form
 * values and an arithmetic formula evaluator. The methods share no state, and each needs a Context
 * only where it reads a system service or a resource. evaluateExpression drives the private
 * ExpressionParser, whose sum, product and factor methods call each other down the precedence
 * levels.
 */
package mobi.calrono.app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedJsonConverter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device, number, formula and error-report helpers of the attendance, tracking, inventory and
 * workflow screens.
 */
public class AppUtils extends JsonHelper {

    /**
     * Whether the account has the system app with this app_code (e.g. "attendance", "trip_meter")
     * among its stored apps.
     */
    public static boolean hasStoredRecord(String accountId, Context context, String appCode) {
        return AppDatabase.getInstance(context).getAppMetaDataByCode(appCode, context, accountId) != null;
    }

    /**
     * Records a handled error with Crashlytics, with the data it concerned.
     */
    public static void reportAnomaly(Context context, Throwable e, JSONObject report) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // The report is logged before the exception is recorded so that Crashlytics attaches
            // it as log text to that recorded error; a null report records the exception alone.
            if (report != null) crashlytics.log(report.toString());
            crashlytics.recordException(e);
        } catch (Exception notAvailable) {
            // Crashlytics is not set up (no Firebase app): the error was already printed
        }
    }

    public static void logException(Context context, Throwable e, JSONObject report) {
        reportAnomaly(context, e, report);
    }

    /**
     * A toast only in a debuggable build.
     */
    public static void showDebugToast(Context context, String message) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Registers a receiver that other apps can't reach; before Android 8 registerReceiver takes no flags. */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        view.requestFocus();
        // Focus is requested first because the input method shows for the focused view;
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void vibrate2(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(millis);
    }

    public static boolean isMockLocationEnabled(Context context) {
        // Any value but "0" counts as enabled, and so does a missing (null) setting.
        return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    /**
     * The battery charge in percent.
     */
    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager == null ? 0 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        // Resolves the theme's actionBarSize and converts that dimension to pixels for this
        // display; the method gives 0 when the theme does not define it.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * A drawable of the app, by resource name, scaled to width by height pixels.
     */
    public static Bitmap getBitmapFromDrawableName(Context context, String name, int width, int height) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        // The resource is found by name at run time; when decoding gives no bitmap, the method
        // returns null instead of scaling.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static float distanceMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * Looks the address of a point up with the device geocoder off the main thread and hands it
     * (or null) to the callback on the main thread.
     */
    public static void reverseGeocode(final Context context, final double latitude, final double longitude, final FeedJsonConverter callback) {
        // THREAD_POOL_EXECUTOR runs lookups alongside other AsyncTasks instead of queuing them on
        // the serial default; onPostExecute then delivers the result on the main thread.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return CalronoHelper.getAddress(new Geocoder(context, Locale.getDefault()), latitude, longitude);
            }

            @Override
            protected void onPostExecute(JSONObject address) {
                callback.convert(address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static String formatOneDecimal(double value) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 3.14159
        // gives "3.1".
        return String.format(Locale.US, "%.1f", value);
    }

    public static String formatTwoDecimal(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * A formula result rounded to two decimals, without trailing zeros ("12.5", "3").
     */
    public static String formatWithPrecision(double value, JSONObject field) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds
        // half-up to 2.68; 100 strips to 1E+2, but toPlainString prints "100".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Whether the node being edited holds a value for any of the form's fields.
     */
    public static boolean hasUnsavedChanges(JSONArray fields, JSONObject node, JSONObject workingCopy) {
        if (fields == null || node == null) return false;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            // Values are read from the node by each field's _id; an entry in fields that is not an
            // object is passed over.
            Object value = field == null ? null : node.opt(field.optString("_id"));
            // JSONObject.NULL is tested on its own because its text is "null", not empty; 0 and
            // false still count as entered because their text is not empty.
            if (value == null || JSONObject.NULL.equals(value) || value.toString().isEmpty()) continue;
            // An empty array, with nothing chosen, counts as no value, while {"a":[1]} makes the
            // result true.
            if (value instanceof JSONArray && ((JSONArray) value).length() == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Evaluates a formula of numbers, + - * / and brackets, e.g. "(2+3)*4" gives 20. Throws
     * IllegalArgumentException for anything else.
     */
    public static double evaluateExpression(String expression) {
        ExpressionParser parser = new ExpressionParser(expression.replace(" ", ""));
        double value = parser.sum();
        // Parsing stops at the first character that no rule accepts, and anything left over is an
        // error: "2)3" stops after 2 and throws on ')'.
        if (parser.pos != parser.text.length()) throw new IllegalArgumentException("Unexpected '" + parser.text.charAt(parser.pos) + "' in " + expression);
        return value;
    }

    /**
     * Recursive descent over one text with a moving position: sum takes + and -, product takes *
     * and /, and factor takes signs, brackets and numbers, so * binds tighter than +.
     */
    private static class ExpressionParser {
        final String text;
        int pos;

        ExpressionParser(String text) {
            this.text = text;
        }

        boolean eat(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        double sum() {
            double value = product();
            // The loop, rather than recursion, makes subtraction left-associative: "8-2-1" gives
            // (8-2)-1 = 5.
            while (true) {
                if (eat('+')) value += product();
                else if (eat('-')) value -= product();
                else return value;
            }
        }

        double product() {
            double value = factor();
            while (true) {
                // Division follows double arithmetic, so dividing by 0 gives Infinity or NaN
                // instead of throwing.
                if (eat('*')) value *= factor();
                else if (eat('/')) value /= factor();
                else return value;
            }
        }

        double factor() {
            if (eat('+')) return factor();
            // Signs recurse, so "-2*3" reads -2 first and gives -6.
            if (eat('-')) return -factor();
            if (eat('(')) {
                // A bracket restarts at the lowest precedence: in "(2+3)*4" the inside sums to 5,
                // and product then multiplies by 4 for 20.
                double value = sum();
                if (!eat(')')) throw new IllegalArgumentException("Missing ')' in " + text);
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            // An empty formula, or an operator where a number belongs as in "2**3", ends here.
            if (start == pos) throw new IllegalArgumentException("Number expected at " + start + " in " + text);
            // Digits and dots are collected loosely, so "1.2.3" or "." fails in parseDouble with
            // NumberFormatException, which is an IllegalArgumentException.
            return Double.parseDouble(text.substring(start, pos));
        }
    }
}
