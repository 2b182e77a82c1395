// Stand-in for Tapjoy's connect listener (an ad service is not rebuilt here).
package com.tapjoy;

public interface TJConnectListener {
	void onConnectSuccess();
	void onConnectFailure();
}
