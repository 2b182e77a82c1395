// Stand-in for Tapjoy's placement video listener (an ad service is not rebuilt here).
package com.tapjoy;

public interface TJPlacementVideoListener {
	void onVideoStart( TJPlacement placement );
	void onVideoError( TJPlacement placement, String error );
	void onVideoComplete( TJPlacement placement );
}
