// Stand-in for Crosswalk's navigation history (a browser engine is not rebuilt here).
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
	public enum Direction { BACKWARD, FORWARD }

	final XWalkView view;
	final List<String> urls = new ArrayList<String>();
	int index = -1;

	XWalkNavigationHistory( XWalkView view ){
		this.view = view;
	}

	void Add( String url ){
		urls.subList( index + 1, urls.size() ).clear();
		urls.add( url );
		index++;
	}

	public boolean canGoBack(){
		return index > 0;
	}

	public boolean canGoForward(){
		return index < urls.size() - 1;
	}

	public void navigate( Direction direction, int steps ){
		index += direction == Direction.BACKWARD ? -steps : steps;
		view.Show( urls.get( index ), null );
	}
}
