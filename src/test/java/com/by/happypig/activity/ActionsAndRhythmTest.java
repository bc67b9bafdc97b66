/*
 * Robolectric tests that open screens from the main screen, press buttons and compare the commands
 * the robot received, written as lower-case hex. mark() records how many commands have arrived so
 * far, and received(from) keeps only group 04 and 05 commands after that mark. Each assertion
 * therefore sees only the commands from its own step. The tests cover motions and shows, the dance
 * toggle following the robot's state, songs sent note by note, and a tone change restarting the
 * song.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.by.happypig.R;
import com.by.happypig.stubs.Host;
import com.by.happypig.utils.CHexConver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Actions, shows, dance and the rhythm game, opened from the main screen on the robot. */
@RunWith(RobolectricTestRunner.class)
public class ActionsAndRhythmTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own Host.
     */
    @Rule
    public Host host = new Host();

    /** The commands of group 04 / 05 the robot got from the index from on, as hex, e.g. "04f1". */
    private List<String> received(int from) {
        List<String> out = new ArrayList<>();
        // b[0] is the group byte. Commands of other groups are filtered out.
        List<byte[]> all = host.robot().received();
        // from must not exceed the list size, or subList throws.
        for (byte[] b : all.subList(from, all.size())) {
            if (b[0] == 4 || b[0] == 5) out.add(CHexConver.bytesToHex(b));
        }
        return out;
    }

    private int mark() {
        return host.robot().received().size();
    }

    /**
     * Starts the app and waits up to 30000 ms for MainActivity. It then runs 1000 ms more before
     * clicking the main-screen button.
     */
    private Activity open(int mainButton, Class<?> screen) {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        host.runFor(1000);                    // its first-run popup
        return click(host.current(), mainButton, screen);
    }

    private Activity click(Activity on, int id, Class<?> screen) {
        // Runs pending main-thread work first, so the click reaches a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        on.findViewById(id).performClick();
        assertTrue(host.until(() -> screen.isInstance(host.current()), 2000));
        return host.current();
    }

    private void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        // 300 ms lets the command go out before the next tap.
        host.runFor(300);
    }

    private View inPopup(int id) {
        // Takes the latest popup from the shadow application and asserts it is showing before
        // looking inside it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    private static int background(View view) {
        // Gives the resource id the background was created from, to compare against R.drawable
        // ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theMotionsAndShowsReachTheRobot() {
        Activity action = open(R.id.btn_main_action, ActionActivity.class);
        // Waits for mode 04 before marking, so commands sent while entering the screen are not
        // counted.
        assertTrue(host.until(() -> host.robot().inMode(0x04), 1000));
        int from = mark();
        int[] motions = {R.id.actionDown, R.id.actionUp, R.id.actionPaxia, R.id.actionDaoli, R.id.actionPee,
                R.id.actionDagun, R.id.actionLeft, R.id.actionRight, R.id.actionPufu, R.id.actionManbu};
        // The ten motion buttons, pressed in this order, send 0401 to 040a one for one.
        for (int id : motions) tap(action.findViewById(id));
        assertEquals(Arrays.asList("0401", "0402", "0403", "0404", "0405", "0406", "0407", "0408", "0409", "040a"),
                received(from));

        Activity show = click(action, R.id.actionShow, ShowActivity.class);
        host.runFor(300);
        from = mark();
        int[] shows = {R.id.btn_game_1, R.id.btn_game_2, R.id.btn_game_3, R.id.btn_game_4, R.id.btn_game_5,
                R.id.btn_game_6, R.id.btn_game_7, R.id.btn_game_8, R.id.btn_game_9, R.id.btn_game_10, R.id.btn_stopPlay};
        for (int id : shows) tap(show.findViewById(id));
        // This checks the whole received list, not only the commands after the mark.
        assertTrue(host.robot().received(0x04, 0x0B));
        // The show buttons do not map in order: btn_game_1 sends 040e and btn_game_2 sends 040c,
        // and btn_stopPlay ends with 0416.
        assertEquals(Arrays.asList("040e", "040c", "0412", "040f", "040d", "0414", "0410", "0411", "0413", "0415", "0416"),
                received(from));

        from = mark();
        tap(show.findViewById(R.id.img_return_game));
        // Leaving the show screen sends 04f1 and nothing else of group 04 or 05.
        assertEquals(Arrays.asList("04f1"), received(from));
        tap(action.findViewById(R.id.img_return_game));
        assertTrue(host.current() instanceof MainActivity);
        // Back on the main screen, the robot is no longer in mode 04.
        assertFalse(host.robot().inMode(0x04));
    }

    @Test
    public void theDanceToggleDrivesTheRobotAndFollowsItsState() {
        Activity action = open(R.id.btn_main_action, ActionActivity.class);
        Activity dance = click(action, R.id.actionDance, DanceActivity.class);
        CheckBox toggle = dance.findViewById(R.id.btn_dance_toggle);
        host.runFor(500);
        // Opening the dance screen sends 04 19. The toggle starts unchecked because the robot is
        // not dancing.
        assertTrue(host.robot().received(0x04, 0x19));
        assertFalse(toggle.isChecked());

        tap(toggle);
        assertTrue(host.robot().dancing);
        tap(toggle);
        assertFalse(host.robot().dancing);

        host.robot().dancing = true;          // it was set dancing elsewhere: 04 19 answers 04 CC
        tap(dance.findViewById(R.id.img_return_game));
        dance = click(action, R.id.actionDance, DanceActivity.class);
        CheckBox again = dance.findViewById(R.id.btn_dance_toggle);
        // The checkbox is set asynchronously, from the robot's reply, so the test waits for it.
        assertTrue(host.until(again::isChecked, 1000));
    }

    private static final String SONG_7 = "1,2,3,1,5,5,6,6,5,3,1,2,3,2,1"; // game_music[3], btn_game_7
    private static final String SONG_5 = "3,3,3,3,3,3,3,5,1,2,3,4,4,4,4,4,3,3,3,3,2,2,3,2,5"; // game_music[2], btn_game_5

    private static List<String> notes(String tone, String song, int from, int count) {
        String[] n = song.split(",");
        List<String> out = new ArrayList<>();
        // The format is "05" + tone + two-digit hex note. notes("04", SONG_7, 0, 3) gives 050401,
        // 050402, 050403. i % n.length wraps around, so SONG_5's 25 notes asked for 27 times end
        // with its first two notes again.
        for (int i = from; i < from + count; i++) out.add(String.format("05%s%02x", tone, Integer.parseInt(n[i % n.length])));
        return out;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void aSongIsPlayedNoteByNoteToItsEndAndTheShowToggles() {
        Activity game = open(R.id.btn_main_game, RhythmActivity.class);
        host.runFor(300);
        assertTrue(host.robot().inMode(0x05));
        int from = mark();
        View song = game.findViewById(R.id.btn_game_5);   // the whole button is on the screen
        Rect shown = new Rect();
        // getGlobalVisibleRect returning true with the view's full size means the button is not
        // clipped.
        assertTrue(song.getGlobalVisibleRect(shown) && shown.width() == song.getWidth() && shown.height() == song.getHeight());
        tap(song);
        // Waits up to 15000 ms for 27 group 04/05 commands.
        assertTrue(host.until(() -> received(from).size() >= 27, 15000));
        assertEquals(notes("01", SONG_5, 0, 27), received(from).subList(0, 27));

        View show = inPopup(R.id.btn_show);
        int at = mark();
        show.performClick();
        // The background switches to the stop drawable at once, then back to the show drawable
        // after the robot answers.
        assertEquals(R.drawable.btn_game_stop, background(show));
        assertTrue(host.until(() -> background(show) == R.drawable.btn_game_show, 1000)); // the robot's 05 CC
        // Pressing show sends 050802.
        assertTrue(received(at).contains("050802"));

        tap(game.findViewById(R.id.img_return_game));
        assertTrue(host.current() instanceof MainActivity);
        assertFalse(host.robot().inMode(0x05));
    }

    @Test
    public void aToneChangeInTheMiddleRestartsTheSongInThatTone() {
        Activity game = open(R.id.btn_main_game, RhythmActivity.class);
        int from = mark();
        tap(game.findViewById(R.id.btn_game_7));
        // Lets at least five commands of song 7 go out before switching tone.
        assertTrue(host.until(() -> received(from).size() >= 5, 5000));
        int at = mark();
        inPopup(R.id.btn_tone_4).performClick();
        assertTrue(host.until(() -> received(at).size() >= 4, 2000));
        List<String> sent = received(at);
        // 0512 comes first, then song 7 again from its first note in tone 04.
        assertEquals("0512", sent.get(0));
        assertEquals(notes("04", SONG_7, 0, 3), sent.subList(1, 4));
    }
}
