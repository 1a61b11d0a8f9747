/*
 * Shows the device's current latitude and longitude and lets the user save them as a named place.
 * onCreate shows a progress HUD and asks MyLocationProvider for updates through a fused location
 * client. The first fix is stored, shown as text, stops further updates and dismisses the HUD.
 * Tapping the add row sends the title, coordinates and stored user id to the server through
 * Retrofit, and a successful save closes the screen. onDestroy stops updates with the same client
 * and callback in case no fix ever came.
 */
package app.wi.lakhanipilgrimage.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.wi.lakhanipilgrimage.R;
import app.wi.lakhanipilgrimage.Utils;
import app.wi.lakhanipilgrimage.dataprovider.MyLocationProvider;
import app.wi.lakhanipilgrimage.interfaces.ILocationListener;
import app.wi.lakhanipilgrimage.model.SimpleResponse;
import app.wi.lakhanipilgrimage.retrofit.IAPI;
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.pixplicity.easyprefs.library.Prefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CurrentLocationActivity extends AppCompatActivity {

    TextView myLocationTV;
    KProgressHUD kProgressHUD;
    EditText locationTitleTV;
    RelativeLayout addPlaceRV;
    /**
     * Null until the first fix arrives, so the click handler checks it before callService reads
     * coordinates from it.
     */
    LocationResult locationResult;
    FusedLocationProviderClient client;
    LocationCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_location);
        myLocationTV = findViewById(R.id.location);
        // Dismissed only inside the location listener, so it stays up for as long as no fix
        // arrives.
        kProgressHUD = Utils.progressDialog(this, "", "Getting current location");
        kProgressHUD.show();
        locationTitleTV = findViewById(R.id.place_title);
        addPlaceRV = findViewById(R.id.ll_place_add);
        addPlaceRV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty title or a missing fix makes the tap do nothing, with no message to the
                // user.
                if (!TextUtils.isEmpty(locationTitleTV.getText().toString()) && locationResult != null) callService();
            }
        });
        // Kept in fields so the same client and callback are passed to stopUpdates in the callback
        // and, if no fix came, in onDestroy.
        client = LocationServices.getFusedLocationProviderClient(this);
        callback = MyLocationProvider.getMyLocationProvider().getUserLocation(this, client, new ILocationListener() {
            @Override
            public void onLocationReceived(LocationResult locationResult, LocationCallback callback) {
                Log.e("Location", "" + locationResult.getLastLocation().getLatitude());
                Log.e("Location", "" + locationResult.getLastLocation().getLongitude());
                // The parameter shadows the field, so the qualified name is needed to store the
                // fix for callService.
                CurrentLocationActivity.this.locationResult = locationResult;
                myLocationTV.setText((locationResult.getLastLocation().getLatitude() + " , " + locationResult.getLastLocation().getLongitude()));
                // Only a single fix is needed, so stop further updates
                MyLocationProvider.getMyLocationProvider().stopUpdates(client, callback);
                kProgressHUD.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Runs whether or not the listener already stopped updates, covering an exit before any
        // fix arrived.
        MyLocationProvider.getMyLocationProvider().stopUpdates(client, callback);
        super.onDestroy();
    }

    private void callService() {
        final KProgressHUD hud = Utils.progressDialog(this, "", "Please wait").show();
        IAPI iapi = RetrofitBuilder.getClient(CurrentLocationActivity.this).create(IAPI.class);
        // No category is picked on this screen, so type and icon name go empty.
        iapi.addPlace(locationTitleTV.getText().toString(), locationResult.getLastLocation().getLatitude() + "",
                locationResult.getLastLocation().getLongitude() + "", Prefs.getInt("userId", 0) + "", "", "")
                .enqueue(new Callback<SimpleResponse>() {
                    @Override
                    public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> response) {
                        hud.dismiss();
                        // Retrofit gives a null body for non-2xx responses, so only a 2xx reply
                        // whose error flag is false counts as saved and closes the screen.
                        boolean added = response.body() != null && !response.body().error;
                        Toast.makeText(CurrentLocationActivity.this, added ? "Location added successfully" : "Something went wrong", Toast.LENGTH_SHORT).show();
                        if (added) finish();
                    }

                    @Override
                    public void onFailure(Call<SimpleResponse> call, Throwable t) {
                        hud.dismiss();
                        // Network or conversion failures land here; the screen stays open so the
                        // user can retry, and a null message shows as "null".
                        Toast.makeText(CurrentLocationActivity.this, "" + t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
