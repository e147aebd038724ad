// Stand-in for the Yidian news SDK entry point: no news service here, building it does nothing.
package com.yidian.newssdk;

import android.content.Context;

public final class NewsFeedsSDK {

    private NewsFeedsSDK() {
    }

    public static class Builder {

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setAppKey(String appKey) {
            return this;
        }

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            return this;
        }

        public NewsFeedsSDK build() {
            return new NewsFeedsSDK();
        }
    }
}
