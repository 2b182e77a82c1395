/*
 * Runs the app interactively. main runs the Run test through JUnit, prints any failure traces and
 * exits with 0 on success, 1 otherwise. Run starts the servers through Host, optionally stores a
 * saved payment from the tekikare.backup property, creates MainActivity and then reads commands
 * from standard input until it ends. After each command, Show settles the app and prints the
 * dialog, started activities and sound state. When input ends, the activity is paused, stopped and
 * destroyed, and the server is stopped.
 */
package info.zenberex.fwe.tekikare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// アプリの起動: Robolectric を端末として MainActivity を開き、標準入力の各行をページの遷移先として渡す
// （ダイアログのボタン名ならそのボタンを押す、pause / resume はアプリを離れる・戻る）
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main( String[] args ){
		System.setProperty( "robolectric.usePreinstrumentedJars", "false" );
		Result result = JUnitCore.runClasses( Launcher.class );
		for( Failure failure : result.getFailures() ){
			System.out.println( failure.getTrace() );
		}
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	@Test
	public void Run() throws Exception {
		ShadowLog.stream = System.out;
		GameServer server = Host.Start();
		String backup = System.getProperty("tekikare.backup");
		// Written before setup so that the activity finds PAYMENT_BACKUP on its first start.
		// commit writes synchronously, so the value is present before the activity reads it.
		if( backup != null ){
			RuntimeEnvironment.getApplication().getSharedPreferences( "user_pref", 0 ).edit()
					.putString( "PAYMENT_BACKUP", backup ).commit();
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
		MainActivity activity = controller.get();
		Show( activity );

		BufferedReader in = new BufferedReader( new InputStreamReader( System.in, "UTF-8" ) );
		for( String line; ( line = in.readLine() ) != null; ){
			line = line.trim();
			if( line.equals("pause") ){
				// Follows the lifecycle order of leaving the app. resume reverses it through
				// restart then resume.
				controller.pause().stop();
			}
			else if( line.equals("resume") ){
				controller.restart().resume();
			}
			else if( !line.isEmpty() && !Press( line ) ){
				// The second argument, null, passes no HTML content, so the view loads the line
				// itself as a URL.
				activity.mXWalkView.load( line, null );
			}
			Show( activity );
		}
		controller.pause().stop().destroy();
		server.stop();
	}

	// 表示中のダイアログのボタンを押す
	static boolean Press( String text ){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the positive and negative buttons are compared, and the button text must equal the
		// trimmed input line exactly.
		for( int which : new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE } ){
			// The isShowing check keeps the buttons of a dismissed dialog from matching.
			if( dialog != null && dialog.isShowing() && text.equals( dialog.getButton( which ).getText().toString() ) ){
				return dialog.getButton( which ).performClick();
			}
		}
		return false;
	}

	// 利用者に見える・聞こえるもの
	static void Show( MainActivity activity ) throws Exception {
		// Settles first, so the printed state includes the results of pending downloads, billing
		// threads and looper tasks.
		Host.Settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if( dialog != null && dialog.isShowing() ){
			System.out.println( "[dialog] " + shadowOf( dialog ).getTitle() + ": " + shadowOf( dialog ).getMessage()
					+ " [" + dialog.getButton( AlertDialog.BUTTON_POSITIVE ).getText()
					+ "] [" + dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getText() + "]" );
		}
		// Each call takes one intent off the queue, so each started activity is printed once.
		for( Intent intent; ( intent = shadowOf( activity ).getNextStartedActivity() ) != null; ){
			System.out.println( "[activity] " + intent.toUri(0) );
		}
		System.out.println( "[sound] BGM: " + Playing( activity.BGMPlayer, activity.nowBGM )
				+ ", voice: " + Playing( activity.VoicePlayer, activity.nowVoice ) );
	}

	static String Playing( android.media.MediaPlayer player, String name ){
		// A null player prints "-". Otherwise it prints the name the activity stored with the play
		// state, for example "title.wav (playing)".
		return player == null ? "-" : name + ( player.isPlaying() ? " (playing)" : " (paused)" );
	}
}
