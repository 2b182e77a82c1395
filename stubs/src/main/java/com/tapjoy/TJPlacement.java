// Stand-in for Tapjoy's placement (an ad service is not rebuilt here): a requested placement
// becomes available and ready; showing it plays its video at once, where a video listener
// is set, and dismisses it.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
	final String name;
	final TJPlacementListener listener;
	TJPlacementVideoListener videoListener;
	boolean ready;

	TJPlacement( String name, TJPlacementListener listener ){
		this.name = name;
		this.listener = listener;
	}

	public String getName(){
		return name;
	}

	public void setVideoListener( TJPlacementVideoListener videoListener ){
		this.videoListener = videoListener;
	}

	public void requestContent(){
		// Tapjoy fetches content over the network and calls back later; this always succeeds and
		// calls back before returning.
		ready = true;
		listener.onRequestSuccess( this );
		listener.onContentReady( this );
	}

	public boolean isContentAvailable(){
		return ready;
	}

	public boolean isContentReady(){
		return ready;
	}

	public void showContent(){
		Log.i( Tapjoy.TAG, "showContent " + name );
		ready = false;
		listener.onContentShow( this );
		if( videoListener != null ){
			videoListener.onVideoStart( this );
			videoListener.onVideoComplete( this );
		}
		listener.onContentDismiss( this );
	}
}
