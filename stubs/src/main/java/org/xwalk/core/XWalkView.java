// Stand-in for Crosswalk's web view (a browser engine is not rebuilt here): load asks the
// resource client as Crosswalk would, fetches the page itself where the client doesn't,
// keeps the history and logs each page (with its title) and each script it is given.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkView extends FrameLayout {
	public static final int RELOAD_NORMAL = 0;
	static final String TAG = "XWalkView";

	XWalkResourceClient client = new XWalkResourceClient( this );
	final XWalkNavigationHistory history = new XWalkNavigationHistory( this );

	public XWalkView( Context context, AttributeSet attrs ){
		super( context, attrs );
	}

	public void setResourceClient( XWalkResourceClient client ){
		this.client = client;
	}

	public void addJavascriptInterface( Object object, String name ){
		// Only logs: the object never becomes callable from page scripts, as it would in
		// Crosswalk.
		Log.i( TAG, "interface " + name );
	}

	public XWalkNavigationHistory getNavigationHistory(){
		return history;
	}

	public String getUrl(){
		return history.index < 0 ? null : history.urls.get( history.index );
	}

	public void load( String url, String content ){
		load( url, content, null );
	}

	public void load( String url, String content, Map<String,String> headers ){
		if( url.startsWith("javascript:") ){
			// Crosswalk runs this script in the page; here it is only logged.
			Log.i( TAG, "script " + url.substring( "javascript:".length() ) );
		}
		else if( Show( url, headers ) ){
			history.Add( url );
		}
	}

	public void reload( int mode ){
		Show( getUrl(), null );
	}

	// 1ページ表示（アプリの横取りが無ければ自分で取得）
	boolean Show( String url, Map<String,String> headers ){
		if( client.shouldOverrideUrlLoading( this, url ) ){
			return false;
		}
		client.onLoadStarted( this, url );
		boolean shown = false;
		try{
			WebResourceResponse response = client.shouldInterceptLoadRequest( this, url );
			InputStream is = response != null ? response.getData() : Fetch( url, headers );
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for( int len; ( len = is.read(buf) ) > 0; ){
				page.write( buf, 0, len );
			}
			is.close();
			// Nothing is rendered; the page is read only to log its title.
			Matcher title = Pattern.compile("<title>(.*?)</title>").matcher( page.toString("UTF-8") );
			Log.i( TAG, "page " + url + ( title.find() ? " 「" + title.group(1) + "」" : "" ) );
			shown = true;
		} catch (IOException e) {
			Log.i( TAG, "error " + url + " " + e );
			client.onReceivedLoadError( this, -1, e.toString(), url );
		}
		client.onLoadFinished( this, url );
		return shown;
	}

	InputStream Fetch( String url, Map<String,String> headers ) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
		if( headers != null ){
			for( String key : headers.keySet() ){
				conn.addRequestProperty( key, headers.get(key) );
			}
		}
		return conn.getInputStream();
	}

	/**
	 * Empty, where Crosswalk pauses script timers; the lifecycle calls below likewise do nothing.
	 */
	public void pauseTimers(){
	}

	public void resumeTimers(){
	}

	public void onHide(){
	}

	public void onShow(){
	}

	public void onDestroy(){
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data ){
	}

	public void onNewIntent( Intent intent ){
	}
}
