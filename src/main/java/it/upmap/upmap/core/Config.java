/*
 * Builds the full URLs for the app's web services, REST operations and web views from a fixed base
 * URL, a path prefix and a per-constant endpoint. Each of the three enums runs the same steps in
 * getUrl: the compile-time SERVICE_ENVIRONMENT selects the base URL, serverBaseUrl may replace it
 * with the "upmap.server" system property, and the enum then appends its own prefix and endpoint.
 * The class also holds flags, a data update interval and a request timeout as constants.
 */
package it.upmap.upmap.core;

/**
 * This class contain all the main configurations
 */
public class Config {

    // Set testing mode
    public static final boolean IS_TEST_MODE = false;

    /**
     * Environment selectors compared against SERVICE_ENVIRONMENT in every getUrl switch; their
     * values are only labels, with staging as 0, test as 1 and production as 2.
     */
    public static final int SERVICE_ENVIRONMENT_TEST = 1;
    public static final int SERVICE_ENVIRONMENT_STAGING = 0;
    public static final int SERVICE_ENVIRONMENT_PRODUCTION = 2;

    /**
     * Because this is a compile-time constant, each getUrl switch always takes the production
     * branch, so production base URLs and endpoints are used unless this line is changed.
     */
    public static final int SERVICE_ENVIRONMENT = SERVICE_ENVIRONMENT_PRODUCTION;

    public static final int DATA_UPDATE_INTERVAL_IN_HOURS = 24;

    // Set logging
    public static final boolean LOG_ENABLED = false;

    // The generic timeout request
    public static final int GENERIC_TIMEOUT_REQUEST_IN_MILLISECONDS = 25000;

    /*************************************************************************************************/

    // URL
    public static final String BASE_URL_TEST = "http://staging.example/";
    public static final String BASE_URL_STAGING = "http://staging.example/";
    public static final String BASE_URL_PRODUCTION = "https://api.example/";

    // WS VERSION
    public static final String WS_VERSION_TEST = "";
    public static final String WS_VERSION_STAGING = "";
    public static final String WS_VERSION_PRODUCTION = "";

    // The system property "upmap.server" (e.g. http://127.0.0.1:8080) replaces the base URL; without it the URL stays as given
    static String serverBaseUrl(String baseUrl) {
        String server = System.getProperty("upmap.server");
        return server == null || server.isEmpty() ? baseUrl : server.endsWith("/") ? server : server + "/";
    }

    // The enum which contain the costants of the web services endpoints
    public enum webService {
        /**
         * The first argument is used in the production and test environments and the second only
         * in staging, so Main resolves to "webviews" in production but "all" in staging.
         */
        Main("webviews", "all"),
        DeviceToken("device_token","device_token");

        private String mMedactaEndPoint;
        private String mStagingEndPoint;

        webService(String productionEndPoint, String stagingEndPoint) {
            mMedactaEndPoint = productionEndPoint;
            mStagingEndPoint = stagingEndPoint;
        }

        /**
         * Returns the full ws url
         *
         * @return The full URL as String
         */
        public String getUrl() {
            String format = null;
            String endPoint = null;
            String baseUrl = null;
            // Each case sets all three parts; the override is applied after the switch, so it
            // replaces only the host part and keeps the environment's version prefix and endpoint.
            switch (SERVICE_ENVIRONMENT) {
                case SERVICE_ENVIRONMENT_PRODUCTION:
                    baseUrl = BASE_URL_PRODUCTION;
                    format = WS_VERSION_PRODUCTION;
                    endPoint = mMedactaEndPoint;
                    break;
                case SERVICE_ENVIRONMENT_STAGING:
                    baseUrl = BASE_URL_STAGING;
                    format = WS_VERSION_STAGING;
                    endPoint = mStagingEndPoint;
                    break;
                case SERVICE_ENVIRONMENT_TEST:
                    baseUrl = BASE_URL_TEST;
                    format = WS_VERSION_TEST;
                    endPoint = mMedactaEndPoint;
                    break;
            }
            baseUrl = serverBaseUrl(baseUrl);
            return baseUrl + format + endPoint;
        }
    }

