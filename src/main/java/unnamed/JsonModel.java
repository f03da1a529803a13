/*
 * fromJson fills a model from a JSON object and returns a model; toJson builds the reverse.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that is read from and written to the catalogue server's JSON.
 */
public interface JsonModel {
    JsonModel fromJson(JSONObject json) throws JSONException;

    JSONObject toJson() throws JSONException;
}
