/*
 * Lists shake targets fetched from the URL in the fragment arguments and picks one at random when
 * the device is shaken twice or the start text is tapped. The list reply and each sensor trigger
 * come back as handler messages to onResponse, which fills ShakeListAdapter, counts shakes and
 * steps through a random picture run. setLoadedState ties which views are visible to whether the
 * accelerometer listener is registered. The last frame either opens the item's web page or shows a
 * dialog to open it or shake again.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.ActionUrl;
import com.belvivo.dataschool.data.ShakeListItem;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ShakeFragment extends CommonFragment {
    private static final String TAG = ShakeFragment.class.getSimpleName();

    /**
     * The result name alternates between these two colors on each picture frame, so consecutive
     * titles in a run can be told apart.
     */
    private static final int BLUE_COLOR = Color.parseColor("#ff01A9DB");
    private static final int GRAY_COLOR = Color.parseColor("#ff6E6E6E");

    //摇一摇
    private SensorManager sensorManager;
    /**
     * Stays null when there is no sensor service or no accelerometer; registerSensor and
     * unregisterSensor then do nothing, and only the start text can trigger a run.
     */
    private Sensor accelerometer;
    private Vibrator vibrator;

    /**
     * Built from the "url" argument; it supplies the list request URL and parameters, the detail
     * URL and whether a run ends by opening the detail directly. It is null when the fragment has
     * no arguments.
     */
    private ActionUrl pageRequest;

    private RecyclerView recyclerView;
    private ShakeListAdapter adapter;
    private CustomGridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set when a list request is sent and cleared in the finally block of the what 76 response
     * case, so a second request cannot start while one is outstanding.
     */
    private boolean loading;

    /**
     * Counts shake events from the sensor listener; a run starts on every second event, and the
     * count then returns to zero.
     */
    private int shakeCount = 0; //保证只有连续摇2次才摇

    private View picContainer,hintContainer=null;
    private SimpleDraweeView picView;
    private TextView nameView;
    /**
     * Queue of adapter positions still to flash in the picture area; each frame message shows the
     * head and then removes it.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>(); //当前要显示的数据位置
    private int nameColor = BLUE_COLOR;

    private Dialog currentDialog = null;

    private int picWidth=0,picHeight=0;

    public ShakeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated before any findViewById call below, because those lookups search
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_shake, container, false);
        hintContainer = findViewById(R.id.shake_hint_container);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer == null) {
                DsLog.logInfo(TAG, "Device has no accelerometer sensor");
            }
        }
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        Bundle arguments = getArguments();
        if (arguments != null) {
            String url = arguments.getString("url");
            pageRequest = new ActionUrl(url);
        }

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipelayout);
        refreshLayout.setEnabled(false);

        recyclerView = (RecyclerView)findViewById(R.id.shake_list_recyclerView);
        layoutManager = new CustomGridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is kept across view recreation, so a fragment returning from the back stack
        // keeps its items and onResume skips the list request.
        if(adapter==null){
            adapter = new ShakeListAdapter(this,null);
        }
        recyclerView.setAdapter(adapter);

        picContainer = findViewById(R.id.pic_container);
        picView = (SimpleDraweeView)findViewById(R.id.pic_imageView);
        nameView = (TextView)findViewById(R.id.name_textView);

        applyLayout();

        setTitleBar(true, getArguments().getString("title",""), null);

        return rootView;
    }

    private void applyLayout() {
        // Chooses the reference resolution passed to every sizing call below: 1280 when not in
        // portrait, 720 in portrait.
        final int resolution = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ?
                1280 : 720;

        int padding = ViewUtil.scaleToScreen(getResources(), 30, resolution);

        recyclerView.setPadding(padding, padding, padding, padding);
        layoutView(resolution,rootView,R.id.shake_imageView,450,450,0,0,0,0,80,80,80,80);
        layoutView(resolution,rootView,R.id.shark_direct_start_textView,180,180,0,0,20,20,0,0,0,0);
        layoutText(resolution,rootView,R.id.shark_direct_start_textView, 50,null);

        // The fragment itself handles the tap; onClick starts a run directly, without waiting for
        // two shakes.
        findViewById(R.id.shark_direct_start_textView).setOnClickListener(this);

        //中间图案的区域
        picWidth = ViewUtil.scaleToScreen(getResources(), 540, resolution);
        picHeight = ViewUtil.scaleToScreen(getResources(), 540, resolution);
        ViewUtil.setViewLayout(resolution, rootView, R.id.pic_imageView, 540, 540, 40, 40, 40, 40, 0, 0, 0, 0);
        ViewUtil.setTextViewText(resolution, rootView, R.id.name_textView, 80, null);
    }

    private void requestList(){
        if (loading) {
            return;
        }

        loading = true;
        // Posted to the view's message queue, so the spinner is switched on after the current pass
        // instead of inside onResume.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        if(pageRequest!=null){
            String url = pageRequest.getShakeStartUrl();
            if(!TextUtils.isEmpty(url)){
                //请求摇一摇列表
                new ApiRequester(getContext()).submitForm(handler, 76, (++state), url, pageRequest.getParams());
            }
        }
    }


    @Override
    public void onInitViews() {
        recyclerView.setAdapter(adapter);
        applyLayout();

        setTitleBar(true, getArguments().getString("title",""), null);
    }

    @Override
    public void onResume() {
        super.onResume();

        //订阅加速仪传感器
        if(adapter.getItemCount()==0){
            // With no items yet the list is fetched; the else branch instead restores the loaded
            // state, which re-registers the sensor that onPause removed.
            requestList();
        }else{
            setLoadedState(true);
        }
    }

    @Override
    public void onPause() {
        // Stops shake detection, drops any queued picture positions, clears the grid selection and
        // closes an open result dialog before the fragment leaves the foreground.
        unregisterSensor();
        selectedPositions.clear();
        if(adapter!=null){
            adapter.setSelectedPosition(-1);
        }
        dismissDialog();

        super.onPause();
    }

    /**
     * Starts a random run: vibrates for 300 ms, hides the grid and hint, queues positions and
     * hands them to the frame messages. A pending frame message means a run is already animating,
     * so the call then returns early.
     */
    private void startShake(){
        //图片切换中不重复开始
        if(handler.hasMessages(90005)){
            return;
        }

        vibrator.vibrate(300);
        selectedPositions.clear();
        setLoadedState(false);

        //随机选出6个位置，相邻两个不同
        if(adapter.getItemCount() > 0){
            //只有一个数据直接显示
            if(adapter.getItemCount() == 1){
                selectedPositions.add(0);
            }else{
                // Draws continue until six positions are queued; a draw equal to the previous one
                // is rejected, but repeats further back are allowed. With three items, draws 1, 1,
                // 2, 0, 0, 1, 2, 0 give the queue 1, 2, 0, 1, 2, 0.
                Random rand = new Random();

                while(selectedPositions.size() < 6){
                    int newPosition = rand.nextInt(adapter.getItemCount());
                    if(newPosition != (selectedPositions.size() > 0 ? selectedPositions.get(selectedPositions.size()-1) : -1)){
                        selectedPositions.add(newPosition);
                    }
                }
            }

            scheduleNextPic();
        }
    }

    /**
     * Sends the first frame message with no delay; the frame handler then reschedules itself until
     * the queue is empty.
     */
    private void scheduleNextPic() {
        if (selectedPositions.size() > 0) {
            //显示下一张图片
            handler.sendEmptyMessage(90005);
        }
    }


    private SensorEventListener sensorListener = new SensorEventListener() {
        //重力感应器获得不同方向的加速度
        public void onSensorChanged(SensorEvent event){

            // Readings are acted on only while the hint is visible, which setLoadedState ties to
            // the loaded state.
            if(hintContainer!=null && hintContainer.getVisibility()==View.VISIBLE) {
                float x = event.values[0];//x轴方向的重力加速度，向右为正
                float y = event.values[1];//y轴方向的重力加速度，向前为正
                float z = event.values[2];//z轴方向的重力加速度，向上为正
                DsLog.logDebug(TAG, "x轴方向的重力加速度" + x + "；y轴方向的重力加速度" + y + "；z轴方向的重力加速度" + z);

                float absX = Math.abs(x);
                float absY = Math.abs(y);
                float absZ = Math.abs(z);
                // A reading above 13 on any axis, in either direction, counts as one shake event;
                // at rest, gravity alone gives about 9.8 on the vertical axis, which stays under
                // the threshold.
                int R = 13;
                if (absX > R || absY > R || absZ > R) {
                    // Every reading over the threshold sends its own message, so one physical
                    // shake can produce several events.
                    Message msg = new Message();
                    msg.what = 90006; //检测到摇一摇
                    handler.sendMessage(msg);
                }
            }
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private void registerSensor(){
        try {
            // 为传感器注册监听器
            if(sensorManager!=null && accelerometer!=null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {}
    }

    private void unregisterSensor(){
        // 取消注册传感器的监听
        try {
            if(sensorManager!=null && accelerometer!=null) {
                sensorManager.unregisterListener(sensorListener);
            }
        }catch (Exception e) {}
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch(msg.what){
                case 76:{ //请求
                    try {

                        //10000 为成功
                        if(response.getErrorCode()!= 10000){
                            showDialog(response.getMessage());
                        }else {
                            ArrayList<ShakeListItem> items = new ArrayList<ShakeListItem>();

                            // Entries that fail to parse are logged and skipped; a missing Items
                            // array yields an empty list, which still replaces the current items.
                            JSONArray jarr = JsonUtils.getJSONArray(response.getBody(), "Items");
                            if (jarr != null) {
                                for (int i = 0; i < jarr.length(); i++) {
                                    try {
                                        items.add(new ShakeListItem(jarr.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        DsLog.logError(TAG, e.toString());
                                    }
                                }
                            }

                            adapter.setItems(items);
                            // Registers the sensor and shows the grid and hint, even when the new
                            // list is empty.
                            setLoadedState(true);
                        }
                    }
                    catch (Exception e) {
                        DsLog.logError(TAG, "REQUEST_SHAKE_START, " + e.toString());
                    }finally {
                        // Runs for success, error code and exception alike, so the next
                        // requestList is not blocked and the spinner stops.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                }
                break;
                case 90006: { //检测到摇一摇
                    // Two events are needed: the first only raises the count to 1, and the second
                    // reaches 2, resets the count and starts a run.
                    shakeCount++;

                    //至少摇2次
                    if(shakeCount >= 2) {
                        shakeCount = 0;
                        startShake();
                    }
                }
                break;
                case 90005:{ //显示中间随机一个图片
                    // The queue head indexes the list held by the adapter, so that list must not
                    // change between startShake choosing the positions and the last frame.
                    final ShakeListItem item = adapter.getItems().get(selectedPositions.get(0));

                    nameView.setText(item.getTitle());

                    // Flips the color each frame; over a six-frame run starting from blue, the
                    // titles show gray, blue, gray, blue, gray, blue.
                    nameColor = (nameColor == BLUE_COLOR ? GRAY_COLOR : BLUE_COLOR);
                    nameView.setTextColor(nameColor);

                    // Decoded at the picture area size; passing the old controller lets Fresco
                    // reuse it for the same view.
                    ImageRequest imgRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getImage()))
                            .setProgressiveRenderingEnabled(true)
                            .setLocalThumbnailPreviewsEnabled(false)
                            .setResizeOptions(new ResizeOptions(picWidth,picHeight))
                            .build();

                    AbstractDraweeController raeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imgRequest)
                            .setOldController(picView.getController())
                            .build();

                    picView.setController(raeController);

                    selectedPositions.remove(0);

                    if(selectedPositions.size() > 0){
                        // Frames are 140 ms apart: with six positions they show at 0, 140, 280,
                        // 420, 560 and 700 ms, and the final step runs at 840 ms.
                        handler.sendEmptyMessageDelayed(90005, 140);
                    }else{
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //如果直接进入
                                if(pageRequest.isSharkEndDirect()){
                                    openDetail(item);
                                }else {
                                    dismissDialog();
                                    // Any earlier result dialog is closed first so only one is
                                    // ever tracked in currentDialog.
                                    currentDialog = createDialog(item);
                                }
                            }
                        }, 140);
                    }
                }
                break;
            }

        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds, sizes and shows a non-cancelable result dialog for the chosen item and returns it
     * for the caller to track. Each of its two buttons first dismisses it, then either opens the
     * detail page or starts a new run.
     */
    protected Dialog createDialog(final ShakeListItem item){
        final int resolution = this.rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ?
                1280 : 720;

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_shake_selected);
        // Back and outside taps cannot close it, so one of the two buttons has to be used.
        dialog.setCancelable(false);
        //得到窗口的布局参数，居中显示
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        layoutDialog(resolution,dialog,R.id.dialog_main_container,640,640,40,40,40,40,30,30,30,30);

        SimpleDraweeView picView = (SimpleDraweeView) dialog.findViewById(R.id.pic_imageView);
        layoutDialog(resolution, dialog,R.id.pic_imageView,300,300,0,0,0,10,0,0,0,0);

        picView.setImageURI(Uri.parse(item.getImage()));

        TextView nameTextView = (TextView)dialog.findViewById(R.id.name_textView);
        layoutDialog(resolution, dialog, R.id.name_textView, 0, 0, 0, 10, 0, 20, 0, 0, 0, 0);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 45, resolution));
        nameTextView.setText(item.getTitle());

        TextView confirmTextView = (TextView) dialog.findViewById(R.id.confirm_textView);
        layoutDialog(resolution, dialog, R.id.confirm_textView, 0, 80, 0, 0,0, 20, 0, 0, 0, 0);
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.confirm)+getString(R.string.confirm));
        // The label is the confirm string written twice, with characters 1 and 2 painted fully
        // transparent. For "AB" the text is "ABAB", and only the outer A and B are visible, two
        // character widths apart. The doubled text needs at least three characters, or setSpan
        // throws.
        ssb.setSpan(new ForegroundColorSpan(0x00000000),1,3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   //设置指定位置文字的颜色
        confirmTextView.setText(ssb);

        confirmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 42, resolution));
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openDetail(item);
            }
        });

        TextView againTextView = (TextView) dialog.findViewById(R.id.again_textView);
        layoutDialog(resolution, dialog, R.id.again_textView, 0, 80, 0, 0,0, 10, 0, 0, 0, 0);
        // Built the same way as the confirm label, from the reselect string.
        SpannableStringBuilder ssb1 = new SpannableStringBuilder(getString(R.string.reselect)+getString(R.string.reselect));
        ssb1.setSpan(new ForegroundColorSpan(0x00000000),1,3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   //设置指定位置文字的颜色
        againTextView.setText(ssb1);
        againTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 42, resolution));
        againTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startShake();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * currentDialog is cleared only when it was showing; a dismissed one is left set and just skipped
     * next time.
     */
    private void dismissDialog(){
        try {
            if(currentDialog != null && currentDialog.isShowing()){
                currentDialog.dismiss();
                currentDialog = null;
            }
        } catch (Exception e) {}
    }

    @Override
    public void onClick(View view){
        super.onClick(view);

        switch(view.getId()){
            case R.id.shark_direct_start_textView:
                startShake();
                break;
        }
    }

    //重写LayoutManager来控制布局是否可以滚动，其他的不变
    public class CustomGridLayoutManager extends GridLayoutManager {

        private boolean scrollEnabled = true;

        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return scrollEnabled && super.canScrollVertically();
        }

    }

    /**
     * Switches between the two screen states. Loaded shows the grid and hint with the sensor
     * listening; not loaded shows only the picture area with the sensor off, so shakes cannot
     * interrupt a running sequence.
     */
    private void setLoadedState(boolean loaded){
        if(loaded) {
            registerSensor();
            hintContainer.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            picContainer.setVisibility(View.GONE);
        }
        else{
            unregisterSensor();
            hintContainer.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            picContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openDetail(ShakeListItem item){
        // Replaces the main content with a web page for the item, passing the detail URL, the item
        // title and type 3.
        Fragment targetFragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        String url = pageRequest.buildShakeEndUrl(item.getRefId(), getActivity());
        arguments.putString("url", url);
        arguments.putString("title", item.getTitle());
        arguments.putInt("type", 3);
        targetFragment.setArguments(arguments);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The URL is also the fragment tag. The back-stack entry lets back return to this
        // fragment, whose kept adapter then restores the loaded state without a new request.
        transaction.replace(R.id.content_main, targetFragment,url);
        transaction.addToBackStack(ShakeFragment.class.getSimpleName());
        transaction.commit();
    }
}
