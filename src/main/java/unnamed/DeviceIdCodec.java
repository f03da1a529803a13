/*
 * Converts between JSON and Java values: a nullable string field, and string lists to and from a
 * JSONArray.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the models and the account's device id list.
 */
public class DeviceIdCodec {

    /**
     * Null when the key is absent or holds JSON null, else its string value.
     */
    public static String optNullableString(JSONObject json, String key) {
        // optString alone would turn JSON null into the text "null". The isNull check catches both
        // absent keys and explicit null first.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Keeps list order. A null list throws NullPointerException at the loop.
     */
    public static JSONArray toJsonArray(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<String> fromJsonArray(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<String>();
        // Each element is read with getString, so the result keeps array order and has the same
        // length.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        }
        return values;
    }
}
