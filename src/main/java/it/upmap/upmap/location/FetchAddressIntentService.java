/*
 * Reverse-geocodes a Location into a postal address on the IntentService worker thread and reports
 * back through a ResultReceiver. The caller puts the Location under LOCATION_DATA_EXTRA and the
 * receiver under RECEIVER. onHandleIntent asks the Geocoder for at most one address, and
 * deliverResultToReceiver sends SUCCESS_RESULT with the joined address lines or FAILURE_RESULT
 * with an error message, both under RESULT_DATA_KEY.
 */
package it.upmap.upmap.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import it.upmap.upmap.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = FetchAddressIntentService.class.getSimpleName();

    /**
     * Passed as resultCode to ResultReceiver.send.
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * Prefix that keeps these extra and bundle keys unique to the app.
     */
    public static final String PACKAGE_NAME = "it.upmap.upmap";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    /**
     * Taken anew from each intent before any result is sent.
     */
    protected ResultReceiver mReceiver;

    /**
     * Android creates services through the no-argument constructor; the name labels the worker
     * thread.
     */
    public FetchAddressIntentService() {
        super("ReverseGeocoding");
    }

    public FetchAddressIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String errorMessage = "";
        List<Address> addresses = null;

        final Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        mReceiver = intent.getParcelableExtra(RECEIVER);

        try {
            // Asks for a single result; only the first address is used below.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems
            errorMessage = getString(R.string.fetch_address_service_not_available);
            Log.e(TAG, errorMessage, ioException);

        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values
            errorMessage = getString(R.string.fetch_address_service_invalid_lat_lon);
            Log.e(TAG, errorMessage +
                    ". Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);

        }

        // Handle case where no address was found
        if (addresses == null || addresses.size() == 0) {

            // The no-address message is used only when neither catch has already set a more
            // specific one.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.fetch_address_service_no_address_found);
                Log.e(TAG, errorMessage);
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage);

        } else {

            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }

            Log.i(TAG, getString(R.string.fetch_address_service_address_found));
            deliverResultToReceiver(SUCCESS_RESULT, TextUtils.join(System.getProperty("line.separator"), addressFragments));

        }
    }

    private void deliverResultToReceiver(int resultCode, String message) {

        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);

        mReceiver.send(resultCode, bundle);

    }
}
