/*
 * Names three screens. Each constant holds a Class that stays null until setCls assigns it, and
 * that value is shared process-wide.
 */
package com.elmemex.base;

public enum ActivityList {
    HomeActivity, SplashActivity, BootPageActivity;

    private Class<?> cls;

    public Class<?> getCls() {
        return cls;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }
}
