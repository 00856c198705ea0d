/*
 * Checks, without starting the app, the static rules the file screens rest on. These are the
 * result codes of checkNewFileName and the order that FileManager.sortFileList leaves in
 * FileManager.mTempFileList for two order types. They also cover how
 * FileHandler.CheckCloudFileName collapses cloud names that differ only in case, and how
 * FileManager.initWithFilter treats _ and % in a search. Several tests set static state directly
 * (mTempFileList, PreferenceInfo's order type, MainActivity.m_edit_list) before calling the code
 * that reads it, so that setup must come first.
 */
package jobs.files;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.belnonex.pfu.ScanSnapConnectApplication.FileHandler;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the file jobs rest on: new-name checks, the list's order and its search filter. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {

    @Test
    public void newNameCheck() {
        // The codes as this test pins them: 1 for an empty name, 2 for a name over the limit, 0
        // for an accepted one; 80 characters pass and 81 fail.
        assertEquals(1, FileHandler.checkNewFileName("", 80));
        assertEquals(2, FileHandler.checkNewFileName(new String(new char[81]).replace('\0', 'a'), 80));
        assertEquals(0, FileHandler.checkNewFileName(new String(new char[80]).replace('\0', 'a'), 80));
        // 27 three-byte characters are 81 bytes, within 80 * 3; the limit counts characters
        assertEquals(0, FileHandler.checkNewFileName(new String(new char[27]).replace('\0', '\u3042'), 80));
        // Each path separator, reserved punctuation mark, the newline and a leading dot gives 3.
        for (String bad : new String[] {"a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a|b", "a<b", "a>b", ".hidden", "a\nb"}) {
            assertEquals(bad, 3, FileHandler.checkNewFileName(bad, 80));
        }
        assertEquals(0, FileHandler.checkNewFileName("scan.2024", 80)); // only a leading dot is refused
        // Reserved device names give 4 regardless of case and even with a trailing dot, as "Lpt1."
        // shows, but "con.txt" with an extension is accepted.
        assertEquals(4, FileHandler.checkNewFileName("con", 80));
        assertEquals(4, FileHandler.checkNewFileName("Lpt1.", 80));
        assertEquals(0, FileHandler.checkNewFileName("con.txt", 80));
    }

    /**
     * Sets only the fields the sort and the dedup rules read here: name, type and date.
     */
    private static BaseFileInfo item(BaseFileInfo f, String name, int type, long time) {
        f.setStrName(name);
        f.setFileType(type);
        f.setDate(new Date(time));
        return f;
    }

    private static List<String> sortedNames(int orderType) {
        // The order type lives in the PreferenceInfo singleton, so it is set before sorting;
        // sortFileList then reorders the static mTempFileList, which is read back below.
        PreferenceInfo.getInstance().setOrderType(orderType);
        FileManager.mTempFileList = new ArrayList<>(Arrays.asList(
                item(new FolderFileInfo(), "Zeta", 4, 9_000),
                item(new PdfFileInfo(), "beta.pdf", 2, 3_000),
                item(new FolderFileInfo(), "alpha", 4, 1_000),
                item(new FolderFileInfo(), "Delta.ssjpgs", 3, 5_000),
                item(new JpgFileInfo(), "Gamma.jpg", 1, 4_000)));
        FileManager.sortFileList();
        List<String> n = new ArrayList<>();
        for (BaseFileInfo f : FileManager.mTempFileList) n.add(f.getName());
        return n;
    }

    /**
     * Order 0 traced: the non-folder entries go by date, Delta 5000, Gamma 4000, beta 3000, then
     * the type-4 folders by name, alpha before Zeta even though Zeta has the newest date, 9000.
     * Order 1 ignores case: alpha, beta.pdf, Delta, Gamma, Zeta.
     */
    @Test
    public void listOrders() {
        // newest first, plain folders last by name
        assertEquals(Arrays.asList("Delta.ssjpgs", "Gamma.jpg", "beta.pdf", "alpha", "Zeta"), sortedNames(0));
        // by name, case ignored, a JPEG folder by its name without ".ssjpgs"
        assertEquals(Arrays.asList("alpha", "beta.pdf", "Delta.ssjpgs", "Gamma.jpg", "Zeta"), sortedNames(1));
    }

    /**
     * A PDF entry as a cloud listing gives it, with a remote path and a cloud modify date equal to
     * its own date.
     */
    private static BaseFileInfo cloud(String name, String remote, long time) {
        BaseFileInfo f = item(new PdfFileInfo(), name, 2, time);
        f.setRemotePath(remote);
        f.setCloudLastModifyDate(new Date(time));
        return f;
    }

    private static List<String> deduplicated(BaseFileInfo... cloudList) {
        List<String> n = new ArrayList<>();
        // A copy of the given entries is passed in, and only the names of the returned entries are
        // compared.
        for (BaseFileInfo f : FileHandler.CheckCloudFileName(new ArrayList<>(Arrays.asList(cloudList)))) n.add(f.getName());
        return n;
    }

    /**
     * mTempFileList is the local list the dedup consults, so it is set first: empty, then holding
     * a.pdf. In case one, a.pdf at 1000 beats a.PDF at 2000 and A.pdf at 3000. In case two, A.pdf
     * is older at 1000, yet a.pdf stays because the local list has it.
     */
    @Test
    public void cloudNamesDifferingInCaseKeepOneEntry() {
        // the older of the names that match ignoring case stays
        FileManager.mTempFileList = new ArrayList<>();
        assertEquals(Arrays.asList("a.pdf"), deduplicated(cloud("a.pdf", null, 1_000), cloud("A.pdf", null, 3_000),
                cloud("a.PDF", null, 2_000)));
        // an earlier entry the local list knows stays, however new
        FileManager.mTempFileList = new ArrayList<>(Arrays.asList(cloud("a.pdf", "/ScanSnap/a.pdf", 2_000)));
        assertEquals(Arrays.asList("a.pdf"), deduplicated(cloud("a.pdf", "/ScanSnap/a.pdf", 2_000),
                cloud("A.pdf", "/ScanSnap/A.pdf", 1_000)));
    }

    @Test
    public void searchFilterTakesUnderscoreAndPercentLiterally() throws Exception {
        Files.newProcess();
        // Mounted storage lets Files.pdf below write into the save folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // as MainActivity sets it up before any list is made
        com.belnonex.pfu.ScanSnapConnectApplication.MainActivity.m_edit_list = new java.util.HashMap<>();
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).openDatabase();
        // Each wildcard gets a look-alike name: a_b against axb for the underscore, 100% against
        // 1000 for the percent sign.
        for (String name : new String[] {"a_b.pdf", "axb.pdf", "100%.pdf", "1000.pdf"}) {
            ContentValues v = new ContentValues();
            v.put("file_name_fullpath", Files.pdf(Files.saveFolder(), name, 1).getPath());
            v.put("file_name", name);
            v.put("file_type", 2);
            v.put("file_local_type", 1);
            db.insert("file_info", null, v);
        }
        FileManager fm = FileManager.getInstance(RuntimeEnvironment.getApplication());
        // If _ matched any character, axb.pdf would come back as well; if % matched any run, "0%"
        // would also match 1000.pdf. A plain "100" matches both names, in the order 1000.pdf then
        // 100%.pdf.
        assertEquals(Arrays.asList("a_b.pdf"), filtered(fm, "a_b"));
        assertEquals(Arrays.asList("100%.pdf"), filtered(fm, "0%"));
        assertEquals(Arrays.asList("1000.pdf", "100%.pdf"), filtered(fm, "100"));
    }

    private static List<String> filtered(FileManager fm, String filter) {
        // getList is read right after initWithFilter has been given this filter.
        fm.initWithFilter(RuntimeEnvironment.getApplication(), filter, false, null);
        List<String> n = new ArrayList<>();
        for (BaseFileInfo f : fm.getList()) n.add(f.getName());
        return n;
    }
}
