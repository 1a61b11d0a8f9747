// Stand-in for Play services' PlaceAutocompleteFragment (a framework Fragment): its view is a text field;
// on the search action the typed name is looked up with Android's Geocoder, the first address becomes the
// selected Place, no address (or a failed lookup) an error Status.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private static final int ERROR = 13;
    private PlaceSelectionListener listener;
    private Geocoder geocoder;
    private EditText text;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        geocoder = new Geocoder(inflater.getContext());
        text = new EditText(inflater.getContext());
        text.setHint("Search");
        text.setSingleLine();
        text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        text.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString().trim());
            return true;
        });
        return text;
    }

    private void search(String name) {
        if (name.isEmpty()) return;
        Handler main = new Handler(Looper.getMainLooper());
        // Only the first geocoder match is used, so the user never picks from a list of
        // suggestions as in the Places widget.
        geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                main.post(() -> deliver(name, addresses));
            }

            @Override
            public void onError(String message) {
                main.post(() -> deliver(name, null));
            }
        });
    }

    private void deliver(String name, List<Address> addresses) {
        if (listener == null) return;
        if (addresses == null || addresses.isEmpty()) {
            listener.onError(new Status(ERROR));
            return;
        }
        Address a = addresses.get(0);
        String placeName = a.getFeatureName() != null ? a.getFeatureName() : name;
        text.setText(placeName);
        listener.onPlaceSelected(new Place(placeName, new LatLng(a.getLatitude(), a.getLongitude())));
    }
}
