/*
 * Stand-in for androidx.appcompat.widget.AppCompatButton from the AndroidX AppCompat library,
 * which no registry this build reaches serves. A plain platform Button under the AppCompat name:
 * layouts name it, and the setting wizard recognises its buttons by this class name.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
