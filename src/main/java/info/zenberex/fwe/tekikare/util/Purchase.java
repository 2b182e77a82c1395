/*
 * Keeps the raw purchase JSON and its signature, and parses the JSON once in the constructor,
 * which throws on malformed text.
 */
package info.zenberex.fwe.tekikare.util;

import org.json.JSONException;
import org.json.JSONObject;

// 1件の購入情報（INAPP_PURCHASE_DATA の JSON と署名）
public class Purchase {
	String originalJson;
	String signature;
	JSONObject json;

	public Purchase( String originalJson, String signature ) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject( originalJson );
	}

	public String getSku(){
		// optString gives an empty string, not null, when the key is missing. Inventory then files
		// such a purchase under that empty key.
		return json.optString("productId");
	}

	public String getOrderId(){
		return json.optString("orderId");
	}

	public String getToken(){
		return json.optString("purchaseToken");
	}

	public String getOriginalJson(){
		return originalJson;
	}

	public String getSignature(){
		return signature;
	}
}
