package jobs.dropbox;

import static jobs.dropbox.Jobs.prefs;
import static jobs.dropbox.Jobs.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dropboxstandin.DropboxStandIn;
import host.AppHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cloud sync through Dropbox, from the app's start, against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    /**
     * Kept so that downloaded and renamed files can be compared byte for byte with what the store
     * was seeded with.
     */
    private final byte[] cloudPdf = Jobs.pdf();
    private DropboxStandIn server;
    private AppHost h;

    @Before
    public void setUp() throws Exception {
        server = new DropboxStandIn();
        server.start(0);
        System.setProperty("cloud.dropbox.host", server.baseUrl());
        server.store().putFile("/ScanSnap/Cloud doc.pdf", cloudPdf);
        Jobs.secondStart();
    }

    @After
    public void tearDown() {
        // h stays null when a test fails before startToList assigns it.
        if (h != null) jobs.Wait.stop(h);
        server.stop();
        System.clearProperty("cloud.dropbox.host");
        // Only aRefusedTokenAsksToSignInAgain sets this property; clearing it keeps token-2 from
        // reaching later tests.
        System.clearProperty("cloud.dropbox.token");
    }

    @Test
    public void signInListsTheFolderAndUploadsTheDevicesFiles() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the PDF bytes survive unchanged and
        // the appended comment line makes the local file differ from cloudPdf.
        byte[] local = (new String(Jobs.pdf(), "ISO-8859-1") + "% local\n").getBytes("ISO-8859-1");
        Files.write(new File(Jobs.saveFolder(), "Local scan.pdf").toPath(), local);
        h = Jobs.startToList();
        // The file was written straight into the save folder, so the list is rebuilt to include it
        // before the upload offer.
        Jobs.rebuildFileList(h);
        Jobs.openCloudScreen(h);
        h.exec("click guide_two_dropbox_login");
        until(h, () -> h.screenText().contains("You are logged in"));
        assertEquals("Dropbox", prefs("cloud_setting_info").getString("Cloudtype", null));
        assertEquals(DropboxStandIn.DEFAULT_TOKEN, prefs("cloud_setting_info").getString("SugarSyncToken", null));
        h.exec("dialog positive");
        until(h, () -> h.screenText().contains("Upload files"));
        h.exec("dialog negative"); // Start now
        until(h, () -> server.store().exists("/ScanSnap/Local scan.pdf"));
        assertArrayEquals(local, server.store().getFile("/ScanSnap/Local scan.pdf"));
        until(h, () -> h.screenText().contains("Cloud doc.pdf"));
        String s = h.screenText();
        // Two rows are the local scan plus the cloud document, and both should be marked synced.
        assertTrue(s, s.contains("ListView01: 2 rows") && s.contains("Local scan.pdf") && s.contains("(synced)"));
    }

    @Test
    public void openingACloudFileDownloadsIt() throws Exception {
        signIn();
        File local = new File(Jobs.saveFolder(), "Cloud doc.pdf");
        assertFalse(local.exists());
        h.exec("item ListView01 0");
        // The page counter 1/1 matches the one-page PDF, so the viewer opened the downloaded copy.
        until(h, () -> h.screenText().contains("currentPageNo: 1/1"));
        assertArrayEquals(cloudPdf, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void renameReachesTheCloud() throws Exception {
        signIn();
        // Row 0 is the only row here, the seeded Cloud doc.pdf.
        h.exec("longitem ListView01 0");
        h.exec("choose 0"); // Rename
        h.exec("type EditText01 Renamed");
        h.exec("dialog positive");
        until(h, () -> server.store().exists("/ScanSnap/Renamed.pdf"));
        assertArrayEquals(cloudPdf, server.store().getFile("/ScanSnap/Renamed.pdf"));
        assertFalse(server.store().exists("/ScanSnap/Cloud doc.pdf"));
        until(h, () -> h.screenText().contains("Renamed.pdf"));
        assertTrue(h.screenText(), h.screenText().contains("Renamed.pdf"));
    }

    @Test
    public void deleteReachesTheCloud() throws Exception {
        server.store().putFile("/ScanSnap/Keep.pdf", cloudPdf);
        signIn();
        h.exec("longitem ListView01 0");
        // Which file lands in row 0 depends on the list's order, so the name is read from the
        // long-press dialog's title.
        String name = h.screenText().contains("dialog: [Keep.pdf]") ? "Keep.pdf" : "Cloud doc.pdf";
        h.exec("choose 1"); // Delete
        h.exec("choose 1"); // Delete in the cloud
        until(h, () -> !server.store().exists("/ScanSnap/" + name));
        assertFalse(server.store().exists("/ScanSnap/" + name));
        // Exactly one file remains, so only the chosen file was removed.
        assertEquals(1, server.store().list("/ScanSnap", false).size());
        until(h, () -> h.screenText().contains("ListView01: 1 rows"));
        assertFalse(h.screenText(), h.screenText().contains(name));
    }

    @Test
    public void logOutStopsSync() throws Exception {
        signIn();
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        h.exec("item ScanSnapCloudList 0"); // dropbox.user@example.com | Log out
        h.exec("dialog positive"); // Stop syncing
        // After logging out, the settings screen offers to connect again.
        assertTrue(h.screenText(), h.screenText().contains("Cloud service | Connect"));
        h.exec("back");
        h.exec("back");
        // Cloud files leave the list once sync stops, so it empties.
        until(h, () -> h.screenText().contains("ListView01: 0 rows"));
        assertFalse(h.screenText(), h.screenText().contains("Cloud doc.pdf"));
        assertEquals("Do not sync", prefs("cloud_setting_info").getString("Cloudtype", null));
        assertEquals("", prefs("cloud_setting_info").getString("SugarSyncToken", null));
    }

    @Test
    public void aRefusedTokenAsksToSignInAgain() throws Exception {
        signIn();
        server.setToken("token-2"); // the first token is revoked; a new sign-in gets token-2
        System.setProperty("cloud.dropbox.token", "token-2");
        server.store().putFile("/ScanSnap/New.pdf", cloudPdf);
        jobs.Wait.menu(h, "refresh");
        until(h, () -> h.screenText().contains("The cloud login has expired. Log in again."));
        h.exec("dialog positive");
        // The stored token becomes token-2 only after a fresh sign-in, which confirms that the
        // expiry prompt led to one.
        until(h, () -> "token-2".equals(prefs("cloud_setting_info").getString("SugarSyncToken", null)));
        jobs.Wait.menu(h, "refresh");
        until(h, () -> h.screenText().contains("New.pdf"));
        // New.pdf shows up only if the refresh with token-2 succeeded, giving two rows with Cloud
        // doc.pdf.
        assertTrue(h.screenText(), h.screenText().contains("ListView01: 2 rows"));
    }

    /** Signs in from the cloud screen and waits for the cloud folder's listing in the main list. */
    private void signIn() throws Exception {
        h = Jobs.startToList();
        Jobs.openCloudScreen(h);
        h.exec("click guide_two_dropbox_login");
        until(h, () -> h.screenText().contains("You are logged in"));
        h.exec("dialog positive");
        // Waiting for the dialog to close as well keeps the caller's first command from hitting
        // the sync prompt.
        until(h, () -> h.screenText().contains("Cloud doc.pdf") && h.dialog() == null);
        assertTrue(h.screenText(), h.screenText().contains("(synced)"));
    }
}
