/*
 * Extends the messaging screen with license and trial handling on send, plus an options menu for
 * history, photo sending and settings. Licensed users send at once. An expired trial shows an
 * expiry dialog and blocks the send. During the trial, about half the sends first show a notice
 * whose OK button completes the send. Photos are started through PhotoHelper, and their activity
 * result is handed back to it.
 */
package de.braranex.wiatrack.pro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.util.PhotoHelper;
import de.braranex.wiatrack.pro.util.SerialUtil;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.activity.HistoryActivity;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;

public class MessagesActivity extends
                             de.braranex.wiatrack.bravaro.activity.MessagesActivity {

  public static final int THUMBNAIL_WIDTH = 128;
  public static final int THUMBNAIL_HEIGHT = 96;
  public static final int FULL_SIZE = 1024;

  @Override
  protected void onSendButtonClick(final EditText messageEditText) {

    // During the trial period, randomly show a trial notice before sending

    if (hasValidLicense()) {
      super.onSendButtonClick(messageEditText);
    } else if (isTrialPeriodExpired()) {
      SerialUtil.showTrialPeriodExpiredDialog(this);
    } else {
      // Math.random() returns a value in [0, 1), so the notice appears with a probability of about
      // one half.
      if (Math.random() > .5) {
        showYouAreUsingTrialVersionDialog(messageEditText);
      } else {
        super.onSendButtonClick(messageEditText);
      }
    }
  }

  protected boolean isTrialPeriodExpired() {
    // Passes the current time in milliseconds so SerialUtil can judge expiry against it.
    return SerialUtil.isTrialPeriodExpired(getApplicationContext(), System.currentTimeMillis());
  }

  protected boolean hasValidLicense() {
    return SerialUtil.hasValidLicense(this);
  }

  private void showYouAreUsingTrialVersionDialog(final EditText messageEditText) {

    final SpannableString s = new SpannableString(getResources().getString(R.string.thisistrial));
    Linkify.addLinks(s, Linkify.ALL);

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(s)
        .setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
            // The qualified super call runs the parent's send directly, so accepting the notice
            // does not pass through the trial check again.
            MessagesActivity.super.onSendButtonClick(messageEditText);
          }
        });
    final AlertDialog alert = builder.create();
    alert.show();
    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
        .getInstance());
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.messagesoptions, menu);

    menu.findItem(R.id.history_menu_item).setIntent(new Intent(this, HistoryActivity.class));

    menu.findItem(R.id.send_photo_menu_item).setOnMenuItemClickListener(
        new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(final MenuItem item) {
            final BackgroundService service = app.getBackgroundService();
            final Protocol protocol = app.getProtocol();
            // A photo is offered only when both service and protocol exist and the protocol
            // reports it is ready; otherwise the user is told messaging is not possible.
            if (service != null && protocol != null && protocol.isReadyForMessaging()) {
              PhotoHelper.takePhoto(MessagesActivity.this, null, app);
            } else {
              MessageSender.showMessagingNotPossibleDialog(MessagesActivity.this);
            }
            // Returning false leaves the item unconsumed, so normal menu handling continues.
            return false;
          }

        });

    menu.findItem(R.id.settings_menu_item).setIntent(
        new Intent(this, app.getSettingsActivityClass()));
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 is handled here, passing the result code to PhotoHelper; other codes are
    // left to the superclass call above.
    switch (requestCode) {
      case 1:
        PhotoHelper.onPhotoTaken(resultCode, this, null, app);
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Requests a garbage collection once the screen is destroyed; the VM may treat it only as a
    // hint.
    System.gc();
  }
}
