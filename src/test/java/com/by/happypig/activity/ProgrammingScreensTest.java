/*
 * Drives the program list, the block editor and program runs through the Host rule, and checks the
 * two-byte commands the stub robot records. openList and openNew walk from the main screen to the
 * list or a fresh editor. grid, views and tap find the cells and block labels to click. sentSince
 * turns the robot's log from a given index into four-character hex strings that can be compared as
 * lists. Each test reads received().size() before an action, so its assertions only see commands
 * sent after that action.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.by.happypig.R;
import com.by.happypig.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The program list, the block editor and running a program on the robot. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammingScreensTest {

    @Rule
    public Host host = new Host();

    /**
     * Waits up to 30000 for the main screen, much longer than the later steps, because the app is
     * started from scratch here.
     */
    private ProgrammSelectActivity openList() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        host.current().findViewById(R.id.btn_main_programmer).performClick();
        assertTrue(host.until(() -> host.current() instanceof ProgrammSelectActivity, 2000));
        return (ProgrammSelectActivity) host.current();
    }

    /**
     * Cell 0 of the list opens an empty editor and saved programs follow it, as the first test
     * shows when a saved program appears at position 1.
     */
    private ProgrammingActivity openNew() {
        tapCell(openList(), 0);
        assertTrue(host.until(() -> host.current() instanceof ProgrammingActivity, 2000));
        return (ProgrammingActivity) host.current();
    }

    /**
     * A RecyclerView under test creates no view holders until it is measured and laid out. Without
     * the fixed 1000×2000 layout, findViewHolderForAdapterPosition would return null.
     */
    private static RecyclerView grid(Activity list) {
        RecyclerView rv = list.findViewById(R.id.rvProgramList);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /**
     * Calls grid on every tap, so cells added after a save or removed after a delete are laid out
     * again before the lookup.
     */
    private static void tapCell(Activity list, int position) {
        grid(list).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The views showing the label (text or description): toolbox rows come before workspace rows. */
    private static List<View> views(Activity a, String label) {
        List<View> found = new ArrayList<>();
        find(a.getWindow().getDecorView(), label, found);
        return found;
    }

    /**
     * Walks the tree depth-first in child order, which decides the order of the result list. A
     * view matches on the text of a TextView or on its content description.
     */
    private static void find(View v, String label, List<View> found) {
        if ((v instanceof TextView && label.equals(((TextView) v).getText().toString())
                || label.equals(v.getContentDescription()))) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), label, found);
        }
    }

    /**
     * For each label, in the order given, clicks only the first match that has a click listener
     * and ignores the rest. Because toolbox rows are found first, each label adds one block from
     * the toolbox. A label with no clickable match is skipped without failing.
     */
    private static void tap(Activity a, String... labels) {
        for (String label : labels) {
            for (View v : views(a, label)) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    break;
                }
            }
        }
    }

    /** The commands the robot got from the index on, as hex. */
    private List<String> sentSince(int from) {
        // Only the first two bytes of each command are formatted. A Byte passed to %02x prints as
        // unsigned, so 0xF2 becomes "f2" and a command 0x01,0xF2 becomes "01f2".
        List<String> hex = new ArrayList<>();
        for (byte[] b : host.robot().received().subList(from, host.robot().received().size())) {
            hex.add(String.format("%02x%02x", b[0], b[1]));
        }
        return hex;
    }

    @Test
    public void theListMakesOpensAndDeletesProgramsAndLeaves() {
        // The list screen must send 12 01 to the robot soon after it opens.
        ProgrammSelectActivity list = openList();
        assertTrue(host.until(() -> host.robot().received(0x12, 0x01), 1000));
        tapCell(list, 0);
        assertTrue(host.until(() -> host.current() instanceof ProgrammingActivity, 2000));
        // A start block plus one stand block, then leaving the editor, saves a program. After that
        // the list holds the "new" cell plus one saved cell.
        tap(host.current(), "开始", "站立", "返回");
        assertTrue(host.until(() -> host.current() == list, 2000));
        assertEquals(2, grid(list).getAdapter().getItemCount());
        // Only one file exists at this point, so entry 0 is the program just saved.
        String saved = list.getFilesDir().list()[0];
        assertTrue(saved.startsWith("Project"));

        tapCell(list, 1);
        assertTrue(host.until(() -> host.current() instanceof ProgrammingActivity, 2000));
        assertEquals(saved, host.current().getIntent().getStringExtra("fileName"));
        // A reopened program shows its stand block twice, once in the toolbox and once restored in
        // the workspace.
        assertEquals(2, views(host.current(), "站立").size());
        tap(host.current(), "返回");
        assertTrue(host.until(() -> host.current() == list, 2000));

        list.findViewById(R.id.img_document).performClick();
        assertTrue(host.until(() -> host.current() instanceof DocumentActivity, 2000));
        host.current().findViewById(R.id.music_return).performClick();
        assertTrue(host.until(() -> host.current() == list, 2000));

        // Long-pressing a saved cell and confirming the dialog must delete both the file and its
        // cell, leaving only the "new" cell.
        grid(list).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        assertEquals(0, list.getFilesDir().list().length);
        assertEquals(1, grid(list).getAdapter().getItemCount());

        int n = host.robot().received().size();
        list.findViewById(R.id.img_return_game).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 2000));
        // Leaving the list must send 12 02 and then 01 f2 as the first two commands, in that
        // order.
        assertTrue(sentSince(n).subList(0, 2).toString(), sentSince(n).subList(0, 2).equals(Arrays.asList("1202", "01f2")));
    }

    @Test
    public void aProgramRunsOneBlockPerReplyAndAHeadTouchStartsItsOwn() {
        ProgrammingActivity editor = openNew();
        // Builds two chains: a start block followed by three action blocks, and a head-touch start
        // block followed by a sound block.
        tap(editor, "开始", "站立", "坐下", "趴下", "按头开始", "嚎叫声");
        host.runFor(500);
        int n = host.robot().received().size();
        // Index 1 is the workspace copy of the block, because index 0 is its toolbox row. Tapping
        // a placed block must send its command by itself.
        views(editor, "坐下").get(1).performClick();
        assertTrue(host.until(() -> sentSince(n).contains("0b02"), 1000));

        int run = host.robot().received().size();
        tap(editor, "运行");
        assertTrue(host.until(() -> sentSince(run).contains("0b03"), 10000));
        List<String> steps = sentSince(run);
        // retainAll drops every other command, so the run must produce 0b01, 0b02, 0b03 exactly
        // once each and in order. 0d03 from the head-touch chain must not show up during it.
        steps.retainAll(Arrays.asList("0b01", "0b02", "0b03", "0d03"));
        assertEquals(Arrays.asList("0b01", "0b02", "0b03"), steps);

        host.runFor(2000);
        int touched = host.robot().received().size();
        host.robot().touchHead();
        assertTrue(host.until(() -> sentSince(touched).contains("0d03"), 5000));
        List<String> head = sentSince(touched);
        // A head touch must start the head-touch chain, with 1204 sent directly before that
        // chain's 0d03.
        assertEquals("1204", head.get(head.indexOf("0d03") - 1));

        int stop = host.robot().received().size();
        tap(editor, "运行");
        host.runFor(500);
        // The second tap on run stops the program: the first three commands after it must be 0b03,
        // 1001, 1205. A later head touch must not restart anything.
        assertEquals(Arrays.asList("0b03", "1001", "1205"), sentSince(stop).subList(0, 3));
        host.robot().touchHead();
        host.runFor(3000);
        assertFalse(sentSince(stop).contains("1204"));

        int again = host.robot().received().size();
        tap(editor, "运行");
        assertTrue(host.until(() -> sentSince(again).contains("0b01"), 10000));
        int back = host.robot().received().size();
        // Back is pressed just after the first block is sent. Afterwards only the stop sequence
        // may appear among the tracked commands, so no further blocks reach the robot.
        editor.onBackPressed();   // stops the run before the editor closes
        assertTrue(host.until(() -> host.current() instanceof ProgrammSelectActivity, 2000));
        host.runFor(3000);
        List<String> after = sentSince(back);
        after.retainAll(Arrays.asList("0b01", "0b02", "0b03", "1001", "1205"));
        assertEquals(Arrays.asList("0b03", "1001", "1205"), after);
    }

    @Test
    public void kicksCountAfreshInEachLoopPassAndAfterATapAndShortRepliesAreSkipped() throws Exception {
        // Writes a saved program straight into the app's files directory before the list opens, so
        // it shows up as cell 1. The program is a start block, then a repeat of 2 around a left
        // kick of count 2 and a sit-down.
        File program = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ProjectKicks.xml");
        Files.write(program.toPath(), ("<xml><block type=\"normal_start\" id=\"s\" x=\"10\" y=\"10\"><next>"
                + "<block type=\"repeat_number\" id=\"r\"><field name=\"param\">2</field><statement name=\"while_do\">"
                + "<block type=\"left_kick\" id=\"k\"><field name=\"number\">2</field><next>"
                + "<block type=\"sit_down\" id=\"d\"></block></next></block></statement></block></next></block></xml>")
                .getBytes(StandardCharsets.UTF_8));
        ProgrammSelectActivity list = openList();
        tapCell(list, 1);
        assertTrue(host.until(() -> host.current() instanceof ProgrammingActivity, 2000));
        Activity editor = host.current();
        host.runFor(500);
        int n = host.robot().received().size();
        // Previewing the kick block by tapping its label sends one 0b08 before the run. The run
        // must still count its kicks from zero.
        tap(editor, "左抖腿 2 次");
        assertTrue(host.until(() -> sentSince(n).contains("0b08"), 1000));

        int run = host.robot().received().size();
        tap(editor, "运行");
        assertTrue(host.until(() -> sentSince(run).contains("0b08"), 10000));
        // A stray 12 01 notification injected mid-run must not add or remove any steps.
        host.robot().notifyPhone((byte) 0x12, (byte) 0x01);
        Supplier<List<String>> steps = () -> {
            List<String> sent = sentSince(run);
            sent.retainAll(Arrays.asList("0b08", "0b02"));
            return sent;
        };
        // The return value of until is not checked here. The extra second of running makes sure
        // nothing follows the sixth step before the exact list below is compared.
        host.until(() -> steps.get().size() >= 6, 10000);
        host.runFor(1000);
        // Two passes of two kicks and one sit: 2 × (0b08, 0b08, 0b02).
        assertEquals(Arrays.asList("0b08", "0b08", "0b02", "0b08", "0b08", "0b02"), steps.get());
    }

    @Test
    public void runSkipsStrayBlocksAndRefusesDuplicateStartsOrNoRobot() {
        ProgrammingActivity editor = openNew();
        // The stand block is placed before the start block, so it is not attached under a start
        // block. Runs must send the sit command 0b02 but never 0b01.
        tap(editor, "站立", "开始", "坐下");
        // The loop runs, stops and runs again, checking that a stopped program can be started a
        // second time with the same result.
        for (int i = 0; i < 2; i++) {
            int run = host.robot().received().size();
            tap(editor, "运行");
            assertTrue(host.until(() -> sentSince(run).contains("0b02"), 10000));
            assertFalse(sentSince(run).contains("0b01"));
            host.runFor(2000);
            tap(editor, "运行");
            host.runFor(2500);
        }

        // Adding a second start block makes the program invalid. Run must then show the
        // duplicate-start toast and the hint panel, send no block command, but still send 1205.
        tap(editor, "开始", "趴下");
        int run = host.robot().received().size();
        tap(editor, "运行");
        host.runFor(3000);
        assertEquals("编译不通过！发现重复的程序开始块。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ((View) views(editor, "每组积木要接在一个开始块下面，每种开始块只能有一个").get(0).getParent()).getVisibility());
        assertFalse(sentSince(run).contains("0b02"));
        assertTrue(sentSince(run).contains("1205"));

        host.robot().powerOff();
        host.runFor(1000);
        tap(editor, "运行");
        assertEquals("蓝牙断开了，请等待连接上蓝牙以后，运行程序！", ShadowToast.getTextOfLatestToast());
        // With the robot off, run only shows the Bluetooth toast, and the run button keeps its
        // animated drawable.
        assertTrue(((ImageView) views(editor, "运行").get(0)).getDrawable() instanceof AnimationDrawable);
    }
}
