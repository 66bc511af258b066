/*
 * Passes the name and value to CacheStore.put when constructed; the instance holds no state.
 */
package mobi.calrono.app.util;

import android.content.Context;

import mobi.calrono.app.helpers.CacheStore;

public class PreferenceSaver {
    public PreferenceSaver(Context context, String name, Object value){
        CacheStore.put(context, name, value);
    }
}
