/*
 * Fills placeholders in an HTML template with values, each first rewritten as hexadecimal numeric
 * character references so the inserted text is pure 7-bit ASCII. The public apply overloads chain
 * into one another and end in the private three-argument apply, which replaces every occurrence of
 * one placeholder. The overloads differ only in which placeholders they fill: ad data alone, or ad
 * data plus scale, view size, or the SDK and MRAID version numbers.
 */
package net.belvevo.internal.util;

import net.belvevo.internal.model.ViewSize;

import org.json.JSONException;

public class TemplateUtil {

    private static final String REPLACE_HOLDER = "%%adData%%";
    private static final String REPLACE_HOLDER_SCALE = "%%adScale%%";
    private static final String REPLACE_HOLDER_FULLSCREEN_SIZE = "%%adViewSize%%";
    private static final String REPLACE_HOLDER_ZUCK_MRAID_VERSION = "%%belvevoMraidVersion%%";
    private static final String REPLACE_HOLDER_SDK_VERSION = "%%sdkVersion%%";

    /**
     * テンプレートファイルのプレースホルダーに値このマクロで8bit情報などをそのままhtmlに埋め込む場合は、
     * 半角、全角の違いを解決するためにこのマクロを使って7bitに変換したうえで値を格納すること
     */
    public static String apply(String templateHtml, String data) {

        return apply(templateHtml, REPLACE_HOLDER, data);
    }

    public static String apply(String templateHtml, String data, float scale) {
        String html = apply(templateHtml, data);

        // The scale is encoded like any other value, so 1.5f becomes "1.5" and then
        // "&#x0031;&#x002E;&#x0035;".
        return apply(html, REPLACE_HOLDER_SCALE, String.valueOf(scale));
    }

    public static String apply(String templateHtml, String data, float scale, int versionId) {
        // This call resolves to the int overload, so this variant also fills the SDK version and
        // MRAID version placeholders before it fills the scale.
        String html = apply(templateHtml, data, versionId);

        return apply(html, REPLACE_HOLDER_SCALE, String.valueOf(scale));
    }

    /**
     * フルサイズ用プレイスホルダーに差し込む
     */
    public static String apply(String templateHtml, String data, ViewSize viewSize) throws JSONException {
        String html = apply(templateHtml, data);

        return apply(html, REPLACE_HOLDER_FULLSCREEN_SIZE, viewSize.getString());
    }

    public static String apply(String templateHtml, String data, int belvevoMraidVersion) {
        // Each inserted value is encoded to only &, #, x, hex digits and ;, so it can never
        // contain a % sign. A value filled in here therefore cannot form a placeholder that a
        // later step would replace.
        String html = apply(templateHtml, REPLACE_HOLDER_SDK_VERSION, SystemInfoUtil.getSDKVersionName());
        html = apply(html, REPLACE_HOLDER, data);

        return apply(html, REPLACE_HOLDER_ZUCK_MRAID_VERSION, String.valueOf(belvevoMraidVersion));
    }

    public static String apply(String templateHtml, String data, ViewSize viewSize, int belvevoMraidVersion)
            throws JSONException {
        String html = apply(templateHtml, REPLACE_HOLDER_SDK_VERSION, SystemInfoUtil.getSDKVersionName());
        html = apply(html, REPLACE_HOLDER, data);
        html = apply(html, REPLACE_HOLDER_FULLSCREEN_SIZE, viewSize.getString());

        return apply(html, REPLACE_HOLDER_ZUCK_MRAID_VERSION, String.valueOf(belvevoMraidVersion));
    }

    private static String apply(String templateHtml, String placeHolder, String data) {
        String data7bitSafe = numericCharacterReference(data);

        // String.replace swaps every occurrence, not just the first. data must not be null, since
        // numericCharacterReference calls length() on it.
        return templateHtml.replace(placeHolder, data7bitSafe);
    }

    private static String numericCharacterReference(String string) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); ) {
            int codePoint = Character.codePointAt(string, i);
            // Each code point, ASCII included, becomes a hex reference. "A" gives "&#x0041;", and
            // U+1F600 gives "&#x1F600;" because %04X only sets a minimum width.
            sb.append(String.format("&#x%04X;", codePoint));
            i += Character.charCount(codePoint);
        }

        return sb.toString();
    }
}
