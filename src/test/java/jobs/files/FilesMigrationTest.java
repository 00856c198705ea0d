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
    private AppHost h;

    @After
    public void stop() {
        if (h != null) jobs.Wait.stop(h);
    }

    /** What the app before Android 11 left: files under <storage>/ScanSnap and their rows in the file DB. */
    private static File oldFiles() throws Exception {
        File pdf = listed(Files.pdf(new File(Environment.getExternalStorageDirectory(), "ScanSnap"), "old.pdf", 1));
        prefs().edit().putInt("data_migration_db_version", 29).commit();
        return pdf;
    }

    /** A PDF as the file DB lists it. */
    private static File listed(File pdf) {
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
        h.out = new PrintStream(new ByteArrayOutputStream());
        h.exec("start");
        assertTrue(waitFor(h, () -> top(h).equals("DataMigrationActivity")));
        h.exec("click id_datamigration_button");
        h.exec("click id_button_not_delete");
        String done = RuntimeEnvironment.getApplication().getString(
                com.belnonex.pfu.ScanSnapConnectApplication.R.string.msg_data_migration_completed);
        assertTrue(waitFor(h, () -> h.screenText().contains(done)));
        assertTrue(waitFor(h, () -> top(h).equals("MainActivity")));
        File copied = new File(saveFolder(), "old.pdf");
        assertArrayEquals(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.file.Files.readAllBytes(copied.toPath()));
        assertTrue(pdf.exists()); // "move and keep the old files"
        assertEquals(android.os.Build.VERSION.SDK_INT, prefs().getInt("data_migration_db_version", 0));
        assertTrue(waitFor(h, () -> Files.names(h).equals(java.util.Collections.singletonList("old.pdf"))));
    }

    @Test
    public void anotherAppAskingForTheDataGetsTheZipsUri() throws Exception {
        Files.afterFirstStart();
        listed(Files.pdf(saveFolder(), "alpha.pdf", 2));
        h = new AppHost();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        h.out = new PrintStream(log);
        h.exec("start scansnapconnect://datamigration/com.example.caller");
        android.app.Activity splash = h.top();
        assertTrue(waitFor(h, () -> splash.isFinishing()));
        assertTrue(log.toString(), log.toString().contains("start HomeDataMigrationActivity"));
        android.content.Intent answer = org.robolectric.Shadows.shadowOf(splash).getResultIntent();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(splash).getResultCode());
        android.net.Uri zip = answer.getData();
        assertEquals("com.belnonex.pfu.ScanSnapConnectApplication.fileprovider", zip.getAuthority());
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.toString().contains("alpha.pdf"));
    }
}
