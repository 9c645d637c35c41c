/*
 * Records voice clips from one button in one of two styles: hold the button down (touch mode) or
 * tap to start and tap again to stop (click mode). Starting creates a VoiceRecord, starts
 * AudioRecorder on a timestamped .amr name, shows a RecordToast and posts a tick. ViewHandler
 * passes each tick to handleTimerMessage, which updates the labels and reposts until 600 seconds,
 * then stops the recording itself. A finished record with duration of at least 1 goes to the
 * fragment's onVoiceInput; a shorter one gets a toast instead.
 */
package com.belvivo.dataschool.voiceinput;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belvivo.dataschool.util.AudioRecorder;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class VoiceInputView extends RelativeLayout implements View.OnTouchListener {

    private Button speakButton;
    private AudioRecorder recorder;
    private CommonFragment fragment;
    /**
     * Set when a recording starts and cleared on stop, timeout and cancel; the start paths test it
     * so a recording is not started twice.
     */
    private VoiceRecord currentRecord;
    private RecordToast recordToast;
    private static final String TAG = VoiceInputView.class.getSimpleName();
    private ViewHandler handler = null;
    /**
     * Wall-clock time in ms when recording started. Ticks never advance it, so each tick measures
     * the total time since the start. Zero means no recording is being timed.
     */
    private long lastTickTime = 0;
    /**
     * False by default, which uses the touch listener attached in the constructor.
     */
    private boolean clickMode = false; //控制按住说话还是点一下开始
    /**
     * The what value of the tick messages; removeMessages with this value cancels the pending
     * tick.
     */
    public static final int HANDLER_INPUT_TIMER_TICK = 91000;

    public VoiceInputView(Context context) {
        this(context, null);
    }

    /**
     * Inflates voice_input_view into this layout and starts in touch mode by registering this view
     * as the button's touch listener. The handler is created here, so it binds to the looper of
     * the thread that builds the view.
     */
    public VoiceInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.handler = new ViewHandler(this);
        LayoutInflater.from(context).inflate(R.layout.voice_input_view,this,true);
        this.speakButton = (Button)this.findViewById(R.id.mutil_inpit_btn_speak);
        speakButton.setOnTouchListener(this);
        speakButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(this.getResources(), 32, 720));
        this.recorder = new AudioRecorder();
        this.recordToast = new RecordToast();
    }



    /**
     * Drops a running recording without calling onVoiceInput. It stops the tick and the recorder,
     * clears currentRecord, resets the button to press_to_talk and dismisses the toast. Failures
     * are logged, not rethrown.
     */
    public void cancel() {

        try {
            this.handler.removeMessages(VoiceInputView.HANDLER_INPUT_TIMER_TICK);
        } catch (Exception ex) {
        } finally {
            // In finally so that lastTickTime is reset even if removing the messages throws.
            this.lastTickTime = 0;
        }

        try {
            this.recorder.stopRecording();//停止录音
            this.currentRecord = null;
            this.speakButton.setText(R.string.press_to_talk);
            this.recordToast.dismiss();
        } catch (Exception ex) {
            DsLog.logError(TAG, "cancel(), " + ex.toString());
        }
    }

    /**
     * Runs once per tick on the handler's thread and either updates the labels and reposts itself
     * or ends the recording at the cap.
     */
    public void handleTimerMessage(Message msg) {
            if (msg.what == VoiceInputView.HANDLER_INPUT_TIMER_TICK) {//时间到
                try {
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Whole seconds since the start, truncated: 599.3 s gives 599.
                    int elapsedTime = (int) ((now - this.lastTickTime) / 1000);
                    // 600 seconds is the cap. Reaching it finishes and delivers the recording just
                    // as a user stop does, then resets the button to start_audio_record.
                    if (elapsedTime >= 600) {//大于10分钟时
                        if (this.currentRecord != null) {//正在录音时
                            String recordFilePath = this.recorder.stopRecording();//停止录音
                            this.currentRecord.finish(recordFilePath);//结束时间
                            if (this.currentRecord.duration >= 1) {
                                fragment.onVoiceInput(this.currentRecord, recordFilePath);//回调应用方法
                            } else {//短音频
                                Toast.makeText(speakButton.getContext(), R.string.voices_recode_err, Toast.LENGTH_SHORT).show();
                            }
                        }
                        this.currentRecord = null;
                        speakButton.setText(R.string.start_audio_record);
                        speakButton.setTextColor(ContextCompat.getColor(speakButton.getContext(), R.color.group_level_unselected));
                        this.recordToast.dismiss();
                    } else {
                        // t2 is the number of whole seconds left.
                        int t2 = 600 - elapsedTime;
                        // On the last second the delay targets the exact 600 s mark instead of a
                        // full second. At 599.3 s, t2 is 1 and the delay is 600000 - 599300 = 700
                        // ms, so the next tick reads 600 and stops.
                        if (t2 == 1) {
                            this.handler.sendEmptyMessageDelayed(VoiceInputView.HANDLER_INPUT_TIMER_TICK, this.lastTickTime + 600 * 1000 - now);
                        } else {
                            this.handler.sendEmptyMessageDelayed(VoiceInputView.HANDLER_INPUT_TIMER_TICK, 1000);
                        }

                        // The label shows the elapsed seconds followed by the second string.
                        this.recordToast.setTimerText(String.valueOf(elapsedTime) + speakButton.getResources().getString(R.string.second));//录音时间标记
                        // Only click mode shows the countdown on the button; touch mode keeps the
                        // release_to_end text.
                        if (this.clickMode) {
                            speakButton.setText(String.format(getResources().getString(R.string.remain_recording_second),t2));
                        }
                    }
                } catch (Exception ex) {
                    DsLog.logError(TAG, ex.toString());
                    ex.printStackTrace();
                }
            }
    }

    /**
     * Switches style by swapping listeners. Click mode removes the touch listener and installs a
     * click listener; touch mode restores this view as touch listener and removes the click
     * listener. In both cases the button text and colour are reset.
     */
    public void setClickMode(boolean clickMode) {
        this.clickMode = clickMode;
        if (clickMode) {
            speakButton.setOnTouchListener(null);
            speakButton.setText(R.string.start_audio_record);
            speakButton.setTextColor(ContextCompat.getColor(speakButton.getContext(), R.color.group_level_unselected));
            speakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DsLog.logInfo(TAG, "onClick, " + speakButton.getText());
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (fragment.checkPermissions(permissions)) {
                        // In click mode the button text is the state: start_audio_record means
                        // idle, so a tap starts; any other text means a tap stops.
                        if (speakButton.getText().toString().equals(getResources().getString(R.string.start_audio_record))) {
                            if (currentRecord == null) {
                                speakButton.setText(R.string.stop_audio_record);
                                speakButton.setTextColor(0xFFFF0000);
                                currentRecord = new VoiceRecord();//实体类
                                currentRecord.startTime = System.currentTimeMillis();//开始时间
                                String recordFilePath = "takecar_voice_" + new SimpleDateFormat("yyyMMdd_HHmmss").format(new Date(currentRecord.startTime)) + ".amr";//录音文件名
                                recorder.startRecording(recordFilePath);//开始录音
                                lastTickTime = Calendar.getInstance().getTimeInMillis();
                                // The first tick fires one second after the start, and
                                // handleTimerMessage reposts from there.
                                handler.sendEmptyMessageDelayed(VoiceInputView.HANDLER_INPUT_TIMER_TICK, 1000);//发送时间通知
                                recordToast.show((View)speakButton.getParent(), speakButton.getContext());
                                recordToast.setTitleText(speakButton.getResources().getString(R.string.audio_recording));
                            }
                        } else {
                            // Same steps as the timeout in handleTimerMessage, but the pending
                            // tick is removed first so no tick fires after stopping.
                            handler.removeMessages(VoiceInputView.HANDLER_INPUT_TIMER_TICK);
                            lastTickTime = 0;
                            if (currentRecord != null) {
                                String recordFilePath = recorder.stopRecording();
                                currentRecord.finish(recordFilePath);//结束时间
                                // A duration below 1, as set by finish, counts as too short and
                                // gets a toast instead of the callback.
                                if (currentRecord.duration >= 1) {
                                    if (fragment != null) {
                                        fragment.onVoiceInput(currentRecord, recordFilePath);
                                    }
                                } else {
                                    Toast.makeText(speakButton.getContext(), R.string.voices_recode_err, Toast.LENGTH_SHORT).show();
                                }
                            }
                            currentRecord = null;
                            speakButton.setText(R.string.start_audio_record);
                            speakButton.setTextColor(ContextCompat.getColor(speakButton.getContext(), R.color.group_level_unselected));
                            recordToast.dismiss();
                        }
                    } else {
                        // When permission is missing, the permissions not yet granted are
                        // collected. checkSelfPermission is called only on API 23 and later, so on
                        // older versions the list stays empty and no dialog opens.
                        ArrayList<String> applyList = new ArrayList<String>();
                        for (String p : permissions) {
                            if (Build.VERSION.SDK_INT >= 23) {// 将需要请求的item添加到集合
                                if (fragment.getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                                    applyList.add(p);
                                }
                            }
                        }
                        if (!applyList.isEmpty() && Build.VERSION.SDK_INT >= 23) {
                            fragment.showPermissionDialog(fragment.getString(R.string.permission_audio_tips), applyList, 610).show();
                        }
                    }
                }
            });
        } else {
            speakButton.setText(R.string.press_to_talk);
            speakButton.setTextColor(ContextCompat.getColor(speakButton.getContext(), R.color.group_level_unselected));
            speakButton.setOnTouchListener(this);
            speakButton.setOnClickListener(null);
        }
    }

    /**
     * Touch-mode handler. ACTION_DOWN starts recording, ACTION_MOVE switches the toast between the
     * send hint and the cancel hint by finger height, and ACTION_UP or ACTION_CANCEL stops.
     * Returning false lets the button's own touch handling run as well.
     */
    @Override
    @SuppressLint({"ShowToast", "SimpleDateFormat"})
    public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second press while recording does nothing.
                    if (this.currentRecord == null) {//判断是否在录音
                        ArrayList<String> VoiceRecpermissions = new ArrayList<String>();
                        VoiceRecpermissions.add(Manifest.permission.RECORD_AUDIO);
                        VoiceRecpermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        VoiceRecpermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (fragment.checkPermissions(VoiceRecpermissions)) {
                            speakButton.setText(R.string.release_to_end);
                            this.currentRecord = new VoiceRecord();
                            this.currentRecord.startTime = System.currentTimeMillis();
                            String recordFilePath = "takecar_voice_" +  new SimpleDateFormat("yyyMMdd_HHmmss").format(new Date((this.currentRecord.startTime))) + ".amr";
                            this.recorder.startRecording(recordFilePath);
                            this.recordToast.show((View)this.getParent(), this.getContext());
                            this.lastTickTime = Calendar.getInstance().getTimeInMillis();
                            this.handler.sendEmptyMessageDelayed(VoiceInputView.HANDLER_INPUT_TIMER_TICK, 1000);

                        } else {//请求权限
                            ArrayList<String> recordPermissionApplyList = new ArrayList<String>();
                            for (String p : VoiceRecpermissions) {
                                if (Build.VERSION.SDK_INT >= 23) {// 将需要请求的item添加到集合
                                    if (fragment.getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                                        recordPermissionApplyList.add(p);
                                    }
                                }
                            }
                            if (!recordPermissionApplyList.isEmpty() && Build.VERSION.SDK_INT >= 23) {
                                fragment.showPermissionDialog(fragment.getString(R.string.permission_audio_tips), recordPermissionApplyList, 610).show();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG,"MotionEvent.ACTION_MOVE, " + event.getY());
                    // Y is measured from the button's top, so a value below -120 means the finger
                    // is more than 120 px above the button, which is the cancel zone.
                    if (event.getY() < -120) {
                        this.recordToast.setIconResource(R.drawable.ic_highlight_remove_white_48dp);//上移超过120时松开取消
                        this.recordToast.setTitleText(view.getResources().getString(R.string.release_to_cancel));
                    } else {
                        this.recordToast.setIconResource(R.drawable.fasong);
                        this.recordToast.setTitleText(view.getResources().getString(R.string.up_to_cancel));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ArrayList<String> recordPermissionsup = new ArrayList<String>();
                    recordPermissionsup.add(Manifest.permission.RECORD_AUDIO);
                    recordPermissionsup.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    recordPermissionsup.add(Manifest.permission.READ_EXTERNAL_STORAGE);

                    // Cleanup runs only when permissions are held, just as ACTION_DOWN starts
                    // nothing without them.
                    if (fragment.checkPermissions(recordPermissionsup)) {//判断是否有权限
                        this.handler.removeMessages(VoiceInputView.HANDLER_INPUT_TIMER_TICK);
                        lastTickTime = 0;
                        // The recorder is stopped in both zones; only whether the record is
                        // delivered depends on where the finger is released.
                        String recordFilePath = this.recorder.stopRecording();
                        // A release in the cancel zone skips finish and delivery, and the record
                        // is simply cleared.
                        if (event.getY() >= -120) {
                            if (this.currentRecord != null) {
                                this.currentRecord.finish(recordFilePath);
                                if (this.currentRecord.duration >= 1) {
                                    if (fragment != null) {
                                        fragment.onVoiceInput(this.currentRecord, recordFilePath);
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.voices_recode_err, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        this.currentRecord = null;
                        speakButton.setText(R.string.press_to_talk);
                        this.recordToast.dismiss();
                    }
                    break;
                default:
            }
        return false;
    }


    /**
     * Passes each message to handleTimerMessage while the weak reference still returns the view;
     * after that, messages are dropped.
     */
    public class ViewHandler extends Handler {
        private final WeakReference<VoiceInputView> viewRef;

        public ViewHandler(VoiceInputView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VoiceInputView view = this.viewRef.get();
            if (view != null) {
                view.handleTimerMessage(msg);
            }

        }
    }

    public void setBtnSpeakBackground(int resourceId){
        this.speakButton.setBackgroundResource(resourceId);
    }
    public void setBtnSpeakFontColor(int color){
        this.speakButton.setTextColor(color);
    }
    /**
     * Sets the fragment that checks and requests permissions and receives onVoiceInput. The touch
     * and click handlers use it without a null check, so call this before the button is used.
     */
    public void setOnRecordDownLister(CommonFragment fragment){
        this.fragment=fragment;
    }
}
