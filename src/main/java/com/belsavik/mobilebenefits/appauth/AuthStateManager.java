/*
 * Keeps one AppAuth AuthState cached in memory and mirrored, encrypted, in private
 * SharedPreferences. getState loads it lazily, and the update methods apply a response to the
 * cached state and save it through replaceState, which writes to disk before swapping the cache. A
 * ReentrantLock serializes disk access while an AtomicReference holds the in-memory copy.
 */
package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsavik.mobilebenefits.Logger;
import com.belsavik.mobilebenefits.helper.EncryptionHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {

    private static final String TAG = "AppAuthAuthStateManager";
    private static final String STORE_NAME = "AppAuthAuthState";
    private static final String KEY_STATE = "state";

    /**
     * Held weakly, so an unused manager can be collected and getInstance then builds a fresh one
     * that reloads from preferences.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> instanceRef =
            new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> authState;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        lock = new ReentrantLock();

        authState = new AtomicReference<>();
    }

    /**
     * Reuses the instance if the weak reference still holds one, otherwise creates and publishes a
     * new one.
     */
    public static AuthStateManager getInstance(Context context) {
        AuthStateManager manager = instanceRef.get().get();
        if (manager == null) {
            manager = new AuthStateManager(context.getApplicationContext());
            instanceRef.set(new WeakReference<>(manager));
        }
        return manager;
    }

    /**
     * A null state removes the stored entry; otherwise the JSON form is encrypted first. commit is
     * synchronous, and a false result becomes an IllegalStateException, so callers see write
     * failures.
     */
    private void persistState(AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (state == null) {
                prefsEditor.remove(KEY_STATE);
            } else {
                EncryptionHelper.EncryptResult encryptResult = EncryptionHelper.encryptSafely(state.jsonSerializeString());
                if (encryptResult.hasError()) {
                    Logger.warn(TAG, "Failed to encrypt auth state", encryptResult.getError());
                } else {
                    prefsEditor.putString(KEY_STATE, encryptResult.getValue());
                }
            }
            if (!prefsEditor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Never returns null: a missing entry, a decryption failure or unparsable JSON all yield a new
     * empty AuthState, so a corrupt store is discarded.
     */
    private AuthState loadState() {
        lock.lock();
        try {
            String storedState = prefs.getString(KEY_STATE, null);

            if (storedState == null) {
                return new AuthState();
            }
            EncryptionHelper.DecryptResult decryptResult = EncryptionHelper.decryptSafely(storedState);

            if (decryptResult.hasError()) {
                Logger.warn(TAG, "Failed to decrypt stored auth state - discarding", decryptResult.getError());
                return new AuthState();
            }
            try {
                return AuthState.jsonDeserialize(decryptResult.getValue());
            } catch (JSONException ex) {
                Logger.debug(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    public AuthState getState() {
        if (authState.get() == null) {
            AuthState state = loadState();

            // If two threads load at once, only the first compareAndSet wins; the other drops its
            // copy and returns the winner's through the final get.
            if (authState.compareAndSet(null, state)) {
                return state;
            }
        }
        return authState.get();
    }

    /**
     * Persisting first means a failed commit throws before the cache changes; clearState passes
     * null, so the next getState reloads and, finding no key, returns a new AuthState.
     */
    public void replaceState(AuthState state) {
        persistState(state);
        authState.set(state);
    }

    public void updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState current = getState();
        current.update(response, ex);
        replaceState(current);
    }

    public void updateAfterRegistration(RegistrationResponse response, AuthorizationException ex) {
        AuthState current = getState();
        // A registration error returns early, leaving cached and stored state untouched.
        if (ex != null) {
            return;
        }

        current.update(response);
        replaceState(current);
    }


    public void updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState current = getState();
        current.update(response, ex);
        replaceState(current);
    }

    public void clearState() {
        replaceState(null);
    }
}
