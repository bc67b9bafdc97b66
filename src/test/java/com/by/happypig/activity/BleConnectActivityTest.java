/*
 * Tests of the launcher: the server version check, connecting to the robot, which nearby devices
 * are skipped or paired, and the connect popup when no robot is present. popup() and showing()
 * find the latest PopupWindow and tell popups apart by a view id each one contains.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;

import com.by.happypig.R;
import com.by.happypig.service.BleAutoConnectService;
import com.by.happypig.stubs.Host;
import com.by.happypig.stubs.robot.Robot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The version check, connecting to the robot, and the launcher without a robot. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectActivityTest {

    @Rule
    public Host host = new Host();

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private boolean showing(int viewId) {
        PopupWindow popup = popup();
        // False when no popup exists yet, when the latest one is closed, or when it lacks that
        // view.
        return popup != null && popup.isShowing() && popup.getContentView().findViewById(viewId) != null;
    }

    @Test
    public void aDifferentServerVersionShowsTheUpdatePopupAndCancelGoesOn() {
        // The server's version file now reports "1.1", which the test treats as different from the
        // app's version.
        host.server().replace("happydog/version.json", "{\"rc\": 200, \"version\": \"1.1\"}");
        host.startApp();
        assertTrue(host.until(() -> showing(R.id.txt_setting), 10000));
        // While the update popup is up, the auto-connect service is not started.
        assertNull(host.service(BleAutoConnectService.class));

        popup().getContentView().findViewById(R.id.txt_cancle).performClick();
        // Cancelling the update lets the service start within 5000 ms.
        assertTrue(host.until(() -> host.service(BleAutoConnectService.class) != null, 5000));
    }

    @Test
    public void theSameVersionConnectsToTheRobotAndOpensTheMainScreen() {
        Activity launcher = host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        // No runtime permission was requested from the launcher in this run.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        assertTrue(launcher.isFinishing());
        // A connected start passes "connect" = 1. The default of 0 marks the extra as missing.
        assertEquals(1, host.current().getIntent().getIntExtra("connect", 0));
        assertTrue(host.robot().received(0x0A, 0x01));
        // Exactly one notification subscription is open on the robot.
        assertEquals(1, host.robot().subscribedLinks());
        assertTrue(BaseApplication.getInstance().getBleConnected());
        // the service's own 0A 01 goes out once the robot's notifications are on
        host.runFor(500);
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BleAutoConnectService")) log.add(item.msg);
        int subscribed = log.indexOf("onIndicateSuccess: 订阅成功");
        // The subscription log line must come before "handleMessage: case 2". If either line is
        // missing, indexOf gives -1 and the check fails.
        assertTrue(subscribed >= 0 && subscribed < log.indexOf("handleMessage: case 2"));
    }

    @Test
    public void aNamelessAudioDeviceIsSkippedAndAnLeAddressSharingAnyOctetIsPaired() {
        // The default robot is disconnected and powered off, so only the devices added below are
        // around.
        host.disconnectFromPhone(host.robot());
        host.robot().powerOff();
        // its LE address is the classic one plus one, so only their first octets match
        Robot robot = new Robot("PiggyGo-123409", "00:1A:7D:DA:71:09", "blEP.LA-bcdeaj", "00:1A:7D:DA:71:0A").powerOn();
        host.connectToPhone(robot);
        // A device with no names, connected to the phone, which the launcher must pass over.
        host.connectToPhone(new Robot(null, "00:11:22:33:44:55", null, "55:44:33:22:11:00"));
        try {
            host.startApp();
            assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
            assertTrue(robot.received(0x0A, 0x01));
        } finally {
            // The extra robot is powered off even when an assertion fails.
            robot.powerOff();
        }
    }

    @Test
    public void withoutTheRobotTheConnectPopupHelpAndSkipWork() {
        host.disconnectFromPhone(host.robot());
        Activity launcher = host.startApp();
        // With no robot, the connect popup shows within 10000 ms.
        assertTrue(host.until(() -> showing(R.id.relative_layout_connect), 10000));
        host.runFor(1000);
        // One second later there is still no service and no subscription.
        assertNull(host.service(BleAutoConnectService.class));
        assertEquals(0, host.robot().subscribedLinks());

        launcher.findViewById(R.id.btn_ble_help).performClick();
        assertTrue(host.until(() -> showing(R.id.btn_popup_setting_return), 1000));
        popup().getContentView().findViewById(R.id.btn_popup_setting_return).performClick();
        assertFalse(popup().isShowing());

        shadowOf(Looper.getMainLooper()).idle();
        launcher.findViewById(R.id.text_connect).performClick();
        host.serve();
        assertTrue(host.current() instanceof MainActivity);
        // Skipping opens MainActivity without "connect", so it reads as 0.
        assertEquals(0, host.current().getIntent().getIntExtra("connect", 0));
    }
}
