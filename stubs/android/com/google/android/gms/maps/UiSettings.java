// Stand-in for Google Maps' UiSettings (nothing is drawn, so the flags are only kept).
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControls;
    private boolean compass;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
