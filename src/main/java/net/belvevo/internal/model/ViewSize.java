package net.belvevo.internal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The size of a fullscreen view in dp, handed to the template as JSON for %%adViewSize%%.
 */
public class ViewSize {

    private final int mWidth;
    private final int mHeight;

    public ViewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * For example {"width":360,"height":616}.
     */
    public String getString() throws JSONException {
        return new JSONObject().put("width", mWidth).put("height", mHeight).toString();
    }
}
