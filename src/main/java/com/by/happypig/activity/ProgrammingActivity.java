/*
 * Runs a Blockly block program on a Bluetooth robot by exchanging short hex commands as broadcast
 * intents. Pressing run autosaves the workspace and starts code generation. The generation
 * callback parses the saved workspace XML into six flat block lists, one per start-block kind; the
 * normal start runs at once, while the others wait for matching sensor slices in device replies.
 * Execution is a stack of CurrentBean cursors in runTask: runNextBlock sends one block's command,
 * and each later read.success reply calls it again, so the program advances one block per reply.
 * Timers only post messages to mHandler, tapping an idle block previews it through show, and
 * stopRun resets everything.
 */
package com.by.happypig.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.by.happypig.R;
import com.by.happypig.bean.BlockExecuteBean;
import com.by.happypig.bean.CurrentBean;
import com.by.happypig.bean.MyBlock;
import com.by.happypig.compiler.GlobalMembersPuppyGoLanguage;
import com.by.happypig.service.BleService;
import com.by.happypig.utils.CHexConver;
import com.by.happypig.utils.FileUtil;
import com.by.happypig.utils.SPUtils;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.Dragger;
import com.google.blockly.model.Block;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldDropdown;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProgrammingActivity extends AbstractBlocklyActivity implements Dragger.BlockViewOnClickListener {
    private static final String TAG = "BlocklyActivity";
    /**
     * Returned from getGeneratorsJsPaths for the base activity's code generation step.
     */
    private static final List<String> JAVASCRIPT_GENERATORS = Arrays.asList("default/myBlocksJs.js");

    /**
     * Flat block list for the normal start chain, filled by readAll. Element 0 is the start block
     * itself, so execution begins at index 1, and a list of size 1 has nothing to run under its
     * start block.
     */
    private ArrayList<BlockExecuteBean> execut1 = new ArrayList<>(); // normal_start
    /**
     * execut2 to execut6 have the same layout. They are pushed only by the broadcast receiver when
     * the matching sensor slice of a device reply fires, and only when they hold more than the
     * start block.
     */
    private ArrayList<BlockExecuteBean> execut2 = new ArrayList<>(); // khead_start
    private ArrayList<BlockExecuteBean> execut3 = new ArrayList<>(); // tchin_start
    private ArrayList<BlockExecuteBean> execut4 = new ArrayList<>(); // obs_start
    private ArrayList<BlockExecuteBean> execut5 = new ArrayList<>(); // tbutt_start
    private ArrayList<BlockExecuteBean> execut6 = new ArrayList<>(); // fall_start
    /**
     * Execution stack whose last element is the cursor runNextBlock works on. Loop and branch
     * bodies are pushed as new cursors, and a triggered start is pushed on top of whatever was
     * running. A cursor is removed when its final block is handled, which lets the cursor beneath
     * resume at the index it had kept.
     */
    private ArrayList<CurrentBean> runTask = new ArrayList<>();

    private Map<String, String> variables = new HashMap<>();
    private GlobalMembersPuppyGoLanguage mCompiler;
    private Map<Integer, Integer> mCompilerId;
    private String mFilePath;

    private boolean isPaired;
    private Map<String, byte[]> mActionList;
    /**
     * Replaced by a fresh empty list in showLine before the project file is parsed again.
     */
    private ArrayList<MyBlock> mBlocks;
    private BluetoothAdapter mBluetoothAdapter;
    private Map<String, String> mClickAction;
    /**
     * Connecting animation started by the run button while disconnected and stopped by the
     * connect.success branch of the receiver.
     */
    private AnimationDrawable mConnectAnim;
    private BluetoothDevice mDevice;
    /**
     * Blocks searched by returnBlockPosition when matching a MyBlock by id.
     */
    private ArrayList<Block> mSpaceViews;
    /**
     * Minute-interval idle check that posts message 1; cancelled by the return button and in
     * onDestroy.
     */
    private TimerTask mStateTask;
    private Timer mStateTimer;
    /**
     * The one polling task currently scheduled on timer, if any; every place that cancels it also
     * clears timerIsRun.
     */
    private TimerTask mTimerTask;

    /**
     * Built with the no-argument constructor, so it is bound to the thread that creates the
     * activity, the main thread. TimerTasks run on the Timer thread and only send it messages,
     * which keeps runNextBlock and every view change on one thread. Message 0 asks the device for
     * state, 1 sends idle checks and 3 resumes execution.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The state request goes out only during a run, so a delayed or polled message
                    // 0 that arrives after stopRun does nothing. The device's answer comes back as
                    // read.success and drives the next step.
                    if (isRunState) {
                        Intent intent = new Intent("com.by.happydog.action.ask.state");
                        sendBroadcast(intent);
                    }
                    break;

                case 1:
                    Log.e(TAG, "handleMessage: 校验 isRunState" + isRunState);
                    // Sent 300 ms after a connect success, from onServiceDisconnected, and once a
                    // minute by mStateTask, but only while no program runs, so these three fixed
                    // commands never mix with a program's command sequence.
                    if (!isRunState) {
                        byte[] check = CHexConver.hexStr2Bytes("0a01");
                        sendBytes(check);
                        byte[] forward = CHexConver.hexStr2Bytes("1201");
                        sendBytes(forward);
                        byte[] checkEye1 = CHexConver.hexStr2Bytes("1001");
                        sendBytes(checkEye1);
                    }
                    break;
                case 3:
                    // The loop and branch cases post message 3 two seconds late to resume
                    // execution without waiting for a device reply.
                    runNextBlock();
                    break;
            }
        }
    };

    /**
     * Remaining counts keyed by block id, shared by repeat_number, the kick blocks during a run
     * and the kick previews in show. A key is created from the block's field on its first visit
     * and drops by one per visit; stopRun clears the whole map.
     */
    private Map<String, Integer> repeatTime = new HashMap<>();
    /**
     * Edge detectors that let one sustained sensor state start its program only once.
     * lastDzTrigger is re-armed by every 02 reading of the fall slice, lastHwTrigger by every 00
     * reading of the obstacle slice.
     */
    private String lastDzTrigger = "00";
    private String lastHwTrigger = "00";
    /**
     * Set false by the run button and true by the first reply handled while idle; once true, later
     * idle replies are parsed too and keep bleReciverMsg current.
     */
    private boolean initState = false;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the three broadcasts registered in onCreate. Every read.success is a device
            // reply: during a run it updates bleReciverMsg, may push a triggered program and calls
            // runNextBlock, and this is what moves a program forward one block per reply.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.by.ble.action.connect.failed":
                        Log.e(TAG, "onReceive: BLE_CONNECT_FAILED");
                        // Shows the disconnected icon; a later run tap then takes the
                        // not-connected branch with its toast and animation.
                        mIvRun.setImageResource(R.mipmap.action_btn_turn_lanyaduankai);
                        break;
                    case "com.by.ble.action.connect.success":
                        // Acts only when the application object confirms the connection: idle
                        // checks are sent 300 ms later through message 1, and the connecting
                        // animation is stopped before the ready icon is set.
                        if (BaseApplication.getInstance().getBleConnected()) {
                            mHandler.sendEmptyMessageDelayed(1, 300);
                            if (mConnectAnim != null) {
                                mConnectAnim.stop();
                            }
                            mIvRun.setImageResource(R.mipmap.action_btn_turn_kaishi3);
                            Log.e(TAG, "onReceive: BLE_CONNECT_SUCCESS");
                        }
                        break;
                    case "com.by.ble.action.read.success":
                        Log.e(TAG, "onReceive: flag = " + flag);
                        // Flag 2 means a turn's second command has gone out; the first reply after
                        // it clears the step state so the next two-step block starts from its
                        // first step.
                        if (flag == 2) {
                            flag = -1;
                        }

                        // While idle with flag 1, a tap preview is halfway through a two-step
                        // turn, so this reply is spent replaying show on the tapped block to send
                        // the second step. In every other case the reply is parsed.
                        if (isRunState || flag != 1) {
                            // During a run every reply is parsed. While idle, the very first reply
                            // only sets initState and may send a get-up command; idle replies
                            // after that are parsed as well.
                            if (isRunState || initState) {
                                byte[] reads = intent.getByteArrayExtra("read");
                                String reply = CHexConver.bytesToHex(reads);
                                // Only replies that start with 12 and are at least twelve hex
                                // characters long are stored and parsed. The five two-character
                                // slices at offsets 2, 4, 6, 8 and 10 hold the sensor states named
                                // in the comments beside them.
                                if (reply.startsWith("12") && reply.length() >= 12) {
                                    bleReciverMsg = reply;
                                    String tbTrigger = bleReciverMsg.substring(2, 4); // 头部触发
                                    String xbTrigger = bleReciverMsg.substring(4, 6); // 下巴触发
                                    String hwTrigger = bleReciverMsg.substring(6, 8); // 红外触发
                                    String bbTrigger = bleReciverMsg.substring(8, 10); // 背部触发
                                    String dzTrigger = bleReciverMsg.substring(10, 12); // 倒置触发

                                    // Example of the fall edge: slices 02, 01, 01, 02, 03 start
                                    // the fall program on the first 01 and on the 03 only, since
                                    // each firing stores its value here until a 02 re-arms it.
                                    if (dzTrigger.equals("02")) {
                                        lastDzTrigger = dzTrigger;
                                    }
                                    Log.e(TAG, "onReceive: lastDzTrigger = " + lastDzTrigger + "    dzTrigger = " + dzTrigger);
                                    // Example of the obstacle edge: readings 00, 01, 01, 00, 01
                                    // start the obstacle program twice, once after each 00.
                                    if (hwTrigger.equals("00")) {
                                        lastHwTrigger = hwTrigger;
                                    }
                                    Log.e(TAG, "onReceive: lastHwTrigger = " + lastHwTrigger + "    hwTrigger = " + hwTrigger);

                                    String state1 = tbTrigger.equals("01") ? "头部触发    " : " ";
                                    String state2 = xbTrigger.equals("01") ? "下巴触发    " : " ";
                                    String state3 = hwTrigger.equals("01") ? "红外触发    " : " ";
                                    String state4 = bbTrigger.equals("01") ? "背部触发    " : " ";
                                    String state5 = dzTrigger.equals("02") ? "站立  " : "倒置触发 ";
                                    Log.e(TAG, "onReceive: state = " + state1 + state2 + state3 + state4 + state5);

                                    // Hides the orientation tip set by runNextBlock once the fall
                                    // slice reads 02 again.
                                    if (dzTrigger.equals("02")) {
                                        mIvTips2.setVisibility(View.GONE);
                                    }
                                    // At most one trigger starts per reply; the else-if order
                                    // gives head, chin, obstacle, back and then fall priority.
                                    // Each needs more than the start block in its list and starts
                                    // at index 1, past that block. The new cursor sits on top, so
                                    // it runs before the interrupted program resumes.
                                    if (tbTrigger.equals("01") && execut2.size() > 1) {
                                        CurrentBean triggerBean = new CurrentBean(execut2, 1);
                                        runTask.add(triggerBean);
                                        Log.e(TAG, "onReceive: 头部触发开始");
                                    } else if (xbTrigger.equals("01") && execut3.size() > 1) {
                                        Log.e(TAG, "onReceive: 下巴触发开始");
                                        CurrentBean triggerBean = new CurrentBean(execut3, 1);
                                        runTask.add(triggerBean);

                                    } else if (hwTrigger.equals("01") && execut4.size() > 1 && !lastHwTrigger.equals(hwTrigger)) {
                                        Log.e(TAG, "onReceive: 红外触发开始");
                                        lastHwTrigger = hwTrigger;
                                        CurrentBean triggerBean = new CurrentBean(execut4, 1);
                                        runTask.add(triggerBean);
                                    } else if (bbTrigger.equals("01") && execut5.size() > 1) {
                                        Log.e(TAG, "onReceive: 背部触发开始");
                                        CurrentBean triggerBean = new CurrentBean(execut5, 1);
                                        runTask.add(triggerBean);
                                    } else if (!dzTrigger.equals("02") && execut6.size() > 1 && !lastDzTrigger.equals(dzTrigger)) {
                                        lastDzTrigger = dzTrigger;
                                        Log.e(TAG, "onReceive: 倒置触发开始");
                                        CurrentBean triggerBean = new CurrentBean(execut6, 1);
                                        runTask.add(triggerBean);
                                    }
                                    // Called even when nothing was triggered, so each parsed reply
                                    // advances whatever cursor is on top of runTask.
                                    runNextBlock();
                                }
                            } else {
                                // First idle reply: the fall slice is read from the previously
                                // stored bleReciverMsg, not from this reply. With the initial
                                // default text the slice at 10 to 12 matches neither 01 nor 03, so
                                // bytes stays null and sendBytes sends nothing.
                                initState = true;
                                String dzStates = bleReciverMsg.substring(10, 12);
                                byte[] bytes = null;
                                if (dzStates.equals("01")) {
                                    bytes = CHexConver.hexStr2Bytes("0b0e"); // 右起来
                                } else if (dzStates.equals("03")) {
                                    bytes = CHexConver.hexStr2Bytes("0b0d"); // 左起来
                                }
                                sendBytes(bytes);
                            }
                        } else {
                            // Second half of a previewed two-step turn; see the turn cases in
                            // show.
                            show(clickBlcok);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Cleared by readAll when a duplicate or unrecognised start block is found;
     * onFinishCodeGeneration then refuses to run, and stopRun sets it back to true for the next
     * attempt.
     */
    private boolean checkCompile = true;
    /**
     * True while a polling task is scheduled in mTimerTask, checked so that only one poller runs
     * at a time.
     */
    private boolean timerIsRun = false;
    /**
     * Latest parsed reply as hex text. runNextBlock and checkCondition read its slices, so loops
     * and branches decide on the most recent reply rather than asking the device again.
     */
    private String bleReciverMsg = "12 00 00 00 00 00";
    /**
     * Called when the base activity finishes code generation started by onRunCode from the run
     * button.
     */
    CodeGenerationRequest.CodeGeneratorCallback mCodeGeneratorCallback = new CodeGenerationRequest.CodeGeneratorCallback() {
        @Override
        public void onFinishCodeGeneration(String generatedCode) {
            // Path of the saved project under the app's files directory, built from
            // projectFileName; the run button autosaved just before, so the parse sees the current
            // workspace.
            mFilePath = getFilesDir() + "/" + projectFileName;
            // Appends into execut1 to execut6 and may clear checkCompile; the duplicate-start
            // check relies on the lists starting empty, which stopRun ensures between runs.
            readDomFile(new File(mFilePath));
            String projectXml = FileUtil.readFile2String(new File(mFilePath));
            Log.e(TAG, "onFinishCodeGeneration: " + mFilePath + "\n" + projectXml);

            // Refuses to run when parsing found an error or no start block produced anything: the
            // tips panel is shown and the robot gets the stop commands.
            if (!checkCompile || (execut1.size() == 0 && execut2.size() == 0 && execut3.size() == 0 && execut4.size() == 0
                    && execut5.size() == 0 && execut6.size() == 0)) {
                isRunState = false;
                showDialog();
                stopRun();

            } else {
                // Cancels an idle poller left from earlier so it does not keep requesting state
                // alongside the new program.
                if (timerIsRun) {
                    timerIsRun = false;
                    mTimerTask.cancel();
                }
                // A normal start with at least one block under it runs immediately from index 1.
                if (execut1.size() > 1) {
                    CurrentBean currentBean = new CurrentBean(execut1, 1);
                    runTask.add(currentBean);
                    runNextBlock();
                } else {
                    // Only trigger programs, or a bare normal start: poll every 200 ms through
                    // message 0 so replies keep arriving and the receiver can detect a trigger.
                    // runNextBlock cancels this poller as soon as a cursor exists.
                    timerIsRun = true;
                    mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(0);
                            Log.e(TAG, "run: onFinishCodeGeneration Handler run");
                        }
                    };
                    timer.schedule(mTimerTask, 0, 200);
                    // The prompt names only the first non-empty trigger list in the order head,
                    // chin, obstacle, back, fall; with execut2 and execut4 both filled, only the
                    // head phrase appears.
                    String tips = "请";
                    if (execut2.size() > 0) {
                        tips += "或 按头 ";
                    } else if (execut3.size() > 0) {
                        tips += "或 摸下巴 ";
                    } else if (execut4.size() > 0) {
                        tips += "或 前方有障碍 ";
                    } else if (execut5.size() > 0) {
                        tips += "或 摸背 ";
                    } else if (execut6.size() > 0) {
                        tips += "或 推倒 ";
                    }
                    tips += "开始";

                    String tipText = tips;
                    // Updated through runOnUiThread so the view changes on the main thread
                    // whichever thread delivers this callback; the tip is hidden again one second
                    // later through mHandler.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvTips3.setText(tipText);
                            mTvTips3.setVisibility(View.VISIBLE);
                        }
                    });

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTvTips3.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
            }
        }
    };

    int repeat_cur_number = 0;
    /**
     * Step state shared by the two-step blocks in runNextBlock and show and by the receiver. -1
     * means ready for a first step, 1 means the first command of a sound or turn was sent, and 2
     * means a turn's second command was sent; the next reply resets 2 to -1.
     */
    int flag = -1;
    private String mStartMod = "";
    private int mRunState = -1;
    private boolean isRun = false;
    /**
     * True from the start of a scan in scanLeDevice until it stops, either after 15 seconds or
     * when connectBle finds a match.
     */
    boolean mScanning = false;
    boolean isOpening = false;
    /**
     * Set from the connected profile device in getConnectedDevice; connectname is later cut to its
     * last seven characters and commonAddress holds that device's address.
     */
    String curName = "";
    String connectname = "";
    String commonAddress = "";
    private Map<Integer, String> actionMap = new HashMap<>();
    private Intent mIntent = new Intent("com.by.happydog.action.ask.state");
    /**
     * Single Timer that runs every polling task. Each poll creates a new TimerTask because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private Timer timer = new Timer();
    ArrayList<Integer> list = new ArrayList<>();
    int continueSize = 0;
    int addSize = 0;
    int lastViewflag = 0;

    @Override
    @NonNull
    protected String getToolboxContentsXmlPath() {
        return "default/toolbox.xml";
    }

    @Override
    @NonNull
    protected List<String> getBlockDefinitionsJsonPaths() {
        return Arrays.asList("default/myBlocks.json");
    }

    @Override
    @NonNull
    protected List<String> getGeneratorsJsPaths() {
        return JAVASCRIPT_GENERATORS;
    }

    @Override
    @NonNull
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        // Hands the base activity the callback above, so finishing code generation leads straight
        // into parsing and running.
        return mCodeGeneratorCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block taps are delivered to onClick, which previews them while idle.
        setBlocklyOnClickListener(this);

        // Idle check scheduled 300 ms after creation and then once a minute; message 1 only sends
        // while no program runs.
        mStateTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        };
        mStateTimer = new Timer();
        mStateTimer.schedule(mStateTask, 300, 1000 * 60 * 1);

        // Starts with the disconnected icon when no connection is known; a later connect.success
        // broadcast switches it to the ready icon.
        if (!BaseApplication.getInstance().getBleConnected()) {
            mIvRun.setImageResource(R.mipmap.action_btn_turn_lanyaduankai);
        }

        mIvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a running program first so the robot receives the stop commands, then
                // autosaves and cancels the minute check before finishing.
                if (isRunState) {
                    mIvRun.setImageResource(R.mipmap.action_btn_turn_kaishi3);
                    stopRun();
                }
                onAutosave();
                setResult(RESULT_OK);
                if (mStateTask != null) {
                    mStateTask.cancel();
                }

                finish();
            }
        });

        mIvRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for two seconds so a quick second tap cannot stop or restart the
                // program before the delayed steps below have fired.
                mIvRun.setClickable(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIvRun.setClickable(true);
                    }
                }, 2000);
                if (isRunState) {
                    mIvRun.setImageResource(R.mipmap.action_btn_turn_kaishi3);
                    // Resetting flag keeps a half-finished sound or turn from carrying into the
                    // next run or preview.
                    flag = -1;
                    stopRun();

                } else if (BaseApplication.getInstance().getBleConnected()) { // 蓝牙连接成功
                    // isRunState is set before anything is sent so the receiver treats the coming
                    // replies as run replies, and autosave writes the project file that the
                    // generation callback parses.
                    isRunState = true;
                    initState = false;
                    Log.e(TAG, "onClick: onAutosave");
                    onAutosave();
                    mRlMo.setVisibility(View.VISIBLE);
                    mIvRun.setImageResource(R.mipmap.action_btn_turn_kaishi5);
                    if (getController().getWorkspace().hasBlocks()) {
                        // A state request goes out at 1000 ms so a fresh reply is due, and code
                        // generation starts at 1400 ms; its callback parses the file and begins
                        // execution.
                        mHandler.sendEmptyMessageDelayed(0, 1000);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onRunCode();
                            }
                        }, 1400);

                    } else {
                        Log.i(TAG, "No blocks in workspace. Skipping run request.");
                    }

                } else {
                    // Not connected: a toast plus the connecting animation, which the receiver's
                    // connect.success branch stops.
                    Toast.makeText(ProgrammingActivity.this, "蓝牙断开了，请等待连接上蓝牙以后，运行程序！", Toast.LENGTH_SHORT).show();
                    mIvRun.setImageResource(R.drawable.anim_connect_ble);
                    mConnectAnim = (AnimationDrawable) mIvRun.getDrawable();
                    mConnectAnim.start();
                }
            }
        });

        // Receives device replies and connection results; without this registration no reply would
        // reach runNextBlock and a run would never advance.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        intentFilter.addAction("com.by.ble.action.connect.success");
        intentFilter.addAction("com.by.ble.action.connect.failed");
        registerReceiver(mBroadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);
    }

    @Override
    protected void stopRun() {
        isRunState = false;
        checkCompile = true;
        if(mTimerTask != null){
            timerIsRun = false;
            mTimerTask.cancel();
        }
        runTask.clear();
        execut1.clear();
        execut2.clear();
        execut3.clear();
        execut4.clear();
        execut5.clear();
        execut6.clear();
        repeatTime.clear();

        byte[] bytes = CHexConver.hexStr2Bytes("0b03"); // 趴下
        Intent intent1 = new Intent("com.by.ble.action.write");
        intent1.putExtra("text", bytes);
        sendBroadcast(intent1);

        byte[] checkEye1 = CHexConver.hexStr2Bytes("1001");
        Intent intentEye1 = new Intent("com.by.ble.action.write");
        intentEye1.putExtra("text", checkEye1);
        sendBroadcast(intentEye1);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: send zhuan yan quan");
                byte[] bytes = CHexConver.hexStr2Bytes("1205");
                Intent intent1 = new Intent("com.by.ble.action.write");
                intent1.putExtra("text", bytes);
                sendBroadcast(intent1);
                mRlMo.setVisibility(View.GONE);
            }
        }, 200);
    }

    /***
     * 执行下一块积木
     */
    private void runNextBlock() {
        // Works on the top cursor only. Each call handles one block and usually sends one command;
        // blocks that send nothing this step, such as exhausted counters or false conditions,
        // recurse at once to the next block so no reply is wasted. With an empty stack during a
        // run, a 1 s poller keeps state requests flowing so triggers can still fire.
        CurrentBean currentBean = runTask.size() == 0 ? null :
                runTask.get(runTask.size() - 1);
        if (currentBean != null) {
            // A cursor exists, so any poller is stopped; from here on the replies to sent commands
            // drive the steps.
            if (mTimerTask != null) {
                timerIsRun = false;
                mTimerTask.cancel();
            }
            // Stores the current block in the shared field; getExecuteBlcok, getBlockSelectValue
            // and checkCondition all read it, so it must be set before any of them is called
            // below.
            blockExecuteBean = currentBean.getBlockList().get(currentBean.getIndex());
            String type = blockExecuteBean.getType();
            Log.e(TAG, "runNextBlock: index = " + currentBean.getIndex() + "   type = " + type);
            if (type != null) {
                // Shows the orientation tip when the last reply's fall slice is 01 or 03 and the
                // block is a movement. Each list leaves out the one get-up block for that side,
                // the same command the receiver's first idle reply sends for that state: 0b0e for
                // 01 and 0b0d for 03. Other slice values leave the tip as it is.
                String daozhi = bleReciverMsg.substring(10, 12);
                if (daozhi.equals("01")) {
                    if (type.equals("left_up") || type.equals("right_left_kick") || type.equals("underarm") ||
                            type.equals("tumble") || type.equals("push_up") || type.equals("action_left_fall") ||
                            type.equals("action_right_fall") || type.equals("twist_waist") || type.equals("shake") ||
                            type.equals("handstand") || type.equals("slipping") || type.equals("buttocks") ||
                            type.equals("pendulum_head") || type.equals("standing") || type.equals("sit_down") ||
                            type.equals("left_kick") || type.equals("right_kick") || type.equals("left_turn") ||
                            type.equals("right_turn") || type.equals("advance") || type.equals("butt_tremble") ||
                            type.equals("action_pee")) {
                        mIvTips2.setVisibility(View.VISIBLE);
                    } else {
                        mIvTips2.setVisibility(View.GONE);
                    }
                } else if (daozhi.equals("03")) {
                    if (type.equals("right_up") || type.equals("right_left_kick") || type.equals("underarm") ||
                            type.equals("tumble") || type.equals("push_up") || type.equals("action_left_fall") ||
                            type.equals("action_right_fall") || type.equals("twist_waist") || type.equals("shake") ||
                            type.equals("handstand") || type.equals("slipping") || type.equals("buttocks") ||
                            type.equals("pendulum_head") || type.equals("standing") || type.equals("sit_down") ||
                            type.equals("left_kick") || type.equals("right_kick") || type.equals("left_turn") ||
                            type.equals("right_turn") || type.equals("advance") || type.equals("butt_tremble") ||
                            type.equals("action_pee")) {
                        mIvTips2.setVisibility(View.VISIBLE);
                    } else {
                        mIvTips2.setVisibility(View.GONE);
                    }
                }
                // Stays null for blocks that send nothing on this step; sendBytes at the end skips
                // null.
                byte[] bytes = null;

                switch (type) {
                    case "howling": // 嚎叫声
                        // Sound blocks take two replies: the first visit sends the fixed 1204
                        // command, keeps the index and sets flag 1; the next visit sends the sound
                        // itself, advances or pops the cursor and resets flag to -1. The sound
                        // cases below follow the same pattern with their own codes.
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            // Setting the same index keeps the cursor on this block for its second
                            // step.
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d03");
                            Log.e(TAG, "runNextBlock: 嚎叫声");
                            // Advance rule used by every case: at the last block of its list the
                            // cursor is popped so the one beneath resumes, otherwise the index
                            // moves to the next block.
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "snoring_call": // 呼噜声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d02");
                            Log.e(TAG, "runNextBlock: 呼噜声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "wronged_call": // 委屈声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d09");
                            Log.e(TAG, "runNextBlock: 委屈声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "dou_b_t_call": // 疑惑声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d0b");
                            Log.e(TAG, "runNextBlock: 疑惑声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "sham_dead_call": // 装死声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d0c");
                            Log.e(TAG, "runNextBlock: 装死声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "gasp_call": // 喘气声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d0d");
                            Log.e(TAG, "runNextBlock: 喘气声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "demonstration_call": // 示威声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d0e");
                            Log.e(TAG, "runNextBlock: 示威声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "fart_call": // 放屁声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d10");
                            Log.e(TAG, "runNextBlock: 放屁声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "smell_call": // 闻东西
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d0a");
                            Log.e(TAG, "runNextBlock: 闻东西");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "wang": // 叫一次
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d05");
                            Log.e(TAG, "runNextBlock: 叫一次");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "spoiled_call": // 撒娇声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d07");
                            Log.e(TAG, "runNextBlock: 撒娇声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "sorrow_call": // 悲哀声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d01");
                            Log.e(TAG, "runNextBlock: 悲哀声");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "chew_call": // 咀嚼食物声音
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0d11");
                            Log.e(TAG, "runNextBlock: 咀嚼食物声音");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "guitar": // 吉他声
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            // The dropdown value is appended as text after a fixed prefix, so a
                            // value of 3 gives 0f0403. When no view is found the value is null and
                            // nothing is sent, but the cursor still advances and flag still
                            // resets.
                            String guitarNumber = (String) getBlockSelectValue("number");
                            if (guitarNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0f040" + guitarNumber);
                                Log.e(TAG, "runNextBlock: 吉他声" + 1);
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "string_music": // 弦乐
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            String string_musicNumber = (String) getBlockSelectValue("number");
                            if (string_musicNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0f050" + string_musicNumber);
                                Log.e(TAG, "runNextBlock: 弦乐");
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "piano": // 钢琴
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            String pianoNumber = (String) getBlockSelectValue("number");
                            if (pianoNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0f010" + pianoNumber);
                                Log.e(TAG, "runNextBlock: 钢琴");
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "keyboard": // 电子琴
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            String keyboardNumber = (String) getBlockSelectValue("number");
                            if (keyboardNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0f030" + keyboardNumber);
                                Log.e(TAG, "runNextBlock: 电子琴");
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "music_box": // 八音盒
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            String music_boxNumber = (String) getBlockSelectValue("number");
                            if (music_boxNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0f020" + music_boxNumber);
                                Log.e(TAG, "runNextBlock: 八音盒");
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "music": // 音乐
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("1204");
                            Log.e(TAG, "runNextBlock: 声音动作同步码");
                            currentBean.setIndex(currentBean.getIndex());
                            flag = 1;
                        } else if (flag == 1) {
                            // Reads the music field instead of number, behind prefix 0e0; a value
                            // of 2 gives 0e02.
                            String musicNumber = (String) getBlockSelectValue("music");
                            if (musicNumber != null) {
                                bytes = CHexConver.hexStr2Bytes("0e0" + musicNumber);
                                Log.e(TAG, "runNextBlock: 音乐");
                            }
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                            flag = -1;
                        }
                        break;
                    case "eye_circle": // 转眼圈
                        // Face and expression blocks are single-step: one command and an immediate
                        // advance, with flag left untouched.
                        bytes = CHexConver.hexStr2Bytes("1001");
                        Log.e(TAG, "runNextBlock: 转眼圈");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "sleep": // 休眠
                        bytes = CHexConver.hexStr2Bytes("1002");
                        Log.e(TAG, "runNextBlock: 休眠");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "like": // 喜
                        bytes = CHexConver.hexStr2Bytes("1003");
                        Log.e(TAG, "runNextBlock: 喜");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "heppy": // 乐
                        bytes = CHexConver.hexStr2Bytes("1004");
                        Log.e(TAG, "runNextBlock: 乐");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "sorrow": // 哀
                        bytes = CHexConver.hexStr2Bytes("1005");
                        Log.e(TAG, "runNextBlock: 哀");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "shuijiao": // 睡觉
                        bytes = CHexConver.hexStr2Bytes("1006");
                        Log.e(TAG, "runNextBlock: 睡觉");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "pee": // 撒尿
                        bytes = CHexConver.hexStr2Bytes("1007");
                        Log.e(TAG, "runNextBlock: 撒尿");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "please": // 讨好
                        bytes = CHexConver.hexStr2Bytes("1008");
                        Log.e(TAG, "runNextBlock: 讨好");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "charging": // 充电
                        bytes = CHexConver.hexStr2Bytes("1009");
                        Log.e(TAG, "runNextBlock: 充电");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "star": // 星星
                        bytes = CHexConver.hexStr2Bytes("100a");
                        Log.e(TAG, "runNextBlock: 星星");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "note": // 音符
                        // Prefix 100 plus the selected value, so value 5 gives 1005; a null value
                        // sends nothing but still advances.
                        String noteNnumber = (String) getBlockSelectValue("number");
                        if (noteNnumber != null) {
                            bytes = CHexConver.hexStr2Bytes("100" + noteNnumber);
                            Log.e(TAG, "runNextBlock: 音符");
                        }
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "angry": // 怒
                        bytes = CHexConver.hexStr2Bytes("1010");
                        Log.e(TAG, "runNextBlock: 怒");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "performance_die": // 装死
                        bytes = CHexConver.hexStr2Bytes("1011");
                        Log.e(TAG, "runNextBlock: 装死");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "protect_me": // 保护我
                        bytes = CHexConver.hexStr2Bytes("1012");
                        Log.e(TAG, "runNextBlock: 保护我");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "question": // 问号
                        bytes = CHexConver.hexStr2Bytes("1013");
                        Log.e(TAG, "runNextBlock: 问号");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "bluetooth": // 蓝牙符号
                        bytes = CHexConver.hexStr2Bytes("1014");
                        Log.e(TAG, "runNextBlock: 蓝牙符号");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "number": // 数字
                        // Prefix 101 plus the selected value, so value 4 gives 1014.
                        String number = (String) getBlockSelectValue("number");
                        if (number != null) {
                            bytes = CHexConver.hexStr2Bytes("101" + number);
                            Log.e(TAG, "runNextBlock: 数字");
                        }
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "repeat_number": // 次数循环
                        Log.e(TAG, "runNextBlock: 次数循环");
                        // Looping revisits this same block: the body is pushed without advancing,
                        // so when the body's cursor pops, the stack top is this block again and
                        // the counter is checked once more.
                        BlockView repeat_number_blockView = getExecuteBlcok();
                        if (repeat_number_blockView != null) {
                            Block repeat_number_block = repeat_number_blockView.getBlock();
                            Integer repeat_number = repeatTime.get(repeat_number_block.getId());
                            // The counter is created only on the first visit, from the param
                            // field. Example: param 3 stores 3; visits reduce it to 2, 1 and 0,
                            // pushing the body each time, and the fourth visit finds 0, removes
                            // the key and moves on, so the body runs three times.
                            if (repeat_number == null) {
                                int count = Integer.parseInt((String) getBlockSelectValue("param"));
                                repeatTime.put(repeat_number_block.getId(), count);
                            }
                            Integer repeat_number_count = repeatTime.get(repeat_number_block.getId());
                            if (repeat_number_count > 0) {
                                Log.e(TAG, "runNextBlock: repeat_number =" + repeat_number_block.getId() +
                                        " repeat_number_count = " + repeat_number_count);
                                repeatTime.put(repeat_number_block.getId(), repeat_number_count - 1);
                                ArrayList<BlockExecuteBean> part1 = blockExecuteBean.getPart1();
                                if (part1 != null) {
                                    CurrentBean bodyBean = new CurrentBean(part1, 0);
                                    // Nested lists hold no start block, so the body starts at
                                    // index 0 and its first block runs right away through the
                                    // recursive call.
                                    runTask.add(bodyBean);
                                    runNextBlock();
                                } else {
                                    // Empty body: only a state request is sent, so each reply uses
                                    // up one count.
                                    mHandler.sendEmptyMessage(0);
                                }
                            } else {
                                // Removing the key lets an enclosing loop re-enter this block
                                // later with a fresh count.
                                repeatTime.remove(repeat_number_block.getId());
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    runNextBlock();
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }
                            }
                        }
                        break;
                    case "repeat_while":
                        Log.e(TAG, "runNextBlock: while循环");
                        // The condition is tested against the last reply each time this block is
                        // on top. When true, the body is pushed without advancing, so after the
                        // body pops the condition is tested again.
                        Boolean whileParamIsTure = checkCondition(bleReciverMsg);
                        Log.e(TAG, "runNextBlock: repeat_while whileParamIsTure = " + whileParamIsTure);
                        if (whileParamIsTure) {
                            ArrayList<BlockExecuteBean> part1 = blockExecuteBean.getPart1();
                            if (part1 != null) {
                                CurrentBean bodyBean = new CurrentBean(part1, 0);
                                runTask.add(bodyBean);
                                // Resumes through message 3 instead of recursing, so the body
                                // starts two seconds later.
                                mHandler.sendEmptyMessageDelayed(3, 2000);

                            } else {
                                // Empty body: only a state request is sent, and each reply
                                // re-tests the condition on this same block.
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                                // Leaving a loop that ended its list also resumes two seconds
                                // later through message 3.
                                mHandler.sendEmptyMessageDelayed(3, 2000);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                                runNextBlock();
                            }
                        }
                        break;
                    case "if_reutrn":
                        Log.e(TAG, "runNextBlock: if_reutrn");
                        // A true condition runs part1 once. If the if is last in its list, the
                        // parent cursor is popped before the body is pushed; otherwise the parent
                        // is first moved past the if, so when the body finishes the parent
                        // continues after it.
                        Boolean ifParamIsTure = checkCondition(bleReciverMsg);
                        Log.e(TAG, "runNextBlock: ifParamIsTure=" + ifParamIsTure);
                        if (ifParamIsTure) {
                            ArrayList<BlockExecuteBean> part1 = blockExecuteBean.getPart1();
                            if (part1 != null) {
                                CurrentBean bodyBean = new CurrentBean(part1, 0);
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    runTask.add(bodyBean);
                                    runNextBlock();
                                    // Leaves the switch early; sendBytes still runs after it with
                                    // a null value, which it skips.
                                    break;
                                } else {
                                    runTask.add(bodyBean);
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }

                            } else {
                                // True condition with an empty body: moves on, and at the end of a
                                // list resumes after two seconds through message 3.
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    mHandler.sendEmptyMessageDelayed(3, 2000);
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }
                            }
                        } else {
                            // A false condition skips the body and handles the next block in the
                            // same call.
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                                runNextBlock();
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                                runNextBlock();
                            }
                        }
                        break;
                    case "if_else":
                        Log.e(TAG, "runNextBlock: if_else");
                        ArrayList<BlockExecuteBean> part;
                        // part1 is chosen on true and part2 on false; a branch with no blocks acts
                        // as a skip. The parent cursor is popped or advanced before recursing, as
                        // in if_reutrn.
                        if (checkCondition(bleReciverMsg)) {
                            part = blockExecuteBean.getPart1();
                        } else {
                            part = blockExecuteBean.getPart2();
                        }
                        if (part != null) {
                            CurrentBean bodyBean = new CurrentBean(part, 0);
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                                // The body replaces the finished parent, so when the body pops,
                                // the cursor beneath the parent resumes.
                                runTask.add(bodyBean);
                                runNextBlock();
                            } else {
                                runTask.add(bodyBean);
                                currentBean.setIndex(currentBean.getIndex() + 1);
                                runNextBlock();
                            }
                        } else {
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                                runNextBlock();
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                                runNextBlock();
                            }
                        }
                        break;
                    case "left_kick": // 左抖腿
                        // Kick blocks repeat their command through repeatTime: each visit with a
                        // count above zero sends one kick and stays on this block, so the next
                        // reply repeats it. Example: number 2 sends two kicks and the third visit
                        // removes the key and moves on, so an enclosing loop counts afresh.
                        BlockView left_kick = getExecuteBlcok();
                        if (left_kick != null) {
                            Block left_kickBlock = left_kick.getBlock();
                            Integer left_kickInteger = repeatTime.get(left_kickBlock.getId());
                            if (left_kickInteger == null) {
                                int count = Integer.parseInt((String) getBlockSelectValue("number"));
                                repeatTime.put(left_kickBlock.getId(), count);
                            }
                            Integer left_kickCount = repeatTime.get(left_kickBlock.getId());
                            if (left_kickCount > 0) {
                                repeatTime.put(left_kickBlock.getId(), left_kickCount - 1);
                                bytes = CHexConver.hexStr2Bytes("0b08");
                                Log.e(TAG, "runNextBlock: 左抖腿");
                            } else {
                                // Count used up: the block is left without sending, and the
                                // recursion handles the next block with this same reply.
                                repeatTime.remove(left_kickBlock.getId());
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    runNextBlock();
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }
                            }
                        }
                        break;
                    case "right_kick": // 右抖腿
                        BlockView right_kick = getExecuteBlcok();
                        if (right_kick != null) {
                            Block right_kickBlock = right_kick.getBlock();
                            Integer right_kickInteger = repeatTime.get(right_kickBlock.getId());
                            if (right_kickInteger == null) {
                                int count = Integer.parseInt((String) getBlockSelectValue("number"));
                                repeatTime.put(right_kickBlock.getId(), count);
                            }
                            Integer right_kickCount = repeatTime.get(right_kickBlock.getId());
                            if (right_kickCount > 0) {
                                repeatTime.put(right_kickBlock.getId(), right_kickCount - 1);
                                bytes = CHexConver.hexStr2Bytes("0b09");
                                Log.e(TAG, "runNextBlock: 右抖腿");
                            } else {
                                repeatTime.remove(right_kickBlock.getId());
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    runNextBlock();
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }
                            }
                        }
                        break;
                    case "left_turn": // 左转圈
                        Log.e(TAG, "left_turn: flag = " + flag);
                        // A time above 1 makes the turn two-step: the first visit sends 0b01, sets
                        // flag 1 and stays; the next visit sends the turn, sets flag 2, advances,
                        // and after time milliseconds sends two fixed commands. Example: time 3000
                        // sends them three seconds after the turn. A time of 0 or 1 sends only the
                        // turn and advances.
                        int left_turnTime = Integer.parseInt((String) getBlockSelectValue("time"));
                        if (left_turnTime > 1) {
                            if (flag == -1) {
                                flag = 1;
                                bytes = CHexConver.hexStr2Bytes("0b01"); // 站立
                                Log.e(TAG, "runNextBlock: 站立");
                            } else if (flag == 1) {
                                flag = 2;
                                bytes = CHexConver.hexStr2Bytes("0b04");
                                Log.e(TAG, "runNextBlock: 左转圈");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendBytes(CHexConver.hexStr2Bytes("07f1"));
                                        sendBytes(CHexConver.hexStr2Bytes("1201"));
                                    }
                                }, left_turnTime);
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                }
                            }
                        } else {
                            bytes = CHexConver.hexStr2Bytes("0b04");
                            Log.e(TAG, "runNextBlock: 左转圈");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                        }
                        break;
                    case "right_turn": // 右转圈
                        // Same scheme as left_turn, using 0b05 as the turn command.
                        int right_turnTime = Integer.parseInt((String) getBlockSelectValue("time"));
                        if (right_turnTime > 1) {
                            if (flag == -1) {
                                bytes = CHexConver.hexStr2Bytes("0b01"); // 站立
                                Log.e(TAG, "runNextBlock: 站立");
                                flag = 1;
                            } else if (flag == 1) {
                                bytes = CHexConver.hexStr2Bytes("0b05");
                                Log.e(TAG, "runNextBlock: 右转圈");
                                flag = 2;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendBytes(CHexConver.hexStr2Bytes("07f1"));
                                        sendBytes(CHexConver.hexStr2Bytes("1201"));
                                    }
                                }, right_turnTime);
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                }
                            }
                        } else {
                            bytes = CHexConver.hexStr2Bytes("0b05");
                            Log.e(TAG, "runNextBlock: 右转圈");
                            if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                runTask.remove(runTask.size() - 1);
                            } else {
                                currentBean.setIndex(currentBean.getIndex() + 1);
                            }
                        }
                        break;
                    case "left_up": // 左起来
                        bytes = CHexConver.hexStr2Bytes("0b0d");
                        Log.e(TAG, "runNextBlock: 左起来");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "right_up": // 右起来
                        bytes = CHexConver.hexStr2Bytes("0b0e");
                        Log.e(TAG, "runNextBlock: 右起来");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "advance": //匍匐前进
                        bytes = CHexConver.hexStr2Bytes("0b07");
                        Log.e(TAG, "runNextBlock: 匍匐前进");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "right_left_kick": // 左右抖腿
                        // Counted like left_kick, sending 0b0a on each visit while the count
                        // lasts.
                        BlockView right_left_kick = getExecuteBlcok();
                        if (right_left_kick != null) {
                            Block right_left_kickBlock = right_left_kick.getBlock();
                            Integer right_left_kickInteger = repeatTime.get(right_left_kickBlock.getId());
                            if (right_left_kickInteger == null) {
                                int count = Integer.parseInt((String) getBlockSelectValue("number"));
                                repeatTime.put(right_left_kickBlock.getId(), count);
                            }
                            Integer right_left_kickCount = repeatTime.get(right_left_kickBlock.getId());
                            if (right_left_kickCount > 0) {
                                repeatTime.put(right_left_kickBlock.getId(), right_left_kickCount - 1);
                                bytes = CHexConver.hexStr2Bytes("0b0a");
                                Log.e(TAG, "runNextBlock: 左右抖腿");
                            } else {
                                repeatTime.remove(right_left_kickBlock.getId());
                                if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                                    runTask.remove(runTask.size() - 1);
                                    runNextBlock();
                                } else {
                                    currentBean.setIndex(currentBean.getIndex() + 1);
                                    runNextBlock();
                                }
                            }
                        }
                        break;
                    case "underarm": // 趴下
                        bytes = CHexConver.hexStr2Bytes("0b03");
                        Log.e(TAG, "runNextBlock: 趴下");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "tumble": // 打滚
                        bytes = CHexConver.hexStr2Bytes("0b12");
                        Log.e(TAG, "runNextBlock: 打滚");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "push_up": // 俯卧撑
                        bytes = CHexConver.hexStr2Bytes("0b15");
                        Log.e(TAG, "runNextBlock: 俯卧撑");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "action_pee": // 撒尿
                        bytes = CHexConver.hexStr2Bytes("0b06");
                        Log.e(TAG, "runNextBlock: 撒尿");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "butt_tremble": // 屁股颤抖
                        bytes = CHexConver.hexStr2Bytes("0b14");
                        Log.e(TAG, "runNextBlock: 屁股颤抖");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "action_left_fall": // 左倒下
                        bytes = CHexConver.hexStr2Bytes("0b0b");
                        Log.e(TAG, "runNextBlock: 左倒下");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "action_right_fall": // 右倒下
                        bytes = CHexConver.hexStr2Bytes("0b0c");
                        Log.e(TAG, "runNextBlock: 右倒下");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "twist_waist": // 扭腰
                        bytes = CHexConver.hexStr2Bytes("0b13");
                        Log.e(TAG, "runNextBlock: 扭腰");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "shake": // 全身晃动
                        bytes = CHexConver.hexStr2Bytes("0b17");
                        Log.e(TAG, "runNextBlock: 全身晃动");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "handstand": // 倒立
                        bytes = CHexConver.hexStr2Bytes("0b0f");
                        Log.e(TAG, "runNextBlock: 倒立");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "slipping": // 滑步
                        bytes = CHexConver.hexStr2Bytes("0b10");
                        Log.e(TAG, "runNextBlock: 滑步");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "buttocks": // 翘臀
                        bytes = CHexConver.hexStr2Bytes("0b11");
                        Log.e(TAG, "runNextBlock: 翘臀");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "pendulum_head": // 摆头
                        bytes = CHexConver.hexStr2Bytes("0b16");
                        Log.e(TAG, "runNextBlock: 摆头");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "standing": // 站立
                        bytes = CHexConver.hexStr2Bytes("0b01");
                        Log.e(TAG, "runNextBlock: 站立");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "sit_down": // 坐下
                        bytes = CHexConver.hexStr2Bytes("0b02");
                        Log.e(TAG, "runNextBlock: 坐下");
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                        }
                        break;
                    case "delayed": //延时
                        Log.e(TAG, "runNextBlock: 延时");
                        // Waits by postponing the next state request: the cursor is advanced or
                        // popped now, and message 0 goes out after number milliseconds, so the
                        // reply that moves on arrives only after the delay. Example: number 1500
                        // holds the program for 1.5 s plus the reply time.
                        int delayedTime = Integer.parseInt((String) getBlockSelectValue("number"));
                        if (currentBean.getBlockList().size() == currentBean.getIndex() + 1) {
                            runTask.remove(runTask.size() - 1);
                            mHandler.sendEmptyMessageDelayed(0, delayedTime);
                        } else {
                            currentBean.setIndex(currentBean.getIndex() + 1);
                            mHandler.sendEmptyMessageDelayed(0, delayedTime);
                        }
                        break;
                    default:
                        break;
                }
                // Single send point for the command chosen above; null means nothing is sent for
                // this step.
                sendBytes(bytes);
            }
        } else {
            // Nothing left to run: during a run, a 1 s poller keeps asking for state so later
            // triggers can still start programs, and timerIsRun keeps a second poller from being
            // scheduled.
            if (!timerIsRun && isRunState) {
                timerIsRun = true;
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(0);
                        Log.e(TAG, "run: runNextBlock Handler run");
                    }
                };
                timer.schedule(mTimerTask, 0, 1000);
            }
        }
    }


    /**
     * Broadcasts the bytes as the text extra of the write action for the Bluetooth side; null is
     * ignored, which lets callers pass a command that was never set.
     */
    public void sendBytes(byte[] bytes) {
        if (bytes != null) {
            Intent intent = new Intent("com.by.ble.action.write");
            intent.putExtra("text", bytes);
            sendBroadcast(intent);
        }
    }

    /**
     * Parses the saved workspace XML with dom4j and walks the root's children with readAll at top
     * level. Any exception is only logged, so the lists keep whatever was collected before it and
     * onFinishCodeGeneration decides on that.
     */
    private void readDomFile(File file) {
        startType = 0;
        SAXReader saxReader = new SAXReader();
        try {
            Document document = saxReader.read(file);
            Element rootElement = document.getRootElement();
            Iterator<Element> iterator = rootElement.elementIterator();
            readAll(iterator, null);
        } catch (Exception e) {
            Log.e(TAG, "readDomFile: exception" + e.toString());
        }
    }

    /**
     * Also 2 to 6 for the trigger starts, matching getExecutList; readDomFile resets it, and it
     * persists between the readAll calls of one parse and picks the list that top-level blocks go to.
     */
    private int startType = 0; // 开始类型  0 无开始块 1 normal_start
    /**
     * Set when a statement element is seen and reset to 0 before that element's contents are
     * walked, so only its own contents go into part1 or part2.
     */
    private int statementPosition = 0; // 语句块位置  0 无语句块 1 if_do/while_do  2 else_do
    /**
     * Block currently handled by runNextBlock; set there and read by the field helpers and
     * checkCondition.
     */
    BlockExecuteBean blockExecuteBean = null;

    /**
     * Recursive walk that turns nested XML elements into flat lists. Children of a block,
     * including the element holding the following block, are walked with the same list, so a chain
     * ends up in document order with its start block at index 0. Statement elements hang a new
     * part1 or part2 list on the last bean added, which is why they must follow their owning
     * block.
     */
    private void readAll(Iterator<Element> iterator, ArrayList<BlockExecuteBean> executList) {
        while (iterator.hasNext()) {
            Element next = iterator.next();
            String elementName = next.getName();
            List<Attribute> attributes = next.attributes();
            // Until a start block has been seen, elements whose first attribute lacks start are
            // skipped, so blocks not under a start block are left out.
            if (startType < 1 && !attributes.get(0).getValue().contains("start")) {
                continue;
            }

            // Only elements with exactly four attributes are checked as start blocks. A second
            // start of an already filled kind fails the compile, sets startType to 0 and shows a
            // toast; a four-attribute element of an unknown type fails the same way.
            if (attributes.size() == 4) {
                if (attributes.get(0).getValue().contains("normal_start")) {
                    if (execut1.size() == 0) {
                        startType = 1;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的normal_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的程序开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else if (attributes.get(0).getValue().contains("khead_start")) {
                    if (execut2.size() == 0) {
                        startType = 2;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的khead_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的按头开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else if (attributes.get(0).getValue().contains("tchin_start")) {
                    if (execut3.size() == 0) {
                        startType = 3;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的tchin_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的下巴触摸开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else if (attributes.get(0).getValue().contains("obs_start")) {
                    if (execut4.size() == 0) {
                        startType = 4;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的obs_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的避障开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else if (attributes.get(0).getValue().contains("tbutt_start")) {
                    if (execut5.size() == 0) {
                        startType = 5;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的tbutt_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的后背触摸开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else if (attributes.get(0).getValue().contains("fall_start")) {
                    if (execut6.size() == 0) {
                        startType = 6;
                    } else {
                        startType = 0;
                        Log.e(TAG, "readAll: 编译不通过！发现重复的fall_start开始块。");
                        Toast.makeText(this, "编译不通过！发现重复的倒下开始块。", Toast.LENGTH_SHORT).show();
                        checkCompile = false;
                    }
                } else {
                    startType = 0;
                    Log.e(TAG, "readAll: 编译不通过！发现重复的fall_start开始块。");
                    Toast.makeText(this, "编译不通过！发现没有开始块的程序组。", Toast.LENGTH_SHORT).show();
                    checkCompile = false;
                }
            }

            BlockExecuteBean bean = null;
            // Only block elements become beans; other elements add nothing themselves, but their
            // children are still walked below.
            if (elementName.equals("block")) {
                bean = new BlockExecuteBean();
            }
            for (Attribute attribute : attributes) {
                String name = attribute.getName();
                if (name.equals("type")) {
                    bean.setType(attribute.getValue());
                } else if (name.equals("id")) {
                    bean.setId(attribute.getValue());
                } else if (name.equals("name")) {
                    String value = attribute.getValue();
                    // if_do and while_do bodies go to part1, else_do bodies to part2.
                    if (value.equals("if_do") || value.equals("while_do")) {
                        statementPosition = 1;
                    } else if (value.equals("else_do")) {
                        statementPosition = 2;
                    }
                }
            }

            if (executList != null) {
                // Inside a list, case 0 appends the bean and keeps its children in the same list,
                // while cases 1 and 2 give the previous bean a fresh body list and walk into that.
                switch (statementPosition) {
                    case 0:
                        if (bean != null) {
                            executList.add(bean);
                        }
                        readAll(next.elementIterator(), executList);
                        break;
                    case 1:
                        executList.get(executList.size() - 1).setPart1(new ArrayList<>());
                        statementPosition = 0;
                        readAll(next.elementIterator(), executList.get(executList.size() - 1).getPart1());
                        break;
                    case 2:
                        executList.get(executList.size() - 1).setPart2(new ArrayList<>());
                        statementPosition = 0;
                        readAll(next.elementIterator(), executList.get(executList.size() - 1).getPart2());
                        break;
                }

            } else {
                // Top level: the list is chosen by startType, and the start block plus its chain
                // go into it.
                ArrayList<BlockExecuteBean> list = getExecutList(startType);

                if (bean != null) {
                    list.add(bean);
                }

                readAll(next.elementIterator(), list);
            }
        }
    }

    /**
     * Maps startType 1 to 6 onto execut1 to execut6; any other value, including 0 after a compile
     * error, returns null.
     */
    public ArrayList<BlockExecuteBean> getExecutList(int startType) {
        ArrayList<BlockExecuteBean> executList = null;

        switch (startType) {
            case 1:
                executList = execut1;
                break;
            case 2:
                executList = execut2;
                break;
            case 3:
                executList = execut3;
                break;
            case 4:
                executList = execut4;
                break;
            case 5:
                executList = execut5;
                break;
            case 6:
                executList = execut6;
                break;
        }

        return executList;
    }

    /**
     * Finds the view of the block now executing by its id in the controller's id-to-view map. The
     * map holds weak references, so the result can be null, and callers then skip reading fields.
     */
    public BlockView getExecuteBlcok() {
        Map<String, WeakReference<BlockView>> blockIdToView2 =
                mBlocklyActivityHelper.getController()
                        .getBlockViewFactory().getBlockIdToView2();
        WeakReference<BlockView> blockViewWeakReference = blockIdToView2.get(blockExecuteBean.getId());
        return blockViewWeakReference.get();
    }

    /**
     * Reads the dropdown selection of the executing block by field name through its view,
     * returning null when no view is found. The named field must be a dropdown, or the cast
     * throws.
     */
    public Object getBlockSelectValue(String fieldName) {
        BlockView blockView = getExecuteBlcok();
        String selectedValue = null;
        if (blockView != null) {
            FieldDropdown fieldDropdown = (FieldDropdown) blockView.getBlock().getFieldByName(fieldName);
            selectedValue = fieldDropdown.getSelectedValue();
        }
        return selectedValue;
    }

    /**
     * Used by show for tapped blocks: reads the serialized value straight from the Block model, so
     * it needs neither the executing block nor its view.
     */
    public Object getBlockSelectValue(String fieldName, Block block) {
        String serializedValue = null;
        if (block != null) {
            Field fieldByName = block.getFieldByName(fieldName);
            serializedValue = fieldByName.getSerializedValue();
        }
        return serializedValue;
    }

    /**
     * 条件判断
     */
    private Boolean checkCondition(String bleReciverMsg) {
        // Evaluates the param dropdown of the executing block against the given reply: 1, 2 and 3
        // test the slice at 10 to 12 for 02, 01 and 03, while 4 and 5 test the slice at 6 to 8 for
        // 01 and 00. A missing or other param yields false. Example: param 4 with slice 01 gives
        // true.
        String param = (String) getBlockSelectValue("param");
        String hongwai = bleReciverMsg.substring(6, 8);
        String daozhi = bleReciverMsg.substring(10, 12);
        Log.e(TAG, "checkCondition: bleReciverMsg = " + bleReciverMsg);
        Log.e(TAG, "checkCondition: param = " + param + " daozhi =" + daozhi + " hongwai =" + hongwai);
        boolean isTrue = false;
        if (param != null) {
            switch (param) {
                case "1":
                    if (daozhi.equals("02")) {
                        isTrue = true;  // 非倒置触发状态
                    } else {
                        isTrue = false;
                    }
                    break;
                case "2":
                    if (daozhi.equals("01")) {
                        isTrue = true;
                    } else {
                        isTrue = false;
                    }
                    break;
                case "3":
                    if (daozhi.equals("03")) {
                        isTrue = true;
                    } else {
                        isTrue = false;
                    }
                    break;
                case "4":
                    if (hongwai.equals("01")) {
                        isTrue = true;  // 障碍物
                    } else {
                        isTrue = false;
                    }
                    break;
                case "5":
                    if (hongwai.equals("00")) {
                        isTrue = true;  // 无障碍物
                    } else {
                        isTrue = false;
                    }
                    break;
            }
        }
        return isTrue;
    }

    private Boolean checkCondition(String bleReciverMsg, Block block) {
        // Same tests as the one-argument form, with param still read from the executing block
        // rather than the given block; its case 3 compares with 02.
        String param = (String) getBlockSelectValue("param");
        String hongwai = bleReciverMsg.substring(6, 8);
        String daozhi = bleReciverMsg.substring(10, 12);
        boolean isTrue = false;
        if (param != null) {
            switch (param) {
                case "1":
                    if (daozhi.equals("02")) {
                        isTrue = true;  // 非倒置触发状态
                    } else {
                        isTrue = false;
                    }
                    break;
                case "2":
                    if (daozhi.equals("01")) {
                        isTrue = true;
                    } else {
                        isTrue = false;
                    }
                    break;
                case "3":
                    if (daozhi.equals("02")) {
                        isTrue = true;
                    } else {
                        isTrue = false;
                    }
                    break;
                case "4":
                    if (hongwai.equals("01")) {
                        isTrue = true;  // 障碍物
                    } else {
                        isTrue = false;
                    }
                    break;
                case "5":
                    if (hongwai.equals("00")) {
                        isTrue = true;  // 无障碍物
                    } else {
                        isTrue = false;
                    }
                    break;
            }
        }
        return isTrue;
    }

    /**
     * Last block tapped while idle; the receiver replays it through show when a previewed turn
     * waits for its second step.
     */
    private Block clickBlcok = null;

    @Override
    public void onClick(Block block) {
        Log.e(TAG, "onClick: ");
        // Taps only preview while idle, so a running program is not disturbed by extra commands.
        if (!isRunState) {
            clickBlcok = block;
            show(block);
        }
    }

    private void show(Block block) {
        // Sends one tapped block's command immediately, with no cursor and no advance. Sound
        // blocks skip the 1204 step used during a run, and field values are read from the Block
        // model through the two-argument getBlockSelectValue.
        if (block != null) {
            byte[] bytes = null;
            switch (block.getType()) {
                case "howling": // 嚎叫声
                    bytes = CHexConver.hexStr2Bytes("0D03");
                    Log.e(TAG, "runNextBlock: 嚎叫声");
                    break;
                case "snoring_call": // 呼噜声
                    bytes = CHexConver.hexStr2Bytes("0d02");
                    Log.e(TAG, "runNextBlock: 呼噜声");
                    break;
                case "wronged_call": // 委屈声
                    bytes = CHexConver.hexStr2Bytes("0d09");
                    Log.e(TAG, "runNextBlock: 委屈声");
                    break;
                case "dou_b_t_call": // 疑惑声
                    bytes = CHexConver.hexStr2Bytes("0d0b");
                    Log.e(TAG, "runNextBlock: 疑惑声");
                    break;
                case "sham_dead_call": // 装死声
                    bytes = CHexConver.hexStr2Bytes("0d0c");
                    Log.e(TAG, "runNextBlock: 装死声");
                    break;
                case "gasp_call": // 喘气声
                    bytes = CHexConver.hexStr2Bytes("0d0d");
                    Log.e(TAG, "runNextBlock: 喘气声");
                    break;
                case "demonstration_call": // 示威声
                    bytes = CHexConver.hexStr2Bytes("0d0e");
                    Log.e(TAG, "runNextBlock: 示威声");
                    break;
                case "fart_call": // 放屁声
                    bytes = CHexConver.hexStr2Bytes("0d10");
                    Log.e(TAG, "runNextBlock: 放屁声");
                    break;
                case "smell_call": // 闻东西
                    bytes = CHexConver.hexStr2Bytes("0d0a");
                    Log.e(TAG, "runNextBlock: 闻东西");
                    break;
                case "wang": // 叫一次
                    bytes = CHexConver.hexStr2Bytes("0d05");
                    Log.e(TAG, "runNextBlock: 叫一次");
                    break;
                case "spoiled_call": // 撒娇声
                    bytes = CHexConver.hexStr2Bytes("0d07");
                    Log.e(TAG, "runNextBlock: 撒娇声");
                    break;
                case "sorrow_call": // 悲哀声
                    bytes = CHexConver.hexStr2Bytes("0d01");
                    Log.e(TAG, "runNextBlock: 悲哀声");
                    break;
                case "chew_call": // 咀嚼食物声音
                    bytes = CHexConver.hexStr2Bytes("0d11");
                    Log.e(TAG, "runNextBlock: 咀嚼食物声音");
                    break;
                case "guitar": // 吉他声
                    // Same text concatenation as in runNextBlock; a value of 2 gives 0f0402.
                    String guitarNumber = (String) getBlockSelectValue("number", block);
                    if (guitarNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0f040" + guitarNumber);
                        Log.e(TAG, "runNextBlock: 吉他声" + 1);
                    }

                    break;
                case "string_music": // 弦乐
                    String string_musicNumber = (String) getBlockSelectValue("number", block);
                    if (string_musicNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0f050" + string_musicNumber);
                        Log.e(TAG, "runNextBlock: 弦乐");
                    }
                    break;
                case "piano": // 钢琴
                    String pianoNumber = (String) getBlockSelectValue("number", block);
                    if (pianoNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0f010" + pianoNumber);
                        Log.e(TAG, "runNextBlock: 钢琴");
                    }
                    break;
                case "keyboard": // 电子琴
                    String keyboardNumber = (String) getBlockSelectValue("number", block);
                    if (keyboardNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0f030" + keyboardNumber);
                        Log.e(TAG, "runNextBlock: 电子琴");
                    }
                    break;
                case "music_box": // 八音盒
                    String music_boxNumber = (String) getBlockSelectValue("number", block);
                    if (music_boxNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0f020" + music_boxNumber);
                        Log.e(TAG, "runNextBlock: 八音盒");
                    }
                    break;
                case "music": // 音乐
                    String musicNumber = (String) getBlockSelectValue("music", block);
                    if (musicNumber != null) {
                        bytes = CHexConver.hexStr2Bytes("0e0" + musicNumber);
                        Log.e(TAG, "runNextBlock: 音乐");
                    }
                    break;
                case "eye_circle": // 转眼圈
                    bytes = CHexConver.hexStr2Bytes("1001");
                    Log.e(TAG, "runNextBlock: 转眼圈");

                    break;
                case "sleep": // 休眠
                    bytes = CHexConver.hexStr2Bytes("1002");
                    Log.e(TAG, "runNextBlock: 休眠");

                    break;
                case "like": // 喜
                    bytes = CHexConver.hexStr2Bytes("1003");
                    Log.e(TAG, "runNextBlock: 喜");

                    break;
                case "heppy": // 乐
                    bytes = CHexConver.hexStr2Bytes("1004");
                    Log.e(TAG, "runNextBlock: 乐");

                    break;
                case "sorrow": // 哀
                    bytes = CHexConver.hexStr2Bytes("1005");
                    Log.e(TAG, "runNextBlock: 哀");

                    break;
                case "shuijiao": // 睡觉
                    bytes = CHexConver.hexStr2Bytes("1006");
                    Log.e(TAG, "runNextBlock: 睡觉");

                    break;
                case "pee": // 撒尿
                    bytes = CHexConver.hexStr2Bytes("1007");
                    Log.e(TAG, "runNextBlock: 撒尿");

                    break;
                case "please": // 讨好
                    bytes = CHexConver.hexStr2Bytes("1008");
                    Log.e(TAG, "runNextBlock: 讨好");

                    break;
                case "charging": // 充电
                    bytes = CHexConver.hexStr2Bytes("1009");
                    Log.e(TAG, "runNextBlock: 充电");

                    break;
                case "star": // 星星
                    bytes = CHexConver.hexStr2Bytes("100a");
                    Log.e(TAG, "runNextBlock: 星星");

                    break;
                case "note": // 音符
                    String noteNnumber = (String) getBlockSelectValue("number", block);
                    if (noteNnumber != null) {
                        bytes = CHexConver.hexStr2Bytes("100" + noteNnumber);
                        Log.e(TAG, "runNextBlock: 音符");
                    }
                    break;
                case "angry": // 怒
                    bytes = CHexConver.hexStr2Bytes("1010");
                    Log.e(TAG, "runNextBlock: 怒");

                    break;
                case "performance_die": // 装死
                    bytes = CHexConver.hexStr2Bytes("1011");
                    Log.e(TAG, "runNextBlock: 装死");

                    break;
                case "protect_me": // 保护我
                    bytes = CHexConver.hexStr2Bytes("1012");
                    Log.e(TAG, "runNextBlock: 保护我");

                    break;
                case "question": // 问号
                    bytes = CHexConver.hexStr2Bytes("1013");
                    Log.e(TAG, "runNextBlock: 问号");

                    break;
                case "bluetooth": // 蓝牙符号
                    bytes = CHexConver.hexStr2Bytes("1014");
                    Log.e(TAG, "runNextBlock: 蓝牙符号");

                    break;
                case "number": // 数字
                    String number = (String) getBlockSelectValue("number", block);
                    if (number != null) {
                        bytes = CHexConver.hexStr2Bytes("101" + number);
                        Log.e(TAG, "runNextBlock: 数字");
                    }

                    break;

                case "left_kick": // 左抖腿
                    // Each tap sends one kick and leaves no count in repeatTime, which runs
                    // share.
                    Integer left_kickInteger = repeatTime.get(block.getId());
                    if (left_kickInteger == null) {
                        int count = Integer.parseInt((String) getBlockSelectValue("number", block));
                        repeatTime.put(block.getId(), count);
                    }
                    Integer left_kickCount = repeatTime.get(block.getId());
                    if (left_kickCount > 0) {
                        repeatTime.remove(block.getId());
                        bytes = CHexConver.hexStr2Bytes("0b08");
                        Log.e(TAG, "runNextBlock: 左抖腿");
                    }
                    break;
                case "right_kick": // 右抖腿
                    Integer right_kickInteger = repeatTime.get(block.getId());
                    if (right_kickInteger == null) {
                        int count = Integer.parseInt((String) getBlockSelectValue("number", block));
                        repeatTime.put(block.getId(), count);
                    }
                    Integer right_kickCount = repeatTime.get(block.getId());
                    if (right_kickCount > 0) {
                        repeatTime.remove(block.getId());
                        bytes = CHexConver.hexStr2Bytes("0b09");
                        Log.e(TAG, "runNextBlock: 右抖腿");
                    }

                    break;
                case "left_turn": // 左转圈
                    // Two-step preview: the first tap sends 0b01 and sets flag 1; the next device
                    // reply comes back into show through the receiver, which sends the turn and
                    // sets flag 2. After time milliseconds, three fixed commands go out, flag
                    // returns to -1 and runNextBlock is called, which does work only if a run is
                    // active.
                    int left_turnTime = Integer.parseInt((String) getBlockSelectValue("time", block));
                    if (left_turnTime > 1) {
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("0b01"); // 站立
                            Log.e(TAG, "runNextBlock: 站立");
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0b04");
                            Log.e(TAG, "runNextBlock: 左转圈");
                            flag = 2;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBytes(CHexConver.hexStr2Bytes("0a01"));
                                    sendBytes(CHexConver.hexStr2Bytes("07f1"));
                                    sendBytes(CHexConver.hexStr2Bytes("1201"));
                                    flag = -1;
                                    runNextBlock();
                                }
                            }, left_turnTime);
                        }
                    } else {
                        bytes = CHexConver.hexStr2Bytes("0b04");
                        Log.e(TAG, "runNextBlock: 左转圈");
                    }
                    break;
                case "right_turn": // 右转圈
                    // As left_turn, but only two commands follow the delay.
                    int right_turnTime = Integer.parseInt((String) getBlockSelectValue("time", block));
                    if (right_turnTime > 1) {
                        if (flag == -1) {
                            bytes = CHexConver.hexStr2Bytes("0b01"); // 站立
                            Log.e(TAG, "runNextBlock: 站立");
                            flag = 1;
                        } else if (flag == 1) {
                            bytes = CHexConver.hexStr2Bytes("0b05");
                            Log.e(TAG, "runNextBlock: 右转圈");
                            flag = 2;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendBytes(CHexConver.hexStr2Bytes("07f1"));
                                    sendBytes(CHexConver.hexStr2Bytes("1201"));
                                    flag = -1;
                                    runNextBlock();
                                }
                            }, right_turnTime);

                        }
                    } else {
                        bytes = CHexConver.hexStr2Bytes("0b05");
                        Log.e(TAG, "runNextBlock: 右转圈");
                    }

                    break;
                case "left_up": // 左起来
                    bytes = CHexConver.hexStr2Bytes("0b0d");
                    Log.e(TAG, "runNextBlock: 左起来");

                    break;
                case "right_up": // 右起来
                    bytes = CHexConver.hexStr2Bytes("0b0e");
                    Log.e(TAG, "runNextBlock: 右起来");

                    break;
                case "advance": //匍匐前进
                    bytes = CHexConver.hexStr2Bytes("0b07");
                    Log.e(TAG, "runNextBlock: 匍匐前进");

                    break;
                case "right_left_kick": // 左右抖腿
                    Integer right_left_kickInteger = repeatTime.get(block.getId());
                    if (right_left_kickInteger == null) {
                        int count = Integer.parseInt((String) getBlockSelectValue("number", block));
                        repeatTime.put(block.getId(), count);
                    }
                    Integer right_left_kickCount = repeatTime.get(block.getId());
                    if (right_left_kickCount > 0) {
                        repeatTime.remove(block.getId());
                        bytes = CHexConver.hexStr2Bytes("0b0a");
                        Log.e(TAG, "runNextBlock: 左右抖腿");
                    }
                    break;
                case "underarm": // 趴下
                    bytes = CHexConver.hexStr2Bytes("0b03");
                    Log.e(TAG, "runNextBlock: 趴下");

                    break;
                case "tumble": // 打滚
                    bytes = CHexConver.hexStr2Bytes("0b12");
                    Log.e(TAG, "runNextBlock: 打滚");

                    break;
                case "push_up": // 俯卧撑
                    bytes = CHexConver.hexStr2Bytes("0b15");
                    Log.e(TAG, "runNextBlock: 俯卧撑");

                    break;
                case "action_pee": // 撒尿
                    bytes = CHexConver.hexStr2Bytes("0b06");
                    Log.e(TAG, "runNextBlock: 撒尿");

                    break;

                case "butt_tremble": // 屁股颤抖
                    bytes = CHexConver.hexStr2Bytes("0b14");
                    Log.e(TAG, "runNextBlock: 屁股颤抖");

                    break;
                case "action_left_fall": // 左倒下
                    bytes = CHexConver.hexStr2Bytes("0b0b");
                    Log.e(TAG, "runNextBlock: 左倒下");

                    break;
                case "action_right_fall": // 右倒下
                    bytes = CHexConver.hexStr2Bytes("0b0c");
                    Log.e(TAG, "runNextBlock: 右倒下");

                    break;
                case "twist_waist": // 扭腰
                    bytes = CHexConver.hexStr2Bytes("0b13");
                    Log.e(TAG, "runNextBlock: 扭腰");

                    break;
                case "shake": // 全身晃动
                    bytes = CHexConver.hexStr2Bytes("0b17");
                    Log.e(TAG, "runNextBlock: 全身晃动");

                    break;
                case "handstand": // 倒立
                    bytes = CHexConver.hexStr2Bytes("0b0f");
                    Log.e(TAG, "runNextBlock: 倒立");

                    break;
                case "slipping": // 滑步
                    bytes = CHexConver.hexStr2Bytes("0b10");
                    Log.e(TAG, "runNextBlock: 滑步");

                    break;
                case "buttocks": // 翘臀
                    bytes = CHexConver.hexStr2Bytes("0b11");
                    Log.e(TAG, "runNextBlock: 翘臀");

                    break;
                case "pendulum_head": // 摆头
                    bytes = CHexConver.hexStr2Bytes("0b16");
                    Log.e(TAG, "runNextBlock: 摆头");

                    break;
                case "standing": // 站立
                    bytes = CHexConver.hexStr2Bytes("0b01");
                    Log.e(TAG, "runNextBlock: 站立");

                    break;
                case "sit_down": // 坐下
                    bytes = CHexConver.hexStr2Bytes("0b02");
                    Log.e(TAG, "runNextBlock: 坐下");

                    break;
                default:
                    break;
            }

            sendBytes(bytes);
        }
    }

    /**
     * Scrolls the virtual workspace toward a view's screen position, offset by the current scroll.
     * Example with integer division: a view at (100, 200) and scroll (600, 500) give moveX 100 +
     * 600 − (300 − 200) = 600 and moveY 200 + 500 − 100 = 600.
     */
    private void scroll(View view) {
        int scrollX = mBlocklyActivityHelper.getController().getWorkspaceHelper().getVirtualWorkspaceView().getScrollX();
        int scrollY = mBlocklyActivityHelper.getController().getWorkspaceHelper().getVirtualWorkspaceView().getScrollY();

        Log.e(TAG, "scroll: scrollX = " + scrollX + " scrollY = " + scrollY);
        int[] position = new int[2];
        view.getLocationOnScreen(position);

        int moveX = position[0] + scrollX - (scrollX / 2 - scrollX / 3);
        int moveY = position[1] + scrollY - scrollY / 5;
        Log.e(TAG, "scroll: position[0] = " + position[0] + " position[1] = " + position[1] +
                "width = " + view.getWidth());
        mBlocklyActivityHelper.getController().getWorkspaceHelper().getVirtualWorkspaceView().scrollTo(moveX, moveY);
    }

    /**
     * Autosaves, then parses the project file again; mBlocks becomes an empty list, and the parse
     * appends into the execut lists and may change checkCompile and startType.
     */
    private void showLine() {
        onAutosave();
        String filePath = getFilesDir() + "/" + projectFileName;
        mBlocks = new ArrayList<>();
        readDomFile(new File(filePath));
    }

    /**
     * Position of the first entry in mSpaceViews whose id equals the MyBlock's id; -1 when the
     * list is null, empty or has no match.
     */
    private int returnBlockPosition(MyBlock block) {
        if (mSpaceViews == null || mSpaceViews.size() <= 0) return -1;

        for (Block spaceView : mSpaceViews) {
            if (spaceView.getId().equals(block.getId())) {
                return mSpaceViews.indexOf(spaceView);
            }
        }

        return -1;
    }

    private void connectBlueTooth() {
        // On Android 6.0 and later, BLE scans need location permission, so coarse location is
        // requested with request code 1 when not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            // The rationale toast appears when the user has turned the request down before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "蓝牙连接需要授予定位权限", Toast.LENGTH_SHORT).show();
            }
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        // 是否开启蓝牙
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Stops a scan left running from an earlier call before checking connected devices and
            // starting a new scan.
            if (mScanning && mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            getConnectedDevice();
            scanLeDevice();
        }
    }

    private void scanLeDevice() {
        // Stops BleService first, then schedules the scan to end after 15 seconds whether or not a
        // device matched, and starts an LE scan whose results go to mLeScanCallback.
        Intent intent = new Intent(this, BleService.class);
        stopService(intent);

        mHandler.postDelayed(() -> {
            mScanning = false;
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }, 15000);

        mScanning = true;
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    // 扫描到蓝牙Callback
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            // Matching runs on the UI thread. Only the device whose address equals the saved
            // bleMac preference is connected, and no comparison happens while no address is
            // stored.
            runOnUiThread(() -> {
                String bleMac = (String) SPUtils.get(ProgrammingActivity.this, "bleMac", "");
                if (!bleMac.isEmpty()) {
                    if (device.getAddress().equals(bleMac)) {
                        connectBle(device);
                    }
                }
            });
        }
    };

    /**
     * Debounce for the connect-prompt toast: set when it is shown and cleared 2.5 s later, so
     * repeated checks show it at most once per 2.5 s.
     */
    boolean isToast = false;

    /**
     * Looks for an already connected classic profile device, trying A2DP, then headset, then
     * health; when none is connected, the debounced toast asks the user to connect. The local flag
     * shadows the step-state field and holds only the found connection state.
     */
    private void getConnectedDevice() {
        if (mBluetoothAdapter != null) {
            int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            int flag = -1;
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                flag = a2dp;
            } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                flag = headset;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                flag = health;
            }
            if (flag != -1) {
                // The proxy arrives asynchronously in onServiceConnected.
                mBluetoothAdapter.getProfileProxy(ProgrammingActivity.this, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                        Log.e(TAG, "onServiceDisconnected: 0000000000000");
                        // A dropped profile proxy schedules the idle checks 300 ms later.
                        mHandler.sendEmptyMessageDelayed(1, 300);
                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        // For each connected device whose name is longer than 8 characters and
                        // begins with a fixed seven-character prefix, the address is kept,
                        // connectname is cut to its last seven characters, and the proxy is
                        // closed. Example: a 12-character name keeps characters 5 to 11. Other
                        // names show the debounced toast.
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice device : mDevices) {
                                curName = device.getName();
                                connectname = device.getName();
                                if (connectname.length() > 8) {
                                    if (connectname.substring(0, 7).equals("PiggyGo")) {
                                        commonAddress = device.getAddress();
                                        // 连接小猪蓝牙名
                                        connectname = connectname.substring(connectname.length() - 7, connectname.length());
                                        mBluetoothAdapter.closeProfileProxy(profile, proxy); // 关闭代理
                                    } else {
                                        if (!isToast) {
                                            isToast = true;
                                            Toast.makeText(ProgrammingActivity.this, "请将手机蓝牙连接PuppyGo", Toast.LENGTH_SHORT).show();
                                            mIvRun.setImageResource(R.mipmap.action_btn_turn_lanyaduankai);
                                            mIvRun.postDelayed(() -> isToast = false, 2500);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!isToast) {
                                isToast = true;
                                Toast.makeText(ProgrammingActivity.this, "请将手机蓝牙连接PuppyGo", Toast.LENGTH_SHORT).show();
                                mIvRun.setImageResource(R.mipmap.action_btn_turn_lanyaduankai);
                                mIvRun.postDelayed(() -> isToast = false, 2500);
                            }
                        }
                    }
                }, flag);

            } else {
                if (!isToast) {
                    isToast = true;
                    Toast.makeText(ProgrammingActivity.this, "请将手机蓝牙连接PuppyGo", Toast.LENGTH_SHORT).show();
                    mIvRun.setImageResource(R.mipmap.action_btn_turn_lanyaduankai);
                    mIvRun.postDelayed(() -> isToast = false, 2500);
                }
            }
        }
    }

    /**
     * Stores the device here and in the application object and starts BleService with its address.
     * It then stops scanning and, 200 ms later, broadcasts the connect action; the result comes
     * back to the receiver as connect.success or connect.failed.
     */
    private void connectBle(BluetoothDevice device) {
        Log.e(TAG, "onReceive: connectBle");
        mDevice = device;
        BaseApplication.getInstance().setmDevice(device);
        Intent intent = new Intent(ProgrammingActivity.this, BleService.class);
        intent.putExtra("bleAdress", mDevice.getAddress());
        startService(intent);


        if (mBluetoothAdapter != null) {
            // Stopping the scan here keeps later scan results from calling connectBle again.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        mScanning = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.by.ble.action.connect");
                sendBroadcast(intent);
            }
        }, 200);
    }

    /**
     * Shown after a failed compile: 200 ms later it hides the run overlay, shows the tips panel
     * and restores the run icon.
     */
    private void showDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRlMo.setVisibility(View.GONE);
                mRlTips.setVisibility(View.VISIBLE);
                mIvRun.setImageResource(R.mipmap.action_btn_turn_kaishi3);
            }
        }, 200);

    }

    private PopupWindow mPopWindow;

    /**
     * Replaces any earlier popup with a full-screen, focusable one inflated from
     * popup_connect_bluetooth; tapping relative_layout_connect dismisses it.
     */
    private void showConnectPopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        // 获取屏幕的宽,高
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        LayoutInflater mLayoutInflater = getLayoutInflater();
        View mRootView = mLayoutInflater.inflate(R.layout.popup_connect_bluetooth, null);
        mPopWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // 设置PopupWindow可获得焦点
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);

        View sure = mRootView.findViewById(R.id.relative_layout_connect);

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });

        if (isFocus) {
            findViewById(R.id.btn_ble_connect).postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 100);
        }
    }

    /**
     * Window focus as last reported by onWindowFocusChanged; read by showConnectPopupWindow.
     */
    private boolean isFocus;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        isFocus = hasFocus;
    }

    @Override
    protected void onDestroy() {
        // Cancels the current poller, the minute check and their timers so no further timer ticks
        // post messages to mHandler after the activity is destroyed, and stops taking replies.
        super.onDestroy();
        if(mTimerTask != null){
            mTimerTask.cancel();
        }
        if (mStateTask != null) {
            mStateTask.cancel();
        }
        timer.cancel();
        if (mStateTimer != null) {
            mStateTimer.cancel();
        }
        unregisterReceiver(mBroadcastReceiver);
    }

}
