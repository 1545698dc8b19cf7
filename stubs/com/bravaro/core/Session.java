/*
 * Stand-in for the Bravaro platform SDK (com.bravaro), which no registry serves. The remote
 * platform and its sign-in are not rebuilt: this session holds its own list of units, signs in
 * any non-empty user once a server URL is set, and searches its own units by name mask.
 */
package com.bravaro.core;

import com.bravaro.extra.SearchSpec;
import com.bravaro.item.Item;
import com.bravaro.remote.handlers.ResponseHandler;
import com.bravaro.remote.handlers.SearchResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class Session {

	/** Error code for a request without a valid session. */
	public static final int ERROR_INVALID_SESSION = 1;

	private static Session instance;

	private final List<Item> items = new ArrayList<Item>();
	private String url;
	private String user;

	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	public void initSession(String url) {
		this.url = url;
	}

	public void login(String user, String password, ResponseHandler handler) {
		if (url == null || user == null || user.length() == 0 || password == null || password.length() == 0) {
			handler.onFailure(ERROR_INVALID_SESSION, new IllegalStateException("No server or user"));
			return;
		}
		this.user = user;
		handler.onSuccess(user + "@" + url);
	}

	public void logout(ResponseHandler handler) {
		String loggedOut = user;
		user = null;
		handler.onSuccess(loggedOut == null ? "" : loggedOut);
	}

	public void searchItems(SearchSpec spec, int force, long flags, int from, int to, SearchResponseHandler handler) {
		if (user == null) {
			handler.onFailure(ERROR_INVALID_SESSION, new IllegalStateException("Not logged in"));
			return;
		}
		String regex = spec.getPropValueMask() == null ? ".*" : spec.getPropValueMask().replace("*", ".*");
		List<Item> found = new ArrayList<Item>();
		for (Item item : items) {
			if (item.getType() == spec.getItemsType() && item.getName().matches(regex)) {
				found.add(item);
			}
		}
		found = found.subList(Math.min(from, found.size()), Math.min(to, found.size()));
		handler.onSuccessSearch(found.toArray(new Item[found.size()]));
	}
}
