/*
 * Runs the change-password screen. onCreateView inflates the form, finds the three password fields
 * and wires the button. On a click, validateInput checks the fields; if they pass,
 * enableActivityFlag is called and ApiRequester.changePassword is sent with request code 6, the
 * fragment's handler and a freshly incremented state. The reply comes back through onResponse. An
 * error shows the server message; success shows a dialog whose button leaves the screen.
 * layoutViews sizes the rows against a reference width and runs from both onCreateView and
 * onInitViews.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;

public class ChangePasswordFragment extends CommonFragment {
	/**
	 * Kept in a field so the dialog's own click listener can dismiss it; it is set back to null
	 * after dismissal so a repeated click does not dismiss it again.
	 */
	private Dialog successDialog = null;

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	/**
	 * Gives one row, its label and its edit field the same sizing, so the three password rows
	 * match. Label and edit text both use size 30, scaled with the reference width passed in.
	 */
	private void layoutRows(int screenWidth, int rowId, int labelId, int editId) {
		layoutView(screenWidth, rootView, rowId, 0, 95, 0, 0, 0, 0, 0, 0, 0, 0);
		layoutView(screenWidth, rootView, labelId, 140, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, labelId, 30, null);
		layoutView(screenWidth, rootView, editId, 0, 0, 0, 0, 0, 0, 20, 0, 20, 0);
		layoutText(screenWidth, rootView, editId, 30, null);
	}

	/**
	 * Checks run top to bottom, and each failure throws an Exception carrying the hint text. The
	 * catch shows that text and returns false, so only the first problem is reported. For example,
	 * with the old password filled and the new one "abc", the length check fails (3 < 4) and the
	 * confirm field is never looked at. The do/while(false) runs once; break only leaves it early.
	 */
	private boolean validateInput() {
		boolean ret = true;
		do {
			try {
				if(oldPasswordEdit.getText().length() == 0) {
					throw new Exception(getString(R.string.modify_password_current_hint));
				}
				if(newPasswordEdit.getText().length() == 0) {
					throw new Exception(getString(R.string.modify_password_new_hint));
				}
				// An empty new password is already caught above, so this check only sees lengths 1
				// to 3.
				if(newPasswordEdit.getText().length() < 4) {
					throw new Exception(getString(R.string.modify_password_error_length));
				}
				if(confirmPasswordEdit.getText().length() == 0) {
					throw new Exception(getString(R.string.modify_password_confirm_new_hint));
				}
				// Compares the full text exactly, so case and spaces must match.
				if(!confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
					throw new Exception(getString(R.string.modify_password_confirm_error));
				}
			}
			catch(Exception e) {
				ret = false;
				showDialog(e.getMessage());
				break;
			}
		} while(false);
		return ret;
	}

	private void layoutViews() {
		// Reference width is 720 in portrait and 1280 in any other orientation.
		int screenWidth = 720;
		if(rootView.getResources().getConfiguration().orientation 
				!= Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = 1280;
		}
		layoutRows(screenWidth, R.id.old_password_container, 
				R.id.old_password_label_textView, R.id.old_password_editText);
		layoutRows(screenWidth, R.id.new_password_container, 
				R.id.new_password_label_textView, R.id.new_password_editText);
		layoutRows(screenWidth, R.id.confirm_password_container, 
				R.id.confirm_password_label_textView, R.id.confirm_password_editText);
		layoutView(screenWidth, rootView, R.id.new_password_main_container, 0, 0, 0, 35, 0, 0, 0, 0, 0, 0);
		layoutView(screenWidth, rootView, R.id.change_pwd_btn, 0, 95, 20, 35, 20, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.change_pwd_btn, 28, null);
	}
	
	@Override
	public void onResponse(Message msg, HttpResponse response) {
		// msg.what is the request code given to changePassword; codes other than 6 are ignored.
		switch(msg.what) {
		case 6:
			// Runs for both outcomes, ending the state set by enableActivityFlag before the
			// request.
			clearActivityState();
			// Any code other than 10000 shows the server's message and leaves the form filled in.
			if(response.getErrorCode() != 10000) {
				showDialog(response.getMessage());
				break;
			}
			
			successDialog = showRemindDialog(getString(R.string.modify_password_success), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(successDialog != null) {
						successDialog.dismiss();
						successDialog = null;
					}
					// After success the screen is left as a back press would leave it.
					getActivity().onBackPressed();
				}
			});
			break;
		}
	}

	@Override
	public void onInitViews() {
		setTitleBar(true, getString(R.string.title_change_password), null);
		layoutViews();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must come before layoutViews, which reads rootView.
		rootView = inflater.inflate(R.layout.fragment_changepassword, container, false);	

		setTitleBar(true, getString(R.string.title_change_password), null);

		oldPasswordEdit = (EditText)findViewById(R.id.old_password_editText);
		newPasswordEdit = (EditText)findViewById(R.id.new_password_editText);
		confirmPasswordEdit = (EditText)findViewById(R.id.confirm_password_editText);
		
		Button finishBtn = (Button)findViewById(R.id.change_pwd_btn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent unless all checks pass; ++state gives each request a new state
				// value.
				if(validateInput()) {
					enableActivityFlag();
					new ApiRequester(getActivity()).changePassword(
							handler, 
							6, 
							++state, 
							oldPasswordEdit.getText().toString(), 
							newPasswordEdit.getText().toString());
				}
			}
		});

		layoutViews();
		return rootView;
	}
}
