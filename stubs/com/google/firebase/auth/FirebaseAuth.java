// Stand-in for Firebase Auth's FirebaseAuth (the library is not served here): signs in with the uid that a custom token names, no network.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The token is a JWT whose payload carries "uid" and "exp" (seconds); a malformed or expired one fails. */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
            String uid = claims.optString("uid");
            if (uid.isEmpty()) {
                throw new IllegalArgumentException("no uid");
            }
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis()) {
                return Tasks.forException(new FirebaseException("The custom token has expired."));
            }
            FirebaseUser user = new FirebaseUser(uid);
            currentUser = user;
            return Tasks.forResult(() -> user);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("The custom token format is incorrect. Please check the documentation."));
        }
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
