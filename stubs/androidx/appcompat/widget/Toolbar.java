/*
 * Stand-in for androidx.appcompat.widget.Toolbar from the AndroidX AppCompat library, which no
 * registry this build reaches serves. It is the platform's android.widget.Toolbar under the
 * AppCompat name, so layouts and casts that name the AppCompat class work with the platform
 * action bar (Activity.setActionBar).
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
