/*
 * Stand-in for Blockly's com.google.blockly.android.control.BlocklyController: ties the workspace
 * model, the block definitions and the views together; adds toolbox blocks and redraws.
 */
package com.google.blockly.android.control;

import android.widget.LinearLayout;

import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.Workspace;

public class BlocklyController {
    private final Workspace mWorkspace = new Workspace();
    private final BlockFactory mBlockFactory;
    private final BlockViewFactory mBlockViewFactory;
    private final WorkspaceHelper mWorkspaceHelper;
    private final LinearLayout mBlocksLayout;

    public BlocklyController(BlockFactory blockFactory, BlockViewFactory blockViewFactory,
                             WorkspaceHelper workspaceHelper, LinearLayout blocksLayout) {
        mBlockFactory = blockFactory;
        mBlockViewFactory = blockViewFactory;
        mWorkspaceHelper = workspaceHelper;
        mBlocksLayout = blocksLayout;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public BlockViewFactory getBlockViewFactory() {
        return mBlockViewFactory;
    }

    public WorkspaceHelper getWorkspaceHelper() {
        return mWorkspaceHelper;
    }

    public BlockFactory getBlockFactory() {
        return mBlockFactory;
    }

    /** Adds a new block of the type, with its default fields, under the last block. */
    public void addBlockFromToolbox(String type) {
        mWorkspace.addBlockUnderLast(mBlockFactory.obtainBlock(type, null));
        refreshViews();
    }

    public void refreshViews() {
        mBlockViewFactory.buildViews(mBlocksLayout, mWorkspace.getTopBlocks());
    }
}
