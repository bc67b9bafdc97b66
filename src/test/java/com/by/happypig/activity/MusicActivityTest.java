/*
 * Walks from the main screen's story button through the category grid into MusicActivity, then
 * checks the song list, its database copy, the error view and retry, playback and its controls,
 * the network-type rules and downloaded songs. Playback is read from MusicService's private
 * MediaPlayer by reflection, and the network type is set on the shadow ConnectivityManager through
 * network(). The LocalBroadcastManager singleton is rebuilt before each test and the service is
 * destroyed after it, since both would otherwise carry over between tests. Taps idle the main
 * looper before and after each click so posted work runs on both sides.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by.happypig.R;
import com.by.happypig.bean.CategoryListBeanDao;
import com.by.happypig.receiver.MediaButtonIntentReceiver;
import com.by.happypig.service.MusicService;
import com.by.happypig.stubs.Host;
import com.by.happypig.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;

/** Stories and music, from the main screen's story button, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * Computed once when the class loads from the day of the month; on the 7th it is
     * "happydog/story/7.json". Tests replace this server path to make the fetch fail.
     */
    private static final String STORY_LIST = "happydog/story/" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ".json";

    /** Main screen, story button, the category at position (1 = 中文儿歌: 小星星, 两只老虎). */
    private MusicActivity openCategory(int position) {
        // A MainActivity that is already current is reused, so a test can open a second category
        // without restarting the app.
        if (!(host.current() instanceof MainActivity)) {
            host.startApp();
            assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        }
        tap(host.current().findViewById(R.id.btn_main_story));
        assertTrue(host.until(() -> host.current() instanceof MusicCategoryActivity, 2000));
        RecyclerView grid = host.current().findViewById(R.id.music_recycler_view);
        // The short run lets the grid lay out; the test expects six categories.
        host.runFor(100);
        assertEquals(6, grid.getChildCount());
        // position is the index among the grid's child views.
        tap(grid.getChildAt(position));
        assertTrue(host.until(() -> host.current() instanceof MusicActivity, 2000));
        return (MusicActivity) host.current();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.story_list_recycler);
    }

    private static View row(Activity screen, int i, int viewId) {
        return list(screen).getChildAt(i).findViewById(viewId);
    }

    private boolean rows(Activity screen, int n) {
        // Requiring a name view in row 0 excludes the error view, which is shown as a child of an
        // otherwise empty list.
        return host.until(() -> list(screen).getChildCount() == n && row(screen, 0, R.id.item_music_name) != null, 10000);
    }

    /** The error view, shown in the list while it is empty. */
    private static View errorView(Activity screen) {
        View empty = list(screen).getChildAt(0);
        // Returns null unless child 0 is a FrameLayout whose first child is a TextView.
        View shown = empty instanceof FrameLayout ? ((FrameLayout) empty).getChildAt(0) : null;
        return shown instanceof TextView ? shown : null;
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private static void network(int type) {
        // A negative type gives no active network; any other type gives a connected NetworkInfo of
        // that type, such as TYPE_WIFI.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private MediaPlayer player() {
        try {
            // Reads the private field mediaPlayer; any reflective failure turns into an
            // AssertionError so the test fails plainly.
            java.lang.reflect.Field f = MusicService.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(host.service(MusicService.class));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean playing() {
        // The null check keeps player() from reading an instance field of a service that is not
        // running.
        return host.service(MusicService.class) != null && player().isPlaying();
    }

    private DataSource source() {
        // The data source last set on the service's player, as recorded by its shadow.
        return shadowOf(player()).getDataSource();
    }

    private static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh LocalBroadcastManager: the static one would still hold the receivers of earlier tests' screens and players. */
    @Before
    public void freshLocalBroadcasts() throws ReflectiveOperationException {
        // Nulls the private static singleton, so the next getInstance call builds a new manager.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Ends the player, and lets ButterKnife's (static) click debounce end, which would eat the next test's first click. */
    @After
    public void end() {
        if (host.service(MusicService.class) != null) host.service(MusicService.class).onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCategoryShowsItsSongsFromTheServerAndKeepsThemForNextTime() {
        MusicActivity music = openCategory(1);
        // Opening the song list sends 06 F1 to the robot.
        assertTrue(host.robot().received(0x06, 0xF1));
        assertTrue(rows(music, 2));
        assertEquals("中文儿歌", text(music, R.id.txt_music_category));
        assertEquals("小星星", ((TextView) row(music, 0, R.id.item_music_name)).getText().toString());
        // Category position 1 is stored with Cat 2, and its two songs are kept in the database.
        assertEquals(2, BaseApplication.getInstance().getDaoSession().getCategoryListBeanDao().queryBuilder()
                .where(CategoryListBeanDao.Properties.Cat.eq(2)).list().size());

        tap(music.findViewById(R.id.music_return));
        assertTrue(host.until(() -> host.current() instanceof MusicCategoryActivity, 2000));
        tap(host.current().findViewById(R.id.music_return));
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 2000));
        // Leaving both music screens sends 06 F2.
        assertTrue(host.robot().received(0x06, 0xF2));
    }

    @Test
    public void aFailedFetchShowsTheErrorViewWhichRetriesAndTheKeptSongsShowWithoutTheServer() {
        // Invalid content makes the fetch for today's list fail, so the list stays empty and shows
        // the error view.
        host.server().replace(STORY_LIST, "not a story list");
        MusicActivity music = openCategory(2);
        assertTrue(host.until(() -> errorView(music) != null, 10000));

        // With the server content restored, tapping the error view fetches again and fills two
        // rows.
        host.server().reset();
        tap(errorView(music));
        assertTrue(rows(music, 2));
        assertEquals("Twinkle Twinkle", ((TextView) row(music, 0, R.id.item_music_name)).getText().toString());

        tap(music.findViewById(R.id.music_return));
        assertTrue(host.until(() -> host.current() instanceof MusicCategoryActivity, 2000));
        // The server fails again, yet the new screen for the same category shows two rows, from
        // the songs kept in the database.
        host.server().replace(STORY_LIST, "not a story list");
        tap(((RecyclerView) host.current().findViewById(R.id.music_recycler_view)).getChildAt(2));
        // Requiring a different instance ensures the rows come from a fresh screen.
        assertTrue(host.until(() -> host.current() instanceof MusicActivity && host.current() != music, 2000));
        assertTrue(rows(host.current(), 2));
    }

    @Test
    public void aTappedSongPlaysOnWifiAndNextPreviousPauseSeekVolumeAndItsEndMoveOn() {
        // On Wi-Fi a tapped song plays at once, with no data-use prompt.
        network(ConnectivityManager.TYPE_WIFI);
        MusicActivity music = openCategory(1);
        assertTrue(rows(music, 2));
        tap(list(music).getChildAt(0));
        assertTrue(host.until(() -> playing(), 3000));
        assertEquals(DataSource.toDataSource("http://resource.example/happydog/audio/story_2_1.mp3"), source());
        assertEquals("小星星", text(music, R.id.txt_music_name));
        assertTrue(host.until(() -> text(music, R.id.end_music).equals("00:01"), 2000));

        tap(music.findViewById(R.id.next_music));
        assertTrue(host.until(() -> "两只老虎".equals(text(music, R.id.txt_music_name)) && playing(), 2000));
        tap(music.findViewById(R.id.previous_music));
        assertTrue(host.until(() -> "小星星".equals(text(music, R.id.txt_music_name)) && playing(), 2000));

        // play_music toggles pause and resume, and playing() reflects each state at once.
        tap(music.findViewById(R.id.play_music));
        assertFalse(playing());
        tap(music.findViewById(R.id.play_music));
        assertTrue(playing());

        android.widget.SeekBar progress = music.findViewById(R.id.progress_music);
        // Calling the listener's onStopTrackingTouch directly is how the seek is triggered; the
        // player must then be at 500 ms or beyond.
        progress.setProgress(500);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getCurrentPosition() >= 500);
        // The rest of the song plays out, and its end starts the next song.
        assertTrue(host.until(() -> "两只老虎".equals(text(music, R.id.txt_music_name)) && playing(), 2000));

        AudioManager audio = music.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume up raises the music stream by one step, and the volume seek bar follows it.
        music.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, ((android.widget.SeekBar) music.findViewById(R.id.volume_music)).getProgress());

        // An explicit media-button intent with KEYCODE_MEDIA_NEXT; from the second of two songs it
        // goes back to the first.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(music, MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        music.sendBroadcast(button);
        assertTrue(host.until(() -> "小星星".equals(text(music, R.id.txt_music_name)) && playing(), 2000));

        // Bluetooth is turned off, as the system tells it: the song pauses
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            music.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing());
        // Still paused after 1500 ms, so nothing resumes playback on its own.
        host.runFor(1500);
        assertFalse(playing());
    }

    @Test
    public void onMobileDataPlayingAsksFirstAndWithoutNetworkASongNotDownloadedSaysSo() {
        // network() is not called here, and the test expects the data-use prompt below.
        MusicActivity music = openCategory(1);
        assertTrue(rows(music, 2));
        tap(row(music, 0, R.id.item_music_name));
        // On mobile data a tap first shows a data-use toast and a popup.
        assertEquals("当前处于2G/3G/4G网络，请注意流量消耗", ShadowToast.getTextOfLatestToast());
        // txt_no_play closes the popup, and no music service is started.
        tap(popup().getContentView().findViewById(R.id.txt_no_play));
        assertNull(popup());
        host.runFor(500);
        assertNull(host.service(MusicService.class));

        tap(row(music, 0, R.id.item_music_name));
        // txt_no_notification plays the song and stores "net" as 1, so the next tap on row 1 plays
        // without a popup.
        tap(popup().getContentView().findViewById(R.id.txt_no_notification));
        assertTrue(host.until(() -> playing(), 3000));
        assertEquals(1, SPUtils.get(music, "net", 0));
        tap(row(music, 1, R.id.item_music_name));
        assertNull(popup());
        assertTrue(host.until(() -> "两只老虎".equals(text(music, R.id.txt_music_name)), 2000));

        tap(row(music, 0, R.id.item_music_download));
        // The download icon also asks first on mobile data; performClick returning true shows its
        // choice has a click listener.
        assertTrue(popup().getContentView().findViewById(R.id.txt_no_play).performClick());

        network(-1);
        ShadowToast.reset();
        tap(row(music, 0, R.id.item_music_name));
        // With no network, a song that was never downloaded only toasts "check the network
        // connection".
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedSongPlaysOfflineFromItsFileAndTheDownloadedListPlaysAndDeletesIt() {
        network(ConnectivityManager.TYPE_WIFI);
        MusicActivity music = openCategory(1);
        assertTrue(rows(music, 2));
        // A downloaded song is saved under its title.
        File file = new File(Environment.getExternalStorageDirectory(), "happydog/小星星.mp3");
        tap(row(music, 0, R.id.item_music_download));
        assertTrue(host.until(file::isFile, 5000));

        network(-1);
        tap(row(music, 0, R.id.item_music_name));
        assertTrue(host.until(() -> playing(), 3000));
        // Offline, playback uses the downloaded file's absolute path.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), source());

        tap(music.findViewById(R.id.next_music));
        assertTrue(host.until(() -> "两只老虎".equals(text(music, R.id.txt_music_name)) && playing(), 2000));

        tap(music.findViewById(R.id.img_downloaded));
        RecyclerView downloaded = popup().getContentView().findViewById(R.id.action_list);
        host.runFor(100);
        // The downloaded list may hold other files, so the row for 小星星 is found by its name, and
        // the count is kept for the delete check.
        int files = downloaded.getChildCount(), i = 0;
        while (!"小星星".equals(((TextView) downloaded.getChildAt(i).findViewById(R.id.music_name)).getText().toString())) i++;
        tap(downloaded.getChildAt(i).findViewById(R.id.music_name));
        // Tapping a downloaded song closes the popup and plays its file.
        assertNull(popup());
        assertTrue(host.until(() -> DataSource.toDataSource(file.getAbsolutePath()).equals(source()) && playing(), 2000));

        tap(music.findViewById(R.id.img_downloaded));
        downloaded = popup().getContentView().findViewById(R.id.action_list);
        host.runFor(100);
        // The same index is reused, which assumes the reopened list has the same order.
        tap(downloaded.getChildAt(i).findViewById(R.id.music_delete));
        assertFalse(file.exists());
        host.runFor(100);
        // Deleting removes the file and shortens the list by exactly one row.
        assertEquals(files - 1, downloaded.getChildCount());
    }
}
