// Stand-in for the Baidu location SDK (a device service no registry serves): takes fixes from
// Android's LocationManager on a thread of its own and hands them to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private HandlerThread thread;

    private final LocationListener deviceListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(fix);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized boolean isStarted() {
        return thread != null;
    }

    /** Needs a location permission, as the device's service does. */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("BDLocation");
        thread.start();
        for (String provider : locationManager.getProviders(false)) {
            // A scan span of 0 becomes continuous updates here, while in Baidu's SDK a span of 0
            // asks for a single fix.
            locationManager.requestLocationUpdates(provider, option.getScanSpan(), 0, deviceListener, thread.getLooper());
        }
    }

    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        locationManager.removeUpdates(deviceListener);
        thread.quitSafely();
        thread = null;
    }
}
