// Stand-in for Baidu's navigation engine manager (com.baidu.navisdk.BNaviEngineManager): only its
// engine-start callback type is used.
package com.baidu.navisdk;

public class BNaviEngineManager {

	private BNaviEngineManager() {
	}

	/** Told how starting the navigation engine goes, on the main thread. */
	public interface NaviEngineInitListener {
		void engineInitStart();

		void engineInitSuccess();

		void engineInitFail();
	}
}
