/*
 * Drives the Play In-app Billing v3 service, which it binds by intent to the com.android.vending
 * package. startSetup must connect before queryInventoryAsync or launchPurchaseFlow is called,
 * because both use mService, which is set only in onServiceConnected. Called earlier, they throw
 * inside their try blocks and report RESULT_ERROR. launchPurchaseFlow stores the request code and
 * listener that handleActivityResult later matches against. Purchase data is accepted only after
 * Verify checks its RSA signature against the constructor's key. dispose unbinds the service and
 * clears the shared fields.
 */
package info.zenberex.fwe.tekikare.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Play課金（In-app Billing v3）の窓口
public class IabHelper {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_UNAVAILABLE = 3;
	static final int RESULT_ERROR = 6;
	static final int RESULT_VERIFICATION_FAILED = -1003;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper so that inventory results, built on a worker thread, reach the
	 * listener on the UI thread.
	 */
	Handler mHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Holds the latest launchPurchaseFlow's request code and listener. A new launch overwrites
	 * them, so only one purchase is awaited at a time.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished( IabResult result );
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}

	public IabHelper( Context context, String base64PublicKey ){
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	// 課金サービスへ接続し、課金が使えるか確認
	public void startSetup( final OnIabSetupFinishedListener listener ){
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected( ComponentName name ){
				mService = null;
			}
			@Override
			public void onServiceConnected( ComponentName name, IBinder service ){
				mService = IInAppBillingService.Stub.asInterface( service );
				// Starts as unavailable, so a null interface from asInterface is reported as 3,
				// not as success.
				int response = RESULT_UNAVAILABLE;
				try{
					if( mService != null ){
						response = mService.isBillingSupported( 3, mContext.getPackageName(), "inapp" );
					}
				} catch (Exception e) {
					response = RESULT_ERROR;
				}
				// Runs on every connection the system reports, not only the first. A throwing
				// isBillingSupported call becomes RESULT_ERROR.
				listener.onIabSetupFinished( new IabResult( response, "課金サービス確認" ) );
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, onServiceConnected never runs, so the listener hears
		// RESULT_UNAVAILABLE right away.
		if( !mContext.bindService( serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE ) ){
			listener.onIabSetupFinished( new IabResult( RESULT_UNAVAILABLE, "課金サービスがありません" ) );
		}
	}

	// 所持している購入情報を別スレッドで取得し、メインスレッドへ返す
	public void queryInventoryAsync( final QueryInventoryFinishedListener listener ){
		new Thread( new Runnable(){
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try{
					// The continuation token is null, so only the first page of owned items is
					// read.
					Bundle owned = mService.getPurchases( 3, mContext.getPackageName(), "inapp", null );
					response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Testing the response in the loop condition stops the scan at the first bad
					// signature. For example, with three items where the second fails, only the
					// first is added and the code becomes -1003. A missing list or unparsable JSON
					// throws and gives RESULT_ERROR.
					for( int i = 0; response == RESULT_OK && i < dataList.size(); i++ ){
						if( Verify( dataList.get(i), signatureList.get(i) ) ){
							inventory.addPurchase( new Purchase( dataList.get(i), signatureList.get(i) ) );
						}
						else{
							response = RESULT_VERIFICATION_FAILED;
						}
					}
				} catch (Exception e) {
					response = RESULT_ERROR;
				}
				final IabResult result = new IabResult( response, "所持情報取得" );
				// The inventory is passed even on failure and may hold the purchases added before
				// the failure.
				mHandler.post( new Runnable(){
					public void run() {
						listener.onQueryInventoryFinished( result, inventory );
					}
				});
			}
		}).start();
	}

	// 購入画面を開く（結果は handleActivityResult へ）
	public void launchPurchaseFlow( Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData ){
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		int response;
		try{
			Bundle buyIntentBundle = mService.getBuyIntent( 3, mContext.getPackageName(), sku, "inapp", extraData );
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if( response == RESULT_OK ){
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The purchase result comes back to the activity's onActivityResult under
				// requestCode. The listener is called from handleActivityResult, not here.
				act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
				return;
			}
		} catch (Exception e) {
			response = RESULT_ERROR;
		}
		// Reached when the bundle's code is not OK or a call threw. For example, a refused intent
		// with code 1 reaches the listener as a failure with a null purchase.
		listener.onIabPurchaseFinished( new IabResult( response, "購入画面を開けません" ), null );
	}

	// 購入画面の結果
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data ){
		// Returns false for other request codes, or after dispose has cleared the listener, so
		// that the caller handles the result itself.
		if( requestCode != mRequestCode || mPurchaseListener == null ){
			return false;
		}
		// A missing RESPONSE_CODE extra counts as OK, while a null intent counts as an error.
		int response = data == null ? RESULT_ERROR : data.getIntExtra( "RESPONSE_CODE", RESULT_OK );
		// For example, resultCode RESULT_CANCELED together with code 0 becomes
		// RESULT_USER_CANCELED (1).
		if( resultCode != Activity.RESULT_OK && response == RESULT_OK ){
			response = RESULT_USER_CANCELED;
		}
		Purchase purchase = null;
		if( response == RESULT_OK ){
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try{
				if( Verify( purchaseData, dataSignature ) ){
					purchase = new Purchase( purchaseData, dataSignature );
				}
				else{
					// Null or mismatched data or signature gives -1003. JSON that the Purchase
					// constructor rejects gives RESULT_ERROR.
					response = RESULT_VERIFICATION_FAILED;
				}
			} catch (Exception e) {
				response = RESULT_ERROR;
			}
		}
		mPurchaseListener.onIabPurchaseFinished( new IabResult( response, "購入結果" ), purchase );
		return true;
	}

	// 購入情報の署名を公開鍵で確認（鍵が読めなければ不可）
	boolean Verify( String signedData, String signature ){
		try{
			// The key is decoded on every call. If the key string is not a valid Base64 X.509 RSA
			// key, the catch returns false, so every purchase fails verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec( Base64.decode( mSignatureBase64, Base64.DEFAULT ) ) );
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify( key );
			sig.update( signedData.getBytes() );
			return sig.verify( Base64.decode( signature, Base64.DEFAULT ) );
		} catch (Exception e) {
			return false;
		}
	}

	// 課金サービスから切断
	public void dispose(){
		// unbindService runs only when setup has run. Clearing the fields afterwards stops
		// handleActivityResult from matching any later result.
		if( mServiceConn != null ){
			mContext.unbindService( mServiceConn );
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}
}