    public enum userOperations {
        Login("login"),
        Profile("profileLight"),
        Brands("brands"),
        QuickGuide("quickguides",false),
        TermsAndConditions("devicedisclaimer",false),
        Models("models"),
        Mappings("mappings"),
        AddDeviceMotor("profile/addDeviceMotor"),
        DownloadBinary("utility/downloadBinary"),
        InstallMappingOnMotorcycle("profile/installMappingOnMotorcycle"),
        GetFirmwareByDeviceTypeBrand("utility/getFirmwareByDeviceTypeBrand"),
        Model("model"),
        Device("device"),
        Brand("brand"),
        Mapping("mapping"),
        AddNotificationToken("profile/addNotificationToken"),
        ResetMappingOnMotorcycle("profile/resetMappingOnMotorcycle"),
        /**
         * Shares the "mapping" endpoint with Mapping, so both constants build the same URL.
         */
        GetMappingInfoFromId("mapping");

        private static final String API_URL = "api/";
        private static final String VERSION_URL = "v1/";

        private String mUserOperationEndpoint;
        /**
         * Defaults to true, so constants built with the one-argument constructor always get the
         * "api/v1/" prefix.
         */
        private boolean mWithApiAndVersionUrl = true;

        userOperations(String operationEndpoint){
            mUserOperationEndpoint = operationEndpoint;
        }

        userOperations(String operationEndpoint, boolean withVersionUrl){
            mUserOperationEndpoint = operationEndpoint;
            mWithApiAndVersionUrl = withVersionUrl;
        }

        public String getUrl() {
            String endPoint = null;
            String baseUrl = null;
            switch (SERVICE_ENVIRONMENT) {
                case SERVICE_ENVIRONMENT_PRODUCTION:
                    baseUrl = BASE_URL_PRODUCTION;
                    endPoint = mUserOperationEndpoint;
                    break;
                case SERVICE_ENVIRONMENT_STAGING:
                    baseUrl = BASE_URL_STAGING;
                    endPoint = mUserOperationEndpoint;
                    break;
                case SERVICE_ENVIRONMENT_TEST:
                    baseUrl = BASE_URL_TEST;
                    endPoint = mUserOperationEndpoint;
                    break;
            }
            baseUrl = serverBaseUrl(baseUrl);
            if(mWithApiAndVersionUrl)
                return baseUrl + API_URL + VERSION_URL + endPoint;
            else
                return baseUrl + endPoint;
        }
    }

    public enum webViews {
        Store("store"),
        StoreDetail("storedetail"),
        StoreDetailSuccess("storedetail_success"),
        StoreDetailError("storedetail_error"),
        Registration("registration"),
        UserProfile("userprofile"),
        TermsAndConditions("termandcondition"),
        ResetPassword("reset");

        private static final String WEBVIEWS_URL = "webviews/";

        private String mWebViewEndpoint;

        webViews(String webViewEndpoint) {
            mWebViewEndpoint = webViewEndpoint;
        }

        /**
         * Returns the full web view url
         *
         * @return The full URL as String
         */
        public String getUrl() {
            String endPoint = null;
            String baseUrl = null;
            switch (SERVICE_ENVIRONMENT) {
                case SERVICE_ENVIRONMENT_PRODUCTION:
                    baseUrl = BASE_URL_PRODUCTION;
                    endPoint = mWebViewEndpoint;
                    break;
                case SERVICE_ENVIRONMENT_STAGING:
                    baseUrl = BASE_URL_STAGING;
                    endPoint = mWebViewEndpoint;
                    break;
                case SERVICE_ENVIRONMENT_TEST:
                    baseUrl = BASE_URL_TEST;
                    endPoint = mWebViewEndpoint;
                    break;
            }
            baseUrl = serverBaseUrl(baseUrl);
            return baseUrl + WEBVIEWS_URL + endPoint;
        }
    }

}
