package net.belvevo.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad size in dp. "width" and "height" are required.
 */
public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject size) throws JSONException {
        this(size.getInt("width"), size.getInt("height"));
    }
}
