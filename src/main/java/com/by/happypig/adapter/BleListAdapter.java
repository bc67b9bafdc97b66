/*
 * Binds each discovered BluetoothDevice to a row of the given layout, showing its name and making
 * only that name clickable.
 */
package com.by.happypig.adapter;

import android.bluetooth.BluetoothDevice;

import com.by.happypig.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The robots found nearby, by Bluetooth name; tapping one connects to it.
 */
public class BleListAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {

    public BleListAdapter(int layoutResId, List<BluetoothDevice> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BluetoothDevice item) {
        // BluetoothDevice.getName() returns null while the remote name is not yet known.
        helper.setText(R.id.action_name, item.getName());
        // The tap is reported to the adapter's child click listener for this view, not as an item
        // click.
        helper.addOnClickListener(R.id.action_name);
    }
}
