/*
 * Robolectric tests of MainActivity against the game server and billing service that Host sets up
 * before each test. Launch builds and settles the activity, and Load sends a URL through its
 * XWalkView and settles again. Assertions read the server's recorded requests, keyed by lowercase
 * header name, the user_pref preferences, the log and the started intents. LastRequest picks the
 * newest request for a path, and Logged polls the log for output that arrives late.
 */
package info.zenberex.fwe.tekikare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.appsflyer.AppsFlyerLib;

import gameserver.GameServer;

import info.zenberex.fwe.tekikare.util.IabHelper;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	GameServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		server = Host.Start();
		// Tests write payment backups here before Launch and read the saved social ID after it.
		pref = RuntimeEnvironment.getApplication().getSharedPreferences( "user_pref", 0 );
		AppsFlyerLib.getInstance().setDebugLog( true );
	}

	@After
	public void tearDown(){
		// Stops the server started in setUp.
		server.stop();
	}

	void Launch() throws Exception {
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		activity = controller.get();
		Host.Settle();
	}

	void Load( String url ) throws Exception {
		activity.mXWalkView.load( url, null );
		Host.Settle();
	}

	// AF-SDKは自分のスレッドで遅れて記録するので少し待つ
	boolean Logged( String tag, String text ) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart, for about five seconds in all. Returns true at the
		// first message under the tag that contains the text.
		for( int i = 0; i < 100; i++, Thread.sleep(50) ){
			if( ShadowLog.getLogsForTag( tag ).stream().anyMatch( log -> log.msg.contains( text ) ) ){
				return true;
			}
		}
		return false;
	}

	Map<String,String> LastRequest( String path ){
		// Requests pile up over the whole test, so the last match is the newest. Returns null when
		// the path was never requested.
		Map<String,String> last = null;
		for( Map<String,String> request : server.requests ){
			if( request.get("path").equals( path ) ){
				last = request;
			}
		}
		return last;
	}

	@Test
	public void startDownloadsDataAndShowsTopPageWithAppHeaders() throws Exception {
		Launch();
		String top = AppConst.getCurrentHost() + "game/top/index";
		// title.wav being present shows that the data download finished before the top page
		// opened.
		assertTrue( activity.getFileStreamPath("title.wav").exists() );
		assertEquals( top, activity.mXWalkView.getUrl() );
		Map<String,String> first = LastRequest("game/top/index");
		assertEquals( "gl", first.get("x-novel-application") );
		assertEquals( "1", first.get("x-application-version") );
		assertEquals( pref.getString( "USER-AGENT", null ), first.get("user-agent") );
		assertEquals( View.GONE, activity.findViewById( R.id.loadingView ).getVisibility() );

		// 初回に受け取ったIDとCookieを以後のページへ付ける
		String socialId = pref.getString( "X-Open-Social-Id", null );
		assertNotNull( socialId );
		// Reloads the top page so that the request carries the ID and cookie saved from the first
		// answer.
		Load( top );
		Map<String,String> next = LastRequest("game/top/index");
		assertEquals( socialId, next.get("x-open-social-id") );
		assertEquals( "sid=" + socialId, next.get("cookie") );
		assertTrue( Logged( "Tapjoy", "setUserID " + socialId ) );
	}

	@Test
	public void pagesFetchedTogetherEachGetTheirOwn() throws Exception {
		Launch();
		// トップへの応答は、次の要求が届くまで返さない
		final CountDownLatch second = new CountDownLatch(1);
		// Holds back the top page's reply until a second request arrives, or for up to ten
		// seconds. Both pages are then in flight together, and each reply must still reach its own
		// caller.
		GameServer slow = new GameServer( new File("stubs/server") ){
			@Override
			public Response serve( IHTTPSession session ){
				Response response = super.serve( session );
				try{
					if( session.getUri().endsWith("top/index") ){
						second.await( 10, TimeUnit.SECONDS );
					}
				} catch (InterruptedException e) {
				}
				// Any finished request releases the waiting top reply. The top request also counts
				// down, but only after its own wait.
				second.countDown();
				return response;
			}
		};
		String host = slow.getHost();
		// Affects only the client built below, because the host is read again at each request.
		System.setProperty( "tekikare.hosts", host );
		MainActivity.MyResourceClient client = activity.new MyResourceClient( activity.mXWalkView );
		WebResourceResponse[] top = new WebResourceResponse[1];
		// Fetches the top page on its own thread, because it blocks until the shop request is
		// served.
		Thread first = new Thread( () -> top[0] = client.shouldInterceptLoadRequest( activity.mXWalkView, host + "game/top/index" ) );
		first.start();
		// Waits until the top request has reached the server, so that the shop request really
		// comes second.
		while( slow.requests.isEmpty() ){
			Thread.sleep(10);
		}
		WebResourceResponse shop = client.shouldInterceptLoadRequest( activity.mXWalkView, host + "game/shop/buyfinish" );
		first.join();
		slow.stop();
		assertTrue( new String( top[0].getData().readAllBytes(), "UTF-8" ).contains("トップ") );
		assertTrue( new String( shop.getData().readAllBytes(), "UTF-8" ).contains("購入完了") );
	}

	@Test
	public void failingPageOpensErrorDialogRetryAndTitle() throws Exception {
		Launch();
		String missing = AppConst.getCurrentHost() + "game/none";
		Load( missing );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( dialog.isShowing() );
		assertEquals( "通信エラー", shadowOf( dialog ).getTitle() );
		// The negative button retries, so the request count must rise and the newest request must
		// be game/none again.
		int tries = server.requests.size();
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		Host.Settle();
		assertTrue( server.requests.size() > tries && LastRequest("game/none") == server.requests.get( server.requests.size() - 1 ) );
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button closes the dialog and returns to the top page.
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		Host.Settle();
		assertFalse( dialog.isShowing() );
		assertEquals( AppConst.getCurrentHost() + "game/top/index", activity.mXWalkView.getUrl() );
	}

	@Test
	public void bgmPlaysLoopingFetchesMissingFileAndStops() throws Exception {
		Launch();
		// Deleting the file first means that playing BGM must download it again.
		activity.deleteFile("title.wav");
		Load("app-api://bgm,play,title.wav");
		assertTrue( activity.getFileStreamPath("title.wav").exists() );
		assertTrue( activity.BGMPlayer.isPlaying() && activity.BGMPlayer.isLooping() );
		Load("app-api://bgm,stop");
		assertNull( activity.BGMPlayer );
	}

	@Test
	public void voicePlaysOnceAndSoundFollowsTheApp() throws Exception {
		Launch();
		Load("app-api://bgm,play,title.wav");
		Load("app-api://voice,play,voice1.wav");
		assertTrue( activity.VoicePlayer.isPlaying() && !activity.VoicePlayer.isLooping() );
		// Pausing silences both players, and resuming restarts both.
		controller.pause();
		assertFalse( activity.BGMPlayer.isPlaying() || activity.VoicePlayer.isPlaying() );
		controller.resume();
		assertTrue( activity.BGMPlayer.isPlaying() && activity.VoicePlayer.isPlaying() );
		// 鳴り終えたボイスは解放され、同じボイスをまた鳴らせる
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds(2) );
		assertNull( activity.VoicePlayer );
		Load("app-api://voice,play,voice1.wav");
		assertTrue( activity.VoicePlayer.isPlaying() );
		Load("app-api://voice,stop");
		assertNull( activity.VoicePlayer );
	}

	@Test
	public void downloadFailureAnswersFalse() throws Exception {
		Launch();
		final Boolean[] answer = new Boolean[1];
		HTTPFileDownload task = new HTTPFileDownload( activity );
		task.setOnCallBack( new HTTPFileDownload.CallBackTask(){
			public void CallBack( Boolean result ){
				answer[0] = result;
			}
		}, new HashMap<String,String>() );
		// Nothing is expected to listen on port 1, so the list fetch fails.
		task.execute("http://localhost:1/");
		Host.Settle();
		// A callback that never ran leaves null, which fails this check as well.
		assertEquals( false, answer[0] );
	}

	String Backup( String receipt ){
		// Tests vary only the receipt. The server's answer to it decides whether the backup is
		// cleared and which page opens.
		return "{\"orderId\":\"GPA.1\",\"signature\":\"c2ln\",\"token\":\"tok\",\"receipt\":\"" + receipt
				+ "\",\"paymentId\":\"P0001\",\"productId\":\"gem100\"}";
	}

	@Test
	public void savedPaymentIsReportedAtStart() throws Exception {
		pref.edit().putString( "PAYMENT_BACKUP", Backup("e30") ).commit();
		Launch();
		Map<String,String> callback = LastRequest("game/shop/callback");
		assertEquals( "e30", callback.get("receipt") );
		assertEquals( "P0001", callback.get("paymentId") );
		// After an accepted report, the backup is removed and the purchase goes to Tapjoy and
		// AppsFlyer.
		assertNull( pref.getString( "PAYMENT_BACKUP", null ) );
		assertTrue( Logged( "Tapjoy", "trackPurchase {\"productId\":\"gem100\"" ) );
		assertTrue( Logged( AppsFlyerLib.LOG_TAG, "sendTrackingWithEvent: af_purchase" ) );
		assertEquals( AppConst.getCurrentHost() + "game/shop/buyfinish", activity.mXWalkView.getUrl() );
	}

	@Test
	public void refusedPaymentReportLoadsTopPage() throws Exception {
		pref.edit().putString( "PAYMENT_BACKUP", Backup("") ).commit();
		Launch();
		assertNotNull( LastRequest("game/shop/callback") );
		// After a refused report, the backup is kept for a later try.
		assertNotNull( pref.getString( "PAYMENT_BACKUP", null ) );
		assertEquals( AppConst.getCurrentHost() + "game/top/index", activity.mXWalkView.getUrl() );
	}

	@Test
	public void paymentWithNothingOwnedEndsRefused() throws Exception {
		Launch();
		Load("app-api://payment,gem100,P0001");
		// BillingServiceStandIn refuses every buy intent, so no purchase screen opens.
		assertTrue( Logged( "BillingServiceStandIn", "getBuyIntent gem100: refused" ) );

		// 署名の合わない購入結果は受け付けない
		Intent data = new Intent().putExtra( "RESPONSE_CODE", 0 ).putExtra( "INAPP_DATA_SIGNATURE", "c2ln" )
				.putExtra( "INAPP_PURCHASE_DATA", "{\"productId\":\"gem100\",\"purchaseToken\":\"tok\"}" );
		// A result whose signature fails verification must send no callback request and store no
		// backup.
		activity.onActivityResult( 11000, Activity.RESULT_OK, data );
		Host.Settle();
		assertNull( LastRequest("game/shop/callback") );
		assertNull( pref.getString( "PAYMENT_BACKUP", null ) );

		// 別の要求コードは扱わない
		IabHelper helper = new IabHelper( activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY" );
		// The launch fails without setup, but the request code 11000 is stored first, so 999 does
		// not match.
		helper.launchPurchaseFlow( activity, "gem100", 11000, ( result, purchase ) -> {}, "" );
		assertFalse( helper.handleActivityResult( 999, Activity.RESULT_OK, data ) );
	}

	@Test
	public void tapjoyCheckAndShowGiveThePageItsScripts() throws Exception {
		Launch();
		Load("app-api://bgm,play,title.wav");
		Load("app-api://tapjoy,check,InsufficientHp");
		assertTrue( Logged( "XWalkView", "script tapjoy.InsufficientHpShow();" ) );
		Load("app-api://tapjoy,show,InsufficientHp,E1");
		String id = pref.getString( "X-Open-Social-Id", null );
		// The expected token is the MD5 of id:placement:E1:token secret, printed as 32 lowercase
		// hex digits. %032x zero-pads a digest that starts with a zero byte.
		byte[] md5 = MessageDigest.getInstance("MD5").digest( ( id + ":InsufficientHp:E1:YOUR_TOKEN_SECRET" ).getBytes() );
		assertTrue( Logged( "XWalkView", "script tapjoy.getInsufficientHp('" + id + "','E1','"
				+ String.format( "%032x", new BigInteger( 1, md5 ) ) + "')" ) );
		// Showing Tapjoy content leaves the BGM playing.
		assertTrue( activity.BGMPlayer.isPlaying() );
	}

	@Test
	public void eventLogAndLaunchGoToAppsFlyer() throws Exception {
		Launch();
		assertTrue( Logged( AppsFlyerLib.LOG_TAG, "sendTrackingWithEvent: launch" ) );
		// The first field after eventLog becomes the AppsFlyer event name.
		Load("app-api://eventLog,tutorial,step,1");
		assertTrue( Logged( AppsFlyerLib.LOG_TAG, "sendTrackingWithEvent: tutorial" ) );
	}

	@Test
	public void externalUrlOpensChromeOrAnyBrowser() throws Exception {
		Launch();
		Load("external-url://https://example.com/a");
		Intent chrome = shadowOf( activity ).getNextStartedActivity();
		assertEquals( "https://example.com/a", chrome.getDataString() );
		// The first attempt names Chrome's package explicitly.
		assertEquals( "com.android.chrome", chrome.getComponent().getPackageName() );

		// Chromeが無ければ他のブラウザで
		ComponentName browser = new ComponentName( "org.browser", "org.browser.Main" );
		shadowOf( activity.getPackageManager() ).addActivityIfNotPresent( browser );
		IntentFilter filter = new IntentFilter( Intent.ACTION_VIEW );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		filter.addDataScheme("https");
		shadowOf( activity.getPackageManager() ).addIntentFilterForActivity( browser, filter );
		// With checkActivities on, an intent that nothing resolves throws. The Chrome intent
		// therefore fails, and the test expects an implicit VIEW intent that the registered
		// browser answers.
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
		Load("external-url://https://example.com/b");
		Intent any = shadowOf( activity ).getNextStartedActivity();
		assertEquals( "https://example.com/b", any.getDataString() );
		assertNull( any.getComponent() );
	}

	@Test
	public void rewardRequestBringsTheAppBack() throws Exception {
		Launch();
		final boolean[] completed = new boolean[1];
		activity.onRewardRequest( activity.tjPlacementHP, () -> completed[0] = true, "coin", 1 );
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), intent.getComponent().getClassName() );
		// The app is brought back to the front without starting a new MainActivity on top, and the
		// completion callback runs.
		assertEquals( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags() );
		assertTrue( completed[0] );
	}
}
