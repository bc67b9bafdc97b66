/*
 * Runs the pet-feeding screen: a shuffled row of food icons that the user drags onto the pet,
 * three stat bars (hunger, health, mood) with a growth bar, and one pet record loaded from and
 * saved to a DAO. Stats decay through per-minute countdowns in dogDataRun, driven by a Timer
 * started in onResume or adoptDog and by a replay of the minutes passed since onStop saved the
 * time. Dropping food changes the stats in calculateFoodByte and broadcasts a two-byte write
 * starting with 0x02. The meal ends when a reply with bytes 0x02 and 0xBB arrives or a 15 second
 * timeout fires, whichever is first, and either path may turn the pet into a tombstone. onResume
 * must run before adoptDog or any feed, since it loads happyDogDao and registers the reply
 * receiver that onPause removes.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.by.happypig.R;
import com.by.happypig.bean.Food;
import com.by.happypig.bean.HappyDog;
import com.by.happypig.bean.HappyDogDao;
import com.by.happypig.utils.SPUtils;
import com.by.happypig.view.MoveImageHorizontalView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the touch listener for every food icon made by addView, so onTouch handles
 * press, drag and drop for all of them. The fields below carry drag state and meal state across
 * touch events, timer threads and the reply receiver.
 */
public class FeedActivity extends AppCompatActivity implements View.OnTouchListener {

    @BindView(R.id.img_feed_bg)
    ImageView imgFeedBG;
    @BindView(R.id.progress_bar_hunger)
    ProgressBar progressBarHunger;
    @BindView(R.id.progress_bar_healthy)
    ProgressBar progressBarHealthy;
    @BindView(R.id.progress_bar_mood)
    ProgressBar progressBarMood;
    @BindView(R.id.progress_bar_grow)
    ProgressBar progressBarGrow;
    @BindView(R.id.txt_feed_click)
    TextView txtFeedClick;
    @BindView(R.id.img_feed_click)
    ImageView imgFeedClick;
    @BindView(R.id.img_feed_hint)
    ImageView imgFeedHint;
    @BindView(R.id.img_feed_dog)
    ImageView imgFeedDog;
    @BindView(R.id.img_feed_adopt)
    ImageView imgFeedAdopt;
    @BindView(R.id.img_feed_readopt)
    ImageView imgFeedReadopt;
    @BindView(R.id.img_return_game)
    ImageView imgReturnGame;
    @BindView(R.id.img_frame_layout)
    RelativeLayout imgFrameLayout;
    @BindView(R.id.img_relative_layout)
    RelativeLayout imgRelativeLayout;
    @BindView(R.id.relative_layout_bg)
    RelativeLayout relativeLayoutBg;
    @BindView(R.id.txt_day)
    TextView txtDay;
    @BindView(R.id.move_horizontal_view)
    MoveImageHorizontalView moveHorizontalView;
    @BindView(R.id.feed_hand_text)
    TextView feedHandText;
    @BindView(R.id.feed_left_arrow)
    ImageView feedLeftArrow;
    @BindView(R.id.feed_hand_1)
    ImageView feedHand2;
    @BindView(R.id.feed_right_arrow)
    ImageView feedRightArrow;
    @BindView(R.id.feed_bar)
    ImageView feedBar;
    @BindView(R.id.feed_introduce_bg)
    ImageView feedIntroduceBg;
    @BindView(R.id.relative_layout_feed_hand)
    RelativeLayout relativeLayoutFeedHand;
    @BindView(R.id.img_move_hand)
    ImageView imgMoveHand;
    @BindView(R.id.img_move_food)
    ImageView imgMoveFood;
    @BindView(R.id.img_food)
    ImageView imgFood;
    @BindView(R.id.relative_layout_feeding_food)
    RelativeLayout relativeLayoutFeedingFood;
    /**
     * Foods in shuffled order; the position in this list sets each icon's horizontal slot, while
     * each Food keeps its own index for the description lookup in setView.
     */
    private List<Food> foodList;

    /**
     * True from the moment food is dropped until the reply receiver or the timeout ends the meal;
     * while true, a drop only shows a wait toast and dragging does not swap the pet image.
     */
    private boolean isFeeding;
    private List<Integer> foodImgList;
    /**
     * Descriptions from a string array, looked up by Food index minus one, so the array needs an
     * entry for every index used in initData, up to 21.
     */
    private String[] foodStrings;

    /**
     * At most one popup is held here; showPopupWindow dismisses it before building the next.
     */
    private PopupWindow mPopWindow;
    private int marginLeft;
    private int marginBottom;
    private int itemWidth;
    /**
     * Screen density, used to turn dp sizes into pixels; at density 2.0, 10 dp is 20 px.
     */
    private float scale;

