package com.by.happypig.stubs.robot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's A2DP profile proxy: the robots whose classic device the phone is
 * connected to (what BluetoothAdapter.getProfileProxy hands the app on Robolectric).
 */
public class PhoneAudio implements BluetoothProfile {

    public final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(devices);
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        for (int state : states) if (state == STATE_CONNECTED) return getConnectedDevices();
        return new ArrayList<>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return devices.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Robolectric forgets a proxy once it is closed, where a phone hands out a new one on the next
     * getProfileProxy; never being equal to the registered proxy keeps it registered.
     */
    @Override
    public boolean equals(Object other) {
        return false;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
