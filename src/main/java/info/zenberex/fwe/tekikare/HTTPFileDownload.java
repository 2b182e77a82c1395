/*
 * Runs on a background thread and copies game data from the host passed to execute. It first reads
 * the newline-separated list at game/data/list, then saves each listed file that app-private
 * storage does not yet hold. Every request goes through Open, which adds the extra headers and the
 * activity's saved cookie. Open iterates extraHeaders, so setOnCallBack must be called before
 * execute. The boolean result reaches the callback on the main thread through onPostExecute.
 */
package info.zenberex.fwe.tekikare;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// ゲームデータ取得（一覧 game/data/list にあって端末に無いファイルを保存）
public class HTTPFileDownload extends AsyncTask<String, Void, Boolean> {
	private MainActivity activity;
	private CallBackTask callBackTask;
	private Map<String,String> extraHeaders;

	public HTTPFileDownload( MainActivity activity ){
		this.activity = activity;
	}

	public void setOnCallBack( CallBackTask callBackTask, Map<String,String> extraHeaders ){
		this.callBackTask = callBackTask;
		this.extraHeaders = extraHeaders;
	}

	@Override
	protected Boolean doInBackground( String... params ){
		String dataURL = params[0] + "game/data/";
		String name = null;
		try{
			String list = activity.ReadHTMLData( Open( dataURL + "list" ) );
			for( String line : list.split("\n") ){
				name = line.trim();
				// Files already present are never fetched again. Blank lines, such as the one a
				// trailing newline leaves, are skipped.
				if( name.isEmpty() || activity.getFileStreamPath(name).exists() ){
					continue;
				}
				// Open runs before openFileOutput, so a request that fails creates no local file.
				try( InputStream is = Open( dataURL + name );
						OutputStream os = activity.openFileOutput( name, Context.MODE_PRIVATE ) ){
					byte[] buf = new byte[8192];
					for( int len; ( len = is.read(buf) ) > 0; ){
						os.write( buf, 0, len );
					}
				}
			}
			return true;
		} catch (IOException e) {
			// 書きかけのファイルは削除
			if( name != null && !name.isEmpty() ){
				activity.deleteFile( name );
			}
			return false;
		}
	}

	// ヘッダーと保存済みCookieを付けて取得
	private InputStream Open( String url ) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
		for( String key : extraHeaders.keySet() ){
			conn.addRequestProperty( key, extraHeaders.get(key) );
		}
		String cookie = activity.GetSavedCookie();
		if( cookie != null ){
			conn.addRequestProperty( "Cookie", cookie );
		}
		return conn.getInputStream();
	}

	@Override
	protected void onPostExecute( Boolean result ){
		// With no callback set, the result is dropped.
		if( callBackTask != null ){
			callBackTask.CallBack( result );
		}
	}

	// 取得完了の通知先
	public static class CallBackTask {
		public void CallBack( Boolean result ){
		}
	}
}
