/*
 * Builds the settings page: change password, personal QR code, class admin, privacy, about and
 * logout rows, each scaled to a base width. onCreateView loads the school profile into account,
 * wires the click listeners and lays out the rows. onClick sends each row to a menu page or a web
 * page. Logout goes through a confirmation dialog and a request tagged 7, and on success calls
 * MainActivity.logout. When no profile is stored, the view is returned before any listener is set,
 * so the rows stay inert.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;

public class SettingsFragment extends CommonFragment {

	/**
	 * Set in onCreateView from the stored profile; the about, QR code and class admin handlers
	 * read their addresses from it.
	 */
	UserData account;
	
	/**
	 * Kept so the confirm button can dismiss it and onDestroyView can close it if it is still
	 * showing.
	 */
	private Dialog logoutDialog = null;

	/**
	 * Applies the same layoutView and layoutText values to each row's container, label and arrow,
	 * so the rows match.
	 */
	private void layoutItems(int screenWidth, int containerId, int labelId, int arrowId) {
		layoutView(screenWidth, rootView, containerId, 0, 90, 0, 0, 0, 0, 26, 0, 16, 0);
		layoutText(screenWidth, rootView, labelId, 30, null);
		layoutView(screenWidth, rootView, arrowId, 12, 22, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	private void layoutVersion(int screenWidth) {
		layoutView(screenWidth, rootView, R.id.about_version_textView, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0);
		// The version label text is passed here as a literal.
		layoutText(screenWidth, rootView, R.id.about_version_textView, 30, "V2.35");
	}

	private void layoutPage() {
		// design base size depends on orientation
		int screenWidth;
		// Same orientation rule as the class list rows: any orientation other than portrait uses
		// 1280, and portrait uses 720.
		if(rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = 1280;
		}else {
			screenWidth = 720;
		}

		layoutItems(screenWidth, R.id.modify_password_container, R.id.modify_password_label_textView,
				R.id.modify_password_right_arrow_imageView);
		layoutItems(screenWidth, R.id.my_qrcode_container, R.id.my_qrcode_label_textView,
				R.id.my_qrcode_right_arrow_imageView);
		layoutItems(screenWidth, R.id.class_admin_container, R.id.class_admin_label_textView,
				R.id.class_admin_right_arrow_imageView);
		layoutItems(screenWidth, R.id.privacy_container, R.id.privacy_label_textView,
				R.id.privacy_right_arrow_imageView);

		layoutItems(screenWidth, R.id.my_qrcode_container, R.id.my_qrcode_label_textView,
				R.id.my_qrcode_right_arrow_imageView);
		layoutItems(screenWidth, R.id.about_container, R.id.about_label_textView,
				R.id.about_right_arrow_imageView);
		layoutVersion(screenWidth);

		layoutView(screenWidth, rootView, R.id.logout_button, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.logout_button, 36, null);
	}
	
	private void openAbout() {
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			// Does nothing when the profile has no about address; the same holds for the QR code
			// below.
			if(! TextUtils.isEmpty(account.getAboutUrl())) {
				activity.openWebPage(account.getAboutUrl(), getString(R.string.about), 0, true);
			}
		}
	}
	
	private void openMyQrcode() {
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			if(! TextUtils.isEmpty(account.getQrCode())) {
				activity.openWebPage(account.getQrCode(), getString(R.string.my_qrcode), 0, true);
			}
		}
	}
	
	/**
	 * Passes the key straight to MainActivity.openMenuByKey, such as "ChangePassword" from the
	 * password row; it needs the fragment attached to a MainActivity.
	 */
	private void openPage(String type) {
		((MainActivity)getActivity()).openMenuByKey(type, null, true);
	}

	private void refreshMain() {
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) 	{
			activity.logout();
		}
	}

	private void requestLogout() {
		enableActivityFlag();
		ApiRequester requester = new ApiRequester(getActivity());
		// Tag 7 routes the reply to onResponse, where clearActivityState runs on either outcome.
		requester.exitApp(handler, 7, ++state);
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		switch (msg.what) {
		case 7:
			clearActivityState();
			if (response.getErrorCode() != 10000) {
				showDialog(response.getMessage());
			} else {
				// Only a successful reply reaches MainActivity.logout; on failure only the message
				// is shown.
				refreshMain();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onInitViews() {
		setTitleBar(true, getString(R.string.title_settings), null);
		// Repeats the scaling already applied in onCreateView.
		layoutPage();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.modify_password_container:
			openPage("ChangePassword");
			break;
		case R.id.my_qrcode_container:
			openMyQrcode();
			break;
		case R.id.class_admin_container:
			// An empty class list makes the row do nothing; otherwise the saved class index picks
			// the entry, and a page opens only if that entry has a url.
			if(account.getClasses().size() > 0) {
				ClassInfo info = account.getClasses().get(AppHelper.getClassIndex(getActivity()));
				if(info == null)
					break;
				
				if(! TextUtils.isEmpty(info.getUrl())) {
					openWebPage(info.getUrl(), getString(R.string.class_admin));
				}
			}
			break;
		case R.id.privacy_container:
			openWebPage("http://www.company.example/privacy.html", getString(R.string.privacy));
			break;
		case R.id.about_container:
			openAbout();
			break;
		case R.id.logout_button:
			// Logout goes ahead only from the dialog's confirm button; the orientation is saved as
			// portrait before the request is sent.
			logoutDialog = showDialog(getString(R.string.dialog_logout), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logoutDialog.dismiss();
					logoutDialog = null;
					
					AppHelper.saveOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					requestLogout();
				}
			});
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		setTitleBar(true, getString(R.string.title_settings), null);
		
		account = AppHelper.getSchoolProfile(getActivity());
		if(account == null) {
			return rootView;
		}

		findViewById(R.id.modify_password_container).setOnClickListener(this);
		findViewById(R.id.my_qrcode_container).setOnClickListener(this);
		
		View classAdminContainer = findViewById(R.id.class_admin_container);
		View divider = findViewById(R.id.class_admin_divider);
		// The class admin row is shown and clickable only when isTeacher() is false; otherwise the
		// row and its divider are removed from the layout.
		if(! account.isTeacher()) {
			classAdminContainer.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			classAdminContainer.setOnClickListener(this);
		}else {
			classAdminContainer.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
		findViewById(R.id.privacy_container).setOnClickListener(this);
		findViewById(R.id.about_container).setOnClickListener(this);
		findViewById(R.id.logout_button).setOnClickListener(this);
		layoutPage();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		try {
			// Exceptions while dismissing are swallowed, and the field is cleared in finally so no
			// dialog reference outlives the view.
			if(logoutDialog != null) {
				logoutDialog.dismiss();
			}
		}catch(Exception e) {
		
		}finally {
			logoutDialog = null;
		}
		super.onDestroyView();
	}
}
