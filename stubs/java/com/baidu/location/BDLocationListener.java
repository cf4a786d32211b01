// Stand-in for Baidu's location callback (com.baidu.location.BDLocationListener).
package com.baidu.location;

public interface BDLocationListener {
	/** A new fix, on the main thread. */
	void onReceiveLocation(BDLocation location);

	/** A fix with nearby places; this stand-in has no such service and never calls it. */
	void onReceivePoi(BDLocation location);
}
