/*
 * Base class for the app's fragments. It gives them a shared title bar, layout helpers that scale
 * design sizes, dialogs shown through the hosting CommonActivity, and the permission flows for the
 * camera, the album and a generic request. A CommonFragmentHandler created in onCreateView feeds
 * messages into dispatchMessage, which turns them into onResponse calls that each subclass
 * implements. Camera and album launches check runtime permissions first. When some are missing
 * they request them with code 601 or 600, and onRequestPermissionsResult routes the answer back to
 * relaunch the action or to open the app settings screen. The subclass must set rootView before
 * any title-bar or findViewById call, and the fragment must be attached to a CommonActivity for
 * the dialog helpers that do not check for null.
 */
package com.belvivo.dataschool.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.ImageFragment;
import com.belvivo.dataschool.WebViewFragment;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有Fragment的基类，子类必须实现以下方法：
 * 1、onInitViews()
 * 2、onResponse()
 */
@SuppressWarnings("unused")
public abstract class CommonFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag for every DsLog call here; openImageGallery also uses it as the name of its
     * back-stack entry.
     */
    private static final String logTag = CommonFragment.class.getSimpleName();

    /**
     * Subclasses must assign this; setTitleBar and findViewById dereference it without a null
     * check.
     */
    protected View rootView = null;
    /**
     * Created anew in each onCreateView and set back to null in onDestroy after its pending
     * messages are removed, so it is null before the view is created and after destruction.
     */
    protected CommonFragmentHandler handler = null;

    /**
     * Only setRequestInFlight and isRequestInFlight touch this flag; nothing else in this class
     * sets or clears it.
     */
    private boolean requestInFlight = false;    // 是否正在请求中

    /**
     * Reset to 0 in every onCreateView; any other value is assigned and read by subclasses.
     */
    protected int state = 0;

    /**
     * Last dialog built by showPermissionDialog, kept so the next call can dismiss it before it
     * builds a replacement.
     */
    private Dialog dialog;

    /**
     * Limit from the most recent openAlbum call, saved so the album can be reopened with the same
     * limit once the permission is granted.
     */
    private int photoLimit = 6; // 相册能够选择的最大图片数

    /**
     * Activity request code from the most recent openAlbum call; the permission request itself
     * always uses 600, and this value carries the caller's own code across that round trip.
     */
    private int photoRequestCode = 600;

    public abstract void onInitViews();

    /**
     * Opens the rear camera; launchCamera handles the permission path.
     */
    public void openCamera() {
        launchCamera(false);
    }

    /**
     * Called for every message the handler delivers; response is null when msg.what is 90000 or
     * above.
     */
    public abstract void onResponse(Message msg, HttpResponse response);

    /**
     * Does nothing by default; subclasses that take voice input override it.
     */
    public void onVoiceInput(VoiceRecord vr, String result) {
    }

    /**
     * 适合720X1280设计尺寸布局
     *
     * @param designWidth : 1280 or 720
     */
    public static void layoutText(int designWidth, View rootView, int viewId, int fontSize, String text) {
        // Static, so it can lay out text in any view tree without a fragment instance; all the
        // work is done by ViewUtil.
        ViewUtil.setTextViewText(designWidth, rootView, viewId, fontSize, text);
    }

    /**
     * 适合720X1280设计尺寸布局
     *
     * @param designWidth : 1280 or 720
     */
    public void layoutDialog(int designWidth, Dialog dialog, int viewId,
                             int width, int height,
                             int marginLeft, int marginTop,
                             int marginRight, int marginBottom,
                             int paddingLeft, int paddingTop,
                             int paddingRight, int paddingBottom) {

        ViewUtil.setDialogLayout(designWidth, dialog, viewId, width, height,
                marginLeft, marginTop, marginRight, marginBottom,
                paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * 适合720X1280设计尺寸布局
     *
     * @param designWidth : 1280 or 720
     */
    public void layoutView(int designWidth, View rootView, int viewId, int width, int height,
                           int marginLeft, int marginTop,
                           int marginRight, int marginBottom,
                           int paddingLeft, int paddingTop,
                           int paddingRight, int paddingBottom) {

        ViewUtil.setViewLayout(designWidth, rootView, viewId, width, height, marginLeft, marginTop,
                marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Converts a size given for the design width into a value for this screen; setTitleBar passes
     * the result to setTextSize as pixels.
     */
    public int scaleToScreen(Resources res, int size, int designWidth) {
        return ViewUtil.scaleToScreen(res, size, designWidth);
    }

    // 分发Handler消息，what小于90000时解析响应内容，否则响应为null
    public void dispatchMessage(Message msg) {
        int event = msg.what;

        // Codes below 90000 carry a server reply in the message Bundle under "response". Codes
        // from 90000 up are local events, such as the 90012 sent after a generic permission grant,
        // and they get a null response.
        if (event < 90000) {
            String resp = msg.getData().getString("response");

            // Bundle.getString returns null for a missing key, so an HttpResponse is still built
            // and passed on even when no reply text was attached.
            HttpResponse response = new HttpResponse(resp);

            onResponse(msg, response);
        } else {
            onResponse(msg, null);
        }
    }

    /**
     * @param showBack        : 是否显示返回按钮
     * @param title           : 中间标题内容
     * @param showRightBtn    : 是否显示最右边按钮
     * @param showRightSecBtn : 是否显示最右边的第二个按钮
     */
    public void setTitleBar(Boolean showBack, String title,
                            Boolean showRightBtn,         // 设置image作为按钮
                            Boolean showRightSecBtn) {    // 设置image作为按钮

        // Image-button variant: both right text buttons stay hidden.
        setTitleBar(showBack, title, null, null, showRightBtn, showRightSecBtn);
    }

    public void setTitleBar(Boolean showBack, String title, String secTitle) {
        // secTitle fills the first right text button; the second text button and both image
        // buttons are hidden.
        setTitleBar(showBack, title, secTitle, null, false, false);
    }

    public void setTitleBar(Boolean showBack, String title, String rightText, String secRightText) {
        setTitleBar(showBack, title, rightText, secRightText, false, false);
    }

    public void setTitleBar(Boolean showBack, String title, String rightText, String secRightText,
                            Boolean showRightImage) {
        setTitleBar(showBack, title, rightText, secRightText, showRightImage, false);
    }

    /**
     * @param showBack        : 是否显示返回按钮
     * @param title           : 中间标题内容
     * @param rightText       : 左边按钮标题
     * @param secRightText    : 右边按钮标题
     * @param showRightImage  : 是否显示左边image按钮
     * @param showRightSecImg : 是否显示右边image按钮
     */
    public void setTitleBar(Boolean showBack, String title,
                            String rightText,
                            String secRightText,
                            Boolean showRightImage,
                            Boolean showRightSecImg) {

        // The design width follows the orientation, 720 in portrait and 1280 otherwise, so every
        // size below is scaled against the matching design.
        int width = 720;
        Configuration config = rootView.getResources().getConfiguration();
        if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        // The bar is 90 design pixels tall; in landscape that value is scaled against 1280 instead
        // of 720.
        layoutView(width, rootView, R.id.title_bar_container, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);

        // 返回按钮
        ImageView imageView = (ImageView) findViewById(R.id.title_back_btn);
        // A 72 by 72 hit area with 9 padding on each side leaves a 54-pixel icon area in design
        // units.
        layoutView(width, rootView, R.id.title_back_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);

        // The Boolean parameters are unboxed here and below, so passing null throws
        // NullPointerException.
        if (showBack) {
            imageView.setOnClickListener(this);
            imageView.setVisibility(View.VISIBLE);
        } else
            imageView.setVisibility(View.INVISIBLE);

        // 标题label
        TextView textView = (TextView) findViewById(R.id.title_label);

        int fontSize;
        // For example, a 12-character title gets 34 design pixels and a 6-character one gets 38; a
        // null title also gets 38 and shows an empty label.
        if (title != null && title.length() > 9) // 标题超过9个字符时，缩小标题字体
            fontSize = scaleToScreen(this.getResources(), 34, width);
        else
            fontSize = scaleToScreen(this.getResources(), 38, width);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        textView.setText(title);
        // The 180 design-pixel side margins keep the centred label clear of the back button and
        // the right-hand buttons.
        layoutView(width, rootView, R.id.title_label, 0, 0, 180, 0, 180, 0, 0, 0, 0, 0);

        // 左边按钮
        textView = (TextView) findViewById(R.id.title_right_btn);
        // This first text button is always laid out and sized, even when hidden. INVISIBLE keeps
        // its space in the bar, while the other right-hand buttons use GONE and give up their
        // space.
        layoutView(width, rootView, R.id.title_right_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);

        int mid_size = scaleToScreen(this.getResources(), 34, width);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mid_size);

        if (rightText != null) {
            textView.setText(rightText);
            textView.setOnClickListener(this);
            textView.setVisibility(View.VISIBLE);
        } else
            textView.setVisibility(View.INVISIBLE);

        // 右边按钮
        textView = (TextView) findViewById(R.id.title_right_second_btn);
        // The second text button is laid out only when it is shown.
        if (secRightText != null) {
            layoutView(width, rootView, R.id.title_right_second_btn, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(this.getResources(), 34, width));
            textView.setText(secRightText);
            textView.setOnClickListener(this);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // 右边按钮图片
        imageView = (ImageView) findViewById(R.id.title_right_image_btn);

        // The first image button is sized like the back button and takes no space when hidden.
        if (showRightImage) {
            layoutView(width, rootView, R.id.title_right_image_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
            imageView.setOnClickListener(this);
            imageView.setVisibility(View.VISIBLE);
        } else
            imageView.setVisibility(View.GONE);

        // 右边第二个按钮图片
        imageView = (ImageView) findViewById(R.id.title_right_second_image_btn);
        if (showRightSecImg) {
            layoutView(width, rootView, R.id.title_right_second_image_btn, 72, 72, 0, 0, 0, 0, 9, 9, 9, 9);
            imageView.setOnClickListener(this);
            imageView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // When the first image button is hidden, the second one takes the right edge itself.
            // Otherwise the rule is removed so that the button's other layout rules place it.
            if (!showRightImage)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            else
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // Setting the params again applies the changed rule.
            imageView.setLayoutParams(lp);
        } else
            imageView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A fresh handler each time the view is created, because onDestroy clears the previous
        // one.
        handler = new CommonFragmentHandler(this);
        state = 0;

        // The view returned is whatever the superclass gives; subclasses are responsible for
        // assigning rootView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public <T extends View> T findViewById(int id) {
        // The generic return type lets callers assign any View subtype without a cast. The cast is
        // unchecked, so a wrong type fails at the caller's assignment with ClassCastException.
        return rootView.findViewById(id);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Pending messages are dropped before the handler is released, so none reach
            // dispatchMessage after destruction. A null token removes every callback and message.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Dismisses the activity's loading indicator when the fragment goes away.
        clearActivityState();

        hideSoftKeyboard();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here. Clicks on the other title-bar buttons, which
        // setTitleBar also routes to this fragment, do nothing unless a subclass overrides this
        // method.
        int id = v.getId();
        if (id == R.id.title_back_btn) {
            // The keyboard is hidden before going back so it does not stay open over the previous
            // screen.
            hideSoftKeyboard();
            getActivity().onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    public void openWebPage(String url, String title) {
        // A plain page gets an empty notice type and notice id.
        openWebPage(url, title, "", "");
    }

    public void openWebPage(String url, String title, String type, String notice_id) {
        WebViewFragment webFragment = new WebViewFragment();

        Bundle args = new Bundle();

        args.putString("url", url);
        args.putString("title", title);
        args.putString("notice_type", type);
        args.putString("notice_id", notice_id);

        webFragment.setArguments(args);

        FragmentManager fragMgr = getFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();

        // Replaces whatever occupies content_main. The URL names the back-stack entry, so the back
        // key brings this fragment's screen back.
        ft.replace(R.id.content_main, webFragment, WebViewFragment.class.getSimpleName());
        ft.addToBackStack(url);
        ft.commit();
    }

    protected void setActivityFlag(boolean flag) {
        // The null check lets this run after the fragment is detached; the cast assumes the host
        // is a CommonActivity.
        CommonActivity activity = (CommonActivity) getActivity();

        if (activity != null) {
            activity.showLoading(flag);
        }
    }

    /**
     * Same effect as setActivityFlag(true).
     */
    protected void enableActivityFlag() {
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity != null) {
            activity.showLoading(true);
        }
    }

    protected void clearActivityState() {
        // Safe to call when detached; onDestroy relies on this.
        CommonActivity activity = (CommonActivity) getActivity();

        if (activity != null)
            activity.dismissLoading();
    }

    public void setRequestInFlight(boolean stat) {
        this.requestInFlight = stat;
    }

    public boolean isRequestInFlight() {
        return requestInFlight;
    }

    public Dialog showDialog(String content) {
        // Unlike the loading helpers, this and the other showDialog variants do not check for
        // null. Calling them while detached throws, and the host must be a CommonActivity.
        CommonActivity activity = (CommonActivity) getActivity();

        return activity.showRemindDialog(content);
    }

    protected Dialog showDialog(String content, OnClickListener listener) {
        CommonActivity activity = (CommonActivity) getActivity();

        return activity.showSimpleDialog(content, listener);
    }

    protected Dialog showRemindDialog(String content, OnClickListener listener) {
        return ((CommonActivity) getActivity()).showRemindDialogWithListener(content, listener);
    }

    protected Dialog showDialog(String title, String content, String btnText,
                                DialogInterface.OnClickListener confirmListener,
                                DialogInterface.OnClickListener cancelListener) {
        CommonActivity activity = (CommonActivity) getActivity();

        return activity.showInputDialog(title, content, btnText, confirmListener, cancelListener);
    }

    protected Dialog showDialog(String content,
                                OnClickListener confirmListener,
                                OnClickListener cancelListener) {

        CommonActivity activity = (CommonActivity) getActivity();

        // The title and button texts are passed as null.
        return activity.showExitDialog(content, null, null, confirmListener, cancelListener);
    }

    protected Dialog showDialog(MenuData menuData,
                                OnClickListener confirmListener,
                                OnClickListener cancelListener) {

        CommonActivity activity = (CommonActivity) getActivity();

        return activity.showAppMenuDescriptionDialog(menuData, confirmListener, cancelListener);
    }

    // 遍历所有参数传入的权限，若都已获取则返回true，否则返回false
    protected boolean isAllGranted(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty arrays give true. The loop stops at the first denied entry, and grantResults must
        // be at least as long as permissions.
        boolean isAllGranted = true;

        for (int i = 0; i < permissions.length; i++) {
            DsLog.logInfo(logTag,
                    "onRequestPermissionsResult, " + permissions[i] + ", grantResult = " + grantResults[i]);

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                break;
            }
        }

        return isAllGranted;
    }

    // 当用户拒绝权限并点了'不再提醒'时，跳转应用设置界面
    protected void openAppSettingsIfDenied(String[] permission) {
        for (String p: permission) {
            // Before Android M permissions are granted at install time, so the loop does nothing
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // After a denial, false here means the system will no longer prompt, so only the
                // settings screen can grant the permission.
                if (!shouldShowRequestPermissionRationale(p)) {
                    Intent intent=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(intent);

                    // Returns after the first such permission so that only one settings screen
                    // opens.
                    return;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Dialog showPermissionDialog(String content, ArrayList<String> list, int code) {
        return showPermissionDialog(content, list, code, null);
    }

    /**
     * 显示提示用户授权的dialog，用户同意后系统弹出授权请求对话框
     *
     * @param content  提示文案
     * @param list     待授权的权限列表
     * @param code     请求码
     * @param listener 用户点击取消后的回调，可为null
     * @return dialog
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Dialog showPermissionDialog(String content, ArrayList<String> list, int code, final OnClickListener listener) {
        // Dismissing can throw if the old dialog's window is gone. Any failure is ignored, and the
        // finally block clears the reference either way.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            } finally {
                dialog = null;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(content);
        builder.setTitle(R.string.app_name);
        // Not cancelable, and the key listener below consumes every key, so only the two buttons
        // or the back key close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                List<String> permissionList = new ArrayList<>();
                // Permissions are checked again at click time, and only the ones still missing are
                // requested with the caller's code, which lets onRequestPermissionsResult route
                // the answer. If all are already granted, nothing is requested.
                for (String p : list) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(p);
                        }
                    }
                }

                if (!permissionList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissionList.toArray(new String[permissionList.size()]), code);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (listener != null) {
                    // The listener receives a null View because no view was clicked.
                    listener.onClick(null);
                }
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key dismisses the dialog without calling the cancel listener.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                // Returning true for every key stops the dialog's default key handling.
                return true;
            }
        });

        // The dialog is created but not shown, so the caller must call show() on the returned
        // value.
        dialog = builder.create();
        return dialog;
    }

    // 显示图片列表
    public void openImageGallery(ArrayList<String> imageList, ArrayList<Image> netImages, int index) {
        Fragment imageFragment = new ImageFragment();
        Bundle args = new Bundle();

        // The lists are stored under the simple class names "String" and "Image", and either one
        // may be absent.
        if (imageList != null)
            args.putStringArrayList(String.class.getSimpleName(), imageList);

        if (netImages != null) {
            args.putParcelableArrayList(Image.class.getSimpleName(), netImages);
        }

        // Position to start from in the image list.
        args.putInt("index", index);

        imageFragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_main, imageFragment, ImageFragment.class.getSimpleName());
        // The entry is named with the log tag, so back returns to the calling fragment.
        ft.addToBackStack(logTag);
        ft.commit();
    }

    //  显示大图
    @SuppressWarnings("deprecation")
    public void showImageDialog(String fileName) {
        final Dialog photoDialog = new Dialog(getActivity(), R.style.MyDialog);
        photoDialog.setContentView(R.layout.dialog_picture);
        photoDialog.setCancelable(true);
        Window window = photoDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        View view = getActivity().findViewById(R.id.content_main);
        // Gives -1 when content_main is missing; as a layout size, -1 equals MATCH_PARENT.
        int height = view == null? -1 : view.getMeasuredHeight();
        DsLog.logInfo(logTag, "showImageDialog, height = " + height);

        Resources res = getResources();
        View root = photoDialog.findViewById(R.id.dialog_main_container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        // 720 design pixels at a 720 design width, which means the full design width scaled to
        // this screen.
        params.width = scaleToScreen(res, 720, 720);
        params.height = height ;

        SimpleDraweeView netImageView = (SimpleDraweeView) photoDialog.findViewById(R.id.photo_imageView);
        if(fileName.startsWith("/"))
            fileName = "file://" + fileName;

        DsLog.logInfo(logTag, "fileName = " + fileName) ;
        netImageView.setImageURI(Uri.parse(fileName));

        netImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image closes the dialog, in addition to the back key allowed by
                // setCancelable(true).
                photoDialog.dismiss();
            }
        });

        photoDialog.show();
    }

    // 显示大图
    protected void showRemoteImageDialog(String remoteFileName) {
        final Dialog photoDialog = new Dialog(getActivity(), R.style.MyDialog);
        photoDialog.setContentView(R.layout.dialog_remote_picture);
        photoDialog.setCancelable(true);
        Window window = photoDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);

        // 从content_main中拿到实际显示区域的高度，并把该数值设置给对话框相应的容器
        int height = getActivity().findViewById(R.id.content_main).getHeight();
        DsLog.logInfo(logTag, "height = " + height);
        View root = photoDialog.findViewById(R.id.dialog_main_container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        params.width = ViewUtil.scaleToScreen(getResources(), 720, 720);
        params.height = height;
        // The container takes the full scaled width and the content area's height.
        root.setLayoutParams(params);

        // 将SimpleDraweeView的大小设置为实际显示区域大小
        SimpleDraweeView netImageView = (SimpleDraweeView) photoDialog.findViewById(R.id.photo_imageView);
        ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) netImageView.getLayoutParams();
        params1.width = ViewUtil.scaleToScreen(getResources(), 720, 720);
        params1.height = height;
        // The image view gets the same size, so the picture fills the visible content area.
        netImageView.setLayoutParams(params1);

        netImageView.setImageURI(Uri.parse(remoteFileName));

        netImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
            }
        });

        photoDialog.show();
    }

    /**
     * 遍历待获取权限列表，若都已获取则不需请求，返回true，否则返回false
     *
     * @param permissionList 待获取权限列表
     * @return 全部权限是否都已获取
     */
    public boolean checkPermissions(ArrayList<String> permissionList) {
        // An empty list returns true. Below Android M the first element returns true at once,
        // because permissions were granted at install.
        for (String p : permissionList) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else {
                return true;
            }
        }

        return true;
    }

    // 启动相机
    public void launchCamera(boolean useFrontCamera) {
        // 请求运行时权限
        ArrayList<String> permissionList = new ArrayList<>();
        // Capture needs the camera and, for the output file, storage access. All three must be
        // granted before the intent is sent.
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (checkPermissions(permissionList)) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (useFrontCamera) {
                int current = Build.VERSION.SDK_INT;
                // These extras are not part of the documented MediaStore API, so the camera app
                // may ignore them.
                captureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (current >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    captureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                    captureIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                }
            }
            Uri uri;

            // If no temp file is available, nothing is launched and nothing is requested.
            File photoFile = AppHelper.getTempPhotoFile();
            if (photoFile != null) {
                if (photoFile.exists()) {
                    // Any earlier photo is deleted so that an old file is not mistaken for the new
                    // capture.
                    photoFile.delete();
                }
                // 安卓7.0及以上通过FileProvider共享文件
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Lets the camera app read the content URI. The authority must match a
                    // FileProvider declared as the package name plus ".fileprovider".
                    captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", photoFile);
                } else {
                    uri = Uri.fromFile(photoFile);
                }

                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The capture result comes back to onActivityResult with request code 601, and the
                // photo is in the temp file rather than in the result intent.
                startActivityForResult(captureIntent, 601);
            }
        } else {
            ArrayList<String> list = new ArrayList<>();

            for (String p : permissionList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        list.add(p);
                    }
                }
            }

            if (!list.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request always uses 601, so a grant relaunches the camera through
                // onCameraPermissionResult without the front-camera flag.
                requestPermissions(list.toArray(new String[list.size()]), 601);
            }
        }
    }

    // 相机权限请求结果回调
    private void onCameraPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);

        DsLog.logInfo(logTag, "handleCameraPermissionResult, requestCode = " + requestCode + ", isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            // Code 602 relaunches with the front camera, and any other code reaching here (601)
            // uses the rear one.
            boolean frontCamera = requestCode == 602;
            launchCamera(frontCamera);
        } else {
            // Opens the app settings only if a denied permission can no longer be requested by the
            // system.
            openAppSettingsIfDenied(permissions);
        }
    }

    // 打开相册的权限请求结果回调
    private void onSelectPhotoPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);

        DsLog.logInfo(logTag, "handleSelectPhotoPermissionResult, requestCode = " + requestCode + ", isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            // The album is reopened with the request code the caller last passed to openAlbum.
            openAlbum(photoLimit, photoRequestCode);
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    // 隐藏键盘
    protected void hideSoftKeyboard() {
        DsLog.logInfo(logTag, "hideSoftKeyboard");

        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            DsLog.logError(logTag, "hideSoftKeyboard, " + e.toString());
        }
    }

    // 打开多图选择
    public void openAlbum(int limit, int requestCode) {
        // Saved before the permission check so that onSelectPhotoPermissionResult can reopen the
        // album with the same values.
        photoLimit = limit;
        photoRequestCode = requestCode;

        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (checkPermissions(permissionList)) {
            Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
            // The limit goes under the "limit" extra, and the picked images return to
            // onActivityResult with requestCode.
            intent.putExtra("limit", limit);
            startActivityForResult(intent, requestCode);
        } else {
            ArrayList<String> list = new ArrayList<>();

            for (String p : permissionList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        list.add(p);
                    }
                }
            }

            if (!list.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request uses 600 whatever requestCode is, so the answer always reaches
                // onSelectPhotoPermissionResult, which reads the saved code back.
                requestPermissions(list.toArray(new String[list.size()]), 600);
            }
        }
    }

    public void openAlbum(int limit) {
        // 600 serves both as the default activity request code and as the album permission code.
        openAlbum(limit, 600);
    }

    public Dialog showListDialog(String title, ArrayList<String> list, AdapterView.OnItemClickListener listener) {
        CommonActivity activity = (CommonActivity) getActivity();

        // Returns null when detached, so callers must handle a null dialog.
        if(activity != null) {
            return activity.showSingleSelectDialog(title, list, listener);
        }

        return null;
    }

    protected Dialog showListDialog(String title,
                                    ArrayList<String> list,
                                    AdapterView.OnItemClickListener listener,
                                    View.OnClickListener cancelListener) {

        CommonActivity activity = (CommonActivity) getActivity();

        if(activity != null) {
            return activity.showSingleSelectDialogWithCancel(title, list, listener, cancelListener);
        }

        return null;
    }

    // 权限请求结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DsLog.logInfo(logTag, "onRequestPermissionsResult, requestCode = " + requestCode);
        switch (requestCode) {
            case 0:
                // Code 0 is a generic request whose grant is reported as a message. Results are
                // keyed by permission name, so a duplicate permission keeps its last result.
                Map<String, Integer> perms = new HashMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    DsLog.logInfo(logTag,
                            "onRequestPermissionsResult, " + permissions[i] + ", grantResult = " + grantResults[i]);
                }
                boolean isAllGranted = true;
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    if (entry.getValue() == PackageManager.PERMISSION_DENIED) {
                        DsLog.logInfo(logTag, entry.toString());
                        isAllGranted = false;
                        break;
                    }
                }

                DsLog.logInfo(logTag, "isAllGranted = " + isAllGranted);
                if (isAllGranted) {
                    // 90012 is at least 90000, so dispatchMessage passes it to onResponse with a
                    // null response. The message is delivered later on the handler's looper, not
                    // during this call.
                    handler.sendEmptyMessage(90012);
                } else {
                    // 获取权限失败
                    for (String p : permissions) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!shouldShowRequestPermissionRationale(p)) {
                                //用户选择了“不在提示”
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Only the first permission that can no longer be requested opens
                                // the settings, and the method returns at once.
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);

                                return;
                            }
                        }
                    }
                }
                break;
            case 600: // 打开相册
                // Album requests always arrive with 600, whatever activity request code the caller
                // chose.
                onSelectPhotoPermissionResult(requestCode, permissions, grantResults);
                break;
            case 601:
            case 602:
                // Both camera codes share one handler, which uses the code to pick the lens.
                onCameraPermissionResult(requestCode, permissions, grantResults);
                break;
            default:
                // Any other code goes to the default Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
