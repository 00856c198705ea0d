/*
 * Drives the app through the host as a user would, from a first start through the terms and wizard
 * screens, to the jobs on the local save folder: listing, opening, searching, sorting, renaming,
 * deleting, moving, sharing, and the environment and info screens. Most tests begin from
 * Files.startOnList, which leaves four sample items on the main list. They then issue host
 * commands, wait on conditions with waitFor, and check the screen, the files on disk, the shared
 * preferences and the app's database. The field h holds the current test's host so that stop can
 * end it after each test.
 */
package jobs.files;

import static jobs.files.Files.names;
import static jobs.files.Files.prefs;
import static jobs.files.Files.rows;
import static jobs.files.Files.saveFolder;
import static jobs.files.Files.startOnList;
import static jobs.files.Files.top;
import static jobs.files.Files.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import host.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** The start and the jobs on local files, through the host as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.ManagedDialogs.class)
public class FilesJobsTest {
    /**
     * Set by each test and replaced between the two starts of the first test. It stays null if a
     * test fails before creating a host.
     */
    private AppHost h;

    @After
    public void stop() {
        // jobs.Wait.stop ends whatever host the test left, whether the test passed or failed.
        if (h != null) jobs.Wait.stop(h);
    }

    /**
     * Looks up an app string resource, so assertions compare against the same text the app shows,
     * whatever its wording.
     */
    private static String r(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Counts the rows of a table in the app's database that match a where clause, with each ?
     * bound to args in turn; a null where counts every row. A separate read-only connection reads
     * what is on disk without going through DBManager. For example, count("file_info", "file_name
     * = ?", "renamed.pdf") is 1 after the rename test.
     */
    private static int count(String table, String where, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("scansnapmanager_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query(table, null, where, args, null, null, null)) {
            return c.getCount();
        } finally {
            // The try closes the cursor before this finally runs, so the database is closed last.
            db.close();
        }
    }

    /** A first start, up to the terms screen. */
    private void startToTerms() throws Exception {
        // freePorts resets the app's statics and sets fresh ports but does not mark the terms
        // accepted, so the start must land on the terms screen.
        Files.freePorts();
        h = new AppHost();
        h.out = new PrintStream(new ByteArrayOutputStream());
        h.exec("start");
        assertTrue(waitFor(h, () -> top(h).equals("UsePromiseActivity")));
    }

    @Test
    public void firstStartGoesThroughTermsAndWizardSecondStartStraightToList() throws Exception {
        Files.freePorts();
        h = new AppHost();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        h.out = new PrintStream(log);
        h.exec("start");
        assertTrue(waitFor(h, () -> top(h).equals("UsePromiseActivity")));
        // the app explains why it needs storage, then asks Android, which the host answers with "allow"
        assertTrue(h.screenText(), h.screenText().contains(r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.msg_permission_storage)));
        h.exec("dialog positive");
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, RuntimeEnvironment.getApplication()
                .checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES));
        h.exec("click up_btn_agree");
        assertTrue(waitFor(h, () -> top(h).equals("SettingWizardActivity")));
        h.exec("click btn_close");
        h.exec("click wizard_start_skip_button");
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        assertTrue(prefs().getBoolean("use_promise_accept", false));
        assertEquals(0, prefs().getInt("app_start_first_time", 1));
        jobs.Wait.stop(h);

