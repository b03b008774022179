// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation, which is not served by any
// package registry. It holds one position reported by the stand-in LocationClient, or no fix.
package com.baidu.location;

public class BDLocation {
	/** A fix from GPS. */
	public static final int TypeGpsLocation = 61;
	/** No fix could be had. */
	public static final int TypeCriteriaException = 62;
	/** A fix from the network provider. */
	public static final int TypeNetWorkLocation = 161;

	private double latitude;
	private double longitude;
	private int locType = TypeCriteriaException;

	public BDLocation() {
	}

	BDLocation(double latitude, double longitude, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}
}
