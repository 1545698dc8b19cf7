/*
 * Shows a red dialog that counts down DELAY_SECONDS before an SOS is sent. newInstance stores the
 * sender in a static field. onCreate starts a CountdownTask and retains the fragment, so a
 * rotation rebuilds only the dialog and not the countdown. The task ticks once a second to update
 * the text, and on finishing calls markAsDone, which stops the tracking service and starts the
 * sender. mSending decides whether cancelling stops the countdown or the sending.
 */
package de.braranex.wiatrack.bravaro.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.TextView;

import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.util.SOSSender;

public class CountdownSOSDialogFragment extends DialogFragment {
    private static final int DELAY_SECONDS = 15;
    private static final int TEXTSIZE = 20;
    private static final int PADDING = 10;
    private static final int REDCOLOR = Color.parseColor("#cb0505");

    /**
     * Static, so it is shared by every instance and overwritten by each newInstance call.
     */
    private static SOSSender mSender = null;
    private AlertDialog mDialog;
    private TextView mDialogView;
    private CountdownTask mTask = null;
    private WiatrackApplication mApp = null;
    /**
     * False while counting down, true once markAsDone has started the sender.
     */
    boolean mSending = false;

    public static CountdownSOSDialogFragment newInstance(SOSSender sender) {
        CountdownSOSDialogFragment instance = new CountdownSOSDialogFragment();
        mSender = sender;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (WiatrackApplication) getActivity().getApplication();
        mTask = new CountdownTask(this);
        mTask.execute();
        // A retained instance keeps mTask and mSending across configuration changes, while
        // onCreateDialog runs again to rebuild the view.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle inState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        initDialogView(builder);
        builder.setCancelable(true).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mSending) {
                            mSender.stopSending();
                        } else {
                            mTask.cancel(true);
                        }
                        mDialog.dismiss();
                    }
                });
        // On a rebuild after sending began, the sending text is shown instead of restarting the
        // countdown display. During the countdown the full delay shows until the next tick
        // corrects it.
        if (mSending) {
            mDialogView.setText(getResources().getString(R.string.sendingsos));
        } else {
            updateProgress(DELAY_SECONDS);
        }
        mDialog = builder.create();
        mDialog.show();
        return mDialog;
    }

    /**
     * The back key or a tap outside the dialog cancels like the cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mSending) {
            mSender.stopSending();
        } else {
            mTask.cancel(true);
        }
        super.onCancel(dialog);
    }

    private void initDialogView(AlertDialog.Builder builder) {
        mDialogView = new TextView(getActivity());
        mDialogView.setBackgroundColor(REDCOLOR);
        mDialogView.setPadding(PADDING, PADDING, PADDING, PADDING);
        mDialogView.setTextSize(TEXTSIZE);
        builder.setView(mDialogView);
    }

    public void updateProgress(int secondsLeft) {
        String strFormat = mApp.getString(R.string.sendingsosin);
        // The count is turned into a String before formatting.
        String msgText = String.format(strFormat, "" + secondsLeft);
        mDialogView.setText(msgText);
    }

    public void markAsDone() {
        // Tracking is stopped before the SOS protocol takes over.
        if (mApp.isServiceRunning()) {
            mApp.stopService();
        }
        //Re-add the cancel-button, but now for stop sending-case
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mSender.stopSending();
                        mDialog.dismiss();
                    }
                });
        mDialogView.setText(getResources().getString(R.string.sendingsos));
        // The flag is set before sending starts so any later cancel stops the sender, not the
        // finished task.
        mSending = true;
        mSender.startSending();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Static nested, so it holds the fragment only through attach and detach, with no implicit
     * outer reference.
     */
    static class CountdownTask extends AsyncTask<Void, Void, Void> {
        CountdownSOSDialogFragment fragment = null;
        int secondsLeft = DELAY_SECONDS;

        public CountdownTask(CountdownSOSDialogFragment fragment) {
            attach(fragment);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // With 15 seconds this sleeps 15 times. Each tick lowers secondsLeft, from 15 down to
            // 0, so the text shows 14 through 0 before onPostExecute runs.
            for (int i = DELAY_SECONDS; i > 0; i--) {
                SystemClock.sleep(1000);
                publishProgress();
            }

            return (null);
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
            // The fragment is null after detach, for example once the task is cancelled.
            if (fragment == null) {
                Log.w("CountdownTask", "onProgressUpdate() skipped -- no activity");
            } else {
                secondsLeft--;
                fragment.updateProgress(secondsLeft);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (fragment == null) {
                Log.w("CountdownTask", "onPostExecute() skipped -- no activity");
            } else {
                fragment.markAsDone();
            }
        }

        void detach() {
            fragment = null;
        }

        void attach(CountdownSOSDialogFragment f) {
            fragment = f;
        }

        @Override
        protected void onCancelled() {
            // Detaching makes any late progress callback a logged no-op.
            detach();
            super.onCancelled();
        }
    }
}
