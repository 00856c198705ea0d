package jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import com.android.internal.view.menu.MenuBuilder;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.util.WaitProgressManager;
import host.AppHost;
import java.util.function.BooleanSupplier;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the job tests wait for before their next step, as a user waits: the app runs until it is
 * there, up to a bound generous enough for a slow or busy machine (a wait that is met ends at once).
 */
public final class Wait {
    private Wait() {}

    public static final long BOUND = 60000;

    /** Runs the app until the condition holds (or the bound has passed); says whether it held. */
    public static boolean until(AppHost h, BooleanSupplier c) {
        long end = System.currentTimeMillis() + BOUND;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            h.waitMs(100);
        }
        return true;
    }

    /** Runs the app until the screen shows the text; returns the screen. */
    public static String shows(AppHost h, String text) {
        until(h, () -> h.screenText().contains(text));
        return h.screenText();
    }

    /** Presses Back once the screen takes it: no dialog up, and a preview done loading its page. */
    public static void back(AppHost h) throws Exception {
        until(h, () -> h.dialog() == null
                && (!(h.top() instanceof PreviewActivity) || ((PreviewActivity) h.top()).isBackAvailable));
        h.exec("back");
    }

    /** Picks the options menu item once the app offers it (the main screen has none while the scanner connection changes state). */
    public static void menu(AppHost h, String id) throws Exception {
        until(h, () -> {
            Activity a = h.top();
            MenuBuilder m = new MenuBuilder(a);
            a.onCreateOptionsMenu(m);
            a.onPrepareOptionsMenu(m);
            android.view.MenuItem mi = m.findItem(a.getResources().getIdentifier(id, "id", a.getPackageName()));
            return mi != null && mi.isVisible();
        });
        h.exec("menu " + id);
    }

    /**
     * Waits until the app is connected to the scanner and done connecting (it asks the scanner what
     * it is first); for a scan to start, until the scanner is idle, too.
     */
    public static void connected(AppHost h, boolean idle) {
        ConnectionManager cm = (ConnectionManager) h.service(new ComponentName(h.app(), ConnectionManager.class)).get();
        until(h, () -> ConnectionManager.m_bConnected && (idle
                ? cm.getScannerStatus() == ConnectionManager.enmScannerStatus.SCANNER_STATUS_IDLE
                : cm.getScannerStatus() != ConnectionManager.enmScannerStatus.SCANNER_STATUS_CONNECTING));
    }

    /** Waits until the screen takes a tap again: its list or button takes one tap a second (the screen's clickFlag). */
    public static void tapsAgain(AppHost h) {
        until(h, () -> ReflectionHelpers.getField(h.top(), "clickFlag"));
    }

    /**
     * Ends the run as the app ends: once its screens and service are gone, the app stops its scanner
     * connection and then closes its "Please wait..." (WaitProgressManager's flag); a start later in
     * this JVM would otherwise find the flag still set and show a wait dialog no one closes.
     */
    public static void stop(AppHost h) {
        h.stopAll();
        long end = System.currentTimeMillis() + BOUND;
        while (WaitProgressManager.getInstance().getShouldShowFlag() && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
