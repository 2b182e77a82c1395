// Stand-in for Tapjoy's purchase or reward request (an ad service is not rebuilt here).
package com.tapjoy;

public interface TJActionRequest {
	void completed();
}
