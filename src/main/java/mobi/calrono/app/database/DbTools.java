package mobi.calrono.app.database;

import android.content.Context;

/**
 * The leave screens' name for the app's database.
 */
public class DbTools {

    public static AppDatabase getSingletonInstance(Context context) {
        return AppDatabase.getInstance(context);
    }
}
