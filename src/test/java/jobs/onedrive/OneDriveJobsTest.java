package jobs.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import host.AppHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import jobs.dropbox.Jobs;
import onedrivestandin.OneDriveStandInServer;
import onedrivestandin.OneDriveStandInStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud sync through OneDrive, from the app's start, against the Graph and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveJobsTest {
    private OneDriveStandInServer server;
    private OneDriveStandInStore store;
    private javax.net.ssl.SSLSocketFactory oldTrust;
    private AppHost h;

    @Before
    public void setUp() throws Exception {
        server = new OneDriveStandInServer();
        server.start();
        oldTrust = server.installTrust();
        System.setProperty("cloud.onedrive.root", server.getServiceRoot());
        store = server.getStore();
        // what a first start leaves, in a new process (free ports, no scanner to join)
        Jobs.secondStart();
    }

    @After
    public void tearDown() {
        if (h != null) jobs.Wait.stop(h);
        server.stop();
        // Restoring trust and clearing both properties keeps one test's settings out of the next.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(oldTrust);
        System.clearProperty("cloud.onedrive.root");
        System.clearProperty("msa.standin.error");
    }

    @Test
    public void signInFromCloudScreen() throws Exception {
        startToList();
        openCloudScreen();
        h.exec("click guide_two_onedrive_login");
        until(() -> h.screenText().contains("You are logged in"));
        assertEquals("OneDrive", prefs("cloud_setting_info").getString("Cloudtype", null));
        assertEquals("user@example.com", prefs("cloud_setting_info").getString("UserEmail", null));
        assertNotNull(prefs("com.microsoft.live").getString("refresh_token", null));
        OneDriveStandInStore.Item folder = store.child(store.root(), "ScanSnap");
        assertTrue("the sync folder is made in the cloud", folder != null && folder.folder);
    }

    @Test
    public void cloudFilesAppearInMainList() throws Exception {
        server.setPageSize(2); // the listing follows the next-page links
        OneDriveStandInStore.Item folder = store.addFolder(store.root(), "ScanSnap");
        // Three files with a page size of 2 need two listing pages; the file in the root must stay
        // out, since only the sync folder is listed.
        for (String n : new String[] {"a1.pdf", "b2.pdf", "c3.pdf"}) store.putFile(folder, n, pdf(n));
        store.putFile(store.root(), "elsewhere.pdf", pdf("x"));
        signIn();
        String s = h.screenText();
        // Three rows prove the second page was read as well.
        assertTrue(s, s.contains("ListView01: 3 rows"));
        assertTrue(s, s.contains("a1.pdf") && s.contains("b2.pdf") && s.contains("c3.pdf"));
        assertFalse(s, s.contains("elsewhere.pdf"));
    }

    @Test
    public void uploadReachesTheCloud() throws Exception {
        byte[] bytes = pdf("local");
        // The file is written before the app starts, and rebuildFileList then puts it in the app's
        // list the way an earlier run would have.
        File local = new File(saveFolder(), "local1.pdf");
        Files.write(local.toPath(), bytes);
        startToList();
        jobs.dropbox.Jobs.rebuildFileList(h);
        until(() -> h.screenText().contains("local1.pdf"));
        openCloudScreen();
        h.exec("click guide_two_onedrive_login");
        until(() -> h.screenText().contains("You are logged in"));
        // Dismissing the logged-in dialog leads to the upload question, whose negative button is
        // the one that starts now.
        h.exec("dialog positive");
        until(() -> h.screenText().contains("Upload files"));
        h.exec("dialog negative"); // "Start now"
        until(() -> cloudFile("local1.pdf") != null);
        // Comparing bytes proves the upload carried the content, not just the name.
        assertArrayEquals(bytes, cloudFile("local1.pdf").content);
    }

    @Test
    public void downloadBringsTheFile() throws Exception {
        byte[] bytes = pdf("cloud");
        store.putFile(store.addFolder(store.root(), "ScanSnap"), "cloud1.pdf", bytes);
        signIn();
        File local = new File(saveFolder(), "cloud1.pdf");
        // The file must not exist locally yet, so the length wait below can only be met by the
        // download.
        assertFalse(local.exists());
        h.exec("item ListView01 0");
        until(() -> local.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        // The preview title shows that the tap also opened the downloaded file.
        assertTrue(h.screenText(), h.screenText().contains("preview_title: cloud1.pdf"));
    }

    @Test
    public void renameReachesTheCloud() throws Exception {
        store.putFile(store.addFolder(store.root(), "ScanSnap"), "cloud1.pdf", pdf("r"));
        signIn();
        // A long press opens the file menu; the typed name has no extension, and the cloud file is
        // expected as renamed.pdf.
        h.exec("longitem ListView01 0");
        h.exec("choose 0"); // Rename
        h.exec("type EditText01 renamed");
        h.exec("dialog positive");
        until(() -> cloudFile("renamed.pdf") != null);
        assertNull(cloudFile("cloud1.pdf"));
        until(() -> h.screenText().contains("renamed.pdf"));
    }

    @Test
    public void deleteReachesTheCloud() throws Exception {
        OneDriveStandInStore.Item folder = store.addFolder(store.root(), "ScanSnap");
        store.putFile(folder, "keep.pdf", pdf("k"));
        store.putFile(folder, "zap.pdf", pdf("z"));
        signIn();
        // Row 1 is zap.pdf here, which is checked on the menu text before choosing; keep.pdf must
        // survive, and the list drops to one row.
        h.exec("longitem ListView01 1");
        assertTrue(h.screenText(), h.screenText().contains("zap"));
        h.exec("choose 1"); // Delete
        h.exec("choose 1"); // Delete in the cloud
        until(() -> cloudFile("zap.pdf") == null);
        assertNotNull(cloudFile("keep.pdf"));
        until(() -> h.screenText().contains("ListView01: 1 rows"));
    }

    @Test
    public void logOut() throws Exception {
        signIn();
        // In the sync settings the first row opens the service screen, whose first row is Log out;
        // confirming clears the refresh token before leaving.
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        h.exec("item ScanSnapCloudList 0"); // Log out
        h.exec("dialog positive");
        assertTrue(h.screenText(), h.screenText().contains("Cloud service | Connect"));
        assertNull(prefs("com.microsoft.live").getString("refresh_token", null));
        h.exec("back"); // the sync settings are saved on leaving
        assertEquals("Do not sync", prefs("cloud_setting_info").getString("Cloudtype", null));
    }

    @Test
    public void cancelledSignInLeavesSyncOff() throws Exception {
        System.setProperty("msa.standin.error", "The user cancelled the login operation.");
        startToList();
        openCloudScreen();
        h.exec("click guide_two_onedrive_login");
        jobs.Wait.tapsAgain(h); // the screen takes taps again once the sign-in is over
        // A cancel must leave no login message, sync off, no token, and no sync folder made in the
        // cloud.
        assertFalse(h.screenText(), h.screenText().contains("You are logged in"));
        assertEquals("Do not sync", prefs("cloud_setting_info").getString("Cloudtype", null));
        assertNull(prefs("com.microsoft.live").getString("refresh_token", null));
        assertNull(store.child(store.root(), "ScanSnap"));
    }

    @Test
    public void secondStartSignsInSilently() throws Exception {
        store.putFile(store.addFolder(store.root(), "ScanSnap"), "cloud1.pdf", pdf("s"));
        // No sign-in step here: the seeded prefs and token alone must make the app list the cloud
        // file as synced on start.
        signedInBefore();
        startToList();
        until(() -> h.screenText().contains("cloud1.pdf"));
        assertTrue(h.screenText(), h.screenText().contains("(synced)"));
    }

    @Test
    public void expiredGrantAsksToLogInAgain() throws Exception {
        signedInBefore();
        System.setProperty("msa.standin.error", "The user could not be authenticated or the grant is expired."
                + " The user must first sign in and if needed grant the client application access to the requested scope.");
        startToList();
        until(() -> h.dialog() != null);
        assertTrue(h.screenText(), h.screenText().contains("The cloud login has expired. Log in again."));
        assertNull(prefs("com.microsoft.live").getString("refresh_token", null));
    }

    // ------------------------------------------------------------------------------------------ steps

    /** What an earlier sign-in left: the cloud settings and the sign-in library's refresh token. */
    private static void signedInBefore() {
        // Writes the same keys that signInFromCloudScreen finds after an interactive sign-in, so
        // the app starts as already signed in.
        prefs("cloud_setting_info").edit().putString("Cloudtype", "OneDrive")
                .putString("UserEmail", "user@example.com").commit();
        prefs("com.microsoft.live").edit().putString("refresh_token", "refresh-1").commit();
    }

    private void startToList() throws Exception {
        h = new AppHost();
        h.exec("start");
        // The screen text names the top activity, so this waits for the main list.
        until(() -> h.screenText().contains("activity: MainActivity"));
    }

    private void openCloudScreen() throws Exception {
        // The first row is tapped on two screens in a row: the settings list for cloud sync, then
        // the next screen for the cloud service.
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0"); // Cloud sync
        h.exec("item ScanSnapCloudList 0"); // Cloud service: Connect
    }

    /** Signs in from the cloud screen and waits for the cloud folder's listing in the main list. */
    private void signIn() throws Exception {
        startToList();
        openCloudScreen();
        h.exec("click guide_two_onedrive_login");
        until(() -> h.screenText().contains("You are logged in"));
        h.exec("dialog positive");
        // Waits for the synced marker and for no dialog, so the next step starts on a bare list.
        until(() -> h.screenText().contains("(synced)") && h.dialog() == null);
    }

    private void until(BooleanSupplier c) {
        // Every wait in this class goes through jobs.Wait.until with this host, so h must be set
        // first.
        jobs.Wait.until(h, c);
    }

    private OneDriveStandInStore.Item cloudFile(String name) {
        OneDriveStandInStore.Item folder = store.child(store.root(), "ScanSnap");
        // Returns null when the sync folder is missing too, so deletion checks and waits for a
        // file work before the folder exists.
        return folder == null ? null : store.child(folder, name);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static File saveFolder() {
        // The same Documents path as the app's save folder; mkdirs lets a test write a file before
        // the app starts.
        File f = new File(Environment.getExternalStorageDirectory(), "Documents/ScanSnap");
        f.mkdirs();
        return f;
    }

    /** A one-page PDF (no content) whose info names the given text, so files differ. */
    static byte[] pdf(String title) throws Exception {
        // Four objects: catalog, page tree, one page, and an info dictionary whose Title holds the
        // given text and which the trailer's /Info points to.
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 144 192] >>", "<< /Title (" + title + ") >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry 0 is the free entry, so the xref count and /Size are 5 for four objects.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        // ISO_8859_1 writes one byte per character, which keeps out.size() equal to the byte
        // offsets.
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.length; i++) {
            // Each entry records, as 10 digits, the byte offset where its object starts; the
            // 9-byte header puts object 1 at 0000000009.
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.write(((i + 1) + " 0 obj " + objs[i] + " endobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // This is the xref table's offset, which startxref must name.
        int at = out.size();
        out.write((xref + "trailer << /Size 5 /Root 1 0 R /Info 4 0 R >>\nstartxref\n" + at + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
