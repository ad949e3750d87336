package it.upmap.upmap.core;

/**
 * Callbacks of a Networking request, delivered on the main thread.
 */
public class NetworkingOperation {

    public interface OnNetworkingOperationListener {

        /**
         * Download progress; totalBytes is always greater than 0.
         */
        void OnNetworkingOperationProgress(long receivedBytes, long totalBytes);

        /**
         * @param requestSuccess true for a 2xx answer
         * @param result         the parsed JSON (JSONObject or JSONArray) or, for file downloads, the File
         * @param errorMessage   on failure the HTTP reason phrase, or the network error's description
         * @param responseCode   the HTTP status, or 0 when no response arrived
         */
        void OnNetworkingOperationComplete(boolean requestSuccess, Object result, String errorMessage, int responseCode);
    }
}
