package jobs.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import drivestandin.DriveStore;
import host.AppHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import jobs.scan.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Cloud sync through Google Drive, from the app's start, against the local Drive stand-in. */
@RunWith(FreshAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleDriveSyncTest {

    private AppHost h;
    private DriveStore st;

    @Before
    public void setUp() throws Exception {
        Cloud.afterFirstStart();
        st = Cloud.store();
        h = new AppHost();
        if (System.getProperty("cloud.test.verbose") == null) h.out = new java.io.PrintStream(new java.io.ByteArrayOutputStream());
    }

    /** Starts the app (the launcher activity) and waits for the main list. */
    private void startApp() throws Exception {
        h.exec("start");
        Cloud.waitFor(h, "activity: MainActivity");
    }

    @After
    public void tearDown() {
        jobs.Wait.stop(h);
        Cloud.stop();
    }

    private SharedPreferences cloudPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cloud_setting_info", Context.MODE_PRIVATE);
    }

    private File local(String name) {
        return new File(PreferenceInfo.getInstance().getDataPath(), name);
    }

    private void signInToList() throws Exception {
        Cloud.signIn(h);
        h.exec("dialog positive");
        Cloud.waitFor(h, "(synced)");
    }

    /** Back from the preview to the list (the preview takes Back once its page is shown). */
    private void backToList() throws Exception {
        Cloud.waitFor(h, "currentPageNo: 1/1");
        jobs.Wait.back(h);
        Cloud.waitFor(h, "activity: MainActivity");
    }

    /** Job 1: sign-in through the settings; the sync folder found in the cloud, its files listed, the address shown. */
    @Test
    public void signInFindsTheSyncFolderListsItsFilesAndShowsTheAddress() throws Exception {
        startApp();
        DriveStore.Item folder = st.createFolder("root", "ScanSnap");
        st.putFile(folder.getId(), "incloud.pdf", "application/pdf", Cloud.pdf());

        Cloud.signIn(h);
        h.exec("dialog positive");
        String s = Cloud.waitFor(h, "incloud.pdf");
        assertTrue(s, s.contains("activity: MainActivity"));
        assertEquals("GoogleDrive", cloudPrefs().getString("Cloudtype", ""));
        assertEquals(folder.getId(), Cloud.syncFolder(st).getId());
        assertEquals(1, st.children("root").size());

        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        s = h.screenText();
        assertTrue(s, s.contains(st.email()));
        h.exec("back");
        h.exec("back");

        // a file that comes into the cloud folder later shows after a refresh
        st.putFile(folder.getId(), "later.jpg", "image/jpeg", Cloud.jpeg(Color.RED));
        jobs.Wait.menu(h, "refresh");
        s = Cloud.waitFor(h, "later.jpg");
        assertTrue(s, s.contains("later.jpg") && s.contains("incloud.pdf"));
    }

    /** Job 2: a new scan is uploaded (the sync folder made first); with auto upload off, the preview uploads it. */
    @Test
    public void scansAreUploadedAutomaticallyOrFromThePreview() throws Exception {
        startApp();
        signInToList();
        assertNotNull("sync folder made", Cloud.syncFolder(st));

        File f = Cloud.scanned("scan1.jpg");
        assertTrue(jobs.Wait.until(h, () -> Cloud.cloudFile(st, "scan1.jpg") != null));
        assertArrayEquals(Files.readAllBytes(f.toPath()), st.content(Cloud.cloudFile(st, "scan1.jpg").getId()));

        // Settings: auto upload after scan off
        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        h.exec("item ScanSnapCloudList 1");
        h.exec("back");
        assertFalse(cloudPrefs().getBoolean("AutoUploadAfterScan", true));
        h.exec("back");
        File g = Cloud.scanned("scan2.jpg");
        Cloud.waitFor(h, "| scan2.jpg |");
        assertNull(Cloud.cloudFile(st, "scan2.jpg"));

        h.exec("item ListView01 " + Cloud.row(h, "scan2.jpg"));
        Cloud.waitFor(h, "activity: PreviewActivity");
        h.exec("click sendImageButton");
        String s = h.screenText();
        assertTrue(s, s.contains("Upload to cloud"));
        h.exec("choose 3");
        s = Cloud.waitFor(h, "Upload this file to the cloud?");
        h.exec("dialog positive");
        assertTrue(jobs.Wait.until(h, () -> Cloud.cloudFile(st, "scan2.jpg") != null));
        assertArrayEquals(Files.readAllBytes(g.toPath()), st.content(Cloud.cloudFile(st, "scan2.jpg").getId()));
    }

    /** Job 2: a cloud-only file is downloaded when opened; a rename in the cloud follows; rename and delete reach the cloud. */
    @Test
    public void openDownloadsAndRenameAndDeleteReachTheCloud() throws Exception {
        startApp();
        DriveStore.Item folder = st.createFolder("root", "ScanSnap");
        byte[] a = Cloud.jpeg(Color.RED);
        st.putFile(folder.getId(), "a.jpg", "image/jpeg", a);
        st.putFile(folder.getId(), "b.pdf", "application/pdf", Cloud.pdf());
        st.putFile(folder.getId(), "c.jpg", "image/jpeg", Cloud.jpeg(Color.BLUE));
        signInToList();
        Cloud.waitFor(h, "c.jpg");
        assertFalse(local("a.jpg").exists());

        // open: downloaded
        h.exec("item ListView01 " + Cloud.row(h, "a.jpg"));
        assertTrue(jobs.Wait.until(h, () -> local("a.jpg").length() == a.length));
        assertArrayEquals(a, Files.readAllBytes(local("a.jpg").toPath()));
        backToList();

        // renamed in the cloud: the local copy takes the new name at the next refresh
        st.rename(Cloud.cloudFile(st, "a.jpg").getId(), "a2.jpg");
        jobs.Wait.menu(h, "refresh");
        assertTrue(jobs.Wait.until(h, () -> local("a2.jpg").exists() && !local("a.jpg").exists()));
        assertTrue(jobs.Wait.until(h, () -> h.dialog() == null && h.screenText().contains("| a2.jpg |")));

        // delete on this device only: the cloud copy stays
        h.exec("longitem ListView01 " + Cloud.row(h, "a2.jpg"));
        h.exec("choose 5");
        h.exec("choose 2");
        assertTrue(jobs.Wait.until(h, () -> !local("a2.jpg").exists()));
        assertNotNull(Cloud.cloudFile(st, "a2.jpg"));

        // rename a cloud-only file
        h.exec("longitem ListView01 " + Cloud.row(h, "b.pdf"));
        h.exec("choose 0");
        h.exec("type EditText01 renamed");
        h.exec("dialog positive");
        assertTrue(jobs.Wait.until(h, () -> Cloud.cloudFile(st, "renamed.pdf") != null));
        assertNull(Cloud.cloudFile(st, "b.pdf"));

        // delete a cloud-only file in the cloud
        Cloud.waitFor(h, "renamed.pdf");
        h.exec("longitem ListView01 " + Cloud.row(h, "renamed.pdf"));
        h.exec("choose 1");
        h.exec("choose 1");
        assertTrue(jobs.Wait.until(h, () -> Cloud.cloudFile(st, "renamed.pdf") == null));

        // delete a synced file on both sides
        h.exec("item ListView01 " + Cloud.row(h, "c.jpg"));
        assertTrue(jobs.Wait.until(h, () -> local("c.jpg").exists()));
        backToList();
        h.exec("longitem ListView01 " + Cloud.row(h, "c.jpg"));
        h.exec("choose 5");
        h.exec("choose 1");
        assertTrue(jobs.Wait.until(h, () -> Cloud.cloudFile(st, "c.jpg") == null && !local("c.jpg").exists()));
    }

    /** Job 2: the same name on the device and in the cloud at the first sync offers device (upload) or cloud (download). */
    @Test
    public void aConflictAtTheFirstSyncOffersUploadOrDownload() throws Exception {
        startApp();
        File x = Cloud.scanned("x.jpg");
        DriveStore.Item folder = st.createFolder("root", "ScanSnap");
        st.putFile(folder.getId(), "x.jpg", "image/jpeg", Cloud.jpeg(Color.RED));

        Cloud.signIn(h);
        h.exec("dialog positive");
        String s = Cloud.waitFor(h, "Upload the files on this device to the cloud now?");
        assertTrue(s, s.contains("Start now"));
        h.exec("dialog negative");
        s = Cloud.waitFor(h, "Files differ");
        assertTrue(s, s.contains("Keep the files on this device") && s.contains("Keep the cloud files"));
        h.exec("choose 2");
        byte[] mine = Files.readAllBytes(x.toPath());
        assertTrue(jobs.Wait.until(h, () -> java.util.Arrays.equals(mine,
                st.content(Cloud.cloudFile(st, "x.jpg").getId()))));
    }

    /** Job 3: the sync options are kept; logging out returns the list to this device's files. */
    @Test
    public void syncOptionsAndLogOut() throws Exception {
        startApp();
        DriveStore.Item folder = st.createFolder("root", "ScanSnap");
        st.putFile(folder.getId(), "onlycloud.pdf", "application/pdf", Cloud.pdf());
        signInToList();
        Cloud.waitFor(h, "onlycloud.pdf");

        h.exec("click setting_button");
        h.exec("item ScanSnapCloudList 0");
        int mobile = CloudPreferenceInfo.getInstance().getSyncWithPhoneNetWork();
        h.exec("item ScanSnapCloudList 2");
        assertEquals(mobile == 1 ? 0 : 1, CloudPreferenceInfo.getInstance().getSyncWithPhoneNetWork());

        h.exec("item ScanSnapCloudList 0");
        String s = h.screenText();
        assertTrue(s, s.contains("Stop syncing"));
        h.exec("dialog positive");
        s = h.screenText();
        assertEquals("Do not sync", CloudPreferenceInfo.getInstance().getCloudType());
        assertFalse(s, s.contains(st.email()));
        h.exec("back");
        assertEquals(mobile == 1 ? 0 : 1, cloudPrefs().getInt("SyncWithPhoneNetWork", -1));
        h.exec("back");
        Cloud.waitFor(h, "activity: MainActivity");
        jobs.Wait.until(h, () -> !h.screenText().contains("(synced)"));
        s = h.screenText();
        assertFalse(s, s.contains("onlycloud.pdf"));
        assertFalse(s, s.contains("(synced)"));
    }

    /**
     * Job 4: at a start whose Google login has expired (no credential kept) the app says so and asks to log in
     * again; its sign-in screen comes, the settings are back at "Do not sync", and a sign-in from the settings syncs.
     */
    @Test
    public void anExpiredLoginAtStartAsksToLogInAgain() throws Exception {
        DriveStore.Item folder = st.createFolder("root", "ScanSnap");
        st.putFile(folder.getId(), "kept.pdf", "application/pdf", Cloud.pdf());
        // what an earlier sign-in left in the settings
        cloudPrefs().edit().putString("Cloudtype", "GoogleDrive").putString("SugarSyncToken", "userid")
                .putString("UserEmail", st.email()).putString("RemoteRootPath", folder.getId()).commit();
        h.exec("start");
        // the start's sign-in fails; its message comes with the one of the refresh that failed with it
        String s = Cloud.waitFor(h, "Could not connect to the cloud service.");
        h.exec("dialog positive");
        if (h.screenText().contains("btn_close")) h.exec("click btn_close");
        s = h.screenText();
        assertTrue(s, s.contains("The cloud login has expired. Log in again."));
        h.exec("dialog positive");
        assertTrue(jobs.Wait.until(h, () -> !h.screenText().contains("dialog:")));
        assertEquals("Do not sync", CloudPreferenceInfo.getInstance().getCloudType());

        signInToList();
        s = Cloud.waitFor(h, "kept.pdf");
        assertTrue(s, s.contains("kept.pdf"));
    }

    /** Job 4: a full cloud gives the code's message; an expired access token is renewed and the sync goes on. */
    @Test
    public void serverErrorsGiveTheMessage() throws Exception {
        startApp();
        signInToList();
        // over the upload limit (2 GiB): not sent, the limit told
        Cloud.scanned("huge.jpg", 2L * 1024 * 1024 * 1024 + 1);
        String s = Cloud.waitFor(h, "Files larger than 2048 MB cannot be uploaded.");
        assertTrue(s, s.contains("Files larger than 2048 MB cannot be uploaded."));
        assertNull(Cloud.cloudFile(st, "huge.jpg"));
        h.exec("dialog positive");

        st.setQuotaTotal(st.quotaUsed() + 10);
        Cloud.scanned("big.jpg");
        s = Cloud.waitFor(h, "Not enough free space in the cloud.");
        assertTrue(s, s.contains("Not enough free space in the cloud."));
        assertNull(Cloud.cloudFile(st, "big.jpg"));
        h.exec("dialog positive");

        st.expireAccessTokens();
        st.putFile(Cloud.syncFolder(st).getId(), "after.pdf", "application/pdf", Cloud.pdf());
        jobs.Wait.menu(h, "refresh");
        s = Cloud.waitFor(h, "after.pdf");
        assertTrue(s, s.contains("after.pdf"));
    }
}
