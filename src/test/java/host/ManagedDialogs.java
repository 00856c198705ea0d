package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activity's managed dialogs (showDialog / dismissDialog / removeDialog) as Android runs them: Robolectric's
 * ShadowActivity calls onPrepareDialog(int, Dialog) only when it first creates a dialog, while Android calls
 * onPrepareDialog(int, Dialog, Bundle) each time the dialog is shown. This shadow hands the three calls to
 * Activity's own code. Used by the host and by the tests that drive it (@Config(shadows = ManagedDialogs.class)).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Managed.class, real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Managed.class, real).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Managed.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
