/*
 * Runs a music screen that lists tracks for the current category and drives a separate
 * MusicService. Tracks come from a local DAO table and from a network list, merged into one
 * adapter with duplicates by name dropped. Playback commands go out as local broadcasts or as
 * startService with a track index, and progress, track-change and playing-state updates come back
 * through a receiver. That receiver is registered in onResume and removed in onPause. Tapping a
 * track plays a downloaded mp3 of the same name when one exists; otherwise it checks the network
 * and may first show a mobile-data warning popup.
 */
package com.by.happypig.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arialyy.annotations.Download;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadTask;
import com.by.happypig.R;
import com.by.happypig.adapter.DownLoadMusicListAdapter;
import com.by.happypig.adapter.StoryListAdapter;
import com.by.happypig.api.StoryApi;
import com.by.happypig.bean.CategoryListBean;
import com.by.happypig.bean.CategoryListBeanDao;
import com.by.happypig.bean.OnlineMusic;
import com.by.happypig.service.MusicService;
import com.by.happypig.utils.SPUtils;
import com.by.happypig.utils.Utils;
import com.by.happypig.view.AlwaysMarqueeTextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves as the click listener for the toolbar buttons and as the item and child-click listener
 * for both the story list and the downloaded-files list, so each handler dispatches on view id or
 * adapter type.
 */
public class MusicActivity extends AppCompatActivity implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {

