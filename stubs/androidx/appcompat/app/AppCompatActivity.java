/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity from the AndroidX AppCompat library,
 * which no registry this build reaches serves. It is a platform android.app.Activity with the
 * members the app calls:
 * - getSupportActionBar / setSupportActionBar, through the platform action bar. As AppCompat
 *   does, where the theme asks for an action bar the window gets none of its own and a Toolbar
 *   (androidx.appcompat.widget.Toolbar) at the top of the content plays that part, so a custom
 *   view set on the action bar sits in that Toolbar.
 * - onRetainCustomNonConfigurationInstance / getLastCustomNonConfigurationInstance, carried over
 *   a configuration change by the platform's onRetainNonConfigurationInstance /
 *   getLastNonConfigurationInstance.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** Set once the theme has been looked at and, where needed, the Toolbar put in place. */
    private boolean mSubDecorChecked = false;

    /** Where the content goes when this class put a Toolbar above it; null otherwise. */
    private ViewGroup mContentFrame = null;

    private ActionBar mSupportActionBar = null;

    public ActionBar getSupportActionBar() {
        ensureSubDecor();
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            mSupportActionBar = null;
        } else if (mSupportActionBar == null || mSupportActionBar.getPlatformActionBar() != bar) {
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
    }

    /** What to keep over a configuration change; null keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void setContentView(int layoutResID) {
        ensureSubDecor();
        if (mContentFrame == null) {
            super.setContentView(layoutResID);
            return;
        }
        mContentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContentFrame);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        ensureSubDecor();
        if (mContentFrame == null) {
            super.setContentView(view);
            return;
        }
        mContentFrame.removeAllViews();
        mContentFrame.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        if (mContentFrame == null) {
            super.setContentView(view, params);
            return;
        }
        mContentFrame.removeAllViews();
        mContentFrame.addView(view, params);
        onContentChanged();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        if (mContentFrame == null) {
            super.addContentView(view, params);
            return;
        }
        mContentFrame.addView(view, params);
        onContentChanged();
    }

    /**
     * Where the theme asks for an action bar, the window is made title-less and its content
     * becomes a Toolbar above a frame that takes over the id android.R.id.content. The Toolbar is
     * then the activity's action bar. As with AppCompat, whose action bar follows the theme, a
     * window made title-less by the code (Activity.requestWindowFeature) still gets one.
     */
    private void ensureSubDecor() {
        if (mSubDecorChecked) {
            return;
        }
        mSubDecorChecked = true;

        Window window = getWindow();
        // Once the window has built its decor, its own action bar (if any) stays.
        if (window.peekDecorView() != null) {
            return;
        }
        TypedArray a = obtainStyledAttributes(new int[] {
                android.R.attr.windowNoTitle, android.R.attr.windowActionBar });
        boolean noTitle = a.getBoolean(0, false);
        boolean actionBar = a.getBoolean(1, false);
        a.recycle();
        if (noTitle || !actionBar) {
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout subDecor = new LinearLayout(this);
        subDecor.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this, null, android.R.attr.toolbarStyle);
        TypedValue tv = new TypedValue();
        int barHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            barHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            toolbar.setMinimumHeight(barHeight);
        }
        if (getTheme().resolveAttribute(android.R.attr.colorPrimary, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            toolbar.setBackgroundColor(tv.data);
        }
        subDecor.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

        FrameLayout contentFrame = new FrameLayout(this);
        subDecor.addView(contentFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        super.setContentView(subDecor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View windowContent = window.findViewById(android.R.id.content);
        if (windowContent != null) {
            windowContent.setId(View.NO_ID);
        }
        contentFrame.setId(android.R.id.content);
        mContentFrame = contentFrame;

        setActionBar(toolbar);
    }
}
