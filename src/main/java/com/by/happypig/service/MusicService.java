/*
 * Plays a looping playlist in the background, either the mp3 files found under a "happydog" folder
 * in public external storage or the database rows for the current category. For a row, a
 * same-named local mp3 is preferred over the row's URL. onStartCommand loads the list and the
 * starting index from BaseApplication and calls play(). play() resets the single shared
 * MediaPlayer and prepares it asynchronously; onPrepared starts playback and a one-second ticker,
 * and onCompletion moves on through next(). Commands arrive as action.by.intent.* broadcasts, and
 * state goes back out as broadcasts from a main-looper handler. Call-state and audio-focus
 * listeners pause and resume playback, sharing the isPrepared, isUserPaused and mResumeAfterCall
 * flags.
 */
package com.by.happypig.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.by.happypig.activity.BaseApplication;
import com.by.happypig.bean.CategoryListBean;
import com.by.happypig.bean.CategoryListBeanDao;
import com.by.happypig.receiver.MediaButtonIntentReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private MediaPlayer mediaPlayer;
    /**
     * Position in localMusicList or chapters, chosen by isPlayLocalMusic; -1 means no track, and
     * above() and next() do nothing while it stays -1.
     */
    private int index = -1;
    private ArrayList<File> localMusicList;
    /**
     * Set true only in onPrepared and cleared before every track change, so a completion event
     * advances the playlist only after a track was actually prepared.
     */
    private boolean isPrepared;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private List<CategoryListBean> chapters;
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlClientReceiverComponent;
    private String mPath;
    /**
     * Set only when a call pauses playback, so that the end of a call resumes music this listener
     * stopped, not music the user stopped.
     */
    private boolean mResumeAfterCall = false;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A ringing phone pauses playback only when the ring volume is above zero; with a
            // silent ringer the music keeps playing until the call is answered.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager audioManager = (AudioManager)
                        getSystemService(Context.AUDIO_SERVICE);
                int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                if (ringvolume > 0) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mResumeAfterCall = true;
                        pause();
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mResumeAfterCall = true;
                    pause();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Cleared after resuming so that a later idle event without a call does not start
                // playback again.
                if (mResumeAfterCall) {
                    resumePlay();
                    mResumeAfterCall = false;
                }
            }
        }
    };
    /**
     * Set by the PLAY toggle; a regained audio focus resumes playback only when the user did not
     * pause it.
     */
    private boolean isUserPaused;
    private CategoryListBeanDao onlineMusicDao;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (!isUserPaused) {
                        resumePlay();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    pause();
                    break;
            }
        }
    };
    private BaseApplication application;
    private boolean isPlayLocalMusic;
    /**
     * Bound to the main looper so that ticks sent from the Timer thread are turned into broadcasts
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case playPosition:
                    Intent intent = new Intent("action.by.intent.CURRENT_MUSIC");
                    intent.putExtra("playPosition", index);
                    localBroadcastManager.sendBroadcast(intent);
                    break;
                case progress:
                    Intent intent0 = new Intent("action.by.intent.ACTIVITY_PROGRESS");
                    // Both values are in milliseconds, as MediaPlayer reports them.
                    intent0.putExtra("progress", mediaPlayer.getCurrentPosition());
                    intent0.putExtra("max", mediaPlayer.getDuration());
                    localBroadcastManager.sendBroadcast(intent0);
                    break;
                case isPlaying:
                    Intent intent1 = new Intent("action.by.intent.ACTIVITY_PLAYING");
                    intent1.putExtra("playPosition", index);
                    localBroadcastManager.sendBroadcast(intent1);
                    break;
            }
        }
    };
    /**
     * Message codes shared by handleMessage, the ticker and the play and pause paths; each code
     * maps to one broadcast action.
     */
    private static final int playPosition = 0x01;
    private static final int progress = 0x02;
    private static final int isPlaying = 0x03;
    private TimerTask timerTask;
    private Timer timer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state callbacks start here and stop in onDestroy with LISTEN_NONE.
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "action.by.intent.SEEK":
                        // The value is a position in milliseconds handed straight to seekTo; it
                        // becomes -1 when the extra is missing.
                        int prgress = intent.getIntExtra("touchProgress", -1);
                        mediaPlayer.seekTo(prgress);
                        break;
                    case "action.by.intent.PLAY":
                        // PLAY toggles, and records whether the user paused so the focus listener
                        // can respect it.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            isUserPaused = true;
                        } else {
                            isUserPaused = false;
                            resumePlay();
                        }
                        break;
                    case "action.by.intent.STOP":
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        break;
                    case "action.by.intent.PAUSE":
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        break;
                    case "action.by.intent.ABOVE":
                        // Cleared before switching so that a completion event from the old track
                        // cannot trigger a second skip.
                        isPrepared = false;
                        above();
                        break;
                    case "action.by.intent.NEXT":
                        isPrepared = false;
                        next();
                        break;
                    case "action.by.intent.PROGRESS":
                        if (mediaPlayer.isPlaying()) {
                            // Answers a progress query only while playing, after 100 ms, with the
                            // current index.
                            handler.sendEmptyMessageDelayed(isPlaying, 100);
                        }
                        break;
                    case "action.by.intent.CHOOSE":
                        int position = intent.getIntExtra("index", -1);
                        // Choosing the track that is already current is ignored, so it is not
                        // restarted.
                        if (position != index) {
                            isPrepared = false;
                            index = position;
                            play();
                        }
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        // Bluetooth turning off pauses playback, so audio does not switch to the
                        // phone speaker mid-track.
                        if (state == BluetoothAdapter.STATE_OFF) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.by.intent.SEEK");
        intentFilter.addAction("action.by.intent.PLAY");
        intentFilter.addAction("action.by.intent.STOP");
        intentFilter.addAction("action.by.intent.PAUSE");
        intentFilter.addAction("action.by.intent.ABOVE");
        intentFilter.addAction("action.by.intent.NEXT");
        intentFilter.addAction("action.by.intent.PROGRESS");
        intentFilter.addAction("action.by.intent.CHOOSE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        // The adapter's state comes from the system, which does not send on the local manager.
        registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so each start reloads the list and the position from the
        // application.
        isPrepared = false;
        application = BaseApplication.getInstance();
        index = application.getPlayPosition();
        isPlayLocalMusic = application.isPlayLocalMusic();
        if (isPlayLocalMusic) {
            localMusicList = new ArrayList<>();
            File f = Environment.getExternalStoragePublicDirectory("happydog");
            fileScan(f);
        } else {
            this.onlineMusicDao = application.getDaoSession().getCategoryListBeanDao();
            int categoryId = application.getCategoryId();
            List<CategoryListBean> list = onlineMusicDao.queryBuilder().where(CategoryListBeanDao.Properties.Cat.eq(categoryId)).build().list();
            // An empty query leaves chapters as it was, which is null on a first start.
            if (list.size() > 0) {
                this.chapters = list;
            }
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        // Playback starts only if focus is granted now; a later focus gain reaches play through
        // the focus listener instead.
        int result = mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            play();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Walks the tree depth-first, skipping hidden entries and collecting names that end in ".mp3"
     * (case-sensitive). listFiles returns null for an unreadable or missing directory, which ends
     * that branch.
     */
    private void fileScan(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File item : files) {
                if (item.isDirectory() && !item.isHidden()) {
                    fileScan(item);
                } else if (!item.isHidden() && item.getName().endsWith(".mp3")) {
                    localMusicList.add(item);
                    Log.d("haha", "fileScan: " + item.getName());
                }
            }
        }
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            if (mAudioManager != null) {
                mAudioManager.abandonAudioFocus(audioFocusChangeListener);
                // Nulled so a repeated call does nothing; play() and resumePlay() fetch the
                // manager again before using it.
                mAudioManager = null;
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients control the service only through broadcasts.
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When preparation fails, isPrepared is still false, so an error-driven completion does
        // not skip the track.
        if (isPrepared) {
            next();
        }
    }

    public void play() {
        // Registration and the focus request are repeated on every play, so focus is held again
        // after a loss.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Announces the new index before preparing, so listeners update even if the source fails.
        handler.sendEmptyMessage(playPosition);
        if (mediaPlayer != null) {
            // reset returns the player to the idle state, which setDataSource requires on a player
            // that was already used.
            mediaPlayer.reset();
        }
        try {
            if (mediaPlayer != null) {
                String name;
                if (isPlayLocalMusic) {
                    File file = localMusicList.get(index);
                    // Drops the last four characters, the ".mp3" suffix, so "song.mp3" becomes
                    // "song".
                    name = file.getName().substring(0, file.getName().length() - 4);
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                } else {
                    // The name without apostrophes is used both to look for the local copy and as
                    // the name stored in the application.
                    name = chapters.get(index).getName().replace("\'", "");
                    // fileIsExists stores mPath as a side effect, so it must run before
                    // setDataSource(mPath).
                    if (fileIsExists(name)) {
                        mediaPlayer.setDataSource(mPath);
                        Log.d("haha", "play: " + mPath);
                    } else {
                        String url = chapters.get(index).getUrl();
                        Log.d("haha", "play: " + url);
                        mediaPlayer.setDataSource(url);
                    }
                }
                application.setCurMusic(name);
                application.setPlayPosition(index);
                // Returns at once; playback begins in onPrepared once the source is ready.
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            // A failure leaves the player reset and unprepared, so nothing plays until another
            // track is chosen.
            e.printStackTrace();
        }
    }

    public boolean fileIsExists(String name) {
        try {
            // A name such as "Ch 1" maps to happydog/Ch 1.mp3 in public external storage.
            File f = Environment.getExternalStoragePublicDirectory("happydog/" + name + ".mp3");
            if (f.exists()) {
                this.mPath = f.getAbsolutePath();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void resumePlay() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlClientReceiverComponent = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (mediaPlayer != null) {
            // Restarts the ticker and announces playback, so listeners update after a pause.
            mediaPlayer.start();
            timer();
            handler.sendEmptyMessage(isPlaying);
        }
    }

    /**
     * The ticker keeps running while paused, and each tick then broadcasts the position instead of
     * the progress.
     */
    private void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            handler.sendEmptyMessage(playPosition);
        }
    }

    /**
     * Cancels any earlier ticker first, so only one is ever ticking.
     */
    public void timer() {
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
                // Runs on the Timer thread; the handler moves the actual broadcast onto the main
                // thread.
                if (mediaPlayer.isPlaying()) {
                    handler.sendEmptyMessage(progress);
                } else {
                    handler.sendEmptyMessage(playPosition);
                }
            }
        };
        // The first tick runs immediately, then one every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void above() {
        if (index != -1) {
            // Wraps backwards: from index 0 in a list of 5, the next index is 4.
            if (index - 1 == -1) {
                if (isPlayLocalMusic) {
                    index = localMusicList.size() - 1;
                } else {
                    index = chapters.size() - 1;
                }
            } else {
                index--;
            }
            application.setPlayPosition(index);
            play();
        }
    }

    public void next() {
        // Cleared here as well, because next() is also reached from onCompletion.
        isPrepared = false;
        if (index != -1) {
            if (isPlayLocalMusic) {
                if (localMusicList != null) {
                    int size = localMusicList.size();
                    // Wraps forwards: from index 4 in a list of 5, the next index is 0.
                    if (index + 1 == size) {
                        index = 0;
                    } else {
                        index++;
                    }
                    play();
                    // play() has already stored the index; this stores it again after the call.
                    application.setPlayPosition(index);
                }
            } else {
                if (chapters != null) {
                    int size = chapters.size();
                    if (index + 1 == size) {
                        index = 0;
                    } else {
                        index++;
                    }
                    play();
                    application.setPlayPosition(index);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is registered with both the local manager and the system, so it is removed
        // from both.
        if (broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            unregisterReceiver(broadcastReceiver);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Drops progress and position messages that ticks already queued.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            // After release the player cannot be used again; a new service instance creates a
            // fresh one in onCreate.
            mediaPlayer.release();
        }
        if (mAudioManager != null) {
            // Undoes the media-button registration that play() and onStartCommand made.
            mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        }
        abandonAudioFocus();
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, where the isPrepared check
        // decides whether to skip to the next track.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once preparation has finished; isPrepared is set after start, so a
        // completion can now advance the playlist.
        mediaPlayer.start();
        isPrepared = true;
        handler.sendEmptyMessage(isPlaying);
        timer();
    }
}
