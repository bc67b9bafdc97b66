/*
 * Covers the multi-robot theatre and the screens around it: the puzzle hub, the interactive poetry
 * list and the themes. theatreFound runs the scan from the main screen and checks the "found N"
 * text. connected checks that every extra robot got 07 5A. The tests add stub robots before
 * scanning, then drive the screens through click, which drains the main looper, clicks, and calls
 * host.serve. They check the mode entry and exit commands on the phone's robot and the results
 * handed back to the main screen.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.by.happypig.R;
import com.by.happypig.stubs.Host;
import com.by.happypig.stubs.robot.Robot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theatre with several robots, its interactive content, the puzzle and theme screens. */
@RunWith(RobolectricTestRunner.class)
public class TheaterActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * Drains the main looper before clicking, and calls host.serve after it.
     */
    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        host.current().findViewById(id).performClick();
        host.serve();
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private void toMain() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
    }

    /** From the main screen's button to the theatre's scan result. */
    private Activity theatreFound(int robots) {
        toMain();
        click(R.id.btn_main_theatre);
        Activity theatre = host.current();
        assertTrue(theatre instanceof TheaterActivity);
        assertTrue(host.until(() -> theatre.findViewById(R.id.rlayoutScanResult).getVisibility() == View.VISIBLE, 12000));
        assertEquals("寻找到" + robots + "个小伙伴", text(R.id.tv_result));
        return theatre;
    }

    /** The robots the theatre connects itself (robot 1 stays on the main link) are woken up. */
    private boolean connected(int robots) {
        for (Robot robot : host.robots().subList(1, robots)) if (!robot.received(0x07, 0x5A)) return false;
        return true;
    }

    private static boolean popupShowing() {
        // Null-safe, because no popup may have been shown yet.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing();
    }

    @Test
    public void theTheatreFindsFourRobotsConnectsThemAndGivesMainItsResultOnReturn() {
        // Three added robots plus the default one make four.
        for (int i = 0; i < 3; i++) host.addRobot();
        Activity theatre = theatreFound(4);   // the fourth ends the scan before its 10 s
        // Entering the theatre must send 07 F1 to the phone's robot. A finished scan shows the
        // progress bar at 100.
        assertTrue(host.robot().received(0x07, 0xF1));
        assertEquals(100, ((ProgressBar) theatre.findViewById(R.id.pbScanProgress)).getProgress());
        // Linking all three extra robots may take up to 40000, and the fourth must also receive 0A
        // 01.
        assertTrue(host.until(() -> connected(4), 40000));
        assertTrue(host.robots().get(3).received(0x0A, 0x01));

        click(R.id.img_return_game);
        assertTrue(host.until(() -> host.robot().received(0x07, 0xF2), 2000));
        // Leaving must send 07 F2, finish with RESULT_OK for the main screen, and drop every
        // subscription on the fourth robot.
        assertEquals(Activity.RESULT_OK, shadowOf(theatre).getResultCode());
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.until(() -> host.robots().get(3).subscribedLinks() == 0, 2000));
    }

    @Test
    public void withFewerThanFourTheScanRunsOutAndRescanFindsTheNewOne() {
        host.addRobot();
        Activity theatre = theatreFound(2);
        assertTrue(host.until(() -> connected(2), 5000));
        host.addRobot();
        // The rescan must show the scanning layout at once, then count the robot added after the
        // first scan and link it.
        click(R.id.ivScanAgain);
        assertEquals(View.VISIBLE, theatre.findViewById(R.id.rlayoutScanning).getVisibility());
        assertTrue(host.until(() -> text(R.id.tv_result).equals("寻找到3个小伙伴"), 12000));
        assertTrue(host.until(() -> connected(3), 20000));
    }

    @Test
    public void aRescanWhileNoRobotIsLinkedCountsOnlyTheRobotsFoundAgain() {
        Robot two = host.addRobot();
        toMain();
        click(R.id.btn_main_theatre);
        Activity theatre = host.current();
        ProgressBar progress = theatre.findViewById(R.id.pbScanProgress);
        // Progress 50 is awaited as the moment the second robot has been found, before it is
        // powered off.
        assertTrue(host.until(() -> progress.getProgress() == 50, 12000));
        two.powerOff();   // found, then gone before the theatre links it
        // The first result still counts the robot that went away, but a rescan counts only the
        // robot that answers again.
        assertTrue(host.until(() -> text(R.id.tv_result).equals("寻找到2个小伙伴"), 12000));
        click(R.id.ivScanAgain);
        assertTrue(host.until(() -> theatre.findViewById(R.id.rlayoutScanResult).getVisibility() == View.VISIBLE, 12000));
        assertEquals("寻找到1个小伙伴", text(R.id.tv_result));
    }

    @Test
    public void poetryPlaysSegmentBySegmentAcrossTheRobotsToTheEndOfTheList() {
        host.addRobot();
        theatreFound(2);
        assertTrue(host.until(() -> connected(2), 5000));
        click(R.id.ivGoin);
        assertTrue(host.current() instanceof TheaterSelectActivity);
        click(R.id.ivPoetry);
        assertTrue(host.current() instanceof InteractiveActivity);
        assertEquals("诗歌", text(R.id.tvContentTitle));
        RecyclerView list = host.current().findViewById(R.id.story_list_recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // The poetry list must hold two items.
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Robot one = host.robot(), two = host.robots().get(1);
        // The awaited triple is the last command the test expects. The following checks require
        // the triples for both items to alternate between the two robots by their third byte.
        assertTrue(host.until(() -> one.received(0x07, 0x02, 0x03), 5000));
        // each segment goes to the next robot, round the two, and each waits for the one before
        assertTrue(one.received(0x07, 0x01, 0x01) && two.received(0x07, 0x01, 0x02));
        assertTrue(one.received(0x07, 0x02, 0x01) && two.received(0x07, 0x02, 0x02));
        int sent = one.received().size() + two.received().size();
        // Once the last segment of the last item has played, two more seconds must send nothing.
        // The screen keeps showing that final segment.
        host.runFor(2000);   // the last segment of the last item: nothing more is played
        assertEquals(sent, one.received().size() + two.received().size());
        assertEquals("诗歌二", text(R.id.tvContentTitle));
        assertEquals("诗歌二 第三段", text(R.id.tvSegContent));

        click(R.id.img_setting_vloumn_3);
        // The volume button must reach every linked robot, not only the phone's.
        assertTrue(host.until(() -> one.received(0x08, 0x01) && two.received(0x08, 0x01), 2000));
        click(R.id.img_return_game);
        // Closing the interactive screen must send 07 F1 and 07 59 to the second robot.
        assertTrue(host.until(() -> two.received(0x07, 0xF1) && two.received(0x07, 0x59), 2000));
        assertTrue(host.current() instanceof TheaterSelectActivity);
        sent = one.received().size() + two.received().size();
        // A report arriving after the screen has closed must not trigger any command.
        two.notifyPhone((byte) 0x07, (byte) 0xBB);   // a late report: the closed screen plays nothing
        host.runFor(500);
        assertEquals(sent, one.received().size() + two.received().size());

        // back to the main screen: the theatre's result, and the phone's robot connects again
        click(R.id.img_return_game);
        click(R.id.img_return_game);
        Activity main = host.current();
        assertTrue(main instanceof MainActivity);
        // Returning to the main screen must broadcast the connect-change action, then relink the
        // phone's robot. The wait ends when the connect button is no longer clickable and no popup
        // is showing.
        assertTrue(host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.by.ble.action.change.connect".equals(i.getAction())), 1000));
        assertTrue(host.until(() -> !main.findViewById(R.id.img_main_connect).isClickable() && !popupShowing(), 40000));
        assertEquals(0, two.subscribedLinks());
        // Counts 01 01 before a 01 DD notification, which must make the main screen send 01 01
        // again within 2000.
        int moves = one.times(0x01, 0x01);
        one.notifyPhone((byte) 0x01, (byte) 0xDD);   // its replies reach the app again: the blessing starts over
        assertTrue(host.until(() -> one.times(0x01, 0x01) > moves, 2000));
    }

    @Test
    public void thePuzzleEntersAndLeavesTheModeAndOpensTheTheatreAndStories() {
        toMain();
        host.start(new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class));
        assertTrue(host.until(() -> host.robot().received(0x07, 0xF1), 2000));
        click(R.id.ivSouceOnline);
        assertTrue(host.current() instanceof MusicCategoryActivity);
        host.current().finish();
        host.serve();
        click(R.id.ivTheater);
        assertTrue(host.current() instanceof TheaterActivity);
        host.current().finish();
        host.serve();
        // Opening and finishing the music and theatre screens from the puzzle screen must not
        // leave mode 07. Only its own return button sends 07 F2.
        assertFalse(host.robot().received(0x07, 0xF2));
        click(R.id.img_return_game);
        assertTrue(host.until(() -> host.robot().received(0x07, 0xF2), 2000));
    }

    @Test
    public void eachThemeSendsItsPartsCommandsBetweenEnteringAndLeaving() {
        toMain();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ThemeActivity.class));
        // Opens the voice theme, triggers one part, then opens the theme setup screen and returns
        // from it.
        click(R.id.imgPeopleTheme);
        assertEquals("人声主题", text(R.id.tvThemeTitle));
        click(R.id.btnTouchHead);
        click(R.id.imgThemeSetUp);
        click(R.id.img_return_game);
        assertTrue(host.current() instanceof ThemeActivity);
        // Matching on the class-name prefix also catches nested or anonymous receivers of the
        // setup screen, so none of them may stay registered after it closes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getName().startsWith(ThemeSetActivity.class.getName())));
        click(R.id.imgDogTheme);
        assertEquals("原声主题", text(R.id.tvThemeTitle));
        click(R.id.btnTouchBack);
        host.runFor(500);
        Robot robot = host.robot();
        // Both themes together must send 06 F1 and 06 F2 and the listed part commands.
        assertTrue(robot.received(0x06, 0xF1) && robot.received(0x06, 0xF2));
        assertTrue(robot.received(0x06, 0x02, 0x01) && robot.received(0x06, 0x02, 0x04));
        assertTrue(robot.received(0x06, 0x01, 0x03));
    }
}
