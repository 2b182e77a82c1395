// Stand-in for the game's server (a game server is not rebuilt here): serves the files under
// stubs/server/, the data list computed from game/data/, the shop callback, and a cookie and
// an X-Open-Social-Id to each new visitor. Each request is printed and kept in requests.
package gameserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer extends NanoHTTPD {
	final File root;
	final Random random = new Random();
	public final List<Map<String,String>> requests = Collections.synchronizedList( new ArrayList<Map<String,String>>() );

	public GameServer( File root ) throws IOException {
		super( "localhost", 0 );
		this.root = root;
		start( NanoHTTPD.SOCKET_READ_TIMEOUT, true );
	}

	public String getHost(){
		return "http://localhost:" + getListeningPort() + "/";
	}

	@Override
	public Response serve( IHTTPSession session ){
		Map<String,String> request = new HashMap<String,String>( session.getHeaders() );
		try{
			session.parseBody( new HashMap<String,String>() );
		} catch (Exception e) {
		}
		request.putAll( session.getParms() );
		String path = session.getUri().substring(1);
		request.put( "path", path );
		requests.add( request );
		System.out.println( "[server] " + session.getMethod() + " " + path + " " + session.getParms() );

		Response response;
		if( path.equals("game/shop/callback") ){
			// 受領: レシート・署名・支払いIDが揃っていれば Status 200
			boolean given = true;
			for( String key : new String[]{ "receipt", "signature", "paymentId" } ){
				given &= request.get( key ) != null && !request.get( key ).isEmpty();
			}
			Response.Status status = given ? Response.Status.OK : Response.Status.BAD_REQUEST;
			response = newFixedLengthResponse( status, "text/plain", status.getDescription() );
			response.addHeader( "Status", String.valueOf( status.getRequestStatus() ) );
		}
		else if( path.equals("game/data/list") ){
			String[] names = new File( root, "game/data" ).list();
			Arrays.sort( names );
			response = newFixedLengthResponse( Response.Status.OK, "text/plain", String.join( "\n", names ) + "\n" );
		}
		else{
			File file = new File( root, path );
			if( !file.isFile() ){
				file = new File( root, path + ".html" );
			}
			try{
				response = newFixedLengthResponse( Response.Status.OK, getMimeTypeForFile( file.getName() ),
						new FileInputStream( file ), file.length() );
			} catch (IOException e) {
				response = newFixedLengthResponse( Response.Status.NOT_FOUND, "text/plain", "Not Found" );
			}
		}
		if( session.getCookies().read("sid") == null ){
			String id = "U" + ( 10000000 + random.nextInt( 90000000 ) );
			response.addHeader( "Set-Cookie", "sid=" + id + "; Path=/" );
			response.addHeader( "X-Open-Social-Id", id );
		}
		return response;
	}
}
