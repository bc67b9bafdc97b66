/*
 * Stand-in for Blockly's com.google.blockly.android.ui.WorkspaceHelper: gives the scrolling view
 * that holds the workspace's blocks.
 */
package com.google.blockly.android.ui;

import android.widget.ScrollView;

public class WorkspaceHelper {
    private final ScrollView mVirtualWorkspaceView;

    public WorkspaceHelper(ScrollView virtualWorkspaceView) {
        mVirtualWorkspaceView = virtualWorkspaceView;
    }

    public ScrollView getVirtualWorkspaceView() {
        return mVirtualWorkspaceView;
    }
}
