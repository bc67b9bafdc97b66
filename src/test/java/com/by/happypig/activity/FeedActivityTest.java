/*
 * Tests of the feeding screen: adoption, dragging foods onto the pig, the stat bars, decay between
 * visits, a dead pig, and growth by days. A test can store a pig through the DAO before opening
 * the screen, drive gestures with touch(), and read the results from the progress bars, the
 * toasts, the database and the robot's received commands. openFeed and leave bracket each visit,
 * and leave checks for 02 F2 on the way out.
 */
package com.by.happypig.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.by.happypig.R;
import com.by.happypig.bean.Food;
import com.by.happypig.bean.HappyDog;
import com.by.happypig.bean.HappyDogDao;
import com.by.happypig.stubs.Host;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Feeding, from the main screen's feed button on the robot stand-in. The first test runs
 * first on purpose: it swipes the food strip before any food was ever dragged in this process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedActivityTest {

    /**
     * MINUTE is 60000 ms, and DAY is 24 * 60 * 60000 = 86400000 ms.
     */
    private static final long MINUTE = 60000, DAY = 24 * 60 * MINUTE;

    @Rule
    public Host host = new Host();

    /**
     * Set on each ACTION_DOWN and reused by the following moves and up, so they form one gesture.
     */
    private long downTime;

    private static HappyDogDao dao() {
        return BaseApplication.getInstance().getDaoSession().getHappyDogDao();
    }

    /** A pig stored by an earlier visit: (growUp, hunger, health, mood, birthTime, time, countdowns). */
    private static void storePig(int hunger, int health, int mood, long birthTime, long time, int... res) {
        // res must hold at least four values, since res[0] to res[3] are read.
        dao().insert(new HappyDog(null, 3, hunger, health, mood, birthTime, true, time, res[0], res[1], res[2], res[3], 0));
    }

    private FeedActivity openFeed() {
        // Reuses MainActivity when it is already current. Otherwise it starts the app and waits up
        // to 60000 ms for it.
        if (!(host.current() instanceof MainActivity)) {
            host.startApp();
            assertTrue(host.until(() -> host.current() instanceof MainActivity, 60000));
        }
        host.runFor(300);
        host.current().findViewById(R.id.btn_main_feed).performClick();
        assertTrue(host.until(() -> host.current() instanceof FeedActivity, 5000));
        // 500 ms lets the screen send its opening commands, such as 02 F1.
        host.runFor(500);
        return (FeedActivity) host.current();
    }

    private void leave(FeedActivity feed) {
        feed.findViewById(R.id.img_return_game).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 5000));
        assertTrue(host.robot().received(0x02, 0xF2));
    }

    private void touch(FeedActivity feed, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        feed.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, matching the coordinates dispatchTouchEvent takes on the activity.
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** Scrolls the strip to the food named (spaces aside) and drags it up onto the pig. */
    private void feed(FeedActivity feed, String name) {
        ViewGroup row = feed.findViewById(R.id.img_relative_layout);
        View food = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            Object tag = row.getChildAt(i).getTag();
            // Names are compared with spaces removed. If no food matches, food stays null and the
            // scrollTo below throws.
            if (tag instanceof Food && ((Food) tag).getName().replace(" ", "").equals(name)) food = row.getChildAt(i);
        }
        // Scrolling the food to the strip's left edge puts it on screen before its centre is read.
        feed.findViewById(R.id.move_horizontal_view).scrollTo(food.getLeft(), 0);
        int[] from = centre(food), to = centre(feed.findViewById(R.id.img_feed_dog));
        touch(feed, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // A short 30 px step up comes first, then the move onto the pig's centre and the release
        // there.
        touch(feed, MotionEvent.ACTION_MOVE, from[0], from[1] - 30);
        touch(feed, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(feed, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private static int bar(FeedActivity feed, int id) {
        return ((ProgressBar) feed.findViewById(id)).getProgress();
    }

    private static int[] stats(FeedActivity feed) {
        return new int[]{bar(feed, R.id.progress_bar_hunger), bar(feed, R.id.progress_bar_healthy),
                bar(feed, R.id.progress_bar_mood)};
    }

    private int sent(int group, int code) {
        int n = 0;
        // Counts two-byte commands of that group and code. The (byte) cast makes codes above 0x7F
        // compare, for example 0xF2 as -14.
        for (byte[] b : host.robot().received()) if (b.length == 2 && b[0] == group && b[1] == (byte) code) n++;
        return n;
    }

    private void click(FeedActivity feed, int id) {
        host.runFor(100);
        feed.findViewById(id).performClick();
        host.runFor(100);
    }

    /** Adopting shows the first-time hint, whose animations repeat endlessly: frames then run only as the clock moves. */
    private void adopt(FeedActivity feed, int button) {
        // The pause stays on for the rest of the test.
        ShadowChoreographer.setPaused(true);
        click(feed, button);
        // Adopting sends 02 01 within 2000 ms.
        assertTrue(host.until(() -> host.robot().received(0x02, 0x01), 2000));
    }

    @Test
    public void adoptThenFeedTwoFoodsWithTheRobotsReplies() {
        FeedActivity feed = openFeed();
        assertTrue(host.robot().received(0x02, 0xF1));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.img_feed_adopt).getVisibility());
        // the strip scrolls sideways (to reach the foods off screen) before any food was dragged
        int[] strip = centre(feed.findViewById(R.id.move_horizontal_view));
        // A leftward swipe from x = 300 in 60 px steps (280, 220, 160, 100) along the strip's
        // middle.
        touch(feed, MotionEvent.ACTION_DOWN, 300, strip[1]);
        for (int x = 280; x >= 100; x -= 60) touch(feed, MotionEvent.ACTION_MOVE, x, strip[1]);
        touch(feed, MotionEvent.ACTION_UP, 100, strip[1]);
        assertTrue(feed.findViewById(R.id.move_horizontal_view).getScrollX() > 0);
        touch(feed, MotionEvent.ACTION_DOWN, 100, strip[1]);   // a touch stops its fling
        touch(feed, MotionEvent.ACTION_UP, 100, strip[1]);

        adopt(feed, R.id.img_feed_adopt);
        // Right after adopting, the day count reads 1.
        assertEquals("1天", ((TextView) feed.findViewById(R.id.txt_day)).getText().toString());
        // the first-time hint, in two steps
        assertEquals(View.VISIBLE, feed.findViewById(R.id.relative_layout_feed_hand).getVisibility());
        click(feed, R.id.relative_layout_feed_hand);
        click(feed, R.id.relative_layout_feeding_food);
        // The second hint step hides the food hint.
        assertEquals(View.GONE, feed.findViewById(R.id.relative_layout_feeding_food).getVisibility());
        host.runFor(500);

        feed(feed, "土豆");                 // hunger +5, health +10, mood +5
        feed(feed, "玉米");                 // while the pig still eats: refused
        assertTrue(ShadowToast.showedToast("请等待小豬吃完再喂养"));
        // The first food sends 02 02.
        assertTrue(host.until(() -> host.robot().received(0x02, 0x02), 2000));
        host.runFor(1000);                  // the robot's 02 BB ends the meal
        feed(feed, "玉米");
        // The second food, after the meal ended, makes two 02 02 commands in all.
        assertTrue(host.until(() -> sent(0x02, 0x02) == 2, 2000));
        host.runFor(1000);
        // The bars read hunger, health, mood.
        assertEquals("[50, 100, 90]", java.util.Arrays.toString(stats(feed)));

        leave(feed);
        HappyDog pig = dao().loadAll().get(0);
        // The stored pig keeps the same three values after leaving.
        assertEquals("[50, 100, 90]", java.util.Arrays.toString(new int[]{pig.getHunger(), pig.getHealth(), pig.getMood()}));
    }

    @Test
    public void decayGoesOnFromVisitToVisitOnTheStoredCountdowns() {
        long now = System.currentTimeMillis();
        // well fed, health 50: hunger falls every 4 minutes, mood every 15 (by health)
        storePig(100, 50, 80, now, now - 10 * MINUTE, 4, 10, 15, 15);
        FeedActivity feed = openFeed();
        assertTrue(host.until(() -> host.robot().received(0x02, 0x0B), 1000));
        // After 10 minutes, hunger fell twice (at 4 and 8) from 100 to 98, while mood stays at 80.
        assertEquals("[98, 50, 80]", java.util.Arrays.toString(stats(feed)));
        leave(feed);
        HappyDog pig = dao().loadAll().get(0);
        // Moving the stored time back another 10 minutes stands for time spent away between
        // visits.
        pig.setTime(pig.getTime() - 10 * MINUTE);
        dao().update(pig);
        feed = openFeed();
        // 20 to 22 minutes in all: hunger fell at 4, 8, 12, 16, 20; mood at 15
        assertEquals("[95, 50, 79]", java.util.Arrays.toString(stats(feed)));
    }

    @Test
    public void deadPigShowsTheTombstoneAsksToAdoptFirstAndCanBeReadopted() {
        long now = System.currentTimeMillis();
        // Hunger 1 with a first countdown of 1, and a last visit a minute ago. The asserts below
        // show the pig is dead on opening.
        storePig(1, 80, 80, now, now - MINUTE, 1, 10, 15, 15);
        FeedActivity feed = openFeed();
        host.runFor(1000);
        // shown by the replay and by onResume, but by no minute tick after it
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("小猪死了"));
        assertTrue(host.robot().received(0x02, 0x0C));
        // The re-adopt button and a popup appear. txt_setting closes the popup.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.img_feed_readopt).getVisibility());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.txt_setting).performClick();
        feed(feed, "土豆");
        // Feeding is refused until the pig is re-adopted.
        assertTrue(ShadowToast.showedToast("请先领养"));
        leave(feed);

        ShadowToast.reset();
        feed = openFeed();                  // the dead pig is gone from the database
        assertTrue(dao().loadAll().isEmpty());
        assertEquals(View.VISIBLE, feed.findViewById(R.id.img_feed_readopt).getVisibility());
        feed(feed, "土豆");
        assertTrue(ShadowToast.showedToast("请先领养"));
        // No feed command went out in the whole test.
        assertEquals(0, sent(0x02, 0x02));

        adopt(feed, R.id.img_feed_readopt);
        List<HappyDog> pigs = dao().loadAll();
        assertEquals(1, pigs.size());
        assertTrue(pigs.get(0).getIsLife());
        // After re-adopting, a single living pig is stored and the re-adopt button is hidden.
        assertFalse(feed.findViewById(R.id.img_feed_readopt).isShown());
    }

    @Test
    public void growthFollowsTheDaysSinceAdoption() {
        long now = System.currentTimeMillis();
        // The pig was adopted 30 days ago.
        storePig(80, 80, 80, now - 30 * DAY, now, 4, 10, 15, 15);
        FeedActivity feed = openFeed();
        assertEquals("30天", ((TextView) feed.findViewById(R.id.txt_day)).getText().toString());
        // At 30 days the growth bar stands at 50.
        assertEquals(50, bar(feed, R.id.progress_bar_grow));
    }
}
