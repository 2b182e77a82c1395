/*
 * Holds the activity, the web view and the extra request headers for the object the page's script
 * reaches. No methods are declared here.
 */
package info.zenberex.fwe.tekikare;

import org.xwalk.core.XWalkView;

import java.util.Map;

// ページのJavaScriptへ「android」として渡す中継
public class JsRelay {
	MainActivity activity;
	XWalkView view;
	Map<String,String> extraHeaders;

	public JsRelay( MainActivity activity, XWalkView view, Map<String,String> extraHeaders ){
		this.activity = activity;
		this.view = view;
		this.extraHeaders = extraHeaders;
	}
}
