// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient, which is not served by any
// package registry. start() reports, on the main thread, the device's last known location from
// android.location.LocationManager (GPS when the option asks for it, then network, then passive) to
// every registered listener, or a BDLocation with no fix (TypeCriteriaException) when there is none.
// It contacts no server and does not repeat.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		final BDLocation location = lastKnownLocation();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private BDLocation lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return new BDLocation();
		}
		List<String> providers = new ArrayList<String>();
		if (option.isOpenGps()) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);
		for (String provider : providers) {
			Location loc;
			try {
				loc = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// no location permission
				return new BDLocation();
			} catch (IllegalArgumentException e) {
				// provider not present on this device
				continue;
			}
			if (loc != null) {
				int type = LocationManager.GPS_PROVIDER.equals(loc.getProvider())
						? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
				return new BDLocation(loc.getLatitude(), loc.getLongitude(), type);
			}
		}
		return new BDLocation();
	}
}
