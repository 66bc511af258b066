/*
 * Keeps one token per alias in CacheStore, encrypted under a single KeyStorage key named mToken
 * that every alias shares. saveMtoken encrypts a token and writes it under encryptedMtoken_ plus
 * the alias. loadMtoken reads that entry and decrypts it, and isMtokenValid compares a candidate
 * against the loaded value. Failures are logged to Crashlytics and swallowed, so callers get null
 * or false instead of an exception.
 */
package app.fields;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.crypto.SecretKey;

import mobi.calrono.app.helpers.CacheStore;
import security.crypto.store.CipherOptions;
import security.crypto.store.DataCipher;
import security.crypto.store.KeyStorage;

public class MtokenStore {

    public static String loadMtoken(Context context, String alias) {

        try {
            KeyStorage keyStorage = new KeyStorage(context);
            DataCipher cipher = new DataCipher(CipherOptions.TRANSFORMATION);
            SecretKey secretKey;
            //retrieve the stored key or generate a new one
            if (keyStorage.hasKey("mToken")) {
                secretKey = keyStorage.getKey("mToken", null);
            } else {
                // The key is created on first use by either method, so save and load always work
                // with the same mToken key.
                secretKey = keyStorage.generateKey("mToken", null);
            }

            //load mToken from preferences
            String encryptedData = CacheStore.getString(context, "encryptedMtoken_" + alias);
            // Any exception from reading or decrypting ends in the catch below, and the method
            // returns null.
            String mToken = cipher.decrypt(encryptedData, secretKey);

            // An empty decrypted string is treated like a missing token and falls through to null.
            if (mToken != null && !"".equals(mToken))
                return mToken;

        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().log("mtoken mismatch decryption");
        }

        return null;
    }

    /**
     * Must use the same key name and CipherOptions.TRANSFORMATION as loadMtoken, or saved data
     * cannot be decrypted again.
     */
    public static void saveMtoken(Context context, String alias, String data)  {
        try {
            KeyStorage keyStorage = new KeyStorage(context);
            SecretKey secretKey;

            if (keyStorage.hasKey("mToken")) {
                secretKey = keyStorage.getKey("mToken", null);
            } else {
                secretKey = keyStorage.generateKey("mToken", null);
            }

            DataCipher cipher = new DataCipher(CipherOptions.TRANSFORMATION);
            String encryptedData = cipher.encrypt(data, secretKey);

            //save encrypted mToken to preference
            CacheStore.put(context, "encryptedMtoken_" + alias, encryptedData);
        } catch (Exception error) {

            FirebaseCrashlytics.getInstance().log("mtoken mismatch encryption");
        }
    }

    /**
     * Returns true only when incomingToken equals the stored token. A null stored token never
     * matches, and a null incomingToken throws inside the try, which yields false.
     */
    public static boolean isMtokenValid(Context context, String alias, String incomingToken, String templateId) {

        try {
            String mToken = loadMtoken(context, alias);
            if (incomingToken.equals(mToken))
                return true;
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().log("mtoken mismatch decryption validation");
        }

        return false;
    }
}
