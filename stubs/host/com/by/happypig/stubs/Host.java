package com.by.happypig.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.by.happypig.stubs.robot.PhoneAudio;
import com.by.happypig.stubs.robot.Robot;
import com.by.happypig.stubs.server.ContentServer;

import androidx.test.platform.app.InstrumentationRegistry;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app on Robolectric, as a JUnit rule ({@code @Rule public Host host = new Host();}
 * in a RobolectricTestRunner test): before each test it starts the content server stand-in (once per
 * JVM) and sends the app's HTTP to it, grants the app's permissions as a user would, lets
 * MediaPlayer prepare any source (1 s of media), turns Bluetooth on and switches robot 1 on, its
 * classic device connected to the phone (A2DP). {@link #addRobot()} adds more robots (LE only), for
 * the theatre. It also does what Android does with the app's requests: {@link #startApp()} starts the
 * launcher activity of the manifest, and {@link #runFor} / {@link #until}, while they move the main
 * looper's clock in step with real time (the app's timers and HTTP run on real threads), start the activities and services the
 * app starts (the one on top has the window focus), stop the services it stops and close the
 * activities it finishes, handing an activity's result to the one that started it for that result.
 * As on a phone, a new screen is up and focused before a network answer reaches the main thread
 * (RxAndroid's main-thread scheduler holds such answers while one starts).
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * public class SomeTest {
 *     &#64;Rule public Host host = new Host();
 *     &#64;Test public void connects() {
 *         host.startApp();
 *         assertTrue(host.until(() -&gt; host.current() instanceof MainActivity, 30000));
 *         assertTrue(host.robot().received(0x0A, 0x01));
 *     }
 * }
 * </pre>
 */
public class Host extends ExternalResource {

    private final List<Robot> robots = new ArrayList<>();
    private final PhoneAudio phoneAudio = new PhoneAudio();
    private ContentServer server;
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** The request code of each activity the app started for a result. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> answers = new ConcurrentLinkedQueue<>();
    private volatile boolean uiFirst;

    @Override
    protected void before() throws Throwable {
        server = ContentServer.start().useAsProxy();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT));
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested != null) permissions.addAll(Arrays.asList(requested));
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, phoneAudio);
        connectToPhone(addRobot());
        // A phone shows a new screen (and gives it the focus) well before a network answer comes;
        // Robolectric may take seconds to bring one up, so answers to the main thread wait for it.
        Scheduler uiFirstMain = Schedulers.from(task -> {
            if (uiFirst) answers.add(task); else main.post(task);
        });
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> uiFirstMain);
    }

    @Override
    protected void after() {
        for (Robot robot : robots) robot.powerOff();
        RxAndroidPlugins.reset();
    }

    // ---- what Android does with the app's activities and services

    /** Starts the app as its launcher icon does: the manifest's MAIN / LAUNCHER activity. */
    public Activity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(launch);
    }

    /** Starts an activity of the app over the current one (which pauses, and stops). */
    public Activity start(Intent intent) {
        return start(intent, -1);
    }

    private Activity start(Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) below.windowFocusChanged(false).pause();
        ActivityController<? extends Activity> started;
        uiFirst = true;
        try {
            started = Robolectric.buildActivity(classOf(intent, Activity.class), intent).setup().windowFocusChanged(true);
        } finally {
            uiFirst = false;
            for (Runnable answer; (answer = answers.poll()) != null; ) main.post(answer);
        }
        activities.push(started);
        if (requestCode >= 0) requestCodes.put(started.get(), requestCode);
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                activities.remove(below);
                below.destroy();
            }
        }
        return started.get();
    }

    /** The activity on top, the one the user sees. */
    public Activity current() {
        ActivityController<? extends Activity> top = activities.peek();
        return top == null ? null : top.get();
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> s = services.get(cls.getName());
        return s == null ? null : cls.cast(s.get());
    }

    /** Starts and stops what the app asked for since the last call, and closes finished activities. */
    public void serve() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            ServiceController<? extends Service> s = services.get(intent.getComponent().getClassName());
            if (s == null) {
                s = Robolectric.buildService(classOf(intent, Service.class), intent).create();
                services.put(intent.getComponent().getClassName(), s);
            }
            s.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(intent, requestCode(intent));
            } else {
                System.out.println("(an activity outside the app was asked for: " + intent + ")");
            }
        }
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && top.get().isFinishing()) {
            activities.pop();
            top.pause().stop().destroy();
            Integer requestCode = requestCodes.remove(top.get());
            ActivityController<? extends Activity> below = activities.peek();
            if (below != null) {
                below.restart();
                if (requestCode != null) {   // its result, before the activity below resumes
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                }
                below.resume().windowFocusChanged(true);
            }
        }
    }

    /**
     * The request code the app gave when it started this intent, or -1. It is read from Robolectric's
     * record of each start, which is left as it is for tests that take from it.
     */
    @SuppressWarnings("unchecked")
    private static int requestCode(Intent intent) {
        try {
            Field records = ShadowInstrumentation.class.getDeclaredField("startedActivitiesForResults");
            records.setAccessible(true);
            List<IntentForResult> starts = (List<IntentForResult>) records.get(
                    shadowOf(InstrumentationRegistry.getInstrumentation()));
            for (int i = starts.size() - 1; i >= 0; i--) {
                if (starts.get(i).intent == intent) return starts.get(i).requestCode;
            }
            return -1;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ContentServer server() {
        return server;
    }

    /** Robot 1, the one the phone is connected to. */
    public Robot robot() {
        return robots.get(0);
    }

    public List<Robot> robots() {
        return new ArrayList<>(robots);
    }

    /** One more robot, switched on, not connected to the phone. */
    public Robot addRobot() {
        Robot robot = new Robot(robots.size() + 1);
        robots.add(robot);
        return robot.powerOn();
    }

    /** The phone connects to the robot's classic (audio) device. */
    public void connectToPhone(Robot robot) {
        phoneAudio.devices.add(robot.classic);
        phoneAudioState();
    }

    public void disconnectFromPhone(Robot robot) {
        phoneAudio.devices.remove(robot.classic);
        phoneAudioState();
    }

    private void phoneAudioState() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP,
                phoneAudio.getConnectedDevices().isEmpty() ? BluetoothProfile.STATE_DISCONNECTED
                        : BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Runs the main looper for ms, in 50 ms steps in step with real time, since the app's timers
     * (java.util.Timer) and HTTP calls run on real threads.
     */
    public void runFor(long ms) {
        for (long t = 0; t < ms; t += 50) step();
    }

    /** Runs the main looper as runFor does until condition holds; false if it still doesn't after ms. */
    public boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serve();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        serve();
    }
}
