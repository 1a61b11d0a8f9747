/*
 * Lets the user name a picked map point, choose a category for it and send it to the server as a
 * new place. onCreate reads the coordinates from the launching intent and wires twelve category
 * radio buttons, each of which writes a type and icon_name pair into shared fields. It also looks
 * up a readable address on a worker thread for the header label. The add button checks that a
 * title and a category are present, then callService posts the place through the IAPI client. On a
 * reply without the error flag, callService hands a matching Place to the static placeAddListener
 * and closes the screen. onCheckStateChanged is a second way to overwrite the same type and
 * icon_name fields, so whichever path runs last decides what is sent.
 */
package app.wi.lakhanipilgrimage.activities;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.wi.lakhanipilgrimage.R;
import app.wi.lakhanipilgrimage.Utils;
import app.wi.lakhanipilgrimage.adapter.MarkersAdapter;
import app.wi.lakhanipilgrimage.interfaces.CustomCheckChangeListener;
import app.wi.lakhanipilgrimage.interfaces.PlaceAddListener;
import app.wi.lakhanipilgrimage.model.Place;
import app.wi.lakhanipilgrimage.model.SimpleResponse;
import app.wi.lakhanipilgrimage.retrofit.IAPI;
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder;

import com.google.android.gms.location.LocationResult;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Screen shown after a map point is picked; it implements CustomCheckChangeListener so that an
 * outside check control can also set the category fields read by the add button.
 */
public class MapLocationPickResultActivity extends AppCompatActivity implements CustomCheckChangeListener {

    TextView myLocationTV;
    EditText locationTitleTV;
    RelativeLayout addPlaceRV;
    IAPI api;
    Retrofit retrofit;
    CharSequence[] names;
    RecyclerView recyclerView;
    MarkersAdapter adapter;
    double latitude, longitude;
    LocationResult locationResult;
    /**
     * Category buttons; every listener set in onCreate clears the other eleven when its own button
     * becomes checked, so at most one stays checked and it decides type and icon_name.
     */
    RadioButton mosque, bus, taxi, shrine, train, restaurant, hospital, flag, meet_point, guest_room, toilet, government_building;
    KProgressHUD kProgressHUD;
    String id;
    /**
     * Static, so one listener is shared by every instance of this screen; callService calls it
     * directly on a successful add, so it must already be set before that reply arrives.
     */
    public static PlaceAddListener placeAddListener;
    public static void setPlaceAddListener(PlaceAddListener placeAddListener) {
        MapLocationPickResultActivity.placeAddListener = placeAddListener;
    }

