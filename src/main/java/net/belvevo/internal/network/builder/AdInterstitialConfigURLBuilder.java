/*
 * Builds the GET URL that fetches an interstitial ad configuration for one frame ID.
 * build(frameId) supplies a fixed endpoint plus the SDK version name and locale, and the
 * four-argument build takes any values. The constructor percent-encodes each value once, and the
 * instance build() concatenates frameid, sver, lang, the afws[] pairs and zmver into the query, in
 * that order.
 */
package net.belvevo.internal.network.builder;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.belvevo.internal.common.Constants;
import net.belvevo.internal.util.SystemInfoUtil;

public class AdInterstitialConfigURLBuilder {

    private final String endPoint;
    /**
     * Already URL-encoded as UTF-8, with spaces as %20 instead of '+'.
     */
    private final String frameIdEncoded;
    private final String sdkVersionEncoded;
    private final String langEncoded;
    /**
     * Every supported framework as an "afws%5B%5D=n" pair, separated by '&'.
     */
    private final String  apiFrameworksEncoded;
    private final String belvevoMraidVersion;

    /**
     * AdInterstitialConfigURLを作成する
     *
     * @param frameId フレームID
     * @return AdInterstitialConfigURL
     * @throws UnsupportedEncodingException エンコードに関する例外
     * @throws MalformedURLException        URLに関する例外
     */
    public static URL build(String frameId) throws UnsupportedEncodingException, MalformedURLException {
        return build(
            "https://j.belvevo.net.zimg.jp/ga/i",
            frameId,
            SystemInfoUtil.getSDKVersionName(),
            SystemInfoUtil.getLocale()
        );
    }

    /**
     * AdInterstitialConfigURLを作成する
     *
     * @param endPoint   endPoint
     * @param frameId    フレームID
     * @param sdkVersion SDKバージョン
     * @param lang       lang
     * @return AdInterstitialConfigURL
     * @throws UnsupportedEncodingException エンコードに関する例外
     * @throws MalformedURLException        URLに関する例外
     */
    public static URL build(
        String endPoint,
        String frameId,
        String sdkVersion,
        String lang
    ) throws UnsupportedEncodingException, MalformedURLException {
        return new AdInterstitialConfigURLBuilder(
            endPoint,
            frameId,
            sdkVersion,
            lang
        ).build();
    }

    /**
     * Package-private, so classes in this package can create an instance directly and call build()
     * on it.
     */
    AdInterstitialConfigURLBuilder(
        String endPoint,
        String frameId,
        String sdkVersion,
        String lang
    ) throws UnsupportedEncodingException {
        this.endPoint = endPoint;
        // Form encoding gives '+' for a space, and the replace makes it %20, so "ab c" becomes
        // "ab%20c". A null value makes URLEncoder.encode throw.
        frameIdEncoded = URLEncoder.encode(frameId, "UTF-8").replace("+", "%20");
        sdkVersionEncoded = URLEncoder.encode(sdkVersion, "UTF-8").replace("+", "%20");
        langEncoded = URLEncoder.encode(lang, "UTF-8").replace("+", "%20");
        String tmp = "";
        // Frameworks 3 and 5 produce "afws%5B%5D=3&afws%5B%5D=5": the first pair gets no '&'
        // because tmp is still empty.
        for (int i : Constants.SUPPORTED_API_FRAMEWORKS) {
            if (tmp.length() > 0) {
                tmp += '&';
            }
            tmp += URLEncoder.encode("afws[]", "UTF-8").replace("+", "%20") +
                "=" +
                String.valueOf(i);
        }
        apiFrameworksEncoded = tmp;
        belvevoMraidVersion = String.valueOf(Constants.BELVEVO_MRAID_VERSION);
    }

    /**
     * AdInterstitialConfigURLを作成する
     *
     * @return AdInterstitialConfigURL
     */
    URL build() throws MalformedURLException {
        // '?' follows the endpoint directly, so the endpoint must carry no query of its own. A
        // malformed result throws MalformedURLException.
        return new URL(
           new StringBuilder()
               .append(endPoint)
               .append('?')
               .append("frameid=")
               .append(frameIdEncoded)
               .append('&')
               .append("sver=")
               .append(sdkVersionEncoded)
               .append('&')
               .append("lang=")
               .append(langEncoded)
               .append('&')
               .append(apiFrameworksEncoded)
               .append('&')
               .append("zmver=")
               .append(belvevoMraidVersion)
               .toString()
        );
    }
}
