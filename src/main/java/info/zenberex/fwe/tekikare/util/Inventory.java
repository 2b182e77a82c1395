/*
 * Maps owned purchases by productId. A second purchase of the same SKU replaces the first, and an
 * unknown SKU gives null.
 */
package info.zenberex.fwe.tekikare.util;

import java.util.HashMap;
import java.util.Map;

// 所持している購入情報の一覧
public class Inventory {
	Map<String,Purchase> purchases = new HashMap<String,Purchase>();

	public Purchase getPurchase( String sku ){
		return purchases.get( sku );
	}

	void addPurchase( Purchase purchase ){
		purchases.put( purchase.getSku(), purchase );
	}
}
