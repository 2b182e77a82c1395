package info.zenberex.fwe.tekikare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.tekikare.util.IabHelper;
import info.zenberex.fwe.tekikare.util.IabResult;
import info.zenberex.fwe.tekikare.util.Inventory;
import info.zenberex.fwe.tekikare.util.Purchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity implements
    TJPlacementListener,
    TJPlacementVideoListener
{
	private SharedPreferences pref;
	/**
	 * Header map sent with every native request and page load; it is the same instance handed to
	 * JsRelay, so an X-Open-Social-Id added later in SaveHeaderData reaches both.
	 */
	private Map<String,String> extraHeaders;
	
	private ImageView loadingView;
	private IabHelper mBillingHelper;
	String tapjoyEventid;

	public XWalkCookieManager mXCookieManager;
	public XWalkView mXWalkView = null;
	private HttpURLConnection mConn = null;
	
	String nowBGM = "";
	String nowVoice = "";
	/**
	 * Set only by PauseSound, so StopBGM can still release a player that is paused rather than
	 * playing.
	 */
	boolean pauseBGM;
	boolean pauseVoice;
	MediaPlayer BGMPlayer;
	MediaPlayer VoicePlayer;
	
	/**
	 * Null until the server sends X-Open-Social-Id or preferences hold one; SaveHeaderData
	 * captures it only while it is null.
	 */
	String social_id = "";
	/**
	 * Set by StartPayment and read by the inventory and purchase listeners, so only one purchase
	 * can be in progress at a time.
	 */
	String PRODUCT_ID;
	String PAYMENT_ID;
	
	/**
	 * Built during construction on the main thread, so runnables posted from worker threads run on
	 * the UI thread.
	 */
	final Handler handler = new Handler();
	
	TJPlacement tjPlacementShop;
	TJPlacement tjPlacementTicket;
	TJPlacement tjPlacementHP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 課金サービス開始
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The billing binder arrives later in mServiceConn, so mService stays null until then and
		// is only used after a purchase is verified.
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
		
		// 参照するデータを取得
		pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		
		// 引き継ぎデータを設定
		extraHeaders = new HashMap<String,String>();
		extraHeaders.put("X-NOVEL-APPLICATION", "gl");
		extraHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));
		// A stored id from an earlier run goes into the headers right away, so the first page load
		// is already identified.
		social_id = pref.getString("X-Open-Social-Id", null);
		if( social_id != null ){
			extraHeaders.put("X-Open-Social-Id", social_id);
		}
		
		// WebViewコンポーネントの初期設定
		mXWalkView = findViewById(R.id.xWalkWebView);
		mXWalkView.setResourceClient( new MyResourceClient( mXWalkView ) );
		mXWalkView.addJavascriptInterface(new JsRelay( this, mXWalkView, extraHeaders ), "android");
		
		// Cookie設定
		mXCookieManager = new XWalkCookieManager();
		mXCookieManager.setAcceptCookie(true);
		mXCookieManager.setAcceptFileSchemeCookies(true);
		
		//生成したWebViewから取得したuaを保存
		SharedPreferences.Editor e = pref.edit();
		// A throwaway WebView supplies the platform user agent, saved so the native
		// HttpURLConnection requests in this class send the same User-Agent as the browser.
		WebView wv = new WebView(this);
		WebSettings ws = wv.getSettings();
		String ua = ws.getUserAgentString();
		e.putString("USER-AGENT",ua);
		e.apply();

		// Tapjoy
		connectToTapjoy();

		// AF-SDK
		AppsFlyerLib.getInstance().setCollectIMEI(false);
		// The ANDROID_ID goes to AppsFlyer, with IMEI collection switched off in the previous
		// line.
		String aid = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		AppsFlyerLib.getInstance().setAndroidIdData(aid);
		AppsFlyerConversionListener AFConversionListener = new AppsFlyerConversionListener(){
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				for(String key : conversionData.keySet()){
				}
			}
			@Override
			public void onInstallConversionFailure(String errorMessage) {
			}
			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
				for(String key : conversionData.keySet()){
				}
			}
			@Override
			public void onAttributionFailure(String errorMessage) {
			}
		};
		String AFDevKey = "YOUR_APPSFLYER_DEV_KEY";
		// The same key is passed to both init and startTracking.
		AppsFlyerLib.getInstance().init(AFDevKey, AFConversionListener, getApplicationContext());
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), AFDevKey);
	

		// データ取得チェック
		HTTPFileDownload task = new HTTPFileDownload(this);
		task.setOnCallBack( new HTTPFileDownload.CallBackTask(){
			public void CallBack(Boolean result){
				super.CallBack(result);
				
				// データ取得が完了したら、もし銀行途中ならリザルトをかけ直して「つづきから」へ
				if( result ){
					// A failed download loads nothing; a success either re-sends a saved purchase,
					// which ends on the buy-finish page or the top page, or opens the top page
					// directly.
					if( !ResumePayment() ){
						BrowserTop();
					}
				}
			}
		}, extraHeaders);
		task.execute( AppConst.getCurrentHost() );
	}
	
	// 特定ページ取得チェック
	boolean IsCheckPage( String url, boolean isFirst ){
		// Decides which URLs on the current host get the loading mask and native fetching.
		// Examples: host+"game/top/index" gives true; host+"assets/x.png" gives false;
		// host+"game/main.js" gives true only when isFirst is false, because the second branch
		// always rejects ".js"; URLs on other hosts always give false.
		boolean ret = false;
		
		if( url.contains( AppConst.getCurrentHost() ) ){
			// JSはゲームやTapjoyやAdMobがらみのみ
			if(
				!isFirst && url.endsWith(".js")
				&& ( url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/") )
			){
				ret = true;
			}
			else if(
				!url.contains("/assets/")
				&& !url.endsWith(".png")
				&& !url.endsWith(".jpg")
				&& !url.endsWith(".js")
				&& !url.endsWith(".css")
			){
				ret = true;
			}
		}
		
        return ret;	
	}
	
	/**
	 * Header keys are matched with exact case, so "Set-Cookie" and "X-Open-Social-Id" must arrive
	 * spelled that way to be picked up.
	 */
	public void SaveHeaderData( Map<String,List<String>> headers ){
		// Cookie取得
		if( headers.containsKey("Set-Cookie") ){
			List<String> setCookies = headers.get("Set-Cookie");
			
			for( String co : setCookies ){
				// Every cookie is stored under the current host, whatever path or domain the
				// response came from.
				mXCookieManager.setCookie( AppConst.getCurrentHost(), co );
			}
			mXCookieManager.flushCookieStore();
		}
		
		// OpenSocialId取得
		if( social_id == null && headers.containsKey("X-Open-Social-Id") ){
			social_id = headers.get("X-Open-Social-Id").get(0);
			SharedPreferences.Editor e = pref.edit();
			e.putString("X-Open-Social-Id", social_id);
			e.apply();
			
			// 設定も更新
			extraHeaders.put("X-Open-Social-Id", social_id);
			
			// Tapjoyへ登録
			Tapjoy.setUserID( social_id );
		}
	}
	
	public String GetSavedCookie(){
		return mXCookieManager.getCookie(AppConst.getCurrentHost());
	}
	
	// トップページへアクセスする
	private void BrowserTop(){
		if( mXWalkView != null ){
			String topURL = AppConst.getCurrentHost() + "game/top/index";
			// Passing extraHeaders keeps the app and version headers, plus the social id once
			// known, on top-level loads as well.
			mXWalkView.load( topURL, null, extraHeaders );
		}
	}

	//バージョンコード取得
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		// Returns 0 when the package lookup fails, and that 0 is then sent as
		// X-APPLICATION-VERSION.
		int versionCode = 0;

		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	
	// ---------------------------------------------------------------------------------------------------
	// Activityのイベント
	@Override
	protected void onStart() {
		super.onStart();
		Tapjoy.onActivityStart(this);

		// セッション計測
        AppConst.SendLaunchEvent( this );
	}
	@Override
	protected void onStop() {
		super.onStop();
		Tapjoy.onActivityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if( mXWalkView != null ){
			// Timers and rendering are paused together with sound, so background music stops when
			// the activity leaves the foreground.
			mXWalkView.pauseTimers();
			mXWalkView.onHide();
		}
		PauseSound();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if( mXWalkView != null ){
			mXWalkView.resumeTimers();
			mXWalkView.onShow();
		}
		// Only players that PauseSound paused are restarted; sounds that were stopped stay
		// stopped.
		ResumeSound();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( mXWalkView != null ){
			mXWalkView.onDestroy();
		}
		if( mBillingHelper != null ){
			// The helper is disposed before the billing service is unbound.
			mBillingHelper.dispose();
		}
		mBillingHelper = null;
		if( mServiceConn != null ){
			unbindService(mServiceConn);
		}
		StopBGM();
		StopVoice();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( mXWalkView != null ){
			mXWalkView.onActivityResult(requestCode, resultCode, data);
		}

		// Requires mBillingHelper to exist, which happens only after a payment was started in this
		// instance.
		if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
    }
	@Override
	protected void onNewIntent(Intent intent) {
		if( mXWalkView != null ){
			mXWalkView.onNewIntent(intent);
		}
	}
	
	// 音声系
	private void BGMControll( final String action, final String filename ){
		// "play" with the file already playing does nothing; a different file stops the current
		// one first. A null filename just stops BGM. Files are read from app-private storage by
		// plain name.
		if( action.equals("play") ){
			if( !nowBGM.equals(filename) ){
				StopBGM();
				if( filename != null ){
					try{
			            FileInputStream fs = openFileInput(filename);
						BGMPlayer = new MediaPlayer();
			            BGMPlayer.setDataSource(fs.getFD());
			            // MediaPlayer accepts the descriptor's data once setDataSource returns, so
			            // the stream can be closed before prepare.
			            fs.close();
			            setVolumeControlStream(AudioManager.STREAM_MUSIC);
			            BGMPlayer.setLooping(true);
			            BGMPlayer.prepare();
				        BGMPlayer.start();
				        nowBGM = filename;
						pauseBGM = false;

			            BGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						BGMPlayer = null;
						
						// 無かったのでDLだけ依頼
						HTTPFileDownload task = new HTTPFileDownload(this);
						task.setOnCallBack( new HTTPFileDownload.CallBackTask(){
							public void CallBack(Boolean result){
								super.CallBack(result);
								
								// データ取得が完了したら、ページに再通知
								if( result ){
									File f = getFileStreamPath(filename);
									if( f.exists() ){
										BGMControll( action, filename );
									}
								}
							}
						}, extraHeaders);
						task.execute( AppConst.getCurrentHost() );
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if( action.equals("stop") ){
			StopBGM();
		}
	}
	private void StopBGM(){
		// A player that is neither playing nor paused is left as is.
		if( BGMPlayer != null && ( BGMPlayer.isPlaying() || pauseBGM ) ){
			BGMPlayer.stop();
			BGMPlayer.reset();
			BGMPlayer.release(); 
			BGMPlayer = null;
			nowBGM = "";
			pauseBGM  = false;
		}
	}
	
	/**
	 * Same flow as BGMControll but without looping; the completion listener frees the player, so a
	 * later StopVoice finds it null and does nothing.
	 */
	private void VoiceControll( final String action, final String filename ){
		if( action.equals("play") ){
			if( !nowVoice.equals(filename) ){
				StopVoice();
				if( filename != null ){
					try{
			            FileInputStream fs = openFileInput(filename);
						VoicePlayer = new MediaPlayer();
			            VoicePlayer.setDataSource(fs.getFD());
			            fs.close();
			            setVolumeControlStream(AudioManager.STREAM_MUSIC);
			            VoicePlayer.setLooping(false);
			            VoicePlayer.prepare();
				        VoicePlayer.start();
				        nowVoice = filename;
						pauseVoice = false;

			            VoicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// 鳴り終えたら解放し、同じボイスも再び鳴らせるようにする
								mp.release();
								VoicePlayer = null;
								nowVoice = "";
							}
						});
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						VoicePlayer = null;
						
						// 無かったのでDLだけ依頼
						HTTPFileDownload task = new HTTPFileDownload(this);
						task.setOnCallBack( new HTTPFileDownload.CallBackTask(){
							public void CallBack(Boolean result){
								super.CallBack(result);
								
								// データ取得が完了したら、ページに再通知
								if( result ){
									File f = getFileStreamPath(filename);
									if( f.exists() ){
										VoiceControll( action, filename );
									}
								}
							}
						}, extraHeaders);
						task.execute( AppConst.getCurrentHost() );
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if( action.equals("stop") ){
			StopVoice();
		}
	}
	private void StopVoice(){
		if( VoicePlayer != null && ( VoicePlayer.isPlaying() || pauseVoice ) ){
			VoicePlayer.stop();
			VoicePlayer.reset();
			VoicePlayer.release(); 
			VoicePlayer = null;
			nowVoice = "";
			pauseVoice  = false;
		}
	}
	private void PauseSound(){
		// The flags record which players this pause stopped, so ResumeSound restarts only those.
		if( BGMPlayer != null && BGMPlayer.isPlaying() ){
			BGMPlayer.pause();
			pauseBGM = true;
		}
		if( VoicePlayer != null && VoicePlayer.isPlaying() ){
			VoicePlayer.pause();
			pauseVoice = true;
		}
	}
	private void ResumeSound(){
		if( BGMPlayer != null && pauseBGM ){
			BGMPlayer.start();
			pauseBGM = false;
		}
		if( VoicePlayer != null && pauseVoice ){
			VoicePlayer.start();
			pauseVoice = false;
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------------
	// [銀行]支払い完了に関わる処理

	// 課金サービス開始
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Written by the connection callbacks on bind and disconnect; null means the service is not
	 * bound.
	 */
	IInAppBillingService mService;

	// 支払い開始
	private void StartPayment( String product_id , String payment_id ){
		PRODUCT_ID = product_id;
		PAYMENT_ID = payment_id;
		setupBilling();
    }
	
	// 支払い開始準備
    private void setupBilling() {
		// The helper is created and set up once; later payments skip setup and go straight to the
		// inventory query.
		if (mBillingHelper == null) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			mBillingHelper = new IabHelper(this, base64EncodedPublicKey);
			mBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener(){
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						if( mBillingHelper != null ){
							mBillingHelper.queryInventoryAsync( mGotInventoryListener );
						}
					}
				}
			});
		}
		else{
			mBillingHelper.queryInventoryAsync( mGotInventoryListener );
		}
    }
    
	// 既存の支払情報受取
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			if( mBillingHelper != null ){
				if( !result.isFailure() ){
					// An unconsumed purchase of the same product means an earlier one was never
					// confirmed, so it is verified again instead of charging twice.
					Purchase premiumPurchase = inventory.getPurchase(PRODUCT_ID);
					if( premiumPurchase != null ){
						// 支払済み
						Map<String,String> purchaseData = SavePayment( premiumPurchase );
						PaymentServerCheck( purchaseData );
					}
					else{
						// Any request code works as long as onActivityResult passes it to the
						// helper.
						requestBilling( 11000 );
					}
				}
			}
		}
	};
	
	// 支払い開始
	protected void requestBilling( int request_code ){
		try{
			// Requires social_id to be set and at least five characters long. Example: social_id
			// "123456789" with PAYMENT_ID "P1" gives payload "P156789".
			String uid = social_id.substring( social_id.length() - 5 );
			String developerPayload = PAYMENT_ID + uid;
			
			mBillingHelper.launchPurchaseFlow(MainActivity.this,
					PRODUCT_ID, request_code, mPurchaseFinishedListener, developerPayload);
		}
		catch(IllegalStateException e){
		}
	}

	// 支払い完了
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if( mBillingHelper != null ){
				if( !result.isFailure() ){
					// Only purchases of the product this flow asked for are saved and verified.
					if (purchase.getSku().equals(PRODUCT_ID)) {
						// 保存
						Map<String,String> purchaseData = SavePayment( purchase );
						PaymentServerCheck( purchaseData );
					}
				}
			}
		}
	};

	// 支払いデータ保存
	private Map<String,String> SavePayment( Purchase purchase ){
		// 保存 & サーバー問い合わせ
		String rec_s = Base64.encodeToString(purchase.getOriginalJson().getBytes(),10);

		Map<String,String> purchaseData = new HashMap<String,String>();
		purchaseData.put("orderId", purchase.getOrderId());
		purchaseData.put("signature", purchase.getSignature());
		purchaseData.put("token", purchase.getToken());
		purchaseData.put("receipt", rec_s);
		purchaseData.put("paymentId", PAYMENT_ID);
		purchaseData.put("productId", PRODUCT_ID);
		
		Gson gson = new Gson();
		SharedPreferences.Editor e = pref.edit();
		// Stored under PAYMENT_BACKUP before the server is contacted; the entry is removed only
		// after the server answers 200, so a crash or failure is retried by ResumePayment on next
		// start.
		e.putString("PAYMENT_BACKUP", gson.toJson(purchaseData));
		e.apply();
		
		return purchaseData;
	}
	
	// つづきから再開
	private boolean ResumePayment() {
		boolean ret = false;
		Gson gson = new Gson();
		// Returns false when nothing is stored, so the caller opens the top page instead.
		Map<String,String> savePurchaseData = gson.fromJson( pref.getString("PAYMENT_BACKUP", null), Map.class );
		if( savePurchaseData != null ){
			ret = true;
			
			// 再開
			PaymentServerCheck( savePurchaseData );
		}
		return ret;
	}

	// 支払い完了後の問い合わせ
	private void PaymentServerCheck( final Map<String,String> purchaseData ) {
		// 支払い環境側に通知させるためPOST
		final String param =
			"receipt=" + purchaseData.get("receipt")
			+ "&signature=" + purchaseData.get("signature")
			+ "&paymentId=" + purchaseData.get("paymentId")
			+ "&status=2";
		
		final String url = AppConst.getCurrentHost() + "game/shop/callback";
		new Thread(new Runnable() {
			public void run() {
				try {
					URL tmpUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)tmpUrl.openConnection();
					
					conn.setRequestMethod("POST");
					// Sends the same headers, cookie and user agent as page requests, so the
					// server sees the same session.
					for( String key : extraHeaders.keySet() ){
						conn.addRequestProperty( key, extraHeaders.get(key) );
					}
					String cookie = mXCookieManager.getCookie(AppConst.getCurrentHost());
					conn.addRequestProperty("Cookie", cookie);
					String agent = pref.getString("USER-AGENT", null);
					conn.setRequestProperty("User-Agent", agent);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.connect();
					
					PrintStream ps = new PrintStream(conn.getOutputStream());
					ps.print(param);
					ps.close();
					
					// Cookie等を保存
					SaveHeaderData( conn.getHeaderFields() );
					
					// 異常が無ければ購入処理...
					String status = conn.getHeaderField("Status");
					if( status.equals("200") ){
						String token = purchaseData.get("token");
						
						// 支払い完了したので消費
						try {
							// Consuming the token lets the same product be bought again; it relies
							// on mService having bound by now.
							mService.consumePurchase(3, getPackageName(), token);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						
						// 支払いが終われば情報を取得
						try{
							ArrayList<String> skulist = new ArrayList<String>();
							skulist.add(purchaseData.get("productId"));
							Bundle querySkus = new Bundle();
							querySkus.putStringArrayList("ITEM_ID_LIST", skulist);
							Bundle skuDetails = mService.getSkuDetails(3,
									getPackageName(), "inapp", querySkus);
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							
							// Tapjoyへ送信
							Tapjoy.trackPurchase(responseList.get(0), null, null, null);
							
							// AF-SDKへ送信
							JSONObject json = new JSONObject( responseList.get(0) );
							double priceVal = json.getDouble("price_amount_micros");
							// Price in micros converted to whole units, e.g. 1200000000 becomes
							// 1200.0 for af_revenue.
							priceVal /= 1000000.0;
							
							Map<String, Object> eventValue = new HashMap<String, Object>();
							eventValue.put( "af_content_id",
									json.getString("productId") );
							eventValue.put( "af_content_type",
									json.getString("title") );
							eventValue.put( "af_revenue",
									priceVal );
							eventValue.put( "af_currency",
									json.getString("price_currency_code") );
							AppsFlyerLib.getInstance().trackEvent(getApplicationContext() ,"af_purchase", eventValue);
						}
						catch(NullPointerException e){
							e.printStackTrace();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						
						// ここでページの受け渡し
						handler.post(new Runnable(){
							public void run() {
								// データバックアップ削除
								Gson gson = new Gson();
								// Checked again before removing, so a missing backup does not
								// cause an edit.
								Map<String,String> savePurchaseData = gson.fromJson( pref.getString("PAYMENT_BACKUP", null), Map.class );
								if( savePurchaseData != null ){
									SharedPreferences.Editor e = pref.edit();
									e.remove("PAYMENT_BACKUP");
									e.apply();
								}
								
								// ページリロード
								String endurl = AppConst.getCurrentHost() + "game/shop/buyfinish";
								mXWalkView.load(endurl, null, extraHeaders);
							}
						});
					}
					else{
						handler.post(new Runnable(){
							public void run() {
								// 異常が起きたようなのでトップページに差し戻す
								BrowserTop();
							}
						});
					}
					conn.disconnect();
				} catch (MalformedURLException e) {
				} catch (ProtocolException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
		}).start();
	}
	

	
	// ---------------------------------------------------------------------------------------------------
	// その他のメソッド
	
	// 特定ページのソース抽出
    public String ReadHTMLData(InputStream is){
    	// Joins lines with the platform separator and adds one after the last line too, e.g. "a"
    	// then "b" gives "a\nb\n". Returns "" on any error and leaves the stream open.
    	String ret = "";
        try{
	        // HTMLファイルの読み込み
            BufferedReader buffer = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            StringBuilder html_data = new StringBuilder();

        	String tmp_str = buffer.readLine();
        	String ls = System.getProperty("line.separator");
            while (tmp_str != null) {
            	html_data.append(tmp_str);
            	html_data.append(ls);
            	
            	tmp_str = buffer.readLine();
            }
            ret = html_data.toString();
        } catch (IOException e) {
		} catch (Exception e) {
		}
        return ret;
    }
    
	// ウェイトマスク表示切替
	public void LoadingView( boolean flag ){
		// The view and its animation drawable are looked up once and reused.
		if( loadingView == null ){
			loadingView = findViewById(R.id.loadingView);
			loadingView.setImageResource(R.drawable.animation_loading);
		}
		AnimationDrawable aDrawable = (AnimationDrawable) loadingView.getDrawable();
		boolean isRunning = aDrawable.isRunning();
		
		// Acts only when the requested state differs from the animation state, so repeated calls
		// with the same flag do nothing.
		if( flag && !isRunning ){
			aDrawable.start();
			loadingView.setVisibility(View.VISIBLE);
		}
		else if( !flag && isRunning ){
			aDrawable.stop();
			loadingView.setVisibility(View.GONE);
		}
	}


	void connectToTapjoy(){
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");
		Tapjoy.connect( getApplicationContext(),  
				"YOUR_TAPJOY_SDK_KEY",
				connectFlags, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
				// Connection results go to the activity's own public handlers.
				MainActivity.this.onConnectSuccess();
			}
			@Override
			public void onConnectFailure() {
				MainActivity.this.onConnectFailure();
			}
		});
	}
	 
	public void onConnectSuccess() {
		// A social id already known at connect time is registered here; one learned later is
		// registered by SaveHeaderData.
		if (social_id != null) {
			Tapjoy.setUserID(social_id);
		}
		
		// Placements are requested only after a successful connect, so the placement fields stay
		// null until then.
		Tapjoy.setActivity(this);
		TapjoyGetPlacement();
	}
	
	public void onConnectFailure() {
	}
	
	void TapjoyGetPlacement(){
 		// Each placement is preloaded now so it can be ready when the page asks; the two video
 		// placements also report playback to this activity.
 		tjPlacementShop = Tapjoy.getPlacement("CurrencyShop", this);
        tjPlacementShop.requestContent();
        
 		tjPlacementTicket = Tapjoy.getPlacement("InsufficientTicket", this);
 		tjPlacementTicket.setVideoListener(this);
        tjPlacementTicket.requestContent();

 		tjPlacementHP = Tapjoy.getPlacement("InsufficientHp", this);
 		tjPlacementHP.setVideoListener(this);
        tjPlacementHP.requestContent();
	}
	/**
	 * Calls the page's tapjoy.<name>Show(), e.g. tapjoy.InsufficientHpShow(), only when that
	 * placement has content ready; unknown names and missing placements do nothing.
	 */
	public void TapjoyCheckContents( String placementName ){
		boolean checked = false;
		if( placementName.equals("CurrencyShop") ){
	 		if (tjPlacementShop != null
		    		&& tjPlacementShop.isContentAvailable()
		    		&& tjPlacementShop.isContentReady() ){
		    	checked = true;
	 		}
		}
		else if( placementName.equals("InsufficientTicket") ){
	 		if (tjPlacementTicket != null
		    		&& tjPlacementTicket.isContentAvailable()
		    		&& tjPlacementTicket.isContentReady() ){
		    	checked = true;
	 		}
		}
		else if( placementName.equals("InsufficientHp") ){
	 		if (tjPlacementHP != null
		    		&& tjPlacementHP.isContentAvailable()
		    		&& tjPlacementHP.isContentReady() ){
		    	checked = true;
	 		}
		}
		
		if( checked ){
			mXWalkView.load("javascript:tapjoy." + placementName + "Show();", null);
		}
	}
	public void TapjoyShowContents( String placementName ){
		// The page's tapjoy UI is hidden before any native content shows.
		mXWalkView.load("javascript:javascript:tapjoy.hide();", null);
		if( placementName.equals("CurrencyShop") ){
	 		// These branches use the placements without a null check, so they assume a successful
	 		// connect.
	 		if (tjPlacementShop.isContentAvailable()
		    		&& tjPlacementShop.isContentReady() ){
		    	tjPlacementShop.showContent();
	 		}
		}
		else if( placementName.equals("InsufficientTicket") ){
	 		if (tjPlacementTicket.isContentAvailable()
		    		&& tjPlacementTicket.isContentReady() ){
	 			// Sound is paused for the video placements; onVideoComplete resumes it.
	 			PauseSound();
	 			tjPlacementTicket.showContent();
	 		}
		}
		else if( placementName.equals("InsufficientHp") ){
	 		if (tjPlacementHP.isContentAvailable()
		    		&& tjPlacementHP.isContentReady() ){
	 			PauseSound();
	 			tjPlacementHP.showContent();
	 		}
		}
	}
	
	void TapjoyGetRewards( String addType ){
		// Signed string is social_id:addType:eventid:secret. Example: addType "InsufficientHp"
		// with event id "42" calls the page's tapjoy.getInsufficientHp(socialId, "42", sign) with
		// a 32-character MD5 hex signature.
		String sec = social_id + ":" + addType + ":" + tapjoyEventid + ":" + "YOUR_TOKEN_SECRET";
		String sign = CreateToken( sec );
		String requrl = "javascript:tapjoy.get" + addType + "('" + social_id + "','" + tapjoyEventid + "','" + sign + "')";
		mXWalkView.load(requrl, null);
	}
	
	
	// Tapjoy用の署名（MD5の16進文字列）
    String CreateToken( String value )
    {
    	String ret = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update( value.getBytes() );
			byte[] messageDigest = digest.digest();
			int[] iDigest = new int[messageDigest.length];
			
            StringBuilder hexString = new StringBuilder();
            for( int i=0; i<messageDigest.length; ++i )
            {
            	iDigest[i] = messageDigest[i] & 0xFF;
            	if( iDigest[i] <= 0xF ){
            		hexString.append("0");
            	}
            	
                String h = Integer.toHexString( iDigest[i] );
                hexString.append(h);
            }
            ret = hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

    	return ret;
    }


	@Override
	public void onRequestSuccess(TJPlacement placement) {
	}
	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
	}
	@Override
	public void onContentReady(TJPlacement placement) {
	}
	@Override
	public void onContentShow(TJPlacement placement) {
	}
	@Override
	public void onContentDismiss(TJPlacement placement) {
		// Preload next
		placement.requestContent();
	}
	@Override
	public void onPurchaseRequest(TJPlacement placement,
			TJActionRequest request, String productId) {
		
		// 再度アプリが上がるように復帰させる
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		// The request is marked completed only after the activity has been brought back.
		request.completed();
	}
	@Override
	public void onRewardRequest(TJPlacement placement,
			TJActionRequest request, String itemId, int quantity) {

		// 再度アプリが上がるように復帰させる
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
		request.completed();
	}
	@Override
	public void onVideoStart(TJPlacement placement) {
		
	}
	@Override
	public void onVideoError(TJPlacement placement, String error) {
	}
	@Override
	public void onVideoComplete(TJPlacement placement) {
		ResumeSound();
		// The placement's name becomes the reward type in TapjoyGetRewards, with the event id
		// taken from the last "tapjoy,show" call.
		TapjoyGetRewards( placement.getName() );
	}
	

	// ---------------------------------------------------------------------------------------------------
	// デバッグ用
	
	// 中継サーバー変更
	private void Debug_ChangeHostURL(){
		// The button is looked up by its resource name and handed to AppConst.changeCurrentHost.
		int rscId = getResources().getIdentifier("button1", "id", getPackageName());
		Button btn1 = findViewById(rscId);
        AppConst.changeCurrentHost(btn1);
	}
	// ページ戻り
	private void Debug_BrowserBack(){
		if( mXWalkView.getNavigationHistory().canGoBack() ){
			mXWalkView.getNavigationHistory().navigate(
					XWalkNavigationHistory.Direction.BACKWARD, 1);
		}
	}
	// ページ進み
	private void Debug_BrowserForward(){
		if( mXWalkView.getNavigationHistory().canGoForward() ){
			mXWalkView.getNavigationHistory().navigate(
					XWalkNavigationHistory.Direction.FORWARD, 1);
		}
	}
	// ページリロード
	private void Debug_BrowserReload(){
		mXWalkView.reload( XWalkView.RELOAD_NORMAL );
	}
	
	
	// 内部クラス定義
	// 独自リソースクライアント
    class MyResourceClient extends XWalkResourceClient {
    	/**
    	 * Routes page loads through the loading mask, handles app-api and external-url links, and
    	 * re-fetches host pages natively so their headers are captured.
    	 */
    	MyResourceClient( XWalkView xWalkView ){
            super(xWalkView);
    	}

		@Override
		public void onLoadStarted( XWalkView view, String url ){
			// ページ表示開始
			if( IsCheckPage( url, true ) ){
				// ウェイトマスク表示
				LoadingView( true );
			}
			
			super.onLoadStarted(view, url);
		}

		@Override
		public void onLoadFinished( XWalkView view, String url ){
			// ページ表示終了
			if( IsCheckPage( url, true ) ){
				// ウェイトマスク非表示
				LoadingView( false );
			}

			super.onLoadFinished(view, url);
		}
		
		@Override
	    public void onReceivedLoadError( final XWalkView view, int errorCode, String description, final String failingUrl){
			// The mask is hidden on every error so a failed load never leaves it shown.
			LoadingView( false );
			// 無視
			if( failingUrl.contains("app-api://") || failingUrl.contains("external-url://") ){
				return ;
			}
    		// The dialog cannot be cancelled; the user must choose the top page or a reload of the
    		// failing URL with the shared headers.
    		new AlertDialog.Builder(MainActivity.this)
    		.setTitle("通信エラー")
    		.setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
    		.setCancelable(false)
    		.setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				BrowserTop();
    			}
    		})
    		.setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				mXWalkView.load( failingUrl, null, extraHeaders );
    			}
    		})
    		.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading( XWalkView view, String url ){
			boolean ret = false;
			if( url.contains("app-api://") ){
				// javascriptのイベント
				String param = url;
				try {
					param = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				param = param.substring( "app-api://".length() );
				final String[] spDevice = param.split(",", 0);
				
				// Work is posted to the UI handler so players, billing and the view are touched on
				// the main thread.
				handler.post( new Runnable(){
					public void run() {
						String sound;
						switch( spDevice[0] ) {
						case "payment":
							// The view goes back one page before billing starts.
							if( mXWalkView.getNavigationHistory().canGoBack() ){
								mXWalkView.getNavigationHistory().navigate(
										XWalkNavigationHistory.Direction.BACKWARD, 1);
							}
							StartPayment( spDevice[1], spDevice[2] );
							break;
						case "bgm":
							sound = null;
							if( spDevice.length >= 3 ){
								sound = spDevice[2];
							}
							BGMControll( spDevice[1], sound );
							break;
						case "voice":
							sound = null;
							if( spDevice.length >= 3 ){
								sound = spDevice[2];
							}
							VoiceControll( spDevice[1], sound );
							break;
						case "tapjoy":
							if( spDevice[1].equals("check") ){
								TapjoyCheckContents( spDevice[2] );
							}
							else if( spDevice[1].equals("show") ){
								// "tapjoy,show,<placement>,<eventId>" stores the event id; without
								// the fourth field it is "0".
								if( spDevice.length > 3 ){
									tapjoyEventid = spDevice[3];
								}
								else{
									tapjoyEventid = "0";
								}
								TapjoyShowContents( spDevice[2] );
							}
							// 引数が揃っていればイベントログも送る
						case "eventLog":
							if( spDevice.length >= 4 ){
								Map<String, Object> eventValue = new HashMap<String, Object>();
								eventValue.put(spDevice[2], spDevice[3]);
								AppConst.LogEvent(getApplicationContext(), spDevice[1], eventValue);
							}
							break;
							
						default:
							break;
						}
					}});
				// Returning true stops the view from loading the custom URL itself.
				ret = true;
			}
			else if( url.contains("external-url://") ){
				// 外部ブラウザを開く
				String contents = url.substring( "external-url://".length() );
				
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(contents));
					// Chrome is tried first; if it is not installed, any activity that can view
					// the URI is used.
					intent.setClassName("com.android.chrome",
							"com.google.android.apps.chrome.Main");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} 
				catch (ActivityNotFoundException ex) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(contents));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				ret = true;
			}
			return ret;
		}
		
		@Override
		public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
			WebResourceResponse ret = null;
			
			// 指定URL以下のみ独自処理を組む
			if( IsCheckPage( url, false ) ){
				try {
					URL tmpUrl = new URL( url );
					HttpURLConnection conn = (HttpURLConnection)tmpUrl.openConnection();
					for( String key : extraHeaders.keySet() ){
						conn.addRequestProperty( key, extraHeaders.get(key) );
					}
					String cookie = mXCookieManager.getCookie(AppConst.getCurrentHost());
					// The stored cookie and saved user agent are added by hand because this
					// connection does not share the view's cookie store or identity.
					conn.addRequestProperty("Cookie", cookie);
			
					String agent = pref.getString("USER-AGENT", null);
					conn.setRequestProperty("User-Agent", agent);
					
				    conn.connect();
				    
				    SaveHeaderData( conn.getHeaderFields() );
				    
					// The reply is always passed on as text/html, using the server's content
					// encoding as the charset.
					ret = new WebResourceResponse(
							"text/html",
							conn.getContentEncoding(),
							conn.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The mask is hidden on the UI thread after each native fetch, whether or not it
				// succeeded.
				MainActivity.this.runOnUiThread( new Runnable(){
					@Override
					public void run() {
						LoadingView( false );
					}});
			}
			return ret;
	    }
    }
}
