/*
 * Shows a dialog where the user types a poll question, checks it is not blank, then sends it in
 * the background through UpdatePolls.addPoll together with the device id. A text watcher keeps a
 * character counter next to the field current while the user types. While the send task runs, the
 * input and Save button are locked, and they are unlocked again whatever the outcome. On success,
 * the list fragment registered through setFragment is made to resynchronize and the dialog closes;
 * on failure, the returned message is shown as a toast.
 */
package com.raldebex.marseille.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldebex.marseille.R;
import com.raldebex.marseille.fragment.content.MyContentListFragment;
import com.raldebex.marseille.service.UpdatePolls;

public class AddPollDialogFragment extends DialogFragment implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private EditText editTextPoll;
	private TextView nbCar;
	private Button save;

	/**
	 * Static, so every instance of this dialog shares it; it must be registered through
	 * setFragment before a poll is sent, otherwise a successful send neither refreshes the list
	 * nor closes the dialog.
	 */
	private static MyContentListFragment fragment;

	private AddPollDialogFragment dialog;
	private Context context;

	public static AddPollDialogFragment newInstance() {
		return new AddPollDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps a reference to this dialog and its activity so the inner task can dismiss it and
		// show toasts after the background work returns.
		dialog = this;
		context = getActivity();
		getDialog().setTitle(R.string.community_add_a_poll);

		View view = inflater.inflate(R.layout.add_poll, container, false);

		// Retrieve the layout variables.
		editTextPoll = (EditText) view.findViewById(R.id.edit_poll);
		nbCar = (TextView) view.findViewById(R.id.lbl_nb_car);
		save = (Button) view.findViewById(R.id.btn_save);

		editTextPoll.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Recomputed on every edit from the field's current length; for example 12 typed
				// characters give "(12/200)".
				nbCar.setText("(" + editTextPoll.length() + "/200)");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Click on the button Save.
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null text, or text that is empty after trimming such as "   ", shows an error
				// toast and starts no task.
				boolean isValid = true;

				// Error - pollText
				if (editTextPoll.getText() == null
						|| TextUtils.getTrimmedLength(editTextPoll.getText()
								.toString()) == 0) {
					isValid = false;
					Toast.makeText(getActivity(),
							R.string.error_message_poll_1, Toast.LENGTH_SHORT)
							.show();
				}

				if (isValid) {
					new AddPoll().execute();
				}
			}
		});

		return view;
	}

	public static MyContentListFragment getFragment() {
		return fragment;
	}

	public static void setFragment(MyContentListFragment fragment) {
		AddPollDialogFragment.fragment = fragment;
	}

	/**
	 * Envoi du sondage.
	 */
	private class AddPoll extends AsyncTask<Void, Void, Boolean> {
		private String error;
		private String pollText;
		private String deviceId = null;

		@Override
		protected void onPreExecute() {
			// Locks the button and the field so a second tap cannot start another send while this
			// one is running.
			save.setEnabled(false);
			editTextPoll.setFocusable(false);
			editTextPoll.setClickable(false);
			// The text is read here on the UI thread, so the background step only works on this
			// copy.
			pollText = editTextPoll.getText().toString();
			// Get the deviceId.
			try {
				// Any exception while reading the device id leaves it null, and the poll is still
				// sent without it.
				TelephonyManager tm = (TelephonyManager) getActivity()
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch (Exception ex) {
				deviceId = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			error = UpdatePolls.addPoll(getActivity(), pollText, deviceId);
			// An empty result counts as success; any other text is kept in error and shown to the
			// user in onPostExecute.
			return (error.equals(""));
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// Clearing UpdatePolls.lastUpdate makes the following synchronize call fetch fresh
				// data, so the new poll shows up in the list.
				if (fragment != null) {
					// Force synchronization.
					UpdatePolls.lastUpdate = null;
					// Refresh datas.
					((FragmentPolls) fragment).synchronize();
					// Dismiss.
					dialog.dismiss();
				}
			} else {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
			// Runs on both success and failure, so the form becomes usable again after an error.
			editTextPoll.setFocusable(true);
			editTextPoll.setClickable(true);
			save.setEnabled(true);
		}
	}

}
