/*
 * Shared SDK constants, grouped as follows. Endpoints for ads, ad configs and the native API.
 * Argument names and the ad-close scheme. HTTP timeouts and the default charset. The base URL for
 * HTML loaded into the ad WebViews. The no-callback link marker. MRAID protocol, command and
 * version values, and the supported API framework ids.
 */
package net.belvevo.internal.common;

public interface Constants {

    public String AD_URL = "https://sh.adnetwork.example/ga";
    public String BANNER_CONFIG_URL = "https://j.adconfig.example/ga/b";
    public String INTERSTITIAL_CONFIG_URL = "https://j.adconfig.example/ga/i";
    public String FULLSCREEN_BANNER_CONFIG_URL = "https://j.adconfig.example/ga/fpb";
    public String FULLSCREEN_INTERSTITIAL_CONFIG_URL = "https://j.adconfig.example/ga/fpi";

    public String ARGS_NAME_FRAME_ID = "frame_id";
    public String ARGS_NAME_SIZE_ADJUST = "size_adjust";
    public String AD_CLOSE_URL = "zucksadclose://";

    public int HTTP_CONNECTION_TIME_OUT = 5000;
    public int HTTP_DATA_TIME_OUT = 5000;

    public String DEFAULT_CHARACTER_CODE = "UTF-8";

    /**
     * Base URL passed to loadDataWithBaseURL by both ad WebViews.
     */
    public String SDK_BASE_URL = "http://sdk.adnetwork.example/";

    /**
     * Links whose URL contains this substring are opened without firing the onTapAd callback.
     */
    public String DO_NOT_CALL_BACK = "belvevo_dncb=1";

    public String NATIVE_API_URL = "https://sh.adnetwork.example/ga/native/v1";

    public String MRAID_PROTOCOL = "mraid://";
    public String MRAID_COMMAND_OPEN = "open";

    public int[] SUPPORTED_API_FRAMEWORKS = new int[] {5, 6};
    public int BELVEVO_MRAID_VERSION = 1;
}
