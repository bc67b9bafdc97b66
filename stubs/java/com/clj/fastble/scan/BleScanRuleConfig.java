/*
 * Stand-in for FastBle's com.clj.fastble.scan.BleScanRuleConfig: how long a scan lasts and whether
 * connections use Android's autoConnect.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private boolean mAutoConnect;
    private long mScanTimeOut = 10000;

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    /**
     * Sets only autoConnect and timeout; FastBle's builder also sets service UUID, name and MAC
     * filters.
     */
    public static class Builder {
        private final BleScanRuleConfig mConfig = new BleScanRuleConfig();

        public Builder setAutoConnect(boolean autoConnect) {
            mConfig.mAutoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            mConfig.mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return mConfig;
        }
    }
}
