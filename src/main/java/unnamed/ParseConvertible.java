/*
 * toParseJson builds the backup JSON; fromParseJson reads it back and returns a ParseConvertible.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that is backed up to, and restored from, the cloud account as JSON.
 */
public interface ParseConvertible {
    JSONObject toParseJson() throws JSONException;

    ParseConvertible fromParseJson(JSONObject data) throws JSONException;
}
