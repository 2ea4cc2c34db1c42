package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    /**
     * Comes from getInstance, so every use in this process shares one AppPrefs.
     */
    final AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void stringsTokenStatusAndPushUnregisterQueue() throws Exception {
        prefs.putString("key", "value");
        assertEquals("value", prefs.getString("key"));
        prefs.remove("key");
        // After remove, getString gives null, not an empty string.
        assertNull(prefs.getString("key"));

        prefs.putTokenStatus("push_token", "abc", "registered");
        // putTokenStatus stores a JSON object with token and status fields under the given key.
        JSONObject token = new JSONObject(prefs.getString("push_token"));
        assertEquals("abc", token.getString("token"));
        assertEquals("registered", token.getString("status"));

        // Cleared first so the queue holds only the two entries added below.
        prefs.remove("push_unregister");
        prefs.addPushUnregister("alice", "t1", "u1", 7);
        prefs.addPushUnregister("bob", "t2", "u2", 7);
        JSONArray queue = new JSONArray(prefs.getString("push_unregister"));
        assertEquals(2, queue.length());
        // Entries are appended in call order: index 0 is alice's and index 1 is bob's.
        assertEquals("t2", queue.getJSONObject(1).getString("token"));
        assertEquals(7, queue.getJSONObject(0).getInt("project_id"));
    }
}
