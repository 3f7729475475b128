// Stand-in for Baidu location SDK's com.baidu.location.LocationClient: takes a fix from Android's
// LocationManager (newest last-known location, else the first update of any enabled provider), looks
// up province, city and district with Geocoder, and hands the result to the listeners on the main
// thread. With a scan span of 1000 ms or more it repeats until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager().removeUpdates(this);
            resolve(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable nextFix = new Runnable() {
        @Override
        public void run() {
            requestFix();
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        requestFix();
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacksAndMessages(null);
        locationManager().removeUpdates(updateListener);
    }

    private void requestFix() {
        LocationManager manager = locationManager();
        List<String> providers = manager.getProviders(true);
        if (!option.openGps) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        try {
            Location best = null;
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                resolve(best);
                return;
            }
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
            }
            if (!providers.isEmpty()) {
                return;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        // Without permission or an enabled provider the listeners get nothing, while the real
        // client calls back with a BDLocation carrying an error type.
        scheduleNext();
    }

    private void resolve(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String province = null;
                String city = null;
                String district = null;
                // The address parts stay null when needAddress is off or Geocoder is missing or
                // fails, where the real client gets them from Baidu's service.
                if (option.needAddress && Geocoder.isPresent()) {
                    try {
                        List<Address> addresses = new Geocoder(context).getFromLocation(
                                location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            province = address.getAdminArea();
                            city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
                            district = address.getSubLocality();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "geocoder failed", e);
                    }
                }
                final BDLocation result = new BDLocation(location.getLatitude(), location.getLongitude(),
                        province, city, district);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                            listener.onReceiveLocation(result);
                        }
                        scheduleNext();
                    }
                });
            }
        }).start();
    }

    private void scheduleNext() {
        if (started && option.scanSpan >= 1000) {
            mainHandler.postDelayed(nextFix, option.scanSpan);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
