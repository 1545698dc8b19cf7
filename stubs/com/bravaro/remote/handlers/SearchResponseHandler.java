/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves: the callback of
 * an item search.
 */
package com.bravaro.remote.handlers;

import com.bravaro.item.Item;

public class SearchResponseHandler extends ResponseHandler {
	public void onSuccessSearch(Item... items) {
	}
}
