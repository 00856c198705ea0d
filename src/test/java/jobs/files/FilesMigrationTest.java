/*
 * Drives the app end to end through AppHost to check two data-migration paths. The first test
 * seeds a PDF in the old folder under external storage, adds its file_info row and a stored
 * migration version, then starts the app. It confirms the migration while keeping the old files
 * and compares bytes in the new save folder. The other two start the app from a datamigration link
 * that names a caller package. They read what the splash activity returns: a content URI to a zip
 * of the save folder's files. The last one blocks the copy on a named pipe, so the stop question
 * is answered while a file is still being zipped.
 */
package jobs.files;

import static jobs.files.Files.prefs;
import static jobs.files.Files.saveFolder;
import static jobs.files.Files.top;
import static jobs.files.Files.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import com.belnonex.pfu.db.DBManager;
import host.AppHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Data migration to the Android 11 save folder, and handing the data over to another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = host.ManagedDialogs.class)
public class FilesMigrationTest {
    /**
     * Set by each test; it stays null if a test fails before creating a host, which stop() checks.
     */
    private AppHost h;

    @After
    public void stop() {
        if (h != null) jobs.Wait.stop(h);
    }

    /** What the app before Android 11 left: files under <storage>/ScanSnap and their rows in the file DB. */
    private static File oldFiles() throws Exception {
        // The PDF gets both a file on disk and its file_info row, so the migration finds it in
        // both places.
        File pdf = listed(Files.pdf(new File(Environment.getExternalStorageDirectory(), "ScanSnap"), "old.pdf", 1));
        // The seeded version 29 is what the first test later expects to see replaced by the
        // running SDK level.
        prefs().edit().putInt("data_migration_db_version", 29).commit();
        return pdf;
    }

