/*
 * Stand-in for Blockly's com.google.blockly.android.ui.BlockView: a view showing one block.
 */
package com.google.blockly.android.ui;

import com.google.blockly.model.Block;

public interface BlockView {
    Block getBlock();
}
