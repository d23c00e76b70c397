// Stand-in for Google Places (com.google.android.libraries.places:places is served only as 6.x, whose API no longer
// has the members the app calls): a client that answers from a short list of places it holds.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Places {
    /**
     * Any types filter that shares none of these three types yields no predictions here, and an
     * empty filter allows all; the real service filters by the place types it holds.
     */
    private static final List<String> PLACE_TYPES = Arrays.asList("geocode", "locality", "(cities)");
    /** name, country, latitude, longitude */
    private static final Object[][] PLACES = {
            {"New York", "NY, USA", 40.7128, -74.0060},
            {"Los Angeles", "CA, USA", 34.0522, -118.2437},
            {"Chicago", "IL, USA", 41.8781, -87.6298},
            {"Houston", "TX, USA", 29.7604, -95.3698},
            {"Miami", "FL, USA", 25.7617, -80.1918},
            {"Toronto", "ON, Canada", 43.6532, -79.3832},
            {"London", "UK", 51.5074, -0.1278},
            {"Paris", "France", 48.8566, 2.3522},
            {"Berlin", "Germany", 52.5200, 13.4050},
            {"Sydney", "NSW, Australia", -33.8688, 151.2093},
    };
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        // Both methods return tasks that are already complete, unlike the real client, whose tasks
        // finish after a network call; the context and the request's session token are ignored.
        return new PlacesClient() {
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
                List<AutocompletePrediction> found = new ArrayList<>();
                String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
                if (!query.isEmpty() && (request.getTypesFilter().isEmpty() || !Collections.disjoint(request.getTypesFilter(), PLACE_TYPES))) {
                    for (int i = 0; i < PLACES.length; i++) {
                        String name = (String) PLACES[i][0];
                        // The query may match anywhere in a name, ignoring case, and only the ten
                        // entries above are searched, unlike the real service, which searches its
                        // own place data.
                        int at = name.toLowerCase(Locale.ROOT).indexOf(query);
                        if (at >= 0) {
                            found.add(new AutocompletePrediction("place-" + i, name, (String) PLACES[i][1], at, at + query.length()));
                        }
                    }
                }
                return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
            }

            @Override
            public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
                for (int i = 0; i < PLACES.length; i++) {
                    String id = "place-" + i;
                    if (id.equals(request.getPlaceId())) {
                        List<Place.Field> fields = request.getPlaceFields();
                        Place place = new Place(fields.contains(Place.Field.ID) ? id : null,
                                fields.contains(Place.Field.NAME) ? (String) PLACES[i][0] : null,
                                fields.contains(Place.Field.LAT_LNG) ? new LatLng((double) PLACES[i][2], (double) PLACES[i][3]) : null);
                        return Tasks.forResult(new FetchPlaceResponse(place));
                    }
                }
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No place " + request.getPlaceId())));
            }
        };
    }
}
