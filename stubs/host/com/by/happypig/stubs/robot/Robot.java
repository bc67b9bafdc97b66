package com.by.happypig.stubs.robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the robot pig, on Robolectric's Bluetooth shadows. It is the phone-connected classic
 * (A2DP) device "PiggyGo-<6 digits>" and an LE device "blEP.LA-<the same digits, each +49>" whose MAC
 * starts with the classic MAC's last octet and shares no octet with another robot's classic MAC (the
 * app pairs an LE and a classic address that share one). It advertises while on, takes GATT
 * connections with service 0000AE00 (write 0000AE01, notify 0000AE02 with its CCC descriptor),
 * and answers each command on every subscribed link, one step time later:
 * <ul>
 * <li>{@code g F1} / {@code g F2}: enter / leave the mode of group g (no answer); likewise 05 17 / 05 19;</li>
 * <li>{@code 08 xx}: 08 03 / 02 / 01 sets the volume low / middle / loud, as the app sends them, 08 05 / 08 06
 * the theme to 1 / 2; each answers {@code 08 battery volume theme}, with the volume as a level, 1 lowest to
 * 3 loudest, as Settings reads it;</li>
 * <li>{@code 12 xx}: answers {@code 12 head chin obstacle back posture} (01 = touched / obstacle; posture
 * 02 standing, 01 / 03 fallen); a touch is reported once; 12 01 / 12 02 enter / leave programming, where each
 * step below answers with this report instead of {@code g BB};</li>
 * <li>{@code 04 17} / {@code 04 18} / {@code 04 19}: dance on / off / asked: {@code 04 CC} dancing, {@code 04 BB} not;</li>
 * <li>{@code 01 0F}: the blessing starts: {@code 01 DD} (the app then sends the moves from the first);</li>
 * <li>{@code 01 1E..23}: plays that background music under the moves that follow (no answer);</li>
 * <li>{@code 05 16}: the show stops: {@code 05 CC}; {@code 05 08..0C song}: it shows the song, {@code 05 CC} when it
 * ends; {@code 05 0F..13}: shows the tone (no answer); {@code 05 tone note}: plays the note, {@code 05 BB};</li>
 * <li>{@code 0B 01}, {@code 0B 0D}, {@code 0B 0E}: stands up (besides answering as below);</li>
 * <li>{@code 0A xx}: the check, no answer;</li>
 * <li>{@code 07 59} / {@code 07 5A}: the theatre's stop / wake-up, no answer;</li>
 * <li>any other command of group g is a step: {@code g BB} when done.</li>
 * </ul>
 */
public class Robot {

    public static final UUID SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** Time a step takes before its answer, and the advertising interval. */
    public static final long STEP_MS = 200, ADVERTISE_MS = 100;
    /** A connection attempt to a robot that is off fails after this long, as on a phone. */
    public static final long CONNECT_TIMEOUT_MS = 30000;

    public final String classicName, classicMac, leName, leMac;
    public final BluetoothDevice classic, le;

    // state that commands and the caller set
    public int battery = 0x29, volume = 2, theme = 1, posture = 2;
    public boolean obstacle, dancing;
    private boolean head, chin, back;
    private final boolean[] modes = new boolean[256];
    private boolean on;

    private final List<byte[]> received = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertise = this::advertise;

    /** Robot number n (1..99): PiggyGo-1234nn / blEP.LA-bcdeXX, MACs 00:1A:7D:DA:71:nn / nn:B1:B2:B3:B4:B5. */
    public Robot(int n) {
        this(String.format("PiggyGo-1234%02d", n), String.format("00:1A:7D:DA:71:%02d", n),
                "blEP.LA-" + shift(String.format("1234%02d", n)), String.format("%02d:B1:B2:B3:B4:B5", n));
    }

    public Robot(String classicName, String classicMac, String leName, String leMac) {
        this.classicName = classicName;
        this.classicMac = classicMac;
        this.leName = leName;
        this.leMac = leMac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        classic = adapter.getRemoteDevice(classicMac);
        shadowOf(classic).setName(classicName);
        le = adapter.getRemoteDevice(leMac);
        shadowOf(le).setName(leName);
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(le).setGattConnectionInterceptor(this::accept);
    }

    private static String shift(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append((char) (c + 49));
        return b.toString();
    }

    // ---- what the caller does to the robot

    /** Switches the robot on: it advertises and takes connections; waiting attempts connect. */
    public Robot powerOn() {
        if (!on) {
            on = true;
            main.post(advertise);
            for (BluetoothGatt gatt : new ArrayList<>(waiting)) connect(gatt);
            waiting.clear();
        }
        return this;
    }

    /** Switches it off: its links drop (the phone sees the link lost) and it stops advertising. */
    public void powerOff() {
        on = false;
        main.removeCallbacks(advertise);
        dropLinks();
    }

    /** The link is lost (out of range for a moment); the robot stays on. */
    public void dropLinks() {
        for (Link link : new ArrayList<>(links)) {
            links.remove(link);
            link.lost = true;
            shadowOf(link.gatt).notifyDisconnection(leMac);
        }
    }

    public void touchHead() { head = true; }
    public void touchChin() { chin = true; }
    public void touchBack() { back = true; }
    public void putObstacle(boolean there) { obstacle = there; }
    /** Pushes it over on its left (posture 03) or right (posture 01) side. */
    public void pushOver(boolean left) { posture = left ? 3 : 1; }

    public boolean isOn() { return on; }
    public boolean inMode(int group) { return modes[group & 0xFF]; }

