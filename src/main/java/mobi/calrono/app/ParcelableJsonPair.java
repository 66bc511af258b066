/*
 * Carries a pair of JSON objects across an Android Parcel. Each object is written as its JSON
 * string, and the strings are parsed back in the same order, so the data object always comes first
 * and the extras object second.
 */
package mobi.calrono.app;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class ParcelableJsonPair implements Parcelable {
    private JSONObject dataJson;
    private JSONObject extrasJson;

    public static final Parcelable.Creator<ParcelableJsonPair> CREATOR =
            new Parcelable.Creator<ParcelableJsonPair>() {
                @Override
                public ParcelableJsonPair createFromParcel(Parcel in) {
                    return new ParcelableJsonPair(in);
                }

                @Override
                public ParcelableJsonPair[] newArray(int size) {
                    return new ParcelableJsonPair[size];
                }
            };

    /**
     * The read order must match writeToParcel; reading extras first would swap the two objects.
     */
    public ParcelableJsonPair(Parcel in) {
        dataJson = CalronoHelper.parseJson(in.readString());
        extrasJson = CalronoHelper.parseJson(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataJson.toString());
        dest.writeString(extrasJson.toString());
    }

    @Override
    public int describeContents() {
        // Only strings are written and no file descriptors, so no content flags are reported.
        return 0;
    }
}
