/*
 * Stand-in for Blockly's com.google.blockly.model.FieldDropdown: a field holding one of a list of
 * (label, value) options, the first one selected by default.
 */
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.List;

public class FieldDropdown extends Field {
    private final List<String[]> mOptions = new ArrayList<>();
    private int mSelected = 0;

    public FieldDropdown(String name, List<String[]> options) {
        super(name);
        mOptions.addAll(options);
    }

    public String getSelectedValue() {
        return mOptions.isEmpty() ? null : mOptions.get(mSelected)[1];
    }

    @Override
    public String getSerializedValue() {
        return getSelectedValue();
    }

    @Override
    public void setFromString(String text) {
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i)[1].equals(text)) {
                mSelected = i;
                return;
            }
        }
        // A value the definition does not offer is kept, so the file is written back unchanged.
        mOptions.add(new String[]{text, text});
        mSelected = mOptions.size() - 1;
    }

    @Override
    public String getDisplayText() {
        return mOptions.isEmpty() ? "" : mOptions.get(mSelected)[0];
    }
}
