/*
 * Drives the main screen through the Host rule: each test starts the app, waits for MainActivity,
 * then checks the bytes the robot received, the data sources given to the media player, the files
 * and preferences written, the screens and popups shown and the exit path. The provider installed
 * in toMain adds every data source set on a player to played, so playback is checked by membership
 * in that list. blessingCommands keeps only the robot's two-byte packets whose first byte is 1, in
 * arrival order, so one list shows the whole blessing sequence.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.by.happypig.R;
import com.by.happypig.service.BleAutoConnectService;
import com.by.happypig.stubs.Host;
import com.by.happypig.stubs.robot.PhoneAudio;
import com.by.happypig.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The daily blessing and the main screen's buttons, icon, popups and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The blessing tests expect this URL's data source in played, and the unreadable-audio test
     * registers an IOException for it.
     */
    private static final String TODAY = "http://resource.example/happydog/audio/zhufu_today.mp3";

    @Rule
    public Host host = new Host();

    /**
     * Stays empty when setDataSource throws, because the shadow player raises a registered
     * exception before it asks the provider.
     */
    private final List<DataSource> played = new ArrayList<>();

    private MainActivity toMain() {
        // Set before startApp so the first blessing's source is recorded; every source reports a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        host.startApp();
        // toMain fails the test unless MainActivity becomes current within 30000 ms.
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        return (MainActivity) host.current();
    }

    private void click(int id) {
        // Idling first runs pending layout and posted work so the view can take the click;
        // host.serve() afterwards lets a screen started by the click become current before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
        host.current().findViewById(id).performClick();
        host.serve();
    }

    /**
     * Looks only at the latest popup, so a popup replaced by a newer one counts as not showing.
     */
    private static boolean showing(int viewId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView().findViewById(viewId) != null;
    }

    /**
     * Matches any view in the showing popup whose text contains the given text, ignoring case.
     */
    private static boolean showingText(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> found = new ArrayList<>();
        if (popup != null && popup.isShowing()) popup.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Requires a latest popup to exist; otherwise the call throws and the test fails.
     */
    private static void clickInPopup(int viewId) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(viewId).performClick();
    }

    /**
     * For example "zhufu_today" gives happydog/zhufu_today.mp3 under external storage.
     */
    private static File stored(String name) {
        return new File(Environment.getExternalStorageDirectory(), "happydog/" + name + ".mp3");
    }

    private List<Integer> blessingCommands() {
        List<Integer> codes = new ArrayList<>();
        // b[1] & 0xFF turns the signed byte into 0 to 255, so 0xF1 compares as 241 and not as -15.
        for (byte[] b : host.robot().received()) if (b.length == 2 && b[0] == 1) codes.add(b[1] & 0xFF);
        return codes;
    }

    @Test
    public void theBlessingOfTheDayStepsTheRobotPlaysAndIsDownloaded() {
        toMain();
        // 01 05 carries the last move, so the sequence is complete once it arrives.
        assertTrue(host.until(() -> host.robot().received(0x01, 0x05), 10000));
        // Extra time lets any further packets arrive, so the exact-list check below would catch
        // them.
        host.runFor(500);
        // 01 F1, 01 0F, then the moves "0102030405" one per 01 BB, the first on the robot's 01 DD
        assertEquals(Arrays.asList(0xF1, 0x0F, 1, 2, 3, 4, 5), blessingCommands());
        assertTrue(played.contains(DataSource.toDataSource(TODAY)));
        assertTrue(host.until(() -> stored("zhufu_today").isFile() && stored("zhufu_chunjie").isFile(), 5000));
        // The test expects the preference "zhufu" to be 1 after the downloads; the next test seeds
        // that same value to mark the version as known.
        assertTrue(host.until(() -> (int) SPUtils.get(host.current(), "zhufu", 0) == 1, 2000));

        host.robot().notifyPhone((byte) 0x01, (byte) 0xDD);   // starts over
        // After the robot's 01 DD the list grows from 7 to 12: the five moves are sent again, but
        // 01 F1 and 01 0F are not.
        assertTrue(host.until(() -> blessingCommands().size() == 12, 5000));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), blessingCommands().subList(7, 12));
    }

    @Test
    public void aDownloadedBlessingPlaysFromStorageAndAKnownVersionIsNotDownloadedAgain() throws Exception {
        File today = stored("zhufu_today");
        today.getParentFile().mkdirs();
        assertTrue(today.createNewFile());
        // An empty file and the stored version are both seeded before the app starts, so the first
        // blessing finds them.
        SPUtils.put(RuntimeEnvironment.getApplication(), "zhufu", 1);
        toMain();
        assertTrue(host.until(() -> host.robot().received(0x01, 0xF1), 10000));
        host.runFor(1500);
        // Playback uses the stored file's absolute path rather than the URL.
        assertTrue(played.contains(DataSource.toDataSource(today.getAbsolutePath())));
        // With version 1 already stored, the other blessing file is not fetched.
        assertFalse(stored("zhufu_chunjie").exists());
    }

    @Test
    public void aBlessingWhoseAudioCannotBeReadStillStepsTheRobot() {
        // a player that, as a phone's does, refuses calls in the wrong state
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        ShadowMediaPlayer.addException(DataSource.toDataSource(TODAY), new IOException("unreadable"));
        try {
            toMain();
            assertTrue(host.until(() -> host.robot().received(0x01, 0x05), 10000));
            assertTrue(played.isEmpty());
        } finally {
            // The property is JVM-wide, so it is cleared even when an assertion fails, keeping it
            // from later tests.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void aDayWithNoBlessingSendsAndPlaysNothing() {
        // The blessing list is replaced with a single entry whose audio is zhufu_chunjie.
        host.server().replace("happydog/zhufu.json", "{\"version\": 1, \"body\": [{\"date\": \"2018.02.16\","
                + " \"audio\": \"http://resource.example/happydog/audio/zhufu_chunjie.mp3\", \"move\": \"0102\"}]}");
        toMain();
        // The finished download shows the list was processed before the checks that nothing was
        // sent or played.
        assertTrue(host.until(() -> stored("zhufu_chunjie").isFile(), 10000));
        assertTrue(blessingCommands().isEmpty());
        assertTrue(played.isEmpty());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        toMain();
        // Parallel arrays: buttons[i] must open screens[i].
        int[] buttons = {R.id.btn_main_story, R.id.btn_main_game, R.id.btn_main_feed, R.id.btn_main_action,
                R.id.btn_main_remote, R.id.btn_main_setting, R.id.btn_main_programmer};
        Class<?>[] screens = {MusicCategoryActivity.class, RhythmActivity.class, FeedActivity.class, ActionActivity.class,
                RemoteControlActivity.class, SettingActivity.class, ProgrammSelectActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(screens[i], host.current().getClass());
            // Finishing and serving return to MainActivity before the next button is tried.
            host.current().finish();
            host.serve();
            assertTrue(host.current() instanceof MainActivity);
        }
    }

    @Test
    public void theTheatreButtonSendsItsModeClosesTheLinkAndItsResultShowsTheChangePopup() {
        MainActivity main = toMain();
        click(R.id.btn_main_theatre);
        Activity theatre = host.current();
        assertTrue(theatre instanceof TheaterActivity);
        // The robot must receive 07 F1, and a broadcast with the link-close action must have been
        // sent.
        assertTrue(host.until(() -> host.robot().received(0x07, 0xF1), 2000));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.by.ble.action.close".equals(i.getAction())));

        click(R.id.img_return_game);
        // Returning lands on the same MainActivity instance, which then shows a popup containing
        // "switched" and keeps the connect icon clickable.
        assertTrue(host.current() == main);
        assertTrue(host.until(() -> showingText("switched"), 1000));
        assertTrue(main.findViewById(R.id.img_main_connect).isClickable());
    }

    @Test
    public void withBluetoothOffTheConnectIconAsksToTurnItOnAndThenFindsTheRobotsAudioDevice() {
        MainActivity main = toMain();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The robot's classic device is now listed only under the phone's headset profile, and the
        // stored MAC is cleared, so the app must find the robot there.
        host.disconnectFromPhone(host.robot());   // the phone now has the robot's audio as a headset
        PhoneAudio headset = new PhoneAudio();
        headset.devices.add(host.robot().classic);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BaseApplication.getInstance().setBluetoothMac(null);
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.img_main_connect).performClick();
        // With the adapter off, the connect click starts an ACTION_REQUEST_ENABLE request for
        // result.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A cancelled request shows the popup with txt_setting and not the first-run popup; its
        // setting entry asks again.
        assertTrue(host.until(() -> showing(R.id.txt_setting) && !showing(R.id.relative_layout_popup_app), 1000));
        clickInPopup(R.id.txt_setting);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // Once enabled and confirmed, the app takes the headset device's MAC as the robot's, and
        // no toast is shown.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        host.runFor(1500);   // it then looks for the robot among the phone's connected audio devices
        assertEquals(host.robot().classicMac, BaseApplication.getInstance().getBluetoothMac());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstRunPopupShowsUntilItIsDismissedForGood() {
        MainActivity main = toMain();
        assertTrue(host.until(() -> showing(R.id.relative_layout_popup_app), 1000));
        clickInPopup(R.id.txt_cancle);
        assertFalse(showing(R.id.relative_layout_popup_app));
        // Dismissing with txt_cancle stores "voice" as 1.
        assertEquals(1, (int) SPUtils.get(main, "voice", 0));
    }

    @Test
    public void aSecondBackWithinTwoSecondsStopsTheServiceAndExits() {
        MainActivity main = toMain();
        assertNotNull(host.service(BleAutoConnectService.class));
        main.onBackPressed();
        // The first back press only shows a "press again to exit" toast and keeps the screen open.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed except exit, which throws with its status, so System.exit
        // returns control to the test instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onBackPressed();
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run with the previous manager.
            System.setSecurityManager(before);
        }
        // The exception ends onBackPressed at System.exit, so finishing was requested before the
        // exit call.
        assertTrue(main.isFinishing());
        host.serve();
        // After serving, the auto-connect service is no longer running.
        assertNull(host.service(BleAutoConnectService.class));
    }
}
