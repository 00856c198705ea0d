/*
 * Runs the app under Robolectric as a scripted session. run feeds each script line to exec, which
 * turns a command word into a tap, key, menu pick, list pick or picker answer, then calls settle.
 * settle idles the main looper and brings the host's back stack of Entry records in line with what
 * the app asked for: started activities and services, finished activities and permission requests.
 * Most of the state is shared across these steps: stack, the pending picker caller and intent that
 * followStartedActivities sets and pick consumes, and the system properties that start sets and
 * stopAll clears. start must come before any command that reads top(), and stopAll ends the
 * session.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host that starts the app under Robolectric and does Android's part for it: it launches the
 * manifest's launcher activity, follows each activity the app starts and finishes, delivers results,
 * creates the app's services and answers bindService with them, and runs the main looper while the
 * app's own threads work. It takes typed commands (one a line) from the file named by -Dhost.script.
 * It holds no app logic and asserts nothing; tests drive the app through the same class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ManagedDialogs.class)
public class AppHost {

    /** One running activity and what started it. */
    static final class Entry {
        /**
         * Robolectric's lifecycle driver for this activity; activity() reads the instance it
         * built.
         */
        ActivityController<? extends Activity> controller;
        /**
         * The entry that gets this activity's result; it is null for the launcher and after a
         * clear-task or clear-top relaunch.
         */
        Entry caller;
        Intent intent;
        /**
         * -1 means the activity was not started for a result; followFinished sends a result back
         * only when this is 0 or more.
         */
        int requestCode = -1;
        /**
         * Set when a non-translucent activity was launched over this one, so followFinished calls
         * restart before resume.
         */
        boolean stopped;
        Activity activity() { return controller.get(); }
    }

    /**
     * The back stack, bottom first; top() and every follower read the last element as the screen
     * in front.
     */
    public final List<Entry> stack = new ArrayList<>();
    /**
     * One controller per service class, created by service() and destroyed in stopAll.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Set together with lastOutsideIntent when a for-result intent resolves outside the app; pick
     * consumes both and clears this one.
     */
    private Entry lastForResultOutside;
    private Intent lastOutsideIntent;
    /**
     * The exact VIEW intent that start built; followFinished compares by identity to report a
     * result to the calling app.
     */
    private Intent fromOtherApp;
    /**
     * Every intent that resolved to no activity of this app, in the order it was handled.
     */
    public final List<Intent> outsideIntents = new ArrayList<>();
    public PrintStream out = System.out;
    /**
     * Kept after the toast is gone, so screenText keeps showing the latest toast text seen by
     * settle.
     */
    private String lastToast;

    public Application app() { return RuntimeEnvironment.getApplication(); }

    /** The README's start command: runs the script named by -Dhost.script. */
    @Test
    public void run() throws Exception {
        // An absent property reads as empty, and then the test does nothing.
        String script = System.getProperty("host.script", "");
        if (script.isEmpty()) {
            out.println("AppHost: no -Dhost.script given; nothing to run");
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(script))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without output.
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.println("> " + line);
                try {
                    // A failing command is printed with its stack trace, and the script goes on
                    // with the next line instead of ending the run.
                    exec(line);
                } catch (Throwable t) {
                    out.println("! " + t);
                    t.printStackTrace(out);
                }
            }
        }
        // After the last line everything is torn down, including the local servers and their
        // system properties.
        stopAll();
    }

    // ---------------------------------------------------------------- commands

    public void exec(String line) throws Exception {
        // At most three words, so the third keeps its spaces: "type name hello world" gives w[2] =
        // "hello world".
        String[] w = line.split("\\s+", 3);
        String cmd = w[0];
        switch (cmd) {
            // substring(6) drops "start " from the raw line, so a URI with odd spacing is kept
            // whole; "start" alone launches with no data.
            case "start": start(w.length > 1 ? Uri.parse(line.substring(6).trim()) : null); break;
            case "click": tap(view(w[1])); break;
            case "longclick": view(w[1]).performLongClick(); break;
            case "type": {
                TextView tv = (TextView) view(w[1]);
                // type with no text clears the field.
                tv.setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "check": {
                CompoundButton b = (CompoundButton) view(w[1]);
                // check toggles the button instead of setting a given state.
                b.setChecked(!b.isChecked());
                break;
            }
            case "item": item(w[1], Integer.parseInt(w[2]), false); break;
            case "longitem": item(w[1], Integer.parseInt(w[2]), true); break;
            case "menu": menu(w[1]); break;
            case "dialog": dialogButton(w[1]); break;
            case "choose": choose(Integer.parseInt(w[1])); break;
            // Any direction word other than "left" swipes right.
            case "swipe": swipe(view(w[1]), w[2].equals("left")); break;
            case "doubletap": doubleTap(view(w[1])); break;
            case "seek": seek((android.widget.SeekBar) view(w[1]), Integer.parseInt(w[2])); break;
            case "back": back(); break;
            // substring(5) drops "pick ", so several space-separated paths reach pick as one
            // string.
            case "pick": pick(line.substring(5).trim()); break;
            // wait, screen and shot return before the final settle: wait settles on its own and
            // the other two only read the screen.
            case "wait": waitMs(Long.parseLong(w[1])); return;
            case "screen": screen(); return;
            case "shot": shot(w[1]); return;
            default: throw new IllegalArgumentException("unknown command " + cmd);
        }
        // Every acting command ends in settle, so the next command sees the screen the action led
        // to.
        settle();
    }

    public void start(Uri data) {
        PackageManager pm = app().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app().getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        // With data, the launcher component receives an ACTION_VIEW intent; fromOtherApp keeps
        // this very object for followFinished to recognise.
        if (data != null) launch = fromOtherApp = new Intent(Intent.ACTION_VIEW, data).setComponent(launch.getComponent());
        // The servers and their properties come up before the first activity is created.
        startGoogleDriveStandIn();
        startOneDriveStandIn();
        startDropboxSugarSyncStandIns();
        // the device's shared storage is mounted (before the app's classes look at it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        out.println("  [host] shared storage at " + android.os.Environment.getExternalStorageDirectory());
        // and has free room (4 GiB in 4 KiB blocks)
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 21, 1 << 20, 1 << 20);
        wifiOnThisMachine();
        // The launcher has no caller and no request code, so nothing receives its result.
        launch(launch, null, -1);
        // as on Android, the app's service is created when first bound, i.e. after the launcher
        // activity has run (its onCreate reads what the launcher set up)
        registerServices();
        settle();
    }

    /**
     * Stays null when a test supplied the root property; stopAll stops and clears only what this
     * host started.
     */
    private drivestandin.DriveServer driveServer;

    /** Google's token and Drive servers for a person's run: the local stand-in, unless a test set one. */
    private void startGoogleDriveStandIn() {
        // A property that is already set means a test supplied the server, so none is started here
        // and stopAll leaves the property alone.
        if (System.getProperty(drivestandin.DriveServer.ROOT_PROPERTY) != null) return;
        driveServer = new drivestandin.DriveServer();
        // A failed server start becomes unchecked and ends the start command, which run prints.
        try { driveServer.start(0); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        System.setProperty(drivestandin.DriveServer.ROOT_PROPERTY, driveServer.rootUrl());
        out.println("  [host] Google Drive stand-in at " + driveServer.rootUrl());
    }

    private onedrivestandin.OneDriveStandInServer oneDriveServer;
    private javax.net.ssl.SSLSocketFactory trustBeforeOneDrive;

    /** The Graph (OneDrive) server for a person's run: the local stand-in, unless a test set one. */
    private void startOneDriveStandIn() {
        if (System.getProperty("cloud.onedrive.root") != null) return;
        oneDriveServer = new onedrivestandin.OneDriveStandInServer();
        try { oneDriveServer.start(); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        // The returned factory is put back as the default HTTPS socket factory in stopAll.
        trustBeforeOneDrive = oneDriveServer.installTrust();
        System.setProperty("cloud.onedrive.root", oneDriveServer.getServiceRoot());
        out.println("  [host] OneDrive stand-in at " + oneDriveServer.getServiceRoot());
    }

    private dropboxstandin.DropboxStandIn dropboxServer;
    private sugarsyncstandin.SugarSyncStandIn sugarSyncServer;

    /** Dropbox's and SugarSync's servers for a person's run: the local stand-ins, unless a test set them. */
    private void startDropboxSugarSyncStandIns() {
        try {
            // Each property is checked on its own, so a test may supply one server and leave the
            // other to the host.
            if (System.getProperty("cloud.dropbox.host") == null) {
                dropboxServer = new dropboxstandin.DropboxStandIn();
                dropboxServer.start(0);
                System.setProperty("cloud.dropbox.host", dropboxServer.baseUrl());
                out.println("  [host] Dropbox stand-in at " + dropboxServer.baseUrl());
            }
            if (System.getProperty("cloud.sugarsync.base") == null) {
                sugarSyncServer = new sugarsyncstandin.SugarSyncStandIn();
                sugarSyncServer.start(0);
                System.setProperty("cloud.sugarsync.base", sugarSyncServer.baseUrl());
                out.println("  [host] SugarSync stand-in at " + sugarSyncServer.baseUrl());
            }
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * The device is on a Wi-Fi network whose only address is this machine (127.0.0.1), so the
     * app's discovery (to the subnet's .255) and connections stay here; it has an ANDROID_ID.
     */
    public void wifiOnThisMachine() {
        android.net.wifi.WifiManager wm =
                (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
        // The shadow WifiManager must report an enabled, connected network whose address is
        // loopback.
        wm.setWifiEnabled(true);
        android.net.wifi.WifiInfo wi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wi).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        // The SSID is in quotes, as Android reports a UTF-8 network name.
        shadowOf(wi).setSSID("\"standin-wifi\"");
        shadowOf(wi).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(wi);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED);
        // as Android names a Wi-Fi network's type
        org.robolectric.util.ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
        // Networks the shadow held before are dropped, so this Wi-Fi network is the only one
        // listed.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(1), ni);
        // Both the active network info and the per-type lookup give the same NetworkInfo,
        // whichever way the app asks.
        shadowOf(cm).setActiveNetworkInfo(ni);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, ni);
        // An ANDROID_ID set earlier is kept; only a missing one is filled in.
        if (android.provider.Settings.Secure.getString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(app().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, "5a17e0c0ffee0001");
        }
    }

    public Activity top() {
        // Null before start and after the last activity has gone.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** A finger's tap on the view: touch down and up, which Android turns into a click. */
    public void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // The centre of the view; a view with no size gets its touch at 0,0.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms after the down, well inside the long-press timeout, so the view sees
        // a tap.
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // Events obtained from the pool go back once dispatched.
        down.recycle();
        up.recycle();
    }

    /** A quick horizontal swipe across the view, to the left (finger moves right to left) or right. */
    public void swipe(View v, boolean left) {
        long t = android.os.SystemClock.uptimeMillis();
        // At least 400 px, so a view not yet laid out still gets a long enough stroke: width 0 and
        // left gives x from 360 to 40.
        float w = Math.max(v.getWidth(), 400), y = Math.max(v.getHeight(), 400) / 2f;
        float from = left ? w * 0.9f : w * 0.1f, to = left ? w * 0.1f : w * 0.9f;
        // Six events 16 ms apart (DOWN, four MOVE, UP) with x moved in even fifths: for left, k =
        // 2 is at 360 + (40 - 360) * 2 / 5 = 232.
        for (int k = 0; k <= 5; k++) {
            int action = k == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : k == 5 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + k * 16, action,
                    from + (to - from) * k / 5, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Two quick taps on the middle of the view. */
    public void doubleTap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // Math.max keeps the point at 1,1 or more when the view has no size.
        float x = Math.max(v.getWidth(), 2) / 2f, y = Math.max(v.getHeight(), 2) / 2f;
        // Down at 0, up at 50, down at 150, up at 200 ms: the 100 ms gap falls inside the default
        // 300 ms double-tap timeout.
        long[] at = {0, 50, 150, 200};
        for (int k = 0; k < 4; k++) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + at[k],
                    k % 2 == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Drags the seek bar's thumb to the given progress, as a user's finger does. */
    public void seek(android.widget.SeekBar sb, int progress) {
        // The listener must be set; it is called in start, change, stop order as a drag does, with
        // fromUser true so handlers that skip programmatic changes act.
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        sb.setProgress(progress);
        l.onProgressChanged(sb, progress, true);
        l.onStopTrackingTouch(sb);
    }

    public Dialog dialog() {
        // The newest dialog wins while it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d;
        // the top one closed: the one shown before it, still open, is on the screen
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Shown dialogs are searched from newest to oldest for one still on screen.
        for (int k = shown.size() - 1; k >= 0; k--) if (shown.get(k).isShowing()) return shown.get(k);
        return null;
    }

    public View view(String idName) {
        int id = id(idName);
        // The dialog's window is searched first, so an id present in both resolves to the dialog's
        // view.
        Dialog d = dialog();
        View v = null;
        if (d != null && d.getWindow() != null) v = d.getWindow().getDecorView().findViewById(id);
        if (v == null && top() != null) v = top().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return v;
    }

    int id(String name) {
        // The eight-character "android:" prefix is stripped: "android:list" looks up "list" among
        // the framework ids.
        if (name.startsWith("android:")) {
            return app().getResources().getIdentifier(name.substring(8), "id", "android");
        }
        int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
        // getIdentifier answers 0 for a name the app's resources lack.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    void item(String listId, int pos, boolean longClick) {
        AdapterView<?> av = (AdapterView<?>) view(listId);
        // Measuring and laying out at 1080x1920 makes the adapter view build its visible rows;
        // getChildAt counts from the first visible position, so pos 12 with first visible 10 reads
        // child 2.
        av.measure(0, 0);
        av.layout(0, 0, 1080, 1920);
        View child = av.getChildAt(pos - av.getFirstVisiblePosition());
        // A row outside the visible range is built from the adapter and not attached to the list.
        if (child == null) child = av.getAdapter().getView(pos, null, av);
        long itemId = av.getAdapter().getItemId(pos);
        if (!longClick) {
            // performItemClick calls the list's item-click listener with the row, position and the
            // adapter's id.
            av.performItemClick(child, pos, itemId);
        } else if (av.getOnItemLongClickListener() != null) {
            // A long-click listener gets the item; with none, the row's context menu is asked for
            // as a long press would.
            av.getOnItemLongClickListener().onItemLongClick(av, child, pos, itemId);
        } else {
            av.showContextMenuForChild(child);
        }
    }

    /** Opens the options menu as Android does (onCreateOptionsMenu, onPrepareOptionsMenu) and picks the item. */
    void menu(String idName) {
        Activity a = top();
        // A fresh menu on each call, so items reflect the activity's state at the moment of the
        // command.
        com.android.internal.view.menu.MenuBuilder m = new com.android.internal.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        android.view.MenuItem mi = m.findItem(id(idName));
        // An invisible item counts as absent.
        if (mi == null || !mi.isVisible()) throw new IllegalStateException("menu item " + idName + " not in the menu");
        if (!mi.isEnabled()) throw new IllegalStateException("menu item " + idName + " is disabled");
        // The activity must consume the selection; false from onMenuItemSelected fails the
        // command.
        if (!a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, mi)) {
            throw new IllegalStateException("menu item " + idName + " not handled");
        }
    }

    void dialogButton(String which) {
        Dialog d = dialog();
        if (!(d instanceof AlertDialog)) throw new IllegalStateException("no alert dialog shown");
        // Any word besides positive and negative presses the neutral button.
        int b = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        ((AlertDialog) d).getButton(b).performClick();
    }

    void choose(int n) {
        Dialog d = dialog();
        if (!(d instanceof AlertDialog)) throw new IllegalStateException("no alert dialog shown");
        ListView lv = ((AlertDialog) d).getListView();
        // Same layout as item, so the dialog's list has rows to click.
        lv.measure(0, 0);
        lv.layout(0, 0, 1080, 1920);
        View child = lv.getChildAt(n - lv.getFirstVisiblePosition());
        if (child == null) child = lv.getAdapter().getView(n, null, lv);
        lv.performItemClick(child, n, lv.getAdapter().getItemId(n));
    }

    void back() {
        Dialog d = dialog();
        if (d != null) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // When the dialog's key handling takes the down press, the up press follows; otherwise
            // onBackPressed is called directly.
            if (!d.onKeyDown(KeyEvent.KEYCODE_BACK, down)) d.onBackPressed();
            else d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // Back with a dialog open goes only to the dialog, never to the activity under it.
            return;
        }
        Activity a = top();
        // Down and up go through dispatchKeyEvent, so the activity's own key handling and
        // onBackPressed run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the last startActivityForResult that went outside the app (a system picker) with a file. */
    public void pick(String path) {
        // Each picker request is answered once; lastForResultOutside is cleared, so a second pick
        // throws.
        if (lastForResultOutside == null) throw new IllegalStateException("no picker is waiting");
        Entry caller = lastForResultOutside;
        Intent req = lastOutsideIntent;
        lastForResultOutside = null;
        // several paths (space-separated) come back as ClipData, as a multiple-choice picker answers
        String[] paths = path.split("\\s+");
        Uri[] uris = new Uri[paths.length];
        for (int k = 0; k < paths.length; k++) {
            // a relative path names a file on the device's shared storage
            File f = new File(paths[k]).isAbsolute() || paths[k].contains("://") ? new File(paths[k])
                    : new File(android.os.Environment.getExternalStorageDirectory(), paths[k]);
            // A string with "://" is taken as a URI; any other becomes a file URI.
            uris[k] = paths[k].contains("://") ? Uri.parse(paths[k]) : Uri.fromFile(f);
            // A folder-picker request gets the tree URI for the folder instead of the file URI.
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(req.getAction())) uris[k] = treeUri(f, uris[k]);
        }
        Intent result = new Intent();
        // One URI goes in the data field; several go only in ClipData, the first as its first item
        // and the rest added in order.
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            android.content.ClipData clip = android.content.ClipData.newRawUri("", uris[0]);
            for (int k = 1; k < uris.length; k++) clip.addItem(new android.content.ClipData.Item(uris[k]));
            result.setClipData(clip);
        }
        // The caller's onActivityResult gets RESULT_OK with the original request intent.
        shadowOf(caller.activity()).receiveResult(req, Activity.RESULT_OK, result);
        // the picker's window is gone: the caller's window has the focus again
        if (!caller.activity().isFinishing()) caller.controller.windowFocusChanged(true);
    }

    /**
     * What Android's folder picker answers for a folder on shared storage: the external storage
     * provider's tree URI (content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FX).
     */
    static Uri treeUri(File dir, Uri other) {
        // A folder outside shared storage keeps the URI it came with.
        String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        String p = dir.getAbsolutePath();
        if (!p.equals(root) && !p.startsWith(root + "/")) return other;
        dir.mkdirs(); // as Android's folder picker lets a person make a new folder
        return android.provider.DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:" + (p.equals(root) ? "" : p.substring(root.length() + 1)));
    }

    public void waitMs(long ms) {
        // Wall-clock time; the do-while runs one round even for 0 ms, then settles once more.
        long end = System.currentTimeMillis() + ms;
        do {
            settle();
            // An interrupt ends the wait early, skipping the final settle.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            // Real sleep lets the app's own threads work while the looper clock advances 20 ms,
            // running posts due in that window.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
        settle();
    }

    // ---------------------------------------------------------------- Android's part

    /** Runs the main looper and follows started/finished activities and services until nothing changes. */
    public void settle() {
        // At most 50 rounds; a round that changes nothing ends settle early, and longer chains go
        // on at the next settle.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Non-short-circuit | runs all four followers every round even after one has reported
            // a change.
            boolean changed = followStartedServices() | followStartedActivities() | followFinished()
                    | answerPermissions();
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null) lastToast = t;
            // The running-task list is refreshed every round so it matches the stack.
            runningTask();
            if (!changed) return;
        }
    }

    /** ActivityManager.getRunningTasks answers with the app's own task, as Android does for its caller. */
    private void runningTask() {
        // With an empty stack the list set last is kept.
        if (stack.isEmpty()) return; // the task stays listed with its last activities
        android.app.ActivityManager.RunningTaskInfo ti = new android.app.ActivityManager.RunningTaskInfo();
        ti.baseActivity = stack.get(0).activity().getComponentName();
        ti.topActivity = top().getComponentName();
        ti.numActivities = stack.size();
        android.app.ActivityManager am = (android.app.ActivityManager)
                app().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(java.util.Collections.singletonList(ti));
    }

    /** The manifest's launchMode of the activity (a singleTop one, cleared to, gets the intent itself). */
    private int launchMode(Activity a) {
        try {
            // A component the package manager does not know counts as standard launch mode.
            return app().getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException ex) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private boolean followStartedActivities() {
        boolean changed = false;
        ShadowApplication sa = shadowOf(app());
        Intent i;
        // Robolectric hands the started intents back newest first; Android starts them in the order asked
        java.util.ArrayDeque<Object[]> asked = new java.util.ArrayDeque<>();
        while ((i = sa.getNextStartedActivity()) != null) {
            // The top when the intent was taken holds the for-result records, since only its
            // shadow is checked here.
            Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            int rc = -1;
            if (top != null) {
                ShadowActivity.IntentForResult fr = shadowOf(top.activity()).peekNextStartedActivityForResult();
                // The for-result record is consumed only for this very Intent object, so a plain
                // start leaves a pending record alone.
                if (fr != null && fr.intent == i) {
                    shadowOf(top.activity()).getNextStartedActivityForResult();
                    rc = fr.requestCode;
                }
            }
            asked.push(new Object[] {i, top, rc});
        }
        for (Object[] a : asked) {
            i = (Intent) a[0];
            changed = true;
            // A plain start's caller is whatever is on top after the earlier launches of this
            // pass; a for-result one keeps the activity that asked.
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            int requestCode = (Integer) a[2];
            if (requestCode >= 0) caller = (Entry) a[1];
            Class<? extends Activity> cls = resolve(i);
            if (cls == null) {
                outsideIntents.add(i);
                out.println("  [host] intent to another app: " + describe(i));
                // a permission request is answered by answerPermissions, not by a picker
                if (requestCode >= 0 && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                    lastForResultOutside = caller;
                    lastOutsideIntent = i;
                }
                continue;
            }
            // as Android does, the activities cleared from the top are destroyed after the new one is shown
            List<Entry> cleared = new ArrayList<>();
            // Searched from the top for the same class; entries above it are collected in cleared.
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int k = stack.size() - 1; k >= 0; k--) {
                    if (stack.get(k).activity().getClass() == cls) {
                        while (stack.size() > k + 1) cleared.add(stack.remove(stack.size() - 1));
                        Entry e = stack.get(k);
                        // A single-top flag or a non-standard launch mode reuses the existing
                        // instance: it gets onNewIntent, is restarted and resumed, and cls = null
                        // skips the new launch.
                        if ((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                                || launchMode(e.activity()) != ActivityInfo.LAUNCH_MULTIPLE) {
                            e.controller.newIntent(i);
                            e.controller.restart().resume();
                            cls = null;
                        } else {
                            // A standard instance is itself cleared and relaunched with no caller,
                            // so its result goes nowhere.
                            cleared.add(stack.remove(k));
                            caller = null;
                        }
                        break;
                    }
                }
                // cls is null only after reuse; with no matching class found, cleared is empty and
                // the activity is launched on top as usual.
                if (cls == null) {
                    for (Entry c : cleared) destroy(c);
                    continue;
                }
            }
            // Clear-task destroys every entry top down before launching, and the new activity gets
            // no caller.
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
                caller = null;
            }
            launch(i, caller, requestCode);
            // Cleared entries are destroyed only after the new one is shown.
            for (Entry c : cleared) destroy(c);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent i) {
        ComponentName cn = i.getComponent();
        if (cn == null) {
            List<ResolveInfo> r = app().getPackageManager().queryIntentActivities(i, 0);
            for (ResolveInfo ri : r) {
                // For an implicit intent the last matching activity of this package is used; other
                // packages' activities are ignored.
                if (ri.activityInfo != null && app().getPackageName().equals(ri.activityInfo.packageName)) {
                    cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                }
            }
        }
        // null sends the intent to the outside-app path in followStartedActivities.
        if (cn == null || !app().getPackageName().equals(cn.getPackageName())) return null;
        try {
            return (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void launch(Intent i, Entry caller, int requestCode) {
        Class<? extends Activity> cls = resolve(i);
        // The caller is paused before the new activity is created, unless it is finishing.
        if (caller != null && !caller.activity().isFinishing()) caller.controller.pause();
        Entry e = new Entry();
        e.caller = caller;
        e.intent = i;
        e.requestCode = requestCode;
        // Built with the intent, so the activity's getIntent returns it.
        e.controller = Robolectric.buildActivity(cls, i);
        stack.add(e);
        out.println("  [host] start " + cls.getSimpleName());
        // Runs the full lifecycle up to visible before the caller is stopped.
        e.controller.create().start().postCreate(null).resume().visible();
        // an activity under a translucent one (dialog-like) is only paused, as on Android
        if (caller != null && !caller.activity().isFinishing() && stack.contains(caller) && !translucent(e.activity())) {
            caller.controller.stop();
            caller.stopped = true;
        }
    }

    private static boolean translucent(Activity a) {
        android.content.res.TypedArray ta = a.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        // Either attribute being true counts as translucent.
        boolean t = ta.getBoolean(0, false) || ta.getBoolean(1, false);
        ta.recycle();
        return t;
    }

    /**
     * An identity set of requests already answered, since getLastRequestedPermission keeps
     * returning the same object; a new request that looks equal is still answered.
     */
    private final java.util.Set<Object> answered =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Answers runtime permission requests as Android does when the user allows them. */
    private boolean answerPermissions() {
        boolean changed = false;
        for (Entry e : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest r = shadowOf(e.activity()).getLastRequestedPermission();
            // add is false for a request already seen, which is then skipped and not counted as a
            // change.
            if (r == null || !answered.add(r)) continue;
            changed = true;
            // Granting in the application's shadow makes later permission checks pass.
            shadowOf(app()).grantPermissions(r.requestedPermissions);
            // A new int array is all 0, which is PERMISSION_GRANTED for every requested
            // permission.
            int[] results = new int[r.requestedPermissions.length];
            out.println("  [host] permissions granted: " + String.join(", ", r.requestedPermissions));
            e.activity().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        }
        return changed;
    }

    private boolean followFinished() {
        boolean changed = false;
        // Walks the stack top down; the guard skips an index past the end should the stack have
        // shrunk by more than one.
        for (int k = stack.size() - 1; k >= 0; k--) {
            if (k >= stack.size()) continue;
            Entry e = stack.get(k);
            if (!e.activity().isFinishing()) continue;
            changed = true;
            // Whether the entry was on top is taken before removal, as only then does the one
            // beneath come forward.
            boolean wasTop = k == stack.size() - 1;
            stack.remove(k);
            out.println("  [host] finish " + e.activity().getClass().getSimpleName());
            ShadowActivity s = shadowOf(e.activity());
            // Sent only when the activity was started for a result and its caller is still on the
            // stack; with no setResult the shadow reports RESULT_CANCELED.
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                shadowOf(e.caller.activity()).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
            }
            // Printed only when the activity launched through start's VIEW intent set a result
            // code or intent.
            if (e.intent == fromOtherApp && (s.getResultCode() != Activity.RESULT_CANCELED || s.getResultIntent() != null)) {
                out.println("  [host] result to the calling app: " + (s.getResultCode() == Activity.RESULT_OK ? "RESULT_OK"
                        : "result " + s.getResultCode()) + (s.getResultIntent() == null ? "" : " " + describe(s.getResultIntent())));
            }
            // Destroyed after the result is delivered, matching Android's order.
            destroy(e);
            if (wasTop && !stack.isEmpty()) {
                Entry t = stack.get(stack.size() - 1);
                // A new top that is finishing itself is left for the next iteration; a stopped one
                // is restarted before resume.
                if (!t.activity().isFinishing()) {
                    if (t.stopped) t.controller.restart();
                    t.stopped = false;
                    t.controller.resume();
                }
            }
        }
        return changed;
    }

    private void destroy(Entry e) {
        try {
            // A lifecycle call that throws is printed, so one activity's failure doesn't stop
            // settle.
            e.controller.pause().stop().destroy();
        } catch (RuntimeException ex) {
            out.println("  [host] " + ex);
        }
    }

    private boolean followStartedServices() {
        boolean changed = false;
        ShadowApplication sa = shadowOf(app());
        Intent i;
        while ((i = sa.getNextStartedService()) != null) {
            ServiceController<? extends Service> sc = service(i.getComponent());
            // An intent for another package's or an unknown service is skipped and not counted as
            // a change.
            if (sc == null) continue;
            changed = true;
            // Each start goes to the single shared instance with flags and start id of 0.
            sc.withIntent(i).startCommand(0, 0);
        }
        return changed;
    }

    /** Creates the app's service named by the manifest entry, once, and answers bindService with it. */
    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> service(ComponentName cn) {
        if (cn == null || !app().getPackageName().equals(cn.getPackageName())) return null;
        for (ServiceController<? extends Service> sc : services) {
            // Services are matched by the class name of the running instance, so each class is
            // created at most once.
            if (sc.get().getClass().getName().equals(cn.getClassName())) return sc;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            // create runs only here, once per class; later lookups return the same controller and
            // instance.
            ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
            services.add(sc);
            return sc;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Makes bindService to the app's declared services reach their binder. */
    public void registerServices() {
        try {
            android.content.pm.PackageInfo pi = app().getPackageManager().getPackageInfo(
                    app().getPackageName(), PackageManager.GET_SERVICES);
            // A manifest with no services leaves nothing to register.
            if (pi.services == null) return;
            for (android.content.pm.ServiceInfo si : pi.services) {
                ComponentName cn = new ComponentName(app().getPackageName(), si.name);
                ServiceController<? extends Service> sc = service(cn);
                if (sc == null) continue;
                // onBind is called directly with an intent naming the component, and the shadow
                // answers a later bindService to cn with this binder.
                IBinder b = sc.get().onBind(new Intent().setComponent(cn));
                shadowOf(app()).setComponentNameAndServiceForBindService(cn, b);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stopAll() {
        while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        for (ServiceController<? extends Service> sc : services) {
            // Each service is destroyed on its own; a failure is printed and the rest still go.
            try { sc.destroy(); } catch (RuntimeException e) { out.println("  [host] " + e); }
        }
        services.clear();
        // Only servers this host started are stopped, and their properties cleared, so a later
        // start brings up fresh ones.
        if (driveServer != null) {
            driveServer.stop();
            driveServer = null;
            System.clearProperty(drivestandin.DriveServer.ROOT_PROPERTY);
        }
        if (oneDriveServer != null) {
            oneDriveServer.stop();
            oneDriveServer = null;
            // Puts back the default HTTPS socket factory saved when the OneDrive server was
            // started.
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trustBeforeOneDrive);
            System.clearProperty("cloud.onedrive.root");
        }
        if (dropboxServer != null) {
            dropboxServer.stop();
            dropboxServer = null;
            System.clearProperty("cloud.dropbox.host");
        }
        if (sugarSyncServer != null) {
            sugarSyncServer.stop();
            sugarSyncServer = null;
            System.clearProperty("cloud.sugarsync.base");
        }
    }

    // ---------------------------------------------------------------- output

    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        // The first line names the top activity, or "(none)" before start and after the last
        // finish.
        sb.append("activity: ").append(a == null ? "(none)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            CharSequence title = a.getTitle();
            if (title != null) sb.append("title: ").append(title).append('\n');
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog:");
            // The title comes from the shadow, as a dialog offers no getter for it.
            CharSequence t = shadowOf(d).getTitle();
            if (t != null && t.length() > 0) sb.append(" [").append(t).append(']');
            sb.append('\n');
            if (d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ListView lv = ((AlertDialog) d).getListView();
                // An alert dialog's list items are printed as the adapter's getItem values.
                for (int n = 0; lv.getAdapter() != null && n < lv.getAdapter().getCount(); n++) {
                    sb.append("  item ").append(n).append(": ").append(lv.getAdapter().getItem(n)).append('\n');
                }
            }
        }
        // The last toast seen by settle stays listed even after it has gone.
        if (lastToast != null) sb.append("toast: ").append(lastToast).append('\n');
        return sb.toString();
    }

    private void screen() {
        out.print(screenText());
    }

    private void texts(View v, StringBuilder sb) {
        // INVISIBLE and GONE views and their subtrees are left out.
        if (v.getVisibility() != View.VISIBLE) return;
        // An adapter view's rows come from the adapter, all of them including off-screen ones, and
        // its children are not visited after.
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            // getId() > 0 leaves out views with no id (NO_ID is -1), which print as "list".
            String name = v.getId() > 0 ? name(v.getId()) : "list";
            sb.append("  ").append(name).append(": ").append(av.getAdapter() == null ? 0 : av.getAdapter().getCount())
                    .append(" rows\n");
            for (int n = 0; av.getAdapter() != null && n < av.getAdapter().getCount(); n++) {
                // A null convertView makes the adapter build a new row for each position.
                View row = av.getAdapter().getView(n, null, (ViewGroup) v);
                StringBuilder rs = new StringBuilder();
                rowTexts(row, rs);
                sb.append("    ").append(n).append(":").append(rs).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append("  ");
                if (v.getId() > 0) sb.append(name(v.getId())).append(": ");
                // A checked button shows "[x] " before its label, an unchecked one "[ ] ".
                if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
                // Field text is shown in brackets so it stands apart from labels.
                sb.append(v instanceof EditText ? "[" + t + "]" : t).append('\n');
            }
        } else if (v instanceof CompoundButton) {
            sb.append("  ").append(name(v.getId())).append(((CompoundButton) v).isChecked() ? ": on\n" : ": off\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int n = 0; n < g.getChildCount(); n++) texts(g.getChildAt(n), sb);
        }
    }

    private void rowTexts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Row texts are joined in view order: a row with "a.pdf" and "2 MB" prints as "0: |
            // a.pdf | 2 MB".
            if (t != null && t.length() > 0) sb.append(" | ").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int n = 0; n < g.getChildCount(); n++) rowTexts(g.getChildAt(n), sb);
        }
    }

    private String name(int id) {
        try {
            // An id with no resource entry throws, and the number is printed instead.
            return app().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    public void shot(String file) throws Exception {
        // The dialog's window is drawn when one is open, otherwise the top activity's.
        View v = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        int w = 1080, h = 1920;
        // Exact 1080x1920 measure and layout give the screenshot a fixed size.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream fo = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.println("  [host] screenshot " + file);
    }

    static String describe(Intent i) {
        // Action, data, type, then each extra as key=value; trim drops the leading space left when
        // the action is null.
        StringBuilder sb = new StringBuilder(i.getAction() == null ? "" : i.getAction());
        if (i.getData() != null) sb.append(" data=").append(i.getData());
        if (i.getType() != null) sb.append(" type=").append(i.getType());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
        }
        return sb.toString().trim();
    }
}
