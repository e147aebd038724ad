// Stand-in for the Alibaba feedback SDK entry point: no feedback service here.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.widget.Toast;

public final class FeedbackAPI {

    private static Application application;

    private FeedbackAPI() {
    }

    public static void init(Application app, String appKey, String appSecret) {
        application = app;
    }

    /**
     * Shows a toast where the real SDK opens its feedback page, and does nothing before init.
     */
    public static void openFeedbackActivity() {
        if (application != null) {
            Toast.makeText(application, "反馈服务不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
