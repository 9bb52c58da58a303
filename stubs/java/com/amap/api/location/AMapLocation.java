// Stand-in for the AMap location SDK: a reported location, or an error (getErrorCode() not 0) when the
// device knows none.
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    private final int errorCode;
    private final String errorInfo;

    public AMapLocation(Location location) {
        super(location);
        errorCode = 0;
        errorInfo = null;
    }

    public AMapLocation(int errorCode, String errorInfo) {
        super((String) null);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    /**
     * 0 for a location, otherwise why there is none.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * Where the location came from: 1 satellites (gps), 2 network, 3 another provider; 0 for an error.
     */
    public int getLocationType() {
        if (errorCode != 0) return 0;
        if (LocationManager.GPS_PROVIDER.equals(getProvider())) return 1;
        if (LocationManager.NETWORK_PROVIDER.equals(getProvider())) return 2;
        return 3;
    }
}
