// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption, which is not served by
// any package registry. It only keeps the options; the stand-in LocationClient reads openGps.
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps = false;
	private String coorType;
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	boolean isOpenGps() {
		return openGps;
	}
}
