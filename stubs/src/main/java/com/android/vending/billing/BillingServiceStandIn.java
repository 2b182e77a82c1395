// Stand-in for the Play Store's billing service (a billing service is not rebuilt here).
// It answers unpaid: billing supported, nothing owned, every buy intent refused as cancelled,
// nothing to consume; SKU details only of the products the start gave it with addProduct.
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	final Map<String,String> products = new HashMap<String,String>();

	public void addProduct( String productId, String title, long priceMicros, String currency ) throws JSONException {
		products.put( productId, new JSONObject().put( "productId", productId ).put( "type", "inapp" )
				.put( "title", title ).put( "price_amount_micros", priceMicros )
				.put( "price_currency_code", currency ).toString() );
	}

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type ){
		return 0;
	}

	@Override
	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ){
		ArrayList<String> details = new ArrayList<String>();
		for( String sku : skusBundle.getStringArrayList("ITEM_ID_LIST") ){
			if( products.containsKey( sku ) ){
				details.add( products.get( sku ) );
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt( "RESPONSE_CODE", 0 );
		bundle.putStringArrayList( "DETAILS_LIST", details );
		return bundle;
	}

	@Override
	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ){
		Log.i( "BillingServiceStandIn", "getBuyIntent " + sku + ": refused (unpaid)" );
		Bundle bundle = new Bundle();
		// The Play service puts a BUY_INTENT PendingIntent in the bundle when a purchase can
		// start. This stub never does, so launchPurchaseFlow always ends at its listener.
		bundle.putInt( "RESPONSE_CODE", 1 );
		return bundle;
	}

	@Override
	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ){
		Bundle bundle = new Bundle();
		bundle.putInt( "RESPONSE_CODE", 0 );
		bundle.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>() );
		bundle.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", new ArrayList<String>() );
		bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>() );
		return bundle;
	}

	@Override
	public int consumePurchase( int apiVersion, String packageName, String purchaseToken ){
		return 8;
	}
}
