/*
 * Dialog for writing a community message with an optional link. It shows a live character count,
 * rejects a blank message, and posts the text on a background task through
 * UpdateCommunity.addCommunity, together with the phone's device id when it can be read. While the
 * post runs, the inputs and save button are disabled. On success it synchronizes the list fragment
 * stored through setFragment and closes the dialog; on failure it shows the returned error text as
 * a toast. setFragment must be called beforehand, or a successful post leaves the dialog open.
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
import com.raldebex.marseille.service.UpdateCommunity;

public class AddCommunityDialogFragment extends DialogFragment implements  DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    
	/**
	 * Static, so one value is shared by every instance of this dialog. onPostExecute casts it to
	 * FragmentCommunity, so any other MyContentListFragment subclass would throw
	 * ClassCastException there.
	 */
	private static MyContentListFragment fragment;
	
	private EditText editTextMessage;
	private EditText editTextLink;
	private TextView nbCar1;
	private TextView nbCar2;
	private Button save;
	/**
	 * Captured in onCreateView so the inner task can dismiss the dialog and show toasts after the
	 * background work.
	 */
	private AddCommunityDialogFragment dialog;
	private Context context;
	
	public static AddCommunityDialogFragment newInstance() {
		return new AddCommunityDialogFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    dialog = this;
	    context = getActivity();

		getDialog().setTitle(R.string.community_add_a_message);
		
		View rootView = inflater.inflate(R.layout.add_community, container, false);
		
		editTextMessage = (EditText) rootView.findViewById(R.id.edit_message);
		editTextLink = (EditText) rootView.findViewById(R.id.edit_link);
		nbCar1 = (TextView) rootView.findViewById(R.id.lbl_nb_car);
		nbCar2 = (TextView) rootView.findViewById(R.id.lbl_nb_car2);
        save = (Button) rootView.findViewById(R.id.btn_save);
		
		editTextMessage.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For a 12-character message both labels read "(12/500)". The count is only shown;
				// nothing here stops input beyond 500.
				nbCar1.setText("("+editTextMessage.length()+"/500)");
				nbCar2.setText("("+editTextMessage.length()+"/500)");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = true;
                // A message of only spaces has a trimmed length of 0 and is rejected. The link
                // field is not checked and may be empty.
                if (editTextMessage.getText() == null || (TextUtils.getTrimmedLength(editTextMessage.getText().toString()) == 0)) {
                    Toast.makeText(getActivity(), R.string.error_message_community_2,	Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (valid) {
                    // execute runs onPreExecute at once on the UI thread, which disables save, so
                    // a second click cannot start another post while one is running.
                    new AddCommunity().execute();
                }
            }
        });
		
		return rootView;
	}
	
	public static MyContentListFragment getFragment() {
    	return fragment;
    }
	
	public static void setFragment(MyContentListFragment fragment) {
    	AddCommunityDialogFragment.fragment = fragment;
    }
	
	private class AddCommunity extends AsyncTask<Void, Void, Boolean> {
        private String messageText;
        private String linkText;

        private String error;
        private String deviceId = null;

        @Override
        protected void onPreExecute() {
            save.setEnabled(false);
            editTextMessage.setFocusable(false);
            editTextMessage.setClickable(false);
            messageText = editTextMessage.getText().toString();

            editTextLink.setFocusable(false);
            editTextLink.setClickable(false);
            linkText = editTextLink.getText().toString();

            // getDeviceId can throw, for example without the phone-state permission. Any exception
            // leaves deviceId null, and null is passed on.
            try {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            } catch (Exception ignored) { deviceId = null; }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty returned string means success; any other text is the error message shown in
            // onPostExecute.
            error = UpdateCommunity.addCommunity(getActivity(), messageText, linkText, deviceId);
            if (error.equals(""))
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
			// If fragment is null, a successful post neither refreshes anything nor dismisses the
			// dialog.
			if (result)	{
				if (fragment != null) {
					((FragmentCommunity) fragment).synchronize();
					dialog.dismiss();
	            }
            }
			else
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();

			// Inputs and the button are restored whatever the result, so the user can edit and
			// retry after an error.
			editTextMessage.setFocusable(true);
			editTextMessage.setClickable(true);
			editTextLink.setFocusable(true);
			editTextLink.setClickable(true);
            save.setEnabled(true);
        }
    }
}