    /**
     * Guards the start point so a second ACTION_DOWN before release does not overwrite startx and
     * starty, which are raw screen pixels.
     */
    private boolean isPressd = false;
    private int startx;
    private int starty;
    /**
     * Set on press and cleared on the first move past the drag threshold, so the floating copy is
     * built once per drag.
     */
    private boolean isCreated;
    private int dx;
    private int dy;
    /**
     * Set to 0 once a drag passes the threshold and back to -1 on release.
     */
    public static int flag = -1;
    /**
     * tempView is the floating copy that follows the finger; startView is the icon hidden during
     * the drag and shown again by resetLocation.
     */
    private ImageView tempView;
    private View startView;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Allows one write broadcast per press: set on ACTION_DOWN and cleared once a drop sends food.
     */
    private boolean isSend;
    /**
     * Whichever of the reply receiver and the timeout task sees this false first sets it true and
     * handles the meal's end, so the outcome runs once per meal.
     */
    private boolean isReceivied;
    private HappyDog happyDog;
    private HappyDogDao happyDogDao;
    private AnimationDrawable animationDrawable;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Health computed by the last feed that was not 巧克力; at or below zero it kills the pet when
     * the meal ends.
     */
    private int calculateFoodHealth;
    /**
     * timer1 runs the meal timeout; the separate timer field runs the one-minute decay tick.
     */
    private Timer timer1;
    private TimerTask timerTask1;
    /**
     * Name of the last food fed; null until a feed happens, and both end-of-meal handlers do
     * nothing while it is null.
     */
    private String name;
    /**
     * Second byte of the next two-byte write; set from the pet's state in onResume, from the food
     * in calculateFoodByte, and to 12 when dogDataRun finds the pet dead.
     */
    private byte foodByte;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        // Binding fills the @BindView fields, so it has to come before initData and every view
        // access below.
        ButterKnife.bind(this);
        // initData must run before the icon loop, which reads foodList's size and items.
        initData();
        // The drawable is a frame animation, which does not play until start is called on it.
        imgFeedDog.setImageResource(R.drawable.anim_feed);
        animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
        animationDrawable.start();
        foodImgList = new ArrayList<>();
        for (int i = 1; i < 28; i++) {
            foodImgList.add(i);
        }
        Collections.shuffle(foodImgList);

        foodStrings = getResources().getStringArray(R.array.feed_food);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Slot width is the screen width divided by 9.5; a 1920 px wide screen gives 202 px per
        // slot.
        itemWidth = (int) (width / 9.5);

