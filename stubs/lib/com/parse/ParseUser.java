package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the account service's user. The service's side lives in this process only: every
 * signed-up user's saved fields and password are kept in static maps, lost when the process ends.
 * A user object holds its own copy of the fields; put changes only that copy until save writes it
 * to the service. The current user is the one signed up or logged in last, until logOut.
 *
 * Email verification cannot happen here, so a user's "emailVerified" is true from sign-up on and
 * the log-in screen keeps the session. A password-reset request only checks that some user has
 * that email; no mail is sent and the password stays.
 *
 * The *InBackground calls do their work at once and call back on the main thread.
 */
public class ParseUser {
    private static final Map<String, Map<String, Object>> savedFields = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    /**
     * Held in memory only, so no user is current after a restart, unlike the Parse SDK, which
     * keeps the current user on disk.
     */
    private static ParseUser currentUser;

    private final Map<String, Object> fields = new HashMap<>();
    private String objectId;
    private String password;

    public static synchronized ParseUser getCurrentUser() {
        return currentUser;
    }

    public static synchronized void logOut() {
        currentUser = null;
    }

    public static void logInInBackground(String username, String password, final LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        synchronized (ParseUser.class) {
            String id = findObjectId("username", username);
            if (id != null && password.equals(passwords.get(id))) {
                user = fetchSaved(id);
                currentUser = user;
            } else {
                error = new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters");
            }
        }
        final ParseUser result = user;
        final ParseException e = error;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(result, e);
            }
        });
    }

    public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
        final ParseException e;
        synchronized (ParseUser.class) {
            e = findObjectId("email", email) == null
                ? new ParseException(ParseException.EMAIL_NOT_FOUND, "no user found with email " + email) : null;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(e);
            }
        });
    }

    public void signUpInBackground(final SignUpCallback callback) {
        final ParseException e;
        synchronized (ParseUser.class) {
            // Only a duplicate user name fails here; a missing user name or password, or an email
            // another user already has, still signs up, where the Parse service fails the sign-up.
            if (findObjectId("username", getUsername()) != null) {
                e = new ParseException(ParseException.USERNAME_TAKEN, "username " + getUsername() + " already taken");
            } else {
                this.objectId = UUID.randomUUID().toString().substring(0, 10);
                this.fields.put("emailVerified", Boolean.TRUE);
                passwords.put(this.objectId, this.password);
                savedFields.put(this.objectId, new HashMap<String, Object>());
                saveFields();
                currentUser = this;
                e = null;
            }
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.done(e);
            }
        });
    }

    public void save() throws ParseException {
        synchronized (ParseUser.class) {
            if (this.objectId == null) {
                throw new ParseException(ParseException.OBJECT_NOT_FOUND, "user is not signed up");
            }
            saveFields();
        }
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getObjectId() {
        return this.objectId;
    }

    public String getUsername() {
        return (String) this.fields.get("username");
    }

    public String getEmail() {
        return (String) this.fields.get("email");
    }

    public void put(String key, Object value) {
        this.fields.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = this.fields.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public long getLong(String key) {
        Object value = this.fields.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public byte[] getBytes(String key) {
        Object value = this.fields.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public JSONArray getJSONArray(String key) {
        Object value = this.fields.get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public JSONObject getJSONObject(String key) {
        Object value = this.fields.get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** The user with the given id as last saved on the service. */
    static synchronized ParseUser fetchSaved(String objectId) {
        ParseUser user = new ParseUser();
        user.objectId = objectId;
        for (Map.Entry<String, Object> field : savedFields.get(objectId).entrySet()) {
            user.fields.put(field.getKey(), copy(field.getValue()));
        }
        return user;
    }

    private void saveFields() {
        Map<String, Object> saved = savedFields.get(this.objectId);
        for (Map.Entry<String, Object> field : this.fields.entrySet()) {
            saved.put(field.getKey(), copy(field.getValue()));
        }
    }

    private static String findObjectId(String key, String value) {
        for (Map.Entry<String, Map<String, Object>> user : savedFields.entrySet()) {
            if (value != null && value.equals(user.getValue().get(key))) {
                return user.getKey();
            }
        }
        return null;
    }

    /** Service and user copies share no mutable JSON or byte values. */
    private static Object copy(Object value) {
        try {
            if (value instanceof JSONObject) {
                return new JSONObject(value.toString());
            }
            if (value instanceof JSONArray) {
                return new JSONArray(value.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
