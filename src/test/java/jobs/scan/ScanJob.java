package jobs.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import host.AppHost;
import host.ManagedDialogs;
import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import scanner.ScannerStandIn;

/**
 * The scanner jobs' steps through the host, from the start command, against the stand-in scanner on
 * this machine. Jobs that leave scan state behind have a test class (and so a JVM) of their own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public abstract class ScanJob {

    protected ScannerStandIn scanner;
    protected final AppHost h = new AppHost();

    @After
    public void tearDown() throws Exception {
        // a scan left waiting on the error screen holds the service's end: leave it as a user would
        if (h.top() != null && h.screenText().contains("activity: ScanErrActivity")) {
            h.exec("click scan_stop");
            jobs.Wait.until(h, () -> !h.screenText().contains("activity: ScanErrActivity"));
        }
        // and never let a scan thread still waiting for that answer hold the test's end
        com.belnonex.pfu.net.SSDevCtl.m_bWaitToEndJob = false;
        jobs.Wait.stop(h);
        if (scanner != null) scanner.stop();
    }

    // ------------------------------------------------------------------ helpers

    protected SharedPreferences.Editor scanSettings() {
        return h.app().getSharedPreferences("scanner_setting", 0).edit();
    }

    /** Starts the stand-in (waiting while another run holds its fixed port) and the app from its start. */
    protected void start(ScannerStandIn.Config c, boolean autoConnect) throws Exception {
        if (System.getProperty("scan.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                scanner = ScannerStandIn.start(c);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        // a new process: the app's settings singletons hold the previous test's context
        for (Class<?> k : new Class<?>[] {com.belnonex.pfu.preference.PreferenceManager.class,
                com.belnonex.pfu.preference.ScanSnapSettingManager.class}) {
            for (String f : new String[] {"mInstance", "mCtx"}) {
                java.lang.reflect.Field fl = k.getDeclaredField(f);
                fl.setAccessible(true);
                fl.set(null, null);
            }
        }
        // as a second start finds them: terms accepted, setup done, notes seen, storage allowed,
        // and a receive port of its own (the environment setting) so runs side by side don't meet
        SharedPreferences p = h.app().getSharedPreferences("environment_setting", 0);
        p.edit().putBoolean("use_promise_accept", true).putInt("app_start_first_time", 0)
                .putInt("new_version_info_2_8_21", 1).putBoolean("auto_connect", autoConnect)
                .putInt("receive_port", freePortPair()).commit();
        org.robolectric.Shadows.shadowOf(h.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        h.exec("start");
        waitFor("activity: MainActivity");
    }

    protected void startConnected(ScannerStandIn.Config c) throws Exception {
        start(c, true);
        // a scanner this process already knows connects without asking again
        waitFor(x -> x.contains("Confirm on the scanner") || x.contains("status: Connected to scanner"), "connect");
        if (h.screenText().contains("Confirm on the scanner")) h.exec("dialog positive");
        waitFor("txt_connection_status: Connected to scanner");
    }

    /** Presses Scan as a user does, once the app can scan: connected, the scanner idle. */
    protected void pressScan() throws Exception {
        pressScan(() -> {
            try {
                h.exec("click scan_button");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    protected void pressScan(Runnable press) {
        jobs.Wait.connected(h, true);
        press.run();
        waitFor(x -> !x.startsWith("activity: MainActivity") || !x.contains("  0 files"), "scan");
    }

    protected static int freePortPair() throws Exception {
        for (int port = 41000 + (int) (Math.random() * 8000); ; port += 2) {
            try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1);
                 DatagramSocket c = new DatagramSocket(port); DatagramSocket d = new DatagramSocket(port + 1)) {
                return port;
            } catch (java.io.IOException e) {
                // taken: next pair
            }
        }
    }

    protected void waitFor(String text) {
        waitFor(s -> s.contains(text), text);
    }

    protected String waitFor(Pattern p) {
        waitFor(s -> p.matcher(s).find(), p.pattern());
        Matcher m = p.matcher(h.screenText());
        m.find();
        return m.groupCount() > 0 ? m.group(1) : m.group();
    }

    /** Runs the app until the screen is as ok wants it, up to jobs.Wait's bound. */
    protected void waitFor(Predicate<String> ok, String what) {
        boolean shown = jobs.Wait.until(h, () -> {
            h.settle();
            try {
                return ok.test(h.screenText());
            } catch (RuntimeException e) {
                return false; // not on screen yet
            }
        });
        if (!shown) throw new AssertionError("no " + what + " on screen:\n" + h.screenText());
    }

    /** The row of the list on screen whose text holds the given text. */
    protected int row(String text) {
        h.settle();
        Matcher m = Pattern.compile("(?m)^    (\\d+):.*" + Pattern.quote(text)).matcher(h.screenText());
        if (!m.find()) throw new AssertionError("no row " + text + " in\n" + h.screenText());
        return Integer.parseInt(m.group(1));
    }

    /** A file the scan saved in the data folder, found by name. */
    protected File savedFile(String name) throws Exception {
        File data = new File(com.belnonex.pfu.preference.PreferenceManager.getInstance(h.app()).getInfo().getDataPath());
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(data.toPath())) {
            return s.filter(x -> x.getFileName().toString().equals(name)).findFirst()
                    .orElseThrow(() -> new AssertionError("no file " + name)).toFile();
        }
    }
}
