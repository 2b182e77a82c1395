// Stand-in for Tapjoy's request error (an ad service is not rebuilt here; it never fails).
package com.tapjoy;

public class TJError {
}
