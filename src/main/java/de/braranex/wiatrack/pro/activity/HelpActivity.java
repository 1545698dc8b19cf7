/*
 * Displays the help page as local HTML in a WebView with built-in zoom controls. It loads the copy
 * in the asset folder matching the default locale's language, and the English one otherwise. Up
 * navigation leads back to the parent screen.
 */
package de.braranex.wiatrack.pro.activity;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.braranex.wiatrack.activity.WiaTrackerActivity;
import de.braranex.wiatrack.pro.lib.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class HelpActivity extends WiaTrackerActivity {

  /** {@inheritDoc} */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.help);
    setContentView(R.layout.help);

    final WebView wv = (WebView) findViewById(R.id.webview1);

    wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    final WebSettings webSettings = wv.getSettings();
    webSettings.setBuiltInZoomControls(true);

    // For a French default locale this yields "fr/help.html", which is loaded only when an asset
    // folder "fr" exists.
    final String localizedFileName = getLocalizedFileName();

    try {
      // Compares the language code with the names at the asset root; a language whose folder is
      // absent ends in the English page.
      if (Arrays.asList(getResources().getAssets().list("")).contains(getCurrentLanguageCode())) {
        wv.loadUrl("file:///android_asset/" + localizedFileName);
      } else {
        wv.loadUrl("file:///android_asset/en/help.html");
      }
    } catch (final IOException e) {
      wv.loadUrl("file:///android_asset/en/help.html");
    }

    getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private String getLocalizedFileName() {
    return getCurrentLanguageCode() + "/help.html";
  }

  private String getCurrentLanguageCode() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * @return true if the menu event has been consumed
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean menuEventHandled;
    switch (item.getItemId()) {
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        menuEventHandled = true;
        break;

      default:
        menuEventHandled = super.onOptionsItemSelected(item);
        break;
    }
    return menuEventHandled;
  }

}
