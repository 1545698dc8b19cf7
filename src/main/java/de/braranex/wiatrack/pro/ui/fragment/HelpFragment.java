/*
 * Shows a help page in a zoomable WebView, loaded from the app's assets in the device's default
 * language when a matching asset folder exists, and in English otherwise.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.braranex.wiatrack.pro.lib.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HelpFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		WebView wv = (WebView) view.findViewById(R.id.webview1);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.getSettings().setBuiltInZoomControls(true);
		String localizedFileName = getLocalizedFileName();
		try {
			// Only the asset root is listed, so the test is whether a top-level entry is named
			// after the language code; for example, "de" selects de/help.html. The file itself is
			// not checked, and a listing error also falls back to English.
			List<String> assets = Arrays.asList(getResources().getAssets().list(""));
			if (assets.contains(getCurrentLanguageCode())) {
				wv.loadUrl("file:///android_asset/" + localizedFileName);
			} else {
				wv.loadUrl("file:///android_asset/en/help.html");
			}
		} catch (IOException e) {
			wv.loadUrl("file:///android_asset/en/help.html");
		}
		return view;
	}

	private String getLocalizedFileName() {
		return getCurrentLanguageCode() + "/help.html";
	}

	private String getCurrentLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
	
}