    /** A PDF as the file DB lists it. */
    private static File listed(File pdf) {
        // Inserts straight into file_info through the app's DBManager, filling path, name, date
        // and size from the file itself; the page count and both type columns are fixed values
        // that every listed file here shares.
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).openDatabase();
        ContentValues v = new ContentValues();
        v.put("file_name_fullpath", pdf.getPath());
        v.put("file_name", pdf.getName());
        v.put("file_date", pdf.lastModified());
        v.put("file_size", pdf.length());
        v.put("total_page", 1);
        v.put("file_type", 2);
        v.put("file_local_type", 1);
        db.insert("file_info", null, v);
        return pdf;
    }

    @Test
    public void migrationCopiesTheOldFilesIntoTheNewSaveFolderAndShowsTheResult() throws Exception {
        Files.afterFirstStart();
        File pdf = oldFiles();
        h = new AppHost();
        // The host's printed output is discarded; the test checks only screen text, activities and
        // files.
        h.out = new PrintStream(new ByteArrayOutputStream());
        h.exec("start");
        assertTrue(waitFor(h, () -> top(h).equals("DataMigrationActivity")));
        // Starts the migration, then picks the choice that keeps the old files, which the
        // pdf.exists() assertion below relies on.
        h.exec("click id_datamigration_button");
        h.exec("click id_button_not_delete");
        String done = RuntimeEnvironment.getApplication().getString(
                com.belnonex.pfu.ScanSnapConnectApplication.R.string.msg_data_migration_completed);
        // The completion message is looked up from the app's own resources, so the check follows
        // its wording.
        assertTrue(waitFor(h, () -> h.screenText().contains(done)));
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        File copied = new File(saveFolder(), "old.pdf");
        // A byte-for-byte comparison proves a real copy, not just a new file of the same name.
        assertArrayEquals(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.file.Files.readAllBytes(copied.toPath()));
        assertTrue(pdf.exists()); // "move and keep the old files"
        // The stored version must now equal the running SDK level instead of the seeded 29.
        assertEquals(android.os.Build.VERSION.SDK_INT, prefs().getInt("data_migration_db_version", 0));
        // The main list then shows exactly one file, the migrated one.
        assertTrue(waitFor(h, () -> Files.names(h).equals(java.util.Collections.singletonList("old.pdf"))));
    }

    @Test
    public void anotherAppAskingForTheDataGetsTheZipsUri() throws Exception {
        Files.afterFirstStart();
        // The file is made directly in the new save folder and listed, so this hand-over needs no
        // migration first.
        listed(Files.pdf(saveFolder(), "alpha.pdf", 2));
        h = new AppHost();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is kept because the test checks it for the start of HomeDataMigrationActivity.
        h.out = new PrintStream(log);
        h.exec("start scansnapconnect://datamigration/com.example.caller");
        // The splash activity is captured now, because it is the one whose result code and result
        // intent are read below.
        android.app.Activity splash = h.top();
        assertTrue(waitFor(h, () -> splash.isFinishing()));
        assertTrue(log.toString(), log.toString().contains("start HomeDataMigrationActivity"));
        android.content.Intent answer = org.robolectric.Shadows.shadowOf(splash).getResultIntent();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(splash).getResultCode());
        android.net.Uri zip = answer.getData();
        // The answer's URI comes from the app's FileProvider authority, and reading it through the
        // ContentResolver checks that the provider serves the zip.
        assertEquals("com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", zip.getAuthority());
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip))) {
            // Collects every entry name; the assertion below needs only alpha.pdf among them.
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.toString().contains("alpha.pdf"));
    }

    /** Stop pressed, the worker ends a file while the question is open, the answer is "continue": the zip is handed over. */
    @Test
    public void handOverGoesOnWhenTheStopQuestionIsAnsweredWithContinue() throws Exception {
        Files.afterFirstStart();
        File slow = new File(saveFolder(), "slow.pdf"); // a pipe: the worker reads it until the test closes its other end
        // mkfifo must exit with 0, so this test needs a machine that has the mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        // Listing the pipe makes the hand-over try to zip it along with alpha.pdf.
        listed(slow);
        listed(Files.pdf(saveFolder(), "alpha.pdf", 2));
        h = new AppHost();
        h.out = new PrintStream(new ByteArrayOutputStream());
        h.exec("start scansnapconnect://datamigration/com.example.caller");
        android.app.Activity splash = h.top();
        assertTrue(waitFor(h, () -> top(h).equals("HomeDataMigrationActivity")));
        android.app.Activity migration = h.top();
        // This press is the Stop; the worker is still blocked reading the pipe, so the stop
        // question opens first.
        h.exec("click id_datamigration_button");
        Thread closer = new Thread(() -> { // the worker then ends slow.pdf, with the question open
            try { new java.io.FileOutputStream(slow).close(); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
        });
        closer.setDaemon(true); // the pipe's open waits for the worker's: not in the test's thread, so the waits below bound it
        closer.start();
        // Waits until either the hand-over already ended, which fails the next assertion, or some
        // thread sits in Object.wait called straight from copyFileToZip, meaning the worker ended
        // slow.pdf and is waiting for the open question.
        assertTrue(waitFor(h, () -> migration.isFinishing() || Thread.getAllStackTraces().values().stream().anyMatch(
                FilesMigrationTest::waitsInCopyFileToZip)));
        assertTrue("the hand-over ended before the answer", !migration.isFinishing());
        h.exec("dialog negative"); // R.string.input_button_cancel: go on
        assertTrue(waitFor(h, () -> splash.isFinishing()));
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(splash).getResultCode());
        android.net.Uri zip = org.robolectric.Shadows.shadowOf(splash).getResultIntent().getData();
        // The zip named by the URI's last segment must exist in the save folder, so going on
        // produced a real file.
        assertTrue(new File(saveFolder(), zip.getLastPathSegment()).exists());
    }

    /** A thread's stack that waits (Object.wait) right in copyFileToZip, not in a method it calls. */
    private static boolean waitsInCopyFileToZip(StackTraceElement[] s) {
        // Skips the java.lang.Object frames at the top of the stack and requires the first frame
        // below them to be copyFileToZip. For example, [Object.wait, Object.wait, copyFileToZip,
        // ...] gives k = 2 and true. A stack whose top frame is copyFileToZip itself gives k = 0
        // and false, and so does a stack made only of Object frames, where k reaches s.length.
        int k = 0;
        while (k < s.length && s[k].getClassName().equals("java.lang.Object")) k++;
        return k > 0 && k < s.length && s[k].getMethodName().equals("copyFileToZip");
    }
}
