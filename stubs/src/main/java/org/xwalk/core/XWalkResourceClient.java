// Stand-in for Crosswalk's resource client (a browser engine is not rebuilt here):
// the view asks it about each load; by default it lets the view do everything.
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
	public XWalkResourceClient( XWalkView view ){
	}

	public void onLoadStarted( XWalkView view, String url ){
	}

	public void onLoadFinished( XWalkView view, String url ){
	}

	public void onReceivedLoadError( XWalkView view, int errorCode, String description, String failingUrl ){
	}

	public boolean shouldOverrideUrlLoading( XWalkView view, String url ){
		return false;
	}

	public WebResourceResponse shouldInterceptLoadRequest( XWalkView view, String url ){
		return null;
	}
}
