// Stand-in for Baidu's map engine manager (com.baidu.mapapi.BMapManager). The engine it would start
// is a renderer, not rebuilt here: it only stands for the started engine that MKSearch.init takes.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}
}