    /** Every command written to it so far, oldest first. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    /** Whether bytes (e.g. 0x0A, 0x01) were written to it. */
    public boolean received(int... bytes) {
        return times(bytes) > 0;
    }

    /** How many times bytes (e.g. 0x0A, 0x01) were written to it. */
    public int times(int... bytes) {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) want[i] = (byte) bytes[i];
        int n = 0;
        for (byte[] b : received) if (Arrays.equals(b, want)) n++;
        return n;
    }

    /** Number of live GATT links that have notifications on. */
    public int subscribedLinks() {
        int n = 0;
        for (Link link : links) if (link.subscribed && !shadowOf(link.gatt).isClosed()) n++;
        return n;
    }

    /** Sends a notification on every subscribed link (the robot speaking first). */
    public void notifyPhone(byte... value) {
        for (Link link : new ArrayList<>(links)) link.notifyValue(value);
    }

    // ---- advertising

    private void advertise() {
        if (!on) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            ScanResult result = new ScanResult(le, scanRecord(), -50, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(le, -50, result.getScanRecord().getBytes());
            }
        }
        main.postDelayed(advertise, ADVERTISE_MS);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) if (filter.matches(result)) return true;
        return false;
    }

    private ScanRecord scanRecord() {
        byte[] name = leName.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 2 + name.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;            // flags: LE general discoverable, no BR/EDR
        adv[3] = (byte) (name.length + 1); adv[4] = 0x09;    // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        return ScanRecord.parseFromBytes(adv);
    }

    // ---- GATT

    private void accept(BluetoothGatt gatt) {
        if (on) {
            main.post(() -> connect(gatt));
        } else {
            waiting.add(gatt);
            main.postDelayed(() -> {
                if (waiting.remove(gatt) && !shadowOf(gatt).isClosed()) {
                    BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
                    app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT_MS);
        }
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isClosed()) return;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(link);
        shadow.notifyConnection(leMac);
    }

    /**
     * One GATT client's link. Robolectric calls it on the caller's thread when the app writes; it
     * hands each callback on to the app's callback later on the main looper, as Bluetooth does, and
     * takes what is written to 0000AE01 as a command.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean subscribed, lost;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            int reported = lost ? 8 /* connection timeout */ : status;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) links.remove(this);
            deliver(() -> app.onConnectionStateChange(g, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCC) && d.getCharacteristic().getUuid().equals(NOTIFY)) {
                subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            deliver(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(WRITE) && c.getValue() != null && !shadowOf(g).isClosed()) {
                byte[] command = c.getValue().clone();
                main.post(() -> receive(command));
            }
            deliver(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            deliver(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            deliver(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> app.onMtuChanged(g, mtu, status));
        }

        /** Later on the main looper, unless the app has closed its BluetoothGatt by then. */
        void deliver(Runnable callback) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) callback.run();
            });
        }

        void notifyValue(byte[] value) {
            if (!subscribed || shadowOf(gatt).isClosed() || !links.contains(this)) return;
            BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            c.setValue(value);
            byte[] copy = value.clone();
            deliver(() -> app.onCharacteristicChanged(gatt, c, copy));
        }
    }

    // ---- commands

    private void receive(byte[] command) {
        received.add(command);
        if (command.length < 2) return;
        int group = command[0] & 0xFF, code = command[1] & 0xFF;
        byte[] answer;
        if (code == 0xF1 || code == 0xF2) {
            modes[group] = code == 0xF1;
            return;
        } else if (group == 0x05 && (code == 0x17 || code == 0x19)) {
            modes[group] = code == 0x17;
            return;
        } else if (group == 0x0A) {
            return;
        } else if (group == 0x07 && (code == 0x59 || code == 0x5A)) {
            return;
        } else if (group == 0x08) {
            if (code >= 1 && code <= 3) volume = 4 - code;
            if (code == 5 || code == 6) theme = code - 4;
            answer = new byte[]{0x08, (byte) battery, (byte) volume, (byte) theme};
        } else if (group == 0x12) {
            if (code == 0x01 || code == 0x02) modes[group] = code == 0x01;
            answer = state();
        } else if (group == 0x04 && code >= 0x17 && code <= 0x19) {
            if (code != 0x19) dancing = code == 0x17;
            answer = new byte[]{0x04, (byte) (dancing ? 0xCC : 0xBB)};
        } else if (group == 0x01 && code == 0x0F) {
            answer = new byte[]{0x01, (byte) 0xDD};
        } else if (group == 0x01 && code >= 0x1E && code <= 0x23) {
            return;
        } else if (group == 0x05 && code == 0x16) {
            answer = new byte[]{0x05, (byte) 0xCC};
        } else if (group == 0x05 && code >= 0x0F && code <= 0x13) {
            return;
        } else if (group == 0x05 && command.length == 3 && code >= 0x08 && code <= 0x0C) {
            answer = new byte[]{0x05, (byte) 0xCC};
        } else {
            if (group == 0x0B && (code == 0x01 || code == 0x0D || code == 0x0E)) posture = 2;
            answer = modes[0x12] ? state() : new byte[]{(byte) group, (byte) 0xBB};
        }
        main.postDelayed(() -> notifyPhone(answer), STEP_MS);
    }

    /** The state report; a touch is reported once. */
    private byte[] state() {
        byte[] state = {0x12, flag(head), flag(chin), flag(obstacle), flag(back), (byte) posture};
        head = chin = back = false;
        return state;
    }

    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }
}
