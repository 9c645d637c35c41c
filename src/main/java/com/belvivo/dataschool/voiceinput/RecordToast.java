/*
 * Shows a centred popup during voice recording, holding an icon, a title and an elapsed-time
 * label. show builds the popup and keeps references to its views. The setters update those views
 * and do nothing while a reference is null, that is before show or after the view is dropped by
 * dismiss. dismiss closes the popup and drops the popup, icon and title references.
 */
package com.belvivo.dataschool.voiceinput;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.util.AudioRecorder;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.cdjitou.R;

public class RecordToast implements AudioRecorder.RecordInfoListener {

    private ImageView icon;
    private TextView titleView;
    private TextView timerView;
    /**
     * Non-null only between show and dismiss; dismiss checks it, so a second dismiss call does
     * nothing.
     */
    private PopupWindow popupWindow;
    public void dismiss() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        this.popupWindow = null;
        this.icon = null;
        this.titleView = null;
    }


    /**
     * Ignores the elapsed time and only makes the icon visible, and only while the icon reference
     * is held.
     */
    @Override
    public void onRecordInfo(int elapsedTime) {
        if (this.icon != null) {
            this.icon.setVisibility(View.VISIBLE);
        }
    }

    public void show(View root, Context ctx) {
        View mView = LayoutInflater.from(ctx).inflate(R.layout.voice_input_rec_toast,null);
        RelativeLayout mTopLayout=(RelativeLayout) mView.findViewById(R.id.voice_input_rec_container);
        // The container and the popup get the same scaleToScreen(280, 720) width and height, so
        // the layout fills the window exactly.
        mTopLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewUtil.scaleToScreen(ctx.getResources(), 280, 720), ViewUtil.scaleToScreen(ctx.getResources(), 280, 720)));
        this.icon = (ImageView)mView.findViewById(R.id.voice_input_rec_icon);
        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)this.icon.getLayoutParams();
        layoutParams.width=ViewUtil.scaleToScreen(ctx.getResources(), 96, 720);
        layoutParams.height=ViewUtil.scaleToScreen(ctx.getResources(), 96, 720);
        icon.setLayoutParams(layoutParams);
        this.titleView = (TextView)mView.findViewById(R.id.voice_input_title_textView);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(ctx.getResources(), 30, 720));
        this.timerView = (TextView)mView.findViewById(R.id.timer_textView);
        this.timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(ctx.getResources(), 30, 720));
        this.popupWindow = new PopupWindow(mView,ViewUtil.scaleToScreen(ctx.getResources(), 280, 720) ,ViewUtil.scaleToScreen(ctx.getResources(), 280, 720),true);
        // The popup is not focusable or touchable, so touches pass through to the views beneath it
        // and the finger held on the speak button keeps sending move and up events to that button.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // The popup is centred over root wherever the button sits.
        popupWindow.showAtLocation(root, Gravity.CENTER,0,0);
    }

    public void setTimerText(String text) {
        if (this.timerView != null) {
            this.timerView.setText(text);
        }
    }

    public void setIconResource(int rid) {
        if (this.icon != null) {
            this.icon.setImageResource(rid);
        }
    }

    public void setTitleText(String text) {
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }
}