        scale = getResources().getDisplayMetrics().density;
        marginBottom = (int) (36 * scale);
        // Each icon's left edge is 12 dp plus one slot per position; at density 2 with 202 px
        // slots, position 3 starts at 24 + 606 = 630 px, and the 36 dp bottom margin is 72 px.
        for (int i = 0; i < foodList.size(); i++) {
            marginLeft = (int) (12 * scale);
            marginLeft = marginLeft + itemWidth * i;
            addView(i, marginLeft, marginBottom);
        }

    }


    /**
     * Foods are created in a fixed order and then shuffled, so each visit shows a new order;
     * setView still finds the right description because it uses each Food's stored index rather
     * than its list position.
     */
    private void initData() {
        foodList = new ArrayList<>();
        foodList.add(new Food(1, " 土 豆", R.drawable.btn_feed_tudou, R.mipmap.feed_btn_tudou_click, 5, 10, 5, 0, 2));//土豆
        foodList.add(new Food(2, " 玉 米", R.drawable.btn_feed_yumi, R.mipmap.feed_btn_yumi_click, 5, 10, 5, 0, 2));//玉米
        foodList.add(new Food(3, " 牛 奶", R.drawable.btn_feed_niunai, R.mipmap.feed_btn_niunai_click, 0, -10, -5, 0, 5));//牛奶
        foodList.add(new Food(4, " 腌菜", R.drawable.btn_feed_yancai, R.mipmap.feed_btn_yancai_click, 0, -10, -5, 0, 5));//腌菜
        foodList.add(new Food(5, "车轱辘菜", R.drawable.btn_feed_chegulucai, R.mipmap.feed_btn_chegulucaii_click, 5, 10, 5, 0, 2));//车轱辘菜
        foodList.add(new Food(6, " 米 饭", R.drawable.btn_feed_mi, R.mipmap.feed_btn_mi_click, 5, 0, 5, 0, 2));//米饭
        foodList.add(new Food(7, " 包 子", R.drawable.btn_feed_baozi, R.mipmap.feed_btn_baozi_click, 5, 5, 5, 0, 2));//包子
        foodList.add(new Food(8, "猪伺料", R.drawable.btn_feed_gouliang, R.mipmap.feed_btn_gouliang_click, 5, 10, 5, 0, 2));//猪伺料
        foodList.add(new Food(9, " 灰 菜", R.drawable.btn_feed_juecai, R.mipmap.feed_btn_huicai_click, 5, 10, 5, 0, 2));//灰菜
        foodList.add(new Food(10, " 鱼 刺", R.drawable.btn_feed_yuci, R.mipmap.feed_btn_yuci_click, 0, -10, -10, 0, 5));//鱼刺
        foodList.add(new Food(11, "冰淇淋", R.drawable.btn_feed_bing, R.mipmap.feed_btn_bing_click, 0, -10, -5, 0, 5));//冰淇淋
        foodList.add(new Food(12, " 龙 虾", R.drawable.btn_feed_xia, R.mipmap.feed_btn_xia_click, 0, -10, -5, 0, 5));//龙虾
        foodList.add(new Food(13, " 洋 葱", R.drawable.btn_feed_cong, R.mipmap.feed_btn_cong_click, 0, -10, -5, 0, 5));//洋葱
        foodList.add(new Food(14, " 大 蒜", R.drawable.btn_feed_suan, R.mipmap.feed_btn_suan_click, 0, -10, -5, 0, 5));//大蒜
        foodList.add(new Food(15, "苹果核", R.drawable.btn_feed_pingguohe, R.mipmap.feed_btn_pingguohe_click, 0, -20, -5, 0, 5));//苹果核
        foodList.add(new Food(16, " \t酒 ", R.drawable.btn_feed_jiu, R.mipmap.feed_btn_jiu_click, 0, -20, -5, 0, 5));//酒
        foodList.add(new Food(17, " 鞋 子", R.drawable.btn_feed_xiezi, R.mipmap.feed_btn_pixie_click, 0, 0, -5, 0, 4));//鞋子
        foodList.add(new Food(18, " 皮 包", R.drawable.btn_feed_pibao, R.mipmap.feed_btn_pibao_click, 0, 0, -5, 0, 4));//皮包
        foodList.add(new Food(19, " 铁 钉", R.drawable.btn_feed_tieding, R.mipmap.feed_btn_tieding_click, 0, 0, -10, 0, 4));//铁钉
        foodList.add(new Food(20, " 书 籍", R.drawable.btn_feed_shuji, R.mipmap.feed_btn_shuji_click, 0, 0, 0, 0, 4));//书籍
        foodList.add(new Food(21, " 香 烟", R.drawable.btn_feed_xiangyan, R.mipmap.feed_btn_xiangyan_click, 0, 0, -5, 0, 4));//香烟


        Collections.shuffle(foodList);
    }

    @Override
    protected void onResume() {

        // Sends 0x02 followed by 241, stored as a signed byte, each time the screen resumes;
        // onStop sends 242 in the same form.
        byte[] text = new byte[]{0x02, (byte) Integer.valueOf(241).intValue()};
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", text);
        sendBroadcast(intent);
        // A new receiver is made on each resume and removed in onPause, so only the current one is
        // registered while the screen is in front.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.by.ble.action.read.success":

                        byte[] b = intent.getByteArrayExtra("read");
                        // Masking with 0xff makes each byte unsigned before the hex text compare,
                        // so this accepts bytes 2 and 0xBB; without the mask the second byte would
                        // print as ffffffbb and never match.
                        if (Integer.toHexString(b[0] & 0xff).equals("2") && Integer.toHexString(b[1] & 0xff).equals("bb") && !isReceivied) {
                            isReceivied = true;
                            isFeeding = false;
                            if (name != null) {
                                // The pet dies if the last food was 巧克力, if stored health is at or
                                // below zero, or if the health set by the feed is at or below
                                // zero; otherwise the idle animation restarts.
                                if (name.equals("巧克力") || happyDog.getHealth() <= 0 || calculateFoodHealth <= 0) {
                                    relativeLayoutBg.setVisibility(View.GONE);
                                    imgFeedReadopt.setVisibility(View.VISIBLE);
                                    imgFeedDog.clearAnimation();
                                    imgFeedDog.setImageResource(R.mipmap.feed_grow_tombstone);
                                    progressBarHunger.setProgress(0);
                                    progressBarHealthy.setProgress(0);
                                    progressBarMood.setProgress(0);
                                    progressBarGrow.setProgress(0);
                                    happyDog.setHunger(0); //饥饿度
                                    happyDog.setHealth(0); //健康度
                                    happyDog.setMood(0);//心情
                                    happyDog.setGrowUp(0f);//成长度
                                    happyDog.setIsLife(false);
                                    txtDay.setText("0天");
                                    // Clearing name makes any later timeout run for this meal skip
                                    // its outcome.
                                    name = null;
                                } else {
                                    imgFeedDog.clearAnimation();
                                    imgFeedDog.setImageResource(R.drawable.anim_feed);
                                    animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
                                    animationDrawable.start();
                                }
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.by.ble.action.read.success");
        // Registered with a permission, so only broadcasters holding
        // BaseApplication.BLE_PERMISSION can deliver to it.
        registerReceiver(broadcastReceiver, intentFilter, BaseApplication.BLE_PERMISSION, null);

        // Drops any timer left from an earlier resume before a new one is built; the new task is
        // scheduled below only when a living pet is found.
        cancelTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> dogDataRun(1));
            }
        };
        happyDogDao = BaseApplication.getInstance().getDaoSession().getHappyDogDao();
        // adoptDog deletes every row before inserting, so this normally holds one pet; dead rows
        // are deleted here and leave the tombstone and re-adopt button on screen.
        List<HappyDog> list = happyDogDao.queryBuilder().list();
        if (list.size() > 0) {
            for (HappyDog dog : list) {
                boolean isLife = dog.getIsLife();
                if (!isLife) {
                    happyDogDao.delete(dog);

                    relativeLayoutBg.setVisibility(View.GONE);
                    imgFeedAdopt.setVisibility(View.GONE);
                    imgFeedReadopt.setVisibility(View.VISIBLE);
                    imgFeedDog.setImageResource(R.mipmap.feed_grow_tombstone);
                    continue;
                }
                imgFeedAdopt.setVisibility(View.GONE);
                happyDog = dog;
                setFeedProgress(progressBarHunger, happyDog.getHunger());
                setFeedProgress(progressBarHealthy, happyDog.getHealth());
                setFeedProgress(progressBarMood, happyDog.getMood());
                long now = System.currentTimeMillis();
                // Days are whole days since the epoch in UTC, not elapsed 24-hour spans: a pet
                // born at 23:50 UTC counts as 1 day old ten minutes later. Past 100 days the
                // stored growth is left as it was.
                long curDay = now / 1000 / 60 / 60 / 24;
                long lastDay = happyDog.getBirthTime() / 1000 / 60 / 60 / 24;
                long day = curDay - lastDay;
                // Growth follows the day count. Up to 10 days gives 3 per day (10 days is 30).
                // Days 11 to 29 give 30 plus 1 per day (20 days is 40). Days 30 to 100 give 50
                // plus 0.714 per day (100 days is about 99.98).
                if (day > 0) {
                    if (day <= 10l) {
                        happyDog.setGrowUp(day * 3f);
                    }
                    if (day > 10l && day < 30l) {
                        happyDog.setGrowUp(30 + (day - 10l) * 1f);
                    }
                    if (day >= 30l && day <= 100l) {
                        happyDog.setGrowUp(50 + (day - 30l) * 0.714f);
                    }
                }
                // Growth is cast to int for the bar, so 99.98 shows as 99.
                setFeedProgress(progressBarGrow, (int) happyDog.getGrowUp());
                String dayText = day + "天";
                txtDay.setText(dayText);
                // A pet adopted today shows 1天 instead of 0天.
                if (day == 0) {
                    dayText = "1天";
                    txtDay.setText(dayText);
                }
                // Minutes since onStop last saved the time; all of them are replayed in this one
                // call before live ticks start.
                int minute = (int) ((now - happyDog.getTime()) / 1000 / 60);
                dogDataRun(minute);
                // Starts the per-minute decay only after the offline minutes have been replayed,
                // and only if the pig lived through them.
                if (timer != null) {
                    // The first tick runs at once and then every 60 seconds, each hopping to the
                    // UI thread through runOnUiThread.
                    timer.schedule(timerTask, 0, 60000);
                }
                // State byte in priority order: health below 30 gives 8, else hunger below 3 gives
                // 9, else mood below 30 gives 10, else 11; a dead pet overrides it with 12 below.
                if (happyDog.getHealth() < 30) {
                    foodByte = (byte) Integer.valueOf(8).intValue();
                } else if (happyDog.getHunger() < 3) {
                    foodByte = (byte) Integer.valueOf(9).intValue();
                } else if (happyDog.getMood() < 30) {
                    foodByte = (byte) Integer.valueOf(10).intValue();
                } else {
                    foodByte = (byte) Integer.valueOf(11).intValue();
                }

                // The replay above may have killed the pet; this zeroes the bars again and opens
                // the popup, which replaces any popup dogDataRun opened.
                boolean life = happyDog.getIsLife();
                if (!life) {
                    showPopupWindow();
                    foodByte = (byte) Integer.valueOf(12).intValue();
                    relativeLayoutBg.setVisibility(View.GONE);
                    imgFeedReadopt.setVisibility(View.VISIBLE);
                    if (imgFeedDog != null) {
                        imgFeedDog.clearAnimation();
                        imgFeedDog.setImageResource(R.mipmap.feed_grow_tombstone);
                    }
                    Toast.makeText(this, "小猪死了", Toast.LENGTH_SHORT).show();
                    progressBarHunger.setProgress(0);
                    progressBarHealthy.setProgress(0);
                    progressBarMood.setProgress(0);
                    progressBarGrow.setProgress(0);
                    happyDog.setHunger(0); //饥饿度
                    happyDog.setHealth(0); //健康度
                    happyDog.setMood(0);//心情
                    happyDog.setGrowUp(0f);//成长度
                    happyDog.setIsLife(false);
                    txtDay.setText("0天");
                }
                // The lambda reads foodByte when it runs 50 ms later on the UI thread, so it sends
                // whatever value is current then.
                imgReturnGame.postDelayed(() -> {

                    byte[] date = new byte[]{0x02, foodByte};

                    Intent intent1 = new Intent("com.by.ble.action.write");
                    intent1.putExtra("text", date);
                    sendBroadcast(intent1);
                }, 50);

            }
        } else {
            // No stored pet: the stats area and pet image are hidden, leaving the adopt button.
            relativeLayoutBg.setVisibility(View.GONE);
            imgFeedDog.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    /**
     * Cancels the decay timer and its task; setting timer to null lets the null check in onResume
     * skip scheduling on a cancelled Timer, which would throw IllegalStateException.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask.cancel();
        }
    }

    @Override
    protected void onPause() {

        // Pairs with registerReceiver in onResume; nulling the field prevents a second unregister,
        // which would throw IllegalArgumentException.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The feed timeout is left running at onStop, so a meal in progress still ends.
        if (timer1 != null) {
            timer1.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        // Stops the tick before saving the current time with the pet, so no decay runs after the
        // save and the next onResume replays exactly the minutes away.
        cancelTimer();
        if (happyDog != null) {
            happyDog.setTime(System.currentTimeMillis());
            happyDogDao.update(happyDog);
        }
        byte[] text = new byte[]{0x02, (byte) Integer.valueOf(242).intValue()};
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", text);
        sendBroadcast(intent);
        super.onStop();
    }

    /**
     * Handles one food icon's gesture. Events keep going to the view that got ACTION_DOWN, so v
     * stays the original icon even after the floating copy appears. Returning true claims every
     * event of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Shows the touched food's picture and description on every press, before any drag
                // starts.
                setView(v);
                if (!isPressd) {
                    isSend = true;
                    isPressd = true;
                    startx = (int) event.getRawX();
                    starty = (int) event.getRawY();
                    isCreated = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                dx = x - startx;
                dy = y - starty;
                // Moves under 10 dp on both axes count as a tap; at density 2 the finger has to
                // travel more than 20 px.
                if (Math.abs(dx) > (int) (10 * scale) || Math.abs(dy) > (int) (10 * scale)) {
                    flag = 0;
                    startView = v;
                    if (isCreated) {
                        getTempview(v, startx, starty);

                        isCreated = false;
                    }
                    if (!isFeeding) {
                        // Drop zone: above the background's bottom less 20 dp and left of its
                        // right edge less 200 dp. While inside it and no meal runs, the pet shows
                        // a still frame; leaving it restarts the idle animation.
                        if (y < (imgFeedBG.getBottom() - 20 * scale) && x < (imgFeedBG.getRight() - 200 * scale)) {
                            imgFeedDog.setImageResource(R.mipmap.weishi_21);
                        } else {
                            imgFeedDog.setImageResource(R.drawable.anim_feed);
                            animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
                            animationDrawable.start();
                        }
                    }

                    // The raw screen position is used as the copy's margins.
                    moveViewWithFinger(tempView, event.getRawX(), event.getRawY());
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                isPressd = false;
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                // The same zone test decides whether the release feeds the pet; releases outside
                // it only restore the icon.
                if (y < (imgFeedBG.getBottom() - 20 * scale) && x < (imgFeedBG.getRight() - 200 * scale)) {
                    Food food = (Food) v.getTag();
                    if (food != null) {
                        try {
                            if (happyDog != null && happyDog.getIsLife()) {
                                if (!isFeeding) {
                                    // isSend stops a second write from the same press.
                                    if (isSend) {
                                        imgFeedDog.clearAnimation();
                                        if (food.getCategory() == 2) {
                                            imgFeedDog.setImageResource(R.drawable.anim_feeding);
                                        } else {
                                            imgFeedDog.setImageResource(R.drawable.anim_feed_bad_food);
                                        }
                                        animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
                                        animationDrawable.start();
                                        byte[] date = new byte[2];
                                        date[0] = 0x02;
                                        // calculateFoodByte must run before foodByte is read,
                                        // since it sets both the byte and the new stats.
                                        calculateFoodByte(food);
                                        date[1] = foodByte;
                                        Intent intent = new Intent("com.by.ble.action.write");
                                        intent.putExtra("text", date);
                                        sendBroadcast(intent);
                                        // Arms the meal: the reply receiver and the timeout task
                                        // below compete for isReceivied.
                                        isReceivied = false;
                                        isSend = false;
                                        isFeeding = true;
                                        // One timeout runs at a time; a previous one is cancelled
                                        // before the new Timer is built.
                                        if (timer1 != null) {
                                            timer1.cancel();
                                            timer1 = null;
                                            timerTask1.cancel();
                                            timerTask1 = null;
                                        }
                                        timer1 = new Timer();
                                        timerTask1 = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Runs on the timer thread and switches to the UI
                                                // thread for view changes; once the first run sets
                                                // isReceivied, later runs every 500 ms do nothing.
                                                if (!isReceivied) {
                                                    isReceivied = true;
                                                    isFeeding = false;
                                                    runOnUiThread(() -> {
                                                        if (name != null) {
                                                            // Same outcome test as the reply receiver, but this
                                                            // path also opens the death popup.
                                                            if (name.equals("巧克力") || happyDog.getHealth() == 0 || calculateFoodHealth <= 0) {

                                                                relativeLayoutBg.setVisibility(View.GONE);
                                                                imgFeedReadopt.setVisibility(View.VISIBLE);
                                                                imgFeedDog.clearAnimation();
                                                                imgFeedDog.setImageResource(R.mipmap.feed_grow_tombstone);
                                                                progressBarHunger.setProgress(0);
                                                                progressBarHealthy.setProgress(0);
                                                                progressBarMood.setProgress(0);
                                                                progressBarGrow.setProgress(0);
                                                                happyDog.setHunger(0); //饥饿度
                                                                happyDog.setHealth(0); //健康度
                                                                happyDog.setMood(0);//心情
                                                                happyDog.setGrowUp(0f);//成长度
                                                                happyDog.setIsLife(false);
                                                                txtDay.setText("0天");
                                                                showPopupWindow();
                                                            } else {
                                                                imgFeedDog.clearAnimation();
                                                                imgFeedDog.setImageResource(R.drawable.anim_feed);
                                                                animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
                                                                animationDrawable.start();
                                                            }
                                                        }
                                                    });

                                                }
                                            }
                                        };
                                        // First run 15 seconds after the drop, then every 500 ms
                                        // until cancelled at the next feed or in onDestroy.
                                        timer1.schedule(timerTask1, 15 * 1000, 500);
                                    }
                                } else {
                                    Toast.makeText(this, "请等待小豬吃完再喂养", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(this, "请先领养", Toast.LENGTH_SHORT).show();
                            }

                            // Removes the floating copy and shows the icon again; the call below
                            // repeats this for every release.
                            resetLocation(tempView, event.getX(), event.getY());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                isPressd = false;
                isCreated = false;
                flag = -1;
                resetLocation(tempView, event.getX(), event.getY());
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Shows the full-screen popup_die layout, dismissing any earlier one first. Showing waits 200
     * ms through a Handler on the calling thread's looper, and the runnable reads mPopWindow at
     * that time, so it shows the latest popup. The button in the layout dismisses it.
     */
    private void showPopupWindow() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater()
                .inflate(R.layout.popup_die, null);
        mPopWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        RelativeLayout relativeLayout = contentView.findViewById(R.id.relative_layout_popup_app);
        View sure = contentView.findViewById(R.id.txt_setting);
        sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();

            }
        });
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mPopWindow.showAtLocation(imgReturnGame, Gravity.CENTER, width, 0);
            }

        }, 200);
    }

    /**
     * Applies one food. Its count rises on every feed of the same Food object. A food hunger value
     * of 100 or more sends 7 and leaves stats unchanged; otherwise category 2, 4, 5 or 6 sends the
     * byte of the same number, and any other category keeps the previous foodByte.
     */
    private void calculateFoodByte(Food food) {

        int hunger = food.getHunger();
        int health = food.getHealth();
        int mood = food.getMood();
        name = food.getName();
        food.setCount(food.getCount() + 1);
        if (hunger >= 100) {
            foodByte = (byte) Integer.valueOf(7).intValue();
        } else {
            if (food.getCategory() == 2) {
                foodByte = (byte) Integer.valueOf(2).intValue();
            } else if (food.getCategory() == 4) {
                foodByte = (byte) Integer.valueOf(4).intValue();
            } else if (food.getCategory() == 5) {
                foodByte = (byte) Integer.valueOf(5).intValue();
            } else if (food.getCategory() == 6) {
                foodByte = (byte) Integer.valueOf(6).intValue();
            }
            // A 蛋糕 fed more than once overrides the byte with 3; 巧克力 forces 6 and skips the stat
            // change, its death handled when the meal ends.
            if (name.equals("蛋糕") && food.getCount() > 1) {
                foodByte = (byte) Integer.valueOf(3).intValue();
            }
            if (name.equals("巧克力")) {
                foodByte = (byte) Integer.valueOf(6).intValue();
            } else {
                // Each stat is clamped by calculateFood: health 8 with a change of -10 gives 0,
                // which makes the meal end in death.
                int newHunger = calculateFood(happyDog.getHunger(), hunger);
                calculateFoodHealth = calculateFood(happyDog.getHealth(), health);
                int newMood = calculateFood(happyDog.getMood(), mood);

                // Bars change right away on drop, before any reply arrives.
                setFeedProgress(progressBarHunger, newHunger);
                setFeedProgress(progressBarHealthy, calculateFoodHealth);
                setFeedProgress(progressBarMood, newMood);

                happyDog.setHunger(newHunger);
                happyDog.setHealth(calculateFoodHealth);
                happyDog.setMood(newMood);
            }

        }

    }

    /**
     * Adds change and clamps into 0 to 100: 95 plus 10 gives 100, 5 minus 10 gives 0.
     */
    private int calculateFood(int current, int change) {
        int sum = current + change;
        if (sum > 100) {
            sum = 100;
        }
        if (sum < 0) {
            sum = 0;
        }
        return sum;
    }


    /**
     * Resizes the copy to 60 dp and centres it on the finger using its current laid-out size,
     * which on the first move may still be the 65 dp from getTempview; with a 120 px width and raw
     * x 500, leftMargin is 440.
     */
    private void moveViewWithFinger(View view, float rawX, float rawY) {

        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) view.getLayoutParams();
        parms.width = (int) (60 * scale);
        parms.height = (int) (60 * scale);
        parms.leftMargin = (int) rawX - (view.getWidth() / 2);
        parms.topMargin = (int) rawY - (view.getHeight() / 2);

        view.setLayoutParams(parms);
    }

    /**
     * Builds the floating copy with the food's pressed image. imgFrameLayout is a RelativeLayout,
     * so addView gives the child RelativeLayout.LayoutParams and the cast below holds. The copy
     * starts 65 dp square with its bottom-right corner at the press point: at density 2, a press
     * at x 300 gives leftMargin 170. The source icon stays hidden until resetLocation.
     */
    private void getTempview(View v, int startx, int starty) {
        tempView = new ImageView(this);
        Food tag = (Food) v.getTag();
        if (tag != null) {
            tempView.setTag(tag);
            tempView.setImageResource(tag.getClickImg());
            tempView.setAdjustViewBounds(true);
            tempView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        imgFrameLayout.addView(tempView);
        RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) tempView.getLayoutParams();
        startParams.width = (int) (65 * scale);
        startParams.height = (int) (65 * scale);
        startParams.leftMargin = startx - (int) (65 * scale);
        startParams.topMargin = starty - (int) (65 * scale);
        tempView.setLayoutParams(startParams);
        v.setVisibility(View.INVISIBLE);

    }

    /**
     * Removes the floating copy and makes the dragged icon visible again.
     */
    private void resetLocation(View view, float x, float y) {
        imgFrameLayout.removeView(view);
        if (startView != null) {
            startView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one icon and its name label at position index. Both go into imgRelativeLayout first, so
     * their layout params are RelativeLayout.LayoutParams before being edited. The icon is 57 dp
     * square at leftMargin x; the label sits 10 dp further right, 62 dp from the top and 20 dp
     * high. The tag carries the Food that onTouch, setView and getTempview read back.
     */
    private void addView(int index, int x, int y) {
        ImageView view = new ImageView(this);
        imgRelativeLayout.addView(view);
        TextView textView = new TextView(this);
        imgRelativeLayout.addView(textView);
        if (foodList.size() > 0) {
            Food food = foodList.get(index);
            textView.setText(food.getName());
            view.setImageResource(food.getDrawable());
            view.setTag(food);
        }
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) view.getLayoutParams();
        parms.width = (int) (57 * scale);
        parms.height = (int) (57 * scale);
        parms.leftMargin = x;
        parms.bottomMargin = y;
        view.setLayoutParams(parms);
        // Every icon shares this activity as its touch listener.
        view.setOnTouchListener(this);

        RelativeLayout.LayoutParams parms1 = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        parms1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        parms1.height = (int) (20 * scale);
        parms1.leftMargin = (int) (x + 10 * scale);
        parms1.topMargin = (int) (62 * scale);
        textView.setTextSize(14);
        textView.setTextColor(getResources().getColor(R.color.seek_bar_color));
        textView.getPaint().setFakeBoldText(true);
        textView.setLayoutParams(parms1);
    }


    public void setView(View view) {

        Food food = (Food) view.getTag();
        if (food != null) {
            // Food indexes start at 1, hence the minus one.
            txtFeedClick.setText(foodStrings[food.getIndex() - 1]);
            imgFeedClick.setImageResource(food.getDrawable());

        }
    }

    /**
     * Minutes until hunger next drops one point, shorter when the pet is fuller: 70 and up gives
     * 4, 40 to 69 gives 12, 20 to 39 gives 30, below 20 gives 60; a pet at 75 loses a point every
     * 4 minutes.
     */
    private int getDogHugerRes(int hu) {
        int time = 60;
        if (hu >= 70) {
            time = 4;
        } else if (hu >= 40) {
            time = 12;
        } else if (hu >= 20) {
            time = 30;
        }
        return time;
    }

    /**
     * Every branch gives 10, so health drops one point per 10 minutes whenever hunger is at or
     * below 30.
     */
    private int getDogHealthyRes(int hu, int he) {
        int time = 10;
        if (hu > 20) {
            time = 10;
        } else if (hu > 10) {
            time = 10;
        } else {
            time = 10;
        }
        return time;
    }

    /**
     * Hunger below 20 speeds the hunger-driven mood loss from one point per 15 minutes to one per
     * 5.
     */
    private int getDogMoodResHu(int hu, int mo) {
        int time = 15;
        if (hu < 20) {
            time = 5;
        }
        return time;
    }

    /**
     * Health-driven mood loss stays at one point per 15 minutes.
     */
    private int getDogMoodResHe(int he, int mo) {
        int time = 15;
        return time;
    }


    /**
     * Advances the pet by time minutes. Each stat has a countdown stored with the pet; each minute
     * an active countdown drops by one and, on reaching 0, takes a point off its stat and restarts
     * from the helpers above. Hunger counts down every minute; health only while hunger is at or
     * below 30; mood has two countdowns, for hunger at or below 50 and health at or below 50, so
     * it can lose two points in a minute. Example: hungerRes 1 and hunger 70 become hunger 69 and
     * hungerRes 12.
     */
    private void dogDataRun(int time) {
        int hungerRes = happyDog.getHungerRes();
        int hunger = happyDog.getHunger();
        int healthyRes = happyDog.getHealthyRes();
        int healthy = happyDog.getHealth();
        int moodResHu = happyDog.getMoodResHu();
        int mood = happyDog.getMood();
        int moodResHe = happyDog.getMoodResHe();
        int diePoint = happyDog.getDiePoint();
        int growUp = (int) happyDog.getGrowUp();
        while (time > 0) {
            hungerRes--;
            if (hungerRes <= 0) {
                hunger--;
                hungerRes = getDogHugerRes(hunger);
            }
            if (hunger <= 30) {
                healthyRes--;
                if (healthyRes <= 0) {
                    healthy--;
                    healthyRes = getDogHealthyRes(healthy, healthyRes);
                }
            }
            if (hunger <= 50) {
                moodResHu--;
                if (moodResHu <= 0) {
                    mood--;
                    moodResHu = getDogMoodResHu(hunger, mood);
                }
            }
            if (healthy <= 50) {
                moodResHe--;
                if (moodResHe <= 0) {
                    mood--;
                    moodResHe = getDogMoodResHe(hunger, mood);
                }
            }

            time--;
        }
        // A long replay can push stats past zero, so they are floored here before the life check.
        if (hunger < 0) {
            hunger = 0;
        }
        if (healthy < 0) {
            healthy = 0;
        }
        if (mood < 0) {
            mood = 0;
        }
        // Stats and countdowns are kept only while both hunger and health stay above zero;
        // otherwise the pet is marked dead with its bars and growth zeroed, and onStop later
        // writes that record.
        if (hunger != 0 && healthy != 0) {

            setFeedProgress(progressBarHunger, hunger);
            setFeedProgress(progressBarHealthy, healthy);
            setFeedProgress(progressBarMood, mood);
            happyDog.setHunger(hunger); //饥饿度
            happyDog.setHealth(healthy); //健康度
            happyDog.setMood(mood);//心情
            happyDog.setHungerRes(hungerRes);
            happyDog.setHealthyRes(healthyRes);
            happyDog.setMoodResHu(moodResHu);
            happyDog.setMoodResHe(moodResHe);
        } else {
            relativeLayoutBg.setVisibility(View.GONE);
            imgFeedReadopt.setVisibility(View.VISIBLE);
            if (imgFeedDog != null) {
                imgFeedDog.clearAnimation();
                imgFeedDog.setImageResource(R.mipmap.feed_grow_tombstone);
            }
            Toast.makeText(this, "小猪死了", Toast.LENGTH_SHORT).show();
            progressBarHunger.setProgress(0);
            progressBarHealthy.setProgress(0);
            progressBarMood.setProgress(0);
            progressBarGrow.setProgress(0);
            happyDog.setHunger(0); //饥饿度
            happyDog.setHealth(0); //健康度
            happyDog.setMood(0);//心情
            happyDog.setGrowUp(0f);//成长度
            happyDog.setIsLife(false);
            txtDay.setText("0天");
            foodByte = (byte) Integer.valueOf(12).intValue();
            // A dead pig decays no more, so the minute ticks stop until the next adoption.
            cancelTimer();
            showPopupWindow();

        }

    }

    /**
     * Colours the bar by band: below 30 low, 30 to 69 middle, 70 and up high, so every int gets a
     * drawable. ClipDrawable levels run 0 to 10000, so value 45 gives level 4500 and shows 45
     * percent of the colour.
     */
    private void setFeedProgress(ProgressBar progressBar, int value) {
        ClipDrawable clipDrawable = null;
        if (value < 30) {


            clipDrawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.progress_electric_low_color)), Gravity.LEFT, ClipDrawable.HORIZONTAL);

        }
        if (value < 70 && value >= 30) {

            clipDrawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.progress_electric_middle_color)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        }
        if (value >= 70) {

            clipDrawable = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.progress_electric_high_color)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        }
        progressBar.setProgressDrawable(clipDrawable);
        clipDrawable.setLevel(value * 100);

        progressBar.setProgress(value);
        progressBar.setBackgroundResource(R.mipmap.feed_grow_progress_bar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Both adopt buttons replace any stored pet; the hand overlay leads to the food-drag hint, and
     * tapping that hint hides it.
     */
    @OnClick({R.id.img_feed_hint, R.id.img_feed_adopt, R.id.img_feed_readopt, R.id.img_return_game, R.id.relative_layout_feed_hand, R.id.relative_layout_feeding_food, R.id.img_feed_dog})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_feed_adopt:
                adoptDog();
                break;
            case R.id.img_feed_hint:
                showPopupWindow();
                break;
            case R.id.img_feed_readopt:
                adoptDog();
                break;
            case R.id.img_return_game:
                finish();
                break;
            case R.id.relative_layout_feed_hand:
                showFoodHint();
                break;
            case R.id.relative_layout_feeding_food:
                relativeLayoutFeedingFood.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows the first hint overlay with the hand animation; tapping it moves on to showFoodHint.
     */
    private void showHint() {
        relativeLayoutFeedHand.setVisibility(View.VISIBLE);

        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_feed_hand);
        feedHand2.startAnimation(animation);


    }

    /**
     * The two translate animations hand off to each other: when the hand one ends the food one
     * starts, and when the food one ends the hand one starts again, looping until the overlay is
     * hidden. The hand animation plays first.
     */
    private void showFoodHint() {
        relativeLayoutFeedHand.setVisibility(View.GONE);
        relativeLayoutFeedingFood.setVisibility(View.VISIBLE);


        TranslateAnimation animation1 = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_move_food);
        TranslateAnimation animation2 = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_move_hand);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgFood.setVisibility(View.VISIBLE);
                imgMoveHand.setVisibility(View.VISIBLE);
                imgMoveHand.startAnimation(animation2);
                imgMoveFood.clearAnimation();
                imgMoveFood.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                imgMoveFood.setVisibility(View.INVISIBLE);
            }
        });
        imgMoveHand.startAnimation(animation2);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgFood.setVisibility(View.INVISIBLE);
                imgMoveFood.setVisibility(View.VISIBLE);
                imgMoveFood.startAnimation(animation1);
                imgMoveHand.clearAnimation();
                imgMoveHand.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Starts a fresh pet. Every stored row is deleted first, leaving one pet record. happyDogDao
     * comes from onResume, which runs before any click. The new pet is built with the current time
     * in three arguments. It sends 0x02 followed by 1 and starts the minute tick at once.
     */
    private void adoptDog() {
        // Stops the old tick so it does not run alongside the new one.
        cancelTimer();
        List<HappyDog> list = happyDogDao.queryBuilder().list();
        if (list.size() > 0) {
            for (HappyDog happyDog : list) {

                happyDogDao.delete(happyDog);
            }
        }
        happyDog = new HappyDog(System.currentTimeMillis(), 3, 40, 80, 80, System.currentTimeMillis(), true, System.currentTimeMillis(), 6, 5, 5, 5, 0);
        happyDogDao.insert(happyDog);

        relativeLayoutBg.setVisibility(View.VISIBLE);
        imgFeedDog.setVisibility(View.VISIBLE);

        imgFeedDog.setImageResource(R.drawable.anim_feed);
        animationDrawable = (AnimationDrawable) imgFeedDog.getDrawable();
        animationDrawable.start();

        imgFeedAdopt.setVisibility(View.GONE);

        setFeedProgress(progressBarHunger, happyDog.getHunger());
        setFeedProgress(progressBarHealthy, happyDog.getHealth());
        setFeedProgress(progressBarMood, happyDog.getMood());
        setFeedProgress(progressBarGrow, (int) happyDog.getGrowUp());
        txtDay.setText("1天");
        byte[] text = new byte[2];
        text[0] = 0x02;
        text[1] = (byte) Integer.valueOf(1).intValue();
        Intent intent = new Intent("com.by.ble.action.write");
        intent.putExtra("text", text);
        sendBroadcast(intent);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> dogDataRun(1));
            }
        };
        timer.schedule(timerTask, 0, 60000);
        imgFeedReadopt.setVisibility(View.GONE);
        // The saved feed flag is 0 until the first adoption shows the hint and sets it to 1, so
        // later adoptions skip the hint.
        int i = (int) SPUtils.get(getApplicationContext(), "feed", 0);
        if (i == 0) {
            showHint();
            SPUtils.put(getApplicationContext(), "feed", 1);
        }
    }
}
