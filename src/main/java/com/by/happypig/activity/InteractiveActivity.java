/*
 * Plays a category of pieces from the dj.json asset on connected Bluetooth LE devices, one segment
 * at a time, and shows the current segment's text. onCreate reads the category from the
 * contentType extra, subscribes to notifications on every device connected at that moment, then
 * fills the list. Tapping a piece writes its first segment's play command to one device. Each 07bb
 * notification advances deviceIndex, updates the text and plays the next segment, and after the
 * last segment playback moves on to the next piece. deviceIndex is shared by the notify callback,
 * startPlay and getBleDevice, which use it to pick both the segment and the device.
 */
package com.by.happypig.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.adapter.ShigeAdapter;
import com.by.happypig.bean.Content;
import com.by.happypig.bean.DJ;
import com.by.happypig.bean.Data;
import com.by.happypig.utils.CHexConver;
import com.by.happypig.utils.Utils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InteractiveActivity extends AppCompatActivity implements BaseQuickAdapter.OnItemClickListener {
    @BindView(R.id.img_return_game)
    ImageView mImgReturnGame;
    @BindView(R.id.story_list_recycler)
    RecyclerView mStoryListRecycler;
    @BindView(R.id.tvContentTitle)
    TextView mTvContentTitle;
    @BindView(R.id.tvSegContent)
    TextView mTvSegContent;
    @BindView(R.id.img_setting_vloumn_1)
    ImageView mImgSettingVloumn1;
    @BindView(R.id.img_setting_vloumn_2)
    ImageView mImgSettingVloumn2;
    @BindView(R.id.img_setting_vloumn_3)
    ImageView mImgSettingVloumn3;
    private ArrayList<Content> dataList = new ArrayList<>();
    private ShigeAdapter mAdapter;
    private int type = 0;   //音乐是哪个界面传过来的标志
    private Intent mIntent = new Intent();
    /**
     * Holds deviceIndex as it was when a 07bb notification arrived, so the callback can tell
     * whether its first branch already advanced it.
     */
    private int tag = 0;
    /**
     * Zero-based segment counter for the current piece; it is reset to 0 for each new piece and
     * reaches the segment count once the last segment finishes.
     */
    private int deviceIndex = 0;
    /**
     * Cached by startPlay and read by the notify callback; it stays 0 until a piece has started.
     */
    private int mSegsize;
    private Content mContent;
    private DJ mDj;
    /**
     * Index in dataList of the piece now playing; interactive increments it to move on.
     */
    private int mPosition;

    /**
     * Writes go to UUID_WRITE under UUID_SERVICE, and 07bb replies come from UUID_NOTIFICATION,
     * which onDestroy also uses to remove the callbacks.
     */
    final String UUID_SERVICE = "0000AE00-0000-1000-8000-00805F9B34FB";
    final String UUID_WRITE = "0000AE01-0000-1000-8000-00805F9B34FB";
    final String UUID_NOTIFICATION = "0000AE02-0000-1000-8000-00805F9B34FB";

    final String TAG="InteractiveActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactive);
        ButterKnife.bind(this);
        final BaseApplication baseApplication = (BaseApplication) getApplication();
        type = getIntent().getIntExtra("contentType", 0);
        initBleMsgListener();
        // initView must come before initData, because the adapter wraps dataList itself and
        // initData then fills that same list; notifyDataSetChanged below makes the list redraw.
        initView();
        initData();

        mAdapter.notifyDataSetChanged();
    }



    /**
     * 初始化戏剧数据
     */
    private void initData() {
        String json = Utils.getJson(this.getApplicationContext(), "dj.json");
        Gson gson = new Gson();
        mDj = gson.fromJson(json, DJ.class);
        // contentType must equal one of the five TheaterSelectActivity constants. For any other
        // value getContentList returns null, and addAll then throws NullPointerException.
        List<Content> contentList = getContentList(mDj.getData());
        dataList.clear();
        dataList.addAll(contentList);
    }

    /**
     * Also sets the screen title for the chosen category, so mTvContentTitle must already be
     * bound.
     */
    private List<Content> getContentList(Data data) {
        List<Content> content = null;
        switch (type) {
            case TheaterSelectActivity.CONTENT_TYPE_POETRY:
                mTvContentTitle.setText("诗歌");
                content = mDj.getData().getShigeList().getContent();
                break;
            case TheaterSelectActivity.CONTENT_TYPE_FESTIVAL:
                mTvContentTitle.setText("节日");
                content = mDj.getData().getJieriList().getContent();
                break;
            case TheaterSelectActivity.CONTENT_TYPE_SONG:
                mTvContentTitle.setText("儿歌");
                content = mDj.getData().getErgeList().getContent();
                break;
            case TheaterSelectActivity.CONTENT_TYPE_TALK:
                mTvContentTitle.setText("相声");
                content = mDj.getData().getXiangshengList().getContent();
                break;
            case TheaterSelectActivity.CONTENT_TYPE_NURSERY_RHYME:
                mTvContentTitle.setText("童谣");
                content = mDj.getData().getTongyaoList().getContent();
                break;
        }

        return content;
    }

    private void initView() {
        mAdapter = new ShigeAdapter(R.layout.item_music, dataList);
        mStoryListRecycler.setLayoutManager(new LinearLayoutManager(this));
        mStoryListRecycler.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

    }

    @OnClick(R.id.img_return_game)
    public void onViewClicked() {
        sendCmdToAllDevice("07f1");
        sendCmdToAllDevice("0759");
        finish();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        sendCmdToAllDevice("0759");
        mPosition = position;
        mContent = dataList.get(position);
        // Restarting at 0 makes both the segment number and the device choice begin from the
        // first.
        deviceIndex = 0;
        mTvSegContent.setText(mContent.getSeginfo().get(0));
        mTvContentTitle.setText(mContent.getTitle());
        startPlay();
    }

    /**
     * 根据设备上传回来的讯息来更新页面文字信息。
     */
    private void interactive() {
        // Reached after the last segment's 07bb, when deviceIndex equals the segment count; for
        // example, with 3 segments, deviceIndex 3 moves to the next piece. Past the end of
        // dataList nothing more plays.
        if (mContent!=null && deviceIndex == mContent.getSegsize()){
            mPosition++;
            if (mPosition<= dataList.size()-1){
                mContent = dataList.get(mPosition);
                mTvContentTitle.setText(mContent.getTitle());
                mTvSegContent.setText(mContent.getSeginfo().get(0));
                deviceIndex = 0;
                startPlay();
            }
        }else if (mContent != null) {
            // Otherwise shows segment deviceIndex's text, so getSeginfo() must hold at least
            // segsize entries.
            mTvSegContent.setText(mContent.getSeginfo().get(deviceIndex));
        }
    }

    /**
     * 开始播放下一个段落信息
     */
    private void startPlay() {
        // Pads the one-based segment number to two digits, so 1 becomes 01.
        DecimalFormat df = new DecimalFormat("00");
        String idx = mContent.getIdx();
        mSegsize = mContent.getSegsize();
        // Worked example: idx 03, 4 segments and deviceIndex 2 give i 2, segid 03 and command
        // 070303. A segment count of 0 makes this modulo throw ArithmeticException.
        int i = deviceIndex % (mSegsize);
        String segid = df.format(i + 1);
        Log.e("TheaterActivity", "idx = " + idx + "/segid = " + segid);
        String cmd = "07" + idx + segid;

        byte[] data = CHexConver.hexStr2Bytes(cmd);
        // Only one device receives the command, chosen from the same deviceIndex, so consecutive
        // segments rotate across the connected devices.
        sendCmd(getBleDevice(), data);

    }
    /**
     * 初始化蓝牙消息监听器
     */
    private void initBleMsgListener() {
        // Only devices connected now are subscribed; a device that connects later never delivers
        // 07bb to this screen.
        List<BleDevice> bleDeviceList = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice d : bleDeviceList) {
            BleManager.getInstance()
                    .notify(d,
                            UUID_SERVICE,
                            UUID_NOTIFICATION,
                            new BleNotifyCallback() {
                                @Override
                                public void onNotifySuccess() {
                                    Log.e(TAG, "onNotifySuccess: 订阅成功");
                                }

                                @Override
                                public void onNotifyFailure(BleException exception) {
                                    Log.e(TAG, "onNotifySuccess: 订阅失败");
                                }

                                @Override
                                public void onCharacteristicChanged(byte[] data) {
                                    String hexData = CHexConver.bytesToHex(data);
                                    Log.e(TAG, "device msg = " + hexData);
                                    // Trace with 3 segments: from deviceIndex 0, a 07bb raises it
                                    // to 1, shows segment text 1 and plays 02, and the next 07bb
                                    // plays 03. At deviceIndex 2 the first branch is skipped, so
                                    // tag still equals deviceIndex. The second branch then raises
                                    // it to 3, and interactive switches pieces.
                                    if (hexData.equals("07bb")) {
                                        tag = deviceIndex;
                                        if (deviceIndex < mSegsize - 1) {
                                            deviceIndex++;
                                            interactive();
                                            startPlay();
                                        }
                                        if (tag == deviceIndex) {
                                            deviceIndex = deviceIndex + 1;
                                            interactive();
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * 根据计数器值返回不同的设备
     * @return
     */
    private BleDevice getBleDevice() {
        BleDevice bleDevice = null;
        //防止当没有设备实例，但是指令一直发出，造成数组越界
        if (BleManager.getInstance().getAllConnectedDevice().size() != 0) {
            // With 2 devices, segments 0, 2, … go to the first device and segments 1, 3, … go to
            // the second. With no device connected the method returns null.
            int i = deviceIndex % (BleManager.getInstance().getAllConnectedDevice().size());
            bleDevice = BleManager.getInstance().getAllConnectedDevice().get(i);
        }
        return bleDevice;
    }

    @OnClick({R.id.img_setting_vloumn_1,
            R.id.img_setting_vloumn_2,
            R.id.img_setting_vloumn_3})
    public void onViewClicked(View view) {
        mImgSettingVloumn1.setImageResource(R.mipmap.more_volume_xiao_click);
        sendCmdToAllDevice("0759");
        // Each button resets all three images through clearClick, highlights itself and sends its
        // own command: button 1 sends 0803, button 2 sends 0802 and button 3 sends 0801, each
        // after 0759 has gone to every device.
        switch (view.getId()) {
            case R.id.img_setting_vloumn_1:
                clearClick();
                mImgSettingVloumn1.setImageResource(R.mipmap.more_volume_xiao_click);
                sendCmdToAllDevice("0803");

                break;
            case R.id.img_setting_vloumn_2:
                clearClick();
                mImgSettingVloumn2.setImageResource(R.mipmap.more_volume_zhong_click);
                sendCmdToAllDevice("0802");

                break;
            case R.id.img_setting_vloumn_3:
                clearClick();
                mImgSettingVloumn3.setImageResource(R.mipmap.more_volume_da_click);
                sendCmdToAllDevice("0801");

                break;
        }
    }

    /***
     * 清除Image选择
     */
    private void clearClick() {
        mImgSettingVloumn1.setImageResource(R.drawable.btn_setting_volume_1);
        mImgSettingVloumn2.setImageResource(R.drawable.btn_setting_volume_2);
        mImgSettingVloumn3.setImageResource(R.drawable.btn_setting_volume_3);
    }
    /**
     * 给当前所有连接的设备发送蓝牙指令
     * @param cmd      指令
     */
    public void sendCmdToAllDevice(String cmd) {
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice bleDevice : allConnectedDevice) {
            sendCmd(bleDevice, CHexConver.hexStr2Bytes(cmd));
        }
    }
    private void sendCmd(BleDevice bleDevice, String hex) {
        sendCmd(bleDevice, CHexConver.hexStr2Bytes(hex));
    }

    private void sendCmd(BleDevice bleDevice, byte[] data) {
        // The callback only logs successful writes, with the hex of the bytes just written.
        BleManager.getInstance().write(
                bleDevice,
                UUID_SERVICE,
                UUID_WRITE,
                data,
                new BleWriteCallback() {


                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        Log.e(TAG, "onWriteSuccess: 发送成功" + CHexConver.bytesToHex(justWrite));

                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Drops this screen's listeners, so a closed screen no longer reacts to the robots.
        for (BleDevice d : BleManager.getInstance().getAllConnectedDevice()) {
            BleManager.getInstance().removeNotifyCallback(d, UUID_NOTIFICATION);
        }
        super.onDestroy();
    }
}
