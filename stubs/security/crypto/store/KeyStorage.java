// Stand-in for the security.crypto.store library (no registry serves it): named AES keys kept in the app's private preferences.
package security.crypto.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyStorage {

    private final SharedPreferences keys;

    public KeyStorage(Context context) {
        keys = context.getSharedPreferences("security.crypto.store.keys", Context.MODE_PRIVATE);
    }

    public boolean hasKey(String alias) {
        return keys.contains(alias);
    }

    /** The stored key, or null when there is none. The password is not used by this stand-in. */
    public SecretKey getKey(String alias, char[] password) {
        String encoded = keys.getString(alias, null);
        return encoded == null ? null : new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    /** Makes a new 256-bit AES key under the alias, replacing any earlier one. */
    public SecretKey generateKey(String alias, char[] password) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        keys.edit().putString(alias, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
        return key;
    }
}
