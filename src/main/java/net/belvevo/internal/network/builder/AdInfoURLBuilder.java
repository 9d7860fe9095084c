package net.belvevo.internal.network.builder;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.belvevo.internal.common.Platform;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.util.SystemInfoUtil;

/**
 * Builds the ad info request URL. Each value is percent-encoded when added, and null values are
 * left out of the query.
 */
public class AdInfoURLBuilder {

    private final String                      endPoint;
    private final Map<String, String>         params;
    private final Map<String, ArrayList<String>> arrayParams;

    /**
     * 広告情報取得URLを作成する
     *
     * @param context          コンテキスト
     * @param frameId          フレームID
     * @param adId             広告ID
     * @param sizeAdjust       サイズ調整
     * @param platform         プラットフォーム識別子
     * @param platformVersion  プラットフォームバージョン
     * @param bridgeVersion    ブリッジバージョン
     * @param apiFrameworks    利用可能なAPIFrameworks
     * @return 広告情報取得URL
     * @throws UnsupportedEncodingException URLEncode例外
     * @throws MalformedURLException URL例外
     */
    public static URL build(
        Context context,
        String frameId,
        AdvertisingId adId,
        boolean sizeAdjust,
        Platform platform,
        String  platformVersion,
        String  bridgeVersion,
        int[]   apiFrameworks) throws UnsupportedEncodingException, MalformedURLException {
        // adId and platform must be non-null because their getters are called here. The other
        // values are read from the device.
        return build(
            "https://sh.belvevo.net/ga",
            frameId,
            SystemInfoUtil.getSDKVersionName(),
            SystemInfoUtil.getVersionName(context),
            SystemInfoUtil.getUserAgent(context),
            SystemInfoUtil.getModel(),
            SystemInfoUtil.getLocale(),
            adId.getAdvertisingId(),
            adId.isLimitAdTrackingEnabled(),
            SystemInfoUtil.getMcc(context),
            SystemInfoUtil.getMnc(context),
            SystemInfoUtil.getNetworkType(context),
            sizeAdjust,
            platform.getName(),
            platformVersion,
            bridgeVersion,
            apiFrameworks
        );
    }

    /**
     * 広告情報取得URLを作成する
     *
     * @param endPoint         endPoint
     * @param frameId          フレームID
     * @param sdkVersion       SDKバージョン
     * @param appVersion       アプリのバージョン
     * @param userAgent        userAgent
     * @param model            デバイスのモデル
     * @param language         設定言語
     * @param ida              広告ID
     * @param lat              広告IDオプトアウトフラグ
     * @param mobileCountryCode 接続通信事業者のMCC
     * @param mobileNetworkCode 接続通信事業者のMNC
     * @param networkType      接続ネットワークタイプ
     * @param sizeAdjust       サイズ調整
     * @param platform         プラットフォーム識別子
     * @param platformVersion  プラットフォームバージョン
     * @param bridgeVersion    ブリッジバージョン
     * @param apiFrameworks    利用可能なAPIFrameworks
     * @return 広告情報取得URL
     * @throws UnsupportedEncodingException エンコードエラー
     * @throws MalformedURLException        URLエラー
     */
    public static URL build(
        String     endPoint,
        String     frameId,
        String     sdkVersion,
        String     appVersion,
        String     userAgent,
        String     model,
        String     language,
        String     ida,
        boolean    lat,
        String      mobileCountryCode,
        String      mobileNetworkCode,
        String      networkType,
        boolean    sizeAdjust,
        String     platform,
        String      platformVersion,
        String      bridgeVersion,
        int[]     apiFrameworks
    ) throws UnsupportedEncodingException, MalformedURLException {
        return new AdInfoURLBuilder(
            endPoint,
            frameId,
            sdkVersion,
            appVersion,
            userAgent,
            model,
            language,
            ida,
            lat,
            mobileCountryCode,
            mobileNetworkCode,
            networkType,
            sizeAdjust,
            platform,
            platformVersion,
            bridgeVersion,
            apiFrameworks
        ).build();
    }

