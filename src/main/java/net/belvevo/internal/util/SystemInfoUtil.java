package net.belvevo.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import net.belvevo.BuildConfig;
import net.belvevo.util.BelvevoLog;

public class SystemInfoUtil {

    private static final BelvevoLog BELVEVO_LOG = new BelvevoLog(SystemInfoUtil.class);

    /**
     * Returns "" when the package cannot be found. versionName itself can be null if the manifest
     * sets none, and the URL encoder turns that null into "".
     */
    public static String getVersionName(Context context) {

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BELVEVO_LOG.e("app package name not found.", e);
            return "";
        }
    }

    /**
     * Get SDK Version
     *
     * @return SDK Version
     */
    public static String getSDKVersionName() {

        // The library's version name. It is sent as the sver query parameter and is also
        // substituted into templates for %%sdkVersion%%.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Get locale
     *
     * @return language-country
     */
    public static String getLocale() {

        // Yields for example "ja-JP". When the default locale has no country, the result ends in a
        // hyphen, as in "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * Get model
     *
     * @return model
     */
    public static String getModel() {

        return Build.MODEL;
    }

    /**
     * Get useragent
     *
     * @return useragent
     */
    public static String getUserAgent(Context context) {
        /* User-Agent取得のため、WebViewを一時的に作成した後に破棄する */
        WebView webview = new WebView(context);
        // Android expects WebView to be used on the UI thread, so callers need to be on it. The
        // view is destroyed right after reading the string so it holds nothing past this call.
        String userAgentStr = webview.getSettings().getUserAgentString();
        webview.destroy();

        return userAgentStr;
    }

    private static final String NETWORK_OFF = "OFF";
    private static final String NETWORK_WIFI = "WiFi";
    private static final String NETWORK_LTE = "LTE";
    private static final String NETWORK_3G = "3G";
    private static final String NETWORK_WAN = "WAN";

    /**
     * Get the Network type.
     *
     * @param context Application Context
     * @return Returns the network type to the state of the current network below.
     * 'OFF', 'WiFi', 'LTE', '3G', or 'WAN'
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_OFF;
        }

        // Any mobile subtype other than LTE is reported as "3G", including slower and newer
        // radios. Other connection types, such as Ethernet or Bluetooth, fall through to "WAN".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NETWORK_LTE;
                    default:
                        return NETWORK_3G;
                }
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            default:
                return NETWORK_WAN;
        }
    }

    /**
     * NetworkにConnectできるかチェック
     * @param context Application Context
     * @return NetworkにConnectできるときはtrue
     */
    public static boolean isNetworkAvailable(Context context) {
        // Only a missing or disconnected active network counts as unavailable. Any connected type
        // passes.
        return !SystemInfoUtil.getNetworkType(context).equals(NETWORK_OFF);
    }

    /**
     * MCC取得
     * @param context Application Context
     * @return 接続するキャリアのMCC。SIMが刺さってないときは空文字
     */
    public static String getMcc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the MCC followed by the MNC, so "44010" gives MCC "440" and MNC
        // "10". Fewer than three characters, as when not registered, yields "".
        String networkOperator = tm.getNetworkOperator();
        if (networkOperator.isEmpty() || networkOperator.length() < 3) {
            return "";
        }
        return networkOperator.substring(0, 3);
    }

    /**
     * MNC取得
     * @param context Application Context
     * @return 接続するキャリアのMNC。SIMが刺さってないときは空文字
     */
    public static String getMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        if (networkOperator.isEmpty() || networkOperator.length() < 3) {
            return "";
        }
        // Everything after the three-digit MCC, so two or three digits. An operator string of
        // exactly three characters gives "".
        return networkOperator.substring(3);
    }

    /**
     * Intentが使えるかどうかチェックする
     * @param context Application Context
     * @param intent Intent
     * @return Intentが使えるならtrue
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 do not restrict the query to MATCH_DEFAULT_ONLY, so activities without the
        // default category also count.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }
}
