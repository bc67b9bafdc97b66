/*
 * Tests ProgrammeActivity on the robot: open() starts the app, waits out the main screen's
 * blessing, starts this screen by intent and requires the robot to be in mode 0x01. add taps
 * places in the choose list, actions reads the chosen list's ActionInfo indexes back, and save and
 * record drive the save and records popups. sentSince formats each packet the robot received after
 * a given index as two hex bytes, so a played sequence is compared as one string.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.by.happypig.R;
import com.by.happypig.bean.ActionInfo;
import com.by.happypig.stubs.Host;
import com.by.happypig.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Action programming (ProgrammeActivity, opened by an intent to it) on the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeActivityTest {

    @Rule
    public Host host = new Host();

    /** The main screen after connecting (its blessing over), then this screen; tour seen unless first. */
    private ProgrammeActivity open(boolean firstVisit) {
        // Seeding "programme" as 1 before the start skips the tour; the tour test checks that
        // finishing the tour writes this same key.
        if (!firstVisit) SPUtils.put(RuntimeEnvironment.getApplication(), "programme", 1);
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        host.runFor(3000);
        // The screen is started straight from an intent rather than from a main-screen button.
        ProgrammeActivity p = (ProgrammeActivity) host.start(new Intent(host.current(), ProgrammeActivity.class));
        host.runFor(600);
        assertTrue(host.robot().inMode(0x01));
        return p;
    }

    private static void click(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps these places of the choose list (action i + 1 at place i, up to 14). */
    private static void add(ProgrammeActivity p, int... places) {
        for (int place : places) {
            // Scrolling first matters because findViewHolderForAdapterPosition returns null for a
            // position that is not laid out.
            p.chooseRecyclerView.scrollToPosition(place);
            shadowOf(Looper.getMainLooper()).idle();
            click(p.chooseRecyclerView.findViewHolderForAdapterPosition(place).itemView);
        }
    }

    private static String actions(ProgrammeActivity p) {
        List<Integer> out = new ArrayList<>();
        RecyclerView.Adapter<?> a = p.actionRecyclerView.getAdapter();
        // Reads the adapter's backing data through BaseQuickAdapter; the child-count check then
        // confirms every entry is on screen.
        for (Object o : ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) a).getData()) out.add(((ActionInfo) o).getIndex());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(out.size(), p.actionRecyclerView.getChildCount());
        return out.toString();
    }

    private static View inPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null while the latest popup is hidden.
        return popup.isShowing() ? popup.getContentView().findViewById(id) : null;
    }

    private static void save(ProgrammeActivity p, String name) {
        click(p.btnFile);
        ((EditText) inPopup(R.id.action_group_name)).setText(name);
        click(inPopup(R.id.sure_save));
    }

    /** Taps the name (open) or the delete icon of a saved group in the records popup. */
    private static void record(ProgrammeActivity p, String name, int id) {
        click(p.btnRecords);
        RecyclerView list = (RecyclerView) inPopup(R.id.action_list);
        // Measuring and laying out by hand at 1000 by 1000 makes the popup's rows into child views
        // before they are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row with that name is clicked, not only the first.
            if (((TextView) row.findViewById(R.id.action_name)).getText().toString().equals(name)) click(row.findViewById(id));
        }
    }

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Resetting means the next check sees only a toast raised after this one.
        ShadowToast.reset();
    }

    @Test
    public void editsTheListAndSavesItWithItsChecks() {
        ProgrammeActivity p = open(false);
        click(p.btnFile);
        // Saving an empty list is refused with an "add actions first" toast.
        toast("请先添加动作");
        add(p, 0, 1, 2, 3);
        // Places 0 to 3 add actions 1 to 4, and cancel drops the last one, leaving [1, 2, 3].
        click(p.btnCancel);
        assertEquals("[1, 2, 3]", actions(p));

        click(p.btnFile);
        click(inPopup(R.id.sure_save));
        // An empty name is refused, and the popup stays open for the name to be typed.
        toast("请填写名字");
        ((EditText) inPopup(R.id.action_group_name)).setText("a");
        click(inPopup(R.id.sure_save));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        save(p, "a");
        // A second group named "a" is refused as a duplicate.
        toast("已经有这个组合啦");
        // The one saved group is stored as three ActionInfo rows, one per action.
        assertEquals(3, BaseApplication.getInstance().getDaoSession().getActionInfoDao().loadAll().size());
    }

    @Test
    public void addsTwentyOneActionsAtMost() {
        ProgrammeActivity p = open(false);
        // Twenty-two taps over places 0 to 4; the 22nd is refused, leaving 21.
        for (int n = 0; n < 22; n++) add(p, n % 5);
        toast("已经到最大数目了");
        assertEquals(21, p.actionRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void loadsAndDeletesSavedGroupsKeptAcrossARestart() throws Exception {
        ProgrammeActivity p = open(false);
        add(p, 0, 1, 2);
        save(p, "a");
        add(p, 3);
        save(p, "b");
        record(p, "a", R.id.action_delete);
        record(p, "b", R.id.action_name);
        // Group "a" [1, 2, 3] is deleted, and loading "b" restores its four actions.
        assertEquals("[1, 2, 3, 4]", actions(p));

        click(p.imgReturnGame);
        host.runFor(300);
        // Leaving the screen takes the robot out of mode 0x01.
        assertFalse(host.robot().inMode(0x01));
        Method db = BaseApplication.class.getDeclaredMethod("setDatabase");
        db.setAccessible(true);
        // The private setDatabase method is invoked by reflection.
        db.invoke(BaseApplication.getInstance());   // the app's next start opens the database afresh
        p = (ProgrammeActivity) host.start(new Intent(host.current(), ProgrammeActivity.class));
        add(p, 4);
        save(p, "c");
        record(p, "b", R.id.action_name);
        // Loading "b" replaces the list: the [1, 2, 3, 4, 5] saved as "c" becomes [1, 2, 3, 4].
        assertEquals("[1, 2, 3, 4]", actions(p));
        click(p.btnRecords);
        // Only "b" and "c" remain after the restart.
        assertEquals(2, ((RecyclerView) inPopup(R.id.action_list)).getAdapter().getItemCount());
    }

    private List<String> sentSince(int from) {
        List<String> sent = new ArrayList<>();
        // For example the bytes 0x01 and (byte) 0xAA format as "01 aa"; only the first two bytes
        // of each packet are shown.
        for (byte[] b : host.robot().received().subList(from, host.robot().received().size())) sent.add(String.format("%02x %02x", b[0], b[1]));
        return sent;
    }

    /** Runs the main looper task by task (the playing animations keep it busy) until the robot got these bytes. */
    private void untilSent(int from, String bytes) {
        // Stops after 100000 tasks, so the assertion below fails rather than the loop running on.
        for (int n = 0; n < 100000 && !sentSince(from).contains(bytes); n++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(sentSince(from).contains(bytes));
    }

    @Test
    public void playsTheListWithItsMusicStepByStepOnTheRobotsReplies() {
        ProgrammeActivity p = open(false);
        // Places 2, 0 and 1 give actions 3, 1 and 2, which are sent in that order.
        add(p, 2, 0, 1);
        click(p.btnMusic);
        RecyclerView music = (RecyclerView) inPopup(R.id.action_list);
        music.measure(0, 0);
        music.layout(0, 0, 1000, 1000);
        click(music.getChildAt(1).findViewById(R.id.action_name));
        int from = host.robot().received().size();
        // No idling here, so the playing state is checked before the looper runs any of the
        // sequence.
        p.btnPlay.performClick();
        assertTrue(BaseApplication.getInstance().isProgramePlay());
        assertEquals(View.VISIBLE, p.programmingBtnRoll.getVisibility());
        untilSent(from, "01 aa");
        // With music row 1 chosen the second packet is 01 1f; with no music it is 01 1e, as in the
        // next test.
        assertEquals("[01 0f, 01 1f, 01 03, 01 01, 01 02, 01 aa]", sentSince(from).toString());
        assertFalse(BaseApplication.getInstance().isProgramePlay());
        assertEquals(View.INVISIBLE, p.programmingBtnRoll.getVisibility());
    }

    @Test
    public void stopsInTheMiddleAndWhenAnActionGetsNoReply() {
        ProgrammeActivity p = open(false);
        add(p, 0, 1, 2);
        int from = host.robot().received().size();
        p.btnPlay.performClick();
        untilSent(from, "01 02");
        // A second press during play stops it: 01 03 is never sent, and 01 aa follows the last
        // move.
        p.btnPlay.performClick();
        host.runFor(1000);
        assertEquals("[01 0f, 01 1e, 01 01, 01 02, 01 aa]", sentSince(from).toString());
        assertFalse(BaseApplication.getInstance().isProgramePlay());

        int again = host.robot().received().size();
        p.btnPlay.performClick();
        untilSent(again, "01 01");
        host.robot().dropLinks();                       // out of range: action 1 is never answered
        // With no reply, play ends on its own within 10000 ms and the roll button is hidden.
        assertTrue(host.until(() -> !BaseApplication.getInstance().isProgramePlay(), 10000));
        assertEquals(View.INVISIBLE, p.programmingBtnRoll.getVisibility());
    }

    @Test
    public void theFirstVisitsTourStepsThroughItsHintsOnEachTouch() {
        ProgrammeActivity p = open(true);
        assertEquals(View.VISIBLE, p.programmingRelativeBg.getVisibility());
        for (String hint : new String[]{"选择好动作后，点击开始表演", "点击删除编程动作", "点击保存编程动作",
                "点击查看保存的记录", "点击选择背景音乐", "点击选择编程动作"}) {
            assertEquals(hint, ((TextView) inPopup(R.id.txt_pop_hint)).getText().toString());
            // Each touch down advances the tour to its next hint; after the sixth the background
            // hides and "programme" becomes 1.
            p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        assertEquals(View.GONE, p.programmingRelativeBg.getVisibility());
        assertEquals(1, SPUtils.get(p, "programme", 0));
    }
}