    /**
     * 広告情報取得URLを作成する
     *
     * @param endPoint         endPoint
     * @param frameId          フレームID
     * @param sdkVersion       SDKバージョン
     * @param appVersion       アプリのバージョン
     * @param userAgent        userAgent
     * @param model            デバイスのモデル
     * @param language         設定言語
     * @param ida              広告ID
     * @param lat              広告IDオプトアウトフラグ
     * @param mobileCountryCode 接続通信事業者のMCC
     * @param mobileNetworkCode 接続通信事業者のMNC
     * @param networkType      接続ネットワークタイプ
     * @param sizeAdjust       サイズ調整
     * @param platform         プラットフォーム識別子
     * @param platformVersion  プラットフォームバージョン
     * @param bridgeVersion    ブリッジバージョン
     * @param apiFrameworks    利用可能なAPIFrameworks
     * @throws UnsupportedEncodingException エンコードエラー
     */
    AdInfoURLBuilder(
        String     endPoint,
        String     frameId,
        String     sdkVersion,
        String     appVersion,
        String     userAgent,
        String     model,
        String     language,
        String     ida,
        boolean    lat,
        String     mobileCountryCode,
        String      mobileNetworkCode,
        String      networkType,
        boolean    sizeAdjust,
        String      platform,
        String      platformVersion,
        String      bridgeVersion,
        int[]      apiFrameworks
    ) throws UnsupportedEncodingException {
        // Scalar parameter names are used as given, so they must need no encoding.
        this.endPoint = endPoint;
        // HashMap iteration order is unspecified, so the order of parameters in the URL is not
        // fixed.
        params = new HashMap<>();
        arrayParams = new HashMap<>();
        putParams("frameid", frameId);
        putParams("sver", sdkVersion);
        putParams("aver", appVersion);
        putParams("ua", userAgent);
        putParams("model", model);
        putParams("lang", language);
        // When ida is null, no ida parameter is sent.
        putParams("ida", ida);
        // Booleans are sent as "1" or "0", e.g. lat=1 when the flag is true.
        putParams("lat", lat?"1":"0");
        putParams("mcc", mobileCountryCode);
        putParams("mnc", mobileNetworkCode);
        putParams("nt", networkType);
        putParams("adj", sizeAdjust?"1":"0");
        putParams("pt", platform);
        putParams("pver", platformVersion);
        putParams("bver", bridgeVersion);
        // A null array sends no afws[]. An empty array is also dropped by putParams.
        if (apiFrameworks != null) {
            ArrayList<String> afs = new ArrayList<>();
            for (int i:apiFrameworks) afs.add(String.valueOf(i));
            putParams("afws[]", afs);
        }
    }

    /**
     * 広告情報取得URLを作成する
     *
     * @throws MalformedURLException        URLエラー
     * @return 広告情報取得URL
     */
    URL build() throws MalformedURLException {
        // Every pair ends with '&', so the query always has a trailing '&'. With no parameters at
        // all, the URL ends in '?'.
        StringBuilder query = new StringBuilder();
        for (String adInfoQueryParamName : params.keySet()) {
            query.append(adInfoQueryParamName)
                .append('=')
                .append(params.get(adInfoQueryParamName))
                .append('&');
        }

        // Array parameters repeat their key once per value, e.g. afws%5B%5D=3&afws%5B%5D=5, and
        // always come after the scalar parameters.
        for (String adInfoQueryParamName : arrayParams.keySet()) {
            for (String value: arrayParams.get(adInfoQueryParamName)) {
                query.append(adInfoQueryParamName)
                        .append('=')
                        .append(value)
                        .append('&');
            }
        }

        StringBuilder url = new StringBuilder()
            .append(endPoint)
            .append('?')
            .append(query.toString());
        return new URL(url.toString());
    }

    /**
     * パラメータ追加メソッド
     *
     * @param queryParamName query parameter名
     * @param value          値
     * @throws UnsupportedEncodingException エンコードエラー
     */
    private void putParams(
        final String queryParamName,
        final String value
    ) throws UnsupportedEncodingException {
        if (value != null) {
            // Spaces become %20 rather than '+'. A second put with the same name replaces the
            // first value.
            params.put(queryParamName, URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        }
    }

    /**
     * パラメータ追加メソッド
     *
     * @param queryParamName query parameter名
     * @param values          値
     * @throws UnsupportedEncodingException エンコードエラー
     */
    private void putParams(
            final String queryParamName,
            final ArrayList<String> values
    ) throws UnsupportedEncodingException {
        // A null or empty list adds nothing. Both the key and each value are encoded, so afws[] is
        // stored as afws%5B%5D.
        if (values == null || values.isEmpty()) return;
        ArrayList<String> valueList = new ArrayList<>();
        for (String value: values) {
            valueList.add(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
        }
        arrayParams.put(URLEncoder.encode(queryParamName, "UTF-8").replace("+", "%20"), valueList);
    }
}
