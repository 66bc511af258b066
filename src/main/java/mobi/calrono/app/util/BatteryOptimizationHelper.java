/*
 * Checks whether Android battery optimization applies to the app, opens the system screen where
 * the user can exempt it, and shows a dialog that leads there. The dialog's Cancel button records
 * the current time in the app database under a fixed key, and its positive button opens the
 * settings screen. A second logging method stores the time under another key for callers outside
 * the dialog. Database writes run on an AsyncTask so the UI thread never waits on storage.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;

import org.joda.time.DateTime;

public class BatteryOptimizationHelper {

    public static String getNowTimestamp() {
        // Joda's DateTime.toString() yields ISO text with milliseconds and a zone offset, which
        // the first pattern reads. The second pattern rewrites it as plain local date and time,
        // without milliseconds or offset.
        return CalronoHelper.reformatDateStr(new DateTime().toString(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd HH:mm:ss");
    }

    public static boolean isBatteryRestricted(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23. Older devices, or a missing
        // PowerManager, are reported as unrestricted, so callers never prompt there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && power != null) {
            return !power.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }

    public static void openBatteryOptimizationSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK lets the settings screen start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolveActivity first avoids ActivityNotFoundException on devices without
            // this screen; the user gets a toast instead. Below API 23 the method does nothing at
            // all.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.no_app_available_for_handling_intent, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void logPopupCancelled(Context context) {
        // Only the storeExtraInfo write runs in the background; nothing reports back to the
        // caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabase.getInstance(context).storeExtraInfo("battery_restriction_popup_cancelled",
                        getNowTimestamp());
                return null;
            }
        }.execute();
    }

    public static void logPopupDismissedInMyDay(Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AppDatabase.getInstance(context).storeExtraInfo("battery_restriction_popup_dismissed_in_myday",
                        getNowTimestamp());
                return null;
            }
        }.execute();
    }

    public static void showBatteryOptimizationDialog(Context context) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);
        ConstraintLayout mParent = new ConstraintLayout(context);
        // With a non-null root, inflate attaches the layout to mParent and returns mParent, so the
        // dialog's view is this wrapper holding the layout.
        View view = factory.inflate(R.layout.dialog_battery_optimization, mParent);
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only cancellation is logged; choosing the positive button records nothing.
                logPopupCancelled(context);
                dialogInterface.dismiss();
            }
        });
        alertDialogBuilder.setPositiveButton(context.getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBatteryOptimizationSettings(context);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setView(view);
        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