    @BindView(R.id.music_return)
    ImageView musicReturn;
    @BindView(R.id.txt_music_category)
    TextView txtMusicCategory;
    @BindView(R.id.txt_music_name)
    AlwaysMarqueeTextView txtMusicName;
    @BindView(R.id.volume_music)
    SeekBar volumeMusic;
    @BindView(R.id.progress_music)
    SeekBar progressMusic;
    @BindView(R.id.music_volume_s)
    ImageView musicVolumeS;
    @BindView(R.id.music_volume_e)
    ImageView musicVolumeE;
    @BindView(R.id.begin_music)
    TextView beginMusic;
    @BindView(R.id.end_music)
    TextView endMusic;
    @BindView(R.id.previous_music)
    ImageView previousMusic;
    @BindView(R.id.play_music)
    ImageView playMusic;
    @BindView(R.id.next_music)
    ImageView nextMusic;
    private Intent intent;
    private BaseApplication application;
    /**
     * True while the user drags the progress bar; the receiver then ignores incoming progress so
     * the thumb is not pulled away from the finger.
     */
    private boolean istouch;
    /**
     * Local mirror of the play state. It is flipped by the play button and overwritten by
     * CURRENT_MUSIC (false) and ACTIVITY_PLAYING (true) broadcasts.
     */
    private boolean isPlay;
    @BindView(R.id.story_list_recycler)
    RecyclerView mRecycler;
    /**
     * Backing list handed to StoryListAdapter; replaced with a new empty list on every resume
     * before the adapter is rebuilt.
     */
    private List<CategoryListBean> mList;
    private LinearLayoutManager layoutManager;
    private View errorView;
    /**
     * Category read from the application in onResume; it filters both DB rows and network rows,
     * and beginService writes it back before starting playback.
     */
    private int mCategoryId;
    /**
     * Scratch flag for the name-dedupe loops; each loop resets it to false after a duplicate so
     * the next item starts clean.
     */
    private boolean isExist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager mAudioManager;
    private StoryApi storyApi;
    /**
     * Holds whichever popup was shown last; every show method overwrites it and the button lambdas
     * dismiss it through this field.
     */
    private PopupWindow mPopWindow;
    private CategoryListBeanDao onlineMusicDao;
    private StoryListAdapter mAdapter;
    private ArrayList<File> musicFlieList;
    private DownLoadMusicListAdapter downLoadAdapter;
    private BroadcastReceiver broadcastReceiver;
    @BindView(R.id.img_downloaded)
    ImageView imgDownloaded;
    /**
     * Adapter positions already queued for download in this activity instance, so tapping download
     * twice on one row starts only one task.
     */
    private List<Integer> mDownLoadList;
    /**
     * Absolute path of the last file found by fileIsExists.
     */
    private String mPath;
    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        // Registers this activity with Aria so its @Download-annotated methods receive task events
        // through MusicActivity$$DownloadListenerProxy.
        Aria.download(this).register();
        ButterKnife.bind(this);
        mDownLoadList = new ArrayList<>();
        // Reused by beginService for every start; each call overwrites its "index" extra.
        intent = new Intent(this, MusicService.class);
        application = BaseApplication.getInstance();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }


    private void pauseMusic() {
        // Sent with sendBroadcast rather than the local manager, so it reaches receivers outside
        // this app that listen for this action.
        Intent freshIntent = new Intent();
        freshIntent.setAction("com.android.music.musicservicecommand.pause");
        freshIntent.putExtra("command", "pause");
        sendBroadcast(freshIntent);
    }


    @Override
    protected void onResume() {
        // Runs before the screen state is rebuilt. initView needs onlineMusicDao and mCategoryId
        // set just below, getData needs the adapter built by initView, and init must run before
        // the PROGRESS broadcast because it first assigns localBroadcastManager.
        pauseMusic();
        onlineMusicDao = application.getDaoSession().getCategoryListBeanDao();
        mCategoryId = application.getCategoryId();
        String categoryName = application.getCategoryName();
        if (categoryName != null) {
            txtMusicCategory.setText(categoryName);
        }
        String curMusic = application.getCurMusic();
        if (curMusic != null) {
            txtMusicName.setText(curMusic);
        }
        mList = new ArrayList<>();
        initView();
        getData();
        init();
        // Sent only after init has registered the receiver, so any ACTIVITY_PROGRESS broadcast
        // sent in reply can be received here.
        Intent isPlaying = new Intent("action.by.intent.PROGRESS");
        localBroadcastManager.sendBroadcast(isPlaying);
        super.onResume();
    }

    /**
     * Creates a new receiver and registers it for four local actions; each resume calls this
     * again, and onPause removes it.
     */
    public void init() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "action.by.intent.ACTIVITY_PROGRESS":
                            if (!istouch) {
                                // Missing extras default to -1. Both values pass through Date and
                                // are formatted in UTC as mm:ss, so they are read as milliseconds;
                                // for example progress 125000 shows as 02:05.
                                int progress = intent.getIntExtra("progress", -1);
                                int max = intent.getIntExtra("max", -1);
                                progressMusic.setMax(max);
                                progressMusic.setProgress(progress);
                                Date date1 = new Date(progress);
                                Date date2 = new Date(max);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                beginMusic.setText(simpleDateFormat.format(date1));
                                endMusic.setText(simpleDateFormat.format(date2));
                            }
                            break;
                        // Track changed: reset the button to its play icon and show the new track
                        // name stored in the application.
                        case "action.by.intent.CURRENT_MUSIC":
                            isPlay = false;
                            playMusic.setImageResource(R.drawable.btn_music_play);
                            application.getPlayPosition();
                            txtMusicName.setText(application.getCurMusic());
                            break;
                        case "action.by.intent.ACTIVITY_PLAYING":
                            isPlay = true;
                            playMusic.setImageResource(R.mipmap.list_btn_suspend);
                            break;
                        case "action.by.intent.DOWNLOAD":
                            // Redraws every row of the story list.
                            mAdapter.notifyDataSetChanged();
                            Log.d("haha", "onReceive: 成功");
                            break;

                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.by.intent.ACTIVITY_PROGRESS");
        intentFilter.addAction("action.by.intent.CURRENT_MUSIC");
        intentFilter.addAction("action.by.intent.ACTIVITY_PLAYING");
        intentFilter.addAction("action.by.intent.DOWNLOAD");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

    }


    /**
     * Sets up the volume bar, both seek listeners, the story adapter, the empty and error views,
     * the DB rows for the category and a looping frame animation.
     */
    private void initView() {
        if (mAudioManager != null) {
            // The volume bar range equals the music stream's own range, so bar positions map
            // one-to-one to stream volume steps.
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeMusic.setMax(maxVolume);
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeMusic.setProgress(currentVolume);
        }

        progressMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                // Fires for every change, including setProgress calls from the receiver, so the
                // elapsed-time label follows both playback and dragging.
                beginMusic.setText(simpleDateFormat.format(new Date(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                istouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the bar's position is sent as SEEK in the same units as the max the
                // service reported, then updates are accepted again.
                int touchProgress = seekBar.getProgress();
                Intent intent = new Intent("action.by.intent.SEEK");
                intent.putExtra("touchProgress", touchProgress);
                localBroadcastManager.sendBroadcast(intent);
                istouch = false;

            }
        });
        volumeMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = seekBar.getProgress();
                volumeMusic.setProgress(progress);
                if (mAudioManager != null) {
                    // Each bar change is pushed straight to the music stream; FLAG_PLAY_SOUND
                    // plays the feedback tone.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int touchProgress = seekBar.getProgress();
                volumeMusic.setProgress(touchProgress);
                if (mAudioManager != null) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, touchProgress, AudioManager.FLAG_PLAY_SOUND);
                }
            }
        });
        layoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(layoutManager);
        mAdapter = new StoryListAdapter(R.layout.item_music, mList);
        mRecycler.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        // Inflated with the recycler's parent for layout params but not attached; tapping it
        // reruns getData as a retry.
        errorView = getLayoutInflater().inflate(R.layout.error_view, (ViewGroup) mRecycler.getParent(), false);
        errorView.setOnClickListener(v -> getData());
        mAdapter.setEmptyView(R.layout.loading_view, (ViewGroup) mRecycler.getParent());
        // Loads stored rows for the current category and adds each one unless a row of the same
        // name is already shown. The adapter starts empty here, so this mainly drops repeats
        // within the DB result: rows A, B, A add only A and B.
        List<CategoryListBean> list = onlineMusicDao.queryBuilder().where(CategoryListBeanDao.Properties.Cat.eq(mCategoryId)).build().list();
        if (list.size() > 0) {
            List<CategoryListBean> musicList = mAdapter.getData();
            for (CategoryListBean item : list) {
                for (int i = 0; i < musicList.size(); i++) {
                    if (item.getName().equals(musicList.get(i).getName())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    mAdapter.addData(item);
                } else {
                    isExist = false;
                }
            }
        }
        animationDrawable = new AnimationDrawable();

        // Four frames of 200 ms each, looping because one-shot is off, give an 800 ms cycle.
        animationDrawable.addFrame(getResources().getDrawable(R.mipmap.donghua_1), 200);
        animationDrawable.addFrame(getResources().getDrawable(R.mipmap.donghua_2), 200);
        animationDrawable.addFrame(getResources().getDrawable(R.mipmap.donghua_3), 200);
        animationDrawable.addFrame(getResources().getDrawable(R.mipmap.donghua_4), 200);
        animationDrawable.setOneShot(false);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Both volume keys are consumed by returning true, so the default key handling
                // does not run. The stream moves one step and the bar moves one step. setProgress
                // clamps to 0..max and fires onProgressChanged, which writes the bar value back to
                // the stream.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                int progress = volumeMusic.getProgress();
                progress = progress + 1;
                volumeMusic.setProgress(progress);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                progress = volumeMusic.getProgress();
                progress = progress - 1;
                volumeMusic.setProgress(progress);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The category id is stored in the application before the start request; startService on an
     * already running service delivers a new start command carrying the new index.
     */
    private void beginService(int position) {
        application.setCategoryId(mCategoryId);
        intent.putExtra("index", position);
        startService(intent);
    }

    /**
     * Shows the loading view, builds a Retrofit client with Gson parsing and RxJava2 calls, and
     * requests the list for today's day of month (1 to 31). The request runs on the io scheduler,
     * and results are handled on the main thread.
     */
    private void getData() {
        mAdapter.setEmptyView(R.layout.loading_view, (ViewGroup) mRecycler.getParent());
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("http://resource.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        Retrofit retrofit = builder.build();
        storyApi = retrofit.create(StoryApi.class);
        Calendar instance = Calendar.getInstance();
        int day = instance.get(Calendar.DAY_OF_MONTH);
        Observable<OnlineMusic> storyList = storyApi.getStroyList(day);
        storyList.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<OnlineMusic>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(OnlineMusic storyList) {
                        // Only a response code of 200 is processed; other codes leave the list as
                        // it is and show no error view.
                        if (storyList.getRc() == 200) {
                            List<CategoryListBean> dataList = storyList.getData().getCategoryList();
                            for (CategoryListBean dataListBean : dataList) {
                                // Rows from other categories are skipped. A matching row is
                                // inserted into the DB only if no stored row has the same name and
                                // the name is non-empty, but it is still shown unless a row of
                                // that name is already in the adapter. Example: DB and adapter
                                // hold A and the response has A and C, so C is inserted and added,
                                // and A is neither.
                                if (dataListBean.getCat() == mCategoryId) {
                                    String name = dataListBean.getName();
                                    List<CategoryListBean> list = onlineMusicDao.queryBuilder().where(CategoryListBeanDao.Properties.Name.eq(name)).build().list();
                                    if (list.size() == 0) {
                                        if (name.length() > 0) {
                                            onlineMusicDao.insert(dataListBean);
                                        }
                                    }
                                    List<CategoryListBean> musicList = mAdapter.getData();
                                    for (int i = 0; i < musicList.size(); i++) {
                                        if (name.equals(musicList.get(i).getName())) {
                                            isExist = true;
                                        }
                                    }
                                    if (!isExist) {
                                        mAdapter.addData(dataListBean);
                                    } else {
                                        isExist = false;
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Replaces the loading view with errorView, whose click handler retries.
                        mAdapter.setEmptyView(errorView);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }


    /**
     * Plays immediately if a downloaded mp3 with the item's name exists. Otherwise it needs a
     * network connection. On the mobile-network type, with the "net" preference still 0, it warns
     * and asks through a popup. Any other type plays directly. If getCurrentNetType returns null,
     * nothing happens.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (fileIsExists(((StoryListAdapter) adapter).getItem(position).getName())) {
            txtMusicName.setText(((StoryListAdapter) adapter).getItem(position).getName());
            application.setPlayPosition(position);
            application.setPlayLocalMusic(false);
            beginService(position);
        } else {
            boolean networkConnected = Utils.isNetworkConnected(this);
            if (networkConnected) {
                int net = ((Integer) SPUtils.get(this, "net", 0));
                String netType = Utils.getCurrentNetType(this);
                if (netType != null) {
                    if (netType.equals("2G/3G/4G网络") && net == 0) {
                        Toast.makeText(application, "当前处于2G/3G/4G网络，请注意流量消耗", Toast.LENGTH_SHORT).show();
                        showPopupWindow(adapter, position);
                    } else {
                        txtMusicName.setText(((StoryListAdapter) adapter).getItem(position).getName());
                        application.setPlayPosition(position);
                        application.setPlayLocalMusic(false);
                        beginService(position);
                    }
                }
            } else {
                Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Both list adapters share this listener, so the adapter type decides which row layout's
        // ids apply.
        if (adapter instanceof StoryListAdapter) {
            switch (view.getId()) {
                case R.id.item_music_name:
                    if (fileIsExists(((StoryListAdapter) adapter).getItem(position).getName())) {
                        txtMusicName.setText(((StoryListAdapter) adapter).getItem(position).getName());
                        application.setPlayPosition(position);
                        application.setPlayLocalMusic(false);
                        beginService(position);
                    } else {
                        boolean networkConnected = Utils.isNetworkConnected(this);
                        if (networkConnected) {
                            int net = ((Integer) SPUtils.get(this, "net", 0));
                            String netType = Utils.getCurrentNetType(this);
                            if (netType != null) {
                                if (netType.equals("2G/3G/4G网络") && net == 0) {
                                    Toast.makeText(application, "当前处于2G/3G/4G网络，请注意流量消耗", Toast.LENGTH_SHORT).show();
                                    showPopupWindow(adapter, position);
                                } else {
                                    txtMusicName.setText(((StoryListAdapter) adapter).getItem(position).getName());
                                    application.setPlayPosition(position);
                                    application.setPlayLocalMusic(false);
                                    beginService(position);
                                }
                            }
                        } else {
                            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
                        }


                    }
                    break;
                case R.id.item_music_download:
                    boolean networkConnected = Utils.isNetworkConnected(this);
                    if (networkConnected) {
                        // Downloads use their own "download" preference, separate from the "net"
                        // preference used for playback, so each warning is silenced independently.
                        int net = ((Integer) SPUtils.get(this, "download", 0));
                        String netType = Utils.getCurrentNetType(this);
                        if (netType != null) {
                            if (netType.equals("2G/3G/4G网络")&&net==0) {
                                Toast.makeText(application, "当前处于2G/3G/4G网络，请注意流量消耗", Toast.LENGTH_SHORT).show();
                                showDownloadNetPopupWindow((StoryListAdapter) adapter, position);
                            } else {
                                downloadMusic((StoryListAdapter) adapter, position);
                            }
                        }
                    } else {
                        Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else if (adapter instanceof DownLoadMusicListAdapter) {
            switch (view.getId()) {
                case R.id.music_name:
                    // Rows here are Files found by fileScan, whose names all end in ".mp3";
                    // dropping the last four characters gives the title, e.g. "Song.mp3" becomes
                    // "Song".
                    String path = ((DownLoadMusicListAdapter) adapter).getItem(position).getName();
                    path = path.substring(0, path.length() - 4);
                    txtMusicName.setText(path);
                    // Position is the index in the downloaded-files list, not the story list; the
                    // local-music flag tells the service which list that index refers to.
                    application.setPlayPosition(position);
                    application.setPlayLocalMusic(true);
                    beginService(position);
                    if (mPopWindow != null) {
                        mPopWindow.dismiss();
                    }
                    break;
                case R.id.music_delete:
                    // Deletes the file from disk and removes its row from the popup list.
                    File file = (File) adapter.getData().get(position);
                    if (file != null) {
                        file.delete();
                        adapter.remove(position);
                    }
                    break;
            }
        }


    }

    /**
     * Each position is recorded before anything else, so a second tap on the same row does nothing
     * for the life of this activity.
     */
    private void downloadMusic(StoryListAdapter adapter, int position) {
        if (mDownLoadList != null) {
            if (!mDownLoadList.contains(position)) {
                mDownLoadList.add(position);
                CategoryListBean item = adapter.getItem(position);
                if (item != null) {
                    String name = item.getName();
                    String url = item.getUrl();
                    // Single quotes are stripped from name and url before the target path is
                    // built.
                    name = name.replace("'", "");
                    url = url.replace("'", "");
                    String downloadPath = Environment.getExternalStorageDirectory() + "/happydog/" + name + ".mp3";
                    File downloadFolder = new File(Environment.getExternalStorageDirectory(), "happydog");
                    // The download starts only if the target resolves inside the folder; a name
                    // such as "../x" resolves outside it, so no task starts, though the position
                    // stays recorded and the row is still updated below.
                    if (isInsideFolder(downloadFolder, new File(downloadPath))) {
                        Aria.download(this)
                                .load(url)
                                .setDownloadPath(downloadPath)
                                .start();
                    }
                }
                // The row is rewritten with idx 10086 and passed back through setData, after the
                // adapter's downloadMusic is called with this activity.
                CategoryListBean categoryListBean = mAdapter.getData().get(position);
                categoryListBean.setIdx(10086);
                mAdapter.downloadMusic(this);
                mAdapter.setData(position, categoryListBean);

            }
        }
    }


    @Download.onTaskStart
    public void onTaskStart(final DownloadTask task) {
        Log.d("haha", "开始: " + task.getDownloadEntity().getFileName());
    }

    @Download.onTaskComplete
    public void onTaskComplete(final DownloadTask task) {
        Log.d("haha", "完成onTaskComplete: " + task.getDownloadEntity().getFileName());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up "happydog/<name>.mp3" under the public external storage root. On a hit, it records the
     * absolute path in mPath as a side effect. Any exception counts as "not found".
     */
    public boolean fileIsExists(String name) {
        try {
            File f = Environment.getExternalStoragePublicDirectory("happydog" + "/" + name + ".mp3");
            // The canonical-path check also treats a name that resolves outside the folder, e.g.
            // one containing "../", as not downloaded.
            if (f.exists() && isInsideFolder(Environment.getExternalStoragePublicDirectory("happydog"), f)) {
                mPath = f.getAbsolutePath();
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Resolves both paths canonically, removing ".." and links, and requires the file path to
     * start with the folder path plus a separator. The separator keeps a sibling such as
     * "happydog2/a.mp3" from matching "happydog", and the folder itself never matches. An
     * IOException during resolution counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mobile-data warning before playback. Continue plays once, cancel only closes, and the
     * no-notification button plays and stores net=1, so later taps on a mobile network skip this
     * popup.
     */
    private void showPopupWindow(final BaseQuickAdapter adapter, final int position) {
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.popup_net_notification, null);
        View sure = contentView.findViewById(R.id.txt_continue);
        View cancel = contentView.findViewById(R.id.txt_no_play);
        View no_Notification = contentView.findViewById(R.id.txt_no_notification);
        sure.setOnClickListener(v -> {
            CategoryListBean item = ((StoryListAdapter) adapter).getItem(position);
            if (item != null) {
                txtMusicName.setText(item.getName());
            }
            application.setPlayPosition(position);
            application.setPlayLocalMusic(false);
            beginService(position);
            mPopWindow.dismiss();
        });
        cancel.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });
        no_Notification.setOnClickListener(v -> {
            CategoryListBean item = ((StoryListAdapter) adapter).getItem(position);
            if (item != null) {
                txtMusicName.setText(item.getName());
            }
            application.setPlayPosition(position);
            application.setPlayLocalMusic(false);
            beginService(position);
            mPopWindow.dismiss();
            SPUtils.put(this, "net", 1);
        });
        mPopWindow = new PopupWindow(contentView,
                width, height, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.showAtLocation(musicReturn, Gravity.CENTER, width, 0);
    }

    /**
     * Same three-button warning for downloads; the no-notification choice stores download=1 so
     * later downloads skip the popup.
     */
    private void showDownloadNetPopupWindow(final StoryListAdapter adapter, final int position) {
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.popup_download_net_notification, null);
        View sure = contentView.findViewById(R.id.txt_continue);
        View cancel = contentView.findViewById(R.id.txt_no_play);
        View no_Notification = contentView.findViewById(R.id.txt_no_notification);
        sure.setOnClickListener(v -> {
            downloadMusic(adapter, position);
            mPopWindow.dismiss();
        });
        cancel.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });
        no_Notification.setOnClickListener(v -> {
            downloadMusic(adapter, position);
            mPopWindow.dismiss();
            SPUtils.put(this, "download", 1);
        });
        mPopWindow = new PopupWindow(contentView,
                width, height, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.showAtLocation(musicReturn, Gravity.CENTER, width, 0);
    }

    /**
     * Lists the downloaded mp3 files in a full-screen popup. The file list is rebuilt from a fresh
     * folder scan on every open, and this activity handles play and delete taps on its rows.
     */
    private void showDownloadMusicPopupWindow() {
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        View contentView = getLayoutInflater().inflate(R.layout.popup_download_music, null);
        mPopWindow = new PopupWindow(contentView,
                width, height, true);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        RecyclerView mRecyclerView = contentView.findViewById(R.id.action_list);
        ImageView actionReturn = contentView.findViewById(R.id.action_return);
        actionReturn.setOnClickListener(v -> {
            // Dismisses the popup and clears the field, then redraws the main list so deletions
            // made in the popup show there.
            if (mPopWindow != null) {
                mPopWindow.dismiss();
                mPopWindow = null;
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        musicFlieList = new ArrayList<>();
        downLoadAdapter = new DownLoadMusicListAdapter(R.layout.popup_music_list, musicFlieList);
        mRecyclerView.setAdapter(downLoadAdapter);
        File folder = Environment.getExternalStoragePublicDirectory("happydog");
        fileScan(folder);
        downLoadAdapter.setOnItemChildClickListener(this);
        downLoadAdapter.notifyDataSetChanged();
        mPopWindow.showAtLocation(imgDownloaded, Gravity.CENTER, width, 0);
    }


    /**
     * Walks the folder depth-first, descending into visible subfolders and skipping hidden files
     * and folders. A missing or unreadable folder gives a null listing and adds nothing. The
     * suffix test is case-sensitive, so "Song.MP3" is not listed.
     */
    private void fileScan(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File file1 : files) {

                if (file1.isDirectory() && !file1.isHidden()) {
                    fileScan(file1);
                } else {
                    if (file1.isHidden()) {
                        continue;
                    }
                    if (file1.getName().endsWith(".mp3")) {
                        downLoadAdapter.addData(file1);
                        Log.d("haha", "fileScan: " + file1.getName());
                    }
                }

            }
        }

    }

    @OnClick({R.id.img_downloaded, R.id.play_music, R.id.next_music, R.id.previous_music, R.id.music_return})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_return:
                finish();
                break;
            case R.id.img_downloaded:
                showDownloadMusicPopupWindow();
                break;
            case R.id.play_music:
                // The icon and flag flip at once; the service's CURRENT_MUSIC and ACTIVITY_PLAYING
                // broadcasts also overwrite isPlay, so the two stay in step.
                if (isPlay) {
                    isPlay = false;
                    playMusic.setImageResource(R.drawable.btn_music_play);
                } else {
                    isPlay = true;
                    playMusic.setImageResource(R.mipmap.list_btn_suspend);
                }
                Intent play = new Intent("action.by.intent.PLAY");
                localBroadcastManager.sendBroadcast(play);
                break;
            case R.id.next_music:
                // Next and previous only send a request; the new track name arrives later through
                // CURRENT_MUSIC.
                Intent next = new Intent("action.by.intent.NEXT");
                localBroadcastManager.sendBroadcast(next);
                break;
            case R.id.previous_music:
                Intent above = new Intent("action.by.intent.ABOVE");
                localBroadcastManager.sendBroadcast(above);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Paired with init() in onResume, so each resume registers the one receiver anew.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Adds nothing beyond the superclass; the receiver is already removed in onPause.
        super.onStop();
    }
}
