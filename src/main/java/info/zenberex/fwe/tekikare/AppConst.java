/*
 * Chooses the relay server from the comma-separated system property tekikare.hosts, which every
 * call re-reads, and moves through that list with a shared static index. It also forwards named
 * events to the AppsFlyer SDK.
 */
package info.zenberex.fwe.tekikare;

import android.content.Context;
import android.widget.Button;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppConst {
	// 中継サーバー一覧（設定 tekikare.hosts、カンマ区切り、末尾は「/」）
	static int hostIndex = 0;

	static String[] getHosts(){
		return System.getProperty("tekikare.hosts", "http://localhost:8080/").split(",");
	}

	// 現在の中継サーバー
	public static String getCurrentHost(){
		String[] hosts = getHosts();
		// The modulo keeps the index in range even when the property is shortened between calls.
		// For example, with two hosts and hostIndex 3, host 1 is used.
		return hosts[ hostIndex % hosts.length ];
	}

	// 次の中継サーバーへ切替、ボタンに表示
	public static void changeCurrentHost( Button btn ){
		hostIndex = ( hostIndex + 1 ) % getHosts().length;
		btn.setText( getCurrentHost() );
	}

	// AF-SDKへイベント送信
	public static void LogEvent( Context context, String eventName, Map<String,Object> eventValue ){
		AppsFlyerLib.getInstance().trackEvent( context, eventName, eventValue );
	}

	// 起動計測
	public static void SendLaunchEvent( Context context ){
		LogEvent( context, "launch", new HashMap<String,Object>() );
	}
}
