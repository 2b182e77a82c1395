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
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import gameserver.GameServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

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
		pref = RuntimeEnvironment.getApplication().getSharedPreferences( "user_pref", 0 );
		AppsFlyerLib.getInstance().setDebugLog( true );
	}

	@After
	public void tearDown(){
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

	boolean Logged( String tag, String text ){
		return ShadowLog.getLogsForTag( tag ).stream().anyMatch( log -> log.msg.contains( text ) );
	}

	Map<String,String> LastRequest( String path ){
		Map<String,String> last = null;
		for( Map<String,String> request : server.requests ){
			if( request.get("path").equals( path ) ){
				last = request;
			}
		}
		return last;
	}

	void Log() {
		for( ShadowLog.LogItem item : ShadowLog.getLogs() ){
			System.out.println( item.tag + ": " + item.msg );
		}
	}

	@Test
	public void startDownloadsDataAndShowsTopPageWithAppHeaders() throws Exception {
		Launch();
		Log();
		String top = AppConst.getCurrentHost() + "game/top/index";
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
		Load( top );
		Map<String,String> next = LastRequest("game/top/index");
		assertEquals( socialId, next.get("x-open-social-id") );
		assertEquals( "sid=" + socialId, next.get("cookie") );
		assertTrue( Logged( "Tapjoy", "setUserID " + socialId ) );
	}
}
