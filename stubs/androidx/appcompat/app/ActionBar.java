/*
 * Stand-in for androidx.appcompat.app.ActionBar from the AndroidX AppCompat library, which no
 * registry this build reaches serves. It wraps the activity's platform android.app.ActionBar and
 * does all its work through it. Only the members the app calls are here.
 */
package androidx.appcompat.app;

import android.view.View;

public class ActionBar {

    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    /** The platform action bar this one works through. */
    android.app.ActionBar getPlatformActionBar() {
        return mBar;
    }

    public void setDisplayOptions(int options, int mask) {
        mBar.setDisplayOptions(options, mask);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        mBar.setCustomView(view, layoutParams);
    }

    public void hide() {
        mBar.hide();
    }

    /** Layout parameters of a custom view; the platform action bar's own kind. */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