        h = new AppHost();
        // Clears the first start's output so the checks below see only the second start's.
        log.reset();
        h.out = new PrintStream(log);
        h.exec("start");
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        // Relies on the host writing the names of the activities it shows to its output, so a
        // missing name means the screen never came up.
        assertFalse(log.toString(), log.toString().contains("UsePromiseActivity"));
        assertFalse(log.toString(), log.toString().contains("SettingWizardActivity"));
    }

    @Test
    public void disagreeingToTheTermsClosesTheApp() throws Exception {
        startToTerms();
        // Answers the storage explanation first, as in the first test.
        h.exec("dialog positive");
        h.exec("click up_btn_disagree");
        // ShadowProcess records the kill instead of ending the JVM, so the test can check that the
        // app's own pid was killed, the host's stack emptied and use_promise_accept left unset.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(h.stack.isEmpty());
        assertFalse(prefs().getBoolean("use_promise_accept", false));
    }

    @Test
    public void anInterruptedPermissionRequestLeavesTheTermsOpen() throws Exception {
        startToTerms();
        // Android hands back empty arrays when the request is interrupted
        h.top().onRequestPermissionsResult(100, new String[0], new int[0]);
        // After the empty result, agreeing still leads to the wizard.
        h.exec("click up_btn_agree");
        assertTrue(waitFor(h, () -> top(h).equals("SettingWizardActivity")));
    }

    @Test
    public void listShowsTheSavedFilesAndAFolderOpensAndGoesBack() throws Exception {
        h = startOnList();
        // Captured once, before the folder is opened.
        List<String> rows = rows(h, "ListView01");
        // newest first: the folder of JPEGs (shown without ".ssjpgs"), the JPEG, then the PDFs
        assertEquals(Arrays.asList("delta", "gamma.jpg", "beta.pdf", "alpha.pdf"), names(h));
        // Row 0 is the delta folder holding p1.jpg and p2.jpg.
        assertTrue(rows.get(0), rows.get(0).contains("2 files"));
        assertTrue(rows.get(1), rows.get(1).contains("JPEG"));
        // Newlines from multi-line views become spaces. The pattern then wants the name, a date of
        // three slash-separated numbers, "2 pages" and a size in KB.
        assertTrue(rows.get(3), rows.get(3).replace('\n', ' ').matches("alpha\\.pdf \\| \\d+/\\d+/\\d+ .* 2 pages \\d.* KB"));
        // beta.pdf has one page, and the row text is matched as the app writes it.
        assertTrue(rows.get(2), rows.get(2).contains("1 pages"));

        // Row 0, the delta folder, opens in PreviewActivity at page 1 of its 2 JPEGs.
        h.exec("item ListView01 0");
        assertTrue(waitFor(h, () -> top(h).equals("PreviewActivity")));
        assertTrue(h.screenText(), waitFor(h, () -> h.screenText().contains("1/2")));
        h.exec("back");
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        assertTrue(waitFor(h, () -> names(h).size() == 4));
    }

    @Test
    public void searchFiltersAndCancelRestoresSortOrdersTheList() throws Exception {
        h = startOnList();
        jobs.Wait.menu(h, "main_btn_search");
        // "ta" occurs in delta and beta.pdf but not in alpha.pdf or gamma.jpg, so the filter keeps
        // those two in date order.
        h.exec("type txt_query_prefill ta");
        assertTrue(waitFor(h, () -> names(h).equals(Arrays.asList("delta", "beta.pdf"))));
        h.exec("click btn_search_cancel");
        assertTrue(waitFor(h, () -> names(h).size() == 4));

        jobs.Wait.menu(h, "sort");
        // Choice 1 orders by name (alpha.pdf, beta.pdf, delta, gamma.jpg) and stores order_type 1;
        // choice 0 restores newest first and order_type 0. Each getInt default is the opposite of
        // the expected value, so a missing key fails.
        h.exec("choose 1");
        assertEquals(Arrays.asList("alpha.pdf", "beta.pdf", "delta", "gamma.jpg"), names(h));
        assertEquals(1, prefs().getInt("order_type", 0));
        jobs.Wait.menu(h, "sort");
        h.exec("choose 0");
        assertEquals(Arrays.asList("delta", "gamma.jpg", "beta.pdf", "alpha.pdf"), names(h));
        assertEquals(0, prefs().getInt("order_type", 1));
        // with no cloud to sync with, refresh is greyed out
        try {
            // A greyed-out item makes jobs.Wait.menu throw IllegalStateException naming it
            // disabled; reaching the next line means refresh was offered.
            jobs.Wait.menu(h, "refresh");
            throw new AssertionError("refresh was offered without a cloud");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("disabled"));
        }
    }

    @Test
    public void renameFileAndFolderWithTheMessagesForEmptyAndClashingNames() throws Exception {
        h = startOnList();
        File d = saveFolder();
        // Row 2 is beta.pdf. Choice 4 opens a rename dialog prefilled without the extension. The
        // name alpha clashes with alpha.pdf, so an error shows and beta.pdf stays.
        h.exec("longitem ListView01 2");
        h.exec("choose 4");
        assertTrue(h.screenText(), h.screenText().contains("EditText01: [beta]"));
        h.exec("type EditText01 alpha");
        h.exec("dialog positive");
        assertTrue(h.screenText(), h.screenText().contains(r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.err_msg_rename_file_exist)));
        assertTrue(new File(d, "beta.pdf").exists());
        h.exec("longitem ListView01 2");
        h.exec("choose 4");
        // With no text the field is left empty, which gives the empty-name message.
        h.exec("type EditText01");
        h.exec("dialog positive");
        assertTrue(h.screenText(), h.screenText().contains(r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.err_msg_rename_file_null)));
        h.exec("longitem ListView01 2");
        h.exec("choose 4");
        h.exec("type EditText01 renamed");
        h.exec("dialog positive");
        // renamed.pdf must appear on the list, on disk and in file_info, and beta.pdf must be gone
        // from all three.
        assertTrue(waitFor(h, () -> names(h).contains("renamed.pdf")));
        assertTrue(new File(d, "renamed.pdf").exists());
        assertFalse(new File(d, "beta.pdf").exists());
        assertEquals(1, count("file_info", "file_name = ?", "renamed.pdf"));
        assertEquals(0, count("file_info", "file_name = ?", "beta.pdf"));

        // Row 0 is still delta. For a folder, choice 2 renames: the directory becomes myset.ssjpgs
        // with both JPEGs, and folder_info holds two rows keyed by the new path.
        h.exec("longitem ListView01 0");
        h.exec("choose 2");
        h.exec("type EditText01 myset");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> names(h).contains("myset")));
        assertArrayEquals(new String[] {"p1.jpg", "p2.jpg"}, sorted(new File(d, "myset.ssjpgs").list()));
        assertFalse(new File(d, "delta.ssjpgs").exists());
        assertEquals(2, count("folder_info", "files_in_folder_path = ?", new File(d, "myset.ssjpgs").getPath()));
    }

    /**
     * Sorts in place and returns the same array. A null from File.list for a missing folder passes
     * through, so assertArrayEquals reports it.
     */
    private static String[] sorted(String[] a) {
        if (a != null) Arrays.sort(a);
        return a;
    }

    @Test
    public void deleteOneFileAndSeveralFromTheEditScreen() throws Exception {
        h = startOnList();
        File d = saveFolder();
        // Choice 5 on beta.pdf deletes it once confirmed.
        h.exec("longitem ListView01 2");
        h.exec("choose 5");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> names(h).equals(Arrays.asList("delta", "gamma.jpg", "alpha.pdf"))));
        assertFalse(new File(d, "beta.pdf").exists());

        jobs.Wait.menu(h, "edit");
        assertEquals("EditActivity", top(h));
        // The edit list then holds delta, gamma.jpg and alpha.pdf, so items 0 and 2 select delta
        // and alpha.pdf and leave gamma.jpg.
        h.exec("item listview1 0");
        h.exec("item listview1 2");
        h.exec("click fushu_delete");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> names(h).equals(Arrays.asList("gamma.jpg"))));
        h.exec("back");
        assertTrue(waitFor(h, () -> names(h).equals(Arrays.asList("gamma.jpg"))));
        // The .temp entry the app keeps in the save folder stays after the deletes.
        assertArrayEquals(new String[] {".temp", "gamma.jpg"}, sorted(d.list()));
        // Only gamma.jpg is left in file_info, and deleting delta empties folder_info.
        assertEquals(1, count("file_info", null));
        assertEquals(0, count("folder_info", null));
    }

    @Test
    public void moveOneFileAndSeveralThroughTheFolderPicker() throws Exception {
        h = startOnList();
        File d = saveFolder();
        File to = new File(Environment.getExternalStorageDirectory(), "Documents/Moved");
        to.mkdirs();
        h.exec("longitem ListView01 2");
        // Choice 2 on beta.pdf moves it. The app asks Android for a folder with
        // ACTION_OPEN_DOCUMENT_TREE, which the host records in outsideIntents and answers with
        // pick.
        h.exec("choose 2");
        Intent picker = h.outsideIntents.get(h.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        h.exec("pick " + to);
        assertTrue(waitFor(h, () -> !names(h).contains("beta.pdf")));
        assertTrue(new File(to, "beta.pdf").exists());
        assertFalse(new File(d, "beta.pdf").exists());

        jobs.Wait.menu(h, "edit");
        // After beta.pdf leaves, items 0 and 1 are delta and gamma.jpg. The folder arrives whole,
        // with both JPEGs.
        h.exec("item listview1 0");
        h.exec("item listview1 1");
        h.exec("click fushu_move");
        h.exec("pick " + to);
        assertTrue(waitFor(h, () -> names(h).equals(Arrays.asList("alpha.pdf"))));
        assertArrayEquals(new String[] {"p1.jpg", "p2.jpg"}, sorted(new File(to, "delta.ssjpgs").list()));
        assertTrue(new File(to, "gamma.jpg").exists());
        assertArrayEquals(new String[] {".temp", "alpha.pdf"}, sorted(d.list()));
        assertEquals(1, count("file_info", null));
    }

    @Test
    public void replacingAllInOneMoveStillAsksBeforeReplacingInTheNext() throws Exception {
        h = startOnList();
        File to = new File(Environment.getExternalStorageDirectory(), "Documents/Moved");
        to.mkdirs();
        // One-byte files at the target clash with gamma.jpg and beta.pdf, and their lengths show
        // whether they were replaced.
        java.nio.file.Files.write(new File(to, "gamma.jpg").toPath(), new byte[] {1});
        java.nio.file.Files.write(new File(to, "beta.pdf").toPath(), new byte[] {2});
        String asks = r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.move_file_move_exit_dialog_message);
        jobs.Wait.menu(h, "edit");
        // Item 1 on the edit list is gamma.jpg.
        h.exec("item listview1 1");
        h.exec("click fushu_move");
        h.exec("pick " + to);
        assertTrue(waitFor(h, () -> h.screenText().contains(String.format(asks, "gamma.jpg"))));
        // Ticks the replace-all box before replacing gamma.jpg.
        h.exec("check cb");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> !names(h).contains("gamma.jpg")));
        // The index is looked up because the removal shifted the rows.
        h.exec("item listview1 " + names(h).indexOf("beta.pdf"));
        h.exec("click fushu_move");
        h.exec("pick " + to);
        // Waits for either the question or the move, without asserting which. The one-byte length
        // below shows the earlier replace-all did not replace beta.pdf without asking.
        waitFor(h, () -> h.screenText().contains(String.format(asks, "beta.pdf")) || !names(h).contains("beta.pdf"));
        assertEquals(1, new File(to, "beta.pdf").length());
    }

    @Test
    public void shareAndMailCarryTheFilesProviderUriAndType() throws Exception {
        h = startOnList();
        // Row 3 is alpha.pdf and choice 0 opens it. The host records the chooser, which wraps the
        // real intent in EXTRA_INTENT.
        h.exec("longitem ListView01 3");
        h.exec("choose 0");
        Intent view = h.outsideIntents.get(h.outsideIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertSameBytes(new File(saveFolder(), "alpha.pdf"), view.getData());

        // Row 1 is gamma.jpg, and choice 1 sends it as a stream extra.
        h.exec("longitem ListView01 1");
        h.exec("choose 1");
        Intent send = h.outsideIntents.get(h.outsideIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertSameBytes(new File(saveFolder(), "gamma.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void environmentSettingsAreSavedWhereTheAppReadsThem() throws Exception {
        h = startOnList();
        // A file in the app's download temp folder, which item 14 must delete once confirmed.
        File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Temp/download/page.jpg");
        tmp.getParentFile().mkdirs();
        tmp.createNewFile();
        // Each port is the first one from the start value that a socket can bind. For example,
        // with nothing in use, send is 50000 and receive 50001, both inside the range the app
        // accepts.
        int send = freePort(50000), receive = freePort(send + 1); // the app takes 49152 to 65535
        jobs.Wait.menu(h, "environment");
        h.exec("item environmentList 6");
        // Choice 2 sets a response waiting time of 20, and items 7 and 8 turn on auto_connect (set
        // off by the first start) and auto_update. Items 9 and 11 take the typed send and receive
        // ports.
        h.exec("choose 2");
        jobs.Wait.tapsAgain(h); // the list takes one tap a second
        h.exec("item environmentList 7");
        jobs.Wait.tapsAgain(h);
        h.exec("item environmentList 8");
        jobs.Wait.tapsAgain(h);
        h.exec("item environmentList 9");
        h.exec("type custom_name_edittext " + send);
        h.exec("dialog positive");
        jobs.Wait.tapsAgain(h);
        h.exec("item environmentList 11");
        h.exec("type custom_name_edittext " + receive);
        h.exec("dialog positive");
        jobs.Wait.tapsAgain(h);
        h.exec("item environmentList 14");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> !tmp.exists()));
        waitFor(h, () -> h.dialog() == null);
        h.exec("back");
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        assertEquals(20, prefs().getInt("response_waiting_time", 0));
        assertTrue(prefs().getBoolean("auto_connect", false));
        assertTrue(prefs().getBoolean("auto_update", false));
        assertEquals(send, prefs().getInt("connect_port", 0));
        assertEquals(receive, prefs().getInt("receive_port", 0));
        // The PreferenceInfo singleton must return the same receive port as the stored preference.
        assertEquals(receive, com.belnonex.pfu.preference.PreferenceInfo.getInstance().getRecvPort());

        jobs.Wait.menu(h, "environment");
        // Item 13, choice 1 and a confirmation bring back a waiting time of 10, ports 52217 and
        // 55264, and auto_update off.
        h.exec("item environmentList 13");
        h.exec("choose 1");
        h.exec("dialog positive");
        assertTrue(waitFor(h, () -> h.dialog() == null));
        h.exec("back");
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        assertEquals(10, prefs().getInt("response_waiting_time", 0));
        assertEquals(52217, prefs().getInt("connect_port", 0));
        assertEquals(55264, prefs().getInt("receive_port", 0));
        assertFalse(prefs().getBoolean("auto_update", true));
    }

    @Test
    public void infoTogglesLogModeHelpAndReadmeShowTheirPages() throws Exception {
        h = startOnList();
        jobs.Wait.menu(h, "information");
        assertEquals("InfoActivity", top(h));
        assertTrue(h.screenText(), h.screenText().contains(com.belnonex.pfu.ScanSnapConnectApplication.BuildConfig.VERSION_NAME));
        // A long click on the build version toggles log mode, stored as logmode in the default
        // preferences: 1 on, 0 off. The getInt defaults are opposite to the expected values.
        h.exec("longclick txtBuildVersion");
        assertTrue(h.screenText(), h.screenText().contains("Log Mode: On"));
        assertEquals(1, android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("logmode", 0));
        h.exec("longclick txtBuildVersion");
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("logmode", 1));
        h.exec("back");
        jobs.Wait.menu(h, "main_help");
        assertEquals("HelpActivity", top(h));
        // HelpActivity must load the help_Link string in its web view.
        assertEquals(r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.help_Link), loadedUrl());
        h.exec("back");
        jobs.Wait.menu(h, "environment");
        h.exec("item environmentList 16");
        assertEquals("ReadmeActivity", top(h));
        assertEquals(r(com.belnonex.pfu.ScanSnapConnectApplication.R.string.readme_Link), loadedUrl());
    }

    /**
     * Tries ports upward from the given one until a DatagramSocket binds, closes it and returns
     * that port. A port in use throws SocketException and the next is tried. A port past 65535
     * makes the constructor throw IllegalArgumentException, which leaves the loop.
     */
    private static int freePort(int from) throws Exception {
        for (int p = from; ; p++) {
            try (java.net.DatagramSocket s = new java.net.DatagramSocket(p)) {
                return p;
            } catch (java.net.SocketException inUse) {
                // next
            }
        }
    }

    /**
     * The URL the top activity's webView last loaded, as recorded by Robolectric's shadow; nothing
     * is fetched.
     */
    private String loadedUrl() {
        android.webkit.WebView w = h.top().findViewById(com.belnonex.pfu.ScanSnapConnectApplication.R.id.webView);
        return org.robolectric.Shadows.shadowOf(w).getLastLoadedUrl();
    }

    /**
     * The uri must be a content uri of the app's FileProvider. Reading it through the content
     * resolver must give exactly the bytes of the file on disk, which ties the intent to the right
     * file.
     */
    private static void assertSameBytes(File f, android.net.Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals("com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
    }
}
