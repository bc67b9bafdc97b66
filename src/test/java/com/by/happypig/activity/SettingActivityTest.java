/*
 * Opens the settings screen through the Host rule and checks what it reads from the stub robot and
 * what it sends back. The checks cover battery, volume, theme, the Bluetooth device list, the info
 * popups, the call permission and feedback posting. Helpers find the latest PopupWindow from the
 * application shadow, and they drain the main looper before each click so popups posted earlier
 * are already shown. opened and feedback chain those helpers: feedback opens the form, fills both
 * fields and presses send, then hands the popup back so tests can check whether it closed.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.by.happypig.R;
import com.by.happypig.service.BleService;
import com.by.happypig.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

/** The settings screen, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public Host host = new Host();

    private SettingActivity open() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        host.current().findViewById(R.id.btn_main_setting).performClick();
        assertTrue(host.until(() -> host.current() instanceof SettingActivity, 1000));
        return (SettingActivity) host.current();
    }

    /**
     * Returns the most recent popup the application shadow has seen, so it refers to whichever
     * popup was opened last.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void click(View parent, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        parent.findViewById(id).performClick();
    }

    private static void click(SettingActivity s, int id) {
        click(s.getWindow().getDecorView(), id);
    }

    /**
     * Returns the resource id the ImageView's drawable was created from. This lets the tests
     * compare which volume image is currently shown.
     */
    private static int imageOf(SettingActivity s, int id) {
        return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheRobotsStateAndSetsVolumeAndTheme() {
        // The battery value is set before the screen opens, so it must already be in place for the
        // robot's first report.
        host.robot().battery = 0x26;
        SettingActivity s = open();
        ProgressBar bar = s.findViewById(R.id.progress_bar_electric);
        assertTrue(host.until(() -> bar.getProgress() == 30, 3000));
        // Opening the screen must query the robot with 08 04 and colour the bar with the middle
        // progress colour.
        assertTrue(host.robot().received(0x08, 0x04));
        assertEquals(s.getResources().getColor(R.color.progress_electric_middle_color),
                ((ColorDrawable) ((ClipDrawable) bar.getProgressDrawable()).getDrawable()).getColor());
        // The robot's starting volume shows as the middle image selected, and the theme box starts
        // unchecked.
        assertEquals(R.mipmap.more_volume_zhong_click, imageOf(s, R.id.img_setting_vloumn_2));
        CheckBox theme = s.findViewById(R.id.cb_set_theme);
        assertFalse(theme.isChecked());

        click(s, R.id.img_setting_vloumn_1);
        assertTrue(host.until(() -> host.robot().received(0x08, 0x03), 1000));
        host.runFor(1000);   // the robot has answered: the screen still shows what was tapped
        assertEquals(R.mipmap.more_volume_xiao_click, imageOf(s, R.id.img_setting_vloumn_1));
        assertEquals(1, host.robot().volume);

        click(s, R.id.img_setting_vloumn_3);
        click(s, R.id.cb_set_theme);
        // The volume tap and the theme tap must send 08 01 and 08 06. The theme change must also
        // send 07 F2 and leave the robot at volume 3 and theme 2.
        assertTrue(host.until(() -> host.robot().received(0x08, 0x01) && host.robot().received(0x08, 0x06), 1000));
        assertTrue(host.robot().received(0x07, 0xF2));
        assertEquals(3, host.robot().volume);
        assertEquals(2, host.robot().theme);
        host.runFor(1000);
        assertTrue(theme.isChecked());
        assertEquals(R.mipmap.more_volume_da_click, imageOf(s, R.id.img_setting_vloumn_3));
    }

    @Test
    public void theDeviceListShowsTheRobotAndATapConnectsItThroughBleService() {
        SettingActivity s = open();
        // The device list is a popup whose RecyclerView must come to hold exactly the one stub
        // robot.
        PopupWindow devices = opened(s, R.id.img_setting_ble);
        RecyclerView list = devices.getContentView().findViewById(R.id.action_list);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 1, 2000));
        // After a further 300 the count is checked again, so repeated scan results do not add
        // duplicate rows.
        host.runFor(300);
        assertEquals(1, list.getAdapter().getItemCount());
        // The list needs a layout before getChildAt(0) has a row to click.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.getChildAt(0).findViewById(R.id.action_name).performClick();
        // Picking the robot must close the popup, start BleService and leave the robot with two
        // subscribed links.
        assertTrue(host.until(() -> !devices.isShowing(), 5000));
        assertNotNull(host.service(BleService.class));
        assertEquals(2, host.robot().subscribedLinks());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndTheListStaysEmpty() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        // Bluetooth is switched off after the main screen is up, so only the settings screen sees
        // it disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.current().findViewById(R.id.btn_main_setting).performClick();
        assertTrue(host.until(() -> host.current() instanceof SettingActivity, 1000));
        SettingActivity s = (SettingActivity) host.current();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(s).getNextStartedActivityForResult().intent.getAction());
        RecyclerView list = opened(s, R.id.img_setting_ble).getContentView().findViewById(R.id.action_list);
        host.runFor(1000);
        assertEquals(0, list.getAdapter().getItemCount());

        // a phone without Bluetooth (so no robot either): the screen opens all the same and asks for it
        host.robot().powerOff();
        // With Bluetooth reported unsupported, a new settings screen must still open and still
        // request ACTION_REQUEST_ENABLE.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingActivity none = (SettingActivity) host.start(new Intent(s, SettingActivity.class));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(none).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Asserts that the click showed a popup right away, so it only suits buttons that open one.
     */
    private static PopupWindow opened(SettingActivity s, int id) {
        click(s, id);
        assertTrue(popup().isShowing());
        return popup();
    }

    @Test
    public void aboutFaqAndSupportPopupsOpenAndClose() {
        SettingActivity s = open();
        PopupWindow about = opened(s, R.id.img_setting_about);
        click(about.getContentView(), R.id.btn_popup_setting_return);
        assertFalse(about.isShowing());

        PopupWindow faq = opened(s, R.id.img_setting_question);
        RecyclerView questions = faq.getContentView().findViewById(R.id.question_recycler_view);
        // The FAQ list must have one row per entry in the question title array.
        assertEquals(s.getResources().getStringArray(R.array.text_question_title).length,
                questions.getAdapter().getItemCount());
        click(faq.getContentView(), R.id.btn_popup_setting_return);
        assertFalse(faq.isShowing());

        PopupWindow support = opened(s, R.id.img_setting_contact);
        click(support.getContentView(), R.id.cancle_save);
        assertFalse(support.isShowing());

        // calling without the phone permission asks for it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        support = opened(s, R.id.img_setting_contact);
        click(support.getContentView(), R.id.sure_save);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(s).getLastRequestedPermission().requestedPermissions);
    }

    private PopupWindow feedback(SettingActivity s, String content, String contact) {
        PopupWindow form = opened(s, R.id.img_setting_policy);
        ((EditText) form.getContentView().findViewById(R.id.edit_feedbak)).setText(content);
        ((EditText) form.getContentView().findViewById(R.id.edit_phone_email)).setText(contact);
        click(form.getContentView(), R.id.btn_popup_setting_send);
        return form;
    }

    @Test
    public void feedbackIsPostedToTheServerAndTheFormCloses() {
        SettingActivity s = open();
        PopupWindow form = feedback(s, "It sings well", "13912345678");
        assertTrue(host.until(() -> !form.isShowing(), 5000));
        Map<String, String> posted = host.server().feedback().get(0);
        assertEquals("It sings well", posted.get("content"));
        assertEquals("13912345678", posted.get("phone"));
        // The post must carry the typed content and contact, and "dog" under the key "city".
        assertEquals("dog", posted.get("city"));
    }

    @Test
    public void feedbackChecksItsFieldsAndStaysOpenWhenThePostFails() throws Exception {
        SettingActivity s = open();
        // An empty content field and a contact that is neither a phone number nor an e-mail must
        // each stop sending with its own toast. The form stays open and nothing is posted.
        PopupWindow form = feedback(s, "", "a@b.cn");
        assertEquals("您还没有填写反馈内容", ShadowToast.getTextOfLatestToast());
        form = feedback(s, "Hello", "not a contact");
        assertEquals("请填写正确的联系方式", ShadowToast.getTextOfLatestToast());
        host.runFor(500);
        assertTrue(form.isShowing());
        assertTrue(host.server().feedback().isEmpty());

        // Binding port 0 picks a free port, and try-with-resources closes it at once, so nothing
        // listens there. The test relies on the post failing through that port, in which case the
        // form must stay open and the server records nothing.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        form = feedback(s, "Hello", "a@b.cn");
        host.runFor(2000);
        assertTrue(form.isShowing());
        assertTrue(host.server().feedback().isEmpty());
    }
}
