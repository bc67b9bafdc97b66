/*
 * Stand-in for Blockly's com.google.blockly.android.ui.Dragger: only the listener for a tap on a
 * workspace block.
 */
package com.google.blockly.android.ui;

import com.google.blockly.model.Block;

public class Dragger {
    private Dragger() {
    }

    public interface BlockViewOnClickListener {
        void onClick(Block block);
    }
}
