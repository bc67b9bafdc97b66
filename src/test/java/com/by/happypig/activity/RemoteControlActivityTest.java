/*
 * Opens the remote control from the main screen and checks every path that sends commands to the
 * stub robot. The robot must enter mode 0x03 when the screen opens. Notification reports 03 BB and
 * 03 CC toggle the notice view. Touches in eight directions on the pad and the six call buttons
 * must produce the expected 03-prefixed commands. Returning to the main screen must send 03 F2,
 * and the robot then reports it is no longer in mode 0x03.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.by.happypig.R;
import com.by.happypig.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote control, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * Puts the touch at 80% of the radius along the given angle, using half the width as both
     * centre coordinates. y is subtracted because screen y grows downward. For a width of 200, r
     * is 100, so 90° gives (100, 20) and 0° gives (180, 100).
     */
    private static void touch(View pad, int action, double degrees) {
        float r = pad.getWidth() / 2f;
        float x = r + (float) (0.8 * r * Math.cos(Math.toRadians(degrees)));
        float y = r - (float) (0.8 * r * Math.sin(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void entersDrivesCallsShowsTheNoticeAndLeaves() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        host.current().findViewById(R.id.btn_main_remote).performClick();
        assertTrue(host.until(() -> host.current() instanceof RemoteControlActivity, 1000));
        RemoteControlActivity remote = (RemoteControlActivity) host.current();
        assertTrue(host.until(() -> host.robot().inMode(0x03), 1000));

        View notice = remote.findViewById(R.id.txt_notification);
        host.robot().notifyPhone((byte) 0x03, (byte) 0xBB);
        assertTrue(host.until(() -> notice.getVisibility() == View.VISIBLE, 1000));
        host.robot().notifyPhone((byte) 0x03, (byte) 0xCC);
        assertTrue(host.until(() -> notice.getVisibility() == View.GONE, 1000));

        View pad = remote.findViewById(R.id.remote_surface_view);
        // Sends a down and an up at each of the eight 45° steps, from 0° to 315°.
        for (int i = 0; i < 8; i++) {
            touch(pad, MotionEvent.ACTION_DOWN, 45 * i);
            touch(pad, MotionEvent.ACTION_UP, 45 * i);
        }
        int[] calls = {R.id.btn_remote_call_1, R.id.btn_remote_call_2, R.id.btn_remote_call_3,
                R.id.btn_remote_call_4, R.id.btn_remote_call_5, R.id.btn_remote_call_6};
        for (int id : calls) {
            // Drains pending main-thread work before each click, so a click is not handled before
            // earlier posted work has run.
            shadowOf(Looper.getMainLooper()).idle();
            remote.findViewById(id).performClick();
        }
        host.runFor(500);
        // Requires every code from 03 01 to 03 09. The assertion message names the code that is
        // missing.
        for (int code = 1; code <= 9; code++) assertTrue("03 0" + code, host.robot().received(0x03, code));
        // The call buttons must produce 03 0B through 03 10, each with a third byte of 00.
        for (int code = 0x0B; code <= 0x10; code++) assertTrue(host.robot().received(0x03, code, 0x00));

        shadowOf(Looper.getMainLooper()).idle();
        remote.findViewById(R.id.img_return_game).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 1000));
        host.runFor(300);
        assertTrue(host.robot().received(0x03, 0xF2));
        assertFalse(host.robot().inMode(0x03));
    }
}
