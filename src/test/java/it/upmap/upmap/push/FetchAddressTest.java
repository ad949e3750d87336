package it.upmap.upmap.push;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.location.FetchAddressIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J42: the reverse-geocoding service answers its receiver with the address of a location, or why not. */
public class FetchAddressTest extends AppTestBase {

    private final List<Object[]> answers = new ArrayList<>();

    /**
     * The geocoder of a phone that finds an address in Rome. (Robolectric's own Geocoder shadow is
     * set up per Geocoder object, and the service makes its own; that shadow answers the other test.)
     */
    @Implements(Geocoder.class)
    public static class GeocoderFindingRome {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setAddressLine(0, "Via Roma 1");
            address.setAddressLine(1, "00100 Roma RM");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GeocoderFindingRome.class)
    public void answersWithTheAddressLinesOfTheLocation() {
        fetchAddress(41.9, 12.5);

        assertEquals(Arrays.asList(FetchAddressIntentService.SUCCESS_RESULT, "Via Roma 1\n00100 Roma RM"),
                Arrays.asList(answers.get(0)));
    }

    @Test
    public void answersFailureForAnInvalidLocationAndWhenNoAddressIsFound() {
        // Robolectric's Geocoder finds no address; it refuses latitudes beyond 90 as a phone's does
        fetchAddress(123.0, 12.5);
        fetchAddress(41.9, 12.5);

        assertEquals(Arrays.asList(FetchAddressIntentService.FAILURE_RESULT, "Invalid latitude or longitude"),
                Arrays.asList(answers.get(0)));
        assertEquals(Arrays.asList(FetchAddressIntentService.FAILURE_RESULT, "No address found"),
                Arrays.asList(answers.get(1)));
    }

    /** Starts the service the way the session screens do, and waits for its answer. */
    private void fetchAddress(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answers.add(new Object[]{resultCode, resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY)});
            }
        };
        Intent intent = new Intent(app, FetchAddressIntentService.class);
        intent.putExtra("it.upmap.upmap.RECEIVER", receiver);
        intent.putExtra("it.upmap.upmap.LOCATION_DATA_EXTRA", location);

        int before = answers.size();
        Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> answers.size() > before, 5000));
    }
}
