/*
 * Reads and writes typed values in one private SharedPreferences file, prefixing each key with its
 * scope so that the same key in two scopes stays apart. Every call fetches the preferences through
 * SdkCore.instance's application context, so SdkCore must be set up before any use. Writes use
 * apply, which updates the in-memory values at once and saves them to disk in the background, so a
 * read right after a write already sees the new value.
 */
package app.sdk.infra.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.infra.SdkCore;

/**
 * The SDK's one key-value store, kept in the app's private SharedPreferences. A value lives under
 * its key within a scope (an account id, or "appLevelPreferences"); the same key in two scopes
 * holds two values. set* and put* are the same writes.
 */
public class SettingsStore {
    /**
     * The file name: values saved under another name are not read by this store.
     */
    private static final String PREFERENCES_NAME = "sdk_settings";
    private static final SettingsStore INSTANCE = new SettingsStore();

    private SettingsStore() {
    }

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    /**
     * defaultValue is returned only when the scoped key is absent; a stored value of another type
     * makes SharedPreferences throw ClassCastException.
     */
    public String getString(String key, String scope, String defaultValue) {
        return preferences().getString(scopedKey(key, scope), defaultValue);
    }

    public String getStringValue(String key, String scope, String defaultValue) {
        return getString(key, scope, defaultValue);
    }

    public boolean getBoolean(String key, String scope, boolean defaultValue) {
        return preferences().getBoolean(scopedKey(key, scope), defaultValue);
    }

    public long getLong(String key, String scope, long defaultValue) {
        return preferences().getLong(scopedKey(key, scope), defaultValue);
    }

    public int getInt(String key, String scope, int defaultValue) {
        return preferences().getInt(scopedKey(key, scope), defaultValue);
    }

    /**
     * Checks the scoped key only, so a key present in another scope gives false.
     */
    public boolean contains(String key, String scope) {
        return preferences().contains(scopedKey(key, scope));
    }

    public void setString(String key, String scope, String value) {
        // apply returns before the write reaches disk and reports no failure to the caller.
        preferences().edit().putString(scopedKey(key, scope), value).apply();
    }

    public void setBoolean(String key, String scope, boolean value) {
        preferences().edit().putBoolean(scopedKey(key, scope), value).apply();
    }

    public void setLong(String key, String scope, long value) {
        preferences().edit().putLong(scopedKey(key, scope), value).apply();
    }

    public void setInt(String key, String scope, int value) {
        preferences().edit().putInt(scopedKey(key, scope), value).apply();
    }

    public void remove(String key, String scope) {
        preferences().edit().remove(scopedKey(key, scope)).apply();
    }

    public void putString(String key, String scope, String value) {
        setString(key, scope, value);
    }

    public void putBoolean(String key, String scope, boolean value) {
        setBoolean(key, scope, value);
    }

    public void putLong(String key, String scope, long value) {
        setLong(key, scope, value);
    }

    /**
     * Removes every value of every scope.
     */
    public void clear() {
        // Because scopes are only key prefixes, there is no per-scope clear; this empties the
        // whole file.
        preferences().edit().clear().apply();
    }

    private static String scopedKey(String key, String scope) {
        // Example: key "token" in scope "appLevelPreferences" is stored as
        // "appLevelPreferences:token".
        return scope + ":" + key;
    }

    private static SharedPreferences preferences() {
        // Android caches SharedPreferences by name within a process, so each call here returns the
        // same object.
        return SdkCore.instance.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
