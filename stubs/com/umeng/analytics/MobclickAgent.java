// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK; reports nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Every method is empty, unlike Umeng's, which records sessions and uploads them.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