    List<String> ids = new ArrayList<>();
    EditText edt_type;
    /**
     * type and icon_name stay null until a category is chosen, and the add button refuses to
     * submit while either is still null.
     */
    String type = null;
    String icon_name = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location_pick_result);


        myLocationTV = findViewById(R.id.location);
        locationTitleTV = findViewById(R.id.place_title);
        // Both extras fall back to 0 when absent, so a launch without them targets the point 0, 0.
        latitude = getIntent().getDoubleExtra("lat", 0);
        longitude = getIntent().getDoubleExtra("lng", 0);


        guest_room = findViewById(R.id.guest_room);
        bus = findViewById(R.id.bus);
        mosque = findViewById(R.id.mosque);
        shrine = findViewById(R.id.shrine);
        taxi = findViewById(R.id.taxi);
        train = findViewById(R.id.trian);
        restaurant = findViewById(R.id.restaurant);
        toilet = findViewById(R.id.toilet);
        hospital = findViewById(R.id.hospital);
        government_building = findViewById(R.id.government_building);
        meet_point = findViewById(R.id.meet_point);
        flag = findViewById(R.id.flag);

        // Each category button sets type and icon, and unchecks all other categories when checked
        flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                flag.setChecked(isChecked);
                // When another listener unchecks this button, this listener runs with false and
                // returns here, so the type and icon_name chosen by the newly checked button are
                // not overwritten.
                if (!isChecked) return;
                type = "Landmark";
                icon_name = "flag";

                // The shared fields are written before the other buttons are cleared; each cleared
                // button's listener then sees false and returns early, so this order leaves the
                // new values in place.
                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    bus.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    government_building.setChecked(false);
                    toilet.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        guest_room.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                guest_room.setChecked(isChecked);
                if (!isChecked) return;
                // Each listener pairs a server type with an icon name; here "Accommodation" goes
                // with the guest icon.
                type = "Accommodation";
                icon_name = "guest";

                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    bus.setChecked(false);
                    hospital.setChecked(false);
                    flag.setChecked(false);
                    meet_point.setChecked(false);
                    government_building.setChecked(false);
                    toilet.setChecked(false);

                }
            }
        });

        toilet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toilet.setChecked(isChecked);
                if (!isChecked) return;
                type = "WC";
                icon_name = "toilet";

                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    bus.setChecked(false);
                    hospital.setChecked(false);
                    flag.setChecked(false);
                    meet_point.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        meet_point.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                meet_point.setChecked(isChecked);
                if (!isChecked) return;
                type = "Meet Point";
                // The icon name sent for a meet point differs from the button's own name, so the
                // pair must be kept as written for the server and map to match.
                icon_name = "lakhani_map";

                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    bus.setChecked(false);
                    hospital.setChecked(false);
                    flag.setChecked(false);
                    toilet.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);


                }
            }
        });

        government_building.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                government_building.setChecked(isChecked);
                if (!isChecked) return;
                type = "Government Building";
                icon_name = "building";

                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    bus.setChecked(false);
                    hospital.setChecked(false);
                    flag.setChecked(false);
                    toilet.setChecked(false);
                    meet_point.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        bus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bus.setChecked(isChecked);
                if (!isChecked) return;
                // Bus, taxi and train all send the type "Station"; only icon_name tells these
                // three apart in the request.
                type = "Station";
                icon_name = "bus";

                if (isChecked) {
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);
                }
            }
        });

        mosque.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mosque.setChecked(isChecked);
                if (!isChecked) return;
                // Mosque and shrine share the type "Religious" and differ only by icon_name.
                type = "Religious";
                icon_name = "mosque";

                if (isChecked) {
                    bus.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);
                }
            }
        });

        shrine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                shrine.setChecked(isChecked);
                if (!isChecked) return;
                type = "Religious";
                icon_name = "shrine";

                if (isChecked) {
                    bus.setChecked(false);
                    mosque.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        taxi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                taxi.setChecked(isChecked);
                if (!isChecked) return;
                type = "Station";
                icon_name = "taxi";

                if (isChecked) {
                    bus.setChecked(false);
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    train.setChecked(false);
                    restaurant.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        train.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                train.setChecked(isChecked);
                if (!isChecked) return;
                type = "Station";
                icon_name = "train";

                if (isChecked) {
                    bus.setChecked(false);
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    restaurant.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);

                }
            }
        });

        restaurant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                restaurant.setChecked(isChecked);
                if (!isChecked) return;
                // The type string is sent to the server as it stands, so changing it changes the
                // category the stored place belongs to.
                type = "Food";
                icon_name = "restaurant";

                if (isChecked) {
                    bus.setChecked(false);
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    toilet.setChecked(false);
                    hospital.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    guest_room.setChecked(false);
                    government_building.setChecked(false);
                }
            }
        });

        hospital.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                hospital.setChecked(isChecked);
                if (!isChecked) return;
                type = "Medical";
                icon_name = "hospital";

                if (isChecked) {
                    bus.setChecked(false);
                    mosque.setChecked(false);
                    shrine.setChecked(false);
                    taxi.setChecked(false);
                    train.setChecked(false);
                    toilet.setChecked(false);
                    meet_point.setChecked(false);
                    flag.setChecked(false);
                    government_building.setChecked(false);
                    guest_room.setChecked(false);
                    restaurant.setChecked(false);

                }
            }
        });

        // Client built with this activity as context; callService builds its own client the same
        // way for each request.
        retrofit = RetrofitBuilder.getClient(MapLocationPickResultActivity.this);
        api = retrofit.create(IAPI.class);
        // Shows the up arrow; onOptionsItemSelected finishes the activity when it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The label is the geocoded text, a newline, then the raw pair. For example, lat 12.5 and
        // lng 45.25 give "<street> <locality>\n(12.5 , 45.25)". The Geocoder may go to the network,
        // so the lookup runs off the main thread while the progress dialog shows.
        final KProgressHUD kProgressHUD = Utils.progressDialog(this, "", "Please wait");
        kProgressHUD.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking lookup; latitude and longitude were set earlier in onCreate, before
                // this thread started, so the worker reads the final values.
                final String address = getStringAddress(latitude, longitude);
                // Views may only be changed on the main thread, so the dialog dismissal and the
                // label update are posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        kProgressHUD.dismiss();
                        myLocationTV.setText(address + "\n(" + latitude + " , " + longitude + ")");
                    }
                });
            }
        }).start();

        addPlaceRV = findViewById(R.id.ll_place_add);

        addPlaceRV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // TextUtils.isEmpty only rejects a null or zero-length title, so a title of spaces
                // passes; both category fields must also be non-null, which happens once any
                // button has been checked or onCheckStateChanged has run.
                if (!TextUtils.isEmpty(locationTitleTV.getText().toString()) && type != null && icon_name != null) {
                    // Validation passed, so the request is sent; the screen closes only after a
                    // successful reply.
                    callService();
                } else {
                    // Any missing piece, either the title or the category, gives this same short
                    // message and nothing is sent.
                    Toast.makeText(MapLocationPickResultActivity.this, "Fill all details", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, and no result is returned to the caller on this
        // path.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any menu selection counts as handled here.
        return true;
    }

    /**
     * Runs the Geocoder lookup synchronously, so onCreate calls it off the main thread. Any
     * exception is caught and logged, including get(0) on an empty result list. Both parts then
     * stay empty, so the result is a single space. A missing locality is left out.
     */
    private String getStringAddress(double lat, double lng) {
        // Both parts start empty so a failed lookup still yields a string and never null.
        String streetName = "";
        String locality = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        try {

            // Asks for at most one match; only the first address line and the locality of that
            // match are used.
            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);

            streetName = listAddresses.get(0).getAddressLine(0);
            locality = listAddresses.get(0).getLocality();

        } catch (Exception e) {
            Log.e("LocationExc", e.getMessage());
        }

        // For example, street "12 Main St" with a null locality gives "12 Main St " with a
        // trailing space, and a street with locality "Springfield" gives "12 Main St Springfield".
        return streetName + " " + (locality == null ? "" : locality);
    }

    /**
     * Sends the title, the coordinates and the stored userId as strings, with type and icon_name
     * as the category pair. Numbers become text by concatenation, so latitude 12.5 is sent as
     * "12.5", and a userId never stored in Prefs is sent as "0".
     */
    private void callService() {

        // A local dialog captured by both callbacks, so the success and failure paths each dismiss
        // the one shown here.
        KProgressHUD kProgressHUD = Utils.progressDialog(MapLocationPickResultActivity.this, "", "Please wait");
        kProgressHUD.show();
        RetrofitBuilder.getClient(MapLocationPickResultActivity.this)
                .create(IAPI.class)
                .addPlace(locationTitleTV.getText().toString(), latitude + "", longitude + "", Prefs.getInt("userId", 0) + "", type, icon_name)
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                        kProgressHUD.dismiss();
                        // Retrofit leaves body() null for a non-2xx status; that path only logs
                        // the status code and shows the user no message.
                        if (response.body() != null) {

                            // error is the server's own flag inside a successful HTTP reply; when
                            // it is set, the screen stays open so the user can retry.
                            if (!response.body().error) {

                                // The listener gets a Place built from the same values that were
                                // sent, with an empty string as its first field, so the caller can
                                // show the new place without fetching it again.
                                placeAddListener.onPlaceAdded(new Place("", locationTitleTV.getText().toString(), String.valueOf(latitude),
                                        String.valueOf(longitude), Prefs.getInt("userId", 0) + "", type, icon_name));

                                Toast.makeText(MapLocationPickResultActivity.this, "Location added successfully", Toast.LENGTH_SHORT).show();
                                // Closes only after the listener has been told, so the caller's
                                // state is updated before it is shown again.
                                finish();

                            } else {
                                Toast.makeText(MapLocationPickResultActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Log.e("CODE", String.valueOf(response.code()));
                        }

                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {

                        kProgressHUD.dismiss();
                        // Covers network and conversion failures; the empty-string prefix turns a
                        // null message into the text "null" rather than passing null to the toast.
                        Toast.makeText(MapLocationPickResultActivity.this, "" + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Second way to set the category: it writes the same fields as the radio listeners, so the
     * last call from either source wins. It neither checks nor unchecks any radio button, so the
     * buttons on screen may show a different category than the one sent.
     */
    @Override
    public void onCheckStateChanged(String type, String icon_name) {
        this.type = type;
        this.icon_name = icon_name;
        // Logs the pair as type, a space, then icon_name; for example "Food restaurant".
        Log.e("BOTH", type + " " + icon_name);
    }

}
