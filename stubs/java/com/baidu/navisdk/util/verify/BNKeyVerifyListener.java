// Stand-in for Baidu's navigation key check callback (com.baidu.navisdk.util.verify.BNKeyVerifyListener).
package com.baidu.navisdk.util.verify;

public interface BNKeyVerifyListener {
	void onVerifySucc();

	void onVerifyFailed(int code, String message);
}
