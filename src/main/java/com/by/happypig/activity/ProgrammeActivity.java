/*
 * Lets the user build a grid of up to 21 robot actions from a horizontal picker, play them one at
 * a time, save or reload named sequences through DAOs, pick a background track, and step through a
 * hint tour. Every outgoing command is a two-byte array broadcast with action
 * com.by.ble.action.write, and replies arrive on a receiver registered in onResume and removed in
 * onPause. Playback is driven by replies: the play button sends a start pair, a 0xdd reply sends
 * the music byte and the first action, each 0xbb reply advances i to the next action, and 0xcc or
 * the end of the list stops the run. A Timer armed for each action stops the run when no 0xbb
 * reply has arrived by a per-action deadline. All popups share the mPopWindow field, and
 * dispatchTouchEvent advances the hint tour on each touch.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.adapter.ActionAdapter;
import com.by.happypig.adapter.ActionGroupAdapter;
import com.by.happypig.adapter.ChooseActionAdapter;
import com.by.happypig.adapter.ProgrameMusicAdapter;
import com.by.happypig.bean.ActionGroupName;
import com.by.happypig.bean.ActionGroupNameDao;
import com.by.happypig.bean.ActionInfo;
import com.by.happypig.bean.ActionInfoDao;
import com.by.happypig.bean.ProgrammeMusic;
import com.by.happypig.utils.SPUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ProgrammeActivity extends AppCompatActivity implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {

    @BindView(R.id.action_recycler_view)
    RecyclerView actionRecyclerView;
    @BindView(R.id.choose_recycler_view)
    RecyclerView chooseRecyclerView;
    //返回首页
    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;

    @BindView(R.id.programming_btn_cancel)
    ImageView btnCancel;
    @BindView(R.id.programming_btn_file)
    ImageView btnFile;
    @BindView(R.id.programming_btn_records)
    ImageView btnRecords;
    @BindView(R.id.programming_btn_music)
    ImageView btnMusic;
    @BindView(R.id.programming_btn_play)
    ImageView btnPlay;
    @BindView(R.id.programming_btn_roll)
    ImageView programmingBtnRoll;

    /**
     * Reused for the {1, 0xf1} and {1, 0xf2} pairs and for the stop pair sent by the play button;
     * sendAction, the receiver and stopProgramme build their own local intents instead.
     */
    private Intent intent;
    /**
     * Action indexes offered by the picker, filled once by initData with 1 to 16 except 15.
     */
    private List<Integer> mChooseActionList;
    /**
     * Backing list handed to mAdapter; the rest of the class reaches the actions through
     * mAdapter.getData().
     */
    private List<ActionInfo> mActionList;
    private ItemTouchHelper itemTouchHelper;
    private ActionAdapter mAdapter;
    private ChooseActionAdapter mChooseAdapter;
    private GridLayoutManager layoutManager;
    /**
     * timer and timerTask are created and cleared together in every code path, so each cancel
     * block may call timerTask.cancel() whenever timer is non-null.
     */
    private Timer timer;
    /**
     * Position in mAdapter of the action now playing; set to 0 by the play button and raised by
     * each 0xbb reply.
     */
    private int i;
    private byte[] bytes;
    /**
     * True from the play button's start branch until a stop path clears it; the 0xbb handler only
     * advances while it is set.
     */
    private boolean isStart;
    private TimerTask timerTask;
    /**
     * Cleared by sendAction and set by a 0xbb reply; the timeout task stops the run only while it
     * is still false.
     */
    private boolean isReceived;
    private ActionGroupNameDao actionGroupNameDao;
    /**
     * One slot shared by every popup on this screen; opening the hint popups dismisses whatever it
     * held first, and dispatchTouchEvent checks it to decide whether the tour is showing.
     */
    private PopupWindow mPopWindow;
    private ActionInfoDao actionInfoDao;
    private ArrayList<String> actionGroupList;
    private ActionGroupAdapter actionGroupAdapter;
    private ActionInfo actionInfo;
    /**
     * Its programe-play flag is raised at the start of a run and lowered by every stop path;
     * onItemClick refuses new actions while it is raised.
     */
    private BaseApplication baseApplication;
    private Animation animation;
    private BroadcastReceiver broadcastReceiver;
    private Integer integer;
    /**
     * Set by a 0xcc reply just before stopProgramme runs, so that call skips sending the stop
     * pair; stopProgramme clears it again before returning.
     */
    private boolean isCC;
    /**
     * Grid cell of the action now playing, pulsed by sendAction; null when that cell was not laid
     * out when looked up.
     */
    private View image;
    /**
     * Throttles the "list full" toast to one per 2.5 seconds.
     */
    private boolean isToast;
    @BindView(R.id.programming_btn_hint)
    ImageView programmingBtnHint;
    @BindView(R.id.programming_btn_cancely_hint)
    ImageView btnCancelyHint;
    @BindView(R.id.programming_btn_file_hint)
    ImageView btnFileHint;
    @BindView(R.id.programming_btn_recordsy_hint)
    ImageView btnRecordsyHint;
    @BindView(R.id.programming_btn_musicy_hint)
    ImageView btnMusicyHint;
    @BindView(R.id.programming_btn_play_hint)
    ImageView btnPlayHint;
    @BindView(R.id.programming_relative_bg)
    RelativeLayout programmingRelativeBg;

    /**
     * Hint icon of the current tour step, hidden by the next touch before the following step
     * shows.
     */
    private View mHintView;
    private boolean isHinting;
    private List<ProgrammeMusic> musicList;
    /**
     * Track index sent after a 0xdd reply; starts as the first entry offered by
     * showMusicGroupPopupWindow and is replaced when the user picks another.
     */
    private byte musicByte=Integer.valueOf(0x1e).byteValue();
    /**
     * Tour step: 0 is the play-button hint, 1 to 5 the later hints, and 6 ends the tour.
     */
    private int showPosition;
    @BindView(R.id.programming_btn_food_hint)
    ImageView programmingBtnFoodHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programme);

        ButterKnife.bind(this);
        // The lists must exist before initData fills the picker list and initView hands both lists
        // to their adapters.
        mActionList = new ArrayList<>();
        mChooseActionList = new ArrayList<>();
        musicList = new ArrayList<>();
        baseApplication = BaseApplication.getInstance();

        initData();

        initView();
    }

    private void initData() {

        // The local i shadows the field; skipping 15 leaves 15 picker entries.
        for (int i = 1; i < 17; i++) {
            if (i != 15) {
                mChooseActionList.add(i);
            }
        }
        // Both DAOs come from the application's shared session and back the save, load and delete
        // features.
        actionGroupNameDao = BaseApplication.getInstance().getDaoSession().getActionGroupNameDao();
        actionInfoDao = BaseApplication.getInstance().getDaoSession().getActionInfoDao();
    }

    private void initView() {

        //初始化action列表
        layoutManager = new GridLayoutManager(ProgrammeActivity.this, 7);
        // Seven columns per row; MoveToPosition relies on this same manager's visible-position
        // queries.
        actionRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ActionAdapter(R.layout.item_action, mActionList);
        actionRecyclerView.setAdapter(mAdapter);

        //为recyclerView添加拖拽事件
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mAdapter);
        itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(actionRecyclerView);
        // Dragging starts only from the item image; the start branch of the play button disables
        // it and every stop path turns it back on.
        mAdapter.enableDragItem(itemTouchHelper, R.id.item_action_img, true);

        //初始化选择动作列表
        chooseRecyclerView.setLayoutManager(new LinearLayoutManager(ProgrammeActivity.this, LinearLayoutManager.HORIZONTAL, false));
        mChooseAdapter = new ChooseActionAdapter(R.layout.item_choose_action, mChooseActionList);
        chooseRecyclerView.setAdapter(mChooseAdapter);
        // Only picker clicks reach onItemClick; the action grid registers no item listener.
        mChooseAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //初始化广播
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //处理发送过来的结果
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":
                        byte[] bytes = intent.getByteArrayExtra("read");

                        // Only replies whose first byte is 1 are handled; the second byte becomes
                        // a lowercase hex string, so 0xbb arrives as "bb".
                        if (Integer.toHexString(bytes[0]&0xff).equals("1")) {

                            String s = Integer.toHexString(bytes[1]&0xff);
                            switch (s){
                                case "bb":
                                    Log.d("haha", "sendAction: bb");
                                    // Marks the current action as answered so its pending timeout
                                    // check does nothing.
                                    isReceived = true;
                                    //判断程序是否结束,如果没有结束,继续发送下一个动作
                                    if (isStart && mAdapter != null && mAdapter.getData().size() > 0) {
                                        i++;
                                        if (image != null) {
                                            image.clearAnimation();
                                        }
                                        if (i < mAdapter.getData().size()) {
                                            sendAction();
                                        } else {
                                          stopProgramme();
                                        }
                                    }
                                    break;
                                case "cc":
                                    // Set before stopProgramme so that call does not send the stop
                                    // pair.
                                    isCC = true;
                                    Log.d("haha", "onReceive: cc");
                                    stopProgramme();

                                    break;
                                case "dd":
                                    Log.d("haha", "onReceive: dd");
                                         //需要发送背景音乐
                                   byte[]sendbytes = new byte[]{1,musicByte};
                                    Intent sendIntent=new Intent("com.by.ble.action.write");
                                    sendIntent.putExtra("text", sendbytes);
                                  sendBroadcast(sendIntent);
                                    sendAction();
                                    break;
                            }


                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");

        // Only broadcasts from senders holding BaseApplication.BLE_PERMISSION are delivered to
        // this receiver.
        this.registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
        if (mAdapter != null) {
            // Redraws the grid when the screen comes back.
            mAdapter.notifyDataSetChanged();
        }

        // The pair {1, 0xf1} is sent on every resume, with onStop sending {1, 0xf2} as its
        // counterpart.
        bytes = new byte[2];
        bytes[0] = Integer.valueOf(1).byteValue();
        bytes[1] = Integer.valueOf(0xf1).byteValue();
        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);

        // A stored 0 means the tour has not run; the value becomes 1 once the first hint shows, so
        // the tour opens on its own only once.
        int programme=(int) SPUtils.get(getApplicationContext(),"programme",0);
        if(programme==0){
            //弹出提示
            showPosition=0;
            isHinting=true;
            programmingRelativeBg.setVisibility(View.VISIBLE);
            // During these 500 ms mPopWindow may still be null, so dispatchTouchEvent lets touches
            // through even though isHinting is already true.
            btnPlay.postDelayed(() -> {
               showHintPopupWindow(btnPlay, btnPlayHint, "选择好动作后，点击开始表演");
               SPUtils.put(getApplicationContext(),"programme",1);
            }, 500);
        }

    }

    /**
     * 停止表演
     */
    private void stopProgramme() {
        btnPlay.setKeepScreenOn(false);
        // Cancels any pending timeout so it cannot fire after the run has ended.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mAdapter.enableDragItem(itemTouchHelper, R.id.item_action_img, true);
            //设置全部可以点击点击过后不可以点击
            if (mAdapter.getData().size() > 0) {
                List<ActionInfo> data = mAdapter.getData();
                for (ActionInfo datum : data) {
                    datum.setIsActed(false);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
        if (image != null) {
            image.clearAnimation();
        }
        // Restores the light icons and re-enables the buttons that the start branch darkened and
        // disabled.
        btnPlay.setImageResource(R.drawable.btn_programe_play);
        programmingBtnRoll.setVisibility(View.INVISIBLE);
        isStart = false;
        programmingBtnRoll.clearAnimation();
        btnCancel.setImageResource(R.drawable.btn_programe_delete);
        btnFile.setImageResource(R.drawable.btn_programe_save);
        btnRecords.setImageResource(R.drawable.btn_programe_record);
        btnMusic.setImageResource(R.drawable.btn_programe_music);
        btnCancel.setClickable(true);
        btnFile.setClickable(true);
        btnRecords.setClickable(true);
        btnMusic.setClickable(true);
        programmingBtnHint.setClickable(true);
        // Lets onItemClick add actions again.
        baseApplication.setProgramePlay(false);
        mChooseAdapter.notifyDataSetChanged();
        byte[] bytes = new byte[2];
        bytes[0] = Integer.valueOf(1).byteValue();
        integer = Integer.valueOf(0xaa);
        bytes[1] = integer.byteValue();
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        //判断机器人是否出问题了
        if (!isCC) {
            sendBroadcast(intent);
        }
        isCC = false;
    }

    @Override
    protected void onPause() {
        // Unregisters on every pause and drops the reference, so onResume always registers a fresh
        // receiver.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Sends {1, 0xf2} and then stopProgramme sends the stop pair {1, 0xaa}; isCC is always
        // false here because the 0xcc handler clears it within the same call, so both pairs go out
        // in that order.
        btnPlay.setKeepScreenOn(false);
        isStart = false;
        baseApplication.setProgramePlay(false);
        bytes = new byte[2];
        bytes[0] = Integer.valueOf(1).byteValue();
        bytes[1] = Integer.valueOf(0xf2).byteValue();
        intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", bytes);
        sendBroadcast(intent);
        stopProgramme();
        super.onStop();
    }

    @OnClick({R.id.img_return_game, R.id.programming_btn_cancel,R.id.programming_btn_file,R.id.programming_btn_music, R.id.programming_btn_records, R.id.programming_btn_play, R.id.programming_btn_roll,R.id.programming_btn_hint, R.id.programming_relative_bg})
    public void onClick(View view) {
        switch (view.getId()) {
            //浪级编程界面返回首页
            case R.id.img_return_game:
                finish();
                break;
            case R.id.programming_btn_cancel:
                // Removes only the last action and does nothing on an empty grid; during a run
                // this button is not clickable.
                if (mAdapter.getItemCount() > 0) {
                    mAdapter.remove(mAdapter.getItemCount() - 1);
                }
                break;
            case R.id.programming_btn_file:
                // Saving needs at least one action in the grid.
                if (mAdapter.getData().size() > 0) {
                    showPopupWindow();
                }else{
                    Toast.makeText(this,"请先添加动作",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.programming_btn_records:
                showActionGroupPopupWindow();

                break;
            case R.id.programming_btn_hint:
                //弹出编程界面指导页
                //弹出提示
                showPosition=0;
                isHinting=true;
                programmingRelativeBg.setVisibility(View.VISIBLE);
                showHintPopupWindow(btnPlay, btnPlayHint, "选择好动作后，点击开始表演");
                break;
            case R.id.programming_btn_music:
                //选择音乐
                showMusicGroupPopupWindow();

                break;
            case R.id.programming_btn_play:
            case R.id.programming_btn_roll:
                // The play button and the spinning roll icon share this handler; on an empty grid
                // it only shows a toast.
                if (mAdapter.getData().size() > 0) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    timerTask.cancel();
                    timerTask = null;
                }
                // Both branches reset i, so the next run always starts from the first action.
                i = 0;
                //正在表演则停止,否则开始编程
                if (isStart) {
                    btnPlay.setKeepScreenOn(false);
                    if (image != null) {
                        image.clearAnimation();
                    }

                    mAdapter.enableDragItem(itemTouchHelper, R.id.item_action_img, true);
                    //设置全部可以点击点击过后不可以点击
                    List<ActionInfo> data = mAdapter.getData();
                    for (ActionInfo datum : data) {
                        datum.setIsActed(false);
                    }
                    mAdapter.notifyDataSetChanged();

                    bytes = new byte[2];
                    bytes[0] = Integer.valueOf(1).byteValue();

                    bytes[1] = Integer.valueOf(0xaa).byteValue();
                    intent = new Intent("com.by.ble.action.write");
                    intent.putExtra("text", bytes);

                    sendBroadcast(intent);
                    btnPlay.setImageResource(R.drawable.btn_programe_play);
                    programmingBtnRoll.setVisibility(View.INVISIBLE);
                    isStart = false;
                    programmingBtnRoll.clearAnimation();
                    btnCancel.setImageResource(R.drawable.btn_programe_delete);
                    btnFile.setImageResource(R.drawable.btn_programe_save);
                    btnRecords.setImageResource(R.drawable.btn_programe_record);
                    btnMusic.setImageResource(R.drawable.btn_programe_music);
                    btnCancel.setClickable(true);
                    btnFile.setClickable(true);
                    btnRecords.setClickable(true);
                    btnMusic.setClickable(true);
                    programmingBtnHint.setClickable(true);
                    baseApplication.setProgramePlay(false);
                    mChooseAdapter.notifyDataSetChanged();

                } else {
                    // Drag stays off for the whole run while i indexes into the list; the start
                    // pair {1, 0x0f} is sent, and no action goes out until the 0xdd reply arrives.
                    mAdapter.disableDragItem();
                    btnPlay.setKeepScreenOn(true);
                    bytes = new byte[2];
                    bytes[0] = Integer.valueOf(1).byteValue();
                    bytes[1] = Integer.valueOf(0x0f).byteValue();

                    Intent sendIntent=new Intent("com.by.ble.action.write");
                    sendIntent.putExtra("text", bytes);
                    sendBroadcast(sendIntent);
                    btnPlay.setImageResource(R.mipmap.programming_btn_stop);
                    isStart = true;
                    programmingBtnRoll.setVisibility(View.VISIBLE);
                    animation = AnimationUtils.loadAnimation(ProgrammeActivity.this, R.anim.anim_round_rotate);
                    programmingBtnRoll.startAnimation(animation);
                    btnCancel.setImageResource(R.mipmap.programming_btn_cancel_dark);
                    btnFile.setImageResource(R.mipmap.programming_btn_storage_dark);
                    btnRecords.setImageResource(R.mipmap.programming_btn_record_dark);
                    btnMusic.setImageResource(R.mipmap.programming_btn_music_dark);
                    btnCancel.setClickable(false);
                    btnFile.setClickable(false);
                    btnRecords.setClickable(false);
                    btnMusic.setClickable(false);
                    programmingBtnHint.setClickable(false);
                    // Raising the play flag makes onItemClick ignore picker taps during the run.
                    baseApplication.setProgramePlay(true);
                    mChooseAdapter.notifyDataSetChanged();

                    // The timer was already cancelled above, so no timeout is armed until
                    // sendAction runs after the 0xdd reply.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        timerTask.cancel();
                        timerTask = null;
                    }

                }
                }else{
                    Toast.makeText(this,"请先添加动作",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * 发送当前动作并启动超时检测
     */
    private void sendAction() {
        // Cleared first so an answer to the previous action cannot satisfy the timeout armed
        // below.
        isReceived = false;
        if (i != 0) {
            // Redraws the grid so the item marked as played by the previous call shows its new
            // state.
            mAdapter.notifyDataSetChanged();
        }
        //判断视图的位置
        MoveToPosition(layoutManager, actionRecyclerView, i);
        // May return null right after a scroll if the cell has not been laid out; then no pulse is
        // shown.
        image = layoutManager.findViewByPosition(i);
        // Pulses the cell from full size to 90% around its centre, 300 ms per cycle, repeating
        // until the next 0xbb reply or a stop clears it.
        ScaleAnimation mScaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f,
                0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mScaleAnimation.setFillAfter(false);
        mScaleAnimation.setDuration(300);
        mScaleAnimation.setRepeatCount(Animation.INFINITE);
        mScaleAnimation.setRepeatMode(Animation.RESTART);
        if (image != null) {
            image.startAnimation(mScaleAnimation);
        }
        //获取到位置里的元素
        try {
            // Any exception here, such as i beyond the end of the list, is only printed, and then
            // no command is sent and no timer is armed.
            if (mAdapter.getItemCount() > 0) {
                byte[] bytes = new byte[2];
                bytes[0] = 1;
                ActionInfo actionInfo = mAdapter.getItem(i);
                if (actionInfo != null) {
                    int index = actionInfo.getIndex();
                    // The played mark is drawn by the next notifyDataSetChanged.
                    actionInfo.setIsActed(true);
                    // For 0 to 9 the two-digit decimal string read in base 16 gives the same
                    // number, e.g. 7 gives "07" and then 7; from 10 up the index is cast directly,
                    // so 12 is sent as 0x0c.
                    if (index < 10) {
                        bytes[1] = (byte) Integer.parseInt(String.format("%02d",
                                index), 16);
                    } else {
                        bytes[1] = (byte) index;
                    }
                    Intent intent = new Intent("com.by.ble.action.write");
                    intent.putExtra("text", bytes);
                    // The write is posted 30 ms later on the UI thread, while the timer below is
                    // armed at once, so the deadline counts from before the write.
                    actionRecyclerView.postDelayed(() -> sendBroadcast(intent), 30);
                    // Cancels the previous action's timer so only one timeout is ever pending.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        timerTask.cancel();
                        timerTask = null;
                    }
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("haha", "sendAction: " + isReceived);
                            // The TimerTask runs on the Timer's own thread; the check and all view
                            // work are posted to the UI thread.
                            runOnUiThread(() -> {
                                //如果程序没有结束,发送紧急停止的命令
                                if (!isReceived) {
                                    if (image != null) {
                                        image.clearAnimation();
                                    }
                                    btnPlay.setKeepScreenOn(false);
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                        mAdapter.enableDragItem(itemTouchHelper, R.id.item_action_img, true);
                                        //设置全部可以点击点击过后不可以点击
                                        if (mAdapter.getData().size() > 0) {
                                            List<ActionInfo> data = mAdapter.getData();
                                            for (ActionInfo datum : data) {
                                                datum.setIsActed(false);
                                            }
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    byte[] bytes1 = new byte[2];
                                    bytes1[0] = 1;
                                    bytes1[1] = Integer.valueOf(0xaa).byteValue();
                                    Intent intent1 = new Intent("com.by.ble.action.write");
                                    intent1.putExtra("text", bytes1);
                                    sendBroadcast(intent1);

                                    btnPlay.setImageResource(R.drawable.btn_programe_play);
                                    programmingBtnRoll.setVisibility(View.INVISIBLE);
                                    isStart = false;
                                    programmingBtnRoll.clearAnimation();
                                    btnCancel.setImageResource(R.drawable.btn_programe_delete);
                                    btnFile.setImageResource(R.drawable.btn_programe_save);
                                    btnRecords.setImageResource(R.drawable.btn_programe_record);
                                    btnMusic.setImageResource(R.drawable.btn_programe_music);
                                    btnCancel.setClickable(true);
                                    btnFile.setClickable(true);
                                    btnRecords.setClickable(true);
                                    btnMusic.setClickable(true);
                                    programmingBtnHint.setClickable(true);
                                    baseApplication.setProgramePlay(false);
                                    mChooseAdapter.notifyDataSetChanged();
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                        timerTask.cancel();
                                        timerTask = null;
                                    }
                                }
                            });
                        }
                    };
                    // Deadline per action index; unlisted indexes wait 6 seconds.
                    long time;
                    switch (index) {
                        case 16:
                        case 6:
                        case 5:
                        case 19:
                            time = 8000;
                            break;
                        case 9:
                        case 8:
                            time = 9000;
                            break;
                        case 7:
                            time = 12000;
                            break;
                        case 3:
                            time = 25000;
                            Log.d("haha", "sendAction: " + index);
                            break;
                        default:
                            Log.d("haha", "sendAction: 6000");
                            time = 6000;
                            break;
                    }
                    // The first check runs after time ms and repeats every 2 seconds until
                    // cancelled; index 3, for example, is checked at 25 s, 27 s, 29 s and so on.
                    timer.schedule(timerTask, time, 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存动作组合
     */
    private void showPopupWindow() {
        // The screen width is used only as the x offset passed to showAtLocation; the popup itself
        // fills the window.
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        View contentView = getLayoutInflater().inflate(R.layout.programe_action_list_popup, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);

        EditText actionGroupName = (EditText) contentView.findViewById(R.id.action_group_name);
        View cancel = contentView.findViewById(R.id.cancle_save);
        View sure = contentView.findViewById(R.id.sure_save);
        cancel.setOnClickListener(v -> {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
                mPopWindow = null;
            }
        });
        sure.setOnClickListener(v -> {
            String s = actionGroupName.getText().toString();
            // An empty name only shows a toast and keeps the popup open.
            if (s.length() > 0) {
                List<ActionGroupName> list = actionGroupNameDao.queryBuilder().where(ActionGroupNameDao.Properties.Name.eq(s)).build().list();
                // A name that already has a group record is refused, so names stay unique among
                // groups saved here.
                if (list.size() > 0) {
                    Toast.makeText(this, "已经有这个组合啦", Toast.LENGTH_SHORT).show();
                } else {
                    // The group record stores the name and the thread time from
                    // SystemClock.currentThreadTimeMillis.
                    actionGroupNameDao.insert(new ActionGroupName(s, SystemClock.currentThreadTimeMillis()));
                    List<ActionInfo> infoList = mAdapter.getData();
                    // Each grid action gets the group name and is detached and given a null id, so
                    // insert stores it as a new row instead of reusing its old key; the grid
                    // objects keep the new group name.
                    for (ActionInfo actionInfo : infoList) {
                        actionInfo.setActionGroupName(s);
                        actionInfoDao.detach(actionInfo);
                        actionInfo.setId(null);
                        actionInfoDao.insert(actionInfo);
                    }
                    if (mPopWindow != null) {
                        mPopWindow.dismiss();
                    }
                }
            } else {
                Toast.makeText(this, "请填写名字", Toast.LENGTH_SHORT).show();
            }
        });
        //显示PopupWindow
        mPopWindow.showAtLocation(btnRecords, Gravity.CENTER, width, 0);

    }

    /**
     * 显示组合列表
     */
    private void showActionGroupPopupWindow() {
        // Loads every saved group name; when there are none only a toast is shown.
        List<ActionGroupName> list = actionGroupNameDao.queryBuilder().build().list();
        if (list.size() > 0) {
            WindowManager wm = this.getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            View contentView = getLayoutInflater().inflate(R.layout.action_group_popup, null);
            // The popup takes the full display width and height.
            mPopWindow = new PopupWindow(contentView, width, height, true);
            mPopWindow.setFocusable(true);
            mPopWindow.setTouchable(true);
            mPopWindow.setOutsideTouchable(true);
            RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(R.id.action_list);
            ImageView actionReturn = (ImageView) contentView.findViewById(R.id.action_return);
            actionReturn.setOnClickListener(v -> {
                if (mPopWindow != null) {
                    mPopWindow.dismiss();
                    mPopWindow = null;
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            actionGroupList = new ArrayList<>();
            actionGroupAdapter = new ActionGroupAdapter(R.layout.action_group_list, actionGroupList);
            mRecyclerView.setAdapter(actionGroupAdapter);
            for (ActionGroupName actionGroupName : list) {
                String name = actionGroupName.getName();
                actionGroupAdapter.addData(name);
            }
            // Delete and name taps on a row are handled by onItemChildClick.
            actionGroupAdapter.setOnItemChildClickListener(this);
            actionGroupAdapter.notifyDataSetChanged();
            //显示PopupWindow
            mPopWindow.showAtLocation(btnRecords, Gravity.CENTER, width, 0);
        } else {
            Toast.makeText(this, "还没有保存组合", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pop提示编程界面
     */
    private void showHintPopupWindow(View view,View hintView,String text) {

        // Dismisses the previous popup so only one hint shows at a time.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        // Remembered so the next touch can hide this hint icon before the following step appears.
        mHintView=hintView;
        hintView.setVisibility(View.VISIBLE);
        // The 195 by 75 dp size becomes pixels through the density; at density 2 it is 390 by 150
        // px.
        final float scale = getResources().getDisplayMetrics().density;
        View contentView = getLayoutInflater().inflate(R.layout.programming_hint_popup, null);

        TextView txtHint = (TextView) contentView.findViewById(R.id.txt_pop_hint);
        txtHint.setText(text);

        mPopWindow = new PopupWindow(contentView, (int) ((195) * scale), (int) ((75) * scale), true);
        // Not focusable, so touches outside the hint still reach this activity's
        // dispatchTouchEvent, which advances the tour.
        mPopWindow.setFocusable(false);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        int[] location = new int[2];

        view.getLocationOnScreen(location);

        // Placed just right of the anchor and raised by a third of the popup height; an anchor at
        // (40, 300), 60 px wide, with a 150 px popup gives (100, 250).
        mPopWindow.showAtLocation(view,
                Gravity.NO_GRAVITY, location[0] +
                        view.getWidth(), location[1] - mPopWindow.getHeight()/3);

    }
    /**
     * pop提示编程界面
     */
    private void showFoodHintPopupWindow(View view,View hintView,String text) {

        // Dismisses the previous popup before the picker hint replaces it.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        mHintView=hintView;
        hintView.setVisibility(View.VISIBLE);
        final float scale = getResources().getDisplayMetrics().density;
        View contentView = getLayoutInflater().inflate(R.layout.programming_food_hint_popup, null);

        TextView txtHint = (TextView) contentView.findViewById(R.id.txt_pop_hint);
        txtHint.setText(text);

        mPopWindow = new PopupWindow(contentView, (int) ((195) * scale), (int) ((75) * scale), true);
        mPopWindow.setFocusable(false);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Placed one popup width right of the anchor's left edge and a full popup height above its
        // top.
        mPopWindow.showAtLocation(view,
                Gravity.NO_GRAVITY, location[0] +
                        mPopWindow.getWidth(), location[1]-mPopWindow.getHeight());


    }
    /**
     * pop提示编程界面
     */
    private void showRightHintPopupWindow(View view,View hintView,String text) {

        // Dismisses the previous popup before this left-side hint replaces it.
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        mHintView=hintView;
        hintView.setVisibility(View.VISIBLE);
        final float scale = getResources().getDisplayMetrics().density;
        WindowManager  wm = this.getWindowManager();
        wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.programming_right_hint_popup, null);
        TextView txtHint = (TextView) contentView.findViewById(R.id.txt_pop_hint);
        txtHint.setText(text);

        mPopWindow = new PopupWindow(contentView, (int) ((195) * scale), (int) ((75) * scale), true);
        mPopWindow.setFocusable(false);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Placed three anchor widths left of the anchor's left edge; an anchor at x 900 that is 60
        // px wide gives x 720.
        mPopWindow.showAtLocation(view,
                Gravity.NO_GRAVITY, location[0]-view.getWidth()*3, location[1]- mPopWindow.getHeight()/3);
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consumed;
        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // Only a down event during an active tour with a popup showing advances a step;
                // all other events go to the views as usual.
                if(mPopWindow != null&&isHinting){

                    // Steps 1 to 5 show the next hint, and step 6 or beyond hides the dim
                    // background, closes the popup and ends the tour.
                    showPosition++;
                    mHintView.setVisibility(View.GONE);
                    switch (showPosition){
                        case 1:
                            showHintPopupWindow(btnCancel, btnCancelyHint, "点击删除编程动作");
                            break;
                        case 2:
                            showHintPopupWindow(btnFile, btnFileHint, "点击保存编程动作");
                            break;
                        case 3:
                            //查看保存记录
                            showRightHintPopupWindow(btnRecords, btnRecordsyHint, "点击查看保存的记录");
                            break;
                        case 4:
                            //选择背景音乐
                            showRightHintPopupWindow(btnMusic, btnMusicyHint, "点击选择背景音乐");
                            break;
                        case 5:
                            //选择编程动作
                            showFoodHintPopupWindow(chooseRecyclerView, programmingBtnFoodHint, "点击选择编程动作");
                            break;
                        default:
                            programmingRelativeBg.setVisibility(View.GONE);
                            if (mPopWindow != null) {
                                mPopWindow.dismiss();
                                mPopWindow = null;
                                isHinting=false;
                            }

                            break;
                    }
                    // During steps 1 to 5 the down is not passed to the views, so tapping through
                    // the tour presses no button; the touch that ends the tour at step 6 is
                    // dispatched normally.
                    if(showPosition == 6){
                        consumed = super.dispatchTouchEvent(event);
                    }else {
                        consumed = false;
                    }
                }else{
                    consumed = super.dispatchTouchEvent(event);
                }
                break;
            default:
                consumed = super.dispatchTouchEvent(event);
                break;
        }

        return consumed;
    }

    /**
     * 选择编程音乐
     */
    private void showMusicGroupPopupWindow() {
        // A fresh list is built on every open, so the six tracks below are never added twice.
        musicList = new ArrayList<>();


        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.action_music_popup, null);
        mPopWindow = new PopupWindow(contentView, width, height, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        RecyclerView mRecyclerView = (RecyclerView) contentView.findViewById(R.id.action_list);
        ImageView actionReturn = (ImageView) contentView.findViewById(R.id.action_return);
        actionReturn.setOnClickListener(v -> {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
                mPopWindow = null;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        ProgrameMusicAdapter programeMusicAdapter=new ProgrameMusicAdapter(R.layout.programe_music_list,musicList);
        mRecyclerView.setAdapter(programeMusicAdapter);
        //添加数据
        programeMusicAdapter.addData(new ProgrammeMusic(0x1e,"Beat it"));
        programeMusicAdapter.addData(new ProgrammeMusic(0x1f,"健康歌"));
        programeMusicAdapter.addData(new ProgrammeMusic(0x20,"We Will Rock You"));
        programeMusicAdapter.addData(new ProgrammeMusic(0x21,"失恋阵线联盟"));
        programeMusicAdapter.addData(new ProgrammeMusic(0x22,"鬼舞步初学舞曲"));
        programeMusicAdapter.addData(new ProgrammeMusic(0x23,"静音"));
        programeMusicAdapter.setOnItemChildClickListener(this);
        programeMusicAdapter.notifyDataSetChanged();
        //显示PopupWindow
        mPopWindow.showAtLocation(btnRecords, Gravity.CENTER, width, 0);
    }

    //根据位置滑动视图
    public static void MoveToPosition(GridLayoutManager manager, RecyclerView mRecyclerView, int n) {
        // Scrolls so position n is visible: at or above the first visible item, or below the last,
        // scrollToPosition is used; inside the visible range the list scrolls by that cell's top
        // offset.
        int firstItem = manager.findFirstVisibleItemPosition();

        int lastItem = manager.findLastVisibleItemPosition();

        if (n <= firstItem) {

            mRecyclerView.scrollToPosition(n);
        } else if (n <= lastItem) {

            // Treats child order as adapter order from the first visible item; with first 0 and n
            // 9, child 9 sits in the second row of seven, and scrolling by its top moves that row
            // to the top.
            int top = mRecyclerView.getChildAt(n - firstItem).getTop();

            mRecyclerView.scrollBy(0, top);
        } else {

            mRecyclerView.scrollToPosition(n);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps are ignored during a run or before the grid adapter exists.
        if (!baseApplication.isProgramePlay() && mAdapter != null) {
            List<ActionInfo> data = mAdapter.getData();
            // The grid holds at most 21 actions; taps beyond that only show the throttled toast.
            if (data.size() < 21) {
                // The tapped picker value becomes the new action's index, which sendAction sends
                // and uses to choose the timeout.
                actionInfo = new ActionInfo(SystemClock.uptimeMillis(),
                        "1", (Integer) adapter.getData().get(position),false,"1");
                mAdapter.addData(actionInfo);
                // Scrolls to the newly appended last item.
                actionRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            } else {
                if (!isToast) {
                    isToast = true;
                    Toast.makeText(this, "已经到最大数目了", Toast.LENGTH_SHORT).show();
                    btnPlay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isToast = false;
                        }
                    }, 2500);
                }
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof ActionGroupAdapter) {
            // Name of the group on the tapped row, used to find both its group record and its
            // actions.
            String item = actionGroupAdapter.getItem(position);
            switch (view.getId()) {
                case R.id.action_delete:
                    //删除
                    List<ActionGroupName> list1 = actionGroupNameDao.queryBuilder().where(ActionGroupNameDao.Properties.Name.eq(item)).build().list();
                    if (list1.size() > 0) {
                        for (ActionGroupName actionGroupName : list1) {
                            actionGroupNameDao.delete(actionGroupName);
                        }
                        actionGroupAdapter.remove(position);
                    }
                    // The group's stored actions are deleted whether or not a group record
                    // existed.
                    List<ActionInfo> list2 = actionInfoDao.queryBuilder().where(ActionInfoDao.Properties.ActionGroupName.eq(item)).build().list();
                    if (list2 != null) {
                        for (ActionInfo actionInfo : list2) {
                            actionInfoDao.delete(actionInfo);
                        }
                    }
                    break;
                case R.id.action_name:
                    //显示动作列表
                    List<ActionInfo> list = actionInfoDao.queryBuilder().where(ActionInfoDao.Properties.ActionGroupName.eq(item)).build().list();
                    mAdapter.getData().clear();
                    mAdapter.notifyDataSetChanged();
                    for (ActionInfo actionInfo : list) {
                        mAdapter.addData(actionInfo);
                    }
                    if (mPopWindow != null) {
                        mPopWindow.dismiss();
                    }
                    break;
            }
        }else if(adapter instanceof ProgrameMusicAdapter){
            switch (view.getId()){
                case R.id.action_name:
                    // The chosen track's index becomes musicByte, which is sent after the next
                    // 0xdd reply.
                    ProgrammeMusic programmeMusic = ((ProgrameMusicAdapter) adapter).getItem(position);
                    if(programmeMusic!=null) {
                        int index = programmeMusic.getIndex();
                        musicByte = Integer.valueOf(index).byteValue();
                        if (mPopWindow != null) {
                            mPopWindow.dismiss();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending timeout so its thread stops and no check runs after the activity is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        }
        super.onDestroy();
    }

}
