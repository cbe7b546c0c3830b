/*
 * Wraps the app's private "session" preferences file behind the SharedPreferences interface,
 * forwarding every read and edit to it. It adds setters that write synchronously and helpers that
 * collect stored device values for login requests. Each getSession call builds a new wrapper, but
 * all of them read the one file, so a value written through one is seen by the others. Token
 * stores "fcm_token" here, and getIsLogged reads "is_logged", which decides whether Token and
 * SyncNotifs call the server.
 */
package com.belvidex.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's session: a SharedPreferences of its own file, with setters that write at once.
 */
public class SessionManager implements SharedPreferences
{

    private static final String PREFERENCES_NAME = "session";

    private SharedPreferences preferences;

    private SessionManager(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager getSession(Context context)
    {
        return new SessionManager(context);
    }

    public void setString(String key, String value)
    {
        // commit blocks until the value is written; its success flag is not passed back to the
        // caller.
        preferences.edit().putString(key, value).commit();
    }

    public void setBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).commit();
    }

    public boolean getIsLogged()
    {
        // False until something stores "is_logged" through setBoolean or edit; while it is false,
        // Token and SyncNotifs skip their server calls.
        return preferences.getBoolean("is_logged", false);
    }

    /**
     * The device description stored by PresentationFragment and the push token stored by Token.
     * Keys whose value is not stored are left out.
     */
    public static HashMap<String, Object> getLoginParameters(Context context)
    {
        SessionManager session = getSession(context);
        HashMap<String, Object> parameters = new HashMap<>();
        // Each key is looked up twice, and a key that was never stored is left out, so the map can
        // be empty; with only fcm_token and language stored, the map has just those two entries.
        for (String key : new String[]{"fcm_token", "ios_token", "tel_type", "language", "tel_nom", "tel_id"})
        {
            if (session.getString(key, null) != null)
                parameters.put(key, session.getString(key, null));
        }
        return parameters;
    }

    /**
     * No Facebook credentials are stored anywhere, so the device parameters are sent.
     */
    public static HashMap<String, Object> getLoginFbParameters(Context context)
    {
        return getLoginParameters(context);
    }

    /**
     * No Google credentials are stored anywhere, so the device parameters are sent.
     */
    public static HashMap<String, Object> getLoginGoogleParameters(Context context)
    {
        return getLoginParameters(context);
    }

    @Override
    public Map<String, ?> getAll()
    {
        return preferences.getAll();
    }

    @Override
    public String getString(String key, String defValue)
    {
        return preferences.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        return preferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key)
    {
        return preferences.contains(key);
    }

    @Override
    public Editor edit()
    {
        // Changes made on the returned Editor take effect only after its commit or apply.
        return preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
