// Stand-in for the Tapjoy ad SDK (an ad service is not rebuilt here): connect succeeds at once,
// placements come from TJPlacement, and what the app only tells it is logged.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
	static final String TAG = "Tapjoy";

	public static void setGcmSender( String senderId ){
		Log.i( TAG, "setGcmSender " + senderId );
	}

	public static void connect( Context context, String sdkKey, Hashtable<String,Object> flags, TJConnectListener listener ){
		Log.i( TAG, "connect " + sdkKey );
		// Tapjoy contacts its servers and may call onConnectFailure; this ignores context and
		// flags and always reports success at once.
		listener.onConnectSuccess();
	}

	public static void setUserID( String userId ){
		Log.i( TAG, "setUserID " + userId );
	}

	public static void setActivity( Activity activity ){
		Log.i( TAG, "setActivity " + activity.getLocalClassName() );
	}

	public static TJPlacement getPlacement( String name, TJPlacementListener listener ){
		return new TJPlacement( name, listener );
	}

	public static void trackPurchase( String skuDetails, String purchaseData, String dataSignature, String campaignId ){
		Log.i( TAG, "trackPurchase " + skuDetails );
	}

	public static void onActivityStart( Activity activity ){
		Log.i( TAG, "onActivityStart " + activity.getLocalClassName() );
	}

	public static void onActivityStop( Activity activity ){
		Log.i( TAG, "onActivityStop " + activity.getLocalClassName() );
	}
}
