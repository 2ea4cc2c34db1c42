/*
 * Lazily creates one process-wide wrapper over a private SharedPreferences file and a single
 * shared editor, and reads and writes strings through them. getInstance must run before any other
 * method, since prefs and editor stay null until then. Each write commits before returning. A
 * token with its status is stored as one JSON string, and push-unregister records build up in a
 * JSON array under "push_unregister".
 */
package app.upload;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {

    public static Object lock = new Object();
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static AppPrefs instance;

    public static AppPrefs getInstance(Context context) {
        // The lock lets only one racing caller create the instance; later calls with another
        // context still get the first instance and its file.
        synchronized (lock) {
            if (instance == null) {
                instance = new AppPrefs();
                prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                editor = prefs.edit();
            }
            return instance;
        }
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted when the method returns.
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void putTokenStatus(String key, String value, String status) {
        // E.g. value "abc" with status "ok" is stored as {"token":"abc","status":"ok"}.
        JSONObject jsToken = new JSONObject();
        String tokenString = null;
        try {
            jsToken.put("token", value);
            jsToken.put("status", status);
            tokenString = jsToken.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null string here makes the editor drop the key, as remove would.
        editor.putString(key, tokenString);
        editor.commit();
    }

    /**
     * Appends one record to the stored array, or starts a new array when none is stored; duplicate
     * records are not checked.
     */
    public void addPushUnregister(String userName, String token, String userId, int projectId) {
        JSONArray jsArr = null;
        String stored = prefs.getString("push_unregister", null);
        if (stored != null) {
            try {
                // If the stored text is not a JSON array, jsArr stays null, nothing is written and
                // the old value remains.
                jsArr = new JSONArray(stored);
                JSONObject jsObject = new JSONObject();
                try {
                    jsObject.put("token", token);
                    jsObject.put("user_id", userId);
                    jsObject.put("project_id", projectId);
                    jsObject.put("user_name", userName);
                    jsArr.put(jsObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsArr = new JSONArray();
            JSONObject jsObject = new JSONObject();
            try {
                jsObject.put("token", token);
                jsObject.put("user_id", userId);
                jsObject.put("project_id", projectId);
                jsObject.put("user_name", userName);
                jsArr.put(jsObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsArr != null) {
            editor.putString("push_unregister", jsArr.toString());
            editor.commit();
        }
    }
}
