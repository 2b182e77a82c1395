/*
 * Prepares the simulated device. It starts the game server from stubs/server and points
 * tekikare.hosts at it, so AppConst resolves every host to that server. It registers
 * BillingServiceStandIn for the bind intent that IabHelper sends, and makes every media source
 * report a 1000 ms duration so that players can start and finish. Settle then runs the main looper
 * until neither it nor any app thread has work left.
 */
package info.zenberex.fwe.tekikare;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import gameserver.GameServer;

import java.io.File;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

// 端末側の役: ゲームサーバー代役の起動、課金サービス代役の登録、音声ファイルの再生可否
class Host {
	static GameServer Start() throws Exception {
		GameServer server = new GameServer( new File("stubs/server") );
		System.setProperty( "tekikare.hosts", server.getHost() );

		BillingServiceStandIn billing = new BillingServiceStandIn();
		billing.addProduct( "gem100", "ジェム100個", 120000000L, "JPY" );
		// The action and package must equal those in IabHelper.startSetup for the shadow to hand
		// back this binder.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName( "com.android.vending", "BillingService" ), billing );

		ShadowMediaPlayer.setMediaInfoProvider( dataSource -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
		return server;
	}

	// 通信や別スレッドの処理が落ち着くまでメインスレッドを回す
	static void Settle() throws InterruptedException {
		ShadowLooper looper = shadowOf( Looper.getMainLooper() );
		// Loops until 100 ms pass with the looper idle and no app thread busy, polling every 10
		// ms. Each time work is found, the looper is drained and the quiet period restarts.
		for( long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 100; Thread.sleep(10) ){
			if( !looper.isIdle() || Busy() ){
				looper.idle();
				quiet = System.currentTimeMillis();
			}
		}
	}

	// アプリのコードを実行中の別スレッドがあるか（起動の main を待つスレッドは除く）
	static boolean Busy(){
		// A thread counts as busy if any frame in its stack belongs to an info.zenberex class,
		// even when that frame sits below library code that is waiting on I/O.
		for( Map.Entry<Thread,StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet() ){
			for( StackTraceElement frame : thread.getValue() ){
				if( thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("info.zenberex.")
						&& !frame.getClassName().equals( Launcher.class.getName() ) ){
					return true;
				}
			}
		}
		return false;
	}
}
