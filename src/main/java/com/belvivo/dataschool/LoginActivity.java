/*
 * Login screen. onCreate binds the views and goes straight to MainActivity when a stored user
 * already has a UserRefId; otherwise it prefills the account. Tapping login validates both fields,
 * shows a cancelable loading dialog and sends a login request whose reply reaches onResponse with
 * what 0. onResponse also handles 78, a school list shown in a single-select dialog, and 79.
 * Successful login and 79 store a UserInfo holding the typed account and password, then goToMain
 * replaces this screen. The register button opens WebViewActivity with a push-style extras bundle.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.data.Member;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONObject;

public class LoginActivity extends CommonActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText accountEditText = null;
	private EditText passwordEditText = null;
	private TextView schoolNameTextView = null;
	private Dialog schoolDialog = null;

	/**
	 * Finishing removes the login screen, so Back from MainActivity does not return here.
	 */
	void goToMain() {
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	/**
	 * The field is cleared only when the dialog was showing; any exception from dismiss is
	 * ignored.
	 */
	private void dismissSchoolDialog() {
		try {
			if (null != schoolDialog && schoolDialog.isShowing()) {
				schoolDialog.dismiss();
				schoolDialog = null;
			}
		} catch (Exception e) {
            ;
        }
	}

	/**
	 * Each check throws with its hint text as the message, so the catch shows the first missing
	 * field, account before password. Returns true only when both fields are non-empty.
	 */
	private boolean validateInput() {
		boolean isVerified = false;
		try {
			if (android.text.TextUtils.isEmpty(accountEditText.getText().toString())) {
				throw new Exception(getString(R.string.input_account_hint));
            }
			if (android.text.TextUtils.isEmpty(passwordEditText.getText().toString())) {
				throw new Exception(getString(R.string.input_password_hint));
			}
			isVerified = true;
        } catch (Exception e) {
			showRemindDialog(e.getMessage());
        }
        return isVerified;
	}

	/**
	 * Every size call gets 720 as its first argument; if the content root is missing, nothing is
	 * laid out.
	 */
	private void setupViews() {
		View view = findViewById(android.R.id.content);
		if (null != view) {
			layoutView(720, view, R.id.login_logo_imageView, 246, 246, 0, 80, 0, 66,
					0, 0, 0, 0);
			layoutView(720, view, R.id.next_button, 0, 96, 54, 60, 54, 0, 0, 0,
					0, 0);
			layoutView(720, view, R.id.register_button, 0, 96, 54, 20, 54, 0, 0,
					0, 0, 0);
			layoutView(720, view, R.id.login_account_container, 0, 96, 54, 0, 54,
					0, 0, 0, 0, 0);
			layoutView(720, view, R.id.login_account_imageView, 46, 46, 26, 0, 26,
					0, 0, 0, 0, 0);
			layoutView(720, view, R.id.login_account_editText, 0, 0, 0, 0, 0, 0,
					26, 0, 26, 0);
			com.belvivo.dataschool.util.ViewUtil.setTextViewText(720, view, R.id.login_account_editText,
					30, null);
			layoutView(720, view, R.id.login_password_container, 0, 96, 54, -2,
					54, 0, 0, 0, 0, 0);
			layoutView(720, view, R.id.login_password_imageView, 46, 46, 26, 0, 26,
					0, 0, 0, 0, 0);
			layoutView(720, view, R.id.login_password_editText, 0, 0, 0, 0, 0, 0,
					26, 0, 26, 0);
			com.belvivo.dataschool.util.ViewUtil.setTextViewText(720, view, R.id.login_password_editText,
					30, null);
			com.belvivo.dataschool.util.ViewUtil.setTextViewText(720, view, R.id.next_button, 38, null);
			TextView v = view.findViewById(R.id.next_button);
			// A label other than "Login" gets a ForegroundColorSpan with color value 0 over
			// indices 1 to 4. Math.min clamps both ends, so a two-character label gets the span
			// 1..2 and no out-of-range error.
			if (!v.getText().equals("Login")) {
				android.text.SpannableStringBuilder ssb =
                        new android.text.SpannableStringBuilder(v.getText());
				android.text.style.ForegroundColorSpan fcs = new android.text.style.ForegroundColorSpan(0);
				ssb.setSpan(fcs, Math.min(1, ssb.length()), Math.min(5, ssb.length()), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				v.setText(ssb);
			}
			com.belvivo.dataschool.util.ViewUtil.setTextViewText(720, view, R.id.register_button, 38, null);
			v = view.findViewById(R.id.register_button);
			// The register button reports to this activity's onClick, which checks the view id.
			v.setOnClickListener(this);
			if (!v.getText().equals("Sign Up")) {
				android.text.SpannableStringBuilder ssb =
                        new android.text.SpannableStringBuilder(v.getText());
				android.text.style.ForegroundColorSpan fcs = new android.text.style.ForegroundColorSpan(0);
				ssb.setSpan(fcs, Math.min(1, ssb.length()), Math.min(5, ssb.length()), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				v.setText(ssb);
			}
		}
	}

    @Override
    public void onResponse(Message msg, com.belvivo.dataschool.common.HttpResponse response) {
        // msg.what names the request; 0 is the code the login call in onCreate passes.
        switch (msg.what) {
            case 0: {
                dismissLoading();
                // Only 10000 counts as success; any other code shows the server message and stays
                // on this screen.
                if (response.getErrorCode() != 10000) {
                    showRemindDialog(response.getMessage());
                    return;
                } else {
                    UserInfo userinfo = new UserInfo(response.getBody());
                    userinfo.setAccount(accountEditText.getText().toString());
                    userinfo.setPassword(passwordEditText.getText().toString());
                    AppHelper.saveUserInfo(LoginActivity.this, userinfo);
                }
            }
            // Breaking out of the switch reaches goToMain after the login is saved.
            break;
            case 78: {
                dismissLoading();
                if (response.getErrorCode() != 10000) {
                    showRemindDialog(response.getMessage());
                } else {
                    org.json.JSONArray schools = response.getBodyArray();
                    final java.util.ArrayList<Member> schoolList = new java.util.ArrayList<Member>();
                    java.util.ArrayList<String> schoolNameList = new java.util.ArrayList<String>();
                    // An entry that fails to parse is logged and skipped for both lists. The
                    // dialog position therefore indexes the same school in schoolList.
                    if (null != schools && schools.length() > 0) {
                        for (int i = 0; i < schools.length(); i++) {
                            try {
                                Member school = new Member(schools.getJSONObject(i));
                                schoolList.add(school);
                                schoolNameList.add(school.getName());
                            } catch (org.json.JSONException e) {
                                DsLog.logError(TAG, e.toString());
                                e.printStackTrace();
                            }
                        }
                    }
                    if (schoolNameList.size() > 0) {
                        // Any open school dialog is closed before the field is replaced, so no
                        // earlier dialog is left behind without a reference.
                        dismissSchoolDialog();
                        schoolDialog = showSingleSelectDialog(getString(R.string.setting_error_school_name),
                                schoolNameList, new android.widget.AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                                            long id) {
                                        dismissSchoolDialog();
                                        Member school = schoolList.get(position);
                                        schoolNameTextView.setText(school.getName());
                                        // Picking a school saves it and stores its RefId as the
                                        // member RefId without leaving the login screen.
                                        AppHelper.saveSchoolData(LoginActivity.this, school);
                                        AppHelper.saveMemberRefId(LoginActivity.this, school.getRefId());
                                    }
                                });
                    }
                }
            }
            // Return rather than break, so loading schools never navigates to MainActivity.
            return;
            case 79: {
                dismissLoading();
                if (response.getErrorCode() != 10000) {
                    showRemindDialog(response.getMessage());
                    return;
                }
                UserInfo user = new UserInfo(response.getBody());
                user.setAccount(accountEditText.getText().toString());
                user.setPassword(passwordEditText.getText().toString());
                AppHelper.saveUserInfo(this, user);
                // Unlike case 0, this also saves the member RefId taken from the returned user.
                AppHelper.saveMemberRefId(this, user.getMemberRefId());
                break;
            }
            // Unknown request codes are ignored and do not navigate.
            default:
                return;
        }
        goToMain();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_button) {
            // 跳转到注册页面
            org.json.JSONObject data = new JSONObject();
            try {
                data.put("URL",
                        "http://register.example/SchoolApps/SchoolRegister/SchoolRegisterA.aspx?MemberRefId=00000000-0000-0000-0000-000000000000");
                android.os.Bundle extras = new Bundle();
                extras.putString("cn.jpush.android.EXTRA", data.toString());
                extras.putString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", getString(R.string.register));
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } catch (org.json.JSONException e) {
                DsLog.logError(TAG, e.toString());
            }
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        TextView serverNameTextView = (TextView) findViewById(R.id.server_name_textView);
		schoolNameTextView = (TextView) findViewById(R.id.school_name_textView);
		accountEditText = (EditText) findViewById(R.id.login_account_editText);
	    passwordEditText = (EditText) findViewById(R.id.login_password_editText);
		// 自动登录
		com.belvivo.dataschool.data.UserInfo userinfo = com.belvivo.dataschool.util.AppHelper.getUserInfo(this);
		if (null != userinfo) {
			// goToMain finishes the activity, but the rest of onCreate still runs and sets up the
			// views.
			if (!android.text.TextUtils.isEmpty(userinfo.getUserRefId())) {
				goToMain();
			} else if (!android.text.TextUtils.isEmpty(userinfo.getUserId())) {
				accountEditText.setText(userinfo.getAccount());
			}
		}
		TextView loginTextView = (TextView) findViewById(R.id.next_button);
	    loginTextView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				if (validateInput()) {
					showCancelableLoading();
					// Replies arrive on this activity's handler with what 0, which onResponse
					// handles as a login.
					new com.belvivo.dataschool.util.ApiRequester(LoginActivity.this).login(
							LoginActivity.this.handler, 0, 0,
							accountEditText.getText().toString(),
							passwordEditText.getText().toString());
				}
			}
		});
	    setupViews();
        // When bit 0x200000 is set in the launch intent's flags, StartActivity is shown over this
        // screen with request code 10000.
        if ((getIntent().getFlags() & 0x200000) != 0) {
            startActivityForResult(new Intent(this, StartActivity.class), 10000);
        }
		DsLog.logInfo(TAG, getIntent().toString());
	}

	@Override
	protected void onDestroy() {
		// The keyboard is hidden before the base class tears down the window.
		hideKeyboard();
		super.onDestroy();
	}
}
