/*
 * Stand-in for Umeng's com.umeng.analytics.MobclickAgent: analytics is not rebuilt, so the
 * scenario setting does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void setScenarioType(Context context, EScenarioType type) {
    }

    public enum EScenarioType {
        E_UM_NORMAL
    }
}
