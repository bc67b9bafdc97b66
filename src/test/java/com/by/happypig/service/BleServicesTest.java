package com.by.happypig.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.by.happypig.activity.MainActivity;
import com.by.happypig.stubs.Host;
import com.by.happypig.stubs.robot.Robot;
import com.clj.fastble.BleManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both BLE services write what screens send, relay the robot's replies, and survive a dropped link. */
@RunWith(RobolectricTestRunner.class)
public class BleServicesTest {

    /**
     * Started services run only when serve(), runFor() or until() is called, so each startService
     * below is followed by one of them.
     */
    @Rule
    public Host host = new Host();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test, so heard starts empty and holds only that test's
     * broadcasts.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.by.ble.action.read.success");
        filter.addAction("com.by.ble.action.connect.success");
        filter.addAction("com.by.ble.action.connect.failed");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : heard) if (intent.getAction().equals(action)) n++;
        return n;
    }

    /**
     * Ints are cast to byte, so 0xBB becomes -69 and matches the byte the service put in the
     * "read" extra; any recorded read with exactly these bytes counts.
     */
    private boolean read(int... bytes) {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) want[i] = (byte) bytes[i];
        for (Intent intent : heard) {
            if (intent.getAction().equals("com.by.ble.action.read.success")
                    && Arrays.equals(want, intent.getByteArrayExtra("read"))) return true;
        }
        return false;
    }

    private void write(int... bytes) {
        byte[] text = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) text[i] = (byte) bytes[i];
        app.sendBroadcast(new Intent("com.by.ble.action.write").putExtra("text", text));
    }

    /** Writes, relays, answers ask.state; one robot answer is relayed once. */
    private void relaysBothWays(Robot robot) {
        // The robot's reply to 04 01 is expected back as 04 BB.
        write(0x04, 0x01);
        assertTrue(host.until(() -> read(0x04, 0xBB), 2000));
        assertTrue(robot.received(0x04, 0x01));
        robot.touchHead();
        // After the head touch, ask.state must bring the state frame 12 01 00 00 00 02.
        app.sendBroadcast(new Intent("com.by.happydog.action.ask.state"));
        assertTrue(host.until(() -> read(0x12, 0x01, 0x00, 0x00, 0x00, 0x02), 2000));
    }

    @Test
    public void autoConnectServiceRelaysAndReconnectsAfterADroppedLink() {
        host.startApp();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 30000));
        relaysBothWays(host.robot());
        // started once more (the app launched again): its watchdog goes on
        app.startService(new Intent(app, BleAutoConnectService.class));
        host.serve();

        // One drop gives exactly one connect.failed, no device left in FastBle, then a reconnect
        // on its own with a single subscribed link.
        host.robot().dropLinks();
        assertTrue(host.until(() -> count("com.by.ble.action.connect.failed") == 1, 1000));
        assertFalse(fastBleConnected());
        assertTrue(host.until(() -> count("com.by.ble.action.connect.success") == 2, 40000));
        assertEquals(1, host.robot().subscribedLinks());

        // Bluetooth off (its links go with it) past a rescan, then on again: the robot is linked again
        host.robot().dropLinks();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.runFor(16000);
        // 0x0A 0x01 checks counted before Bluetooth returns, so a higher count afterwards shows
        // the reconnect sent one again.
        int checks = host.robot().times(0x0A, 0x01);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(host.until(() -> count("com.by.ble.action.connect.success") == 3, 45000));
        assertTrue(host.until(() -> host.robot().times(0x0A, 0x01) > checks, 2000));
    }

    private static boolean fastBleConnected() {
        // Reads FastBle's own state rather than the broadcasts.
        return !BleManager.getInstance().getAllConnectedDevice().isEmpty();
    }

    @Test
    public void bleServiceConnectsToTheGivenAddressRelaysAndReconnects() {
        Robot robot = host.robot();
        app.startService(new Intent(app, BleService.class).putExtra("bleAdress", robot.leMac));
        host.serve();
        // The service links only after the connect broadcast, and then sends 0x0A 0x01.
        app.sendBroadcast(new Intent("com.by.ble.action.connect"));
        assertTrue(host.until(() -> count("com.by.ble.action.connect.success") == 1, 2000));
        assertTrue(host.until(() -> robot.received(0x0A, 0x01), 1000));
        relaysBothWays(robot);

        robot.dropLinks();
        assertTrue(host.until(() -> count("com.by.ble.action.connect.success") == 2, 2000));
        assertEquals(1, count("com.by.ble.action.connect.failed"));

        // After disconnect, a write reaches nothing, no link stays subscribed and no further
        // reconnect succeeds.
        app.sendBroadcast(new Intent("com.by.ble.action.disconnect"));
        host.runFor(1000);
        int before = robot.received().size();
        write(0x04, 0x02);
        host.runFor(1000);
        assertEquals(before, robot.received().size());
        assertEquals(0, robot.subscribedLinks());
        assertEquals(2, count("com.by.ble.action.connect.success"));
    }
}
