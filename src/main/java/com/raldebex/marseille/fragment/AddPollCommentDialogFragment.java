/*
 * Dialog for adding a comment, with an optional link, to the poll held by the FragmentPollComments
 * registered through setFragment. It shows a live character count, rejects a blank comment, and
 * sends the text, the fragment's pollId and the device id through
 * UpdatePollComments.addPollComment on a background task. While the post runs, the inputs and save
 * button are disabled. On success it sets UpdatePollComments.lastUpdate and UpdatePolls.lastUpdate
 * to null, calls synchronize on the fragment and closes the dialog; on failure it shows the error
 * text as a toast.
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
import com.raldebex.marseille.service.UpdatePollComments;
import com.raldebex.marseille.service.UpdatePolls;

public class AddPollCommentDialogFragment extends DialogFragment implements  DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    
	/**
	 * Static and shared by every instance. It must be set before save is clicked: the click
	 * handler writes fragment.lastPosition and the task reads fragment.pollId, neither with a null
	 * check.
	 */
	private static FragmentPollComments fragment;
	
	private EditText editTextPollComment;
	private EditText editTextLink;
	private TextView nbCar;
	private Button save;
	private AddPollCommentDialogFragment dialog;
    private Context context;

    public static AddPollCommentDialogFragment newInstance() {
		return new AddPollCommentDialogFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialog = this;
        context = getActivity();

		getDialog().setTitle(R.string.community_add_a_poll_comment);
		
		View rootView = inflater.inflate(R.layout.add_poll_comment, container, false);
		
		editTextPollComment = (EditText) rootView.findViewById(R.id.edit_poll_comment);
        editTextLink = (EditText) rootView.findViewById(R.id.edit_poll_link);
		nbCar = (TextView) rootView.findViewById(R.id.lbl_nb_car);
        save = (Button) rootView.findViewById(R.id.btn_save);

        editTextPollComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For 40 characters this shows "(40/500)". Nothing here enforces the 500 limit.
				nbCar.setText("("+editTextPollComment.length()+"/500)");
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
                // A comment of only whitespace has a trimmed length of 0 and is rejected. The link
                // is optional and not checked.
                if (editTextPollComment.getText() == null || (TextUtils.getTrimmedLength(editTextPollComment.getText().toString()) == 0)) {
                    Toast.makeText(getActivity(), R.string.error_message_poll_comment_1,	Toast.LENGTH_SHORT).show();
                    valid = false;
                }

                if (valid) {
                    // lastPosition is reset to 0 before the post starts, so it stays 0 even when
                    // the post fails.
                    fragment.lastPosition = 0;
                    new AddPollComment().execute();
                }
            }
        });
		
		return rootView;
	}
	
	public static FragmentPollComments getFragment() {
    	return fragment;
    }
	
	public static void setFragment(FragmentPollComments fragment) {
    	AddPollCommentDialogFragment.fragment = fragment;
    }
	
	private class AddPollComment extends AsyncTask<Void, Void, Boolean> {
        private String pollCommentText;
        private String linkText;

        private String error;
        private String deviceId = null;

        /**
         * Runs on the UI thread before the background work. It captures the field text here and
         * disables save, so repeated clicks cannot start parallel posts.
         */
        @Override
        protected void onPreExecute() {
            save.setEnabled(false);
            editTextPollComment.setFocusable(false);
            editTextPollComment.setClickable(false);
            pollCommentText = editTextPollComment.getText().toString();

            editTextLink.setFocusable(false);
            editTextLink.setClickable(false);
            linkText = editTextLink.getText().toString();

            // Any exception from getDeviceId leaves deviceId null, which is sent as is.
            try {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            } catch (Exception ignored) { deviceId = null; }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // pollId is read from the static fragment when the task runs, not when the dialog
            // opens. Only an empty, non-null string counts as success; a null result counts as
            // failure.
            error = UpdatePollComments.addPollComment(getActivity(), fragment.pollId, pollCommentText, linkText, deviceId);
            if (error != null && error.equals(""))
                return true;
            else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
			// If fragment is null, a successful post leaves the dialog open and skips the resets
			// and the refresh.
			if (result)	{
				if (fragment != null) {
                    // Both lastUpdate fields are cleared before synchronize is called on the
                    // fragment.
                    UpdatePollComments.lastUpdate = null;
                    UpdatePolls.lastUpdate = null;
					fragment.synchronize();
					dialog.dismiss();
	            }
            }
			else
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();

			// Inputs and the button are re-enabled after success or failure alike, which allows a
			// retry after an error.
			editTextPollComment.setFocusable(true);
			editTextPollComment.setClickable(true);
			editTextLink.setFocusable(true);
			editTextLink.setClickable(true);
            save.setEnabled(true);
        }
    }
}
