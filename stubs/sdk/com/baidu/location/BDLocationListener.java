// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener, which is not served by
// any package registry. LocationClient calls it on the main thread.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
