/*
 * Stand-in for FastBle's com.clj.fastble.BleManager: scans, connects, subscribes to notifications
 * and writes over Android's own Bluetooth LE API (BluetoothLeScanner, BluetoothDevice.connectGatt,
 * service discovery, the notification descriptor, writeCharacteristic). Events of the Bluetooth
 * stack are handed to the main thread, and every callback of the app is called there.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one shared manager that scans for BLE devices, connects to them and talks to them. Each
 * device's link is a Connection kept by MAC address, and each event of the Bluetooth stack is
 * posted to the main-thread handler before any state is checked. A Connection goes from CONNECTING
 * to CONNECTED once services are discovered, and to CLOSED on failure, replacement or disconnect;
 * notify and write work only on a CONNECTED one. Timeouts are Runnables posted with a delay and
 * removed when the answer comes, and most of them check that they are still current before
 * failing.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Packets are always 20 bytes here, whereas FastBle lets the split size be set and lets a
     * write go unsplit.
     */
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private Context mContext;
    private Handler mHandler;
    /**
     * Of the rule, this stub uses only the scan timeout and autoConnect. Found devices are not
     * filtered by the rule's names, MACs or service UUIDs as they are in FastBle.
     */
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();
    private boolean mLog;
    private int mReConnectCount;
    private long mReConnectInterval;
    private long mConnectOverTime = 10000;
    private int mOperateTimeout = 5000;

    private Scan mScan;
    /** By MAC address, in the order the connections were asked for. */
    private final Map<String, Connection> mConnections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Starts afresh: default scan rule, no scan running, no connection. */
    public void init(Application app) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mContext = app;
        mHandler = new Handler(Looper.getMainLooper());
        mScanRule = new BleScanRuleConfig.Builder().build();
        mScan = null;
        synchronized (mConnections) {
            mConnections.clear();
        }
    }

    public BleManager enableLog(boolean enable) {
        mLog = enable;
        return this;
    }

    /** A failed connection is tried again count times, intervalMillis apart. */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        mReConnectCount = count;
        mReConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setConnectOverTime(long timeMillis) {
        mConnectOverTime = timeMillis;
        return this;
    }

    /** How long a notification subscription or a write packet may wait for its answer. */
    public BleManager setOperateTimeout(int timeMillis) {
        mOperateTimeout = timeMillis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    /**
     * Scans until the rule's timeout or cancelScan(). Bluetooth off, or another scan running:
     * onScanStarted(false) and nothing more.
     */
    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The scan runs through BluetoothLeScanner here, while FastBle scans with
        // BluetoothAdapter.startLeScan.
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || mScan != null) {
            callback.onScanStarted(false);
            return;
        }
        Scan scan = new Scan(callback, scanner);
        mScan = scan;
        callback.onScanStarted(true);
        handler().postDelayed(scan, mScanRule.getScanTimeOut());
        scanner.startScan(scan);
    }

    public void cancelScan() {
        if (mScan != null) {
            final Scan scan = mScan;
            scan.stop();
            handler().post(new Runnable() {
                @Override
                public void run() {
                    scan.callback.onScanFinished(scan.found);
                }
            });
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return connect(new BleDevice(adapter == null ? null : adapter.getRemoteDevice(mac)), callback);
    }

    /** onStartConnect, then onConnectSuccess once connected and its services discovered, or onConnectFail. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            // Failures here are plain BleException values carrying a code, where FastBle reports
            // its subclasses OtherException, TimeoutException and GattException.
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return null;
        }
        Connection connection = new Connection(bleDevice, callback);
        Connection old;
        synchronized (mConnections) {
            old = mConnections.put(bleDevice.getMac(), connection);
        }
        if (old != null) {
            old.close();
        }
        callback.onStartConnect();
        connection.open();
        return connection.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        synchronized (mConnections) {
            for (Connection connection : mConnections.values()) {
                if (connection.state == Connection.CONNECTED) {
                    devices.add(connection.device);
                }
            }
        }
        return devices;
    }

    /** Ends the connection; its callback gets onDisConnected(true, ...). */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice bleDevice : getAllConnectedDevice()) {
            disconnect(bleDevice);
        }
    }

    /** Subscribes to a characteristic; a later subscription to the same one replaces the callback. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        if (connection == null) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        connection.notify(UUID.fromString(uuidService), UUID.fromString(uuidNotify), callback);
    }

    /** Forgets the callback subscribed to a characteristic; its notifications stay on. */
    public void removeNotifyCallback(BleDevice bleDevice, String uuidNotify) {
        Connection connection = connected(bleDevice);
        if (connection != null) {
            connection.notifyCallbacks.remove(UUID.fromString(uuidNotify));
        }
    }

    /** Writes data in packets of 20 bytes, one after the answer to the other. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        if (data == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "data is Null!"));
            return;
        }
        Connection connection = connected(bleDevice);
        if (connection == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        connection.write(UUID.fromString(uuidService), UUID.fromString(uuidWrite), data, callback);
    }

    private Connection connected(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        synchronized (mConnections) {
            Connection connection = mConnections.get(bleDevice.getMac());
            return connection != null && connection.state == Connection.CONNECTED ? connection : null;
        }
    }

    private Handler handler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    private void log(String message) {
        if (mLog) {
            Log.d(TAG, message);
        }
    }

    /** A running scan; as a Runnable, its timeout. */
    private final class Scan extends ScanCallback implements Runnable {
        final BleScanCallback callback;
        final BluetoothLeScanner scanner;
        final List<BleDevice> found = new ArrayList<>();

        Scan(BleScanCallback callback, BluetoothLeScanner scanner) {
            this.callback = callback;
            this.scanner = scanner;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mScan != Scan.this) {
                        return;
                    }
                    String mac = result.getDevice().getAddress();
                    for (BleDevice bleDevice : found) {
                        if (bleDevice.getMac().equals(mac)) {
                            return;
                        }
                    }
                    BleDevice bleDevice = new BleDevice(result.getDevice());
                    found.add(bleDevice);
                    callback.onScanning(bleDevice);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mScan == Scan.this) {
                        Scan.this.run();
                    }
                }
            });
        }

        @Override
        public void run() {
            stop();
            callback.onScanFinished(found);
        }

        void stop() {
            mScan = null;
            handler().removeCallbacks(this);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                scanner.stopScan(this);
            }
        }
    }

    /** One device's GATT connection. The stack's callbacks are handled on the main thread. */
    private final class Connection extends BluetoothGattCallback {
        static final int CONNECTING = 0;
        static final int CONNECTED = 1;
        static final int CLOSED = 2;

        final BleDevice device;
        final BleGattCallback callback;
        volatile int state = CLOSED;
        BluetoothGatt gatt;
        boolean activeDisconnect;
        int retries;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, NotifyTimeout> notifyPending = new HashMap<>();
        final Map<UUID, Write> writes = new HashMap<>();

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTING) {
                    connectFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        boolean isCurrent() {
            synchronized (mConnections) {
                return mConnections.get(device.getMac()) == this;
            }
        }

        void open() {
            if (!isCurrent()) {
                return;
            }
            state = CONNECTING;
            gatt = device.getDevice().connectGatt(mContext, mScanRule.isAutoConnect(), this);
            if (gatt == null) {
                handler().post(new Runnable() {
                    @Override
                    public void run() {
                        connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed"));
                    }
                });
            } else {
                handler().postDelayed(connectTimeout, mConnectOverTime);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (state == CLOSED || !isCurrent()) {
                        return;
                    }
                    gatt = g;
                    if (newState == BluetoothProfile.STATE_CONNECTED && state == CONNECTING) {
                        if (!g.discoverServices()) {
                            connectFailed(new BleException(BleException.ERROR_CODE_OTHER, "GATT discover services exception occurred!"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (state == CONNECTED) {
                            disconnected(status);
                        } else {
                            connectFailed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (state != CONNECTING || !isCurrent()) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        connectFailed(new BleException(BleException.ERROR_CODE_GATT, "GATT discover services failed, status " + status));
                        return;
                    }
                    gatt = g;
                    state = CONNECTED;
                    handler().removeCallbacks(connectTimeout);
                    log("connected " + device.getMac());
                    callback.onConnectSuccess(device, g, status);
                }
            });
        }

        void connectFailed(BleException exception) {
            state = CLOSED;
            handler().removeCallbacks(connectTimeout);
            closeGatt();
            log("connect " + device.getMac() + " failed: " + exception);
            if (retries < mReConnectCount && isCurrent()) {
                retries++;
                handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        open();
                    }
                }, mReConnectInterval);
                return;
            }
            remove();
            callback.onConnectFail(device, exception);
        }

        void disconnect() {
            activeDisconnect = true;
            gatt.disconnect();
            // The stack answers with STATE_DISCONNECTED; should it not, the connection ends here.
            handler().post(new Runnable() {
                @Override
                public void run() {
                    if (state == CONNECTED && isCurrent()) {
                        disconnected(0);
                    }
                }
            });
        }

        void disconnected(int status) {
            state = CLOSED;
            remove();
            BluetoothGatt g = gatt;
            g.close();
            log("disconnected " + device.getMac());
            callback.onDisConnected(activeDisconnect, device, g, status);
        }

        /** Replaced by a new connection to the same device: ends quietly. */
        void close() {
            state = CLOSED;
            handler().removeCallbacks(connectTimeout);
            closeGatt();
        }

        private void closeGatt() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private void remove() {
            synchronized (mConnections) {
                if (mConnections.get(device.getMac()) == this) {
                    mConnections.remove(device.getMac());
                }
            }
        }

        private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
            BluetoothGattService gattService = gatt.getService(service);
            return gattService == null ? null : gattService.getCharacteristic(uuid);
        }

        void notify(UUID service, UUID uuid, BleNotifyCallback notifyCallback) {
            BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
            if (characteristic == null
                    || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail"));
                return;
            }
            notifyCallbacks.put(uuid, notifyCallback);
            NotifyTimeout timeout = new NotifyTimeout(uuid, notifyCallback);
            NotifyTimeout previous = notifyPending.put(uuid, timeout);
            if (previous != null) {
                handler().removeCallbacks(previous);
            }
            handler().postDelayed(timeout, mOperateTimeout);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                handler().removeCallbacks(timeout);
                notifyPending.remove(uuid);
                notifyCallbacks.remove(uuid);
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeDescriptor fail"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    NotifyTimeout pending = notifyPending.remove(uuid);
                    if (pending == null) {
                        return;
                    }
                    handler().removeCallbacks(pending);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        pending.callback.onNotifySuccess();
                    } else {
                        notifyCallbacks.remove(uuid);
                        pending.callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic.getUuid(), value);
        }

        private void changed(final UUID uuid, byte[] value) {
            final byte[] data = value == null ? null : value.clone();
            handler().post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                }
            });
        }

        void write(UUID service, UUID uuid, byte[] data, BleWriteCallback writeCallback) {
            BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
            if (characteristic == null || (characteristic.getProperties()
                    & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
                writeCallback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
                return;
            }
            List<byte[]> packets = new ArrayList<>();
            int offset = 0;
            do {
                packets.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + PACKET_SIZE)));
                offset += PACKET_SIZE;
            } while (offset < data.length);
            Write write = new Write(this, characteristic, packets, writeCallback);
            Write previous = writes.put(uuid, write);
            if (previous != null) {
                handler().removeCallbacks(previous);
            }
            write.send();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    Write write = writes.get(characteristic.getUuid());
                    if (write != null) {
                        write.written(status);
                    }
                }
            });
        }

        /** The timeout of a subscription not yet answered. */
        private final class NotifyTimeout implements Runnable {
            final UUID uuid;
            final BleNotifyCallback callback;

            NotifyTimeout(UUID uuid, BleNotifyCallback callback) {
                this.uuid = uuid;
                this.callback = callback;
            }

            @Override
            public void run() {
                if (notifyPending.get(uuid) == this) {
                    notifyPending.remove(uuid);
                    if (notifyCallbacks.get(uuid) == callback) {
                        notifyCallbacks.remove(uuid);
                    }
                    callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }
        }
    }

    /** A write in packets; as a Runnable, the timeout of the packet on its way. */
    private final class Write implements Runnable {
        final Connection connection;
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int next;

        Write(Connection connection, BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void send() {
            handler().postDelayed(this, mOperateTimeout);
            characteristic.setValue(packets.get(next));
            if (!connection.gatt.writeCharacteristic(characteristic)) {
                finish();
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail"));
            }
        }

        void written(int status) {
            handler().removeCallbacks(this);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish();
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            next++;
            if (next == packets.size()) {
                finish();
            }
            callback.onWriteSuccess(next, packets.size(), packets.get(next - 1));
            if (next < packets.size()) {
                send();
            }
        }

        @Override
        public void run() {
            if (connection.writes.get(characteristic.getUuid()) == this) {
                finish();
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }

        private void finish() {
            handler().removeCallbacks(this);
            if (connection.writes.get(characteristic.getUuid()) == this) {
                connection.writes.remove(characteristic.getUuid());
            }
        }
    }
}
