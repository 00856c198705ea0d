package jobs.computer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import computer.ComputerStandIn;
import host.AppHost;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import jobs.Wait;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job: receiving files that a computer pushes. The app finds the stand-in computer, asks for its
 * password (a tap focuses its field; a wrong one is refused, the right one connects), and the two
 * files the computer pushes land in the save folder and in the main list with their sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerJobTest {

    @Rule
    public TemporaryFolder pc = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private ComputerStandIn computer;

    @After
    public void tearDown() {
        Wait.stop(host);
        if (computer != null) computer.stop();
    }

    @Test
    public void appFindsTheComputerTakesItsPasswordAndListsThePushedFiles() throws Exception {
        File jpg = write("photo-from-pc.jpg", jobs.files.Files.jpegBytes(300, 400, 0xff3366cc));
        File pdf = jobs.files.Files.pdf(pc.getRoot(), "report-from-pc.pdf", 2);

        ComputerStandIn.Config c = new ComputerStandIn.Config();
        c.password = "abc";
        c.udpPort = freePort();
        c.files.add(pdf);
        c.files.add(jpg);
        computer = ComputerStandIn.start(c);
        secondStart(c.udpPort);

        host.exec("start");
        waitFor("activity: PasswordView");
        android.view.View field = host.view("EditText01");
        assertFalse("focused before a tap", field.isFocused());
        host.exec("click EditText01"); // a tap (down, up): the keyboard types only into a focused field
        assertTrue("a tap leaves the password field without focus", field.isFocused());
        host.exec("type EditText01 wrong");
        host.exec("dialog positive");
        waitFor("EditText01: [wrong]");
        assertEquals(1, computer.refused());
        host.exec("type EditText01 abc");
        host.exec("dialog positive");
        String s = waitFor("ListView01: 2 rows");
        assertTrue(s, s.contains("txt_connection_type: Computer") && s.contains("txt_connection_status: Connected"));
        assertTrue(s, s.matches("(?s).*report-from-pc\\.pdf[^\\n]*\\n2 pages " + kb(pdf) + ".*"));
        assertTrue(s, s.matches("(?s).*photo-from-pc\\.jpg[^\\n]*\\nJPEG " + kb(jpg) + ".*"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(saved, pdf.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(new File(saved, jpg.getName()).toPath()));
    }

    /**
     * A computer whose last data packet runs past the file's end, one that ends a file early, one
     * that drops the connection, and a phone without free space: the app saves only the announced
     * bytes, answers "not saved" and "no space" where the computer reads them, and connects again.
     */
    @Test
    public void appSavesTheAnnouncedBytesReportsFailuresAndConnectsAgainWhenDropped() throws Exception {
        File pdf = jobs.files.Files.pdf(pc.getRoot(), "padded-from-pc.pdf", 1);
        File jpg = write("cut-from-pc.jpg", jobs.files.Files.jpegBytes(300, 400, 0xff3366cc));
        ComputerStandIn.Config c = new ComputerStandIn.Config();
        c.udpPort = freePort();
        c.lastExtra = 100;
        c.files.add(pdf);
        computer = ComputerStandIn.start(c);
        secondStart(c.udpPort);

        host.exec("start");
        File saved = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        assertTrue(Wait.until(host, () -> computer.received().size() == 1));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(saved, pdf.getName()).toPath()));

        c.lastExtra = 0;
        c.shortBy = 1000;
        pushLater(jpg);
        assertTrue(Wait.until(host, () -> computer.received().size() == 2));
        assertFalse(new File(saved, jpg.getName()).exists());

        computer.drop();
        assertTrue(Wait.until(host, () -> computer.accepted() == 2));

        ShadowStatFs.registerStats(saved.getParentFile(), 100, 0, 0);
        c.shortBy = 0;
        pushLater(jpg);
        waitFor("Not enough free space");
        assertEquals(List.of(pdf.getName() + ": 0", jpg.getName() + ": " + 0x40001, jpg.getName() + ": " + 0x30002),
                computer.received());
    }

    private void pushLater(File f) {
        new Thread(() -> computer.push(List.of(f))).start();
    }

    /**
     * A new process (jobs.files.Files.newProcess: the app's singletons, e.g. its cached settings,
     * start over), terms accepted, wizard done, storage granted; the computer is found on the
     * connection port.
     */
    private void secondStart(int connectPort) throws Exception {
        jobs.files.Files.newProcess();
        org.robolectric.Shadows.shadowOf(host.app()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        int receivePort;
        try (ServerSocket s = new ServerSocket(0)) {
            receivePort = s.getLocalPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("environment_setting", 0).edit()
                .putBoolean("use_promise_accept", true).putInt("app_start_first_time", 0)
                .putInt("new_version_info_2_8_21", 1)
                .putInt("receive_port", receivePort).putInt("connect_port", connectPort).commit();
    }

    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    private File write(String name, byte[] data) throws Exception {
        File f = pc.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The size as the main list shows it, e.g. "4.8 KB". */
    private static String kb(File f) {
        return String.format("%.1f KB", (float) (Math.round(f.length() / 1024f * 100) / 100.0)).replace(".", "\\.");
    }

    private String waitFor(String text) {
        String s = Wait.shows(host, text);
        assertTrue("no '" + text + "' on\n" + s, s.contains(text));
        return s;
    }
}
