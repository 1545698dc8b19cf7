/*
 * Shows a screen with a cancel button and a location-detection button. Detection first checks
 * whether the GPS provider is enabled. If it is not, a non-cancelable dialog offers to open the
 * system location settings. If it is, a cancelable progress dialog is shown, and cancelling it
 * closes the activity.
 */
package de.braranex.wiatrack.pro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import de.braranex.wiatrack.pro.lib.R;

public class SendSMSActivity extends Activity {
  /**
   * Holds the progress dialog from the last detection start; it stays null until the detect button
   * is first used with GPS on.
   */
  public ProgressDialog dialog = null;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sendsms);
    setTitle(R.string.send_sms);

    // Cancel button
    final Button cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        finish();
      }
    });

    // Detect button
    final Button detectButton = (Button) findViewById(R.id.determineLocation);
    detectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // is GPS enabled ?
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(SendSMSActivity.this);
          builder.setMessage(R.string.tracking_enablegpsreceiver_msg).setCancelable(false).setPositiveButton(android.R.string.yes,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                  // show location settings
                  final Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  // After the settings screen the user must press detect again; nothing in this
                  // class rechecks the provider on return.
                  startActivity(myIntent);
                }
              }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              dialog.cancel();
            }
          });
          final AlertDialog alert = builder.create();
          alert.show();

        }
        else {
          onDetectButtonClick();
        }
      }
    });

  }

  protected void onDetectButtonClick() {
    // The dialog has an empty title and is indeterminate and cancelable: pressing Back cancels it,
    // and the cancel listener then finishes the activity.
    this.dialog = ProgressDialog.show(this, "", getResources().getText(R.string.detecting_location), true, true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            finish();
          }
        });

  }

  public void sendBroadcast(final int firstLevel, final int secondLevel,
      final String freeText) {

    final Intent intent = new Intent();
    // Broadcasts through the application context rather than this activity's context.
    getApplicationContext().sendBroadcast(intent);
  }
}
