package jobs.scanner;

import static org.junit.Assert.assertTrue;

import host.AppHost;
import org.junit.After;
import scanner.ScannerStandIn;

/**
 * What the scanner job tests share: the host, the stand-in scanner and the ways in (a second
 * start that connects to the stand-in, or the first start up to the wizard's model choice).
 * Each job test is a class of its own: the app keeps state in static fields, as a process
 * does, so each job needs a process (JVM) of its own.
 */
public abstract class ScannerJob {

    protected final AppHost host = new AppHost();
    protected ScannerStandIn scanner;

    @After
    public void tearDown() {
        jobs.Wait.stop(host);
        if (scanner != null) scanner.stop();
    }

    protected ScannerStandIn.Config standIn(String model) throws Exception {
        ScannerStandIn.Config c = new ScannerStandIn.Config();
        c.model = model;
        return c;
    }

    /**
     * What a second start finds: terms accepted, wizard done, the scanner last used (prefs), and
     * the storage access granted at the first start.
     */
    protected void secondStart(String model) {
        org.robolectric.Shadows.shadowOf(host.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.app().getSharedPreferences("environment_setting", 0).edit()
                .putBoolean("use_promise_accept", true).putInt("app_start_first_time", 0)
                .putInt("new_version_info_2_8_21", 1)
                .putString("last_ip", "127.0.0.1").putInt("last_hosttype", 48)
                .putString("last_scanner_type", model).putString("last_hostname", model + "-standin")
                .commit();
    }

    /** Starts the app (second start) and answers its "connect?" confirmation. */
    protected void startConnected(ScannerStandIn.Config c) throws Exception {
        scanner = ScannerStandIn.start(c);
        secondStart(c.model);
        run("start");
        waitFor("Confirm on the scanner");
        run("dialog positive");
        assertTrue(jobs.Wait.until(host, scanner::isReserved));
        // the app then asks the scanner what it is and starts its trigger listener
        jobs.Wait.connected(host, false);
    }

    /**
     * Another app starts this one with the scanconnect:// URI, the iX500 it was set up with joins,
     * and the scan ends in the calls back to outside apps (returned).
     */
    protected java.util.List<android.content.Intent> startFromOtherApp(String uri) throws Exception {
        scanner = ScannerStandIn.start(standIn("ix500"));
        // a second start: the app has been set up with this scanner (its type is needed to search)
        secondStart("ix500");
        run("start " + uri);
        waitFor("Confirm on the scanner");
        run("dialog positive");
        jobs.Wait.until(host, () -> !host.outsideIntents.isEmpty());
        return host.outsideIntents;
    }

    protected void run(String... lines) throws Exception {
        for (String l : lines) host.exec(l);
    }

    /** Runs the app until the screen shows the text (up to jobs.Wait's bound); returns the screen. */
    protected String waitFor(String text) throws Exception {
        String s = jobs.Wait.shows(host, text);
        assertTrue("no '" + text + "' on\n" + s, s.contains(text));
        return s;
    }

    /** The first start: terms, then the wizard's model choice, ending on the main list connected. */
    protected void firstStartToModelChoice() throws Exception {
        run("start");
        waitFor("dialog:");
        run("dialog positive", "click up_btn_agree");
        waitFor("activity: SettingWizardActivity");
        waitFor("btn_close:");
        run("click btn_close", "click wizard_button_start");
        waitFor("btn_next:");
        run("click btn_next");
        waitFor("wizard_start_maple_button: iX1300");
    }
}
