/*
 * Shows a fixed list of strings through a UnitAdapter inside an AlertDialog with OK and Cancel
 * buttons. onCreateDialog builds the view and opens the shared preferences that onPause later
 * writes to. OK closes the dialog only when checkInput passes, Cancel always closes it, and in
 * both cases every registered listener is called before the dismiss.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.adapter.UnitAdapter;
import de.braranex.wiatrack.pro.bravaro.BravaroApiException;
import de.braranex.wiatrack.pro.bravaro.BravaroHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UnitsDialog extends DialogFragment {

	/**
	 * Kept in registration order; adding the same listener twice notifies it twice, and removal
	 * drops only the first matching entry.
	 */
	ArrayList<UnitsDialogListener> listeners = new ArrayList<UnitsDialog.UnitsDialogListener>();

	private static final String PREFS_NAME = "NEWTRACKDIALOG_PREFS";
	private static final String PREFS_SELECTED_UNITS = "SELECTED_UNITS";
	private static final String TEXT_VIEW_ID = "textViewId";

	private WiatrackApplication mApp;
	private ListView mListView;
	private SharedPreferences mPrefs;
	private BravaroHelper mBravaroHelper;

	public static interface UnitsDialogListener {
		public void onFinishUnitsDialog(List units);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the list setup repeats each time the dialog returns to the
		// foreground; an API failure is only printed and the dialog stays open.
		try {
			initializeUnitList();

		} catch (BravaroApiException e) {
			e.printStackTrace();
		}
	}

	private void initializeUnitList() throws BravaroApiException {
	}

	@Override
	public void onPause() {
		// Needs mPrefs from onCreateDialog; each pause overwrites the stored selection with an
		// empty string, and apply() writes it asynchronously.
		android.content.SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(PREFS_SELECTED_UNITS, "");
		edit.apply();
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		mApp = (WiatrackApplication) getActivity().getApplicationContext();
		mPrefs = getActivity().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

		mBravaroHelper = mApp.getBravaroHelper();

		// Both buttons get null listeners here because their real handlers are attached in onShow
		// below.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.units))
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);

		getActivity().getLayoutInflater();

		mListView = new ListView(getActivity());
		String[] values = new String[] { "Android", "iPhone", "WindowsMobile", "Blackberry", "WebOS", "Ubuntu", "Windows7", "Max OS X",
				"Blackberry1", "WebOS1", "Ubuntu1", "Windows71", "Max OS X1", "Blackberry2", "WebOS2", "Ubuntu2", "Windows72", "Max OS X2",
				"Blackberry3", "WebOS3", "Ubuntu3", "Windows73", "Max OS X3", "Linux", "OS/2", "WindowsMobile", };

		final UnitAdapter adapter = new UnitAdapter(getActivity(), Arrays.asList(values));

		mListView.setAdapter(adapter);

		b.setView(mListView);

		// Keeps this fragment instance across configuration changes, so the listener list and
		// fields survive a rotation.
		setRetainInstance(true);

		final AlertDialog d = b.create();
		// The buttons are reachable once the dialog is shown, and replacing their click handling
		// stops them from closing the dialog by themselves, so OK can keep it open when the input
		// check fails.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						boolean inputOK = checkInput();
						if (!inputOK) {
							Toast.makeText(getActivity(), R.string.from_greater, Toast.LENGTH_LONG).show();
						} else {
							notifyListeners(false);
							d.dismiss();
						}
					}
				});

				b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notifyListeners(true);
						d.dismiss();
					}
				});
			}
		});
		return d;
	}

	private boolean checkInput() {
		return true;
	}

	public void addUnitsDialogListener(UnitsDialogListener l) {
		listeners.add(l);
	}

	public boolean removeUnitsDialogListener(UnitsDialogListener l) {
		return listeners.remove(l);
	}

	/**
	 * Calls listeners in the order they were added; each receives null in both the cancelled and
	 * the confirmed case.
	 */
	private void notifyListeners(boolean cancelled) {
		Iterator<UnitsDialogListener> it = listeners.iterator();
		while (it.hasNext()) {
			UnitsDialogListener l = it.next();
			if (cancelled) {
				l.onFinishUnitsDialog(null);
			} else {
				l.onFinishUnitsDialog(null);
			}
		}
	}
}
