/*
 * A base activity that screens extend for shared behaviour. It keeps a single loading spinner and
 * passes handler messages to the subclass's onResponse, parsing a server response first when there
 * is one. It runs runtime-permission requests for the app's required set, the camera and the photo
 * picker, and sends each request code's result back to the matching action or to the app settings
 * page. It also builds the title bar and a family of centered custom dialogs. Their sizes are
 * design-pixel values scaled through ViewUtil against a 720 reference width in portrait or 1280 in
 * landscape. Subclasses must let onCreate run before posting to the handler, and photoLimit keeps
 * the picker limit across a permission request.
 */
package com.belvivo.dataschool.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.belvivo.dataschool.MainActivity;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.cdjitou.R;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement onResponse. Because this class is the OnClickListener for the title
 * bar buttons, a subclass's onClick(View) receives those clicks and must tell them apart by view
 * id.
 */
public abstract class CommonActivity extends AppCompatActivity implements OnClickListener {
	private static final String logTag = CommonActivity.class.getSimpleName();
    /**
     * Stays null until onCreate runs. onDestroy empties its queue, and onRequestPermissionsResult
     * posts 90012 to it once every required permission is granted.
     */
    protected CommonHandler handler = null;
    protected int retryCount = 0;
    /**
     * Holds at most one spinner. It is set back to null only by dismissLoading, so the isShowing
     * checks, not the null checks, decide whether a new spinner may be built.
     */
    private ProgressDialog loadingDialog = null;
    /**
     * Shared by getPermissionDialog, which builds and caches it, and showPermissionRequestDialog,
     * which dismisses it and replaces it with its own dialog.
     */
    private Dialog permissionDialog;
    /**
     * Starts at 6 and is overwritten by every pickPhotos call. handleSelectPhotoPermissionResult
     * reads it so the picker reopens with the same limit after the user grants storage access.
     */
    private int photoLimit = 6;
    /**
     * The set checked by checkRequiredPermissions and requested through getPermissionDialog under
     * request code 0. Normal permissions such as INTERNET are granted at install, so on API 23 and
     * above only the dangerous entries, such as CAMERA, location or RECORD_AUDIO, can fail the
     * check.
     */
    private String[] requiredPermissions = {Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.NFC,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * Shows a spinner that the back key can close.
     */
    protected void showCancelableLoading() {
        showLoading(true);
    }

    /**
     * Does nothing while a spinner is already showing, so nested calls never stack. Any exception
     * during creation is swallowed, so a failure here never reaches the caller.
     */
    protected void showLoading(boolean cancelable) {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return;
            }
            // The dialog is shown at once with no title or message. Its window is then centered
            // and sized to wrap its content so that the custom layout set below decides the size.
            loadingDialog = ProgressDialog.show(this, null, null);
            Window window = loadingDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.CENTER;
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
            // A transparent window background leaves only the loading layout visible, without the
            // default dialog frame.
            window.setBackgroundDrawableResource(R.drawable.shape_transparent);

            // Back and outside touches never cancel the spinner. When cancelable is true, the key
            // listener below adds back-key dismissal on top of this.
            loadingDialog.setCancelable(false);
            // Setting the content after show replaces the default progress content with the app's
            // own loading layout.
            loadingDialog.setContentView(R.layout.loading);
            if (cancelable) {
                loadingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        // Only the back key is consumed. Other keys return false and get normal
                        // handling. The field keeps pointing at the dismissed dialog, and the next
                        // showLoading rebuilds anyway because isShowing is false.
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            arg0.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only on a visible spinner. A spinner already closed with the back key is left as it is
     * and keeps its reference until the next showLoading replaces it.
     */
    protected void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Message codes below 90000 are treated as network results whose data bundle carries the raw
     * text under "response". Codes at or above 90000 are local events and reach onResponse with a
     * null response. For example, what=90012 skips parsing and calls onResponse(msg, null).
     */
    public void handleResponse(Message msg) {
        HttpResponse response = null;
        if (msg.what < 90000) {
            Bundle bundle = msg.getData();
            String responseStr = bundle.getString("response");
            response = new HttpResponse(responseStr);
            // A 1109 error code ends the message's handling here, after the server message is
            // shown in a remind dialog, so onResponse is never called for it.
            if (response.getErrorCode() == 1109) {
                // error code 1109: only show the server message
                showRemindDialog(response.getMessage());
                return;
            }
        }
        onResponse(msg, response);
    }

    /**
     * Receives every message that handleResponse does not stop. Implementations must accept a null
     * response for codes of 90000 and above.
     */
    public abstract void onResponse(Message msg, HttpResponse response);

    /**
     * Below API 23 the loop breaks on its first pass and the method returns true, since
     * permissions are granted at install there. From API 23 on, it returns false at the first
     * permission in requiredPermissions that is not granted.
     */
    public boolean checkRequiredPermissions() {
        for (String permission : requiredPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * Built once and cached, and the caller must show it. Confirm requests only the missing
     * permissions under code 0. Cancel or back closes the dialog and finishes the activity, so the
     * screen cannot go on without the required set.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Dialog getPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permission_tips);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The missing list is worked out at click time rather than when the
                            // dialog is built, because the cached dialog can be shown again after
                            // some grants have changed.
                            List<String> requestList = new ArrayList<String>();
                            for (String permission : requiredPermissions) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                        requestList.add(permission);
                                    }
                                } else {
                                    break;
                                }
                            }
                            if (!requestList.isEmpty()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Request code 0 selects the required-set branch of
                                    // onRequestPermissionsResult.
                                    requestPermissions(requestList.toArray(new String[requestList.size()]), 0);
                                }
                            }
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            // This listener returns true for every key, so no key reaches default handling. Back
            // also finishes the activity, the same as cancel.
            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        arg0.dismiss();
                        finish();
                    }
                    return true;
                }
            });
            // Later calls return this same instance until showPermissionRequestDialog dismisses it
            // and replaces it.
            permissionDialog = builder.create();
        }
        return permissionDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to this activity here, so subclasses must call super.onCreate
        // before they post anything to it.
        handler = new CommonHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending message and runnable, so nothing queued is
            // delivered after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, int[] grantResults) {
        // Request code 0 is the required set from getPermissionDialog. Codes 600, 601, 602 and 604
        // belong to the photo picker, back camera, front camera and install flows. Any other code
        // goes to the superclass.
        DsLog.logInfo(logTag, "onRequestPermissionsResult, requestCode = " + requestCode);
		if (requestCode == 0) {
            // Keyed by permission name, so a name listed twice keeps only its last result. If the
            // arrays are empty, nothing counts as denied and the grant path runs.
            Map<String, Integer> requestResultMap = new HashMap<String, Integer>();
            for (int i = 0; i < permissions.length; i++) {
                requestResultMap.put(permissions[i], grantResults[i]);
                DsLog.logInfo(logTag, "onRequestPermissionsResult, " + permissions[i] + ", grantResult = " + grantResults[i]);
            }
            boolean isAllGranted = true;
            for (Map.Entry<String, Integer> entry : requestResultMap.entrySet()) {
                if (entry.getValue() == PackageManager.PERMISSION_DENIED) {
                    DsLog.logInfo(logTag, entry.toString());
                    isAllGranted = false;
                    break;
                }
            }
            DsLog.logInfo(logTag, "isAllGranted = " + isAllGranted);
            if (isAllGranted) {
                // 90012 is at or above 90000, so when it reaches handleResponse it skips parsing
                // and arrives at onResponse with a null response.
                handler.sendEmptyMessage(90012);
            } else {
                // open the app settings page for a permission that may no longer be requested
                for (String permission : requiredPermissions) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // A permission that is still denied while no rationale may be shown can no
                        // longer be requested from the app. Only the app details settings page can
                        // grant it, so the first such permission opens that page and returns
                        // before the activity is finished.
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                                && !shouldShowRequestPermissionRationale(permission)) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(),
                                    null);
                            intent.setData(uri);
                            startActivity(intent);
                            return;
                        }
                    } else {
                        break;
                    }
                }
                // otherwise close the activity
                finish();
            }
		} else {
            // 603 has no case here and falls to the default branch, like any other unknown code.
            switch(requestCode) {
                case 602:
                case 601:
                    handleCameraPermissionResult(requestCode, permissions, grantResults);
                    break;
                case 600:
                    handleSelectPhotoPermissionResult(permissions, grantResults);
                    break;
                case 604:
                    handleAppInstallPermissionResult(permissions, grantResults);
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
		}
	}

	/**
	 * Used for request code 604. A grant starts the upgrade only when this activity is a
	 * MainActivity, and other subclasses do nothing on a grant.
	 */
	private void handleAppInstallPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(logTag, "handleAppInstallPermissionResult, isAllGranted = " + isAllGranted);
		if (isAllGranted) {
			// Casting after the instanceof test is needed because doUpgrade is declared on
			// MainActivity, not on this base class.
			if (this instanceof MainActivity) {
				((MainActivity)this).doUpgrade();
			}
		} else {
			showPermissionSettingPage(permissions);
		}
	}

	/**
	 * Looks only at the results passed in and returns false at the first PERMISSION_DENIED. An
	 * empty array returns true. Each result is logged until the first denial.
	 */
	protected boolean isAllGranted(@NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            DsLog.logInfo(logTag, "onRequestPermissionsResult, " + permissions[i] + ", grantResult = " + grantResults[i]);
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
		return true;
	}

	/**
	 * Opens the app details settings for the first permission in the array for which
	 * shouldShowRequestPermissionRationale is false, then stops. If every permission still allows
	 * a rationale, nothing opens and the user stays on the current screen. Below API 23 the loop
	 * breaks at once.
	 */
	protected void showPermissionSettingPage(String[] permissions) {
        DsLog.logInfo(logTag, "showPermissionSettingPage");
		for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!shouldShowRequestPermissionRationale(permission)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(),
                            null);
                    intent.setData(uri);
                    startActivity(intent);
                    return;
                }
            } else {
                break;
            }
		}
	}

	/**
	 * Request code 602 means the front camera was asked for. openCamera checks the permissions
	 * again before it launches anything.
	 */
	private void handleCameraPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(logTag, "handleCameraPermissionResult, requestCode = " + requestCode + ", isAllGranted = " + isAllGranted);
		if (isAllGranted) {
			boolean isFrontCamera = requestCode == 602;
			openCamera(isFrontCamera);
		} else {
			showPermissionSettingPage(permissions);
		}
	}

    /**
     * Reuses the photoLimit that pickPhotos stored before it asked for storage access.
     */
    private void handleSelectPhotoPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(logTag, "handleSelectPhotoPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            pickPhotos(photoLimit);
        } else {
            showPermissionSettingPage(permissions);
        }
    }

    public void openBackCamera() {
        openCamera(false);
    }

    /**
     * Needs CAMERA plus both storage permissions. With all three granted, it starts the capture
     * intent with request code 601 for either camera. Without them, it asks for the missing ones
     * under 602 for the front camera or 601 for the back, so the result handler reopens the same
     * camera.
     */
    public void openCamera(boolean isFrontCamera) {
        ArrayList<String> requestList = new ArrayList<String>();
        requestList.add(Manifest.permission.CAMERA);
        requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasAllPermissions(requestList)) {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (isFrontCamera) {
                int version = Build.VERSION.SDK_INT;
                // These facing extras are not part of the documented capture-intent contract, so
                // camera apps may ignore them and open their default camera. API 22 and above also
                // get the two newer keys.
                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                if (version >= 22) {
                    cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                    cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                }
            }

            // If no temp file is available, nothing is launched and the caller gets no signal.
            File file = AppHelper.getTempPhotoFile();
            if (file != null) {
                if (file.exists()) {
                    // Removes an earlier capture at this path before the camera writes its new
                    // image there.
                    file.delete();
                }
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Both cameras use result code 601, so the result side cannot tell front from back
                // by code alone.
                startActivityForResult(cameraIntent, 601);
            }
        } else {
            // Reached only when hasAllPermissions returned false, which can happen only on API 23
            // and above. The version checks in this branch therefore always pass.
            List<String> missingPermissions = new ArrayList<String>();
            for (String permission : requestList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                } else {
                    break ;
                }
            }
            if (!missingPermissions.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                            isFrontCamera ? 602 : 601);
                }
            }
        }
    }

    /**
     * Passes every argument straight to ViewUtil.setViewLayout. Sizes are given in design pixels
     * against layoutWidth, which callers set to 720 in portrait or 1280 in landscape.
     */
    public void layoutView(int layoutWidth, View superView, int viewId, int w, int h, int ml, int mt, int mr, int mb, int pl, int pt, int pr, int pb) {
        ViewUtil.setViewLayout(layoutWidth, superView, viewId, w, h, ml, mt, mr, mb, pl, pt, pr, pb);
    }

    /**
     * Converts a design-pixel size to screen pixels through ViewUtil.scaleToScreen, using the same
     * layoutWidth reference.
     */
    public int getScaledSize(Resources res, int realSize, int layoutWidth) {
        return ViewUtil.scaleToScreen(res, realSize, layoutWidth);
    }

    /**
     * The dialog counterpart of layoutView. It looks the view up inside superView rather than
     * inside the activity.
     */
    public void layoutDialogView(final int layoutWidth, Dialog superView, int viewId, int w, int h, int ml, int mt, int mr, int mb, int pl, int pt, int pr, int pb) {
        ViewUtil.setDialogLayout(layoutWidth, superView, viewId, w, h, ml, mt, mr, mb, pl, pt, pr, pb);
    }

    /**
     * The limit is stored first so that a permission request in between can still reopen the
     * picker with it. The picker is launched with request code 600, the same number used for the
     * storage permission request. Activity results and permission results arrive through separate
     * callbacks, so the shared number does not mix them up.
     */
    public void pickPhotos(int limit) {
        photoLimit = limit;
        ArrayList<String> requestList = new ArrayList<String>();
        requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasAllPermissions(requestList)) {
            Intent intent = new Intent(this, AlbumSelectActivity.class);
            // limit on the number of images that can be selected
            intent.putExtra("limit", limit);
            startActivityForResult(intent, 600);
        } else {
            List<String> missingPermissions = new ArrayList<String>();
            for (String permission : requestList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                } else {
                    break ;
                }
            }
            if (!missingPermissions.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                            600);
                }
            }
        }
    }

    /**
     * Below API 23 it always returns true. From API 23 on, it returns false at the first
     * permission that is not granted, and an empty list returns true.
     */
    public boolean hasAllPermissions(ArrayList<String> requestList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requestList) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The short form, with no second right button and no right image.
     */
    protected void showTitleBar(Boolean showBack, String title, String rightText) {
        showTitleBar(showBack, title, rightText, null, false);
    }

    /**
     * Expects the current content view to contain the title bar views with these ids. The layout
     * reference is 720 in portrait and 1280 in landscape. The bar is 90 high, and the back and
     * image buttons are 72 by 72 with 9 on each side.
     */
    protected void showTitleBar(Boolean showBack, String title, String rightText, String rightSecondText, Boolean showRightImage) {
        int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;

        View contentView = this.findViewById(android.R.id.content);
        layoutView(layoutWidth, contentView, R.id.title_bar_container,
                0, 90, 0, 0, 0, 0, 0, 0, 0, 0);

        ImageView backBtn = (ImageView) this.findViewById(R.id.title_back_btn);
        layoutView(layoutWidth, contentView, R.id.title_back_btn,
                72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
        if (showBack) {
            backBtn.setOnClickListener(this);
            backBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the back button's space in the layout. The optional second text and
            // image buttons below use GONE and give up their space.
            backBtn.setVisibility(View.INVISIBLE);
        }

        TextView label = (TextView) this.findViewById(R.id.title_label);
        // Sizes are set in raw pixels (COMPLEX_UNIT_PX) because getScaledSize already returns
        // screen pixels, so density must not be applied a second time.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 38, layoutWidth));
        label.setText(title);
        // The 180 values on both sides of the label leave room for the buttons at each end of the
        // bar.
        layoutView(layoutWidth, contentView, R.id.title_label,
                0, 0, 180, 0, 180, 0, 0, 0, 0, 0);

        TextView rightBtn = (TextView) this.findViewById(R.id.title_right_btn);
        layoutView(layoutWidth, contentView, R.id.title_right_btn,
                0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 34, layoutWidth));
        // A null rightText hides the button, while an empty string still shows it with an active
        // click listener.
        if (rightText != null) {
            rightBtn.setText(rightText);
            rightBtn.setOnClickListener(this);
            rightBtn.setVisibility(View.VISIBLE);
        }else {
            rightBtn.setVisibility(View.INVISIBLE);
        }

        TextView rightSecondBtn = (TextView) this.findViewById(R.id.title_right_second_btn);
        if (rightSecondText != null) {
            layoutView(layoutWidth, contentView, R.id.title_right_second_btn,
                    0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            rightSecondBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 34, layoutWidth));
            rightSecondBtn.setText(rightSecondText);
            rightSecondBtn.setOnClickListener(this);
            rightSecondBtn.setVisibility(View.VISIBLE);
        } else {
            rightSecondBtn.setVisibility(View.GONE);
        }

        ImageView rightImageBtn = (ImageView) this.findViewById(R.id.title_right_image_btn);
        if (showRightImage) {
            rightImageBtn.setOnClickListener(this);
            layoutView(layoutWidth, contentView, R.id.title_right_image_btn,
                    72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
            rightImageBtn.setVisibility(View.VISIBLE);
        } else {
            rightImageBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a message with one confirm button, which simply dismisses the dialog.
     */
    protected Dialog showRemindDialog(String message) {
        return showRemindDialogWithListener(message, null);
    }

    /**
     * The dialog cannot be cancelled, so only the confirm button closes it. A caller-supplied
     * listener replaces the default dismissal and receives only the clicked View, so it must
     * dismiss the returned Dialog itself.
     */
    protected Dialog showRemindDialogWithListener(String message, final OnClickListener onClickListener) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog builder = new Dialog(this, R. style.MyDialog);
        builder.setContentView(R.layout.dialog_remind);
        builder.setCancelable(false);
		Window window = builder.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);

        LinearLayout dialogContainer = (LinearLayout) builder.findViewById(R.id.dialog_main_container);
        layoutDialogView(layoutWidth, builder, R.id.dialog_main_container,
                0, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        // The minimum width of 440 design pixels keeps short messages from shrinking the dialog.
        dialogContainer.setMinimumWidth(getScaledSize(getResources(), 440, layoutWidth));

        TextView titleTextView = (TextView) builder.findViewById(R.id.dialog_message);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 32, layoutWidth));
        titleTextView.setText(message);
        layoutDialogView(layoutWidth, builder, R.id.dialog_message,
                0, 0, 0, 0, 0, 0, 40, 60, 40, 60);

        layoutDialogView(layoutWidth, builder, R.id.dialog_confirm_button,
                0, 75, 0, 0, 0, 0, 0, 0, 0, 0);
        TextView confirmButton = (TextView) builder.findViewById(R.id.dialog_confirm_button);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 28, layoutWidth));
        OnClickListener confirmListener = onClickListener == null ? new OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        } : onClickListener;
        confirmButton.setOnClickListener(confirmListener);
        builder.show();
        return builder;
    }

    /**
     * Uses the message as the exit dialog's body text, with the layout's default button labels.
     * With a null listener, the confirm button does nothing and only the other button closes the
     * dialog.
     */
    protected Dialog showSimpleDialog(String message, OnClickListener listener) {
        return showExitDialog(message, null, null, listener, null);
    }

    /**
     * The local confirmButton holds the dialog_cancel_button view and cancelButton holds
     * dialog_confirm_button. The view ids decide the wiring: cancelListener and cancelText go to
     * dialog_cancel_button, and listener and buttonText go to dialog_confirm_button. Null button
     * texts keep the layout's own labels.
     */
    protected Dialog showExitDialog(String title, String buttonText, String cancelText, OnClickListener listener, OnClickListener cancelListener) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog builder = new Dialog(this, R. style.MyDialog);
        builder.setContentView(R.layout.dialog_exit);
        builder.setCancelable(false);
		Window window = builder.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);

        LinearLayout dialogContainer = (LinearLayout) builder.findViewById(R.id.dialog_exit_container);
        // The container width and its minimum width are both 540 design pixels. The body text has
        // a minimum height of 300.
        layoutDialogView(layoutWidth, builder, R.id.dialog_exit_container,
                540, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        dialogContainer.setMinimumWidth(getScaledSize(getResources(), 540, layoutWidth));

        TextView titleTextView = (TextView) builder.findViewById(R.id.dialog_exit_title);
        titleTextView.setText(title);
        layoutDialogView(layoutWidth, builder, R.id.dialog_exit_title,
                0, 0, 0, 0, 0, 0, 40, 40, 40, 40);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 32, layoutWidth));
        titleTextView.setMinimumHeight(getScaledSize(getResources(), 300, layoutWidth));

        RelativeLayout btnsContainer = (RelativeLayout) builder.findViewById(R.id.dialog_button_container);
        // The cast assumes the button row's parent in dialog_exit is a LinearLayout. The row
        // height is set to 68 design pixels, scaled.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnsContainer.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(getResources(), 68, layoutWidth);
        btnsContainer.setLayoutParams(layoutParams);

        TextView confirmButton = (TextView) builder.findViewById(R.id.dialog_cancel_button);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 28, layoutWidth));
        OnClickListener cancelClickListener = cancelListener == null ? new OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        } : cancelListener;
        confirmButton.setOnClickListener(cancelClickListener);
        if (cancelText != null) {
            confirmButton.setText(cancelText);
        }

        TextView cancelButton = (TextView) builder.findViewById(R.id.dialog_confirm_button);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 28, layoutWidth));
        // The listener is used as given and not wrapped, so the caller must dismiss the dialog
        // inside it.
        cancelButton.setOnClickListener(listener);
        if (buttonText != null) {
            cancelButton.setText(buttonText);
        }

        builder.show();
        return builder;
    }

    /**
     * The title and message are hidden when empty, and the message uses a larger text size (30
     * instead of 28) when there is no title. Both DialogInterface listeners receive the dialog and
     * the EditText's id as the which value. A caller can use that id to find the EditText, read
     * its text and dismiss the dialog.
     */
    protected Dialog showInputDialog(String title, String message, String hint, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog builder = new Dialog(this, R. style.MyDialog);
        builder.setContentView(R.layout.dialog_new);
        builder.setCancelable(false);
		Window window = builder.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);

        LinearLayout dialogContainer = (LinearLayout) builder.findViewById(R.id.dialog_main_container);
        layoutDialogView(layoutWidth, builder, R.id.dialog_main_container,
                0, 0, 40, 40, 40, 40, 0, 0, 0, 0);
        dialogContainer.setMinimumWidth(getScaledSize(getResources(), 640, layoutWidth));

        TextView titleTextView = (TextView) builder.findViewById(R.id.dialog_title_textView);
        if (TextUtils.isEmpty(title)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 32, layoutWidth));
            titleTextView.setText(title);
            layoutDialogView(layoutWidth, builder, R.id.dialog_title_textView,
                    0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
        }

        TextView messageTextView = (TextView) builder.findViewById(R.id.dialog_message_textView);
        if (TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(title)) {
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 30, layoutWidth));
                layoutDialogView(layoutWidth, builder, R.id.dialog_message_textView,
                        0, 0, 10, 20, 10, 20, 0, 0, 0, 0);
            } else {
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 28, layoutWidth));
                layoutDialogView(layoutWidth, builder, R.id.dialog_message_textView,
                        0, 0, 10, 0, 10, 20, 0, 0, 0, 0);
            }
            messageTextView.setText(message);
        }

        final EditText nameEditText = (EditText) builder.findViewById(R.id.dialog_name_editText);
        nameEditText.setHint(hint);
        nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 28, layoutWidth));
        layoutDialogView(layoutWidth, builder, R.id.dialog_name_editText,
                0, 75, 20, 0, 20, 0, 10, 0, 10, 0);

        layoutDialogView(layoutWidth, builder, R.id.dialog_confirm_button_textView,
                0, 75, 20, 20, 20, 20, 0, 0, 0, 0);
        TextView confirmButton = (TextView) builder.findViewById(R.id.dialog_confirm_button_textView);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 28, layoutWidth));
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, confirm only closes the dialog. With a listener, clicks are
                // ignored while the input is empty, so the listener only ever sees non-empty
                // input.
                if (listener == null) {
                    builder.dismiss();
                } else {
                    if (!TextUtils.isEmpty(nameEditText.getText())) {
                        listener.onClick(builder, R.id.dialog_name_editText);
                    }
                }
            }
        });

        layoutDialogView(layoutWidth, builder, R.id.dialog_cancel_button_textView,
                0, 75, 20, 0, 20, 20, 0, 0, 0, 0);
        TextView cancelButton = (TextView) builder.findViewById(R.id.dialog_cancel_button_textView);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 28, layoutWidth));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel passes no check on the input and hands the same dialog and id to
                // cancelListener. With no cancelListener, it dismisses the dialog.
                if (cancelListener == null) {
                    builder.dismiss();
                } else {
                    cancelListener.onClick(builder, R.id.dialog_name_editText);
                }
            }
        });

        builder.show();
        return builder;
    }

    /**
     * Uses the focused view's window token. With nothing focused, nothing happens, and any
     * exception from the input service is swallowed.
     */
    protected void hideKeyboard() {
        try {
            View focusView = getCurrentFocus();
            if (focusView != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The same as the version below with the default cancel behaviour, which only dismisses the
     * dialog.
     */
    protected Dialog showSingleSelectDialog(String title, final ArrayList<String> selections, final OnItemClickListener listener) {
        return showSingleSelectDialogWithCancel(title, selections, listener, null);
    }

    /**
     * Item clicks go to listener, and the dialog is not dismissed for them, so the caller closes
     * it through the returned Dialog. The list is given a fixed width of 640 and a height that
     * fits the row count, capped at seven rows.
     */
    protected Dialog showSingleSelectDialogWithCancel(String title, final ArrayList<String> selections, final OnItemClickListener listener, final OnClickListener cancelListener) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog builder = new Dialog(this, R. style.MyDialog);
        builder.setContentView(R.layout.dialog_single_select);
        builder.setCancelable(false);
		Window window = builder.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);

        TextView titleTextView = (TextView) builder.findViewById(R.id.title_textView);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 36, layoutWidth));
        titleTextView.setText(title);
        layoutDialogView(layoutWidth, builder, R.id.title_textView,
                640, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        ListView selectListView = (ListView) builder.findViewById(R.id.select_listView);
        selectListView.setDividerHeight(ViewUtil.scaleToScreen(getResources(), 2, layoutWidth));
        selectListView.setAdapter(new SingleSelectAdapter(this, selections));

        // Rows are 80 and dividers 2 design pixels. For example, 3 items give 3*80 + 2*2 = 244.
        // With more than 7 items, the height stays at 7*80 + 6*2 = 572 and the list scrolls.
        int count = selections.size();
        if (count > 7) {
            int maxHeight = 7*ViewUtil.scaleToScreen(getResources(), 80, layoutWidth) +
                    6*ViewUtil.scaleToScreen(getResources(), 2, layoutWidth);

            ViewGroup.LayoutParams layoutParams = selectListView.getLayoutParams();
            layoutParams.width = ViewUtil.scaleToScreen(getResources(), 640, layoutWidth);
            layoutParams.height = maxHeight;
            selectListView.setLayoutParams(layoutParams);
        }
        else {
            int minHeight = count*ViewUtil.scaleToScreen(getResources(), 80, layoutWidth) +
                    (count - 1)*ViewUtil.scaleToScreen(getResources(), 2, layoutWidth);
            ViewGroup.LayoutParams layoutParams = selectListView.getLayoutParams();
            layoutParams.width = ViewUtil.scaleToScreen(getResources(), 640, layoutWidth);
            layoutParams.height = minHeight;
            selectListView.setLayoutParams(layoutParams);
        }

        // Without a listener, rows can be tapped but nothing happens.
        if (listener != null) {
            selectListView.setOnItemClickListener(listener);
        }

        TextView cancelTextView = (TextView) builder.findViewById(R.id.cancel_textView);
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 36, layoutWidth));
        OnClickListener cancelClickListener = cancelListener == null ? new OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        } : cancelListener;
        cancelTextView.setOnClickListener(cancelClickListener);
        layoutDialogView(layoutWidth, builder, R.id.cancel_textView,
                640, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        builder.show();
        return builder;
    }

    /**
     * Any earlier permissionDialog, including one cached by getPermissionDialog, is dropped and
     * replaced. The new dialog is returned without being shown. Unlike getPermissionDialog, cancel
     * and back here only close the dialog and do not finish the activity. Grants arrive in
     * onRequestPermissionsResult under the caller's requestCode.
     */
    @TargetApi(17)
    public Dialog showPermissionRequestDialog(String msg, final ArrayList<String> permissions,
											  final int requestCode) {
        if ( permissionDialog != null ) {
            try {
                // The finally block clears the field even when dismiss throws, so the new dialog
                // always takes its place.
                permissionDialog.dismiss();
            } catch (Exception ignored) {
            } finally {
                permissionDialog = null;
            }

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				// Only permissions that are still missing when confirm is pressed are requested.
				// Below API 23 the loop breaks at once and nothing is requested.
				List<String> requestList = new ArrayList<String>();
				for (String permission : permissions) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
							requestList.add(permission);
						}
					} else {
						break ;
					}
				}

				if (!requestList.isEmpty()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(requestList.toArray(new String[requestList.size()]),
								requestCode);
					}
				}
            }
        });
        builder.setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    arg0.dismiss();
                }
                // Every key is consumed, and back also dismisses the dialog.
                return true;
            }
        });
        permissionDialog = builder.create();
        return permissionDialog;
    }

    /**
     * Shows the image at url filling the activity's current height, at a width of 720 design
     * pixels scaled. The dialog can be cancelled, and tapping the image also closes it. The decor
     * view's height is 0 until the window has been laid out.
     */
    protected void showRemotePictureDialog(String url) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_remote_picture);
        dialog.setCancelable(true);
		Window window = dialog.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);
        int height = getWindow().getDecorView().getHeight();
        DsLog.logInfo(logTag, "height = " + height);

        final View parent = dialog.findViewById(R.id.dialog_main_container);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
        layoutParams.width = ViewUtil.scaleToScreen(getResources(), 720, layoutWidth);
        layoutParams.height = height;
        parent.setLayoutParams(layoutParams);

        SimpleDraweeView photoImageView = (SimpleDraweeView) dialog.findViewById(R.id.photo_imageView);
        layoutParams = (ViewGroup.MarginLayoutParams) photoImageView.getLayoutParams();
        layoutParams.width = ViewUtil.scaleToScreen(getResources(), 720, layoutWidth);
        layoutParams.height = height;
        photoImageView.setLayoutParams(layoutParams);

        // SimpleDraweeView loads the image from the parsed URI itself, so no loading is done here.
        photoImageView.setImageURI(Uri.parse(url));
        photoImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills a fixed-width 600 panel from menuData: an icon loaded from getDetailUrl, the name, the
     * description and an optional function text that calls clickListener when clicked. The dialog
     * cannot be cancelled, so only the close button, or whatever closeListener does, ends it.
     */
    protected Dialog showAppMenuDescriptionDialog(MenuData menuData, final OnClickListener clickListener, final OnClickListener closeListener) {
        final int layoutWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720: 1280;
        final Dialog builder = new Dialog(this, R. style.MyDialog);
        builder.setContentView(R.layout.dialog_app_menu_description);
        builder.setCancelable(false);
		Window window = builder.getWindow();
		LayoutParams windowParams = window.getAttributes();
		windowParams.gravity = Gravity.CENTER;
		window.setAttributes(windowParams);

        TextView titleTextView = (TextView) builder.findViewById(R.id.title_textView);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 36, layoutWidth));
        layoutDialogView(layoutWidth, builder, R.id.title_textView,
                600, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        layoutDialogView(layoutWidth, builder, R.id.content_container,
                600, 440, 0, 0, 0, 0, 0, 0, 0, 0);

        layoutDialogView(layoutWidth, builder, R.id.app_icon_container,
                220, 440, 0, 0, 0, 0, 0, 30, 0, 0);

        // the icon and text areas are laid out against a fixed 720 width
        ViewUtil.setDialogLayout(720, builder, R.id.item_icon_imageView, 140, 140,
                0, 0, 0, 14, 0, 0, 0, 0);

        // dialog is the same object as builder, only under a second name.
        final Dialog dialog = builder;
        SimpleDraweeView iconImageView = (SimpleDraweeView) dialog.findViewById(R.id.item_icon_imageView);
        iconImageView.setImageURI(Uri.parse(menuData.getDetailUrl()));

        TextView nameTextView = (TextView) builder.findViewById(R.id.item_title_textView);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 25, layoutWidth));
        nameTextView.setText(menuData.getName());

        TextView descriptionTextView = (TextView) builder.findViewById(R.id.description_textView);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 28, layoutWidth));
        descriptionTextView.setText(menuData.getDescription());

        TextView functionTextView = (TextView) builder.findViewById(R.id.detail_textView);
        functionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 28, layoutWidth));
        functionTextView.setOnClickListener(clickListener);

        int visibleID;
        int height;
        int descriptionMarginBottom;
        int functionMarginTop;

        // With no function text, the description alone gets the full 440 content height. With one,
        // the description gets 360 and the function text gets 60 plus 10 on each side, which adds
        // up to 360 + 10 + 60 + 10 = 440, the content container's height.
        if (TextUtils.isEmpty(menuData.getFunction())) {
            functionTextView.setVisibility(View.GONE);

            visibleID = R.id.description_textView;
            height = 440;
            descriptionMarginBottom = 15;
            functionMarginTop = 0;
        } else {
            visibleID = R.id.detail_textView;
            height = 60;
            descriptionMarginBottom = 15;
            functionMarginTop = 10;

            // The description's layout is set here only when the function text is shown. In the
            // other branch, visibleID points at the description, and the call below lays it out
            // instead.
            ViewUtil.setDialogLayout(720, builder, R.id.description_textView,
                    0, 360, 0, 0, 0, 0, descriptionMarginBottom, descriptionMarginBottom, descriptionMarginBottom, descriptionMarginBottom);
        }

        // Lays out whichever view visibleID names, against the fixed 720 reference, using the
        // height and spacing values chosen in the branch above.
        ViewUtil.setDialogLayout(720, builder, visibleID,
                0, height, functionMarginTop, functionMarginTop, functionMarginTop, functionMarginTop, descriptionMarginBottom, descriptionMarginBottom, descriptionMarginBottom, descriptionMarginBottom);

        TextView closeTextView = (TextView) builder.findViewById(R.id.close_textView);
        closeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledSize(getResources(), 36, layoutWidth));
        // A null closeListener falls back to dismissing the dialog. A supplied one replaces that
        // and must close the dialog itself.
        OnClickListener closeClickListener = closeListener == null ? new OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();
            }
        } : closeListener;
        closeTextView.setOnClickListener(closeClickListener);
        layoutDialogView(layoutWidth, builder, R.id.close_textView,
                600, 88, 0, 0, 0, 0, 0, 0, 0, 0);

        builder.show();
        return builder;
    }
}
